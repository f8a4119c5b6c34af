/*
 * Drives a sliding door's GeckoLib animation from the block's ANIMATION property using two
 * controllers: one loops the stable closed and opened poses, the other plays the one-shot open and
 * close clips. On the server, onLoad settles a door that was saved mid-transition, and it prefers
 * the stable state recorded through setPersistedStableAnimation. onLoad, onAnimationTriggered and
 * transitionPredicate share previousAnimationState, which decides when a clip restarts. The entity
 * also keeps a redstone-control flag, which is saved in NBT, and a game-time interaction lock,
 * which is held only in memory.
 */
package hu.zennerel.blockentity;

import hu.zennerel.block.SlidingSecurityDoorBlock;
import hu.zennerel.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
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

public class SlidingSecurityDoorBlockEntity extends TimedDoorBlockEntity implements GeoBlockEntity {

    private static final RawAnimation CLOSED = RawAnimation.begin().thenLoop("closed");
    private static final RawAnimation OPENED = RawAnimation.begin().thenLoop("opened");
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlay("open");
    private static final RawAnimation CLOSE = RawAnimation.begin().thenPlay("close");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Last ANIMATION value seen by transitionPredicate; -1 means none, so the next opening or
     * closing state restarts its clip.
     */
    private int previousAnimationState = -1;
    private boolean redstoneControlled;
    /**
     * Game tick until which interaction stays locked; -1 leaves it unlocked. saveAdditional does
     * not write it, so it is -1 again after a reload.
     */
    private long interactionLockedUntilTick = -1L;
    /**
     * Stable state (0 or 2) to restore on load, or -1 when none was set; onLoad ignores any other
     * value.
     */
    private int persistedStableAnimation = -1;

    public SlidingSecurityDoorBlockEntity(final BlockPos pos, final BlockState state) {
        super(ModBlockEntities.SLIDING_SECURITY_DOOR.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();

        // Only the server settles the state; clients receive the result through the block update.
        if (this.level == null || this.level.isClientSide()) {
            return;
        }

        final BlockState state = this.getBlockState();
        int animationState = state.getValue(SlidingSecurityDoorBlock.ANIMATION);

        // Animation states: 0 closed, 1 opening, 2 opened, 3 closing.
        // Prefer the saved stable state, otherwise settle a running transition into its end state.
        if (this.persistedStableAnimation == 0
            || this.persistedStableAnimation == 2) {
            animationState = this.persistedStableAnimation;
        } else if (animationState == 1
            || animationState == 3) {
            animationState = animationState == 1
                ? 2
                : 0;
        }

        // Example: saved with ANIMATION 1 and no persisted state, the block is rewritten as 2;
        // with persisted 0 it becomes 0 even if the block said 2. Flag 3 notifies neighbours and
        // sends the change to clients.
        if (state.getValue(SlidingSecurityDoorBlock.ANIMATION) != animationState) {
            this.level.setBlock(
                this.worldPosition,
                state.setValue(SlidingSecurityDoorBlock.ANIMATION, animationState),
                3
            );
            // A lock taken for the interrupted transition is dropped along with it.
            this.interactionLockedUntilTick = -1L;
            this.setChanged();
        }

        // Recording the settled state keeps transitionPredicate from treating it as a fresh entry.
        this.previousAnimationState = animationState;
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        // A missing key leaves -1, so no stable state is forced on load.
        this.persistedStableAnimation = tag.contains("PersistedStableAnimation")
            ? tag.getInt("PersistedStableAnimation")
            : -1;
        this.redstoneControlled = tag.getBoolean("RedstoneControlled");
    }

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);

        // Negative values are not written, so they load back as -1 through the missing-key branch.
        if (this.persistedStableAnimation >= 0) {
            tag.putInt("PersistedStableAnimation", this.persistedStableAnimation);
        }
        tag.putBoolean("RedstoneControlled", this.redstoneControlled);
    }

    /**
     * Loops the matching pose while the door is at rest; during states 1 and 3 it stops so that
     * only the transition controller animates.
     */
    private PlayState idlePredicate(final AnimationState<SlidingSecurityDoorBlockEntity> state) {
        final int animationState = this.getBlockState().getValue(SlidingSecurityDoorBlock.ANIMATION);

        if (animationState == 0) {
            state.getController().setAnimation(CLOSED);
            return PlayState.CONTINUE;
        }

        if (animationState == 2) {
            state.getController().setAnimation(OPENED);
            return PlayState.CONTINUE;
        }

        return PlayState.STOP;
    }

    /**
     * The reset runs only when previousAnimationState differs, so a clip already playing is not
     * restarted on every call; for example, 0 then 1 resets and starts OPEN once, and later calls
     * with 1 just continue.
     */
    private PlayState transitionPredicate(final AnimationState<SlidingSecurityDoorBlockEntity> state) {
        final int animationState = this.getBlockState().getValue(SlidingSecurityDoorBlock.ANIMATION);

        if (animationState == 1) {
            if (this.previousAnimationState != 1) {
                state.getController().forceAnimationReset();
                state.getController().setAnimation(OPEN);
            }
            this.previousAnimationState = 1;
            return PlayState.CONTINUE;
        }

        if (animationState == 3) {
            if (this.previousAnimationState != 3) {
                state.getController().forceAnimationReset();
                state.getController().setAnimation(CLOSE);
            }
            this.previousAnimationState = 3;
            return PlayState.CONTINUE;
        }

        // Stable states are remembered so that a later return to 1 or 3 counts as a new entry.
        this.previousAnimationState = animationState;
        return PlayState.STOP;
    }

    /**
     * Transition states set previousAnimationState to -1, which forces transitionPredicate to
     * restart the clip even if the block was already in that state; stable states are stored
     * directly.
     */
    public void onAnimationTriggered(final int animationState) {
        this.previousAnimationState =
            animationState == 1
                || animationState == 3
                ? -1
                : animationState;
        this.setChanged();
    }

    public void setPersistedStableAnimation(final int animationState) {
        this.persistedStableAnimation = animationState;
        this.setChanged();
    }

    public boolean isRedstoneControlled() {
        return this.redstoneControlled;
    }

    public void setRedstoneControlled(final boolean redstoneControlled) {
        this.redstoneControlled = redstoneControlled;
        this.setChanged();
    }

    public void lockInteractionForTicks(final int ticks) {
        if (this.level == null) {
            return;
        }

        // Example: at game time 100 with 20 ticks, the lock holds through tick 119 and lifts at
        // 120. Without a level no lock is taken.
        this.interactionLockedUntilTick = this.level.getGameTime() + ticks;
        this.setChanged();
    }

    public boolean isInteractionLocked() {
        return this.level != null && this.level.getGameTime() < this.interactionLockedUntilTick;
    }

    /**
     * The box reaches 32 blocks past the block on each horizontal side (65 wide) and runs from 8
     * below to 24 above the block's base.
     */
    public AABB getRenderBoundingBox() {
        final BlockPos pos = this.getBlockPos();
        return new AABB(
            pos.getX() - 32.0D,
            pos.getY() - 8.0D,
            pos.getZ() - 32.0D,
            pos.getX() + 33.0D,
            pos.getY() + 24.0D,
            pos.getZ() + 33.0D
        );
    }

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
        // Both controllers use a transition length of 0 ticks, so clips switch without blending.
        // Their predicates stop in opposite states, so exactly one of them is active for each of
        // the four values.
        controllers.add(new AnimationController<>(this, "idle_controller", 0, this::idlePredicate));
        controllers.add(new AnimationController<>(this, "transition_controller", 0, this::transitionPredicate));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
