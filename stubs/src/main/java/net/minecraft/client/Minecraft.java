// Stand-in for Minecraft 1.21.1 client: holds only what this mod calls.
package net.minecraft.client;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The client. One process plays client and server here: the host sets {@link #level} to a client
 * view of the server's world and {@link #player} to the client's own player.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** The world the client sees; null while none is loaded. Set by the host. */
    public Level level;
    /** The local player; null while none is in a world. Set by the host. */
    public Player player;
    public final GameRenderer gameRenderer = new GameRenderer();
    /** Never null here; the host may replace it. */
    public MultiPlayerGameMode gameMode = new MultiPlayerGameMode(this);
    public final Font font = new Font();
    /** The open screen, or null. */
    public Screen screen;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockColors blockColors = new BlockColors();
    /** Client resources are read from the classpath under /assets/<namespace>/<path>. */
    private final ResourceManager resourceManager = ResourceManager.fromClasspath("assets");

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    /** Closes the open screen and opens the given one (null for none), sized 427 x 240. */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        this.screen = screen;
        if (old != null && old != screen) old.removed();
        if (screen != null) screen.init(this, 427, 240);
    }
}
