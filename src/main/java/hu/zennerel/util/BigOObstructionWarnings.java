/*
 * Sends action-bar warnings to nearby players when a BigO door cannot move or its open passage is
 * blocked. blockedTransition reports a failed open or close. tick scans, once every 20 game ticks
 * while the controller's proxy animation is 2, the cells that the state-0 shape map covers and the
 * state-2 map does not. Both paths go through warn, which rate-limits messages per controller
 * block entity. The limit is kept in a weak map, so entries go away once the block entity is no
 * longer referenced.
 */
package hu.zennerel.util;

import hu.zennerel.block.BigODoorBlock;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BigOObstructionWarnings {
    /**
     * Holds the earliest game time at which the next warning for a controller block entity may be
     * sent.
     */
    private static final Map<BlockEntity, Long> NEXT_WARNING = new WeakHashMap<>();

    private BigOObstructionWarnings() {
    }

    public static void blockedTransition(ServerLevel level, BlockPos origin, BlockState controller, boolean opening) {
        warn(level, origin, controller, opening
                ? "BigO cannot open: the door area is obstructed or unavailable."
                : "BigO cannot close: the door area is obstructed or unavailable.");
    }

    public static void tick(ServerLevel level, BlockPos origin, BlockState controller) {
        // Scans at most once per second, and only while the proxy animation value is 2.
        if (level.getGameTime() % 20L != 0L || BigODoorBlock.getProxyAnimation(controller) != 2) return;

        Direction facing = controller.getValue(BigODoorBlock.FACING);
        Map<BlockPos, VoxelShape> closedShapes = BigODoorGeometry.shapes(facing, 0);
        Map<BlockPos, VoxelShape> openShapes = BigODoorGeometry.shapes(facing, 2);

        for (BlockPos offset : closedShapes.keySet()) {
            // The lateral coordinate is Z for a Z-axis facing and X otherwise; only offsets where
            // it is 0 are checked.
            int lateral = facing.getAxis() == Direction.Axis.Z ? offset.getZ() : offset.getX();
            // Skips cells the state-2 shapes still occupy, and the controller's own cell.
            if (lateral != 0 || openShapes.containsKey(offset) || offset.equals(BlockPos.ZERO)) continue;
            BlockPos pos = origin.offset(offset);
            // Unloaded or out-of-height cells are skipped, so the scan never loads chunks.
            if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)) continue;
            BlockState state = level.getBlockState(pos);
            if (!state.getCollisionShape(level, pos).isEmpty()) {
                warn(level, origin, controller, "Warning: BigO's open passage is blocked at "
                        + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + ".");
                // At most one warning per scan, naming the first blocked cell in key iteration
                // order.
                return;
            }
        }
    }

    private static void warn(ServerLevel level, BlockPos origin, BlockState controller, String message) {
        BlockEntity entity = level.getBlockEntity(origin);
        // A missing block entity suppresses the message; the Long.MIN_VALUE default lets a first
        // warning through.
        if (entity == null || level.getGameTime() < NEXT_WARNING.getOrDefault(entity, Long.MIN_VALUE)) return;

        Direction facing = controller.getValue(BigODoorBlock.FACING);
        // The reference point lies 6.5 blocks along the lateral axis (X for Z facing, Z for X
        // facing), 6.5 up, and 0.5 along the other axis.
        double x = origin.getX() + (facing.getAxis() == Direction.Axis.Z ? 6.5D : 0.5D);
        double y = origin.getY() + 6.5D;
        double z = origin.getZ() + (facing.getAxis() == Direction.Axis.X ? 6.5D : 0.5D);
        boolean sent = false;
        for (ServerPlayer player : level.players()) {
            // 1024 is 32 squared, so players within 32 blocks of the point receive the message.
            if (player.distanceToSqr(x, y, z) <= 1024.0D) {
                player.displayClientMessage(Component.literal(message), true);
                sent = true;
            }
        }
        // The cooldown starts only if someone got the message; a warning at tick 2000 mutes the
        // next until tick 2100.
        if (sent) NEXT_WARNING.put(entity, level.getGameTime() + 100L);
    }
}
