package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.HatchDoor4BlockEntity;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.util.HatchDoor4Geometry;
import hu.zennerel.util.HatchDoor4Manager;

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
 * Single-cell round hatch, lying flat like a trapdoor or standing upright in a wall opening. While
 * fully open its lid reaches into the neighbouring cells, which HatchDoor4Manager fills with
 * HatchDoor4ProxyBlock parts. Opening, closing and redstone go through HatchDoor4Manager;
 * HatchDoor4BlockEntity times the motion.
 */
public class HatchDoor4Block extends NonReplaceableDoorEntityBlock implements EntityBlock {
    public static final MapCodec<HatchDoor4Block> CODEC = simpleCodec(HatchDoor4Block::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * 0 closed, 1 opening, 2 open, 3 closing. DoorApiService finds it by its name "animation".
     */
    public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);
    /**
     * Last redstone level seen by HatchDoor4Manager.redstone, so only edges act.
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

    public HatchDoor4Block(BlockBehaviour.Properties properties) {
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
                .setValue(HALF, HatchDoor1Block.placementHalf(context));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level instanceof ServerLevel serverLevel) {
            // A hatch placed against a powered block reacts to that power at once.
            HatchDoor4Manager.redstone(serverLevel, pos);
        }
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The open selection also covers the swung lid's piece in this cell.
        return HatchDoor4Geometry.selectionShape(state.getValue(FACING), state.getValue(WALL), state.getValue(HALF),
                state.getValue(ANIMATION));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // This cell's own piece of the hatch; the parts of an open lid in neighbouring cells
        // collide through the proxies there.
        return HatchDoor4Geometry.shape(state.getValue(FACING), state.getValue(ANIMATION), false,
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
            HatchDoor4Manager.toggle(serverLevel, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            HatchDoor4Manager.redstone(serverLevel, pos);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Only a real removal clears the parts around the hatch; animation and power changes keep
        // the same block.
        if (!level.isClientSide() && !state.is(newState.getBlock())) {
            HatchDoor4Manager.removeParts(level, pos);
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
        return new HatchDoor4BlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server times the motion; the client follows the block state.
        return level.isClientSide()
                ? null
                : createTickerHelper(type, ModBlockEntities.HATCH_DOOR4.get(), HatchDoor4BlockEntity::serverTick);
    }
}
