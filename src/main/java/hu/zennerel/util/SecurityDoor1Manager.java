/*
 * Manages a five-wide, three-high door built from one controller block and proxy blocks filling
 * the other fourteen cells. The footprint runs from the controller toward the clockwise side of
 * its facing and upward, and it is cached. Placement checks and proxy placement walk the
 * footprint, while removal also walks extra offsets read for server levels. Any cell can reach the
 * controller through findController, which the break, explode, use, redstone and shape helpers
 * call before acting on the controller's facing and open state.
 */
package hu.zennerel.util;

import hu.zennerel.block.SecurityDoor1Block;
import hu.zennerel.blockentity.MultiblockProxyBlockEntity;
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

public final class SecurityDoor1Manager {
    private static final int WIDTH = 5;
    private static final int HEIGHT = 3;
    /**
     * Lateral offsets run from -4 to 0 along the span direction, and a negative step moves against
     * it, so with facing north (span west) the door extends four cells east.
     */
    private static final int LEFT_OFFSET = -(WIDTH - 1);
    private static final int RIGHT_OFFSET = 0;
    private static final int TOP_OFFSET = HEIGHT - 1;
    private static final int BOTTOM_OFFSET = 0;

    /**
     * Door thickness in pixels, where a cell is 16 pixels wide.
     */
    private static final double THICKNESS = 6.0D;

    private SecurityDoor1Manager() {
    }

    /**
     * A non-controller cell passes if it is replaceable. The controller cell may already be the
     * door block itself.
     */
    public static boolean hasValidPlacement(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            // The controller cell is checked separately below, since it may already hold the door
            // block.
            if (pos.equals(controllerPos)) continue;
            if (!level.getBlockState(pos).canBeReplaced()) {
                return false;
            }
        }
        return level.getBlockState(controllerPos).canBeReplaced()
                || level.getBlockState(controllerPos).is(ModBlocks.SECURITY_DOOR1.get());
    }

    public static void placeProxyBlocks(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (pos.equals(controllerPos)) continue;
            // Each non-controller cell gets a proxy linked back to the controller and tagged
            // "security_door1".
            MultiblockProxyHelper.place(level, pos, controllerPos, "security_door1");
        }

    }

    public static void removeWholeDoor(Level level, BlockPos controllerPos, Direction facing) {
        // The controller goes first; after that, only positions that still hold a proxy of this
        // door type are cleared, so other blocks at the extra offsets stay.
        level.removeBlock(controllerPos, false);
        for (BlockPos pos : getAllProxyPositions(level, controllerPos, facing)) {
            if (pos.equals(controllerPos)) continue;
            if (!isSecurityDoor1Proxy(level, pos)) continue;
            level.removeBlock(pos, false);
        }
    }

    public static void breakWholeDoor(Level level, BlockPos anyDoorPos, Player player) {
        BlockPos controllerPos = findController(level, anyDoorPos);
        // With no controller found, only the given block is removed.
        if (controllerPos == null) {
            level.removeBlock(anyDoorPos, false);
            return;
        }
        BlockState controllerState = level.getBlockState(controllerPos);
        Direction facing = getFacing(controllerState);
        // One door item drops at the controller for non-creative players; removeWholeDoor itself
        // drops nothing.
        if (!player.isCreative()) {
            Block.popResource(level, controllerPos, new ItemStack(ModBlocks.SECURITY_DOOR1_ITEM.get()));
        }
        removeWholeDoor(level, controllerPos, facing);
    }

    public static void explodeWholeDoor(Level level, BlockPos anyDoorPos) {
        // Same steps as breakWholeDoor but without any item drop.
        BlockPos controllerPos = findController(level, anyDoorPos);
        if (controllerPos == null) {
            level.removeBlock(anyDoorPos, false);
            return;
        }
        BlockState controllerState = level.getBlockState(controllerPos);
        Direction facing = getFacing(controllerState);
        removeWholeDoor(level, controllerPos, facing);
    }

    public static void forwardUse(ServerLevel level, BlockPos clickedPos) {
        BlockPos controllerPos = findController(level, clickedPos);
        if (controllerPos == null) return;
        BlockState state = level.getBlockState(controllerPos);
        if (state.getBlock() instanceof SecurityDoor1Block block) {
            // Toggles the door: it is asked to open when it is not fully open and to close when it
            // is.
            block.triggerManual(level, controllerPos, state, !isOpenState(state));
        }
    }

    public static void forwardRedstone(ServerLevel level, BlockPos clickedPos) {
        BlockPos controllerPos = findController(level, clickedPos);
        if (controllerPos == null) return;
        BlockState state = level.getBlockState(controllerPos);
        if (state.getBlock() instanceof SecurityDoor1Block block) {
            block.handleRedstoneUpdate(level, controllerPos, state);
        }
    }

    public static boolean isOpenAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        // False when no controller is found.
        return controllerPos != null && isOpenState(level.getBlockState(controllerPos));
    }

    public static VoxelShape getDoorShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        // Without a controller, the shape falls back to the north orientation.
        Direction facing = controllerPos == null ? Direction.NORTH : getFacing(level.getBlockState(controllerPos));
        // The inset is (16 - 6) / 2 = 5, giving a slab from 5 to 11 centered in the cell; it is
        // thin along X for east and west facings and along Z for the others.
        double inset = (16.0D - THICKNESS) / 2.0D;
        double max = 16.0D - inset;
        return switch (facing) {
            case EAST, WEST -> DoorShapeCache.blockBox(inset, 0.0, 0.0, max, 16.0, 16.0);
            default -> DoorShapeCache.blockBox(0.0, 0.0, inset, 16.0, 16.0, max);
        };
    }

    public static BlockPos findController(BlockGetter level, BlockPos anyDoorPos) {
        // Three steps in order: the position is the controller itself, a proxy's stored
        // controller, or the result of a scan.
        if (MultiblockProxyHelper.isBlock(level, anyDoorPos, ModBlocks.SECURITY_DOOR1.get())) return anyDoorPos;

        BlockPos storedController = MultiblockProxyHelper.findStoredController(level, anyDoorPos, "security_door1", ModBlocks.SECURITY_DOOR1.get());
        if (storedController != null) return storedController;

        // The scan undoes every footprint offset for each horizontal facing, 3 x 5 x 4 = 60
        // candidates, and accepts a candidate only if it is the door block and its own footprint
        // contains the position.
        for (int yOffset = BOTTOM_OFFSET; yOffset <= TOP_OFFSET; yOffset++) {
            for (int lateral = LEFT_OFFSET; lateral <= RIGHT_OFFSET; lateral++) {
                for (Direction facing : Direction.Plane.HORIZONTAL) {
                    BlockPos candidate = shift(anyDoorPos, facing, -lateral, -yOffset);
                    BlockState candidateState = level.getBlockState(candidate);
                    if (candidateState == null || !candidateState.is(ModBlocks.SECURITY_DOOR1.get())) continue;
                    if (!candidateState.hasProperty(HorizontalDirectionalBlock.FACING)) continue;

                    Direction directionAtCandidate = candidateState.getValue(HorizontalDirectionalBlock.FACING);
                    if (getFootprint(candidate, directionAtCandidate).contains(anyDoorPos)) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    public static ItemStack getCloneStack() {
        return new ItemStack(ModBlocks.SECURITY_DOOR1_ITEM.get());
    }

    public static VoxelShape getControllerSelectionShape(BlockState controllerState) {
        Direction facing = getFacing(controllerState);
        // Outline of the whole door in pixels from the controller cell: 48 high for three blocks,
        // 80 long for five, and 5 to 11 thick. It extends positive along X or Z for north and east
        // and negative (-64 to 16) for south and west, matching the footprint side.
        return switch (facing) {
            case EAST -> DoorShapeCache.blockBox(5.0, 0.0, 0.0, 11.0, 48.0, 80.0);
            case WEST -> DoorShapeCache.blockBox(5.0, 0.0, -64.0, 11.0, 48.0, 16.0);
            case SOUTH -> DoorShapeCache.blockBox(-64.0, 0.0, 5.0, 16.0, 48.0, 11.0);
            default -> DoorShapeCache.blockBox(0.0, 0.0, 5.0, 80.0, 48.0, 11.0);
        };
    }

    private static List<BlockPos> getAllProxyPositions(Level level, BlockPos controllerPos, Direction facing) {
        // Starts from the footprint; added offsets are read only for server levels and may repeat
        // footprint cells.
        List<BlockPos> positions = new ArrayList<>(getFootprint(controllerPos, facing));
        if (level instanceof ServerLevel serverLevel) {
            for (BlockPos offset : ProxyDebugDefaults.get(serverLevel)
                    .getAddedProxyOffsets("security_door1", facing.getName())) {
                positions.add(controllerPos.offset(offset));
            }
        }
        return positions;
    }

    public static List<BlockPos> getFootprint(BlockPos controllerPos, Direction facing) {
        // immutable() stops a mutable position from altering the stored cells; the cached list is
        // unmodifiable and ordered bottom row first, from lateral -4 to 0.
        return FOOTPRINT_CACHE.get(controllerPos, facing, 0, () -> List.copyOf(createFootprint(controllerPos.immutable(), facing)));
    }

    private static final DoorFootprintCache<List<BlockPos>> FOOTPRINT_CACHE =
            new DoorFootprintCache<>();


    private static List<BlockPos> createFootprint(BlockPos controllerPos, Direction facing) {
        // Fifteen positions for a 5 x 3 door.
        List<BlockPos> positions = new ArrayList<>(WIDTH * HEIGHT);
        Direction spanDirection = getSpanDirection(facing);
        for (int yOffset = BOTTOM_OFFSET; yOffset <= TOP_OFFSET; yOffset++) {
            for (int lateral = LEFT_OFFSET; lateral <= RIGHT_OFFSET; lateral++) {
                positions.add(controllerPos.relative(spanDirection, lateral).above(yOffset));
            }
        }
        return positions;
    }

    public static boolean isAnyPartPowered(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            // A signal reaching any of the fifteen cells counts as powering the whole door.
            if (level.hasNeighborSignal(pos)) {
                return true;
            }
        }
        return false;
    }

    private static Direction getSpanDirection(Direction facing) {
        return switch (facing) {
            // Counter-clockwise of the facing for the four horizontal directions; up and down fall
            // back to east.
            case EAST, WEST, SOUTH, NORTH -> facing.getCounterClockWise();
            default -> Direction.EAST;
        };
    }

    private static BlockPos shift(BlockPos origin, Direction facing, int lateralOffset, int yOffset) {
        BlockPos shifted = origin.relative(getSpanDirection(facing), lateralOffset);
        return yOffset == 0 ? shifted : shifted.above(yOffset);
    }

    private static Direction getFacing(BlockState state) {
        // States without a facing property count as north.
        return state.hasProperty(HorizontalDirectionalBlock.FACING)
                ? state.getValue(HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;
    }

    private static boolean isOpenState(BlockState state) {
        // Animation value 2 is the open state; every other value counts as not open.
        return state.hasProperty(SecurityDoor1Block.ANIMATION)
                && state.getValue(SecurityDoor1Block.ANIMATION) == 2;
    }

    private static boolean isSecurityDoor1Proxy(BlockGetter level, BlockPos pos) {
        // Proxy identity comes from the block entity's type tag, not from the block itself.
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy && proxy.isType("security_door1");
    }
}
