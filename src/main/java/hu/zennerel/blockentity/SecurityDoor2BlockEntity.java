/*
 * Drives a GeckoLib door with four block-state ANIMATION values: 0 and 2 hold the closed and open
 * poses, and 1 and 3 are the opening and closing transitions. Two animation controllers read that
 * property every frame. One loops the stable poses, and the other plays each transition once and
 * turns its sound keyframes into local sounds on the client. On server load, onLoad finishes any
 * saved transition, preferring the last stable state recorded by onAnimationTriggered or
 * setPersistedStableAnimation, and hands the open or closed result to
 * SecurityDoor2Manager.syncProxiesForState. Redstone flags, an interaction lock deadline and the
 * texture state are saved to NBT and sent whole to clients.
 */
package hu.zennerel.blockentity;

import hu.zennerel.block.SecurityDoor2Block;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModSounds;
import hu.zennerel.util.DoorTextureState;
import hu.zennerel.util.DoorTextureTarget;
import hu.zennerel.util.SecurityDoor2Manager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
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

public class SecurityDoor2BlockEntity extends TimedDoorBlockEntity implements GeoBlockEntity, DoorTextureTarget {
    private final DoorTextureState textureState = new DoorTextureState();
    public DoorTextureState textureState() { return textureState; }

    private static final RawAnimation CLOSED = RawAnimation.begin().thenLoop("closed");
    private static final RawAnimation OPENED = RawAnimation.begin().thenPlayAndHold("opened");
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlay("open");
    private static final RawAnimation CLOSE = RawAnimation.begin().thenPlay("close");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Last ANIMATION value the transition controller saw; -1 means none, so the first transition
     * frame always resets and starts its clip.
     */
    private int previousAnimationState = -1;
    private boolean redstoneControlled;
    private boolean lastPowered;
    /**
     * Game tick until which isInteractionLocked reports true; -1 is below any game time, so a new
     * door starts unlocked.
     */
    private long interactionLockedUntilTick = -1L;
    private static final String TAG_PERSISTED_STABLE_ANIMATION = "PersistedStableAnimation";
    /**
     * Last stable state (0 or 2) recorded by onAnimationTriggered; -1 means none, and onLoad then
     * falls back to the block state.
     */
    private int persistedStableAnimation = -1;

    public SecurityDoor2BlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SECURITY_DOOR2.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level == null || level.isClientSide()) return;

        BlockState state = getBlockState();
        int animationState = state.getValue(SecurityDoor2Block.ANIMATION);
        // A recorded stable state wins over the block state; otherwise a mid-transition value is
        // finished, so 1 (opening) becomes 2 and 3 (closing) becomes 0.
        if (persistedStableAnimation == 0 || persistedStableAnimation == 2) {
            animationState = persistedStableAnimation;
        } else if (animationState == 1 || animationState == 3) {
            animationState = animationState == 1 ? 2 : 0;
        }

        // The block is rewritten only when the value changed, and that rewrite also clears the
        // lock and the transition tracker so the next transition starts fresh.
        if (state.getValue(SecurityDoor2Block.ANIMATION) != animationState) {
            level.setBlock(worldPosition,
                    state.setValue(SecurityDoor2Block.ANIMATION, animationState),
                    Block.UPDATE_ALL);
            previousAnimationState = animationState;
            interactionLockedUntilTick = -1L;
            setChanged();
        }

        // Runs even when nothing changed, so the proxies match the final open (2) or closed state
        // after every server load.
        SecurityDoor2Manager.syncProxiesForState(level, worldPosition, animationState == 2);
    }

    private PlayState idlePredicate(AnimationState<SecurityDoor2BlockEntity> state) {
        int animationState = getBlockState().getValue(SecurityDoor2Block.ANIMATION);
        if (animationState == 2) {
            state.getController().setAnimation(OPENED);
            return PlayState.CONTINUE;
        }
        if (animationState == 0) {
            state.getController().setAnimation(CLOSED);
            return PlayState.CONTINUE;
        }
        // Transition states 1 and 3 are left to transitionPredicate; for each of the four states
        // exactly one controller continues.
        return PlayState.STOP;
    }

    private PlayState transitionPredicate(AnimationState<SecurityDoor2BlockEntity> state) {
        int animationState = getBlockState().getValue(SecurityDoor2Block.ANIMATION);
        if (animationState == 1) {
            // Reset only on entering the state; resetting every frame would restart the one-shot
            // clip and it would never finish.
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
        // Stable states update the tracker, so a later transition into the same state counts as a
        // new entry.
        previousAnimationState = animationState;
        return PlayState.STOP;
    }

    public void onAnimationTriggered(int animationState) {
        // Setting -1 for a transition forces transitionPredicate to restart the clip, even if the
        // previous frame already showed the same transition.
        previousAnimationState = animationState == 1 || animationState == 3 ? -1 : animationState;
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

    public boolean wasLastPowered() {
        return lastPowered;
    }

    public void setLastPowered(boolean powered) {
        this.lastPowered = powered;
        setChanged();
    }

    /**
     * The deadline is absolute game time: at tick 1000 with 20 ticks, interaction stays locked
     * through tick 1019; without a level the call does nothing.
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
        redstoneControlled = tag.getBoolean("RedstoneControlled");
        lastPowered = tag.getBoolean("LastPowered");
        // A missing key reads as 0, which game time does not fall below, so the door loads
        // unlocked.
        interactionLockedUntilTick = tag.getLong("InteractionLockedUntilTick");
        // The contains check keeps -1 for tags without the key, since getInt would give 0, which
        // is a valid closed state.
        persistedStableAnimation = tag.contains(TAG_PERSISTED_STABLE_ANIMATION) ? tag.getInt(TAG_PERSISTED_STABLE_ANIMATION) : -1;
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

    public AABB getRenderBoundingBox() {
        BlockPos pos = getBlockPos();
        // Reaches 8 blocks out on X and Z, 2 below and 8 above the block corner; at (100, 64, 100)
        // it spans (92, 62, 92) to (108, 72, 108).
        return new AABB(pos.getX() - 8, pos.getY() - 2, pos.getZ() - 8, pos.getX() + 8, pos.getY() + 8, pos.getZ() + 8);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved state, including lock, redstone flags and texture state, to
        // clients.
        return saveWithoutMetadata(registries);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Applies the tag through loadAdditional, so client fields mirror what saveAdditional
        // wrote on the server.
        loadAdditional(tag, registries);
    }

    private void playAnimationSound(String soundName) {
        if (level == null || !level.isClientSide() || isRemoved()) return;

        int animationState = getBlockState().getValue(SecurityDoor2Block.ANIMATION);
        // Keyframes that arrive after the block has already reached a stable state are dropped.
        if (animationState != 1 && animationState != 3) return;

        SoundEvent sound = switch (soundName) {
            case "open" -> ModSounds.SECURITY_DOOR2_OPEN.get();
            case "close" -> ModSounds.SECURITY_DOOR2_CLOSE.get();
            // Both keyframe names play the lock sound; unknown names give null and are skipped
            // below.
            case "sc2", "lock" -> ModSounds.SECURITY_DOOR2_LOCK.get();
            default -> null;
        };
        if (sound == null) return;

        // Played at the block centre with playLocalSound and no distance delay, so only this
        // client hears it.
        level.playLocalSound(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5,
                sound, SoundSource.BLOCKS, 1.0F, 1.0F, false);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController(this, "idle_controller", 0, this::idlePredicate));
        AnimationController transitionController = new AnimationController(this, "transition_controller", 0, this::transitionPredicate);
        // Only the transition controller gets a sound handler, so only the open and close clips
        // make noise.
        transitionController.setSoundKeyframeHandler(event -> playAnimationSound(event.getKeyframeData().getSound()));
        controllers.add(transitionController);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
