package hu.zennerel.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Part of a hatch that may sit in water. A part placed into still water keeps that water as
 * WATERLOGGED, and removing the part puts the water back through its fluid state.
 */
public abstract class WaterloggedHatchProxyBlock extends NonReplaceableDoorBlock implements SimpleWaterloggedBlock {
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    protected WaterloggedHatchProxyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Subclasses that register their own default state must keep WATERLOGGED false.
        this.registerDefaultState(this.defaultBlockState().setValue(WATERLOGGED, false));
    }

    /**
     * Subclasses add their own properties after calling super.
     */
    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(WATERLOGGED);
    }

    /**
     * True for still water: a water source block or any waterlogged block. Flowing water does not
     * count, so a part never turns it into a source.
     */
    public static boolean containsWater(BlockState state) {
        return state.getFluidState().isSourceOfType(Fluids.WATER);
    }

    /**
     * Gives next the water of the block it replaces. A next state without WATERLOGGED is returned
     * unchanged.
     */
    public static BlockState withRetainedWater(BlockState next, BlockState current) {
        return next.hasProperty(WATERLOGGED) ? next.setValue(WATERLOGGED, containsWater(current)) : next;
    }

    /**
     * Whether a raised part may replace this block: air, a replaceable block without fluid (such
     * as grass), or still water, which the part then keeps. Lava and solid blocks stay, leaving a
     * gap in the leaf.
     */
    public static boolean canOccupyRaisedCell(BlockState state) {
        return state.isAir()
                || state.canBeReplaced() && (state.getFluidState().isEmpty() || containsWater(state));
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }
}
