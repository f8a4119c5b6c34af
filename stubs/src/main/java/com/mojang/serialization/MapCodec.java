// Stand-in for Mojang DataFixerUpper (com.mojang.serialization): holds only what this mod calls.
package com.mojang.serialization;

import java.util.function.Supplier;

/** Only declared and returned by the mod; here it just yields a value on demand. */
public class MapCodec<A> {
    private final Supplier<A> value;

    protected MapCodec(Supplier<A> value) {
        this.value = value;
    }

    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>(() -> value);
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>(value);
    }

    /** The value this codec stands for (built by its supplier). */
    public A value() {
        return value.get();
    }
}
