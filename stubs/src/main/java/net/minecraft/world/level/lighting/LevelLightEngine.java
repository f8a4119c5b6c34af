// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

/** Light is worked out on demand by Level.getBrightness, so checks do nothing. */
public class LevelLightEngine {
    public void checkBlock(BlockPos pos) {}
}
