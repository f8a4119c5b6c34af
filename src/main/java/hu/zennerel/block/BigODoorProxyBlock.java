package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.MultiblockProxyBlockEntity;
import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.util.BigODoorManager;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Proxy block used for the non-controller parts of the BigO door.
 *
 * <p>Shapes, redstone forwarding and breaking are delegated to
 * {@link BigODoorManager}.
 */
public class BigODoorProxyBlock extends FramedDoorProxyBlock {
	/** Codec for this block type. */
	public static final MapCodec<BigODoorProxyBlock> BIGO_CODEC = simpleCodec(BigODoorProxyBlock::new);

	@Override
	protected MapCodec<? extends NonReplaceableDoorEntityBlock> codec() {
		return BIGO_CODEC;
	}

	/**
	 * Creates a proxy block with dynamic shape handling enabled.
	 *
	 * @param properties block properties inherited from the base block
	 */
	public BigODoorProxyBlock(final Properties properties) {
		super(properties.dynamicShape());
	}

	/**
	 * Selection shape of the door at this position.
	 */
	@Override
	public VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
		return BigODoorManager.getDoorShapeAt(level, pos);
	}

	/**
	 * Collision shape taken from the proxy's block entity profile, or from the
	 * door's collision shape at this position as a fallback.
	 */
	@Override
	public VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
		if(level.getBlockState(pos) == null) {
			return isPhysicsPassable(state) ? Shapes.empty() : Shapes.block();
		}
		// Proxies tagged "bigo" take their collision from the door manager, which reads their
		// profile.
		if(level.getBlockEntity(pos) instanceof final MultiblockProxyBlockEntity known && known.isType("bigo")) {
			return BigODoorManager.getProxyCollisionShape(level, pos, known);
		}

		// Other proxy block entities use their own profile for the controller's current open
		// state. They collide only when that profile is enabled and not passable; otherwise they
		// are empty. Without a proxy block entity, the door's own collision at this cell applies.
		final VoxelShape fallback = BigODoorManager.getDoorCollisionShapeAt(level, pos);
		if(level.getBlockEntity(pos) instanceof final MultiblockProxyBlockEntity proxy) {
			final boolean open = proxy.isControllerOpen();
			if(proxy.isProfileEnabled(open) && !proxy.isProfilePassable(open)) {
				return proxy.getProfileShape(open, fallback);
			}
			return Shapes.empty();
		}
		return fallback;
	}

	/**
	 * Direct interaction is not handled by proxy blocks and always passes.
	 */
	@Override
	public InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos, final Player player, final BlockHitResult hit) {
		if(!ProxyDebugToolItem.isDebugTool(player.getMainHandItem()) && !ProxyDebugToolItem.isDebugTool(player.getOffhandItem())) {
			return InteractionResult.PASS;
		}
		return InteractionResult.PASS;
	}

	/**
	 * Forwards redstone updates from any part toward the controller.
	 */
	@Override
	public void neighborChanged(final BlockState state, final Level level, final BlockPos pos, final Block neighbor, final BlockPos from, final boolean moving) {
		// Every neighbour change on the server is forwarded, so powering any part of the footprint
		// reaches the controller.
		if(level instanceof final ServerLevel server) {
			BigODoorManager.forwardRedstone(server, pos);
		}
	}

	/**
	 * Pathfinding follows the proxy's navigation-passable state.
	 */
	@Override
	public boolean isPathfindable(final BlockState state, final PathComputationType type) {
		return state.getValue(NAVIGATION_PASSABLE);
	}

	/**
	 * Middle-clicking a proxy yields the door's clone stack.
	 */
	@Override
	public ItemStack getCloneItemStack(final LevelReader level, final BlockPos pos, final BlockState state) {
		// Every part yields the same clone stack, whatever the position or state.
		return BigODoorManager.getCloneStack();
	}

	/**
	 * Breaking any proxy leads to the same whole-door destruction behaviour.
	 */
	@Override
	public BlockState playerWillDestroy(final Level level, final BlockPos pos, final BlockState state, final Player player) {
		BigODoorManager.breakWholeDoor(level, pos, player);
		return super.playerWillDestroy(level, pos, state, player);
	}

	@Override
	public void wasExploded(final Level level, final BlockPos pos, final Explosion explosion) {
		BigODoorManager.explodeWholeDoor(level, pos);
	}
}
