// Stand-in for NeoForge 21.1 / FML (net.neoforged.fml.config): holds only what this mod calls.
package net.neoforged.fml.config;

/** A registered config: its type and spec. */
public class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final String modId;

    public ModConfig(Type type, IConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return modId;
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }
}
