/*
 * Precomputes the voxel shapes of a hatch door, made of a fixed frame ring and a lid, for each
 * horizontal facing, floor or wall mount, half and open flag. build lays the shape out in pixel
 * coordinates centred on the block, and box sends each cuboid's corners through transform. The
 * static block stores the whole shape, its split into per-block pieces around the controller, and
 * a selection shape. The public getters only look these maps up, with animation 2 choosing the
 * open variant.
 */
package hu.zennerel.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class HatchDoor4Geometry {
    public static final double BOTTOM_OFFSET = -0.85625;
    public static final double WALL_DEPTH_OFFSET = 0.928125;

    private HatchDoor4Geometry() {}
    /**
     * Records compare by value, so a freshly built Key finds the stored entry.
     */
    private record Key(Direction facing, boolean wall, Half half, boolean open) {}

    private static final Map<Key, VoxelShape> CACHE = new HashMap<>();
    private static final Map<Key, Map<BlockPos, VoxelShape>> CELLS = new HashMap<>();
    private static final Map<Key, VoxelShape> SELECTION = new HashMap<>();

    static {
        for (Direction f : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
            for (boolean wall : new boolean[] {false, true}) {
                for (Half half : Half.values()) {
                    Key k = new Key(f, wall, half, false);
                    // The selection base is the full 16 by 16 top slab from y 13.7 to 16,
                    // transformed with the lid closed.
                    SELECTION.put(k, box(f, wall, half, false, -8.0, 13.7, -8.0, 8.0, 16.0, 8.0));

                    for (boolean open : new boolean[] {false, true}) {
                        k = new Key(f, wall, half, open);
                        VoxelShape shape = build(f, wall, half, open);
                        CACHE.put(k, shape);
                        // Split the full shape into per-block pieces relative to the controller
                        Map<BlockPos, VoxelShape> cells = new HashMap<>();
                        // Pieces are cut from the 3x3x3 cubes around the controller and moved back
                        // to unit-cube coordinates; any geometry beyond -1..1 is dropped.
                        for (int x = -1; x <= 1; x++) {
                            for (int y = -1; y <= 1; y++) {
                                for (int z = -1; z <= 1; z++) {
                                    VoxelShape cut = Shapes.join(
                                            shape,
                                            Shapes.box(x, y, z, x + 1, y + 1, z + 1),
                                            BooleanOp.AND);
                                    if (!cut.isEmpty()) {
                                        cells.put(new BlockPos(x, y, z), cut.move(-x, -y, -z).optimize());
                                    }
                                }
                            }
                        }
                        CELLS.put(k, Map.copyOf(cells));
                        // Closed runs before open, so the open entry merges into the already
                        // merged closed selection and keeps the closed controller piece too.
                        SELECTION.put(k, Shapes.or(SELECTION.get(new Key(f, wall, half, false)),
                                cells.getOrDefault(BlockPos.ZERO, Shapes.empty())).optimize());
                    }
                }
            }
        }
    }

    private static VoxelShape build(Direction f, boolean wall, Half half, boolean open) {
        VoxelShape shape = Shapes.empty();
        // Frame ring in 0.5-pixel strips along z, each leaving an x gap of half-width inner, e.g.
        // z = -7 gives 11.9 - 6.75 = 5.15 and z = 0 hits the 7.1 cap, while strips with |z + 0.25|
        // above 7.1, such as z = -8, are solid.
        for (double z = -8.0; z < 8.0; z += 0.5) {
            double inner = Math.max(0.0, Math.min(7.1, 11.9 - Math.abs(z + 0.25)));
            if (Math.abs(z + 0.25) > 7.1) {
                inner = 0.0;
            }
            if (inner == 0) {
                shape = Shapes.or(shape, box(f, wall, half, false, -8.0, 13.7, z, 8.0, 15.35, z + 0.5));
            } else {
                shape = Shapes.or(shape,
                        box(f, wall, half, false, -8.0, 13.7, z, -inner, 15.35, z + 0.5),
                        box(f, wall, half, false, inner, 13.7, z, 8.0, 15.35, z + 0.5));
            }
        }

        // Lid strips take the open flag, so only the lid swings. Width narrows toward the ends,
        // e.g. the strip from -6.9 to -6.4 spans 11.6 - 6.9 = 4.7 each side, middle strips reach
        // 6.9, and end is clamped so the last runs 6.6 to 6.9.
        for (double z = -6.9; z < 6.899999; z += 0.5) {
            double end = Math.min(z + 0.5, 6.9);
            double width = Math.min(6.9, 11.6 - Math.max(Math.abs(z), Math.abs(end)));
            shape = Shapes.or(shape, box(f, wall, half, open, -width, 14.0, z, width, 15.65, end));
        }

        return shape.optimize();
    }

    /**
     * Takes pixels with x and z centred on 0 and returns block units. Open turns a quarter about
     * the hinge line y 16.05, z 7.05: the lid corner (z -6.9, y 14) moves to y 30.0, z 5.0, nearly
     * two blocks up. Wall mounting then swaps y and z, a floor bottom half drops by 13.7, and
     * facing rotates x and z, north unchanged.
     */
    public static double[] transform(Direction facing, boolean wall, Half half, boolean open,
                                     double x, double y, double z) {
        // Rotate the lid around its hinge when open
        if (open) {
            double oldY = y;
            y = 16.05 - (z - 7.05);
            z = 7.05 + (oldY - 16.05);
        }

        if (wall) {
            double oldY = y;
            y = z + 8.0;
            z = 14.85 - oldY;
        } else if (half == Half.BOTTOM) {
            y -= 13.7;
        }

        double nx = x;
        double nz = z;
        switch (facing) {
            case SOUTH -> {
                nx = -x;
                nz = -z;
            }
            case EAST -> {
                nx = -z;
                nz = x;
            }
            case WEST -> {
                nx = z;
                nz = -x;
            }
            default -> {}
        }
        return new double[] {(nx + 8.0) / 16.0, y / 16.0, (nz + 8.0) / 16.0};
    }

    private static VoxelShape box(Direction f, boolean wall, Half half, boolean open,
                                  double x0, double y0, double z0, double x1, double y1, double z1) {
        // All eight corners are transformed and bounded; transform only turns by quarter steps,
        // swaps axes and shifts, so the bounds match the transformed box exactly.
        double[] min = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 2; y++) {
                for (int z = 0; z < 2; z++) {
                    double[] p = transform(f, wall, half, open,
                            x == 0 ? x0 : x1, y == 0 ? y0 : y1, z == 0 ? z0 : z1);
                    for (int i = 0; i < 3; i++) {
                        min[i] = Math.min(min[i], p[i]);
                        max[i] = Math.max(max[i], p[i]);
                    }
                }
            }
        }

        return Shapes.box(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    public static VoxelShape selectionShape(Direction f, boolean wall, Half half) {
        return SELECTION.get(new Key(f, wall, half, false));
    }
    public static VoxelShape selectionShape(Direction f, boolean wall, Half half, int animation) {
        return SELECTION.get(new Key(f, wall, half, animation == 2));
    }
    /**
     * The controller cell's piece of the collision shape.
     */
    public static VoxelShape shape(Direction f, int animation, boolean unused, boolean wall, Half half) {
        return collisionShape(f, wall, half, animation, 0, 0, 0);
    }
    /**
     * Piece at offset (x, y, z) from the controller, empty where the shape does not reach;
     * animations 1 and 3 get the closed shape.
     */
    public static VoxelShape collisionShape(Direction f, boolean wall, Half half, int animation, int x, int y, int z) {
        return CELLS.get(new Key(f, wall, half, animation == 2))
                .getOrDefault(new BlockPos(x, y, z), Shapes.empty());
    }
    /**
     * Offsets of every cell the open shape touches, including the controller's own, since the
     * frame always lies there.
     */
    public static Collection<BlockPos> openCells(Direction f, boolean wall, Half half) {
        return CELLS.get(new Key(f, wall, half, true)).keySet();
    }
}
