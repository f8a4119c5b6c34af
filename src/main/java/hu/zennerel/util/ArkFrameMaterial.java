/*
 * Lets a player retexture an Ark door frame by using a full-cube block item on the Ark controller
 * or one of its frame proxies, or restore the default texture by sneaking with an empty hand.
 * tryApply checks the held item and the clicked block, finds the controller through ArkDoorManager
 * and stores the chosen block id on its ArkDoorBlockEntity. decode decides whether an id names a
 * non-air, model-rendered block whose collision shape is a full cube.
 */
package hu.zennerel.util;

import hu.zennerel.blockentity.ArkDoorBlockEntity;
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

public final class ArkFrameMaterial {
    private ArkFrameMaterial() {
    }

    /** Resolves a block id to its default state if it is a full-cube model block, otherwise null. */
    public static BlockState decode(String identifier) {
        ResourceLocation id = ResourceLocation.tryParse(identifier);
        // Ids that cannot be parsed and ids missing from the block registry both yield null, the
        // same result as a block that is not a full cube.
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return null;
        BlockState state = BuiltInRegistries.BLOCK.get(id).defaultBlockState();
        return !state.isAir()
                && state.getRenderShape() == RenderShape.MODEL
                && state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                ? state
                : null;
    }

    /**
     * Returns true on both client and server once the click targets an Ark part the player may
     * edit, even when the server then rejects a non-full block with a message. False means nothing
     * here applied.
     */
    public static boolean tryApply(Level level, BlockPos pos, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        boolean reset = player.isShiftKeyDown() && stack.isEmpty();
        if (!reset && !(stack.getItem() instanceof BlockItem)) return false;
        // The clicked block must be the Ark controller itself or a proxy tagged "ark".
        if (!level.getBlockState(pos).is(ModBlocks.ARK.get())
                && !(level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && proxy.isType("ark"))) return false;

        BlockPos controllerPos = ArkDoorManager.findController(level, pos);
        // Because && binds tighter than ||, a position other than the controller is accepted only
        // when ArkDoorManager reports it as a frame proxy.
        if (controllerPos == null
                || !controllerPos.equals(pos)
                && !ArkDoorManager.isFrameProxy(level, pos)
                || !(level.getBlockEntity(controllerPos) instanceof ArkDoorBlockEntity controller)
                || player.isSpectator()
                || !player.mayBuild()
                || !level.mayInteract(player, controllerPos)) return false;

        // A reset stores an empty identifier and skips decode. Otherwise the held block's registry
        // id is stored, such as minecraft:stone for a stone block item.
        String incoming = reset
                ? ""
                : BuiltInRegistries.BLOCK.getKey(((BlockItem) stack.getItem()).getBlock()).toString();
        // Only the server changes the block entity and shows the action-bar message; the client
        // just reports the click as handled.
        if (!level.isClientSide()) {
            if (!reset && decode(incoming) == null) {
                player.displayClientMessage(Component.literal(
                        "Use a full block to change the frame texture."), true);
            } else {
                controller.setFrameMaterial(incoming);
                player.displayClientMessage(Component.literal(reset
                        ? "Ark frame texture restored."
                        : "Ark frame texture updated."), true);
            }
        }
        return true;
    }
}
