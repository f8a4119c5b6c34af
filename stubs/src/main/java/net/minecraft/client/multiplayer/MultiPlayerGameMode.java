// Stand-in for Minecraft 1.21.1 client: holds only what this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

/** Sends the player's actions to the server: the host's connection overrides what it sends. */
public class MultiPlayerGameMode {
    public MultiPlayerGameMode(Minecraft minecraft) {
    }

    /** Not connected, nothing is sent. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
    }
}
