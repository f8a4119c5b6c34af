/*
 * Drives a hatch door's timed open and close cycle through the ANIMATION block state (0 closed, 1
 * opening, 2 opened, 3 closing) and shows it with GeckoLib clips. begin records the side the door
 * should end on and arms a MOTION_TICKS end time. While the state is 1 or 3, serverTick waits for
 * that time and writes the settled value 2 or 0. If the wanted side changed meanwhile, it asks
 * HatchDoor1Manager for the opposite motion. onLoad snaps a door saved mid-motion to its saved
 * wanted side. The saved fields reach clients through the update tag, and animate picks the clip
 * from the block state.
 */
package hu.zennerel.blockentity;

import hu.zennerel.block.HatchDoor1Block;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.util.DoorTextureState;
import hu.zennerel.util.DoorTextureTarget;
import hu.zennerel.util.HatchDoor1Manager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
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

public class HatchDoor1BlockEntity extends TimedDoorBlockEntity implements GeoBlockEntity, DoorTextureTarget {
    /**
     * Saved with the other fields, so it also travels to clients in the update tag.
     */
    private final DoorTextureState textureState = new DoorTextureState();

    public DoorTextureState textureState() {
        return textureState;
    }

    /**
     * Length of each motion in game ticks: begin at game time 100 gives finishAt 110.
     */
    public static final int MOTION_TICKS = 10;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation OPENED = RawAnimation.begin().thenLoop("opened");
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlay("open");
    private static final RawAnimation CLOSE = RawAnimation.begin().thenPlay("close");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Last ANIMATION value the client controller reacted to; -1 matches no state, so the first
     * animate call always picks a clip.
     */
    private int previousAnimation = -1;
    /**
     * Game time at which the current motion ends, or -1 when no timer is armed.
     */
    private long finishAt = -1L;
    /**
     * Side the door should end up on; serverTick compares it with each motion it finishes.
     */
    private boolean desiredOpen;

    /**
     * Value read from NBT and held until onLoad, where the level is available to act on it; null
     * when the tag had no DesiredOpen key.
     */
    private Boolean loadedDesired;
    /**
     * Nothing in this class uses it beyond saving and loading it under PowerStarted.
     */
    public long powerStarted;

    public HatchDoor1BlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HATCH_DOOR1.get(), pos, state);
        int animation = state.getValue(HatchDoor1Block.ANIMATION);
        // States 1 and 2 are heading for or at open, so a new entity wants whichever side its
        // block state is moving toward.
        desiredOpen = animation == 1 || animation == 2;
    }

    public boolean desiredOpen() {
        return desiredOpen;
    }

    /**
     * Changes only the wanted side and arms no timer; a motion already running picks the new value
     * up when serverTick finishes it.
     */
    public void setDesiredOpen(boolean open) {
        this.desiredOpen = open;
        this.setChanged();
    }

    /**
     * Needs a non-null level. It does not touch the block state, and serverTick ignores the timer
     * unless ANIMATION is 1 or 3.
     */
    public void begin(boolean open) {
        this.desiredOpen = open;
        this.finishAt = level.getGameTime() + MOTION_TICKS;
        setChanged();
    }

    @Override
    public void onLoad() {
        super.onLoad();

        // Client copies skip settling; the block state they show comes from the server.
        if (!(level instanceof ServerLevel)) {
            return;
        }

        if (loadedDesired != null) {
            desiredOpen = loadedDesired;
        }

        BlockState state = getBlockState();
        // A closed target clears any proxy before the state is settled, and clears it again after
        // the block update below. An open target keeps its proxy.
        if (!desiredOpen) {
            HatchDoor1Manager.removeProxy(level, worldPosition, state.getValue(HatchDoor1Block.FACING));
        }

        // A door saved mid-motion finishes at once on its wanted side, e.g. one saved at 3 whose
        // DesiredOpen is true loads as 2.
        int settled = desiredOpen ? 2 : 0;
        if (state.getValue(HatchDoor1Block.ANIMATION) != settled) {
            // Flag 3 both notifies neighbours and sends the change to clients.
            level.setBlock(worldPosition, state.setValue(HatchDoor1Block.ANIMATION, settled), 3);
        }

        if (!desiredOpen) {
            HatchDoor1Manager.removeProxy(level, worldPosition, state.getValue(HatchDoor1Block.FACING));
        }

        // The door is at rest now, so any timer left from before the save is dropped.
        finishAt = -1L;
    }

    // Animation states: 0 closed, 1 opening, 2 opened, 3 closing.
    public static void serverTick(Level level, BlockPos pos, BlockState state, HatchDoor1BlockEntity door) {
        int animation = state.getValue(HatchDoor1Block.ANIMATION);
        // Resting states 0 and 2 return at once, so only moving doors do work each tick.
        if (animation != 1 && animation != 3) {
            return;
        }

        // A moving state with no timer, e.g. after a load or after a state set without begin, gets
        // a full MOTION_TICKS from now.
        if (door.finishAt < 0) {
            door.finishAt = level.getGameTime() + MOTION_TICKS;
        }
        if (level.getGameTime() < door.finishAt) {
            return;
        }

        // The finished direction comes from the state: 1 ends open at 2, 3 ends closed at 0.
        boolean open = animation == 1;
        level.setBlock(pos, state.setValue(HatchDoor1Block.ANIMATION, open ? 2 : 0), 3);
        door.finishAt = -1L;

        if (!open) {
            HatchDoor1Manager.removeProxy(level, pos, state.getValue(HatchDoor1Block.FACING));
        }

        door.setChanged();

        // The wanted side changed during the motion, e.g. setDesiredOpen(false) while opening: the
        // door now rests at 2 and the manager is asked to close it.
        if (door.desiredOpen != open) {
            HatchDoor1Manager.request((ServerLevel) level, pos, door.desiredOpen);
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
        // A missing key gives null, so onLoad keeps the value the constructor took from the block
        // state.
        loadedDesired = tag.contains("DesiredOpen") ? tag.getBoolean("DesiredOpen") : null;
        // getLong yields 0 when the key is missing.
        powerStarted = tag.getLong("PowerStarted");
    }

    private PlayState animate(AnimationState<HatchDoor1BlockEntity> state) {
        BlockState blockState = getBlockState();
        int animation = blockState.getValue(HatchDoor1Block.ANIMATION);
        // The controller calls this repeatedly; only a change of state does any work.
        if (animation == previousAnimation) {
            return PlayState.CONTINUE;
        }

        // A motion the client already played reaching its rest state (1 then 2, 3 then 0) keeps
        // the ended one-shot clip in place rather than restarting a loop.
        if ((animation == 2 && previousAnimation == 1) || (animation == 0 && previousAnimation == 3)) {
            previousAnimation = animation;
            return PlayState.CONTINUE;
        }

        // Any other change, such as the first call or a load straight into 2, resets the
        // controller and picks the clip for the new state.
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
        // Grows the block by one on every side, a 3x3x3 box centred on it, so the model is drawn
        // even where it reaches past its own block.
        return new AABB(worldPosition).inflate(1.0);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "hatch_door1_controller", 0, this::animate));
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
        // The update tag is the full saved data, so clients receive texture state, DesiredOpen and
        // PowerStarted as well.
        return saveWithoutMetadata(registries);
    }
}
