/*
 * Finds the vertical span a rendered MTD shares with a neighbouring one, and bends the model's
 * side edges so they meet it. contact builds a Contact holding that span and the side it lies on.
 * split cuts a quad at every span end and ramp end, so that x can move side-edge vertices outward
 * by the contact's weight at their height. needsSplit tells whether a quad needs any cut at all.
 */
package hu.zennerel.renderer;

import hu.zennerel.util.SecurityDoor3Rows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Pure contact intervals and polygon cutting for MTD model-joint blending. */
final class SecurityDoor3EdgeAlignment {
    /** Blend ramp width: 1/1024 of a block. */
    static final float BLEND = 1.0F / 1024.0F;

    /**
     * Vertical span shared with a neighbouring MTD, expressed in this door's
     * model coordinates, and the side it touches.
     */
    record Contact(int side, float min, float max) {
        /**
         * Trapezoid weight: 0 outside [min, max], rising to 1 over BLEND after min and falling
         * back over BLEND before max; e.g. y = min + BLEND/2 gives 0.5. A span shorter than
         * 2·BLEND never reaches 1.
         */
        float weight(float y) {
            return Math.max(0.0F, Math.min(1, Math.min((y - min) / BLEND, (max - y) / BLEND)));
        }
    }

    /** Closed-surface overlap, therefore edge adjacency and diagonal rejection together. */
    static Optional<Contact> contact(SecurityDoor3Rows.Member self,
            SecurityDoor3JointProfile.Span own, SecurityDoor3Rows.Member other,
            SecurityDoor3JointProfile.Span adjacent) {
        if (!SecurityDoor3Rows.adjacent(self, other)) return Optional.empty();
        int sign = self.mount().getAxisDirection().getStep();
        int otherSign = other.mount().getAxisDirection().getStep();
        Direction.Axis axis = self.lengthAxis();
        // Each anchor is the member's origin coordinate on self's length axis, plus 1 when its
        // mount has a negative axis direction. Their difference, times this member's sign, shifts
        // the neighbour's span into this door's model coordinates.
        double anchor = axis.choose(self.origin().getX(), self.origin().getY(), self.origin().getZ())
                + (sign < 0 ? 1 : 0);
        double otherAnchor = axis.choose(other.origin().getX(), other.origin().getY(), other.origin().getZ())
                + (otherSign < 0 ? 1 : 0);
        double shift = (otherAnchor - anchor) * sign;
        // Differing mount signs mirror the span: shift 0, sign 1, otherSign -1 and adjacent [0.2,
        // 0.9] give a = -0.2 and b = -0.9, which min and max reorder before intersecting with own.
        double a = shift + sign * otherSign * adjacent.min();
        double b = shift + sign * otherSign * adjacent.max();
        double min = Math.max(own.min(), Math.min(a, b));
        double max = Math.min(own.max(), Math.max(a, b));
        // Overlaps of 1/512 block or less, including spans that only meet end to end, count as no
        // contact.
        if (max - min <= 1.0D / 512.0D) return Optional.empty();
        Direction right = SecurityDoor3JointProfile.modelRight(self.facing(), self.mount());
        BlockPos delta = other.origin().subtract(self.origin());
        // This projects the block offset onto model right: a neighbour one block along right gives
        // 1, and one block against it gives -1.
        int side = right.getStepX() * delta.getX() + right.getStepY() * delta.getY()
                + right.getStepZ() * delta.getZ();
        return Optional.of(new Contact(side, (float) min, (float) max));
    }

    /** Pulls an x coordinate lying on a side edge towards the block edge where a contact on that side covers y. */
    static float x(float x, float y, List<Contact> contacts) {
        if (Math.abs(x) < 0.49F || Math.abs(x) > 0.5001F) return x;
        for (Contact c : contacts) {
            // The first contact on the vertex's side wins. x = 0.495 at weight 0.5 becomes 0.4975,
            // and at weight 1 it becomes exactly 0.5.
            if (Math.signum(x) == c.side()) return x + (c.side() * 0.5F - x) * c.weight(y);
        }
        return x;
    }

    static boolean needsSplit(float low, float high, List<Contact> contacts) {
        for (Contact c : contacts) {
            if (inside(c.min(), low, high)
                    || inside(c.min() + BLEND, low, high)
                    || inside(c.max() - BLEND, low, high)
                    || inside(c.max(), low, high)) return true;
        }
        return false;
    }

    private static boolean inside(float y, float low, float high) {
        return y > low + 1.0E-7D && y < high - 1.0E-7D;
    }

    /** Cuts the quad horizontally at every contact boundary and blend ramp end. */
    static List<List<float[]>> split(float[][] quad, List<Contact> contacts) {
        List<List<float[]>> pieces = new ArrayList<>();
        pieces.add(new ArrayList<>(Arrays.asList(quad)));
        // The TreeSet sorts the cut heights and drops duplicates that several contacts share.
        TreeSet<Float> cuts = new TreeSet<>();
        for (Contact c : contacts) {
            cuts.add(c.min());
            cuts.add(c.min() + BLEND);
            cuts.add(c.max() - BLEND);
            cuts.add(c.max());
        }
        for (float y : cuts) {
            List<List<float[]>> next = new ArrayList<>();
            for (List<float[]> polygon : pieces) {
                float low = Float.POSITIVE_INFINITY, high = Float.NEGATIVE_INFINITY;
                for (float[] v : polygon) {
                    low = Math.min(low, v[16]);
                    high = Math.max(high, v[16]);
                }
                // A polygon whose element-16 values do not straddle y by more than 1e-7 stays
                // whole.
                if (y <= low + 1.0E-7D || y >= high - 1.0E-7D) {
                    next.add(polygon);
                    continue;
                }
                List<float[]> below = DoorFrameClipConsumer.clip(polygon, 16, y, false);
                List<float[]> above = DoorFrameClipConsumer.clip(polygon, 16, y, true);
                // A result with fewer than three vertices cannot form a polygon and is dropped.
                if (below.size() >= 3) next.add(below);
                if (above.size() >= 3) next.add(above);
            }
            pieces = next;
        }
        return pieces;
    }
}
