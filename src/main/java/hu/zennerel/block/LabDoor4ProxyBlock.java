/*
 * Stands in for a lab door 4 controller at one cell. Clicks, neighbour updates, shape queries,
 * player breaks and explosions here all go to LabDoor4Manager with this cell's position, and the
 * block keeps no state of its own. Use, redstone and whole-door removal run only on the server,
 * while the shape comes from the manager on both sides.
 */
package hu.zennerel.block;

import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.util.LabDoor4Manager;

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
 * Legacy invisible cell of lab door 4, from before its cells became MULTIBLOCK_PROXY blocks.
 * Nothing places it any more; cells left in older worlds still hand use, redstone, shape and
 * destruction to LabDoor4Manager, so they behave like the controller.
 */
public class LabDoor4ProxyBlock extends NonReplaceableDoorBlock {

    public LabDoor4ProxyBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A debug tool in either hand gets PASS, so the click does not work the door.
        if (ProxyDebugToolItem.isDebugTool(player.getMainHandItem())
                || ProxyDebugToolItem.isDebugTool(player.getOffhandItem())) {
            return InteractionResult.PASS;
        }
        if (level instanceof ServerLevel serverLevel) {
            LabDoor4Manager.forwardUse(serverLevel, pos);
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server, so both sides treat
        // the click as handled.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, neighborBlock, fromPos, moving);
        // Every neighbour change is forwarded, not just a change in power, and the manager judges
        // it.
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            LabDoor4Manager.forwardRedstone(serverLevel, pos);
        }
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // An open door gives an empty shape, so the doorway can be walked through and clicked
        // past. Otherwise the cell takes the manager's door shape for this position. Collision
        // follows the same rule.
        return LabDoor4Manager.isOpenAt(level, pos) ? Shapes.empty() : LabDoor4Manager.getDoorShapeAt(level, pos);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return LabDoor4Manager.isOpenAt(level, pos) ? Shapes.empty() : LabDoor4Manager.getDoorShapeAt(level, pos);
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // No entity can break a cell.
        return false;
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Progress per tick is fixed and ignores hardness and tool tier. With any pickaxe, 0.025
        // finishes in 40 ticks; otherwise 0.01 takes 100 ticks.
        return player.getMainHandItem().getItem() instanceof PickaxeItem ? 0.025f : 0.01f;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The manager removes the whole door first, and then the inherited handling runs for this
        // cell.
        if (!level.isClientSide()) {
            LabDoor4Manager.breakWholeDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        // An explosion at this cell takes the whole door through the manager, on the server only.
        if (!level.isClientSide()) {
            LabDoor4Manager.explodeWholeDoor(level, pos);
        }
        super.wasExploded(level, pos, explosion);
    }
}
