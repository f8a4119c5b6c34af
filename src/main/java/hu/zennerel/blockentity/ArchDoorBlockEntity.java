/*
 * Keeps the server-side state of an animated arch door and drives its GeckoLib animations on the
 * client. The block state's ANIMATION value (0 closed, 1 opening, 2 opened, 3 closing) is the
 * single source both animation controllers read: one holds the resting pose, the other plays the
 * one-shot open or close clip when a transition starts. On load, the server snaps any
 * half-finished transition to its resting state and realigns the door's proxies through
 * ArchDoorManager. Redstone flags, an interaction lock measured in game ticks, the texture state
 * and the last resting state are saved to NBT and sent to clients as the full update tag.
 */
package hu.zennerel.blockentity;

import hu.zennerel.block.ArchDoorBlock;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModSounds;
import hu.zennerel.util.ArchDoorManager;
import hu.zennerel.util.DoorTextureState;
import hu.zennerel.util.DoorTextureTarget;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundSource;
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

public class ArchDoorBlockEntity extends TimedDoorBlockEntity implements GeoBlockEntity, DoorTextureTarget {
    /**
     * Read and written through textureState(); it is stored in the same NBT tag as the other
     * fields, so it reaches clients with every update packet.
     */
    private final DoorTextureState textureState = new DoorTextureState();

    @Override
    public DoorTextureState textureState() {
        return textureState;
    }

    private static final RawAnimation CLOSED = RawAnimation.begin().thenLoop("closed");
    private static final RawAnimation OPENED = RawAnimation.begin().thenPlayAndHold("opened");
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlay("open");
    private static final RawAnimation CLOSE = RawAnimation.begin().thenPlay("close");
    private static final String TAG_PERSISTED_STABLE_ANIMATION = "PersistedStableAnimation";
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Last ANIMATION value the transition controller saw, or -1 when none; the open or close clip
     * restarts only when the state differs from this.
     */
    private int previousAnimationState = -1;
    private boolean redstoneControlled;
    private boolean lastPowered;
    /**
     * Absolute game tick until which interaction stays locked; -1 means unlocked, because a
     * non-negative game time is never below it.
     */
    private long interactionLockedUntilTick = -1L;
    // Animation states: 0 closed, 1 opening, 2 opened, 3 closing
    private int persistedStableAnimation = -1;

    public ArchDoorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ARCH_DOOR.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only the server corrects the block state; clients receive the result through the normal
        // block update.
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            int animationState = state.getValue(ArchDoorBlock.ANIMATION);
            // A recorded resting state wins; if none is recorded, a transition is finished early,
            // so ANIMATION 1 becomes 2 and 3 becomes 0, while 0 and 2 stay unchanged.
            if (persistedStableAnimation == 0
                    || persistedStableAnimation == 2) {
                animationState = persistedStableAnimation;
            } else if (animationState == 1
                    || animationState == 3) {
                animationState = animationState == 1
                        ? 2
                        : 0;
            }
            // The block is rewritten only when the value really changes; flag 3 updates neighbours
            // and sends the change to clients, and clearing the lock stops a lock saved
            // mid-transition from blocking use after reload.
            if (state.getValue(ArchDoorBlock.ANIMATION) != animationState) {
                level.setBlock(worldPosition, state.setValue(ArchDoorBlock.ANIMATION, animationState), 3);
                previousAnimationState = animationState;
                interactionLockedUntilTick = -1L;
                setChanged();
            }
            // Runs on every server load, even when nothing changed, so the proxies always match
            // the open (state 2) or closed state.
            ArchDoorManager.syncProxiesForState(level, worldPosition, animationState == 2);
        }
    }

    /**
     * Returns STOP during states 1 and 3, so the idle pose gives way while the transition
     * controller runs.
     */
    private PlayState idlePredicate(AnimationState<ArchDoorBlockEntity> state) {
        int animationState = getBlockState().getValue(ArchDoorBlock.ANIMATION);
        if (animationState == 2) {
            state.getController().setAnimation(OPENED);
            return PlayState.CONTINUE;
        }
        if (animationState == 0) {
            state.getController().setAnimation(CLOSED);
            return PlayState.CONTINUE;
        }
        return PlayState.STOP;
    }

    /**
     * Keeps playing while the state stays 1 or 3; for any other state it records that state and
     * stops, so the next transition is seen as new.
     */
    private PlayState transitionPredicate(AnimationState<ArchDoorBlockEntity> state) {
        int animationState = getBlockState().getValue(ArchDoorBlock.ANIMATION);
        if (animationState == 1) {
            // forceAnimationReset rewinds the controller so a clip that already played starts
            // again from its first frame.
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
        previousAnimationState = animationState;
        return PlayState.STOP;
    }

    /**
     * Setting -1 for states 1 and 3 makes the next transitionPredicate call restart the clip, even
     * when the previous transition was the same direction.
     */
    public void onAnimationTriggered(int animationState) {
        previousAnimationState = (animationState == 1
                || animationState == 3) ? -1 : animationState;
        if (animationState == 0 || animationState == 2) {
            persistedStableAnimation = animationState;
        }
        setChanged();
    }

    /**
     * Stores any value; onLoad only acts on 0 or 2 and treats every other value as "none
     * recorded".
     */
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

    public boolean wasLastPowered() {
        return lastPowered;
    }

    public void setLastPowered(boolean lastPowered) {
        this.lastPowered = lastPowered;
        setChanged();
    }

    /**
     * The deadline is absolute: at game time 1000 with ticks 20 it becomes 1020, so
     * isInteractionLocked returns true through tick 1019.
     */
    public void lockInteractionForTicks(int ticks) {
        if (level == null) {
            return;
        }
        interactionLockedUntilTick = level.getGameTime() + ticks;
        setChanged();
    }

    public boolean isInteractionLocked() {
        return level != null && level.getGameTime() < interactionLockedUntilTick;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        textureState.load(tag);
        // Missing keys read as false or 0, so an older tag with no lock field loads as unlocked.
        redstoneControlled = tag.getBoolean("RedstoneControlled");
        lastPowered = tag.getBoolean("LastPowered");
        interactionLockedUntilTick = tag.getLong("InteractionLockedUntilTick");
        // Only this field needs contains(), because its default (-1) differs from what getInt
        // returns for a missing key (0).
        persistedStableAnimation = tag.contains(TAG_PERSISTED_STABLE_ANIMATION)
                ? tag.getInt(TAG_PERSISTED_STABLE_ANIMATION) : -1;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        textureState.save(tag);
        tag.putBoolean("RedstoneControlled", redstoneControlled);
        tag.putBoolean("LastPowered", lastPowered);
        tag.putLong("InteractionLockedUntilTick", interactionLockedUntilTick);
        tag.putInt(TAG_PERSISTED_STABLE_ANIMATION, persistedStableAnimation);
    }

    /**
     * Extends 8 blocks sideways, 2 below and 8 above the block origin; for a door at (0, 64, 0)
     * the box spans (-8, 62, -8) to (8, 72, 8).
     */
    public AABB getRenderBoundingBox() {
        BlockPos pos = getBlockPos();
        return new AABB(pos.getX() - 8.0D, pos.getY() - 2.0D, pos.getZ() - 8.0D,
                pos.getX() + 8.0D, pos.getY() + 8.0D, pos.getZ() + 8.0D);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved state, without id or position metadata, so clients get the same
        // fields the server stores.
        return saveWithoutMetadata(registries);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Reuses the NBT reader, so the client fields come straight from the server's saved state.
        loadAdditional(tag, registries);
    }

    /**
     * Plays the sound only on the client, only for the keyframe sound named "arch1", and only
     * while the door is opening or closing.
     */
    private void playAnimationSound(String marker) {
        if (level == null || !level.isClientSide() || isRemoved() || !"arch1".equals(marker)) {
            return;
        }

        int animation = getBlockState().getValue(ArchDoorBlock.ANIMATION);
        if (animation != 1 && animation != 3) {
            return;
        }

        // Plays at the block centre with volume and pitch 1; the final false means the sound has
        // no distance-based delay.
        level.playLocalSound(
                worldPosition.getX() + 0.5D,
                worldPosition.getY() + 0.5D,
                worldPosition.getZ() + 0.5D,
                ModSounds.ARCH1.get(),
                SoundSource.BLOCKS,
                1.0F,
                1.0F,
                false
        );
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Transition sounds come only from the second controller, so the held idle poses never
        // trigger playAnimationSound.
        controllers.add(new AnimationController<>(this, "idle_controller", 0, this::idlePredicate));
        controllers.add(
                new AnimationController<>(this, "transition_controller", 0, this::transitionPredicate)
                        .setSoundKeyframeHandler(event -> playAnimationSound(event.getKeyframeData().getSound()))
        );
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
