/*
 * Keeps the server-side state of a large animated door and drives its GeckoLib open and close
 * animations on the client from the block state's ANIMATION value. When the door is closed, no
 * controller plays anything; when it is open, one controller holds the open pose, and the other
 * plays the one-shot clip at each transition. On server load, an unfinished transition is snapped
 * to its resting state, and the ArkDoorManager proxy blocks are pruned, synced and recreated for
 * the block's facing. A frame material string is kept, checked with ArkFrameMaterial, and
 * persisted alongside redstone flags, an interaction lock, the texture state and the last resting
 * state, and the whole tag is shared with clients.
 */
package hu.zennerel.blockentity;

import hu.zennerel.block.ArkDoorBlock;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.util.ArkDoorManager;
import hu.zennerel.util.ArkFrameMaterial;
import hu.zennerel.util.DoorTextureState;
import hu.zennerel.util.DoorTextureTarget;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

public class ArkDoorBlockEntity extends TimedDoorBlockEntity implements GeoBlockEntity, DoorTextureTarget {
    private final DoorTextureState textureState = new DoorTextureState();

    @Override
    public DoorTextureState textureState() {
        return textureState;
    }

    private static final RawAnimation OPENED = RawAnimation.begin().thenPlayAndHold("opened");
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlay("open");
    private static final RawAnimation CLOSE = RawAnimation.begin().thenPlay("close");
    private static final String TAG_PERSISTED_STABLE_ANIMATION = "PersistedStableAnimation";
    /**
     * One GeckoLib cache per door, created for this instance and returned to the renderer.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Last ANIMATION value the transition controller saw, or -1 when none, which forces the next
     * clip to restart from the beginning.
     */
    private int previousAnimationState = -1;
    private boolean redstoneControlled;
    private boolean lastPowered;
    /**
     * Absolute game tick until which interaction stays locked; -1 keeps it unlocked for any
     * non-negative game time.
     */
    private long interactionLockedUntilTick = -1L;
    // Animation states: 0 closed, 1 opening, 2 opened, 3 closing
    private int persistedStableAnimation = -1;
    /**
     * Encoded material string; an empty string is stored whenever decoding yields null.
     */
    private String frameMaterial = "";

    public BlockState getFrameMaterial() {
        // Decodes on every call rather than caching, so callers always see the material that
        // matches the stored string.
        return ArkFrameMaterial.decode(frameMaterial);
    }

    public void setFrameMaterial(String material) {
        // An input that ArkFrameMaterial cannot decode is stored as "", so an invalid value is
        // never persisted or sent.
        frameMaterial = ArkFrameMaterial.decode(material) == null ? "" : material;
        setChanged();
        if (level != null && !level.isClientSide()) {
            // Flag 2 sends the change to clients only, which makes them fetch the new update tag
            // holding the material.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    public ArkDoorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ARK.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only the server corrects the block state and touches proxy blocks.
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            int animationState = state.getValue(ArkDoorBlock.ANIMATION);
            // A recorded resting state wins; otherwise a half-run transition finishes early, so 1
            // becomes 2 and 3 becomes 0.
            if (persistedStableAnimation == 0
                    || persistedStableAnimation == 2) {
                animationState = persistedStableAnimation;
            } else if (animationState == 1
                    || animationState == 3) {
                animationState = animationState == 1
                        ? 2
                        : 0;
            }
            // The block is rewritten only on a real change; flag 3 notifies neighbours and
            // clients, and the lock is cleared so a lock saved mid-transition does not outlive the
            // reload.
            if (state.getValue(ArkDoorBlock.ANIMATION) != animationState) {
                level.setBlock(worldPosition, state.setValue(ArkDoorBlock.ANIMATION, animationState), 3);
                previousAnimationState = animationState;
                interactionLockedUntilTick = -1L;
                setChanged();
            }
            Direction facing = state.getValue(ArkDoorBlock.FACING);
            // Stale proxies are removed first, then the remaining ones are synced to the open or
            // closed state, and any that are missing are placed for the current facing.
            ArkDoorManager.removeObsoleteProxyBlocks(level, worldPosition, facing);
            ArkDoorManager.syncProxiesForState(level, worldPosition, animationState == 2);
            ArkDoorManager.ensureProxyBlocks(level, worldPosition, facing);
        }
    }

    /**
     * No closed loop exists here, so state 0 plays nothing from this controller, and states 1 and
     * 3 stop it so the transition clip plays alone.
     */
    private PlayState idlePredicate(AnimationState<ArkDoorBlockEntity> state) {
        int animationState = getBlockState().getValue(ArkDoorBlock.ANIMATION);
        if (animationState == 2) {
            state.getController().setAnimation(OPENED);
            return PlayState.CONTINUE;
        }
        return PlayState.STOP;
    }

    /**
     * Restarts OPEN or CLOSE only when the state first changes to 1 or 3; any other state is
     * recorded and stops the controller.
     */
    private PlayState transitionPredicate(AnimationState<ArkDoorBlockEntity> state) {
        int animationState = getBlockState().getValue(ArkDoorBlock.ANIMATION);
        if (animationState == 1) {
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
     * Setting -1 for transition states makes transitionPredicate reset the clip on its next call,
     * even when the previous transition went the same way.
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
     * Accepts any value, but onLoad only honours 0 or 2.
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

    public void lockInteractionForTicks(int ticks) {
        if (level == null) {
            return;
        }
        // For example, at game time 500 with ticks 40 the lock lasts until tick 540, which is
        // excluded.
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
        // A missing key reads as "", the same value setFrameMaterial stores for an invalid
        // material.
        frameMaterial = tag.getString("FrameMaterial");
        redstoneControlled = tag.getBoolean("RedstoneControlled");
        lastPowered = tag.getBoolean("LastPowered");
        interactionLockedUntilTick = tag.getLong("InteractionLockedUntilTick");
        // contains() is needed because the default -1 differs from the 0 that getInt returns for a
        // missing key.
        persistedStableAnimation = tag.contains(TAG_PERSISTED_STABLE_ANIMATION)
                ? tag.getInt(TAG_PERSISTED_STABLE_ANIMATION) : -1;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        textureState.save(tag);
        tag.putString("FrameMaterial", frameMaterial);
        tag.putBoolean("RedstoneControlled", redstoneControlled);
        tag.putBoolean("LastPowered", lastPowered);
        tag.putLong("InteractionLockedUntilTick", interactionLockedUntilTick);
        tag.putInt(TAG_PERSISTED_STABLE_ANIMATION, persistedStableAnimation);
    }

    /**
     * Twice the reach of the arch door: for a door at (0, 64, 0) the box spans (-16, 62, -16) to
     * (16, 80, 16).
     */
    public AABB getRenderBoundingBox() {
        BlockPos pos = getBlockPos();
        return new AABB(pos.getX() - 16.0D, pos.getY() - 2.0D, pos.getZ() - 16.0D,
                pos.getX() + 16.0D, pos.getY() + 16.0D, pos.getZ() + 16.0D);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Carries the whole saved state, frame material included, to the client.
        return saveWithoutMetadata(registries);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Clients apply the server tag through the same reader used when loading from disk.
        loadAdditional(tag, registries);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "idle_controller", 0, this::idlePredicate));
        // Unlike the arch door, no sound keyframe handler is attached, so keyframe sounds in these
        // clips are not played from here.
        controllers.add(new AnimationController<>(this, "transition_controller", 0, this::transitionPredicate));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
