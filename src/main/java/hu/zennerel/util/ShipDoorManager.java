/*
 * Manages a two-block-tall ship door built from a controller block, a proxy block above it, and
 * extra "open pocket" proxy cells that add collision while the door is open. Every public entry
 * point first resolves the touched cell to the controller through findController, then forwards
 * use, redstone, breaking or shape queries to the controller's state and block entity. Open-pocket
 * collision boxes are saved per half (lower or upper) on the controller's ShipDoorBlockEntity,
 * with per-level ShipDoorDebugDefaults as a fallback. Boxes are stored relative to the cell in
 * front of the controller and rotated whenever the saved facing differs from the current one.
 * Footprint lists are fetched through two DoorFootprintCache instances keyed by position and
 * facing.
 */
package hu.zennerel.util;

import hu.zennerel.block.ShipDoorBlock;
import hu.zennerel.blockentity.MultiblockProxyBlockEntity;
import hu.zennerel.blockentity.ShipDoorBlockEntity;
import hu.zennerel.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ShipDoorManager {
    /**
     * Door slab thickness in pixels out of 16; northSouthShape gives min = (16 - 4) / 2 = 6 and
     * max = 10, so the closed slab is centred in the cell.
     */
    private static final double THICKNESS = 4.0D;

    private ShipDoorManager() {
    }

    /**
     * Only the control footprint is handled here, so this places a single proxy at
     * controllerPos.above(); open-pocket proxies come from placeOpenCollisionProxies. Whatever
     * block is at that cell is overwritten without a check.
     */
    public static void placeProxyBlocks(Level level, BlockPos controllerPos) {
        for (BlockPos pos : getControlFootprint(controllerPos)) {
            if (!pos.equals(controllerPos)) {
                placeCollisionProxy(level, pos, controllerPos);
            }
        }
    }

    /**
     * Pocket proxies must be saved and removed before the controller goes: saveOpenCollisionShape
     * needs the controller's block entity, and findStoredCollisionController stops matching once
     * the controller cell is no longer a ship door.
     */
    public static void removeWholeDoor(Level level, BlockPos controllerPos) {
        saveAndRemoveOpenCollisionProxies(level, controllerPos);
        level.removeBlock(controllerPos, false);

        for (BlockPos pos : getControlFootprint(controllerPos)) {
            // The upper cell is removed only when it still holds a door proxy part, so an
            // unrelated block placed there is left alone.
            if (!pos.equals(controllerPos) && isShipDoorProxyPart(level, pos)) {
                level.removeBlock(pos, false);
            }
        }
    }

    /**
     * A cell with no resolvable controller is removed on its own with no drop. Otherwise one door
     * item drops at the controller for non-creative players before the whole door is removed.
     */
    public static void breakWholeDoor(Level level, BlockPos anyDoorPos, Player player) {
        BlockPos controllerPos = findController(level, anyDoorPos);
        if (controllerPos == null) {
            level.removeBlock(anyDoorPos, false);
            return;
        }

        if (!player.isCreative()) {
            Block.popResource(level, controllerPos, new ItemStack(ModBlocks.SHIP_DOOR_ITEM.get()));
        }
        removeWholeDoor(level, controllerPos);
    }

    /**
     * Same resolution as breakWholeDoor, but nothing is ever dropped.
     */
    public static void explodeWholeDoor(Level level, BlockPos anyDoorPos) {
        BlockPos controllerPos = findController(level, anyDoorPos);
        if (controllerPos == null) {
            level.removeBlock(anyDoorPos, false);
            return;
        }
        removeWholeDoor(level, controllerPos);
    }

    /**
     * Toggles the door. The requested target is the inverse of isOpenState, so any ANIMATION value
     * other than 2 asks the door to open. Nothing happens when
     * DoorControllerLinks.shouldBlockExternalRedstone reports true for the controller.
     */
    public static void forwardUse(ServerLevel level, BlockPos clickedPos) {
        BlockPos controllerPos = findController(level, clickedPos);
        if (controllerPos == null) {
            return;
        }
        if (DoorControllerLinks.shouldBlockExternalRedstone(level, controllerPos)) {
            return;
        }
        BlockState state = level.getBlockState(controllerPos);
        if (state.getBlock() instanceof ShipDoorBlock doorBlock) {
            doorBlock.triggerManual(level, controllerPos, state, !isOpenState(state));
        }
    }

    /**
     * Redstone updates arriving at an open-pocket cell are ignored; every other door cell hands
     * the update to the controller block.
     */
    public static void forwardRedstone(ServerLevel level, BlockPos clickedPos) {
        if (isOpenPocketProxyAt(level, clickedPos)) {
            return;
        }
        BlockPos controllerPos = findController(level, clickedPos);
        if (controllerPos == null) {
            return;
        }
        BlockState state = level.getBlockState(controllerPos);
        if (state.getBlock() instanceof ShipDoorBlock doorBlock) {
            doorBlock.handleRedstoneUpdate(level, controllerPos, state);
        }
    }

    public static boolean isOpenAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        return controllerPos != null && isOpenState(level.getBlockState(controllerPos));
    }

    /**
     * Three cases. A pocket cell of a closed door has no collision. A pocket cell of an open door
     * combines the geometry's open shape with the saved box clipped to that cell. Any other cell
     * of an open door gets the open shape, and a closed door falls through to the thin slab from
     * getDoorShapeAt.
     */
    public static VoxelShape getDoorCollisionShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        if (controllerPos == null) {
            return Shapes.empty();
        }
        BlockState controllerState = level.getBlockState(controllerPos);
        if (controllerState == null) {
            return Shapes.empty();
        }
        Direction facing = getFacing(controllerState);

        // Pocket cells have to be handled before reaching getDoorShapeAt, because that method
        // calls back here for pocket cells; checking them first ends the recursion.
        if (isOpenPocketProxy(controllerPos, pos, facing)) {
            if (!isOpenState(controllerState)) {
                return Shapes.empty();
            }
            ShipDoorBlockEntity.DebugShape savedShape = getSavedOpenCollisionShape(level, controllerPos, pos, facing);
            return Shapes.or(
                    ShipDoorCollisionGeometry.openShape(facing, pos.subtract(controllerPos)),
                    savedShape == null ? Shapes.empty() : savedShapeAtCell(savedShape, controllerPos, pos, facing));
        }

        if (isOpenState(controllerState)) {
            return ShipDoorCollisionGeometry.openShape(facing, pos.subtract(controllerPos));
        }

        return getDoorShapeAt(level, pos);
    }

    /**
     * A purely positional test: it asks whether pos lies at one of the extra-cell offsets for the
     * controller's current facing.
     */
    public static boolean isOpenPocketProxyAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        if (controllerPos == null) {
            return false;
        }
        return isOpenPocketProxy(controllerPos, pos, getFacing(level.getBlockState(controllerPos)));
    }

    /**
     * Without a controller, the facing is read from the block at pos itself; a missing FACING
     * property falls back to north, which gives the z = 6..10 slab.
     */
    public static VoxelShape getDoorShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        BlockState controllerState = controllerPos == null ? level.getBlockState(pos) : level.getBlockState(controllerPos);
        if (controllerState == null) {
            return northSouthShape();
        }

        Direction facing = getFacing(controllerState);
        // Pocket cells have no slab of their own and are delegated to the collision query.
        if (controllerPos != null && isOpenPocketProxy(controllerPos, pos, facing)) {
            return getDoorCollisionShapeAt(level, pos);
        }

        return switch (facing) {
            case EAST, WEST -> eastWestShape();
            default -> northSouthShape();
        };
    }

    /**
     * Looks up, in order: pos itself as the controller, the controller link stored in a proxy's
     * block entity, the block directly below, and finally a scan of x and z from -1 to 1 and y
     * from -1 to 0. The scan returns the first ship door whose footprint for its own facing
     * contains pos. Null means no door claims the cell.
     */
    public static BlockPos findController(BlockGetter level, BlockPos anyDoorPos) {
        if (MultiblockProxyHelper.isBlock(level, anyDoorPos, ModBlocks.SHIP_DOOR.get())) {
            return anyDoorPos;
        }

        // A stored link counts only when its target is still a ship door block;
        // findStoredCollisionController returns null otherwise.
        if (findStoredCollisionController(level, anyDoorPos) != null) {
            return findStoredCollisionController(level, anyDoorPos);
        }

        BlockPos below = anyDoorPos.below();
        if (MultiblockProxyHelper.isBlock(level, below, ModBlocks.SHIP_DOOR.get())) {
            return below;
        }

        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 0; y++) {
                for (int z = -1; z <= 1; z++) {
                    BlockPos candidate = anyDoorPos.offset(x, y, z);
                    BlockState candidateState = level.getBlockState(candidate);
                    if (candidateState != null && candidateState.is(ModBlocks.SHIP_DOOR.get())
                            && getFootprint(candidate, getFacing(candidateState)).contains(anyDoorPos)) {
                        return candidate;
                    }
                }
            }
        }

        return null;
    }

    public static ItemStack getCloneStack() {
        return new ItemStack(ModBlocks.SHIP_DOOR_ITEM.get());
    }

    /**
     * Returns false unless proxyPos holds a door proxy and controllerPos a door controller. The
     * proxy type depends on whether the cell is a pocket cell for the current facing. The stored
     * offset is proxy minus controller, so the upper proxy records (0, 1, 0).
     */
    public static boolean configureCollisionProxy(Level level, BlockPos proxyPos, BlockPos controllerPos) {
        if (!level.getBlockState(proxyPos).is(ModBlocks.SHIP_DOOR_PROXY.get())
                || !level.getBlockState(controllerPos).is(ModBlocks.SHIP_DOOR.get())) {
            return false;
        }

        if (!(level.getBlockEntity(proxyPos) instanceof MultiblockProxyBlockEntity proxy)) {
            return false;
        }

        Direction facing = getFacing(level.getBlockState(controllerPos));
        String proxyType = isOpenPocketProxy(controllerPos, proxyPos, facing)
                ? "ship_door_open_collision"
                : "ship_door_collision";
        proxy.configure(
                proxyType,
                controllerPos,
                new BlockPos(proxyPos.getX() - controllerPos.getX(), proxyPos.getY() - controllerPos.getY(), proxyPos.getZ() - controllerPos.getZ()));
        applySavedOpenCollisionShape(level, controllerPos, proxyPos, proxy);
        // Old and new state are the same here; the update with flag 2 only pushes the reconfigured
        // block entity data to clients.
        level.sendBlockUpdated(proxyPos, level.getBlockState(proxyPos), level.getBlockState(proxyPos), 2);
        return true;
    }

    /**
     * Works only on the server, for a pocket cell whose proxy holds a debug shape. The cell-local
     * debug box is converted by shapeInPocket into coordinates relative to the pocket anchor. It
     * is then saved for the matching half, both as the level default and on this door's block
     * entity, before the proxy bakes it into its default shape.
     */
    public static boolean saveOpenCollisionDefault(Level level, BlockPos controllerPos, BlockPos proxyPos) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        if (!isOpenPocketProxy(controllerPos, proxyPos, getFacing(level.getBlockState(controllerPos)))) {
            return false;
        }
        if (!(level.getBlockEntity(proxyPos) instanceof MultiblockProxyBlockEntity proxy) || !proxy.hasDebugShape()) {
            return false;
        }

        ShipDoorBlockEntity.DebugShape shape = new ShipDoorBlockEntity.DebugShape(
                proxy.getDebugMinX(),
                proxy.getDebugMinY(),
                proxy.getDebugMinZ(),
                proxy.getDebugMaxX(),
                proxy.getDebugMaxY(),
                proxy.getDebugMaxZ());
        shape = shapeInPocket(shape, controllerPos, proxyPos, getFacing(level.getBlockState(controllerPos)));
        // upper is true for any proxy above the controller's y, so the saved shapes are keyed by
        // half, not by exact cell.
        boolean upper = proxyPos.getY() > controllerPos.getY();
        Direction facing = getFacing(level.getBlockState(controllerPos));
        ShipDoorDebugDefaults.get(serverLevel).setOpenCollisionShape(upper, shape, facing);
        if (level.getBlockEntity(controllerPos) instanceof ShipDoorBlockEntity controller) {
            controller.setOpenCollisionShape(upper, shape, facing);
        }
        proxy.bakeDebugShapeToDefault();
        return true;
    }

    /**
     * Uses the pocket cells for the current facing. An existing proxy is reconfigured only if it
     * links to this controller, and a proxy of another door is skipped. A replaceable block gets a
     * new proxy, and a solid block leaves that cell empty.
     */
    public static void placeOpenCollisionProxies(Level level, BlockPos controllerPos) {
        Direction facing = getFacing(level.getBlockState(controllerPos));
        for (BlockPos pos : getOpenPocketFootprint(controllerPos, facing)) {
            if (level.getBlockState(pos).is(ModBlocks.SHIP_DOOR_PROXY.get())) {
                if (controllerPos.equals(findStoredCollisionController(level, pos))) {
                    configureCollisionProxy(level, pos, controllerPos);
                }
                continue;
            }
            if (level.getBlockState(pos).canBeReplaced()) {
                placeCollisionProxy(level, pos, controllerPos);
            }
        }
        MultiblockProxyHelper.refreshControllerProxies(level, controllerPos);
    }

    /**
     * Scans the pocket cells of all four horizontal facings, so pocket proxies laid out for an
     * earlier facing are also found. Each matching proxy's box is saved to the controller before
     * the proxy block is removed.
     */
    public static void saveAndRemoveOpenCollisionProxies(Level level, BlockPos controllerPos) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (BlockPos pos : getOpenPocketFootprint(controllerPos, direction)) {
                if (level.getBlockState(pos).is(ModBlocks.SHIP_DOOR_PROXY.get())
                        && controllerPos.equals(findStoredCollisionController(level, pos))) {
                    saveOpenCollisionShape(level, controllerPos, pos);
                    level.removeBlock(pos, false);
                }
            }
        }
    }

    /**
     * One 4-pixel slab spanning both door cells (32 high) on the controller, centred on x 6..10
     * for east/west doors and on z 6..10 otherwise.
     */
    public static VoxelShape getControllerSelectionShape(BlockState controllerState) {
        return switch (getFacing(controllerState)) {
            case EAST, WEST -> DoorShapeCache.blockBox(6.0D, 0.0D, 0.0D, 10.0D, 32.0D, 16.0D);
            default -> DoorShapeCache.blockBox(0.0D, 0.0D, 6.0D, 16.0D, 32.0D, 10.0D);
        };
    }

    /**
     * Always uses the NORTH layout whatever the door's real facing. The supplier builds an
     * unmodifiable copy keyed on an immutable position, so a mutable BlockPos passed in cannot
     * change the key afterwards.
     */
    public static List<BlockPos> getFootprint(BlockPos controllerPos) {
        return FOOTPRINT_CACHE.get(controllerPos, Direction.NORTH, 0, () -> List.copyOf(createFootprint(controllerPos.immutable())));
    }

    private static final DoorFootprintCache<List<BlockPos>> FOOTPRINT_CACHE = new DoorFootprintCache<>();

    private static List<BlockPos> createFootprint(BlockPos controllerPos) {
        return getFootprint(controllerPos, Direction.NORTH);
    }

    private static List<BlockPos> getFootprint(BlockPos controllerPos, Direction facing) {
        return FACING_FOOTPRINT_CACHE.get(controllerPos, facing, 0, () -> List.copyOf(createFootprint(controllerPos.immutable(), facing)));
    }

    /**
     * Control cells come first (controller, then above), followed by the pocket cells in the order
     * extraCells gives them.
     */
    private static List<BlockPos> createFootprint(BlockPos controllerPos, Direction facing) {
        List<BlockPos> positions = new ArrayList<>(4);
        positions.addAll(getControlFootprint(controllerPos));
        positions.addAll(getOpenPocketFootprint(controllerPos, facing));
        return positions;
    }

    private static final DoorFootprintCache<List<BlockPos>> FACING_FOOTPRINT_CACHE = new DoorFootprintCache<>();

    /**
     * Returns a fresh mutable list on every call, so callers may add to it.
     */
    private static List<BlockPos> getControlFootprint(BlockPos controllerPos) {
        List<BlockPos> positions = new ArrayList<>(2);
        positions.add(controllerPos);
        positions.add(controllerPos.above());
        return positions;
    }

    /**
     * Pocket cells are the facing-specific offsets from ShipDoorCollisionGeometry.extraCells
     * translated to world positions.
     */
    private static List<BlockPos> getOpenPocketFootprint(BlockPos controllerPos, Direction facing) {
        return ShipDoorCollisionGeometry.extraCells(facing).stream()
                .map(controllerPos::offset)
                .toList();
    }

    public static boolean hasValidPlacement(Level level, BlockPos controllerPos) {
        return hasValidPlacement(level, controllerPos, Direction.NORTH);
    }

    /**
     * The upper cell must be replaceable. The controller cell may also already hold a ship door,
     * so an existing door still passes. Pocket cells are not checked here.
     */
    public static boolean hasValidPlacement(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getControlFootprint(controllerPos)) {
            if (!pos.equals(controllerPos) && !level.getBlockState(pos).canBeReplaced()) {
                return false;
            }
        }
        return level.getBlockState(controllerPos).canBeReplaced()
                || level.getBlockState(controllerPos).is(ModBlocks.SHIP_DOOR.get());
    }

    /**
     * True if either door cell, the controller or the one above, receives a neighbour redstone
     * signal.
     */
    public static boolean isAnyPartPowered(Level level, BlockPos controllerPos) {
        for (BlockPos pos : getControlFootprint(controllerPos)) {
            if (level.hasNeighborSignal(pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only an ANIMATION value of 2 counts as open; a null state or a state without the property
     * counts as closed.
     */
    private static boolean isOpenState(BlockState state) {
        return state != null
                && state.hasProperty(ShipDoorBlock.ANIMATION)
                && state.getValue(ShipDoorBlock.ANIMATION) == 2;
    }

    private static Direction getFacing(BlockState state) {
        return state != null && state.hasProperty(ShipDoorBlock.FACING)
                ? state.getValue(ShipDoorBlock.FACING)
                : Direction.NORTH;
    }

    /**
     * Compares only the offset from the controller, so pos need not hold any block.
     */
    private static boolean isOpenPocketProxy(BlockPos controllerPos, BlockPos pos, Direction facing) {
        return ShipDoorCollisionGeometry.extraCells(facing).contains(pos.subtract(controllerPos));
    }

    /**
     * A cell counts as a door part if it is the proxy block, or if any block there carries a proxy
     * block entity of the open-collision type.
     */
    private static boolean isShipDoorProxyPart(BlockGetter level, BlockPos pos) {
        if (level.getBlockState(pos).is(ModBlocks.SHIP_DOOR_PROXY.get())) {
            return true;
        }
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && proxy.isType("ship_door_open_collision");
    }

    private static BlockPos findStoredCollisionController(BlockGetter level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && (proxy.isType("ship_door_collision")
                || proxy.isType("ship_door_open_collision"))) {
            BlockPos controllerPos = proxy.getControllerPos();
            return MultiblockProxyHelper.isBlock(level, controllerPos, ModBlocks.SHIP_DOOR.get()) ? controllerPos : null;
        }
        return null;
    }

    /**
     * Flag 3 places the proxy with block updates and client sync, and configuring it at once gives
     * it a controller link before anything queries it.
     */
    private static void placeCollisionProxy(Level level, BlockPos proxyPos, BlockPos controllerPos) {
        level.setBlock(proxyPos, ModBlocks.SHIP_DOOR_PROXY.get().defaultBlockState(), 3);
        configureCollisionProxy(level, proxyPos, controllerPos);
    }

    /**
     * Silently does nothing when the controller entity, the proxy entity or its debug shape is
     * missing. Unlike saveOpenCollisionDefault, it writes only to this door and never to the level
     * defaults.
     */
    private static void saveOpenCollisionShape(Level level, BlockPos controllerPos, BlockPos proxyPos) {
        if (!(level.getBlockEntity(controllerPos) instanceof ShipDoorBlockEntity controller)
                || !(level.getBlockEntity(proxyPos) instanceof MultiblockProxyBlockEntity proxy)
                || !proxy.hasDebugShape()) {
            return;
        }
        Direction facing = getFacing(level.getBlockState(controllerPos));
        controller.setOpenCollisionShape(proxyPos.getY() > controllerPos.getY(),
                shapeInPocket(new ShipDoorBlockEntity.DebugShape(
                        proxy.getDebugMinX(),
                        proxy.getDebugMinY(),
                        proxy.getDebugMinZ(),
                        proxy.getDebugMaxX(),
                        proxy.getDebugMaxY(),
                        proxy.getDebugMaxZ()),
                controllerPos,
                proxyPos,
                facing), facing);
    }

    /**
     * Takes the saved box for this half from the controller, falling back to the level defaults on
     * the server. It rotates the box from its saved facing to the current one and clips it to this
     * cell. The clipped result's bounding box becomes the proxy's default shape. Every path past
     * the entity checks clears the debug shape.
     */
    private static void applySavedOpenCollisionShape(Level level, BlockPos controllerPos, BlockPos proxyPos,
                                                     MultiblockProxyBlockEntity proxy) {
        Direction currentFacing = getFacing(level.getBlockState(controllerPos));
        if (!isOpenPocketProxy(controllerPos, proxyPos, currentFacing)) {
            return;
        }
        if (!(level.getBlockEntity(controllerPos) instanceof ShipDoorBlockEntity controller)) {
            return;
        }
        boolean upper = proxyPos.getY() > controllerPos.getY();
        Direction savedFacing = controller.getOpenCollisionFacing(upper);
        ShipDoorBlockEntity.DebugShape shape = controller.getOpenCollisionShape(upper);
        if (shape == null && level instanceof ServerLevel serverLevel) {
            ShipDoorDebugDefaults defaults = ShipDoorDebugDefaults.get(serverLevel);
            savedFacing = defaults.getOpenCollisionFacing(upper);
            shape = defaults.getOpenCollisionShape(upper);
        }
        if (shape == null) {
            proxy.clearDefaultShape();
            proxy.clearDebugShape();
            return;
        }
        shape = rotateShape(shape, savedFacing, currentFacing);
        VoxelShape clipped = savedShapeAtCell(shape, controllerPos, proxyPos, currentFacing);
        if (clipped.isEmpty()) {
            proxy.clearDefaultShape();
        } else {
            // bounds() collapses the clipped shape to a single box, because setDefaultShape takes
            // one min/max pair.
            AABB box = clipped.bounds();
            proxy.setDefaultShape(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
        }
        proxy.clearDebugShape();
    }

    /**
     * Read-only counterpart of applySavedOpenCollisionShape. Without a controller entity the saved
     * facing stays NORTH, and outside a ServerLevel there is no default fallback, so the result
     * can be null.
     */
    private static ShipDoorBlockEntity.DebugShape getSavedOpenCollisionShape(BlockGetter level, BlockPos controllerPos,
                                                                            BlockPos proxyPos, Direction currentFacing) {
        if (!isOpenPocketProxy(controllerPos, proxyPos, currentFacing)) {
            return null;
        }
        boolean upper = proxyPos.getY() > controllerPos.getY();
        Direction savedFacing = Direction.NORTH;
        ShipDoorBlockEntity.DebugShape shape = null;
        if (level.getBlockEntity(controllerPos) instanceof ShipDoorBlockEntity controller) {
            savedFacing = controller.getOpenCollisionFacing(upper);
            shape = controller.getOpenCollisionShape(upper);
        }
        if (shape == null && level instanceof ServerLevel serverLevel) {
            ShipDoorDebugDefaults defaults = ShipDoorDebugDefaults.get(serverLevel);
            savedFacing = defaults.getOpenCollisionFacing(upper);
            shape = defaults.getOpenCollisionShape(upper);
        }
        if (shape == null) {
            return null;
        }
        return rotateShape(shape, savedFacing, currentFacing);
    }

    private static ShipDoorBlockEntity.DebugShape rotateShape(ShipDoorBlockEntity.DebugShape shape, Direction from, Direction to) {
        // Counts clockwise quarter turns from one facing to the other; EAST (1) to NORTH (0) gives
        // floorMod(-1, 4) = 3 turns.
        int turns = Math.floorMod(horizontalIndex(to) - horizontalIndex(from), 4);
        ShipDoorBlockEntity.DebugShape rotated = shape;
        for (int i = 0; i < turns; i++) {
            rotated = rotateClockwise(rotated);
        }
        return rotated;
    }

    // Clockwise order starting at north.
    private static int horizontalIndex(Direction direction) {
        // Vertical directions fall into the default and count as north, which means no rotation.
        return switch (direction) {
            case EAST -> 1;
            case WEST -> 3;
            case NORTH -> 0;
            case SOUTH -> 2;
            default -> 0;
        };
    }

    // Rotates a unit-cell shape by a quarter turn around the vertical axis.
    private static ShipDoorBlockEntity.DebugShape rotateClockwise(ShipDoorBlockEntity.DebugShape shape) {
        // Traced on a strip x 0..0.25, z 0..1: the new x is 1 - 1 = 0 to 1 - 0 = 1 and the new z
        // is 0..0.25, so a west-edge strip becomes a north-edge strip while y stays unchanged.
        return new ShipDoorBlockEntity.DebugShape(
                1.0D - shape.maxZ(),
                shape.minY(),
                shape.minX(),
                1.0D - shape.minZ(),
                shape.maxY(),
                shape.maxX());
    }

    private static VoxelShape openPocketShape(Direction facing) {
        return switch (facing) {
            case EAST -> DoorShapeCache.blockBox(4.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D);
            case WEST -> DoorShapeCache.blockBox(0.0D, 0.0D, 0.0D, 12.0D, 16.0D, 16.0D);
            case SOUTH -> DoorShapeCache.blockBox(0.0D, 0.0D, 4.0D, 16.0D, 16.0D, 16.0D);
            case NORTH -> DoorShapeCache.blockBox(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 12.0D);
            default -> DoorShapeCache.blockBox(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D);
        };
    }

    /**
     * Full width on x, with z limited to the centred 6..10 band.
     */
    private static VoxelShape northSouthShape() {
        double min = (16.0D - THICKNESS) / 2.0D;
        double max = 16.0D - min;
        return DoorShapeCache.blockBox(0.0D, 0.0D, min, 16.0D, 16.0D, max);
    }

    /**
     * Same 6..10 band as northSouthShape, placed on x so the slab runs along z.
     */
    private static VoxelShape eastWestShape() {
        double min = (16.0D - THICKNESS) / 2.0D;
        double max = 16.0D - min;
        return DoorShapeCache.blockBox(min, 0.0D, 0.0D, max, 16.0D, 16.0D);
    }

    private static VoxelShape shapeToVoxel(ShipDoorBlockEntity.DebugShape shape) {
        return DoorShapeCache.box(shape.minX(), shape.minY(), shape.minZ(), shape.maxX(), shape.maxY(), shape.maxZ());
    }

    /**
     * The saved box is relative to the anchor, the cell in front of the controller (one higher for
     * upper cells). It is moved into controller-relative space and clipped to the target cell.
     * Facing north with the controller at the origin, the anchor is (0, 0, -1), so a z 0..1 box
     * moves to z -1..0.
     */
    private static VoxelShape savedShapeAtCell(ShipDoorBlockEntity.DebugShape shape, BlockPos controller, BlockPos cell,
                                               Direction facing) {
        BlockPos anchor = controller.relative(facing);
        if (cell.getY() > controller.getY()) {
            anchor = anchor.above();
        }
        AABB bounds = new AABB(shape.minX(), shape.minY(), shape.minZ(), shape.maxX(), shape.maxY(), shape.maxZ())
                .move(anchor.getX() - controller.getX(), anchor.getY() - controller.getY(), anchor.getZ() - controller.getZ());
        return ShipDoorCollisionGeometry.clipToCell(bounds, cell.subtract(controller));
    }

    /**
     * Inverse of savedShapeAtCell's move: adds cell minus anchor to a cell-local box. For a cell
     * one block west of the anchor, delta is (-1, 0, 0), so x 0.2..1 becomes -0.8..0.
     */
    private static ShipDoorBlockEntity.DebugShape shapeInPocket(ShipDoorBlockEntity.DebugShape shape,
                                                                BlockPos controller, BlockPos cell, Direction facing) {
        BlockPos anchor = controller.relative(facing);
        if (cell.getY() > controller.getY()) {
            anchor = anchor.above();
        }
        BlockPos delta = cell.subtract(anchor);
        return new ShipDoorBlockEntity.DebugShape(
                shape.minX() + delta.getX(),
                shape.minY() + delta.getY(),
                shape.minZ() + delta.getZ(),
                shape.maxX() + delta.getX(),
                shape.maxY() + delta.getY(),
                shape.maxZ() + delta.getZ());
    }
}
