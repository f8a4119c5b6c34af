package hu.zennerel.block;

import hu.zennerel.registry.ModBlocks;
import hu.zennerel.util.HatchDoor3Geometry;
import hu.zennerel.util.HatchDoor3Manager;
import hu.zennerel.util.HatchDoor3Offsets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Invisible part of hatch door 3: the other three base cells, and the raised leaf cells while the
 * hatch opens. Each part stores its offset from the controller (-2..2 per axis, encoded by
 * HatchDoor3Offsets) and a copy of the controller's FACING, ANIMATION and WALL, so its shapes need
 * no lookup. Use and redstone go to the controller through HatchDoor3Manager.
 */
public class HatchDoor3ProxyBlock extends WaterloggedHatchProxyBlock {
    public static final IntegerProperty OFFSET_X = HatchDoor3Offsets.X;
    public static final IntegerProperty OFFSET_Y = HatchDoor3Offsets.Y;
    public static final IntegerProperty OFFSET_Z = HatchDoor3Offsets.Z;

    public HatchDoor3ProxyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState()
                .setValue(OFFSET_X, 0)
                .setValue(OFFSET_Y, 0)
                .setValue(OFFSET_Z, 0)
                .setValue(HatchDoor3Block.FACING, Direction.NORTH)
                .setValue(HatchDoor3Block.ANIMATION, 0)
                .setValue(HatchDoor3Block.WALL, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(OFFSET_X, OFFSET_Y, OFFSET_Z,
                HatchDoor3Block.FACING, HatchDoor3Block.ANIMATION, HatchDoor3Block.WALL);
    }

    /**
     * True for a part outside the hatch's base, that is a cell of the raised leaf. False for any
     * other block, including the controller.
     */
    public static boolean isRaisedPart(BlockState state) {
        return state.getBlock() instanceof HatchDoor3ProxyBlock
                && !HatchDoor3Geometry.isBaseCell(HatchDoor3Offsets.x(state), y(state), HatchDoor3Offsets.z(state),
                        state.getValue(HatchDoor3Block.WALL), state.getValue(HatchDoor3Block.FACING));
    }

    /**
     * True when a click on this state with the held stack should place a block instead of
     * working the hatch: a block item against a raised leaf part.
     */
    public static boolean allowsBuilding(BlockState clicked, ItemStack held) {
        return isRaisedPart(clicked) && held.getItem() instanceof BlockItem;
    }

    private static int y(BlockState state) {
        return HatchDoor3Offsets.decode(state.getValue(OFFSET_Y));
    }

    /**
     * The controller this part's stored offset points back to, whether or not it is still there.
     */
    private static BlockPos storedController(BlockPos pos, BlockState state) {
        return pos.offset(-HatchDoor3Offsets.x(state), -y(state), -HatchDoor3Offsets.z(state));
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // The controller's renderer draws the whole hatch.
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return HatchDoor3Geometry.selectionShape(state.getValue(HatchDoor3Block.FACING),
                state.getValue(HatchDoor3Block.WALL), state.getValue(HatchDoor3Block.ANIMATION),
                HatchDoor3Offsets.x(state), y(state), HatchDoor3Offsets.z(state));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return HatchDoor3Geometry.collisionShape(state.getValue(HatchDoor3Block.FACING),
                state.getValue(HatchDoor3Block.WALL), state.getValue(HatchDoor3Block.ANIMATION),
                HatchDoor3Offsets.x(state), y(state), HatchDoor3Offsets.z(state));
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A block in hand against the raised leaf is placed rather than toggling the hatch.
        if (allowsBuilding(state, player.getMainHandItem())) {
            return InteractionResult.PASS;
        }
        BlockPos controller = HatchDoor3Manager.findController(level, pos);
        if (controller == null) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            HatchDoor3Manager.toggle(serverLevel, controller);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // The manager reads the power at every base cell, so a change here is passed on.
            BlockPos controller = HatchDoor3Manager.findController(level, pos);
            if (controller != null) {
                HatchDoor3Manager.redstone(serverLevel, controller);
            }
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        BlockPos controller = HatchDoor3Manager.findController(level, pos);
        super.playerWillDestroy(level, pos, state, player);
        if (!level.isClientSide() && controller != null) {
            // Breaking any part breaks the hatch; it drops unless the player is in creative.
            level.destroyBlock(controller, !player.isCreative(), player);
        }
        return state;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // A part lost in any other way than through the manager, for example to an explosion,
        // breaks the hatch. The world already holds the new state here, so the controller is found
        // from the old state's offset.
        if (!level.isClientSide() && !state.is(newState.getBlock()) && !HatchDoor3Manager.isRemovingPart(pos)) {
            BlockPos controller = storedController(pos, state);
            if (level.getBlockState(controller).is(ModBlocks.HATCH_DOOR3.get())) {
                level.destroyBlock(controller, true);
            }
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block gives the hatch, not the part.
        return new ItemStack(ModBlocks.HATCH_DOOR3.get());
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons cannot move a part away from the offset its controller expects.
        return PushReaction.BLOCK;
    }
}
