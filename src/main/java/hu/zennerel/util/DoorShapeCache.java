/*
 * blockBox and box hand back a shared VoxelShape when the same six coordinates were last stored in
 * their slot on this thread, and otherwise build and store a new one.
 */
package hu.zennerel.util;

import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Bounded thread-local cache of box shapes: 512 slots indexed by a hash of the
 * coordinates, where a colliding box replaces the slot's entry.
 */
public final class DoorShapeCache {
    private record Entry(
            double x0,
            double y0,
            double z0,
            double x1,
            double y1,
            double z1,
            VoxelShape shape
    ) {}

    private static final ThreadLocal<Entry[]> CACHE =
            ThreadLocal.withInitial(() -> new Entry[512]);

    private DoorShapeCache() {}

    /** Converts a 16x16-unit model box into a cached vanilla block-local shape. */
    public static VoxelShape blockBox(double x0, double y0, double z0, double x1, double y1, double z1) {
        // For example 0, 0, 0, 16, 3, 16 becomes 0, 0, 0, 1, 0.1875, 1.
        return box(x0 / 16.0, y0 / 16.0, z0 / 16.0, x1 / 16.0, y1 / 16.0, z1 / 16.0);
    }

    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        long hash = Double.doubleToLongBits(x0);
        hash = 31L * hash + Double.doubleToLongBits(y0);
        hash = 31L * hash + Double.doubleToLongBits(z0);
        hash = 31L * hash + Double.doubleToLongBits(x1);
        hash = 31L * hash + Double.doubleToLongBits(y1);
        hash = 31L * hash + Double.doubleToLongBits(z1);
        // The shift-multiply-shift mixing spreads high bits into the low nine bits that pick the
        // slot.
        hash ^= (hash >>> 33);
        hash *= 0xff51afd7ed558ccdL;
        hash ^= (hash >>> 33);

        int slot = (int) hash & 511;
        Entry[] cache = CACHE.get();
        Entry entry = cache[slot];
        // Equal slots are not trusted: all six coordinates must match, else the box is rebuilt and
        // overwrites the slot.
        if (entry != null && entry.x0 == x0 && entry.y0 == y0 && entry.z0 == z0
                && entry.x1 == x1 && entry.y1 == y1 && entry.z1 == z1) {
            return entry.shape;
        }

        VoxelShape shape = Shapes.box(x0, y0, z0, x1, y1, z1);
        cache[slot] = new Entry(x0, y0, z0, x1, y1, z1, shape);
        return shape;
    }
}
