package hu.zennerel.listener;

import hu.zennerel.util.DoorPrecipitation;

import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

public final class DoorPrecipitationListener {
  private DoorPrecipitationListener() {}

  @SubscribeEvent
  public static void onChunkLoad(ChunkEvent.Load event) {
    // Only full LevelChunks are refreshed; other chunk types passed to this event are skipped.
    if (event.getChunk() instanceof LevelChunk chunk) DoorPrecipitation.refreshLoadedChunk(chunk);
  }
}
