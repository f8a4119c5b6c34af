/*
 * Invisible filler block of the door that keeps no state of its own. A click or a neighbor update
 * passes this proxy's position to G3Door3x3V2Manager.forwardUse or forwardRedstone. Outline and
 * collision both come from the manager: they are empty while isOpenAt is true and otherwise take
 * the door shape for this position. Breaking or exploding a proxy removes the whole door through
 * the manager, and the mining speeds match those of the controller.
 */
package hu.zennerel.block;

import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.util.G3Door3x3V2Manager;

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

public class G3Door3x3V2ProxyBlock extends NonReplaceableDoorBlock {

    public G3Door3x3V2ProxyBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Debug tools in either hand bypass the door so the click passes on to the item.
        if (ProxyDebugToolItem.isDebugTool(player.getMainHandItem()) || ProxyDebugToolItem.isDebugTool(player.getOffhandItem())) {
            return InteractionResult.PASS;
        }

        if (level instanceof ServerLevel) {
            G3Door3x3V2Manager.forwardUse((ServerLevel) level, pos);
        }

        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);

        // Every neighbor update on the server is forwarded, so power next to any proxy reaches the
        // door's redstone logic.
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel) {
            G3Door3x3V2Manager.forwardRedstone(serverLevel, pos);
        }
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Unlike the controller, a proxy also loses its outline when the manager reports the door
        // open, so it cannot be targeted through the opening.
        return G3Door3x3V2Manager.isOpenAt(level, pos)
                ? Shapes.empty()
                : G3Door3x3V2Manager.getDoorShapeAt(level, pos);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return G3Door3x3V2Manager.isOpenAt(level, pos)
                ? Shapes.empty()
                : G3Door3x3V2Manager.getDoorShapeAt(level, pos);
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // The same fixed rates as the controller: 40 ticks with a pickaxe and 100 ticks without.
        return player.getMainHandItem().getItem() instanceof PickaxeItem ? 0.025F : 0.01F;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // Breaking a single proxy takes down every part of the door on the server side.
            G3Door3x3V2Manager.breakWholeDoor(level, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide()) {
            G3Door3x3V2Manager.explodeWholeDoor(level, pos);
        }
        super.wasExploded(level, pos, explosion);
    }
}
