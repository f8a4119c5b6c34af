/*
 * Coordinates a ramp controller block with the proxy blocks that fill every cell its moving
 * surface sweeps through. Open and close requests from toggle, redstone or direct callers go
 * through request, which checks the animation state, checks that the whole sweep is clear,
 * installs proxies, starts the animation and then refreshes each proxy's light-blocking flag. The
 * static sets REMOVING and INSTALLING mark controllers whose proxies are being removed or placed
 * here, so redstone handling and other callers can ignore the block updates that result. shape and
 * collisionShape give each proxy cell its slice of the ramp geometry for the controller's current
 * facing and progress.
 */
package hu.zennerel.util;

import hu.zennerel.block.RampBlock;
import hu.zennerel.block.RampProxyBlock;
import hu.zennerel.blockentity.RampBlockEntity;
import hu.zennerel.blockentity.RampProxyBlockEntity;
import hu.zennerel.registry.ModBlocks;
import hu.zennerel.registry.ModSounds;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Coordinates the runtime multi-block ramp model and its generated proxy cells. */
public final class RampManager {
    /**
     * Controller positions whose proxies are being removed by this class; keyed only by position,
     * so the set is shared by every level.
     */
    private static final Set<BlockPos> REMOVING = new HashSet<>();
    private static final Set<BlockPos> INSTALLING = new HashSet<>();

    private RampManager() {
    }

    public static boolean isRemoving(BlockPos pos) {
        return REMOVING.contains(pos);
    }

    /**
     * The added flag keeps an outer trim that already marked this controller from being unmarked
     * here before that trim finishes.
     */
    public static void removeObsoleteProxy(Level level, BlockPos pos, BlockPos main) {
        boolean added = REMOVING.add(main.immutable());
        try {
            level.removeBlock(pos, false);
        } finally {
            if (added) {
                REMOVING.remove(main);
            }
        }
    }

    /**
     * Returns pos when it is the ramp itself, otherwise the controller named by the proxy, but
     * only if a ramp block still stands there; an orphaned proxy or any other block gives null.
     */
    public static BlockPos findController(BlockGetter level, BlockPos pos) {
        if (level.getBlockState(pos).is(ModBlocks.RAMP.get())) {
            return pos;
        }
        if (level.getBlockEntity(pos) instanceof RampProxyBlockEntity proxy) {
            BlockPos main = proxy.controller();
            if (main != null && level.getBlockState(main).is(ModBlocks.RAMP.get())) {
                return main;
            }
        }
        return null;
    }

    /**
     * Flips the desired state rather than the current animation, so two toggles during one
     * animation cancel out.
     */
    public static void toggle(ServerLevel level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof RampBlockEntity ramp) {
            request(level, pos, !ramp.desiredOpen(), null);
        }
    }

    /**
     * Returns true when the request is accepted, even if it only records the desired state;
     * returns false on the client, for a non-ramp position, or when the sweep is obstructed.
     */
    public static boolean request(Level level, BlockPos pos, boolean open, Player player) {
        if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof RampBlockEntity ramp)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        int animation = state.getValue(RampBlock.ANIMATION);
        // 1 and 3 are the opening and closing animations, 2 is fully open
        if (animation == 1 || animation == 3) {
            // Mid-animation only the desired state is stored; no clearance check is made and no
            // new animation starts.
            ramp.setDesiredOpen(open);
            return true;
        }
        // Already at the requested end state: for example, open=false with animation 0 gives
        // (false)==false, so nothing moves.
        if ((animation == 2) == open) {
            ramp.setDesiredOpen(open);
            return true;
        }

        // Every swept cell must be clear before any proxy is placed, so an obstructed ramp changes
        // no blocks.
        Direction facing = state.getValue(RampBlock.FACING);
        Set<BlockPos> sweep = RampGeometry.sweep(facing);
        if (!clear(level, pos, facing, sweep)) {
            if (player != null) {
                player.displayClientMessage(Component.literal("The ramp is obstructed. Clear the space below and in front of it."), true);
            }
            return false;
        }

        ramp.setDesiredOpen(open);
        // Proxies fill the whole sweep before the animation value changes.
        install(level, pos, sweep);
        level.setBlock(pos, state.setValue(RampBlock.ANIMATION, open ? 1 : 3), Block.UPDATE_ALL);
        // Must follow the animation change because blocksLight reads ANIMATION; with 1 or 3 set,
        // every proxy stops blocking light.
        syncLightBlocking(level, pos);
        level.playSound(null, pos, ModSounds.RAMP.get(), SoundSource.BLOCKS, 0.65F, 1.0F);
        return true;
    }

    /**
     * Updates are ignored while this controller is placing or removing its own proxies, because
     * those block changes cause neighbour updates. Power is sampled at every cell of the closed
     * footprint, and POWERED keeps the last reading so that only changes act. A rising edge
     * toggles; a falling edge closes only after 50 or more game ticks of power. For example, power
     * at tick 100 and release at 130 gives 30, so the ramp stays as toggled; release at 160 closes
     * it.
     */
    public static void redstone(ServerLevel level, BlockPos pos) {
        if (INSTALLING.contains(pos) || REMOVING.contains(pos)
                || DoorControllerLinks.shouldBlockExternalRedstone(level, pos)) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        if (!state.is(ModBlocks.RAMP.get()) || !(level.getBlockEntity(pos) instanceof RampBlockEntity ramp)) return;
        boolean powered = false;
        for (BlockPos offset : RampGeometry.cells(state.getValue(RampBlock.FACING), 0).keySet()) {
            if (level.hasNeighborSignal(pos.offset(offset))) {
                powered = true;
                break;
            }
        }
        if (powered == state.getValue(RampBlock.POWERED)) {
            return;
        }
        // UPDATE_CLIENTS syncs the power flag without the neighbour-update flag.
        level.setBlock(pos, state.setValue(RampBlock.POWERED, powered), Block.UPDATE_CLIENTS);
        if (powered) {
            ramp.powerStarted = level.getGameTime();
            toggle(level, pos);
        } else if (level.getGameTime() - ramp.powerStarted >= 50L) {
            request(level, pos, false, null);
        }
        ramp.setChanged();
    }

    /**
     * A proxy that names a different controller does not count as belonging to this ramp.
     */
    public static boolean owned(Level level, BlockPos pos, BlockPos main) {
        return level.getBlockEntity(pos) instanceof RampProxyBlockEntity proxy && main.equals(proxy.controller());
    }

    /**
     * Each cell must be loaded, inside build height and inside the world border. Apart from the
     * controller and this ramp's own proxies, each cell must also be replaceable and free of
     * fluid. An empty collection returns true.
     */
    public static boolean clear(Level level, BlockPos main, Direction facing, Collection<BlockPos> cells) {
        for (BlockPos offset : cells) {
            BlockPos pos = main.offset(offset);
            if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)) {
                return false;
            }
            if (!pos.equals(main) && !owned(level, pos, main) && (!level.getBlockState(pos).canBeReplaced() || !level.getFluidState(pos).isEmpty())) {
                return false;
            }
        }
        return true;
    }

    public static void install(Level level, BlockPos main, Collection<BlockPos> offsets) {
        // A nested install for the same controller returns at once; the finally block clears the
        // mark even if placement throws.
        if (!INSTALLING.add(main.immutable())) return;
        try {
            for (BlockPos offset : offsets) {
                if (offset.equals(BlockPos.ZERO)) continue;
                BlockPos pos = main.offset(offset);
                // Existing proxies of this ramp are kept, so repeated installs only fill the gaps.
                if (owned(level, pos, main)) continue;
                level.setBlock(pos, ModBlocks.RAMP_PROXY.get().defaultBlockState()
                        .setValue(RampProxyBlock.LIGHT_BLOCKING, blocksLight(level.getBlockState(main), offset)), Block.UPDATE_ALL);
                if (level.getBlockEntity(pos) instanceof RampProxyBlockEntity proxy) proxy.configure(main);
            }
            // Refreshes the light flag on proxies that were skipped above because they already
            // existed.
            syncLightBlocking(level, main);
        } finally {
            INSTALLING.remove(main);
        }
    }

    /** Proxy cells block light only while the ramp is closed and they belong to its closed footprint. */
    public static boolean blocksLight(BlockState controller, BlockPos offset) {
        // Sweep cells outside the closed footprint therefore never block light.
        return controller.getValue(RampBlock.ANIMATION) == 0
                && RampGeometry.cells(controller.getValue(RampBlock.FACING), 0).containsKey(offset);
    }

    /**
     * Walks the full sweep but rewrites only loaded proxies owned by this controller whose flag
     * differs, so a call with nothing to change places no blocks.
     */
    public static void syncLightBlocking(Level level, BlockPos main) {
        BlockState controller = level.getBlockState(main);
        for (BlockPos offset : RampGeometry.sweep(controller.getValue(RampBlock.FACING))) {
            BlockPos pos = main.offset(offset);
            if (!offset.equals(BlockPos.ZERO) && level.hasChunkAt(pos) && owned(level, pos, main)) {
                BlockState state = level.getBlockState(pos);
                boolean blocks = blocksLight(controller, offset);
                if (state.getValue(RampProxyBlock.LIGHT_BLOCKING) != blocks) {
                    level.setBlock(pos, state.setValue(RampProxyBlock.LIGHT_BLOCKING, blocks), Block.UPDATE_ALL);
                }
            }
        }
    }

    /**
     * keep holds offsets relative to main; owned proxies in the sweep whose offset is not in keep
     * are removed. Returns without work if this controller is already being removed.
     */
    public static void trim(Level level, BlockPos main, Direction facing, Set<BlockPos> keep) {
        if (!REMOVING.add(main.immutable())) return;
        try {
            for (BlockPos offset : RampGeometry.sweep(facing)) {
                BlockPos pos = main.offset(offset);
                if (!keep.contains(offset) && level.hasChunkAt(pos) && owned(level, pos, main)) {
                    level.removeBlock(pos, false);
                }
            }
        } finally {
            REMOVING.remove(main);
        }
    }

    /**
     * The cell's shape is the controller's geometry at the current progress for offset pos minus
     * main; for example, a cell one block east of main uses offset (1,0,0). A missing controller,
     * a non-ramp block or an offset absent at this progress gives an empty shape.
     */
    public static VoxelShape shape(BlockGetter level, BlockPos pos, BlockPos main) {
        if (main == null) return Shapes.empty();
        BlockState state = level.getBlockState(main);
        if (!(state.getBlock() instanceof RampBlock)) return Shapes.empty();
        return RampGeometry.cells(state.getValue(RampBlock.FACING), state.getValue(RampBlock.PROGRESS))
                .getOrDefault(pos.subtract(main), Shapes.empty());
    }

    /** On the server, gives players a shape from their recent contact pose while the ramp is not opening. */
    public static VoxelShape collisionShape(
            BlockGetter level, BlockPos pos, BlockPos main, CollisionContext context) {
        // Applies only on the server, for player contexts, and when the ramp is not in animation
        // 1.
        if (main != null && level instanceof Level world
                && !world.isClientSide() && context instanceof EntityCollisionContext entityContext
                && entityContext.getEntity() instanceof Player player
                && world.getBlockEntity(main) instanceof RampBlockEntity ramp) {
            BlockState state = world.getBlockState(main);
            if (state.getBlock() instanceof RampBlock
                    && state.getValue(RampBlock.ANIMATION) != 1) {
                Direction facing = state.getValue(RampBlock.FACING);
                int pose = state.getValue(RampBlock.PROGRESS);
                // Moves the body into controller-relative coordinates, the same frame as the
                // geometry offsets.
                AABB body = player.getBoundingBox().move(-main.getX(), -main.getY(), -main.getZ());
                int contactPose = ramp.riderHistory().collisionPose(player, world.getGameTime(), facing, pose, body);
                // A negative pose means the history gives no contact pose, so the plain current
                // shape is used.
                if (contactPose >= 0) {
                    return RampSurfaceContact.delayedPlayerShape(facing, contactPose, pos.subtract(main), body.minY);
                }
            }
        }
        return shape(level, pos, main);
    }
}
