/*
 * Block item for Security Door III, built as a sized block item with arguments 1 and 7. Its
 * tooltip puts a translated full name and a group-limit line above whatever the superclass adds.
 */
package hu.zennerel.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

/** Block item for Security Door III; shows its full name and group limit in the tooltip. */
public final class MTDBlockItem extends SizedBlockItem {
    public MTDBlockItem(Block block, Item.Properties properties) {
        super(block, properties, 1, 7);
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            Item.TooltipContext context,
            List<Component> lines,
            TooltipFlag flags
    ) {
        // Records the starting size so that both inserted lines land before the superclass's
        // lines.
        int firstLine = lines.size();
        super.appendHoverText(stack, context, lines, flags);
        lines.add(firstLine, Component.translatable(
                        "tooltip.g3project_doors_reborn.securitydoor3.full_name")
                .withStyle(ChatFormatting.GRAY));
        // Passes 20 as the value filled into the translated group-limit text.
        lines.add(firstLine + 1, Component.translatable(
                        "tooltip.g3project_doors_reborn.securitydoor3.group_limit",
                        20)
                .withStyle(ChatFormatting.GRAY));
    }
}
