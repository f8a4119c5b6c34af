/*
 * Keeps a door block entity's ANIMATION block-state value in step with GeckoLib animations and
 * some server-side flags. Values 0 and 2 play the looping "closed" and "opened" animations, and 1
 * and 3 play the one-shot "open" and "close" ones. On a server-side load, onLoad settles an
 * unfinished transition to its stable end or to the saved stable value. If that leaves the door at
 * 2 with no redstone control and no controller link, it schedules a triggerManual call on the
 * block 100 ticks later. The two animation controllers read only the block state and
 * previousAnimationState.
 */
package hu.zennerel.blockentity;

import hu.zennerel.block.LabDoor2Block;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.util.DoorControllerLinks;
import hu.zennerel.util.ScheduledTaskManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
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
 * Every setter below calls setChanged, so the chunk is marked for saving even when the field is
 * one that saveAdditional does not write.
 */
public class LabDoor2BlockEntity extends TimedDoorBlockEntity implements GeoBlockEntity {

    /**
     * Looped animations hold a resting pose for the stable values 0 and 2; the played ones run
     * once for the transitions 1 and 3.
     */
    private static final RawAnimation CLOSED = RawAnimation.begin().thenLoop("closed");
    private static final RawAnimation OPENED = RawAnimation.begin().thenLoop("opened");
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlay("open");
    private static final RawAnimation CLOSE = RawAnimation.begin().thenPlay("close");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Last ANIMATION value the transition controller acted on; -1 means none, so the next 1 or 3
     * restarts its animation.
     */
    private int previousAnimationState = -1;
    private boolean redstoneControlled;
    private boolean lastPowered;
    /**
     * Not saved, so it is false after a load; onLoad also clears it when it has to correct the
     * state.
     */
    private boolean pendingRedstoneClose;
    /**
     * Game tick at which interaction unlocks; the default -1 leaves the door unlocked for any
     * non-negative game time.
     */
    private long interactionLockedUntilTick = -1;
    /**
     * Stable value (0 or 2) to restore on the next load, or -1 when none is set; onLoad prefers it
     * over the block state.
     */
    private int persistedStableAnimation = -1;

    public LabDoor2BlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LAB_DOOR2.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Correction and scheduling happen only on the server; on the client, or before a level is
        // set, onLoad does nothing more.
        if (level == null || level.isClientSide()) {
            return;
        }

        BlockState state = this.getBlockState();
        int currentState = state.getValue(LabDoor2Block.ANIMATION);
        int correctedState = currentState;
        // A saved stable value wins over the block state, e.g. saved 2 with state 3 gives 2.
        // Without one, an unfinished transition is completed: 1 becomes 2 and 3 becomes 0, while 0
        // and 2 stay as they are.
        if (persistedStableAnimation == 0 || persistedStableAnimation == 2) {
            correctedState = persistedStableAnimation;
        } else if (currentState == 1 || currentState == 3) {
            correctedState = currentState == 1 ? 2 : 0;
        }
        // The block is written only on a real change; flag 3 notifies neighbours and sends the
        // update to clients. The pending close and the lock are cleared because they belonged to
        // the interrupted transition.
        if (state.getValue(LabDoor2Block.ANIMATION) != correctedState) {
            level.setBlock(this.worldPosition, state.setValue(LabDoor2Block.ANIMATION, correctedState), 3);
            pendingRedstoneClose = false;
            interactionLockedUntilTick = -1;
            this.setChanged();
        }
        previousAnimationState = correctedState;

        // An open door with neither redstone control nor a DoorControllerLinks entry gets a
        // delayed manual trigger after 100 ticks, five seconds at the normal 20 ticks per second.
        if (correctedState == 2 && !this.redstoneControlled && level instanceof ServerLevel serverLevel) {
            if (!DoorControllerLinks.isDoorLinked(serverLevel, this.worldPosition)) {
                ScheduledTaskManager.schedule(serverLevel, 100, () -> {
                    // Every condition is checked again when the task runs, because within those
                    // ticks the block may be removed or replaced, leave state 2, come under
                    // redstone control or be linked; any of these drops the call.
                    BlockState blockState = serverLevel.getBlockState(this.worldPosition);
                    Block block = blockState.getBlock();
                    if (block instanceof LabDoor2Block door
                            && blockState.getValue(LabDoor2Block.ANIMATION) == 2
                            && !this.redstoneControlled
                            && !DoorControllerLinks.isDoorLinked(serverLevel, this.worldPosition)) {
                        door.triggerManual(serverLevel, this.worldPosition, blockState, false);
                    }
                });
            }
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The contains check is needed because getInt returns 0 for a missing key, which onLoad
        // would read as a saved closed state; a missing value must come back as -1.
        persistedStableAnimation = tag.contains("PersistedStableAnimation")
                ? tag.getInt("PersistedStableAnimation")
                : -1;
        // Missing booleans read as false, so a tag without these flags loads as not redstone
        // controlled and not last powered.
        redstoneControlled = tag.getBoolean("RedstoneControlled");
        lastPowered = tag.getBoolean("LastPowered");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Only values of 0 or above are written, so -1 comes back as an absent tag. The redstone
        // flags are saved as well; the lock starts from its default after a load.
        if (persistedStableAnimation >= 0) {
            tag.putInt("PersistedStableAnimation", persistedStableAnimation);
        }
        tag.putBoolean("RedstoneControlled", redstoneControlled);
        tag.putBoolean("LastPowered", lastPowered);
    }

    /**
     * Loops "closed" for 0 and "opened" for 2; for 1 and 3 it stops, leaving the door's movement
     * to the transition controller.
     */
    private PlayState idlePredicate(AnimationState<LabDoor2BlockEntity> animationState) {
        int state = getBlockState().getValue(LabDoor2Block.ANIMATION);

        if (state == 0) {
            animationState.getController().setAnimation(CLOSED);
            return PlayState.CONTINUE;
        }

        if (state == 2) {
            animationState.getController().setAnimation(OPENED);
            return PlayState.CONTINUE;
        }

        return PlayState.STOP;
    }

    /**
     * Resets and starts "open" or "close" only on the first evaluation that sees 1 or 3 after a
     * different value; later evaluations in the same state keep the running animation. Any other
     * value stops the controller and is recorded, so the next 1 or 3 starts fresh.
     */
    private PlayState transitionPredicate(AnimationState<LabDoor2BlockEntity> animationState) {
        int state = getBlockState().getValue(LabDoor2Block.ANIMATION);

        if (state == 1) {
            if (previousAnimationState != 1) {
                animationState.getController().forceAnimationReset();
                animationState.getController().setAnimation(OPEN);
            }
            previousAnimationState = 1;
            return PlayState.CONTINUE;
        }

        if (state == 3) {
            if (previousAnimationState != 3) {
                animationState.getController().forceAnimationReset();
                animationState.getController().setAnimation(CLOSE);
            }
            previousAnimationState = 3;
            return PlayState.CONTINUE;
        }

        previousAnimationState = state;
        return PlayState.STOP;
    }

    public void onAnimationTriggered(int newState) {
        // Clearing the previous state makes the transition controller restart its animation.
        previousAnimationState = (newState == 1 || newState == 3) ? -1 : newState;
        this.setChanged();
    }

    /**
     * Any int is accepted and is saved if it is 0 or above, but onLoad acts only on 0 and 2.
     */
    public void setPersistedStableAnimation(int stableState) {
        persistedStableAnimation = stableState;
        this.setChanged();
    }

    public boolean isRedstoneControlled() {
        return redstoneControlled;
    }

    public void setRedstoneControlled(boolean redstoneControlled) {
        this.redstoneControlled = redstoneControlled;
        this.setChanged();
    }

    public boolean wasLastPowered() {
        return lastPowered;
    }

    public void setLastPowered(boolean lastPowered) {
        this.lastPowered = lastPowered;
        this.setChanged();
    }

    public boolean hasPendingRedstoneClose() {
        return pendingRedstoneClose;
    }

    public void setPendingRedstoneClose(boolean pendingRedstoneClose) {
        this.pendingRedstoneClose = pendingRedstoneClose;
        this.setChanged();
    }

    /**
     * Locks until the current game time plus ticks, e.g. called at tick 1000 with 20, it stays
     * locked through tick 1019. Without a level the call does nothing, and a later call replaces
     * the end tick even if it is earlier.
     */
    public void lockInteractionForTicks(int ticks) {
        if (level != null) {
            this.interactionLockedUntilTick = level.getGameTime() + ticks;
            this.setChanged();
        }
    }

    public boolean isInteractionLocked() {
        // False when there is no level or the lock was never set; the lock is not saved, so it is
        // open after a load.
        return level != null && level.getGameTime() < interactionLockedUntilTick;
    }

    /**
     * The box reaches 32 blocks out in x and z and from 8 below to 24 above in y; the +33 upper
     * bounds take in the far face of the 32nd block.
     */
    public AABB getRenderBoundingBox() {
        BlockPos p = this.getBlockPos();
        return new AABB(
                p.getX() - 32,
                p.getY() - 8,
                p.getZ() - 32,
                p.getX() + 33,
                p.getY() + 24,
                p.getZ() + 33
        );
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Both controllers run at once with a transition time of 0, so animations switch without
        // blending; each predicate stops for the states the other one plays.
        controllers.add(new AnimationController<>(this, "idle_controller", 0, this::idlePredicate));
        controllers.add(new AnimationController<>(this, "transition_controller", 0, this::transitionPredicate));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
