// Stand-in for Minecraft 1.21.1 (net.minecraft.world.phys.shapes): holds only what this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A shape kept as a list of boxes (block-local coordinates, a full block is 0..1). */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = Collections.unmodifiableList(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        for (AABB b : boxes) consumer.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    /** Smallest box around every part; throws for an empty shape. */
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB result = boxes.get(0);
        for (AABB b : boxes) result = result.minmax(b);
        return result;
    }

    /** Lowest coordinate on the axis; +infinity when empty. */
    public double min(Direction.Axis axis) {
        double v = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) v = Math.min(v, b.min(axis));
        return v;
    }

    /** Highest coordinate on the axis; -infinity when empty. */
    public double max(Direction.Axis axis) {
        double v = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) v = Math.max(v, b.max(axis));
        return v;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        if (boxes.isEmpty()) return this;
        List<AABB> moved = new ArrayList<>(boxes.size());
        for (AABB b : boxes) moved.add(b.move(dx, dy, dz));
        return new VoxelShape(moved);
    }

    /** The same space as disjoint merged boxes. */
    public VoxelShape optimize() {
        return boxes.size() <= 1 ? this : Shapes.join(this, Shapes.empty(), BooleanOp.OR);
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
