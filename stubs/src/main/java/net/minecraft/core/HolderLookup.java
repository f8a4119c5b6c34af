// Stand-in for Minecraft 1.21.1 (net.minecraft.core): holds only what this mod calls.
package net.minecraft.core;

import java.util.stream.Stream;

/** Registry access handed to save/load; nothing in this stand-in looks anything up through it. */
public interface HolderLookup {
    interface Provider {
        static Provider create(Stream<?> lookups) {
            return new Provider() {
            };
        }
    }
}
