/*
 * Keeps the hidden proxy blocks around an Arch door controller in line with the door's current
 * facing and pose, and answers shape, redstone and removal queries that arrive through any of
 * those cells. A proxy belongs to a door when its block entity has type "arch_door" and stores
 * that controller position. findController maps any cell back to the controller, and the shape
 * queries look up that cell's offset in ArchDoorGeometry. syncProxiesForState runs on the server
 * only. It remembers the last fully synced facing and pose for each controller block entity, so
 * that the next sync only touches the previous and current cells. An identity set stops it from
 * re-entering itself for the same controller.
 */
package hu.zennerel.util;

import hu.zennerel.block.ArchDoorBlock;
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

/**
 * Coordinates the Arch Door's controller and the hidden proxy cells that carry
 * its collision in the closed and opened poses.
 */
public final class ArchDoorManager
{
    // Controllers currently being synced, compared by identity, to prevent re-entry.
    private static final Set<BlockEntity> SYNCING =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Facing and pose from the last sync in which every cell was in a loaded chunk; later syncs
     * diff against it.
     */
    private record SyncedPose(Direction facing, int pose) {}
    /**
     * Weak keys let an entry go away once its controller block entity is no longer referenced. A
     * missing entry makes the next sync sweep every managed offset.
     */
    private static final Map<BlockEntity, SyncedPose> LAST_SYNC = new WeakHashMap<>();

    private ArchDoorManager()
    {
    }

    private static final DoorFootprintCache<List<BlockPos>> POSITION_CACHE = new DoorFootprintCache<>();

    /**
     * Absolute positions for every offset that either pose uses, built by the supplier from an
     * immutable copy of origin and stored through DoorFootprintCache.
     */
    public static List<BlockPos> getFootprint(BlockPos origin, Direction facing)
    {
        return POSITION_CACHE.get(origin, facing, 0,
                () -> List.copyOf(createFootprint(origin.immutable(), facing)));
    }

    private static List<BlockPos> createFootprint(BlockPos origin, Direction facing)
    {
        return ArchDoorGeometry.managed(facing).stream().map(origin::offset).toList();
    }

    public static BlockPos findController(BlockGetter level, BlockPos pos)
    {
        BlockState state = level.getBlockState(pos);
        if (state == null) return null;
        if (state.is(ModBlocks.ARCH_DOOR.get())) return pos;
        // For a non-controller cell, the lookup goes through the controller stored in a proxy of
        // type "arch_door".
        return MultiblockProxyHelper.findStoredController(
                level, pos, "arch_door", ModBlocks.ARCH_DOOR.get());
    }

    private static boolean owns(BlockGetter level, BlockPos pos, BlockPos origin)
    {
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && proxy.isType("arch_door")
                && proxy.getControllerPos().equals(origin);
    }

    /**
     * Checks every cell of the given pose. Any cell outside build height, outside the world border
     * or in an unloaded chunk fails at once. The controller cell and this door's own proxies count
     * as free, and any other block must be replaceable.
     */
    private static boolean canOccupy(Level level, BlockPos origin,
                                     Direction facing, int animation)
    {
        for (BlockPos offset : ArchDoorGeometry.shapes(facing, animation).keySet()) {
            BlockPos pos = origin.offset(offset);
            if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)
                    || !level.hasChunkAt(pos)) {
                return false;
            }
            if (pos.equals(origin) || owns(level, pos, origin)) continue;
            if (!level.getBlockState(pos).canBeReplaced()) return false;
        }
        return true;
    }

    public static boolean hasValidPlacement(Level level, BlockPos origin, Direction facing)
    {
        return canOccupy(level, origin, facing, 0);
    }

    public static boolean canTransition(Level level, BlockPos origin, Direction facing)
    {
        // Moving needs room for both poses, since the proxies of one pose stay in place while the
        // other pose's cells are placed.
        return canOccupy(level, origin, facing, 0)
                && canOccupy(level, origin, facing, 2);
    }

    public static void placeProxyBlocks(Level level, BlockPos origin, Direction facing)
    {
        // The facing argument is not used; sync reads facing and pose from the controller's block
        // state instead.
        syncProxiesForState(level, origin, false);
    }

    public static void syncProxiesForState(Level level, BlockPos origin, boolean open)
    {
        // Does nothing on the client, or when origin no longer holds the Arch door controller.
        if (level.isClientSide() || !level.getBlockState(origin).is(ModBlocks.ARCH_DOOR.get())) return;
        BlockEntity entity = level.getBlockEntity(origin);
        // If this controller is already in the set, the call comes from block updates caused by an
        // outer sync of the same door and returns at once. The finally block removes it again.
        if (entity == null || !SYNCING.add(entity)) return;
        try {
            BlockState controller = level.getBlockState(origin);
            Direction facing = controller.getValue(ArchDoorBlock.FACING);
            int pose = ArchDoorBlock.getProxyAnimation(controller);
            Map<BlockPos, VoxelShape> active = ArchDoorGeometry.shapes(facing, pose);
            SyncedPose previous = LAST_SYNC.get(entity);
            Map<BlockPos, VoxelShape> old = previous == null ? Map.of()
                    : ArchDoorGeometry.shapes(previous.facing(), previous.pose());
            Set<BlockPos> positions = new HashSet<>(active.keySet());
            // With no trusted previous state, every offset of either pose is visited, so stale
            // proxies left from an unknown pose are removed.
            if (previous == null) {
                positions.addAll(ArchDoorGeometry.managed(facing));
            } else {
                positions.addAll(old.keySet());
            }

            boolean complete = true;
            for (BlockPos offset : positions) {
                BlockPos pos = origin.offset(offset);
                if (pos.equals(origin)) {
                    continue;
                }
                // An unloaded cell is skipped and marks the sync incomplete. The last-sync entry
                // is then dropped, and the next call sweeps every offset again.
                if (!level.hasChunkAt(pos)) {
                    complete = false;
                    continue;
                }
                boolean owned = owns(level, pos, origin);
                // Cells the current pose does not use lose this door's proxy. Blocks that belong
                // to anything else stay.
                if (!active.containsKey(offset)) {
                    if (owned) level.removeBlock(pos, false);
                    continue;
                }
                if (!owned) {
                    // A non-replaceable foreign block is left alone, so the door can end up
                    // without a proxy in that cell.
                    if (!level.getBlockState(pos).canBeReplaced()) continue;
                    // Flags are set from this cell's shape. Opened cells padded with an empty
                    // shape get PHYSICS_PASSABLE true, so they stay as proxies rather than being
                    // removed.
                    level.setBlock(pos, ModBlocks.ARCH_DOOR_PROXY.get().defaultBlockState()
                            .setValue(FramedDoorProxyBlock.NAVIGATION_PASSABLE,
                                    DoorNavigation.isPassable(pose == 2, active.get(offset)))
                            .setValue(MultiblockProxyBlock.PHYSICS_PASSABLE, active.get(offset).isEmpty()), 3);
                    if (level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy) {
                        proxy.configure("arch_door", origin, offset);
                    }
                    // Notify clients once the new proxy is configured.
                    if (owns(level, pos, origin)) {
                        BlockState state = level.getBlockState(pos);
                        level.sendBlockUpdated(pos, state, state, 2);
                    }
                    continue;
                }
                VoxelShape oldShape = old.get(offset);
                VoxelShape newShape = active.get(offset);
                // Any sign of change triggers a rewrite. The identity test on the shapes skips the
                // costly geometric comparison when both lookups return the same object from the
                // immutable tables.
                boolean changed = previous == null || previous.pose() != pose || oldShape == null
                        || level.getBlockState(pos).getValue(
                                FramedDoorProxyBlock.NAVIGATION_PASSABLE) != DoorNavigation.isPassable(
                                pose == 2, newShape)
                        || (oldShape != newShape && Shapes.joinIsNotEmpty(
                                oldShape, newShape, BooleanOp.NOT_SAME));
                if (changed) {
                    // Update passability and bump the physics revision.
                    BlockState state = level.getBlockState(pos);
                    // The revision cycles through 0 to 3, so from 3 it wraps to 0, and every
                    // rewrite changes the state even when the passability flags stay the same.
                    level.setBlock(pos, state
                            .setValue(FramedDoorProxyBlock.NAVIGATION_PASSABLE,
                                    DoorNavigation.isPassable(pose == 2, newShape))
                            .setValue(MultiblockProxyBlock.PHYSICS_PASSABLE, newShape.isEmpty())
                            .setValue(MultiblockProxyBlock.PHYSICS_REVISION,
                                    (state.getValue(MultiblockProxyBlock.PHYSICS_REVISION) + 1) % 4), 3);
                }
            }
            if (complete) LAST_SYNC.put(entity, new SyncedPose(facing, pose));
            else LAST_SYNC.remove(entity);
        } finally { SYNCING.remove(entity); }
    }

    public static VoxelShape getControllerSelectionShape(BlockState state)
    {
        return ArchDoorGeometry.shapes(state.getValue(ArchDoorBlock.FACING),
                ArchDoorBlock.getProxyAnimation(state))
                .getOrDefault(BlockPos.ZERO, Shapes.block());
    }

    public static VoxelShape getDoorShapeAt(BlockGetter level, BlockPos pos)
    {
        BlockPos origin = findController(level, pos);
        if (origin == null) {
            return Shapes.empty();
        }
        BlockState state = level.getBlockState(origin);
        if (state == null || !state.is(ModBlocks.ARCH_DOOR.get())) {
            return Shapes.empty();
        }
        BlockPos offset = pos.subtract(origin);
        Direction facing = state.getValue(ArchDoorBlock.FACING);
        // Outline shape. While the door is open it is the union of the closed and opened pieces
        // for this cell.
        return ArchDoorGeometry.selection(facing, ArchDoorBlock.getProxyAnimation(state), offset);
    }

    public static VoxelShape getDoorCollisionShapeAt(BlockGetter level, BlockPos pos)
    {
        BlockPos origin = findController(level, pos);
        if (origin == null) return Shapes.empty();
        BlockState state = level.getBlockState(origin);
        if (state == null || !state.is(ModBlocks.ARCH_DOOR.get())) return Shapes.empty();
        // Unlike getDoorShapeAt, this uses only the current pose, so a closed-only cell gives its
        // padded empty shape while the door is open.
        return ArchDoorGeometry.shapes(
                state.getValue(ArchDoorBlock.FACING),
                ArchDoorBlock.getProxyAnimation(state))
                .getOrDefault(pos.subtract(origin), Shapes.empty());
    }

    public static boolean isOpenAt(BlockGetter level, BlockPos pos)
    {
        BlockPos origin = findController(level, pos);
        if (origin == null) {
            return false;
        }
        BlockState state = level.getBlockState(origin);
        // Passes DoorNavigation whether the controller's pose is 2, together with this cell's
        // current collision shape.
        return state != null && DoorNavigation.isPassable(
                ArchDoorBlock.getProxyAnimation(state) == 2, getDoorCollisionShapeAt(level, pos));
    }

    public static void forwardUse(ServerLevel level, BlockPos pos) {
        BlockPos origin=findController(level,pos);
        if(origin==null)return;
        BlockState state=level.getBlockState(origin);
        int animation=state.getValue(ArchDoorBlock.ANIMATION);
        // Acts only on the two values that the geometry treats as closed (0) and opened (2); use
        // with any other value is ignored. Value 0 passes true to triggerManual.
        if(animation==0||animation==2){
            ((ArchDoorBlock)state.getBlock()).triggerManual(
                    level,origin,state,animation==0);
        }
    }
    public static void forwardRedstone(ServerLevel level,BlockPos pos){
        BlockPos origin=findController(level,pos);
        // Ignored while this controller is syncing, so the block updates from placing or removing
        // proxies do not start redstone handling.
        if(origin!=null&&!SYNCING.contains(level.getBlockEntity(origin))){
            ((ArchDoorBlock)level.getBlockState(origin).getBlock()).handleRedstoneUpdate(level,origin,level.getBlockState(origin));
        }
    }

    public static boolean isAnyPartPowered(Level level, BlockPos origin)
    {
        for (BlockPos pos : getFootprint(origin, level.getBlockState(origin).getValue(ArchDoorBlock.FACING))) {
            // A cell counts only if it is the controller or still one of this door's proxies, so
            // foreign blocks inside the footprint do not power the door.
            if ((pos.equals(origin) || owns(level, pos, origin))
                    && level.hasNeighborSignal(pos)) return true;
        }
        return false;
    }

    public static void removeProxies(Level level, BlockPos origin, Direction facing)
    {
        if (level.isClientSide()) {
            return;
        }
        // Covers the offsets of both poses. Only this door's proxies in loaded chunks are removed.
        for (BlockPos pos : getFootprint(origin, facing)) {
            if (!pos.equals(origin) && level.hasChunkAt(pos) && owns(level, pos, origin)) {
                level.removeBlock(pos, false);
            }
        }
    }

    public static void breakWholeDoor(Level level, BlockPos pos, Player player)
    {
        // Creative players get no drop.
        removeWholeDoor(level, pos, !player.isCreative());
    }

    public static void explodeWholeDoor(Level level, BlockPos pos)
    {
        removeWholeDoor(level, pos, false);
    }

    private static void removeWholeDoor(Level level, BlockPos pos, boolean drop)
    {
        BlockPos origin = findController(level, pos);
        if (origin == null || level.isClientSide()) {
            return;
        }
        // Capture the facing before removing the controller.
        Direction facing = level.getBlockState(origin).getValue(ArchDoorBlock.FACING);
        // The controller is removed before its proxies, so findController can no longer resolve it
        // while they are being cleared. The item is then dropped at the controller's position.
        level.removeBlock(origin, false);
        removeProxies(level, origin, facing);
        if (drop) {
            Block.popResource(level, origin, getCloneStack());
        }
    }

    public static ItemStack getCloneStack()
    {
        return new ItemStack(ModBlocks.ARCH_DOOR_ITEM.get());
    }
}
