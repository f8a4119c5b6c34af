/*
 * Controller block of a ramp whose extra cells are laid out by RampGeometry and kept in the world
 * by RampManager. Placement first checks that the cells for the chosen facing are clear, then
 * installs the same cell set on the server. Removal trims the ramp and unlinks the position from
 * DoorControllerLinks. Redstone goes to RampManager on neighbour changes and once more one tick
 * after a fresh placement. Player use toggles the RampBlockEntity, whose server and client tickers
 * run the animation. Shapes come from the manager rather than the block state, and the block
 * entity renderer draws the block.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.RampBlockEntity;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.util.DoorControllerLinks;
import hu.zennerel.util.RampGeometry;
import hu.zennerel.util.RampManager;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class RampBlock extends NonReplaceableDoorEntityBlock {
    public static final MapCodec<RampBlock> CODEC = simpleCodec(RampBlock::new);

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Within this class it is read only for lighting: value 0 blocks light fully, and every other
     * value lets light through.
     */
    public static final IntegerProperty ANIMATION = IntegerProperty.create("animation", 0, 3);
    /**
     * Holds 41 values, 0 to 40. This class only gives it the default 0 and never reads it.
     */
    public static final IntegerProperty PROGRESS = IntegerProperty.create("progress", 0, 40);
    /**
     * This class only gives it the default false and never reads it.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    @Override
    public boolean canEntityDestroy(BlockState state, @org.jspecify.annotations.NonNull BlockGetter level, @org.jspecify.annotations.NonNull BlockPos pos, @org.jspecify.annotations.NonNull Entity entity) {
        return false;
    }

    public RampBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(ANIMATION, 0)
                .setValue(PROGRESS, 0)
                .setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.@org.jspecify.annotations.NonNull Builder<Block, BlockState> builder) {
        builder.add(FACING, ANIMATION, PROGRESS, POWERED);
    }

    @Override
    public void neighborChanged(@org.jspecify.annotations.NonNull BlockState state, @org.jspecify.annotations.NonNull Level level, @org.jspecify.annotations.NonNull BlockPos pos, @org.jspecify.annotations.NonNull Block block, @org.jspecify.annotations.NonNull BlockPos from, boolean moving) {
        // The superclass is not called here. On the server every neighbour change hands power
        // evaluation to the manager.
        if (level instanceof ServerLevel serverLevel) {
            RampManager.redstone(serverLevel, pos);
        }
    }

    @Override
    public void onPlace(@org.jspecify.annotations.NonNull BlockState state, @org.jspecify.annotations.NonNull Level level, @org.jspecify.annotations.NonNull BlockPos pos, @org.jspecify.annotations.NonNull BlockState oldState, boolean moving) {
        super.onPlace(state, level, pos, oldState, moving);
        // Only a fresh placement schedules the tick; a state change of this same block does not.
        // The tick below then evaluates initial power one tick after placement.
        if (!oldState.is(this) && level instanceof ServerLevel serverLevel) {
            serverLevel.scheduleTick(pos, this, 1);
        }
    }

    @Override
    public void tick(@org.jspecify.annotations.NonNull BlockState state, @org.jspecify.annotations.NonNull ServerLevel level, @org.jspecify.annotations.NonNull BlockPos pos, @org.jspecify.annotations.NonNull RandomSource random) {
        RampManager.redstone(level, pos);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        final Direction facing = context.getHorizontalDirection().getOpposite();
        // The footprint for the facing is computed with the same arguments that setPlacedBy uses,
        // so the installed cells are exactly the ones checked here.
        final Map<BlockPos, VoxelShape> cells = RampGeometry.cells(facing, 0);
        // Returning null cancels the placement when any footprint cell is not clear.
        if (!RampManager.clear(context.getLevel(), context.getClickedPos(), facing, cells.keySet())) {
            return null;
        }
        return this.defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, @org.jspecify.annotations.NonNull ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide()) {
            // Installing happens on the server only, after the superclass has handled placement.
            RampManager.install(level, pos, RampGeometry.cells(state.getValue(FACING), 0).keySet());
        }
    }

    @Override
    public int getLightBlock(@org.jspecify.annotations.NonNull BlockState state, @org.jspecify.annotations.NonNull BlockGetter level, @org.jspecify.annotations.NonNull BlockPos pos) {
        // The light value is paired with the skylight rule below. In state 0 the block takes 15
        // light levels and blocks sky light; every other state passes both.
        return state.getValue(ANIMATION) == 0 ? 15 : 0;
    }

    @Override
    public boolean propagatesSkylightDown(@org.jspecify.annotations.NonNull BlockState state, @org.jspecify.annotations.NonNull BlockGetter level, @org.jspecify.annotations.NonNull BlockPos pos) {
        return state.getValue(ANIMATION) != 0;
    }

    @Override
    public boolean useShapeForLightOcclusion(@org.jspecify.annotations.NonNull BlockState state) {
        // Returning false keeps light occlusion from using the ramp's shapes, so only the two
        // rules above apply.
        return false;
    }

    @Override
    public @org.jspecify.annotations.NonNull RenderShape getRenderShape(@org.jspecify.annotations.NonNull BlockState state) {
        // The block has no static model; its block entity renderer draws it.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RampBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, @org.jspecify.annotations.NonNull BlockState state, BlockEntityType<T> type) {
        // The helper returns null for any type other than the ramp's, so no ticker is attached in
        // that case.
        return createTickerHelper(type, ModBlockEntities.RAMP.get(),
                level.isClientSide()
                        ? (RampBlockEntity::clientTick)
                        : (RampBlockEntity::tick));
    }

    @Override
    public @org.jspecify.annotations.NonNull VoxelShape getShape(@org.jspecify.annotations.NonNull BlockState state, @org.jspecify.annotations.NonNull BlockGetter level, @org.jspecify.annotations.NonNull BlockPos pos, @org.jspecify.annotations.NonNull CollisionContext context) {
        // The outline comes from the manager, with this position passed as both arguments.
        return RampManager.shape(level, pos, pos);
    }

    @Override
    public @org.jspecify.annotations.NonNull VoxelShape getCollisionShape(@org.jspecify.annotations.NonNull BlockState state, @org.jspecify.annotations.NonNull BlockGetter level, @org.jspecify.annotations.NonNull BlockPos pos, @org.jspecify.annotations.NonNull CollisionContext context) {
        // Collision is also resolved by the manager and receives the context, so the result can
        // differ per collider.
        return RampManager.collisionShape(level, pos, pos, context);
    }

    @Override
    public @org.jspecify.annotations.NonNull InteractionResult useWithoutItem(@org.jspecify.annotations.NonNull BlockState state, @org.jspecify.annotations.NonNull Level level, @org.jspecify.annotations.NonNull BlockPos pos, @org.jspecify.annotations.NonNull Player player, @org.jspecify.annotations.NonNull BlockHitResult hit) {
        // A brush in either hand returns PASS, so the block does not consume the interaction and
        // the ramp is not toggled.
        if (player.getMainHandItem().is(Items.BRUSH)
                || player.getOffhandItem().is(Items.BRUSH)) {
            return InteractionResult.PASS;
        }
        // Toggling happens on the server through the block entity and is skipped when that entity
        // is missing.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof RampBlockEntity ramp) {
            ramp.toggle(player);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void onRemove(@org.jspecify.annotations.NonNull BlockState state, @org.jspecify.annotations.NonNull Level level, @org.jspecify.annotations.NonNull BlockPos pos, @org.jspecify.annotations.NonNull BlockState newState, boolean moving) {
        // Runs only when the block becomes a different block on the server, not on a state change
        // of the ramp itself. The trim receives an empty set, and the door link is removed
        // afterwards.
        if (!state.is(newState.getBlock()) && !level.isClientSide()) {
            RampManager.trim(level, pos, state.getValue(FACING), Set.of());
            if (level instanceof ServerLevel serverLevel) {
                DoorControllerLinks.removeDoor(serverLevel, pos);
            }
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    @Override
    public @org.jspecify.annotations.NonNull PushReaction getPistonPushReaction(@org.jspecify.annotations.NonNull BlockState state) {
        // Pistons cannot push the controller away from its cells.
        return PushReaction.BLOCK;
    }
}
