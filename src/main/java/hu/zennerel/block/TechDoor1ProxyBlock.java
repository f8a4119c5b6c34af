package hu.zennerel.block;

import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.util.TechDoor1Manager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Legacy invisible cell of the 9x5 tech door, from before its cells became MULTIBLOCK_PROXY
 * blocks. Nothing places it any more; cells left in older worlds still hand use, redstone, shape
 * and destruction to TechDoor1Manager, so they behave like the controller.
 */
public class TechDoor1ProxyBlock extends NonReplaceableDoorBlock {

    public TechDoor1ProxyBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Nothing is drawn here; the controller renders the whole door.
        return RenderShape.INVISIBLE;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // With the debug tool in either hand, the proxy is left to the tool and the door is not
        // used.
        if (ProxyDebugToolItem.isDebugTool(player.getMainHandItem())
                || ProxyDebugToolItem.isDebugTool(player.getOffhandItem())) {
            return InteractionResult.PASS;
        }
        if (level instanceof ServerLevel serverLevel) {
            TechDoor1Manager.forwardUse(serverLevel, pos, player);
        }
        // The tech door is worked by redstone only, so, like its controller, the cell passes the
        // click on.
        return InteractionResult.PASS;
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            // Relays neighbor changes, so power reaching any part reaches the door logic.
            TechDoor1Manager.forwardRedstone(serverLevel, pos);
        }
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only the moving panel cells of a fully open door empty; the frame columns and the top
        // row keep their shape, as in the controller's collision.
        return TechDoor1Manager.isPassableAt(level, pos) ? Shapes.empty() : TechDoor1Manager.getDoorShapeAt(level, pos);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return TechDoor1Manager.isPassableAt(level, pos) ? Shapes.empty() : TechDoor1Manager.getDoorShapeAt(level, pos);
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Same fixed rates as the controller: 30 ticks with a pickaxe, 90 otherwise.
        return player.getMainHandItem().getItem() instanceof PickaxeItem ? 0.033333335F : 0.011111111F;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // Breaking any part removes the whole door.
            TechDoor1Manager.breakWholeDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide()) {
            TechDoor1Manager.explodeWholeDoor(level, pos);
        }
        super.wasExploded(level, pos, explosion);
    }
}
