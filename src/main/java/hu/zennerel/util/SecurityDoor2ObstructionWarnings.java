package hu.zennerel.util;

import hu.zennerel.block.SecurityDoor2Block;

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
 * Warns nearby players when Security Door 2 cannot move or when its open
 * passage is blocked.
 */
public final class SecurityDoor2ObstructionWarnings {

    /**
     * Earliest game time at which each controller may warn again.
     */
    private static final Map<BlockEntity, Long> NEXT_WARNING =
            new WeakHashMap<>();

    private SecurityDoor2ObstructionWarnings() {}

    public static void blockedTransition(ServerLevel level, BlockPos origin,
                                         BlockState state, boolean opening) {
        warn(level, origin, state, opening
                ? "Security Door 2 cannot open: the door area is obstructed "
                        + "or unavailable."
                : "Security Door 2 cannot close: the door area is obstructed "
                        + "or unavailable.");
    }

    public static void tick(ServerLevel level, BlockPos origin, BlockState state) {
        // Checks once every 20 ticks, and only while the door is in pose 2.
        if (level.getGameTime() % 20L != 0L
                || SecurityDoor2Block.getProxyAnimation(state) != 2) return;
        Direction facing = state.getValue(SecurityDoor2Block.FACING);
        var closed = SecurityDoor2Geometry
                .shapes(facing, 0);
        var opened = SecurityDoor2Geometry
                .shapes(facing, 2);
        for (BlockPos offset : closed.keySet()) {
            // Only cells in the door's plane that are empty or absent in the open layout are
            // checked, and the controller cell is excluded.
            int depth = facing.getAxis() == Direction.Axis.Z ? offset.getZ() : offset.getX();
            if (depth != 0 || opened.containsKey(offset)
                    && !opened.get(offset).isEmpty()
                    || offset.equals(BlockPos.ZERO)) continue;
            BlockPos pos = origin.offset(offset);
            if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)) continue;
            var shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (!shape.isEmpty()) {
                warn(level, origin, state,
                        "Warning: Security Door 2's open passage is blocked at "
                                + pos.getX() + ", " + pos.getY() + ", "
                                + pos.getZ() + ".");
                // At most one blocked cell is reported per check.
                return;
            }
        }
    }

    private static void warn(ServerLevel level, BlockPos origin,
                             BlockState state, String message) {
        BlockEntity entity = level.getBlockEntity(origin);
        // A Long.MIN_VALUE default lets the first warning always through.
        if (entity == null || level.getGameTime()
                < NEXT_WARNING.getOrDefault(entity, Long.MIN_VALUE)) return;
        Direction f = state.getValue(SecurityDoor2Block.FACING);
        // Anchored 1.5 blocks along the door's width and 1.5 up from the origin.
        double x = origin.getX() + (f.getAxis() == Direction.Axis.Z ? 1.5 : .5);
        double y = origin.getY() + 1.5;
        double z = origin.getZ() + (f.getAxis() == Direction.Axis.X ? 1.5 : .5);
        boolean sent = false;
        for (ServerPlayer player : level.players()) {
            // 1024 is 32 squared, so players within 32 blocks are told.
            if (player.distanceToSqr(x, y, z) <= 1024.0) {
                player.displayClientMessage(Component.literal(message), true);
                sent = true;
            }
        }
        // The 100 tick cooldown starts only if someone received the message; otherwise the next
        // call tries again.
        if (sent) NEXT_WARNING.put(entity, level.getGameTime() + 100L);
    }
}
