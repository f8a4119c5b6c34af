// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.item;

/** A pickaxe (tiers are not modelled). */
public class PickaxeItem extends Item {
    public PickaxeItem(Properties properties) {
        super(properties);
    }
}
