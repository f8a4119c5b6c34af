package hu.zennerel.block;

import hu.zennerel.registry.ModBlocks;
import hu.zennerel.util.HatchDoor2Geometry;
import hu.zennerel.util.HatchDoor2Manager;
import hu.zennerel.util.HatchDoor2Offsets;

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
 * Invisible part of hatch door 2: the other three base cells, and the raised leaf cells while the
 * hatch opens. Each part stores its offset from the controller (-2..2 per axis, encoded by
 * HatchDoor2Offsets) and a copy of the controller's FACING, ANIMATION and WALL, so its shapes need
 * no lookup. Use and redstone go to the controller through HatchDoor2Manager.
 */
public class HatchDoor2ProxyBlock extends WaterloggedHatchProxyBlock {
    public static final IntegerProperty OFFSET_X = HatchDoor2Offsets.X;
    public static final IntegerProperty OFFSET_Y = HatchDoor2Offsets.Y;
    public static final IntegerProperty OFFSET_Z = HatchDoor2Offsets.Z;

    public HatchDoor2ProxyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState()
                .setValue(OFFSET_X, 0)
                .setValue(OFFSET_Y, 0)
                .setValue(OFFSET_Z, 0)
                .setValue(HatchDoor2Block.FACING, Direction.NORTH)
                .setValue(HatchDoor2Block.ANIMATION, 0)
                .setValue(HatchDoor2Block.WALL, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(OFFSET_X, OFFSET_Y, OFFSET_Z,
                HatchDoor2Block.FACING, HatchDoor2Block.ANIMATION, HatchDoor2Block.WALL);
    }

    /**
     * True for a part outside the hatch's base, that is a cell of the raised leaf. False for any
     * other block, including the controller.
     */
    public static boolean isRaisedPart(BlockState state) {
        return state.getBlock() instanceof HatchDoor2ProxyBlock
                && !HatchDoor2Geometry.isBaseCell(HatchDoor2Offsets.x(state), y(state), HatchDoor2Offsets.z(state),
                        state.getValue(HatchDoor2Block.WALL), state.getValue(HatchDoor2Block.FACING));
    }

    /**
     * True when a click on this state with the held stack should place a block instead of
     * working the hatch: a block item against a raised leaf part.
     */
    public static boolean allowsBuilding(BlockState clicked, ItemStack held) {
        return isRaisedPart(clicked) && held.getItem() instanceof BlockItem;
    }

    private static int y(BlockState state) {
        return HatchDoor2Offsets.decode(state.getValue(OFFSET_Y));
    }

    /**
     * The controller this part's stored offset points back to, whether or not it is still there.
     */
    private static BlockPos storedController(BlockPos pos, BlockState state) {
        return pos.offset(-HatchDoor2Offsets.x(state), -y(state), -HatchDoor2Offsets.z(state));
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // The controller's renderer draws the whole hatch.
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return HatchDoor2Geometry.selectionShape(state.getValue(HatchDoor2Block.FACING),
                state.getValue(HatchDoor2Block.WALL), state.getValue(HatchDoor2Block.ANIMATION),
                HatchDoor2Offsets.x(state), y(state), HatchDoor2Offsets.z(state));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return HatchDoor2Geometry.collisionShape(state.getValue(HatchDoor2Block.FACING),
                state.getValue(HatchDoor2Block.WALL), state.getValue(HatchDoor2Block.ANIMATION),
                HatchDoor2Offsets.x(state), y(state), HatchDoor2Offsets.z(state));
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A block in hand against the raised leaf is placed rather than toggling the hatch.
        if (allowsBuilding(state, player.getMainHandItem())) {
            return InteractionResult.PASS;
        }
        BlockPos controller = HatchDoor2Manager.findController(level, pos);
        if (controller == null) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            HatchDoor2Manager.toggle(serverLevel, controller);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // The manager reads the power at every base cell, so a change here is passed on.
            BlockPos controller = HatchDoor2Manager.findController(level, pos);
            if (controller != null) {
                HatchDoor2Manager.redstone(serverLevel, controller);
            }
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        BlockPos controller = HatchDoor2Manager.findController(level, pos);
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
        if (!level.isClientSide() && !state.is(newState.getBlock()) && !HatchDoor2Manager.isRemovingPart(pos)) {
            BlockPos controller = storedController(pos, state);
            if (level.getBlockState(controller).is(ModBlocks.HATCH_DOOR2.get())) {
                level.destroyBlock(controller, true);
            }
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block gives the hatch, not the part.
        return new ItemStack(ModBlocks.HATCH_DOOR2.get());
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
