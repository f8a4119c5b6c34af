/*
 * Static helpers that handle a two-block lab door as one unit. The lower block is the controller:
 * it holds the LabDoor3Block and its state. The block above is a LAB_DOOR3_PROXY tagged
 * "lab_door3" that records the controller position. Most entry points first map any door position
 * to that controller through findController, then act on the controller's state: they place or
 * remove proxies over getFootprint, drop the item, forward use and redstone to LabDoor3Block, and
 * answer open, passable and shape queries. Mirroring and pairing look one block to each side for
 * another LabDoor3Block with the same FACING.
 */
package hu.zennerel.util;

import hu.zennerel.block.LabDoor3Block;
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

public final class LabDoor3Manager {
    private LabDoor3Manager() {
    }

    /**
     * Places a proxy on every footprint position except the controller, each recording
     * controllerPos and the "lab_door3" tag. With the two-block footprint this puts exactly one
     * proxy at controllerPos.above().
     */
    public static void placeProxyBlocks(Level level, BlockPos controllerPos) {
        for (BlockPos pos : getFootprint(controllerPos)) {
            if (pos.equals(controllerPos)) {
                continue;
            }
            MultiblockProxyHelper.place(level, pos, controllerPos, "lab_door3");
        }
    }

    /**
     * Removes the controller first. It then clears only the other footprint cells that
     * MultiblockProxyHelper.isProxy accepts for "lab_door3" and LAB_DOOR3_PROXY, so a different
     * block standing in such a cell is left in place.
     */
    public static void removeWholeDoor(Level level, BlockPos controllerPos) {
        level.removeBlock(controllerPos, false);
        for (BlockPos pos : getFootprint(controllerPos)) {
            if (pos.equals(controllerPos)) {
                continue;
            }

            if (MultiblockProxyHelper.isProxy(
                    level,
                    pos,
                    "lab_door3",
                    ModBlocks.LAB_DOOR3_PROXY.get()
            )) {
                level.removeBlock(pos, false);
            }
        }
    }

    /**
     * Resolves the controller from whichever half was hit. If none is found, only the hit block is
     * cleared and nothing drops. Otherwise one item drops at the controller position unless the
     * player is in creative mode, so breaking either half yields a single item.
     */
    public static void breakWholeDoor(Level level, BlockPos anyDoorPos, Player player) {
        BlockPos controllerPos = findController(level, anyDoorPos);
        if (controllerPos == null) {
            level.removeBlock(anyDoorPos, false);
            return;
        }

        if (!player.isCreative()) {
            Block.popResource(
                    level,
                    controllerPos,
                    new ItemStack(ModBlocks.LAB_DOOR3_ITEM.get())
            );
        }

        removeWholeDoor(level, controllerPos);
    }

    /**
     * Uses the same controller resolution and orphan handling as breakWholeDoor, but never drops
     * the door item.
     */
    public static void explodeWholeDoor(Level level, BlockPos anyDoorPos) {
        BlockPos controllerPos = findController(level, anyDoorPos);
        if (controllerPos == null) {
            level.removeBlock(anyDoorPos, false);
            return;
        }

        removeWholeDoor(level, controllerPos);
    }

    public static void forwardUse(ServerLevel level, BlockPos clickedPos) {
        BlockPos controllerPos = findController(level, clickedPos);
        if (controllerPos == null) {
            return;
        }

        // Külső redstone tiltás (lab door) - manual trigger előtt ellenőrizzük
        if (DoorControllerLinks.shouldBlockExternalRedstone(level, controllerPos)) {
            return;
        }

        BlockState state = level.getBlockState(controllerPos);
        if (state.getBlock() instanceof LabDoor3Block doorBlock) {
            // The target is open (true) unless ANIMATION is currently 2. For example, a controller
            // at ANIMATION 0 or 1 is told to open, and one at 2 is told to close.
            doorBlock.triggerManual(
                    level,
                    controllerPos,
                    state,
                    !isOpenState(state)
            );
        }
    }

    /**
     * Hands the whole redstone reaction to LabDoor3Block.handleRedstoneUpdate on the controller. A
     * position without a controller is ignored.
     */
    public static void forwardRedstone(ServerLevel level, BlockPos clickedPos) {
        BlockPos controllerPos = findController(level, clickedPos);
        if (controllerPos == null) {
            return;
        }

        BlockState state = level.getBlockState(controllerPos);
        if (state.getBlock() instanceof LabDoor3Block doorBlock) {
            doorBlock.handleRedstoneUpdate(level, controllerPos, state);
        }
    }

    /**
     * Returns false when no controller is found, and also when the controller lacks the ANIMATION
     * property.
     */
    public static boolean isOpenAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        return controllerPos != null && isOpenState(level.getBlockState(controllerPos));
    }

    /**
     * The door is passable only when a controller exists and its state has a PASSABLE property set
     * to true. A missing property counts as not passable.
     */
    public static boolean isPassableAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        if (controllerPos == null) {
            return false;
        }

        BlockState state = level.getBlockState(controllerPos);
        return state.hasProperty(LabDoor3Block.PASSABLE)
                && state.getValue(LabDoor3Block.PASSABLE);
    }

    /**
     * Falls back to the north-south slab when there is no controller, and treats a missing FACING
     * as NORTH.
     */
    public static VoxelShape getDoorShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        if (controllerPos == null) {
            return northSouthShape();
        }

        BlockState controllerState = level.getBlockState(controllerPos);
        Direction facing = controllerState.hasProperty(LabDoor3Block.FACING)
                ? controllerState.getValue(LabDoor3Block.FACING)
                : Direction.NORTH;

        // Az alsó rész (controller) FACING irányától függően kell visszaadni a megfelelő shape-et
        return switch (facing) {
            case EAST, WEST -> eastWestShape();
            default -> northSouthShape();
        };
    }

    /**
     * Tries three lookups in order: the position itself holding LAB_DOOR3, then a controller
     * stored for "lab_door3" at that position, then the block directly below, which matches the
     * two-block footprint. Returns null when none matches, and every caller treats null as "not
     * part of a door".
     */
    public static BlockPos findController(BlockGetter level, BlockPos anyDoorPos) {
        BlockPos candidate = anyDoorPos;
        if (MultiblockProxyHelper.isBlock(level, candidate, ModBlocks.LAB_DOOR3.get())) {
            return candidate;
        }

        BlockPos storedController = MultiblockProxyHelper.findStoredController(
                level,
                anyDoorPos,
                "lab_door3",
                ModBlocks.LAB_DOOR3.get()
        );
        if (storedController != null) {
            return storedController;
        }

        candidate = anyDoorPos.below();
        if (MultiblockProxyHelper.isBlock(level, candidate, ModBlocks.LAB_DOOR3.get())) {
            return candidate;
        }

        return null;
    }

        /**
         * Gives the selection outline for the whole door from the controller state alone. Its
         * height argument is 32, against 16 in the single-cell shapes, so it spans both footprint
         * cells. A missing FACING gives the north-south orientation.
         */
        public static VoxelShape getControllerSelectionShape(BlockState controllerState) {
        Direction facing = controllerState.hasProperty(LabDoor3Block.FACING)
                ? controllerState.getValue(LabDoor3Block.FACING)
                : Direction.NORTH;

        return switch (facing) {
            case EAST, WEST -> DoorShapeCache.blockBox(7.0D, 0.0D, 0.0D, 9.0D, 32.0D, 16.0D);
            default -> DoorShapeCache.blockBox(0.0D, 0.0D, 7.0D, 16.0D, 32.0D, 9.0D);
        };
    }

    /**
     * Shared by every call to getFootprint. The footprint built here does not depend on
     * orientation, which is why getFootprint always passes NORTH and 0.
     */
    private static final DoorFootprintCache<List<BlockPos>> FOOTPRINT_CACHE =
    new DoorFootprintCache<>();

/**
 * Dupla magas ajtó térfoglalása az alsó pont alapján.
 */
public static List<BlockPos> getFootprint(BlockPos controllerPos) {
    // controllerPos.immutable() stops a mutable position from altering the stored list later, and
    // List.copyOf makes the list unmodifiable, so callers must not edit it. For example, a
    // controller at (5,64,5) gives [(5,64,5),(5,65,5)].
    return FOOTPRINT_CACHE.get(
            controllerPos,
            Direction.NORTH,
            0,
            () -> List.copyOf(createFootprint(controllerPos.immutable()))
    );
}

/**
 * Adds the controller first and the cell above second. The loops that skip controllerPos expect it
 * to be one of the entries.
 */
private static List<BlockPos> createFootprint(BlockPos controllerPos) {
    List<BlockPos> positions = new ArrayList<>(2);
    positions.add(controllerPos);
    positions.add(controllerPos.above());
    return positions;
}


    /**
     * Every non-controller cell must be replaceable. The controller cell may instead already hold
     * LAB_DOOR3, so the check also passes when the door block already stands at controllerPos.
     */
    public static boolean hasValidPlacement(Level level, BlockPos controllerPos) {
        for (BlockPos pos : getFootprint(controllerPos)) {
            if (pos.equals(controllerPos)) {
                continue;
            }

            if (!level.getBlockState(pos).canBeReplaced()) {
                return false;
            }
        }

        return level.getBlockState(controllerPos).canBeReplaced()
                || level.getBlockState(controllerPos).is(ModBlocks.LAB_DOOR3.get());
    }

    /**
     * Checks the left neighbour (counter-clockwise of facing) before the right one. The first
     * LabDoor3Block with the same FACING and a MIRRORED property decides, and the new door takes
     * the opposite value. For example, facing NORTH with a west neighbour at MIRRORED=false
     * returns true. With no matching neighbour the door is not mirrored.
     */
    public static boolean shouldMirrorOnPlacement(Level level, BlockPos controllerPos, Direction facing) {
        BlockPos leftPos = controllerPos.relative(facing.getCounterClockWise());
        BlockPos rightPos = controllerPos.relative(facing.getClockWise());

        Boolean leftMirror = getMirroredFlag(level, leftPos, facing);
        if (leftMirror != null) {
            return !leftMirror;
        }

        Boolean rightMirror = getMirroredFlag(level, rightPos, facing);
        if (rightMirror != null) {
            return !rightMirror;
        }

        return false;
    }

    /**
     * Returns true as soon as any footprint cell, controller included, receives a neighbour
     * signal.
     */
    public static boolean isAnyPartPowered(Level level, BlockPos controllerPos) {
        for (BlockPos pos : getFootprint(controllerPos)) {
            if (level.hasNeighborSignal(pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets a side-by-side pair share power: either door being powered counts for both.
     */
    public static boolean isDoorOrPairPowered(Level level, BlockPos controllerPos) {
        if (isAnyPartPowered(level, controllerPos)) {
            return true;
        }

        BlockPos pairedPos = findPairedController(level, controllerPos);
        return pairedPos != null && isAnyPartPowered(level, pairedPos);
    }

    /**
     * Returns null unless controllerPos holds a LabDoor3Block with FACING. Only neighbour
     * controllers at the same height with identical FACING qualify, and the left one wins over the
     * right.
     */
    public static BlockPos findPairedController(BlockGetter level, BlockPos controllerPos) {
        BlockState state = level.getBlockState(controllerPos);
        if (!(state.getBlock() instanceof LabDoor3Block)
                || !state.hasProperty(LabDoor3Block.FACING)) {
            return null;
        }

        Direction facing = state.getValue(LabDoor3Block.FACING);
        BlockPos leftPos = controllerPos.relative(facing.getCounterClockWise());
        BlockPos rightPos = controllerPos.relative(facing.getClockWise());
        BlockPos paired = findMatchingDoor(level, leftPos, facing);
        return paired != null ? paired : findMatchingDoor(level, rightPos, facing);
    }

    private static boolean isClosedState(BlockState state) {
        return state.hasProperty(LabDoor3Block.ANIMATION)
                && state.getValue(LabDoor3Block.ANIMATION) == 0;
    }

    /**
     * ANIMATION equal to 2 is what forwardUse and isOpenAt treat as open. A state without the
     * property is never open.
     */
    private static boolean isOpenState(BlockState state) {
        return state.hasProperty(LabDoor3Block.ANIMATION)
                && state.getValue(LabDoor3Block.ANIMATION) == 2;
    }

    private static BlockPos findMatchingDoor(BlockGetter level, BlockPos candidatePos, Direction facing) {
        BlockState candidateState = level.getBlockState(candidatePos);
        if (candidateState.getBlock() instanceof LabDoor3Block
                && candidateState.hasProperty(LabDoor3Block.FACING)
                && candidateState.getValue(LabDoor3Block.FACING) == facing) {
            return candidatePos;
        }

        return null;
    }

    /**
     * Returns a boxed Boolean so that null can mean "no matching neighbour", which is distinct
     * from a neighbour whose MIRRORED is false.
     */
    private static Boolean getMirroredFlag(BlockGetter level, BlockPos candidatePos, Direction facing) {
        BlockState candidateState = level.getBlockState(candidatePos);
        if (candidateState.getBlock() instanceof LabDoor3Block
                && candidateState.hasProperty(LabDoor3Block.FACING)
                && candidateState.hasProperty(LabDoor3Block.MIRRORED)
                && candidateState.getValue(LabDoor3Block.FACING) == facing) {
            return candidateState.getValue(LabDoor3Block.MIRRORED);
        }

        return null;
    }

    private static boolean isOpeningState(BlockState state) {
        return state.hasProperty(LabDoor3Block.ANIMATION)
                && state.getValue(LabDoor3Block.ANIMATION) == 1;
    }

    /**
     * Builds a slab 2 units thick (7 to 9 on z) spanning the full x width, with height 16.
     */
    private static VoxelShape northSouthShape() {
        return DoorShapeCache.blockBox(0.0, 0.0, 7.0, 16.0, 16.0, 9.0);
    }

    /**
     * Builds the same slab turned a quarter: 7 to 9 on x, spanning the full z width.
     */
    private static VoxelShape eastWestShape() {
        return DoorShapeCache.blockBox(7.0, 0.0, 0.0, 9.0, 16.0, 16.0);
    }
}
