// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Hands out the level's loaded chunks. */
public class ChunkSource {
    protected final Level level;
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public ChunkSource(Level level) { this.level = level; }

    /** The chunk if it is loaded, else null. */
    public LevelChunk getChunkNow(int x, int z) { return level.hasChunk(x, z) ? level.getChunk(x, z) : null; }

    public LevelLightEngine getLightEngine() { return lightEngine; }
}
