/*
 * Computes how far an entity standing on a ramp must rise while the ramp's progress decreases, and
 * applies that rise. boxes caches the ramp's collision boxes per facing and progress, in
 * controller-relative coordinates. lift walks the progress down one frame at a time and carries
 * the body up by each step's rise. carry runs lift for nearby entities, limits the result by world
 * collision, and hands it to applyLift. An increase in progress never moves anything.
 */
package hu.zennerel.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Lifts entities standing on a ramp by the rise of their supporting surface. */
public final class RampRiderMotion {
    /**
     * Tolerance, in blocks, for how far a box top may sit from the feet and still count as
     * support.
     */
    private static final double FOOT_RECOVERY = 1.0 / 8.0;
    /**
     * Keyed by a "facing:progress" string; all access goes through the synchronized boxes method.
     */
    private static final Map<String, List<AABB>> BOXES = new HashMap<>();

    private RampRiderMotion() {
    }

    private static synchronized List<AABB> boxes(Direction facing, int progress) {
        return BOXES.computeIfAbsent(facing + ":" + progress, k -> {
            List<AABB> result = new ArrayList<>();
            RampGeometry.cells(facing, progress).forEach((pos, shape) -> {
                for (AABB box : shape.toAabbs()) {
                    result.add(box.move(pos));
                }
            });
            return List.copyOf(result);
        });
    }

    /**
     * Compares X and Z only, shrunk by 1.0E-7, so boxes that merely touch at an edge do not
     * overlap.
     */
    private static boolean overlaps(AABB a, AABB b) {
        return a.maxX > b.minX + 1.0E-7 && a.minX < b.maxX - 1.0E-7
                && a.maxZ > b.minZ + 1.0E-7 && a.minZ < b.maxZ - 1.0E-7;
    }

    /**
     * For example, before=5 and after=3 runs the steps 5→4 and 4→3. The second step uses the body
     * already raised by the first.
     */
    public static double lift(Direction facing, int before, int after, AABB body) {
        if (after >= before) return 0.0;
        double total = 0.0;
        for (int frame = before; frame > after; frame--) {
            total += stepLift(facing, frame, frame - 1, body.move(0.0, total, 0.0));
        }
        return total;
    }

    /**
     * Support is the highest box top in the old frame that overlaps the body and lies within 1/8
     * of the feet; with none, the result is 0. The new top is the highest box in the new frame
     * that is no more than 1/8 below the support and at most 0.4 above the feet. For example, feet
     * at 1.0 and a new top of 1.25 give 0.25 + 1.0E-5.
     */
    private static double stepLift(Direction facing, int before, int after, AABB body) {
        double support = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes(facing, before)) {
            if (overlaps(body, box) && box.maxY <= body.minY + FOOT_RECOVERY
                    && box.maxY >= body.minY - FOOT_RECOVERY) {
                support = Math.max(support, box.maxY);
            }
        }
        if (!Double.isFinite(support)) return 0.0;
        double top = body.minY;
        for (AABB box : boxes(facing, after)) {
            if (overlaps(body, box) && box.maxY >= support - FOOT_RECOVERY
                    && box.maxY <= body.minY + 0.4) {
                top = Math.max(top, box.maxY);
            }
        }
        // A small margin puts the body just above the new surface.
        return top > body.minY ? top - body.minY + 1.0E-5 : 0.0;
    }

    public static void carry(Level level, BlockPos main, Direction facing, int before, int after) {
        if (after >= before) return;
        // Searches 9 blocks horizontally and 6 vertically around the controller; carriesHere
        // decides which side moves each entity.
        for (Entity rider : level.getEntities((Entity) null, new AABB(main).inflate(9.0, 6.0, 9.0),
                entity -> !entity.isSpectator() && !entity.noPhysics && !entity.isPassenger()
                        && carriesHere(level.isClientSide(), entity instanceof Player,
                        entity.isControlledByLocalInstance()))) {
            double lift = lift(facing, before, after,
                    rider.getBoundingBox().move(-main.getX(), -main.getY(), -main.getZ()));
            if (lift <= 0.0) continue;

            Vec3 wanted = new Vec3(0.0, lift, 0.0);
            Vec3 allowed = Entity.collideBoundingBox(rider, wanted, rider.getBoundingBox(),
                    level, level.getEntityCollisions(rider,
                            rider.getBoundingBox().expandTowards(wanted)));
            // The rise is the collision-limited amount, so a ceiling can shorten it or cancel it.
            double rise = allowed.y;
            if (rise <= 1.0E-7) continue;

            applyLift(new Rider() {
                public Vec3 position() { return rider.position(); }
                public Vec3 velocity() { return rider.getDeltaMovement(); }
                public void position(Vec3 pos) { rider.setPos(pos.x, pos.y, pos.z); }
                public void velocity(Vec3 motion) { rider.setDeltaMovement(motion); }
                public void supported() { rider.fallDistance = 0.0f; rider.setOnGround(true); }
            }, rise);
        }
    }

    static boolean carriesHere(boolean clientSide, boolean player, boolean locallyControlled) {
        // The client moves only locally controlled entities; the server moves every non-player.
        return clientSide ? locallyControlled : !player;
    }

    /**
     * Lets applyLift act on position, velocity and support without depending on Entity directly.
     */
    interface Rider {
        Vec3 position();

        Vec3 velocity();

        void position(Vec3 position);

        void velocity(Vec3 velocity);

        void supported();
    }

    /**
     * Raises the position, cancels any downward velocity, then marks the rider as supported.
     */
    static void applyLift(Rider rider, double rise) {
        if (rise <= 1.0E-7) return;
        Vec3 pos = rider.position();
        Vec3 velocity = rider.velocity();
        rider.position(new Vec3(pos.x, pos.y + rise, pos.z));
        if (velocity.y < 0.0) rider.velocity(new Vec3(velocity.x, 0.0, velocity.z));
        rider.supported();
    }
}
