// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * The server's level and the stand-in's concrete world. The host makes it with
 * new ServerLevel(server) and calls tick() once per game tick.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage(registryAccess());

    public ServerLevel(MinecraftServer server) {
        super(false, null);
        this.server = server;
        server.addLevel(this);
    }

    @Override
    protected ChunkSource createChunkSource() { return new ServerChunkCache(this); }

    @Override
    public ServerChunkCache getChunkSource() { return (ServerChunkCache) super.getChunkSource(); }

    @Override
    public MinecraftServer getServer() { return server; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    /** Also reads the saved level's data (see DimensionDataStorage#load), before any chunk loads. */
    @Override
    public void load(Level saved) {
        if (saved instanceof ServerLevel level) dataStorage.load(level.dataStorage);
        super.load(saved);
    }

    /** The host's player joins the level. */
    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }

    /** One game tick: time +1, due scheduled block ticks, then block entity tickers. */
    public void tick(BooleanSupplier hasTimeLeft) {
        tickTime();
        runScheduledTicks();
        tickBlockEntities();
    }

    public void tick() { tick(() -> true); }
}
