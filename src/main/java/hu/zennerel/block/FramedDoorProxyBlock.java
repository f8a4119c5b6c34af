package hu.zennerel.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Proxy cell of a framed door (arch, iris, BigO, security doors 2 and 3). Next to the physics
 * properties it carries NAVIGATION_PASSABLE, which the door managers set from the door's pose and
 * the proxies read in isPathfindable.
 */
public abstract class FramedDoorProxyBlock extends MultiblockProxyBlock {
    /**
     * Whether mobs may path through this cell. It defaults to false, so a new proxy blocks
     * navigation until its manager marks it passable.
     */
    public static final BooleanProperty NAVIGATION_PASSABLE = BooleanProperty.create("navigation_passable");

    protected FramedDoorProxyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState().setValue(NAVIGATION_PASSABLE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(NAVIGATION_PASSABLE);
    }
}
