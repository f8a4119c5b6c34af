/*
 * Keeps door-controller links current when blocks are broken, and routes right-clicks on doors to
 * the right handler. On a server-side break, the position found by
 * DoorControllerLinkHandler.findDoorController is checked one tick later, and its link is dropped
 * if a different block now stands there. On a right-click, the timer, texture brush and
 * frame-material handlers get the first chance to consume the click. After that, a held
 * DoorControllerItem links itself to the found position. Any other item is stopped from using a
 * linked door, unless a hatch proxy allows building with it.
 */
package hu.zennerel.listener;

import hu.zennerel.block.HatchDoor2ProxyBlock;
import hu.zennerel.block.HatchDoor3ProxyBlock;
import hu.zennerel.block.HatchDoor4ProxyBlock;
import hu.zennerel.item.DoorControllerItem;
import hu.zennerel.util.ArkFrameMaterial;
import hu.zennerel.util.BigOFrameMaterial;
import hu.zennerel.util.DoorControllerLinkHandler;
import hu.zennerel.util.DoorControllerLinks;
import hu.zennerel.util.DoorTextureBrush;
import hu.zennerel.util.DoorTimerInteraction;
import hu.zennerel.util.ScheduledTaskManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class DoorControllerListener {
  private DoorControllerListener() {}

  @SubscribeEvent
  public static void onBlockBreak(BlockEvent.BreakEvent event) {
    // Links live only on the server, so client-side break events are ignored.
    if (!(event.getLevel() instanceof ServerLevel level)) return;
    BlockPos controller = DoorControllerLinkHandler.findDoorController(level, event.getPos());
    if (controller == null) return;
    // The block is captured now, before the break takes effect, so the delayed check compares
    // against what stood there when the break started.
    Block originalControllerBlock = level.getBlockState(controller).getBlock();
    // Check one tick later whether the block at that position was actually replaced.
    ScheduledTaskManager.schedule(
        level,
        1,
        () -> {
          // If the chunk is unloaded, the link is left alone rather than being treated as a
          // removed block. If the break was cancelled, the block still matches and the link stays.
          if (level.hasChunkAt(controller) && !level.getBlockState(controller).is(originalControllerBlock)) {
            DoorControllerLinks.removeDoor(level, controller);
          }
        });
  }

  @SubscribeEvent
  public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
    Player player = event.getEntity();
    // The `||` chain short-circuits, so the first handler that returns true consumes the click and
    // the later ones never run.
    if (DoorTimerInteraction.open(event.getLevel(), event.getPos(), player, event.getHand())
        || DoorTextureBrush.tryApply(event.getLevel(), event.getPos(), player, event.getHand())
        || ArkFrameMaterial.tryApply(event.getLevel(), event.getPos(), player, event.getHand())
        || BigOFrameMaterial.tryApply(event.getLevel(), event.getPos(), player, event.getHand())) {
      // sidedSuccess gives each logical side its matching success result, so both sides agree that
      // the click was handled.
      event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
      event.setCanceled(true);
      return;
    }

    ItemStack held = player.getItemInHand(event.getHand());
    if (!(held.getItem() instanceof DoorControllerItem)) {
      // Returning without cancelling lets normal item use, such as block placement, go ahead on
      // hatch proxies that accept the held stack.
      if (HatchDoor4ProxyBlock.allowsBuilding(event.getLevel().getBlockState(event.getPos()), held)
          || HatchDoor3ProxyBlock.allowsBuilding(event.getLevel().getBlockState(event.getPos()), held)
          || HatchDoor2ProxyBlock.allowsBuilding(event.getLevel().getBlockState(event.getPos()), held)) return;
      // The linked-door guard runs only on the server; the client lets the click through.
      if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel level)) return;
      BlockPos door = DoorControllerLinkHandler.findDoorController(level, event.getPos());
      // Only doors that have a controller link are guarded; an unlinked door keeps its normal
      // right-click behaviour.
      if (door != null && DoorControllerLinks.isDoorLinked(level, door)) {
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
      }
      return;
    }
    // This runs on both sides. The client uses it to highlight the door, and the server uses it to
    // send an action-bar message with the coordinates.
    BlockPos linked = DoorControllerLinkHandler.findDoorController(event.getLevel(), event.getPos());
    if (linked == null) return;
    DoorControllerItem.setLinkedDoor(held, linked, event.getLevel());
    if (event.getLevel().isClientSide()) DoorControllerItem.showLinkedDoorHighlight(event.getLevel(), linked, 100);
    else player.displayClientMessage(Component.literal("Door Controller linked: X " + linked.getX() + " Y " + linked.getY() + " Z " + linked.getZ()), true);
    event.setCancellationResult(InteractionResult.SUCCESS);
    event.setCanceled(true);
  }
}
