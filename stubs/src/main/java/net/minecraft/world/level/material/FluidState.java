// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final boolean source;

    FluidState(Fluid type, boolean source) {
        this.type = type;
        this.source = source;
    }

    public Fluid getType() { return type; }

    public boolean isEmpty() { return type.isEmpty(); }

    public boolean isSource() { return source && !isEmpty(); }

    public boolean is(Fluid fluid) { return type == fluid; }

    public boolean isSourceOfType(Fluid fluid) { return type == fluid && isSource(); }

    public int getAmount() { return isEmpty() ? 0 : source ? 8 : 7; }

    public BlockState createLegacyBlock() { return type.createLegacyBlock(this); }

    @Override
    public String toString() { return isEmpty() ? "empty" : type + (source ? "" : "[flowing]"); }
}
