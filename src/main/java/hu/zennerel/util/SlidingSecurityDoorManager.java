/*
 * Keeps the four cells of a two-wide, two-tall sliding door acting as one block on the server
 * side. Every query first resolves a cell to the controller cell, either through
 * MultiblockProxyHelper's stored link or through a short nearby scan. It then reads the
 * controller's FACING and ANIMATION values to decide placement, removal, toggling, redstone
 * response and shapes. The cell list comes from getFootprint, which derives it from the controller
 * position and facing. Removal therefore has to use the same facing that placement used. The other
 * three cells are placed as proxies tagged "sliding_security_door".
 */
package hu.zennerel.util;

import hu.zennerel.block.SlidingSecurityDoorBlock;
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
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Server-side multiblock manager for the 2×2 SlidingSecurityDoor.
 * Geometry: 2 wide × 2 tall; the controller is the bottom block at lateral offset 0.
 */
public final class SlidingSecurityDoorManager {

    private SlidingSecurityDoorManager() {}

    // ---------------------------------------------------------------
    // Multiblock lifecycle
    // ---------------------------------------------------------------

    public static boolean canPlace(Level level, BlockPos controllerPos, Direction facing) {
        // Every footprint cell except the controller must be replaceable. The controller cell
        // itself is not checked here.
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (pos.equals(controllerPos)) continue;
            if (!level.getBlockState(pos).canBeReplaced()) {
                return false;
            }
        }
        // Reached only when all three non-controller cells report canBeReplaced, as air does.
        return true;
    }

    /**
     * Places a proxy in each of the three non-controller cells, linked back to controllerPos under
     * the "sliding_security_door" tag; findController relies on that stored link later. The cells
     * are not tested here, so canPlace or hasValidPlacement must be called first.
     */
    public static void placeProxyBlocks(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (pos.equals(controllerPos)) continue;
            MultiblockProxyHelper.place(level, pos, controllerPos, "sliding_security_door");
        }
    }

    public static void removeWholeDoor(Level level, BlockPos controllerPos, Direction facing) {
        // The controller is removed unconditionally and first. Each other cell is removed only
        // when isProxy confirms it is this door's proxy, so other blocks occupying a footprint
        // cell are kept.
        level.removeBlock(controllerPos, false);
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (pos.equals(controllerPos)) continue;
            if (MultiblockProxyHelper.isProxy(level, pos, "sliding_security_door", ModBlocks.SLIDING_SECURITY_DOOR_PROXY.get())) {
                level.removeBlock(pos, false);
            }
        }
    }

    /**
     * Resolves the controller from any cell, drops one door item at the controller unless the
     * player is in creative mode, then removes all cells. When no controller is found, only
     * anyDoorPos is removed and nothing drops.
     */
    public static void breakWholeDoor(Level level, BlockPos anyDoorPos, Player player) {
        BlockPos controllerPos = findController(level, anyDoorPos);
        if (controllerPos == null) {
            level.removeBlock(anyDoorPos, false);
            return;
        }
        BlockState controllerState = level.getBlockState(controllerPos);
        // A controller state without FACING falls back to NORTH, the default used throughout this
        // class.
        Direction facing = controllerState.hasProperty(HorizontalDirectionalBlock.FACING)
                ? controllerState.getValue(HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;

        if (!player.isCreative()) {
            Block.popResource(level, controllerPos, new ItemStack(ModBlocks.SLIDING_SECURITY_DOOR_ITEM.get()));
        }

        removeWholeDoor(level, controllerPos, facing);
    }

    /**
     * Same path as breakWholeDoor, except that no item is ever dropped.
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

    // ---------------------------------------------------------------
    // Interaction / redstone forwarding
    // ---------------------------------------------------------------

    public static void forwardUse(ServerLevel level, BlockPos clickedPos) {
        BlockPos controller = findController(level, clickedPos);
        if (controller == null) return;

        BlockState state = level.getBlockState(controller);
        if (state.getBlock() instanceof SlidingSecurityDoorBlock block) {
            // ANIMATION 2 (open) requests closing; any other value, including 0 (closed), requests
            // opening.
            block.triggerManual(level, controller, state, !isOpenState(state));
        }
    }

    public static void forwardRedstone(ServerLevel level, BlockPos clickedPos) {
        BlockPos controller = findController(level, clickedPos);
        if (controller == null) return;
        // External redstone is dropped entirely when DoorControllerLinks reports it blocked for
        // this controller.
        if (DoorControllerLinks.shouldBlockExternalRedstone(level, controller)) {
            return;
        }

        BlockState state = level.getBlockState(controller);
        if (state.getBlock() instanceof SlidingSecurityDoorBlock block) {
            // Power is sampled across all four cells, so a signal beside any of them counts.
            boolean powered = isAnyPartPowered(level, controller,
                    state.getValue(HorizontalDirectionalBlock.FACING));
            // Only settled states react. A powered closed door (0) opens, and an unpowered open
            // door (2) closes only when isRedstoneControlledAt is true for the controller; any
            // other ANIMATION value changes nothing.
            if (powered && isClosedState(state)) {
                block.triggerRedstone(level, controller, state, true);
            } else if (!powered && isOpenState(state) && block.isRedstoneControlledAt(level, controller)) {
                block.triggerRedstone(level, controller, state, false);
            }
        }
    }

    // ---------------------------------------------------------------
    // Shape queries
    // ---------------------------------------------------------------

    public static boolean isOpenAt(BlockGetter level, BlockPos pos) {
        // False when no controller is found; otherwise true only for ANIMATION 2, so a door
        // mid-animation counts as not open.
        BlockPos controller = findController(level, pos);
        if (controller == null) return false;
        BlockState st = level.getBlockState(controller);
        return isOpenState(st);
    }

    /**
     * The controller cell gets the shape spanning the whole door. Every other cell, including one
     * whose controller cannot be found (facing stays NORTH), gets a 4-pixel slab centered in the
     * block.
     */
    public static VoxelShape getDoorShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        Direction facing = Direction.NORTH;
        if (controllerPos != null) {
            BlockState controllerState = level.getBlockState(controllerPos);
            if (controllerState.hasProperty(HorizontalDirectionalBlock.FACING)) {
                facing = controllerState.getValue(HorizontalDirectionalBlock.FACING);
            }
            if (controllerPos.equals(pos)) {
                return getExpandedMainShape(facing);
            }
        }

        // EAST/WEST doors are thin along x (pixels 6 to 10); the others are thin along z.
        return switch (facing) {
            case EAST, WEST -> DoorShapeCache.blockBox(6,0,0, 10,16,16);
            default         -> DoorShapeCache.blockBox(0,0,6, 16,16,10);
        };
    }

    /**
     * For the controller this gives the same expanded shape as getDoorShapeAt does; other
     * positions delegate to it.
     */
    public static VoxelShape getOutlineShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        if (controllerPos != null && controllerPos.equals(pos)) {
            Direction facing = Direction.NORTH;
            BlockState state = level.getBlockState(controllerPos);
            if (state.hasProperty(HorizontalDirectionalBlock.FACING)) {
                facing = state.getValue(HorizontalDirectionalBlock.FACING);
            }
            return getExpandedMainShape(facing);
        }

        return getDoorShapeAt(level, pos);
    }

    /**
     * Pixel box relative to the controller cell, 32 tall (two blocks) and reaching one block
     * toward the right direction. For example, NORTH has right direction WEST, so x runs from -16
     * to 16. Vertical facings fall to a single-cell slab.
     */
    private static VoxelShape getExpandedMainShape(Direction facing) {
        return switch (facing) {
            case EAST -> DoorShapeCache.blockBox(6,0,-16, 10,32,16);
            case WEST -> DoorShapeCache.blockBox(6,0,0, 10,32,32);
            case NORTH -> DoorShapeCache.blockBox(-16,0,6, 16,32,10);
            case SOUTH -> DoorShapeCache.blockBox(0,0,6, 32,32,10);
            default -> DoorShapeCache.blockBox(0,0,6, 16,16,10);
        };
    }

    // ---------------------------------------------------------------
    // Query helpers
    // ---------------------------------------------------------------

    public static BlockPos findController(BlockGetter level, BlockPos anyDoorPos) {
        // A controller stored for this position wins; the scan below runs only when there is none.
        BlockPos remembered = MultiblockProxyHelper.findStoredController(level, anyDoorPos,
                "sliding_security_door", ModBlocks.SLIDING_SECURITY_DOOR.get());
        if (remembered != null) {
            return remembered;
        }

        // Fallback: for offsets of up to one cell left and one down, under each facing, the first
        // candidate holding the door block is returned. The candidate's own facing and footprint
        // are not checked. Offset (0,0) is anyDoorPos itself. Example: the upper right-side cell
        // of a NORTH door at C is C+west+up; with facing NORTH, widthOff 1 and yOff 1, it shifts
        // one east and one down, back to C.
        for (int yOff = 0; yOff <= 1; yOff++) {
            for (int widthOff = 0; widthOff <= 1; widthOff++) {
                for (Direction facing : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
                    BlockPos candidate = shift(anyDoorPos, facing, -widthOff, -yOff);
                    if (MultiblockProxyHelper.isBlock(level, candidate, ModBlocks.SLIDING_SECURITY_DOOR.get())) {
                        return candidate;
                    }
                }
            }
        }
        // Null means neither the stored link nor the scan found a door block.
        return null;
    }

    /**
     * Builds the whole-door box from a state alone, with no world lookup.
     */
    public static VoxelShape getControllerSelectionShape(BlockState controllerState) {
        Direction facing = controllerState.hasProperty(HorizontalDirectionalBlock.FACING)
                ? controllerState.getValue(HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;
        return getExpandedMainShape(facing);
    }

    private static final DoorFootprintCache<List<BlockPos>> FOOTPRINT_CACHE = new DoorFootprintCache<>();

    /**
     * List.copyOf makes the returned list unmodifiable, so callers can iterate and search it but
     * not change it.
     */
    public static List<BlockPos> getFootprint(BlockPos controllerPos, Direction facing) {
        return FOOTPRINT_CACHE.get(controllerPos, facing, 0,
                () -> List.copyOf(createFootprint(controllerPos.immutable(), facing)));
    }

    /**
     * Returns all 4 block positions (2 wide × 2 tall), bottom row first,
     * starting at the controller and stepping along the right direction.
     */
    private static List<BlockPos> createFootprint(BlockPos controllerPos, Direction facing) {
        List<BlockPos> pos = new ArrayList<>(4);
        // Cells run bottom row first: controller, its right neighbour, then the two above. For
        // example, a SOUTH door has right direction EAST, so a controller at x covers x and x+1.
        Direction rightDir = getRightDirection(facing);
        for (int y = 0; y <= 1; y++) {
            for (int width = 0; width <= 1; width++) {
                BlockPos p = controllerPos.relative(rightDir, width).above(y);
                pos.add(p);
            }
        }
        return pos;
    }

    /**
     * Counterclockwise of facing: NORTH gives WEST, EAST gives NORTH, SOUTH gives EAST, WEST gives
     * SOUTH; vertical facings fall back to EAST.
     */
    private static Direction getRightDirection(Direction facing) {
        return switch (facing) {
            case EAST, WEST, NORTH, SOUTH -> facing.getCounterClockWise();
            default -> Direction.EAST;
        };
    }

    /**
     * Negative offsets move left and down, which findController uses to step from a door cell back
     * toward its controller.
     */
    private static BlockPos shift(BlockPos origin, Direction facing, int widthOff, int yOff) {
        Direction rightDir = getRightDirection(facing);
        BlockPos pos = origin.relative(rightDir, widthOff);
        if (yOff != 0) {
            pos = pos.above(yOff);
        }
        return pos;
    }

    /**
     * Like canPlace, but the controller cell must also be replaceable or already hold the door
     * block, so the check still passes once the controller has been set.
     */
    public static boolean hasValidPlacement(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (pos.equals(controllerPos)) continue;
            if (!level.getBlockState(pos).canBeReplaced()) {
                return false;
            }
        }
        return level.getBlockState(controllerPos).canBeReplaced() || level.getBlockState(controllerPos).is(ModBlocks.SLIDING_SECURITY_DOOR.get());
    }

    public static boolean isAnyPartPowered(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos p : getFootprint(controllerPos, facing)) {
            // Returns true as soon as any cell receives a redstone signal from a neighbour.
            if (level.hasNeighborSignal(p)) return true;
        }
        return false;
    }

    /**
     * Closed is ANIMATION 0; a state without ANIMATION is neither closed nor open.
     */
    private static boolean isClosedState(BlockState state) {
        return state.hasProperty(SlidingSecurityDoorBlock.ANIMATION) && state.getValue(SlidingSecurityDoorBlock.ANIMATION) == 0;
    }

    /**
     * Open is ANIMATION 2.
     */
    private static boolean isOpenState(BlockState state) {
        return state.hasProperty(SlidingSecurityDoorBlock.ANIMATION) && state.getValue(SlidingSecurityDoorBlock.ANIMATION) == 2;
    }
}
