/*
 * Keeps the server-side state of an animated door block and drives its GeckoLib animation from the
 * block state's ANIMATION property. On the server, onLoad repairs that value. On each animation
 * update, the single controller's animationPredicate picks a looping or one-shot clip whenever the
 * value changes. Callers record stable states through onAnimationTriggered or
 * setPersistedStableAnimation, set a timed interaction lock and store a powered flag. Texture
 * state, the stable state and the powered flag are saved to disk and, through getUpdateTag, sent
 * to clients.
 */
package hu.zennerel.blockentity;

import hu.zennerel.block.FactoryDoor1Block;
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

public class FactoryDoor1BlockEntity extends TimedDoorBlockEntity implements GeoBlockEntity, DoorTextureTarget {
    /**
     * Holds the door's texture choice. It is saved and loaded alongside this entity's own fields
     * and handed to DoorTextureTarget callers.
     */
    private final DoorTextureState textureState = new DoorTextureState();

    @Override
    public DoorTextureState textureState() {
        return textureState;
    }

    /**
     * CLOSED and OPENED loop for the resting states 0 and 2, while OPEN and CLOSE play once for
     * the moving states 1 and 3.
     */
    private static final RawAnimation CLOSED = RawAnimation.begin().thenLoop("closed");
    private static final RawAnimation OPENED = RawAnimation.begin().thenLoop("opened");
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlay("open");
    private static final RawAnimation CLOSE = RawAnimation.begin().thenPlay("close");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Last ANIMATION value the predicate acted on. The start value -1 matches no state, so the
     * first predicate call sets a clip for any state from 0 to 3.
     */
    private int previousAnimationState = -1;
    /**
     * Game tick before which isInteractionLocked reports true. The start value -1 reads as
     * unlocked for any non-negative game time, and the field is not saved, so a reload clears any
     * lock.
     */
    private long interactionLockedUntilTick = -1L;
    private boolean powered;
    /**
     * Last stable state (0 or 2) to restore on load. The value -1 means none is recorded, and
     * onLoad then falls back to the block state.
     */
    private int persistedStableAnimation = -1;
    private static final String TAG_PERSISTED_STABLE_ANIMATION = "PersistedStableAnimation";

    public FactoryDoor1BlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FACTORY_DOOR1.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only the server rewrites the block state; UPDATE_ALL then carries the result to clients.
        if (this.level == null || this.level.isClientSide()) {
            return;
        }

        // Animation states: 0 closed, 1 opening, 2 opened, 3 closing
        BlockState state = this.getBlockState();
        int animationState = state.getValue(FactoryDoor1Block.ANIMATION);
        // A recorded stable state wins over the block state. Otherwise a door saved mid-motion
        // snaps to where that motion ends. Example: with persisted -1 and block state 3 the result
        // is 0, and with persisted 2 and block state 0 the result is 2.
        if (persistedStableAnimation == 0
                || persistedStableAnimation == 2) {
            animationState = persistedStableAnimation;
        } else if (animationState == 1) {
            animationState = 2;
        } else if (animationState == 3) {
            animationState = 0;
        }

        // Writes only when the value changed. In that case it also clears the lock so the restored
        // door can be used at once.
        if (state.getValue(FactoryDoor1Block.ANIMATION) != animationState) {
            this.level.setBlock(this.worldPosition, state.setValue(FactoryDoor1Block.ANIMATION, animationState), Block.UPDATE_ALL);
            this.previousAnimationState = animationState;
            this.interactionLockedUntilTick = -1L;
            this.setChanged();
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        this.textureState.save(tag);
        tag.putInt(TAG_PERSISTED_STABLE_ANIMATION, this.persistedStableAnimation);
        tag.putBoolean("Powered", this.powered);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.textureState.load(tag);
        // A missing key loads as -1, the same "nothing recorded" value the field starts with.
        this.persistedStableAnimation = tag.contains(TAG_PERSISTED_STABLE_ANIMATION) ? tag.getInt(TAG_PERSISTED_STABLE_ANIMATION) : -1;
        this.powered = tag.getBoolean("Powered");
    }

    /**
     * Touches the controller only when ANIMATION differs from previousAnimationState, forcing a
     * reset so the new clip starts from its beginning. Example: with previous 0 and current 1, the
     * controller resets, plays OPEN once and records 1, so later calls return CONTINUE untouched.
     * An out-of-range value is recorded and stops the controller.
     */
    private PlayState animationPredicate(AnimationState<FactoryDoor1BlockEntity> state) {
        int current = this.getBlockState().getValue(FactoryDoor1Block.ANIMATION);
        if (this.previousAnimationState == current) {
            return PlayState.CONTINUE;
        }

        state.getController().forceAnimationReset();
        switch (current) {
            case 0 -> state.getController().setAnimation(CLOSED);
            case 1 -> state.getController().setAnimation(OPEN);
            case 2 -> state.getController().setAnimation(OPENED);
            case 3 -> state.getController().setAnimation(CLOSE);
            default -> {
                this.previousAnimationState = current;
                return PlayState.STOP;
            }
        }

        this.previousAnimationState = current;
        return PlayState.CONTINUE;
    }

    /**
     * Setting -1 makes the next predicate call restart the clip even if ANIMATION has not changed.
     * The states 0 and 2 are also stored for onLoad, while 1 and 3 leave the stored value as it
     * was.
     */
    public void onAnimationTriggered(int animationState) {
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

    /**
     * Locks until the current game time plus ticks. Example: at time 1000 with 20 ticks,
     * isInteractionLocked is true from 1000 through 1019. Does nothing before the entity has a
     * level.
     */
    public void lockInteractionForTicks(int ticks) {
        if (this.level != null) {
            this.interactionLockedUntilTick = this.level.getGameTime() + ticks;
            this.setChanged();
        }
    }

    public boolean isInteractionLocked() {
        return this.level != null && this.level.getGameTime() < this.interactionLockedUntilTick;
    }

    public boolean wasPowered() {
        return this.powered;
    }

    /**
     * Saved under Powered, so wasPowered returns the same flag after a reload.
     */
    public void setPowered(boolean powered) {
        this.powered = powered;
        this.setChanged();
    }

    /**
     * Widens rendering beyond the block: X runs from pos-6 to pos+3, Y from pos-1 to pos+7 and Z
     * from pos-6 to pos+6.
     */
    public AABB getRenderBoundingBox() {
        BlockPos pos = this.getBlockPos();
        return new AABB(
                pos.getX() - 6, pos.getY() - 1, pos.getZ() - 6,
                pos.getX() + 3, pos.getY() + 7, pos.getZ() + 6);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The transition length of 0 means clip changes switch at once without blending.
        controllers.add(new AnimationController<>(this, "factory_door1_controller", 0, this::animationPredicate));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The update tag is the full saved data, so clients receive the texture state, the stable
        // animation and the powered flag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return this.saveWithoutMetadata(registries);
    }
}
