// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.util.datafix;

/** Data-fix kinds; the mod passes null or nothing. */
public enum DataFixTypes {
    LEVEL, SAVED_DATA_COMMAND_STORAGE
}
