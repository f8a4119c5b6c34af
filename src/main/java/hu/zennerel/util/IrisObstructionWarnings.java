/*
 * Sends action-bar messages about an iris door to nearby players, throttled per controller.
 * blockedTransition reports a refused open or close. tick runs every 20 game ticks while the pose
 * is 2 and checks the door-plane cells that the closed pose fills but the open pose leaves empty,
 * warning on the first collidable one. Both paths go through warn, which holds the cooldown.
 */
package hu.zennerel.util;

import hu.zennerel.block.IrisDoorBlock;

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

public final class IrisObstructionWarnings {
    /**
     * Earliest game time at which each controller may warn again; weak keys let entries go when a
     * block entity is no longer referenced.
     */
    private static final Map<BlockEntity, Long> NEXT_WARNING = new WeakHashMap<>();

    private IrisObstructionWarnings() {
    }

    public static void blockedTransition(ServerLevel level, BlockPos origin, BlockState state, boolean opening) {
        warn(level, origin, state, opening
            ? "Iris cannot open: the door area is obstructed or unavailable."
            : "Iris cannot close: the door area is obstructed or unavailable.");
    }

    public static void tick(ServerLevel level, BlockPos origin, BlockState state) {
        if (level.getGameTime() % 20L != 0L || IrisDoorBlock.getProxyAnimation(state) != 2) {
            return;
        }
        Direction facing = state.getValue(IrisDoorBlock.FACING);
        Map<BlockPos, VoxelShape> closed = IrisDoorGeometry.shapes(facing, 0);
        Map<BlockPos, VoxelShape> opened = IrisDoorGeometry.shapes(facing, 2);
        for (BlockPos offset : closed.keySet()) {
            // Depth is the offset along the facing axis, and only depth-0 cells are checked; for
            // example, with a Z-axis facing, offset (1, 2, 0) has depth 0.
            int depth = facing.getAxis() == Direction.Axis.Z ? offset.getZ() : offset.getX();
            // A cell is part of the passage when the open pose has no shape or an empty one there;
            // the controller cell is excluded.
            if (depth == 0 && (!opened.containsKey(offset) || opened.get(offset).isEmpty()) && !offset.equals(BlockPos.ZERO)) {
                BlockPos pos = origin.offset(offset);
                if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)) {
                    continue;
                }
                BlockState obstruction = level.getBlockState(pos);
                // Stops at the first collidable block, so one check sends at most one message.
                if (!obstruction.getCollisionShape(level, pos).isEmpty()) {
                    warn(level, origin, state, "Warning: Iris's open passage is blocked at "
                        + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + ".");
                    return;
                }
            }
        }
    }

    private static void warn(ServerLevel level, BlockPos origin, BlockState state, String message) {
        BlockEntity entity = level.getBlockEntity(origin);
        // A controller with no entry gets Long.MIN_VALUE, so its first warning always passes.
        if (entity == null || level.getGameTime() < NEXT_WARNING.getOrDefault(entity, Long.MIN_VALUE)) {
            return;
        }
        Direction facing = state.getValue(IrisDoorBlock.FACING);
        // The message centre is 2.5 blocks across the door and 2.5 up from origin; for example,
        // origin (10, 64, 10) with a Z-axis facing gives (12.5, 66.5, 10.5).
        double x = origin.getX() + (facing.getAxis() == Direction.Axis.Z ? 2.5D : 0.5D);
        double y = origin.getY() + 2.5D;
        double z = origin.getZ() + (facing.getAxis() == Direction.Axis.X ? 2.5D : 0.5D);
        boolean sent = false;
        for (ServerPlayer player : level.players()) {
            // 1024 is 32 squared, so players within 32 blocks receive it; true shows it on the
            // action bar.
            if (player.distanceToSqr(x, y, z) <= 1024.0D) {
                player.displayClientMessage(Component.literal(message), true);
                sent = true;
            }
        }
        // The 100-tick cooldown is set only when someone received the message; for example, a
        // warning sent at tick 2000 blocks further ones until 2100.
        if (sent) {
            NEXT_WARNING.put(entity, level.getGameTime() + 100L);
        }
    }
}
