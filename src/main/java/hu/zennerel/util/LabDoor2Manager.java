/*
 * Static helpers for a two-cell door: a controller block with one proxy cell directly above it.
 * Public methods resolve any queried cell to its controller with findController and then act on
 * the footprint from getFootprint. They place and remove proxies, check room, test redstone on
 * each cell, drop the item, and forward use and redstone events to the controller's LabDoor2Block.
 * A same-facing door on either side counts as a pair, for shared power and for choosing the
 * opposite MIRRORED value at placement. Shapes are picked from the controller's FACING.
 */
package hu.zennerel.util;

import hu.zennerel.block.LabDoor2Block;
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
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Multiblock mechanics for lab door 2.
 */
public final class LabDoor2Manager {
    private LabDoor2Manager() {
    }

    /**
     * Every footprint cell except the controller goes to MultiblockProxyHelper.place with the
     * controller position and the "lab_door2" key, so findController can map it back. For a
     * controller at (3, 70, -2) only (3, 71, -2) is passed.
     */
    public static void placeProxyBlocks(Level level, BlockPos controllerPos) {
        for (BlockPos occupiedPos : getFootprint(controllerPos)) {
            if (occupiedPos.equals(controllerPos)) {
                continue;
            }
            MultiblockProxyHelper.place(level, occupiedPos, controllerPos, "lab_door2");
        }
    }

    private static final DoorFootprintCache<List<BlockPos>> FOOTPRINT_CACHE = new DoorFootprintCache<>();

    // Footprint is cached per controller position as an immutable list.
    public static List<BlockPos> getFootprint(BlockPos controllerPos) {
        // The fixed NORTH and 0 arguments mean orientation never changes the layout: controller
        // plus the block above. immutable() keeps a mutable BlockPos argument from altering the
        // stored cells.
        return FOOTPRINT_CACHE.get(controllerPos, Direction.NORTH, 0,
                () -> List.copyOf(createFootprint(controllerPos.immutable())));
    }

    /**
     * The controller is listed first and the upper cell second; callers skip the controller by
     * equality rather than by index.
     */
    private static List<BlockPos> createFootprint(BlockPos controllerPos) {
        List<BlockPos> positions = new ArrayList<>(2);
        positions.add(controllerPos);
        positions.add(controllerPos.above());
        return positions;
    }

    /**
     * A non-controller cell fails when it is not replaceable. The controller cell may already hold
     * a lab door 2.
     */
    public static boolean hasValidPlacement(Level level, BlockPos controllerPos) {
        for (BlockPos occupiedPos : getFootprint(controllerPos)) {
            if (occupiedPos.equals(controllerPos)) {
                continue;
            }
            if (!level.getBlockState(occupiedPos).canBeReplaced()) {
                return false;
            }
        }

        // Checked only once the upper cell passed; an existing lab door 2 at the controller
        // position is accepted as well as a replaceable block.
        return level.getBlockState(controllerPos).canBeReplaced()
            || level.getBlockState(controllerPos).is(ModBlocks.LAB_DOOR2.get());
    }

    /**
     * The counter-clockwise side is consulted before the clockwise side, and the first lab door 2
     * with the same FACING decides: the result is its MIRRORED value inverted. Example: facing
     * SOUTH, a matching neighbour to the east with MIRRORED true gives false; no matching
     * neighbour gives false.
     */
    public static boolean shouldMirrorOnPlacement(Level level, BlockPos controllerPos, Direction facing) {
        BlockPos leftNeighbor = controllerPos.relative(facing.getCounterClockWise());
        BlockPos rightNeighbor = controllerPos.relative(facing.getClockWise());

        Boolean leftMirror = getMirroredFlag(level, leftNeighbor, facing);
        if (leftMirror != null) {
            return !leftMirror;
        }

        Boolean rightMirror = getMirroredFlag(level, rightNeighbor, facing);
        if (rightMirror != null) {
            return !rightMirror;
        }

        return false;
    }

    /**
     * Any single footprint cell with hasNeighborSignal is enough, so power at the top cell alone
     * counts.
     */
    public static boolean isAnyPartPowered(Level level, BlockPos controllerPos) {
        for (BlockPos occupiedPos : getFootprint(controllerPos)) {
            if (level.hasNeighborSignal(occupiedPos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The pair adds one step only: power at the paired door counts, but that door's other
     * neighbour does not.
     */
    public static boolean isDoorOrPairPowered(Level level, BlockPos controllerPos) {
        if (isAnyPartPowered(level, controllerPos)) {
            return true;
        }

        BlockPos pairedController = findPairedController(level, controllerPos);
        return pairedController != null && isAnyPartPowered(level, pairedController);
    }

    /**
     * Null unless the position holds a lab door 2 with FACING. The counter-clockwise neighbour is
     * preferred over the clockwise one, and only a LabDoor2Block with equal FACING matches.
     */
    public static BlockPos findPairedController(BlockGetter level, BlockPos controllerPos) {
        BlockState controllerState = level.getBlockState(controllerPos);
        if (!(controllerState.getBlock() instanceof LabDoor2Block) || !controllerState.hasProperty(LabDoor2Block.FACING)) {
            return null;
        }

        Direction facing = controllerState.getValue(LabDoor2Block.FACING);
        BlockPos leftNeighbor = controllerPos.relative(facing.getCounterClockWise());
        BlockPos rightNeighbor = controllerPos.relative(facing.getClockWise());

        BlockPos neighborController = findMatchingDoor(level, leftNeighbor, facing);
        return neighborController != null ? neighborController : findMatchingDoor(level, rightNeighbor, facing);
    }

    /**
     * After the controller, the upper cell is removed only while it is still a lab door 2 proxy
     * for "lab_door2", leaving any other block there untouched. The footprint is computed from
     * position, so it survives the controller's removal.
     */
    public static void removeWholeDoor(Level level, BlockPos controllerPos) {
        level.removeBlock(controllerPos, false);

        for (BlockPos occupiedPos : getFootprint(controllerPos)) {
            if (occupiedPos.equals(controllerPos)) {
                continue;
            }
            if (MultiblockProxyHelper.isProxy(level, occupiedPos, "lab_door2", ModBlocks.LAB_DOOR2_PROXY.get())) {
                level.removeBlock(occupiedPos, false);
            }
        }
    }

    /**
     * If no controller resolves, only the given cell is removed, with no drop. Otherwise one item
     * pops at the controller for non-creative players, whichever cell was hit.
     */
    public static void breakWholeDoor(Level level, BlockPos anyDoorPos, Player player) {
        BlockPos controllerPos = findController(level, anyDoorPos);
        if (controllerPos == null) {
            level.removeBlock(anyDoorPos, false);
            return;
        }

        if (!player.isCreative()) {
            Block.popResource(level, controllerPos, new ItemStack(ModBlocks.LAB_DOOR2_ITEM.get()));
        }
        removeWholeDoor(level, controllerPos);
    }

    /**
     * Resolves the same way as breakWholeDoor but never drops an item.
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
     * Stops when no controller resolves or DoorControllerLinks.shouldBlockExternalRedstone returns
     * true. Otherwise it calls triggerManual with false if the controller's ANIMATION is 2 and
     * true for every other state.
     */
    public static void forwardUse(ServerLevel level, BlockPos clickedPos) {
        BlockPos controllerPos = findController(level, clickedPos);
        if (controllerPos == null) {
            return;
        }
        if (DoorControllerLinks.shouldBlockExternalRedstone(level, controllerPos)) {
            return;
        }
        BlockState controllerState = level.getBlockState(controllerPos);
        if (controllerState.getBlock() instanceof LabDoor2Block controllerBlock) {
            controllerBlock.triggerManual(level, controllerPos, controllerState, !isOpenState(controllerState));
        }
    }

    /**
     * There is no DoorControllerLinks check here, unlike forwardUse; handleRedstoneUpdate on the
     * controller makes the decision.
     */
    public static void forwardRedstone(ServerLevel level, BlockPos clickedPos) {
        BlockPos controllerPos = findController(level, clickedPos);
        if (controllerPos == null) {
            return;
        }
        BlockState controllerState = level.getBlockState(controllerPos);
        if (controllerState.getBlock() instanceof LabDoor2Block controllerBlock) {
            controllerBlock.handleRedstoneUpdate(level, controllerPos, controllerState);
        }
    }

    public static boolean isOpenAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        return controllerPos != null && isOpenState(level.getBlockState(controllerPos));
    }

    /**
     * Returns a one-block-tall panel spanning 7 to 9 pixels across the door. EAST and WEST get the
     * X-thin box. Other facings, a missing FACING and an unresolved controller get the Z-thin box.
     */
    public static VoxelShape getDoorShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        if (controllerPos == null) {
            return northSouthShape();
        }

        BlockState controllerState = level.getBlockState(controllerPos);
        Direction facing = controllerState.hasProperty(LabDoor2Block.FACING)
            ? controllerState.getValue(LabDoor2Block.FACING)
            : Direction.NORTH;

        return switch (facing) {
            case EAST, WEST -> eastWestShape();
            default -> northSouthShape();
        };
    }

    /**
     * Tries three places in order: the cell itself as the controller, then MultiblockProxyHelper's
     * stored controller for the cell, then the block below. Example: a query at (3, 71, -2)
     * without a stored link finds a controller at (3, 70, -2). Null when none match.
     */
    public static BlockPos findController(BlockGetter level, BlockPos anyDoorPos) {
        BlockPos candidate = anyDoorPos;
        if (MultiblockProxyHelper.isBlock(level, candidate, ModBlocks.LAB_DOOR2.get())) {
            return candidate;
        }
        BlockPos storedController = MultiblockProxyHelper.findStoredController(level, anyDoorPos, "lab_door2", ModBlocks.LAB_DOOR2.get());
        if (storedController != null) {
            return storedController;
        }

        candidate = anyDoorPos.below();
        if (MultiblockProxyHelper.isBlock(level, candidate, ModBlocks.LAB_DOOR2.get())) {
            return candidate;
        }

        return null;
    }


    /**
     * Uses the same axis choice as getDoorShapeAt at 32 pixels tall, so one outline from the
     * controller spans both cells.
     */
    public static VoxelShape getControllerSelectionShape(BlockState controllerState) {
        Direction facing = controllerState.hasProperty(LabDoor2Block.FACING)
                ? controllerState.getValue(LabDoor2Block.FACING)
                : Direction.NORTH;

        return switch (facing) {
            case EAST, WEST -> DoorShapeCache.blockBox(7.0, 0.0, 0.0, 9.0, 32.0, 16.0);
            default -> DoorShapeCache.blockBox(0.0, 0.0, 7.0, 16.0, 32.0, 9.0);
        };
    }

    private static boolean isClosedState(BlockState state) {
        return state.hasProperty(LabDoor2Block.ANIMATION)
            && state.getValue(LabDoor2Block.ANIMATION) == 0;
    }

    /**
     * A state lacking ANIMATION is never reported as open.
     */
    private static boolean isOpenState(BlockState state) {
        return state.hasProperty(LabDoor2Block.ANIMATION)
            && state.getValue(LabDoor2Block.ANIMATION) == 2;
    }

    private static BlockPos findMatchingDoor(BlockGetter level, BlockPos candidatePos, Direction facing) {
        BlockState candidateState = level.getBlockState(candidatePos);
        if (candidateState.getBlock() instanceof LabDoor2Block
                && candidateState.hasProperty(LabDoor2Block.FACING)
                && candidateState.getValue(LabDoor2Block.FACING) == facing) {
            return candidatePos;
        }
        return null;
    }

    /**
     * Null instead of false marks "no matching neighbour", letting shouldMirrorOnPlacement move on
     * to the other side.
     */
    private static Boolean getMirroredFlag(BlockGetter level, BlockPos candidatePos, Direction facing) {
        BlockState candidateState = level.getBlockState(candidatePos);
        if (candidateState.getBlock() instanceof LabDoor2Block
                && candidateState.hasProperty(LabDoor2Block.FACING)
                && candidateState.hasProperty(LabDoor2Block.MIRRORED)
                && candidateState.getValue(LabDoor2Block.FACING) == facing) {
            return candidateState.getValue(LabDoor2Block.MIRRORED);
        }
        return null;
    }

    private static VoxelShape northSouthShape() {
        return DoorShapeCache.blockBox(0.0, 0.0, 7.0, 16.0, 16.0, 9.0);
    }

    private static VoxelShape eastWestShape() {
        return DoorShapeCache.blockBox(7.0, 0.0, 0.0, 9.0, 16.0, 16.0);
    }
}
