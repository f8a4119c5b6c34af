/*
 * Drives a ramp whose extension is kept in the block state as PROGRESS, from 0 closed to 40 open,
 * and ANIMATION (0 closed, 1 opening, 2 open, 3 closing). Each server tick while moving steps
 * PROGRESS by one, records the step in the rider history and carries riders. On reaching an end,
 * it writes the resting ANIMATION, updates light blocking, trims cells through RampManager and
 * re-requests movement if desiredOpen no longer matches. desiredOpen is the saved target that
 * toggle, tick and onLoad compare against. clientTick mirrors PROGRESS, and animate picks a
 * GeckoLib clip from ANIMATION.
 */
package hu.zennerel.blockentity;

import hu.zennerel.block.RampBlock;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.util.DoorTextureState;
import hu.zennerel.util.DoorTextureTarget;
import hu.zennerel.util.RampGeometry;
import hu.zennerel.util.RampManager;
import hu.zennerel.util.RampRiderMotion;
import hu.zennerel.util.RampSurfaceContact;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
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

public class RampBlockEntity extends TimedDoorBlockEntity implements GeoBlockEntity, DoorTextureTarget {

    private final DoorTextureState       textureState  = new DoorTextureState();
    @Override public DoorTextureState    textureState() { return textureState; }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Last ANIMATION value handled by animate; -1 makes the first call choose a clip.
     */
    private int  previous       = -1;
    /**
     * PROGRESS copied at construction and at each client tick; previousClientProgress returns it.
     */
    private int  clientProgress;
    public int  previousClientProgress() { return clientProgress; }
    private final RampSurfaceContact.History riderHistory = new RampSurfaceContact.History();
    /**
     * End the ramp should come to rest at. When a move finishes at the other end, tick requests a
     * new move toward this one.
     */
    private boolean desiredOpen;
    public long powerStarted;

    public RampSurfaceContact.History riderHistory() { return riderHistory; }

    public RampBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RAMP.get(), pos, state);
        this.clientProgress = state.getValue(RampBlock.PROGRESS);
        // Opening (1) and open (2) both count as wanting open, so a fresh entity keeps heading the
        // way its state points.
        this.desiredOpen = state.getValue(RampBlock.ANIMATION) == 1 || state.getValue(RampBlock.ANIMATION) == 2;
    }

    public boolean desiredOpen() { return desiredOpen; }
    public void    setDesiredOpen(boolean open) { this.desiredOpen = open; this.setChanged(); }

    /**
     * Flips relative to desiredOpen, not to the current PROGRESS, and passes the player to the
     * request.
     */
    public void toggle(Player player) { RampManager.request(level, worldPosition, !desiredOpen, player); }

    public static void tick(Level level, BlockPos pos, BlockState state, RampBlockEntity ramp) {
        int animation = state.getValue(RampBlock.ANIMATION);
        // Only the moving states 1 and 3 advance; resting states leave the block untouched.
        if (animation != 1 && animation != 3) return;

        int oldProgress = state.getValue(RampBlock.PROGRESS);
        int nextProgress = oldProgress + (animation == 1 ? 1 : -1);
        // History gets the pre-step and post-step values before the block state changes.
        ramp.riderHistory.record(level.getGameTime(), oldProgress, nextProgress);
        // Riders are moved from the current PROGRESS, the same as oldProgress, to the new one.
        RampRiderMotion.carry(
                level,
                pos,
                state.getValue(RampBlock.FACING),
                state.getValue(RampBlock.PROGRESS),
                nextProgress
        );

        // Progress runs from 0 (closed) to 40 (open)
        boolean target = nextProgress == 0 || nextProgress == 40;
        BlockState next = state.setValue(RampBlock.PROGRESS, nextProgress);
        // For example, closing from 1 gives PROGRESS 0 with ANIMATION 0, and opening from 39 gives
        // 40 with ANIMATION 2.
        if (target) next = next.setValue(RampBlock.ANIMATION, nextProgress == 0 ? 0 : 2);
        level.setBlock(pos, next, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        // Light blocking is synced only at an end, not on every step.
        if (target) RampManager.syncLightBlocking(level, pos);

        // Trims against the cells of the final extent, built from the new PROGRESS and the
        // unchanged FACING.
        if (target) RampManager.trim(
                level,
                pos,
                state.getValue(RampBlock.FACING),
                RampGeometry.cells(state.getValue(RampBlock.FACING), nextProgress).keySet()
        );

        // If desiredOpen was flipped mid-move, for example set false while opening, reaching 40 at
        // once requests the close with no player.
        if (target && ramp.desiredOpen != (nextProgress == 40)) {
            RampManager.request(level, pos, ramp.desiredOpen, null);
        }
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, RampBlockEntity ramp) {
        int progress = state.getValue(RampBlock.PROGRESS);
        // Client side only mirrors PROGRESS for rendering; all movement happens on the server.
        ramp.clientProgress = progress;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (this.level == null || this.level.isClientSide()) return;

        // Finish any movement that was interrupted by unloading
        BlockState state = this.getBlockState();
        int animation = state.getValue(RampBlock.ANIMATION);
        // An interrupted move jumps straight to its end. Opening becomes PROGRESS 40 with
        // ANIMATION 2, closing becomes 0 with 0, and trim runs for that final extent.
        if (animation == 1 || animation == 3) {
            int progress = animation == 1 ? 40 : 0;
            this.level.setBlock(
                    this.worldPosition,
                    state.setValue(RampBlock.ANIMATION, animation == 1 ? 2 : 0)
                            .setValue(RampBlock.PROGRESS, progress),
                    Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS
            );
            RampManager.trim(
                    this.level,
                    this.worldPosition,
                    state.getValue(RampBlock.FACING),
                    RampGeometry.cells(state.getValue(RampBlock.FACING), progress).keySet()
            );
        }

        // Re-read because setBlock above may have replaced the state held in the local variable.
        state = this.getBlockState();
        Direction facing = state.getValue(RampBlock.FACING);
        Set<BlockPos> cells =
                RampGeometry.cells(facing, state.getValue(RampBlock.PROGRESS)).keySet();
        // Cells are installed only when clear succeeds; trim then runs either way.
        if (RampManager.clear(this.level, this.worldPosition, facing, cells)) {
            RampManager.install(this.level, this.worldPosition, cells);
        }
        RampManager.trim(this.level, this.worldPosition, facing, cells);

        // Only full extension counts as open, so any PROGRESS below 40 compares as closed against
        // desiredOpen.
        boolean shouldOpen = state.getValue(RampBlock.PROGRESS) == 40;
        if (desiredOpen != shouldOpen) {
            RampManager.request(this.level, this.worldPosition, desiredOpen, null);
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
        // Without the key, the value derived from ANIMATION in the constructor is kept.
        if (tag.contains("DesiredOpen")) desiredOpen = tag.getBoolean("DesiredOpen");
        powerStarted = tag.getLong("PowerStarted");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return this.saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private PlayState animate(AnimationState<RampBlockEntity> event) {
        int animation = this.getBlockState().getValue(RampBlock.ANIMATION);
        if (previous != animation) {
            // Opening to open and closing to closed keep the current clip held on its last frame.
            // Any other change resets the controller and plays the clip for the new state.
            if (!((previous == 1 && animation == 2) || (previous == 3 && animation == 0))) {
                event.getController().forceAnimationReset();
                event.getController().setAnimation(RawAnimation.begin().thenPlayAndHold(switch (animation) {
                    case 1 -> "open";
                    case 2 -> "opened";
                    case 3 -> "close";
                    // Covers 0 and any value outside 1 to 3.
                    default  -> "idle";
                }));
            }
            previous = animation;
        }
        return PlayState.CONTINUE;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 0 switches clips without blending.
        controllers.add(new AnimationController<>(this, "ramp", 0, this::animate));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    public AABB getRenderBoundingBox() {
        // A box 19 blocks wide and deep and 13 tall around the block, so the extended model is not
        // culled while the block itself is off screen.
        return new AABB(worldPosition).inflate(9, 6, 9);
    }
}
