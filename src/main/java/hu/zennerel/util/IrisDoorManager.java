/*
 * Keeps a multiblock door consistent: a controller block sits at an origin, and the other cells
 * hold proxy blocks that point back to it. Cell layouts and shapes come from IrisDoorGeometry for
 * each facing and pose. syncProxiesForState compares the pose it last applied with the current
 * one, then places, removes or updates proxies and records the result in weak per-controller maps.
 * Queries and actions on a proxy cell first resolve the controller through findController and then
 * read that controller's state. Removal takes out the controller, then every proxy cell in the
 * footprint still owned by that origin.
 */
package hu.zennerel.util;

import hu.zennerel.block.FramedDoorProxyBlock;
import hu.zennerel.block.IrisDoorBlock;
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

public final class IrisDoorManager {
    // Controllers whose proxies are currently being synced; guards against re-entrant syncs.
    private static final Set<BlockEntity> SYNCING = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Facing and pose last written to the proxies; recorded only after a sync that reached every
     * cell in a loaded chunk.
     */
    private record SyncedPose(Direction facing, int pose) {}
    // Last fully applied pose per controller, used to only touch proxies that changed.
    private static final Map<BlockEntity, SyncedPose> LAST_SYNC = new WeakHashMap<>();

    private IrisDoorManager() {
    }

    private static final DoorFootprintCache<List<BlockPos>> POSITION_CACHE = new DoorFootprintCache<>();

    public static List<BlockPos> getFootprint(BlockPos origin, Direction facing) {
        // The footprint is an immutable copy, so callers sharing a cached entry cannot alter it.
        return POSITION_CACHE.get(origin, facing, 0, () -> List.copyOf(createFootprint(origin.immutable(), facing)));
    }
    /**
     * Callers that must skip the controller cell do so themselves by comparing each position with
     * origin.
     */
    private static List<BlockPos> createFootprint(BlockPos origin, Direction facing) {
        return IrisDoorGeometry.managed(facing).stream().map(origin::offset).toList();
    }

    /**
     * Returns pos itself when it holds the controller; otherwise the cell's stored "iris" link is
     * asked for its controller, and callers treat null as no door.
     */
    public static BlockPos findController(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state == null) {
            return null;
        }
        if (state.is(ModBlocks.IRIS.get())) {
            return pos;
        }
        return MultiblockProxyHelper.findStoredController(level, pos, "iris", ModBlocks.IRIS.get());
    }

    /**
     * A cell counts as this door's only when its block entity is an iris-typed proxy whose stored
     * controller equals origin, so a proxy linked to another door does not count.
     */
    private static boolean owns(BlockGetter level, BlockPos pos, BlockPos origin) {
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && proxy.isType("iris") && proxy.getControllerPos().equals(origin);
    }

    /**
     * Every cell of the pose must lie within build height, within the world border and in a loaded
     * chunk; past that, the origin and cells this door already owns pass, and any other cell must
     * be replaceable.
     */
    private static boolean canOccupy(Level level, BlockPos origin, Direction facing, int state) {
        for (BlockPos offset : IrisDoorGeometry.shapes(facing, state).keySet()) {
            BlockPos pos = origin.offset(offset);
            if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos) || !level.hasChunkAt(pos)) {
                return false;
            }
            if (!pos.equals(origin) && !owns(level, pos, origin) && !level.getBlockState(pos).canBeReplaced()) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasValidPlacement(Level level, BlockPos origin, Direction facing) {
        return canOccupy(level, origin, facing, 0);
    }

    /**
     * Both end poses, 0 and 2, must fit, so a cell used by either one must be free or already
     * owned.
     */
    public static boolean canTransition(Level level, BlockPos origin, Direction facing) {
        return canOccupy(level, origin, facing, 0)
            && canOccupy(level, origin, facing, 2);
    }

    /**
     * Placement is a sync: it reads facing and pose from the controller's own block state.
     */
    public static void placeProxyBlocks(Level level, BlockPos origin, Direction facing) {
        syncProxiesForState(level, origin, false);
    }

    /**
     * Runs only on the server and only while the controller block is at origin; the pose comes
     * from getProxyAnimation on the controller state.
     */
    public static void syncProxiesForState(Level level, BlockPos origin, boolean open) {
        if (level.isClientSide() || !level.getBlockState(origin).is(ModBlocks.IRIS.get())) {
            return;
        }
        BlockEntity entity = level.getBlockEntity(origin);
        // add returns false when this controller is already in a sync, so a nested call made while
        // this sync's block updates propagate returns at once.
        if (entity == null || !SYNCING.add(entity)) {
            return;
        }
        try {
            BlockState controller = level.getBlockState(origin);
            Direction facing = controller.getValue(IrisDoorBlock.FACING);
            int pose = IrisDoorBlock.getProxyAnimation(controller);
            Map<BlockPos, VoxelShape> active = IrisDoorGeometry.shapes(facing, pose);
            SyncedPose previous = LAST_SYNC.get(entity);
            Map<BlockPos, VoxelShape> old = previous == null ? Map.of() : IrisDoorGeometry.shapes(previous.facing(), previous.pose());
            // Candidate cells are those of the new pose plus either the whole managed footprint on
            // the first sync or the previous pose's cells, so cells that leave the shape get
            // cleared.
            Set<BlockPos> positions = new HashSet<>(active.keySet());
            if (previous == null) {
                positions.addAll(IrisDoorGeometry.managed(facing));
            } else {
                positions.addAll(old.keySet());
            }
            boolean complete = true;
            for (BlockPos offset : positions) {
                BlockPos pos = origin.offset(offset);
                // The zero offset is the controller block itself and never becomes a proxy.
                if (pos.equals(origin)) {
                    continue;
                }
                // An unloaded cell marks the sync incomplete, which clears LAST_SYNC so the next
                // sync treats every managed cell as new.
                if (!level.hasChunkAt(pos)) {
                    complete = false;
                    continue;
                }
                boolean owned = owns(level, pos, origin);
                // A cell outside the new pose is removed only if this door owns it; other blocks
                // there are left alone.
                if (!active.containsKey(offset)) {
                    if (owned) {
                        level.removeBlock(pos, false);
                    }
                    continue;
                }
                if (!owned) {
                    // A non-replaceable block in a cell the pose needs is left in place, leaving a
                    // gap in the door instead of destroying the block.
                    if (!level.getBlockState(pos).canBeReplaced()) {
                        continue;
                    }
                    // A new proxy gets its navigation flag from DoorNavigation, with the pose-2
                    // flag, and is physics-passable when its shape is empty.
                    level.setBlock(pos, ModBlocks.IRIS_PROXY.get().defaultBlockState()
                            .setValue(FramedDoorProxyBlock.NAVIGATION_PASSABLE, DoorNavigation.isPassable(pose == 2, active.get(offset)))
                            .setValue(MultiblockProxyBlock.PHYSICS_PASSABLE, active.get(offset).isEmpty()), Block.UPDATE_ALL);
                    if (level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy) {
                        proxy.configure("iris", origin, offset);
                    }
                    // Only once configure has linked the proxy to this origin is the cell pushed
                    // to clients.
                    if (owns(level, pos, origin)) {
                        BlockState state = level.getBlockState(pos);
                        level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
                    }
                    continue;
                }
                VoxelShape oldShape = old.get(offset);
                VoxelShape newShape = active.get(offset);
                // An owned cell is rewritten when no prior record exists, the pose changed, the
                // cell is new to the shape, its stored navigation flag disagrees, or the two
                // shapes differ in volume; the reference check skips the costlier NOT_SAME join.
                // Example: same pose and the same shape instance with a matching flag gives no
                // write.
                boolean changed = previous == null || previous.pose() != pose || oldShape == null
                        || level.getBlockState(pos).getValue(FramedDoorProxyBlock.NAVIGATION_PASSABLE) != DoorNavigation.isPassable(pose == 2, newShape)
                        || (oldShape != newShape && Shapes.joinIsNotEmpty(oldShape, newShape, BooleanOp.NOT_SAME));
                if (changed) {
                    BlockState state = level.getBlockState(pos);
                    // PHYSICS_REVISION cycles through 0 to 3 (3 becomes 0), so the state differs
                    // even when both passability flags stay the same and the block update still
                    // fires.
                    level.setBlock(pos, state.setValue(FramedDoorProxyBlock.NAVIGATION_PASSABLE, DoorNavigation.isPassable(pose == 2, newShape))
                            .setValue(MultiblockProxyBlock.PHYSICS_PASSABLE, newShape.isEmpty())
                            .setValue(MultiblockProxyBlock.PHYSICS_REVISION, (state.getValue(MultiblockProxyBlock.PHYSICS_REVISION) + 1) % 4), Block.UPDATE_ALL);
                }
            }
            if (complete) {
                LAST_SYNC.put(entity, new SyncedPose(facing, pose));
            } else {
                LAST_SYNC.remove(entity);
            }
        } finally {
            // The guard is released even if a block change throws, so the controller is not locked
            // out of later syncs.
            SYNCING.remove(entity);
        }
    }

    /**
     * The controller's own shape is the zero-offset cell of its current pose, or a full block when
     * that pose has no entry there.
     */
    public static VoxelShape getControllerSelectionShape(BlockState state) {
        return IrisDoorGeometry.shapes(state.getValue(IrisDoorBlock.FACING), IrisDoorBlock.getProxyAnimation(state))
                .getOrDefault(BlockPos.ZERO, Shapes.block());
    }

    /**
     * The outline unions the closed pose (0) with the current pose, so a cell keeps its closed
     * outline while open; a cell in neither gives an empty shape.
     */
    public static VoxelShape getDoorShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos origin = findController(level, pos);
        if (origin == null) {
            return Shapes.empty();
        }
        BlockState state = level.getBlockState(origin);
        if (state == null || !state.is(ModBlocks.IRIS.get())) {
            return Shapes.empty();
        }
        BlockPos offset = pos.subtract(origin);
        Direction facing = state.getValue(IrisDoorBlock.FACING);
        return Shapes.or(
                IrisDoorGeometry.shapes(facing, 0).getOrDefault(offset, Shapes.empty()),
                IrisDoorGeometry.shapes(facing, IrisDoorBlock.getProxyAnimation(state))
                        .getOrDefault(offset, Shapes.empty())
        );
    }

    /**
     * Collision uses only the current pose, so a cell emptied by the open pose has no collision
     * although its outline stays.
     */
    public static VoxelShape getDoorCollisionShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos origin = findController(level, pos);
        if (origin == null) {
            return Shapes.empty();
        }
        BlockState state = level.getBlockState(origin);
        if (state == null || !state.is(ModBlocks.IRIS.get())) {
            return Shapes.empty();
        }
        return IrisDoorGeometry.shapes(state.getValue(IrisDoorBlock.FACING), IrisDoorBlock.getProxyAnimation(state))
                .getOrDefault(pos.subtract(origin), Shapes.empty());
    }

    /**
     * A cell is open when DoorNavigation judges its current collision shape passable, with the
     * flag set while the pose is 2.
     */
    public static boolean isOpenAt(BlockGetter level, BlockPos pos) {
        BlockPos origin = findController(level, pos);
        if (origin == null) {
            return false;
        }
        BlockState state = level.getBlockState(origin);
        return state != null && DoorNavigation.isPassable(IrisDoorBlock.getProxyAnimation(state) == 2, getDoorCollisionShapeAt(level, pos));
    }

    public static void forwardUse(ServerLevel level, BlockPos pos) {
        BlockPos origin = findController(level, pos);
        if (origin == null) {
            return;
        }
        BlockState state = level.getBlockState(origin);
        int animation = state.getValue(IrisDoorBlock.ANIMATION);
        // Acts only when ANIMATION is 0 or 2, passing true for 0; any other value is ignored.
        if (animation == 0 || animation == 2) {
            ((IrisDoorBlock)state.getBlock()).triggerManual(level, origin, state, animation == 0);
        }
    }

    public static void forwardRedstone(ServerLevel level, BlockPos pos) {
        BlockPos origin = findController(level, pos);
        // Redstone updates arriving while this controller is syncing are dropped, so block changes
        // made by the sync do not re-trigger the door.
        if (origin != null && !SYNCING.contains(level.getBlockEntity(origin))) {
            ((IrisDoorBlock)level.getBlockState(origin).getBlock()).handleRedstoneUpdate(level, origin, level.getBlockState(origin));
        }
    }

    public static boolean isAnyPartPowered(Level level, BlockPos origin) {
        // Only the controller cell and proxies this door owns are tested for a signal; other
        // blocks inside the footprint are not consulted.
        for (BlockPos pos : getFootprint(origin, level.getBlockState(origin).getValue(IrisDoorBlock.FACING))) {
            if ((pos.equals(origin) || owns(level, pos, origin)) && level.hasNeighborSignal(pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the whole managed footprint rather than one pose, and removes only owned proxies in
     * loaded chunks.
     */
    public static void removeProxies(Level level, BlockPos origin, Direction facing) {
        if (level.isClientSide()) {
            return;
        }
        for (BlockPos pos : getFootprint(origin, facing)) {
            if (!pos.equals(origin) && level.hasChunkAt(pos) && owns(level, pos, origin)) {
                level.removeBlock(pos, false);
            }
        }
    }

    /**
     * Players in creative mode get no drop.
     */
    public static void breakWholeDoor(Level level, BlockPos pos, Player player) {
        removeWholeDoor(level, pos, !player.isCreative());
    }

    public static void explodeWholeDoor(Level level, BlockPos pos) {
        removeWholeDoor(level, pos, false);
    }

    /**
     * Facing is read before the controller is removed, since removeProxies needs it to build the
     * footprint; with drop set, one door item pops at origin.
     */
    private static void removeWholeDoor(Level level, BlockPos pos, boolean drop) {
        BlockPos origin = findController(level, pos);
        if (origin == null || level.isClientSide()) {
            return;
        }
        Direction facing = level.getBlockState(origin).getValue(IrisDoorBlock.FACING);
        level.removeBlock(origin, false);
        removeProxies(level, origin, facing);
        if (drop) {
            Block.popResource(level, origin, getCloneStack());
        }
    }

    public static ItemStack getCloneStack() {
        return new ItemStack(ModBlocks.IRIS_ITEM.get());
    }
}
