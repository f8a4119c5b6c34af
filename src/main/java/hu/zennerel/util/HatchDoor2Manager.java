/*
 * Keeps a multi-block hatch consistent: one controller block plus proxy blocks, each proxy storing
 * its signed offset from the controller in block-state properties. placeParts fills the base.
 * setAnimation refreshes owned base proxies, then adds raised leaf proxies for animation 1 or 2 or
 * strips them for any other value. request, toggle and redstone decide when a move starts, keeping
 * timing on the controller's block entity. Proxy removal goes through removeOne, which flags the
 * position in a shared set during the write.
 */
package hu.zennerel.util;

import hu.zennerel.block.HatchDoor2Block;
import hu.zennerel.block.HatchDoor2ProxyBlock;
import hu.zennerel.block.WaterloggedHatchProxyBlock;
import hu.zennerel.blockentity.HatchDoor2BlockEntity;
import hu.zennerel.registry.ModBlocks;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class HatchDoor2Manager {
    private HatchDoor2Manager() {
    }

    /**
     * Holds a position only while removeOne's setBlock runs, so isRemovingPart is true for
     * callbacks fired inside that write.
     */
    private static final Set<BlockPos> REMOVING = new HashSet<>();

    public static boolean isRemovingPart(BlockPos pos) {
        return REMOVING.contains(pos);
    }

    private static void removeOne(Level level, BlockPos pos) {
        // An immutable copy is stored since the caller may pass a mutable position; remove matches
        // by equals.
        REMOVING.add(pos.immutable());
        try {
            // The proxy becomes its fluid's legacy block, water if waterlogged and air otherwise;
            // flag 3 notifies neighbours and clients.
            level.setBlock(pos, level.getBlockState(pos).getFluidState().createLegacyBlock(), 3);
        } finally {
            REMOVING.remove(pos);
        }
    }

    /**
     * Resolves a structure proxy back to the main controller with a pure
     * state/property lookup.
     */
    public static BlockPos findController(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.is(ModBlocks.HATCH_DOOR2.get())) {
            return pos;
        }
        if (!state.is(ModBlocks.HATCH_DOOR2_PROXY.get())) {
            return null;
        }
        // A proxy at (10, 64, 10) with offsets x −1, y 0, z 1 resolves to (11, 64, 9), which must
        // hold a controller or null is returned.
        BlockPos main = pos.offset(-HatchDoor2Offsets.x(state),
                -HatchDoor2Offsets.decode(state.getValue(HatchDoor2ProxyBlock.OFFSET_Y)),
                -HatchDoor2Offsets.z(state));
        return level.getBlockState(main).is(ModBlocks.HATCH_DOOR2.get()) ? main : null;
    }

    /**
     * Validates the base volume. Every part must be the controller itself,
     * already belong to this same hatch, or be a replaceable block inside the
     * build height.
     */
    public static boolean canPlace(Level level, BlockPos pos) {
        return canPlace(level, pos, false, Direction.NORTH);
    }

    public static boolean canPlace(Level level, BlockPos pos, boolean wall,
            Direction facing) {
        // && binds tighter than ||, so a cell passes in any of three cases: the origin already
        // holds the controller, the cell is a proxy this origin owns at this offset, or it is
        // replaceable inside the build height. The first failing cell rejects the whole placement.
        for (BlockPos offset : HatchWallMount.base(wall, facing)) {
            BlockPos part = pos.offset(offset);
            if (part.equals(pos) && level.getBlockState(part).is(ModBlocks.HATCH_DOOR2.get())
                    || owned(level.getBlockState(part), offset.getX(), offset.getY(), offset.getZ())
                    || !level.isOutsideBuildHeight(part) && level.getBlockState(part).canBeReplaced()) {
                continue;
            }
            return false;
        }
        return true;
    }

    public static void placeParts(Level level, BlockPos pos, BlockState controller) {
        boolean wall = controller.getValue(HatchDoor2Block.WALL);
        Direction facing = controller.getValue(HatchDoor2Block.FACING);
        if (!canPlace(level, pos, wall, facing)) {
            // A base that can't fit breaks the controller with drops instead of leaving a partial
            // hatch.
            level.destroyBlock(pos, true);
            return;
        }
        for (BlockPos offset : HatchWallMount.base(wall, facing)) {
            if (!offset.equals(BlockPos.ZERO)) {
                putPart(level, pos, offset, controller, controller.getValue(HatchDoor2Block.ANIMATION));
            }
        }
    }

    /**
     * A proxy's stored offset must equal the offset being checked, which means its controller sits
     * at this same origin.
     */
    private static boolean owned(BlockState state, int x, int y, int z) {
        return state.is(ModBlocks.HATCH_DOOR2_PROXY.get())
                && HatchDoor2Offsets.x(state) == x
                && HatchDoor2Offsets.decode(state.getValue(HatchDoor2ProxyBlock.OFFSET_Y)) == y
                && HatchDoor2Offsets.z(state) == z;
    }

    private static void putPart(Level level, BlockPos pos, BlockPos offset, BlockState main, int animation) {
        // Animation comes in as an argument because setAnimation passes the new value while its
        // main state is still the old one; offsets outside −2..2 make encode throw.
        BlockState next = ModBlocks.HATCH_DOOR2_PROXY.get().defaultBlockState()
                .setValue(HatchDoor2ProxyBlock.OFFSET_X, HatchDoor2Offsets.encode(offset.getX()))
                .setValue(HatchDoor2ProxyBlock.OFFSET_Y, HatchDoor2Offsets.encode(offset.getY()))
                .setValue(HatchDoor2ProxyBlock.OFFSET_Z, HatchDoor2Offsets.encode(offset.getZ()))
                .setValue(HatchDoor2Block.FACING, main.getValue(HatchDoor2Block.FACING))
                .setValue(HatchDoor2Block.ANIMATION, animation)
                .setValue(HatchDoor2Block.WALL, main.getValue(HatchDoor2Block.WALL));
        level.setBlock(pos.offset(offset),
                WaterloggedHatchProxyBlock.withRetainedWater(next,
                        level.getBlockState(pos.offset(offset))),
                3);
    }

    /** Only open-leaf cells outside the base may re-create parts. */
    private static void syncRaisedParts(Level level, BlockPos pos, BlockState main, int animation) {
        // Base cells are skipped since setAnimation already refreshed them; other blocks in the
        // swing path stay unless canOccupyRaisedCell accepts them.
        for (BlockPos offset : HatchDoor2Geometry.openCells(main.getValue(HatchDoor2Block.FACING),
                main.getValue(HatchDoor2Block.WALL))) {
            if (HatchDoor2Geometry.isBaseCell(offset.getX(), offset.getY(), offset.getZ(),
                    main.getValue(HatchDoor2Block.WALL), main.getValue(HatchDoor2Block.FACING)))
                continue;
            BlockPos part = pos.offset(offset);
            BlockState state = level.getBlockState(part);
            if (owned(state, offset.getX(), offset.getY(), offset.getZ())
                    || WaterloggedHatchProxyBlock.canOccupyRaisedCell(state)) {
                putPart(level, pos, offset, main, animation);
            }
        }
    }

    private static void cleanupParts(Level level, BlockPos pos, boolean includeBase) {
        // Scans offsets −2..2 on each axis, the whole encodable range, so every proxy this origin
        // can own is found.
        for (int x = -2; x <= 2; x++)
            for (int y = -2; y <= 2; y++)
                for (int z = -2; z <= 2; z++) {
                    if (x == 0 && y == 0 && z == 0)
                        continue;
                    // Skipping base cells reads wall and facing from pos, which must still be a
                    // controller here.
                    if (!includeBase) {
                        BlockState main = level.getBlockState(pos);
                        if (HatchDoor2Geometry.isBaseCell(x, y, z,
                                main.getValue(HatchDoor2Block.WALL), main.getValue(HatchDoor2Block.FACING)))
                            continue;
                    }
                    BlockPos part = pos.offset(x, y, z);
                    if (owned(level.getBlockState(part), x, y, z))
                        removeOne(level, part);
                }
    }

    public static void removeParts(Level level, BlockPos pos) {
        cleanupParts(level, pos, true);
    }

    public static void setAnimation(ServerLevel level, BlockPos pos, int animation) {
        BlockState main = level.getBlockState(pos);
        if (!main.is(ModBlocks.HATCH_DOOR2.get()))
            return;
        // Base proxies are rewritten only if still owned, so a missing base part is not recreated.
        level.setBlock(pos, main.setValue(HatchDoor2Block.ANIMATION, animation), 3);
        for (BlockPos offset : HatchWallMount.base(main.getValue(HatchDoor2Block.WALL),
                main.getValue(HatchDoor2Block.FACING))) {
            if (!offset.equals(BlockPos.ZERO)
                    && owned(level.getBlockState(pos.offset(offset)), offset.getX(), offset.getY(), offset.getZ()))
                putPart(level, pos, offset, main, animation);
        }
        // Open-leaf proxies exist during opening (1) and open (2); closing (3) and any other value
        // remove them.
        if (animation == 1 || animation == 2)
            syncRaisedParts(level, pos, main, animation);
        else
            cleanupParts(level, pos, false);
    }

    public static void request(ServerLevel level, BlockPos pos, boolean open) {
        BlockState state = level.getBlockState(pos);
        if (!state.is(ModBlocks.HATCH_DOOR2.get())
                || !(level.getBlockEntity(pos) instanceof HatchDoor2BlockEntity door))
            return;
        // Mid-move (1 or 3) only the desired end is recorded. Otherwise a move starts only if the
        // target differs: at 0, asking open gives (false) != true and starts opening as 1; at 2,
        // asking open does nothing.
        int animation = state.getValue(HatchDoor2Block.ANIMATION);
        if (animation == 1 || animation == 3)
            door.setDesiredOpen(open);
        else if ((animation == 2) != open) {
            door.begin(open);
            setAnimation(level, pos, open ? 1 : 3);
        }
    }

    public static void toggle(ServerLevel level, BlockPos pos) {
        // The target is the inverse of the block entity's desired state, not of the current
        // animation.
        if (level.getBlockEntity(pos) instanceof HatchDoor2BlockEntity door)
            request(level, pos, !door.desiredOpen());
    }

    public static void redstone(ServerLevel level, BlockPos pos) {
        if (DoorControllerLinks.shouldBlockExternalRedstone(level, pos))
            return;
        BlockState state = level.getBlockState(pos);
        if (!state.is(ModBlocks.HATCH_DOOR2.get())
                || !(level.getBlockEntity(pos) instanceof HatchDoor2BlockEntity door))
            return;
        // Powered if any base cell gets a neighbour signal; unchanged power returns early, so only
        // edges act.
        boolean powered = false;
        for (BlockPos offset : HatchWallMount.base(state.getValue(HatchDoor2Block.WALL),
                state.getValue(HatchDoor2Block.FACING)))
            powered |= level.hasNeighborSignal(pos.offset(offset));
        if (powered == state.getValue(HatchDoor2Block.POWERED))
            return;
        // Flag 2 updates clients without notifying neighbours.
        level.setBlock(pos, state.setValue(HatchDoor2Block.POWERED, powered), 2);
        // A rising edge stamps the tick and toggles. A falling edge closes only after at least 50
        // ticks of power, so power from tick 100 to 160 closes, but 100 to 130 leaves the toggled
        // state.
        if (powered) {
            door.powerStarted = level.getGameTime();
            toggle(level, pos);
        } else if (level.getGameTime() - door.powerStarted >= 50L) {
            request(level, pos, false);
        }
        // Marks the block entity for saving so powerStarted persists.
        door.setChanged();
    }
}
