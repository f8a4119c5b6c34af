// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = new Fluid("empty", () -> Blocks.AIR) {
        @Override
        protected boolean isEmpty() { return true; }
    };
    /**
     * There are no flowing variants here, unlike Minecraft's FLOWING_WATER.
     */
    public static final FlowingFluid WATER = new FlowingFluid("water", () -> Blocks.WATER);
    public static final FlowingFluid LAVA = new FlowingFluid("lava", () -> Blocks.LAVA);
}
