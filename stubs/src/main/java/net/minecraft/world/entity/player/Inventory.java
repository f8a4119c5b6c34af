// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The player's 36 main slots (0-8 the hotbar), one offhand slot, and the selected hotbar slot. */
public class Inventory {
    public final Player player;
    public final List<ItemStack> items = new ArrayList<>();
    public final List<ItemStack> offhand = new ArrayList<>();
    public int selected;

    public Inventory(Player player) {
        this.player = player;
        for (int i = 0; i < 36; i++) items.add(ItemStack.EMPTY);
        offhand.add(ItemStack.EMPTY);
    }

    public ItemStack getSelected() {
        return items.get(selected);
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }
}
