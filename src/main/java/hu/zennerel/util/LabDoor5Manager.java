/*
 * Handles a lab door two blocks tall. The lower block is the controller, and the block above is a
 * proxy that points back to it. Each public entry point gets some door position and first resolves
 * the controller through findController. It then acts on the controller's state: it places or
 * removes the proxy, breaks the door with a drop, forwards clicks and redstone, or reports whether
 * the door is open and what shape it has. The footprint list drives placement, removal, the
 * placement check and the power check, so changing its contents changes all four.
 */
package hu.zennerel.util;

import hu.zennerel.block.LabDoor5Block;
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

public final class LabDoor5Manager {

    private LabDoor5Manager() {
    }

    /**
     * Places a proxy at each footprint position other than the controller, which with the current
     * footprint is only the block above. Each proxy is tagged "lab_door5", which lets
     * findController and removeWholeDoor recognise it later.
     */
    public static void placeProxyBlocks(Level level, BlockPos controllerPos) {
        for (BlockPos pos : getFootprint(controllerPos)) {
            if (!pos.equals(controllerPos)) {
                MultiblockProxyHelper.place(level, pos, controllerPos, "lab_door5");
            }
        }
    }

    public static void removeWholeDoor(Level level, BlockPos controllerPos) {
        // The controller is removed first, with no drop. After that, only footprint blocks that
        // are "lab_door5" proxies or the LAB_DOOR5_PROXY block are removed, so a foreign block
        // sitting above is left in place.
        level.removeBlock(controllerPos, false);
        for (BlockPos pos : getFootprint(controllerPos)) {
            if (!pos.equals(controllerPos) && MultiblockProxyHelper.isProxy(level, pos, "lab_door5", ModBlocks.LAB_DOOR5_PROXY.get())) {
                level.removeBlock(pos, false);
            }
        }
    }

    /**
     * Resolves the controller from whichever half was hit. If no controller is found, only the hit
     * block is removed and nothing drops. Otherwise one door item drops at the controller unless
     * the player is in creative mode, and then both halves are removed.
     */
    public static void breakWholeDoor(Level level, BlockPos anyDoorPos, Player player) {
        BlockPos controllerPos = findController(level, anyDoorPos);
        if (controllerPos == null) {
            level.removeBlock(anyDoorPos, false);
            return;
        }
        if (!player.isCreative()) {
            Block.popResource(level, controllerPos, new ItemStack(ModBlocks.LAB_DOOR5_ITEM.get()));
        }
        removeWholeDoor(level, controllerPos);
    }

    /**
     * Uses the same lookup as breakWholeDoor but never drops an item.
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
        // When DoorControllerLinks.shouldBlockExternalRedstone is true for this controller, the
        // click is ignored entirely.
        if (DoorControllerLinks.shouldBlockExternalRedstone(level, controllerPos)) {
            return;
        }
        BlockState state = level.getBlockState(controllerPos);
        if (state.getBlock() instanceof LabDoor5Block doorBlock) {
            // Only a fully open door (ANIMATION 2) is asked to close. Any other value asks it to
            // open, including a value that is neither 0 nor 2 and a state with no ANIMATION at
            // all.
            doorBlock.triggerManual(level, controllerPos, state, !isOpenState(state));
        }
    }

    /**
     * Acts only on a door that is fully closed or fully open. Power while closed (ANIMATION 0)
     * opens it. No power while open (2) closes it, but only if isRedstoneControlledAt is true for
     * the controller. Every other case, such as power while already open or any value besides 0
     * and 2, changes nothing.
     */
    public static void forwardRedstone(ServerLevel level, BlockPos clickedPos) {
        BlockPos controllerPos = findController(level, clickedPos);
        if (controllerPos == null) {
            return;
        }
        BlockState state = level.getBlockState(controllerPos);
        if (state.getBlock() instanceof LabDoor5Block doorBlock) {
            boolean powered = isAnyPartPowered(level, controllerPos);
            if (powered && isClosedState(state)) {
                doorBlock.triggerRedstone(level, controllerPos, state, true);
            } else if (!powered && isOpenState(state) && doorBlock.isRedstoneControlledAt(level, controllerPos)) {
                doorBlock.triggerRedstone(level, controllerPos, state, false);
            }
        }
    }

    public static boolean isOpenAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        // False when no controller is found, so a stray half counts as closed.
        return controllerPos != null && isOpenState(level.getBlockState(controllerPos));
    }

    public static VoxelShape getDoorShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        // An orphaned half still gets the north-south slab, so it keeps a shape.
        if (controllerPos == null) {
            return northSouthShape();
        }
        BlockState controllerState = level.getBlockState(controllerPos);
        // A state without FACING is treated as NORTH. North and south use the slab spanning X, and
        // east and west use the slab spanning Z.
        Direction facing = controllerState.hasProperty(LabDoor5Block.FACING) ? controllerState.getValue(LabDoor5Block.FACING) : Direction.NORTH;
        return switch (facing) {
            case EAST, WEST -> eastWestShape();
            default -> northSouthShape();
        };
    }

    /**
     * Tries three lookups in order. First, the position itself may be the controller. Second, the
     * position may hold a "lab_door5" proxy whose stored controller still holds the door. Third,
     * the block directly below may be the door, which covers an upper half with no matching proxy
     * data. Returns null when all three fail, and callers treat that as no door.
     */
    public static BlockPos findController(BlockGetter level, BlockPos anyDoorPos) {
        BlockPos candidate = anyDoorPos;
        if (MultiblockProxyHelper.isBlock(level, candidate, ModBlocks.LAB_DOOR5.get())) {
            return candidate;
        }
        BlockPos storedController = MultiblockProxyHelper.findStoredController(level, anyDoorPos, "lab_door5", ModBlocks.LAB_DOOR5.get());
        if (storedController != null) {
            return storedController;
        }
        candidate = anyDoorPos.below();
        if (MultiblockProxyHelper.isBlock(level, candidate, ModBlocks.LAB_DOOR5.get())) {
            return candidate;
        }
        return null;
    }

    /**
     * Outline for the controller that covers both halves: 32 pixels high, which is two blocks, and
     * 2 pixels thick, from 7 to 9 across the 16-pixel block.
     */
    public static VoxelShape getControllerSelectionShape(BlockState controllerState) {
        Direction facing = controllerState.hasProperty(LabDoor5Block.FACING) ? controllerState.getValue(LabDoor5Block.FACING) : Direction.NORTH;
        return switch (facing) {
            case EAST, WEST -> DoorShapeCache.blockBox(7.0D, 0.0D, 0.0D, 9.0D, 32.0D, 16.0D);
            default -> DoorShapeCache.blockBox(0.0D, 0.0D, 7.0D, 16.0D, 32.0D, 9.0D);
        };
    }


    /**
     * Only the controller position varies in the key. Facing is passed as NORTH and the extra
     * argument as 0, because this footprint does not turn with the door.
     */
    private static final DoorFootprintCache<List<BlockPos>> FOOTPRINT_CACHE = new DoorFootprintCache<>();

    public static List<BlockPos> getFootprint(BlockPos controllerPos) {
        // immutable() stops a mutable position from changing the list afterwards. List.copyOf
        // makes the returned list unmodifiable, so callers cannot add to it.
        return FOOTPRINT_CACHE.get(controllerPos, Direction.NORTH, 0, () -> List.copyOf(createFootprint(controllerPos.immutable())));
    }

    /**
     * Controller first, then the block above it. For example, a controller at (5, 64, 5) gives
     * [(5, 64, 5), (5, 65, 5)].
     */
    private static List<BlockPos> createFootprint(BlockPos controllerPos) {
        List<BlockPos> positions = new ArrayList<>(2);
        positions.add(controllerPos);
        positions.add(controllerPos.above());
        return positions;
    }

    /**
     * The upper block is rejected when it can't be replaced. The controller spot may already hold
     * this door.
     */
    public static boolean hasValidPlacement(Level level, BlockPos controllerPos) {
        for (BlockPos pos : getFootprint(controllerPos)) {
            if (!pos.equals(controllerPos)) {
                if (!level.getBlockState(pos).canBeReplaced()) {
                    return false;
                }
            }
        }
        return level.getBlockState(controllerPos).canBeReplaced()
                || level.getBlockState(controllerPos).is(ModBlocks.LAB_DOOR5.get());
    }

    /**
     * True if either half receives any neighbor signal, so a lever beside the upper block also
     * counts.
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
     * A state lacking ANIMATION counts as neither closed nor open, so forwardRedstone leaves it
     * alone.
     */
    private static boolean isClosedState(BlockState state) {
        return state.hasProperty(LabDoor5Block.ANIMATION)
                && state.getValue(LabDoor5Block.ANIMATION) == 0;
    }

    private static boolean isOpenState(BlockState state) {
        return state.hasProperty(LabDoor5Block.ANIMATION)
                && state.getValue(LabDoor5Block.ANIMATION) == 2;
    }

    /**
     * A slab 2 pixels thick and one block high, centred in the block: from 7 to 9 on Z here, and
     * from 7 to 9 on X in eastWestShape.
     */
    private static VoxelShape northSouthShape() {
        return DoorShapeCache.blockBox(0.0D, 0.0D, 7.0D, 16.0D, 16.0D, 9.0D);
    }

    private static VoxelShape eastWestShape() {
        return DoorShapeCache.blockBox(7.0D, 0.0D, 0.0D, 9.0D, 16.0D, 16.0D);
    }
}
