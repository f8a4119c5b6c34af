/*
 * Manages a door multiblock made of one controller block and proxy block entities that point back
 * to it; the door is 13 cells wide, 12 tall and 2 deep. Cell positions come from a computed
 * footprint (an ellipse, the centre column and the FRAME_CELLS mask). On a server whose
 * ProxyDebugDefaults stores base offsets, those offsets are used instead, and per-facing added
 * offsets and per-profile removals are layered on top. Placement, open/close resync, cleanup and
 * removal all walk the same position lists. Each entry point that starts from an arbitrary block
 * first resolves the controller with findController, so both "ark" proxies and the
 * "ark_open_control" proxy lead back to it. Facing and the open state are read from the
 * controller's block state on every call.
 */
package hu.zennerel.util;

import hu.zennerel.block.ArkDoorBlock;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ArkDoorManager {
    /**
     * Lateral cells run from -6 to 6 around the centre column, so the door is 13 cells wide.
     * offset() shifts by this amount so that the controller sits at lateral -6.
     */
    private static final int RADIUS_X = 6;
    /**
     * Rows y 0..11 above the controller, matching the 12 rows of FRAME_CELLS.
     */
    private static final int HEIGHT = 12;
    /**
     * The row index is y above the controller, with row 0 at the controller's level. The column
     * index is lateral + RADIUS_X. A '#' marks a frame cell; frame cells always count as door
     * cells and syncProxiesForState never removes them.
     */
    private static final String[] FRAME_CELLS = new String[] {
        "####.....####",
        "###.......###",
        "##.........##",
        "#...........#",
        "#...........#",
        "#...........#",
        "#...........#",
        "#...........#",
        "##.........##",
        "###.......###",
        "####.....####",
        "#############"
    };

    private ArkDoorManager() {
    }

    /**
     * Puts an open-control proxy on the single control cell without checking what occupies it,
     * unlike syncOpenControlProxiesForState.
     */
    public static void placeOpenControlProxies(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getOpenControlPositions(controllerPos, facing)) {
            MultiblockProxyHelper.place(level, pos, controllerPos, "ark_open_control");
        }
    }

    public static boolean isOpenControlProxy(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
            && proxy.isType("ark_open_control");
    }

    /**
     * Placement assumes the closed profile (open = false). Base cells are placed without checking
     * what occupies them. Added cells are only placed into replaceable blocks.
     */
    public static void placeProxyBlocks(Level level, BlockPos controllerPos, Direction facing) {
        // With the computed footprint this list contains the controller itself, because lateral
        // -6, y 0 is a '#', so the controller is skipped explicitly. It also contains the control
        // cell, because lateral 0 is always a door cell, so an "ark" proxy can land there.
        for (BlockPos pos : getBaseProxyPositions(level, controllerPos, facing)) {
            if (!pos.equals(controllerPos) && !isRemovedDefaultProxy(level, controllerPos, pos, facing, false)) {
                MultiblockProxyHelper.place(level, pos, controllerPos, "ark");
            }
        }
        for (BlockPos pos : getAddedProxyPositions(level, controllerPos, facing)) {
            if (!pos.equals(controllerPos) && !isRemovedDefaultProxy(level, controllerPos, pos, facing, false)
                && level.getBlockState(pos).canBeReplaced()) {
                MultiblockProxyHelper.place(level, pos, controllerPos, "ark");
            }
        }
    }

    /**
     * Only fills gaps and never removes anything. A cell is filled only when it is not the
     * controller or control cell, is not removed for the current open/closed profile, holds no
     * "ark" proxy yet and is replaceable.
     */
    public static void ensureProxyBlocks(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getManagedProxyPositions(level, controllerPos, facing)) {
            if (!pos.equals(controllerPos) && !isOpenControlPosition(controllerPos, facing, pos)
                && !isRemovedDefaultProxy(level, controllerPos, pos, facing,
                isOpenState(level.getBlockState(controllerPos))) && !isArkProxy(level, pos)
                && level.getBlockState(pos).canBeReplaced()) {
                MultiblockProxyHelper.place(level, pos, controllerPos, "ark");
            }
        }
    }

    /**
     * For non-frame cells a proxy survives only if the cell is not removed for this profile and
     * the proxy reports the profile enabled. Frame cells fall through to the keep/place branches,
     * so the frame stays in both states. Facing falls back to NORTH if the controller is gone.
     */
    public static void syncProxiesForState(Level level, BlockPos controllerPos, boolean open) {
        Direction facing = getFacing(level.getBlockState(controllerPos));
        // The old control cell (y 3) is a central-column door cell. Clearing it first turns it
        // into air, so the loop below can fill it with an ordinary "ark" proxy.
        removeLegacyOpenControlProxy(level, controllerPos, facing);
        for (BlockPos pos : getManagedProxyPositions(level, controllerPos, facing)) {
            // The control cell is left to syncOpenControlProxiesForState at the end.
            if (!pos.equals(controllerPos) && !isOpenControlPosition(controllerPos, facing, pos)) {
                boolean frame = isFramePosition(controllerPos, facing, pos);
                if (!frame && isRemovedDefaultProxy(level, controllerPos, pos, facing, open)) {
                    if (isArkProxy(level, pos)) {
                        level.removeBlock(pos, false);
                    }
                } else if (level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                    && proxy.isType("ark")) {
                    if (!frame && !proxy.isProfileEnabled(open)) {
                        level.removeBlock(pos, false);
                    }
                } else if (level.getBlockState(pos).canBeReplaced()) {
                    MultiblockProxyHelper.place(level, pos, controllerPos, "ark");
                    // A freshly placed proxy is checked immediately and removed if its profile is
                    // disabled for this state, so placement and pruning happen in one pass.
                    if (!frame && level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                        && !proxy.isProfileEnabled(open)) {
                        level.removeBlock(pos, false);
                    }
                }
            }
        }
        syncOpenControlProxiesForState(level, controllerPos, facing, open);
    }

    /**
     * Only the closed profile matters here: when open, any control proxy is removed. When closed,
     * an existing control is kept unless its closed profile is disabled. Otherwise the cell is
     * cleared of an "ark" proxy, a control is placed if the cell is replaceable, and it is dropped
     * again if its closed profile is disabled.
     */
    private static void syncOpenControlProxiesForState(Level level, BlockPos controllerPos,
                                                       Direction facing, boolean open) {
        for (BlockPos pos : getOpenControlPositions(controllerPos, facing)) {
            if (open) {
                if (isOpenControlProxy(level, pos)) {
                    level.removeBlock(pos, false);
                }
                continue;
            }
            if (isOpenControlProxy(level, pos)) {
                if (level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                    && !proxy.isProfileEnabled(false)) {
                    level.removeBlock(pos, false);
                }
                continue;
            }
            // The control cell lies in the footprint's centre column, so placeProxyBlocks may have
            // put an "ark" proxy there. Removing it leaves air, which passes the replaceability
            // check below.
            if (isArkProxy(level, pos)) {
                level.removeBlock(pos, false);
            }
            if (level.getBlockState(pos).canBeReplaced()) {
                MultiblockProxyHelper.place(level, pos, controllerPos, "ark_open_control");
                if (level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                    && !proxy.isProfileEnabled(false)) {
                    level.removeBlock(pos, false);
                }
            }
        }
    }

    /**
     * Deletes proxies of this controller that sit outside the current base, added and control
     * positions, which depend on the stored defaults.
     */
    public static void removeObsoleteProxyBlocks(Level level, BlockPos controllerPos, Direction facing) {
        // With the computed footprint the old control cell (lateral 0, y 3, depth 1) is a valid
        // base position, so the scan would keep a control proxy there. It is therefore removed by
        // position first.
        removeLegacyOpenControlProxy(level, controllerPos, facing);
        List<BlockPos> validPositions = new ArrayList<>(getBaseProxyPositions(level, controllerPos, facing));
        validPositions.addAll(getAddedProxyPositions(level, controllerPos, facing));
        validPositions.addAll(getOpenControlPositions(controllerPos, facing));
        // Scan the surrounding area for proxies of this controller that are no longer part of the layout
        for (int x = -14; x <= 14; x++) {
            for (int y = -2; y <= 14; y++) {
                for (int z = -14; z <= 14; z++) {
                    BlockPos pos = controllerPos.offset(x, y, z);
                    // Only proxies whose stored controller is this one and whose type is "ark" or
                    // "ark_open_control" go, so another door's proxies inside the box survive.
                    if (!validPositions.contains(pos)
                        && level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
                        && proxy.getControllerPos().equals(controllerPos)
                        && (proxy.isType("ark") || proxy.isType("ark_open_control"))) {
                        level.removeBlock(pos, false);
                    }
                }
            }
        }
    }

    /**
     * A cell blocks placement when it is not replaceable. Base cells removed
     * from the closed profile are not checked; added cells always are.
     */
    public static boolean hasValidPlacement(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getBaseProxyPositions(level, controllerPos, facing)) {
            if (!pos.equals(controllerPos) && !isRemovedDefaultProxy(level, controllerPos, pos, facing, false)) {
                BlockState state = level.getBlockState(pos);
                if (!state.canBeReplaced()) {
                    return false;
                }
            }
        }
        // Unlike the base loop and placeProxyBlocks, this loop applies no removed-profile check to
        // added cells.
        for (BlockPos pos : getAddedProxyPositions(level, controllerPos, facing)) {
            if (!pos.equals(controllerPos) && !level.getBlockState(pos).canBeReplaced()) {
                return false;
            }
        }
        return true;
    }

    public static void removeWholeDoor(Level level, BlockPos controllerPos) {
        // Facing must be read before the controller is removed. Afterwards getFacing would see a
        // non-door state and return NORTH, and the wrong cells would be cleared for any other
        // facing.
        Direction facing = getFacing(level.getBlockState(controllerPos));
        level.removeBlock(controllerPos, false);
        for (BlockPos pos : getBaseProxyPositions(level, controllerPos, facing)) {
            // Only "ark" proxies are removed, so unrelated blocks standing in footprint cells
            // stay.
            if (!pos.equals(controllerPos) && isArkProxy(level, pos)) {
                level.removeBlock(pos, false);
            }
        }
        for (BlockPos pos : getAddedProxyPositions(level, controllerPos, facing)) {
            if (isArkProxy(level, pos)) {
                level.removeBlock(pos, false);
            }
        }
        // The control proxy is not an "ark" proxy, so the loops above leave it and it needs its
        // own pass.
        removeOpenControlProxies(level, controllerPos, facing);
    }

    public static void removeOpenControlProxies(Level level, BlockPos controllerPos, Direction facing) {
        for (BlockPos pos : getOpenControlPositions(controllerPos, facing)) {
            if (isOpenControlProxy(level, pos)) {
                level.removeBlock(pos, false);
            }
        }
    }

    /**
     * Breaking any part removes the whole door. If no controller resolves, only the broken block
     * is removed. Outside creative mode one door item drops at the controller position before
     * removal.
     */
    public static void breakWholeDoor(Level level, BlockPos anyDoorPos, Player player) {
        BlockPos controllerPos = findController(level, anyDoorPos);
        if (controllerPos == null) {
            level.removeBlock(anyDoorPos, false);
            return;
        }
        if (!player.isCreative()) {
            Block.popResource(level, controllerPos, new ItemStack(ModBlocks.ARK_ITEM.get()));
        }
        removeWholeDoor(level, controllerPos);
    }

    /**
     * Same path as breakWholeDoor, except that no item ever drops.
     */
    public static void explodeWholeDoor(Level level, BlockPos anyDoorPos) {
        BlockPos controllerPos = findController(level, anyDoorPos);
        if (controllerPos == null) {
            level.removeBlock(anyDoorPos, false);
            return;
        }
        removeWholeDoor(level, controllerPos);
    }

    public static boolean isFrameProxy(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        // The controller never counts as frame, even though its cell is a '#'.
        if (controllerPos == null || pos.equals(controllerPos)) {
            return false;
        }
        return isFramePosition(controllerPos, getFacing(level.getBlockState(controllerPos)), pos);
    }

    /**
     * Inverts offset(). For NORTH, pos = controller + (6, 11, -1) gives lateral 6 and depth 1, and
     * isFrameCell(0, 11) hits the all-'#' top row, so the result is true. Non-horizontal facings
     * yield false.
     */
    private static boolean isFramePosition(BlockPos controllerPos, Direction facing, BlockPos pos) {
        int localX = pos.getX() - controllerPos.getX();
        int localZ = pos.getZ() - controllerPos.getZ();
        int lateral;
        int depth;
        switch (facing) {
            case NORTH -> {
                lateral = localX;
                depth = -localZ;
            }
            case SOUTH -> {
                lateral = localX;
                depth = localZ;
            }
            case EAST -> {
                lateral = localZ;
                depth = localX;
            }
            case WEST -> {
                lateral = localZ;
                depth = -localX;
            }
            default -> {
                return false;
            }
        }
        return depth >= 0 && depth < 2 && isFrameCell(lateral - RADIUS_X, pos.getY() - controllerPos.getY());
    }

    /**
     * Clicks on any part reach the controller, but triggerManual runs only while the controller is
     * not in the open state (ANIMATION 2).
     */
    public static void forwardUse(ServerLevel level, BlockPos clickedPos) {
        BlockPos controllerPos = findController(level, clickedPos);
        if (controllerPos == null) {
            return;
        }
        BlockState state = level.getBlockState(controllerPos);
        if (state.getBlock() instanceof ArkDoorBlock doorBlock && !isOpenState(state)) {
            doorBlock.triggerManual(level, controllerPos, state, true);
        }
    }

    /**
     * Redstone updates on any part are passed to the controller regardless of its state.
     */
    public static void forwardRedstone(ServerLevel level, BlockPos clickedPos) {
        BlockPos controllerPos = findController(level, clickedPos);
        if (controllerPos == null) {
            return;
        }
        BlockState state = level.getBlockState(controllerPos);
        if (state.getBlock() instanceof ArkDoorBlock doorBlock) {
            doorBlock.handleRedstoneUpdate(level, controllerPos, state);
        }
    }

    /**
     * The controller cell is checked too, since isFrameProxy is false for it. So is any base cell
     * whose controller does not resolve. Added cells are never checked.
     */
    public static boolean isAnyPartPowered(Level level, BlockPos controllerPos) {
        Direction facing = getFacing(level.getBlockState(controllerPos));
        for (BlockPos pos : getBaseProxyPositions(level, controllerPos, facing)) {
            if (!isFrameProxy(level, pos) && level.hasNeighborSignal(pos)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOpenAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        return controllerPos != null && isOpenState(level.getBlockState(controllerPos));
    }

    /**
     * Any block that resolves to a door controller gets a full block shape; anything else is
     * empty.
     */
    public static VoxelShape getDoorShapeAt(BlockGetter level, BlockPos pos) {
        BlockPos controllerPos = findController(level, pos);
        if (controllerPos == null) {
            return Shapes.empty();
        }
        return Shapes.block();
    }

    public static VoxelShape getControllerSelectionShape(BlockState state) {
        Direction facing = getFacing(state);
        // The controller's shape covers the whole door plus the control box, so one outline spans
        // the multiblock.
        return Shapes.or(getFullDoorSelectionShape(facing), getOpenControlShape(facing));
    }

    /**
     * The hit is made relative to pos, and the control box is built relative to the controller, so
     * the result is meaningful when pos is the controller. Only the box's bounding box is tested.
     */
    public static boolean isOpenControlHit(BlockState state, BlockPos pos, BlockHitResult hit) {
        Vec3 localHit = hit.getLocation().subtract(pos.getX(), pos.getY(), pos.getZ());
        return getOpenControlShape(getFacing(state)).bounds().contains(localHit);
    }

    /**
     * Units are 1/16 block relative to the controller. For NORTH, x 101..107 and y 35..57 fall in
     * lateral cell 6 (96..112) and rows 2–3 (32..64). z -21..-18 lies past the door's outer face
     * at -16. The default case covers WEST and any vertical facing.
     */
    private static VoxelShape getOpenControlShape(Direction facing) {
        return switch (facing) {
            case NORTH -> Block.box(101.0D, 35.0D, -21.0D, 107.0D, 57.0D, -18.0D);
            case SOUTH -> Block.box(101.0D, 35.0D, 34.0D, 107.0D, 57.0D, 37.0D);
            case EAST -> Block.box(34.0D, 35.0D, 101.0D, 37.0D, 57.0D, 107.0D);
            default -> Block.box(-21.0D, 35.0D, 101.0D, -18.0D, 57.0D, 107.0D);
        };
    }

    /**
     * 208/16 = 13 cells wide, 192/16 = 12 tall and a span of 32/16 = 2 deep. For NORTH, depth runs
     * toward negative z, so z spans -16..16.
     */
    private static VoxelShape getFullDoorSelectionShape(Direction facing) {
        return switch (facing) {
            case NORTH -> Block.box(0.0D, 0.0D, -16.0D, 208.0D, 192.0D, 16.0D);
            case SOUTH -> Block.box(0.0D, 0.0D, 0.0D, 208.0D, 192.0D, 32.0D);
            case EAST -> Block.box(0.0D, 0.0D, 0.0D, 32.0D, 192.0D, 208.0D);
            default -> Block.box(-16.0D, 0.0D, 0.0D, 16.0D, 192.0D, 208.0D);
        };
    }

    /**
     * Tries the ARK block at pos itself first, then the stored controller of an "ark" proxy, then
     * that of an "ark_open_control" proxy. It returns null when none matches.
     */
    public static BlockPos findController(BlockGetter level, BlockPos pos) {
        if (MultiblockProxyHelper.isBlock(level, pos, ModBlocks.ARK.get())) {
            return pos;
        }
        BlockPos stored = MultiblockProxyHelper.findStoredController(level, pos, "ark",
            ModBlocks.ARK.get());
        if (stored != null) {
            return stored;
        }
        return MultiblockProxyHelper.findStoredController(level, pos, "ark_open_control",
            ModBlocks.ARK.get());
    }

    public static ItemStack getCloneStack() {
        return new ItemStack(ModBlocks.ARK_ITEM.get());
    }

    private static boolean isRemovedDefaultProxy(Level level, BlockPos controllerPos,
                                                 BlockPos proxyPos, Direction facing, boolean open) {
        // Removals are stored per facing name, per controller-relative offset and separately for
        // open and closed. On a client level nothing counts as removed.
        if (level instanceof ServerLevel serverLevel) {
            return ProxyDebugDefaults.get(serverLevel).isArkProfileRemoved(facing.getName(),
                new BlockPos(proxyPos.getX() - controllerPos.getX(),
                    proxyPos.getY() - controllerPos.getY(),
                    proxyPos.getZ() - controllerPos.getZ()),
                open);
        }
        return false;
    }

    private static boolean isArkProxy(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MultiblockProxyBlockEntity proxy
            && proxy.isType("ark");
    }

    private static List<BlockPos> getOpenControlPositions(BlockPos controllerPos, Direction facing) {
        // One cell at lateral 0, y 2, depth 1; for NORTH this is controller + (6, 2, -1).
        return List.of(offset(controllerPos, facing, 0, 2, 1));
    }

    private static boolean isOpenControlPosition(BlockPos controllerPos, Direction facing, BlockPos pos) {
        return getOpenControlPositions(controllerPos, facing).contains(pos);
    }

    private static List<BlockPos> getAddedProxyPositions(Level level, BlockPos controllerPos,
                                                         Direction facing) {
        // Stored base offsets suppress added offsets entirely. Client levels get none either.
        if (level instanceof ServerLevel serverLevel) {
            ProxyDebugDefaults defaults = ProxyDebugDefaults.get(serverLevel);
            if (defaults.hasArkBaseProxies()) {
                return List.of();
            }
            List<BlockPos> positions = new ArrayList<>();
            for (BlockPos offset : defaults.getAddedProxyOffsets("ark", facing.getName())) {
                positions.add(controllerPos.offset(offset));
            }
            return positions;
        }
        return List.of();
    }

    private static List<BlockPos> getManagedProxyPositions(Level level, BlockPos controllerPos,
                                                           Direction facing) {
        List<BlockPos> positions = new ArrayList<>(getBaseProxyPositions(level, controllerPos, facing));
        positions.addAll(getAddedProxyPositions(level, controllerPos, facing));
        return positions;
    }

    private static List<BlockPos> getBaseProxyPositions(Level level, BlockPos controllerPos,
                                                        Direction facing) {
        // Stored base offsets, when present, are relative to the controller. Otherwise, and always
        // on a client level, the computed footprint is used.
        if (level instanceof ServerLevel serverLevel) {
            ProxyDebugDefaults defaults = ProxyDebugDefaults.get(serverLevel);
            if (defaults.hasArkBaseProxies()) {
                List<BlockPos> positions = new ArrayList<>();
                for (BlockPos offset : defaults.getArkBaseProxyOffsets(facing.getName())) {
                    positions.add(controllerPos.offset(offset));
                }
                return positions;
            }
        }
        return getFootprint(controllerPos, facing);
    }

    private static void removeLegacyOpenControlProxy(Level level, BlockPos controllerPos, Direction facing) {
        // The control's old cell, one row above the current one at y 2.
        BlockPos oldControlPos = offset(controllerPos, facing, 0, 3, 1);
        if (isOpenControlProxy(level, oldControlPos)) {
            level.removeBlock(oldControlPos, false);
        }
    }

    private static List<BlockPos> getFootprint(BlockPos controllerPos, Direction facing) {
        List<BlockPos> positions = new ArrayList<>();
        // The result includes the controller cell (lateral -6, y 0, depth 0), which is why callers
        // skip controllerPos.
        for (int depth = 0; depth < 2; depth++) {
            for (int y = 0; y < HEIGHT; y++) {
                for (int lateral = -RADIUS_X; lateral <= RADIUS_X; lateral++) {
                    if (isDoorCell(lateral, y)) {
                        positions.add(offset(controllerPos, facing, lateral, y, depth));
                    }
                }
            }
        }
        return positions;
    }

    // A cell belongs to the door if it lies inside the ellipse, in the central column or on the frame
    private static boolean isDoorCell(int lateral, int y) {
        // The ellipse is centred on row 5 with half-width 6 and half-height 5.4, plus 3% slack. At
        // (6, 5): 1.0 ≤ 1.03, inside. At (6, 0): 1 + (5/5.4)² ≈ 1.857, outside, but row 0 column
        // 12 is '#', so it is still a cell.
        double nx = lateral / 6.0D;
        double ny = (y - 5.0D) / 5.4D;
        return nx * nx + ny * ny <= 1.03D || Math.abs(lateral) <= 1 || isFrameCell(lateral, y);
    }

    /**
     * Offsets measured from the controller corner, as offset() produces them.
     */
    public static boolean isDefaultProxyOffset(Direction facing, BlockPos offset) {
        return isDoorCellFromOffset(facing, offset, true);
    }

    /**
     * Offsets measured from the door's centre column, without the RADIUS_X shift.
     */
    public static boolean isLegacyCenteredDefaultProxyOffset(Direction facing, BlockPos offset) {
        return isDoorCellFromOffset(facing, offset, false);
    }

    private static boolean isDoorCellFromOffset(Direction facing, BlockPos offset,
                                                boolean cornerAnchored) {
        // For NORTH offset (12, 0, 0), corner mode gives lateral 6, a '#' in row 0, so the result
        // is true. Centred mode gives lateral 12: the ellipse term is 4 > 1.03, |12| > 1 and
        // isFrameCell is out of range, so the result is false.
        int anchor = cornerAnchored ? RADIUS_X : 0;
        int lateral;
        int depth;
        switch (facing) {
            case NORTH -> {
                lateral = offset.getX() - anchor;
                depth = -offset.getZ();
            }
            case SOUTH -> {
                lateral = offset.getX() - anchor;
                depth = offset.getZ();
            }
            case EAST -> {
                lateral = offset.getZ() - anchor;
                depth = offset.getX();
            }
            case WEST -> {
                lateral = offset.getZ() - anchor;
                depth = -offset.getX();
            }
            default -> {
                return false;
            }
        }
        return depth >= 0 && depth < 2 && isDoorCell(lateral, offset.getY());
    }

    private static boolean isFrameCell(int lateral, int y) {
        // The range checks make out-of-range cells such as lateral 7 or y 12 return false instead
        // of throwing from the array or charAt.
        return y >= 0 && y < FRAME_CELLS.length
            && lateral >= -RADIUS_X && lateral <= RADIUS_X
            && FRAME_CELLS[y].charAt(lateral + RADIUS_X) == '#';
    }

    // The controller sits at the door's corner, so lateral offsets are shifted by the radius
    private static BlockPos offset(BlockPos controllerPos, Direction facing, int lateral, int y, int depth) {
        // For SOUTH, lateral 0 at depth 1 maps to (6, y, 1). For EAST it maps to (1, y, 6). For
        // NORTH depth goes to negative z, for WEST to negative x.
        int anchoredLateral = lateral + RADIUS_X;
        return facing.getAxis() == Direction.Axis.Z
            ? controllerPos.offset(anchoredLateral, y, facing.getStepZ() * depth)
            : controllerPos.offset(facing.getStepX() * depth, y, anchoredLateral);
    }

    private static boolean isOpenState(BlockState state) {
        // Only ANIMATION value 2 counts as open; a null or non-door state counts as closed.
        return state != null
            && state.getBlock() instanceof ArkDoorBlock
            && state.getValue(ArkDoorBlock.ANIMATION) == 2;
    }

    private static Direction getFacing(BlockState state) {
        // Falls back to NORTH when the state is null or not the door block, for example once the
        // controller has been removed.
        return state != null && state.getBlock() instanceof ArkDoorBlock
            ? state.getValue(ArkDoorBlock.FACING)
            : Direction.NORTH;
    }

}
