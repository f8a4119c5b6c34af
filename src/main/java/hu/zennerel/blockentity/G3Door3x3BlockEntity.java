/*
 * Keeps the server-side state of an animated three-by-three door block and drives its GeckoLib
 * animation from the block state's ANIMATION property. Two controllers read that value: one loops
 * the resting clips for closed and opened, and the other plays the one-shot opening and closing
 * clips. The second uses previousAnimationState so each clip starts only once per motion. On the
 * server, onLoad replaces a half-finished motion with its end state or with the recorded stable
 * state. Redstone flags, an interaction lock and the stable state are exposed to callers; all but
 * the lock are saved and sent to clients in full.
 */
package hu.zennerel.blockentity;

import hu.zennerel.block.G3Door3x3Block;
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

public class G3Door3x3BlockEntity extends TimedDoorBlockEntity implements GeoBlockEntity, DoorTextureTarget {
    /**
     * Holds the door's texture choice. It is saved and loaded with this entity and returned to
     * DoorTextureTarget callers.
     */
    private final DoorTextureState textureState = new DoorTextureState();

    @Override
    public DoorTextureState textureState() {
        return textureState;
    }

    /**
     * CLOSED and OPENED loop for the idle controller; OPEN and CLOSE play once for the transition
     * controller.
     */
    private static final RawAnimation CLOSED = RawAnimation.begin().thenLoop("closed");
    private static final RawAnimation OPENED = RawAnimation.begin().thenLoop("opened");
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlay("open");
    private static final RawAnimation CLOSE = RawAnimation.begin().thenPlay("close");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Last state the transition controller handled. The value -1 matches no state, so the next
     * OPEN or CLOSE restarts from the beginning.
     */
    private int previousAnimationState = -1;
    /**
     * Saved with the sustained signal, so a door held open by redstone still closes on release
     * after a reload.
     */
    private boolean redstoneControlled;
    /**
     * Game tick before which isInteractionLocked is true. It is not saved, so a reload starts
     * unlocked.
     */
    private long interactionLockedUntilTick = -1L;
    /**
     * Saved under SustainedSignal, so it survives a reload together with redstoneControlled.
     */
    private boolean sustainedSignal;
    /**
     * Stable state 0 or 2 to restore on load. The value -1 means none is recorded and is left out
     * of the saved tag.
     */
    private int persistedStableAnimation = -1;

    public G3Door3x3BlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.G3_DOOR_3X3.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only the server repairs the block state; UPDATE_ALL then carries the result to clients.
        if (this.level == null || this.level.isClientSide) {
            return;
        }

        // Animation states: 0 closed, 1 opening, 2 opened, 3 closing
        var state = this.getBlockState();
        int animationState = state.getValue(G3Door3x3Block.ANIMATION);
        // A recorded stable state overrides the block state. Failing that, opening (1) ends as
        // opened (2) and closing (3) ends as closed (0). Example: with nothing persisted and block
        // state 1 the result is 2; with persisted 0 and block state 2 the result is 0.
        if (persistedStableAnimation == 0
                || persistedStableAnimation == 2) {
            animationState = persistedStableAnimation;
        } else if (animationState == 1) {
            // Folyamatban mentett animációból nem állítunk vissza köztes animációállapotot.
            animationState = 2;
        } else if (animationState == 3) {
            animationState = 0;
        }

        // Writes only on a change, and then clears the lock so the repaired door responds at once.
        if (state.getValue(G3Door3x3Block.ANIMATION) != animationState) {
            this.level.setBlock(this.worldPosition, state.setValue(G3Door3x3Block.ANIMATION, animationState), Block.UPDATE_ALL);
            this.interactionLockedUntilTick = -1L;
            this.setChanged();
        }

        // Set whether or not the block changed, so previousAnimationState matches the loaded
        // state.
        this.previousAnimationState = animationState;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.textureState.load(tag);
        // A missing key reads as -1, which mirrors saveAdditional leaving the key out for negative
        // values.
        this.persistedStableAnimation = tag.contains("PersistedStableAnimation") ? tag.getInt("PersistedStableAnimation") : -1;
        this.redstoneControlled = tag.getBoolean("RedstoneControlled");
        this.sustainedSignal = tag.getBoolean("SustainedSignal");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        this.textureState.save(tag);
        // Only a recorded state is written. With -1 the key is absent, and loadAdditional restores
        // -1.
        if (this.persistedStableAnimation >= 0) {
            tag.putInt("PersistedStableAnimation", this.persistedStableAnimation);
        }
        tag.putBoolean("RedstoneControlled", this.redstoneControlled);
        tag.putBoolean("SustainedSignal", this.sustainedSignal);
    }

    /**
     * State 0 keeps CLOSED looping and state 2 keeps OPENED looping. A moving state stops this
     * controller, so only the transition controller animates during a motion.
     */
    private PlayState idlePredicate(AnimationState<G3Door3x3BlockEntity> state) {
        int animationState = this.getBlockState().getValue(G3Door3x3Block.ANIMATION);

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
     * Starts OPEN for state 1 or CLOSE for state 3 only when previousAnimationState differs, and
     * forces a reset so the clip plays from its start. Example: previous 0 and state 1 gives a
     * reset, OPEN and previous 1; later calls in state 1 just continue. In a resting state it
     * records that state and stops.
     */
    private PlayState transitionPredicate(AnimationState<G3Door3x3BlockEntity> state) {
        int animationState = this.getBlockState().getValue(G3Door3x3Block.ANIMATION);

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

        this.previousAnimationState = animationState;
        return PlayState.STOP;
    }

    /**
     * For a moving state, -1 makes the transition controller restart its clip on the next update,
     * even if the block already showed that state. Any other value is copied into
     * previousAnimationState directly. The stored stable state is never changed here.
     */
    public void onAnimationTriggered(int animationState) {
        if (animationState == 1 || animationState == 3) {
            this.previousAnimationState = -1;
        } else {
            this.previousAnimationState = animationState;
        }
        this.setChanged();
    }

    public void setPersistedStableAnimation(int animationState) {
        this.persistedStableAnimation = animationState;
        this.setChanged();
    }

    public boolean isRedstoneControlled() {
        return this.redstoneControlled;
    }

    public void setRedstoneControlled(boolean redstoneControlled) {
        this.redstoneControlled = redstoneControlled;
        this.setChanged();
    }

    /**
     * Locks until the current game time plus ticks. Example: at time 500 with 10 ticks the lock
     * holds for ticks 500 to 509. Without a level nothing is set.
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

    public boolean isSustainedSignal() {
        return this.sustainedSignal;
    }

    public void setSustainedSignal(boolean sustainedSignal) {
        this.sustainedSignal = sustainedSignal;
        this.setChanged();
    }

    /**
     * A large box around the block: X and Z run from pos-32 to pos+33 (65 blocks) and Y from pos-8
     * to pos+24 (32 blocks).
     */
    public AABB getRenderBoundingBox() {
        return new AABB(
                this.getBlockPos().getX() - 32, this.getBlockPos().getY() - 8, this.getBlockPos().getZ() - 32,
                this.getBlockPos().getX() + 33, this.getBlockPos().getY() + 24, this.getBlockPos().getZ() + 33);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Each controller returns STOP in the other's states, so the looping clips and the
        // one-shot clips never run together. Zero transition ticks switch clips without blending.
        controllers.add(new AnimationController<>(this, "idle_controller", 0, this::idlePredicate));
        controllers.add(new AnimationController<>(this, "transition_controller", 0, this::transitionPredicate));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The update tag is the full saved data, so clients receive the texture state and the
        // redstone flags.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return this.saveWithoutMetadata(registries);
    }
}
