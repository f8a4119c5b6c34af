/*
 * Container menu for editing the auto-close timer of a door group. The server-side constructor
 * reads every group member and takes the settings with the highest revision as its draft. It then
 * publishes seconds, enabled, group size, controller use and a ready flag through five synced data
 * slots, which the client-side instance reads through its accessors. Button clicks change only the
 * server-side draft, and button 7 writes it to the whole group through DoorAutoClose.configure.
 * stillValid rechecks the door, reach, permissions and controller link on every click.
 */
package hu.zennerel.menu;

import hu.zennerel.blockentity.DoorControllerBlockEntity;
import hu.zennerel.blockentity.TimedDoorBlockEntity;
import hu.zennerel.registry.ModMenus;
import hu.zennerel.util.DoorAutoClose;
import hu.zennerel.util.DoorControllerLinkHandler;
import hu.zennerel.util.DoorControllerLinks;
import hu.zennerel.util.DoorTimerState;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class DoorTimerMenu extends AbstractContainerMenu {
  /**
   * The slots are: 0 seconds, 1 enabled, 2 group size, 3 opened through a controller, 4 ready. On
   * the client every slot reads 0 until the server syncs, so ready() stays false until then.
   */
  private final SimpleContainerData data = new SimpleContainerData(5);
  private final TimedDoorBlockEntity door;
  private final BlockPos anchor;
  private final DoorControllerBlockEntity controller;
  /**
   * The draft exists only on the server instance. Edits never touch slots 0 and 1, which keep the
   * values they had when the menu opened.
   */
  private int draftSeconds;
  private boolean draftEnabled;

  public DoorTimerMenu(int id, Inventory inventory) {
    this(id, inventory, null, null, null);
  }

  public DoorTimerMenu(
      int id,
      Inventory inventory,
      TimedDoorBlockEntity door,
      BlockPos anchor,
      DoorControllerBlockEntity controller) {
    super(ModMenus.DOOR_TIMER.get(), id);
    this.door = door;
    // An immutable copy is taken so that a caller reusing a mutable position cannot move the
    // anchor later.
    this.anchor = anchor == null ? null : anchor.immutable();
    this.controller = controller;
    // The slots are filled only for a server-side door. The client constructor passes null and
    // leaves all five slots at 0.
    if (door != null && door.getLevel() instanceof ServerLevel level) {
      List<TimedDoorBlockEntity> members = DoorAutoClose.members(level, door);
      // Start from the most recently revised settings in the group.
      DoorTimerState canonical =
          members.stream()
              .max(Comparator.comparingLong(member -> member.autoClose().revision()))
              .orElse(door)
              .autoClose();
      draftSeconds = canonical.seconds();
      draftEnabled = canonical.enabled();
      data.set(0, draftSeconds);
      data.set(1, draftEnabled ? 1 : 0);
      data.set(2, members.size());
      data.set(3, controller == null ? 0 : 1);
      data.set(4, 1);
    }
    addDataSlots(data);
  }

  public int seconds() { return data.get(0); }
  public boolean enabled() { return data.get(1) != 0; }
  public int groupSize() { return data.get(2); }
  public boolean throughController() { return data.get(3) != 0; }
  public boolean ready() { return data.get(4) != 0; }

  @Override
  public boolean stillValid(Player player) {
    // A client menu has no door, so it always stays open; the server decides when to close it.
    if (door == null) return true;
    if (!(door.getLevel() instanceof ServerLevel level)
        || door.isRemoved()
        || !level.hasChunkAt(door.getBlockPos())
        || level.getBlockEntity(door.getBlockPos()) != door
        || player.isSpectator()
        || !player.mayBuild()
        || player.distanceToSqr(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5) > 64
        || !level.mayInteract(player, anchor)) return false;
    List<TimedDoorBlockEntity> group = DoorAutoClose.members(level, door);
    // The menu closes if the group is empty, or if the player may not interact with any one
    // member.
    if (group.isEmpty() || group.stream().anyMatch(member -> !level.mayInteract(player, member.getBlockPos()))) return false;
    boolean linkedGroup = group.stream().anyMatch(member -> DoorControllerLinks.hasControllerLink(level, member.getBlockPos()));
    // Without a controller, the menu stays open only while no member has a controller link, so
    // linked groups can be edited only through their controller.
    if (controller == null) return !linkedGroup;
    // With a controller, it must still be the block entity at the anchor, within range of the
    // door, and linked to a member of this group.
    return !controller.isRemoved()
        && level.getBlockEntity(anchor) == controller
        && DoorControllerLinkHandler.isInRange(anchor, door.getBlockPos())
        && group.stream().anyMatch(member -> member.getBlockPos().equals(controller.getLinkedDoorPos()));
  }

  // Buttons: 10 clears, 20-29 append a digit, 11/12 enable/disable, 7 saves.
  @Override
  public boolean clickMenuButton(Player player, int id) {
    if (door == null || !stillValid(player)) return false;
    if (id == 10) draftSeconds = 0;
    else if (id >= 20 && id <= 29) {
      // Digits are appended in base ten. For example, a draft of 36 plus digit 5 gives 365. A
      // draft of 360 plus digit 9 gives 3609, which the 1 to 3600 check on save then refuses.
      if (draftSeconds > 360) return false;
      draftSeconds = draftSeconds * 10 + id - 20;
    } else if (id == 11 || id == 12) draftEnabled = id == 11;
    else if (id == 7 && draftSeconds >= 1 && draftSeconds <= 3600) {
      // The cast holds because stillValid has just required the door's level to be a ServerLevel.
      DoorAutoClose.configure((ServerLevel) door.getLevel(), door, draftEnabled, draftSeconds);
      player.displayClientMessage(Component.literal(
          draftEnabled ? "Auto-close set to " + draftSeconds + " seconds." : "Optional auto-close disabled."), true);
      player.closeContainer();
    } else return false;
    return true;
  }

  /**
   * The menu has no item slots, so shift-clicking never moves anything.
   */
  @Override
  public ItemStack quickMoveStack(Player player, int slot) {
    return ItemStack.EMPTY;
  }
}
