/*
 * Abstract door base with no block entity; both replacement checks return false, so neither
 * placement nor fluid can take its space.
 */
package hu.zennerel.block;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

public abstract class NonReplaceableDoorBlock extends Block {
    protected NonReplaceableDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Placing another block into this position never overwrites it.
     */
    @Override
    public boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        return false;
    }

    /**
     * Flowing fluid never replaces it either.
     */
    @Override
    public boolean canBeReplaced(BlockState state, Fluid fluid) {
        return false;
    }
}
