/*
 * Manages a 3x3 door made of one controller block at the bottom-middle cell and eight proxy blocks
 * that point back to it. Placement checks and proxy placement walk the nine-cell footprint, which
 * is built once per controller position and facing and then served from a cache. Use, redstone,
 * break, explosion, open-state and shape requests that arrive at any cell first resolve the
 * controller through findController, then read the controller's block state and FACING. Removal
 * deletes the controller, then clears only those footprint cells that are still proxies of this
 * door.
 */
package hu.zennerel.util;

import hu.zennerel.block.G3Door3x3Block;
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
 * Shared multiblock utilities for the G3 Door 3x3.
 */
public final class G3Door3x3Manager {
    private G3Door3x3Manager() {
    }

    /**
     * Skips the controller cell. A cell fails when its block cannot be replaced, even if it
     * holds fluid.
     */
    public static boolean canPlace(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (pos.equals(controllerPos)) {
                continue;
            }
            // Air counts as replaceable, so an empty footprint passes.
            if (!level.getBlockState(pos).canBeReplaced()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes a proxy into each of the eight non-controller cells, tagged with the controller
     * position and the "g3_door_3x3" key. Replaceability is not checked here, so canPlace or
     * hasValidPlacement has to be consulted before calling it.
     */
    public static void placeProxyBlocks(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (!pos.equals(controllerPos)) {
                MultiblockProxyHelper.place(level, pos, controllerPos, "g3_door_3x3");
            }
        }
    }

    /**
     * The controller goes first. The isProxy check, using the same key and proxy block, limits
     * removal to cells that still belong to this door, so a foreign block that ended up in the
     * footprint is left alone.
     */
    public static void removeWholeDoor(Level level, BlockPos controllerPos, Direction facing) {
        level.removeBlock(controllerPos, false);
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (!pos.equals(controllerPos) && MultiblockProxyHelper.isProxy(level, pos, "g3_door_3x3", ModBlocks.G3_DOOR_3X3_PROXY.get())) {
                level.removeBlock(pos, false);
            }
        }
    }

    /**
     * Drops the door item unless the player is in creative, then removes the controller and its proxies.
     * Any entry point is accepted: if {@code anyDoorPos} is a proxy, the controller is
     * resolved before removing the rest of the frame.
     */
    public static void breakWholeDoor(Level level, BlockPos anyDoorPos, Player player) {
        BlockPos controllerPos = findController(level, anyDoorPos);
        // With no controller found, only the touched cell is removed and no item drops.
        if (controllerPos == null) {
            level.removeBlock(anyDoorPos, false);
            return;
        }
        BlockState controllerState = level.getBlockState(controllerPos);
        // A controller state without FACING falls back to NORTH for the footprint walk.
        Direction facing = controllerState.hasProperty(HorizontalDirectionalBlock.FACING)
                ? controllerState.getValue(HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;
        // Exactly one item per door drops, always at the controller cell, whichever cell was
        // broken.
        if (!player.isCreative()) {
            Block.popResource(level, controllerPos, new ItemStack(ModBlocks.G3_DOOR_3X3_ITEM.get()));
        }
        removeWholeDoor(level, controllerPos, facing);
    }

    /**
     * Removes the controller and the rest of the frame without dropping the item.
     * Accepts any proxy entry point.
     */
    public static void explodeWholeDoor(Level level, BlockPos anyDoorPos) {
        BlockPos controllerPos = findController(level, anyDoorPos);
        // No controller means only this cell goes, and no item is popped on this path at all.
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
     * Toggles the door from any of its cells. isOpenState treats only ANIMATION 2 as open, so at 2
     * triggerManual receives false, and at any other value, including 0, it receives true. A
     * missing controller, or one whose block is not G3Door3x3Block, makes the call do nothing.
     */
    public static void forwardUse(ServerLevel level, BlockPos clickedPos) {
        BlockPos controllerPos = findController(level, clickedPos);
        if (controllerPos == null) {
            return;
        }
        BlockState state = level.getBlockState(controllerPos);
        if (state.getBlock() instanceof G3Door3x3Block door) {
            door.triggerManual(level, controllerPos, state, !isOpenState(state));
        }
    }

    /**
     * Relays a redstone change seen at a proxy by calling the controller's neighborChanged with
     * the proxy position as the source, so the controller re-runs its own power logic.
     * DoorControllerLinks can veto this beforehand, and then nothing is forwarded.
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
        if (state.getBlock() instanceof G3Door3x3Block door) {
            door.neighborChanged(state, level, controllerPos, state.getBlock(), clickedPos, false);
        }
    }

    public static boolean isOpenAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        // A cell whose controller cannot be found reads as not open.
        return controllerPos != null && isOpenState(level.getBlockState(controllerPos));
    }

    /**
     * Each cell gets a slab 4 pixels thick (6 to 10 of 16) spanning full height and width. For
     * EAST or WEST it is thin along x. For NORTH, SOUTH, a missing controller or a missing FACING
     * it is thin along z.
     */
    public static VoxelShape getDoorShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        Direction facing = Direction.NORTH;
        if (controllerPos != null) {
            BlockState controllerState = level.getBlockState(controllerPos);
            if (controllerState.hasProperty(HorizontalDirectionalBlock.FACING)) {
                facing = controllerState.getValue(HorizontalDirectionalBlock.FACING);
            }
        }
        return switch (facing) {
            case EAST, WEST -> DoorShapeCache.blockBox(6, 0, 0, 10, 16, 16);
            default -> DoorShapeCache.blockBox(0, 0, 6, 16, 16, 10);
        };
    }

    public static BlockPos findController(BlockGetter level, BlockPos anyDoorPos) {
        // The controller recorded in the proxy is preferred. Only when none is stored does the
        // geometric scan below run.
        BlockPos storedController = MultiblockProxyHelper.findStoredController(level, anyDoorPos, "g3_door_3x3", ModBlocks.G3_DOOR_3X3.get());
        if (storedController != null) {
            return storedController;
        }
        // The scan runs from the cell's own row down to two rows below, with lateral offsets -1 to
        // 1 and all four facings. NORTH and SOUTH shift along x, while EAST and WEST shift along
        // z, so both door orientations are tried. The first G3_DOOR_3X3 block hit is returned, so
        // a neighbouring door can be matched first. Example: for a north-facing controller at (10,
        // 64, 5), the cell (9, 66, 5) resolves to (10, 64, 5) at yOffset 2.
        for (int yOffset = 0; yOffset <= 2; yOffset++) {
            for (int lateral = -1; lateral <= 1; lateral++) {
                for (Direction facing : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
                    BlockPos candidate = shift(anyDoorPos, facing, -lateral, -yOffset);
                    if (MultiblockProxyHelper.isBlock(level, candidate, ModBlocks.G3_DOOR_3X3.get())) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    /** Selection shape covering the whole 3x3 frame. */
    public static VoxelShape getControllerSelectionShape(BlockState controllerState) {
        Direction facing = controllerState.hasProperty(HorizontalDirectionalBlock.FACING)
                ? controllerState.getValue(HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;
        // Pixel bounds are relative to the controller cell. -16 to 32 covers three blocks
        // sideways, centred on the controller, and 0 to 48 covers three blocks upward. 6 to 10 is
        // the same slab thickness as getDoorShapeAt.
        return switch (facing) {
            case EAST, WEST -> DoorShapeCache.blockBox(6, 0, -16, 10, 48, 32);
            default -> DoorShapeCache.blockBox(-16, 0, 6, 32, 48, 10);
        };
    }

    /**
     * A static cache shared by all callers, keyed by controller position and facing.
     */
    private static final DoorFootprintCache<List<BlockPos>> FOOTPRINT_CACHE = new DoorFootprintCache<>();

    public static List<BlockPos> getFootprint(BlockPos controllerPos, Direction facing) {
        // The footprint is built from an immutable copy of the position, so later changes to a
        // MutableBlockPos argument cannot move cached cells. List.copyOf makes the cached list
        // unmodifiable, so callers must not try to change it.
        return FOOTPRINT_CACHE.get(controllerPos, facing, 0,
                () -> List.copyOf(createFootprint(controllerPos.immutable(), facing)));
    }

    private static List<BlockPos> createFootprint(BlockPos controllerPos, Direction facing) {
        // The order is the bottom row first, then within each row lateral -1, 0, +1, so the
        // controller sits at index 1. Example, NORTH at (10, 64, 5): (11, 64, 5), (10, 64, 5), (9,
        // 64, 5), then the same x and z at y 65 and y 66.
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
            // Sideways is the counterclockwise turn of the facing. A vertical facing falls back to
            // EAST.
            case EAST, WEST, NORTH, SOUTH -> facing.getCounterClockWise();
            default -> Direction.EAST;
        };
    }

    /**
     * Negative lateralOffset moves the opposite way along the sideways axis, and negative yOffset
     * moves down.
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
     * Same cell check as canPlace, except the controller cell must also be replaceable or already
     * hold the door controller, so the check passes both before and after the controller is set.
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
                || level.getBlockState(controllerPos).is(ModBlocks.G3_DOOR_3X3.get());
    }

    public static boolean isAnyPartPowered(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            // All nine cells count, the controller included. One cell receiving a neighbour signal
            // is enough.
            if (level.hasNeighborSignal(pos)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isClosedState(BlockState state) {
        // ANIMATION 0 means closed. A state without the property is never closed.
        return state.hasProperty(G3Door3x3Block.ANIMATION)
                && state.getValue(G3Door3x3Block.ANIMATION) == 0;
    }

    private static boolean isOpenState(BlockState state) {
        // Only ANIMATION 2 means open. A state without the property is never open.
        return state.hasProperty(G3Door3x3Block.ANIMATION)
                && state.getValue(G3Door3x3Block.ANIMATION) == 2;
    }
}
