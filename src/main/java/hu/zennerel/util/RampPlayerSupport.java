/*
 * Runs only on the client for the locally controlled player, with beforeTick and afterTick called
 * around that player's tick. A Contact per player records the ramp controller, its facing, the
 * last seen progress, and the body box in controller-relative coordinates. beforeTick validates
 * the contact or finds a new one, and while the ramp is closing it shifts the player vertically to
 * follow the surface. afterTick corrects again after movement and drops the contact when no
 * surface lies within 0.13 of the feet. A contact is also dropped when the player is excluded, the
 * ramp is opening, the level changes, or collision blocks a correction.
 */
package hu.zennerel.util;

import hu.zennerel.block.RampBlock;
import hu.zennerel.blockentity.RampBlockEntity;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Keeps the locally controlled player supported on a ramp surface while the ramp closes. */
public final class RampPlayerSupport {
    /**
     * Weak keys let contacts of players that are no longer referenced elsewhere disappear; the
     * level is held weakly for the same reason.
     */
    private static final Map<Player, Contact> CONTACTS = new WeakHashMap<>();

    private static final class Contact {
        final WeakReference<Level> level;
        final BlockPos main;
        final Direction facing;
        /**
         * pose is the progress seen last tick, body is the box in controller-relative coordinates,
         * and closing passes beforeTick's decision on to afterTick.
         */
        int pose;
        AABB body;
        boolean closing;

        Contact(Level level, BlockPos main, Direction facing,
                int pose, AABB body) {
            this.level = new WeakReference<>(level);
            this.main = main.immutable();
            this.facing = facing;
            this.pose = pose;
            this.body = body;
        }
    }

    private RampPlayerSupport() {
    }

    private static boolean local(Player p) {
        // Server-side players and players moved by other clients are never handled here.
        return p.level().isClientSide() && p.isControlledByLocalInstance();
    }

    private static boolean excluded(Player p) {
        return p.isSpectator() || p.noPhysics || p.isPassenger() || p.getAbilities().flying;
    }

    public static void beforeTick(Player player) {
        if (!local(player)) return;
        if (excluded(player)) {
            CONTACTS.remove(player);
            return;
        }
        var level = player.level();
        Contact contact = CONTACTS.get(player);
        // If the level changed, the controller is unloaded or gone, or its facing changed, the old
        // contact is discarded and find searches again.
        if (contact != null
                && (contact.level.get() != level
                || !level.hasChunkAt(contact.main)
                || !(level.getBlockEntity(contact.main) instanceof RampBlockEntity)
                || level.getBlockState(contact.main).getValue(RampBlock.FACING) != contact.facing)) {
            contact = null;
        }

        if (contact == null) contact = find(player);
        if (contact == null) {
            CONTACTS.remove(player);
            return;
        }

        BlockState state = level.getBlockState(contact.main);
        int pose = state.getValue(RampBlock.PROGRESS);
        int phase = state.getValue(RampBlock.ANIMATION);
        // Animation 1 gives no support, so an opening ramp ends the contact.
        if (phase == 1) {
            CONTACTS.remove(player);
            return;
        }
        // A drop in progress counts as closing even outside phase 3; for example, a stored pose of
        // 5 and a current pose of 4.
        boolean closing = phase == 3 || pose < contact.pose;
        if (closing) {
            AABB current = relative(player.getBoundingBox(), contact.main);
            // follow receives the old and new pose and whether upward speed exceeds 0.08 per tick;
            // a non-finite target or a blocked correction drops the contact.
            double target = RampSurfaceContact.follow(contact.facing, contact.pose, pose,
                    contact.body, current, player.getDeltaMovement().y > 0.08);
            if (!Double.isFinite(target) || !correct(player, target - current.minY)) {
                CONTACTS.remove(player);
                return;
            }
        }
        // Stored every tick so the next tick compares against this tick's pose and box.
        contact.pose = pose;
        contact.body = relative(player.getBoundingBox(), contact.main);
        contact.closing = closing;
        CONTACTS.put(player, contact);
    }

    public static void afterTick(Player player) {
        if (!local(player)) return;
        Contact contact = CONTACTS.get(player);
        if (contact == null) return;
        if (excluded(player) || contact.level.get() != player.level()) {
            CONTACTS.remove(player);
            return;
        }

        AABB body = relative(player.getBoundingBox(), contact.main);
        // Passes the same pose twice, since the ramp does not change between the two hooks. The
        // upward flag here also requires the feet to have risen more than 0.05 above the box
        // recorded in beforeTick.
        if (contact.closing) {
            double target = RampSurfaceContact.follow(contact.facing, contact.pose, contact.pose,
                    contact.body, body, player.getDeltaMovement().y > 0.08 && body.minY > contact.body.minY + 0.05);
            if (!Double.isFinite(target) || !correct(player, target - body.minY)) {
                CONTACTS.remove(player);
                return;
            }
            body = relative(player.getBoundingBox(), contact.main);
        }
        // Requires a surface within 0.13 above or below the feet; otherwise the contact ends.
        double support = RampSurfaceContact.surface(contact.facing, contact.pose, body,
                body.minY - 0.13, body.minY + 0.13);
        if (!Double.isFinite(support)) {
            CONTACTS.remove(player);
            return;
        }
        contact.body = body;
    }

    private static AABB relative(AABB body, BlockPos main) {
        return body.move(-main.getX(), -main.getY(), -main.getZ());
    }

    private static Contact find(Player player) {
        var level = player.level();
        AABB body = player.getBoundingBox();
        Set<BlockPos> mains = new HashSet<>();
        // Scans positions under the body footprint, widened by 0.01, from 0.25 below to 0.25 above
        // the feet. The mains set makes each controller be checked only once.
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(body.minX - 0.01, body.minY - 0.25, body.minZ - 0.01),
                BlockPos.containing(body.maxX + 0.01, body.minY + 0.25, body.maxZ + 0.01))) {
            if (!level.hasChunkAt(pos)) continue;
            BlockPos main = RampManager.findController(level, pos);
            if (main == null || !mains.add(main) || !level.hasChunkAt(main)) continue;
            BlockState state = level.getBlockState(main);
            if (state.getValue(RampBlock.ANIMATION) == 1) continue;

            Direction facing = state.getValue(RampBlock.FACING);
            int pose = state.getValue(RampBlock.PROGRESS);
            AABB local = relative(body, main);

            // Prefer the previous client pose; fall back to the current one if it gives no surface.
            int previous = level.getBlockEntity(main) instanceof RampBlockEntity ramp
                    ? ramp.previousClientProgress() : pose;
            if (!Double.isFinite(RampSurfaceContact.surface(facing, previous, local,
                    local.minY - 0.13,
                    local.minY + 0.13))) {
                previous = pose;
            }
            if (Double.isFinite(RampSurfaceContact.surface(facing, previous, local,
                    local.minY - 0.13,
                    local.minY + 0.13))) {
                return new Contact(level, main, facing, previous, local);
            }
        }
        return null;
    }

    private static boolean correct(Player player, double displacement) {
        // Displacements under 1.0E-7 skip the move, but the player is still grounded and downward
        // velocity is cleared.
        if (Math.abs(displacement) > 1.0E-7) {
            Vec3 wanted = new Vec3(0.0, displacement, 0.0);
            // Moves only vertically, through the standard collision resolution; if collision
            // shortens the move by more than 1.0E-4, false is returned before the position
            // changes.
            Vec3 allowed = Entity.collideBoundingBox(player, wanted,
                    player.getBoundingBox(), player.level(),
                    player.level().getEntityCollisions(player,
                            player.getBoundingBox().expandTowards(wanted)));
            // Give up if collision would not allow the full correction.
            if (Math.abs(allowed.y - displacement) > 1.0E-4) return false;
            player.setPos(player.getX(), player.getY() + allowed.y, player.getZ());
        }
        Vec3 velocity = player.getDeltaMovement();
        if (velocity.y < 0.0) player.setDeltaMovement(velocity.x, 0.0, velocity.z);
        player.fallDistance = 0.0f;
        player.setOnGround(true);
        return true;
    }
}
