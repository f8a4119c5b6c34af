/*
 * Lets a player retexture a BigO door's frame by using a block item on one of its frame cells, or
 * restore the default frame by sneaking with an empty hand. tryApply checks that the clicked block
 * is the BigO block or a "bigo" proxy, then finds the controller through BigODoorManager. It
 * confirms that the clicked offset is a frame cell for the controller's facing and checks build
 * rights. On the server only, it then stores the block's registry id on the controller's block
 * entity. decode turns a stored id back into a block state, keeping only full solid model blocks.
 */
package hu.zennerel.util;

import hu.zennerel.block.BigODoorBlock;
import hu.zennerel.blockentity.BigODoorBlockEntity;
import hu.zennerel.blockentity.MultiblockProxyBlockEntity;
import hu.zennerel.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

public final class BigOFrameMaterial {
    private BigOFrameMaterial() {}

    /**
     * Returns null for an unparsable or unregistered id, and for any block whose default state is
     * air, is not rendered as a plain model, or lacks a full-cube collision shape.
     */
    public static BlockState decode(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null || !BuiltInRegistries.BLOCK.containsKey(location)) return null;
        BlockState candidate = BuiltInRegistries.BLOCK.get(location).defaultBlockState();
        // Collision is tested against an empty getter at the origin, so the result depends only on
        // the block's default state and not on the world.
        return candidate.isAir() || candidate.getRenderShape() != RenderShape.MODEL
                || !candidate.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO) ? null : candidate;
    }

    public static boolean tryApply(Level level, BlockPos pos, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Clear mode needs both sneaking and an empty hand; sneaking while holding a block still
        // sets a new material.
        boolean clear = player.isShiftKeyDown() && stack.isEmpty();
        // Returning false leaves the interaction to other handlers when the held item is neither a
        // block nor an empty sneaking hand.
        if (!clear && !(stack.getItem() instanceof BlockItem)) return false;
        if (!level.getBlockState(pos).is(ModBlocks.BIGO.get())
                && !(level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy && proxy.isType("bigo"))) {
            return false;
        }
        BlockPos controller = BigODoorManager.findController(level, pos);
        // The click offset is taken relative to the controller, so clicks on BigO cells outside
        // the frame geometry fall through with false.
        if (controller == null || !BigOFrameGeometry.isFrameCell(
                level.getBlockState(controller).getValue(BigODoorBlock.FACING), pos.subtract(controller))) return false;
        if (!(level.getBlockEntity(controller) instanceof BigODoorBlockEntity big)) return false;
        if (player.isSpectator() || !player.mayBuild() || !level.mayInteract(player, controller)) return false;
        // Clearing stores an empty id on the block entity.
        String id = clear ? "" : BuiltInRegistries.BLOCK.getKey(((BlockItem) stack.getItem()).getBlock()).toString();
        // Once every check passes, both sides return true, but only the server changes the
        // material and sends the action-bar message.
        if (!level.isClientSide()) {
            // The same decode test rejects slabs, glass-like and other non-full blocks, so an id
            // stored by this method always decodes.
            if (!clear && decode(id) == null) {
                player.displayClientMessage(Component.literal("Use a full block to change the frame texture."), true);
            } else {
                big.setFrameMaterial(id);
                player.displayClientMessage(Component.literal(clear ? "BigO frame texture restored." : "BigO frame texture updated."), true);
            }
        }
        return true;
    }
}
