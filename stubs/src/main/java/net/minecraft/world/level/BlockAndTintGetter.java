// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A block getter that also answers light levels (the tint side is not needed here). */
public interface BlockAndTintGetter extends BlockGetter {
    int getBrightness(LightLayer layer, BlockPos pos);
}
