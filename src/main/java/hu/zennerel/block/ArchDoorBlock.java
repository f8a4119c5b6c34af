/*
 * Controller block of a multi-block arch door whose surrounding proxy blocks are placed, synced
 * and removed through ArchDoorManager. ANIMATION runs 0 to 1 to 2 when opening and 2 to 3 to 0
 * when closing. PROXIES_OPEN decides which shape the proxies use while the door is moving. Player
 * use, redstone edges and controller toggles all reach the private trigger method. That method
 * sets the transition state and schedules two delayed tasks that flip the proxies and then settle
 * the animation. Per-door flags (interaction lock, redstone control, last powered level) live on
 * the ArchDoorBlockEntity and are reached through small helpers.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.ArchDoorBlockEntity;
import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.util.ArchDoorGeometry;
import hu.zennerel.util.ArchDoorManager;
import hu.zennerel.util.ArchObstructionWarnings;
import hu.zennerel.util.DoorControllerLinks;
import hu.zennerel.util.ScheduledTaskManager;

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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class ArchDoorBlock extends NonReplaceableDoorEntityBlock implements EntityBlock {
    /**
     * Built from the properties constructor and returned by codec().
     */
    public static final MapCodec<ArchDoorBlock> CODEC = simpleCodec(ArchDoorBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    // 0 = closed, 1 = opening, 2 = open, 3 = closing
    public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);
    /**
     * Whether the proxies currently take the open shape. Stable states keep it equal to ANIMATION
     * 2; during a transition the scheduled proxy task flips it.
     */
    public static final BooleanProperty PROXIES_OPEN = BooleanProperty.create("proxies_open");

    /**
     * Equal to OPEN_TRANSITION_TICKS, so while opening the proxies keep their closed shape for the
     * whole 25-tick transition.
     */
    private static final int OPEN_PROXY_DELAY_TICKS = 25;
    /**
     * While closing, the proxies drop to the closed shape after a single tick.
     */
    private static final int CLOSE_PROXY_DELAY_TICKS = 1;
    /**
     * Shorter than both 25-tick transitions; during a transition, trigger already refuses because
     * ANIMATION is 1 or 3.
     */
    private static final int INTERACTION_LOCK_TICKS = 20;
    private static final int OPEN_TRANSITION_TICKS = 25;
    private static final int CLOSE_TRANSITION_TICKS = 25;

    public ArchDoorBlock(BlockBehaviour.Properties properties) {
        // The shape is dynamic because the collision shape changes with ANIMATION and
        // PROXIES_OPEN.
        super(properties.dynamicShape());
        this.registerDefaultState(this.defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(ANIMATION, 0)
                .setValue(PROXIES_OPEN, false));
    }

    @Override
    protected MapCodec<? extends NonReplaceableDoorEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Rendered by an animated block entity renderer rather than a static block model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The door faces the placing player, the opposite of their horizontal look direction.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos pos = context.getClickedPos();
        // Returning null cancels placement when the manager reports no room for the whole arch.
        return ArchDoorManager.hasValidPlacement(context.getLevel(), pos, facing)
                ? this.defaultBlockState().setValue(FACING, facing).setValue(ANIMATION, 0)
                : null;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return ArchDoorManager.getControllerSelectionShape(state);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(FACING);
        int proxyAnimation = getProxyAnimation(state);
        // The shape map is keyed by offsets relative to the controller; BlockPos.ZERO is the
        // controller's own cell, and no collision is used if it has no entry.
        return ArchDoorGeometry.shapes(facing, proxyAnimation).getOrDefault(BlockPos.ZERO, Shapes.empty());
    }

    @Override
    public boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mobs path through only when the proxy animation is 2, that is, when the door is open or
        // moving with its proxies already open.
        return getProxyAnimation(state) == 2;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Progress per tick: 0.025 with any pickaxe, so about 40 ticks to break; otherwise 0.01,
        // so about 100 ticks.
        return player.getMainHandItem().getItem() instanceof PickaxeItem ? 0.025F : 0.01F;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A debug tool in either hand passes, so the tool's own use logic handles the click.
        if (ProxyDebugToolItem.isDebugTool(player.getMainHandItem()) || ProxyDebugToolItem.isDebugTool(player.getOffhandItem())) {
            return InteractionResult.PASS;
        } else if (player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        } else {
            // Only the server forwards the use to the manager. The client still reports success so
            // the hand swing plays.
            if (level instanceof ServerLevel server) {
                ArchDoorManager.forwardUse(server, pos);
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            handleRedstoneUpdate(serverLevel, pos, state);
        }
    }

    /**
     * Edge detection against the stored last-powered flag. A rising edge opens a closed door or
     * closes an open one; a falling edge closes an open door. Example: the door is closed, powered
     * is true and wasPowered is false, so the door opens. When power later drops while the door is
     * open, it closes. A moving door ignores edges, but the flag is still updated.
     */
    public void handleRedstoneUpdate(ServerLevel level, BlockPos pos, BlockState state) {
        // While a controller link blocks outside redstone, signal changes are ignored and the
        // last-powered flag is not updated.
        if (DoorControllerLinks.shouldBlockExternalRedstone(level, pos)) return;

        boolean powered = ArchDoorManager.isAnyPartPowered(level, pos);
        boolean wasPowered = wasLastPowered(level, pos);
        // The new level is stored before triggering, so further neighbor updates at the same power
        // level see no edge and do not retrigger.
        if (powered != wasPowered) setLastPowered(level, pos, powered);
        if (powered && !wasPowered) {
            if (isClosed(state)) triggerRedstone(level, pos, state, true);
            else if (isOpen(state)) triggerRedstone(level, pos, state, false);
        } else if (!powered && wasPowered && isOpen(state)) {
            triggerRedstone(level, pos, state, false);
        }
    }

    public void triggerManual(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        // Manual use clears the redstone-controlled flag, so the door is no longer marked as
        // redstone-held.
        setRedstoneControlled(level, pos, false);
        trigger(level, pos, state, open);
    }

    public void triggerRedstone(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        // The measured power is recorded as the last powered level, even if trigger then refuses
        // because the door is locked, moving or obstructed.
        setLastPowered(level, pos, ArchDoorManager.isAnyPartPowered(level, pos));
        // The flag follows the requested direction: true after a redstone open, false after a
        // redstone close.
        setRedstoneControlled(level, pos, open);
        trigger(level, pos, state, open);
    }

    public void triggerControllerToggle(ServerLevel level, BlockPos pos, BlockState state) {
        // Toggles go through the redstone path, so they also update last-powered and
        // redstone-controlled. A door that is moving does nothing.
        if (isClosed(state)) triggerRedstone(level, pos, state, true);
        else if (isOpen(state)) triggerRedstone(level, pos, state, false);
    }

    private void trigger(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
        int animationState = state.getValue(ANIMATION);
        // Requests are dropped while the door is mid-transition or its interaction lock is active.
        if (animationState == 1
                || animationState == 3
                || isInteractionLocked(level, pos)) return;
        // An obstructed door stays put and only emits a blocked-transition warning.
        if (!ArchDoorManager.canTransition(level, pos, state.getValue(FACING))) {
            ArchObstructionWarnings.blockedTransition(level, pos, state, open);
            return;
        }

        // The current entity is kept so the delayed tasks can tell whether the door was broken and
        // replaced in the meantime.
        BlockEntity expectedEntity = level.getBlockEntity(pos);
        lockInteraction(level, pos, INTERACTION_LOCK_TICKS);
        // Example for open: transition 1, settled 2, duration 25 ticks. For close: 3, 0 and 25
        // ticks.
        int transitionState = open ? 1 : 3;
        int settledState = open ? 2 : 0;
        int duration = open ? OPEN_TRANSITION_TICKS : CLOSE_TRANSITION_TICKS;

        // PROXIES_OPEN is set to the state being left: false when opening and true when closing.
        // Flag 3 notifies neighbors and sends the change to clients.
        level.setBlock(pos, state
                .setValue(ANIMATION, transitionState)
                .setValue(PROXIES_OPEN, !open), 3);
        ArchDoorManager.syncProxiesForState(level, pos, false);

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof ArchDoorBlockEntity animated) {
            // The destination state is persisted before the animation starts, so the block entity
            // already records where the door will end up.
            animated.setPersistedStableAnimation(settledState);
            animated.onAnimationTriggered(transitionState);
        }

        // Proxy flip task. It applies only if the chunk is loaded, the same block and entity are
        // still there, and ANIMATION still shows this transition; otherwise it does nothing.
        ScheduledTaskManager.schedule(level, open ? OPEN_PROXY_DELAY_TICKS : CLOSE_PROXY_DELAY_TICKS, () -> {
            if (!level.hasChunkAt(pos)) return;
            BlockState currentState = level.getBlockState(pos);
            if (currentState.getBlock() == this
                    && level.getBlockEntity(pos) == expectedEntity
                    && currentState.getValue(ANIMATION) == transitionState) {
                level.setBlock(pos, currentState.setValue(PROXIES_OPEN, open), 3);
                ArchDoorManager.syncProxiesForState(level, pos, open);
            }
        });

        // Settle task, with the same guards as the proxy task. It writes the stable ANIMATION and
        // the matching PROXIES_OPEN, resyncs the proxies and notifies the entity of the settled
        // state.
        ScheduledTaskManager.schedule(level, duration, () -> {
            if (!level.hasChunkAt(pos)) return;
            BlockState currentState = level.getBlockState(pos);
            if (currentState.getBlock() == this
                    && level.getBlockEntity(pos) == expectedEntity
                    && currentState.getValue(ANIMATION) == transitionState) {
                level.setBlock(pos, currentState.setValue(ANIMATION, settledState).setValue(PROXIES_OPEN, open), 3);
                ArchDoorManager.syncProxiesForState(level, pos, open);
                BlockEntity currentEntity = level.getBlockEntity(pos);
                if (currentEntity instanceof ArchDoorBlockEntity currentAnimated) {
                    currentAnimated.setPersistedStableAnimation(settledState);
                    currentAnimated.onAnimationTriggered(settledState);
                }
            }
        });
    }

    // Stable states map to themselves; while moving, the proxies' open flag decides.
    public static int getProxyAnimation(BlockState state) {
        int animation = state.getValue(ANIMATION);
        // Example: ANIMATION 1 with PROXIES_OPEN false returns 0, while ANIMATION 3 with
        // PROXIES_OPEN true returns 2.
        if (animation != 0 && animation != 2) {
            return state.getValue(PROXIES_OPEN) ? 2 : 0;
        }
        return animation;
    }

    private boolean isOpen(BlockState state) {
        return state.getValue(ANIMATION) == 2;
    }

    private boolean isClosed(BlockState state) {
        return state.getValue(ANIMATION) == 0;
    }

    /**
     * Like the other flag helpers below, this yields false when the block entity is missing or of
     * another type; the setters then do nothing.
     */
    private boolean isRedstoneControlled(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof ArchDoorBlockEntity animated && animated.isRedstoneControlled();
    }

    private boolean isInteractionLocked(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof ArchDoorBlockEntity animated && animated.isInteractionLocked();
    }

    private void lockInteraction(Level level, BlockPos pos, int ticks) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof ArchDoorBlockEntity animated) animated.lockInteractionForTicks(ticks);
    }

    private void setRedstoneControlled(Level level, BlockPos pos, boolean redstoneControlled) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof ArchDoorBlockEntity animated) animated.setRedstoneControlled(redstoneControlled);
    }

    private boolean wasLastPowered(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof ArchDoorBlockEntity animated && animated.wasLastPowered();
    }

    private void setLastPowered(Level level, BlockPos pos, boolean powered) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof ArchDoorBlockEntity animated) animated.setLastPowered(powered);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Proxies are removed only when the block itself changes, not on the state-only updates
        // that animation makes.
        if (!state.is(newState.getBlock())) {
            ArchDoorManager.removeProxies(level, pos, state.getValue(FACING));
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The proxies are placed after placement, then the entity is told the starting animation
        // state.
        ArchDoorManager.placeProxyBlocks(level, pos, state.getValue(FACING));
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof ArchDoorBlockEntity animated) animated.onAnimationTriggered(state.getValue(ANIMATION));
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // On the server, breaking this block breaks the whole door through the manager.
            ArchDoorManager.breakWholeDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide()) {
            // On the server, an explosion takes out the whole door through the manager.
            ArchDoorManager.explodeWholeDoor(level, pos);
        }
        super.wasExploded(level, pos, explosion);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(new Property<?>[]{FACING, ANIMATION, PROXIES_OPEN});
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as the rotation the mirror maps the current facing to.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons can neither push nor pull the controller.
        return PushReaction.BLOCK;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client or for other block entity types; null means the entity does not
        // tick there.
        if (level.isClientSide() || type != ModBlockEntities.ARCH_DOOR.get()) return null;
        return (world, pos, currentState, entity) -> {
            // Each server tick checks obstructions and emits warnings.
            if (world instanceof ServerLevel server) ArchObstructionWarnings.tick(server, pos, currentState);
        };
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return ModBlockEntities.ARCH_DOOR.get().create(pos, state);
    }
}
