/*
 * Runs the controller block of a multiblock lab door that slides open and closed through a
 * four-step animation kept in the ANIMATION property. Manual use and redstone edges each end up in
 * trigger, which plays a sound and then, through ScheduledTaskManager tasks, moves the state from
 * resting to moving to resting again. Each task re-reads the block state and stops if the door
 * changed meanwhile. Per-door flags (redstone control, last power level, pending close,
 * interaction lock) live in LabDoor3BlockEntity. A paired controller found by LabDoor3Manager is
 * driven the same way but told not to sync back.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.LabDoor3BlockEntity;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModSounds;
import hu.zennerel.util.DoorAutoClose;
import hu.zennerel.util.LabDoor3Manager;
import hu.zennerel.util.MultiblockProxyHelper;
import hu.zennerel.util.ScheduledTaskManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class LabDoor3Block extends NonReplaceableDoorEntityBlock implements EntityBlock {
    public static final MapCodec<LabDoor3Block> CODEC = simpleCodec(LabDoor3Block::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Trigger's mapping gives 0 closed, 1 opening, 2 open, 3 closing; only 0 and 2 are resting
     * states.
     */
    public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);
    /**
     * Set true only together with PHYSICS_PASSABLE by the collision release task, and reset to
     * false at the start of every trigger.
     */
    public static final BooleanProperty PASSABLE = BooleanProperty.create("passable");
    public static final BooleanProperty PHYSICS_PASSABLE = BooleanProperty.create("physics_passable");
    /**
     * Fixed at placement by LabDoor3Manager from the neighbouring blocks; rotate and mirror leave
     * it unchanged.
     */
    public static final BooleanProperty MIRRORED = BooleanProperty.create("mirrored");

    /**
     * The first animation step is scheduled with this delay rather than run inline, so the state
     * check inside the task still applies.
     */
    private static final int START_DELAY_TICKS = 0;
    /**
     * How long state 1 or 3 lasts before the settle task writes 2 or 0; it should match the length
     * of the client animation.
     */
    private static final int TRANSITION_DURATION_TICKS = 45;
    /**
     * Ten ticks into an opening, the door stops colliding, well before the 45-tick transition
     * ends.
     */
    private static final int OPEN_COLLISION_RELEASE_TICKS = 10;
    /**
     * Blocks further triggers for this many ticks, on top of the guard on moving states 1 and 3.
     */
    private static final int INTERACTION_LOCK_TICKS = 20;

    public LabDoor3Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(ANIMATION, 0)
                .setValue(PASSABLE, false)
                .setValue(PHYSICS_PASSABLE, false)
                .setValue(MIRRORED, false));
    }

    @Override
    protected MapCodec<? extends NonReplaceableDoorEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The door faces the placing player, the opposite of the direction they look along.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos pos = context.getClickedPos();
        // Returning null cancels the placement, so no block or proxies appear where the multiblock
        // does not fit.
        if (!LabDoor3Manager.hasValidPlacement(context.getLevel(), pos)) {
            return null;
        }
        boolean mirrored = LabDoor3Manager.shouldMirrorOnPlacement(context.getLevel(), pos, facing);
        return this.defaultBlockState()
                .setValue(FACING, facing)
                .setValue(ANIMATION, 0)
                .setValue(PASSABLE, false)
                .setValue(PHYSICS_PASSABLE, false)
                .setValue(MIRRORED, mirrored);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Shape comes from the manager per position rather than from state, so the one controller
        // shape covers the whole door.
        return LabDoor3Manager.getDoorShapeAt(level, pos);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The flag from the release task short-circuits; otherwise the manager still decides, e.g.
        // from the door's wider state.
        if (state.getValue(PHYSICS_PASSABLE)) {
            return Shapes.empty();
        }
        return LabDoor3Manager.isPassableAt(level, pos) ? Shapes.empty() : LabDoor3Manager.getDoorShapeAt(level, pos);
    }

    @Override
    public boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mobs path through only after the release task has run, not while the door is merely
        // opening.
        return state.getValue(PHYSICS_PASSABLE);
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // No entity, such as a wither or dragon, may break the door; players still can.
        return false;
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Fixed progress per tick regardless of hardness or tier: 0.025 reaches 1.0 after 40 ticks
        // with any pickaxe, 0.01 after 100 ticks otherwise.
        return (player.getMainHandItem().getItem() instanceof PickaxeItem) ? 0.025F : 0.01F;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // Toggles from the resting state: 2 asks to close, anything else asks to open, and a
            // moving door (1 or 3) is rejected inside triggerManual.
            triggerManual(serverLevel, pos, state, !isOpen(state));
        }
        // Both sides report success so the client swings the arm, but only the server changes the
        // door.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // Every neighbour update rechecks power; wasLastPowered turns these repeated calls
            // into single rising or falling edges.
            handleRedstoneUpdate(serverLevel, pos, state);
        }
    }

    public void triggerManual(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        triggerManual(level, pos, state, open, true);
    }

    /**
     * syncPair is false for the call made on the paired door, which stops the two controllers
     * triggering each other forever.
     */
    private void triggerManual(ServerLevel level, BlockPos pos, BlockState state, boolean open, boolean syncPair) {
        int animationState = state.getValue(ANIMATION);
        // Checked here as well as in trigger because the flag change and pair sync below must not
        // happen for a rejected press.
        if (animationState == 1 || animationState == 3 || isInteractionLocked(level, pos)) {
            return;
        }
        // A manual press takes the door away from redstone, so the auto-close task below and later
        // falling edges treat it as manual.
        setRedstoneControlled(level, pos, false);
        trigger(level, pos, state, open);
        if (syncPair) {
            syncPairedManual(level, pos, open);
        }
        if (open) {
            // The 100-tick wait outlasts the 45-tick opening, so the door is normally settled at 2
            // when checked; the task does nothing when DoorAutoClose.enabled is true for this
            // position.
            ScheduledTaskManager.schedule(level, 100, () -> {
                if (DoorAutoClose.enabled(level, pos)) {
                    return;
                }
                BlockState currentState = level.getBlockState(pos);
                // Re-read because the door may have been broken, closed by hand, or taken over by
                // redstone during the wait.
                if (currentState.getBlock() == this && isOpen(currentState) && !isRedstoneControlled(level, pos)) {
                    trigger(level, pos, currentState, false);
                }
            });
        }
    }

    public void triggerRedstone(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        triggerRedstone(level, pos, state, open, true);
    }

    /**
     * Flags are written before trigger, so they change even if trigger then rejects a locked or
     * moving door; setting pending false cancels any close queued earlier.
     */
    private void triggerRedstone(ServerLevel level, BlockPos pos, BlockState state, boolean open, boolean syncPair) {
        setLastPowered(level, pos, open);
        setRedstoneControlled(level, pos, open);
        setPendingRedstoneClose(level, pos, false);
        trigger(level, pos, state, open);
        if (syncPair) {
            syncPairedRedstone(level, pos, open);
        }
    }

    /**
     * Public wrapper letting other classes read the block entity's redstone flag through the
     * block.
     */
    public boolean isRedstoneControlledAt(Level level, BlockPos pos) {
        return isRedstoneControlled(level, pos);
    }

    /**
     * Power counts if either half of a pair is powered. Example: wasPowered false, powered true,
     * state 0 opens the door; powered false, wasPowered true opens nothing and closes at once from
     * 2, queues a close from 1 or 3, and does nothing from 0.
     */
    public void handleRedstoneUpdate(ServerLevel level, BlockPos pos, BlockState state) {
        boolean powered = LabDoor3Manager.isDoorOrPairPowered(level, pos);
        boolean wasPowered = wasLastPowered(level, pos);
        if (powered != wasPowered) {
            // Stored whichever branch runs below, so the next update compares against this level.
            setLastPowered(level, pos, powered);
        }

        if (powered && !wasPowered && isClosed(state)) {
            triggerRedstone(level, pos, state, true);
        } else if (!powered && wasPowered && isRedstoneControlled(level, pos)) {
            // The falling edge only closes doors that redstone opened; a door the player took over
            // keeps its state.
            if (state.getValue(ANIMATION) == 2) {
                triggerRedstone(level, pos, state, false);
            } else if (state.getValue(ANIMATION) != 0) {
                // A moving door cannot be triggered, so the close is kept in the block entity and
                // carried out when the opening settles.
                queuePendingRedstoneClose(level, pos);
                syncPairedPendingRedstoneClose(level, pos);
            }
        }
    }

    /**
     * Shared by manual and redstone paths; returns without effect while locked or moving, and
     * otherwise schedules the whole transition.
     */
    private void trigger(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        int animationState = state.getValue(ANIMATION);
        if (animationState == 1 || animationState == 3 || isInteractionLocked(level, pos)) {
            return;
        }

        lockInteraction(level, pos, INTERACTION_LOCK_TICKS);

        // Each transition starts solid again, which is what makes a closing door block entities at
        // once; the block is written only when a flag actually changes.
        BlockState baseState = state.setValue(PASSABLE, false).setValue(PHYSICS_PASSABLE, false);
        if (state != baseState) {
            level.setBlock(pos, baseState, Block.UPDATE_ALL);
            // Called after every block write so the proxy blocks of the multiblock follow the
            // controller's new state.
            MultiblockProxyHelper.refreshControllerProxies(level, pos);
            state = baseState;
        }

        // Opening goes 0 to 1 to 2 and closing 2 to 3 to 0; each task checks the state it expects
        // and stops otherwise.
        int waitingState = open ? 0 : 2;
        int transitionState = open ? 1 : 3;
        int settledState = open ? 2 : 0;

        // With a null player the sound reaches every nearby listener, including the one who
        // pressed.
        level.playSound(null, pos, open ? ModSounds.LAB_DOOR3_OPEN.get() : ModSounds.LAB_DOOR3_CLOSE.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
        ScheduledTaskManager.schedule(level, START_DELAY_TICKS, () -> {
            BlockState currentState = level.getBlockState(pos);
            if (currentState.getBlock() != this || currentState.getValue(ANIMATION) != waitingState) {
                return;
            }

            level.setBlock(pos, currentState.setValue(ANIMATION, transitionState), Block.UPDATE_ALL);
            MultiblockProxyHelper.refreshControllerProxies(level, pos);
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof LabDoor3BlockEntity animated) {
                // The target resting state is stored as soon as movement starts, so a save
                // mid-animation records where the door was heading.
                animated.setPersistedStableAnimation(settledState);
                animated.onAnimationTriggered(transitionState);
            }

            // Scheduled from inside the start task, so the 45 ticks count from the moment state 1
            // or 3 is written.
            ScheduledTaskManager.schedule(level, TRANSITION_DURATION_TICKS, () -> {
                BlockState settledCandidate = level.getBlockState(pos);
                if (settledCandidate.getBlock() != this || settledCandidate.getValue(ANIMATION) != transitionState) {
                    return;
                }
                level.setBlock(pos, settledCandidate.setValue(ANIMATION, settledState), Block.UPDATE_ALL);
                MultiblockProxyHelper.refreshControllerProxies(level, pos);
                BlockEntity currentEntity = level.getBlockEntity(pos);
                if (currentEntity instanceof LabDoor3BlockEntity currentAnimated) {
                    currentAnimated.setPersistedStableAnimation(settledState);
                    currentAnimated.onAnimationTriggered(settledState);
                }
                // A close queued during opening runs only if neither half is still powered; it
                // calls trigger directly, so the cleared redstone flags from
                // queuePendingRedstoneClose stay as they are. A flag queued while closing is left
                // set, since this check runs only for openings.
                if (open && hasPendingRedstoneClose(level, pos) && !LabDoor3Manager.isDoorOrPairPowered(level, pos)) {
                    clearPendingRedstoneClose(level, pos);
                    BlockState reopenedState = level.getBlockState(pos);
                    if (reopenedState.getBlock() == this && reopenedState.getValue(ANIMATION) == 2) {
                        trigger(level, pos, reopenedState, false);
                    }
                }
            });
        });

        if (open) {
            // Only openings release collision; the check for state 1 or 2 skips a door that was
            // closed again within those ten ticks.
            ScheduledTaskManager.schedule(level, OPEN_COLLISION_RELEASE_TICKS, () -> {
                BlockState currentState = level.getBlockState(pos);
                if (currentState.getBlock() != this) {
                    return;
                }
                if (currentState.getValue(ANIMATION) == 1 || currentState.getValue(ANIMATION) == 2) {
                    level.setBlock(pos, currentState.setValue(PASSABLE, true).setValue(PHYSICS_PASSABLE, true), Block.UPDATE_ALL);
                    MultiblockProxyHelper.refreshControllerProxies(level, pos);
                }
            });
        }
    }

    /**
     * Moving states count as neither open nor closed.
     */
    private boolean isOpen(BlockState state) {
        return state.getValue(ANIMATION) == 2;
    }

    private boolean isClosed(BlockState state) {
        return state.getValue(ANIMATION) == 0;
    }

    /**
     * This and the helpers below return false or do nothing when the position holds no
     * LabDoor3BlockEntity.
     */
    private boolean isRedstoneControlled(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof LabDoor3BlockEntity animated && animated.isRedstoneControlled();
    }

    private boolean isInteractionLocked(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof LabDoor3BlockEntity animated && animated.isInteractionLocked();
    }

    private void lockInteraction(Level level, BlockPos pos, int ticks) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LabDoor3BlockEntity animated) {
            animated.lockInteractionForTicks(ticks);
        }
    }

    private void setRedstoneControlled(Level level, BlockPos pos, boolean redstoneControlled) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LabDoor3BlockEntity animated) {
            animated.setRedstoneControlled(redstoneControlled);
        }
    }

    private boolean wasLastPowered(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof LabDoor3BlockEntity animated && animated.wasLastPowered();
    }

    private void setLastPowered(Level level, BlockPos pos, boolean powered) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LabDoor3BlockEntity animated) {
            animated.setLastPowered(powered);
        }
    }

    private boolean hasPendingRedstoneClose(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof LabDoor3BlockEntity animated && animated.hasPendingRedstoneClose();
    }

    private void setPendingRedstoneClose(Level level, BlockPos pos, boolean pending) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LabDoor3BlockEntity animated) {
            animated.setPendingRedstoneClose(pending);
        }
    }

    private void clearPendingRedstoneClose(Level level, BlockPos pos) {
        setPendingRedstoneClose(level, pos, false);
    }

    /**
     * Clearing last-powered and redstone control means the next rising edge is seen as new and the
     * close is no longer treated as redstone-owned.
     */
    private void queuePendingRedstoneClose(Level level, BlockPos pos) {
        setLastPowered(level, pos, false);
        setRedstoneControlled(level, pos, false);
        setPendingRedstoneClose(level, pos, true);
    }

    private void syncPairedManual(ServerLevel level, BlockPos pos, boolean open) {
        // A null position means the door has no partner, and nothing is synced.
        BlockPos pairedPos = LabDoor3Manager.findPairedController(level, pos);
        if (pairedPos == null) {
            return;
        }
        BlockState pairedState = level.getBlockState(pairedPos);
        if (pairedState.getBlock() instanceof LabDoor3Block pairedDoor) {
            pairedDoor.triggerManual(level, pairedPos, pairedState, open, false);
        }
    }

    private void syncPairedRedstone(ServerLevel level, BlockPos pos, boolean open) {
        BlockPos pairedPos = LabDoor3Manager.findPairedController(level, pos);
        if (pairedPos == null) {
            return;
        }
        BlockState pairedState = level.getBlockState(pairedPos);
        if (pairedState.getBlock() instanceof LabDoor3Block pairedDoor) {
            pairedDoor.triggerRedstone(level, pairedPos, pairedState, open, false);
        }
    }

    private void syncPairedPendingRedstoneClose(ServerLevel level, BlockPos pos) {
        BlockPos pairedPos = LabDoor3Manager.findPairedController(level, pos);
        if (pairedPos == null) {
            return;
        }
        BlockState pairedState = level.getBlockState(pairedPos);
        // A closed partner gets no pending flag, since there is nothing for it to close.
        if (pairedState.getBlock() instanceof LabDoor3Block pairedDoor && pairedState.getValue(ANIMATION) != 0) {
            pairedDoor.queuePendingRedstoneClose(level, pairedPos);
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Rechecked because placement by other means can skip getStateForPlacement; on the server
        // the block breaks and drops itself.
        if (!LabDoor3Manager.hasValidPlacement(level, pos)) {
            if (!level.isClientSide()) {
                level.destroyBlock(pos, true);
            }
            return;
        }

        // Proxies fill the rest of the door's footprint, and the block entity is seeded with the
        // placed state so its animation starts at rest.
        LabDoor3Manager.placeProxyBlocks(level, pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LabDoor3BlockEntity animated) {
            animated.setPersistedStableAnimation(state.getValue(ANIMATION));
            animated.onAnimationTriggered(state.getValue(ANIMATION));
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // Removes the proxies and the rest of the door on the server before the controller
            // itself is destroyed.
            LabDoor3Manager.breakWholeDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide()) {
            // Same whole-door removal for explosions, on the server only.
            LabDoor3Manager.explodeWholeDoor(level, pos);
        }
        super.wasExploded(level, pos, explosion);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ANIMATION, PASSABLE, PHYSICS_PASSABLE, MIRRORED);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring becomes a rotation derived from the current facing; MIRRORED is left as
        // placed.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The block entity type comes from the mod registry, so each controller gets a
        // LabDoor3BlockEntity for its flags and animation.
        return ModBlockEntities.LAB_DOOR3.get().create(pos, state);
    }
}
