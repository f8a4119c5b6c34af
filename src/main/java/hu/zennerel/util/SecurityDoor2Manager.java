package hu.zennerel.util;

import hu.zennerel.block.SecurityDoor2Block;
import hu.zennerel.blockentity.MultiblockProxyBlockEntity;
import hu.zennerel.registry.ModBlocks;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Multipart assembly for Security Door 2.
 * The controller holds the door state; the proxy blocks only supply
 * collision and forward interactions to the controller.
 */
public final class SecurityDoor2Manager {

    /**
     * Identity set of controllers whose proxies are being synced right now; block updates raised
     * during a sync must not start a nested one.
     */
    private static final Set<BlockEntity> SYNCING =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private record SyncedPose(Direction facing, int pose) {}
    /**
     * Last facing and pose fully applied per controller. Weak keys let removed block entities be
     * collected; no entry means the next sync walks every managed cell.
     */
    private static final Map<BlockEntity, SyncedPose> LAST_SYNC = new WeakHashMap<>();

    private SecurityDoor2Manager() {}

    private static final DoorFootprintCache<List<BlockPos>> POSITION_CACHE = new DoorFootprintCache<>();

    /** Cached footprint of the door for the given facing. */
    public static List<BlockPos> getFootprint(BlockPos origin, Direction facing) {
        // The cache key is origin and facing at pose 0. The origin is made immutable so a mutable
        // position passed in is not captured, and the list is unmodifiable.
        return POSITION_CACHE.get(origin, facing, 0, () -> List.copyOf(
                createFootprint(origin.immutable(), facing)));
    }

    private static List<BlockPos> createFootprint(BlockPos origin, Direction facing) {
        return SecurityDoor2Geometry.managed(facing).stream()
                .map(origin::offset).toList();
    }

    public static BlockPos findController(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state == null) return null;
        if (state.is(ModBlocks.SECURITY_DOOR2.get())) return pos;
        return MultiblockProxyHelper.findStoredController(
                level, pos, "security_door2", ModBlocks.SECURITY_DOOR2.get());
    }

    /**
     * A cell counts as this door's only when its proxy entity has this type and points back to
     * this exact origin; another door's proxy is foreign.
     */
    private static boolean owns(BlockGetter level, BlockPos pos, BlockPos origin) {
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity mbe
                && mbe.isType("security_door2") && mbe.getControllerPos().equals(origin);
    }

    private static boolean canOccupy(Level level, BlockPos origin, Direction facing,
                                     int state) {
        for (BlockPos offset : SecurityDoor2Geometry
                .shapes(facing, state).keySet()) {
            BlockPos pos = origin.offset(offset);
            // Fails on cells above or below the build height, outside the world border, in
            // unloaded chunks, or foreign and not replaceable. The origin holds the controller
            // itself, and cells this door already owns count as free.
            if (level.isOutsideBuildHeight(pos)
                    || !level.getWorldBorder().isWithinBounds(pos)
                    || !level.hasChunkAt(pos)
                    || (!pos.equals(origin) && !owns(level, pos, origin)
                    && !level.getBlockState(pos).canBeReplaced())) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasValidPlacement(Level level, BlockPos origin,
                                            Direction facing) {
        return canOccupy(level, origin, facing, 0);
    }

    public static boolean canTransition(Level level, BlockPos origin, Direction facing) {
        // Both the pose 0 and pose 2 layouts must fit before the door may move.
        return canOccupy(level, origin, facing, 0)
                && canOccupy(level, origin, facing, 2);
    }

    public static void placeProxyBlocks(Level level, BlockPos origin, Direction facing) {
        // Facing is read from the controller's state, not taken from the argument.
        syncProxiesForState(level, origin, false);
    }

    public static void syncProxiesForState(Level level, BlockPos origin, boolean open) {
        if (level.isClientSide() || !level.getBlockState(origin)
                .is(ModBlocks.SECURITY_DOOR2.get())) return;
        BlockEntity owner = level.getBlockEntity(origin);
        // A false add means a sync for this controller is already running, so the nested call is
        // dropped.
        if (owner == null || !SYNCING.add(owner)) return;
        try {
        var controller = level.getBlockState(origin);
        Direction facing = controller.getValue(SecurityDoor2Block.FACING);
        int pose = SecurityDoor2Block.getProxyAnimation(controller);
        var active = SecurityDoor2Geometry
                .shapes(facing, pose);
        SyncedPose previous = LAST_SYNC.get(owner);
        // Shapes of the last applied pose, used to find cells that leave the layout.
        var old = previous == null ? Map
                .<BlockPos, VoxelShape>of()
                : SecurityDoor2Geometry
                .shapes(previous.facing(), previous.pose());
        Set<BlockPos> positions = new HashSet<>(active.keySet());
        // With no record, every managed cell is visited so stale proxies from any pose are
        // cleared; otherwise the last pose's cells are enough.
        if (previous == null) {
            positions.addAll(SecurityDoor2Geometry
                    .managed(facing));
        } else positions.addAll(old.keySet());
        boolean complete = true;
        for (BlockPos offset : positions) {
            BlockPos pos = origin.offset(offset);
            if (pos.equals(origin)) continue;
            // Unloaded cells are skipped but mark the pass incomplete, so the next sync starts
            // from a full walk.
            if (!level.hasChunkAt(pos)) { complete = false; continue; }
            boolean owned = owns(level, pos, origin);
            if (!active.containsKey(offset)) {
                // Only this door's proxies are removed; foreign blocks are left alone.
                if (owned) level.removeBlock(pos, false);
                continue;
            }
            if (!owned) {
                // An occupied cell stays as it is and gets no proxy.
                if (!level.getBlockState(pos).canBeReplaced()) continue;
                // Flag 3 notifies neighbours and clients. The physics flag is set when the cell's
                // shape is empty.
                level.setBlock(pos, ModBlocks.SECURITY_DOOR2_PROXY.get()
                        .defaultBlockState()
                        .setValue(hu.zennerel.block.FramedDoorProxyBlock
                                .NAVIGATION_PASSABLE,
                                DoorNavigation.isPassable(
                                        pose == 2, active.get(offset)))
                        .setValue(hu.zennerel.block.MultiblockProxyBlock
                                .PHYSICS_PASSABLE, active.get(offset).isEmpty()), 3);
                // Linking the proxy to its origin and offset is what makes owns() true for this
                // cell.
                if (level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity p) {
                    p.configure("security_door2", origin, offset);
                }
                // Sends the cell again so clients also get the proxy data configured after
                // setBlock.
                if (owns(level, pos, origin)) {
                    BlockState s = level.getBlockState(pos);
                    level.sendBlockUpdated(pos, s, s, 2);
                }
            } else {
                var newShape = active.get(offset);
                var oldShape = old.get(offset);
                // Rewritten when there is no record, the pose changed, the cell is new, the
                // navigation flag is stale, or the shape differs. The identity check skips the
                // costlier shape comparison.
                boolean changed = previous == null || previous.pose() != pose
                        || oldShape == null
                        || level.getBlockState(pos).getValue(
                                hu.zennerel.block.FramedDoorProxyBlock
                                        .NAVIGATION_PASSABLE) != hu.zennerel.util
                        .DoorNavigation.isPassable(pose == 2, newShape)
                        || oldShape != newShape
                        && Shapes.joinIsNotEmpty(oldShape, newShape, BooleanOp.NOT_SAME);
                if (changed) {
                    BlockState current = level.getBlockState(pos);
                    // The revision cycles 0..3 (3 wraps to 0), so the state always differs and
                    // clients re-read collision even when both passable flags are unchanged.
                    level.setBlock(pos, current.setValue(hu.zennerel
                            .block.FramedDoorProxyBlock.NAVIGATION_PASSABLE,
                            DoorNavigation.isPassable(
                                    pose == 2, newShape))
                            .setValue(hu.zennerel.block
                                    .MultiblockProxyBlock.PHYSICS_PASSABLE,
                                    newShape.isEmpty())
                            .setValue(hu.zennerel.block
                                    .MultiblockProxyBlock.PHYSICS_REVISION,
                                    (current.getValue(hu.zennerel.block
                                            .MultiblockProxyBlock.PHYSICS_REVISION) + 1) % 4), 3);
                }
            }
        }
        // Recorded only when every cell was reachable; otherwise the record is cleared.
        if (complete) LAST_SYNC.put(owner, new SyncedPose(facing, pose));
        else LAST_SYNC.remove(owner);
        } finally {
            // Always releases the guard, even if a block write throws.
            SYNCING.remove(owner);
        }
    }

    public static VoxelShape getControllerSelectionShape(BlockState state) {
        // Falls back to a full block when the current pose has no shape at the controller cell.
        return SecurityDoor2Geometry
                .shapes(state.getValue(SecurityDoor2Block.FACING),
                        SecurityDoor2Block.getProxyAnimation(state))
                .getOrDefault(BlockPos.ZERO, Shapes.block());
    }

    /** Per-cell union of the closed shape and the current pose's shape. */
    public static VoxelShape getDoorShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos origin = findController(level, pos);
        if (origin == null) return Shapes.empty();
        BlockState state = level.getBlockState(origin);
        if (state == null || !state.is(ModBlocks
                .SECURITY_DOOR2.get())) return Shapes.empty();
        BlockPos offset = pos.subtract(origin);
        Direction f = state.getValue(SecurityDoor2Block.FACING);
        // Selection covers both the pose 0 frame and the current pose.
        return Shapes.or(
                SecurityDoor2Geometry.shapes(f, 0)
                        .getOrDefault(offset, Shapes.empty()),
                SecurityDoor2Geometry
                        .shapes(f, SecurityDoor2Block.getProxyAnimation(state))
                        .getOrDefault(offset, Shapes.empty()));
    }

    /** Collision of the current pose for the given cell. */
    public static VoxelShape getDoorCollisionShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos origin = findController(level, pos);
        if (origin == null) return Shapes.empty();
        BlockState state = level.getBlockState(origin);
        return state == null || !state.is(ModBlocks
                .SECURITY_DOOR2.get()) ? Shapes.empty() : hu.zennerel.util
                .SecurityDoor2Geometry.shapes(state.getValue(SecurityDoor2Block.FACING),
                        SecurityDoor2Block.getProxyAnimation(state))
                .getOrDefault(pos.subtract(origin), Shapes.empty());
    }

    public static boolean isOpenAt(BlockGetter level, BlockPos pos) {
        BlockPos origin = findController(level, pos);
        if (origin == null) return false;
        BlockState state = level.getBlockState(origin);
        return state != null && DoorNavigation.isPassable(
                SecurityDoor2Block.getProxyAnimation(state) == 2, getDoorCollisionShapeAt(level, pos));
    }

    public static void forwardUse(ServerLevel level, BlockPos pos) {
        BlockPos origin = findController(level, pos);
        if (origin == null) return;
        BlockState state = level.getBlockState(origin);
        int animation = state.getValue(SecurityDoor2Block.ANIMATION);
        // Acts only at ANIMATION 0 or 2; other values are ignored. Passing true requests the move
        // away from 0.
        if (animation == 0 || animation == 2) {
            ((SecurityDoor2Block) state.getBlock())
                    .triggerManual(level, origin, state, animation == 0);
        }
    }

    public static void forwardRedstone(ServerLevel level, BlockPos pos) {
        BlockPos origin = findController(level, pos);
        // Redstone updates caused by this door's own proxy writes during a sync are ignored.
        if (origin == null || SYNCING.contains(level.getBlockEntity(origin))) return;
        ((SecurityDoor2Block) level.getBlockState(origin).getBlock())
                .handleRedstoneUpdate(level, origin, level.getBlockState(origin));
    }

    public static boolean isAnyPartPowered(Level level, BlockPos origin) {
        for (BlockPos pos : getFootprint(origin, level.getBlockState(origin)
                .getValue(SecurityDoor2Block.FACING))) {
            // Only the controller and this door's own proxies count; a powered foreign block in
            // the footprint does not.
            if ((pos.equals(origin) || owns(level, pos, origin))
                    && level.hasNeighborSignal(pos)) return true;
        }
        return false;
    }

    public static void removeProxies(Level level, BlockPos origin,
                                     Direction facing) {
        if (level.isClientSide()) return;
        for (BlockPos pos : getFootprint(origin, facing)) {
            // Unloaded chunks are skipped rather than loaded.
            if (!pos.equals(origin) && level.hasChunkAt(pos)
                    && owns(level, pos, origin)) level.removeBlock(pos, false);
        }
    }

    public static void breakWholeDoor(Level level, BlockPos pos, Player player) {
        // Creative players get no drop.
        removeWholeDoor(level, pos, !player.isCreative());
    }

    public static void explodeWholeDoor(Level level, BlockPos pos) {
        removeWholeDoor(level, pos, false);
    }

    private static void removeWholeDoor(Level level, BlockPos pos, boolean drop) {
        BlockPos origin = findController(level, pos);
        if (origin == null || level.isClientSide()) return;
        // Facing must be read before the controller is removed, since its state is gone
        // afterwards.
        Direction facing = level.getBlockState(origin)
                .getValue(SecurityDoor2Block.FACING);
        level.removeBlock(origin, false);
        // Proxies are still found after the controller is gone, because owns() checks the stored
        // origin.
        removeProxies(level, origin, facing);
        if (drop) Block.popResource(level, origin, getCloneStack());
    }

    public static ItemStack getCloneStack() {
        return new ItemStack(ModBlocks.SECURITY_DOOR2_ITEM.get());
    }
}
