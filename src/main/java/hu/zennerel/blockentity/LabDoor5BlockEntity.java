/*
 * Connects a door block's numeric ANIMATION state to GeckoLib animations and restores that state
 * when a server chunk loads. The state appears to run 0 closed, 1 opening, 2 open and 3 closing.
 * The idle controller loops the resting poses (0 and 2), and the transition controller plays the
 * one-shot open and close clips (1 and 3). The block calls onAnimationTriggered,
 * setPersistedStableAnimation, setRedstoneControlled and the lock methods. Only the stable state
 * and the redstone flag survive saving.
 */
package hu.zennerel.blockentity;

import hu.zennerel.block.LabDoor5Block;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.util.DoorControllerLinks;
import hu.zennerel.util.ScheduledTaskManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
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

public class LabDoor5BlockEntity extends BlockEntity implements GeoBlockEntity {
    private static final RawAnimation CLOSED = RawAnimation.begin().thenLoop("closed");
    private static final RawAnimation OPENED = RawAnimation.begin().thenLoop("opened");
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlay("open");
    private static final RawAnimation CLOSE = RawAnimation.begin().thenPlay("close");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Last state the transition controller saw; -1 makes the next transition count as new, so it
     * restarts.
     */
    private int previousAnimationState = -1;
    private boolean redstoneControlled = false;
    /**
     * Game time before which interaction is locked; -1 is below any game time, so it means
     * unlocked. It is never written to NBT.
     */
    private long interactionLockedUntilTick = -1;
    /**
     * Stable state (0 or 2) saved with the entity; -1 means none recorded.
     */
    private int persistedStableAnimation = -1;

    public LabDoor5BlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LAB_DOOR5.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only the server corrects the block state; clients receive the change through setBlock.
        if (level == null || level.isClientSide()) return;

        BlockState state = getBlockState();
        int currentAnim = state.getValue(LabDoor5Block.ANIMATION);
        int restoredAnim = currentAnim;

        // Prefer the saved stable state; otherwise finish any transition that was interrupted
        if (persistedStableAnimation == 0 || persistedStableAnimation == 2) {
            restoredAnim = persistedStableAnimation;
        } else if (currentAnim == 1 || currentAnim == 3) {
            // An interrupted transition snaps to its end state, so 1 (opening) becomes 2 and 3
            // (closing) becomes 0; a persisted 0 or 2 overrides both.
            restoredAnim = currentAnim == 1 ? 2 : 0;
        }

        if (state.getValue(LabDoor5Block.ANIMATION) != restoredAnim) {
            // Flag 3 updates neighbours and sends the new state to clients; a stale lock is
            // cleared because the door is now at rest.
            level.setBlock(worldPosition, state.setValue(LabDoor5Block.ANIMATION, restoredAnim), 3);
            interactionLockedUntilTick = -1;
            setChanged();
        }

        // Seeding the tracker with the restored state keeps the transition controller from
        // replaying a clip on its first tick.
        previousAnimationState = restoredAnim;

        // An open door without redstone or controller control closes itself after a delay
        if (restoredAnim == 2 && !redstoneControlled && level instanceof ServerLevel serverLevel &&
            !DoorControllerLinks.isDoorLinked(serverLevel, worldPosition)) {
            // The check is repeated inside the task because the door may be broken, moved, linked
            // or set to redstone control before the 100 delay ends.
            ScheduledTaskManager.schedule(serverLevel, 100, () -> {
                BlockState currentState = serverLevel.getBlockState(worldPosition);
                if (!(currentState.getBlock() instanceof LabDoor5Block block)) {
                    return;
                }

                if (currentState.getValue(LabDoor5Block.ANIMATION) == 2 && !redstoneControlled &&
                    !DoorControllerLinks.isDoorLinked(serverLevel, worldPosition)) {
                    // The false argument to triggerManual is passed to the block; here it closes a
                    // door found still open.
                    block.triggerManual(serverLevel, worldPosition, currentState, false);
                }
            });
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key gives -1 rather than getInt's 0, so "no record" is not read as "closed".
        persistedStableAnimation = tag.contains("PersistedStableAnimation") ? tag.getInt("PersistedStableAnimation") : -1;
        redstoneControlled = tag.getBoolean("RedstoneControlled");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // A negative value is left out, so reloading it yields -1 again through the contains
        // check.
        if (persistedStableAnimation >= 0) {
            tag.putInt("PersistedStableAnimation", persistedStableAnimation);
        }
        tag.putBoolean("RedstoneControlled", redstoneControlled);
    }

    /**
     * Loops the resting pose for states 0 and 2 and stops during 1 and 3, leaving those states to
     * the transition controller.
     */
    private PlayState idlePredicate(AnimationState<LabDoor5BlockEntity> state) {
        int animState = getBlockState().getValue(LabDoor5Block.ANIMATION);

        if (animState == 0) {
            state.getController().setAnimation(CLOSED);
            return PlayState.CONTINUE;
        } else if (animState == 2) {
            state.getController().setAnimation(OPENED);
            return PlayState.CONTINUE;
        }

        return PlayState.STOP;
    }

    private PlayState transitionPredicate(AnimationState<LabDoor5BlockEntity> state) {
        int animState = getBlockState().getValue(LabDoor5Block.ANIMATION);

        if (animState == 1) { // opening
            // The reset happens only when a transition starts, so the one-shot clip plays once
            // instead of restarting every frame.
            if (previousAnimationState != 1) {
                state.getController().forceAnimationReset();
                state.getController().setAnimation(OPEN);
            }
            previousAnimationState = 1;
            return PlayState.CONTINUE;
        } else if (animState == 3) { // closing
            if (previousAnimationState != 3) {
                state.getController().forceAnimationReset();
                state.getController().setAnimation(CLOSE);
            }
            previousAnimationState = 3;
            return PlayState.CONTINUE;
        }

        // Any resting state is recorded, so a later 1 or 3 counts as a new transition.
        previousAnimationState = animState;
        return PlayState.STOP;
    }

    public void onAnimationTriggered(int animState) {
        // Setting -1 on 1 or 3 forces a restart even if the controller last saw that same
        // transition; a resting state is stored as is.
        previousAnimationState = (animState == 1 || animState == 3) ? -1 : animState;
        setChanged();
    }

    public void setPersistedStableAnimation(int animState) {
        this.persistedStableAnimation = animState;
        setChanged();
    }

    public boolean isRedstoneControlled() { return redstoneControlled; }
    public void setRedstoneControlled(boolean value) { 
        this.redstoneControlled = value; 
        setChanged();
    }

    public void lockInteractionForTicks(int ticks) {
        if (level != null) {
            // For example, game time 1000 with ticks 20 locks until 1020, exclusive; without a
            // level, no lock is set.
            interactionLockedUntilTick = level.getGameTime() + ticks;
            setChanged();
        }
    }

    public boolean isInteractionLocked() {
        return level != null && level.getGameTime() < interactionLockedUntilTick;
    }

    public AABB getRenderBoundingBox() {
        BlockPos pos = getBlockPos();
        // A 65 by 32 by 65 box, extending well past the block so the large model is not culled
        // when the block itself is off-screen.
        return new AABB(
            pos.getX() - 32, pos.getY() - 8, pos.getZ() - 32,
            pos.getX() + 33, pos.getY() + 24, pos.getZ() + 33
        );
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Both controllers have a transition length of 0, so poses switch without blending.
        controllers.add(new AnimationController<>(this,"idle_controller", 0, this::idlePredicate));
        controllers.add(new AnimationController<>(this,"transition_controller", 0, this::transitionPredicate));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
