/*
 * Coordinates a two-block plasma door made of a controller block with a proxy block in the cell
 * above it. Most operations first resolve the controller with findController, so break, explosion,
 * use and redstone events on either cell act on the whole door. Placement, removal and power
 * checks walk the footprint list from getFootprint. Open state and facing are read only from the
 * controller's block state, and shapes are built as 2-pixel slabs centred in the cell.
 */
package hu.zennerel.util;

import hu.zennerel.block.PlasmaDoorBlock;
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

public final class PlasmaDoorManager {
    private PlasmaDoorManager() {
    }

    /**
     * Puts a proxy tagged "plasma_door" that points back to controllerPos on every footprint cell
     * except the controller; with the two-cell footprint this is only the block above.
     */
    public static void placeProxyBlocks(Level level, BlockPos controllerPos) {
        for (BlockPos pos : getFootprint(controllerPos)) {
            if (!pos.equals(controllerPos)) {
                MultiblockProxyHelper.place(level, pos, controllerPos, "plasma_door");
            }
        }
    }

    /**
     * The controller goes first. Each other cell is cleared only if it still holds a plasma door
     * proxy, so a different block that has since taken that cell is left standing.
     */
    public static void removeWholeDoor(Level level, BlockPos controllerPos) {
        level.removeBlock(controllerPos, false);
        for (BlockPos pos : getFootprint(controllerPos)) {
            if (pos.equals(controllerPos)) {
                continue;
            }
            if (MultiblockProxyHelper.isProxy(level, pos, "plasma_door", ModBlocks.PLASMA_DOOR_PROXY.get())) {
                level.removeBlock(pos, false);
            }
        }
    }

    /**
     * Accepts either cell. If no controller resolves, only the given block is removed and nothing
     * drops; otherwise one door item drops at the controller unless the player is in creative
     * mode, and then every part is removed.
     */
    public static void breakWholeDoor(Level level, BlockPos anyDoorPos, Player player) {
        BlockPos controllerPos = findController(level, anyDoorPos);
        if (controllerPos == null) {
            level.removeBlock(anyDoorPos, false);
            return;
        }
        if (!player.isCreative()) {
            Block.popResource(level, controllerPos, new ItemStack(ModBlocks.PLASMA_DOOR_ITEM.get()));
        }
        removeWholeDoor(level, controllerPos);
    }

    /**
     * Resolves the controller the same way as breakWholeDoor but never drops the item.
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
     * Toggles towards the opposite of the current state: ANIMATION 2 triggers with false, any
     * other value with true. Nothing happens when no controller resolves or when
     * DoorControllerLinks says input should be blocked for this controller.
     */
    public static void forwardUse(ServerLevel level, BlockPos clickedPos) {
        BlockPos controllerPos = findController(level, clickedPos);
        if (controllerPos == null) {
            return;
        }
        if (DoorControllerLinks.shouldBlockExternalRedstone(level, controllerPos)) {
            return;
        }
        BlockState state = level.getBlockState(controllerPos);
        if (state.getBlock() instanceof PlasmaDoorBlock doorBlock) {
            doorBlock.trigger(level, controllerPos, state, !isOpenState(state));
        }
    }

    /**
     * Hands a redstone change on any cell to the controller's block; unlike forwardUse there is no
     * DoorControllerLinks check here.
     */
    public static void forwardRedstone(ServerLevel level, BlockPos clickedPos) {
        BlockPos controllerPos = findController(level, clickedPos);
        if (controllerPos == null) {
            return;
        }
        BlockState state = level.getBlockState(controllerPos);
        if (state.getBlock() instanceof PlasmaDoorBlock doorBlock) {
            doorBlock.handleRedstoneUpdate(level, controllerPos, state);
        }
    }

    public static boolean isOpenAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        return controllerPos != null && isOpenState(level.getBlockState(controllerPos));
    }

    /**
     * Gives one cell's slab, 2 pixels thick (7 to 9) across the doorway and 16 in the other two
     * axes. With no controller, or no FACING property, it falls back to the north-south
     * orientation.
     */
    public static VoxelShape getDoorShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        if (controllerPos == null) {
            return northSouthShape();
        }
        BlockState controllerState = level.getBlockState(controllerPos);
        Direction facing = controllerState.hasProperty(PlasmaDoorBlock.FACING)
                ? controllerState.getValue(PlasmaDoorBlock.FACING)
                : Direction.NORTH;
        return switch (facing) {
            case EAST, WEST -> eastWestShape();
            default -> northSouthShape();
        };
    }

    /**
     * The order matters: a controller at the position itself, then a link stored by a proxy, then
     * a controller directly below as a fallback for the upper cell. Null means all three failed,
     * and callers then treat the block as orphaned.
     */
    public static BlockPos findController(BlockGetter level, BlockPos anyDoorPos) {
        BlockPos candidate = anyDoorPos;
        if (MultiblockProxyHelper.isBlock(level, candidate, ModBlocks.PLASMA_DOOR.get())) {
            return candidate;
        }

        BlockPos storedController = MultiblockProxyHelper.findStoredController(level, anyDoorPos, "plasma_door", ModBlocks.PLASMA_DOOR.get());
        if (storedController != null) {
            return storedController;
        }

        candidate = anyDoorPos.below();
        if (MultiblockProxyHelper.isBlock(level, candidate, ModBlocks.PLASMA_DOOR.get())) {
            return candidate;
        }

        return null;
    }

    /**
     * Same slab as getDoorShapeAt but 32 pixels tall, so the outline drawn at the controller
     * covers both cells.
     */
    public static VoxelShape getControllerSelectionShape(BlockState controllerState) {
        Direction facing = controllerState.hasProperty(PlasmaDoorBlock.FACING)
                ? controllerState.getValue(PlasmaDoorBlock.FACING)
                : Direction.NORTH;
        return switch (facing) {
            case EAST, WEST -> DoorShapeCache.blockBox(7.0, 0.0, 0.0, 9.0, 32.0, 16.0);
            default -> DoorShapeCache.blockBox(0.0, 0.0, 7.0, 16.0, 32.0, 9.0);
        };
    }

    /**
     * Asks POSITION_CACHE for the list, passing a supplier that builds an unmodifiable copy from
     * the immutable controller position.
     */
    public static List<BlockPos> getFootprint(BlockPos controllerPos) {
        return POSITION_CACHE.get(
                controllerPos,
                Direction.NORTH,
                0,
                () -> List.copyOf(createFootprint(controllerPos.immutable()))
        );
    }

    private static final DoorFootprintCache<List<BlockPos>> POSITION_CACHE = new DoorFootprintCache<>();

    /**
     * Controller first, then the cell above; callers skip the controller by equality, not by
     * index.
     */
    private static List<BlockPos> createFootprint(BlockPos controllerPos) {
        List<BlockPos> positions = new ArrayList<>(2);
        positions.add(controllerPos);
        positions.add(controllerPos.above());
        return positions;
    }

    public static boolean hasValidPlacement(Level level, BlockPos controllerPos) {
        for (BlockPos pos : getFootprint(controllerPos)) {
            if (pos.equals(controllerPos)) {
                continue;
            }
            // An upper cell passes if it is replaceable.
            if (!level.getBlockState(pos).canBeReplaced()) {
                return false;
            }
        }
        // The controller cell may also already hold a plasma door, so checking over an existing
        // controller still passes.
        return level.getBlockState(controllerPos).canBeReplaced() || level.getBlockState(controllerPos).is(ModBlocks.PLASMA_DOOR.get());
    }

    /**
     * True if any cell gets a signal, so powering only the upper cell also counts.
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
     * Only ANIMATION value 2 counts as open; other values or a missing property read as not open.
     */
    private static boolean isOpenState(BlockState state) {
        return state.hasProperty(PlasmaDoorBlock.ANIMATION)
                && state.getValue(PlasmaDoorBlock.ANIMATION) == 2;
    }

    private static VoxelShape northSouthShape() {
        return DoorShapeCache.blockBox(0.0, 0.0, 7.0, 16.0, 16.0, 9.0);
    }

    private static VoxelShape eastWestShape() {
        return DoorShapeCache.blockBox(7.0, 0.0, 0.0, 9.0, 16.0, 16.0);
    }
}
