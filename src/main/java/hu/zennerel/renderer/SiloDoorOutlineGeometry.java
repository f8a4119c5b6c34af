/*
 * Builds the silo door's wireframe once, as two immutable segment lists, and maps model points to
 * offsets from the controller block. Both lists share a lower and an upper octagon joined by eight
 * vertical edges. The closed list adds a smaller octagon cut by a centre line. The open list
 * replaces these with two six-point leaf outlines, one to each side.
 */
package hu.zennerel.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Model-coordinate outline of the silo door, closed or open. */
public final class SiloDoorOutlineGeometry {
    public record Segment(Vec3 from, Vec3 to) {}

    /**
     * Both lists are built when the class loads, and every call to segments returns one of these
     * same two lists.
     */
    private static final List<Segment> CLOSED = create(false);
    private static final List<Segment> OPEN = create(true);

    private SiloDoorOutlineGeometry() {
    }

    public static List<Segment> segments(boolean open) {
        return open ? OPEN : CLOSED;
    }

    /**
     * Model units are divided by 16 and rotated about the vertical axis by facing, with NORTH and
     * non-horizontal values left unrotated, then placed around a point 4 blocks against facing
     * from the controller's block centre; for EAST, point (16, 0, 0) becomes (-3.5, 0, 1.5).
     */
    public static Vec3 relativeToController(Vec3 point, Direction facing) {
        double x = point.x / 16;
        double z = point.z / 16;
        double rx, rz;
        switch (facing) {
            case SOUTH -> { rx = -x; rz = -z; }
            case EAST -> { rx = -z; rz = x; }
            case WEST -> { rx = z; rz = -x; }
            default -> { rx = x; rz = z; }
        }
        return new Vec3(0.5 - 4.0 * facing.getStepX() + rx, point.y / 16, 0.5 - 4.0 * facing.getStepZ() + rz);
    }

    private static List<Segment> create(boolean open) {
        List<Segment> result = new ArrayList<>();
        Vec3[] lower = octagon(67.84, 27.7, 0.04);
        Vec3[] upper = octagon(57.76, 23.92, 11.64);
        ring(result, lower);
        ring(result, upper);
        for (int i = 0; i < 8; i++) {
            result.add(new Segment(lower[i], upper[i]));
        }
        if (open) {
            for (int sign : new int[]{-1, 1}) {
                double[][] outline = {
                    {0, -41.46}, {17.17, -41.46}, {41.01, -17.17},
                    {41.01, 17.17}, {17.17, 41.46}, {0, 41.46}
                };
                Vec3[] leaf = new Vec3[outline.length];
                for (int i = 0; i < leaf.length; i++) {
                    // sign mirrors each leaf in x and the +30 moves it outward, so the two leaves
                    // lie on opposite sides at height 18.76.
                    leaf[i] = new Vec3(sign * (outline[i][0] + 30), 18.76, outline[i][1]);
                }
                ring(result, leaf);
            }
        } else {
            ring(result, octagon(41.46, 17.17, 10.76));
            // A line along z at x = 0 splits the inner octagon into two halves.
            result.add(new Segment(new Vec3(0, 10.76, -41.46), new Vec3(0, 10.76, 41.46)));
        }
        return List.copyOf(result);
    }

    /**
     * Eight corners in order around the ring, made by cutting each side of a square of half-size
     * radius at ±corner.
     */
    private static Vec3[] octagon(double radius, double corner, double y) {
        return new Vec3[]{
            new Vec3(-corner, y, -radius), new Vec3(corner, y, -radius),
            new Vec3(radius, y, -corner), new Vec3(radius, y, corner),
            new Vec3(corner, y, radius), new Vec3(-corner, y, radius),
            new Vec3(-radius, y, corner), new Vec3(-radius, y, -corner)
        };
    }

    private static void ring(List<Segment> result, Vec3[] points) {
        for (int i = 0; i < points.length; i++) {
            // The modulo closes the ring by joining the last point back to the first.
            result.add(new Segment(points[i], points[(i + 1) % points.length]));
        }
    }
}
