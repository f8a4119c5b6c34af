// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockAndTintGetter, CollisionGetter {
    boolean isClientSide();

    boolean hasChunkAt(BlockPos pos);
}
