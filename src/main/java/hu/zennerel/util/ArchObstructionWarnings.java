/*
 * Sends action-bar messages to players near an Arch door when it cannot move, or when something
 * solid stands where its opened pose leaves the doorway free. tick() scans at most once a second
 * and only in pose 2, and stops at the first blocking cell. Both paths go through warn(), which
 * rate-limits per controller block entity using a weakly keyed map of the earliest game time for
 * the next warning.
 */
package hu.zennerel.util;

import hu.zennerel.block.ArchDoorBlock;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Action-bar warnings for nearby players when an Arch door cannot move or its
 * open passage is blocked.
 */
public final class ArchObstructionWarnings
{
    /**
     * Earliest game time for the next warning per controller. A missing entry defaults to
     * Long.MIN_VALUE, so the first warning is never held back.
     */
    private static final Map<BlockEntity, Long> NEXT_WARNING = new WeakHashMap<>();

    private ArchObstructionWarnings()
    {
    }

    public static void blockedTransition(ServerLevel level, BlockPos origin,
                                         BlockState state, boolean opening)
    {
        warn(level, origin, state, opening
                ? "Arch door cannot open: the door area is obstructed or unavailable."
                : "Arch door cannot close: the door area is obstructed or unavailable.");
    }

    public static void tick(ServerLevel level, BlockPos origin, BlockState state)
    {
        // Runs only on game times divisible by 20, and only while the controller's pose is 2.
        if (level.getGameTime() % 20 != 0L
                || ArchDoorBlock.getProxyAnimation(state) != 2) return;
        Direction facing = state.getValue(ArchDoorBlock.FACING);
        var closed = ArchDoorGeometry.shapes(facing, 0);
        var opened = ArchDoorGeometry.shapes(facing, 2);
        for (BlockPos offset : closed.keySet()) {
            // The door plane has depth 0 along the facing's axis: z for north and south, x for
            // east and west.
            int depth = facing.getAxis() == Direction.Axis.Z
                    ? offset.getZ() : offset.getX();
            // Check only closed-pose cells in the door plane that the opened
            // pose leaves free, excluding the controller itself.
            if (depth != 0 || opened.containsKey(offset) && !opened.get(offset).isEmpty()
                    || offset.equals(BlockPos.ZERO)) continue;
            BlockPos pos = origin.offset(offset);
            if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)) continue;
            var obstruction = level.getBlockState(pos);
            // Any non-empty collision shape counts as blocking, and the scan stops after the first
            // one is reported.
            if (!obstruction.getCollisionShape(level, pos).isEmpty()) {
                warn(level, origin, state,
                        "Warning: Arch door's open passage is blocked at "
                                + pos.getX() + ", " + pos.getY() + ", "
                                + pos.getZ() + ".");
                return;
            }
        }
    }

    private static void warn(ServerLevel level, BlockPos origin,
                             BlockState state, String message)
    {
        BlockEntity entity = level.getBlockEntity(origin);
        // The cooldown is tracked per controller block entity; without one, nothing is sent.
        if (entity == null || level.getGameTime() < NEXT_WARNING.getOrDefault(
                entity, Long.MIN_VALUE)) return;
        Direction facing = state.getValue(ArchDoorBlock.FACING);
        // Notify players within 32 blocks of the door's centre; repeat at most every 100 ticks.
        double x = origin.getX() + (facing.getAxis() == Direction.Axis.Z ? 2.5 : 0.5);
        double y = origin.getY() + 1.5;
        double z = origin.getZ() + (facing.getAxis() == Direction.Axis.X ? 2.5 : 0.5);
        boolean sent = false;
        for (ServerPlayer player : level.players()) {
            // 1024 is 32 squared, matching the squared distance that distanceToSqr returns.
            if (player.distanceToSqr(x, y, z) <= 1024.0D) {
                player.displayClientMessage(Component.literal(message), true);
                sent = true;
            }
        }
        // Do not suppress real feedback until somebody is actually nearby.
        if (sent) {
            NEXT_WARNING.put(entity, level.getGameTime() + 100L);
        }
    }
}
