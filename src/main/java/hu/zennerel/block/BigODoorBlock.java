package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.BigODoorBlockEntity;
import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.util.BigODoorGeometry;
import hu.zennerel.util.BigODoorManager;
import hu.zennerel.util.BigOObstructionWarnings;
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

/**
 * Main controller block for the {@code BIGO} door.
 *
 * <p>This block owns the live animation state machine, redstone behavior,
 * scheduled proxy activation timing, and breaking rules for the whole door.
 */
public class BigODoorBlock extends NonReplaceableDoorEntityBlock implements EntityBlock {
	/** Codec for this block type. */
	public static final MapCodec<BigODoorBlock> CODEC = simpleCodec(BigODoorBlock::new);
	/** Horizontal facing property shared by all BigO door blocks. */
	public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
	/** Animation state:
	 * {@code 0=closed, 1=opening, 2=open, 3=closing}. */
	public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);
	/** Indicates whether the proxy block layer is currently open and passable. */
	public static final BooleanProperty PROXIES_OPEN = BooleanProperty.create("proxies_open");
	/** Delay after an opening trigger before proxies switch to open-mode collision. */
	private static final int OPEN_PROXY_DELAY_TICKS = 120;
	/** Delay after a closing trigger before proxies switch to closed-mode collision. */
	private static final int CLOSE_PROXY_DELAY_TICKS = 80;
	/** Interaction lock applied when a transition starts. */
	private static final int INTERACTION_LOCK_TICKS = 20;
	/** Full BigO opening-transition duration in ticks. */
	private static final int OPEN_TRANSITION_TICKS = 231;
	/** Full BigO closing-transition duration in ticks. */
	private static final int CLOSE_TRANSITION_TICKS = 200;

	/**
	 * Creates the controller block with dynamic shapes and default state.
	 *
	 * @param properties block properties
	 */
	public BigODoorBlock(Properties properties) {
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
	public RenderShape getRenderShape(final BlockState state) {
		return RenderShape.ENTITYBLOCK_ANIMATED;
	}

	/**
	 * Faces the door toward the placer and only allows placement when the
	 * shared BigO placement check passes.
	 *
	 * @param context placement context
	 * @return placement state, or {@code null} when placement is invalid
	 */
	@Nullable
	@Override
	public BlockState getStateForPlacement(final BlockPlaceContext context) {
		final Direction facing = context.getHorizontalDirection().getOpposite();
		final BlockPos pos = context.getClickedPos();
		return BigODoorManager.hasValidPlacement(context.getLevel(), pos, facing)
				? this.defaultBlockState().setValue(FACING, facing).setValue(ANIMATION, 0)
				: null;
	}

	/**
	 * Uses the controller selection shape provided by the door manager.
	 */
	@Override
	public VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
		return BigODoorManager.getControllerSelectionShape(state);
	}

	/**
	 * Uses the door geometry's origin-cell shape for the current proxy-visible animation.
	 */
	@Override
	public VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
		// Collision follows the proxy-visible state rather than ANIMATION, so the controller cell
		// keeps its old collision until PROXIES_OPEN flips mid-transition. BlockPos.ZERO is the
		// controller's own cell in the geometry map; if that map has no entry for it, the
		// collision is empty.
		return BigODoorGeometry.shapes(state.getValue(FACING), getProxyAnimation(state)).getOrDefault(BlockPos.ZERO, Shapes.empty());
	}

	/**
	 * Keeps the controller block pathfindable only while the proxy-visible
	 * animation state is open.
	 *
	 * @param state current controller-block state
	 * @param type pathfinding computation mode
	 * @return {@code true} only when the proxy-visible state is open
	 */
	@Override
	public boolean isPathfindable(final BlockState state, final PathComputationType type) {
		// This is true for a settled open door, and for a door in transition once PROXIES_OPEN is
		// true. A door that is opening stays unwalkable for its first 120 ticks.
		return getProxyAnimation(state) == 2;
	}

	@Override
	public boolean canEntityDestroy(final BlockState state, final BlockGetter level, final BlockPos pos, final Entity entity) {
		// Entities can never destroy the controller; only a player break or an explosion removes
		// the door.
		return false;
	}

	@Override
	public float getDestroyProgress(final BlockState state, final Player player, final BlockGetter level, final BlockPos pos) {
		// This is the fraction of the block broken per tick. A pickaxe needs 1 / 0.025 = 40 ticks,
		// and anything else needs 1 / 0.01 = 100 ticks.
		return player.getMainHandItem().getItem() instanceof PickaxeItem ? 0.025F : 0.01F;
	}

	/**
	 * Direct interaction is not handled by the controller block and always passes.
	 *
	 * @param state current controller-block state
	 * @param level current world
	 * @param pos position of the interacted block
	 * @param player interacting player
	 * @param hit hit result from the interaction ray trace
	 * @return interaction result for this interaction
	 */
	@Override
	public InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos, final Player player, final BlockHitResult hit) {
		if(!ProxyDebugToolItem.isDebugTool(player.getMainHandItem()) && !ProxyDebugToolItem.isDebugTool(player.getOffhandItem())) {
			return InteractionResult.PASS;
		}

		return InteractionResult.PASS;
	}

	/**
	 * Reacts to neighbor redstone changes and delegates power-state interpretation.
	 *
	 * @param state current controller-block state
	 * @param level current world
	 * @param pos position of the changed block
	 * @param neighborBlock neighbor block causing the update
	 * @param fromPos position of the neighbor block
	 * @param moving whether the notifying block is currently moving
	 */
	@Override
	public void neighborChanged(final BlockState state, final Level level, final BlockPos pos, final Block neighborBlock, final BlockPos fromPos, final boolean moving) {
		super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);

		// Redstone is evaluated only on the server, where the scheduled transition tasks run.
		if(!level.isClientSide() && level instanceof final ServerLevel serverLevel) {
			this.handleRedstoneUpdate(serverLevel, pos, state);
		}
	}

	/**
	 * Evaluates the effective power state of the whole BigO footprint and only
	 * triggers on an actual change from the last persisted redstone state.
	 *
	 * <p>The last power state is persisted so no extra state property is needed
	 * for edge detection.
	 *
	 * @param level server world
	 * @param pos controller position
	 * @param state current controller-block state
	 */
	public void handleRedstoneUpdate(final ServerLevel level, final BlockPos pos, final BlockState state) {
		// While a controller link blocks external redstone, this returns before the stored power
		// state is refreshed. The first update after that compares against the old value.
		if(DoorControllerLinks.shouldBlockExternalRedstone(level, pos)) {
			return;
		}
		final boolean powered = BigODoorManager.isAnyPartPowered(level, pos);
		final boolean wasPowered = this.wasLastPowered(level, pos);

		// The stored power state is written only on a change, so repeated updates at the same
		// power level do nothing.
		if(powered != wasPowered) {
			this.setLastPowered(level, pos, powered);
		}

		// A rising edge toggles the door: closed opens and open closes. A falling edge only closes
		// an open door. Edges that arrive mid-transition are ignored, but the stored power state
		// above has already moved on.
		if(powered && !wasPowered) {
			if(this.isClosed(state)) {
				this.triggerRedstone(level, pos, state, true);
			} else if(this.isOpen(state)) {
				this.triggerRedstone(level, pos, state, false);
			}
		} else if(!powered && wasPowered && this.isOpen(state)) {
			this.triggerRedstone(level, pos, state, false);
		}
	}

	public void triggerManual(final ServerLevel level, final BlockPos pos, final BlockState state, final boolean open) {
		// Manual triggers are not handled by this block.
	}

	/**
	 * Records the redstone power state and redstone-controlled marker, then
	 * starts the transition.
	 *
	 * @param level server world
	 * @param pos controller position
	 * @param state current controller-block state
	 * @param open desired transition direction
	 */
	public void triggerRedstone(final ServerLevel level, final BlockPos pos, final BlockState state, final boolean open) {
		// This stores the measured power, so later edge detection compares against the actual
		// redstone state.
		this.setLastPowered(level, pos, BigODoorManager.isAnyPartPowered(level, pos));
		this.setRedstoneControlled(level, pos, open);
		this.trigger(level, pos, state, open);
	}

	/**
	 * A toggle while the door is opening or closing does nothing.
	 */
	public void triggerControllerToggle(final ServerLevel level, final BlockPos pos, final BlockState state) {
		if(this.isClosed(state)) {
			this.triggerRedstone(level, pos, state, true);
		} else if(this.isOpen(state)) {
			this.triggerRedstone(level, pos, state, false);
		}
	}

	/**
	 * Starts one full BigO transition and schedules the three important stages:
	 * immediate state switch, delayed proxy switch, and final settle state.
	 *
	 * @param level server world
	 * @param pos controller position
	 * @param state current controller-block state
	 * @param open desired transition direction
	 */
	private void trigger(final ServerLevel level, final BlockPos pos, final BlockState state, final boolean open) {
		final int animationState = state.getValue(ANIMATION);
		// A transition is already running or the interaction lock is still active, so this trigger
		// is dropped without touching any state.
		if(animationState == 1 || animationState == 3 || this.isInteractionLocked(level, pos)) {
			return;
		}
		// Obstruction is checked before any state change. A blocked door only warns and stays in
		// its settled state.
		if(!BigODoorManager.canTransition(level, pos, state.getValue(FACING))) {
			BigOObstructionWarnings.blockedTransition(level, pos, state, open);
			return;
		}

		// This block entity is captured before the state change. The scheduled tasks compare
		// against it and abort if the door was broken and replaced in the meantime.
		final BlockEntity expectedEntity = level.getBlockEntity(pos);
		this.lockInteraction(level, pos, INTERACTION_LOCK_TICKS);

		final int transitionState = open ? 1 : 3;
		final int settledState = open ? 2 : 0;
		final int duration = open ? OPEN_TRANSITION_TICKS : CLOSE_TRANSITION_TICKS;

		// PROXIES_OPEN keeps the starting side: false while opening and true while closing.
		// Collision and pathing then stay as before until the delayed proxy task runs. Flag 3
		// updates neighbours and sends the change to clients.
		level.setBlock(pos, state.setValue(ANIMATION, transitionState).setValue(PROXIES_OPEN, !open), 3);
		BigODoorManager.syncProxiesForState(level, pos, false);
		final BlockEntity blockEntity = level.getBlockEntity(pos);
		if(blockEntity instanceof final BigODoorBlockEntity animated) {
			// The settled target is recorded now, before the transition finishes.
			animated.setPersistedStableAnimation(settledState);
			animated.onAnimationTriggered(transitionState);
		}

		// Proxies switch partway through: at 120 of 231 ticks when opening, and at 80 of 200 ticks
		// when closing. The task is skipped when the chunk is not loaded.
		ScheduledTaskManager.schedule(level, open ? OPEN_PROXY_DELAY_TICKS : CLOSE_PROXY_DELAY_TICKS, () -> {
			if(!level.hasChunkAt(pos)) {
				return;
			}

			final BlockState currentState = level.getBlockState(pos);
			// Each task aborts if the block or its block entity changed, or if the door already
			// left this transition.
			if(currentState.getBlock() != this || level.getBlockEntity(pos) != expectedEntity) {
				return;
			}
			if(currentState.getValue(ANIMATION) != transitionState) {
				return;
			}

			level.setBlock(pos, currentState.setValue(PROXIES_OPEN, open), 3);
			BigODoorManager.syncProxiesForState(level, pos, open);
		});

		ScheduledTaskManager.schedule(level, duration, () -> {
			final BlockState currentState = level.getBlockState(pos);
			if(currentState.getBlock() != this || level.getBlockEntity(pos) != expectedEntity) {
				return;
			}
			if(currentState.getValue(ANIMATION) != transitionState) {
				return;
			}

			// PROXIES_OPEN is set again here, so the final state is correct even if the delayed
			// proxy task was skipped.
			level.setBlock(pos, currentState.setValue(ANIMATION, settledState).setValue(PROXIES_OPEN, open), 3);
			BigODoorManager.syncProxiesForState(level, pos, open);
			final BlockEntity currentEntity = level.getBlockEntity(pos);
			if(currentEntity instanceof final BigODoorBlockEntity currentAnimated) {
				currentAnimated.setPersistedStableAnimation(settledState);
				currentAnimated.onAnimationTriggered(settledState);
			}
		});
	}

	/**
	 * Resolves which proxy animation a part should mirror based on current state.
	 *
	 * @param state current controller-block state
	 * @return combined proxy-visible animation state for a part
	 */
	public static int getProxyAnimation(final BlockState state) {
		final int animation = state.getValue(ANIMATION);
		// Settled states are returned unchanged. Mid-transition, PROXIES_OPEN decides the result:
		// for example, ANIMATION 1 with PROXIES_OPEN false gives 0, and with true gives 2.
		return animation == 0 || animation == 2 ? animation : state.getValue(PROXIES_OPEN) ? 2 : 0;
	}

	private boolean isOpen(final BlockState state) {
		return state.getValue(ANIMATION) == 2;
	}

	private boolean isClosed(final BlockState state) {
		return state.getValue(ANIMATION) == 0;
	}

	private boolean isRedstoneControlled(final Level level, final BlockPos pos) {
		final BlockEntity blockEntity = level.getBlockEntity(pos);
		return blockEntity instanceof final BigODoorBlockEntity animated && animated.isRedstoneControlled();
	}

	private boolean isInteractionLocked(final Level level, final BlockPos pos) {
		final BlockEntity blockEntity = level.getBlockEntity(pos);
		return blockEntity instanceof final BigODoorBlockEntity animated && animated.isInteractionLocked();
	}

	private void lockInteraction(final Level level, final BlockPos pos, final int ticks) {
		final BlockEntity blockEntity = level.getBlockEntity(pos);
		if(blockEntity instanceof final BigODoorBlockEntity animated) {
			animated.lockInteractionForTicks(ticks);
		}
	}

	private void setRedstoneControlled(final Level level, final BlockPos pos, final boolean redstoneControlled) {
		final BlockEntity blockEntity = level.getBlockEntity(pos);
		if(blockEntity instanceof final BigODoorBlockEntity animated) {
			animated.setRedstoneControlled(redstoneControlled);
		}
	}

	private boolean wasLastPowered(final Level level, final BlockPos pos) {
		final BlockEntity blockEntity = level.getBlockEntity(pos);
		return blockEntity instanceof final BigODoorBlockEntity animated && animated.wasLastPowered();
	}

	private void setLastPowered(final Level level, final BlockPos pos, final boolean powered) {
		final BlockEntity blockEntity = level.getBlockEntity(pos);
		if(blockEntity instanceof final BigODoorBlockEntity animated) {
			animated.setLastPowered(powered);
		}
	}

	/**
	 * Removes all proxy blocks when the controller block is replaced by a
	 * different block.
	 *
	 * @param state previous controller-block state
	 * @param level current world
	 * @param pos position being replaced
	 * @param newState replacement block state
	 * @param moving whether the block is moving via piston logic
	 */
	@Override
	public void onRemove(final BlockState state, final Level level, final BlockPos pos, final BlockState newState, final boolean moving) {
		// State-only changes, such as animation updates, keep the same block and must not remove
		// the proxies.
		if(!state.is(newState.getBlock())) {
			BigODoorManager.removeProxies(level, pos, state.getValue(FACING));
		}

		super.onRemove(state, level, pos, newState, moving);
	}

	/**
	 * Places all proxies once the controller is placed and notifies the block
	 * entity of the initial animation state.
	 *
	 * @param level world that receives the controller
	 * @param pos placement position
	 * @param state newly placed controller-block state
	 * @param placer entity that placed the block, or {@code null} for non-entity placers
	 * @param stack placed item stack
	 */
	@Override
	public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state, final @Nullable LivingEntity placer, final ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		// Proxies are placed only after the controller itself is in the world.
		BigODoorManager.placeProxyBlocks(level, pos, state.getValue(FACING));
		final BlockEntity blockEntity = level.getBlockEntity(pos);
		if(blockEntity instanceof final BigODoorBlockEntity animated) {
			animated.onAnimationTriggered(state.getValue(ANIMATION));
		}
	}

	/**
	 * Breaks the whole door as one unit on the server side.
	 *
	 * @param level current world
	 * @param pos broken position
	 * @param state block state being broken
	 * @param player breaking player
	 * @return updated block state returned by Minecraft's normal break flow
	 */
	@Override
	public BlockState playerWillDestroy(final Level level, final BlockPos pos, final BlockState state, final Player player) {
		// Whole-door destruction runs on the server only; the client just plays the normal break
		// flow.
		if(!level.isClientSide()) {
			BigODoorManager.breakWholeDoor(level, pos, player);
		}
		return super.playerWillDestroy(level, pos, state, player);
	}

	@Override
	public void wasExploded(final Level level, final BlockPos pos, final Explosion explosion) {
		if(!level.isClientSide()) {
			BigODoorManager.explodeWholeDoor(level, pos);
		}

		super.wasExploded(level, pos, explosion);
	}

	@Override
	protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, ANIMATION, PROXIES_OPEN);
	}

	@Override
	public BlockState rotate(final BlockState state, final Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	public BlockState mirror(final BlockState state, final Mirror mirror) {
		// Mirroring is expressed as a rotation of the facing, so only FACING changes.
		return state.rotate(mirror.getRotation(state.getValue(FACING)));
	}

	@Override
	public PushReaction getPistonPushReaction(final BlockState state) {
		// Pistons can neither push nor pull the controller.
		return PushReaction.BLOCK;
	}

	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level, final BlockState state, final BlockEntityType<T> type) {
		// The ticker exists only on the server, and only for the BIGO block entity type; it drives
		// obstruction warnings.
		if(level.isClientSide() || type != ModBlockEntities.BIGO.get()) {
			return null;
		}
		return (world, pos, currentState, entity) -> {
			if(world instanceof final ServerLevel server) {
				BigOObstructionWarnings.tick(server, pos, currentState);
			}
		};
	}

	@Nullable
	@Override
	public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		return ModBlockEntities.BIGO.get().create(pos, state);
	}
}
