// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.server.level;

import java.util.OptionalInt;

import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * The server's player. It opens menus and keeps the open one as containerMenu; what a client would
 * hear (screen opened, data slot changed, screen closed) goes to {@link #connection} when the host
 * sets one.
 */
public class ServerPlayer extends Player {
    /** Stand-in for the link to this player's client; null means nobody listens. */
    public Connection connection;
    private int containerCounter;

    /** Stand-in constructor; the host also adds the player to the level's player list. */
    public ServerPlayer(ServerLevel level) {
        super(level);
    }

    /** Closes a menu that is no longer valid and sends changed data slots, as each server tick does. */
    @Override
    public void tick() {
        super.tick();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
        }
        containerMenu.broadcastChanges();
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        System.out.println("[menu] opened #" + menu.containerId + " \"" + provider.getDisplayName().getString() + "\"");
        if (connection != null) connection.openScreen(menu.containerId, menu.getType(), provider.getDisplayName());
        containerMenu = menu;
        menu.setSynchronizer((source, index, value) -> {
            if (connection != null) connection.setData(source.containerId, index, value);
        });
        return OptionalInt.of(menu.containerId);
    }

    @Override
    public void closeContainer() {
        int id = containerMenu.containerId;
        if (containerMenu != inventoryMenu) System.out.println("[menu] closed #" + id);
        if (connection != null) connection.closeScreen(id);
        super.closeContainer();
    }

    /**
     * What the server does when the client clicks button {@code buttonId} of menu {@code containerId}:
     * the open menu handles it if the ids match and it is still valid, then sends changed data.
     * Returns whether the menu accepted the click.
     */
    public boolean handleContainerButtonClick(int containerId, int buttonId) {
        if (containerMenu.containerId != containerId || isSpectator()) return false;
        if (!containerMenu.stillValid(this)) return false;
        boolean accepted = containerMenu.clickMenuButton(this, buttonId);
        if (accepted) containerMenu.broadcastChanges();
        return accepted;
    }

    /** Stand-in for the network link to the client: the host implements it. */
    public interface Connection {
        void openScreen(int containerId, MenuType<?> type, Component title);

        void setData(int containerId, int index, int value);

        void closeScreen(int containerId);
    }
}
