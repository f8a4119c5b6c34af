package hu.zennerel.blockentity;

import hu.zennerel.util.DoorAutoClose;
import hu.zennerel.util.DoorTimerState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity of a door that can close by itself. It owns the door's auto-close settings, saves
 * them with the entity and registers the door with DoorAutoClose while it is in a level.
 */
public abstract class TimedDoorBlockEntity extends BlockEntity {
    private final DoorTimerState autoClose = new DoorTimerState();

    protected TimedDoorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public DoorTimerState autoClose() {
        return autoClose;
    }

    /**
     * Runs after the saved settings were loaded, so the tracker sees the loaded enabled flag.
     * DoorAutoClose ignores client-side entities.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        DoorAutoClose.track(this);
    }

    /**
     * Called when the block is removed and when its chunk unloads.
     */
    @Override
    public void setRemoved() {
        super.setRemoved();
        DoorAutoClose.untrack(this);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        autoClose.load(tag);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        autoClose.save(tag);
    }
}
