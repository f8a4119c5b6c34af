/*
 * Manages a 3x3 elevator door whose controller block sits at the bottom middle, with proxy blocks
 * filling the other eight cells. Operations first resolve the controller through findController
 * and read its FACING, using NORTH when absent. They then walk the cached footprint for that
 * facing. Use and redstone events on any cell are forwarded to the controller's ElevatorDoorBlock.
 * Shape and open queries read the controller's ANIMATION state.
 */
package hu.zennerel.util;

import hu.zennerel.block.ElevatorDoorBlock;
import hu.zennerel.blockentity.ElevatorDoorBlockEntity;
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

public final class ElevatorDoorManager {
    private ElevatorDoorManager() {
    }

    public static void placeProxyBlocks(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (!pos.equals(controllerPos)) {
                MultiblockProxyHelper.place(level, pos, controllerPos, "elevator_door");
            }
        }
    }

    public static void removeWholeDoor(Level level, BlockPos controllerPos) {
        BlockState controllerState = level.getBlockState(controllerPos);
        // Facing is read before the controller is removed, because afterwards its state can no
        // longer supply FACING and the footprint would default to NORTH.
        Direction facing = controllerState.hasProperty(ElevatorDoorBlock.FACING) ? controllerState.getValue(ElevatorDoorBlock.FACING) : Direction.NORTH;
        level.removeBlock(controllerPos, false);
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            // Only cells still holding an elevator_door proxy are cleared, so other blocks in
            // footprint cells are left alone.
            if (!pos.equals(controllerPos) && MultiblockProxyHelper.isProxy(level, pos, "elevator_door", ModBlocks.ELEVATOR_DOOR_PROXY.get())) {
                level.removeBlock(pos, false);
            }
        }
    }

    public static void breakWholeDoor(Level level, BlockPos anyDoorPos, Player player) {
        BlockPos controllerPos = findController(level, anyDoorPos);
        // With no controller found, only the hit cell is removed and nothing drops.
        if (controllerPos == null) {
            level.removeBlock(anyDoorPos, false);
            return;
        }
        // One door item drops at the controller whichever cell was broken, except for creative
        // players.
        if (!player.isCreative()) {
            Block.popResource(level, controllerPos, new ItemStack(ModBlocks.ELEVATOR_DOOR_ITEM.get()));
        }
        removeWholeDoor(level, controllerPos);
    }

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
        if (controllerPos == null) return;
        // When DoorControllerLinks reports that external input is blocked for this controller, the
        // click is ignored.
        if (DoorControllerLinks.shouldBlockExternalRedstone(level, controllerPos)) return;
        BlockState state = level.getBlockState(controllerPos);
        // Requests the opposite state: ANIMATION 2 asks to close, and any other value asks to
        // open.
        if (state.getBlock() instanceof ElevatorDoorBlock doorBlock)
            doorBlock.triggerManual(level, controllerPos, state, !isOpenState(state));
    }

    public static void forwardRedstone(ServerLevel level, BlockPos clickedPos) {
        BlockPos controllerPos = findController(level, clickedPos);
        if (controllerPos == null) return;
        BlockState state = level.getBlockState(controllerPos);
        if (state.getBlock() instanceof ElevatorDoorBlock doorBlock)
            doorBlock.handleRedstoneUpdate(level, controllerPos, state);
    }

    /** True if the door at the given position is currently passable. */
    public static boolean isOpenAt(BlockGetter level, BlockPos pos) {
        // Passability is judged from the controller's state, so every cell of one door gives the
        // same answer.
        BlockPos controllerPos = findController(level, pos);
        return controllerPos != null && isPassableState(level, controllerPos, level.getBlockState(controllerPos));
    }

    /* ---------------- shapes ---------------- */

    public static VoxelShape getDoorShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        // Positions with no controller get the north-south slab.
        if (controllerPos == null) return northSouthShape();

        BlockState controllerState = level.getBlockState(controllerPos);
        Direction facing = controllerState.hasProperty(ElevatorDoorBlock.FACING)
                ? controllerState.getValue(ElevatorDoorBlock.FACING)
                : Direction.NORTH;

        return switch (facing) {
            case EAST, WEST -> eastWestShape();
            default -> northSouthShape();
        };
    }

    public static BlockPos findController(BlockGetter level, BlockPos anyDoorPos) {
        // A stored controller position is tried first, and the scan below is the fallback.
        BlockPos storedController = MultiblockProxyHelper.findStoredController(level, anyDoorPos, "elevator_door", ModBlocks.ELEVATOR_DOOR.get());
        if (storedController != null) return storedController;
        // Tries every spot a controller can have relative to a cell: zero to two blocks below and
        // one block either side, e.g. a top corner cell is reached at dy -2 with offset -1 or 1.
        // The footprint test uses the loop's facing, and opposite facings give the same nine
        // cells, so a match only needs the right axis.
        for (int dy = 0; dy >= -2; dy--) {
            BlockPos base = anyDoorPos.offset(0, dy, 0);
            for (Direction facing : Direction.Plane.HORIZONTAL)
                for (int offset = -1; offset <= 1; offset++) {
                    BlockPos candidate = base.relative(facing.getClockWise(), offset);
                    BlockState candidateState = level.getBlockState(candidate);
                    if (candidateState != null && candidateState.is(ModBlocks.ELEVATOR_DOOR.get())
                            && footprintContains(candidate, facing, anyDoorPos)) return candidate;
                }
        }
        return null;
    }

    public static VoxelShape getControllerSelectionShape(BlockState controllerState) {
        Direction facing = controllerState.hasProperty(ElevatorDoorBlock.FACING)
                ? controllerState.getValue(ElevatorDoorBlock.FACING)
                : Direction.NORTH;
        // Spans the full 3x3 door around the controller column.
        return switch (facing) {
            // Pixel box relative to the controller: -16 to 32 covers one block on each side, 48 is
            // three blocks tall, and 7 to 9 is the 2-pixel centre plane.
            case EAST, WEST -> DoorShapeCache.blockBox(7, 0, -16, 9, 48, 32);
            default -> DoorShapeCache.blockBox(-16, 0, 7, 32, 48, 9);
        };
    }

    public static boolean hasValidPlacement(Level level, BlockPos controllerPos, Direction facing) {
        // Any footprint cell other than the controller must be replaceable.
        for (BlockPos pos : getFootprint(controllerPos, facing))
            if (!pos.equals(controllerPos) && !level.getBlockState(pos).canBeReplaced())
                return false;
        // The controller cell passes when it is replaceable or already holds an elevator door
        // block.
        return level.getBlockState(controllerPos).canBeReplaced() || level.getBlockState(controllerPos).is(ModBlocks.ELEVATOR_DOOR.get());
    }

    public static boolean isAnyPartPowered(Level level, BlockPos controllerPos) {
        BlockState controllerState = level.getBlockState(controllerPos);
        Direction facing = controllerState.hasProperty(ElevatorDoorBlock.FACING) ? controllerState.getValue(ElevatorDoorBlock.FACING) : Direction.NORTH;
        // A signal at any of the nine cells counts as powering the whole door.
        for (BlockPos pos : getFootprint(controllerPos, facing))
            if (level.hasNeighborSignal(pos)) return true;
        return false;
    }

    private static boolean isOpenState(BlockState state) {
        return state.hasProperty(ElevatorDoorBlock.ANIMATION) && state.getValue(ElevatorDoorBlock.ANIMATION) == 2;
    }

    /**
     * Passable when ANIMATION is 2, or when it is 1 and OPEN_PROXY is true. Any other value, or a
     * state without ANIMATION, is not passable.
     */
    private static boolean isPassableState(BlockGetter level, BlockPos controllerPos, BlockState state) {
        if (!state.hasProperty(ElevatorDoorBlock.ANIMATION)) return false;
        int animation = state.getValue(ElevatorDoorBlock.ANIMATION);
        if (animation == 1) {
            return state.getValue(ElevatorDoorBlock.OPEN_PROXY);
        }
        if (animation == 2) {
            return true;
        }
        if (animation == 1 && level instanceof Level world
                && world.getBlockEntity(controllerPos) instanceof ElevatorDoorBlockEntity animated) {
            return animated.isPassableNow();
        }
        return false;
    }

    private static boolean footprintContains(BlockPos controllerPos, Direction facing, BlockPos targetPos) {
        return getFootprint(controllerPos, facing).contains(targetPos);
    }

    /**
     * Shared by every footprint lookup in this class, keyed by controller position and facing.
     */
    private static final DoorFootprintCache<List<BlockPos>> FOOTPRINT_CACHE = new DoorFootprintCache<>();

    private static List<BlockPos> getFootprint(BlockPos controllerPos, Direction facing) {
        // immutable() keeps a mutable position out of the cached list, and List.copyOf makes the
        // cached list unmodifiable.
        return FOOTPRINT_CACHE.get(controllerPos, facing, 0, () -> List.copyOf(createFootprint(controllerPos.immutable(), facing)));
    }

    private static List<BlockPos> createFootprint(BlockPos controllerPos, Direction facing) {
        List<BlockPos> positions = new ArrayList<>(9);
        Direction lateral = facing.getClockWise();
        // Rows run bottom to top, each from offset -1 to 1 along the facing's clockwise side, so
        // the controller is the middle entry of the first row.
        for (int y = 0; y <= 2; y++)
            for (int offset = -1; offset <= 1; offset++)
                positions.add(controllerPos.relative(lateral, offset).above(y));
        return positions;
    }

    private static VoxelShape northSouthShape() {
        // A 2-pixel slab centred in the block, spanning its full width along X.
        return DoorShapeCache.blockBox(0, 0, 7, 16, 16, 9);
    }

    private static VoxelShape eastWestShape() {
        return DoorShapeCache.blockBox(7, 0, 0, 9, 16, 16);
    }
}
