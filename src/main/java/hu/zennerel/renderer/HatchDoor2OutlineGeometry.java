/*
 * Builds the hatch outline as straight segments in sixteenth-of-a-block units centred on the
 * origin, once with the lid closed and once with it open, and keeps both lists in static fields.
 * The frame is a 32 by 32 box plus a fixed 48-point ring. The lid is another 48-point ring, which
 * create pitches about a hinge when open and pairs with a lower ring joined at four points.
 * relativeToController later scales each point to block units and turns it by the hatch's facing.
 */
package hu.zennerel.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Outline lines of the hatch, with the lid closed or open. */
public final class HatchDoor2OutlineGeometry {
    public record Segment(Vec3 from, Vec3 to) {}

    /**
     * Both lists are built during class initialisation, from static methods that read no other
     * static field, so the order of these two lines does not matter.
     */
    private static final List<Segment> CLOSED = create(false);
    private static final List<Segment> OPEN = create(true);

    private HatchDoor2OutlineGeometry() {}

    /** Returns precomputed, immutable segment lists. */
    public static List<Segment> segments(boolean open) { return open ? OPEN : CLOSED; }

    /** Convert a render-space point to Bedrock block units relative to the controller. */
    public static Vec3 relativeToController(Vec3 p, Direction f) {
        // Divides by 16 to get block units. For example, (16, 8, -16) with EAST gives x = 1, z =
        // -1, so fx = 1, fz = 1, and the result is (2, 0.5, 2).
        double x = p.x / 16d, z = p.z / 16d, fx, fz;
        // SOUTH is a half turn and EAST and WEST are quarter turns. NORTH, UP and DOWN fall to the
        // default case and are left unturned.
        switch (f) {
            case SOUTH -> { fx = -x; fz = -z; }
            case EAST -> { fx = -z; fz = x; }
            case WEST -> { fx = z; fz = -x; }
            default -> { fx = x; fz = z; }
        }
        // Adding one block to x and z maps the box's -16..16 range onto 0..2, so the outline spans
        // two blocks from the controller corner.
        return new Vec3(fx + 1d, p.y / 16d, fz + 1d);
    }

    private static List<Segment> create(boolean open) {
        List<Segment> l = new ArrayList<>();
        Vec3[] by = square(12.8d), ty = square(16.25d);
        ring(l, by); ring(l, ty);
        for (int i = 0; i < 4; i++) l.add(new Segment(by[i], ty[i]));
        // This ring is built with open = false, so it stays put whichever way the lid is.
        ring(l, circle(13.2d, 15.63d, false));

        Vec3[] top = circle(12.9d, 15.38d, open);
        ring(l, top);
        if (open) {
            Vec3[] bottom = circle(12.9d, 13.57d, true);
            ring(l, bottom);
            // Taking indices 0, 12, 24 and 36 joins the two lid rings at quarter turns, giving
            // four edges.
            for (int i = 0; i < 48; i += 12) l.add(new Segment(top[i], bottom[i]));
        }
        return List.copyOf(l);
    }

    private static Vec3[] square(double y) {
        return new Vec3[]{
                new Vec3(-16, y, -16), new Vec3(16, y, -16),
                new Vec3(16, y, 16), new Vec3(-16, y, 16)
        };
    }

    /**
     * Point i sits at angle TAU * i / 48, so i = 0 lies at (0, y, r) and i = 12 at (r, y, 0). When
     * open, each point is rotated about the X axis through y 15.5, z 12.8.
     */
    private static Vec3[] circle(double r, double y, boolean open) {
        Vec3[] p = new Vec3[48];
        // Open lids are pitched 100 degrees around X about the hinge at (y 15.5, z 12.8).
        double angle = Math.toRadians(100d), c = Math.cos(angle), s = Math.sin(angle);
        for (int i = 0; i < p.length; i++) {
            double a = Math.TAU * i / p.length;
            double x = r * Math.sin(a);
            double z = r * Math.cos(a);
            // Worked example with r 12.9, y 15.38, i = 24 (z = -12.9): y becomes about 15.5 + 0.02
            // + 25.31 = 40.83 and z about 17.14, so the far edge swings up by roughly 25 units.
            p[i] = open ? new Vec3(x, 15.5d + c * (y - 15.5d) - s * (z - 12.8d),
                    12.8d + s * (y - 15.5d) + c * (z - 12.8d)) : new Vec3(x, y, z);
        }
        return p;
    }

    private static void ring(List<Segment> l, Vec3[] p) {
        // The modulo joins the last point back to the first, so n points give n segments.
        for (int i = 0; i < p.length; i++) l.add(new Segment(p[i], p[(i + 1) % p.length]));
    }
}
