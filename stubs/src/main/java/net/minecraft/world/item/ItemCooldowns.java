// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Ticks left per item; the player's tick counts them down. */
public class ItemCooldowns {
    private final Map<Item, Integer> remaining = new HashMap<>();

    public void addCooldown(Item item, int ticks) {
        remaining.put(item, ticks);
    }

    public boolean isOnCooldown(Item item) {
        return remaining.getOrDefault(item, 0) > 0;
    }

    public void tick() {
        remaining.replaceAll((item, ticks) -> ticks - 1);
        remaining.values().removeIf(ticks -> ticks <= 0);
    }
}
