// Stand-in for Mojang DataFixerUpper (com.mojang.serialization): holds only what this mod calls.
package com.mojang.serialization;

import java.util.function.Supplier;

/** Only declared and returned by the mod; nothing here encodes or decodes. */
public class MapCodec<A> {
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>();
    }
}
