package hu.zennerel.block;

import hu.zennerel.registry.ModBlocks;
import hu.zennerel.util.HatchDoor4Geometry;
import hu.zennerel.util.HatchDoor4Manager;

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
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Invisible part of hatch door 4 in one of the 26 cells around the controller, present only while
 * the hatch is fully open and its lid reaches into that cell. It stores its offset from the
 * controller and a copy of the controller's FACING, WALL and HALF. Use and redstone go to the
 * controller through HatchDoor4Manager.
 */
public class HatchDoor4ProxyBlock extends WaterloggedHatchProxyBlock {
    /**
     * Offsets -1..1 are stored shifted by one, as 0..2.
     */
    public static final IntegerProperty OFFSET_X = IntegerProperty.create("offset_x", 0, 2);
    public static final IntegerProperty OFFSET_Y = IntegerProperty.create("offset_y", 0, 2);
    public static final IntegerProperty OFFSET_Z = IntegerProperty.create("offset_z", 0, 2);

    public HatchDoor4ProxyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Stored 1 is offset 0, so the default points at its own cell.
        this.registerDefaultState(this.defaultBlockState()
                .setValue(OFFSET_X, 1)
                .setValue(OFFSET_Y, 1)
                .setValue(OFFSET_Z, 1)
                .setValue(HatchDoor4Block.FACING, Direction.NORTH)
                .setValue(HatchDoor4Block.WALL, false)
                .setValue(HatchDoor4Block.HALF, Half.TOP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(OFFSET_X, OFFSET_Y, OFFSET_Z, HatchDoor4Block.FACING, HatchDoor4Block.WALL, HatchDoor4Block.HALF);
    }

    public static int x(BlockState state) {
        return state.getValue(OFFSET_X) - 1;
    }

    public static int y(BlockState state) {
        return state.getValue(OFFSET_Y) - 1;
    }

    public static int z(BlockState state) {
        return state.getValue(OFFSET_Z) - 1;
    }

    /**
     * True when a click on this state with the held stack should place a block instead of
     * working the hatch: a block item against any part of the open lid.
     */
    public static boolean allowsBuilding(BlockState clicked, ItemStack held) {
        return clicked.getBlock() instanceof HatchDoor4ProxyBlock && held.getItem() instanceof BlockItem;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // The controller's renderer draws the whole hatch.
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return partShape(state, level, pos);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return partShape(state, level, pos);
    }

    /**
     * This cell's piece of the hatch for the controller's current animation. Parts exist only
     * while it is open, so a part whose controller is gone keeps the open piece.
     */
    private static VoxelShape partShape(BlockState state, BlockGetter level, BlockPos pos) {
        BlockPos controller = HatchDoor4Manager.findController(level, pos);
        int animation = controller != null ? level.getBlockState(controller).getValue(HatchDoor4Block.ANIMATION) : 2;
        return HatchDoor4Geometry.collisionShape(state.getValue(HatchDoor4Block.FACING),
                state.getValue(HatchDoor4Block.WALL), state.getValue(HatchDoor4Block.HALF), animation,
                x(state), y(state), z(state));
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A block in hand is placed against the lid rather than toggling the hatch.
        if (allowsBuilding(state, player.getMainHandItem())) {
            return InteractionResult.PASS;
        }
        BlockPos controller = HatchDoor4Manager.findController(level, pos);
        if (controller == null) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            HatchDoor4Manager.toggle(serverLevel, controller);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            BlockPos controller = HatchDoor4Manager.findController(level, pos);
            if (controller != null) {
                HatchDoor4Manager.redstone(serverLevel, controller);
            }
        }
    }

    /**
     * Breaking a part breaks the hatch. Only player breaks are passed on, because the manager
     * clears parts by replacing them whenever the hatch starts to close.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        BlockPos controller = HatchDoor4Manager.findController(level, pos);
        super.playerWillDestroy(level, pos, state, player);
        if (!level.isClientSide() && controller != null) {
            // The hatch drops unless the player is in creative.
            level.destroyBlock(controller, !player.isCreative(), player);
        }
        return state;
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block gives the hatch, not the part.
        return new ItemStack(ModBlocks.HATCH_DOOR4.get());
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
