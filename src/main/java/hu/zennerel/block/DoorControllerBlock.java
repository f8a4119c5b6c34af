/*
 * Implements a redstone controller block that keeps one linked door position in its block entity
 * and fires that door on a rising redstone edge. On placement the server reads the position from
 * the placed stack and checks it in a fixed order: dimension, door support, range, then
 * registration with DoorControllerLinks. Only a position that passes all four is stored; any
 * failure clears the link. Using the block reports or highlights the link, removal unregisters it,
 * and the dropped item carries it back out.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.DoorControllerBlockEntity;
import hu.zennerel.item.DoorControllerItem;
import hu.zennerel.util.DoorControllerLinkHandler;
import hu.zennerel.util.DoorControllerLinks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class DoorControllerBlock extends BaseEntityBlock implements EntityBlock {
	public static final MapCodec<DoorControllerBlock> CODEC = simpleCodec(DoorControllerBlock::new);

	public DoorControllerBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	@Override
	public RenderShape getRenderShape(BlockState state) {
		return RenderShape.MODEL;
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		// Linking runs on the server only, and only when the block entity at pos is a controller.
		if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof DoorControllerBlockEntity controller)) {
			return;
		}

		BlockPos linkedDoor = DoorControllerItem.getLinkedDoor(stack);
		if (linkedDoor == null) {
			return;
		}

		// The dimension check comes first so that a position recorded in another level is never
		// probed as a door in this one.
		if (!DoorControllerItem.isLinkedDimension(stack, level)) {
			controller.clearLinkedDoor();
			if (placer instanceof Player player) {
				player.displayClientMessage(Component.literal("Door link belongs to another dimension or is outdated. Select the door again."), true);
			}
			return;
		}

		// An unsupported door clears the link without a message, unlike the other failures.
		if (!DoorControllerLinkHandler.isSupportedDoor(level, linkedDoor)) {
			controller.clearLinkedDoor();
			return;
		}

		if (!DoorControllerLinkHandler.isInRange(pos, linkedDoor)) {
			controller.clearLinkedDoor();
			if (placer instanceof Player player) {
				player.displayClientMessage(Component.literal("The linked door is too far away. Max range: 50 blocks."), true);
			}
			return;
		}

		// A refused registration is reported as the door already having four controllers. The link
		// is cleared so the block entity does not keep a link the registry refused.
		if (!DoorControllerLinks.tryRegister((ServerLevel) level, linkedDoor, pos)) {
			controller.clearLinkedDoor();
			if (placer instanceof Player player) {
				player.displayClientMessage(Component.literal("This door is already linked to 4 controllers."), true);
			}
			return;
		}

		// The position is stored only after registration succeeded, so a stored link always has a
		// matching registry entry from this path.
		controller.setLinkedDoorPos(linkedDoor);
	}

	@Override
	public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		if (!(level.getBlockEntity(pos) instanceof DoorControllerBlockEntity controller)) {
			return InteractionResult.PASS;
		}

		BlockPos linkedDoor = controller.getLinkedDoorPos();
		// The client only shows the highlight, with 100 as its duration argument, and returns
		// SUCCESS. Messages and cleanup happen on the server.
		if (level.isClientSide()) {
			if (linkedDoor != null) {
				DoorControllerItem.showLinkedDoorHighlight(level, linkedDoor, 100);
			}
			return InteractionResult.SUCCESS;
		}

		if (linkedDoor == null) {
			player.displayClientMessage(Component.literal("No linked door."), true);
			return InteractionResult.SUCCESS;
		}

		// A missing door is unregistered and then cleared, which keeps the registry and the block
		// entity in step.
		if (!DoorControllerLinkHandler.isSupportedDoor(level, linkedDoor)) {
			DoorControllerLinks.unregister((ServerLevel) level, linkedDoor, pos);
			controller.clearLinkedDoor();
			player.displayClientMessage(Component.literal("Linked door not found. Link cleared."), true);
			return InteractionResult.SUCCESS;
		}

		// Out of range only reports and keeps the link, unlike the missing-door case.
		if (!DoorControllerLinkHandler.isInRange(pos, linkedDoor)) {
			player.displayClientMessage(Component.literal("The linked door is too far away. Max range: 50 blocks."), true);
			return InteractionResult.SUCCESS;
		}

		player.displayClientMessage(
			Component.literal("Linked door: X " + linkedDoor.getX() + " Y " + linkedDoor.getY() + " Z " + linkedDoor.getZ()),
			true
		);
		return InteractionResult.SUCCESS;
	}

	@Override
	public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
		super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
		if (level.isClientSide() || !(level instanceof ServerLevel serverLevel) || !(level.getBlockEntity(pos) instanceof DoorControllerBlockEntity controller)) {
			return;
		}

		// The last power state is kept in the block entity for edge detection. Several updates
		// with a steady signal change nothing, and only a false-to-true change reaches the door.
		boolean powered = level.hasNeighborSignal(pos);
		boolean wasPowered = controller.wasPowered();
		if (powered == wasPowered) {
			return;
		}

		controller.setWasPowered(powered);
		if (!powered) {
			return;
		}

		BlockPos linkedDoor = controller.getLinkedDoorPos();
		if (linkedDoor == null) {
			return;
		}

		if (!DoorControllerLinkHandler.isInRange(pos, linkedDoor)) {
			return;
		}

		// A false result from the signal call is treated as a dead link: it is unregistered and
		// cleared.
		if (!DoorControllerLinks.runAsControllerSignal(serverLevel, linkedDoor)) {
			DoorControllerLinks.unregister(serverLevel, linkedDoor, pos);
			controller.clearLinkedDoor();
		}
	}

	@Override
	public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
		// Cleanup runs only when the block is replaced by a different block, not on a state change
		// of this block. It happens before super, which removes the block entity.
		if (!state.is(newState.getBlock()) && !level.isClientSide() && level instanceof ServerLevel serverLevel) {
			if (level.getBlockEntity(pos) instanceof DoorControllerBlockEntity controller
				&& controller.getLinkedDoorPos() != null) {
				DoorControllerLinks.unregister(serverLevel, controller.getLinkedDoorPos(), pos);
			}
		}
		super.onRemove(state, level, pos, newState, moving);
	}

	@Override
	public boolean hasAnalogOutputSignal(BlockState state) {
		return true;
	}

	@Override
	public int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
		// A comparator reads 15 while a door is linked and 0 otherwise.
		return level.getBlockEntity(pos) instanceof DoorControllerBlockEntity controller
			&& controller.getLinkedDoorPos() != null
			? 15
			: 0;
	}

	@Override
	public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
		// The break progress per tick is fixed whatever tool is used, so breaking takes 12 ticks.
		return 1F / 12F;
	}

	@Override
	public List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
		ItemStack stack = new ItemStack(this);
		BlockEntity blockEntity = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
		if (blockEntity instanceof DoorControllerBlockEntity controller
			&& controller.getLinkedDoorPos() != null) {
			// The controller's level is written with the position, so the dimension check can test
			// the stack when it is placed again.
			DoorControllerItem.setLinkedDoor(stack, controller.getLinkedDoorPos(), controller.getLevel());
		}
		return List.of(stack);
	}

	@Nullable
	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new DoorControllerBlockEntity(pos, state);
	}
}
