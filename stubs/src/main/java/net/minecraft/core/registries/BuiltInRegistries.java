// Stand-in for Minecraft 1.21.1 (net.minecraft.core.registries): holds only what this mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The game's registries. REGISTRY holds them all, in the order the host fires registration:
 * blocks, items, block entity types, menus, sound events, creative tabs.
 */
public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY =
            new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));
    public static final Registry<Block> BLOCK = add(Registries.BLOCK);
    public static final Registry<Item> ITEM = add(Registries.ITEM);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<MenuType<?>> MENU = add(Registries.MENU);
    public static final Registry<SoundEvent> SOUND_EVENT = add(Registries.SOUND_EVENT);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(Registries.CREATIVE_MODE_TAB);

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> add(ResourceKey<Registry<T>> key) {
        return Registry.register(REGISTRY, key.location(), new Registry<>(key));
    }
}
