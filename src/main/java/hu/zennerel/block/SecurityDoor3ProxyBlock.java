/*
 * Fills the door's non-controller cells with proxy blocks, which pass use, redstone, breaking and
 * explosions on to SecurityDoor3Manager. Outline shapes come from the manager by position.
 * Collision starts from the manager's shape and can then be refined by a profile kept in the
 * cell's MultiblockProxyBlockEntity, chosen by whether the controller stands fully open.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.MultiblockProxyBlockEntity;
import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.util.SecurityDoor3Manager;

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
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SecurityDoor3ProxyBlock extends FramedDoorProxyBlock {

    public static final MapCodec<SecurityDoor3ProxyBlock> SECURITY_DOOR3_CODEC = simpleCodec(SecurityDoor3ProxyBlock::new);

    @Override
    protected MapCodec<? extends NonReplaceableDoorEntityBlock> codec() {
        return SECURITY_DOOR3_CODEC;
    }

    /**
     * Added to this block's state on top of the parent's properties, false by default.
     */
    public static final BooleanProperty RAIN_BLOCKING = BooleanProperty.create("rain_blocking");

    public SecurityDoor3ProxyBlock(BlockBehaviour.Properties properties) {
        // dynamicShape keeps shapes from being cached, since they follow the controller's pose.
        super(properties.dynamicShape());
        registerDefaultState(defaultBlockState().setValue(RAIN_BLOCKING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(RAIN_BLOCKING);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SecurityDoor3Manager.getDoorShapeAt(level, pos);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // With no state at the position, collision falls back to full or empty based on the
        // physics-passable flag.
        if (level.getBlockState(pos) == null) {
            return isPhysicsPassable(state) ? Shapes.empty() : Shapes.block();
        }

        VoxelShape fallbackShape = SecurityDoor3Manager.getDoorCollisionShapeAt(level, pos);
        // An empty shape from the manager always wins, whatever the profile says.
        if (fallbackShape.isEmpty()) {
            return Shapes.empty();
        }
        if (!(level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy)) {
            return fallbackShape;
        }

        BlockState controllerState = level.getBlockState(proxy.getControllerPos());
        // Open means the controller's POSE is exactly 60, so a door that is still moving uses the
        // closed profile.
        boolean open = controllerState != null
                && controllerState.getBlock() instanceof SecurityDoor3Block
                && SecurityDoor3Block.getProxyAnimation(controllerState) == 60;
        // A disabled or passable profile for the current open state removes collision entirely.
        if (!proxy.isProfileEnabled(open) || proxy.isProfilePassable(open)) {
            return Shapes.empty();
        }
        return proxy.getProfileShape(open, fallbackShape);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player, BlockHitResult hit) {
        // Same rules as the controller: debug tools and sneaking pass; only the server forwards
        // the click.
        if (ProxyDebugToolItem.isDebugTool(player.getMainHandItem())
                || ProxyDebugToolItem.isDebugTool(player.getOffhandItem())) {
            return InteractionResult.PASS;
        }
        if (player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        if (level instanceof ServerLevel serverLevel) {
            SecurityDoor3Manager.forwardUse(serverLevel, position);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos position, Block changedBlock, BlockPos changedPosition, boolean moving) {
        // Forwards redstone on the server without calling the parent's neighbor handling.
        if (level instanceof ServerLevel serverLevel) {
            SecurityDoor3Manager.forwardRedstone(serverLevel, position);
        }
    }

    @Override
    public boolean isPathfindable(BlockState state, PathComputationType type) {
        // Uses the parent's NAVIGATION_PASSABLE state rather than the controller's pose.
        return state.getValue(NAVIGATION_PASSABLE);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos position, BlockState state) {
        // Pick-block on any cell gives the manager's door item.
        return SecurityDoor3Manager.getCloneStack();
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos position, BlockState state, Player player) {
        // Whole-door breaking runs on both sides here, before the parent's handling.
        SecurityDoor3Manager.breakWholeDoor(level, position, player);
        return super.playerWillDestroy(level, position, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos position, Explosion explosion) {
        // The manager handles the whole-door explosion on both sides, without the parent's
        // explosion handler.
        SecurityDoor3Manager.explodeWholeDoor(level, position);
    }
}
