/*
 * Runs a GeckoLib door with four ANIMATION values: 0 and 2 hold the closed and open poses, and 1
 * and 3 are transitions, each driven by its own controller. A separate POSE property is set to 60
 * when open and 0 when closed on server load, and clientTick compares the previous and current
 * pose during closing to move nearby entities through SecurityDoor3EntityMotion. onLoad finishes
 * saved transitions, preferring the stable state recorded by onAnimationTriggered, and passes the
 * result to SecurityDoor3Manager.syncProxiesForState. Redstone memory is an immutable
 * RedstoneState that is replaced whole, and a row group UUID is pushed to clients when it changes.
 * All saved fields travel to clients in update packets.
 */
package hu.zennerel.blockentity;

import hu.zennerel.block.SecurityDoor3Block;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.util.DoorTextureState;
import hu.zennerel.util.DoorTextureTarget;
import hu.zennerel.util.SecurityDoor3EntityMotion;
import hu.zennerel.util.SecurityDoor3Manager;
import hu.zennerel.util.SecurityDoor3Rows;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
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
 * Security door 3 block entity: timed door with row grouping, per-door redstone memory and an
 * entity push while the door closes. {@code clientPose}/{@code clientAnimation} trace the
 * previous client tick and are only meaningful on the client.
 */
public class SecurityDoor3BlockEntity extends TimedDoorBlockEntity implements GeoBlockEntity, DoorTextureTarget {
    private final DoorTextureState textureState = new DoorTextureState(true);

    @Override
    public DoorTextureState textureState() {
        return textureState;
    }

    private static final RawAnimation CLOSED = RawAnimation.begin().thenLoop("closed");
    private static final RawAnimation OPENED = RawAnimation.begin().thenPlayAndHold("opened");
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlay("open");
    private static final RawAnimation CLOSE = RawAnimation.begin().thenPlay("close");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Optional shared row group id, saved as MTDRowGroup. */
    private UUID rowGroup;

    public UUID getRowGroup() {
        return rowGroup;
    }

    public void setRowGroup(UUID group) {
        // Objects.equals also handles null, so clearing an already empty group does nothing.
        if (Objects.equals(rowGroup, group)) return;
        rowGroup = group;
        setChanged();
        // Only the server notifies clients; the update packet carries the full saved tag,
        // including MTDRowGroup.
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }
    /**
     * Last ANIMATION value the transition controller saw; -1 means none, so the first transition
     * frame resets its clip.
     */
    private int previousAnimationState = -1;

    /** Pose and animation sampled at the previous client tick. Only client bookkeeping. */
    private int clientPose;
    private int clientAnimation;
    private boolean redstoneControlled;
    // Per-door redstone memory: whether its input is powered, since which tick, and a pending close.
    private SecurityDoor3Rows.RedstoneState redstoneState = SecurityDoor3Rows.RedstoneState.EMPTY;

    /** Interaction is ignored until this game tick. */
    private long interactionLockedUntilTick = -1L;
    private static final String TAG_PERSISTED_STABLE_ANIMATION = "PersistedStableAnimation";
    /**
     * Last stable state (0 or 2) recorded by onAnimationTriggered; -1 means none, and onLoad then
     * uses the block state.
     */
    private int persistedStableAnimation = -1;

    public SecurityDoor3BlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SECURITY_DOOR3.get(), pos, state);
        // Seeded from the creation state, so the first clientTick compares against the state the
        // entity started with rather than zeros.
        clientPose = state.getValue(SecurityDoor3Block.POSE);
        clientAnimation = state.getValue(SecurityDoor3Block.ANIMATION);
    }

    /**
     * Moves entities along with the door while it closes, using the previous and current pose.
     */
    public static void clientTick(Level level, BlockPos pos, BlockState state, SecurityDoor3BlockEntity be) {
        int animation = state.getValue(SecurityDoor3Block.ANIMATION);
        int pose = state.getValue(SecurityDoor3Block.POSE);
        // Fire on closing ticks and on the first closed tick right after a close finishes.
        if (animation == 3
                || (be.clientAnimation == 3 && animation == 0)) {
            // The previous pose counts as at least 60; a finished close moves to pose 120.
            SecurityDoor3EntityMotion.moveEntities(level, pos,
                    state.getValue(SecurityDoor3Block.FACING),
                    SecurityDoor3Block.getMountDirection(state),
                    Math.max(60, be.clientPose),
                    animation == 0 ? 120 : pose);
        }
        // These are stored after the move, so the next tick treats this tick's values as the
        // previous ones. For example, a stored pose of 30 and a current pose of 70 make the move
        // span 60 to 70, and a close stored at 110 spans 110 to 120 on the first closed tick.
        be.clientPose = pose;
        be.clientAnimation = animation;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level == null || level.isClientSide()) return;

        BlockState state = getBlockState();
        // A recorded stable state takes precedence; otherwise a transition is finished, so 3 with
        // no record becomes 0.
        int persisted = state.getValue(SecurityDoor3Block.ANIMATION);
        if (persistedStableAnimation == 0 || persistedStableAnimation == 2) {
            persisted = persistedStableAnimation;
        } else if (persisted == 1 || persisted == 3) {
            persisted = persisted == 1 ? 2 : 0;
        }
        // The pose must match the chosen state, so a door saved at ANIMATION 1 with pose 30 is
        // rewritten as ANIMATION 2 with pose 60.
        int expectedPose = persisted == 2 ? 60 : 0;

        // Either mismatch triggers a rewrite, which also drops the lock and the transition
        // tracker.
        if (state.getValue(SecurityDoor3Block.ANIMATION) != persisted || state.getValue(SecurityDoor3Block.POSE) != expectedPose) {
            level.setBlock(worldPosition, state
                    .setValue(SecurityDoor3Block.ANIMATION, persisted)
                    .setValue(SecurityDoor3Block.POSE, expectedPose), Block.UPDATE_ALL);
            previousAnimationState = persisted;
            interactionLockedUntilTick = -1L;
            setChanged();
        }

        // Called on every server load, so proxies follow the final open or closed state even when
        // nothing was rewritten.
        SecurityDoor3Manager.syncProxiesForState(level, worldPosition, persisted == 2);
    }

    private PlayState idlePredicate(AnimationState<SecurityDoor3BlockEntity> state) {
        int animationState = getBlockState().getValue(SecurityDoor3Block.ANIMATION);
        if (animationState == 2) {
            state.getController().setAnimation(OPENED);
            return PlayState.CONTINUE;
        }
        if (animationState == 0) {
            state.getController().setAnimation(CLOSED);
            return PlayState.CONTINUE;
        }
        // Transition states are left to transitionPredicate; for each of the four states exactly
        // one controller continues.
        return PlayState.STOP;
    }

    private PlayState transitionPredicate(AnimationState<SecurityDoor3BlockEntity> state) {
        int animationState = getBlockState().getValue(SecurityDoor3Block.ANIMATION);
        if (animationState == 1) {
            // Reset only on entry; resetting every frame would keep restarting the one-shot clip.
            if (previousAnimationState != 1) {
                state.getController().forceAnimationReset();
                state.getController().setAnimation(OPEN);
            }
            previousAnimationState = 1;
            return PlayState.CONTINUE;
        }
        if (animationState == 3) {
            if (previousAnimationState != 3) {
                state.getController().forceAnimationReset();
                state.getController().setAnimation(CLOSE);
            }
            previousAnimationState = 3;
            return PlayState.CONTINUE;
        }
        // Stable states update the tracker, so the next transition counts as a new entry.
        previousAnimationState = animationState;
        return PlayState.STOP;
    }

    /**
     * Resets the transition tracking and remembers stable (closed/open) animation states.
     */
    public void onAnimationTriggered(int animationState) {
        // Using -1 for a transition forces a clip restart, even if the previous frame showed the
        // same transition.
        previousAnimationState = animationState == 1 || animationState == 3
                ? -1 : animationState;
        if (animationState == 0 || animationState == 2) {
            persistedStableAnimation = animationState;
        }
        setChanged();
    }

    public void setPersistedStableAnimation(int persistedStableAnimation) {
        this.persistedStableAnimation = persistedStableAnimation;
        setChanged();
    }

    public boolean isRedstoneControlled() {
        return redstoneControlled;
    }

    public void setRedstoneControlled(boolean redstoneControlled) {
        this.redstoneControlled = redstoneControlled;
        setChanged();
    }

    /** Whether this door's redstone input is currently powered (a derived view of {@link #getRedstoneState}). */
    public boolean wasLastPowered() {
        return redstoneState.powered();
    }

    public void setLastPowered(boolean powered) {
        // Keep the existing powered-since tick while staying powered; losing power drops it and
        // any pending close.
        long poweredSince = powered
                ? (redstoneState.powered() ? redstoneState.poweredSince() : (level == null ? -1L : level.getGameTime()))
                : -1L;
        // For example, a door powered at tick 100 and set powered again at tick 150 keeps 100;
        // setting it unpowered gives -1, and with no level a newly powered door also gets -1. The
        // pending close is always cleared here.
        setRedstoneState(new SecurityDoor3Rows.RedstoneState(powered, poweredSince, false));
    }

    /** The door's redstone memory; see {@link SecurityDoor3Rows.RedstoneState}. */
    public SecurityDoor3Rows.RedstoneState getRedstoneState() {
        return redstoneState;
    }

    /** Marks the entity changed only when the state actually differs. */
    public void setRedstoneState(SecurityDoor3Rows.RedstoneState redstoneState) {
        if (this.redstoneState.equals(redstoneState)) return;
        this.redstoneState = redstoneState;
        setChanged();
    }

    /**
     * The deadline is absolute: at tick 1000 with 20 ticks, the door is locked through tick 1019;
     * the call does nothing without a level.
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

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        textureState.load(tag);
        // hasUUID leaves the group null when the tag lacks it, matching saveAdditional, which
        // writes the group only when it is set.
        rowGroup = tag.hasUUID("MTDRowGroup") ? tag.getUUID("MTDRowGroup") : null;
        redstoneControlled = tag.getBoolean("RedstoneControlled");
        // A missing RedstonePoweredSince loads as -1.
        redstoneState = new SecurityDoor3Rows.RedstoneState(
                tag.getBoolean("LastPowered"),
                tag.contains("RedstonePoweredSince") ? tag.getLong("RedstonePoweredSince") : -1L,
                tag.getBoolean("RedstoneClosePending"));
        // A missing key reads as 0, which leaves the door unlocked.
        interactionLockedUntilTick = tag.getLong("InteractionLockedUntilTick");
        // The contains check keeps -1 for tags without the key, since getInt would give 0, which
        // is a valid closed state.
        persistedStableAnimation = tag.contains(TAG_PERSISTED_STABLE_ANIMATION) ? tag.getInt(TAG_PERSISTED_STABLE_ANIMATION) : -1;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        textureState.save(tag);
        if (rowGroup != null) tag.putUUID("MTDRowGroup", rowGroup);
        tag.putBoolean("RedstoneControlled", redstoneControlled);
        // The record is split into the same three tags loadAdditional reads back, so it
        // round-trips, including a poweredSince of -1.
        tag.putBoolean("LastPowered", redstoneState.powered());
        tag.putLong("RedstonePoweredSince", redstoneState.poweredSince());
        tag.putBoolean("RedstoneClosePending", redstoneState.closePending());
        tag.putLong("InteractionLockedUntilTick", interactionLockedUntilTick);
        tag.putInt(TAG_PERSISTED_STABLE_ANIMATION, persistedStableAnimation);
    }

    public AABB getRenderBoundingBox() {
        BlockPos pos = getBlockPos();
        // A 16-by-16 footprint around the block corner, 2 below and 8 above; at (0, 64, 0) it
        // spans (-8, 62, -8) to (8, 72, 8).
        return new AABB(pos.getX() - 8, pos.getY() - 2, pos.getZ() - 8, pos.getX() + 8, pos.getY() + 8, pos.getZ() + 8);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The full saved state goes to clients, so rowGroup, redstone memory and texture state
        // reach them as well.
        return saveWithoutMetadata(registries);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Reuses loadAdditional, so client fields mirror the server's save.
        loadAdditional(tag, registries);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController(this, "idle_controller", 0, this::idlePredicate));
        // Sound keyframes of this door are ignored.
        AnimationController transitionController = new AnimationController(this, "transition_controller", 0, this::transitionPredicate);
        transitionController.setSoundKeyframeHandler(event -> {});
        controllers.add(transitionController);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
