package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.MultiblockProxyBlockEntity;
import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.util.SiloDoorManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Invisible part of the silo door. It shows the door's shape at its position, blocks light while
 * SiloDoorManager marks it light-blocking, and hands use, redstone, breaking and explosions to the
 * door through SiloDoorManager.
 */
public class SiloDoorProxyBlock extends NonReplaceableDoorEntityBlock implements EntityBlock {
    public static final MapCodec<SiloDoorProxyBlock> CODEC = simpleCodec(SiloDoorProxyBlock::new);
    /**
     * Set by SiloDoorManager on interior ground cells of a door that is not fully open. The silo
     * controller carries the same property on its own states.
     */
    public static final BooleanProperty LIGHT_BLOCKING = BooleanProperty.create("light_blocking");

    public SiloDoorProxyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new proxy starts solid and lets light through until the manager configures it.
        registerDefaultState(defaultBlockState()
                .setValue(MultiblockProxyBlock.PHYSICS_REVISION, 0)
                .setValue(MultiblockProxyBlock.PHYSICS_PASSABLE, false)
                .setValue(LIGHT_BLOCKING, false));
    }

    @Override
    protected MapCodec<? extends NonReplaceableDoorEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Nothing is drawn here, because the controller renders the whole door.
        return RenderShape.INVISIBLE;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (ProxyDebugToolItem.isDebugTool(player.getMainHandItem()) || ProxyDebugToolItem.isDebugTool(player.getOffhandItem())) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            SiloDoorManager.forwardUse(serverLevel, pos, player);
        }
        // The silo door is worked by redstone only, so, like its controller, the part passes the
        // click on and blocks can still be placed against it.
        return InteractionResult.PASS;
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos,
            boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // A signal next to any part reaches the door, not only one beside the controller.
            SiloDoorManager.forwardRedstone(serverLevel, pos);
        }
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SiloDoorManager.getDoorShapeAt(level, pos);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // As at the controller, only entity contexts pass through a passable cell.
        if (MultiblockProxyBlock.isPhysicsPassable(state)
                || (SiloDoorManager.isPassableAt(level, pos) && context instanceof EntityCollisionContext)) {
            return Shapes.empty();
        }
        // An empty door shape stays empty; otherwise a collision shape saved on the proxy block
        // entity replaces the computed one.
        VoxelShape defaultShape = SiloDoorManager.getDoorCollisionShapeAt(level, pos);
        return defaultShape.isEmpty() ? Shapes.empty() : getDefaultShapeOrDefault(level, pos, defaultShape);
    }

    @Override
    public VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Skylight passes only while the part is not light-blocking.
        return !state.getValue(LIGHT_BLOCKING);
    }

    @Override
    public int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        // Fully opaque (15) while light-blocking, fully transparent otherwise.
        return state.getValue(LIGHT_BLOCKING) ? 15 : 0;
    }

    @Override
    public boolean useShapeForLightOcclusion(BlockState state) {
        return false;
    }

    @Override
    public VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // Occlusion follows the same flag as light blocking: full cube or nothing.
        return state.getValue(LIGHT_BLOCKING) ? Shapes.block() : Shapes.empty();
    }

    @Override
    public boolean isPathfindable(BlockState state, PathComputationType type) {
        // Only the passable flag, kept in step by the controller's proxy refresh, decides
        // pathfinding.
        return MultiblockProxyBlock.isPhysicsPassable(state);
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Same rates as the controller: 30 ticks with a pickaxe, 90 otherwise.
        return player.getMainHandItem().getItem() instanceof PickaxeItem ? 0.033333335F : 0.011111111F;
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block on any part gives the door item.
        return SiloDoorManager.getCloneStack();
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // Breaking any part removes the whole door.
            SiloDoorManager.breakWholeDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide()) {
            // An explosion hitting any part removes the whole door, with no drop.
            SiloDoorManager.explodeWholeDoor(level, pos);
        }
        super.wasExploded(level, pos, explosion);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state;
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The physics properties let the controller's proxy refresh update this part like any
        // other proxy.
        builder.add(MultiblockProxyBlock.PHYSICS_REVISION, MultiblockProxyBlock.PHYSICS_PASSABLE, LIGHT_BLOCKING);
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons cannot move any part of the multiblock.
        return PushReaction.BLOCK;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The shared proxy block entity stores the controller link and any saved collision shape.
        return ModBlockEntities.MULTIBLOCK_PROXY.get().create(pos, state);
    }

    /**
     * When present, a default shape stored on the proxy block entity replaces the shape computed
     * by the manager.
     */
    private static VoxelShape getDefaultShapeOrDefault(BlockGetter level, BlockPos pos, VoxelShape defaultShape) {
        if (level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy && proxy.hasDefaultShape()) {
            return proxy.getDefaultShape();
        }
        return defaultShape;
    }
}
