// Stand-in for Minecraft 1.21.1 (net.minecraft.resources): holds only what this mod calls.
package net.minecraft.resources;

import net.minecraft.core.Registry;

/** An id inside a named registry. */
public final class ResourceKey<T> {
    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        // A new key each call; Minecraft interns keys, so equal keys there are one object.
        return new ResourceKey<>(registry.location, location);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        return new ResourceKey<>(ResourceLocation.withDefaultNamespace("root"), location);
    }

    /** Shorthand for a vanilla registry key. */
    public static <T> ResourceKey<Registry<T>> createRegistryKey(String path) {
        return createRegistryKey(ResourceLocation.withDefaultNamespace(path));
    }

    public ResourceLocation location() {
        return location;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ResourceKey<?> k && k.registryName.equals(registryName) && k.location.equals(location);
    }

    @Override
    public int hashCode() {
        return 31 * registryName.hashCode() + location.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + location + "]";
    }
}
