package hu.zennerel.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hu.zennerel.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.Test;

import standin.Game;

/** J44: the MTD (security door 3) item's tooltip: name and group limit before the size line. */
class MTDBlockItemJobsTest {
    @Test
    void nameAndGroupLimitComeBeforeTheSizeLine() {
        Game.boot();
        Item item = ModBlocks.SECURITY_DOOR3_ITEM.get();
        List<Component> lines = new ArrayList<>(List.of(Component.literal("Security Door III")));
        item.appendHoverText(new ItemStack(item), Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        assertEquals(List.of("Security Door III",
                "tooltip.g3project_doors_reborn.securitydoor3.full_name",
                "tooltip.g3project_doors_reborn.securitydoor3.group_limit",
                "Required space: 1 x 7 blocks"), lines.stream().map(Component::getString).toList());
        assertEquals(List.of(20), List.of(((MutableComponent) lines.get(2)).getArgs()));
    }
}
