package hu.zennerel.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * Collision geometry of Security Door 3 (MTD): a panel one cell wide that rises from the face its
 * controller is mounted on, up to seven cells along the mount. Keys are offsets from the
 * controller, values are cell-local shapes. Pose 0 and 120 are closed (fully raised), pose 60 is
 * open (lowered); opening runs 0..60 and closing 60..120, both at a steady speed.
 */
public final class SecurityDoor3Geometry {
    /**
     * Cells along the mount, matching the 1 x 7 size of MTDBlockItem.
     */
    private static final int LENGTH = 7;
    /**
     * The lowered panel keeps its top 2 pixels above the mounting face, so the controller cell is
     * never empty and stays clickable while open.
     */
    private static final double OPEN_HEIGHT = 2.0 / 16.0;
    /**
     * The panel's faces sit 1 pixel either side of the cell centre, as in the model.
     */
    private static final double HALF_DEPTH = 1.0 / 16.0;
    private static final int OPEN_POSE = 60;
    private static final int MAX_POSE = 120;

    private record Key(Direction facing, int pose, Direction mount) {}

    /**
     * Filled lazily and never evicted; at most 4 facings x 121 poses x 6 mounts entries each.
     */
    private static final Map<Key, Map<BlockPos, VoxelShape>> SHAPES = new ConcurrentHashMap<>();
    private static final Map<Key, Map<BlockPos, VoxelShape>> PROXY_SHAPES = new ConcurrentHashMap<>();

    private SecurityDoor3Geometry() {
    }

    /**
     * Cells the panel occupies in this pose, each with its non-empty shape. The controller cell
     * is always present.
     */
    public static Map<BlockPos, VoxelShape> shapes(Direction facing, int pose, Direction mount) {
        return SHAPES.computeIfAbsent(key(facing, pose, mount), SecurityDoor3Geometry::create);
    }

    /**
     * The seven cells along the mount, from the controller outward. Every pose stays inside
     * them.
     */
    public static Collection<BlockPos> managed(Direction facing, Direction mount) {
        List<BlockPos> cells = new ArrayList<>(LENGTH);
        for (int i = 0; i < LENGTH; i++) cells.add(BlockPos.ZERO.relative(mount, i));
        return List.copyOf(cells);
    }

    /**
     * Every managed cell keeps a proxy in every pose, so the lowered door's passage stays
     * reserved. Cells the panel does not reach get an empty shape, which makes their proxy
     * passable.
     */
    public static Map<BlockPos, VoxelShape> proxyShapes(Direction facing, int pose, Direction mount) {
        return PROXY_SHAPES.computeIfAbsent(key(facing, pose, mount), key -> {
            Map<BlockPos, VoxelShape> occupied = shapes(key.facing(), key.pose(), key.mount());
            Map<BlockPos, VoxelShape> cells = new HashMap<>();
            for (BlockPos cell : managed(key.facing(), key.mount())) {
                cells.put(cell, occupied.getOrDefault(cell, Shapes.empty()));
            }
            return Map.copyOf(cells);
        });
    }

    /**
     * The outline of one cell is the panel's own shape there, so the empty part of an open
     * door's passage cannot be targeted.
     */
    public static VoxelShape selection(Direction facing, int pose, Direction mount, BlockPos offset) {
        return shapes(facing, pose, mount).getOrDefault(offset, Shapes.empty());
    }

    private static Key key(Direction facing, int pose, Direction mount) {
        if (pose < 0 || pose > MAX_POSE) throw new IllegalArgumentException("MTD pose out of range: " + pose);
        return new Key(facing, pose, mount);
    }

    /**
     * Panel length in blocks along the mount. Example: pose 30 gives 7 - 6.875 / 2 = 3.5625.
     */
    private static double height(int pose) {
        double travel = LENGTH - OPEN_HEIGHT;
        return pose <= OPEN_POSE
                ? LENGTH - travel * pose / OPEN_POSE
                : OPEN_HEIGHT + travel * (pose - OPEN_POSE) / OPEN_POSE;
    }

    /**
     * Builds the upright panel cell by cell (width across the facing, thin along it) and turns
     * each part about the cell centre with the mount transform.
     */
    private static Map<BlockPos, VoxelShape> create(Key key) {
        var transform = SecurityDoor3Mount.transform(key.mount());
        Direction[] axes = new Direction[3];
        float[][] units = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        for (int i = 0; i < 3; i++) {
            Vector3f image = transform.transformDirection(new Vector3f(units[i][0], units[i][1], units[i][2]));
            axes[i] = Direction.getNearest(image.x, image.y, image.z);
        }
        boolean alongX = key.facing().getAxis() == Direction.Axis.Z;
        double[] min = {alongX ? 0 : 0.5 - HALF_DEPTH, 0, alongX ? 0.5 - HALF_DEPTH : 0};
        double[] max = {alongX ? 1 : 0.5 + HALF_DEPTH, 0, alongX ? 0.5 + HALF_DEPTH : 1};
        double height = height(key.pose());
        Map<BlockPos, VoxelShape> cells = new HashMap<>();
        for (int i = 0; i < LENGTH && height > i; i++) {
            max[1] = Math.min(1.0, height - i);
            double[] a = turn(axes, min), b = turn(axes, max);
            cells.put(BlockPos.ZERO.relative(key.mount(), i), Shapes.box(
                    Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
                    Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2])));
        }
        return Map.copyOf(cells);
    }

    /**
     * Maps a cell-local point through the turned axes about the cell centre, exactly.
     */
    private static double[] turn(Direction[] axes, double[] point) {
        double[] result = {0.5, 0.5, 0.5};
        for (int i = 0; i < 3; i++) {
            double d = point[i] - 0.5;
            result[0] += d * axes[i].getStepX();
            result[1] += d * axes[i].getStepY();
            result[2] += d * axes[i].getStepZ();
        }
        return result;
    }
}
