/*
 * Builds the hatch 3 outline as fixed closed and open segment lists in sixteenths of a block. The
 * frame is a square box from y 13.2 to 15.85 with an octagonal opening just above it. The lid is
 * two mirrored leaves, side -1 and side 1. pose passes open-lid points through
 * HatchDoor3Geometry.transform and back to this scale, while relativeToController sends every
 * point through that same transform with the hatch's facing.
 */
package hu.zennerel.renderer;

import hu.zennerel.util.HatchDoor3Geometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class HatchDoor3OutlineGeometry {
    public record Segment(Vec3 from, Vec3 to) {}
    private static final List<Segment> CLOSED = create(false), OPEN = create(true);
    private HatchDoor3OutlineGeometry() {}
    public static List<Segment> segments(boolean open) { return open ? OPEN : CLOSED; }

    public static Vec3 relativeToController(Vec3 p, Direction f) {
        // Outline points go in with side 0 and the last flag false. pose below passes a leaf side
        // and true.
        double[] v = HatchDoor3Geometry.transform(f, 0, p.x, p.y, p.z, false);
        return new Vec3(v[0], v[1], v[2]);
    }

    private static List<Segment> create(boolean open) {
        List<Segment> l = new ArrayList<>();
        Vec3[] low = square(13.2), high = square(15.85); ring(l, low); ring(l, high);
        for (int i = 0; i < 4; i++) l.add(new Segment(low[i], high[i]));
        double[][] hole = {{-10.267,-13.34},{10.267,-13.34},{13.34,-10.267},{13.34,10.267},{10.267,13.34},{-10.267,13.34},{-13.34,10.267},{-13.34,-10.267}};
        Vec3[] h = new Vec3[8]; for (int i=0;i<8;i++) h[i]=new Vec3(hole[i][0],15.87,hole[i][1]); ring(l,h);
        for (int side : new int[]{-1, 1}) {
            // Negating x mirrors the leaf across x = 0, and the 0.06 inset leaves a small gap at
            // the centre seam.
            double[][] p = {{side*0.06,-13.3},{side*10.25,-13.3},{side*13.3,-10.25},{side*13.3,10.25},{side*10.25,13.3},{side*0.06,13.3}};
            Vec3[] top = new Vec3[6], bottom = new Vec3[6];
            for (int i=0;i<6;i++) { top[i] = pose(p[i][0],15.85,p[i][1],side,open); bottom[i] = pose(p[i][0],14,p[i][1],side,open); }
            // Five edges trace each leaf's outer rim. When closed, the seam edge from top[5] to
            // top[0] and the lower outline are left out.
            for (int i=0;i<5;i++) l.add(new Segment(top[i], top[i+1]));
            // Open leaves get the seam edge, a ring at y 14 and six verticals, making each leaf a
            // closed slab.
            if (open) { l.add(new Segment(top[5], top[0])); ring(l,bottom); for (int i=0;i<6;i++) l.add(new Segment(top[i],bottom[i])); }
        }
        return List.copyOf(l);
    }

    /**
     * Closed points pass through as they are. Open ones are moved by the transform for their leaf
     * side with NORTH.
     */
    private static Vec3 pose(double x, double y, double z, int side, boolean open) {
        if (!open) return new Vec3(x,y,z);
        double[] p = HatchDoor3Geometry.transform(Direction.NORTH, side, x, y, z, true);
        // Subtracting one block in x and z and multiplying by 16 returns the result to this file's
        // scale. For example, (1.5, 1, 1) becomes (8, 16, 0).
        return new Vec3((p[0]-1)*16, p[1]*16, (p[2]-1)*16);
    }

    private static Vec3[] square(double y) { return new Vec3[]{new Vec3(-16,y,-16),new Vec3(16,y,-16),new Vec3(16,y,16),new Vec3(-16,y,16)}; }
    /**
     * Wraps the last point back to the first.
     */
    private static void ring(List<Segment> l, Vec3[] p) { for (int i=0;i<p.length;i++) l.add(new Segment(p[i],p[(i+1)%p.length])); }
}
