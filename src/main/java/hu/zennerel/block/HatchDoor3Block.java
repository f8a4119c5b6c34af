package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.HatchDoor3BlockEntity;
import hu.zennerel.item.HorizontalHatchBlockItem;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.util.HatchDoor3Geometry;
import hu.zennerel.util.HatchDoor3Manager;
import hu.zennerel.util.HatchWallMount;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Controller of the 2x2 hatch, at the base corner of its footprint on a floor or in a wall.
 * The other base cells, and the raised leaf cells while it opens, are HatchDoor3ProxyBlock parts
 * kept by HatchDoor3Manager; HatchDoor3BlockEntity times the motion.
 */
public class HatchDoor3Block extends NonReplaceableDoorEntityBlock implements EntityBlock {
    public static final MapCodec<HatchDoor3Block> CODEC = simpleCodec(HatchDoor3Block::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * 0 closed, 1 opening, 2 open, 3 closing. DoorApiService finds it by its name "animation".
     */
    public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);
    /**
     * Last combined redstone level of the base cells, so only edges act.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /**
     * True for a hatch standing upright (two cells high), false for one lying flat.
     */
    public static final BooleanProperty WALL = BooleanProperty.create("wall");

    public HatchDoor3Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(ANIMATION, 0)
                .setValue(POWERED, false)
                .setValue(WALL, false));
    }

    @Override
    protected MapCodec<? extends NonReplaceableDoorEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ANIMATION, POWERED, WALL);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Only the block entity renderer draws the hatch.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Decided exactly as in HorizontalHatchBlockItem, whose origin search asks for this state:
        // a click on the top or bottom face stands the hatch upright, and it faces the player.
        boolean wall = context.getClickedFace().getAxis() == Direction.Axis.Y;
        Direction facing = context.getHorizontalDirection().getOpposite();
        // Null cancels this origin when any base cell is taken, or when a closed part would end
        // up inside an entity other than the placer.
        BlockPos pos = context.getClickedPos();
        if (!HatchDoor3Manager.canPlace(context.getLevel(), pos, wall, facing)) {
            return null;
        }
        for (BlockPos offset : HatchWallMount.base(wall, facing)) {
            VoxelShape part = HatchDoor3Geometry.collisionShape(facing, wall, 0,
                    offset.getX(), offset.getY(), offset.getZ());
            if (!HorizontalHatchBlockItem.isPlacementUnobstructed(context.getLevel(), pos.offset(offset),
                    context.getPlayer(), part)) {
                return null;
            }
        }
        return this.defaultBlockState().setValue(FACING, facing).setValue(WALL, wall);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level instanceof ServerLevel serverLevel) {
            // The manager checks the base again and breaks the controller if it no longer fits.
            HatchDoor3Manager.placeParts(level, pos, state);
            // A hatch placed against a powered block reacts to that power at once.
            HatchDoor3Manager.redstone(serverLevel, pos);
        }
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return HatchDoor3Geometry.selectionShape(state.getValue(FACING), state.getValue(WALL),
                state.getValue(ANIMATION), 0, 0, 0);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return HatchDoor3Geometry.collisionShape(state.getValue(FACING), state.getValue(WALL),
                state.getValue(ANIMATION), 0, 0, 0);
    }

    @Override
    public boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mobs path through the hatch only when it is fully open.
        return state.getValue(ANIMATION) == 2;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // A click during motion only flips the queued target.
            HatchDoor3Manager.toggle(serverLevel, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            HatchDoor3Manager.redstone(serverLevel, pos);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Only a real removal clears the parts; animation and power changes keep the same block.
        if (!level.isClientSide() && !state.is(newState.getBlock())) {
            HatchDoor3Manager.removeParts(level, pos);
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons cannot move the controller away from its parts.
        return PushReaction.BLOCK;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HatchDoor3BlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server times the motion; the client follows the block state.
        return level.isClientSide()
                ? null
                : createTickerHelper(type, ModBlockEntities.HATCH_DOOR3.get(), HatchDoor3BlockEntity::serverTick);
    }
}
