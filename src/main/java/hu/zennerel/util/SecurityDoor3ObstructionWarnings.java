/*
 * Sends action-bar warnings to players near a door controller, throttled per controller block
 * entity. blockedEntity and blockedTransition are called when the door reopens or cannot move.
 * tick checks every 20 game ticks while the door is in open pose 60, looking for colliding blocks
 * in cells the open pose leaves empty. All paths go through warn, which starts a 100-tick cooldown
 * for that controller once any player is told.
 */
package hu.zennerel.util;

import hu.zennerel.block.SecurityDoor3Block;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class SecurityDoor3ObstructionWarnings
{
    /**
     * Earliest game time at which each controller may warn again; keys are weak.
     */
    private static final Map<BlockEntity, Long> NEXT_WARNING = new WeakHashMap<>();

    private SecurityDoor3ObstructionWarnings() {}

    public static void blockedEntity(ServerLevel level, BlockPos origin, BlockState state)
    {
        warn(level, origin, state, "MTD reopened: an entity could not be moved safely.");
    }

    public static void blockedTransition(ServerLevel level, BlockPos origin, BlockState state, boolean opening)
    {
        warn(level, origin, state, opening
                ? "MTD cannot open: the door area is obstructed or unavailable."
                : "MTD cannot close: the door area is obstructed or unavailable.");
    }

    public static void tick(ServerLevel level, BlockPos origin, BlockState state)
    {
        // Runs once every 20 game ticks, and only while the door is in pose 60.
        if (level.getGameTime() % 20 != 0
                || SecurityDoor3Block.getProxyAnimation(state) != 60) return;

        Direction facing = state.getValue(SecurityDoor3Block.FACING);
        var closed = SecurityDoor3Geometry.shapes(facing, 0, SecurityDoor3Block.getMountDirection(state));
        var opened = SecurityDoor3Geometry.shapes(facing, 60, SecurityDoor3Block.getMountDirection(state));
        // Reports only the first blocked cell found, then returns.
        for (BlockPos offset : closed.keySet())
        {
            // Only cells that the door vacates in its open pose, excluding the controller cell.
            if ((!opened.containsKey(offset) || opened.get(offset).isEmpty())
                    && !offset.equals(BlockPos.ZERO))
            {
                BlockPos pos = origin.offset(offset);
                if (level.hasChunkAt(pos) && !level.isOutsideBuildHeight(pos)
                        && !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty())
                {
                    warn(level, origin, state,
                            "Warning: MTD's open passage is blocked at " + pos.getX()
                            + ", " + pos.getY() + ", " + pos.getZ() + ".");
                    return;
                }
            }
        }
    }

    private static void warn(ServerLevel level, BlockPos origin, BlockState state, String message)
    {
        BlockEntity entity = level.getBlockEntity(origin);
        // The Long.MIN_VALUE default lets the first warning for a controller through.
        if (entity == null || level.getGameTime() < NEXT_WARNING.getOrDefault(entity, Long.MIN_VALUE)) return;

        Direction mount = SecurityDoor3Block.getMountDirection(state);
        // The point lies one block along mount from the centre of origin: origin (10, 64, 10) with
        // mount DOWN gives (10.5, 63.5, 10.5).
        double x = origin.getX() + 0.5 + mount.getStepX();
        double y = origin.getY() + 0.5 + mount.getStepY();
        double z = origin.getZ() + 0.5 + mount.getStepZ();
        boolean sent = false;
        // Players within 32 blocks, compared as squared distance 1024.
        for (ServerPlayer player : level.players())
            if (player.distanceToSqr(x, y, z) <= 32 * 32)
            {
                player.displayClientMessage(Component.literal(message), true);
                sent = true;
            }
        // The cooldown starts only if someone was told, so with no player nearby the next call
        // tries again.
        if (sent) NEXT_WARNING.put(entity, level.getGameTime() + 100);
    }
}
