package hu.zennerel.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Pushes living entities out of Security Door 3's shape while it moves
 * between poses.  Each pose step escapes along the mount direction; if that
 * displacement is blocked, escapes in the other directions are tried in
 * order of length.
 */
public final class SecurityDoor3EntityMotion {
    /**
     * Tolerance so faces that merely touch do not count as overlap, and so each escape step clears
     * the surface.
     */
    private static final double EPS = 1.0e-5;
    private record Pose(Direction facing, Direction mount, int pose) {}
    private record Step(Pose before, int after) {}
    private record Frame(VoxelShape oldShape, VoxelShape next,
                         VoxelShape added, List<AABB> boxes) {}

    /**
     * Both caches are keyed by value and never evicted; their size is limited by facings, mounts
     * and poses.
     */
    private static final Map<Pose, VoxelShape> SHAPES = new ConcurrentHashMap<>();
    private static final Map<Step, Frame> FRAMES = new ConcurrentHashMap<>();

    private SecurityDoor3EntityMotion() {}

    public static VoxelShape shape(Direction facing, Direction mount, int pose) {
        return SHAPES.computeIfAbsent(new Pose(facing, mount, pose), key -> {
            VoxelShape result = Shapes.empty();
            for (var cell : SecurityDoor3Geometry.shapes(facing, pose, mount)
                    .entrySet()) {
                // Each cell shape is moved by its offset, so the union is relative to the origin.
                result = Shapes.or(result, cell.getValue().move(
                        cell.getKey().getX(), cell.getKey().getY(),
                        cell.getKey().getZ()));
            }
            return result.optimize();
        });
    }

    private static Frame frame(Direction facing, Direction mount, int before,
                               int after) {
        return FRAMES.computeIfAbsent(new Step(new Pose(facing, mount, before),
                after), key -> {
            var old = shape(facing, mount, before);
            var next = shape(facing, mount, after);
            // added is the volume present in next but not in old.
            return new Frame(old, next, Shapes.join(old, next,
                    BooleanOp.ONLY_SECOND), next.toAabbs());
        });
    }

    private static boolean intersects(VoxelShape shape, AABB body) {
        return Shapes.joinIsNotEmpty(shape, Shapes.create(body), BooleanOp.AND);
    }

    private static boolean overlapsXZ(AABB a, AABB b) {
        return a.maxX > b.minX + EPS && a.minX < b.maxX - EPS
                && a.maxZ > b.minZ + EPS && a.minZ < b.maxZ - EPS;
    }

    private static boolean needsPush(Frame frame, AABB body, Direction mount) {
        // Bodies not touching the new shape stay put; bodies overlapping the newly added volume
        // are pushed.
        if (!intersects(frame.next(), body)) return false;
        if (intersects(frame.added(), body)) return true;
        // An entity standing on top of the old shape is carried along as well.
        if (mount == Direction.UP) {
            for (AABB old : frame.oldShape().toAabbs()) {
                // Within 0.125 of the old top and overlapping it in X and Z counts as standing on
                // it.
                if (overlapsXZ(body, old)
                        && Math.abs(body.minY - old.maxY) <= 0.125) return true;
            }
        }
        return false;
    }

    /**
     * Distance the body must travel along direction to clear box, e.g. UP with box maxY 1.0 and
     * body minY 0.75 gives 0.25.
     */
    private static double depth(AABB box, AABB body, Direction direction) {
        return switch (direction) {
            case UP -> box.maxY - body.minY;
            case DOWN -> body.maxY - box.minY;
            case EAST -> box.maxX - body.minX;
            case WEST -> body.maxX - box.minX;
            case SOUTH -> box.maxZ - body.minZ;
            case NORTH -> body.maxZ - box.minZ;
        };
    }

    private static Vec3 vector(Direction direction, double distance) {
        return new Vec3(direction.getStepX() * distance,
                direction.getStepY() * distance, direction.getStepZ() * distance);
    }

    private static Vec3 escape(Frame frame, AABB body, Direction direction) {
        double distance = 0.0;
        // Clearing one box can land the body in another, so it repeats up to boxes+1 passes and
        // throws if overlap remains.
        for (int pass = 0; pass <= frame.boxes().size(); pass++) {
            var moved = body.move(vector(direction, distance));
            double maximum = 0.0;
            for (AABB box : frame.boxes()) {
                if (box.intersects(moved)) {
                    maximum = Math.max(maximum, depth(box, moved, direction));
                }
            }
            if (maximum <= 0.0) return vector(direction, distance);
            distance += maximum + EPS;
        }
        throw new IllegalStateException("Cannot resolve MTD surface displacement");
    }

    /** Sum of the per-step escapes along the mount direction from before to after. */
    public static Vec3 push(Direction facing, Direction mount, int before,
                            int after, AABB body) {
        // Only increasing poses within 60..120 move anything; other ranges return zero.
        if (before < 60 || after <= before || after > 120) return Vec3.ZERO;
        Vec3 total = Vec3.ZERO;
        for (int pose = before; pose < after; pose++) {
            var frame = frame(facing, mount, pose, pose + 1);
            // Each step tests the body at the displacement gathered so far.
            var current = body.move(total);
            if (needsPush(frame, current, mount)) {
                total = total.add(escape(frame, current, mount));
            }
        }
        return total;
    }

    public static boolean moveEntities(Level level, BlockPos origin,
                                       Direction facing, Direction mount,
                                       int before, int after) {
        // true signals that nothing needed moving.
        if (before < 60 || after <= before || after > 120) return true;
        var frame = frame(facing, mount, before, after);
        // Search area is both shapes' bounds in world space, widened by 2 blocks.
        var region = frame.oldShape().bounds()
                .minmax(frame.next().bounds()).move(origin).inflate(2.0);
        boolean allInserted = true;
        // On the client only locally controlled entities are moved.
        for (var entity : level.getEntities((Entity) null, region, candidate ->
                candidate instanceof LivingEntity && !candidate.isSpectator()
                        && !candidate.noPhysics && !candidate.isPassenger()
                        && (!level.isClientSide()
                        || candidate.isControlledByLocalInstance()))) {
            // Body is moved into origin-relative coordinates to match the shapes.
            var body = entity.getBoundingBox().move(-origin.getX(),
                    -origin.getY(), -origin.getZ());
            var primary = push(facing, mount, before, after, body);
            if (primary.lengthSqr() == 0.0) continue;
            // The primary push is tried first, then the other escapes by
            // increasing length.
            var candidates = new ArrayList<Vec3>();
            for (Direction candidateFace : Direction.values()) {
                if (candidateFace != mount) {
                    candidates.add(escape(frame, body, candidateFace));
                }
            }
            candidates.sort(Comparator.comparingDouble(Vec3::lengthSqr));
            // The primary push goes first, ahead of the sorted alternatives.
            candidates.add(0, primary);
            boolean moved = false;
            for (var candidate : candidates) {
                // A candidate must leave the body clear of the new shape and, below, clear of
                // world collision.
                if (candidate.lengthSqr() == 0.0
                        || intersects(frame.next(), body.move(candidate))) continue;
                var target = entity.getBoundingBox().move(candidate);
                if (!level.noCollision(entity, target)) continue;
                // Skip candidates that entity collision would shorten, so the
                // move below is applied in full.
                var settled = Entity.collideBoundingBox(entity, candidate,
                        entity.getBoundingBox(), level,
                        level.getEntityCollisions(entity, entity.getBoundingBox()
                                .expandTowards(candidate)));
                if (settled.subtract(candidate).lengthSqr() > 1.0e-8) continue;
                entity.move(MoverType.SHULKER_BOX, candidate);
                // An entity lifted up has its fall distance and downward speed cleared and is put
                // on the ground.
                if (candidate.y > 0) {
                    entity.fallDistance = 0;
                    if (entity.getDeltaMovement().y < 0) {
                        entity.setDeltaMovement(entity.getDeltaMovement()
                                .multiply(1, 0, 1));
                    }
                    entity.setOnGround(true);
                }
                moved = true;
                break;
            }
            // false if any pushed entity found no usable move.
            allInserted &= moved;
        }
        return allInserted;
    }
}
