/*
 * Runs a hatch door's timed cycle through the ANIMATION block state (0 closed, 1 opening, 2
 * opened, 3 closing) and shows it with GeckoLib clips. begin records the wanted side, arms a
 * MOTION_TICKS end time and schedules a sound three ticks later. While the state is 1 or 3,
 * serverTick plays that sound once. At the end time it hands the settled value to
 * HatchDoor2Manager.setAnimation, and it requests the opposite motion if the wanted side changed
 * meanwhile. onLoad settles a door saved mid-motion through the same manager call. Clients receive
 * the saved fields and animate chooses clips from the block state.
 */
package hu.zennerel.blockentity;

import hu.zennerel.block.HatchDoor2Block;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModSounds;
import hu.zennerel.util.DoorTextureState;
import hu.zennerel.util.DoorTextureTarget;
import hu.zennerel.util.HatchDoor2Manager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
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

public class HatchDoor2BlockEntity extends TimedDoorBlockEntity implements GeoBlockEntity, DoorTextureTarget {
    /**
     * Saved with the other fields, so it also reaches clients in the update tag.
     */
    private final DoorTextureState textureState = new DoorTextureState();

    public DoorTextureState textureState() {
        return textureState;
    }

    /**
     * Motion length in ticks: begin at game time 200 gives finishAt 224 and soundAt 203.
     */
    public static final int MOTION_TICKS = 24;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation OPENED = RawAnimation.begin().thenLoop("opened");
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlay("open");
    private static final RawAnimation CLOSE = RawAnimation.begin().thenPlay("close");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Last ANIMATION value the client controller handled; -1 matches no state, so the first
     * animate call always sets a clip.
     */
    private int previousAnimation = -1;
    /**
     * End time of the current motion, or -1 when no timer is armed.
     */
    private long finishAt = -1L;
    /**
     * Game time for the motion sound, or -1 once it has played or when none is due. Only begin
     * arms it, so motions timed by serverTick alone, or resumed after a load, stay silent.
     */
    private long soundAt = -1L;
    private boolean desiredOpen;

    /**
     * Holds the NBT value until onLoad, which needs the level; null when the tag lacked
     * DesiredOpen.
     */
    private Boolean loadedDesired;
    /**
     * Only saved and loaded here, under PowerStarted.
     */
    public long powerStarted;

    public HatchDoor2BlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HATCH_DOOR2.get(), pos, state);
        int animation = state.getValue(HatchDoor2Block.ANIMATION);
        // A door in state 1 or 2 is opening or open, so it starts out wanting open.
        desiredOpen = animation == 1 || animation == 2;
    }

    public boolean desiredOpen() {
        return desiredOpen;
    }

    /**
     * Sets only the wanted side; the running motion keeps its timer and serverTick acts on the new
     * value when that motion ends.
     */
    public void setDesiredOpen(boolean open) {
        this.desiredOpen = open;
        setChanged();
    }

    /**
     * Needs a non-null level. The block state is left alone, and serverTick only counts down while
     * ANIMATION is 1 or 3.
     */
    public void begin(boolean open) {
        this.desiredOpen = open;
        this.finishAt = level.getGameTime() + MOTION_TICKS;
        this.soundAt = level.getGameTime() + 3;
        setChanged();
    }

    @Override
    public void onLoad() {
        super.onLoad();

        // Only the server settles state; clients follow the server's block state.
        if (!(level instanceof ServerLevel)) {
            return;
        }

        if (loadedDesired != null) {
            desiredOpen = loadedDesired;
        }

        BlockState state = getBlockState();
        int settled = desiredOpen ? 2 : 0;
        // Settling goes through the manager rather than a direct state write. An opened door makes
        // the call even when its state is already 2, while a door already at 0 is left alone.
        if (state.getValue(HatchDoor2Block.ANIMATION) != settled || settled == 2) {
            HatchDoor2Manager.setAnimation((ServerLevel) level, worldPosition, settled);
        }
        // Timers from before the save no longer apply to a door now at rest.
        finishAt = -1L;
        soundAt = -1L;
    }

    // Animation states: 0 closed, 1 opening, 2 opened, 3 closing.
    public static void serverTick(Level level, BlockPos pos, BlockState state, HatchDoor2BlockEntity door) {
        int animation = state.getValue(HatchDoor2Block.ANIMATION);
        // Resting states 0 and 2 return immediately.
        if (animation != 1 && animation != 3) {
            return;
        }

        // Fires on the first tick at or after soundAt and then disarms, so each begin yields one
        // sound; state 1 plays the open sound and state 3 the close sound.
        if (door.soundAt >= 0L && level.getGameTime() >= door.soundAt) {
            level.playSound(null, pos, animation == 1
                    ? ModSounds.HATCH_DOOR2_OPEN.get()
                    : ModSounds.HATCH_DOOR2_CLOSE.get(), SoundSource.BLOCKS, 0.65F, 1.0F);
            door.soundAt = -1L;
        }

        // A moving door with no timer, e.g. after a load, counts a full MOTION_TICKS from the
        // current tick.
        if (door.finishAt < 0) {
            door.finishAt = level.getGameTime() + MOTION_TICKS;
        }
        if (level.getGameTime() < door.finishAt) {
            return;
        }

        // State 1 finishes open at 2, state 3 finishes closed at 0.
        boolean open = animation == 1;
        HatchDoor2Manager.setAnimation((ServerLevel) level, pos, open ? 2 : 0);
        door.finishAt = -1L;
        door.setChanged();

        // If the wanted side flipped mid-motion, e.g. to open while closing, the door rests at 0
        // and the manager is asked to open it again.
        if (door.desiredOpen != open) {
            HatchDoor2Manager.request((ServerLevel) level, pos, door.desiredOpen);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        textureState.save(tag);
        tag.putBoolean("DesiredOpen", desiredOpen);
        tag.putLong("PowerStarted", powerStarted);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        textureState.load(tag);
        // No DesiredOpen key leaves null, and onLoad then keeps the constructor's value.
        loadedDesired = tag.contains("DesiredOpen") ? tag.getBoolean("DesiredOpen") : null;
        // A missing key reads as 0.
        powerStarted = tag.getLong("PowerStarted");
    }

    private PlayState animate(AnimationState<HatchDoor2BlockEntity> state) {
        BlockState blockState = getBlockState();
        int animation = blockState.getValue(HatchDoor2Block.ANIMATION);

        // Called again and again by the controller; unchanged state keeps the current clip.
        if (animation == previousAnimation) {
            return PlayState.CONTINUE;
        }

        // Reaching the rest state after a motion the client played (1 to 2, 3 to 0) keeps the
        // finished one-shot clip instead of restarting a loop.
        if ((animation == 2 && previousAnimation == 1)
                || (animation == 0 && previousAnimation == 3)) {
            previousAnimation = animation;
            return PlayState.CONTINUE;
        }

        // Every other change, including the first call and a jump such as 0 to 2 on load, resets
        // and starts the matching clip.
        state.getController().forceAnimationReset();
        state.getController().setAnimation(switch (animation) {
            case 1 -> OPEN;
            case 2 -> OPENED;
            case 3 -> CLOSE;
            default -> IDLE;
        });

        previousAnimation = animation;
        return PlayState.CONTINUE;
    }

    public AABB getRenderBoundingBox() {
        // Box from 2 below to 3 past the block's corner in x and z, and from 2 below to 4 above in
        // y: 5 wide, 5 deep and 6 tall around the block.
        return new AABB(
                worldPosition.getX() - 2,
                worldPosition.getY() - 2,
                worldPosition.getZ() - 2,
                worldPosition.getX() + 3,
                worldPosition.getY() + 4,
                worldPosition.getZ() + 3
        );
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "hatch_door2_controller", 0, this::animate));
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
        // Clients get the whole saved data, including texture state, DesiredOpen and PowerStarted.
        return saveWithoutMetadata(registries);
    }
}
