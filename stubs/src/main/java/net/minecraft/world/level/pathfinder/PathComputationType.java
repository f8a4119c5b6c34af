// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND, WATER, AIR
}
