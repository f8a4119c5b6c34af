/*
 * Keeps the state of a large animated door whose ANIMATION block-state property drives two
 * GeckoLib controllers: 0 and 2 are stable states, and 1 and 3 are the transitions between them.
 * On server load, onLoad settles a door caught mid-transition and syncs the door's proxies. The
 * block also stores cosmetic options: a texture toggle with a cooldown and an encoded frame
 * material. It also stores the redstone flags and an interaction lock. All of this is saved to
 * disk and copied to clients through the full update tag.
 */
package hu.zennerel.blockentity;

import hu.zennerel.block.BigODoorBlock;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModSounds;
import hu.zennerel.util.BigODoorManager;
import hu.zennerel.util.BigOFrameMaterial;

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

public class BigODoorBlockEntity extends TimedDoorBlockEntity implements GeoBlockEntity {
    private static final String TAG_PERSISTED_STABLE_ANIMATION = "PersistedStableAnimation";

    private static final RawAnimation OPENED = RawAnimation.begin().thenPlayAndHold("opened");
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlay("open");
    private static final RawAnimation CLOSE = RawAnimation.begin().thenPlay("close");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Last ANIMATION value the transition controller saw; -1 means none, which forces the next
     * transition to restart from its first frame.
     */
    private int previousAnimationState = -1;
    private boolean redstoneControlled;
    private boolean lastPowered;
    /**
     * Game tick up to which interaction is blocked; -1 blocks nothing because game time is not
     * negative.
     */
    private long interactionLockedUntilTick = -1L;
    /**
     * Last stable state (0 or 2) recorded by onAnimationTriggered, or -1 when none; onLoad prefers
     * it over the block state.
     */
    private int persistedStableAnimation = -1;
    /**
     * Encoded frame material, kept empty unless BigOFrameMaterial.decode accepts it.
     */
    private String frameMaterial = "";

    private boolean originalTexture;
    /**
     * Game time at which a non-forced texture toggle is allowed again.
     */
    private long textureChangeReadyAt;

    /**
     * Clamped at 0, so a deadline already passed, or a missing level, both read as ready.
     */
    public long textureCooldownRemaining() {
        return level == null ? 0 : Math.max(0, textureChangeReadyAt - level.getGameTime());
    }

    /**
     * Server-only, and returns whether the texture switched. A forced call skips the cooldown
     * check and leaves the deadline untouched. A normal call starts a 1200-tick cooldown: at game
     * time 5000 the next normal toggle is allowed at 6200.
     */
    public boolean tryToggleTexture(boolean force) {
        if (level == null || level.isClientSide()) {
            return false;
        }
        if (!force && textureCooldownRemaining() > 0) {
            return false;
        }

        if (!force) {
            textureChangeReadyAt = level.getGameTime() + 20L * 60L;
        }
        toggleTexture();
        return true;
    }

    public boolean usesOriginalTexture() {
        return originalTexture;
    }

    public void toggleTexture() {
        if (level == null || level.isClientSide()) {
            return;
        }

        originalTexture = !originalTexture;
        setChanged();
        // Pushes the entity's update packet to clients so the renderer sees the new texture.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    public BlockState getFrameMaterial() {
        return BigOFrameMaterial.decode(frameMaterial);
    }

    public void setFrameMaterial(String frameMaterial) {
        // An unrecognised string is stored as empty instead of being kept.
        this.frameMaterial = BigOFrameMaterial.decode(frameMaterial) == null ? "" : frameMaterial;
        setChanged();
        // On the client the value is only stored; only the server broadcasts it.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    public BigODoorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BIGO.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide()) {
            BlockState currentState = getBlockState();
            // Example: a block saved mid-opening (1) with persisted 2 is set to 2; with nothing
            // persisted, 1 becomes 2 and 3 becomes 0.
            int targetAnimation = currentState.getValue(BigODoorBlock.ANIMATION);
            // Prefer the saved stable state; otherwise settle an interrupted transition to its end state
            if (persistedStableAnimation == 0 || persistedStableAnimation == 2) {
                targetAnimation = persistedStableAnimation;
            } else if (targetAnimation == 1 || targetAnimation == 3) {
                targetAnimation = targetAnimation == 1 ? 2 : 0;
            }
            if (currentState.getValue(BigODoorBlock.ANIMATION) != targetAnimation) {
                // Flag 3 notifies neighbours and clients; the tracked state and the lock are reset
                // so the settled door is not treated as still moving.
                level.setBlock(worldPosition, currentState.setValue(BigODoorBlock.ANIMATION, targetAnimation), 3);
                previousAnimationState = targetAnimation;
                interactionLockedUntilTick = -1L;
                setChanged();
            }
            // Runs on every server load, even when nothing changed, so the proxies always match
            // open (2) or not open.
            BigODoorManager.syncProxiesForState(level, worldPosition, targetAnimation == 2);
        }
    }

    /**
     * Only the open stable state has a held pose; every other state stops this controller and
     * leaves the model to the transition controller.
     */
    private PlayState idlePredicate(AnimationState<BigODoorBlockEntity> state) {
        int animState = getBlockState().getValue(BigODoorBlock.ANIMATION);
        if (animState == 2) {
            state.getController().setAnimation(OPENED);
            return PlayState.CONTINUE;
        }
        return PlayState.STOP;
    }

    /**
     * Resets and starts a clip only when the state first becomes 1 or 3, so the clip plays once
     * instead of restarting every frame; any other state is just recorded before stopping.
     */
    private PlayState transitionPredicate(AnimationState<BigODoorBlockEntity> state) {
        int animState = getBlockState().getValue(BigODoorBlock.ANIMATION);
        if (animState == 1) {
            if (previousAnimationState != 1) {
                state.getController().forceAnimationReset();
                state.getController().setAnimation(OPEN);
            }
            previousAnimationState = 1;
            return PlayState.CONTINUE;
        }
        if (animState == 3) {
            if (previousAnimationState != 3) {
                state.getController().forceAnimationReset();
                state.getController().setAnimation(CLOSE);
            }
            previousAnimationState = 3;
            return PlayState.CONTINUE;
        }

        previousAnimationState = animState;
        return PlayState.STOP;
    }

    public void onAnimationTriggered(int animationState) {
        // Transitions set -1 so the next predicate call restarts the clip even if the same
        // transition was already showing, as with opening triggered twice (1 then 1).
        previousAnimationState = animationState == 1 || animationState == 3 ? -1 : animationState;
        // Only stable states are remembered, for onLoad.
        if (animationState == 0 || animationState == 2) {
            persistedStableAnimation = animationState;
        }
        setChanged();
    }

    public void setPersistedStableAnimation(int animationState) {
        persistedStableAnimation = animationState;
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
     * Example: at game time 100, locking for 40 ticks blocks through tick 139 and frees at 140.
     * Without a level nothing is locked.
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
        this.frameMaterial = tag.getString("FrameMaterial");
        this.originalTexture = tag.getBoolean("OriginalTexture");
        this.textureChangeReadyAt = tag.getLong("TextureChangeReadyAt");
        this.redstoneControlled = tag.getBoolean("RedstoneControlled");
        this.lastPowered = tag.getBoolean("LastPowered");
        this.interactionLockedUntilTick = tag.getLong("InteractionLockedUntilTick");
        // A missing key means no stable state was recorded and reads as -1.
        this.persistedStableAnimation = tag.contains(TAG_PERSISTED_STABLE_ANIMATION) ? tag.getInt(TAG_PERSISTED_STABLE_ANIMATION) : -1;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("FrameMaterial", this.frameMaterial);
        tag.putBoolean("OriginalTexture", originalTexture);
        tag.putLong("TextureChangeReadyAt", textureChangeReadyAt);
        tag.putBoolean("RedstoneControlled", redstoneControlled);
        tag.putBoolean("LastPowered", lastPowered);
        tag.putLong("InteractionLockedUntilTick", interactionLockedUntilTick);
        // Written even when -1, which loadAdditional reads back unchanged.
        tag.putInt(TAG_PERSISTED_STABLE_ANIMATION, persistedStableAnimation);
    }

    /**
     * Extends 16 blocks each way horizontally and from 2 below to 16 above, so the large model is
     * not culled when the block itself is off-screen.
     */
    public AABB getRenderBoundingBox() {
        BlockPos pos = getBlockPos();
        return new AABB(pos.getX() - 16.0, pos.getY() - 2.0, pos.getZ() - 16.0, pos.getX() + 16.0, pos.getY() + 16.0, pos.getZ() + 16.0);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved data, so clients get texture, material and flags both on chunk load
        // and on each sendBlockUpdated.
        return saveWithoutMetadata(registries);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Writes straight into the fields on the client, without going through the setters.
        loadAdditional(tag, registries);
    }

    /**
     * Maps keyframe names to mod sounds, and unknown names stay silent. It plays only on the
     * client and only during a transition, so a keyframe reached after the door settles makes no
     * sound.
     */
    private void playAnimationSound(String locator) {
        if (level == null || !level.isClientSide() || isRemoved()) {
            return;
        }

        int animationState = getBlockState().getValue(BigODoorBlock.ANIMATION);
        if (animationState != 1 && animationState != 3) {
            return;
        }

        var sound = switch (locator) {
            case "open" -> ModSounds.BIGO_OPEN.get();
            case "lock" -> ModSounds.BIGO_LOCK.get();
            case "rotation" -> ModSounds.BIGO_ROTATION.get();
            case "stop" -> ModSounds.BIGO_STOP.get();
            case "end" -> ModSounds.BIGO_END.get();
            default -> null;
        };
        if (sound != null) {
            // Played at the block centre for this client only, without going through the server.
            level.playLocalSound(worldPosition.getX() + 0.5D, worldPosition.getY() + 0.5D, worldPosition.getZ() + 0.5D, sound, SoundSource.BLOCKS, 2.8125F, 1.0F, false);
        }
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "idle_controller", 0, this::idlePredicate));
        // Sound keyframes from this controller's clips are routed to playAnimationSound.
        controllers.add(new AnimationController<>(this, "transition_controller", 0, this::transitionPredicate).setSoundKeyframeHandler(event -> playAnimationSound(event.getKeyframeData().getSound())));
    }

    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
