/*
 * Opens the auto-close timer menu when a sneaking player uses a clock on a timed door or on a
 * controller linked to one. The door comes either from the clicked controller's link or from a
 * search starting at the clicked block. A throwaway menu is checked before the real one is opened.
 */
package hu.zennerel.util;

import hu.zennerel.blockentity.DoorControllerBlockEntity;
import hu.zennerel.blockentity.TimedDoorBlockEntity;
import hu.zennerel.menu.DoorTimerMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public final class DoorTimerInteraction {
    private DoorTimerInteraction() {}

    /**
     * Sneak-using a clock on a timed door or its linked controller opens the
     * auto-close timer menu.
     */
    public static boolean open(Level level, BlockPos clicked,
                               Player player, InteractionHand hand) {
        if (!player.isShiftKeyDown()
                || !player.getItemInHand(hand).is(Items.CLOCK)) return false;

        DoorControllerBlockEntity controller =
                level.getBlockEntity(clicked) instanceof DoorControllerBlockEntity value ? value : null;
        BlockPos main = controller == null
                ? DoorControllerLinkHandler.findDoorController(level, clicked)
                : controller.getLinkedDoorPos();
        if (main == null || !level.hasChunkAt(main)
                || !(level.getBlockEntity(main) instanceof TimedDoorBlockEntity door)) {
            // Returning false lets the clock use fall through when no loaded timed door is found.
            return false;
        }

        // On the client the use is consumed without opening anything; the server opens the menu.
        if (!(player instanceof ServerPlayer serverPlayer)) return true;
        SimpleMenuProvider provider = new SimpleMenuProvider(
                (id, inventory, ignored) -> new DoorTimerMenu(id, inventory, door, clicked, controller),
                Component.literal("Door auto-close"));
        // Menu id -1 marks a copy used only to run stillValid, so a refused player gets a message
        // rather than a menu.
        DoorTimerMenu validationMenu = new DoorTimerMenu(
                -1, player.getInventory(), door, clicked, controller);
        if (!validationMenu.stillValid(player)) {
            // The message depends on whether the click came through a controller.
            player.displayClientMessage(Component.literal(controller == null
                    ? "Configure this door's timer through its linked Door Controller."
                    : "The linked door is unavailable or cannot be configured here."), true);
            return true;
        }
        serverPlayer.openMenu(provider);
        return true;
    }
}
