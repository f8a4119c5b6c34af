// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public boolean isEmpty() { return type.isEmpty(); }

    public boolean is(Fluid fluid) { return type == fluid; }

    /**
     * Here any non-empty state is a source; Minecraft's flowing states aren't.
     */
    public boolean isSourceOfType(Fluid fluid) { return type == fluid && !isEmpty(); }

    public BlockState createLegacyBlock() { return type.createLegacyBlock(this); }

    @Override
    public String toString() { return isEmpty() ? "empty" : type.toString(); }
}
