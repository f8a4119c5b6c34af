/*
 * An invisible proxy cell of a ramp that hands its shape, collision, use, redstone and removal to
 * the ramp controller whose position its RampProxyBlockEntity stores. Each callback first resolves
 * that position through main(). When no position is found, use passes and redstone does nothing,
 * but the shape calls still go to RampManager, with a null controller. Removing a proxy by any
 * means destroys the controller while it is still a RampBlock, unless RampManager.isRemoving
 * reports that controller. The LIGHT_BLOCKING state switches the cell between fully light-blocking
 * and transparent.
 */
package hu.zennerel.block;

import com.mojang.serialization.MapCodec;

import hu.zennerel.blockentity.RampProxyBlockEntity;
import hu.zennerel.registry.ModBlocks;
import hu.zennerel.util.RampManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class RampProxyBlock extends NonReplaceableDoorEntityBlock {
    public static final MapCodec<RampProxyBlock> CODEC = simpleCodec(RampProxyBlock::new);

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * Selects whether this cell stops light; the constructor makes false the default.
     */
    public static final BooleanProperty LIGHT_BLOCKING = BooleanProperty.create("light_blocking");

    public RampProxyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState().setValue(LIGHT_BLOCKING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIGHT_BLOCKING);
    }

    /**
     * A true LIGHT_BLOCKING makes light lose all 15 levels here, while false lets it pass
     * undimmed.
     */
    public int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getValue(LIGHT_BLOCKING) ? 15 : 0;
    }

    /**
     * Skylight falls through only while LIGHT_BLOCKING is false, matching the zero light block
     * above.
     */
    public boolean propagatesSkylightDown(BlockState state, BlockGetter world, BlockPos pos) {
        return !state.getValue(LIGHT_BLOCKING);
    }

    @Override
    public boolean useShapeForLightOcclusion(BlockState state) {
        return false;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RampProxyBlockEntity(pos, state);
    }

    // Position of the ramp controller this proxy belongs to, or null if unknown.
    private BlockPos main(BlockGetter lev, BlockPos pos) {
        return lev.getBlockEntity(pos) instanceof RampProxyBlockEntity proxy ? proxy.controller() : null;
    }

    @Override
    public RenderShape getRenderShape(BlockState st) {
        // The proxy itself draws nothing.
        return RenderShape.INVISIBLE;
    }

    @Override
    public void neighborChanged(BlockState st, Level lev, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean movedByPiston) {
        // Any neighbor update at a proxy re-runs redstone handling for the whole ramp at its
        // controller, so power reaching any cell affects the ramp; this happens on the server
        // only.
        BlockPos mainPos = main(lev, pos);
        if (mainPos != null && lev instanceof ServerLevel sl) {
            RampManager.redstone(sl, mainPos);
        }
    }

    @Override
    public void onRemove(BlockState oldState, Level lev, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The block-type check skips state-only changes, such as toggling LIGHT_BLOCKING, which
        // would otherwise tear down the controller.
        if (!oldState.is(newState.getBlock()) && !lev.isClientSide()) {
            BlockPos mainPos = main(lev, pos);
            // The isRemoving check skips controllers RampManager is already removing, and the
            // RampBlock test avoids breaking whatever has replaced the controller.
            if (mainPos != null && !RampManager.isRemoving(mainPos) && lev.getBlockState(mainPos).getBlock() instanceof RampBlock) {
                lev.destroyBlock(mainPos, true);
            }
        }
        super.onRemove(oldState, lev, pos, newState, movedByPiston);
    }

    @Override
    public VoxelShape getShape(BlockState st, BlockGetter lev, BlockPos pos, CollisionContext ctx) {
        // Outline and collision both come from RampManager, computed from this cell and its
        // controller, so each proxy presents its slice of the ramp surface.
        return RampManager.shape(lev, pos, main(lev, pos));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState st, BlockGetter lev, BlockPos pos, CollisionContext ctx) {
        return RampManager.collisionShape(lev, pos, main(lev, pos), ctx);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState st, Level lev, BlockPos pos, Player pl, BlockHitResult hit) {
        BlockPos mainPos = main(lev, pos);
        if (mainPos != null && lev.getBlockState(mainPos).getBlock() instanceof RampBlock main) {
            return main.useWithoutItem(lev.getBlockState(mainPos), lev, mainPos, pl, hit);
        }
        return InteractionResult.PASS;
    }

    @Override
    public BlockState playerWillDestroy(Level pLevel, BlockPos pPos, BlockState pState, Player pPlayer) {
        BlockPos mainPos = main(pLevel, pPos);
        super.playerWillDestroy(pLevel, pPos, pState, pPlayer);
        if (!pLevel.isClientSide() && mainPos != null && pLevel.getBlockState(mainPos).getBlock() instanceof RampBlock) {
            // The controller drops items only when the player is not in creative and has the right
            // tool for the controller's state; passing the player credits the break to them.
            pLevel.destroyBlock(mainPos, !pPlayer.isCreative() && pPlayer.hasCorrectToolForDrops(pLevel.getBlockState(mainPos)), pPlayer);
        }
        return pState;
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block on any proxy gives the ramp item.
        return new ItemStack(ModBlocks.RAMP_ITEM.get());
    }
    @Override
    public PushReaction getPistonPushReaction(BlockState st) {
        // BLOCK stops pistons from moving a proxy away from its controller.
        return PushReaction.BLOCK;
    }
}
