// Stand-in for Minecraft 1.21.1 client: holds only what this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sends the player's actions to the server. Client and server share one player here, so a menu
 * button click goes straight to the server player's handling of it.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        if (minecraft.player instanceof ServerPlayer player) player.handleContainerButtonClick(containerId, buttonId);
    }
}
