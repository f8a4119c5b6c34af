/*
 * Keeps the state of an elevator door whose ANIMATION block-state property drives two GeckoLib
 * controllers, with 0 and 2 stable and 1 and 3 as transitions. It also keeps a passability gate,
 * read through isPassableNow. On server load, onLoad settles an interrupted transition and
 * rebuilds the gate from the settled state. For an open door that is neither redstone controlled
 * nor linked to a controller, it also schedules an automatic close after 100 ticks. Only the
 * stable state and the two redstone flags are saved; the lock and gate timestamps live in memory.
 */
package hu.zennerel.blockentity;

import hu.zennerel.block.ElevatorDoorBlock;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.util.DoorAutoClose;
import hu.zennerel.util.DoorControllerLinks;
import hu.zennerel.util.ScheduledTaskManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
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

public class ElevatorDoorBlockEntity extends TimedDoorBlockEntity implements GeoBlockEntity {
    private static final RawAnimation CLOSED = RawAnimation.begin().thenLoop("closed");
    private static final RawAnimation OPENED = RawAnimation.begin().thenLoop("opened");
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlay("open");
    private static final RawAnimation CLOSE = RawAnimation.begin().thenPlay("close");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private int previousAnimationState = -1;
    private boolean redstoneControlled;
    private boolean lastPowered;
    private long interactionLockedUntilTick = -1L;
    /**
     * First game tick at which the door counts as passable; Long.MAX_VALUE is never reached, and
     * Long.MIN_VALUE is always passed.
     */
    private long passableFromTick = Long.MAX_VALUE;

    /**
     * Set only through setPersistedStableAnimation; -1 means unset.
     */
    private int persistedStableAnimation = -1;
    private static final String TAG_STABLE_ANIMATION = "PersistedStableAnimation";
    private static final String TAG_REDSTONE_CONTROLLED = "RedstoneControlled";
    private static final String TAG_LAST_POWERED = "LastPowered";

    public ElevatorDoorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ELEVATOR_DOOR.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide()) {
            BlockState currentState = getBlockState();
            int targetAnimation = currentState.getValue(ElevatorDoorBlock.ANIMATION);
            // Prefer the saved stable state; otherwise settle an interrupted transition to its end state
            if (persistedStableAnimation == 0 || persistedStableAnimation == 2) {
                targetAnimation = persistedStableAnimation;
            } else if (targetAnimation == 1 || targetAnimation == 3) {
                targetAnimation = targetAnimation == 1 ? 2 : 0;
            }

            // The block is rewritten only when settling changed it, with flag 3 so clients and
            // neighbours see it.
            if (currentState.getValue(ElevatorDoorBlock.ANIMATION) != targetAnimation) {
                level.setBlock(worldPosition, currentState.setValue(ElevatorDoorBlock.ANIMATION, targetAnimation), 3);
                interactionLockedUntilTick = -1L;
                setChanged();
            }

            // Set on every load so the transition controller does not replay a clip for the
            // settled state.
            previousAnimationState = targetAnimation;
            // An open door is passable at once after load; any other state stays blocked until a
            // setter opens the gate.
            passableFromTick = targetAnimation == 2 ? Long.MIN_VALUE : Long.MAX_VALUE;
            // Auto-close applies only to a free-standing open door; doors that are redstone
            // controlled or linked to a controller keep their state.
            if (targetAnimation == 2 && !redstoneControlled && level instanceof ServerLevel serverLevel
                    && !DoorControllerLinks.isDoorLinked(serverLevel, worldPosition)) {
                // Fires after 100 ticks and does nothing when DoorAutoClose.enabled reports true
                // for this position.
                ScheduledTaskManager.schedule(serverLevel, 100, () -> {
                    if (DoorAutoClose.enabled(serverLevel, worldPosition)) {
                        return;
                    }

                    // Everything is checked again when the task runs, since during the delay the
                    // block may have been replaced, closed, set to redstone control or linked.
                    BlockState state = serverLevel.getBlockState(worldPosition);
                    if (state.getBlock() instanceof ElevatorDoorBlock elevatorBlock
                            && state.getValue(ElevatorDoorBlock.ANIMATION) == 2
                            && !redstoneControlled
                            && !DoorControllerLinks.isDoorLinked(serverLevel, worldPosition)) {
                        elevatorBlock.triggerManual(serverLevel, worldPosition, state, false);
                    }
                });
            }
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key reads as -1, matching saveAdditional, which leaves an unset value out.
        persistedStableAnimation = tag.contains(TAG_STABLE_ANIMATION) ? tag.getInt(TAG_STABLE_ANIMATION) : -1;
        redstoneControlled = tag.getBoolean(TAG_REDSTONE_CONTROLLED);
        lastPowered = tag.getBoolean(TAG_LAST_POWERED);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Only the stable state and the redstone flags are stored; onLoad rebuilds passability
        // from the animation state.
        super.saveAdditional(tag, registries);
        if (persistedStableAnimation >= 0) {
            tag.putInt(TAG_STABLE_ANIMATION, persistedStableAnimation);
        }
        tag.putBoolean(TAG_REDSTONE_CONTROLLED, redstoneControlled);
        tag.putBoolean(TAG_LAST_POWERED, lastPowered);
    }

    /**
     * Loops a pose in either stable state and stops during transitions, leaving those to the
     * transition controller.
     */
    private PlayState idlePredicate(AnimationState<ElevatorDoorBlockEntity> state) {
        int animState = getBlockState().getValue(ElevatorDoorBlock.ANIMATION);
        if (animState == 0) {
            state.getController().setAnimation(CLOSED);
            return PlayState.CONTINUE;
        }
        if (animState == 2) {
            state.getController().setAnimation(OPENED);
            return PlayState.CONTINUE;
        }

        return PlayState.STOP;
    }

    /**
     * Starts OPEN or CLOSE only on first entering state 1 or 3, resetting the controller so the
     * clip plays from its first frame; any other state is just recorded.
     */
    private PlayState transitionPredicate(AnimationState<ElevatorDoorBlockEntity> state) {
        int animState = getBlockState().getValue(ElevatorDoorBlock.ANIMATION);
        if (animState == 1) {
            if (previousAnimationState != 1) {
                state.getController().forceAnimationReset();
                state.getController().setAnimation(OPEN);
            }

            previousAnimationState = 1;
            return PlayState.CONTINUE;
        }
        if (animState == 3) {
            if (previousAnimationState != 3) {
                state.getController().forceAnimationReset();
                state.getController().setAnimation(CLOSE);
            }

            previousAnimationState = 3;
            return PlayState.CONTINUE;
        }

        previousAnimationState = animState;
        return PlayState.STOP;
    }

    public void onAnimationTriggered(int animationState) {
        // Transitions set -1 so a repeated trigger restarts the clip; stable states are not stored
        // here, only through setPersistedStableAnimation.
        previousAnimationState = animationState == 1 || animationState == 3 ? -1 : animationState;
        setChanged();
    }
    public void setPersistedStableAnimation(int stableAnim) {
        this.persistedStableAnimation = stableAnim;
        setChanged();
    }

    public boolean isRedstoneControlled() {
        return redstoneControlled;
    }

    public void setRedstoneControlled(boolean redstoneControlled) {
        this.redstoneControlled = redstoneControlled;
        setChanged();
    }

    public boolean wasLastPowered() {
        return lastPowered;
    }

    public void setLastPowered(boolean lastPowered) {
        this.lastPowered = lastPowered;
        setChanged();
    }

    /**
     * Example: at tick 200, locking for 20 ticks blocks through tick 219. Without a level nothing
     * is locked.
     */
    public void lockInteractionForTicks(int ticks) {
        if (level != null) {
            interactionLockedUntilTick = level.getGameTime() + ticks;
            setChanged();
        }
    }

    public boolean isInteractionLocked() {
        return level != null && level.getGameTime() < interactionLockedUntilTick;
    }

    /**
     * Example: at tick 1000 with 30 ticks, the door becomes passable at tick 1030. Ignored without
     * a level.
     */
    public void setPassableDelayTicks(int ticks) {
        if (level != null) {
            passableFromTick = level.getGameTime() + ticks;
            setChanged();
        }
    }

    /**
     * Uses the extreme values so the gate stays open or shut whatever the game time.
     */
    public void setPassableImmediate(boolean allowed) {
        if (level != null) {
            passableFromTick = allowed ? Long.MIN_VALUE : Long.MAX_VALUE;
            setChanged();
        }
    }

    public boolean isPassableNow() {
        // False without a level, whatever the gate holds.
        return level != null && level.getGameTime() >= passableFromTick;
    }

    /**
     * Spans from 3 blocks before to 4 blocks past the block's corner horizontally, and from 1
     * below to 5 above, so the model is not culled when the block itself is off-screen.
     */
    public AABB getRenderBoundingBox() {
        BlockPos pos = getBlockPos();
        return new AABB(pos.getX() - 3.0, pos.getY() - 1.0, pos.getZ() - 3.0, pos.getX() + 4.0, pos.getY() + 5.0, pos.getZ() + 4.0);
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "idle_controller", 0, this::idlePredicate));
        // No sound keyframe handler is attached, so this door's clips play silently.
        controllers.add(new AnimationController<>(this, "transition_controller", 0, this::transitionPredicate));
    }

    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
