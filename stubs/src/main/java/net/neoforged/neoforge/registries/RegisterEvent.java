// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.registries): holds only what this mod calls.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import org.jetbrains.annotations.Nullable;

/**
 * Posted on the mod bus once per registry, in the order of BuiltInRegistries.REGISTRY
 * (blocks, items, block entity types, menus, sound events, creative tabs):
 * {@code for (Registry<?> r : BuiltInRegistries.REGISTRY) modBus.post(new RegisterEvent(r));}
 */
public class RegisterEvent extends Event implements IModBusEvent {
    private final Registry<?> registry;

    public RegisterEvent(Registry<?> registry) {
        this.registry = registry;
    }

    /** This event's registry if it is the one named by key, else null. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        return key.equals(registry.key()) ? (Registry<T>) registry : null;
    }
}
