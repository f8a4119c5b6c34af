// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.server.packs.resources;

/** Told when resources are (re)loaded; the host calls it once after registering listeners. */
@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
