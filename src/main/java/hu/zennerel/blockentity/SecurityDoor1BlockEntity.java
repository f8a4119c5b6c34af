/*
 * Security door entity that keeps its animation phase in the block state's ANIMATION value and, on
 * server load, settles it to a resting 0 or 2, preferring the saved persistedStableAnimation. It
 * saves that value and a power flag to NBT and holds an unsaved interaction lock measured in game
 * time. A GeckoLib controller picks a clip only when ANIMATION differs from the last value it
 * handled. onAnimationTriggered clears that last value and remembers resting targets, so the clip
 * restarts and a reload restores the target.
 */
package hu.zennerel.blockentity;

import hu.zennerel.block.SecurityDoor1Block;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.util.DoorTextureState;
import hu.zennerel.util.DoorTextureTarget;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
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

public class SecurityDoor1BlockEntity extends TimedDoorBlockEntity implements GeoBlockEntity, DoorTextureTarget {

    private final DoorTextureState      textureState = new DoorTextureState();
    @Override public DoorTextureState   textureState() { return textureState; }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * -1 matches no ANIMATION value, so the predicate chooses a clip on its first call and after
     * onAnimationTriggered.
     */
    private int  previousAnimationState = -1;
    /**
     * Not written to NBT, so a reload starts unlocked.
     */
    private long interactionLockedUntilTick = -1L;
    private boolean powered;
    private int persistedStableAnimation = -1;

    private static final String TAG_PERSISTED_STABLE_ANIMATION = "PersistedStableAnimation";

    /**
     * Resting states loop their pose clip, while the moving states below play once.
     */
    private static final RawAnimation CLOSED = RawAnimation.begin().thenLoop("closed");
    private static final RawAnimation OPENED = RawAnimation.begin().thenLoop("opened");
    private static final RawAnimation OPEN   = RawAnimation.begin().thenPlay("open");
    private static final RawAnimation CLOSE  = RawAnimation.begin().thenPlay("close");


    public SecurityDoor1BlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SECURITY_DOOR1.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (this.level == null || this.level.isClientSide()) {
            return;
        }

        // Restore the saved stable state, or settle a mid-animation state to its end state
        BlockState state = this.getBlockState();
        int restoredAnimation = state.getValue(SecurityDoor1Block.ANIMATION);
        // A stored 0 or 2 wins; otherwise 1 becomes 2 and 3 becomes 0. For example, state 1 with 0
        // stored restores 0.
        if (this.persistedStableAnimation == 0 || this.persistedStableAnimation == 2) {
            restoredAnimation = this.persistedStableAnimation;
        } else if (restoredAnimation == 1 || restoredAnimation == 3) {
            restoredAnimation = restoredAnimation == 1 ? 2 : 0;
        }

        if (state.getValue(SecurityDoor1Block.ANIMATION) != restoredAnimation) {
            this.level.setBlock(this.worldPosition, state.setValue(SecurityDoor1Block.ANIMATION, restoredAnimation), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
            // Marks the restored value as already handled and drops any lock, since the door is
            // now at rest.
            this.previousAnimationState = restoredAnimation;
            this.interactionLockedUntilTick = -1L;
            this.setChanged();
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        textureState.save(tag);
        // Stored even when -1, which loads back as -1, the same as a missing key.
        tag.putInt(TAG_PERSISTED_STABLE_ANIMATION, persistedStableAnimation);
        tag.putBoolean("Powered", powered);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        textureState.load(tag);
        this.persistedStableAnimation = tag.contains(TAG_PERSISTED_STABLE_ANIMATION) ? tag.getInt(TAG_PERSISTED_STABLE_ANIMATION) : -1;
        // A missing key reads as false.
        this.powered = tag.getBoolean("Powered");
    }

    private PlayState animationPredicate(AnimationState<SecurityDoor1BlockEntity> state) {
        int animationState = this.getBlockState().getValue(SecurityDoor1Block.ANIMATION);
        // Same value as last time means the right clip is already set.
        if (this.previousAnimationState == animationState) {
            return PlayState.CONTINUE;
        }

        // Reset so that setting a clip replays it from the start.
        state.getController().forceAnimationReset();
        switch (animationState) {
            case 0 -> state.getController().setAnimation(CLOSED);
            case 1 -> state.getController().setAnimation(OPEN);
            case 2 -> state.getController().setAnimation(OPENED);
            case 3 -> state.getController().setAnimation(CLOSE);
            // Any other value stops the controller and is still recorded, so it is not handled
            // again on later calls.
            default -> {
                this.previousAnimationState = animationState;
                return PlayState.STOP;
            }
        }

        this.previousAnimationState = animationState;
        return PlayState.CONTINUE;
    }

    public void onAnimationTriggered(int animationState) {
        // -1 forces the next predicate call to set a clip even if ANIMATION equals the last
        // handled value. Moving states 1 and 3 leave the stored resting value unchanged.
        this.previousAnimationState = -1;
        if (animationState == 0 || animationState == 2) {
            this.persistedStableAnimation = animationState;
        }
        this.setChanged();
    }

    public void setPersistedStableAnimation(int persistedStableAnimation) {
        this.persistedStableAnimation = persistedStableAnimation;
        this.setChanged();
    }

    public void lockInteractionForTicks(int ticks) {
        if (this.level == null) {
            return;
        }

        // For example, at game time 500 with 40 ticks, interaction stays locked until tick 540.
        this.interactionLockedUntilTick = this.level.getGameTime() + ticks;
        this.setChanged();
    }

    public boolean isInteractionLocked() {
        // Without a level, this reports unlocked.
        return this.level != null && this.level.getGameTime() < this.interactionLockedUntilTick;
    }

    public boolean wasPowered() {
        return powered;
    }

    public void setPowered(boolean powered) {
        this.powered = powered;
        this.setChanged();
    }

    public AABB getRenderBoundingBox() {
        BlockPos pos = this.getBlockPos();
        // Spans from 7 blocks below to 3 above the block's X, 1 below to 7 above its Y, and 7
        // either side of its Z, so the large model is not culled early.
        return new AABB(
                pos.getX() - 7.0D,
                pos.getY() - 1.0D,
                pos.getZ() - 7.0D,
                pos.getX() + 3.0D,
                pos.getY() + 7.0D,
                pos.getZ() + 7.0D
        );
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No transition ticks; animationPredicate decides the clip on each call.
        controllers.add(new AnimationController<>(this, "security_door1_controller", 0, this::animationPredicate));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved NBT so clients get the texture state, power flag and stable value.
        return this.saveWithoutMetadata(registries);
    }
}
