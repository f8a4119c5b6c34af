// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid type; its one state is a source, and its legacy block is the block it stands for. */
public abstract class Fluid {
    private final String name;
    private final Supplier<Block> legacyBlock;
    private final FluidState source = new FluidState(this);

    protected Fluid(String name, Supplier<Block> legacyBlock) {
        this.name = name;
        this.legacyBlock = legacyBlock;
    }

    public FluidState defaultFluidState() { return source; }

    protected boolean isEmpty() { return false; }

    protected BlockState createLegacyBlock(FluidState state) { return legacyBlock.get().defaultBlockState(); }

    @Override
    public String toString() { return name; }
}
