/*
 * Lets a brush toggle a door's alternate texture, and maps its resource paths to the matching
 * alternate files. tryApply finds the door from the clicked block and checks permission and the
 * per-door cooldown in DoorTextureState. It then flips the flag on the server and pushes the
 * change to clients. simpleTexture and resource pick file names from that flag.
 */
package hu.zennerel.util;

import hu.zennerel.block.PlasmaDoorBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class DoorTextureBrush {
    private DoorTextureBrush() {}

    public static ResourceLocation simpleTexture(BlockEntity entity, ResourceLocation current) {
        // For example door.png becomes door_simple.png when the flag is set; the last four
        // characters are replaced whatever they are.
        if (!(entity instanceof DoorTextureTarget target) || !target.textureState().original()) return current;
        String path = current.getPath();
        return ResourceLocation.fromNamespaceAndPath(
                current.getNamespace(),
                path.substring(0, path.length() - 4) + "_simple.png");
    }

    public static ResourceLocation resource(BlockEntity entity, ResourceLocation current) {
        if (!(entity instanceof DoorTextureTarget target) || !target.textureState().original()) return current;
        String path = current.getPath();
        // For example door.geo.json becomes door_original.geo.json and door.png becomes
        // door_original.png; other paths stay unchanged.
        if (path.endsWith(".geo.json")) {
            path = path.substring(0, path.length() - ".geo.json".length()) + "_original.geo.json";
        } else if (path.endsWith(".png")) {
            path = path.substring(0, path.length() - 4) + "_original.png";
        } else {
            return current;
        }
        return ResourceLocation.fromNamespaceAndPath(current.getNamespace(), path);
    }

    public static boolean tryApply(Level level, BlockPos clicked, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.is(Items.BRUSH)) return false;
        if (BigOTextureBrush.tryApply(level, clicked, player, hand)) return true;

        BlockPos pos = DoorControllerLinkHandler.findDoorController(level, clicked);
        // Returning false when no door is found lets the click fall through to other handling;
        // every later case consumes it.
        if (pos == null) return false;
        if (!(level.getBlockEntity(pos) instanceof DoorTextureTarget target)) return true;
        if (player.isSpectator() || !player.mayBuild()
                || !level.mayInteract(player, clicked) || !level.mayInteract(player, pos)) return true;

        if (!level.isClientSide()) {
            DoorTextureState appearance = target.textureState();
            if (!appearance.tryToggle(level.getGameTime(), player.isCreative())) {
                // Remaining ticks are rounded up to whole seconds: 21 ticks gives (21 + 19) / 20 =
                // 2.
                long seconds = (appearance.remaining(level.getGameTime()) + 19L) / 20L;
                player.displayClientMessage(Component.literal("You can change the texture again in " + seconds + " seconds."), true);
                return true;
            }

            BlockEntity entity = (BlockEntity) target;
            BlockState old = level.getBlockState(pos);
            BlockState next = old;
            // Blocks that expose ORIGINAL_TEXTURE get it set to the new flag, so the block state
            // matches the block entity.
            if (old.hasProperty(PlasmaDoorBlock.ORIGINAL_TEXTURE)) {
                next = old.setValue(PlasmaDoorBlock.ORIGINAL_TEXTURE, appearance.original());
                level.setBlock(pos, next, Block.UPDATE_CLIENTS);
            }
            entity.setChanged();
            level.sendBlockUpdated(pos, old, next, Block.UPDATE_CLIENTS);
            // The brush takes one point of damage in the slot of the hand that used it.
            stack.hurtAndBreak(1, player, hand == InteractionHand.MAIN_HAND
                    ? EquipmentSlot.MAINHAND
                    : EquipmentSlot.OFFHAND);
        }
        return true;
    }
}
