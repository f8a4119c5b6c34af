// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A 16-high slice of a LevelChunk; a view onto the chunk's blocks. */
public class LevelChunkSection {
    private final LevelChunk chunk;
    private final int bottomY;

    LevelChunkSection(LevelChunk chunk, int bottomY) {
        this.chunk = chunk;
        this.bottomY = bottomY;
    }

    /** Local coordinates 0..15. */
    public BlockState getBlockState(int x, int y, int z) {
        return chunk.getBlockState(new BlockPos(chunk.getPos().getMinBlockX() + x, bottomY + y, chunk.getPos().getMinBlockZ() + z));
    }

    /** Whether some state in the section may match (the ground states and every state set in it are tested). */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        if (predicate.test(chunk.getLevel().defaultStateAt(bottomY)) || predicate.test(chunk.getLevel().defaultStateAt(bottomY + 15))) {
            return true;
        }
        return chunk.storedStates().entrySet().stream()
                .anyMatch(e -> e.getKey().getY() >= bottomY && e.getKey().getY() < bottomY + 16 && predicate.test(e.getValue()));
    }
}
