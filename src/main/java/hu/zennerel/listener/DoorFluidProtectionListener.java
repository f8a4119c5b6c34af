/*
 * Keeps fluids from changing doors and trapdoors. When a fluid-place event targets one of the
 * mod's non-replaceable door blocks or a plain vanilla door or trapdoor, the original state is
 * written back as the new state, so the block stays as it was.
 */
package hu.zennerel.listener;

import hu.zennerel.block.NonReplaceableDoorBlock;
import hu.zennerel.block.NonReplaceableDoorEntityBlock;

import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Prevents fluids from replacing door and trapdoor blocks when they flow over them.
 */
public final class DoorFluidProtectionListener {
    @SubscribeEvent
    public void onFluidPlace(BlockEvent.FluidPlaceBlockEvent event) {
        BlockState original = event.getOriginalState();

        // Both the mod's own door types and the vanilla door and trapdoor classes are matched
        // here, so ordinary doors are protected as well.
        if (original.getBlock() instanceof NonReplaceableDoorBlock
                || original.getBlock() instanceof NonReplaceableDoorEntityBlock
                || original.getBlock() instanceof DoorBlock
                || original.getBlock() instanceof TrapDoorBlock) {
            event.setNewState(original);
        }
    }
}
