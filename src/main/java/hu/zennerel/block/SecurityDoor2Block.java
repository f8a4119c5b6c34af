/*
 * Controls a multiblock door from its controller block. The block state holds the facing, a
 * four-step animation value and a flag for whether the proxy blocks currently act open. Clicks,
 * redstone edges and controller toggles all end in trigger. It checks locks and obstructions,
 * moves the state into a transition, and schedules two delayed tasks: the first flips the proxies
 * and the second settles the animation. Per-door memory, such as the last power level, the
 * redstone-controlled flag and the interaction lock, lives on the block entity and is reached
 * through small helpers. Placement, removal, breaking and explosions go through
 * SecurityDoor2Manager, which handles the door's proxy blocks.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.SecurityDoor2BlockEntity;
import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.util.DoorControllerLinks;
import hu.zennerel.util.ScheduledTaskManager;
import hu.zennerel.util.SecurityDoor2Geometry;
import hu.zennerel.util.SecurityDoor2Manager;
import hu.zennerel.util.SecurityDoor2ObstructionWarnings;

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

public class SecurityDoor2Block extends NonReplaceableDoorEntityBlock implements EntityBlock {
	public static final MapCodec<SecurityDoor2Block> CODEC = simpleCodec(SecurityDoor2Block::new);
	public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
	/**
	 * Only 0 and 2 are resting values; 1 and 3 last until the settle task scheduled in trigger
	 * replaces them.
	 */
	public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);
	/**
	 * Matters only while ANIMATION is 1 or 3, where it tells getProxyAnimation whether the proxies
	 * already collide as open or still as closed.
	 */
	public static final BooleanProperty PROXIES_OPEN = BooleanProperty.create("proxies_open");
	/**
	 * Ticks from a trigger until the proxies switch; both delays are shorter than the 20-tick
	 * transitions, so the proxies flip mid-animation, before the door settles.
	 */
	private static final int OPEN_PROXY_DELAY_TICKS = 15;
	private static final int CLOSE_PROXY_DELAY_TICKS = 10;
	/**
	 * Passed to the block entity's interaction lock, which trigger checks alongside the animation
	 * value.
	 */
	private static final int INTERACTION_LOCK_TICKS = 20;
	private static final int OPEN_TRANSITION_TICKS = 20;
	private static final int CLOSE_TRANSITION_TICKS = 20;

	public SecurityDoor2Block(BlockBehaviour.Properties properties) {
		// dynamicShape stops the shapes from being cached per state, since the outline and
		// collision here are computed from ANIMATION and PROXIES_OPEN on each query.
		super(properties.dynamicShape());
		this.registerDefaultState(this.defaultBlockState().setValue(FACING, Direction.NORTH).setValue(ANIMATION, 0).setValue(PROXIES_OPEN, false));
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
		// The door faces back toward the placing player, and returning null when the manager
		// rejects the spot cancels the placement.
		Direction facing = context.getHorizontalDirection().getOpposite();
		BlockPos pos = context.getClickedPos();
		return SecurityDoor2Manager.hasValidPlacement(context.getLevel(), pos, facing)
				? this.defaultBlockState().setValue(FACING, facing).setValue(ANIMATION, 0)
				: null;
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return SecurityDoor2Manager.getControllerSelectionShape(state);
	}

	@Override
	public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// The geometry map is keyed by offset from the controller; BlockPos.ZERO is the
		// controller's own cell, and a missing entry gives no collision there.
		return SecurityDoor2Geometry.shapes(state.getValue(FACING), getProxyAnimation(state)).getOrDefault(BlockPos.ZERO, Shapes.empty());
	}

	@Override
	public boolean isPathfindable(BlockState state, PathComputationType type) {
		// Mobs path through only while the proxies act open, so a door that is mid-opening stays
		// unwalkable until the proxy delay has passed.
		return getProxyAnimation(state) == 2;
	}

	@Override
	public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
		return false;
	}

	@Override
	public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
		// The value is the fraction broken per tick, so breaking takes 40 ticks with a pickaxe and
		// 100 ticks with anything else.
		return player.getMainHandItem().getItem() instanceof PickaxeItem ? 1.0F / 40.0F : 1.0F / 100.0F;
	}

	@Override
	public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// Clicks with a debug tool in either hand, or while sneaking, pass on so other handlers
		// can act instead of the door toggling.
		if (ProxyDebugToolItem.isDebugTool(player.getMainHandItem()) || ProxyDebugToolItem.isDebugTool(player.getOffhandItem())) {
			return InteractionResult.PASS;
		}

		if (player.isShiftKeyDown()) {
			return InteractionResult.PASS;
		}

		// Only the server forwards the click; sidedSuccess still reports success on the client and
		// consumes it on the server.
		if (level instanceof ServerLevel server) {
			SecurityDoor2Manager.forwardUse(server, pos);
		}

		return InteractionResult.sidedSuccess(level.isClientSide());
	}

	@Override
	public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
		super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
		if (level.isClientSide() || !(level instanceof ServerLevel serverLevel)) {
			return;
		}

		handleRedstoneUpdate(serverLevel, pos, state);
	}

	/**
	 * Acts only on edges of the combined power of all door parts, compared with the value
	 * remembered on the block entity. A rising edge toggles whichever resting state the door is
	 * in, and a falling edge only closes an open door. Example: power on while closed opens the
	 * door, and power off closes it. Power on while open closes the door, and the later power off
	 * does nothing because the door is no longer open. A door in transition (1 or 3) matches none
	 * of the branches.
	 */
	public void handleRedstoneUpdate(ServerLevel level, BlockPos pos, BlockState state) {
		// When the link rules block outside redstone, even the remembered power stays unchanged.
		if (DoorControllerLinks.shouldBlockExternalRedstone(level, pos)) {
			return;
		}

		boolean powered = SecurityDoor2Manager.isAnyPartPowered(level, pos);
		boolean wasPowered = wasLastPowered(level, pos);
		// Storing the new level before any trigger keeps a repeated update at the same power from
		// counting as another edge.
		if (powered != wasPowered) {
			setLastPowered(level, pos, powered);
		}

		if (powered && !wasPowered) {
			if (isClosed(state)) {
				triggerRedstone(level, pos, state, true);
			} else if (isOpen(state)) {
				triggerRedstone(level, pos, state, false);
			}
		} else if (!powered && wasPowered && isOpen(state)) {
			triggerRedstone(level, pos, state, false);
		}
	}

	public void triggerManual(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
		// Clears the redstone-controlled flag on the block entity before moving the door.
		setRedstoneControlled(level, pos, false);
		trigger(level, pos, state, open);
	}

	/**
	 * Stores the current power as the last powered level and the requested direction as redstone
	 * control before moving the door.
	 */
	public void triggerRedstone(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
		// Power is read afresh because triggerControllerToggle also reaches this method without
		// passing through handleRedstoneUpdate.
		setLastPowered(level, pos, SecurityDoor2Manager.isAnyPartPowered(level, pos));
		setRedstoneControlled(level, pos, open);
		trigger(level, pos, state, open);
	}

	/**
	 * Flips a resting door and ignores a moving one; unlike handleRedstoneUpdate it disregards the
	 * current power, though triggerRedstone still records it.
	 */
	public void triggerControllerToggle(ServerLevel level, BlockPos pos, BlockState state) {
		if (isClosed(state)) {
			triggerRedstone(level, pos, state, true);
		} else if (isOpen(state)) {
			triggerRedstone(level, pos, state, false);
		}
	}

	// Animation states: 0 closed, 1 opening, 2 open, 3 closing.
	private void trigger(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
		int animationState = state.getValue(ANIMATION);
		// A door already in transition, or still locked, ignores the request, so overlapping
		// triggers cannot stack scheduled tasks.
		if (animationState == 1 || animationState == 3 || isInteractionLocked(level, pos)) {
			return;
		}

		// An obstructed door stays put and only reports the blocked move.
		if (!SecurityDoor2Manager.canTransition(level, pos, state.getValue(FACING))) {
			SecurityDoor2ObstructionWarnings.blockedTransition(level, pos, state, open);
			return;
		}

		// The block entity captured now lets the scheduled tasks tell whether the door was broken
		// and replaced at this position before they ran.
		BlockEntity expectedEntity = level.getBlockEntity(pos);
		lockInteraction(level, pos, INTERACTION_LOCK_TICKS);
		int transitionState = open ? 1 : 3;
		int settledState = open ? 2 : 0;
		int duration = open ? OPEN_TRANSITION_TICKS : CLOSE_TRANSITION_TICKS;
		// PROXIES_OPEN keeps the old state during the transition, so an opening door starts with
		// closed proxies and a closing door starts with open ones.
		level.setBlock(pos, state.setValue(ANIMATION, transitionState).setValue(PROXIES_OPEN, !open), Block.UPDATE_ALL);
		SecurityDoor2Manager.syncProxiesForState(level, pos, false);

		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (blockEntity instanceof SecurityDoor2BlockEntity animated) {
			// The block entity receives the target resting value before the transition animation
			// starts.
			animated.setPersistedStableAnimation(settledState);
			animated.onAnimationTriggered(transitionState);
		}

		// First task, 15 ticks after an open or 10 after a close: switches the proxies while the
		// animation is still running. Example: opening at tick t flips the proxies at t+15 and
		// settles at t+20.
		ScheduledTaskManager.schedule(level, open ? OPEN_PROXY_DELAY_TICKS : CLOSE_PROXY_DELAY_TICKS, () -> {
			if (!level.hasChunkAt(pos)) {
				return;
			}

			BlockState currentState = level.getBlockState(pos);
			// Gives up if the chunk is unloaded, the block or block entity instance changed, or
			// the animation left this transition, so a stale task never touches a newer door.
			if (currentState.getBlock() != this || level.getBlockEntity(pos) != expectedEntity || currentState.getValue(ANIMATION) != transitionState) {
				return;
			}

			level.setBlock(pos, currentState.setValue(PROXIES_OPEN, open), Block.UPDATE_ALL);
			SecurityDoor2Manager.syncProxiesForState(level, pos, open);
		});

		// Second task ends the transition at the resting value and sets PROXIES_OPEN again, so the
		// final state holds even if the first task returned early.
		ScheduledTaskManager.schedule(level, duration, () -> {
			if (!level.hasChunkAt(pos)) {
				return;
			}

			BlockState currentState = level.getBlockState(pos);
			if (currentState.getBlock() != this || level.getBlockEntity(pos) != expectedEntity || currentState.getValue(ANIMATION) != transitionState) {
				return;
			}

			level.setBlock(pos, currentState.setValue(ANIMATION, settledState).setValue(PROXIES_OPEN, open), Block.UPDATE_ALL);
			SecurityDoor2Manager.syncProxiesForState(level, pos, open);

			BlockEntity currentEntity = level.getBlockEntity(pos);
			if (currentEntity instanceof SecurityDoor2BlockEntity currentAnimated) {
				currentAnimated.setPersistedStableAnimation(settledState);
				currentAnimated.onAnimationTriggered(settledState);
			}
		});
	}

	/**
	 * Collapses the four animation values to the two the proxies use: resting values pass through,
	 * and during a transition PROXIES_OPEN picks 2 or 0. Example: ANIMATION 3 with PROXIES_OPEN
	 * true gives 2 until the close delay clears the flag, then 0.
	 */
	public static int getProxyAnimation(BlockState state) {
		int animation = state.getValue(ANIMATION);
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
	 * These block-entity accessors read false and ignore writes when the entity is missing or of
	 * another type.
	 */
	private boolean isRedstoneControlled(Level level, BlockPos pos) {
		BlockEntity blockEntity = level.getBlockEntity(pos);
		return blockEntity instanceof SecurityDoor2BlockEntity animated && animated.isRedstoneControlled();
	}

	private boolean isInteractionLocked(Level level, BlockPos pos) {
		BlockEntity blockEntity = level.getBlockEntity(pos);
		return blockEntity instanceof SecurityDoor2BlockEntity animated && animated.isInteractionLocked();
	}

	private void lockInteraction(Level level, BlockPos pos, int ticks) {
		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (blockEntity instanceof SecurityDoor2BlockEntity animated) {
			animated.lockInteractionForTicks(ticks);
		}
	}

	private void setRedstoneControlled(Level level, BlockPos pos, boolean redstoneControlled) {
		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (blockEntity instanceof SecurityDoor2BlockEntity animated) {
			animated.setRedstoneControlled(redstoneControlled);
		}
	}

	private boolean wasLastPowered(Level level, BlockPos pos) {
		BlockEntity blockEntity = level.getBlockEntity(pos);
		return blockEntity instanceof SecurityDoor2BlockEntity animated && animated.wasLastPowered();
	}

	private void setLastPowered(Level level, BlockPos pos, boolean powered) {
		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (blockEntity instanceof SecurityDoor2BlockEntity animated) {
			animated.setLastPowered(powered);
		}
	}

	@Override
	public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
		// Proxies are removed only when the block itself changes; the animation updates that
		// trigger makes through setBlock also call onRemove and must keep them.
		if (!state.is(newState.getBlock())) {
			SecurityDoor2Manager.removeProxies(level, pos, state.getValue(FACING));
		}

		super.onRemove(state, level, pos, newState, moving);
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		// Proxies are placed after the controller exists, and the block entity is then given the
		// placed animation value.
		SecurityDoor2Manager.placeProxyBlocks(level, pos, state.getValue(FACING));

		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (blockEntity instanceof SecurityDoor2BlockEntity animated) {
			animated.onAnimationTriggered(state.getValue(ANIMATION));
		}
	}

	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		// On the server the manager breaks the whole multiblock, not just this cell.
		if (!level.isClientSide()) {
			SecurityDoor2Manager.breakWholeDoor(level, pos, player);
		}

		return super.playerWillDestroy(level, pos, state, player);
	}

	@Override
	public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
		if (!level.isClientSide()) {
			// An explosion hitting the controller is likewise spread to the whole door on the
			// server.
			SecurityDoor2Manager.explodeWholeDoor(level, pos);
		}

		super.wasExploded(level, pos, explosion);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, ANIMATION, PROXIES_OPEN);
	}

	@Override
	public BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	public BlockState mirror(BlockState state, Mirror mirror) {
		// A mirror is applied as the rotation it implies for the current facing.
		return state.rotate(mirror.getRotation(state.getValue(FACING)));
	}

	@Override
	public PushReaction getPistonPushReaction(BlockState state) {
		// Pistons cannot push the controller.
		return PushReaction.BLOCK;
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// Only the server ticks, and only for this door's block entity type, running the
		// obstruction-warning check each tick; the client gets no ticker.
		if (!level.isClientSide() && type == ModBlockEntities.SECURITY_DOOR2.get()) {
			return (world, pos, currentState, entity) -> {
				if (world instanceof ServerLevel server) {
					SecurityDoor2ObstructionWarnings.tick(server, pos, currentState);
				}
			};
		}

		return null;
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return ModBlockEntities.SECURITY_DOOR2.get().create(pos, state);
	}
}
