/*
 * Keeps a ship door's GeckoLib animation and its saved door data consistent with the block state's
 * ANIMATION property. On server load, onLoad settles the stored state to a stable one and calls
 * ShipDoorManager to place collision proxies or to save and remove them. Two controllers read the
 * same property: one loops the resting pose, the other plays the one-shot open or close clip.
 * previousAnimationState tells the clip controller when to restart. Redstone flags, the
 * interaction lock and two open-state collision boxes with their facings round-trip through NBT.
 */
package hu.zennerel.blockentity;

import hu.zennerel.block.ShipDoorBlock;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.util.ShipDoorManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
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
 * Ship door block entity:
 * - GeckoLib idle/opened or open/close animation
 * - redstone state accessors
 * - interaction locking window
 * - saved open-state collision shapes
 */
public class ShipDoorBlockEntity extends TimedDoorBlockEntity implements GeoBlockEntity {

    private static final RawAnimation CLOSED = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation OPENED = RawAnimation.begin().thenLoop("opened");
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlay("open");
    private static final RawAnimation CLOSE = RawAnimation.begin().thenPlay("close");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * This is the last ANIMATION value the transition controller acted on. A value of -1 means
     * none, so the next opening or closing value resets and restarts its clip.
     */
    private int previousAnimationState = -1;
    private boolean redstoneControlled;
    private boolean lastPowered;
    /**
     * This is the absolute game tick until which interaction stays locked, and -1 means unlocked.
     * Because the tick is absolute, a saved lock covers the same ticks after a reload.
     */
    private long interactionLockedUntilTick = -1L;
    private DebugShape lowerOpenCollisionShape;
    private DebugShape upperOpenCollisionShape;
    private Direction lowerOpenCollisionFacing = Direction.NORTH;
    private Direction upperOpenCollisionFacing = Direction.NORTH;
    /**
     * This is the stable state (0 or 2) given to setPersistedStableAnimation. In onLoad it
     * overrides the block's stored value; -1 or any other value leaves the decision to the block.
     */
    private int persistedStableAnimation = -1;

    public ShipDoorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SHIP_DOOR.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only the server settles the state and touches proxies; setBlock with flag 3 passes the
        // result on to clients.
        if (this.level == null || this.level.isClientSide()) {
            return;
        }
        BlockState state = this.getBlockState();
        int animationState = state.getValue(ShipDoorBlock.ANIMATION);
        // Settle a mid-transition state (1 opening, 3 closing) to its stable end state (2 open, 0 closed)
        if (this.persistedStableAnimation == 0 || this.persistedStableAnimation == 2) {
            animationState = this.persistedStableAnimation;
        } else if (animationState == 1 || animationState == 3) {
            animationState = animationState == 1 ? 2 : 0;
        }
        // The block is rewritten only when the settled value differs. The lock is cleared so the
        // settled door can be used at once.
        if (state.getValue(ShipDoorBlock.ANIMATION) != animationState) {
            this.level.setBlock(this.worldPosition, state.setValue(ShipDoorBlock.ANIMATION, animationState), 3);
            this.interactionLockedUntilTick = -1L;
            this.setChanged();
        }
        // Recording the settled value stops the transition controller from treating it as a fresh
        // transition.
        this.previousAnimationState = animationState;
        if (animationState == 2) {
            ShipDoorManager.placeOpenCollisionProxies(this.level, this.worldPosition);
        } else {
            ShipDoorManager.saveAndRemoveOpenCollisionProxies(this.level, this.worldPosition);
        }
    }

    /**
     * At 1 and 3 this returns STOP, so only the transition controller's clip shows.
     */
    private PlayState idlePredicate(AnimationState<ShipDoorBlockEntity> state) {
        int animationState = this.getBlockState().getValue(ShipDoorBlock.ANIMATION);
        if (animationState == 0) {
            state.getController().setAnimation(CLOSED);
        } else if (animationState == 2) {
            state.getController().setAnimation(OPENED);
        } else {
            return PlayState.STOP;
        }
        return PlayState.CONTINUE;
    }

    private PlayState transitionPredicate(AnimationState<ShipDoorBlockEntity> state) {
        int animationState = this.getBlockState().getValue(ShipDoorBlock.ANIMATION);
        // The clip is reset only on entering 1 or 3 from another value. Example: previous 0, now 1
        // resets and starts OPEN; the next call with 1 just continues.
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
        // Stable values stop this controller and are recorded, so a later 1 or 3 counts as a new
        // entry.
        this.previousAnimationState = animationState;
        return PlayState.STOP;
    }

    /**
     * For 1 or 3 this clears previousAnimationState to -1, which makes transitionPredicate restart
     * the clip even if the state was already 1 or 3.
     */
    public void onAnimationTriggered(int animationState) {
        this.previousAnimationState = animationState == 1 || animationState == 3 ? -1 : animationState;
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

    public boolean wasLastPowered() {
        return this.lastPowered;
    }

    public void setLastPowered(boolean lastPowered) {
        this.lastPowered = lastPowered;
        this.setChanged();
    }

    /**
     * Example: at game time 100 with 20 ticks, the door stays locked through tick 119 and is free
     * from 120. Nothing happens without a level.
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

    public DebugShape getOpenCollisionShape(boolean upper) {
        return upper ? this.upperOpenCollisionShape : this.lowerOpenCollisionShape;
    }

    public Direction getOpenCollisionFacing(boolean upper) {
        return upper ? this.upperOpenCollisionFacing : this.lowerOpenCollisionFacing;
    }

    public void setOpenCollisionShape(boolean upper, DebugShape shape, Direction facing) {
        if (upper) {
            this.upperOpenCollisionShape = shape;
            this.upperOpenCollisionFacing = facing;
        } else {
            this.lowerOpenCollisionShape = shape;
            this.lowerOpenCollisionFacing = facing;
        }
        this.setChanged();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys read as false, 0 or an empty compound. A missing lock tick becomes 0, so
        // the door loads unlocked.
        this.redstoneControlled = tag.getBoolean("RedstoneControlled");
        this.lastPowered = tag.getBoolean("LastPowered");
        this.interactionLockedUntilTick = tag.getLong("InteractionLockedUntilTick");
        this.persistedStableAnimation = tag.contains("PersistedStableAnimation") ? tag.getInt("PersistedStableAnimation") : -1;
        // An absent shape key gives an empty compound, which DebugShape.load turns into null.
        this.lowerOpenCollisionShape = DebugShape.load(tag.getCompound("LowerOpenCollisionShape"));
        this.upperOpenCollisionShape = DebugShape.load(tag.getCompound("UpperOpenCollisionShape"));
        this.lowerOpenCollisionFacing = loadFacing(tag.getString("LowerOpenCollisionFacing"));
        this.upperOpenCollisionFacing = loadFacing(tag.getString("UpperOpenCollisionFacing"));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("RedstoneControlled", this.redstoneControlled);
        tag.putBoolean("LastPowered", this.lastPowered);
        tag.putLong("InteractionLockedUntilTick", this.interactionLockedUntilTick);
        // Negative values mean "none" and are skipped here, matching the -1 fallback in
        // loadAdditional.
        if (this.persistedStableAnimation >= 0) {
            tag.putInt("PersistedStableAnimation", this.persistedStableAnimation);
        }
        if (this.lowerOpenCollisionShape != null) {
            // A facing is written only together with its shape, so a missing shape also reloads
            // its facing as NORTH.
            tag.put("LowerOpenCollisionShape", this.lowerOpenCollisionShape.save());
            tag.putString("LowerOpenCollisionFacing", this.lowerOpenCollisionFacing.getName());
        }
        if (this.upperOpenCollisionShape != null) {
            tag.put("UpperOpenCollisionShape", this.upperOpenCollisionShape.save());
            tag.putString("UpperOpenCollisionFacing", this.upperOpenCollisionFacing.getName());
        }
    }

    /**
     * The box is 6 blocks across on X and Z, centred on the block's centre, and runs from 1 below
     * to 4 above the block.
     */
    public AABB getRenderBoundingBox() {
        BlockPos pos = this.getBlockPos();
        return new AABB(
            pos.getX() - 2.5D,
            pos.getY() - 1.0D,
            pos.getZ() - 2.5D,
            pos.getX() + 3.5D,
            pos.getY() + 4.0D,
            pos.getZ() + 3.5D
        );
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "idle_controller", 0, this::idlePredicate));
        controllers.add(new AnimationController<>(this, "transition_controller", 0, this::transitionPredicate));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    /**
     * Unknown names and UP or DOWN fall back to NORTH, so only horizontal facings are loaded.
     */
    private static Direction loadFacing(String name) {
        Direction direction = Direction.byName(name);
        return direction != null && direction.getAxis().isHorizontal() ? direction : Direction.NORTH;
    }

    /**
     * This is an axis-aligned box kept as two corner points, so it can round-trip through NBT
     * under the Min and Max keys.
     */
    public record DebugShape(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {

        public static DebugShape load(CompoundTag tag) {
            if (tag.isEmpty()) {
                return null;
            }
            return new DebugShape(
                tag.getDouble("MinX"),
                tag.getDouble("MinY"),
                tag.getDouble("MinZ"),
                tag.getDouble("MaxX"),
                tag.getDouble("MaxY"),
                tag.getDouble("MaxZ")
            );
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putDouble("MinX", this.minX);
            tag.putDouble("MinY", this.minY);
            tag.putDouble("MinZ", this.minZ);
            tag.putDouble("MaxX", this.maxX);
            tag.putDouble("MaxY", this.maxY);
            tag.putDouble("MaxZ", this.maxZ);
            return tag;
        }
    }
}
