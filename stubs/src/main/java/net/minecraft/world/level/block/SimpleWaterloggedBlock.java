// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.block;

/** Marks a block that can hold water in its WATERLOGGED property. */
public interface SimpleWaterloggedBlock {
}
