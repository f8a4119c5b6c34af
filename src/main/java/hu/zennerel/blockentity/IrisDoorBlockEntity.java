/*
 * Runs an iris door block entity whose block-state ANIMATION value means 0 closed, 1 opening, 2
 * open and 3 closing. Two GeckoLib controllers read that value: one holds the closed or open pose,
 * the other plays the opening or closing clip and its sound keyframes. On server load the door
 * settles to its last stable state, and IrisDoorManager syncs the proxy blocks. Redstone control,
 * last power, an interaction lock and the persisted stable state are saved to NBT and sent to
 * clients in full.
 */
package hu.zennerel.blockentity;

import hu.zennerel.block.IrisDoorBlock;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModSounds;
import hu.zennerel.util.DoorTextureState;
import hu.zennerel.util.DoorTextureTarget;
import hu.zennerel.util.IrisDoorManager;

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

public class IrisDoorBlockEntity extends TimedDoorBlockEntity implements GeoBlockEntity, DoorTextureTarget {
    private final DoorTextureState textureState = new DoorTextureState();
    @Override public DoorTextureState textureState() { return textureState; }

    private static final RawAnimation CLOSED = RawAnimation.begin().thenLoop("closed");
    private static final RawAnimation OPENED = RawAnimation.begin().thenPlayAndHold("opened");
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlay("open");
    private static final RawAnimation CLOSE = RawAnimation.begin().thenPlay("close");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Last state the transition controller saw; -1 forces the next transition to restart its clip.
     */
    private int previousAnimationState = -1;
    private boolean redstoneControlled;
    private boolean lastPowered;
    /**
     * Game tick until which interaction stays locked; -1 never locks, since game time is not
     * negative.
     */
    private long interactionLockedUntilTick = -1L;
    private static final String TAG_PERSISTED_STABLE_ANIMATION = "PersistedStableAnimation";
    /**
     * Last settled state (0 or 2), or -1 when none has been recorded.
     */
    private int persistedStableAnimation = -1;

    public IrisDoorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.IRIS.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level == null || level.isClientSide()) return;
        BlockState state = getBlockState();
        int animation = state.getValue(IrisDoorBlock.ANIMATION);
        // Settle to the last stable state (0 closed, 2 open), or finish an interrupted transition
        if (persistedStableAnimation == 0 || persistedStableAnimation == 2) {
            animation = persistedStableAnimation;
        } else if (animation == 1 || animation == 3) {
            // E.g. with no persisted value, a door saved at 1 finishes as 2 and one saved at 3
            // finishes as 0.
            animation = animation == 1 ? 2 : 0;
        }

        if (state.getValue(IrisDoorBlock.ANIMATION) != animation) {
            level.setBlock(worldPosition, state.setValue(IrisDoorBlock.ANIMATION, animation), 3);
            // Lines the transition controller up with the new settled state and drops any old
            // lock.
            previousAnimationState = animation;
            interactionLockedUntilTick = -1L;
            this.setChanged();
        }

        // Runs even when the state did not change, so the proxies match the open flag after every
        // server load.
        IrisDoorManager.syncProxiesForState(level, worldPosition, animation == 2);
    }

    private PlayState idlePredicate(AnimationState<IrisDoorBlockEntity> state) {
        int animation = getBlockState().getValue(IrisDoorBlock.ANIMATION);
        if (animation == 2) {
            state.getController().setAnimation(OPENED);
            return PlayState.CONTINUE;
        }
        if (animation == 0) {
            state.getController().setAnimation(CLOSED);
            return PlayState.CONTINUE;
        }
        // During transitions this controller stops, so it does not fight the transition
        // controller.
        return PlayState.STOP;
    }

    private PlayState transitionPredicate(AnimationState<IrisDoorBlockEntity> state) {
        int animation = getBlockState().getValue(IrisDoorBlock.ANIMATION);
        if (animation == 1) {
            // Resets only on entering the state, so repeated calls during one opening do not
            // restart the clip.
            if (previousAnimationState != 1) {
                state.getController().forceAnimationReset();
                state.getController().setAnimation(OPEN);
            }
            previousAnimationState = 1;
            return PlayState.CONTINUE;
        }
        if (animation == 3) {
            if (previousAnimationState != 3) {
                state.getController().forceAnimationReset();
                state.getController().setAnimation(CLOSE);
            }
            previousAnimationState = 3;
            return PlayState.CONTINUE;
        }
        // Settled states stop this controller and record the value, so the next transition counts
        // as new.
        previousAnimationState = animation;
        return PlayState.STOP;
    }

    public void onAnimationTriggered(int animation) {
        // Storing -1 for a transition makes transitionPredicate reset and replay the clip even if
        // the last state it saw was the same transition; settled values are also kept as the
        // persisted state.
        previousAnimationState = animation == 1 || animation == 3 ? -1 : animation;
        if (animation == 0 || animation == 2) persistedStableAnimation = animation;
        this.setChanged();
    }

    public void setPersistedStableAnimation(int animation) {
        persistedStableAnimation = animation;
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
        // E.g. at game time 1000, 20 ticks lock interaction through tick 1019, and
        // isInteractionLocked turns false at 1020.
        this.interactionLockedUntilTick = this.level.getGameTime() + ticks;
        this.setChanged();
    }

    public boolean isInteractionLocked() {
        return this.level != null && this.level.getGameTime() < this.interactionLockedUntilTick;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        textureState.load(tag);
        this.redstoneControlled = tag.getBoolean("RedstoneControlled");
        this.lastPowered = tag.getBoolean("LastPowered");
        this.interactionLockedUntilTick = tag.getLong("InteractionLockedUntilTick");
        // A missing tag gives -1, so onLoad falls back to finishing any transition from the block
        // state.
        this.persistedStableAnimation = tag.contains(TAG_PERSISTED_STABLE_ANIMATION) ? tag.getInt(TAG_PERSISTED_STABLE_ANIMATION) : -1;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        textureState.save(tag);
        tag.putBoolean("RedstoneControlled", this.redstoneControlled);
        tag.putBoolean("LastPowered", this.lastPowered);
        tag.putLong("InteractionLockedUntilTick", this.interactionLockedUntilTick);
        // Written even when it is -1.
        tag.putInt(TAG_PERSISTED_STABLE_ANIMATION, this.persistedStableAnimation);
    }

    public AABB getRenderBoundingBox() {
        // 16 blocks across on x and z, reaching 2 below and 8 above the block's corner.
        return new AABB(
                worldPosition.getX() - 8,
                worldPosition.getY() - 2,
                worldPosition.getZ() - 8,
                worldPosition.getX() + 8,
                worldPosition.getY() + 8,
                worldPosition.getZ() + 8
        );
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return this.saveWithoutMetadata(registries);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider provider) {
        // Clients apply the update tag through the same load path as saved data, so every saved
        // field stays in step.
        this.loadAdditional(tag, provider);
    }

    private void playAnimationSound(String sound) {
        // Sound plays only on the client, only for the iris1 keyframe and only while a transition
        // is still showing, so a keyframe that fires after the door has settled stays silent.
        if (level == null || !level.isClientSide() || isRemoved()) return;
        if (!"iris1".equals(sound)) return;
        int animation = getBlockState().getValue(IrisDoorBlock.ANIMATION);
        if (animation != 1 && animation != 3) return;

        // Played at the block centre at normal volume and pitch, with no distance delay.
        this.level.playLocalSound(
                worldPosition.getX() + 0.5,
                worldPosition.getY() + 0.5,
                worldPosition.getZ() + 0.5,
                ModSounds.IRIS1.get(),
                SoundSource.BLOCKS,
                1.0F,
                1.0F,
                false
        );
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Both controllers run side by side; each predicate returns STOP in the other's states, so
        // only one drives the model at a time.
        controllers.add(new AnimationController<>(this, "idle_controller", 0, this::idlePredicate));
        controllers.add(new AnimationController<>(this, "transition_controller", 0, this::transitionPredicate)
                .setSoundKeyframeHandler(event -> playAnimationSound(event.getKeyframeData().getSound())));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
