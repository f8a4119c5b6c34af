/*
 * Keeps a silo door's single GeckoLib animation in step with the block's ANIMATION property and
 * holds its texture state, interaction lock and redstone pulse timing. After a server load, onLoad
 * schedules restoreAfterLoad one tick later. The restore settles any mid-transition state and
 * resyncs proxy blocks through SiloDoorManager, unless finishPlacement was called. The controller
 * picks a clip from the property and uses previousAnimationState to tell a real change from a
 * repeat. Only the texture state and persisted stable animation are saved, and that saved tag is
 * also what clients receive.
 */
package hu.zennerel.blockentity;

import hu.zennerel.block.SiloDoorBlock;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModBlocks;
import hu.zennerel.util.DoorTextureState;
import hu.zennerel.util.DoorTextureTarget;
import hu.zennerel.util.ScheduledTaskManager;
import hu.zennerel.util.SiloDoorManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Silo door block entity.
 * Stores the animation state, texture state and redstone pulse timing.
 */
public class SiloDoorBlockEntity extends TimedDoorBlockEntity implements GeoBlockEntity, DoorTextureTarget {
    /**
     * Texture data lives in DoorTextureState, which loadAdditional and saveAdditional read and
     * write.
     */
    private final DoorTextureState textureState = new DoorTextureState();

    @Override
    public DoorTextureState textureState() {
        return this.textureState;
    }

    private static final RawAnimation CLOSED = RawAnimation.begin().thenLoop("closed");
    private static final RawAnimation OPENED = RawAnimation.begin().thenLoop("opened");
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlay("open");
    private static final RawAnimation CLOSE = RawAnimation.begin().thenPlay("close");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private int previousAnimationState = -1;
    /**
     * This is false until the predicate's first run, which forces previousAnimationState to -1 so
     * the first frame always picks a clip.
     */
    private boolean initialAnimationSyncDone;
    private long interactionLockedUntilTick = -1L;
    /**
     * None of the power, pulse or lock fields here are written in saveAdditional, so they return
     * to their defaults after a reload.
     */
    private boolean lastPowered;
    /**
     * This is the game tick of the latest rising edge of the signal, and -1 until the first one.
     */
    private long powerStartedTick = -1L;
    private boolean sustainedSignal;
    private boolean pendingClose;
    private boolean pulseStartedWhileOpen;
    private int persistedStableAnimation = -1;
    /**
     * This is not saved, so it holds only for an entity whose finishPlacement ran in this session;
     * after a reload the delayed restore runs.
     */
    private boolean placementInitialized;

    public void finishPlacement() {
        this.placementInitialized = true;
    }

    public SiloDoorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SILO_DOOR.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (this.level instanceof ServerLevel server) {
            // The restore is deferred by one tick. When it runs, it is skipped if finishPlacement
            // was called, the entity was removed or replaced at this position, or the block is no
            // longer a silo door.
            ScheduledTaskManager.schedule(server, 1, () -> {
                if (!this.placementInitialized && !this.isRemoved()
                        && server.getBlockEntity(this.worldPosition) == this
                        && server.getBlockState(this.worldPosition).is(ModBlocks.SILO_DOOR.get())) {
                    this.restoreAfterLoad();
                }
            });
        }
    }

    private void restoreAfterLoad() {
        if (this.level == null || this.level.isClientSide()) {
            return;
        }

        BlockState state = this.getBlockState();
        int animationState = state.getValue(SiloDoorBlock.ANIMATION);
        // Settle a mid-transition state (1 opening, 3 closing) to its stable end state (2 open, 0 closed)
        if (this.persistedStableAnimation == 0 || this.persistedStableAnimation == 2) {
            animationState = this.persistedStableAnimation;
        } else if (animationState == 1 || animationState == 3) {
            animationState = animationState == 1 ? 2 : 0;
        }

        if (state.getValue(SiloDoorBlock.ANIMATION) != animationState) {
            state = state.setValue(SiloDoorBlock.ANIMATION, animationState);
            this.level.setBlock(this.worldPosition, state, 3);
        }

        // This runs even when the state did not change, so proxies always match the settled state
        // and the block's facing.
        SiloDoorManager.syncProxyBlocks(
            this.level,
            this.worldPosition,
            state.getValue(SiloDoorBlock.FACING),
            animationState
        );
        this.previousAnimationState = animationState;
        // Any leftover lock is cleared so the restored door responds at once.
        this.clearInteractionLock();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.textureState.load(tag);
        this.persistedStableAnimation = tag.contains("PersistedStableAnimation") ? tag.getInt("PersistedStableAnimation") : -1;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        this.textureState.save(tag);
        if (this.persistedStableAnimation >= 0) {
            tag.putInt("PersistedStableAnimation", this.persistedStableAnimation);
        }
    }

    private PlayState animationPredicate(AnimationState<SiloDoorBlockEntity> state) {
        int animationState = this.getBlockState().getValue(SiloDoorBlock.ANIMATION);
        if (!this.initialAnimationSyncDone) {
            this.initialAnimationSyncDone = true;
            this.previousAnimationState = -1;
        }
        // An unchanged state keeps whatever clip is already playing.
        if (this.previousAnimationState == animationState) {
            return PlayState.CONTINUE;
        }
        // Completing a transition (1 to 2, 3 to 0) keeps the running OPEN or CLOSE clip instead of
        // resetting. Any other change, such as 0 straight to 2, resets and starts the clip for the
        // new state.
        if (animationState == 2 && this.previousAnimationState == 1) {
            this.previousAnimationState = 2;
            return PlayState.CONTINUE;
        }
        if (animationState == 0 && this.previousAnimationState == 3) {
            this.previousAnimationState = 0;
            return PlayState.CONTINUE;
        }
        state.getController().forceAnimationReset();
        switch (animationState) {
            case 0 -> state.getController().setAnimation(CLOSED);
            case 1 -> state.getController().setAnimation(OPEN);
            case 2 -> state.getController().setAnimation(OPENED);
            case 3 -> state.getController().setAnimation(CLOSE);
            // Values outside 0 to 3 stop the controller.
            default -> {
                this.previousAnimationState = animationState;
                return PlayState.STOP;
            }
        }
        this.previousAnimationState = animationState;
        return PlayState.CONTINUE;
    }

    /**
     * Whatever value is passed, the next predicate call resets and restarts the clip for the
     * current state.
     */
    public void onAnimationTriggered(int animationState) {
        this.previousAnimationState = -1;
        this.setChanged();
    }

    public void lockInteractionForTicks(int ticks) {
        if (this.level != null) {
            this.interactionLockedUntilTick = this.level.getGameTime() + ticks;
            this.setChanged();
        }
    }

    /**
     * The door is locked while game time is below the stored tick; -1, which clearInteractionLock
     * sets, never locks.
     */
    public boolean isInteractionLocked() {
        return this.level != null && this.level.getGameTime() < this.interactionLockedUntilTick;
    }

    public boolean wasPowered() {
        return this.lastPowered;
    }

    /**
     * Without a level, only the flag is stored and nothing is marked changed. A rising edge
     * records its start tick and clears the sustained and pending-close flags for the new pulse. A
     * falling edge keeps powerStartedTick.
     */
    public void setPowered(boolean powered) {
        if (this.level == null) {
            this.lastPowered = powered;
            return;
        }
        if (powered && !this.lastPowered) {
            this.powerStartedTick = this.level.getGameTime();
            this.sustainedSignal = false;
            this.pendingClose = false;
        }
        this.lastPowered = powered;
        this.setChanged();
    }

    /**
     * Example: an edge at tick 500 read at tick 508 gives 8. The start tick is kept after the
     * signal drops, so the value keeps growing until the next rising edge. It returns 0 before any
     * edge or without a level.
     */
    public long getCurrentPulseDuration() {
        if (this.level == null || this.powerStartedTick < 0L) {
            return 0L;
        }
        return this.level.getGameTime() - this.powerStartedTick;
    }

    public boolean isSustainedSignal() {
        return this.sustainedSignal;
    }

    public void setSustainedSignal(boolean sustainedSignal) {
        this.sustainedSignal = sustainedSignal;
        this.setChanged();
    }

    public boolean hasPendingClose() {
        return this.pendingClose;
    }

    public void setPendingClose(boolean pendingClose) {
        this.pendingClose = pendingClose;
        this.setChanged();
    }

    public boolean didPulseStartWhileOpen() {
        return this.pulseStartedWhileOpen;
    }

    public void setPulseStartedWhileOpen(boolean pulseStartedWhileOpen) {
        this.pulseStartedWhileOpen = pulseStartedWhileOpen;
        this.setChanged();
    }

    public void clearInteractionLock() {
        this.interactionLockedUntilTick = -1L;
        this.setChanged();
    }

    public void setPersistedStableAnimation(int animationState) {
        this.persistedStableAnimation = animationState;
        this.setChanged();
    }

    /**
     * The box is 17 blocks across on X and Z, centred on the block's centre, and runs from 2 below
     * to 6 above the block.
     */
    public AABB getRenderBoundingBox() {
        BlockPos pos = this.getBlockPos();
        return new AABB(pos.getX() - 8.0D, pos.getY() - 2.0D, pos.getZ() - 8.0D, pos.getX() + 9.0D, pos.getY() + 6.0D, pos.getZ() + 9.0D);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A zero-tick controller means each reset switches clips without blending.
        controllers.add(new AnimationController<>(this, "silo_controller", 0, this::animationPredicate));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    /**
     * The packet and the update tag carry the full saved data, so clients get the texture state
     * and persisted animation with each block update.
     */
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return this.saveWithoutMetadata(registries);
    }
}
