// Stand-in for Minecraft 1.21.1 (net.minecraft.util): holds only what this mod calls.
package net.minecraft.util;

/** A value with a lower-case name (used by enum block state properties). */
public interface StringRepresentable {
    String getSerializedName();
}
