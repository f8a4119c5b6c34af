/*
 * Memoises a built value per origin, facing and pose in a per-thread map kept in access order, so
 * the least recently used entry is evicted once 64 are held.
 */
package hu.zennerel.util;

import java.util.LinkedHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Small per-thread least-recently-used cache for repeated footprint discovery.
 */
public final class DoorFootprintCache<T> {
    private record Key(BlockPos origin, Direction facing, int pose) {}

    private final ThreadLocal<LinkedHashMap<Key, T>> cache =
            ThreadLocal.withInitial(() -> new LinkedHashMap<>(16, 0.75f, true));

    public T get(BlockPos origin, Direction facing, int pose, Supplier<T> build) {
        LinkedHashMap<Key, T> entries = cache.get();
        // The origin is copied to an immutable position so a caller's mutable position cannot
        // change the stored key.
        Key key = new Key(origin.immutable(), facing, pose);
        T value = entries.get(key);
        if (value != null) return value;

        value = build.get();
        if (entries.size() >= 64) {
            entries.remove(entries.keySet().iterator().next());
        }
        entries.put(key, value);
        return value;
    }
}
