// Stand-in for NeoForge 21.1: holds only what this mod calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.Event;

/** A chunk event; the host posts Load for each chunk it creates. */
public abstract class ChunkEvent extends Event {
    private final ChunkAccess chunk;

    protected ChunkEvent(ChunkAccess chunk) {
        this.chunk = chunk;
    }

    public ChunkAccess getChunk() {
        return chunk;
    }

    public static class Load extends ChunkEvent {
        private final boolean newChunk;

        public Load(ChunkAccess chunk, boolean newChunk) {
            super(chunk);
            this.newChunk = newChunk;
        }
    }
}
