/*
 * Coordinates the BigO multiblock door: a controller block at the origin plus proxy blocks at the
 * other cells of the current pose. syncProxiesForState places, removes and retunes proxies to
 * match BigODoorGeometry for the controller's facing and pose, and it remembers the last synced
 * pose so later calls visit only old and new cells. Placement checks, shape queries, redstone and
 * use forwarding, and whole-door removal each resolve the controller first and then read the same
 * geometry. SYNCING marks controllers that are mid-sync so the block updates a sync raises do not
 * re-enter redstone handling.
 */
package hu.zennerel.util;

import hu.zennerel.block.BigODoorBlock;
import hu.zennerel.block.FramedDoorProxyBlock;
import hu.zennerel.block.MultiblockProxyBlock;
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

public final class BigODoorManager {
    /**
     * Identity-based, so each block entity instance is tracked regardless of its equals. An entry
     * exists only for the length of one sync.
     */
    private static final Set<BlockEntity> SYNCING = Collections.newSetFromMap(new IdentityHashMap<>());
    private record SyncedPose(Direction facing, int pose) {}
    /**
     * Weak keys let entries disappear once a block entity is no longer referenced. A missing entry
     * forces a full scan of the managed offsets.
     */
    private static final Map<BlockEntity, SyncedPose> LAST_SYNC = new WeakHashMap<>();

    private BigODoorManager() {
    }

    public static List<BlockPos> getFootprint(BlockPos origin, Direction facing) {
        // Memoized in FOOTPRINT_CACHE under origin, facing and a fixed 0. The list itself is built
        // from an immutable copy of origin.
        return FOOTPRINT_CACHE.get(origin, facing, 0, () -> List.copyOf(createFootprint(origin.immutable(), facing)));
    }

    private static final DoorFootprintCache<List<BlockPos>> FOOTPRINT_CACHE = new DoorFootprintCache<>();

    private static List<BlockPos> createFootprint(BlockPos origin, Direction facing) {
        // Uses the managed set rather than one pose, so the footprint covers every cell any pose
        // may have claimed.
        return BigODoorGeometry.managed(facing).stream().map(origin::offset).toList();
    }

    public static BlockPos findController(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state == null) return null;
        // The controller block is its own controller. Any other block is resolved through the
        // controller position stored for a "bigo" proxy.
        if (state.is(ModBlocks.BIGO.get())) return pos;
        return MultiblockProxyHelper.findStoredController(level, pos, "bigo", ModBlocks.BIGO.get());
    }

    private static boolean owns(BlockGetter level, BlockPos pos, BlockPos origin) {
        // A cell belongs to this door only if it holds a "bigo" proxy linked to exactly this
        // origin, so proxies of a neighbouring BigO are never counted.
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && proxy.isType("bigo") && proxy.getControllerPos().equals(origin);
    }

    private static boolean canOccupy(Level level, BlockPos origin, Direction facing, int state) {
        // Every cell of the pose must lie within build height, the world border and a loaded
        // chunk. The origin and this door's own proxies count as free; any other block must be
        // replaceable.
        for (BlockPos offset : BigODoorGeometry.shapes(facing, state).keySet()) {
            BlockPos pos = origin.offset(offset);
            if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)
                    || !level.hasChunkAt(pos)) return false;
            if (pos.equals(origin) || owns(level, pos, origin)) continue;
            if (!level.getBlockState(pos).canBeReplaced()) return false;
        }
        return true;
    }

    public static boolean hasValidPlacement(Level level, BlockPos origin, Direction facing) {
        return canOccupy(level, origin, facing, 0);
    }

    /**
     * A door must fit both the closed pose 0 and the open pose 2 before it may move between them.
     */
    public static boolean canTransition(Level level, BlockPos origin, Direction facing) {
        return canOccupy(level, origin, facing, 0)
                && canOccupy(level, origin, facing, 2);
    }

    public static void placeProxyBlocks(Level level, BlockPos origin, Direction facing) {
        // Facing is not used here; the sync reads it from the controller state.
        syncProxiesForState(level, origin, false);
    }

    public static void syncProxiesForState(Level level, BlockPos origin, boolean open) {
        // Runs only on the server, and only while origin still holds the BigO controller.
        if (level.isClientSide() || !level.getBlockState(origin).is(ModBlocks.BIGO.get())) return;
        BlockEntity entity = level.getBlockEntity(origin);
        // add returns false when this entity is already syncing, so a nested call raised by a
        // block update returns at once.
        if (entity == null || !SYNCING.add(entity)) return;
        try {
            BlockState controller = level.getBlockState(origin);
            Direction facing = controller.getValue(BigODoorBlock.FACING);
            int pose = BigODoorBlock.getProxyAnimation(controller);
            Map<BlockPos, VoxelShape> active = BigODoorGeometry.shapes(facing, pose);
            SyncedPose previous = LAST_SYNC.get(entity);
            Map<BlockPos, VoxelShape> old = previous == null
                    ? Map.of()
                    : BigODoorGeometry.shapes(previous.facing(), previous.pose());
            // Visiting the union of old and new cells lets one pass both remove proxies the new
            // pose drops and create the ones it adds.
            Set<BlockPos> positions = new HashSet<>(active.keySet());
            if (previous == null) {
                // No recorded sync for this controller: inspect every managed offset.
                positions.addAll(BigODoorGeometry.managed(facing));
            } else {
                positions.addAll(old.keySet());
            }
            boolean complete = true;

            for (BlockPos offset : positions) {
                BlockPos pos = origin.offset(offset);
                if (pos.equals(origin)) continue;
                // An unloaded cell is skipped and marks the sync incomplete, so the result is not
                // recorded.
                if (!level.hasChunkAt(pos)) {
                    complete = false;
                    continue;
                }
                boolean owned = owns(level, pos, origin);
                // Cells outside the active pose lose only proxies owned by this door; other blocks
                // stay.
                if (!active.containsKey(offset)) {
                    if (owned) level.removeBlock(pos, false);
                    continue;
                }
                if (!owned) {
                    // A block that cannot be replaced is left in place, and that cell simply gets
                    // no proxy.
                    if (!level.getBlockState(pos).canBeReplaced()) continue;
                    level.setBlock(pos, ModBlocks.BIGO_PROXY.get().defaultBlockState()
                                    .setValue(FramedDoorProxyBlock.NAVIGATION_PASSABLE,
                                            DoorNavigation.isPassable(
                                                    pose == 2,
                                                    active.get(offset)))
                                    .setValue(MultiblockProxyBlock.PHYSICS_PASSABLE,
                                            active.get(offset).isEmpty()),
                            Block.UPDATE_ALL);
                    // configure runs after setBlock because the proxy's block entity only exists
                    // once the block is placed.
                    if (level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy) {
                        proxy.configure("bigo", origin, offset);
                    }
                    // The extra client update is sent after configure, so the configured proxy
                    // reaches clients too.
                    if (owns(level, pos, origin)) {
                        BlockState state = level.getBlockState(pos);
                        level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
                    }
                    continue;
                }
                // Owned proxy: update its state only when pose, passability or shape changed.
                VoxelShape oldShape = old.get(offset);
                VoxelShape newShape = active.get(offset);
                // An owned cell is rewritten when there is no record, the pose changed, the cell
                // is new to this pose, the stored navigation flag disagrees with the new shape, or
                // the two shapes differ in volume. The identity test skips the costlier
                // joinIsNotEmpty when both shapes come from the same map entry.
                boolean changed = previous == null || previous.pose() != pose || oldShape == null
                        || level.getBlockState(pos).getValue(FramedDoorProxyBlock.NAVIGATION_PASSABLE)
                                != DoorNavigation.isPassable(
                                        pose == 2, newShape)
                        || oldShape != newShape && Shapes.joinIsNotEmpty(
                                oldShape, newShape, BooleanOp.NOT_SAME);
                if (changed) {
                    BlockState state = level.getBlockState(pos);
                    // The revision cycles 0, 1, 2, 3, 0, so a proxy at 3 goes to 0. Bumping it
                    // guarantees a different state even when both passability flags stay the same,
                    // so the write always goes through with full updates.
                    level.setBlock(pos, state
                                    .setValue(FramedDoorProxyBlock.NAVIGATION_PASSABLE,
                                            DoorNavigation.isPassable(
                                                    pose == 2,
                                                    newShape))
                                    .setValue(MultiblockProxyBlock.PHYSICS_PASSABLE,
                                            newShape.isEmpty())
                                    .setValue(MultiblockProxyBlock.PHYSICS_REVISION,
                                            (state.getValue(MultiblockProxyBlock.PHYSICS_REVISION) + 1) % 4),
                            Block.UPDATE_ALL);
                }
            }
            // Only a pass that reached every cell is remembered. Otherwise the old record is
            // dropped, so the next sync scans the full managed set again.
            if (complete) LAST_SYNC.put(entity, new SyncedPose(facing, pose));
            else LAST_SYNC.remove(entity);
        } finally {
            // The guard is cleared even when the sync throws, so later syncs for this controller
            // are not blocked.
            SYNCING.remove(entity);
        }
    }

    public static VoxelShape getControllerSelectionShape(BlockState state) {
        // Falls back to a full block when the current pose has no shape at the origin cell.
        return BigODoorGeometry.shapes(state.getValue(BigODoorBlock.FACING),
                        BigODoorBlock.getProxyAnimation(state))
                .getOrDefault(BlockPos.ZERO, Shapes.block());
    }

    public static VoxelShape getDoorShapeAt(BlockGetter level, BlockPos pos) {
        return getDoorCollisionShapeAt(level, pos);
    }

    /** Collision shape of the door cell at pos for the controller's current pose. */
    public static VoxelShape getDoorCollisionShapeAt(BlockGetter level, BlockPos pos) {
        // Any position without a BigO controller gets an empty shape.
        BlockPos origin = findController(level, pos);
        if (origin == null) return Shapes.empty();
        BlockState state = level.getBlockState(origin);
        if (state == null || !state.is(ModBlocks.BIGO.get())) return Shapes.empty();
        return BigODoorGeometry.shapes(state.getValue(BigODoorBlock.FACING),
                        BigODoorBlock.getProxyAnimation(state))
                .getOrDefault(pos.subtract(origin), Shapes.empty());
    }

    public static boolean isOpenAt(BlockGetter level, BlockPos pos) {
        BlockPos origin = findController(level, pos);
        if (origin == null) return false;
        BlockState state = level.getBlockState(origin);
        // The open flag is pose 2 of the controller, and DoorNavigation judges passability from
        // that flag and this cell's shape.
        return state != null && DoorNavigation.isPassable(
                BigODoorBlock.getProxyAnimation(state) == 2,
                getDoorCollisionShapeAt(level, pos));
    }

    public static VoxelShape getProxyCollisionShape(BlockGetter level, BlockPos pos, MultiblockProxyBlockEntity proxy) {
        BlockPos origin = proxy.getControllerPos();
        BlockState state = level.getBlockState(origin);
        boolean valid = state != null && state.is(ModBlocks.BIGO.get());
        // A live controller's ANIMATION value decides open; without one, the proxy's stored open
        // flag is used.
        boolean open = valid ? state.getValue(BigODoorBlock.ANIMATION) == 2
                : proxy.isControllerOpen();
        // The proxy's profile for that state wins over door geometry. A disabled or passable
        // profile gives no collision, and a stored profile shape replaces the computed one.
        if (!proxy.isProfileEnabled(open) || proxy.isProfilePassable(open)) {
            return Shapes.empty();
        }
        if (proxy.hasProfileShape(open)) {
            return proxy.getProfileShape(open, Shapes.empty());
        }
        // Without a controller there is no geometry to fall back to.
        if (!valid) return Shapes.empty();
        return BigODoorGeometry.shapes(state.getValue(BigODoorBlock.FACING),
                        BigODoorBlock.getProxyAnimation(state))
                .getOrDefault(pos.subtract(origin), Shapes.empty());
    }

    public static void forwardUse(ServerLevel level, BlockPos pos) {
        BlockPos origin = findController(level, pos);
        if (origin == null) return;
        BlockState state = level.getBlockState(origin);
        int animation = state.getValue(BigODoorBlock.ANIMATION);
        // Only the rest poses 0 and 2 react, and any other animation value is ignored. The closed
        // pose passes true to triggerManual.
        if (animation == 0 || animation == 2) {
            ((BigODoorBlock) state.getBlock()).triggerManual(level, origin, state, animation == 0);
        }
    }

    public static void forwardRedstone(ServerLevel level, BlockPos pos) {
        BlockPos origin = findController(level, pos);
        // Skipped while the controller is syncing, since neighbour updates from placing proxies
        // would otherwise re-run redstone handling mid-sync.
        if (origin == null || SYNCING.contains(level.getBlockEntity(origin))) return;
        ((BigODoorBlock) level.getBlockState(origin).getBlock())
                .handleRedstoneUpdate(level, origin, level.getBlockState(origin));
    }

    public static boolean isAnyPartPowered(Level level, BlockPos origin) {
        BlockState controller = level.getBlockState(origin);
        Direction facing = controller.getValue(BigODoorBlock.FACING);
        int pose = BigODoorBlock.getProxyAnimation(controller);
        SyncedPose synced = LAST_SYNC.get(level.getBlockEntity(origin));
        // The last sync's cells are trusted only when it matches the current facing and pose.
        // Otherwise the whole managed set is scanned.
        Set<BlockPos> offsets = synced != null && synced.facing() == facing && synced.pose() == pose
                ? BigODoorGeometry.shapes(facing, pose).keySet()
                : BigODoorGeometry.managed(facing);
        // The controller's own signal is checked first, then each loaded proxy owned by this door.
        if (level.hasNeighborSignal(origin)) return true;
        for (BlockPos offset : offsets) {
            if (offset.equals(BlockPos.ZERO)) continue;
            BlockPos pos = origin.offset(offset);
            if (level.hasChunkAt(pos) && owns(level, pos, origin) && level.hasNeighborSignal(pos)) {
                return true;
            }
        }
        return false;
    }

    public static void removeProxies(Level level, BlockPos origin, Direction facing) {
        if (level.isClientSide()) return;
        // The footprint covers every managed offset, so leftovers from any pose are cleared. Only
        // this door's proxies are removed.
        for (BlockPos pos : getFootprint(origin, facing)) {
            if (!pos.equals(origin) && level.hasChunkAt(pos) && owns(level, pos, origin)) {
                level.removeBlock(pos, false);
            }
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
        // Facing is read before the controller is removed, because the state at origin no longer
        // carries it afterwards. owns checks each proxy's stored link rather than the controller
        // block, so the proxies are still found once the controller is gone.
        Direction facing = level.getBlockState(origin).getValue(BigODoorBlock.FACING);
        level.removeBlock(origin, false);
        removeProxies(level, origin, facing);
        // The item drops at the controller position.
        if (drop) Block.popResource(level, origin, getCloneStack());
    }

    public static ItemStack getCloneStack() {
        return new ItemStack(ModBlocks.BIGO_ITEM.get());
    }
}
