package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.HatchDoor1BlockEntity;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModBlocks;
import hu.zennerel.util.HatchDoor1Geometry;
import hu.zennerel.util.HatchDoor1Manager;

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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Single-cell hatch, lying flat like a trapdoor or standing upright in a wall opening. Opening,
 * closing and redstone go through HatchDoor1Manager; HatchDoor1BlockEntity times the motion.
 */
public class HatchDoor1Block extends NonReplaceableDoorEntityBlock implements EntityBlock {
    public static final MapCodec<HatchDoor1Block> CODEC = simpleCodec(HatchDoor1Block::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * 0 closed, 1 opening, 2 open, 3 closing. DoorApiService finds it by its name "animation".
     */
    public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);
    /**
     * Last redstone level seen by HatchDoor1Manager.redstone, so only edges act.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /**
     * True for a hatch standing upright in the middle of its cell, false for one lying flat.
     */
    public static final BooleanProperty WALL = BooleanProperty.create("wall");
    /**
     * For a flat hatch, BOTTOM lowers the slab to the floor of the cell; TOP keeps it at the top.
     */
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;

    public HatchDoor1Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(ANIMATION, 0)
                .setValue(POWERED, false)
                .setValue(WALL, false)
                .setValue(HALF, Half.TOP));
    }

    @Override
    protected MapCodec<? extends NonReplaceableDoorEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ANIMATION, POWERED, WALL, HALF);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Only the block entity renderer draws the hatch.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The hatch faces back toward the player. As for the horizontal hatch items, a click on
        // the top or bottom face stands the hatch upright; a click on a side lays it flat.
        Direction clickedFace = context.getClickedFace();
        boolean wall = clickedFace.getAxis() == Direction.Axis.Y;
        return this.defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(WALL, wall)
                .setValue(HALF, placementHalf(context));
    }

    /**
     * Chosen like a trapdoor: the upper or lower half of a clicked side, BOTTOM on a floor and TOP
     * under a ceiling.
     */
    static Half placementHalf(BlockPlaceContext context) {
        Direction clickedFace = context.getClickedFace();
        if (clickedFace == Direction.UP) {
            return Half.BOTTOM;
        }
        if (clickedFace == Direction.DOWN) {
            return Half.TOP;
        }
        return context.getClickLocation().y - context.getClickedPos().getY() > 0.5D ? Half.TOP : Half.BOTTOM;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level instanceof ServerLevel serverLevel) {
            // A hatch placed against a powered block reacts to that power at once.
            HatchDoor1Manager.redstone(serverLevel, pos);
        }
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return HatchDoor1Geometry.selectionShape(state.getValue(FACING), state.getValue(WALL), state.getValue(HALF));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The open hatch keeps only its frame; every other state also has the panel.
        return HatchDoor1Geometry.shape(state.getValue(FACING), state.getValue(ANIMATION), false,
                state.getValue(WALL), state.getValue(HALF));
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
            HatchDoor1Manager.toggle(serverLevel, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // A proxy cleared behind a hatch that is not closed is put back.
            placeProxy(level, pos, state);
            HatchDoor1Manager.redstone(serverLevel, pos);
        }
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.onPlace(state, level, pos, oldState, moving);
        placeProxy(level, pos, state);
    }

    /**
     * While the hatch is not closed, a HATCH_DOOR1_PROXY facing its way fills the cell behind it,
     * if that cell can be replaced. HatchDoor1Manager and the block entity remove it.
     */
    private static void placeProxy(Level level, BlockPos pos, BlockState state) {
        BlockPos behind = pos.relative(state.getValue(FACING).getOpposite());
        if (state.getValue(ANIMATION) != 0 && level.getBlockState(behind).canBeReplaced()) {
            level.setBlock(behind, ModBlocks.HATCH_DOOR1_PROXY.get().defaultBlockState()
                    .setValue(HatchDoor1ProxyBlock.FACING, state.getValue(FACING)), Block.UPDATE_ALL);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Only a real removal clears the proxy behind the hatch; animation and power changes keep
        // the same block.
        if (!level.isClientSide() && !state.is(newState.getBlock())) {
            HatchDoor1Manager.removeProxy(level, pos, state.getValue(FACING));
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.BLOCK;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HatchDoor1BlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server times the motion; the client follows the block state.
        return level.isClientSide()
                ? null
                : createTickerHelper(type, ModBlockEntities.HATCH_DOOR1.get(), HatchDoor1BlockEntity::serverTick);
    }
}
