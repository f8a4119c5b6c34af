package hu.zennerel.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

/** Block item of a door that needs more than one block; its tooltip shows the footprint. */
public class SizedBlockItem extends BlockItem {
    private final int width;
    private final int length;

    /**
     * @param width Footprint width in blocks.
     * @param length Footprint length in blocks.
     */
    public SizedBlockItem(Block block, Item.Properties properties, int width, int length) {
        super(block, properties);
        this.width = width;
        this.length = length;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flags) {
        super.appendHoverText(stack, context, lines, flags);
        // For example, a 1 x 7 door shows "Required space: 1 x 7 blocks".
        lines.add(Component.literal("Required space: " + width + " x " + length + " blocks").withStyle(ChatFormatting.GRAY));
    }
}
