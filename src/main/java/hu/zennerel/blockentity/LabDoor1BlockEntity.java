/*
 * Runs a lab door block entity with the same ANIMATION scheme: 0 closed, 1 opening, 2 open, 3
 * closing. On server load it settles the door to its last stable state. If the door ends up open,
 * unlinked and not redstone-controlled, it schedules a task that checks the door again 100 ticks
 * later. Two GeckoLib controllers share the work: one shows the closed or open pose, the other
 * plays the opening or closing clip on entering a transition. Redstone control, last power and the
 * persisted stable state are saved, while the interaction lock lives only in memory.
 */
package hu.zennerel.blockentity;

import hu.zennerel.block.LabDoor1Block;
import hu.zennerel.registry.ModBlockEntities;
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
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class LabDoor1BlockEntity extends TimedDoorBlockEntity implements GeoBlockEntity {
    private static final RawAnimation CLOSED = RawAnimation.begin().thenLoop("closed");
    private static final RawAnimation OPENED = RawAnimation.begin().thenLoop("opened");
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlay("open");
    private static final RawAnimation CLOSE = RawAnimation.begin().thenPlay("close");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * -1 means no state seen yet, so the first transition always resets its clip.
     */
    private int previousAnimationState = -1;
    private boolean redstoneControlled;
    private boolean lastPowered;
    /**
     * Game tick until which interaction stays locked; -1 leaves it unlocked.
     */
    private long interactionLockedUntilTick = -1L;
    /**
     * Last settled state (0 or 2), or -1 when none is recorded; only setPersistedStableAnimation
     * and loading change it.
     */
    private int persistedStableAnimation = -1;

    public LabDoor1BlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LAB_DOOR1.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level == null || level.isClientSide()) return;

        BlockState state = getBlockState();
        int animation = state.getValue(LabDoor1Block.ANIMATION);
        // Settle to the last stable state (0 closed, 2 open), or finish an interrupted transition
        if (persistedStableAnimation == 0 || persistedStableAnimation == 2) {
            animation = persistedStableAnimation;
        } else if (animation == 1 || animation == 3) {
            animation = animation == 1 ? 2 : 0;
        }

        if (state.getValue(LabDoor1Block.ANIMATION) != animation) {
            level.setBlock(worldPosition, state.setValue(LabDoor1Block.ANIMATION, animation), 3);
            // A changed state also clears any interaction lock left from before.
            this.interactionLockedUntilTick = -1L;
            this.setChanged();
        }

        // Set even when the state is unchanged, so the next transition is seen as new by
        // transitionPredicate.
        this.previousAnimationState = animation;

        // An open, unlinked, manually operated door closes itself after a delay
        if (animation == 2 && !redstoneControlled && level instanceof ServerLevel serverLevel
                && !DoorControllerLinks.isDoorLinked(serverLevel, worldPosition)) {
            ScheduledTaskManager.schedule(
                    serverLevel,
                    100,
                    () -> {
                        if (hu.zennerel.util.DoorAutoClose.enabled(serverLevel, worldPosition)) return;
                        BlockState currentState = serverLevel.getBlockState(worldPosition);
                        // During the delay the door may have been replaced, closed, put on
                        // redstone or linked, so each condition is checked again before the manual
                        // close.
                        if (currentState.getBlock() instanceof LabDoor1Block labDoorBlock
                                && currentState.getValue(LabDoor1Block.ANIMATION) == 2
                                && !redstoneControlled
                                && !DoorControllerLinks.isDoorLinked(serverLevel, worldPosition)) {
                            labDoorBlock.triggerManual(serverLevel, worldPosition, currentState, false);
                        }
                    }
            );
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing tag gives -1, so onLoad finishes any transition from the block state instead.
        this.persistedStableAnimation = tag.contains("PersistedStableAnimation") ? tag.getInt("PersistedStableAnimation") : -1;
        this.redstoneControlled = tag.getBoolean("RedstoneControlled");
        this.lastPowered = tag.getBoolean("LastPowered");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // -1 is not written, so loading returns -1 through the missing-tag path.
        if (this.persistedStableAnimation >= 0) {
            tag.putInt("PersistedStableAnimation", this.persistedStableAnimation);
        }
        tag.putBoolean("RedstoneControlled", this.redstoneControlled);
        tag.putBoolean("LastPowered", this.lastPowered);
    }

    private software.bernie.geckolib.animation.PlayState idlePredicate(AnimationState<LabDoor1BlockEntity> animationState) {
        int animation = getBlockState().getValue(LabDoor1Block.ANIMATION);
        if (animation == 0) {
            animationState.getController().setAnimation(CLOSED);
            return software.bernie.geckolib.animation.PlayState.CONTINUE;
        }
        if (animation == 2) {
            animationState.getController().setAnimation(OPENED);
            return software.bernie.geckolib.animation.PlayState.CONTINUE;
        }
        // Transitions stop this controller so only the transition controller drives the model.
        return software.bernie.geckolib.animation.PlayState.STOP;
    }

    private software.bernie.geckolib.animation.PlayState transitionPredicate(AnimationState<LabDoor1BlockEntity> animationState) {
        int animation = getBlockState().getValue(LabDoor1Block.ANIMATION);
        if (animation == 1) {
            // Resets only on entering the state, so repeated calls during one motion do not
            // restart the clip.
            if (previousAnimationState != 1) {
                animationState.getController().forceAnimationReset();
                animationState.getController().setAnimation(OPEN);
            }
            previousAnimationState = 1;
            return software.bernie.geckolib.animation.PlayState.CONTINUE;
        }
        if (animation == 3) {
            if (previousAnimationState != 3) {
                animationState.getController().forceAnimationReset();
                animationState.getController().setAnimation(CLOSE);
            }
            previousAnimationState = 3;
            return software.bernie.geckolib.animation.PlayState.CONTINUE;
        }
        // Settled states stop this controller and record the value, so the next transition is
        // treated as new.
        previousAnimationState = animation;
        return software.bernie.geckolib.animation.PlayState.STOP;
    }

    public void onAnimationTriggered(int animation) {
        // -1 for a transition makes transitionPredicate reset and replay the clip even when the
        // last state it saw was that same transition; the persisted state is left to
        // setPersistedStableAnimation.
        previousAnimationState = animation == 1 || animation == 3 ? -1 : animation;
        this.setChanged();
    }

    public void setPersistedStableAnimation(int animation) {
        this.persistedStableAnimation = animation;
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

    public void lockInteractionForTicks(int ticks) {
        if (this.level == null) return;
        // E.g. at game time 500, 40 ticks lock interaction through tick 539.
        this.interactionLockedUntilTick = this.level.getGameTime() + ticks;
        this.setChanged();
    }

    public boolean isInteractionLocked() {
        return this.level != null && this.level.getGameTime() < this.interactionLockedUntilTick;
    }

    public AABB getRenderBoundingBox() {
        // 65 blocks across on x and z and from 8 below to 24 above the block, so the large model
        // keeps rendering while the block's own position is off screen.
        return new AABB(
                worldPosition.getX() - 32,
                worldPosition.getY() - 8,
                worldPosition.getZ() - 32,
                worldPosition.getX() + 33,
                worldPosition.getY() + 24,
                worldPosition.getZ() + 33
        );
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "idle_controller", 0, this::idlePredicate));
        controllers.add(new AnimationController<>(this, "transition_controller", 0, this::transitionPredicate));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
