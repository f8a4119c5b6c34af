/*
 * Drives a door's GeckoLib animation from the block's ANIMATION property through one controller,
 * which picks a looping pose or a one-shot clip whenever the value changes. On the server, onLoad
 * settles a door saved mid-transition, preferring the state given to setPersistedStableAnimation,
 * and then clears the interaction lock. setPowered records when each redstone pulse starts, and
 * getCurrentPulseDuration measures it. The sustained-signal, pending-close and
 * pulse-started-while-open flags are set from outside through their setters. The texture state and
 * the persisted stable state are saved in NBT and sent to clients with the update packet.
 */
package hu.zennerel.blockentity;

import hu.zennerel.block.TechDoor1Block;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.util.DoorTextureState;
import hu.zennerel.util.DoorTextureTarget;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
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

public class TechDoor1BlockEntity extends TimedDoorBlockEntity implements GeoBlockEntity, DoorTextureTarget {

    /**
     * Exposed through DoorTextureTarget and written into this entity's NBT next to its own fields.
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

    /**
     * Last ANIMATION value handled by animationPredicate; -1 forces the next call to reset and
     * pick an animation.
     */
    private int previousAnimationState = -1;
    /**
     * Set on the first predicate call, which also wipes previousAnimationState so that the first
     * evaluation always selects an animation for the current state.
     */
    private boolean initialAnimationSyncDone;
    private long interactionLockedUntilTick = -1L;
    /**
     * lastPowered, powerStartedTick, sustainedSignal, pendingClose and pulseStartedWhileOpen are
     * not written by saveAdditional, so they return to their defaults after a reload.
     */
    private boolean lastPowered;
    /**
     * Stays -1 until the first rising edge; getCurrentPulseDuration reports 0 in that case.
     */
    private long powerStartedTick = -1L;
    private boolean sustainedSignal;
    private boolean pendingClose;
    private boolean pulseStartedWhileOpen;
    /**
     * Stable state (0 or 2) to restore on load, or -1 when none was set.
     */
    private int persistedStableAnimation = -1;

    public TechDoor1BlockEntity(final BlockPos pos, final BlockState state) {
        super(ModBlockEntities.TECH_DOOR1.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();

        // Only the server settles the state; clients get the result from the block update.
        if (this.level == null || this.level.isClientSide()) {
            return;
        }

        final BlockState state = this.getBlockState();
        int animationState = state.getValue(TechDoor1Block.ANIMATION);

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

        // Example: saved with ANIMATION 3 and no persisted state, the block becomes 0. Flag 3
        // notifies neighbours and sends the change to clients.
        if (state.getValue(TechDoor1Block.ANIMATION) != animationState) {
            final BlockState settled = state.setValue(TechDoor1Block.ANIMATION, animationState);
            this.level.setBlock(this.worldPosition, settled, 3);
        }
        this.previousAnimationState = animationState;
        // This runs on every server load, not only when the state was rewritten.
        this.clearInteractionLock();
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.textureState.load(tag);
        // A missing key gives -1, so no stable state is forced.
        this.persistedStableAnimation = tag.contains("PersistedStableAnimation")
            ? tag.getInt("PersistedStableAnimation")
            : -1;
    }

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        this.textureState.save(tag);
        // Negative values are skipped and therefore load back as -1.
        if (this.persistedStableAnimation >= 0) {
            tag.putInt("PersistedStableAnimation", this.persistedStableAnimation);
        }
    }

    private PlayState animationPredicate(final AnimationState<TechDoor1BlockEntity> state) {
        final int animationState = this.getBlockState().getValue(TechDoor1Block.ANIMATION);

        // Clearing any value written before the first evaluation (onLoad sets one on the server)
        // makes that call fall through to the switch.
        if (!this.initialAnimationSyncDone) {
            this.initialAnimationSyncDone = true;
            this.previousAnimationState = -1;
        }

        // An unchanged state returns without touching the controller, so a clip is never restarted
        // mid-play.
        if (this.previousAnimationState == animationState) {
            return PlayState.CONTINUE;
        }

        // A finished transition reaching its stable state keeps the current animation.
        if (animationState == 2
                && this.previousAnimationState == 1) {
            this.previousAnimationState = 2;
            return PlayState.CONTINUE;
        }

        if (animationState == 0
                && this.previousAnimationState == 3) {
            this.previousAnimationState = 0;
            return PlayState.CONTINUE;
        }

        // The reset makes setAnimation start from the first frame even if the same animation was
        // set before.
        state.getController().forceAnimationReset();

        switch (animationState) {
            case 0 -> state.getController().setAnimation(CLOSED);
            case 2 -> state.getController().setAnimation(OPENED);
            case 1 -> state.getController().setAnimation(OPEN);
            case 3 -> state.getController().setAnimation(CLOSE);
            // Values outside 0 to 3 stop the controller but are still remembered, so later calls
            // return early through the unchanged-state check.
            default -> {
                this.previousAnimationState = animationState;
                return PlayState.STOP;
            }
        }

        this.previousAnimationState = animationState;
        return PlayState.CONTINUE;
    }

    /**
     * Clearing previousAnimationState makes the next predicate call reset and restart the
     * animation for the current state, whatever value is passed.
     */
    public void onAnimationTriggered(final int animationState) {
        this.previousAnimationState = -1;
        this.setChanged();
    }

    public void lockInteractionForTicks(final int ticks) {
        if (this.level == null) {
            return;
        }

        // Example: at game time 200 with 40 ticks, interaction stays locked through tick 239.
        // Without a level no lock is set.
        this.interactionLockedUntilTick = this.level.getGameTime() + ticks;
        this.setChanged();
    }

    public boolean isInteractionLocked() {
        return this.level != null && this.level.getGameTime() < this.interactionLockedUntilTick;
    }

    public boolean wasPowered() {
        return this.lastPowered;
    }

    /**
     * Without a level, only the flag is stored. On a rising edge the start tick is recorded and
     * the sustained and pending-close flags are cleared, so each new pulse is judged from scratch;
     * a falling edge only updates lastPowered.
     */
    public void setPowered(final boolean powered) {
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
     * Example: a pulse started at tick 500 and read at tick 540 gives 40. The start tick is
     * replaced only on the next rising edge, so the value keeps growing after the signal drops.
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

    public void setSustainedSignal(final boolean sustainedSignal) {
        this.sustainedSignal = sustainedSignal;
        this.setChanged();
    }

    public boolean hasPendingClose() {
        return this.pendingClose;
    }

    public void setPendingClose(final boolean pendingClose) {
        this.pendingClose = pendingClose;
        this.setChanged();
    }

    public boolean didPulseStartWhileOpen() {
        return this.pulseStartedWhileOpen;
    }

    public void setPulseStartedWhileOpen(final boolean pulseStartedWhileOpen) {
        this.pulseStartedWhileOpen = pulseStartedWhileOpen;
        this.setChanged();
    }

    /**
     * Setting -1 makes isInteractionLocked return false.
     */
    public void clearInteractionLock() {
        this.interactionLockedUntilTick = -1L;
        this.setChanged();
    }

    public void setPersistedStableAnimation(final int animationState) {
        this.persistedStableAnimation = animationState;
        this.setChanged();
    }

    /**
     * The box reaches 24 blocks past the block on each horizontal side (49 wide) and runs from 4
     * below to 12 above the block's base.
     */
    public AABB getRenderBoundingBox() {
        final BlockPos pos = this.getBlockPos();
        return new AABB(
            pos.getX() - 24.0D,
            pos.getY() - 4.0D,
            pos.getZ() - 24.0D,
            pos.getX() + 25.0D,
            pos.getY() + 12.0D,
            pos.getZ() + 25.0D
        );
    }

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 0 ticks switches clips without blending.
        controllers.add(new AnimationController<>(this, "hangar_controller", 0, this::animationPredicate));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    /**
     * The packet is built from getUpdateTag, so clients receive the texture state and the
     * persisted stable animation.
     */
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        // saveWithoutMetadata runs saveAdditional, so the update tag carries the same fields as
        // the saved NBT, without position or type id.
        return this.saveWithoutMetadata(registries);
    }
}
