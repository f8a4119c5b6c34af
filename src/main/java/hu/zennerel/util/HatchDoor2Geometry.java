/*
 * Builds the collision and selection shapes of a two-by-two hatch, split into per-block cells
 * addressed by offsets from its corner. Closed, only the four base cells hold a flat slab. In
 * animation 2 the shapes come from OPEN, built once per facing in the static block from three
 * parts: a frame with a round opening, a tilted round lid and hardware boxes, each cut into block
 * cells. Wall variants hand the north open map to HatchWallMount and cache the result per facing
 * on first use. Cells missing from a map get an empty shape.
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

public final class HatchDoor2Geometry {
    /**
     * Selection slab in sixteenths, reaching a quarter pixel above the block top.
     */
    private static final VoxelShape SELECTION = DoorShapeCache.blockBox(0.0D, 12.8D, 0.0D, 16.0D, 16.25D, 16.0D);
    /**
     * The same slab in block units (0.8 = 12.8/16), ending flush with the top, used for collision
     * while not open.
     */
    private static final VoxelShape CLOSED = Shapes.box(0.0D, 0.8D, 0.0D, 1.0D, 1.0D, 1.0D);
    private static final Map<Direction, Map<BlockPos, VoxelShape>> OPEN = new EnumMap<>(Direction.class);
    /**
     * Boxes in pixels as {minX, minY, minZ, maxX, maxY, maxZ}, centred on the hatch axis.
     * raisedBounds tilts them with the lid; they span 14.85 to 18.3 px high, over the lid's 13.6
     * to 15.35 band.
     */
    private static final double[][] HARDWARE = {
            {-1.3D, 15.35D, -12.5D, 1.3D, 16.55D, 12.5D},
            {-12.5D, 15.35D, -1.3D, -1.3D, 16.55D, 1.3D},
            {1.3D, 15.35D, -1.3D, 12.5D, 16.55D, 1.3D},
            {-2.5D, 16.57D, -3.1D, 2.5D, 17.15D, 3.1D},
            {-1.75D, 17.17D, -2.7D, 1.75D, 17.9D, 2.7D},
            {-.85D, 17.92D, -1.9D, .85D, 18.04D, 1.9D},
            {-.5D, 18.06D, -1.53D, .5D, 18.3D, -0.5700000000000001D},
            {-.5D, 18.06D, 0.5700000000000001D, .5D, 18.3D, 1.53D},
            {-2.1D, 15.37D, -12.15D, 2.1D, 16.72D, -10.450000000000001D},
            {-1.7D, 16.74D, -11.770000000000001D, 1.7D, 16.9D, -10.83D},
            {-2.1D, 15.37D, 10.450000000000001D, 2.1D, 16.72D, 12.15D},
            {-1.7D, 16.74D, 10.83D, 1.7D, 16.9D, 11.770000000000001D},
            {-7.199999999999999D, 14.85D, 12.2D, -5.949999999999999D, 16.15D, 13.6D},
            {6D, 14.85D, 12.2D, 7.25D, 16.15D, 13.6D}
    };
    private static final Map<Direction, Map<BlockPos, VoxelShape>> WALL_OPEN = new EnumMap<>(Direction.class);
    static {
        for (Direction facing : new Direction[] { Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST })
            OPEN.put(facing, buildOpen(facing));
    }
    private HatchDoor2Geometry() {}

    /**
     * Floor base cells form the 2 by 2 square at relY 0.
     */
    public static boolean isBaseCell(int relX, int relY, int relZ) {
        return relY == 0 && relX >= 0 && relX < 2 && relZ >= 0 && relZ < 2;
    }
    /**
     * On a wall the square stands upright: two cells high, spread along z when facing east or west
     * and along x otherwise.
     */
    public static boolean isBaseCell(int relX, int relY, int relZ, boolean wall, Direction facing) {
        if (!wall) return isBaseCell(relX, relY, relZ);
        return relY >= 0 && relY < 2 && (facing.getAxis() == Direction.Axis.X
                ? relX == 0 && relZ >= 0 && relZ < 2
                : relZ == 0 && relX >= 0 && relX < 2);
    }
    public static VoxelShape selectionShape(Direction facing, boolean wall, int animation,
                                            int relX, int relY, int relZ) {
        if (!wall) return selectionShape(facing, animation, relX, relY, relZ);
        return isBaseCell(relX, relY, relZ, true, facing)
                ? HatchWallMount.selection(facing)
                : collisionShape(facing, true, animation, relX, relY, relZ);
    }
    /**
     * Ignores its arguments and returns the shared slab.
     */
    public static VoxelShape selectionShape(int relX, int relZ) { return SELECTION; }
    public static VoxelShape selectionShape(Direction facing, int animation, int relX, int relY, int relZ) {
        return isBaseCell(relX, relY, relZ)
                ? SELECTION
                : collisionShape(facing, animation, relX, relY, relZ);
    }

    public static VoxelShape collisionShape(int animation, int relX, int relZ) {
        return collisionShape(Direction.NORTH, animation, relX, 0, relZ);
    }

    /**
     * Outside animation 2, only base cells collide, with the closed slab. Once open, base cells
     * also take their shape from OPEN, which holds the frame ring.
     */
    public static VoxelShape collisionShape(Direction facing, int animation, int relX, int relY, int relZ) {
        if (animation != 2) return isBaseCell(relX, relY, relZ) ? CLOSED : Shapes.empty();
        return OPEN.get(facing).getOrDefault(new BlockPos(relX, relY, relZ), Shapes.empty());
    }
    public static VoxelShape collisionShape(Direction facing, boolean wall, int animation,
                                            int relX, int relY, int relZ) {
        if (!wall) return collisionShape(facing, animation, relX, relY, relZ);
        if (animation != 2) return isBaseCell(relX, relY, relZ, true, facing)
                ? HatchWallMount.selection(facing) : Shapes.empty();
        return wallCells(facing).getOrDefault(new BlockPos(relX, relY, relZ), Shapes.empty());
    }

    /**
     * The key set comes from a map made by Map.copyOf, so callers cannot change it.
     */
    public static Set<BlockPos> openCells(Direction facing) { return OPEN.get(facing).keySet(); }
    // Wall-mounted cells are derived lazily from the north-facing open shape
    private static synchronized Map<BlockPos, VoxelShape> wallCells(Direction facing) {
        // synchronized stops concurrent callers from running computeIfAbsent on the EnumMap at
        // once; each facing is built on first use and then reused.
        return WALL_OPEN.computeIfAbsent(facing, key -> HatchWallMount.cells(OPEN.get(Direction.NORTH), key));
    }
    public static Set<BlockPos> openCells(Direction facing, boolean wall) {
        return wall ? wallCells(facing).keySet() : openCells(facing);
    }
    /**
     * Works in blocks on a 2 by 2 footprint centred at (1, 1); the loop variables named y hold z
     * coordinates.
     */
    private static Map<BlockPos, VoxelShape> buildOpen(Direction facing) {
        List<AABB> boxes = new ArrayList<>();
        double diameter = .9D;
        // Builds the frame from 32 strips, each 1/16 block along z, at height .8 to .975, leaving
        // a circular hole of radius .9 around the centre. For i = 16 the strip middle is 0.03125
        // from centre, so width ≈ 0.8995 and the strip keeps x 0 to 0.1005 and 1.8995 to 2. For i
        // = 0 the middle is 0.96875 out, past the hole, so the strip spans the full width. The
        // ring looks the same after any quarter turn, so it needs no facing rotation.
        for (int i = 0; i < 32; i++) {
            double y1 = i / 16.0D, y2 = (i + 1) / 16.0D, y0 = (y1 + y2) / 2.0D - 1.0D;
            double width = Math.sqrt(Math.max(0.0D, diameter * diameter - y0 * y0));
            if (width == 0.0D) boxes.add(new AABB(0.0D, .8D, y1, 2.0D, .975D, y2));
            else {
                boxes.add(new AABB(0.0D, .8D, y1, 1.0D - width, .975D, y2));
                boxes.add(new AABB(1.0D + width, .8D, y1, 2.0D, .975D, y2));
            }
        }
        double radius = 12.9D;
        // The lid is a disc of radius 12.9 px cut into 48 slices, each 0.5375 long in z. Each
        // slice takes the chord at its edge nearest the centre, or the full radius when it
        // straddles the centre, so its box covers all of the disc inside it. Slice 0 runs from
        // -12.9 to -12.3625 and gets a half-width of about 3.685.
        for (int i = 0; i < 48; i++) {
            double y1 = -radius + 2.0D * radius * i / 48.0D;
            double y2 = -radius + 2.0D * radius * (i + 1) / 48.0D;
            double y0 = y1 <= 0.0D && y2 >= 0.0D ? 0.0D : Math.min(Math.abs(y1), Math.abs(y2));
            double x = Math.sqrt(Math.max(0.0D, radius * radius - y0 * y0));
            boxes.add(raisedBounds(facing, new double[] { -x, 13.6D, y1, x, 15.35D, y2 }));
        }
        for (double[] hardware : HARDWARE) boxes.add(raisedBounds(facing, hardware));

        // Split every box into per-block cells, snapped to 1/64 of a block
        Map<BlockPos, VoxelShape> result = new HashMap<>();
        // Each box visits every cell it overlaps and is clipped to it in local 0..1 coordinates.
        // Slivers thinner than 1e-8 are skipped, and the raised lid reaches cells above the base
        // layer.
        for (AABB box : boxes) for (int x = (int) Math.floor(box.minX); x < (int) Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < (int) Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < (int) Math.ceil(box.maxZ); z++) {
                    double minX = lower(Math.max(0.0D, box.minX - x)), maxX =
                            upper(Math.min(1.0D, box.maxX - x));
                    double minY = lower(Math.max(0.0D, box.minY - y)), maxY =
                            upper(Math.min(1.0D, box.maxY - y));
                    double minZ = lower(Math.max(0.0D, box.minZ - z)), maxZ =
                            upper(Math.min(1.0D, box.maxZ - z));
                    if (maxX - minX < 1.0E-8D || maxY - minY < 1.0E-8D || maxZ - minZ < 1.0E-8D) continue;
                    // Several boxes can land in one cell; they are joined unoptimized, then each
                    // cell is optimized once after the loop.
                    result.merge(new BlockPos(x, y, z), Shapes.box(minX, minY, minZ, maxX, maxY, maxZ),
                            (a, b) -> Shapes.joinUnoptimized(a, b, BooleanOp.OR));
                }
        result.replaceAll((cell, shape) -> shape.optimize());
        // Map.copyOf makes the stored map immutable.
        return Map.copyOf(result);
    }

    /**
     * Rounds outward to the 1/64 grid; the 1e-7 nudge keeps an exact multiple such as 0.5 from
     * moving a step through float error. For example, lower(0.8) = 51/64 and upper(0.975) = 63/64.
     */
    private static double lower(double value) { return Math.floor(value * 64.0D + 1.0E-7D) / 64.0D; }
    private static double upper(double value) { return Math.ceil(value * 64.0D - 1.0E-7D) / 64.0D; }

    /**
     * Turns a pixel box centred on the hatch into a block-unit AABB. Each corner is rotated 100°
     * about a hinge line parallel to x at y 15.5, z 12.8, then yawed by the facing around (1, 1).
     * For north, a corner at y 15.5, z 0 moves to y ≈ 28.11 px and z ≈ 15.02 px, which is (1 +
     * x/16, 1.757, 1.939) in blocks. The result bounds all eight corners, so tilted boxes come out
     * larger than the tilted solid.
     */
    private static AABB raisedBounds(Direction facing, double[] bounds) {
        double angle = Math.toRadians(100.0D);
        double sin = Math.sin(angle), cos = Math.cos(angle);
        // SOUTH turns half around, while EAST and WEST turn a quarter in opposite directions.
        double radians = switch (facing) {
            case SOUTH -> Math.PI;
            case EAST -> Math.PI * 1.5D;
            case WEST -> Math.PI / 2.0D;
            default -> 0.0D;
        };
        double yawSin = Math.sin(radians), yawCos = Math.cos(radians);
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        // Tilt each corner around the hinge, then rotate it to the facing
        for (int xi = 0; xi < 2; xi++) for (int yi = 0; yi < 2; yi++) for (int zi = 0; zi < 2; zi++) {
            double x = bounds[xi == 0 ? 0 : 3];
            double y = bounds[yi == 0 ? 1 : 4] - 15.5D;
            double z = bounds[zi == 0 ? 2 : 5] - 12.8D;
            double raisedY = 15.5D + cos * y - sin * z;
            double raisedZ = 12.8D + sin * y + cos * z;
            double rotatedX = 1.0D + (yawCos * x + yawSin * raisedZ) / 16.0D;
            double rotatedZ = 1.0D + (-yawSin * x + yawCos * raisedZ) / 16.0D;
            double rotatedY = raisedY / 16.0D;
            minX = Math.min(minX, rotatedX); maxX = Math.max(maxX, rotatedX);
            minY = Math.min(minY, rotatedY); maxY = Math.max(maxY, rotatedY);
            minZ = Math.min(minZ, rotatedZ); maxZ = Math.max(maxZ, rotatedZ);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
