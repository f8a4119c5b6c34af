// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid type; its states are source or flowing, and its legacy block is the block it stands for. */
public abstract class Fluid {
    private final String name;
    private final Supplier<Block> legacyBlock;
    private final FluidState source = new FluidState(this, true);
    private final FluidState flowing = new FluidState(this, false);

    protected Fluid(String name, Supplier<Block> legacyBlock) {
        this.name = name;
        this.legacyBlock = legacyBlock;
    }

    public FluidState defaultFluidState() { return source; }

    FluidState flowingState() { return flowing; }

    public boolean isSame(Fluid other) { return other == this; }

    protected boolean isEmpty() { return false; }

    protected BlockState createLegacyBlock(FluidState state) { return legacyBlock.get().defaultBlockState(); }

    @Override
    public String toString() { return name; }
}
