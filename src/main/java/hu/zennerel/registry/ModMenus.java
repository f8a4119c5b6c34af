package hu.zennerel.registry;

import hu.zennerel.menu.DoorTimerMenu;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds the mod's menu types. The type is built only when the registry event fires, so get() is
 * meant for use after that point.
 */
public final class ModMenus {
    /**
     * The namespace must match the mod id, like ModSounds and ModCreativeTabs.
     */
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(
        BuiltInRegistries.MENU,
        "g3project_doors_reborn"
    );

    /**
     * The client builds its copy of the menu from the two-argument constructor, which has no
     * door; the server's copy is made by DoorTimerInteraction with the door it opened.
     */
    public static final Supplier<MenuType<DoorTimerMenu>> DOOR_TIMER = MENUS.register("door_timer",
        () -> new MenuType<>(DoorTimerMenu::new, FeatureFlags.DEFAULT_FLAGS));

    /**
     * Static holder only, never instantiated.
     */
    private ModMenus() {
    }

    /**
     * Call once with the mod event bus during mod construction.
     */
    public static void register(IEventBus modBus) {
        MENUS.register(modBus);
    }
}
