// Stand-in for Minecraft 1.21.1 client: holds only what this mod calls.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Screen constructors by menu type, filled by RegisterMenuScreensEvent. */
public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {
    }

    public static <M extends AbstractContainerMenu, U extends Screen> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        SCREENS.put(type, constructor);
    }

    /**
     * What the client does when the server opens a menu: builds the client's menu from the type and
     * opens the registered screen over it. The player's containerMenu is left alone, because client
     * and server share one player here and that field is the server's menu.
     */
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int containerId,
                                                               Component title) {
        T menu = type.create(containerId, minecraft.player.getInventory());
        open(type, menu, minecraft, title);
    }

    /**
     * For the host whose client shares the server's player: opens the screen registered for the
     * type over the given (server) menu. Returns it, or null (opening nothing) if none is registered.
     */
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> Screen open(MenuType<?> type, M menu, Minecraft minecraft,
                                                               Component title) {
        ScreenConstructor<M, ?> constructor = (ScreenConstructor<M, ?>) SCREENS.get(type);
        if (constructor == null) return null;
        Inventory inventory = minecraft.player == null ? null : minecraft.player.getInventory();
        Screen screen = constructor.create(menu, inventory, title);
        minecraft.setScreen(screen);
        return screen;
    }

    /**
     * U is bounded by Screen alone: with "Screen & MenuAccess<T>" javac cannot type the mod's
     * implicitly typed constructor lambda.
     */
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
