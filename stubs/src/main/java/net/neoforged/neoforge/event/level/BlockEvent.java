// Stand-in for NeoForge 21.1: holds only what this mod calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

import org.jetbrains.annotations.Nullable;

/** Something happens to the block at a position; the host (or BlockItem) posts it on NeoForge.EVENT_BUS. */
public abstract class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;

    protected BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** A player is about to break the block; fired before anything is removed. Cancelled: the block stays. */
    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;

        public BreakEvent(LevelAccessor level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }
    }

    /** An entity places a block. Cancelled: nothing is placed. */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        @Nullable
        private final Entity entity;

        public EntityPlaceEvent(LevelAccessor level, BlockPos pos, BlockState placedBlock, BlockState placedAgainst, @Nullable Entity entity) {
            super(level, pos, placedBlock);
            this.entity = entity;
        }

        @Nullable
        public Entity getEntity() {
            return entity;
        }
    }

    /**
     * A fluid at liquidPos is about to set the block at pos to newState; handlers may change the new
     * state. Cancelled: nothing is set. getOriginalState() is the block there when the event was made.
     */
    public static class FluidPlaceBlockEvent extends BlockEvent implements ICancellableEvent {
        private BlockState newState;
        private final BlockState origState;

        public FluidPlaceBlockEvent(LevelAccessor level, BlockPos pos, BlockPos liquidPos, BlockState newState) {
            super(level, pos, newState);
            this.newState = newState;
            this.origState = level.getBlockState(pos);
        }

        public BlockState getNewState() {
            return newState;
        }

        public void setNewState(BlockState state) {
            this.newState = state;
        }

        public BlockState getOriginalState() {
            return origState;
        }
    }
}
