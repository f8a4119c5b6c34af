/*
 * The controller cell of a multiblock iris door. It checks placement, has IrisDoorManager place
 * and remove the proxy blocks, and drives a four-value ANIMATION state: 0 closed, 1 opening, 2
 * open, 3 closing. Use, redstone edges and controller toggles all end in trigger, which starts a
 * transition, schedules a delayed switch of PROXIES_OPEN, and later settles the animation. The
 * last redstone power, the redstone-controlled flag and the interaction lock live in the
 * IrisDoorBlockEntity, reached through helpers that do nothing when that entity is absent.
 * Collision and pathfinding read getProxyAnimation rather than the raw ANIMATION value.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.IrisDoorBlockEntity;
import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.util.DoorControllerLinks;
import hu.zennerel.util.IrisDoorGeometry;
import hu.zennerel.util.IrisDoorManager;
import hu.zennerel.util.IrisObstructionWarnings;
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
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class IrisDoorBlock extends NonReplaceableDoorEntityBlock implements EntityBlock {
	public static final MapCodec<IrisDoorBlock> CODEC = simpleCodec(IrisDoorBlock::new);
	public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
	/**
	 * trigger only writes 1 or 3, and its second scheduled task turns that into 2 or 0.
	 */
	public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);
	/**
	 * Says whether the proxies use their open profile; during a transition it keeps the old value
	 * until the first scheduled task flips it.
	 */
	public static final BooleanProperty PROXIES_OPEN = BooleanProperty.create("proxies_open");

	/**
	 * Both opening values are 25, so the proxies stay closed for the whole opening, while closing
	 * switches them after one tick and the passage shuts almost at once.
	 */
	private static final int OPEN_PROXY_DELAY_TICKS = 25;
	private static final int CLOSE_PROXY_DELAY_TICKS = 1;
	/**
	 * The lock is shorter than either transition, so the final ticks of a transition are guarded
	 * only by trigger's ANIMATION check.
	 */
	private static final int INTERACTION_LOCK_TICKS = 20;
	private static final int OPEN_TRANSITION_TICKS = 25;
	private static final int CLOSE_TRANSITION_TICKS = 25;

	@Override
	protected MapCodec<? extends NonReplaceableDoorEntityBlock> codec() {
		return CODEC;
	}

	public IrisDoorBlock(BlockBehaviour.Properties properties) {
		// dynamicShape is needed because the shape changes with ANIMATION and PROXIES_OPEN.
		super(properties.dynamicShape());
		registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(ANIMATION, 0).setValue(PROXIES_OPEN, false));
	}

	@Override
	public RenderShape getRenderShape(BlockState state) {
		return RenderShape.ENTITYBLOCK_ANIMATED;
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// The door faces the placer. Returning null cancels the placement when the full door
		// footprint is not valid.
		Direction facing = context.getHorizontalDirection().getOpposite();
		BlockPos pos = context.getClickedPos();
		return IrisDoorManager.hasValidPlacement(context.getLevel(), pos, facing)
				? defaultBlockState().setValue(FACING, facing).setValue(ANIMATION, 0)
				: null;
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return IrisDoorManager.getControllerSelectionShape(state);
	}

	/**
	 * Using getProxyAnimation keeps the controller's own collision in step with its proxies
	 * mid-transition; no ZERO entry in the map means no collision.
	 */
	@Override
	public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// The controller's own cell within the door geometry.
		return IrisDoorGeometry.shapes(state.getValue(FACING), getProxyAnimation(state)).getOrDefault(BlockPos.ZERO, Shapes.empty());
	}

	@Override
	public boolean isPathfindable(BlockState state, PathComputationType type) {
		// True when settled open, and during the first tick of closing, while PROXIES_OPEN is
		// still true.
		return getProxyAnimation(state) == 2;
	}

	@Override
	public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
		return false;
	}

	@Override
	public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
		// A fixed per-tick progress that ignores block hardness: 0.025 with a pickaxe takes 40
		// ticks to reach 1, and anything else at 0.01 takes 100 ticks.
		return player.getMainHandItem().getItem() instanceof PickaxeItem ? 0.025f : 0.01f;
	}

	@Override
	public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// Debug tools and sneaking fall through to normal item use.
		if (ProxyDebugToolItem.isDebugTool(player.getMainHandItem()) || ProxyDebugToolItem.isDebugTool(player.getOffhandItem())
				|| player.isShiftKeyDown())
			return InteractionResult.PASS;
		// Only the server forwards the click; both sides report success, so the client does not
		// fall through to item use.
		if (level instanceof ServerLevel serverLevel)
			IrisDoorManager.forwardUse(serverLevel, pos);
		return InteractionResult.sidedSuccess(level.isClientSide());
	}

	@Override
	public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean movedByPiston) {
		super.neighborChanged(state, level, pos, neighborBlock, fromPos, movedByPiston);
		if (!level.isClientSide() && level instanceof ServerLevel serverLevel)
			handleRedstoneUpdate(serverLevel, pos, state);
	}

	/**
	 * A rising edge toggles the door: closed opens and open closes. A falling edge only closes an
	 * open door. Edges that arrive mid-transition update the stored power but trigger nothing.
	 * Example: a lever turns on a closed door, so wasPowered is false, powered is true and the
	 * door opens; turning the lever off then closes it.
	 */
	public void handleRedstoneUpdate(ServerLevel level, BlockPos pos, BlockState state) {
		if (DoorControllerLinks.shouldBlockExternalRedstone(level, pos))
			return;
		boolean powered = IrisDoorManager.isAnyPartPowered(level, pos);
		boolean wasPowered = wasLastPowered(level, pos);
		// The value is stored even when nothing triggers, so an edge missed during an animation is
		// not replayed later.
		if (powered != wasPowered)
			setLastPowered(level, pos, powered);
		if (powered && !wasPowered) {
			if (isClosed(state))
				triggerRedstone(level, pos, state, true);
			else if (isOpen(state))
				triggerRedstone(level, pos, state, false);
		} else if (!powered && wasPowered && isOpen(state)) {
			triggerRedstone(level, pos, state, false);
		}
	}

	/**
	 * A manual action clears the redstone-controlled flag, whatever the direction.
	 */
	public void triggerManual(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
		setRedstoneControlled(level, pos, false);
		trigger(level, pos, state, open);
	}

	public void triggerRedstone(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
		// Last-powered becomes the measured power, so later edges compare against the actual
		// redstone state.
		setLastPowered(level, pos, IrisDoorManager.isAnyPartPowered(level, pos));
		// The flag is true after a redstone open and false after a redstone close.
		setRedstoneControlled(level, pos, open);
		trigger(level, pos, state, open);
	}

	/**
	 * Goes through triggerRedstone, so the stored power is re-measured and the flag is set as if
	 * by an external signal; it does nothing mid-transition.
	 */
	public void triggerControllerToggle(ServerLevel level, BlockPos pos, BlockState state) {
		if (isClosed(state))
			triggerRedstone(level, pos, state, true);
		else if (isOpen(state))
			triggerRedstone(level, pos, state, false);
	}

	private void trigger(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
		int animationState = state.getValue(ANIMATION);
		// Refuses while transitioning (1 or 3) or while the entity's lock is active. An
		// obstruction only produces a warning.
		if (animationState == 1 || animationState == 3 || isInteractionLocked(level, pos))
			return;
		if (!IrisDoorManager.canTransition(level, pos, state.getValue(FACING))) {
			IrisObstructionWarnings.blockedTransition(level, pos, state, open);
			return;
		}
		// The entity is captured so the scheduled tasks can compare identities; if the door is
		// broken and rebuilt at the same position, stale tasks leave the new door alone.
		BlockEntity expectedEntity = level.getBlockEntity(pos);
		lockInteraction(level, pos, INTERACTION_LOCK_TICKS);
		// For opening: transition 1, settled 2, settle after 25 ticks. For closing: 3, 0, 25
		// ticks.
		int transitionState = open ? 1 : 3;
		int settledState = open ? 2 : 0;
		int transitionDuration = open ? OPEN_TRANSITION_TICKS : CLOSE_TRANSITION_TICKS;

		// Proxies keep the previous state until the delayed switch below.
		level.setBlock(pos, state.setValue(ANIMATION, transitionState).setValue(PROXIES_OPEN, !open), Block.UPDATE_ALL);
		IrisDoorManager.syncProxiesForState(level, pos, false);
		if (level.getBlockEntity(pos) instanceof IrisDoorBlockEntity animated) {
			// The settled target is stored on the entity before the transition ends.
			animated.setPersistedStableAnimation(settledState);
			animated.onAnimationTriggered(transitionState);
		}
		// First task: once the proxy delay passes, and if the chunk is loaded and the same block,
		// same entity and same transition are still present, PROXIES_OPEN is switched to the
		// target and the proxies are synced.
		ScheduledTaskManager.schedule(level, open ? OPEN_PROXY_DELAY_TICKS : CLOSE_PROXY_DELAY_TICKS, () -> {
			if (!level.hasChunkAt(pos))
				return;
			BlockState currentState = level.getBlockState(pos);
			if (currentState.getBlock() == this && level.getBlockEntity(pos) == expectedEntity
					&& currentState.getValue(ANIMATION) == transitionState) {
				level.setBlock(pos, currentState.setValue(PROXIES_OPEN, open), Block.UPDATE_ALL);
				IrisDoorManager.syncProxiesForState(level, pos, open);
			}
		});
		// Second task: under the same checks it settles ANIMATION, sets PROXIES_OPEN again in case
		// the first task was skipped, and tells the entity the new state.
		ScheduledTaskManager.schedule(level, transitionDuration, () -> {
			if (!level.hasChunkAt(pos))
				return;
			BlockState currentState = level.getBlockState(pos);
			if (currentState.getBlock() == this && level.getBlockEntity(pos) == expectedEntity
					&& currentState.getValue(ANIMATION) == transitionState) {
				level.setBlock(pos, currentState.setValue(ANIMATION, settledState).setValue(PROXIES_OPEN, open), Block.UPDATE_ALL);
				IrisDoorManager.syncProxiesForState(level, pos, open);
				if (level.getBlockEntity(pos) instanceof IrisDoorBlockEntity currentAnimated) {
					currentAnimated.setPersistedStableAnimation(settledState);
					currentAnimated.onAnimationTriggered(settledState);
				}
			}
		});
	}

	/**
	 * Collapses the four states to 0 or 2. Example: ANIMATION 1 with PROXIES_OPEN false gives 0,
	 * and gives 2 once the delayed task has run.
	 */
	public static int getProxyAnimation(BlockState state) {
		// While transitioning, the collision profile follows PROXIES_OPEN.
		int animation = state.getValue(ANIMATION);
		if (animation == 0 || animation == 2)
			return animation;
		return state.getValue(PROXIES_OPEN) ? 2 : 0;
	}

	private boolean isOpen(BlockState state) {
		return state.getValue(ANIMATION) == 2;
	}

	private boolean isClosed(BlockState state) {
		return state.getValue(ANIMATION) == 0;
	}

	private boolean isRedstoneControlled(Level level, BlockPos pos) {
		return level.getBlockEntity(pos) instanceof IrisDoorBlockEntity animated && animated.isRedstoneControlled();
	}

	private boolean isInteractionLocked(Level level, BlockPos pos) {
		return level.getBlockEntity(pos) instanceof IrisDoorBlockEntity animated && animated.isInteractionLocked();
	}

	private void lockInteraction(Level level, BlockPos pos, int ticks) {
		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (blockEntity instanceof IrisDoorBlockEntity animated)
			animated.lockInteractionForTicks(ticks);
	}

	private void setRedstoneControlled(Level level, BlockPos pos, boolean redstoneControlled) {
		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (blockEntity instanceof IrisDoorBlockEntity animated)
			animated.setRedstoneControlled(redstoneControlled);
	}

	private boolean wasLastPowered(Level level, BlockPos pos) {
		// Each iris stores its own last redstone state in its block entity.
		return level.getBlockEntity(pos) instanceof IrisDoorBlockEntity animated && animated.wasLastPowered();
	}

	private void setLastPowered(Level level, BlockPos pos, boolean powered) {
		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (blockEntity instanceof IrisDoorBlockEntity animated)
			animated.setLastPowered(powered);
	}

	/**
	 * Proxies are removed only when the block type changes, so the state updates made by trigger
	 * leave them in place.
	 */
	@Override
	public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
		if (!state.is(newState.getBlock()))
			IrisDoorManager.removeProxies(level, pos, state.getValue(FACING));
		super.onRemove(state, level, pos, newState, movedByPiston);
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		// Proxies are placed after the controller exists, and the entity is then told the starting
		// animation.
		IrisDoorManager.placeProxyBlocks(level, pos, state.getValue(FACING));
		if (level.getBlockEntity(pos) instanceof IrisDoorBlockEntity animated)
			animated.onAnimationTriggered(state.getValue(ANIMATION));
	}

	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		// Breaking the controller takes the whole door down on the server side.
		if (!level.isClientSide())
			IrisDoorManager.breakWholeDoor(level, pos, player);
		return super.playerWillDestroy(level, pos, state, player);
	}

	@Override
	public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
		if (!level.isClientSide())
			IrisDoorManager.explodeWholeDoor(level, pos);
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
		return state.rotate(mirror.getRotation(state.getValue(FACING)));
	}

	@Override
	public PushReaction getPistonPushReaction(BlockState state) {
		// Pistons cannot move the controller apart from its proxies.
		return PushReaction.BLOCK;
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// A ticker exists only on the server and only for the iris entity type; each tick it runs
		// the obstruction warnings.
		return !level.isClientSide() && type == ModBlockEntities.IRIS.get()
				? (currentLevel, pos, currentState, entity) -> {
					if (currentLevel instanceof ServerLevel serverLevel)
						IrisObstructionWarnings.tick(serverLevel, pos, currentState);
				}
				: null;
	}

	@Nullable @Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return ModBlockEntities.IRIS.get().create(pos, state);
	}
}
