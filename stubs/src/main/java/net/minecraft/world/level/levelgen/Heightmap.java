// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Per column of a chunk: the lowest y above every state that matches the type's predicate. */
public class Heightmap {
    private final ChunkAccess chunk;
    private final Predicate<BlockState> isOpaque;
    private final int[] data = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.isOpaque = type.isOpaque();
        Arrays.fill(data, chunk.getMinBuildHeight());
    }

    /** Scans every column from the top down and sets each given heightmap. */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        int min = chunk.getMinBuildHeight(), top = Math.min(chunk.getMaxBuildHeight() - 1, chunk.getHighestSectionPosition() + 15);
        for (Types type : types) {
            Heightmap heightmap = chunk.getOrCreateHeightmapUnprimed(type);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int found = min;
                    for (int y = top; y >= min; y--) {
                        if (heightmap.isOpaque.test(heightmap.stateAt(x, y, z))) { found = y + 1; break; }
                    }
                    heightmap.setHeight(x, z, found);
                }
            }
        }
    }

    private BlockState stateAt(int x, int y, int z) {
        return chunk.getBlockState(new BlockPos(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z));
    }

    /** Updates the column for a state placed at local x, z; true when the height changed. */
    public boolean update(int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (y <= first - 2) return false;
        if (isOpaque.test(state)) {
            if (y >= first) {
                setHeight(x, z, y + 1);
                return true;
            }
        } else if (first - 1 == y) {
            for (int below = y - 1; below >= chunk.getMinBuildHeight(); below--) {
                if (isOpaque.test(stateAt(x, below, z))) {
                    setHeight(x, z, below + 1);
                    return true;
                }
            }
            setHeight(x, z, chunk.getMinBuildHeight());
            return true;
        }
        return false;
    }

    public int getFirstAvailable(int x, int z) { return data[x + z * 16]; }

    public int getHighestTaken(int x, int z) { return getFirstAvailable(x, z) - 1; }

    private void setHeight(int x, int z, int height) { data[x + z * 16] = height; }

    /**
     * Only two types exist here; Minecraft also has world-generation, ocean-floor and no-leaves
     * types.
     */
    public enum Types {
        WORLD_SURFACE(state -> !state.isAir()),
        MOTION_BLOCKING(state -> state.blocksMotion() || !state.getFluidState().isEmpty());

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) { this.isOpaque = isOpaque; }

        public Predicate<BlockState> isOpaque() { return isOpaque; }
    }
}
