/*
 * Drives a hatch door block entity whose block-state ANIMATION value means 0 closed, 1 opening, 2
 * open and 3 closing. Once a transition state appears, the server tick waits MOTION_TICKS and then
 * asks HatchDoor4Manager to settle the door. If the wanted direction changed during the motion, it
 * then requests the reverse move. desiredOpen, the texture state and powerStarted are saved to NBT
 * and sent whole to clients, and the GeckoLib controller picks clips by watching the same
 * ANIMATION value.
 */
package hu.zennerel.blockentity;

import hu.zennerel.block.HatchDoor4Block;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.util.DoorTextureState;
import hu.zennerel.util.DoorTextureTarget;
import hu.zennerel.util.HatchDoor4Manager;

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

public class HatchDoor4BlockEntity extends TimedDoorBlockEntity implements GeoBlockEntity, DoorTextureTarget {
    private final DoorTextureState textureState = new DoorTextureState();
    @Override public DoorTextureState textureState() { return textureState; }

    /**
     * Length of an opening or closing motion in game ticks; both begin and serverTick use it to
     * set finishAt.
     */
    public static final int MOTION_TICKS = 18;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation OPENED = RawAnimation.begin().thenLoop("opened");
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlay("open");
    private static final RawAnimation CLOSE = RawAnimation.begin().thenPlay("close");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Last ANIMATION value the controller acted on; -1 makes the first animate call always choose
     * a clip.
     */
    private int previousAnimation = -1;
    /**
     * Game tick at which the current transition ends, or -1 when no transition is being timed.
     */
    private long finishAt = -1L;
    private boolean desiredOpen;
    /**
     * Value read from NBT, held until onLoad applies it on the server; null when the tag had no
     * DesiredOpen entry.
     */
    private Boolean loadedDesired;
    public long powerStarted;

    public HatchDoor4BlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HATCH_DOOR4.get(), pos, state);
        int animation = state.getValue(HatchDoor4Block.ANIMATION);
        // A door built mid-opening (1) counts as wanting to be open, as does a fully open one (2).
        desiredOpen = animation == 1 || animation == 2;
    }

    public boolean desiredOpen() { return desiredOpen; }

    public void setDesiredOpen(boolean desiredOpen) {
        this.desiredOpen = desiredOpen;
        setChanged();
    }

    /**
     * Starts the timer so serverTick ends the motion MOTION_TICKS after this call; this method
     * does not change the block state itself.
     */
    public void begin(boolean open) {
        desiredOpen = open;
        finishAt = level.getGameTime() + MOTION_TICKS;
        setChanged();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (!(level instanceof ServerLevel)) return;
        // Saved intent wins over the value the constructor derived from the block state.
        if (loadedDesired != null) desiredOpen = loadedDesired;
        BlockState state = getBlockState();
        // A door reloaded mid-motion is snapped straight to its settled state, e.g. saved at 1
        // with no DesiredOpen tag it becomes 2.
        int settled = desiredOpen ? 2 : 0;
        if (state.getValue(HatchDoor4Block.ANIMATION) != settled) {
            level.setBlock(worldPosition, state.setValue(HatchDoor4Block.ANIMATION, settled), 3);
        }
        HatchDoor4Manager.syncParts(level, worldPosition);
        // Clears any leftover timer so a later transition gets its own full window.
        finishAt = -1L;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, HatchDoor4BlockEntity blockEntity) {
        int animation = state.getValue(HatchDoor4Block.ANIMATION);
        if (animation != 1 && animation != 3) return;
        // If no timer is running, one starts now, so the motion still lasts MOTION_TICKS from the
        // first tick that sees it.
        if (blockEntity.finishAt < 0) blockEntity.finishAt = level.getGameTime() + MOTION_TICKS;
        if (level.getGameTime() < blockEntity.finishAt) return;
        boolean open = animation == 1;
        HatchDoor4Manager.setAnimation((ServerLevel)level, pos, open ? 2 : 0);
        blockEntity.finishAt = -1L;
        blockEntity.setChanged();
        // A change of mind during the motion is honoured now: e.g. opening settles at 2 while
        // desiredOpen is false, so a close is requested.
        if (blockEntity.desiredOpen != open) HatchDoor4Manager.request((ServerLevel)level, pos, blockEntity.desiredOpen);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { super.saveAdditional(tag, registries); textureState.save(tag); tag.putBoolean("DesiredOpen", desiredOpen); tag.putLong("PowerStarted", powerStarted); }
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { super.loadAdditional(tag, registries); textureState.load(tag); loadedDesired = tag.contains("DesiredOpen") ? tag.getBoolean("DesiredOpen") : null; powerStarted = tag.getLong("PowerStarted"); }

    private PlayState animate(AnimationState<HatchDoor4BlockEntity> state) {
        int animation = getBlockState().getValue(HatchDoor4Block.ANIMATION);
        // An unchanged state keeps the current clip running instead of restarting it on every
        // call.
        if (animation == previousAnimation) return PlayState.CONTINUE;

        // When a transition reaches its own end state (1 to 2, or 3 to 0), the finished clip is
        // left in place rather than being reset to the looping clip.
        if (animation == 2 && previousAnimation == 1 || animation == 0 && previousAnimation == 3) {
            previousAnimation = animation;
            return PlayState.CONTINUE;
        }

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
        // Grows the box one block on every side, giving a 3x3x3 region around the door.
        return new AABB(worldPosition).inflate(1D);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "hatch_door4_controller", 0, this::animate));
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
        return saveWithoutMetadata(registries);
    }
}
