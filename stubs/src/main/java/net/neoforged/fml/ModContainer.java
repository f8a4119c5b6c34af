// Stand-in for NeoForge 21.1 / FML (net.neoforged.fml): holds only what this mod calls.
package net.neoforged.fml;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

/** The loader's handle on one mod. */
public class ModContainer {
    public ModContainer(String modId) {
    }

    /** The spec's values keep their defaults: the stand-in loads no config file. */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
    }
}
