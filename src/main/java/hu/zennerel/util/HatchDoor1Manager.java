/*
 * Runs the server-side open and close logic of the single-block hatch: it finds the controller
 * from a proxy, starts animations, and turns redstone edges into requests. request is the only
 * method here that writes ANIMATION; toggle and redstone both go through it. A request arriving
 * mid-animation is parked on the block entity's desired-open flag instead of acting. The proxy
 * sits one block opposite the controller's facing and is removed before each new animation begins.
 */
package hu.zennerel.util;

import hu.zennerel.block.HatchDoor1Block;
import hu.zennerel.block.HatchDoor1ProxyBlock;
import hu.zennerel.blockentity.HatchDoor1BlockEntity;
import hu.zennerel.registry.ModBlocks;
import hu.zennerel.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class HatchDoor1Manager {
    private HatchDoor1Manager() {}
    /**
     * Returns pos when it is the controller itself. Returns null when pos is neither block, or
     * when the proxy's neighbour is not a controller with the same facing, so a stray proxy
     * resolves to nothing.
     */
    public static BlockPos findController(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.is(ModBlocks.HATCH_DOOR1.get())) return pos;
        if (!state.is(ModBlocks.HATCH_DOOR1_PROXY.get())) return null;

        Direction proxyFacing = state.getValue(HatchDoor1ProxyBlock.FACING);
        BlockPos controller = pos.relative(proxyFacing);
        BlockState controllerState = level.getBlockState(controller);
        return controllerState.is(ModBlocks.HATCH_DOOR1.get())
                && controllerState.getValue(HatchDoor1Block.FACING) == proxyFacing
                ? controller : null;
    }
    /**
     * A proxy belongs to a controller only when it points back along the same facing, so a
     * neighbouring hatch's proxy is left alone.
     */
    private static boolean ownedProxy(BlockState state, Direction facing) {
        return state.is(ModBlocks.HATCH_DOOR1_PROXY.get())
                && state.getValue(HatchDoor1ProxyBlock.FACING) == facing;
    }
    public static void removeProxy(Level level, BlockPos controller, Direction facing) {
        BlockPos proxy = controller.relative(facing.getOpposite());
        if (ownedProxy(level.getBlockState(proxy), facing)) level.removeBlock(proxy, false);
    }
    /**
     * ANIMATION 1 marks opening, 3 marks closing and 2 marks open; any other value counts as
     * closed here.
     */
    public static void request(ServerLevel level, BlockPos pos, boolean shouldOpen) {
        BlockState state = level.getBlockState(pos);
        if (!state.is(ModBlocks.HATCH_DOOR1.get())
                || !(level.getBlockEntity(pos) instanceof HatchDoor1BlockEntity door)) return;
        int animation = state.getValue(HatchDoor1Block.ANIMATION);
        // Animation in progress: remember the request for when it finishes
        if (animation == 1 || animation == 3) {
            door.setDesiredOpen(shouldOpen);
            return;
        }
        // The hatch already rests in the requested state, so nothing happens.
        if ((animation == 2) == shouldOpen) return;
        // Removing the proxy can update neighbours and change or remove this block, so the state
        // is re-read and checked again before use.
        removeProxy(level, pos, state.getValue(HatchDoor1Block.FACING));
        state = level.getBlockState(pos);
        if (!state.is(ModBlocks.HATCH_DOOR1.get())) return;
        if (state.getValue(HatchDoor1Block.ANIMATION) == 1 || state.getValue(HatchDoor1Block.ANIMATION) == 3) {
            door.setDesiredOpen(shouldOpen);
            return;
        }
        // The block entity learns the target first. ANIMATION then becomes 1 or 3 with a full
        // update, and the null player lets every nearby player hear the sound.
        door.begin(shouldOpen);
        level.setBlock(pos, state.setValue(HatchDoor1Block.ANIMATION,
                shouldOpen ? 1 : 3), Block.UPDATE_ALL);
        level.playSound(null, pos, shouldOpen ? ModSounds.HATCH_DOOR1_OPEN.get()
                : ModSounds.HATCH_DOOR1_CLOSE.get(), SoundSource.BLOCKS, 0.65F, 1F);
    }

    /**
     * Flips the stored desired state rather than the current animation, so two toggles during one
     * animation cancel out.
     */
    public static void toggle(ServerLevel level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof HatchDoor1BlockEntity door) {
            request(level, pos, !door.desiredOpen());
        }
    }
    /**
     * Acts only on edges of the combined signal at the controller and the inside cell opposite its
     * facing. A rising edge records the game time and toggles. For example, power at tick 100
     * released at 160 lasts 60 ticks and closes the hatch, while a release at 130 lasts 30 and
     * leaves it alone.
     */
    public static void redstone(ServerLevel level, BlockPos pos) {
        if (DoorControllerLinks.shouldBlockExternalRedstone(level, pos)) return;
        BlockState state = level.getBlockState(pos);
        if (!state.is(ModBlocks.HATCH_DOOR1.get())
                || !(level.getBlockEntity(pos) instanceof HatchDoor1BlockEntity door)) return;

        BlockPos inside = pos.relative(state.getValue(HatchDoor1Block.FACING).getOpposite());
        boolean powered = level.hasNeighborSignal(pos) || level.hasNeighborSignal(inside);
        if (powered == state.getValue(HatchDoor1Block.POWERED)) return;
        // UPDATE_CLIENTS syncs POWERED to clients without notifying neighbours.
        level.setBlock(pos, state.setValue(HatchDoor1Block.POWERED, powered), Block.UPDATE_CLIENTS);
        if (powered) {
            door.powerStarted = level.getGameTime();
            toggle(level, pos);
        } else if (level.getGameTime() - door.powerStarted >= 50L) {
            // A long pulse closes the hatch when the signal ends
            request(level, pos, false);
        }
        // Marks the block entity as changed after powerStarted or its desired state moved.
        door.setChanged();
    }
}
