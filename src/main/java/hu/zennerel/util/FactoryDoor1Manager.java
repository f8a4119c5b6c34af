/*
 * Manages a 4-wide, 3-tall factory door whose controller sits at one bottom corner. Proxy blocks
 * fill the footprint, plus any extra offsets that ProxyDebugDefaults lists for the facing on a
 * server level. Break, explode, use and redstone calls on any cell first resolve the controller
 * via findController. They then read its FACING, using NORTH when absent, to rebuild the cached
 * footprint. Open state and shapes come from the controller's state, so all cells answer alike.
 */
package hu.zennerel.util;

import hu.zennerel.block.FactoryDoor1Block;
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

public final class FactoryDoor1Manager {
    private static final int WIDTH = 4;
    private static final int HEIGHT = 3;
    /**
     * With WIDTH 4 this is -3, so the door runs from offset -3 to 0 along the span direction and
     * the controller is at one end, not the middle.
     */
    private static final int LEFT_OFFSET = -(WIDTH - 1);
    private static final int RIGHT_OFFSET = 0;
    private static final int TOP_OFFSET = HEIGHT - 1;
    private static final int BOTTOM_OFFSET = 0;
    private static final double THICKNESS = 6.0D;

    private FactoryDoor1Manager() {
    }

    public static boolean hasValidPlacement(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            // A footprint cell blocks placement if it is non-replaceable.
            if (!pos.equals(controllerPos)
                    && !level.getBlockState(pos).canBeReplaced()) {
                return false;
            }
        }

        // The controller cell passes when it is replaceable or already holds this door block.
        return level.getBlockState(controllerPos).canBeReplaced()
                || level.getBlockState(controllerPos).is(ModBlocks.FACTORY_DOOR1.get());
    }

    public static void placeProxyBlocks(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (!pos.equals(controllerPos)) {
                MultiblockProxyHelper.place(level, pos, controllerPos, "factory_door1");
            }
        }

        if (level instanceof ServerLevel serverLevel) {
            // Extra offsets are relative to the controller and looked up by door type and facing
            // name. They only apply when a ServerLevel is available, so any other level gets just
            // the footprint.
            for (BlockPos offset : ProxyDebugDefaults.get(serverLevel).getAddedProxyOffsets("factory_door1", facing.getName())) {
                BlockPos pos = controllerPos.offset(offset);
                if (!pos.equals(controllerPos)) {
                    MultiblockProxyHelper.place(level, pos, controllerPos, "factory_door1");
                }
            }
        }
    }

    public static void removeWholeDoor(Level level, BlockPos controllerPos, Direction facing) {
        level.removeBlock(controllerPos, false);

        // Uses the same footprint-plus-extras list as placement, so extra proxies are removed too.
        // The caller must read the facing beforehand, because the controller is removed first.
        for (BlockPos pos : getAllProxyPositions(level, controllerPos, facing)) {
            // Only cells whose block entity is a factory_door1 proxy are removed, leaving other
            // blocks in listed cells untouched.
            if (!pos.equals(controllerPos) && isFactoryDoor1Proxy(level, pos)) {
                level.removeBlock(pos, false);
            }
        }
    }

    public static void breakWholeDoor(Level level, BlockPos anyDoorPos, Player player) {
        BlockPos controllerPos = findController(level, anyDoorPos);
        if (controllerPos == null) {
            level.removeBlock(anyDoorPos, false);
            return;
        }

        BlockState controllerState = level.getBlockState(controllerPos);
        // Read before removeWholeDoor clears the controller, which would lose the facing.
        Direction facing = getFacing(controllerState);

        // One item drops at the controller unless the player is creative.
        if (!player.isCreative()) {
            Block.popResource(level, controllerPos, new ItemStack(ModBlocks.FACTORY_DOOR1_ITEM.get()));
        }

        removeWholeDoor(level, controllerPos, facing);
    }

    public static void explodeWholeDoor(Level level, BlockPos anyDoorPos) {
        BlockPos controllerPos = findController(level, anyDoorPos);
        if (controllerPos == null) {
            level.removeBlock(anyDoorPos, false);
            return;
        }

        removeWholeDoor(level, controllerPos, getFacing(level.getBlockState(controllerPos)));
    }

    public static void forwardUse(ServerLevel level, BlockPos clickedPos) {
        BlockPos controllerPos = findController(level, clickedPos);
        if (controllerPos == null) {
            return;
        }

        BlockState state = level.getBlockState(controllerPos);
        if (state.getBlock() instanceof FactoryDoor1Block doorBlock) {
            // Passes the opposite state: ANIMATION 2 asks to close, and anything else asks to
            // open.
            doorBlock.triggerManual(level, controllerPos, state, !isOpenState(state));
        }
    }

    public static void forwardRedstone(ServerLevel level, BlockPos clickedPos) {
        BlockPos controllerPos = findController(level, clickedPos);
        if (controllerPos == null) {
            return;
        }

        BlockState state = level.getBlockState(controllerPos);
        if (state.getBlock() instanceof FactoryDoor1Block doorBlock) {
            doorBlock.handleRedstoneUpdate(level, controllerPos, state);
        }
    }

    public static boolean isOpenAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        // Only ANIMATION 2 counts as open; unlike the elevator door, there is no intermediate
        // passable value.
        return controllerPos != null && isOpenState(level.getBlockState(controllerPos));
    }

    public static VoxelShape getDoorShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        // A position with no controller falls back to NORTH, and so to the north-south slab.
        Direction facing = controllerPos == null ? Direction.NORTH : getFacing(level.getBlockState(controllerPos));
        // With THICKNESS 6 the inset is 5 and max is 11, a slab centred on the block's middle
        // plane.
        double inset = (16.0D - THICKNESS) / 2.0D;
        double max = 16.0D - inset;

        return switch (facing) {
            case EAST, WEST -> DoorShapeCache.blockBox(inset, 0.0D, 0.0D, max, 16.0D, 16.0D);
            default -> DoorShapeCache.blockBox(0.0D, 0.0D, inset, 16.0D, 16.0D, max);
        };
    }

    public static BlockPos findController(BlockGetter level, BlockPos anyDoorPos) {
        // A click on the controller itself resolves immediately.
        if (MultiblockProxyHelper.isBlock(level, anyDoorPos, ModBlocks.FACTORY_DOOR1.get())) {
            return anyDoorPos;
        }

        BlockPos storedController = MultiblockProxyHelper.findStoredController(level, anyDoorPos, "factory_door1", ModBlocks.FACTORY_DOOR1.get());
        if (storedController != null) {
            return storedController;
        }

        // Fallback scan over every offset a cell can have from its controller: rows 0 to 2 and
        // lateral -3 to 0, tried for each facing. E.g. facing NORTH (span WEST), a cell 2 east and
        // 1 up of the controller matches at lateral -2, yOffset 1, since shift moves it 2 west and
        // 1 down.
        for (int yOffset = BOTTOM_OFFSET; yOffset <= TOP_OFFSET; yOffset++) {
            for (int lateral = LEFT_OFFSET; lateral <= RIGHT_OFFSET; lateral++) {
                for (Direction facing : Direction.Plane.HORIZONTAL) {
                    BlockPos candidate = shift(anyDoorPos, facing, -lateral, -yOffset);
                    BlockState candidateState = level.getBlockState(candidate);
                    // The candidate's own FACING must yield a footprint containing the queried
                    // cell, so a nearby door that does not cover it is not taken.
                    if (candidateState != null
                            && candidateState.is(ModBlocks.FACTORY_DOOR1.get())
                            && candidateState.hasProperty(HorizontalDirectionalBlock.FACING)
                            && getFootprint(candidate, candidateState.getValue(HorizontalDirectionalBlock.FACING)).contains(anyDoorPos)) {
                        return candidate;
                    }
                }
            }
        }

        return null;
    }

    public static ItemStack getCloneStack() {
        return new ItemStack(ModBlocks.FACTORY_DOOR1_ITEM.get());
    }

    public static VoxelShape getControllerSelectionShape(BlockState controllerState) {
        Direction facing = getFacing(controllerState);

        // Pixel box from the controller cell: 64 long (4 blocks), 48 tall (3 blocks) and 5 to 11
        // thick. It extends toward +Z for EAST, -Z for WEST, -X for SOUTH and +X otherwise,
        // matching the footprint.
        return switch (facing) {
            case EAST -> DoorShapeCache.blockBox(5.0D, 0.0D, 0.0D, 11.0D, HEIGHT * 16.0D, WIDTH * 16.0D);
            case WEST -> DoorShapeCache.blockBox(5.0D, 0.0D, LEFT_OFFSET * 16.0D, 11.0D, HEIGHT * 16.0D, 16.0D);
            case SOUTH -> DoorShapeCache.blockBox(LEFT_OFFSET * 16.0D, 0.0D, 5.0D, 16.0D, HEIGHT * 16.0D, 11.0D);
            default -> DoorShapeCache.blockBox(0.0D, 0.0D, 5.0D, WIDTH * 16.0D, HEIGHT * 16.0D, 11.0D);
        };
    }

    private static final DoorFootprintCache<List<BlockPos>> FOOTPRINT_CACHE = new DoorFootprintCache<>();

    /**
     * Cached per controller position and facing. immutable() keeps a mutable position out of the
     * cache, and List.copyOf makes the list unmodifiable.
     */
    public static List<BlockPos> getFootprint(BlockPos controllerPos, Direction facing) {
        return FOOTPRINT_CACHE.get(controllerPos, facing, 0,
                () -> List.copyOf(createFootprint(controllerPos.immutable(), facing)));
    }

    private static List<BlockPos> createFootprint(BlockPos controllerPos, Direction facing) {
        List<BlockPos> positions = new ArrayList<>(WIDTH * HEIGHT);
        // Span is the facing's counterclockwise side and offsets run -3 to 0, so the door extends
        // three blocks toward the clockwise side: facing NORTH gives the controller plus three
        // cells to the east.
        Direction spanDirection = getSpanDirection(facing);

        for (int yOffset = BOTTOM_OFFSET; yOffset <= TOP_OFFSET; yOffset++) {
            for (int lateral = LEFT_OFFSET; lateral <= RIGHT_OFFSET; lateral++) {
                positions.add(controllerPos.relative(spanDirection, lateral).above(yOffset));
            }
        }

        return positions;
    }

    private static List<BlockPos> getAllProxyPositions(Level level, BlockPos controllerPos, Direction facing) {
        // Copied into a new ArrayList because the cached footprint is unmodifiable and extra
        // offsets are appended.
        List<BlockPos> positions = new ArrayList<>(getFootprint(controllerPos, facing));
        if (level instanceof ServerLevel serverLevel) {
            for (BlockPos offset : ProxyDebugDefaults.get(serverLevel).getAddedProxyOffsets("factory_door1", facing.getName())) {
                positions.add(controllerPos.offset(offset));
            }
        }
        return positions;
    }

    public static boolean isAnyPartPowered(Level level, BlockPos controllerPos, Direction facing) {
        // Checks only the twelve footprint cells, not the extra offsets.
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (level.hasNeighborSignal(pos)) {
                return true;
            }
        }

        return false;
    }

    private static Direction getSpanDirection(Direction facing) {
        return switch (facing) {
            case EAST, WEST, SOUTH, NORTH -> facing.getCounterClockWise();
            // UP and DOWN are not horizontal, so they fall back to EAST.
            default -> Direction.EAST;
        };
    }

    private static BlockPos shift(BlockPos origin, Direction facing, int lateralOffset, int yOffset) {
        BlockPos shifted = origin.relative(getSpanDirection(facing), lateralOffset);
        // above with a negative count moves down, which findController relies on.
        return yOffset == 0 ? shifted : shifted.above(yOffset);
    }

    private static Direction getFacing(BlockState state) {
        return state.hasProperty(HorizontalDirectionalBlock.FACING)
                ? state.getValue(HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;
    }

    private static boolean isOpenState(BlockState state) {
        return state.hasProperty(FactoryDoor1Block.ANIMATION)
                && state.getValue(FactoryDoor1Block.ANIMATION) == 2;
    }

    private static boolean isFactoryDoor1Proxy(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                && proxy.isType("factory_door1");
    }
}
