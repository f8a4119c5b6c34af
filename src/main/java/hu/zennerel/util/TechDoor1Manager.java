/*
 * Treats a nine-wide, five-tall door as one block on the server side. The controller sits at the
 * bottom of one side column, and the other 44 cells are proxies tagged "tech_door1". Any cell is
 * resolved to the controller by checking the cell itself, then MultiblockProxyHelper's stored
 * link, then a footprint scan. The controller's FACING and ANIMATION then drive removal, redstone
 * routing, passability and collision shapes. The footprint is cached per controller and facing,
 * and it spreads from the controller as lateral offsets -8 to 0 along the clockwise span
 * direction. Manual use is ignored, and redstone decisions are left to TechDoor1Block.
 */
package hu.zennerel.util;

import hu.zennerel.block.TechDoor1Block;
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
 * Server-side multiblock manager for the 9x5 TechDoor1.
 *   width  = 9
 *   height = 5
 *   controller = bottom row, lateral offset 0
 */
public final class TechDoor1Manager {

    private static final int WIDTH = 9;
    private static final int HEIGHT = 5;
    /**
     * Lateral offsets run from -8 to 0 along the span direction, so the door extends 8 cells
     * against the span direction from the controller column.
     */
    private static final int LEFT_OFFSET = -(WIDTH - 1);
    private static final int RIGHT_OFFSET = 0;
    /**
     * Vertical offsets run from 0 to 4 above the controller row.
     */
    private static final int TOP_OFFSET = HEIGHT - 1;
    private static final int BOTTOM_OFFSET = 0;

    private TechDoor1Manager() {}

    // ---------------------------------------------------------------
    // Multiblock lifecycle
    // ---------------------------------------------------------------

    public static boolean hasValidPlacement(Level level, BlockPos controllerPos, Direction facing) {
        // Every cell except the controller must be replaceable.
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (pos.equals(controllerPos)) {
                continue;
            }
            if (!level.getBlockState(pos).canBeReplaced()) {
                return false;
            }
        }
        // The controller cell may also already hold the door block, so the check still passes once
        // the controller has been set.
        return level.getBlockState(controllerPos).canBeReplaced()
                || level.getBlockState(controllerPos).is(ModBlocks.TECH_DOOR1.get());
    }

    /**
     * Places proxies in the 44 non-controller cells, each linked to controllerPos under
     * "tech_door1". No replaceability test happens here, so hasValidPlacement must come first.
     */
    public static void placeProxyBlocks(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (pos.equals(controllerPos)) {
                continue;
            }
            MultiblockProxyHelper.place(level, pos, controllerPos, "tech_door1");
        }
    }

    public static void removeWholeDoor(Level level, BlockPos controllerPos, Direction facing) {
        // The controller is removed first. Other cells are removed only when isProxy confirms they
        // are this door's proxy, which leaves unrelated blocks in the footprint untouched.
        level.removeBlock(controllerPos, false);
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (pos.equals(controllerPos)) {
                continue;
            }
            if (MultiblockProxyHelper.isProxy(level, pos, "tech_door1", ModBlocks.TECH_DOOR1_PROXY.get())) {
                level.removeBlock(pos, false);
            }
        }
    }

    /**
     * Resolves the controller, drops a single door item there for non-creative players, then
     * removes the whole door. With no controller, only the given cell is removed and nothing
     * drops.
     */
    public static void breakWholeDoor(Level level, BlockPos anyDoorPos, Player player) {
        BlockPos controllerPos = findController(level, anyDoorPos);
        if (controllerPos == null) {
            level.removeBlock(anyDoorPos, false);
            return;
        }

        BlockState controllerState = level.getBlockState(controllerPos);
        // A missing FACING property defaults to NORTH.
        Direction facing = controllerState.hasProperty(HorizontalDirectionalBlock.FACING)
                ? controllerState.getValue(HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;

        if (!player.isCreative()) {
            Block.popResource(level, controllerPos, new ItemStack(ModBlocks.TECH_DOOR1_ITEM.get()));
        }

        removeWholeDoor(level, controllerPos, facing);
    }

    /**
     * Same removal as breakWholeDoor, without any item drop.
     */
    public static void explodeWholeDoor(Level level, BlockPos anyDoorPos) {
        BlockPos controllerPos = findController(level, anyDoorPos);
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

    // ---------------------------------------------------------------
    // Redstone / use forwarding
    // ---------------------------------------------------------------

    public static void forwardUse(ServerLevel level, BlockPos clickedPos, Player player) {
        // Manual use does nothing for this door.
    }

    public static void forwardRedstone(ServerLevel level, BlockPos clickedPos) {
        BlockPos controllerPos = findController(level, clickedPos);
        if (controllerPos == null) return;
        // Blocked external redstone stops here, before the controller state is read.
        if (DoorControllerLinks.shouldBlockExternalRedstone(level, controllerPos)) return;

        BlockState state = level.getBlockState(controllerPos);
        // The open or close decision belongs to handleRedstoneUpdate; this method only routes an
        // update from whichever cell changed to the controller.
        if (state.getBlock() instanceof TechDoor1Block block) {
            block.handleRedstoneUpdate(level, controllerPos, state);
        }
    }

    // ---------------------------------------------------------------
    // Shape queries
    // ---------------------------------------------------------------

    public static boolean isOpenAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        if (controllerPos == null) {
            return false;
        }
        // Open only for ANIMATION 2; a missing controller or any other value gives false.
        return isOpenState(level.getBlockState(controllerPos));
    }

    public static boolean isPassableAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        if (controllerPos == null) {
            return false;
        }

        BlockState controllerState = level.getBlockState(controllerPos);
        // Nothing is passable unless the door is fully open; the frame stays solid even then.
        if (!isOpenState(controllerState)) {
            return false;
        }

        Direction facing = controllerState.hasProperty(HorizontalDirectionalBlock.FACING)
                ? controllerState.getValue(HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;
        Direction spanDir = getSpanDirection(facing);
        int lateralOffset = getLateralOffset(controllerPos, pos, spanDir);
        // Example: a NORTH door has span EAST, so a cell 3 west and 2 up of the controller has
        // lateral -3 and y 2. That lies in the panel, so it is passable when open.
        int yOffset = pos.getY() - controllerPos.getY();
        return isMovingPanelCell(lateralOffset, yOffset);
    }

    /**
     * The shape ignores ANIMATION and varies only with the cell's place in the frame; a cell with
     * no controller gets a full cube.
     */
    public static VoxelShape getDoorShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        if (controllerPos == null) {
            return DoorShapeCache.blockBox(0, 0, 0, 16, 16, 16);
        }

        BlockState controllerState = level.getBlockState(controllerPos);
        Direction facing = controllerState.hasProperty(HorizontalDirectionalBlock.FACING)
                ? controllerState.getValue(HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;
        Direction spanDir = getSpanDirection(facing);
        int lateralOffset = getLateralOffset(controllerPos, pos, spanDir);
        int yOffset = pos.getY() - controllerPos.getY();

        // Offsets below or above the five rows also get a full cube.
        if (yOffset < 0 || yOffset > 4) {
            return DoorShapeCache.blockBox(0, 0, 0, 16, 16, 16);
        }

        // The top row and the two side columns (lateral -8 and 0) are full blocks.
        boolean topAndBottomFlush = yOffset == 4;
        boolean sidesFlush = lateralOffset == -8 || lateralOffset == 0;
        if (topAndBottomFlush || sidesFlush) {
            return fullBlockForFacing(facing);
        }

        // Central columns are thinner than the columns next to the side frames.
        if (lateralOffset >= -6 && lateralOffset <= -2) {
            // Thickness 8 gives an inset of 4, so the box spans pixels 4 to 12 across the door.
            return centeredThicknessForFacing(facing, 8.0);
        }
        // The remaining offsets, which inside the footprint are -7 and -1, get thickness 11
        // (pixels 2.5 to 13.5); an offset outside -8..0 also lands here.
        return centeredThicknessForFacing(facing, 11.0);
    }

    /**
     * The panel is rows 0 to 3 by lateral -7 to -1, 28 cells in all; the top row and the side
     * columns are frame.
     */
    private static boolean isMovingPanelCell(int lateralOffset, int yOffset) {
        if (yOffset < 0 || yOffset > 4 || yOffset == 4) {
            return false;
        }
        return lateralOffset > LEFT_OFFSET && lateralOffset < RIGHT_OFFSET;
    }

    // ---------------------------------------------------------------
    // Query helpers
    // ---------------------------------------------------------------

    public static BlockPos findController(BlockGetter level, BlockPos anyDoorPos) {
        // A controller position resolves to itself before any stored link is consulted.
        if (MultiblockProxyHelper.isBlock(level, anyDoorPos, ModBlocks.TECH_DOOR1.get())) {
            return anyDoorPos;
        }

        BlockPos stored = MultiblockProxyHelper.findStoredController(level, anyDoorPos,
                "tech_door1", ModBlocks.TECH_DOOR1.get());
        if (stored != null) {
            return stored;
        }

        // Fallback: for every footprint offset and each facing, steps from anyDoorPos back to
        // where a controller would be. A candidate is accepted only if it holds the door block
        // with FACING and its own footprint contains anyDoorPos, so a nearby door facing another
        // way is rejected. Up to 5 × 9 × 4 = 180 candidates are tried.
        for (int yOff = BOTTOM_OFFSET; yOff <= TOP_OFFSET; yOff++) {
            for (int xOff = LEFT_OFFSET; xOff <= RIGHT_OFFSET; xOff++) {
                for (Direction facing : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
                    // Passing -xOff reverses the footprint offset: a cell at lateral -3 is shifted
                    // 3 along the span direction to reach the controller.
                    BlockPos candidate = shift(anyDoorPos, facing, -xOff, -yOff);
                    BlockState candidateState = level.getBlockState(candidate);
                    if (candidateState == null || !candidateState.is(ModBlocks.TECH_DOOR1.get())) {
                        continue;
                    }
                    if (!candidateState.hasProperty(HorizontalDirectionalBlock.FACING)) {
                        continue;
                    }
                    Direction candidateFacing = candidateState.getValue(HorizontalDirectionalBlock.FACING);
                    if (getFootprint(candidate, candidateFacing).contains(anyDoorPos)) {
                        return candidate;
                    }
                }
            }
        }
        // Null when no candidate both holds the door block and covers anyDoorPos.
        return null;
    }

    public static VoxelShape getControllerSelectionShape(BlockState controllerState) {
        Direction facing = controllerState.hasProperty(HorizontalDirectionalBlock.FACING)
                ? controllerState.getValue(HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;

        // The pixel box covers all 45 cells: 144 wide (9 blocks), 80 tall (5 blocks) and pixels 4
        // to 12 deep. For NORTH the span is EAST and the cells lie west of the controller, so x
        // runs from -128 to 16. The default also covers vertical facings.
        return switch (facing) {
            case SOUTH -> DoorShapeCache.blockBox(0,0,4, 144,80,12);
            case EAST  -> DoorShapeCache.blockBox(4,0,-128, 12,80,16);
            case WEST  -> DoorShapeCache.blockBox(4,0,0, 12,80,144);
            default    -> DoorShapeCache.blockBox(-128,0,4, 16,80,12);
        };
    }

    private static final DoorFootprintCache<List<BlockPos>> FOOTPRINT_CACHE = new DoorFootprintCache<>();

    public static List<BlockPos> getFootprint(BlockPos controllerPos, Direction facing) {
        // List.copyOf makes the returned list unmodifiable, so callers can read it but not change
        // it.
        return FOOTPRINT_CACHE.get(controllerPos, facing, 0,
                () -> List.copyOf(createFootprint(controllerPos.immutable(), facing)));
    }

    private static List<BlockPos> createFootprint(BlockPos controllerPos, Direction facing) {
        List<BlockPos> positions = new ArrayList<>(WIDTH * HEIGHT);
        Direction spanDir = getSpanDirection(facing);
        for (int yOff = BOTTOM_OFFSET; yOff <= TOP_OFFSET; yOff++) {
            for (int xOff = LEFT_OFFSET; xOff <= RIGHT_OFFSET; xOff++) {
                // Rows go bottom to top, and each row runs from lateral -8 to 0, so the controller
                // is the last cell of the first row (index 8).
                positions.add(controllerPos.relative(spanDir, xOff).above(yOff));
            }
        }
        return positions;
    }

    /**
     * True if any of the 45 cells receives a redstone signal from a neighbour.
     */
    public static boolean isAnyPartPowered(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getFootprint(controllerPos, facing)) {
            if (level.hasNeighborSignal(pos)) {
                return true;
            }
        }
        return false;
    }

    public static Direction getSpanDirection(Direction facing) {
        return switch (facing) {
            // Clockwise of facing: NORTH gives EAST, EAST gives SOUTH, SOUTH gives WEST, WEST
            // gives NORTH; vertical facings fall back to EAST.
            case NORTH, SOUTH, EAST, WEST -> facing.getClockWise();
            default -> Direction.EAST;
        };
    }

    /**
     * Projects the offset from the controller onto spanDir and ignores the perpendicular axis. For
     * example, span WEST with dx = -3 gives 3; a vertical spanDir gives 0.
     */
    private static int getLateralOffset(BlockPos controllerPos, BlockPos pos, Direction spanDir) {
        int dx = pos.getX() - controllerPos.getX();
        int dz = pos.getZ() - controllerPos.getZ();
        return switch (spanDir) {
            case EAST -> dx;
            case WEST -> -dx;
            case SOUTH -> dz;
            case NORTH -> -dz;
            default -> 0;
        };
    }

    /**
     * Moves xOff along the span direction and yOff up; negative values move against the span
     * direction and down.
     */
    private static BlockPos shift(BlockPos origin, Direction facing, int xOff, int yOff) {
        Direction spanDir = getSpanDirection(facing);
        BlockPos pos = origin.relative(spanDir, xOff);
        if (yOff != 0) {
            pos = pos.above(yOff);
        }
        return pos;
    }

    private static boolean isOpenState(BlockState state) {
        return state.hasProperty(TechDoor1Block.ANIMATION)
                && state.getValue(TechDoor1Block.ANIMATION) == 2;
    }

    private static VoxelShape fullBlockForFacing(Direction facing) {
        // Thickness 16 gives an inset of 0, a full cube.
        return centeredThicknessForFacing(facing, 16.0);
    }

    private static VoxelShape centeredThicknessForFacing(Direction facing, double thickness) {
        // For example, a thickness of 11 gives inset 2.5 and max 13.5. EAST/WEST doors are thinned
        // along x, and the others along z.
        double inset = (16.0 - thickness) / 2.0;
        double max = 16.0 - inset;
        return switch (facing) {
            case EAST, WEST -> DoorShapeCache.blockBox(inset, 0, 0, max, 16, 16);
            default         -> DoorShapeCache.blockBox(0, 0, inset, 16, 16, max);
        };
    }
}
