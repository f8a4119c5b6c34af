// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid that spreads (water, lava). */
public class FlowingFluid extends Fluid {
    public FlowingFluid(String name, Supplier<Block> legacyBlock) {
        super(name, legacyBlock);
    }

    public FluidState getSource(boolean falling) { return defaultFluidState(); }

    /** Writes the fluid's block into pos (the host decides before whether the block there can be replaced). */
    protected void spreadTo(LevelAccessor level, BlockPos pos, BlockState state, Direction direction, FluidState fluidState) {
        level.setBlock(pos, fluidState.createLegacyBlock(), Block.UPDATE_ALL);
    }
}
