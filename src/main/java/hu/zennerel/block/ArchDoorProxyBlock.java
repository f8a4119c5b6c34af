/*
 * Acts as one part of an arch door multiblock and hands almost every behaviour to ArchDoorManager:
 * outline and collision shapes, use, redstone, clone item, breaking and explosions. Collision is
 * also shaped by per-proxy profiles kept in the MultiblockProxyBlockEntity, chosen by whether the
 * controller door is open.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.MultiblockProxyBlockEntity;
import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.util.ArchDoorManager;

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

public class ArchDoorProxyBlock extends FramedDoorProxyBlock {
    /**
     * Built from the public constructor and returned by codec() below.
     */
    public static final MapCodec<ArchDoorProxyBlock> ARCH_DOOR_CODEC = simpleCodec(ArchDoorProxyBlock::new);

    @Override
    protected MapCodec<? extends NonReplaceableDoorEntityBlock> codec() {
        return ARCH_DOOR_CODEC;
    }

    public ArchDoorProxyBlock(BlockBehaviour.Properties properties) {
        // dynamicShape stops Minecraft caching the shape per state, so getShape and
        // getCollisionShape are asked again each time and can follow the door's current pose.
        super(properties.dynamicShape());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return ArchDoorManager.getDoorShapeAt(level, pos);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // If no state can be read here, the PHYSICS_PASSABLE check alone decides: no collision
        // when passable, otherwise a full cube.
        if (level.getBlockState(pos) == null) {
            return isPhysicsPassable(state) ? Shapes.empty() : Shapes.block();
        }

        VoxelShape fallback = ArchDoorManager.getDoorCollisionShapeAt(level, pos);
        // An empty manager shape means no collision at all, even if a proxy profile would add a
        // shape.
        if (fallback.isEmpty()) {
            return Shapes.empty();
        }

        if (level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy) {
            BlockState main = level.getBlockState(proxy.getControllerPos());
            // Counts as open only when the controller is an ArchDoorBlock whose proxy animation
            // value is 2. Any other value, a missing controller or another block selects the
            // closed profile.
            boolean open = main != null && main.getBlock() instanceof ArchDoorBlock && ArchDoorBlock.getProxyAnimation(main) == 2;
            if (!proxy.isProfileEnabled(open)) {
                return Shapes.empty();
            }
            if (proxy.isProfilePassable(open)) {
                return Shapes.empty();
            }
            // A disabled or passable profile for the chosen state returns no collision before this
            // point. Otherwise the profile shape applies, with the manager shape passed as its
            // fallback.
            return proxy.getProfileShape(open, fallback);
        }
        return fallback;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Holding the debug tool in either hand, or sneaking, returns PASS so other handling can
        // act instead of opening the door.
        if (ProxyDebugToolItem.isDebugTool(player.getMainHandItem()) || ProxyDebugToolItem.isDebugTool(player.getOffhandItem())) {
            return InteractionResult.PASS;
        }
        if (player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }

        if (level instanceof ServerLevel serverLevel) {
            ArchDoorManager.forwardUse(serverLevel, pos);
        }

        // Only the server forwards the use, but both sides report success, so the client shows the
        // swing without running door logic.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean movedByPiston) {
        // Every neighbour update is forwarded, whatever block changed.
        if (level instanceof ServerLevel serverLevel) {
            ArchDoorManager.forwardRedstone(serverLevel, pos);
        }
    }

    @Override
    public boolean isPathfindable(BlockState state, PathComputationType type) {
        // Pathfinding follows only the PHYSICS_PASSABLE property, for every computation type.
        return state.getValue(PHYSICS_PASSABLE);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return ArchDoorManager.getCloneStack();
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking any proxy tells the manager to take down the whole door before the usual
        // destroy handling runs.
        ArchDoorManager.breakWholeDoor(level, pos, player);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        ArchDoorManager.explodeWholeDoor(level, pos);
    }
}
