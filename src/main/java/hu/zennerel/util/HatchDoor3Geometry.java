/*
 * Builds per-cell voxel shapes for a hatch whose cells are offsets from its controller. When
 * closed, only base cells collide, with a thin slab. At animation 2 each cell takes its piece of
 * the open hatch, computed at class load for the four horizontal facings from one-pixel frame rows
 * and two tilted leaves. Each box is mapped into block space and cut into cells. Wall hatches
 * convert the north open layout per facing through HatchWallMount on first use and cache the
 * result.
 */
package hu.zennerel.util;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Per-cell selection and collision shapes of the hatch door. */
public final class HatchDoor3Geometry {
    private static final VoxelShape SELECTION = DoorShapeCache.blockBox(0.0, 13.2, 0.0, 16.0, 16.6, 16.0);
    /**
     * 0.825 and 1.0375 are 13.2 and 16.6 sixteenths, so the slab pokes slightly above the cell's
     * top.
     */
    private static final VoxelShape CLOSED = Shapes.box(
            0.0, 0.825, 0.0, 1.0, 1.0375, 1.0);
    /**
     * Keyed by horizontal facings only; the static block fills exactly those four.
     */
    private static final Map<Direction, Map<BlockPos, VoxelShape>> OPEN = new EnumMap<>(Direction.class);
    private static final Map<Direction, Map<BlockPos, VoxelShape>> WALL_OPEN;

    static {
        for (Direction facing : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
            OPEN.put(facing, buildOpen(facing));
        }
        WALL_OPEN = new EnumMap<>(Direction.class);
    }

    private HatchDoor3Geometry() {
    }

    public static boolean isBaseCell(final int x, final int y, final int z, final boolean wall,
                                     final Direction facing) {
        // The floor base is the 2×2 at y 0. The wall base is two cells high (y 0 and 1) and two
        // wide in the wall's plane: along z at x 0 when facing lies on X, otherwise along x at z
        // 0.
        return wall
                ? y >= 0 && y < 2
                && (facing.getAxis() == Direction.Axis.X ? x == 0 && z >= 0 && z < 2
                : z == 0 && x >= 0 && x < 2)
                : isBaseCell(x, y, z);
    }

    public static VoxelShape selectionShape(final Direction facing, final boolean wall, final int animation,
                                            final int x, final int y, final int z) {
        return !wall ? selectionShape(facing, animation, x, y, z)
                : isBaseCell(x, y, z, true, facing) ? HatchWallMount.selection(facing)
                : collisionShape(facing, true, animation, x, y, z);
    }

    public static VoxelShape collisionShape(final Direction facing, final boolean wall, final int animation,
                                            final int x, final int y, final int z) {
        if (!wall) return collisionShape(facing, animation, x, y, z);
        // Only animation 2 uses the open layout; every other value collides in base cells alone.
        if (animation != 2) return isBaseCell(x, y, z, true, facing)
                ? HatchWallMount.selection(facing) : Shapes.empty();
        return wallCells(facing).getOrDefault(new BlockPos(x, y, z), Shapes.empty());
    }

    /** Lazily built per facing from the north-facing open cells. */
    private static synchronized Map<BlockPos, VoxelShape> wallCells(final Direction facing) {
        // Synchronized since the first call per facing mutates a plain EnumMap; later calls reuse
        // the cached map.
        return WALL_OPEN.computeIfAbsent(facing,
                key -> HatchWallMount.cells(OPEN.get(Direction.NORTH), key));
    }

    public static Set<BlockPos> openCells(final Direction facing, final boolean wall) {
        return wall ? wallCells(facing).keySet() : openCells(facing);
    }

    public static boolean isBaseCell(final int x, final int y, final int z) {
        return y == 0 && x >= 0 && x < 2 && z >= 0 && z < 2;
    }

    /**
     * Both coordinates are ignored; every cell gets the same shape.
     */
    public static VoxelShape selectionShape(final int x, final int z) {
        return SELECTION;
    }

    public static VoxelShape selectionShape(final Direction facing, final int animation, final int x, final int y, final int z) {
        return isBaseCell(x, y, z) ? SELECTION : collisionShape(facing, animation, x, y, z);
    }

    public static VoxelShape collisionShape(final Direction facing, final int animation, final int x, final int y, final int z) {
        if (animation != 2) return isBaseCell(x, y, z) ? CLOSED : Shapes.empty();
        return OPEN.get(facing).getOrDefault(new BlockPos(x, y, z), Shapes.empty());
    }

    public static Set<BlockPos> openCells(final Direction facing) { return OPEN.get(facing).keySet(); }

    public static double[] transform(final Direction facing, final int side, double x, double y, double z,
                                     final boolean open) {
        // Inputs are pixels centred on the hatch. Open leaves rotate in the x–y plane by −100° ×
        // side around a hinge at x = 13.4 × side, y = 16.45, so the two sides turn opposite ways.
        if (open) {
            final double pivotX = side * 13.4;
            final double pivotY = 16.45;
            final double radians = Math.toRadians(-side * 100);
            final double cos = Math.cos(radians);
            final double sin = Math.sin(radians);
            final double localX = x - pivotX;
            final double localY = y - pivotY;
            x = pivotX + localX * cos - localY * sin;
            y = pivotY + localX * sin + localY * cos;
        }

        // Facing then rotates the point about the vertical axis: none for north, a half turn for
        // south, quarter turns for east and west.
        final double yaw = switch (facing) {
            case SOUTH -> Math.PI;
            case EAST -> 3.0 * Math.PI / 2.0;
            case WEST -> Math.PI / 2.0;
            default -> 0.0;
        };
        final double cos = Math.cos(yaw);
        final double sin = Math.sin(yaw);
        // The centre maps to block coordinate 1.0 on x and z, the corner shared by the 2×2 base;
        // facing north, pixel (16, y, −16) lands at (2.0, y/16, 0.0).
        return new double[]{1.0 + (x * cos + z * sin) / 16.0, y / 16.0,
                1.0 + (-x * sin + z * cos) / 16.0};
    }

    private static Map<BlockPos, VoxelShape> buildOpen(final Direction facing) {
        final List<AABB> boxes = new ArrayList<>();
        // Frame rows, one pixel deep each, leaving a gap where the leaves swing out.
        for (int i = 0; i < 32; i++) {
            // inner is the row's distance from the centre line, 0 when the row touches it. Rows
            // past 13.34 are solid, while nearer rows leave a gap of half-width min(13.34,
            // 23.60657 − inner). Row −12..−11 has inner 11 and half-width 12.60657, which rounds
            // the gap's ends.
            final double from = -16.0 + i, to = from + 1.0;
            final double inner = (from > 0.0 || to < 0.0) ? Math.min(Math.abs(from), Math.abs(to)) : 0.0;
            final double half = inner > 13.34 ? 0.0
                    : Math.min(13.34, 23.60657 - inner);
            if (half == 0.0) {
                // Frame boxes pass open false, so only the facing rotation applies.
                boxes.add(bounds(facing, 0, -16.0, 13.2,
                        from, 16.0, 15.8, to, false));
            } else {
                boxes.add(bounds(facing, 0, -16.0, 13.2,
                        from, -half, 15.8, to, false));
                boxes.add(bounds(facing, 0, half, 13.2, from,
                        16.0, 15.8, to, false));
            }
        }
        // The two opened leaves, one per side.
        for (final int side : new int[]{-1, 1}) {
            for (int i = 0; i < 32; i++) {
                // Each leaf is 32 strips of 0.83125 pixels along z, reaching from 0.06 off the
                // centre line out to min(13.3, 23.55 − innerZ); open true turns them about the
                // hinge.
                final double from = -13.3 + 26.6 * i / 32.0;
                final double to = -13.3 + 26.6 * (i + 1) / 32.0;
                final double innerZ = (from > 0.0 || to < 0.0) ? Math.min(Math.abs(from), Math.abs(to)) : 0.0;
                final double outerX = Math.min(13.3, 23.55 - innerZ), innerX = 0.06;
                final double aabbFrom = side < 0 ? -outerX : innerX;
                final double aabbTo = side < 0 ? -innerX : outerX;
                boxes.add(bounds(facing, side, aabbFrom, 14.0, from, aabbTo, 16.18, to, true));
            }
        }

        final Map<BlockPos, VoxelShape> cells = new HashMap<>();
        // Split each box into its block cells, snapped outward to 1/64 with a small tolerance.
        for (final AABB box : boxes) for (int x = (int) Math.floor(box.minX); x < (int) Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < (int) Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < (int) Math.ceil(box.maxZ); z++) {
                    // Bounds are clipped to this cell's 0..1 range and snapped outward, e.g.
                    // lower(0.51) = 0.5 and upper(0.51) = 0.515625.
                    final double minX = lower(Math.max(0.0, box.minX - x));
                    final double maxX = upper(Math.min(1.0, box.maxX - x));
                    final double minY = lower(Math.max(0.0, box.minY - y));
                    final double maxY = upper(Math.min(1.0, box.maxY - y));
                    final double minZ = lower(Math.max(0.0, box.minZ - z));
                    final double maxZ = upper(Math.min(1.0, box.maxZ - z));
                    // A box that only grazes the cell snaps to zero thickness and is skipped.
                    if (maxX - minX < 1.0E-8 || maxY - minY < 1.0E-8 || maxZ - minZ < 1.0E-8) continue;
                    // Pieces from several boxes share a cell through an unoptimized OR; each cell
                    // is optimized once after all joins, and copyOf returns an immutable map.
                    cells.merge(new BlockPos(x, y, z), Shapes.box(minX, minY, minZ, maxX, maxY, maxZ),
                            (left, right) -> Shapes.joinUnoptimized(left, right, BooleanOp.OR));
                }
        cells.replaceAll((ignored, shape) -> shape.optimize());
        return Map.copyOf(cells);
    }

    /**
     * The 1e-7 tolerance stops values already on the 1/64 grid from moving a step because of float
     * error.
     */
    private static double lower(final double value) { return Math.floor(value * 64.0 + 1.0E-7) / 64.0; }
    private static double upper(final double value) { return Math.ceil(value * 64.0 - 1.0E-7) / 64.0; }

    /**
     * Transforms all eight corners and keeps their extremes, giving an axis-aligned box that
     * encloses the rotated box.
     */
    private static AABB bounds(final Direction facing, final int side,
                               final double fromX, final double fromY, final double fromZ,
                               final double toX, final double toY, final double toZ, final boolean open) {
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        for (final double x : new double[]{fromX, toX})
            for (final double y : new double[]{fromY, toY})
                for (final double z : new double[]{fromZ, toZ}) {
                    final double[] p = transform(facing, side, x, y, z, open);
                    minX = Math.min(minX, p[0]); minY = Math.min(minY, p[1]); minZ = Math.min(minZ, p[2]);
                    maxX = Math.max(maxX, p[0]); maxY = Math.max(maxY, p[1]); maxZ = Math.max(maxZ, p[2]);
                }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
