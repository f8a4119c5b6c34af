// Stand-in for NeoForge 21.1 / FML (net.neoforged.fml.loading): holds only what this mod calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The physical side; the host sets it before constructing the mod (CLIENT by default). */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
