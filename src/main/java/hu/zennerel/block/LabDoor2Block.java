/*
 * Runs an animated multiblock door. Its position is held in the ANIMATION block-state value: 0
 * closed, 1 opening, 2 open and 3 closing. Its control flags are held in its LabDoor2BlockEntity.
 * Player clicks go through triggerManual and neighbour updates go through handleRedstoneUpdate,
 * and both end in trigger. trigger plays the sound, locks interaction and uses two delayed
 * ScheduledTaskManager callbacks to step the state through its transition and then settle it. Each
 * action is repeated on a paired door found by LabDoor2Manager, with a flag that stops the
 * repeated call from echoing back. Placement, shape, breaking and explosions are handed to
 * LabDoor2Manager so that the whole multiblock and its proxy blocks act as one.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.LabDoor2BlockEntity;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModSounds;
import hu.zennerel.util.LabDoor2Manager;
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

public class LabDoor2Block extends NonReplaceableDoorEntityBlock implements EntityBlock {

    public static final MapCodec<LabDoor2Block> CODEC = simpleCodec(LabDoor2Block::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * The odd values 1 and 3 are the timed transitions, and trigger refuses to interrupt them. The
     * even values 0 and 2 are the settled states.
     */
    public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);
    /**
     * Set once at placement from LabDoor2Manager; rotate and mirror below never change it.
     */
    public static final BooleanProperty MIRRORED = BooleanProperty.create("mirrored");

    private static final int START_DELAY_TICKS = 6;
    private static final int TRANSITION_DURATION_TICKS = 45;
    /**
     * 6 + 45 = 51 ticks, so one lock covers the sound delay and the full transition of a single
     * trigger call.
     */
    private static final int INTERACTION_LOCK_TICKS = START_DELAY_TICKS + TRANSITION_DURATION_TICKS;

    public LabDoor2Block(BlockBehaviour.Properties properties) {
        super(properties);
        // A freshly created state is a closed, unmirrored door facing north until placement
        // overrides it.
        this.registerDefaultState(this.defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(ANIMATION, 0)
                .setValue(MIRRORED, false));
    }

    @Override
    protected MapCodec<? extends NonReplaceableDoorEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // No static model is drawn; the block entity renderer draws the door so it can animate
        // between states.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Taken as the opposite of the placer's horizontal look direction, so the door faces the
        // player who placed it.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos clickedPos = context.getClickedPos();
        // Returning null cancels the placement when the manager rejects the multiblock footprint
        // at this position.
        if (!LabDoor2Manager.hasValidPlacement(context.getLevel(), clickedPos)) {
            return null;
        }
        boolean mirrored = LabDoor2Manager.shouldMirrorOnPlacement(context.getLevel(), clickedPos, facing);
        return this.defaultBlockState()
                .setValue(FACING, facing)
                .setValue(ANIMATION, 0)
                .setValue(MIRRORED, mirrored);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline comes from the manager for this position, not from the state, so the manager
        // decides each part's shape.
        return LabDoor2Manager.getDoorShapeAt(level, pos);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only the settled open value 2 removes collision, so entities walk through it. While
        // opening or closing (1 or 3) the door still blocks them.
        return isOpen(state) ? Shapes.empty() : LabDoor2Manager.getDoorShapeAt(level, pos);
    }

    @Override
    public boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mobs plan paths only through a fully open door. hasProperty makes this return false,
        // rather than fail, for a state without ANIMATION.
        return state.hasProperty(ANIMATION) && state.getValue(ANIMATION) == 2;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // No entity can destroy the door through this check; players still break it through
        // getDestroyProgress.
        return false;
    }

    /**
     * The value is the fraction broken per tick, fixed regardless of hardness or tool tier: 0.025
     * breaks it in 40 ticks and 0.01 in 100 ticks.
     */
    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // If the player uses a pickaxe, allow the door to be broken at a reasonable progress rate.
        return player.getMainHandItem().getItem() instanceof PickaxeItem
            ? 0.025F
            : 0.01F;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                            Player player, BlockHitResult hit) {
        // Only the server acts. The request is the opposite of "fully open", so a closed door gets
        // an open request and an animating door's request is dropped by triggerManual.
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            triggerManual(serverLevel, pos, state, !isOpen(state));
        }
        // sidedSuccess gives SUCCESS on the client so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // Power is rechecked on every neighbour change, but handleRedstoneUpdate acts only on
            // edges measured against the stored last-powered flag.
            handleRedstoneUpdate(serverLevel, pos, state);
        }
    }

    public void triggerManual(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        // This public entry syncs the pair. The partner receives the private overload with
        // syncPair false, so the echo stops after one hop.
        triggerManual(level, pos, state, open, true);
    }

    private void triggerManual(ServerLevel level, BlockPos pos, BlockState state, boolean open, boolean syncPair) {
        // A manual toggle that trigger accepts takes the door away from redstone, so a later loss
        // of power does not close a door a player opened.
        int animationState = state.getValue(ANIMATION);
        // Rejected while opening (1), closing (3) or inside the 51-tick lock, before any flag is
        // changed; trigger then passes the same check.
        if (animationState == 1 || animationState == 3 || isInteractionLocked(level, pos)) {
            return;
        }
        setRedstoneControlled(level, pos, false);
        trigger(level, pos, state, open);

        if (syncPair) {
            // Runs in the same call as this door's own trigger, so both halves schedule their
            // transitions together.
            syncPairedManual(level, pos, open);
        }

        if (open) {
            // The open finishes after 51 ticks, so an unpowered door normally rests open for about
            // 49 ticks before this closes it. The partner schedules its own close because it
            // received its own triggerManual, and this task calls trigger directly without
            // syncing.
            ScheduledTaskManager.schedule(level, 100, () -> {
                BlockState currentState = level.getBlockState(pos);
                // Gives up if the block was replaced, the door is no longer fully open, or
                // redstone has taken control since.
                if (currentState.getBlock() != this || !isOpen(currentState) || isRedstoneControlled(level, pos)) {
                    return;
                }
                trigger(level, pos, currentState, false);
            });
        }
    }

    public void triggerRedstone(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        triggerRedstone(level, pos, state, open, true);
    }

    private void triggerRedstone(ServerLevel level, BlockPos pos, BlockState state, boolean open, boolean syncPair) {
        // Unlike the manual path, these flags are written even when trigger below rejects the call
        // because the door is animating or locked.
        setLastPowered(level, pos, open);
        // Control is held only while powered open. A redstone close hands the door back, so the
        // manual auto-close rule applies again.
        setRedstoneControlled(level, pos, open);
        // Any deferred close is dropped because this call decides the direction now.
        setPendingRedstoneClose(level, pos, false);
        trigger(level, pos, state, open);

        if (syncPair) {
            syncPairedRedstone(level, pos, open);
        }
    }

    public boolean isRedstoneControlledAt(Level level, BlockPos pos) {
        // False when the block entity is missing or of another type.
        return isRedstoneControlled(level, pos);
    }

    public void handleRedstoneUpdate(ServerLevel level, BlockPos pos, BlockState state) {
        // Power on either half counts, so both doors of a pair see the same input.
        boolean powered = LabDoor2Manager.isDoorOrPairPowered(level, pos);
        boolean wasPowered = wasLastPowered(level, pos);
        // The stored flag is updated first; wasPowered still holds the old value for the edge
        // tests below.
        if (powered != wasPowered) {
            setLastPowered(level, pos, powered);
        }

        // Rising edge: this opens only a fully closed door. Powering a door that is open or
        // mid-animation just records the new level, so no open follows later.
        if (powered && !wasPowered && isClosed(state)) {
            triggerRedstone(level, pos, state, true);
            return;
        }

        // Falling edge: this closes only a door that redstone opened. A door a player opened had
        // its control flag cleared by triggerManual and stays open.
        if (!powered && wasPowered && isRedstoneControlled(level, pos)) {
            // A fully open door closes now. A door at 1 or 3 gets a pending close, which is read
            // only when an opening transition settles in trigger.
            if (state.getValue(ANIMATION) == 2) {
                triggerRedstone(level, pos, state, false);
            } else if (state.getValue(ANIMATION) != 0) {
                queuePendingRedstoneClose(level, pos);
                // The partner gets the same pending flag unless it is already closed.
                syncPairedPendingRedstoneClose(level, pos);
            }
        }
    }

    private void trigger(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        int animationState = state.getValue(ANIMATION);
        if (animationState == 1 || animationState == 3 || isInteractionLocked(level, pos)) {
            return;
        }

        // Locked for 51 ticks from now, covering the 6-tick delay and the 45-tick transition.
        lockInteraction(level, pos, INTERACTION_LOCK_TICKS);

        // An open request expects 0, shows 1 and settles at 2. A close request expects 2, shows 3
        // and settles at 0.
        final int waitingState = open ? 0 : 2;
        final int transitionState = open ? 1 : 3;
        final int settledState = open ? 2 : 0;

        // The sound starts at once, 6 ticks before the state moves. A null player sends it to
        // every nearby player, including the one who clicked.
        level.playSound(
            null,
            pos,
            open ? ModSounds.LAB_DOOR2_OPEN.get() : ModSounds.LAB_DOOR2_CLOSE.get(),
            SoundSource.BLOCKS,
            1.0F,
            1.0F
        );

        // Both delayed steps re-read the world and stop if the block was replaced or ANIMATION is
        // not the expected value, so breaking the door or a competing change ends the chain.
        ScheduledTaskManager.schedule(level, START_DELAY_TICKS, () -> {
            BlockState currentState = level.getBlockState(pos);
            if (currentState.getBlock() != this || currentState.getValue(ANIMATION) != waitingState) {
                return;
            }

            // UPDATE_ALL notifies neighbours and clients; the proxy helper is then run for this
            // controller so the multiblock follows the new state.
            level.setBlock(pos, currentState.setValue(ANIMATION, transitionState), Block.UPDATE_ALL);
            MultiblockProxyHelper.refreshControllerProxies(level, pos);
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof LabDoor2BlockEntity animated) {
                // The persisted value is set to the settled target, while the animation started is
                // the transition value.
                animated.setPersistedStableAnimation(settledState);
                animated.onAnimationTriggered(transitionState);
            }

            ScheduledTaskManager.schedule(level, TRANSITION_DURATION_TICKS, () -> {
                BlockState settledCandidate = level.getBlockState(pos);
                if (settledCandidate.getBlock() != this || settledCandidate.getValue(ANIMATION) != transitionState) {
                    return;
                }

                // Reached 6 + 45 = 51 ticks after the call, when the door settles at 0 or 2.
                level.setBlock(pos, settledCandidate.setValue(ANIMATION, settledState), Block.UPDATE_ALL);
                MultiblockProxyHelper.refreshControllerProxies(level, pos);
                BlockEntity currentEntity = level.getBlockEntity(pos);
                if (currentEntity instanceof LabDoor2BlockEntity currentAnimated) {
                    currentAnimated.setPersistedStableAnimation(settledState);
                    currentAnimated.onAnimationTriggered(settledState);
                }

                // Only a finished opening consumes a pending close, and only if neither half is
                // powered again. A repower during the opening leaves the flag set.
                if (open && hasPendingRedstoneClose(level, pos) && !LabDoor2Manager.isDoorOrPairPowered(level, pos)) {
                    clearPendingRedstoneClose(level, pos);
                    BlockState reopenedState = level.getBlockState(pos);
                    // Re-read after the setBlock above. The close goes through trigger directly,
                    // so the partner is not synced here and handles its own pending flag.
                    if (reopenedState.getBlock() == this && reopenedState.getValue(ANIMATION) == 2) {
                        trigger(level, pos, reopenedState, false);
                    }
                }
            });
        });
    }

    /**
     * Only the settled value 2 counts as open; 1 and 3 are neither open nor closed.
     */
    private boolean isOpen(BlockState state) {
        return state.getValue(ANIMATION) == 2;
    }

    private boolean isClosed(BlockState state) {
        return state.getValue(ANIMATION) == 0;
    }

    /**
     * This and each block-entity helper below read as false, or do nothing, when the entity at the
     * position is missing or of another type.
     */
    private boolean isRedstoneControlled(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof LabDoor2BlockEntity animated && animated.isRedstoneControlled();
    }

    private boolean isInteractionLocked(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof LabDoor2BlockEntity animated && animated.isInteractionLocked();
    }

    private void lockInteraction(Level level, BlockPos pos, int ticks) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LabDoor2BlockEntity animated) {
            animated.lockInteractionForTicks(ticks);
        }
    }

    private void setRedstoneControlled(Level level, BlockPos pos, boolean redstoneControlled) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LabDoor2BlockEntity animated) {
            animated.setRedstoneControlled(redstoneControlled);
        }
    }

    private boolean wasLastPowered(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof LabDoor2BlockEntity animated && animated.wasLastPowered();
    }

    private void setLastPowered(Level level, BlockPos pos, boolean powered) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LabDoor2BlockEntity animated) {
            animated.setLastPowered(powered);
        }
    }

    private boolean hasPendingRedstoneClose(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof LabDoor2BlockEntity animated && animated.hasPendingRedstoneClose();
    }

    private void setPendingRedstoneClose(Level level, BlockPos pos, boolean pending) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LabDoor2BlockEntity animated) {
            animated.setPendingRedstoneClose(pending);
        }
    }

    private void clearPendingRedstoneClose(Level level, BlockPos pos) {
        setPendingRedstoneClose(level, pos, false);
    }

    private void queuePendingRedstoneClose(Level level, BlockPos pos) {
        // Clearing lastPowered makes a later power-on count as a rising edge again. Clearing
        // control leaves the door unowned by redstone while the deferred close waits.
        setLastPowered(level, pos, false);
        setRedstoneControlled(level, pos, false);
        setPendingRedstoneClose(level, pos, true);
    }

    private void syncPairedManual(ServerLevel level, BlockPos pos, boolean open) {
        // Null means no partner was found. The partner's block is checked before it is called.
        BlockPos pairedPos = LabDoor2Manager.findPairedController(level, pos);
        if (pairedPos == null) {
            return;
        }

        BlockState pairedState = level.getBlockState(pairedPos);
        if (pairedState.getBlock() instanceof LabDoor2Block pairedDoor) {
            // syncPair false stops the partner from calling back into this door.
            pairedDoor.triggerManual(level, pairedPos, pairedState, open, false);
        }
    }

    private void syncPairedRedstone(ServerLevel level, BlockPos pos, boolean open) {
        BlockPos pairedPos = LabDoor2Manager.findPairedController(level, pos);
        if (pairedPos == null) {
            return;
        }

        BlockState pairedState = level.getBlockState(pairedPos);
        if (pairedState.getBlock() instanceof LabDoor2Block pairedDoor) {
            pairedDoor.triggerRedstone(level, pairedPos, pairedState, open, false);
        }
    }

    private void syncPairedPendingRedstoneClose(ServerLevel level, BlockPos pos) {
        BlockPos pairedPos = LabDoor2Manager.findPairedController(level, pos);
        if (pairedPos == null) {
            return;
        }

        BlockState pairedState = level.getBlockState(pairedPos);
        if (pairedState.getBlock() instanceof LabDoor2Block pairedDoor
                && pairedState.getValue(ANIMATION) != 0) {
            pairedDoor.queuePendingRedstoneClose(level, pairedPos);
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Placement is checked again here. On the server an invalid footprint breaks the block
        // with drops, and both sides return before any proxies are placed.
        if (!LabDoor2Manager.hasValidPlacement(level, pos)) {
            if (!level.isClientSide()) {
                level.destroyBlock(pos, true);
            }
            return;
        }

        // Proxies are placed first. The block entity then starts from the animation stored in the
        // placed state, normally 0 from getStateForPlacement.
        LabDoor2Manager.placeProxyBlocks(level, pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof LabDoor2BlockEntity animated) {
            animated.setPersistedStableAnimation(state.getValue(ANIMATION));
            animated.onAnimationTriggered(state.getValue(ANIMATION));
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // The manager removes the whole multiblock, given the breaking player, before vanilla
            // finishes breaking this block.
            LabDoor2Manager.breakWholeDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide()) {
            // Same as player breaking: the manager handles the whole multiblock on the server
            // before the default explosion handling runs.
            LabDoor2Manager.explodeWholeDoor(level, pos);
        }
        super.wasExploded(level, pos, explosion);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ANIMATION, MIRRORED);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; ANIMATION and MIRRORED are kept.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is applied as the rotation that maps FACING across the mirror axis; MIRRORED
        // itself is not flipped.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The entity type comes from the registry, and the helpers above expect the created entity
        // to be a LabDoor2BlockEntity.
        return ModBlockEntities.LAB_DOOR2.get().create(pos, state);
    }
}
