/*
 * Hooks the start of FlowingFluid's spread method and cancels it when the target block is one of
 * the mod's non-replaceable door types. Cancelling at the head returns before any spread work, so
 * the fluid never gets to replace the door.
 */
package hu.zennerel.mixin;

import hu.zennerel.block.NonReplaceableDoorBlock;
import hu.zennerel.block.NonReplaceableDoorEntityBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Safety net: stops fluids from spreading into non-replaceable door blocks.
 */
@Mixin(FlowingFluid.class)
public abstract class FlowingFluidMixin {

    /**
     * Both method names are listed with remapping off so the hook can match in either naming;
     * require = 0 lets loading go on without error if neither target is found.
     */
    @Inject(
            method = {"spreadTo", "m_6364_"},
            at = @At("HEAD"),
            remap = false,
            require = 0,
            cancellable = true
    )
    private void g3projectDoors$protectDoorBlocks(
            LevelAccessor level,
            BlockPos pos,
            BlockState state,
            Direction direction,
            FluidState toFluid,
            CallbackInfo ci
    ) {
        // Only the mod's own door classes are checked here, unlike the event listener, which also
        // covers plain doors and trapdoors.
        if (state.getBlock() instanceof NonReplaceableDoorBlock || state.getBlock() instanceof NonReplaceableDoorEntityBlock) {
            ci.cancel();
        }
    }
}
