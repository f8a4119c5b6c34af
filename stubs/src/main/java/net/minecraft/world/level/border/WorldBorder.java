// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** The world border: a square of the game's maximum size around 0,0. */
public class WorldBorder {
    private double size = 5.999997E7;

    public boolean isWithinBounds(double x, double z) { return Math.abs(x) < size / 2 && Math.abs(z) < size / 2; }

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX() + 0.5, pos.getZ() + 0.5); }
}
