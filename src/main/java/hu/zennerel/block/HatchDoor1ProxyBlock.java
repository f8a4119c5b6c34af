package hu.zennerel.block;

import hu.zennerel.util.HatchDoor1Geometry;
import hu.zennerel.util.HatchDoor1Manager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Invisible cell behind a hatch door 1 that is not closed. FACING is the controller's facing, and
 * the controller sits one step along it. HatchDoor1Block places it; a finished close or the
 * hatch's removal clears it. It hands use, redstone and breaking to its hatch.
 */
public class HatchDoor1ProxyBlock extends NonReplaceableDoorBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public HatchDoor1ProxyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // The hatch's renderer draws everything.
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return cellShape(level, pos);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return cellShape(level, pos);
    }

    /**
     * The hatch geometry's second cell for the controller's current state; with no controller the
     * cell is empty.
     */
    private static VoxelShape cellShape(BlockGetter level, BlockPos pos) {
        BlockPos controller = HatchDoor1Manager.findController(level, pos);
        if (controller == null) {
            return Shapes.empty();
        }
        BlockState main = level.getBlockState(controller);
        return HatchDoor1Geometry.shape(main.getValue(HatchDoor1Block.FACING), main.getValue(HatchDoor1Block.ANIMATION),
                true, main.getValue(HatchDoor1Block.WALL), main.getValue(HatchDoor1Block.HALF));
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        BlockPos controller = HatchDoor1Manager.findController(level, pos);
        if (controller == null) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            HatchDoor1Manager.toggle(serverLevel, controller);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // The manager also reads the power at this cell behind the hatch.
            BlockPos controller = HatchDoor1Manager.findController(level, pos);
            if (controller != null) {
                HatchDoor1Manager.redstone(serverLevel, controller);
            }
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        BlockPos controller = HatchDoor1Manager.findController(level, pos);
        super.playerWillDestroy(level, pos, state, player);
        if (!level.isClientSide() && controller != null) {
            // Breaking the cell breaks the hatch; it drops unless the player is in creative.
            level.destroyBlock(controller, !player.isCreative(), player);
        }
        return state;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.BLOCK;
    }
}
