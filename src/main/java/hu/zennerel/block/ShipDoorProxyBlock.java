/*
 * Acts as an invisible part block of the ship door multiblock. Each part passes clicks and
 * redstone changes to ShipDoorManager, shares the door's break and explosion handling, and takes
 * its outline and collision from the door's shape at its own position. Its three state properties
 * come from MultiblockProxyBlock and FramedDoorProxyBlock: a physics revision counter, a
 * physics-passable flag and a navigation-passable flag. Its block entity is the multiblock proxy
 * type, which may hold a stored shape that takes priority over the manager's collision shape.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.MultiblockProxyBlockEntity;
import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.util.ShipDoorManager;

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
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class ShipDoorProxyBlock extends NonReplaceableDoorEntityBlock implements EntityBlock {

    public static final MapCodec<ShipDoorProxyBlock> CODEC = simpleCodec(ShipDoorProxyBlock::new);

    public ShipDoorProxyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New proxies start at revision 0, solid to physics and closed to pathfinding.
        registerDefaultState(defaultBlockState()
                .setValue(MultiblockProxyBlock.PHYSICS_REVISION, 0)
                .setValue(MultiblockProxyBlock.PHYSICS_PASSABLE, false)
                .setValue(FramedDoorProxyBlock.NAVIGATION_PASSABLE, false));
    }

    @Override
    protected MapCodec<? extends NonReplaceableDoorEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Nothing is drawn for the proxy itself.
        return RenderShape.INVISIBLE;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (ShipDoorManager.isOpenPocketProxyAt(level, pos)) {
            if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
                ShipDoorManager.forwardUse(serverLevel, pos);
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }
        // On the server the click is forwarded to the door through ShipDoorManager. The client
        // only reports success.
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            ShipDoorManager.forwardUse(serverLevel, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The debug tool is not forwarded, and the click goes to the default block interaction.
        if (ProxyDebugToolItem.isDebugTool(stack)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (ShipDoorManager.isOpenPocketProxyAt(level, pos)) {
            if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
                ShipDoorManager.forwardUse(serverLevel, pos);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide());
        }
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            ShipDoorManager.forwardUse(serverLevel, pos);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // Redstone changes at a proxy position reach the door through ShipDoorManager.
            ShipDoorManager.forwardRedstone(serverLevel, pos);
        }
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // For a proxy in the open pocket, the outline is the collision shape, falling back to the
        // full door shape when that is empty. Every other proxy shows the door shape.
        if (ShipDoorManager.isOpenPocketProxyAt(level, pos)) {
            VoxelShape collisionShape = ShipDoorManager.getDoorCollisionShapeAt(level, pos);
            return collisionShape.isEmpty() ? ShipDoorManager.getDoorShapeAt(level, pos) : collisionShape;
        }
        return ShipDoorManager.getDoorShapeAt(level, pos);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        boolean open = ShipDoorManager.isOpenAt(level, pos);
        // A closed door whose proxy is marked physics-passable has no collision here at all.
        if (!open && MultiblockProxyBlock.isPhysicsPassable(state)) {
            return Shapes.empty();
        }

        VoxelShape defaultShape = ShipDoorManager.getDoorCollisionShapeAt(level, pos);
        // An empty door collision shape gives an empty profile. Otherwise the profile is the block
        // entity's stored shape if it has one, else the manager's shape.
        VoxelShape profile = defaultShape.isEmpty() ? Shapes.empty() : getDefaultShapeOrDefault(level, pos, defaultShape);
        // Open: the manager shape joined with the profile clipped to the unit cube. Closed: the
        // profile alone. For example, a closed, non-passable proxy with a stored shape collides
        // with exactly that stored shape.
        return open ? Shapes.or(defaultShape, Shapes.join(profile, Shapes.block(), BooleanOp.AND)) : profile;
    }

    @Override
    public boolean isPathfindable(BlockState state, PathComputationType type) {
        // Pathfinding follows the NAVIGATION_PASSABLE property only, not the door's open state.
        return state.getValue(FramedDoorProxyBlock.NAVIGATION_PASSABLE);
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Uses the same break speed as the controller: 40 ticks with a pickaxe, 100 without.
        return player.getMainHandItem().getItem() instanceof PickaxeItem ? 0.025f : 0.01f;
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block on any part gives the door's item from ShipDoorManager.
        return ShipDoorManager.getCloneStack();
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // Breaking any part takes down the whole door.
            ShipDoorManager.breakWholeDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide()) {
            ShipDoorManager.explodeWholeDoor(level, pos);
        }
        super.wasExploded(level, pos, explosion);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // The proxy has no facing property, so rotating and mirroring leave it unchanged.
        return state;
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(
                MultiblockProxyBlock.PHYSICS_REVISION,
                MultiblockProxyBlock.PHYSICS_PASSABLE,
                FramedDoorProxyBlock.NAVIGATION_PASSABLE
        );
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons can neither push nor pull a proxy.
        return PushReaction.BLOCK;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return ModBlockEntities.MULTIBLOCK_PROXY.get().create(pos, state);
    }

    // Prefers the shape stored on the proxy block entity, if it has one.
    private static VoxelShape getDefaultShapeOrDefault(BlockGetter level, BlockPos pos, VoxelShape defaultShape) {
        // Any other block entity, or a proxy entity without a stored shape, falls back to the
        // manager's shape.
        if (level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy && proxy.hasDefaultShape()) {
            return proxy.getDefaultShape();
        }
        return defaultShape;
    }
}
