// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.flag;

/** Feature flags are not modelled: one set that enables everything. */
public final class FeatureFlagSet {
    FeatureFlagSet() {
    }
}
