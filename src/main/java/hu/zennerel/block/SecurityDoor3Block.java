/*
 * Runs the controller cell of a multi-cell animated door: it picks the placement state, supplies
 * shapes, and passes use, redstone and removal events to SecurityDoor3Manager and
 * SecurityDoor3RowManager. An open or close runs in startRowTransition as a chain of per-tick
 * tasks on ScheduledTaskManager. Each task advances POSE, syncs the proxy cells and, when closing,
 * pushes entities. The SecurityDoor3BlockEntity at the same position holds the interaction lock
 * and the persisted stable animation value. Every scheduled task first checks that the block, the
 * block entity and ANIMATION are still the ones the transition started with, so a replaced or
 * changed door ignores leftover tasks.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.SecurityDoor3BlockEntity;
import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.util.ScheduledTaskManager;
import hu.zennerel.util.SecurityDoor3EntityMotion;
import hu.zennerel.util.SecurityDoor3Geometry;
import hu.zennerel.util.SecurityDoor3Manager;
import hu.zennerel.util.SecurityDoor3ObstructionWarnings;
import hu.zennerel.util.SecurityDoor3RowManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class SecurityDoor3Block extends NonReplaceableDoorEntityBlock implements EntityBlock {

    public static final MapCodec<SecurityDoor3Block> CODEC = simpleCodec(SecurityDoor3Block::new);

    /**
     * Uses a full direction property, not a horizontal one, so the door can be mounted on floors,
     * ceilings or walls.
     */
    public static final DirectionProperty MOUNT = DirectionProperty.create("mount");
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Going by startRowTransition, 0 is closed, 1 is opening, 2 is open and 3 is closing.
     */
    public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);
    /**
     * Set at placement when the door is mounted on DOWN; getMountDirection also turns MOUNT UP
     * plus this flag into DOWN.
     */
    public static final BooleanProperty UPSIDE_DOWN = BooleanProperty.create("upside_down");
    /**
     * Sweep position: opening steps 1 to 59 and settles at 60; closing steps 61 to 119, moves
     * entities up to 120, then stores 0.
     */
    public static final IntegerProperty POSE = IntegerProperty.create("pose", 0, 120);

    private static final int OPEN_PROXY_DELAY_TICKS = 15;
    private static final int CLOSE_PROXY_DELAY_TICKS = 10;

    /**
     * Matches the 60-tick transitions, so a new input cannot start while the door is moving.
     */
    private static final int INTERACTION_LOCK_TICKS = 60;
    /**
     * Total ticks of a transition: one task per tick from 1 to duration - 1, plus a final settling
     * task at duration.
     */
    private static final int OPEN_TRANSITION_TICKS = 60;
    private static final int CLOSE_TRANSITION_TICKS = 60;

    /**
     * dynamicShape stops the shapes being cached, because they follow POSE. The default state is
     * closed, at pose 0, facing north and mounted on UP.
     */
    public SecurityDoor3Block(BlockBehaviour.Properties properties) {
        super(properties.dynamicShape());
        this.registerDefaultState(this.defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(ANIMATION, 0)
                .setValue(POSE, 0)
                .setValue(UPSIDE_DOWN, false)
                .setValue(MOUNT, Direction.UP));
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
        // Turns the front of the door toward the player placing it; the clicked face becomes the
        // mount.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos position = context.getClickedPos();
        Direction mount = context.getClickedFace();
        boolean upsideDown = mount == Direction.DOWN;
        // Returning null cancels placement when the manager rejects the spot, for example a mount
        // of DOWN sets UPSIDE_DOWN true.
        return SecurityDoor3Manager.hasValidPlacement(context.getLevel(), position, facing, mount)
                ? this.defaultBlockState()
                        .setValue(FACING, facing)
                        .setValue(ANIMATION, 0)
                        .setValue(UPSIDE_DOWN, upsideDown)
                        .setValue(MOUNT, mount)
                : null;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SecurityDoor3Manager.getControllerSelectionShape(state);
    }

    /**
     * Geometry is keyed by offset from the controller; with no slice at the origin offset the
     * controller cell has no collision.
     */
    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision of the controller cell is the geometry slice at the origin offset.
        return SecurityDoor3Geometry.shapes(state.getValue(FACING), getProxyAnimation(state), getMountDirection(state))
                .getOrDefault(BlockPos.ZERO, Shapes.empty());
    }

    /**
     * Mobs path through only at POSE 60, the settled open pose; closed or moving doors count as
     * blocked.
     */
    @Override
    public boolean isPathfindable(BlockState state, PathComputationType type) {
        return getProxyAnimation(state) == 60;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    /**
     * Progress is a fraction per tick: 0.025 breaks in 40 ticks with a pickaxe, 0.01 takes 100
     * ticks otherwise.
     */
    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Durable normally; slowly mineable with a pickaxe.
        return player.getMainHandItem().getItem() instanceof PickaxeItem ? 0.025F : 0.01F;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player, BlockHitResult hit) {
        // A debug tool in either hand, or sneaking, passes the click on so the item or placement
        // handling runs instead.
        if (ProxyDebugToolItem.isDebugTool(player.getMainHandItem())
                || ProxyDebugToolItem.isDebugTool(player.getOffhandItem())) {
            return InteractionResult.PASS;
        }
        if (player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        // Only the server forwards the click; sidedSuccess still reports success on the client so
        // the hand swings.
        if (level instanceof ServerLevel serverLevel) {
            SecurityDoor3Manager.forwardUse(serverLevel, position);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos position, Block changedBlock, BlockPos changedPosition, boolean moving) {
        super.neighborChanged(state, level, position, changedBlock, changedPosition, moving);
        // Redstone is evaluated by the row manager, on the server only.
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            handleRedstoneUpdate(serverLevel, position, state);
        }
    }

    public void handleRedstoneUpdate(ServerLevel level, BlockPos position, BlockState state) {
        SecurityDoor3RowManager.redstoneChanged(level, position);
    }

    public void triggerManual(ServerLevel level, BlockPos position, BlockState state, boolean open) {
        // Tags the request as manual so the row manager can tell it from a redstone request.
        SecurityDoor3RowManager.setOpen(level, position, open, SecurityDoor3RowManager.Input.MANUAL);
    }

    public void triggerRedstone(ServerLevel level, BlockPos position, BlockState state, boolean open) {
        SecurityDoor3RowManager.setOpen(level, position, open, SecurityDoor3RowManager.Input.REDSTONE);
    }

    public void triggerControllerToggle(ServerLevel level, BlockPos position, BlockState state) {
        SecurityDoor3RowManager.toggleController(level, position);
    }

    /**
     * Runs one full open or close of this cell. It sets the intermediate ANIMATION and starting
     * POSE, then schedules a task per tick for the rest of the sweep.
     */
    public void startRowTransition(ServerLevel level, BlockPos position, BlockState initialState, boolean open) {
        // Captured before setBlock so later tasks can spot a block entity that was replaced while
        // they waited.
        var expectedEntity = level.getBlockEntity(position);
        lockInteraction(level, position, INTERACTION_LOCK_TICKS);
        // Opening goes 1 then 2, closing goes 3 then 0.
        int intermediate = open ? 1 : 3;
        int stable = open ? 2 : 0;
        int duration = open ? OPEN_TRANSITION_TICKS : CLOSE_TRANSITION_TICKS;

        // Flag 3 notifies neighbours and sends the change to clients; closing restarts the sweep
        // from 60.
        level.setBlock(position, initialState
                .setValue(ANIMATION, intermediate)
                .setValue(POSE, open ? 0 : 60), 3);
        SecurityDoor3Manager.syncProxiesForState(level, position, false);

        // Read again after setBlock; the entity keeps the stable target and is told about the
        // intermediate animation.
        BlockEntity blockEntity = level.getBlockEntity(position);
        if (blockEntity instanceof SecurityDoor3BlockEntity door) {
            door.setPersistedStableAnimation(stable);
            door.onAnimationTriggered(intermediate);
        }

        // Example for closing: the task at delay 10 sets pose 70, and the last loop task at delay
        // 59 sets 119.
        for (int tick = 1; tick < duration; tick++) {
            int pose = open ? tick : 60 + tick;
            ScheduledTaskManager.schedule(level, tick, () -> {
                // Tasks for unloaded chunks do nothing and are not rescheduled.
                if (!level.hasChunkAt(position)) {
                    return;
                }
                var current = level.getBlockState(position);
                // Stops stale tasks: a different block, a new block entity or a changed ANIMATION
                // (such as after an abort) means this transition no longer owns the cell.
                if (current.getBlock() != this
                        || level.getBlockEntity(position) != expectedEntity
                        || current.getValue(ANIMATION) != intermediate) {
                    return;
                }
                // Only closing pushes entities, from the stored pose to the new one; if they
                // cannot be moved, the row manager aborts the close and this step is skipped.
                if (!open && !SecurityDoor3EntityMotion.moveEntities(
                        level,
                        position,
                        current.getValue(FACING),
                        getMountDirection(current),
                        current.getValue(POSE),
                        pose)) {
                    SecurityDoor3RowManager.abortClosing(level, position);
                    return;
                }
                // Keeps every other property of the state just read and changes only POSE.
                level.setBlock(position, current.setValue(POSE, pose), 3);
                SecurityDoor3Manager.syncProxiesForState(level, position, open);
            });
        }

        // Final step runs at delay duration, after every per-tick task.
        ScheduledTaskManager.schedule(level, duration, () -> {
            if (!level.hasChunkAt(position)) {
                return;
            }
            var current = level.getBlockState(position);
            if (current.getBlock() != this
                    || level.getBlockEntity(position) != expectedEntity
                    || current.getValue(ANIMATION) != intermediate) {
                return;
            }
            // Closing sweeps entities to 120, the end of the closing range, even though the stored
            // pose becomes 0.
            if (!open && !SecurityDoor3EntityMotion.moveEntities(
                    level,
                    position,
                    current.getValue(FACING),
                    getMountDirection(current),
                    current.getValue(POSE),
                    120)) {
                SecurityDoor3RowManager.abortClosing(level, position);
                return;
            }
            // Settles at the stable animation with POSE 60 when open or 0 when closed.
            level.setBlock(position, current
                    .setValue(ANIMATION, stable)
                    .setValue(POSE, open ? 60 : 0), 3);
            SecurityDoor3Manager.syncProxiesForState(level, position, open);
            BlockEntity finishedEntity = level.getBlockEntity(position);
            if (finishedEntity instanceof SecurityDoor3BlockEntity door) {
                door.setPersistedStableAnimation(stable);
                door.onAnimationTriggered(stable);
            }
            // Re-evaluates redstone once settled, so a signal that changed during the sweep takes
            // effect.
            SecurityDoor3RowManager.redstoneChanged(level, position);
        });
    }

    /**
     * Example: MOUNT UP with UPSIDE_DOWN true gives DOWN; any other mount is returned unchanged.
     */
    public static Direction getMountDirection(BlockState state) {
        Direction mount = state.getValue(MOUNT);
        return mount == Direction.UP && state.getValue(UPSIDE_DOWN)
                ? Direction.DOWN
                : mount;
    }

    /**
     * Proxies take the door's animation progress straight from POSE.
     */
    public static int getProxyAnimation(BlockState state) {
        return state.getValue(POSE);
    }

    private boolean isOpen(BlockState state) {
        return state.getValue(ANIMATION) == 2;
    }

    private boolean isClosed(BlockState state) {
        return state.getValue(ANIMATION) == 0;
    }

    private boolean isRedstoneControlled(Level level, BlockPos position) {
        BlockEntity blockEntity = level.getBlockEntity(position);
        return blockEntity instanceof SecurityDoor3BlockEntity door && door.isRedstoneControlled();
    }

    private boolean isInteractionLocked(Level level, BlockPos position) {
        BlockEntity blockEntity = level.getBlockEntity(position);
        return blockEntity instanceof SecurityDoor3BlockEntity door && door.isInteractionLocked();
    }

    /**
     * Does nothing when no SecurityDoor3BlockEntity is present.
     */
    private void lockInteraction(Level level, BlockPos position, int ticks) {
        BlockEntity blockEntity = level.getBlockEntity(position);
        if (blockEntity instanceof SecurityDoor3BlockEntity door) {
            door.lockInteractionForTicks(ticks);
        }
    }

    private void setRedstoneControlled(Level level, BlockPos position, boolean redstoneControlled) {
        BlockEntity blockEntity = level.getBlockEntity(position);
        if (blockEntity instanceof SecurityDoor3BlockEntity door) {
            door.setRedstoneControlled(redstoneControlled);
        }
    }

    private boolean wasLastPowered(Level level, BlockPos position) {
        BlockEntity blockEntity = level.getBlockEntity(position);
        return blockEntity instanceof SecurityDoor3BlockEntity door && door.wasLastPowered();
    }

    private void setLastPowered(Level level, BlockPos position, boolean powered) {
        BlockEntity blockEntity = level.getBlockEntity(position);
        if (blockEntity instanceof SecurityDoor3BlockEntity door) {
            door.setLastPowered(powered);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos position, BlockState replacement, boolean moving) {
        // Proxies are removed only when the block itself changes, not on the state-only changes
        // written each animation tick.
        if (!state.is(replacement.getBlock())) {
            SecurityDoor3Manager.removeProxies(level, position, state.getValue(FACING), getMountDirection(state));
        }
        super.onRemove(state, level, position, replacement, moving);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos position, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, position, state, placer, stack);
        // Proxies are placed first, then the door joins its row on the server; last, the block
        // entity is told the initial animation.
        SecurityDoor3Manager.placeProxyBlocks(level, position, state.getValue(FACING));
        if (level instanceof ServerLevel serverLevel) {
            SecurityDoor3RowManager.joinPlaced(serverLevel, position);
        }

        BlockEntity blockEntity = level.getBlockEntity(position);
        if (blockEntity instanceof SecurityDoor3BlockEntity door) {
            door.onAnimationTriggered(state.getValue(ANIMATION));
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos position, BlockState state, Player player) {
        // Whole-door breaking runs on the server only, before the normal removal.
        if (!level.isClientSide()) {
            SecurityDoor3Manager.breakWholeDoor(level, position, player);
        }
        return super.playerWillDestroy(level, position, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos position, Explosion explosion) {
        if (!level.isClientSide()) {
            SecurityDoor3Manager.explodeWholeDoor(level, position);
        }
        super.wasExploded(level, position, explosion);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ANIMATION, POSE, UPSIDE_DOWN, MOUNT);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation turns only horizontal directions, so a floor or ceiling mount stays the same.
        return state
                .setValue(FACING, rotation.rotate(state.getValue(FACING)))
                .setValue(MOUNT, rotation.rotate(state.getValue(MOUNT)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring leaves vertical mounts unchanged in the same way.
        return state
                .setValue(FACING, mirror.mirror(state.getValue(FACING)))
                .setValue(MOUNT, mirror.mirror(state.getValue(MOUNT)));
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons cannot push or break the controller.
        return PushReaction.BLOCK;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Other block entity types get no ticker.
        if (type != ModBlockEntities.SECURITY_DOOR3.get()) {
            return null;
        }
        if (level.isClientSide()) {
            return (world, position, blockState, entity) ->
                    SecurityDoor3BlockEntity.clientTick(world, position, blockState, (SecurityDoor3BlockEntity) entity);
        }
        return (world, position, blockState, entity) -> {
            if (world instanceof ServerLevel serverLevel) {
                // Obstruction warnings are checked on every server tick.
                SecurityDoor3ObstructionWarnings.tick(serverLevel, position, blockState);
                // Using game time modulo 20 puts every open door's check on the same tick.
                if (blockState.getValue(ANIMATION) == 2
                        && serverLevel.getGameTime() % 20L == 0L) {
                    // Re-check redstone once a second while the door is open.
                    SecurityDoor3RowManager.redstoneChanged(serverLevel, position);
                }
            }
        };
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return ModBlockEntities.SECURITY_DOOR3.get().create(position, state);
    }
}
