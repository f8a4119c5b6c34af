/*
 * Coordinates a 3x3 V2 door: one controller block in the bottom-middle cell and eight proxies,
 * keyed "g3_door_3x3_v2", that record where the controller is. getFootprint produces the nine
 * cells from a cache, and placement, removal and power checks all iterate that list. Calls
 * arriving at any cell go through findController, which prefers the stored link and otherwise
 * scans nearby positions. Facing is always read from the controller state, with NORTH used when
 * FACING is absent.
 */
package hu.zennerel.util;

import hu.zennerel.block.G3Door3x3V2Block;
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
 * Shared multiblock utilities for the G3 Door 3x3 V2.
 */
public final class G3Door3x3V2Manager {
    private G3Door3x3V2Manager() {
    }

    public static boolean canPlace(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (pos.equals(controllerPos)) {
                continue;
            }
            // A cell blocks placement if it is not replaceable. The controller cell is not checked
            // here.
            if (!level.getBlockState(pos).canBeReplaced()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills only the eight proxy cells. The controller cell is the caller's job, and
     * replaceability must already have been checked, since this method does not check it.
     */
    public static void placeProxyBlocks(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (!pos.equals(controllerPos)) {
                MultiblockProxyHelper.place(level, pos, controllerPos, "g3_door_3x3_v2");
            }
        }
    }

    /**
     * Deletes the controller, then only the footprint cells that still hold a V2 proxy with this
     * key. Anything else sitting there survives.
     */
    public static void removeWholeDoor(Level level, BlockPos controllerPos, Direction facing) {
        level.removeBlock(controllerPos, false);
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (!pos.equals(controllerPos) && MultiblockProxyHelper.isProxy(level, pos, "g3_door_3x3_v2", ModBlocks.G3_DOOR_3X3_V2_PROXY.get())) {
                level.removeBlock(pos, false);
            }
        }
    }

    /** Accepts any proxy entry point: resolves the controller before removing the frame. */
    public static void breakWholeDoor(Level level, BlockPos anyDoorPos, Player player) {
        BlockPos controllerPos = findController(level, anyDoorPos);
        // When no controller resolves, the touched block alone is removed, without a drop.
        if (controllerPos == null) {
            level.removeBlock(anyDoorPos, false);
            return;
        }
        BlockState controllerState = level.getBlockState(controllerPos);
        Direction facing = controllerState.hasProperty(HorizontalDirectionalBlock.FACING)
                ? controllerState.getValue(HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;
        // Creative players get no drop. Otherwise one item is popped at the controller cell.
        if (!player.isCreative()) {
            Block.popResource(level, controllerPos, new ItemStack(ModBlocks.G3_DOOR_3X3_V2_ITEM.get()));
        }
        removeWholeDoor(level, controllerPos, facing);
    }

    /** Accepts any proxy entry point: resolves the controller before removing the frame. */
    public static void explodeWholeDoor(Level level, BlockPos anyDoorPos) {
        BlockPos controllerPos = findController(level, anyDoorPos);
        // No controller resolves, so only this cell is cleared. A whole-door explosion never drops
        // the item.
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
     * Flips the door: ANIMATION 2 asks triggerManual for false, and every other value asks for
     * true. Nothing happens if no controller is found or its block is not G3Door3x3V2Block.
     */
    public static void forwardUse(ServerLevel level, BlockPos clickedPos) {
        BlockPos controllerPos = findController(level, clickedPos);
        if (controllerPos == null) {
            return;
        }
        BlockState state = level.getBlockState(controllerPos);
        if (state.getBlock() instanceof G3Door3x3V2Block door) {
            door.triggerManual(level, controllerPos, state, !isOpenState(state));
        }
    }

    /**
     * Redirects a redstone update from a proxy to the controller's neighborChanged, passing the
     * proxy position as the source. This is skipped whenever DoorControllerLinks says external
     * redstone should be blocked.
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
        if (state.getBlock() instanceof G3Door3x3V2Block door) {
            door.neighborChanged(state, level, controllerPos, state.getBlock(), clickedPos, false);
        }
    }

    public static boolean isOpenAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        // A null controller means the position is treated as not open.
        return controllerPos != null && isOpenState(level.getBlockState(controllerPos));
    }

    public static VoxelShape getDoorShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        Direction facing = Direction.NORTH;
        if (controllerPos != null) {
            BlockState controllerState = level.getBlockState(controllerPos);
            if (controllerState.hasProperty(HorizontalDirectionalBlock.FACING)) {
                facing = controllerState.getValue(HorizontalDirectionalBlock.FACING);
            }
        }
        // A centred 4-pixel slab, from 6 to 10, thin along x for EAST and WEST. It is thin along z
        // otherwise, including when no controller or FACING is available.
        return switch (facing) {
            case EAST, WEST -> DoorShapeCache.blockBox(6, 0, 0, 10, 16, 16);
            default -> DoorShapeCache.blockBox(0, 0, 6, 16, 16, 10);
        };
    }

    public static BlockPos findController(BlockGetter level, BlockPos anyDoorPos) {
        // The stored link wins. The scan below is only a fallback for proxies without one.
        BlockPos storedController = MultiblockProxyHelper.findStoredController(level, anyDoorPos, "g3_door_3x3_v2", ModBlocks.G3_DOOR_3X3_V2.get());
        if (storedController != null) {
            return storedController;
        }
        // Candidates run from the cell's row down two rows, lateral -1 to 1, for each facing. The
        // facings cover the x axis (NORTH, SOUTH) and the z axis (EAST, WEST), and the first V2
        // controller found is returned. Example: a proxy one row above a controller at (0, 70, 0)
        // facing EAST is found at yOffset 1.
        for (int yOffset = 0; yOffset <= 2; yOffset++) {
            for (int lateral = -1; lateral <= 1; lateral++) {
                for (Direction facing : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
                    BlockPos candidate = shift(anyDoorPos, facing, -lateral, -yOffset);
                    if (MultiblockProxyHelper.isBlock(level, candidate, ModBlocks.G3_DOOR_3X3_V2.get())) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    public static VoxelShape getControllerSelectionShape(BlockState controllerState) {
        Direction facing = controllerState.hasProperty(HorizontalDirectionalBlock.FACING)
                ? controllerState.getValue(HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;
        // A 3x3-block outline: -16 to 32 pixels sideways around the controller and 0 to 48 upward,
        // with 6 to 10 pixels of depth.
        return switch (facing) {
            case EAST, WEST -> DoorShapeCache.blockBox(6, 0, -16, 10, 48, 32);
            default -> DoorShapeCache.blockBox(-16, 0, 6, 32, 48, 10);
        };
    }

    /**
     * A footprint cache for all V2 doors, looked up by controller position and facing.
     */
    private static final DoorFootprintCache<List<BlockPos>> FOOTPRINT_CACHE = new DoorFootprintCache<>();

    public static List<BlockPos> getFootprint(BlockPos controllerPos, Direction facing) {
        // An immutable position copy keeps cached cells fixed even if a mutable BlockPos was
        // passed. The returned list is unmodifiable.
        return FOOTPRINT_CACHE.get(controllerPos, facing, 0,
                () -> List.copyOf(createFootprint(controllerPos.immutable(), facing)));
    }

    private static List<BlockPos> createFootprint(BlockPos controllerPos, Direction facing) {
        // Rows go bottom to top, and within a row lateral -1, 0, 1, so index 1 is the controller.
        // Example, facing SOUTH (sideways EAST) at (0, 70, 0): (-1, 70, 0), (0, 70, 0), (1, 70,
        // 0), and so on up to y 72.
        List<BlockPos> positions = new ArrayList<>(9);
        Direction rightDirection = getRightDirection(facing);
        for (int yOffset = 0; yOffset <= 2; yOffset++) {
            for (int lateral = -1; lateral <= 1; lateral++) {
                BlockPos pos = controllerPos.relative(rightDirection, lateral).above(yOffset);
                positions.add(pos);
            }
        }
        return positions;
    }

    private static Direction getRightDirection(Direction facing) {
        return switch (facing) {
            // The lateral axis is the facing turned counterclockwise. UP and DOWN default to EAST.
            case EAST, WEST, NORTH, SOUTH -> facing.getCounterClockWise();
            default -> Direction.EAST;
        };
    }

    /**
     * Offsets may be negative: lateral moves against the sideways direction, and y moves downward.
     */
    private static BlockPos shift(BlockPos origin, Direction facing, int lateralOffset, int yOffset) {
        Direction rightDirection = getRightDirection(facing);
        BlockPos shifted = origin.relative(rightDirection, lateralOffset);
        if (yOffset != 0) {
            shifted = shifted.above(yOffset);
        }
        return shifted;
    }

    /**
     * Stricter than canPlace: the controller cell must also be replaceable or already be the V2
     * controller, so the result stays true once the controller exists.
     */
    public static boolean hasValidPlacement(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (pos.equals(controllerPos)) {
                continue;
            }
            if (!level.getBlockState(pos).canBeReplaced()) {
                return false;
            }
        }
        return level.getBlockState(controllerPos).canBeReplaced()
                || level.getBlockState(controllerPos).is(ModBlocks.G3_DOOR_3X3_V2.get());
    }

    public static boolean isAnyPartPowered(Level level, BlockPos controllerPos, Direction facing) {
        // Reports power if any of the nine cells, controller included, has a neighbour signal.
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (level.hasNeighborSignal(pos)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOpenState(BlockState state) {
        // Open means ANIMATION equals exactly 2. A state without the property never counts as
        // open.
        return state.hasProperty(G3Door3x3V2Block.ANIMATION)
                && state.getValue(G3Door3x3V2Block.ANIMATION) == 2;
    }
}
