/*
 * Static helpers for a two-block LabDoor4 door. The lower block is the controller holding the
 * state, and the upper one is a LAB_DOOR4_PROXY tagged "lab_door4". Callers may pass any door
 * position, and findController maps it to the controller. The break, explode, use, redstone, open
 * and shape methods then act on that controller's state. forwardRedstone decides by itself when to
 * open or close, based on power at the footprint cells.
 */
package hu.zennerel.util;

import hu.zennerel.block.LabDoor4Block;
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

public final class LabDoor4Manager {
    private LabDoor4Manager() {
    }

    /**
     * Places one proxy at controllerPos.above(), tagged "lab_door4" and pointing back at
     * controllerPos.
     */
    public static void placeProxyBlocks(Level level, BlockPos controllerPos) {
        for (BlockPos pos : getFootprint(controllerPos)) {
            if (pos.equals(controllerPos)) {
                continue;
            }
            MultiblockProxyHelper.place(level, pos, controllerPos, "lab_door4");
        }
    }

    /**
     * Removes the controller first. The upper cell is cleared only if it still passes isProxy for
     * "lab_door4" and LAB_DOOR4_PROXY.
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
                    "lab_door4",
                    ModBlocks.LAB_DOOR4_PROXY.get()
            )) {
                level.removeBlock(pos, false);
            }
        }
    }

    /**
     * A part with no controller is removed without a drop. Otherwise a single LAB_DOOR4_ITEM drops
     * at the controller position for players not in creative mode.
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
                    new ItemStack(ModBlocks.LAB_DOOR4_ITEM.get())
            );
        }

        removeWholeDoor(level, controllerPos);
    }

    /**
     * Works like breaking, but no item is ever dropped.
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
     * Returns early when DoorControllerLinks blocks the controller. Otherwise it toggles: the
     * target is open unless ANIMATION is 2, so ANIMATION 0 or 1 is told to open.
     */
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
        if (state.getBlock() instanceof LabDoor4Block doorBlock) {
            doorBlock.triggerManual(
                    level,
                    controllerPos,
                    state,
                    !isOpenState(state)
            );
        }
    }

    public static void forwardRedstone(ServerLevel level, BlockPos clickedPos) {
        BlockPos controllerPos = findController(level, clickedPos);
        if (controllerPos == null) {
            return;
        }

        BlockState state = level.getBlockState(controllerPos);
        if (state.getBlock() instanceof LabDoor4Block doorBlock) {
            // Opens only from ANIMATION 0 while any footprint cell is powered. Closes only from
            // ANIMATION 2 when nothing is powered and the block reports isRedstoneControlledAt, so
            // an unpowered open door otherwise stays open. ANIMATION 1 triggers nothing either
            // way.
            boolean powered = isAnyPartPowered(level, controllerPos);
            if (powered && isClosedState(state)) {
                doorBlock.triggerRedstone(level, controllerPos, state, true);
            } else if (!powered
                    && isOpenState(state)
                    && doorBlock.isRedstoneControlledAt(level, controllerPos)) {
                doorBlock.triggerRedstone(level, controllerPos, state, false);
            }
        }
    }

    public static boolean isOpenAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        return controllerPos != null && isOpenState(level.getBlockState(controllerPos));
    }

    /**
     * Falls back to the north-south slab when there is no controller or no FACING. EAST and WEST
     * give the slab spanning z.
     */
    public static VoxelShape getDoorShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        if (controllerPos == null) {
            return northSouthShape();
        }

        BlockState controllerState = level.getBlockState(controllerPos);
        Direction facing = controllerState.hasProperty(LabDoor4Block.FACING)
                ? controllerState.getValue(LabDoor4Block.FACING)
                : Direction.NORTH;

        return switch (facing) {
            case EAST, WEST -> eastWestShape();
            default -> northSouthShape();
        };
    }

    /**
     * Checks, in order, the position itself, then the controller stored for "lab_door4", then the
     * block below. Returns null if none of them is LAB_DOOR4.
     */
    public static BlockPos findController(BlockGetter level, BlockPos anyDoorPos) {
        BlockPos candidate = anyDoorPos;
        if (MultiblockProxyHelper.isBlock(level, candidate, ModBlocks.LAB_DOOR4.get())) {
            return candidate;
        }

        BlockPos storedController = MultiblockProxyHelper.findStoredController(
                level,
                anyDoorPos,
                "lab_door4",
                ModBlocks.LAB_DOOR4.get()
        );
        if (storedController != null) {
            return storedController;
        }

        candidate = anyDoorPos.below();
        if (MultiblockProxyHelper.isBlock(level, candidate, ModBlocks.LAB_DOOR4.get())) {
            return candidate;
        }

        return null;
    }

        /**
         * Builds the selection box covering both cells (height 32), oriented by FACING and
         * defaulting to north-south.
         */
        public static VoxelShape getControllerSelectionShape(BlockState controllerState) {
        Direction facing = controllerState.hasProperty(LabDoor4Block.FACING)
                ? controllerState.getValue(LabDoor4Block.FACING)
                : Direction.NORTH;

        return switch (facing) {
            case EAST, WEST -> DoorShapeCache.blockBox(7.0D, 0.0D, 0.0D, 9.0D, 32.0D, 16.0D);
            default -> DoorShapeCache.blockBox(0.0D, 0.0D, 7.0D, 16.0D, 32.0D, 9.0D);
        };
    }

    /**
     * Static and shared across calls. The footprint ignores facing, hence the fixed NORTH and 0.
     */
    private static final DoorFootprintCache<List<BlockPos>> FOOTPRINT_CACHE =
    new DoorFootprintCache<>();

/**
 * Dupla magas ajtó térfoglalása az alsó pont alapján.
 */
public static List<BlockPos> getFootprint(BlockPos controllerPos) {
    // Stores an immutable copy of the position in an unmodifiable list. For example, (0,70,0)
    // gives [(0,70,0),(0,71,0)].
    return FOOTPRINT_CACHE.get(
            controllerPos,
            Direction.NORTH,
            0,
            () -> List.copyOf(createFootprint(controllerPos.immutable()))
    );
}

private static List<BlockPos> createFootprint(BlockPos controllerPos) {
    List<BlockPos> positions = new ArrayList<>(2);
    positions.add(controllerPos);
    positions.add(controllerPos.above());
    return positions;
}


    /**
     * Non-controller cells must be replaceable. The controller cell may be replaceable or may
     * already hold LAB_DOOR4.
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
                || level.getBlockState(controllerPos).is(ModBlocks.LAB_DOOR4.get());
    }

    /**
     * Any footprint cell with a neighbour signal makes the door count as powered.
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
     * ANIMATION 0 is the only state from which forwardRedstone opens the door. A missing property
     * counts as not closed.
     */
    private static boolean isClosedState(BlockState state) {
        return state.hasProperty(LabDoor4Block.ANIMATION)
                && state.getValue(LabDoor4Block.ANIMATION) == 0;
    }

    /**
     * ANIMATION 2 counts as open for use, for redstone closing and for isOpenAt.
     */
    private static boolean isOpenState(BlockState state) {
        return state.hasProperty(LabDoor4Block.ANIMATION)
                && state.getValue(LabDoor4Block.ANIMATION) == 2;
    }

    /**
     * Builds the 2-unit slab from 7 to 9 on z across the full x width, one cell high.
     */
    private static VoxelShape northSouthShape() {
        return DoorShapeCache.blockBox(0.0, 0.0, 7.0, 16.0, 16.0, 9.0);
    }

    /**
     * Builds the 2-unit slab from 7 to 9 on x across the full z width, one cell high.
     */
    private static VoxelShape eastWestShape() {
        return DoorShapeCache.blockBox(7.0, 0.0, 0.0, 9.0, 16.0, 16.0);
    }
}
