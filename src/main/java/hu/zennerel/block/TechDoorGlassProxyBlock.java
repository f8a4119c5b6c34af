/*
 * Fills the remaining space of the glass door as invisible parts that hold only
 * MultiblockProxyBlock's PHYSICS_REVISION and PHYSICS_PASSABLE state values, each backed by a
 * MultiblockProxyBlockEntity. Clicks and neighbour changes are passed on to TechDoorGlassManager,
 * which acts on the door as a whole. Outline and collision shapes are looked up from the manager
 * by position. Breaking or exploding any part removes the whole door through the same manager
 * calls the main block uses.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.MultiblockProxyBlockEntity;
import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.util.TechDoorGlassManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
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
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class TechDoorGlassProxyBlock extends NonReplaceableDoorEntityBlock implements EntityBlock {
    public static final MapCodec<TechDoorGlassProxyBlock> CODEC = simpleCodec(TechDoorGlassProxyBlock::new);

    public TechDoorGlassProxyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState()
                .setValue(MultiblockProxyBlock.PHYSICS_REVISION, 0)
                .setValue(MultiblockProxyBlock.PHYSICS_PASSABLE, false));
    }

    @Override
    protected MapCodec<? extends NonReplaceableDoorEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Nothing is drawn for this block; it only supplies shapes and takes interactions.
        return RenderShape.INVISIBLE;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // The click is forwarded on the server, so interaction happens on the door as a whole
            // rather than on this part.
            TechDoorGlassManager.forwardUse(serverLevel, pos, player);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // The debug tool skips the forwarding and falls through to the default block interaction.
        if (ProxyDebugToolItem.isDebugTool(stack)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            TechDoorGlassManager.forwardUse(serverLevel, pos, player);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos,
            boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // Redstone reaching any part is passed to the manager, so power at any part of the
            // door is handled as a whole.
            TechDoorGlassManager.forwardRedstone(serverLevel, pos);
        }
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline follows this part's slice of the door shape from the manager.
        return TechDoorGlassManager.getDoorShapeAt(level, pos);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // An open door lets non-player entities through.
        if (MultiblockProxyBlock.isPhysicsPassable(state)
                || (TechDoorGlassManager.isOpenAt(level, pos) && isNonPlayerEntityContext(context))) {
            return Shapes.empty();
        }
        VoxelShape defaultShape = TechDoorGlassManager.getDoorCollisionShapeAt(level, pos);
        // An empty manager shape stays empty. Otherwise the block entity's stored default shape,
        // if it has one, replaces the manager's shape.
        return defaultShape.isEmpty() ? Shapes.empty() : getDefaultShapeOrDefault(level, pos, defaultShape);
    }

    @Override
    public boolean isPathfindable(BlockState state, PathComputationType type) {
        // Pathfinders route through this part only while its own state is marked passable.
        return MultiblockProxyBlock.isPhysicsPassable(state);
    }

    /**
     * Contexts that are not entity contexts, or that carry no entity, are treated like players, so
     * they keep colliding with an open door.
     */
    private static boolean isNonPlayerEntityContext(CollisionContext context) {
        if (context instanceof EntityCollisionContext entityContext) {
            Entity entity = entityContext.getEntity();
            return entity != null && !(entity instanceof Player);
        }
        return false;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // These are the same break speeds as the main block: about 30 ticks with a pickaxe and 90
        // without.
        return player.getMainHandItem().getItem() instanceof PickaxeItem ? 1.0F / 30.0F : 1.0F / 90.0F;
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block on any part gives the manager's door item rather than a proxy.
        return TechDoorGlassManager.getCloneStack();
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // The server removes every part of the door before the normal break handling for this
            // part runs.
            TechDoorGlassManager.breakWholeDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide()) {
            TechDoorGlassManager.explodeWholeDoor(level, pos);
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
        // These two properties must match the ones MultiblockProxyBlock's helpers read, such as
        // isPhysicsPassable.
        builder.add(MultiblockProxyBlock.PHYSICS_REVISION, MultiblockProxyBlock.PHYSICS_PASSABLE);
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons cannot move a proxy part away from its door.
        return PushReaction.BLOCK;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return ModBlockEntities.MULTIBLOCK_PROXY.get().create(pos, state);
    }

    /**
     * Returns the block entity's stored shape when one is set, and otherwise the given fallback.
     */
    private static VoxelShape getDefaultShapeOrDefault(BlockGetter level, BlockPos pos, VoxelShape defaultShape) {
        if (level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy && proxy.hasDefaultShape()) {
            return proxy.getDefaultShape();
        }
        return defaultShape;
    }
}
