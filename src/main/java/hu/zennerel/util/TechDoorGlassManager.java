/*
 * Manages a 3-by-3 door multiblock made of one controller block in the bottom-centre cell and
 * eight proxy blocks whose block entities point back to it. Queries first resolve any cell to the
 * controller through findController. They then read the controller's FACING and ANIMATION values
 * to get a lateral and vertical offset, and that offset selects the shape, the passability or the
 * storage key. Callers check hasValidPlacement before placeProxyBlocks, and removal goes through
 * removeWholeDoor so the controller and its proxies go together. On a ServerLevel, per-cell
 * collision shapes stored in ShipDoorDebugDefaults override the defaults; they are keyed by offset
 * and open state and rotated from the facing they were saved under.
 */
package hu.zennerel.util;

import hu.zennerel.block.TechDoorGlassBlock;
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
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TechDoorGlassManager {
    /**
     * Footprint size in blocks; the offset constants below must stay consistent with it, since
     * loops run from LEFT_OFFSET to RIGHT_OFFSET and from BOTTOM_OFFSET to TOP_OFFSET.
     */
    private static final int WIDTH = 3;
    private static final int HEIGHT = 3;
    /**
     * Lateral offsets are counted along the span direction from the controller, so the controller
     * sits in the middle column.
     */
    private static final int LEFT_OFFSET = -1;
    private static final int RIGHT_OFFSET = 1;
    /**
     * With HEIGHT 3 this is 2: the controller is on the bottom row and the door reaches two blocks
     * above it.
     */
    private static final int TOP_OFFSET = HEIGHT - 1;
    private static final int BOTTOM_OFFSET = 0;
    /**
     * Measured in 1/16 block pixels as used by Block.box; a thickness of 4 gives a slab from pixel
     * 6 to 10.
     */
    private static final double DOOR_THICKNESS = 4.0D;
    /**
     * Width in pixels of the strip left at each side column when the door is open.
     */
    private static final double OPEN_EDGE_COLLISION_THICKNESS = 1.0D;

    private TechDoorGlassManager() {
    }

    /**
     * Returns false when any cell other than the controller's is occupied by a block that cannot
     * be replaced.
     */
    public static boolean hasValidPlacement(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (!pos.equals(controllerPos) && !level.getBlockState(pos).canBeReplaced()) {
                return false;
            }
        }
        // The controller cell may already hold the door block itself, so placement can be checked
        // after the controller has been set.
        return level.getBlockState(controllerPos).canBeReplaced()
            || level.getBlockState(controllerPos).is(ModBlocks.TECH_DOOR_GLASS.get());
    }

    /**
     * Places a proxy at each of the eight non-controller cells, replacing whatever is there;
     * callers are expected to have passed hasValidPlacement.
     */
    public static void placeProxyBlocks(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (!pos.equals(controllerPos)) {
                placeCollisionProxy(level, pos, controllerPos);
            }
        }
    }

    /**
     * Re-links and re-applies saved shapes only on cells that already hold this door's proxy;
     * missing or foreign blocks are left untouched.
     */
    public static void syncProxyBlocks(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (!pos.equals(controllerPos) && isTechDoorGlassProxy(level, pos)) {
                configureCollisionProxy(level, pos, controllerPos);
            }
        }
    }

    /**
     * The controller is removed unconditionally, but footprint cells are removed only when they
     * hold a tech_door_glass proxy, so other blocks inside the area survive.
     */
    public static void removeWholeDoor(Level level, BlockPos controllerPos, Direction facing) {
        level.removeBlock(controllerPos, false);
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (!pos.equals(controllerPos) && isTechDoorGlassProxy(level, pos)) {
                level.removeBlock(pos, false);
            }
        }
    }

    /**
     * Resolves the controller from any cell and removes the whole door, dropping one door item at
     * the controller position unless the player is in creative mode.
     */
    public static void breakWholeDoor(Level level, BlockPos anyDoorPos, Player player) {
        BlockPos controllerPos = findController(level, anyDoorPos);
        // A cell with no resolvable controller is removed on its own and drops nothing.
        if (controllerPos == null) {
            level.removeBlock(anyDoorPos, false);
            return;
        }

        BlockState controllerState = level.getBlockState(controllerPos);
        // A missing FACING property falls back to NORTH, the same default that getFacing uses.
        Direction facing = controllerState.hasProperty(HorizontalDirectionalBlock.FACING)
            ? controllerState.getValue(HorizontalDirectionalBlock.FACING)
            : Direction.NORTH;

        if (!player.isCreative()) {
            Block.popResource(level, controllerPos, new ItemStack(ModBlocks.TECH_DOOR_GLASS_ITEM.get()));
        }
        removeWholeDoor(level, controllerPos, facing);
    }

    /**
     * Same as breakWholeDoor but never drops an item.
     */
    public static void explodeWholeDoor(Level level, BlockPos anyDoorPos) {
        BlockPos controllerPos = findController(level, anyDoorPos);
        if (controllerPos == null) {
            level.removeBlock(anyDoorPos, false);
            return;
        }

        BlockState controllerState = level.getBlockState(controllerPos);
        Direction facing = controllerState.hasProperty(HorizontalDirectionalBlock.FACING)
            ? controllerState.getValue(HorizontalDirectionalBlock.FACING)
            : Direction.NORTH;
        removeWholeDoor(level, controllerPos, facing);
    }

    /**
     * Toggles the door from any of its cells by asking the controller block to move to the
     * opposite of its current open state.
     */
    public static void forwardUse(ServerLevel level, BlockPos clickedPos, Player player) {
        BlockPos controllerPos = findController(level, clickedPos);
        if (controllerPos == null) {
            return;
        }
        // When DoorControllerLinks reports that the controller should ignore outside input, the
        // click does nothing.
        if (DoorControllerLinks.shouldBlockExternalRedstone(level, controllerPos)) {
            return;
        }
        BlockState state = level.getBlockState(controllerPos);
        if (state.getBlock() instanceof TechDoorGlassBlock doorBlock) {
            doorBlock.triggerManual(level, controllerPos, state, !isOpenState(state));
        }
    }

    /**
     * Hands a redstone change on any cell to the controller block, which decides what to do with
     * it.
     */
    public static void forwardRedstone(ServerLevel level, BlockPos clickedPos) {
        BlockPos controllerPos = findController(level, clickedPos);
        if (controllerPos == null) {
            return;
        }
        BlockState state = level.getBlockState(controllerPos);
        if (state.getBlock() instanceof TechDoorGlassBlock doorBlock) {
            doorBlock.handleRedstoneUpdate(level, controllerPos, state);
        }
    }

    /**
     * A cell with no resolvable controller counts as closed.
     */
    public static boolean isOpenAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        return controllerPos != null && isOpenState(level.getBlockState(controllerPos));
    }

    /**
     * True only while the door is open and the cell is on the lower two rows, whatever its column;
     * the top row never lets anything through.
     */
    public static boolean isPassableAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        if (controllerPos == null) {
            return false;
        }

        BlockState controllerState = level.getBlockState(controllerPos);
        if (!isOpenState(controllerState)) {
            return false;
        }

        Direction facing = controllerState.hasProperty(HorizontalDirectionalBlock.FACING)
            ? controllerState.getValue(HorizontalDirectionalBlock.FACING)
            : Direction.NORTH;
        Direction spanDirection = getSpanDirection(facing);
        int lateral = getLateralOffset(controllerPos, pos, spanDirection);
        int yOffset = pos.getY() - controllerPos.getY();
        return isMovingPanelCell(lateral, yOffset);
    }

    /**
     * Outline shape for one cell: a 4-pixel slab centred across the facing axis for every
     * footprint cell, and a full block for anything outside the rows or with no controller.
     */
    public static VoxelShape getDoorShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        if (controllerPos == null) {
            return Block.box(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D);
        }

        BlockState controllerState = level.getBlockState(controllerPos);
        Direction facing = controllerState.hasProperty(HorizontalDirectionalBlock.FACING)
            ? controllerState.getValue(HorizontalDirectionalBlock.FACING)
            : Direction.NORTH;
        Direction spanDirection = getSpanDirection(facing);
        int lateral = getLateralOffset(controllerPos, pos, spanDirection);
        int yOffset = pos.getY() - controllerPos.getY();

        // Open doors go through getOpenDoorShapeAt.
        if (isOpenState(controllerState)) {
            return getOpenDoorShapeAt(facing, spanDirection, lateral, yOffset);
        }

        // Rows outside the footprint, such as a stray proxy, get a full block.
        if (yOffset < BOTTOM_OFFSET || yOffset > TOP_OFFSET) {
            return Block.box(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D);
        }

        if (yOffset == TOP_OFFSET) {
            return centeredThicknessForFacing(facing, DOOR_THICKNESS);
        }

        if (lateral == LEFT_OFFSET || lateral == RIGHT_OFFSET) {
            return centeredThicknessForFacing(facing, DOOR_THICKNESS);
        }

        return centeredThicknessForFacing(facing, DOOR_THICKNESS);
    }

    /**
     * Outline shape used while the door is open, chosen by the same row and column tests as the
     * closed case.
     */
    private static VoxelShape getOpenDoorShapeAt(Direction facing, Direction spanDirection, int lateral, int yOffset) {
        if (yOffset < BOTTOM_OFFSET || yOffset > TOP_OFFSET) {
            return Block.box(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D);
        }

        if (yOffset == TOP_OFFSET) {
            return centeredThicknessForFacing(facing, DOOR_THICKNESS);
        }

        if (lateral == LEFT_OFFSET || lateral == RIGHT_OFFSET) {
            return centeredThicknessForFacing(facing, DOOR_THICKNESS);
        }

        return centeredThicknessForFacing(facing, DOOR_THICKNESS);
    }

    /**
     * Collision shape for one cell, differing from the outline mainly while open. When closed, a
     * saved shape wins over the outline shape. When open, the top row keeps the 4-pixel slab, the
     * side columns keep only a 1-pixel strip on their outer edge, and the lower middle cells
     * become empty. For example, facing NORTH (span EAST), the left column's strip lies on its
     * west edge, x 0..1, z 6..10.
     */
    public static VoxelShape getDoorCollisionShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        if (controllerPos == null) {
            return Block.box(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D);
        }

        BlockState controllerState = level.getBlockState(controllerPos);
        if (!isOpenState(controllerState)) {
            // Saved shapes exist only on a ServerLevel; elsewhere savedShape is null and the
            // default is used.
            VoxelShape closedShape = getDoorShapeAt(level, pos);
            VoxelShape savedShape = getSavedCollisionShape(level, controllerPos, pos, getFacing(controllerState));
            return savedShape == null ? closedShape : savedShape;
        }

        Direction facing = controllerState.hasProperty(HorizontalDirectionalBlock.FACING)
            ? controllerState.getValue(HorizontalDirectionalBlock.FACING)
            : Direction.NORTH;
        Direction spanDirection = getSpanDirection(facing);
        int lateral = getLateralOffset(controllerPos, pos, spanDirection);
        int yOffset = pos.getY() - controllerPos.getY();

        // Cells outside the footprint rows get a full block rather than an opening.
        if (yOffset < BOTTOM_OFFSET || yOffset > TOP_OFFSET) {
            return Block.box(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D);
        }

        if (yOffset == TOP_OFFSET) {
            VoxelShape defaultShape = centeredThicknessForFacing(facing, DOOR_THICKNESS);
            VoxelShape savedShape = getSavedCollisionShape(level, controllerPos, pos, facing);
            return savedShape == null ? defaultShape : savedShape;
        }

        // Left column: its outer edge is on the side opposite the span direction.
        if (lateral == LEFT_OFFSET) {
            VoxelShape defaultShape = edgeStripForFacing(facing, spanDirection.getOpposite(), OPEN_EDGE_COLLISION_THICKNESS);
            VoxelShape savedShape = getSavedCollisionShape(level, controllerPos, pos, facing);
            return savedShape == null ? defaultShape : savedShape;
        }

        if (lateral == RIGHT_OFFSET) {
            VoxelShape defaultShape = edgeStripForFacing(facing, spanDirection, OPEN_EDGE_COLLISION_THICKNESS);
            VoxelShape savedShape = getSavedCollisionShape(level, controllerPos, pos, facing);
            return savedShape == null ? defaultShape : savedShape;
        }

        // Lower middle cells are left open and have no saved-shape lookup.
        return Shapes.empty();
    }

    /**
     * Same row test as the shape methods: rows 0 and 1 pass when lateral is in -1..1, and the top
     * row and anything outside fail.
     */
    private static boolean isMovingPanelCell(int lateral, int yOffset) {
        if (yOffset < BOTTOM_OFFSET || yOffset > TOP_OFFSET) {
            return false;
        }

        if (yOffset == TOP_OFFSET) {
            return false;
        }

        return lateral >= LEFT_OFFSET && lateral <= RIGHT_OFFSET;
    }

    /**
     * Finds the controller in three steps: the cell itself is the door block, the proxy's block
     * entity stores the controller, or a scan of nearby cells. The scan tries every offset in the
     * footprint with all four facings, up to 36 lookups, and accepts a candidate only if the
     * footprint of the candidate's own FACING really contains the cell. Returns null when nothing
     * matches.
     */
    public static BlockPos findController(BlockGetter level, BlockPos anyDoorPos) {
        if (MultiblockProxyHelper.isBlock(level, anyDoorPos, ModBlocks.TECH_DOOR_GLASS.get())) {
            return anyDoorPos;
        }

        BlockPos storedController = MultiblockProxyHelper.findStoredController(
            level,
            anyDoorPos,
            "tech_door_glass",
            ModBlocks.TECH_DOOR_GLASS.get()
        );
        if (storedController != null) {
            return storedController;
        }

        for (int yOffset = BOTTOM_OFFSET; yOffset <= TOP_OFFSET; yOffset++) {
            for (int lateral = LEFT_OFFSET; lateral <= RIGHT_OFFSET; lateral++) {
                for (Direction facing : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
                    // Steps back by the tested offset; a negative vertical shift moves down.
                    // Example: a cell one row up and one column right, with facing NORTH, leads to
                    // a candidate one block west and one block down.
                    BlockPos candidate = shift(anyDoorPos, facing, -lateral, -yOffset);
                    BlockState candidateState = level.getBlockState(candidate);
                    if (candidateState == null || !candidateState.is(ModBlocks.TECH_DOOR_GLASS.get())
                        || !candidateState.hasProperty(HorizontalDirectionalBlock.FACING)) {
                        continue;
                    }

                    // The facing tried in the loop only picks the candidate; membership is checked
                    // against the candidate's actual facing, so a wrong guess cannot match.
                    if (getFootprint(candidate, candidateState.getValue(HorizontalDirectionalBlock.FACING)).contains(anyDoorPos)) {
                        return candidate;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Item stack offered when the door is picked with the middle mouse button.
     */
    public static ItemStack getCloneStack() {
        return new ItemStack(ModBlocks.TECH_DOOR_GLASS_ITEM.get());
    }

    /**
     * Links an existing proxy to its controller and records its offset from it, then applies any
     * saved collision shape. Returns false without changes unless proxyPos holds this door's proxy
     * block, controllerPos holds the door block, and the proxy has a MultiblockProxyBlockEntity.
     */
    public static boolean configureCollisionProxy(Level level, BlockPos proxyPos, BlockPos controllerPos) {
        if (!level.getBlockState(proxyPos).is(ModBlocks.TECH_DOOR_GLASS_PROXY.get())
            || !level.getBlockState(controllerPos).is(ModBlocks.TECH_DOOR_GLASS.get())) {
            return false;
        }

        if (level.getBlockEntity(proxyPos) instanceof MultiblockProxyBlockEntity proxy) {
            proxy.configure(
                "tech_door_glass",
                controllerPos,
                new BlockPos(proxyPos.getX() - controllerPos.getX(),
                    proxyPos.getY() - controllerPos.getY(),
                    proxyPos.getZ() - controllerPos.getZ())
            );
            applySavedCollisionShape(level, controllerPos, proxyPos, proxy);
            // Flag 2 sends the updated block entity data to clients without a neighbour update.
            level.sendBlockUpdated(proxyPos, level.getBlockState(proxyPos), level.getBlockState(proxyPos), 2);
            return true;
        }
        return false;
    }

    /**
     * Stores the proxy's current debug shape as the default for that cell, keyed by the door's
     * current open state and facing, then has the proxy turn the debug shape into its default.
     * Works only on a ServerLevel, with a proxy that has a debug shape and a door block at
     * controllerPos.
     */
    public static boolean saveCollisionDefault(Level level, BlockPos controllerPos, BlockPos proxyPos) {
        if (!(level instanceof ServerLevel serverLevel)
            || !(level.getBlockEntity(proxyPos) instanceof MultiblockProxyBlockEntity proxy)
            || !proxy.hasDebugShape()
            || !level.getBlockState(controllerPos).is(ModBlocks.TECH_DOOR_GLASS.get())) {
            return false;
        }

        Direction facing = getFacing(level.getBlockState(controllerPos));
        // The facing is stored with the shape so later reads can rotate it into whatever facing
        // the door has then.
        ShipDoorDebugDefaults.get(serverLevel).setShape(
            getDefaultKey(controllerPos, proxyPos, facing, isOpenAt(level, controllerPos)),
            new ShipDoorBlockEntity.DebugShape(
                proxy.getDebugMinX(),
                proxy.getDebugMinY(),
                proxy.getDebugMinZ(),
                proxy.getDebugMaxX(),
                proxy.getDebugMaxY(),
                proxy.getDebugMaxZ()
            ),
            facing
        );
        proxy.bakeDebugShapeToDefault();
        return true;
    }

    /**
     * One box covering the whole door from the controller cell: 3 blocks wide (-16..32 pixels)
     * along the span axis, 3 tall (0..48) and 4 pixels thick (6..10). EAST and WEST span along z,
     * the same as getSpanDirection.
     */
    public static VoxelShape getControllerSelectionShape(BlockState controllerState) {
        Direction facing = controllerState.hasProperty(HorizontalDirectionalBlock.FACING)
            ? controllerState.getValue(HorizontalDirectionalBlock.FACING)
            : Direction.NORTH;

        return switch (facing) {
            case EAST, WEST -> Block.box(6.0D, 0.0D, -16.0D, 10.0D, 48.0D, 32.0D);
            default -> Block.box(-16.0D, 0.0D, 6.0D, 32.0D, 48.0D, 10.0D);
        };
    }

    /**
     * Lists the nine cells row by row from the bottom, each row from left to right. Example:
     * controller (10,64,5) facing NORTH spans EAST and gives x 9..11, y 64..66, z 5, with the
     * controller as the second entry.
     */
    public static List<BlockPos> getFootprint(BlockPos controllerPos, Direction facing) {
        List<BlockPos> positions = new ArrayList<>(WIDTH * HEIGHT);
        Direction spanDirection = getSpanDirection(facing);
        for (int yOffset = BOTTOM_OFFSET; yOffset <= TOP_OFFSET; yOffset++) {
            for (int lateral = LEFT_OFFSET; lateral <= RIGHT_OFFSET; lateral++) {
                positions.add(controllerPos.relative(spanDirection, lateral).above(yOffset));
            }
        }
        return positions;
    }

    /**
     * True when any of the nine cells receives a redstone signal from a neighbour.
     */
    public static boolean isAnyPartPowered(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (level.hasNeighborSignal(pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the facing a quarter turn clockwise: NORTH gives EAST, EAST gives SOUTH, SOUTH gives
     * WEST, WEST gives NORTH. Vertical directions fall back to EAST.
     */
    public static Direction getSpanDirection(Direction facing) {
        return switch (facing) {
            case EAST -> Direction.SOUTH;
            case WEST -> Direction.NORTH;
            case NORTH -> Direction.EAST;
            case SOUTH -> Direction.WEST;
            default -> Direction.EAST;
        };
    }

    /**
     * Projects the horizontal difference onto the span direction, so positive values lie toward
     * the span side. Example: span WEST with dx -1 gives lateral 1.
     */
    private static int getLateralOffset(BlockPos controllerPos, BlockPos pos, Direction spanDirection) {
        int dx = pos.getX() - controllerPos.getX();
        int dz = pos.getZ() - controllerPos.getZ();
        return switch (spanDirection) {
            case EAST -> dx;
            case WEST -> -dx;
            case NORTH -> -dz;
            case SOUTH -> dz;
            default -> 0;
        };
    }

    /**
     * Full-height slab across the whole block, thin along the facing axis. Thickness 4 gives inset
     * 6 and max 10.
     */
    private static VoxelShape centeredThicknessForFacing(Direction facing, double thickness) {
        double inset = (16.0D - thickness) / 2.0D;
        double max = 16.0D - inset;
        return switch (facing) {
            case EAST, WEST -> Block.box(inset, 0.0D, 0.0D, max, 16.0D, 16.0D);
            default -> Block.box(0.0D, 0.0D, inset, 16.0D, 16.0D, max);
        };
    }

    /**
     * Thin strip against one side edge of the block, 4 pixels deep (6..10) on the facing axis.
     * Example: facing NORTH, edgeSide EAST, thickness 1 gives x 15..16.
     */
    private static VoxelShape edgeStripForFacing(Direction facing, Direction edgeSide, double thickness) {
        double depthInset = 6.0D;
        double depthMax = 16.0D - depthInset;
        // For EAST and WEST the side edges are on the z axis, so only SOUTH selects the high-z
        // edge.
        if (facing == Direction.EAST || facing == Direction.WEST) {
            return edgeSide == Direction.SOUTH
                ? Block.box(depthInset, 0.0D, 16.0D - thickness, depthMax, 16.0D, 16.0D)
                : Block.box(depthInset, 0.0D, 0.0D, depthMax, 16.0D, thickness);
        }

        return edgeSide == Direction.EAST
            ? Block.box(16.0D - thickness, 0.0D, depthInset, 16.0D, 16.0D, depthMax)
            : Block.box(0.0D, 0.0D, depthInset, thickness, 16.0D, depthMax);
    }

    /**
     * Moves along the span of the given facing, then vertically; a negative yOffset moves down.
     */
    private static BlockPos shift(BlockPos origin, Direction facing, int lateralOffset, int yOffset) {
        Direction spanDirection = getSpanDirection(facing);
        BlockPos shifted = origin.relative(spanDirection, lateralOffset);
        if (yOffset != 0) {
            shifted = shifted.above(yOffset);
        }
        return shifted;
    }

    /**
     * The state counts as open only when ANIMATION equals 2; blocks without that property are
     * never open.
     */
    private static boolean isOpenState(BlockState state) {
        return state.hasProperty(TechDoorGlassBlock.ANIMATION)
            && state.getValue(TechDoorGlassBlock.ANIMATION) == 2;
    }

    private static Direction getFacing(BlockState state) {
        return state.hasProperty(HorizontalDirectionalBlock.FACING)
            ? state.getValue(HorizontalDirectionalBlock.FACING)
            : Direction.NORTH;
    }

    /**
     * Checks that the cell holds this door's proxy block tagged tech_door_glass.
     */
    private static boolean isTechDoorGlassProxy(BlockGetter level, BlockPos pos) {
        return MultiblockProxyHelper.isProxy(level, pos, "tech_door_glass", ModBlocks.TECH_DOOR_GLASS_PROXY.get());
    }

    private static void placeCollisionProxy(Level level, BlockPos proxyPos, BlockPos controllerPos) {
        // Flag 3 updates neighbours and clients. The proxy is linked right after it is set, so its
        // block entity exists before configuration.
        level.setBlock(proxyPos, ModBlocks.TECH_DOOR_GLASS_PROXY.get().defaultBlockState(), 3);
        configureCollisionProxy(level, proxyPos, controllerPos);
    }

    /**
     * Server-only: copies the saved shape for this cell, rotated to the controller's current
     * facing, into the proxy's default shape, or clears it when nothing is saved. Either way any
     * debug shape is cleared.
     */
    private static void applySavedCollisionShape(
        Level level,
        BlockPos controllerPos,
        BlockPos proxyPos,
        MultiblockProxyBlockEntity proxy
    ) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        Direction currentFacing = getFacing(level.getBlockState(controllerPos));
        ShipDoorDebugDefaults.SavedShape saved = findSavedShape(serverLevel, controllerPos, proxyPos, currentFacing);
        // Clearing here stops a shape from a previous link or facing staying on a proxy that now
        // has no saved entry.
        if (saved == null) {
            proxy.clearDefaultShape();
            proxy.clearDebugShape();
            return;
        }

        ShipDoorBlockEntity.DebugShape shape = rotateShape(saved.shape(), saved.facing(), currentFacing);
        proxy.setDefaultShape(
            shape.minX(),
            shape.minY(),
            shape.minZ(),
            shape.maxX(),
            shape.maxY(),
            shape.maxZ()
        );
        proxy.clearDebugShape();
    }

    /**
     * Returns the saved shape for the cell as a VoxelShape in the current facing, or null off the
     * server or when nothing is saved.
     */
    private static VoxelShape getSavedCollisionShape(BlockGetter level, BlockPos controllerPos, BlockPos proxyPos, Direction currentFacing) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return null;
        }

        ShipDoorDebugDefaults.SavedShape saved = findSavedShape(serverLevel, controllerPos, proxyPos, currentFacing);
        if (saved == null) {
            return null;
        }

        ShipDoorBlockEntity.DebugShape shape = rotateShape(saved.shape(), saved.facing(), currentFacing);
        return shapeToVoxel(shape);
    }

    /**
     * Looks up the key that includes the open state first, then the key without it. A match on the
     * second key is also written under the first, so this read can change the saved defaults.
     */
    private static ShipDoorDebugDefaults.SavedShape findSavedShape(ServerLevel level, BlockPos controllerPos, BlockPos proxyPos, Direction currentFacing) {
        ShipDoorDebugDefaults defaults = ShipDoorDebugDefaults.get(level);
        // The open flag comes from the controller's current state, so open and closed doors read
        // different entries for the same cell.
        String currentKey = getDefaultKey(controllerPos, proxyPos, currentFacing, isOpenAt(level, controllerPos));
        ShipDoorDebugDefaults.SavedShape saved = defaults.getShape(currentKey);
        if (saved != null) {
            return saved;
        }

        saved = defaults.getShape(getLegacyDefaultKey(controllerPos, proxyPos, currentFacing));
        if (saved != null) {
            defaults.setShape(currentKey, saved.shape(), saved.facing());
        }
        return saved;
    }

    /**
     * Key from state and offset. Example: open, lateral -1, one row up gives
     * "tech_door_glass_open_-1_1". Position and facing are not in it, so every door shares one
     * entry per cell and state.
     */
    private static String getDefaultKey(BlockPos controllerPos, BlockPos proxyPos, Direction facing, boolean open) {
        Direction spanDirection = getSpanDirection(facing);
        int lateral = getLateralOffset(controllerPos, proxyPos, spanDirection);
        int yOffset = proxyPos.getY() - controllerPos.getY();
        return "tech_door_glass_" + (open ? "open" : "closed") + "_" + lateral + "_" + yOffset;
    }

    /**
     * Same key without the open or closed part, e.g. "tech_door_glass_-1_1", shared by both
     * states.
     */
    private static String getLegacyDefaultKey(BlockPos controllerPos, BlockPos proxyPos, Direction facing) {
        Direction spanDirection = getSpanDirection(facing);
        int lateral = getLateralOffset(controllerPos, proxyPos, spanDirection);
        int yOffset = proxyPos.getY() - controllerPos.getY();
        return "tech_door_glass_" + lateral + "_" + yOffset;
    }

    /**
     * Number of clockwise quarter turns from the saved facing to the current one. Example: from
     * WEST (3) to NORTH (0), floorMod(-3, 4) gives 1 turn; from NORTH to WEST gives 3.
     */
    private static ShipDoorBlockEntity.DebugShape rotateShape(ShipDoorBlockEntity.DebugShape shape, Direction from, Direction to) {
        int turns = Math.floorMod(horizontalIndex(to) - horizontalIndex(from), 4);
        ShipDoorBlockEntity.DebugShape rotated = shape;
        for (int i = 0; i < turns; i++) {
            rotated = rotateClockwise(rotated);
        }
        return rotated;
    }

    /**
     * NORTH is 0 and the rest follow clockwise, so index differences count quarter turns. Vertical
     * directions fall back to 0.
     */
    private static int horizontalIndex(Direction direction) {
        return switch (direction) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    /**
     * Rotates a box in 0..1 block units a quarter turn about the vertical axis: x becomes 1 - z
     * and z becomes x, with min and max swapped so min stays below max. Example: x 0..0.25, z 0..1
     * becomes x 0..1, z 0..0.25.
     */
    private static ShipDoorBlockEntity.DebugShape rotateClockwise(ShipDoorBlockEntity.DebugShape shape) {
        return new ShipDoorBlockEntity.DebugShape(
            1.0D - shape.maxZ(),
            shape.minY(),
            shape.minX(),
            1.0D - shape.minZ(),
            shape.maxY(),
            shape.maxX()
        );
    }

    /**
     * Uses Shapes.box because saved shapes are in 0..1 block units, unlike the 0..16 pixel units
     * of Block.box.
     */
    private static VoxelShape shapeToVoxel(ShipDoorBlockEntity.DebugShape shape) {
        return Shapes.box(
            shape.minX(),
            shape.minY(),
            shape.minZ(),
            shape.maxX(),
            shape.maxY(),
            shape.maxZ()
        );
    }

}
