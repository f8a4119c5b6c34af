// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;

/** A typed key of a loot context. */
public class LootContextParam<T> {
    private final ResourceLocation name;

    public LootContextParam(ResourceLocation name) { this.name = name; }

    @Override
    public String toString() { return "<parameter " + name + ">"; }
}
