// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.inventory;

/** Where a server menu sends its changed data slots (the stand-in has no network; the host listens here). */
public interface ContainerSynchronizer {
    void sendDataChange(AbstractContainerMenu menu, int index, int value);
}
