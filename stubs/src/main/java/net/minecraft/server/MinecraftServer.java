// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;

/** The server: its levels (the first one made is the overworld), resources and thread. */
public class MinecraftServer {
    private final ResourceManager resourceManager;
    private final Thread serverThread = Thread.currentThread();
    private final List<ServerLevel> levels = new ArrayList<>();

    /** Made by the host on the thread that will run the game. */
    public MinecraftServer(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void addLevel(ServerLevel level) { levels.add(level); }

    public ServerLevel overworld() { return levels.get(0); }

    public ResourceManager getResourceManager() { return resourceManager; }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
}
