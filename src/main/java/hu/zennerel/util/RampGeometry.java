/*
 * Computes per-block collision shapes for a hinged ramp from a horizontal facing and an animation
 * progress running from 0 to DURATION. build describes the model in pixel units as calls to cube:
 * a fixed frame, and a deck that tilts about a hinge and later slides outward. cube cuts each box
 * into 2-pixel slices along z and bounds every transformed slice with an axis-aligned box. build
 * then rotates those boxes to the facing and splits them into per-block VoxelShape pieces, and the
 * synchronized lookups cache the resulting immutable maps.
 */
package hu.zennerel.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class RampGeometry {
    /**
     * Progress 0 is the flat deck; progress 40 is a 40-degree tilt at full extension.
     */
    public static final int DURATION = 40;
    public static final double FRAME_SIDE = 0.5;
    /**
     * Block-space z of the hinge pivot: pixel z -48 becomes 3.5 + (-48 / 16) = 0.5.
     */
    public static final double HINGE_Z = 0.5;
    /**
     * Block-space z where the first fixed frame bar starts: 3.5 + 48 / 16 = 6.5.
     */
    public static final double FRAME_FRONT_Z = 6.5;

    /**
     * CACHE and MOVING are keyed by "facing:progress" strings; these plain HashMaps are only
     * touched inside synchronized methods.
     */
    private static final Map<String, Map<BlockPos, VoxelShape>> CACHE = new HashMap<>();
    private static final Map<String, Map<BlockPos, VoxelShape>> MOVING = new HashMap<>();
    private static final Map<Direction, Map<BlockPos, VoxelShape>> FIXED = new HashMap<>();

    private RampGeometry() {
    }

    /**
     * Frame plus deck. Progress is not clamped, so values outside 0..40 extrapolate the angle and
     * add new cache entries.
     */
    public static synchronized Map<BlockPos, VoxelShape> cells(Direction facing, int progress) {
        return CACHE.computeIfAbsent(facing + ":" + progress, key -> build(facing, progress, true, true));
    }

    public static synchronized Map<BlockPos, VoxelShape> movingCells(Direction facing, int progress) {
        return MOVING.computeIfAbsent(facing + ":" + progress, key -> build(facing, progress, false, true));
    }

    /**
     * Progress 0 is passed only because build needs one; the frame boxes ignore angle and
     * extension.
     */
    public static synchronized Map<BlockPos, VoxelShape> fixedCells(Direction facing) {
        return FIXED.computeIfAbsent(facing, key -> build(facing, 0, true, false));
    }

    /**
     * Unions the cells of all 41 frames, 0 to 40 inclusive; the set itself is rebuilt on each
     * call.
     */
    public static Set<BlockPos> sweep(Direction facing) {
        Set<BlockPos> result = new HashSet<>();
        for (int i = 0; i <= DURATION; i++) {
            result.addAll(cells(facing, i).keySet());
        }
        return result;
    }

    private static Map<BlockPos, VoxelShape> build(Direction facing, int progress, boolean fixed, boolean moving) {
        List<AABB> boxes = new ArrayList<>();
        if (fixed) {
            cube(boxes, -16, 64, 48, 48, 16, 8, 0, 0, 0, 0, 0, false);
            cube(boxes, -24, 64, -56, 8, 16, 112, 0, 0, 0, 0, 0, false);
            cube(boxes, -16, 64, -56, 48, 16, 8, 0, 0, 0, 0, 0, false);
            cube(boxes, 32, 64, -56, 8, 16, 112, 0, 0, 0, 0, 0, false);
        }
        // Worked example: progress 20 gives angle -20 degrees. Extension is 0 up to progress 12.5
        // and then grows linearly to 39 pixels at 40, so progress 20 gives 39 × 7.5 / 27.5 ≈
        // 10.64.
        double angle = -40.0 * progress / DURATION;
        double extension = 39.0 * Math.max(0, (progress - 12.5) / 27.5);
        if (moving) {
            // The first deck box only tilts; the other two also slide by extension, and the third
            // is first turned 40 degrees about pixel (y 76.61966, z 24.20755).
            cube(boxes, -16, 72, -48, 48, 8, 96, 0, 0, 0, angle, 0, true);
            cube(boxes, -15.9, 72.1, -7, 47.8, 7.8, 35, 0, 0, 0, angle, extension, true);
            cube(boxes, -15.89, 70.72966, 24.21755, 47.78, 5.95515, 4.99375, 40, 76.61966, 24.20755, angle, extension, true);
        }
        Map<BlockPos, VoxelShape> result = new HashMap<>();
        for (AABB original : boxes) {
            AABB bounds = rotate(original, facing);
            // The 1e-8 margin before ceil keeps a bound that rounding leaves slightly past a whole
            // block, such as 3.0000000001, from adding an extra cell at x = 3.
            for (int x = (int) Math.floor(bounds.minX); x < Math.ceil(bounds.maxX - 1.0e-8); x++) {
                for (int y = (int) Math.floor(bounds.minY); y < Math.ceil(bounds.maxY - 1.0e-8); y++) {
                    for (int z = (int) Math.floor(bounds.minZ); z < Math.ceil(bounds.maxZ - 1.0e-8); z++) {
                        // Clips the box to this cell's local 0..1 coordinates.
                        double x0 = Math.max(0, bounds.minX - x);
                        double y0 = Math.max(0, bounds.minY - y);
                        double z0 = Math.max(0, bounds.minZ - z);
                        double x1 = Math.min(1, bounds.maxX - x);
                        double y1 = Math.min(1, bounds.maxY - y);
                        double z1 = Math.min(1, bounds.maxZ - z);
                        // Skips slivers that only touch the cell, so no empty shapes are stored.
                        if (x1 - x0 < 1.0e-7 || y1 - y0 < 1.0e-7 || z1 - z0 < 1.0e-7) {
                            continue;
                        }
                        BlockPos pos = new BlockPos(x, y, z);
                        // Boxes that overlap the same cell are unioned into one shape.
                        result.merge(pos, Shapes.box(x0, y0, z0, x1, y1, z1), Shapes::or);
                    }
                }
            }
        }
        // Optimizes each merged shape, then returns an immutable copy that the caches can share.
        result.replaceAll((pos, shape) -> shape.optimize());
        return Map.copyOf(result);
    }

    private static void cube(List<AABB> out, double x, double y, double z, double w, double h, double d,
                             double localAngle, double pivotY, double pivotZ, double angle, double extension,
                             boolean moving) {
        // Cuts the box along z into 2-pixel slices, so d = 112 gives 56 slices, with the last one
        // clipped at z + d. Bounding each slice's rotated corners turns a tilted part into a
        // staircase of axis-aligned boxes.
        for (double start = z; start < z + d - 1.0e-8; start += 2.0) {
            double end = Math.min(z + d, start + 2.0);
            double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
            double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
            for (int ix = 0; ix < 2; ix++) {
                for (int iy = 0; iy < 2; iy++) {
                    for (int iz = 0; iz < 2; iz++) {
                        double px = x + ix * w;
                        double py = y + iy * h;
                        double pz = iz == 0 ? start : end;

                        double radians = Math.toRadians(localAngle);
                        double dy = py - pivotY;
                        double dz = pz - pivotZ;
                        // Local turn in the y-z plane about (pivotY, pivotZ), applied before the
                        // deck's own slide and tilt.
                        if (localAngle != 0.0) {
                            py = pivotY + Math.cos(radians) * dy + Math.sin(radians) * dz;
                            pz = pivotZ - Math.sin(radians) * dy + Math.cos(radians) * dz;
                        }

                        // Slides along model z first, then tilts about the hinge at pixel (y 80, z
                        // -48), which is block y 1, z 0.5.
                        if (moving) {
                            pz += extension;
                            radians = Math.toRadians(angle);
                            dy = py - 80.0;
                            dz = pz + 48.0;
                            py = 80.0 + Math.cos(radians) * dy + Math.sin(radians) * dz;
                            pz = -48.0 - Math.sin(radians) * dy + Math.cos(radians) * dz;
                        }

                        // Convert model pixels to block units; model X is inverted.
                        px = 2.5 - px / 16.0;
                        // Worked example: pixel y 64 maps to block y 0 and y 80 to 1; pixel z -56
                        // maps to 0 and 56 to 7; pixel x -16 maps to 3.5 and x 32 to 0.5.
                        py = py / 16.0 - 4.0;
                        pz = 3.5 + pz / 16.0;

                        // Taking the min and max over all eight corners absorbs both the rotation
                        // and the X flip, where pixel x 32..40 becomes block x 0.5..0.0.
                        minX = Math.min(minX, px);
                        minY = Math.min(minY, py);
                        minZ = Math.min(minZ, pz);
                        maxX = Math.max(maxX, px);
                        maxY = Math.max(maxY, py);
                        maxZ = Math.max(maxZ, pz);
                    }
                }
            }
            out.add(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
        }
    }

    /**
     * Quarter turns about the vertical axis through the centre of block (0, 0): EAST maps (x, z)
     * to (1 - z, x), SOUTH to (1 - x, 1 - z), and WEST to (z, 1 - x). NORTH and the vertical
     * directions leave the box unchanged.
     */
    public static AABB rotate(AABB box, Direction facing) {
        return switch (facing) {
            case EAST -> new AABB(1 - box.maxZ, box.minY, box.minX, 1 - box.minZ, box.maxY, box.maxX);
            case SOUTH -> new AABB(
                    1 - box.maxX, box.minY, 1 - box.maxZ,
                    1 - box.minX, box.maxY, 1 - box.minZ
            );
            case WEST -> new AABB(box.minZ, box.minY, 1 - box.maxX, box.maxZ, box.maxY, 1 - box.minX);
            default -> box;
        };
    }
}
