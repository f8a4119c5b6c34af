// Stand-in for Minecraft 1.21.1 (net.minecraft.world.phys.shapes): holds only what this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.world.phys.AABB;

/** Builds and combines VoxelShapes. Boolean joins work on the grid of all box edges of both shapes. */
public final class Shapes {
    private static final double EPSILON = 1.0E-7;
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /** A box in block units (0..1 is one block); empty if any side is not positive. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // An inverted box, with a min above its max, also gives the empty shape here, unlike
        // Minecraft, whose Shapes.box throws IllegalArgumentException for it.
        if (maxX - minX < EPSILON || maxY - minY < EPSILON || maxZ - minZ < EPSILON) return EMPTY;
        return new VoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    public static VoxelShape create(AABB box) {
        return box(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    /** Union; the boxes of both are kept as they are (optimize() merges them). */
    public static VoxelShape or(VoxelShape first, VoxelShape second) {
        return joinUnoptimized(first, second, BooleanOp.OR);
    }

    /**
     * Boxes from every step stay unmerged, unlike Minecraft, where or returns the optimized join
     * of the shapes.
     */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        VoxelShape result = first;
        for (VoxelShape other : others) result = joinUnoptimized(result, other, BooleanOp.OR);
        return result;
    }

    /** Combines on the grid of both shapes' box edges; the result is disjoint merged boxes. */
    public static VoxelShape join(VoxelShape first, VoxelShape second, BooleanOp op) {
        return new Grid(first, second).build(op);
    }

    /** OR lists both shapes' boxes together; any other op is the same as join. */
    public static VoxelShape joinUnoptimized(VoxelShape first, VoxelShape second, BooleanOp op) {
        // An op that is true outside both shapes is accepted here, unlike Minecraft, which throws
        // IllegalArgumentException; the result then covers only cells within the two shapes'
        // combined edges.
        if (op != BooleanOp.OR) return join(first, second, op);
        if (first.isEmpty() || second.isEmpty()) return first.isEmpty() ? second : first;
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        boxes.addAll(second.toAabbs());
        return new VoxelShape(boxes);
    }

    /**
     * As in joinUnoptimized, an op that is true outside both shapes is not rejected, whereas
     * Minecraft throws IllegalArgumentException for it.
     */
    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) {
        if (op == BooleanOp.AND) {
            for (AABB a : first.toAabbs())
                for (AABB b : second.toAabbs())
                    if (Math.min(a.maxX, b.maxX) - Math.max(a.minX, b.minX) > EPSILON
                            && Math.min(a.maxY, b.maxY) - Math.max(a.minY, b.minY) > EPSILON
                            && Math.min(a.maxZ, b.maxZ) - Math.max(a.minZ, b.minZ) > EPSILON) return true;
            return false;
        }
        return new Grid(first, second).any(op);
    }

    @FunctionalInterface
    public interface DoubleLineConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }

    /** Cells between consecutive box edges; each cell is wholly inside or outside each shape. */
    private static final class Grid {
        private final double[] xs;
        private final double[] ys;
        private final double[] zs;
        private final boolean[] inFirst;
        private final boolean[] inSecond;

        Grid(VoxelShape first, VoxelShape second) {
            TreeSet<Double> x = new TreeSet<>(), y = new TreeSet<>(), z = new TreeSet<>();
            for (VoxelShape s : new VoxelShape[]{first, second}) {
                for (AABB b : s.toAabbs()) {
                    x.add(b.minX);
                    x.add(b.maxX);
                    y.add(b.minY);
                    y.add(b.maxY);
                    z.add(b.minZ);
                    z.add(b.maxZ);
                }
            }
            xs = x.stream().mapToDouble(Double::doubleValue).toArray();
            ys = y.stream().mapToDouble(Double::doubleValue).toArray();
            zs = z.stream().mapToDouble(Double::doubleValue).toArray();
            int n = Math.max(0, (xs.length - 1) * (ys.length - 1) * (zs.length - 1));
            inFirst = fill(first, n);
            inSecond = fill(second, n);
        }

        private int index(int i, int j, int k) {
            return (i * (ys.length - 1) + j) * (zs.length - 1) + k;
        }

        private boolean[] fill(VoxelShape shape, int n) {
            boolean[] cells = new boolean[n];
            for (AABB b : shape.toAabbs()) {
                int i0 = find(xs, b.minX), i1 = find(xs, b.maxX);
                int j0 = find(ys, b.minY), j1 = find(ys, b.maxY);
                int k0 = find(zs, b.minZ), k1 = find(zs, b.maxZ);
                for (int i = i0; i < i1; i++)
                    for (int j = j0; j < j1; j++)
                        for (int k = k0; k < k1; k++) cells[index(i, j, k)] = true;
            }
            return cells;
        }

        private static int find(double[] edges, double v) {
            return java.util.Arrays.binarySearch(edges, v);
        }

        private boolean cell(BooleanOp op, int i, int j, int k) {
            int at = index(i, j, k);
            return op.apply(inFirst[at], inSecond[at]) && xs[i + 1] - xs[i] > EPSILON
                    && ys[j + 1] - ys[j] > EPSILON && zs[k + 1] - zs[k] > EPSILON;
        }

        boolean any(BooleanOp op) {
            for (int i = 0; i + 1 < xs.length; i++)
                for (int j = 0; j + 1 < ys.length; j++)
                    for (int k = 0; k + 1 < zs.length; k++) if (cell(op, i, j, k)) return true;
            return false;
        }

        /** Greedy merge: grow each unclaimed cell along z, then y, then x. */
        VoxelShape build(BooleanOp op) {
            int nx = xs.length - 1, ny = ys.length - 1, nz = zs.length - 1;
            if (nx <= 0 || ny <= 0 || nz <= 0) return EMPTY;
            boolean[] taken = new boolean[nx * ny * nz];
            List<AABB> boxes = new ArrayList<>();
            for (int i = 0; i < nx; i++) {
                for (int j = 0; j < ny; j++) {
                    for (int k = 0; k < nz; k++) {
                        if (taken[index(i, j, k)] || !cell(op, i, j, k)) continue;
                        int k1 = k + 1;
                        while (k1 < nz && free(op, taken, i, i + 1, j, j + 1, k1, k1 + 1)) k1++;
                        int j1 = j + 1;
                        while (j1 < ny && free(op, taken, i, i + 1, j1, j1 + 1, k, k1)) j1++;
                        int i1 = i + 1;
                        while (i1 < nx && free(op, taken, i1, i1 + 1, j, j1, k, k1)) i1++;
                        for (int a = i; a < i1; a++)
                            for (int b = j; b < j1; b++)
                                for (int c = k; c < k1; c++) taken[index(a, b, c)] = true;
                        boxes.add(new AABB(xs[i], ys[j], zs[k], xs[i1], ys[j1], zs[k1]));
                    }
                }
            }
            return boxes.isEmpty() ? EMPTY : new VoxelShape(boxes);
        }

        private boolean free(BooleanOp op, boolean[] taken, int i0, int i1, int j0, int j1, int k0, int k1) {
            for (int i = i0; i < i1; i++)
                for (int j = j0; j < j1; j++)
                    for (int k = k0; k < k1; k++) if (taken[index(i, j, k)] || !cell(op, i, j, k)) return false;
            return true;
        }
    }
}
