/*
 * Reads the "tab" command output for the mod's main creative tab. It checks the tab's id and
 * translation key, then compares the indented item lines, in order, with the expected list. It
 * also checks the tab icon, and that items left out of the tab are still registered items.
 */
package hu.zennerel.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The mod's creative tab and what it lists. */
class ModCreativeTabsJobsTest {
    @Test
    void mainTabListsTheDoorsButNotHiddenItems() {
        String out = Game.boot().run("tab");
        assertTrue(out.startsWith("tab g3project_doors_reborn:main \"itemGroup.g3project_doors_reborn.main\""), out);
        // Only lines indented by two spaces are entries; stripping the namespace leaves bare paths
        // to compare.
        List<String> items = Arrays.stream(out.split("\n"))
                .filter(line -> line.startsWith("  "))
                .map(line -> line.trim().replace("g3project_doors_reborn:", ""))
                .toList();
        // The tab's listing order is part of the check, because List equality compares element by
        // element.
        assertEquals(List.of("door_base_block", "hardened_base_block", "proxy_detector", "door_controller",
                "tech_door1", "tech_door_glass", "silo_door", "plasma_door", "ship_door", "ark", "bigo",
                "security_door2", "iris", "arch_door", "elevator_door", "sliding_security_door", "g3_door_3x3",
                "g3_door_3x3_v2", "factory_door1", "security_door1", "lab_door1", "lab_door2", "lab_door3",
                "lab_door4", "lab_door5", "lab_door6", "iron_door_1", "iron_door_2", "iron_door_3", "iron_door_4",
                "iron_trapdoor_1", "iron_trapdoor_2", "simple_door_1", "simple_door_2", "simple_door_3",
                "simple_door_4", "simple_door_5"), items);
        // The icon is the TAB_ICON item, which the list above does not contain.
        assertEquals(ModBlocks.TAB_ICON.get(), ModCreativeTabs.MAIN_TAB.get().getIconItem().getItem());
        // Registered items that the tab leaves out.
        for (String hidden : List.of("ramp", "hatch_door1", "hatch_door2", "hatch_door3", "hatch_door4",
                "securitydoor3", "proxy_debug_tool", "tab_icon")) {
            // Each of these is registered yet absent from the listing, so the tab leaves them out;
            // it is not a matter of the items being missing from the registry.
            assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", hidden)), hidden);
        }
    }
}
