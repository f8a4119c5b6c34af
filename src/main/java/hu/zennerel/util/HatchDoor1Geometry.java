/*
 * Precomputes the collision and selection shapes of a single-block hatch for four horizontal
 * facings and four animation states, in three placements: at the top of the block, dropped to the
 * floor for a bottom half, and turned upright against a wall. The static block fills SHAPES first
 * because the bottom and wall tables are derived from it. The public lookups only index into these
 * arrays, so animation must be 0 to 3, and any non-horizontal facing falls back to the north
 * entry.
 */
package hu.zennerel.util;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class HatchDoor1Geometry {
    /**
     * Minus the 13.9 floor of the shapes in sixteenths, so moving by it puts the frame's underside
     * at y = 0.
     */
    public static final double BOTTOM_OFFSET = -13.9D / 16.0D;
    public static final double WALL_DEPTH_OFFSET = 14.95D / 16.0D;
    /**
     * Indexed [index(facing)][animation][cell]; create leaves cell 1, the top half, empty in every
     * entry.
     */
    private static final VoxelShape[][][] SHAPES = new VoxelShape[4][4][2];
    private static final VoxelShape[][] BOTTOM_SHAPES = new VoxelShape[4][4];
    /**
     * Field initialisers run in order before the static block. One slab serves every facing
     * because it spans the whole block width.
     */
    private static final VoxelShape BOTTOM_SELECTION = selectionShape().move(0.0D, BOTTOM_OFFSET, 0.0D);
    private static final VoxelShape[][] WALL_SHAPES = new VoxelShape[4][4];
    private static final VoxelShape[] WALL_SELECTION = new VoxelShape[4];
    static {
        for (Direction facing : new Direction[] { Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST }) {
            for (int animation = 0; animation < 4; animation++) {
                for (int cell = 0; cell < 2; cell++) {
                    SHAPES[index(facing)][animation][cell] = create(facing, animation, cell);
                }
            }
        }
        for (Direction facing : new Direction[] { Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST }) {
            // Wall shapes start from north versions because wallTransform already applies the
            // facing's yaw; feeding it a facing-specific shape would rotate it twice.
            WALL_SELECTION[index(facing)] = wallShape(facing, selectionShape());
            // Wall shapes are built from the north-facing shape and rotated by the wall transform
            for (int animation = 0; animation < 4; animation++) WALL_SHAPES[index(facing)][animation] =
                    wallShape(facing, SHAPES[0][animation][0]);
            // Only cell 0 is moved, since cell 1 holds no boxes.
            for (int animation = 0; animation < 4; animation++) BOTTOM_SHAPES[index(facing)][animation] =
                    SHAPES[index(facing)][animation][0].move(0.0D, BOTTOM_OFFSET, 0.0D);
        }
    }
    private HatchDoor1Geometry() {}

    public static VoxelShape selectionShape() {
        return DoorShapeCache.blockBox(0.0D, 13.9D, 0.0D, 16.0D, 16.0D, 16.0D);
    }

    /**
     * An animation outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    public static VoxelShape shape(Direction facing, int animation, boolean top) {
        return SHAPES[index(facing)][animation][top ? 1 : 0];
    }

    public static VoxelShape selectionShape(Direction facing, boolean wall) {
        return wall ? WALL_SELECTION[index(facing)] : selectionShape();
    }

    /**
     * On a wall the whole hatch lives in the lower cell, so the top cell gets no shape.
     */
    public static VoxelShape shape(Direction facing, int animation, boolean top, boolean wall) {
        if (!wall) return shape(facing, animation, top);
        return top ? Shapes.empty() : WALL_SHAPES[index(facing)][animation];
    }

    public static VoxelShape selectionShape(Direction facing, boolean wall, Half half) {
        return !wall && half == Half.BOTTOM ? BOTTOM_SELECTION : selectionShape(facing, wall);
    }

    public static VoxelShape shape(Direction facing, int animation, boolean top, boolean wall, Half half) {
        // Only a floor hatch in the bottom half uses the dropped tables; wall hatches in either
        // half fall through to the wall lookup.
        if (!wall && half == Half.BOTTOM) return top ? Shapes.empty() : BOTTOM_SHAPES[index(facing)][animation];
        return shape(facing, animation, top, wall);
    }
    /**
     * JOML multiplies each call on the right, so a point is first turned -90° about X, then lifted
     * half a block and pushed out to WALL_DEPTH_OFFSET, then yawed by the facing, and finally
     * moved back from the block centre. For north, a centred point (x - 0.5, y, z - 0.5) ends at
     * (x, z, 14.95/16 - y): the hatch's depth becomes height and its height becomes distance from
     * the wall. The top face at y = 1 therefore sits at z = -1.05/16.
     */
    public static Matrix4f wallTransform(Direction facing) {
        float rotation = switch (facing) {
            case SOUTH -> 180.0F;
            case EAST -> 270.0F;
            case WEST -> 90.0F;
            default -> 0.0F;
        };
        return new Matrix4f()
                .translate(0.5F, 0.0F, 0.5F)
                .rotateY((float)Math.toRadians(rotation))
                .translate(0.0F, 0.5F, (float)WALL_DEPTH_OFFSET)
                .rotateX(-(float)Math.PI / 2.0F);
    }
    private static VoxelShape wallShape(Direction facing, VoxelShape source) {
        Matrix4f transform = wallTransform(facing);
        VoxelShape result = Shapes.empty();
        // Each box is transformed corner by corner; all four yaw angles are multiples of 90°, so
        // the rotation adds no slack to the resulting box.
        for (AABB box : source.toAabbs()) {
            double minX = 1.0F, minY = 1.0F, minZ = 1.0F;
            double maxX = 0.0F, maxY = 0.0F, maxZ = 0.0F;
            // Transform all eight corners and take their bounding box
            for (int jx = 0; jx < 2; jx++) for (int jy = 0; jy < 2; jy++) for (int jz = 0; jz < 2; jz++) {
                // x and z are centred because the transform adds 0.5 back after yawing; y stays
                // absolute, and WALL_DEPTH_OFFSET is measured against it.
                Vector3f point = transform.transformPosition(new Vector3f(
                        (float)(jx == 0 ? box.minX : box.maxX) - 0.5F,
                        (float)(jy == 0 ? box.minY : box.maxY),
                        (float)(jz == 0 ? box.minZ : box.maxZ) - 0.5F));
                minX = Math.min(minX, point.x);
                maxX = Math.max(maxX, point.x);
                minY = Math.min(minY, point.y);
                maxY = Math.max(maxY, point.y);
                minZ = Math.min(minZ, point.z);
                maxZ = Math.max(maxZ, point.z);
            }
            // Snapping lets box faces that land on the block boundary meet it exactly, so optimize
            // can merge neighbouring boxes.
            result = Shapes.or(result, Shapes.box(snap(minX), snap(minY), snap(minZ),
                    snap(maxX), snap(maxY), snap(maxZ)));
        }
        return result.optimize();
    }

    /**
     * Float matrix arithmetic leaves results such as 0.9999999 on block faces. Values within 1e-5
     * of 0 or 1 are pinned there, and everything else passes through unchanged.
     */
    private static double snap(double value) {
        if (Math.abs(value) < 1.0E-5D) return 0.0D;
        if (Math.abs(value - 1.0D) < 1.0E-5D) return 1.0D;
        return value;
    }
    /**
     * UP and DOWN share slot 0 with NORTH.
     */
    private static int index(Direction facing) {
        return switch (facing) {
            case SOUTH -> 1;
            case EAST -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    /**
     * Cell 0 gets a one-pixel frame ring spanning x and z from 1 to 15 and y from 13.9 to 16. A 12
     * by 12 inner panel from y 14 to 15.25 is added in every animation except 2, which
     * HatchDoor1Manager treats as open.
     */
    private static VoxelShape create(Direction facing, int animation, int cell) {
        if (cell != 0) return Shapes.empty();
        VoxelShape shape = Shapes.or(
                box(facing, 1.0D, 13.9D, 1.0D, 2.0D, 16.0D, 15.0D),
                box(facing, 14.0D, 13.9D, 1.0D, 15.0D, 16.0D, 15.0D),
                box(facing, 2.0D, 13.9D, 1.0D, 14.0D, 16.0D, 2.0D),
                box(facing, 2.0D, 13.9D, 14.0D, 14.0D, 16.0D, 15.0D));
        if (animation != 2) {
            shape = Shapes.or(shape, box(facing, 2.0D, 14.0D, 2.0D, 14.0D, 15.25D, 14.0D));
        }
        return shape.optimize();
    }

    /**
     * Pixel box rotated about the block centre: SOUTH mirrors both axes, while EAST and WEST swap
     * x and z. For EAST, the rail x 1..2, z 1..15 becomes x 1..15, z 1..2.
     */
    private static VoxelShape box(Direction facing, double x1, double y1, double z1,
                                  double x2, double y2, double z2) {
        return switch (facing) {
            case SOUTH -> DoorShapeCache.blockBox(16.0D - x2, y1, 16.0D - z2, 16.0D - x1, y2, 16.0D - z1);
            case EAST -> DoorShapeCache.blockBox(16.0D - z2, y1, x1, 16.0D - z1, y2, x2);
            case WEST -> DoorShapeCache.blockBox(z1, y1, 16.0D - x2, z2, y2, 16.0D - x1);
            default -> DoorShapeCache.blockBox(x1, y1, z1, x2, y2, z2);
        };
    }
}
