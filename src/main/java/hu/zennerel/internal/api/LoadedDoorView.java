/*
 * Block view that forwards state, fluid and block-entity reads to a wrapped getter, but first
 * throws the stackless Unloaded exception when the position is inside the build height and its
 * chunk fails the loaded predicate. The server-level constructor uses the level's own chunk check,
 * and the other accepts any getter and predicate.
 */
package hu.zennerel.internal.api;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Block view that throws instead of reading a position in an unloaded chunk. */
final class LoadedDoorView implements BlockGetter {
    private final BlockGetter level;
    private final Predicate<BlockPos> loaded;

    LoadedDoorView(ServerLevel level) {
        this(level, level::hasChunkAt);
    }

    LoadedDoorView(BlockGetter level, Predicate<BlockPos> loaded) {
        this.level = level;
        this.loaded = loaded;
    }

    private void requireLoaded(BlockPos pos) {
        // Positions outside the build height are read as out-of-bounds air and need no loaded chunk.
        if (pos.getY() >= getMinBuildHeight()
                && pos.getY() < getMinBuildHeight() + getHeight()
                && !loaded.test(pos)) {
            throw new Unloaded();
        }
    }

    @Override public BlockState getBlockState(BlockPos pos) {
        requireLoaded(pos); return level.getBlockState(pos);
    }
    @Override public FluidState getFluidState(BlockPos pos) {
        requireLoaded(pos); return level.getFluidState(pos);
    }
    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        requireLoaded(pos); return level.getBlockEntity(pos);
    }
    /**
     * Height bounds come from the wrapped getter, so the range check matches it.
     */
    @Override public int getHeight() { return level.getHeight(); }
    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }

    static final class Unloaded extends RuntimeException {
        /**
         * No message, no cause, no suppression and no stack trace, so each throw is cheap.
         */
        Unloaded() { super(null, null, false, false); }
    }
}
