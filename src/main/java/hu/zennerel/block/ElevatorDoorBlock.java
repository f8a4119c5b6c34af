/*
 * Implements a multiblock elevator door whose cycle is the ANIMATION value: 0 closed, 1 opening, 2
 * open, 3 closing. Manual use and redstone edges both end in trigger. trigger locks interaction,
 * sets the transitional value, plays the sound, and schedules two follow-ups: a task that sets
 * OPEN_PROXY partway through opening, and a task that sets the settled value. Per-door flags live
 * in the block entity: last power, redstone control, interaction lock and passability. Small
 * helpers read them and treat a missing entity as false or a no-op. ElevatorDoorManager handles
 * placement validity, shapes, proxy blocks and whole-door breaking.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.ElevatorDoorBlockEntity;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModSounds;
import hu.zennerel.util.DoorAutoClose;
import hu.zennerel.util.ElevatorDoorManager;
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
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class ElevatorDoorBlock extends NonReplaceableDoorEntityBlock implements EntityBlock {
	public static final MapCodec<ElevatorDoorBlock> CODEC = simpleCodec(ElevatorDoorBlock::new);
	public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
	/**
	 * 0 closed, 1 opening, 2 open, 3 closing. Only 0 and 2 are settled values.
	 */
	public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);
	/**
	 * Equal to TRANSITION_DURATION_TICKS, so the lock lasts as long as the 45-tick transition.
	 */
	private static final int INTERACTION_LOCK_TICKS = 45;
	private static final int TRANSITION_DURATION_TICKS = 45;
	/**
	 * Fifteen ticks into an opening, OPEN_PROXY is set, which makes the door passable while
	 * ANIMATION is still 1.
	 */
	private static final int OPEN_PROXY_TICKS = 15;
	public static final BooleanProperty OPEN_PROXY = BooleanProperty.create("open_proxy");
	/**
	 * Handed to the block entity when opening starts, as its passability delay.
	 */
	private static final int PASSABLE_DELAY_TICKS = 10;

	public ElevatorDoorBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(
			defaultBlockState()
				.setValue(FACING, Direction.NORTH)
				.setValue(ANIMATION, 0)
				.setValue(OPEN_PROXY, false)
		);
	}

	@Override
	protected MapCodec<? extends NonReplaceableDoorEntityBlock> codec() {
		return CODEC;
	}

	@Override
	public RenderShape getRenderShape(BlockState state) {
		return RenderShape.ENTITYBLOCK_ANIMATED;
	}

	@Nullable
	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// The door faces back toward the placer. Returning null cancels placement when the manager
		// rejects the spot.
		Direction facing = context.getHorizontalDirection().getOpposite();
		BlockPos pos = context.getClickedPos();
		if (!ElevatorDoorManager.hasValidPlacement(context.getLevel(), pos, facing)) {
			return null;
		}
		return defaultBlockState().setValue(FACING, facing).setValue(ANIMATION, 0);
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return ElevatorDoorManager.getDoorShapeAt(level, pos);
	}

	@Override
	public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Entities pass through only while the door is passable. Any non-entity collision context
		// always gets the full door shape.
		return !isPassable(state) || !(context instanceof EntityCollisionContext)
			? ElevatorDoorManager.getDoorShapeAt(level, pos)
			: Shapes.empty();
	}

	@Override
	public boolean isPathfindable(BlockState state, PathComputationType type) {
		// Only the fully open value counts as pathfindable.
		return state.hasProperty(ANIMATION) && state.getValue(ANIMATION) == 2;
	}

	@Override
	public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
		return false;
	}

	@Override
	public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
		// Breaking takes 40 ticks with a pickaxe in the main hand and 100 ticks otherwise.
		return player.getMainHandItem().getItem() instanceof PickaxeItem
			? 1F / 40F
			: 1F / 100F;
	}

	@Override
	public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
			// Any value other than 2 requests opening, including 1 and 3, which triggerManual then
			// rejects.
			triggerManual(serverLevel, pos, state, !isOpen(state));
		}
		return InteractionResult.sidedSuccess(level.isClientSide());
	}

	@Override
	public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
		super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
		if (level.isClientSide() || !(level instanceof ServerLevel serverLevel)) return;

		handleRedstoneUpdate(serverLevel, pos, state);
	}

	public void handleRedstoneUpdate(ServerLevel level, BlockPos pos, BlockState state) {
		// Works on edges. Example: power rises while closed (0) and the door opens. Power falls
		// while open and the door closes only if redstone opened it. A door opened by hand, or a
		// rise while the door is not at 0, triggers nothing, though the new power level is still
		// recorded.
		boolean powered = ElevatorDoorManager.isAnyPartPowered(level, pos);
		boolean wasPowered = wasLastPowered(level, pos);
		if (powered != wasPowered) {
			setLastPowered(level, pos, powered);
		}

		if (powered && !wasPowered && isClosed(state)) {
			triggerRedstone(level, pos, state, true);
		} else if (!powered && wasPowered && isOpen(state) && isRedstoneControlled(level, pos)) {
			triggerRedstone(level, pos, state, false);
		}
	}

	public void triggerManual(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
		// Taking manual control stops a later falling edge from closing the door. The 100-tick
		// auto close is skipped when DoorAutoClose.enabled reports true, when redstone has taken
		// over, or when the door is no longer open. A request that trigger would reject changes
		// nothing.
		int animationState = state.getValue(ANIMATION);
		if (animationState == 1 || animationState == 3 || isInteractionLocked(level, pos)) return;
		setRedstoneControlled(level, pos, false);
		trigger(level, pos, state, open);
		if (open) {
			// The task re-reads the block state when it runs instead of using the captured state.
			ScheduledTaskManager.schedule(level, 100, () -> {
				if (DoorAutoClose.enabled(level, pos)) return;

				BlockState currentState = level.getBlockState(pos);
				if (currentState.getBlock() == this && isOpen(currentState) && !isRedstoneControlled(level, pos)) {
					trigger(level, pos, currentState, false);
				}
			});
		}
	}

	public void triggerRedstone(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
		// Opening by redstone marks the door as redstone-owned so the later falling edge may close
		// it; closing clears that mark. Both flags are written before trigger decides whether to
		// act.
		setLastPowered(level, pos, open);
		setRedstoneControlled(level, pos, open);
		trigger(level, pos, state, open);
	}

	private void trigger(ServerLevel level, BlockPos pos, BlockState state, boolean open) {
		int animationState = state.getValue(ANIMATION);
		if (animationState == 1 || animationState == 3) return;
		if (isInteractionLocked(level, pos)) return;

		// The lock is taken before any state change. OPEN_PROXY is reset so every transition
		// starts solid.
		lockInteraction(level, pos, INTERACTION_LOCK_TICKS);
		setPassableDuringTransition(level, pos, open);
		// Example: opening sets 1 now and 2 after 45 ticks; closing sets 3 now and 0 after 45
		// ticks.
		int transitionState = open ? 1 : 3;
		int settledState = open ? 2 : 0;
		level.setBlock(pos, state
				.setValue(ANIMATION, transitionState)
				.setValue(OPEN_PROXY, false),
			Block.UPDATE_ALL
		);
		// Proxy blocks are refreshed after every ANIMATION or OPEN_PROXY write so they follow the
		// controller's state.
		MultiblockProxyHelper.refreshControllerProxies(level, pos);
		level.playSound(null, pos, ModSounds.ELEVATOR_DOOR.get(), SoundSource.BLOCKS, 1F, 1F);
		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (blockEntity instanceof ElevatorDoorBlockEntity animated) {
			// The block entity gets the settled value at the start, before the transition ends,
			// and then starts the transitional animation.
			animated.setPersistedStableAnimation(settledState);
			animated.onAnimationTriggered(transitionState);
		}

		if (open) {
			// The block entity instance is captured, so the delayed task acts only if the chunk is
			// loaded and that same entity is still at pos. A door rebuilt at pos is left alone.
			BlockEntity expectedEntity = level.getBlockEntity(pos);
			ScheduledTaskManager.schedule(level, OPEN_PROXY_TICKS, () -> {
				if (!level.hasChunkAt(pos) || level.getBlockEntity(pos) != expectedEntity) return;

				BlockState current = level.getBlockState(pos);
				// This also requires the door to still be opening.
				if (current.getBlock() != this || current.getValue(ANIMATION) != 1) return;

				if (expectedEntity instanceof ElevatorDoorBlockEntity expectedAnimated) {
					expectedAnimated.setPassableImmediate(true);
				}
				level.setBlock(pos, current.setValue(OPEN_PROXY, true), Block.UPDATE_ALL);
				MultiblockProxyHelper.refreshControllerProxies(level, pos);
			});
		}

		// Settling happens only if the block still shows this transition's value. Otherwise the
		// task does nothing.
		ScheduledTaskManager.schedule(level, TRANSITION_DURATION_TICKS, () -> {
			BlockState currentState = level.getBlockState(pos);
			if (currentState.getBlock() == this && currentState.getValue(ANIMATION) == transitionState) {
				level.setBlock(pos, currentState.setValue(ANIMATION, settledState), Block.UPDATE_ALL);
				MultiblockProxyHelper.refreshControllerProxies(level, pos);
				BlockEntity currentEntity = level.getBlockEntity(pos);
				if (currentEntity instanceof ElevatorDoorBlockEntity currentAnimated) {
					currentAnimated.setPersistedStableAnimation(settledState);
					currentAnimated.onAnimationTriggered(settledState);
					// Passability ends equal to the target: open leaves the door passable, closed
					// leaves it solid.
					currentAnimated.setPassableImmediate(open);
				}
			}
		});
	}

	private boolean isOpen(BlockState state) {
		return state.getValue(ANIMATION) == 2;
	}

	private boolean isPassable(BlockState state) {
		int animation = state.getValue(ANIMATION);
		// Example: ANIMATION 1 with OPEN_PROXY true is passable, 2 is passable, and 0 or 3 is not.
		return (animation == 1 && state.getValue(OPEN_PROXY)) || animation == 2;
	}

	private boolean isClosed(BlockState state) {
		return state.getValue(ANIMATION) == 0;
	}

	/**
	 * This helper and the ones below return false or do nothing when no door entity is present.
	 */
	private boolean isRedstoneControlled(Level level, BlockPos pos) {
		BlockEntity blockEntity = level.getBlockEntity(pos);
		return blockEntity instanceof ElevatorDoorBlockEntity animated && animated.isRedstoneControlled();
	}

	private boolean wasLastPowered(Level level, BlockPos pos) {
		BlockEntity blockEntity = level.getBlockEntity(pos);
		return blockEntity instanceof ElevatorDoorBlockEntity animated && animated.wasLastPowered();
	}

	private void setLastPowered(Level level, BlockPos pos, boolean powered) {
		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (blockEntity instanceof ElevatorDoorBlockEntity animated) {
			animated.setLastPowered(powered);
		}
	}

	private boolean isInteractionLocked(Level level, BlockPos pos) {
		BlockEntity blockEntity = level.getBlockEntity(pos);
		return blockEntity instanceof ElevatorDoorBlockEntity animated && animated.isInteractionLocked();
	}

	private void lockInteraction(Level level, BlockPos pos, int ticks) {
		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (blockEntity instanceof ElevatorDoorBlockEntity animated) {
			animated.lockInteractionForTicks(ticks);
		}
	}

	private void setRedstoneControlled(Level level, BlockPos pos, boolean redstoneControlled) {
		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (blockEntity instanceof ElevatorDoorBlockEntity animated) {
			animated.setRedstoneControlled(redstoneControlled);
		}
	}

	/**
	 * Opening makes the door passable only after a delay, while closing makes it solid at once.
	 */
	private void setPassableDuringTransition(Level level, BlockPos pos, boolean opening) {
		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (!(blockEntity instanceof ElevatorDoorBlockEntity animated)) return;

		if (opening) {
			animated.setPassableDelayTicks(PASSABLE_DELAY_TICKS);
		} else {
			animated.setPassableImmediate(false);
		}
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		// Placement is checked again here. The server destroys an invalid door with drops, and the
		// client just returns.
		if (!ElevatorDoorManager.hasValidPlacement(level, pos, state.getValue(FACING))) {
			if (!level.isClientSide()) {
				level.destroyBlock(pos, true);
			}
			return;
		}

		// Proxy blocks are placed first, and then the block entity is synced to the placed state.
		ElevatorDoorManager.placeProxyBlocks(level, pos, state.getValue(FACING));
		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (blockEntity instanceof ElevatorDoorBlockEntity animated) {
			animated.setPersistedStableAnimation(state.getValue(ANIMATION));
			animated.onAnimationTriggered(state.getValue(ANIMATION));
			animated.setPassableImmediate(isPassable(state));
		}
	}

	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		if (!level.isClientSide()) {
			// The whole multiblock is broken on the server before super runs.
			ElevatorDoorManager.breakWholeDoor(level, pos, player);
		}
		return super.playerWillDestroy(level, pos, state, player);
	}

	@Override
	public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
		if (!level.isClientSide()) {
			// On the server every part is removed, not just this block.
			ElevatorDoorManager.explodeWholeDoor(level, pos);
		}
		super.wasExploded(level, pos, explosion);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, ANIMATION, OPEN_PROXY);
	}

	@Override
	public BlockState rotate(BlockState state, Rotation rotation) {
		// Rotation and mirroring return the state unchanged, so FACING is never altered this way.
		return state;
	}

	@Override
	public BlockState mirror(BlockState state, Mirror mirror) {
		return state;
	}

	@Override
	public PushReaction getPistonPushReaction(BlockState state) {
		// BLOCK makes pistons unable to push the door.
		return PushReaction.BLOCK;
	}

	@Nullable
	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return ModBlockEntities.ELEVATOR_DOOR.get().create(pos, state);
	}
}
