/*
 * Stands in for the other cells of the security door. Each proxy takes its outline and collision
 * from SecurityDoor2Manager and from the open or closed profile stored on its block entity.
 * Clicks, redstone, breaking and explosions are forwarded to the manager so the controller acts
 * for the whole door. Whether a proxy counts as open is read from the controller's state through
 * getProxyAnimation.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.MultiblockProxyBlockEntity;
import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.util.SecurityDoor2Manager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SecurityDoor2ProxyBlock extends FramedDoorProxyBlock {
	public static final MapCodec<SecurityDoor2ProxyBlock> SECURITY_DOOR2_CODEC = simpleCodec(SecurityDoor2ProxyBlock::new);

	@Override
	protected MapCodec<? extends NonReplaceableDoorEntityBlock> codec() {
		return SECURITY_DOOR2_CODEC;
	}

	public SecurityDoor2ProxyBlock(BlockBehaviour.Properties properties) {
		// dynamicShape keeps shapes uncached, since they follow the controller's animation.
		super(properties.dynamicShape());
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return SecurityDoor2Manager.getDoorShapeAt(level, pos);
	}

	@Override
	public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// When the getter yields no state, the proxy's own passable flag picks an empty shape or a
		// full cube.
		if (level.getBlockState(pos) == null) {
			return isPhysicsPassable(state) ? Shapes.empty() : Shapes.block();
		}

		VoxelShape fallback = SecurityDoor2Manager.getDoorCollisionShapeAt(level, pos);
		// An empty door shape at this cell means nothing collides, whatever the profile says.
		if (fallback.isEmpty()) {
			return Shapes.empty();
		}

		if (level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy) {
			BlockState main = level.getBlockState(proxy.getControllerPos());
			// A missing controller, or a block of another type at the controller position, counts
			// as closed.
			boolean open = main != null && main.getBlock() instanceof SecurityDoor2Block
					&& SecurityDoor2Block.getProxyAnimation(main) == 2;
			// A disabled or passable profile for the current phase removes collision; otherwise
			// the profile supplies the shape, with the manager's shape as fallback.
			if (!proxy.isProfileEnabled(open) || proxy.isProfilePassable(open)) {
				return Shapes.empty();
			}

			return proxy.getProfileShape(open, fallback);
		}

		return fallback;
	}

	@Override
	public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		if (ProxyDebugToolItem.isDebugTool(player.getMainHandItem()) || ProxyDebugToolItem.isDebugTool(player.getOffhandItem())) {
			return InteractionResult.PASS;
		}

		if (player.isShiftKeyDown()) {
			return InteractionResult.PASS;
		}

		if (level instanceof ServerLevel server) {
			SecurityDoor2Manager.forwardUse(server, pos);
		}

		return InteractionResult.sidedSuccess(level.isClientSide());
	}

	@Override
	public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos from, boolean moving) {
		// Redstone goes to the manager rather than being handled here, and no parent handling
		// runs.
		if (level instanceof ServerLevel server) {
			SecurityDoor2Manager.forwardRedstone(server, pos);
		}
	}

	@Override
	public boolean isPathfindable(BlockState state, PathComputationType type) {
		// Pathfinding follows the NAVIGATION_PASSABLE value stored in this proxy's own state.
		return state.getValue(NAVIGATION_PASSABLE);
	}

	@Override
	public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
		// Pick-block yields the manager's stack, not a proxy item.
		return SecurityDoor2Manager.getCloneStack();
	}

	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		SecurityDoor2Manager.breakWholeDoor(level, pos, player);
		return super.playerWillDestroy(level, pos, state, player);
	}

	@Override
	public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
		// The manager handles the explosion for the whole door, and no parent handling runs.
		SecurityDoor2Manager.explodeWholeDoor(level, pos);
	}
}
