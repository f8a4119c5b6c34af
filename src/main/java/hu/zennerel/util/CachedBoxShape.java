/*
 * Memoizes one box shape: get returns the same VoxelShape instance while the six bounds match
 * exactly, and builds and stores a new one whenever any bound differs.
 */
package hu.zennerel.util;

import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CachedBoxShape {
    private VoxelShape shape;
    private double x0;
    private double y0;
    private double z0;
    private double x1;
    private double y1;
    private double z1;

    public VoxelShape get(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (shape == null
                || x0 != minX || y0 != minY || z0 != minZ
                || x1 != maxX || y1 != maxY || z1 != maxZ) {
            shape = Shapes.box(minX, minY, minZ, maxX, maxY, maxZ);
            x0 = minX; y0 = minY; z0 = minZ;
            x1 = maxX; y1 = maxY; z1 = maxZ;
        }
        return shape;
    }
}
