/*
 * A proxy cell that fills the door's other positions. It takes its outline from IrisDoorManager,
 * and its collision from that geometry filtered through the proxy entity's open or closed profile.
 * Use, redstone, pick-block, breaking and explosions are all handed to the controller or to the
 * whole door.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.MultiblockProxyBlockEntity;
import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.util.IrisDoorManager;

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

public class IrisDoorProxyBlock extends FramedDoorProxyBlock {
	public static final MapCodec<IrisDoorProxyBlock> IRIS_CODEC = simpleCodec(IrisDoorProxyBlock::new);

	@Override
	protected MapCodec<? extends NonReplaceableDoorEntityBlock> codec() {
		return IRIS_CODEC;
	}

	public IrisDoorProxyBlock(BlockBehaviour.Properties properties) {
		super(properties.dynamicShape());
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return IrisDoorManager.getDoorShapeAt(level, pos);
	}

	@Override
	public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// With no state to read, the shape depends only on the proxy's passable flag: empty or a
		// full block.
		if (level.getBlockState(pos) == null)
			return isPhysicsPassable(state) ? Shapes.empty() : Shapes.block();
		VoxelShape fallback = IrisDoorManager.getDoorCollisionShapeAt(level, pos);
		// If the door geometry gives this cell no shape, no profile can add one.
		if (fallback.isEmpty())
			return Shapes.empty();
		if (level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy) {
			BlockState main = level.getBlockState(proxy.getControllerPos());
			// Open follows the controller's getProxyAnimation, so a proxy changes profile at the
			// delayed PROXIES_OPEN switch, not when the animation starts.
			boolean open = main != null && main.getBlock() instanceof IrisDoorBlock && IrisDoorBlock.getProxyAnimation(main) == 2;
			// Only an enabled, non-passable profile collides, using its own shape based on the
			// geometry; a disabled or passable profile makes the cell empty.
			if (proxy.isProfileEnabled(open) && !proxy.isProfilePassable(open))
				return proxy.getProfileShape(open, fallback);
			return Shapes.empty();
		}
		// Without a proxy entity the door geometry is used unchanged.
		return fallback;
	}

	@Override
	public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// Debug tools and sneaking fall through to normal item use.
		if (ProxyDebugToolItem.isDebugTool(player.getMainHandItem()) || ProxyDebugToolItem.isDebugTool(player.getOffhandItem())
				|| player.isShiftKeyDown())
			return InteractionResult.PASS;
		// Clicks on a proxy are forwarded to the door's controller.
		if (level instanceof ServerLevel serverLevel)
			IrisDoorManager.forwardUse(serverLevel, pos);
		return InteractionResult.sidedSuccess(level.isClientSide());
	}

	@Override
	public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean movedByPiston) {
		// Redstone reaching a proxy is forwarded to the door's controller.
		if (level instanceof ServerLevel serverLevel)
			IrisDoorManager.forwardRedstone(serverLevel, pos);
	}

	@Override
	public boolean isPathfindable(BlockState state, PathComputationType type) {
		// Pathfinding reads the NAVIGATION_PASSABLE state property and not the collision shape.
		return state.getValue(FramedDoorProxyBlock.NAVIGATION_PASSABLE);
	}

	@Override
	public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
		// Pick-block yields the door's clone stack rather than the proxy.
		return IrisDoorManager.getCloneStack();
	}

	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		// Breaking any proxy breaks the whole door.
		IrisDoorManager.breakWholeDoor(level, pos, player);
		return super.playerWillDestroy(level, pos, state, player);
	}

	@Override
	public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
		// The explosion is handed to the whole door and super.wasExploded is not called.
		IrisDoorManager.explodeWholeDoor(level, pos);
	}
}
