/*
 * Keeps a multi-block hatch door consistent around one controller block. Proxy blocks sit at fixed
 * offsets from the controller and store those offsets, so findController can trace any proxy back
 * to it. placeParts fills the base cells once canPlace accepts them. setAnimation rewrites the
 * animation value and then adds or strips the raised cells the open lid reaches, and request,
 * toggle and redstone drive it through the block entity's desired-open flag. Every part removal
 * goes through removeOne, which marks the position in a static set while the block changes.
 */
package hu.zennerel.util;

import hu.zennerel.block.HatchDoor3Block;
import hu.zennerel.block.HatchDoor3ProxyBlock;
import hu.zennerel.block.WaterloggedHatchProxyBlock;
import hu.zennerel.blockentity.HatchDoor3BlockEntity;
import hu.zennerel.registry.ModBlocks;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class HatchDoor3Manager {
    private HatchDoor3Manager() {}
    private static final Set<BlockPos> REMOVING = new HashSet<>();

    /**
     * True only while removeOne is replacing the block at pos, so callbacks set off by that
     * replacement can tell it apart from other changes.
     */
    public static boolean isRemovingPart(BlockPos pos) {
        return REMOVING.contains(pos);
    }

    private static void removeOne(Level level, BlockPos pos) {
        // An immutable copy is stored so a mutable position passed in cannot alter the set entry,
        // and the finally block clears it even if setBlock throws.
        REMOVING.add(pos.immutable());
        try {
            // The part becomes its fluid's legacy block, so a waterlogged cell turns into water
            // and a dry one into air.
            level.setBlock(pos, level.getBlockState(pos).getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
        } finally {
            REMOVING.remove(pos);
        }
    }

    /**
     * A controller returns pos itself; a proxy subtracts its decoded offsets, e.g. a proxy at (10,
     * 64, 5) storing (1, -1, 0) gives (9, 65, 5). Null when pos is neither, or when that cell no
     * longer holds a controller.
     */
    public static BlockPos findController(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.is(ModBlocks.HATCH_DOOR3.get())) {
            return pos;
        }
        if (!state.is(ModBlocks.HATCH_DOOR3_PROXY.get())) {
            return null;
        }

        BlockPos main = pos.offset(
                -HatchDoor3Offsets.x(state),
                -HatchDoor3Offsets.decode(state.getValue(HatchDoor3ProxyBlock.OFFSET_Y)),
                -HatchDoor3Offsets.z(state));
        return level.getBlockState(main).is(ModBlocks.HATCH_DOOR3.get()) ? main : null;
    }

    public static boolean canPlace(Level level, BlockPos pos) {
        return canPlace(level, pos, false, Direction.NORTH);
    }

    /**
     * A base cell blocks placement only if it is neither the controller at pos nor a proxy already
     * pointing back here with that offset, and it is also outside the build height or not
     * replaceable, so re-checking a placed door over its own parts succeeds.
     */
    public static boolean canPlace(Level level, BlockPos pos, boolean wall, Direction f) {
        for (BlockPos o : HatchWallMount.base(wall, f)) {
            BlockPos part = pos.offset(o);
            if ((!part.equals(pos) || !level.getBlockState(part).is(ModBlocks.HATCH_DOOR3.get()))
                    && !owned(level.getBlockState(part), o.getX(), o.getY(), o.getZ())
                    && (level.isOutsideBuildHeight(part) || !level.getBlockState(part).canBeReplaced())) {
                return false;
            }
        }

        return true;
    }

    public static void placeParts(Level level, BlockPos pos, BlockState controller) {
        boolean wall = controller.getValue(HatchDoor3Block.WALL);
        Direction f = controller.getValue(HatchDoor3Block.FACING);
        // A blocked base cell destroys the controller with drops rather than leaving a partial
        // door.
        if (!canPlace(level, pos, wall, f)) {
            level.destroyBlock(pos, true);
            return;
        }

        for (BlockPos o : HatchWallMount.base(wall, f)) {
            if (!o.equals(BlockPos.ZERO)) {
                putPart(level, pos, o, controller, controller.getValue(HatchDoor3Block.ANIMATION));
            }
        }
    }

    // True if the state is a proxy part that points back to a controller at the given offset
    private static boolean owned(BlockState state, int x, int y, int z) {
        return state.is(ModBlocks.HATCH_DOOR3_PROXY.get())
                && HatchDoor3Offsets.x(state) == x
                && HatchDoor3Offsets.decode(state.getValue(HatchDoor3ProxyBlock.OFFSET_Y)) == y
                && HatchDoor3Offsets.z(state) == z;
    }

    /**
     * Offsets outside -2..2 make encode throw. The state currently in the target cell is handed to
     * withRetainedWater before it is overwritten, and facing and wall are copied from main.
     */
    private static void putPart(Level level, BlockPos pos, BlockPos offset, BlockState main, int animation) {
        BlockState next = ModBlocks.HATCH_DOOR3_PROXY.get().defaultBlockState()
                .setValue(HatchDoor3ProxyBlock.OFFSET_X, HatchDoor3Offsets.encode(offset.getX()))
                .setValue(HatchDoor3ProxyBlock.OFFSET_Y, HatchDoor3Offsets.encode(offset.getY()))
                .setValue(HatchDoor3ProxyBlock.OFFSET_Z, HatchDoor3Offsets.encode(offset.getZ()))
                .setValue(HatchDoor3Block.FACING, main.getValue(HatchDoor3Block.FACING))
                .setValue(HatchDoor3Block.ANIMATION, animation)
                .setValue(HatchDoor3Block.WALL, main.getValue(HatchDoor3Block.WALL));
        level.setBlock(pos.offset(offset), WaterloggedHatchProxyBlock.withRetainedWater(next, level.getBlockState(pos.offset(offset))), Block.UPDATE_ALL);
    }

    /**
     * Only open-lid cells outside the base are touched, and only when they already hold this
     * door's proxy at that offset or canOccupyRaisedCell accepts their state; other blocks in the
     * lid's path stay.
     */
    private static void syncRaisedParts(Level level, BlockPos pos, BlockState main, int animation) {
        for (BlockPos offset : HatchDoor3Geometry.openCells(main.getValue(HatchDoor3Block.FACING), main.getValue(HatchDoor3Block.WALL))) {
            if (HatchDoor3Geometry.isBaseCell(offset.getX(), offset.getY(), offset.getZ(), main.getValue(HatchDoor3Block.WALL), main.getValue(HatchDoor3Block.FACING))) {
                continue;
            }
            BlockPos part = pos.offset(offset);
            BlockState state = level.getBlockState(part);
            if (owned(state, offset.getX(), offset.getY(), offset.getZ()) || WaterloggedHatchProxyBlock.canOccupyRaisedCell(state)) {
                putPart(level, pos, offset, main, animation);
            }
        }
    }

    /**
     * Scans the 5x5x5 cube around pos, the same -2..2 range encode allows, and removes only
     * proxies whose stored offset equals their position relative to pos, so a neighbouring door's
     * parts survive. With includeBase false the controller must still be at pos, since its wall
     * and facing are read.
     */
    private static void cleanupParts(Level level, BlockPos pos, boolean includeBase) {
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    if (x == 0 && y == 0 && z == 0) {
                        continue;
                    }
                    if (!includeBase) {
                        BlockState main = level.getBlockState(pos);
                        if (HatchDoor3Geometry.isBaseCell(x, y, z, main.getValue(HatchDoor3Block.WALL), main.getValue(HatchDoor3Block.FACING))) {
                            continue;
                        }
                    }
                    BlockPos part = pos.offset(x, y, z);
                    if (owned(level.getBlockState(part), x, y, z)) {
                        removeOne(level, part);
                    }
                }
            }
        }
    }

    public static void removeParts(Level level, BlockPos pos) {
        cleanupParts(level, pos, true);
    }

    /**
     * As request uses them, 1, 2 and 3 mean opening, open and closing; any other value counts as
     * closed and strips the raised cells. main keeps the old state, but only its facing and wall
     * are read afterwards.
     */
    public static void setAnimation(ServerLevel level, BlockPos pos, int animation) {
        BlockState main = level.getBlockState(pos);
        if (!main.is(ModBlocks.HATCH_DOOR3.get())) {
            return;
        }

        level.setBlock(pos, main.setValue(HatchDoor3Block.ANIMATION, animation), Block.UPDATE_ALL);
        for (BlockPos o : HatchWallMount.base(main.getValue(HatchDoor3Block.WALL), main.getValue(HatchDoor3Block.FACING))) {
            if (o.equals(BlockPos.ZERO)) {
                continue;
            }

            BlockPos part = pos.offset(o);
            if (owned(level.getBlockState(part), o.getX(), o.getY(), o.getZ())) {
                putPart(level, pos, o, main, animation);
            }
        }
        if (animation == 1 || animation == 2 || animation == 3) {
            syncRaisedParts(level, pos, main, animation);
        } else {
            cleanupParts(level, pos, false);
        }
    }

    public static void request(ServerLevel level, BlockPos pos, boolean open) {
        BlockState state = level.getBlockState(pos);
        if (!state.is(ModBlocks.HATCH_DOOR3.get())
                || !(level.getBlockEntity(pos) instanceof HatchDoor3BlockEntity entity)) {
            return;
        }

        int animation = state.getValue(HatchDoor3Block.ANIMATION);

        // While moving, only remember the requested end state
        if (animation == 1 || animation == 3) {
            entity.setDesiredOpen(open);
            return;
        }

        // Already at the target: animation 2 counts as open, any other settled value as closed.
        // Example: 0 with open=true starts begin(true) and animation 1; 2 with open=true returns
        // here.
        if ((animation == 2) == open) {
            return;
        }

        entity.begin(open);
        setAnimation(level, pos, open ? 1 : 3);
    }

    /**
     * Inverts desiredOpen() rather than the animation value, so a toggle during motion reverses
     * the queued target.
     */
    public static void toggle(ServerLevel level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof HatchDoor3BlockEntity entity) {
            request(level, pos, !entity.desiredOpen());
        }
    }

    public static void redstone(ServerLevel level, BlockPos pos) {
        if (DoorControllerLinks.shouldBlockExternalRedstone(level, pos)) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        if (!state.is(ModBlocks.HATCH_DOOR3.get())
                || !(level.getBlockEntity(pos) instanceof HatchDoor3BlockEntity entity)) {
            return;
        }

        boolean powered = false;
        for (BlockPos o : HatchWallMount.base(state.getValue(HatchDoor3Block.WALL), state.getValue(HatchDoor3Block.FACING))) {
            powered |= level.hasNeighborSignal(pos.offset(o));
        }
        if (powered == state.getValue(HatchDoor3Block.POWERED)) {
            return;
        }

        level.setBlock(pos, state.setValue(HatchDoor3Block.POWERED, powered), Block.UPDATE_CLIENTS);
        if (powered) {
            entity.powerStarted = level.getGameTime();
            toggle(level, pos);
        } else if (level.getGameTime() - entity.powerStarted >= 50L) {
            request(level, pos, false);
        }
        // Marks the block entity dirty so powerStarted gets saved.
        entity.setChanged();
    }
}
