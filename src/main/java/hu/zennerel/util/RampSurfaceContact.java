/*
 * Finds the floor height a rider can stand on over a moving ramp whose collision boxes come from
 * RampGeometry for a facing and an integer pose. surface picks the highest moving box under a body
 * inside a height window. follow uses surface to carry a rider along while the pose stays the same
 * or drops. History keeps the poses seen in the six ticks after a pose decrease, so collision can
 * keep using the highest recent floor. delayedPlayerShape merges fixed and moving cell shapes,
 * cutting the moving part off at the feet.
 */
package hu.zennerel.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class RampSurfaceContact {
    /**
     * Tolerance that shrinks box overlaps, so bodies that only touch an edge do not count, and
     * that widens each height window.
     */
    private static final double EPS = 1e-5;
    /**
     * World-space boxes per facing and pose, keyed by a "facing:pose" string and reached only
     * through the synchronized boxes method.
     */
    private static final Map<String, List<AABB>> BOXES = new HashMap<>();

    private RampSurfaceContact() {
    }

    private static synchronized List<AABB> boxes(Direction facing, int pose) {
        // Each cell shape is split into boxes shifted by its cell position; the cached list is
        // unmodifiable, so callers cannot alter the shared entry.
        return BOXES.computeIfAbsent(facing + ":" + pose, key -> {
            List<AABB> result = new ArrayList<>();
            RampGeometry.movingCells(facing, pose).forEach((p, s) -> s.toAabbs()
                    .forEach(b -> result.add(b.move(p))));
            return List.copyOf(result);
        });
    }

    public static double surface(Direction facing, int pose, AABB body, double low, double high) {
        double top = Double.NaN;
        // Only boxes overlapping the body in X and Z by more than EPS count; the first such box
        // seeds top, and later ones replace it only when higher.
        for (AABB b : boxes(facing, pose))
            if (!(body.maxX <= b.minX + EPS || body.minX >= b.maxX - EPS || body.maxZ <= b.minZ + EPS ||
                    body.minZ >= b.maxZ - EPS) && (!Double.isFinite(top) || b.maxY > top)) top = b.maxY;
        // With no overlapping box, top stays NaN, every comparison fails and NaN is returned; a
        // top outside [low - EPS, high + EPS] is rejected the same way.
        return top >= low - EPS && top <= high + EPS ? top : Double.NaN;
    }

    /**
     * Returns the Y the rider's feet should move to when the ramp goes from pose before to after,
     * or NaN when no follow applies.
     */
    public static double follow(Direction facing, int before, int after, AABB previous, AABB current,
                                boolean jumping) {
        // Jumping, a rising pose, or a horizontal move of more than 1.5 blocks between the two
        // bodies ends following.
        if (jumping || after > before || Math.abs(current.minX - previous.minX) > 1.5 ||
                Math.abs(current.minZ - previous.minZ) > 1.5) return Double.NaN;
        // The rider must have stood on the old pose, on a floor within 0.13 of the previous feet.
        double old = surface(facing, before, previous, previous.minY - .13, previous.minY + .13);
        // A body already more than 0.6 below that floor is treated as no longer on it.
        if (!Double.isFinite(old) || current.minY < old - .6) return Double.NaN;
        double rise = RampRiderMotion.lift(facing, before, after, previous);
        // The window is widened by this step's lift; for example, old 1.0 and rise 0.25 search
        // from 0.4 to 1.85.
        double top = surface(facing, after, current, old - .6, old + rise + .6);
        if (!Double.isFinite(top) || current.minY > top + .6) return Double.NaN;
        // When the new floor lies below the feet, a fixed box that is higher than that floor and
        // whose top is within 0.13 of the feet means the rider stands on the fixed part, so no
        // follow is given.
        if (top < current.minY - .001) for (var entry : RampGeometry.fixedCells(facing).entrySet())
            for (AABB local : entry.getValue().toAabbs()) {
                AABB b = local.move(entry.getKey());
                if (current.maxX > b.minX + EPS && current.minX < b.maxX - EPS && current.maxZ > b.minZ + EPS &&
                        current.minZ < b.maxZ - EPS && b.maxY > top + EPS && Math.abs(b.maxY - current.minY) < .13)
                    return Double.NaN;
            }
        // Returns the floor raised by EPS, placing the feet just above the box top.
        return top + EPS;
    }

    /**
     * Record of recent pose decreases, with a one-entry cache and a per-rider cache of the chosen
     * contact pose.
     */
    public static final class History {
        private record Sample(long tick, int pose) {
        }

        private record Validation(long tick, int current, AABB start, int pose) {
        }

        /**
         * Both poses of each decrease, appended in tick order, so pruning only needs to inspect
         * the front.
         */
        private final Deque<Sample> poses = new ArrayDeque<>();
        private long lastClosing = Long.MIN_VALUE;
        private long checkedTick = Long.MIN_VALUE;
        private int checkedPose;
        private Direction checkedFacing;
        private AABB checkedBody;
        private int checkedContactPose = -1;
        /**
         * Weak keys let a rider entry disappear once nothing else refers to that rider object.
         */
        private final Map<Object, Validation> validations = new WeakHashMap<>();

        public void record(long tick, int before, int after) {
            // Only decreases are kept; both caches are cleared, since a new sample can change the
            // answer.
            if (after >= before) return;
            lastClosing = tick;
            checkedBody = null;
            validations.clear();
            poses.addLast(new Sample(tick, before));
            poses.addLast(new Sample(tick, after));
            prune(tick);
        }

        private void prune(long tick) {
            // Drops front samples that are older than six ticks or stamped after the given tick.
            while (!poses.isEmpty() && (tick < poses.getFirst().tick || tick - poses.getFirst().tick > 6))
                poses.removeFirst();
        }

        public boolean active(long tick) {
            prune(tick);
            // True for six ticks after the last decrease, counting that tick itself; for example,
            // a decrease at tick 100 stays active through tick 106.
            return lastClosing != Long.MIN_VALUE && tick >= lastClosing && tick - lastClosing <= 6;
        }

        public boolean supports(long tick, Direction facing, int current, AABB body) {
            return collisionPose(tick, facing, current, body) >= 0;
        }

        /**
         * A rider's answer is reused within the same tick and pose while its body stays within 1.5
         * blocks horizontally and 0.6 vertically of the body first checked.
         */
        public int collisionPose(Object rider, long tick, Direction facing, int current, AABB body) {
            if (!active(tick)) {
                validations.clear();
                return -1;
            }
            Validation validation = validations.get(rider);
            if (validation != null && validation.tick == tick && validation.current == current) {
                AABB start = validation.start;
                if (Math.abs(body.minX - start.minX) <= 1.5 && Math.abs(body.minZ - start.minZ) <= 1.5 &&
                        Math.abs(body.minY - start.minY) <= .6)
                    return validation.pose;
                // A body that moved too far is validated again below.
                validations.remove(rider);
            }
            int pose = collisionPose(tick, facing, current, body);
            if (pose >= 0) validations.put(rider, new Validation(tick, current, body, pose));
            return pose;
        }

        /**
         * Contact may have touched several frames during one collision pass.
         * Use the highest valid floor, not merely the most recent frame.
         */
        public int collisionPose(long tick, Direction facing, int current, AABB body) {
            if (!active(tick)) return -1;
            // Single-entry memo keyed by tick, pose, facing and body; record invalidates it by
            // clearing checkedBody.
            if (checkedTick == tick && checkedPose == current && checkedFacing == facing && body.equals(checkedBody))
                return checkedContactPose;
            checkedTick = tick; checkedPose = current; checkedFacing = facing; checkedBody = body;
            checkedContactPose = -1;
            double best = Double.NEGATIVE_INFINITY;
            for (Sample sample : poses) {
                // Poses below the current one are skipped, so only the current or a higher pose
                // can serve as floor.
                if (sample.pose < current) continue;
                // The floor must lie between 0.13 below the feet and EPS above them.
                double top = surface(facing, sample.pose, body, body.minY - .13, body.minY + EPS);
                // A strictly higher floor wins; within EPS of the best, the lower pose wins, which
                // keeps the pose nearest the current one for equal heights.
                if (Double.isFinite(top) && (top > best + EPS || Math.abs(top - best) <= EPS &&
                        (checkedContactPose < 0 || sample.pose < checkedContactPose))) {
                    best = top;
                    checkedContactPose = sample.pose;
                }
            }
            return checkedContactPose;
        }
    }

    /**
     * Fixed cell shape plus the moving shape cut to the part below the feet. With feet at 65.4 in
     * a cell at y 65, only the lowest 0.4 of the moving shape stays. At or below the cell floor
     * none of it stays, and from a full block up all of it stays.
     */
    public static VoxelShape delayedPlayerShape(Direction facing, int pose, BlockPos cell, double feet) {
        VoxelShape fixed = RampGeometry.fixedCells(facing).getOrDefault(cell, Shapes.empty());
        VoxelShape moving = RampGeometry.movingCells(facing, pose).getOrDefault(cell, Shapes.empty());
        double top = feet - cell.getY();
        if (top <= 0) moving = Shapes.empty();
        else if (top < 1) moving = Shapes.join(moving, Shapes.box(0, 0, 0, 1, top, 1), BooleanOp.AND);
        return Shapes.or(fixed, moving);
    }
}
