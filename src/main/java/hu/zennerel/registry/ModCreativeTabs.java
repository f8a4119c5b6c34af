/*
 * Registers one creative-mode tab, "main", through a deferred registry under the mod's namespace
 * and fills it with the mod's block items in a fixed order. Nothing is registered until register
 * is called with the mod event bus. After that, the tab builder runs during registry events, and
 * the display lambda reads the ModBlocks suppliers when the tab's contents are built.
 */
package hu.zennerel.registry;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds static registration state only, so the constructor is private.
 */
public final class ModCreativeTabs {
    /**
     * Entries registered here get ids in this namespace, so "main" becomes
     * g3project_doors_reborn:main.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(
            Registries.CREATIVE_MODE_TAB,
            "g3project_doors_reborn"
    );

    /**
     * The supplier is bound only after registration events fire. The icon is a lambda so the block
     * item is looked up when the icon is first needed, not at class load.
     */
    public static final Supplier<CreativeModeTab> MAIN_TAB = CREATIVE_MODE_TABS.register("main", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.g3project_doors_reborn.main"))
            .icon(() -> new ItemStack(ModBlocks.TAB_ICON.get()))
            .displayItems((parameters, output) -> {
                // The order of these accept calls is the order items appear in the tab, and each
                // supplier must already be registered through ModBlocks when the contents are
                // built.
                output.accept(ModBlocks.DOOR_BASE_BLOCK_ITEM.get());
                output.accept(ModBlocks.HARDENED_BASE_BLOCK_ITEM.get());
                output.accept(ModBlocks.PROXY_DETECTOR.get());
                output.accept(ModBlocks.DOOR_CONTROLLER_ITEM.get());
                output.accept(ModBlocks.TECH_DOOR1_ITEM.get());
                output.accept(ModBlocks.TECH_DOOR_GLASS_ITEM.get());
                output.accept(ModBlocks.SILO_DOOR_ITEM.get());
                output.accept(ModBlocks.PLASMA_DOOR_ITEM.get());
                output.accept(ModBlocks.SHIP_DOOR_ITEM.get());
                output.accept(ModBlocks.ARK_ITEM.get());
                output.accept(ModBlocks.BIGO_ITEM.get());
                output.accept(ModBlocks.SECURITY_DOOR2_ITEM.get());
                output.accept(ModBlocks.IRIS_ITEM.get());
                output.accept(ModBlocks.ARCH_DOOR_ITEM.get());
                output.accept(ModBlocks.ELEVATOR_DOOR_ITEM.get());
                output.accept(ModBlocks.SLIDING_SECURITY_DOOR_ITEM.get());
                output.accept(ModBlocks.G3_DOOR_3X3_ITEM.get());
                output.accept(ModBlocks.G3_DOOR_3X3_V2_ITEM.get());
                output.accept(ModBlocks.FACTORY_DOOR1_ITEM.get());
                output.accept(ModBlocks.SECURITY_DOOR1_ITEM.get());
                output.accept(ModBlocks.LAB_DOOR1_ITEM.get());
                output.accept(ModBlocks.LAB_DOOR2_ITEM.get());
                output.accept(ModBlocks.LAB_DOOR3_ITEM.get());
                output.accept(ModBlocks.LAB_DOOR4_ITEM.get());
                output.accept(ModBlocks.LAB_DOOR5_ITEM.get());
                output.accept(ModBlocks.LAB_DOOR6_ITEM.get());
                output.accept(ModBlocks.IRON_DOOR_1_ITEM.get());
                output.accept(ModBlocks.IRON_DOOR_2_ITEM.get());
                output.accept(ModBlocks.IRON_DOOR_3_ITEM.get());
                output.accept(ModBlocks.IRON_DOOR_4_ITEM.get());
                output.accept(ModBlocks.IRON_TRAPDOOR_1_ITEM.get());
                output.accept(ModBlocks.IRON_TRAPDOOR_2_ITEM.get());
                output.accept(ModBlocks.SIMPLE_DOOR_1_ITEM.get());
                output.accept(ModBlocks.SIMPLE_DOOR_2_ITEM.get());
                output.accept(ModBlocks.SIMPLE_DOOR_3_ITEM.get());
                output.accept(ModBlocks.SIMPLE_DOOR_4_ITEM.get());
                output.accept(ModBlocks.SIMPLE_DOOR_5_ITEM.get());
            })
            .build());

    private ModCreativeTabs() {
    }

    /**
     * Call this with the mod event bus during mod construction. Without it, the tab is never
     * registered and MAIN_TAB stays unbound.
     */
    public static void register(IEventBus modBus) {
        CREATIVE_MODE_TABS.register(modBus);
    }
}
