// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/**
 * A loaded chunk of a Level. It stores the block states that differ from the flat ground and the
 * block entities of its column; the Level reads and writes through it.
 */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Map<BlockPos, BlockState> states = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(this, level.getMinBuildHeight() + 16 * i);
        }
        Heightmap.primeHeightmaps(this, java.util.EnumSet.allOf(Heightmap.Types.class));
    }

    public Level getLevel() { return level; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = states.get(pos);
        return state != null ? state : level.defaultStateAt(pos.getY());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    /** Stand-in: stores the state (no hooks run) and updates the heightmaps. */
    public void storeBlockState(BlockPos pos, BlockState state) {
        BlockPos key = pos.immutable();
        if (state == level.defaultStateAt(pos.getY())) states.remove(key);
        else states.put(key, state);
        int x = pos.getX() & 15, z = pos.getZ() & 15;
        for (Heightmap heightmap : heightmaps.values()) heightmap.update(x, pos.getY(), z, state);
        setUnsaved(true);
    }

    @Override
    public int getHighestSectionPosition() {
        int top = level.getMinBuildHeight();
        for (int y = level.getMaxBuildHeight() - 1; y >= level.getMinBuildHeight(); y -= 16) {
            if (!level.defaultStateAt(y).isAir()) { top = y; break; }
        }
        for (BlockPos pos : states.keySet()) top = Math.max(top, pos.getY());
        return top & ~15;
    }

    /** Stand-in: the states set in this chunk that differ from the ground. */
    public Map<BlockPos, BlockState> storedStates() { return Collections.unmodifiableMap(states); }
}
