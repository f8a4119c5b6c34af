// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Finds resources by id. */
@FunctionalInterface
public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);

    default Resource getResourceOrThrow(ResourceLocation id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    default BufferedReader openAsReader(ResourceLocation id) throws IOException {
        return getResourceOrThrow(id).openAsReader();
    }

    /**
     * Stand-in helper: resources read from the class path under {@code <root>/<namespace>/<path>},
     * e.g. root "data" for the server's data, "assets" for the client's resources.
     */
    static ResourceManager fromClasspath(String root) {
        return id -> {
            String name = root + "/" + id.getNamespace() + "/" + id.getPath();
            ClassLoader loader = ResourceManager.class.getClassLoader();
            return loader.getResource(name) == null
                    ? Optional.empty()
                    : Optional.of(new Resource(() -> loader.getResourceAsStream(name)));
        };
    }
}
