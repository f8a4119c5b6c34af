/*
 * Same non-replaceable rules as the plain door base, but built on BaseEntityBlock, so door blocks
 * that carry a block entity, such as LabDoor6Block, keep their space.
 */
package hu.zennerel.block;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

public abstract class NonReplaceableDoorEntityBlock extends BaseEntityBlock {
    protected NonReplaceableDoorEntityBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * No placement may overwrite this block.
     */
    @Override
    public boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        return false;
    }

    /**
     * Fluids never replace it either.
     */
    @Override
    public boolean canBeReplaced(BlockState state, Fluid fluid) {
        return false;
    }
}
