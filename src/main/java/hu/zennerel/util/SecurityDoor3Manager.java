/*
 * Runs a multiblock door made of a controller block at an origin cell and proxy blocks in the
 * other cells, each proxy storing that origin. SecurityDoor3Geometry supplies the cells and shapes
 * for each facing, pose and mount. syncProxiesForState compares the current pose with the last
 * fully synced pose and places, rewrites or removes proxies to match. Shape, passability, use and
 * redstone queries from any cell first find the controller through findController and then read
 * the controller's state. SYNCING is shared between syncing and redstone forwarding, so redstone
 * updates raised while proxies are being placed are ignored.
 */
package hu.zennerel.util;

import hu.zennerel.block.FramedDoorProxyBlock;
import hu.zennerel.block.MultiblockProxyBlock;
import hu.zennerel.block.SecurityDoor3Block;
import hu.zennerel.block.SecurityDoor3ProxyBlock;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SecurityDoor3Manager
{
    /**
     * Identity set of controller block entities that are inside syncProxiesForState right now; a
     * nested call for the same entity returns at once, and forwardRedstone skips these entities.
     */
    private static final Set<BlockEntity> SYNCING = Collections.newSetFromMap(new IdentityHashMap<>());
    private record SyncedPose(Direction facing, int pose, Direction mount) {}
    /**
     * Pose of the last complete sync for each controller block entity; keys are weak. A missing
     * entry means the proxy layout is unknown, so the next sync visits the whole managed
     * footprint.
     */
    private static final Map<BlockEntity, SyncedPose> LAST_SYNC = new WeakHashMap<>();

    private SecurityDoor3Manager() {}

    private static final DoorFootprintCache<List<BlockPos>> POSITION_CACHE = new DoorFootprintCache<>();
    /**
     * Absolute positions of the managed cells, cached by origin, facing and mount ordinal; the
     * supplier runs only on a cache miss and stores an unmodifiable list.
     */
    public static List<BlockPos> getFootprint(BlockPos origin, Direction facing, Direction mount)
    {
        return POSITION_CACHE.get(origin, facing, mount.ordinal(), () -> List.copyOf(createFootprint(origin.immutable(), facing, mount)));
    }
    private static List<BlockPos> createFootprint(BlockPos origin, Direction facing, Direction mount)
    {
        return SecurityDoor3Geometry.managed(facing, mount).stream().map(origin::offset).toList();
    }
    /**
     * Returns an offset, not an absolute position: mount UP gives (0, 7, 0). syncProxiesForState
     * adds it to its offset set, while removeProxies adds origin itself.
     */
    private static BlockPos legacyTip(Direction mount)
    {
        // Legacy proxy cell seven blocks along the mount direction.
        return BlockPos.ZERO.relative(mount, 7);
    }

    /**
     * Returns pos itself when it holds the controller; otherwise it asks the stored proxy link for
     * a "securitydoor3" controller, which may yield null.
     */
    public static BlockPos findController(BlockGetter level, BlockPos pos)
    {
        var state = level.getBlockState(pos);
        if (state == null) return null;
        if (state.is(ModBlocks.SECURITY_DOOR3.get())) return pos;
        return MultiblockProxyHelper.findStoredController(level, pos, "securitydoor3", ModBlocks.SECURITY_DOOR3.get());
    }

    /**
     * True only for a proxy of this door type whose stored controller is exactly origin; proxies
     * of another door count as foreign.
     */
    private static boolean owns(BlockGetter level, BlockPos pos, BlockPos origin)
    {
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && proxy.isType("securitydoor3") && proxy.getControllerPos().equals(origin);
    }

    /**
     * Every cell of the given pose must be inside build height, inside the world border and in a
     * loaded chunk, or the check fails. The origin cell, this door's own proxies and replaceable
     * blocks pass; any other block fails.
     */
    private static boolean canOccupy(net.minecraft.world.level.Level level, BlockPos origin, Direction facing, int state, Direction mount)
    {
        for (BlockPos offset : SecurityDoor3Geometry.shapes(facing, state, mount).keySet())
        {
            BlockPos pos = origin.offset(offset);
            if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos) || !level.hasChunkAt(pos)) return false;
            if (pos.equals(origin) || owns(level, pos, origin) || level.getBlockState(pos).canBeReplaced()) continue;
            return false;
        }
        return true;
    }
    public static boolean hasValidPlacement(net.minecraft.world.level.Level level, BlockPos origin, Direction facing, Direction mount)
    {
        return canOccupy(level, origin, facing, 0, mount);
    }
    /**
     * A move needs room for both the closed pose 0 and the open pose 60.
     */
    public static boolean canTransition(net.minecraft.world.level.Level level, BlockPos origin, Direction facing, Direction mount)
    {
        return canOccupy(level, origin, facing, 0, mount)
                && canOccupy(level, origin, facing, 60, mount);
    }

    /**
     * facing is ignored here; the sync reads facing, pose and mount from the controller state.
     */
    public static void placeProxyBlocks(net.minecraft.world.level.Level level, BlockPos origin, Direction facing)
    {
        syncProxiesForState(level, origin, false);
    }
    public static void syncProxiesForState(net.minecraft.world.level.Level level, BlockPos origin, boolean open)
    {
        // Server side only, and only while the controller block is still at origin.
        if (level.isClientSide() || !level.getBlockState(origin).is(ModBlocks.SECURITY_DOOR3.get())) return;
        var current = level.getBlockEntity(origin);
        // setBlock below can cause neighbour updates that call back into this method for the same
        // controller.
        if (current == null || !SYNCING.add(current)) return; // cascade guard
        try
        {
            BlockState controller = level.getBlockState(origin);
            Direction facing = controller.getValue(SecurityDoor3Block.FACING);
            int pose = SecurityDoor3Block.getProxyAnimation(controller); Direction mount = SecurityDoor3Block.getMountDirection(controller); boolean rainBlocking = DoorPrecipitation.blocksRain(controller);
            Map<BlockPos, VoxelShape> active = SecurityDoor3Geometry.proxyShapes(facing, pose, mount);
            var old = LAST_SYNC.get(current);
            // With no recorded pose there are no previous shapes, so every owned active cell below
            // counts as changed.
            Map<BlockPos, VoxelShape> previous = old == null ? Map.of() : SecurityDoor3Geometry.proxyShapes(old.facing(), old.pose(), old.mount());
            Set<BlockPos> positions = new HashSet<>(active.keySet());
            positions.add(legacyTip(mount)); // always prune this legacy proxy
            // With no record the whole managed footprint is visited, so proxies left from any
            // earlier pose can be pruned.
            if (old == null) positions.addAll(SecurityDoor3Geometry.managed(facing, mount));
            else positions.addAll(previous.keySet());
            boolean complete = true;
            for (BlockPos offset : positions)
            {
                BlockPos pos = origin.offset(offset);
                if (pos.equals(origin)) continue; // the controller occupies this cell
                // An unloaded cell is skipped and marks the sync incomplete, which drops the
                // record so the next sync revisits the full footprint.
                if (!level.hasChunkAt(pos)) { complete = false; continue; }
                boolean owned = owns(level, pos, origin);
                // Cells outside the active pose lose their proxy only if this door owns it;
                // foreign blocks stay.
                if (!active.containsKey(offset)) { if (owned) level.removeBlock(pos, false); continue; }
                // An obstructed active cell is left alone and does not make the sync incomplete.
                if (!owned && !level.getBlockState(pos).canBeReplaced())
                    continue;
                if (!owned)
                {
                    // A new proxy is physics-passable exactly when its cell shape is empty;
                    // navigation passability also uses whether the pose is the open pose 60.
                    level.setBlock(pos, ModBlocks.SECURITY_DOOR3_PROXY.get().defaultBlockState()
                            .setValue(SecurityDoor3ProxyBlock.RAIN_BLOCKING, rainBlocking).setValue(FramedDoorProxyBlock.NAVIGATION_PASSABLE, DoorNavigation.isPassable(pose == 60, active.get(offset))).setValue(MultiblockProxyBlock.PHYSICS_PASSABLE, active.get(offset).isEmpty()), Block.UPDATE_ALL);
                    if (level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity p)
                        p.configure("securitydoor3", origin, offset);
                    // Checked again because the placed block may not have become a configured
                    // proxy of this door.
                    if (owns(level, pos, origin))
                    {
                        var fresh = level.getBlockState(pos);
                        level.sendBlockUpdated(pos, fresh, fresh, 2); // push the configured proxy to clients
                    }
                    continue;
                }
                // oldShape is null when this offset was not active in the previous pose.
                VoxelShape oldShape = previous.get(offset);
                VoxelShape newShape = active.get(offset);
                BlockState proxy = level.getBlockState(pos);
                // An owned proxy is rewritten only if the pose changed, the cell is newly active,
                // a flag differs, or the old and new shapes differ in volume. The reference check
                // skips the shape comparison when both are the same object. Example: same pose and
                // shapes, with only rain blocking flipped, still rewrites.
                boolean changed = old == null || old.pose() != pose || oldShape == null
                        || proxy.getValue(SecurityDoor3ProxyBlock.RAIN_BLOCKING) != rainBlocking || proxy.getValue(FramedDoorProxyBlock.NAVIGATION_PASSABLE) != DoorNavigation.isPassable(pose == 60, newShape)
                        || (oldShape != newShape && Shapes.joinIsNotEmpty(oldShape, newShape, BooleanOp.NOT_SAME));
                // PHYSICS_REVISION counts 0, 1, 2, 3, then wraps to 0, so each rewrite gives a
                // state that differs from the old one even when the passable flags stay the same.
                if (changed) level.setBlock(pos, proxy
                        .setValue(SecurityDoor3ProxyBlock.RAIN_BLOCKING, rainBlocking)
                        .setValue(FramedDoorProxyBlock.NAVIGATION_PASSABLE, DoorNavigation.isPassable(pose == 60, newShape)).setValue(MultiblockProxyBlock.PHYSICS_PASSABLE, newShape.isEmpty())
                        .setValue(MultiblockProxyBlock.PHYSICS_REVISION, (proxy.getValue(MultiblockProxyBlock.PHYSICS_REVISION) + 1) % 4), Block.UPDATE_ALL);
            }
            // The pose is stored only when every visited cell was loaded.
            if (complete) LAST_SYNC.put(current, new SyncedPose(facing, pose, mount));
            else LAST_SYNC.remove(current);
        }
        finally { SYNCING.remove(current); }
    }
    /**
     * Updates one proxy's rain flag from the controller; it does nothing unless both cells are
     * loaded and the proxy belongs to origin.
     */
    public static void refreshProxyRain(ServerLevel level, BlockPos pos, BlockPos origin)
    {
        if (!level.hasChunkAt(pos) || !level.hasChunkAt(origin) || !owns(level, pos, origin)) return;
        BlockState controller = level.getBlockState(origin);
        if (controller.getBlock() instanceof SecurityDoor3Block)
            setProxyRainBlocking(level, pos, DoorPrecipitation.blocksRain(controller));
    }
    /**
     * Writes only on a real change and uses UPDATE_CLIENTS, without the full update flags.
     */
    private static void setProxyRainBlocking(net.minecraft.world.level.Level level, BlockPos pos, boolean blocking)
    {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof SecurityDoor3ProxyBlock
                && state.getValue(SecurityDoor3ProxyBlock.RAIN_BLOCKING) != blocking)
            level.setBlock(pos, state.setValue(SecurityDoor3ProxyBlock.RAIN_BLOCKING, blocking), Block.UPDATE_CLIENTS);
    }

    /**
     * Shape of the origin cell in the current pose, or a full block when that pose has no shape
     * for the origin cell.
     */
    public static VoxelShape getControllerSelectionShape(BlockState state)
    {
        return SecurityDoor3Geometry.shapes(state.getValue(SecurityDoor3Block.FACING),
                SecurityDoor3Block.getProxyAnimation(state), SecurityDoor3Block.getMountDirection(state)).getOrDefault(BlockPos.ZERO, Shapes.block());
    }
    /**
     * Empty when no controller is found or the found position no longer holds this door's
     * controller.
     */
    public static VoxelShape getDoorShapeAt(BlockGetter level, BlockPos pos)
    {
        BlockPos origin = findController(level, pos);
        if (origin == null) return Shapes.empty();
        BlockState state = level.getBlockState(origin);
        if (state == null || !state.is(ModBlocks.SECURITY_DOOR3.get())) return Shapes.empty();
        BlockPos offset = pos.subtract(origin);
        Direction facing = state.getValue(SecurityDoor3Block.FACING);
        // Visual selection shape of this cell for the current pose.
        return SecurityDoor3Geometry.selection(facing,
                SecurityDoor3Block.getProxyAnimation(state), SecurityDoor3Block.getMountDirection(state), offset);
    }
    /**
     * The cell's collision shape in the current pose; cells that the pose does not cover give an
     * empty shape.
     */
    public static VoxelShape getDoorCollisionShapeAt(BlockGetter level, BlockPos pos)
    {
        BlockPos origin = findController(level, pos);
        if (origin == null) return Shapes.empty();
        BlockState state = level.getBlockState(origin);
        if (state == null || !state.is(ModBlocks.SECURITY_DOOR3.get())) return Shapes.empty();
        return SecurityDoor3Geometry.shapes(state.getValue(SecurityDoor3Block.FACING),
                SecurityDoor3Block.getProxyAnimation(state), SecurityDoor3Block.getMountDirection(state)).getOrDefault(pos.subtract(origin), Shapes.empty());
    }
    public static boolean isOpenAt(BlockGetter level, BlockPos pos)
    {
        // Passability is derived from the collision shape of this cell in the current pose.
        BlockPos origin = findController(level, pos);
        if (origin == null) return false;
        BlockState state = level.getBlockState(origin);
        if (state == null) return false;
        return DoorNavigation.isPassable(SecurityDoor3Block.getProxyAnimation(state) == 60, getDoorCollisionShapeAt(level, pos));
    }

    /**
     * Acts only when ANIMATION is 0 or 2 and passes true for 0; any other value is ignored.
     */
    public static void forwardUse(ServerLevel level, BlockPos pos)
    {
        BlockPos origin = findController(level, pos);
        if (origin == null) return;
        BlockState state = level.getBlockState(origin);
        int animation = state.getValue(SecurityDoor3Block.ANIMATION);
        if (animation == 0 || animation == 2)
            ((SecurityDoor3Block) state.getBlock()).triggerManual(level, origin, state, animation == 0);
    }

    /**
     * Ignored while the controller is syncing, so neighbour updates from proxy placement don't
     * re-enter the redstone logic.
     */
    public static void forwardRedstone(ServerLevel level, BlockPos pos)
    {
        BlockPos origin = findController(level, pos);
        if (origin != null && !SYNCING.contains(level.getBlockEntity(origin)))
            ((SecurityDoor3Block) level.getBlockState(origin).getBlock()).handleRedstoneUpdate(level, origin, level.getBlockState(origin));
    }
    /**
     * True if any loaded footprint cell receives a neighbour signal; cells in unloaded chunks are
     * skipped.
     */
    public static boolean isAnyPartPowered(net.minecraft.world.level.Level level, BlockPos origin)
    {
        for (BlockPos pos : getFootprint(origin, level.getBlockState(origin).getValue(SecurityDoor3Block.FACING), SecurityDoor3Block.getMountDirection(level.getBlockState(origin))))
            if (level.hasChunkAt(pos) && level.hasNeighborSignal(pos)) return true;
        return false;
    }

    /**
     * Removes only proxies owned by origin, never the origin cell itself, and only in loaded
     * chunks.
     */
    public static void removeProxies(net.minecraft.world.level.Level level, BlockPos origin, Direction facing, Direction mount)
    {
        if (level.isClientSide()) return;
        Set<BlockPos> positions = new HashSet<>(getFootprint(origin, facing, mount));
        positions.add(origin.offset(legacyTip(mount))); // include the legacy proxy cell
        for (BlockPos pos : positions) if (!pos.equals(origin) && level.hasChunkAt(pos) && owns(level, pos, origin)) level.removeBlock(pos, false);
    }

    /**
     * Drops the item unless the player is in creative mode.
     */
    public static void breakWholeDoor(net.minecraft.world.level.Level level, BlockPos pos, Player player) { removeWholeDoor(level, pos, !player.isCreative()); }
    public static void explodeWholeDoor(net.minecraft.world.level.Level level, BlockPos pos) { removeWholeDoor(level, pos, false); }
    private static void removeWholeDoor(net.minecraft.world.level.Level level, BlockPos pos, boolean drop)
    {
        BlockPos origin = findController(level, pos); if (origin == null || level.isClientSide()) return;
        // Facing and mount are read before the controller is removed, because its state is gone
        // afterwards.
        Direction facing = level.getBlockState(origin).getValue(SecurityDoor3Block.FACING);
        Direction mount = SecurityDoor3Block.getMountDirection(level.getBlockState(origin));
        level.removeBlock(origin, false); removeProxies(level, origin, facing, mount);
        // One door item drops at the origin.
        if (drop) Block.popResource(level, origin, getCloneStack());
    }
    public static ItemStack getCloneStack()
    {
        return new ItemStack(ModBlocks.SECURITY_DOOR3_ITEM.get());
    }
}
