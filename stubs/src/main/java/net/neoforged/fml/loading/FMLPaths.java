// Stand-in for NeoForge 21.1 / FML (net.neoforged.fml.loading): holds only what this mod calls.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Game folders. The game folder is the system property "standin.gamedir" if set, else
 * standin-game under the system temp dir; get() creates the folder.
 */
public enum FMLPaths {
    CONFIGDIR;

    public Path get() {
        String base = System.getProperty("standin.gamedir");
        Path root = base != null ? Path.of(base) : Path.of(System.getProperty("java.io.tmpdir"), "standin-game");
        Path path = root.resolve("config");
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }
}
