/*
 * Builds and maintains a silo door made of one controller block and silo_door proxy blocks on a 9
 * by 9 grid behind the controller, measured sideways along the facing turned clockwise and
 * backward against the facing. Fixed string-keyed cell sets describe the closed layout, the ring
 * that stays solid when open, and the thin panels one block up when open; a controller ANIMATION
 * value of 2 selects the open layout. Placement, syncing and removal walk those layouts as world
 * positions, cached per position, facing and state. Shape, passability and light queries first
 * resolve the controller from any part, then map the queried position back to a cell. Per-cell
 * collision shapes saved in ShipDoorDebugDefaults are applied to proxies and rotated to the
 * controller's current facing.
 */
package hu.zennerel.util;

import hu.zennerel.block.SiloDoorBlock;
import hu.zennerel.block.SiloDoorProxyBlock;
import hu.zennerel.blockentity.MultiblockProxyBlockEntity;
import hu.zennerel.blockentity.ShipDoorBlockEntity;
import hu.zennerel.blockentity.SiloDoorBlockEntity;
import hu.zennerel.registry.ModBlocks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SiloDoorManager {
    /**
     * Heights of the per-cell boxes in sixteenths of a block: full cells reach 12, low rim cells
     * 8, and the raised open panels 2.
     */
    private static final double SHAPE_HEIGHT = 12.0D;
    private static final double LOWER_OUTER_HEIGHT = 8.0D;
    private static final double OPEN_PANEL_HEIGHT = 2.0D;
    /**
     * Bounds of the cell grid: lateral runs -4..4 along the span direction and forward runs -8..0
     * along the facing, so the grid is 9 by 9 and lies behind the controller, which is cell 0,0.
     */
    private static final int LEFT_OFFSET = -4;
    private static final int RIGHT_OFFSET = 4;
    private static final int FRONT_OFFSET = 0;
    private static final int BACK_OFFSET = -8;
    /**
     * Cells filled while closed, keyed as "lateral,forward": a 9 by 9 square with cut corners, 69
     * cells, with the controller at "0,0" in the middle of the front row. This set also serves as
     * the footprint test for shapes and for the open-space check.
     */
    private static final Set<String> CLOSED_CELLS = new HashSet<>(List.of(
            "-2,-8", "-1,-8", "0,-8", "1,-8", "2,-8",
            "-3,-7", "-2,-7", "-1,-7", "0,-7", "1,-7", "2,-7", "3,-7",
            "-4,-6", "-3,-6", "-2,-6", "-1,-6", "0,-6", "1,-6", "2,-6", "3,-6", "4,-6",
            "-4,-5", "-3,-5", "-2,-5", "-1,-5", "0,-5", "1,-5", "2,-5", "3,-5", "4,-5",
            "-4,-4", "-3,-4", "-2,-4", "-1,-4", "0,-4", "1,-4", "2,-4", "3,-4", "4,-4",
            "-4,-3", "-3,-3", "-2,-3", "-1,-3", "0,-3", "1,-3", "2,-3", "3,-3", "4,-3",
            "-4,-2", "-3,-2", "-2,-2", "-1,-2", "0,-2", "1,-2", "2,-2", "3,-2", "4,-2",
            "-3,-1", "-2,-1", "-1,-1", "0,-1", "1,-1", "2,-1", "3,-1",
            "-2,0", "-1,0", "0,0", "1,0", "2,0"));
    /**
     * Ground cells that stay solid at full or low height when open: the outer ring of the closed
     * shape, 48 distinct cells, leaving the middle rows free.
     */
    private static final Set<String> OPEN_FULL_CELLS = new HashSet<>(List.of(
            "-2,-8", "-1,-8", "0,-8", "1,-8", "2,-8",
            "-3,-7", "-2,-7", "-1,-7", "0,-7", "1,-7", "2,-7", "3,-7",
            "-4,-6", "-3,-6", "-2,-6", "2,-6", "3,-6", "4,-6",
            "-4,-5", "-3,-5", "3,-5", "4,-5",
            "-4,-4", "-3,-4", "3,-4", "4,-4",
            "-4,-3", "-3,-3", "3,-3", "4,-3",
            "-4,-2", "-3,-2", "-2,-2", "2,-2", "3,-2", "4,-2",
            "-3,-1", "-2,-1", "-1,-1", "0,-1", "1,-1", "2,-1", "3,-1",
            "-2,0", "-1,0", "0,0", "1,0", "2,0",
            "-2,0", "-1,0", "0,0", "1,0", "2,0"));
    /**
     * Six cells at lateral -2 and 2, forward -5..-3, that hold a thin side strip instead of a
     * whole cell when open.
     */
    private static final Set<String> OPEN_HALF_CELLS = new HashSet<>(List.of(
            "-2,-5", "-2,-4", "-2,-3",
            "2,-5", "2,-4", "2,-3"));
    /**
     * Cells one block above the controller's layer that are used only when open, 26 in all:
     * lateral ±2 and ±3 on forward -6..-2, and ±4 on forward -5..-3.
     */
    private static final Set<String> OPEN_UPPER_CELLS = new HashSet<>(List.of(
            "-3,-6", "-3,-5", "-3,-4", "-3,-3", "-3,-2",
            "-2,-6", "-2,-5", "-2,-4", "-2,-3", "-2,-2",
            "-4,-5", "-4,-4", "-4,-3",
            "2,-6", "2,-5", "2,-4", "2,-3", "2,-2",
            "3,-6", "3,-5", "3,-4", "3,-3", "3,-2",
            "4,-5", "4,-4", "4,-3"));
    /**
     * Rim cells drawn at LOWER_OUTER_HEIGHT. These 24 cells are exactly the closed cells that have
     * a neighbour outside CLOSED_CELLS.
     */
    private static final Set<String> LOW_HEIGHT_CELLS = new HashSet<>(List.of(
            "-4,-6", "-4,-5", "-4,-4", "-4,-3", "-4,-2",
            "-3,-7", "-3,-1",
            "-2,-8", "-1,-8", "0,-8", "1,-8", "2,-8",
            "-2,0", "-1,0", "0,0", "1,0", "2,0",
            "3,-7", "3,-1",
            "4,-6", "4,-5", "4,-4", "4,-3", "4,-2"));

    private SiloDoorManager() {
    }

    /**
     * Static fields initialise in declaration order, so this runs after the cell sets above exist.
     * For example, "0,-4" qualifies, "-4,-4" does not because "-5,-4" is not a cell, and "0,0"
     * does not because "0,1" is not a cell.
     */
    private static final Set<String> LIGHT_BLOCKING_CELLS = createLightBlockingCells();

    private static Set<String> createLightBlockingCells() {
        Set<String> result = new HashSet<>();
        for (int lateral = LEFT_OFFSET; lateral <= RIGHT_OFFSET; lateral++) {
            for (int forward = BACK_OFFSET; forward <= FRONT_OFFSET; forward++) {
                String key = cellKey(lateral, forward);
                // Only closed cells whose four horizontal neighbours are also closed block light.
                if (CLOSED_CELLS.contains(key)
                        && CLOSED_CELLS.contains(cellKey(lateral - 1, forward))
                        && CLOSED_CELLS.contains(cellKey(lateral + 1, forward))
                        && CLOSED_CELLS.contains(cellKey(lateral, forward - 1))
                        && CLOSED_CELLS.contains(cellKey(lateral, forward + 1))) {
                    result.add(key);
                }
            }
        }
        // Set.copyOf returns an unmodifiable set.
        return Set.copyOf(result);
    }

    /**
     * offset is relative to the controller, so measuring from BlockPos.ZERO gives the cell
     * directly, and only the controller's own layer (y 0) can block light. Facing NORTH with
     * offset (0,0,4) gives lateral 0 and forward -4, cell "0,-4", which blocks.
     */
    public static boolean isLightBlockingCell(Direction facing, BlockPos offset) {
        return offset.getY() == 0
                && LIGHT_BLOCKING_CELLS.contains(cellKey(getLateralOffset(BlockPos.ZERO, offset, getSpanDirection(facing)), getForwardOffset(BlockPos.ZERO, offset, facing)));
    }

    /**
     * This checks the closed footprint. A non-controller cell passes when it is replaceable or is
     * already a silo_door proxy owned by this controller, so checking an existing door again
     * succeeds. The controller cell must be replaceable or already a silo door.
     */
    public static boolean hasValidPlacement(Level level, BlockPos controllerPos, Direction facing) {
        // The cells checked are the closed layout, so the upper positions used while open are not
        // tested here.
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            boolean owned = blockEntity instanceof MultiblockProxyBlockEntity proxy
                    && proxy.isType("silo_door")
                    && proxy.getControllerPos().equals(controllerPos);
            if (!pos.equals(controllerPos) && !owned && !level.getBlockState(pos).canBeReplaced()) {
                return false;
            }
        }
        return level.getBlockState(controllerPos).canBeReplaced() || level.getBlockState(controllerPos).is(ModBlocks.SILO_DOOR.get());
    }

    /**
     * Overwrites every closed-layout cell except the controller with a proxy without testing what
     * is there, so callers should run hasValidPlacement for the same position and facing first.
     * placeCollisionProxy then links each proxy to controllerPos.
     */
    public static void placeProxyBlocks(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (!pos.equals(controllerPos)) {
                placeCollisionProxy(level, pos, controllerPos);
            }
        }
    }

    /**
     * Reconciles the proxies with the layout for animationState. Positions in the union of both
     * layouts that belong to the target layout get a proxy or are reconfigured; the rest lose any
     * silo_door proxy. Any state other than 2 uses the closed layout. Runs only on the server, and
     * only while controllerPos still holds a SILO_DOOR.
     */
    public static void syncProxyBlocks(Level level, BlockPos controllerPos, Direction facing, int animationState) {
        if (level.isClientSide() || !level.getBlockState(controllerPos).is(ModBlocks.SILO_DOOR.get())) {
            return;
        }

        // Computed for cell "0,0", because the offset is ZERO; its front neighbour "0,1" is not a
        // closed cell, so isLightBlockingCell returns false here.
        boolean blocking = animationState != 2 && isLightBlockingCell(facing, BlockPos.ZERO);
        BlockState main = level.getBlockState(controllerPos);
        // Flag 2 sends the change to clients without neighbour updates, and the write happens only
        // when the stored value differs.
        if (main.is(ModBlocks.SILO_DOOR.get()) && main.getValue(SiloDoorProxyBlock.LIGHT_BLOCKING) != blocking) {
            level.setBlock(controllerPos, main.setValue(SiloDoorProxyBlock.LIGHT_BLOCKING, blocking), 2);
        }
        // The light engine rechecks the controller on every call, whether or not the flag changed.
        level.getChunkSource().getLightEngine().checkBlock(controllerPos);
        // desired is the target layout. allPossible joins the closed and open layouts (95
        // positions), so proxies left over from the other layout are found and removed.
        Set<BlockPos> desired = getFootprintSet(controllerPos, facing, animationState);
        Set<BlockPos> allPossible = getAllPotentialFootprint(controllerPos, facing);

        for (BlockPos pos : allPossible) {
            if (pos.equals(controllerPos)) continue;

            boolean shouldExist = desired.contains(pos);
            boolean isProxy = isSiloDoorProxy(level, pos);

            // Inside the target layout, a missing proxy is placed only on a replaceable block. An
            // existing proxy is reconfigured so its owner link, light flag and saved shape follow
            // the current state.
            if (shouldExist) {
                // A foreign block that is not replaceable is left alone.
                if (!isProxy && level.getBlockState(pos).canBeReplaced()) {
                    placeCollisionProxy(level, pos, controllerPos);
                } else if (isProxy && level.getBlockState(pos).is(ModBlocks.SILO_DOOR_PROXY.get())) {
                    configureCollisionProxy(level, pos, controllerPos);
                }
            } else {
                // Outside the target layout, only silo_door proxies are removed; other blocks
                // stay.
                if (isProxy) {
                    level.removeBlock(pos, false);
                }
            }
        }
    }

    /**
     * Removes the controller first, then every position in either layout that isSiloDoorProxy
     * recognises. Level.removeBlock drops no items.
     */
    public static void removeWholeDoor(Level level, BlockPos controllerPos, Direction facing) {
        level.removeBlock(controllerPos, false);
        for (BlockPos pos : getAllPotentialFootprint(controllerPos, facing)) {
            if (!pos.equals(controllerPos) && isSiloDoorProxy(level, pos)) {
                level.removeBlock(pos, false);
            }
        }
    }

    /**
     * Unlike removeWholeDoor, this leaves origin itself alone and skips positions whose chunk is
     * not loaded. It removes only proxies whose stored controller equals origin, and relights each
     * removed position.
     */
    public static void removeOwnedProxies(Level level, BlockPos origin, Direction facing) {
        for (BlockPos pos : getAllPotentialFootprint(origin, facing)) {
            if (!pos.equals(origin) && level.hasChunkAt(pos)) {
                BlockEntity blockEntity = level.getBlockEntity(pos);
                if (blockEntity instanceof MultiblockProxyBlockEntity proxy
                        && proxy.isType("silo_door")
                        && proxy.getControllerPos().equals(origin)) {
                    level.removeBlock(pos, false);
                    level.getChunkSource().getLightEngine().checkBlock(pos);
                }
            }
        }
    }

    /**
     * Resolves the controller from any part; if none is found, only the given position is removed.
     * Otherwise one silo door item drops at the controller unless the player is in creative mode.
     * The whole door is then removed using the controller's facing, or NORTH when it has none.
     */
    public static void breakWholeDoor(Level level, BlockPos anyDoorPos, Player player) {
        BlockPos controllerPos = findController(level, anyDoorPos);
        if (controllerPos == null) {
            level.removeBlock(anyDoorPos, false);
            return;
        }

        BlockState controllerState = level.getBlockState(controllerPos);
        Direction facing = controllerState.hasProperty(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)
                ? controllerState.getValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;

        if (!player.isCreative()) {
            Block.popResource(level, controllerPos, new ItemStack(ModBlocks.SILO_DOOR_ITEM.get()));
        }
        removeWholeDoor(level, controllerPos, facing);
    }

    /**
     * Resolves the controller the same way as breakWholeDoor but drops nothing.
     */
    public static void explodeWholeDoor(Level level, BlockPos anyDoorPos) {
        BlockPos controllerPos = findController(level, anyDoorPos);
        if (controllerPos == null) {
            level.removeBlock(anyDoorPos, false);
            return;
        }

        BlockState controllerState = level.getBlockState(controllerPos);
        Direction facing = controllerState.hasProperty(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)
                ? controllerState.getValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;
        removeWholeDoor(level, controllerPos, facing);
    }

    public static void forwardUse(ServerLevel level, BlockPos clickedPos, Player player) {
    }

    /**
     * Hands a redstone change at any part to the controller's SiloDoorBlock. It stops when no
     * controller is found or when DoorControllerLinks reports that external redstone is blocked
     * for that controller.
     */
    public static void forwardRedstone(ServerLevel level, BlockPos clickedPos) {
        BlockPos controllerPos = findController(level, clickedPos);
        if (controllerPos == null) {
            return;
        }
        if (DoorControllerLinks.shouldBlockExternalRedstone(level, controllerPos)) {
            return;
        }
        BlockState state = level.getBlockState(controllerPos);
        if (state.getBlock() instanceof SiloDoorBlock doorBlock) {
            doorBlock.handleRedstoneUpdate(level, controllerPos, state);
        }
    }

    /**
     * True only when a controller is found and its ANIMATION is 2.
     */
    public static boolean isOpenAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        return controllerPos != null && isOpenState(level.getBlockState(controllerPos));
    }

    /**
     * A part is passable only while the door is open and its cell holds no solid piece on that
     * layer. On the layer above, cells outside OPEN_UPPER_CELLS pass; at any other height, the
     * open ground sets decide. Example: facing NORTH, a position 4 south of the controller is cell
     * "0,-4" in the middle hole, so it is passable when open.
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

        Direction facing = controllerState.hasProperty(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)
                ? controllerState.getValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;
        Direction spanDirection = getSpanDirection(facing);
        int lateral = getLateralOffset(controllerPos, pos, spanDirection);
        int forward = getForwardOffset(controllerPos, pos, facing);
        int vertical = getVerticalOffset(controllerPos, pos);
        if (vertical == 1) {
            return !isOpenUpperCell(lateral, forward);
        }
        return !isOpenSolidCell(lateral, forward);
    }

    /**
     * Outline shape for one part, in sixteenths of a block. With no controller it is a full cube;
     * below the controller's layer, or more than one block above it, the shape is empty.
     */
    public static VoxelShape getDoorShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        if (controllerPos == null) {
            return DoorShapeCache.blockBox(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D);
        }

        BlockState controllerState = level.getBlockState(controllerPos);
        Direction facing = controllerState.hasProperty(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)
                ? controllerState.getValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;
        Direction spanDirection = getSpanDirection(facing);
        int lateral = getLateralOffset(controllerPos, pos, spanDirection);
        int forward = getForwardOffset(controllerPos, pos, facing);
        int vertical = getVerticalOffset(controllerPos, pos);

        if (vertical < 0 || vertical > 1) {
            return Shapes.empty();
        }

        // The upper layer has a shape only while open and only on panel cells. Lateral ±2, which
        // border the middle hole, get half-width panels; the rest get a full-width 2-high slab.
        if (vertical == 1) {
            if (!isOpenState(controllerState) || !isOpenUpperCell(lateral, forward)) {
                return Shapes.empty();
            }

            if (lateral == -2 || lateral == 2) {
                return upperInnerPanelShapeForFacing(facing, lateral < 0);
            }

            return upperPanelShapeForFacing(facing);
        }

        if (!isInsideFootprint(lateral, forward)) {
            return Shapes.block();
        }

        // Open: half cells give a strip on one side, ring cells give the low or full box, and the
        // middle hole (lateral -1..1, forward -6..-2) is empty.
        if (isOpenState(controllerState)) {
            if (isOpenHalfCell(lateral, forward)) {
                return halfBlockForFacing(facing, lateral < 0);
            }
            if (isOpenFullCell(lateral, forward)) {
                if (isLowHeightCell(lateral, forward)) {
                    return lowerOuterBlockForFacing(facing);
                }
                return fullBlockForFacing(facing);
            }
            return Shapes.empty();
        } else {
            // Closed: an edge cell has at least one neighbour outside the footprint. For example,
            // "-4,-4" has the non-cell "-5,-4" beside it, and since it is low-height it gets the
            // 8-high box.
            boolean edge = !isInsideFootprint(lateral - 1, forward)
                    || !isInsideFootprint(lateral + 1, forward)
                    || !isInsideFootprint(lateral, forward - 1)
                    || !isInsideFootprint(lateral, forward + 1);
            if (edge && isLowHeightCell(lateral, forward)) {
                return lowerOuterBlockForFacing(facing);
            }
            // With thickness 16 the inset is 0, so interior cells get the same 0..16 box, 12 high,
            // as edge cells that are not low.
            return edge ? fullBlockForFacing(facing) : centeredThicknessForFacing(facing, 16.0D);
        }
    }

    /**
     * Collision shape for one part. Closed doors and open ground cells reuse getDoorShapeAt, and
     * open upper panel cells return the same panel shapes that method builds, so collision and
     * outline agree.
     */
    public static VoxelShape getDoorCollisionShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        if (controllerPos == null) {
            return DoorShapeCache.blockBox(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D);
        }

        BlockState controllerState = level.getBlockState(controllerPos);
        if (!isOpenState(controllerState)) {
            return getDoorShapeAt(level, pos);
        }

        Direction facing = controllerState.hasProperty(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)
                ? controllerState.getValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;
        Direction spanDirection = getSpanDirection(facing);
        int lateral = getLateralOffset(controllerPos, pos, spanDirection);
        int forward = getForwardOffset(controllerPos, pos, facing);
        int vertical = getVerticalOffset(controllerPos, pos);

        if (vertical == 1 && isOpenUpperCell(lateral, forward)) {
            if (lateral == -2 || lateral == 2) {
                return upperInnerPanelShapeForFacing(facing, lateral < 0);
            }
            return upperPanelShapeForFacing(facing);
        }

        return getDoorShapeAt(level, pos);
    }

    private static boolean isInsideFootprint(int lateral, int forward) {
        return CLOSED_CELLS.contains(cellKey(lateral, forward));
    }

    /**
     * Open ground cells that carry any shape: the ring cells plus the six half cells.
     */
    private static boolean isOpenSolidCell(int lateral, int forward) {
        return isOpenFullCell(lateral, forward) || isOpenHalfCell(lateral, forward);
    }

    private static boolean isOpenFullCell(int lateral, int forward) {
        return OPEN_FULL_CELLS.contains(cellKey(lateral, forward));
    }

    private static boolean isOpenHalfCell(int lateral, int forward) {
        return OPEN_HALF_CELLS.contains(cellKey(lateral, forward));
    }

    private static boolean isOpenUpperCell(int lateral, int forward) {
        return OPEN_UPPER_CELLS.contains(cellKey(lateral, forward));
    }

    /**
     * Resolves the controller in three steps: the position itself if it is a SILO_DOOR, then the
     * controller stored for the proxy through MultiblockProxyHelper, then a scan. Returns null
     * when nothing is found, and callers then treat the position as a lone block.
     */
    public static BlockPos findController(BlockGetter level, BlockPos anyDoorPos) {
        if (MultiblockProxyHelper.isBlock(level, anyDoorPos, ModBlocks.SILO_DOOR.get())) {
            return anyDoorPos;
        }

        BlockPos storedController = MultiblockProxyHelper.findStoredController(
                level,
                anyDoorPos,
                "silo_door",
                ModBlocks.SILO_DOOR.get()
        );
        if (storedController != null) {
            return storedController;
        }

        // Fall back to scanning every possible controller offset and facing around the position.
        for (int vertical = 0; vertical <= 1; vertical++) {
            for (int forward = BACK_OFFSET; forward <= FRONT_OFFSET; forward++) {
                for (int lateral = LEFT_OFFSET; lateral <= RIGHT_OFFSET; lateral++) {
                    for (Direction facing : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
                        // Each candidate undoes a lateral and forward offset in the loop's facing
                        // and steps down 0 or 1 blocks, giving at most 2×9×9×4 = 648 lookups. A
                        // hit must still contain anyDoorPos in its own facing's combined layouts,
                        // and the first match in loop order wins.
                        BlockPos candidate = shift(anyDoorPos, facing, -lateral, -forward).below(vertical);
                        BlockState candidateState = level.getBlockState(candidate);
                        if (candidateState != null && candidateState.is(ModBlocks.SILO_DOOR.get())
                                && candidateState.hasProperty(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)
                                && getAllPotentialFootprint(candidate, candidateState.getValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)).contains(anyDoorPos)) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return null;
    }

    public static ItemStack getCloneStack() {
        return new ItemStack(ModBlocks.SILO_DOOR_ITEM.get());
    }

    /**
     * Links a proxy to its controller and refreshes what is derived from it. It returns false
     * without changes when either block is the wrong kind or the proxy has no
     * MultiblockProxyBlockEntity. The stored offset is proxy minus controller; a proxy 3 east of
     * and 1 above the controller stores (3,1,0).
     */
    public static boolean configureCollisionProxy(Level level, BlockPos proxyPos, BlockPos controllerPos) {
        if (!level.getBlockState(proxyPos).is(ModBlocks.SILO_DOOR_PROXY.get())
                || !level.getBlockState(controllerPos).is(ModBlocks.SILO_DOOR.get())) {
            return false;
        }

        BlockEntity blockEntity = level.getBlockEntity(proxyPos);
        if (!(blockEntity instanceof MultiblockProxyBlockEntity proxy)) {
            return false;
        }

        proxy.configure(
                "silo_door",
                controllerPos,
                new BlockPos(
                        proxyPos.getX() - controllerPos.getX(),
                        proxyPos.getY() - controllerPos.getY(),
                        proxyPos.getZ() - controllerPos.getZ()
                )
        );
        // The proxy state is read and checked again after configure, before the light flag is
        // written.
        BlockState current = level.getBlockState(proxyPos);
        if (!current.is(ModBlocks.SILO_DOOR_PROXY.get())) {
            return false;
        }
        BlockState controller = level.getBlockState(controllerPos);
        // A proxy blocks light only while the controller's ANIMATION is not 2 and its offset is a
        // light-blocking cell on the controller's layer; upper panels never block.
        boolean blocking = controller.getValue(SiloDoorBlock.ANIMATION) != 2
                && isLightBlockingCell(getFacing(controller), proxyPos.subtract(controllerPos));
        if (current.getValue(SiloDoorProxyBlock.LIGHT_BLOCKING) != blocking) {
            level.setBlock(proxyPos, current.setValue(SiloDoorProxyBlock.LIGHT_BLOCKING, blocking), 2);
        }
        // Relit on every call, even when the flag was already correct.
        level.getChunkSource().getLightEngine().checkBlock(proxyPos);
        applySavedCollisionShape(level, controllerPos, proxyPos, proxy);
        // Sent with identical old and new states so clients are told to refresh this position
        // after the shape change.
        level.sendBlockUpdated(proxyPos, level.getBlockState(proxyPos), level.getBlockState(proxyPos), 2);
        return true;
    }

    /**
     * Saves the proxy's debug shape as the default for its cell, keyed by open or closed state and
     * offset, together with the controller's facing so later loads can rotate it; the shape is
     * then baked into the proxy's default. Works only on the server, only when the proxy has a
     * debug shape, and only when the controller is a SILO_DOOR.
     */
    public static boolean saveCollisionDefault(Level level, BlockPos controllerPos, BlockPos proxyPos) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }

        BlockEntity blockEntity = level.getBlockEntity(proxyPos);
        if (!(blockEntity instanceof MultiblockProxyBlockEntity proxy) || !proxy.hasDebugShape()) {
            return false;
        }

        if (!level.getBlockState(controllerPos).is(ModBlocks.SILO_DOOR.get())) {
            return false;
        }

        Direction facing = getFacing(level.getBlockState(controllerPos));
        // isOpenAt resolves controllerPos to itself because it holds the SILO_DOOR. Example key: a
        // closed door with cell lateral -3, forward -5 on the same layer gives
        // "silo_door_closed_-3_-5_0".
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
     * Selection box covering the whole grid. For NORTH, the 9 by 9 cells span x -64..80 and z
     * 0..144 in sixteenths (lateral along +x, forward -8 at +z). Each bound is drawn in by 10,
     * giving x -54..70 and z 10..134. The other facings are the same square turned, and
     * non-horizontal facings use the SOUTH box.
     */
    public static VoxelShape getControllerSelectionShape(BlockState controllerState) {
        Direction facing = controllerState.hasProperty(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)
                ? controllerState.getValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;
        return switch (facing) {
            case NORTH -> DoorShapeCache.blockBox(-54.0D, 0.0D, 10.0D, 70.0D, SHAPE_HEIGHT, 134.0D);
            case SOUTH -> DoorShapeCache.blockBox(-54.0D, 0.0D, -118.0D, 70.0D, SHAPE_HEIGHT, 6.0D);
            case EAST -> DoorShapeCache.blockBox(-118.0D, 0.0D, -54.0D, 6.0D, SHAPE_HEIGHT, 70.0D);
            case WEST -> DoorShapeCache.blockBox(10.0D, 0.0D, -54.0D, 134.0D, SHAPE_HEIGHT, 70.0D);
            default -> DoorShapeCache.blockBox(-54.0D, 0.0D, -118.0D, 70.0D, SHAPE_HEIGHT, 6.0D);
        };
    }

    /**
     * Caches keyed by controller position, facing and animation state through DoorFootprintCache.
     * Each value is built with copyOf, so callers cannot change a shared cached value.
     */
    private static final DoorFootprintCache<List<BlockPos>> FOOTPRINT_LIST_CACHE = new DoorFootprintCache<>();

    /**
     * The closed layout as a list of 69 positions, including the controller. Its order comes from
     * a HashSet and is not defined.
     */
    public static List<BlockPos> getFootprint(BlockPos controllerPos, Direction facing) {
        return FOOTPRINT_LIST_CACHE.get(controllerPos, facing, 0, () ->
                List.copyOf(createFootprint(controllerPos.immutable(), facing))
        );
    }

    private static List<BlockPos> createFootprint(BlockPos controllerPos, Direction facing) {
        return new ArrayList<>(getFootprintSet(controllerPos, facing, 0));
    }

    /**
     * Works only on the server. Returns true when targetPos lies in the middle hole of a loaded,
     * open silo door at the same Y and within 9 blocks on x and z, a range that covers every cell
     * offset (at most 8 forward and 4 sideways). The hole is the closed cells that have no open
     * ground shape: lateral -1..1, forward -6..-2.
     */
    public static boolean blocksPlacementInOpenSpace(Level level, BlockPos targetPos) {
        if (!(level instanceof ServerLevel server)) {
            return false;
        }

        // Chunk coordinates come from shifting right by 4; x 20 scans chunk x from (11>>4)=0 to
        // (29>>4)=1. getChunkNow returns null for chunks that are not loaded, and those are
        // skipped.
        for (int cx = (targetPos.getX() - 9) >> 4; cx <= ((targetPos.getX() + 9) >> 4); cx++) {
            for (int cz = (targetPos.getZ() - 9) >> 4; cz <= ((targetPos.getZ() + 9) >> 4); cz++) {
                net.minecraft.world.level.chunk.LevelChunk chunk = server.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    if (!(entity instanceof SiloDoorBlockEntity)) {
                        continue;
                    }
                    BlockPos candidate = entity.getBlockPos();
                    // The hole lies on the controller's layer, hence the same-Y test; the 9-block
                    // box trims block entities picked up from the wider chunk area.
                    if (candidate.getY() != targetPos.getY()
                            || Math.abs(candidate.getX() - targetPos.getX()) > 9
                            || Math.abs(candidate.getZ() - targetPos.getZ()) > 9) {
                        continue;
                    }
                    BlockState state = level.getBlockState(candidate);
                    if (!state.is(ModBlocks.SILO_DOOR.get()) || !isOpenState(state)) {
                        continue;
                    }
                    Direction facing = getFacing(state);
                    int lateral = getLateralOffset(candidate, targetPos, getSpanDirection(facing));
                    int forward = getForwardOffset(candidate, targetPos, facing);
                    if (isInsideFootprint(lateral, forward)
                            && !isOpenSolidCell(lateral, forward)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static final DoorFootprintCache<Set<BlockPos>> FOOTPRINT_SET_CACHE = new DoorFootprintCache<>();

    /**
     * Cached per state, so states 0 and 1 get separate entries with identical closed contents.
     */
    private static Set<BlockPos> getFootprintSet(BlockPos controllerPos, Direction facing, int animationState) {
        return FOOTPRINT_SET_CACHE.get(controllerPos, facing, animationState, () ->
                Set.copyOf(createFootprintSet(controllerPos.immutable(), facing, animationState))
        );
    }

    /**
     * Ground cells are placed at the controller's Y. State 2 uses the 54 open ground cells and
     * adds the 26 upper cells one block up (80 positions); any other state uses the 69 closed
     * cells.
     */
    private static Set<BlockPos> createFootprintSet(BlockPos controllerPos, Direction facing, int animationState) {
        Set<String> cells = animationState == 2 ? getOpenOccupiedCells() : CLOSED_CELLS;
        Set<BlockPos> positions = new HashSet<>(cells.size() + OPEN_UPPER_CELLS.size());
        Direction spanDirection = getSpanDirection(facing);
        for (int forward = BACK_OFFSET; forward <= FRONT_OFFSET; forward++) {
            for (int lateral = LEFT_OFFSET; lateral <= RIGHT_OFFSET; lateral++) {
                if (cells.contains(cellKey(lateral, forward))) {
                    positions.add(controllerPos.relative(spanDirection, lateral).relative(facing, forward));
                }
            }
        }
        if (animationState == 2) {
            for (String cell : OPEN_UPPER_CELLS) {
                // Keys are split back into numbers, and Integer.parseInt accepts the leading
                // minus, so "-4,-5" gives lateral -4 and forward -5.
                String[] parts = cell.split(",");
                int lateral = Integer.parseInt(parts[0]);
                int forward = Integer.parseInt(parts[1]);
                positions.add(controllerPos.relative(spanDirection, lateral).relative(facing, forward).above());
            }
        }
        return positions;
    }

    private static final DoorFootprintCache<Set<BlockPos>> ALL_FOOTPRINT_CACHE = new DoorFootprintCache<>();

    private static Set<BlockPos> getAllPotentialFootprint(BlockPos controllerPos, Direction facing) {
        return ALL_FOOTPRINT_CACHE.get(controllerPos, facing, 0, () ->
                Set.copyOf(createAllPotentialFootprint(controllerPos.immutable(), facing))
        );
    }

    /**
     * The 69 closed ground cells already include every open ground cell, so the union adds only
     * the 26 upper positions, 95 in all.
     */
    private static Set<BlockPos> createAllPotentialFootprint(BlockPos controllerPos, Direction facing) {
        Set<BlockPos> positions = new HashSet<>();
        positions.addAll(getFootprintSet(controllerPos, facing, 0));
        positions.addAll(getFootprintSet(controllerPos, facing, 2));
        return positions;
    }

    /**
     * True when any closed-layout position, the controller included, receives a redstone signal
     * from a neighbour.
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
     * The lateral axis is the facing turned clockwise: NORTH spans EAST, EAST spans SOUTH, and so
     * on. UP and DOWN fall back to EAST.
     */
    public static Direction getSpanDirection(Direction facing) {
        return switch (facing) {
            case NORTH, SOUTH, EAST, WEST -> facing.getClockWise();
            default -> Direction.EAST;
        };
    }

    /**
     * Projects the horizontal distance onto spanDirection. Span EAST with pos 3 blocks east gives
     * 3; span NORTH with pos 2 blocks south (dz 2) gives -2; vertical directions give 0.
     */
    private static int getLateralOffset(BlockPos controllerPos, BlockPos pos, Direction spanDirection) {
        int dx = pos.getX() - controllerPos.getX();
        int dz = pos.getZ() - controllerPos.getZ();
        return switch (spanDirection) {
            case NORTH -> -dz;
            case SOUTH -> dz;
            case EAST -> dx;
            case WEST -> -dx;
            default -> 0;
        };
    }

    /**
     * The same full-cell box, 12 high, for every facing.
     */
    private static VoxelShape fullBlockForFacing(Direction facing) {
        return DoorShapeCache.blockBox(0.0D, 0.0D, 0.0D, 16.0D, SHAPE_HEIGHT, 16.0D);
    }

    /**
     * A full-width box, 8 high, for low rim cells; it is the same for every facing.
     */
    private static VoxelShape lowerOuterBlockForFacing(Direction facing) {
        return DoorShapeCache.blockBox(0.0D, 0.0D, 0.0D, 16.0D, LOWER_OUTER_HEIGHT, 16.0D);
    }

    /**
     * thickness is centred across X for EAST and WEST, and across Z otherwise. A thickness of 16
     * gives inset 0 and a full cell; 8 would give 4..12.
     */
    private static VoxelShape centeredThicknessForFacing(Direction facing, double thickness) {
        double inset = (16.0D - thickness) / 2.0D;
        double max = 16.0D - inset;
        return switch (facing) {
            case EAST, WEST -> DoorShapeCache.blockBox(inset, 0.0D, 0.0D, max, SHAPE_HEIGHT, 16.0D);
            default -> DoorShapeCache.blockBox(0.0D, 0.0D, inset, 16.0D, SHAPE_HEIGHT, max);
        };
    }

    /**
     * A seven-wide strip. For NORTH, SOUTH and vertical facings, leftSide takes x 0..7 and the
     * other side x 9..16; for EAST and WEST, leftSide takes z 9..16 and the other side z 0..7.
     * Pixels 7..9 stay open either way.
     */
    private static VoxelShape halfBlockForFacing(Direction facing, boolean leftSide) {
        return switch (facing) {
            case EAST, WEST -> leftSide
                    ? DoorShapeCache.blockBox(0.0D, 0.0D, 9.0D, 16.0D, SHAPE_HEIGHT, 16.0D)
                    : DoorShapeCache.blockBox(0.0D, 0.0D, 0.0D, 16.0D, SHAPE_HEIGHT, 7.0D);
            default -> leftSide
                    ? DoorShapeCache.blockBox(0.0D, 0.0D, 0.0D, 7.0D, SHAPE_HEIGHT, 16.0D)
                    : DoorShapeCache.blockBox(9.0D, 0.0D, 0.0D, 16.0D, SHAPE_HEIGHT, 16.0D);
        };
    }

    /**
     * A full cell, 2 high, identical for every facing.
     */
    private static VoxelShape upperPanelShapeForFacing(Direction facing) {
        return switch (facing) {
            case EAST, WEST -> DoorShapeCache.blockBox(0.0D, 0.0D, 0.0D, 16.0D, OPEN_PANEL_HEIGHT, 16.0D);
            default -> DoorShapeCache.blockBox(0.0D, 0.0D, 0.0D, 16.0D, OPEN_PANEL_HEIGHT, 16.0D);
        };
    }

    /**
     * A half-cell panel, 2 high, split at 8. leftSide keeps x 0..8 for NORTH and SOUTH, and z
     * 8..16 for EAST and WEST; otherwise the other half is kept.
     */
    private static VoxelShape upperInnerPanelShapeForFacing(Direction facing, boolean leftSide) {
        return switch (facing) {
            case EAST, WEST -> leftSide
                    ? DoorShapeCache.blockBox(0.0D, 0.0D, 8.0D, 16.0D, OPEN_PANEL_HEIGHT, 16.0D)
                    : DoorShapeCache.blockBox(0.0D, 0.0D, 0.0D, 16.0D, OPEN_PANEL_HEIGHT, 8.0D);
            default -> leftSide
                    ? DoorShapeCache.blockBox(0.0D, 0.0D, 0.0D, 8.0D, OPEN_PANEL_HEIGHT, 16.0D)
                    : DoorShapeCache.blockBox(8.0D, 0.0D, 0.0D, 16.0D, OPEN_PANEL_HEIGHT, 16.0D);
        };
    }

    /**
     * Forward is measured along facing, so cells behind the controller are negative: facing NORTH
     * with pos 5 blocks south (dz 5) gives -5.
     */
    private static int getForwardOffset(BlockPos controllerPos, BlockPos pos, Direction facing) {
        int dx = pos.getX() - controllerPos.getX();
        int dz = pos.getZ() - controllerPos.getZ();
        return switch (facing) {
            case NORTH -> -dz;
            case SOUTH -> dz;
            case EAST -> dx;
            case WEST -> -dx;
            default -> 0;
        };
    }

    /**
     * Positive above the controller; the upper panels sit at 1.
     */
    private static int getVerticalOffset(BlockPos controllerPos, BlockPos pos) {
        return pos.getY() - controllerPos.getY();
    }

    /**
     * Every cell set stores this text form; (-3,-5) gives "-3,-5".
     */
    private static String cellKey(int lateral, int forward) {
        return lateral + "," + forward;
    }

    private static boolean isLowerOuterCell(int lateral, int forward) {
        return LOW_HEIGHT_CELLS.contains(cellKey(lateral, forward));
    }

    private static boolean isLowHeightCell(int lateral, int forward) {
        return LOW_HEIGHT_CELLS.contains(cellKey(lateral, forward));
    }

    /**
     * The union of OPEN_FULL_CELLS and OPEN_HALF_CELLS, 54 cells, fixed at class initialisation
     * after both sets exist.
     */
    private static final Set<String> OPEN_OCCUPIED_CELLS = Set.copyOf(createOpenOccupiedCells());

    private static Set<String> getOpenOccupiedCells() {
        return OPEN_OCCUPIED_CELLS;
    }

    private static Set<String> createOpenOccupiedCells() {
        Set<String> openCells = new HashSet<>(OPEN_FULL_CELLS);
        openCells.addAll(OPEN_HALF_CELLS);
        return openCells;
    }

    /**
     * Moves origin lateralOffset along the facing's span direction, then forwardOffset along
     * facing; negative values move the opposite way. findController passes negated offsets to step
     * from a part back toward a controller.
     */
    private static BlockPos shift(BlockPos origin, Direction facing, int lateralOffset, int forwardOffset) {
        Direction spanDirection = getSpanDirection(facing);
        BlockPos shifted = origin.relative(spanDirection, lateralOffset);
        if (forwardOffset != 0) {
            shifted = shifted.relative(facing, forwardOffset);
        }
        return shifted;
    }

    /**
     * Only ANIMATION value 2 counts as open. Every other value, and any state without the
     * property, is treated as closed.
     */
    private static boolean isOpenState(BlockState state) {
        return state.hasProperty(SiloDoorBlock.ANIMATION) && state.getValue(SiloDoorBlock.ANIMATION) == 2;
    }

    /**
     * Falls back to NORTH when the state has no FACING, the same fallback written inline elsewhere
     * in this class.
     */
    private static Direction getFacing(BlockState state) {
        return state.hasProperty(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)
                ? state.getValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;
    }

    private static boolean isSiloDoorProxy(BlockGetter level, BlockPos pos) {
        return MultiblockProxyHelper.isProxy(level, pos, "silo_door", ModBlocks.SILO_DOOR_PROXY.get());
    }

    /**
     * UPDATE_ALL notifies neighbours and clients when the proxy appears. Configuration follows
     * straight away so the new block entity gets its controller link.
     */
    private static void placeCollisionProxy(Level level, BlockPos proxyPos, BlockPos controllerPos) {
        level.setBlock(proxyPos, ModBlocks.SILO_DOOR_PROXY.get().defaultBlockState(), Block.UPDATE_ALL);
        configureCollisionProxy(level, proxyPos, controllerPos);
    }

    /**
     * Works only on the server. A saved shape is rotated from the facing it was saved with to the
     * controller's current facing and set as the proxy default. Without a saved shape, both the
     * default and the debug shape are cleared, so the cell keeps no override.
     */
    private static void applySavedCollisionShape(Level level, BlockPos controllerPos, BlockPos proxyPos, MultiblockProxyBlockEntity proxy) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        Direction currentFacing = getFacing(level.getBlockState(controllerPos));
        ShipDoorDebugDefaults.SavedShape saved = findSavedShape(serverLevel, controllerPos, proxyPos, currentFacing);
        if (saved == null) {
            proxy.clearDefaultShape();
            proxy.clearDebugShape();
            return;
        }

        ShipDoorBlockEntity.DebugShape shape = rotateShape(saved.shape(), saved.facing(), currentFacing);
        proxy.setDefaultShape(shape.minX(), shape.minY(), shape.minZ(), shape.maxX(), shape.maxY(), shape.maxZ());
        proxy.clearDebugShape();
    }

    /**
     * Looks up the state-specific key first, then the key without open or closed from
     * getLegacyDefaultKey. A hit on the second key is copied under the first so later lookups find
     * it directly. Returns null when neither key exists.
     */
    private static ShipDoorDebugDefaults.SavedShape findSavedShape(ServerLevel level, BlockPos controllerPos, BlockPos proxyPos, Direction currentFacing) {
        ShipDoorDebugDefaults defaults = ShipDoorDebugDefaults.get(level);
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
     * Built from cell offsets relative to the controller in the given facing, so the same cell
     * gives the same key for any rotation of the door.
     */
    private static String getDefaultKey(BlockPos controllerPos, BlockPos proxyPos, Direction facing, boolean open) {
        Direction spanDirection = getSpanDirection(facing);
        int lateral = getLateralOffset(controllerPos, proxyPos, spanDirection);
        int forward = getForwardOffset(controllerPos, proxyPos, facing);
        int vertical = getVerticalOffset(controllerPos, proxyPos);
        return "silo_door_" + (open ? "open" : "closed") + "_" + lateral + "_" + forward + "_" + vertical;
    }

    private static String getLegacyDefaultKey(BlockPos controllerPos, BlockPos proxyPos, Direction facing) {
        Direction spanDirection = getSpanDirection(facing);
        int lateral = getLateralOffset(controllerPos, proxyPos, spanDirection);
        int forward = getForwardOffset(controllerPos, proxyPos, facing);
        int vertical = getVerticalOffset(controllerPos, proxyPos);
        return "silo_door_" + lateral + "_" + forward + "_" + vertical;
    }

    /**
     * Counts clockwise quarter turns from from to to, with NORTH 0, EAST 1, SOUTH 2, WEST 3. WEST
     * to NORTH gives floorMod(0-3,4) = 1; NORTH to WEST gives 3.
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
     * Index in clockwise order; UP and DOWN map to 0, like NORTH.
     */
    private static int horizontalIndex(Direction direction) {
        return switch (direction) {
            case NORTH -> 0;
            case SOUTH -> 2;
            case EAST -> 1;
            case WEST -> 3;
            default -> 0;
        };
    }

    /**
     * A quarter turn clockwise seen from above, in whole-block units since values are mirrored
     * against 1.0: the new z is the old x, and the new x is 1 minus the old z. A west strip x
     * 0..0.25, z 0..1 becomes a north strip x 0..1, z 0..0.25; Y is unchanged.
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
}
