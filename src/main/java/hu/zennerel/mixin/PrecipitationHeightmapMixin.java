/*
 * Injects at the return of Heightmap.Types.isOpaque. For MOTION_BLOCKING only, it swaps the
 * vanilla predicate for the one DoorPrecipitation.motionBlocking builds from it. Every other
 * heightmap type keeps its vanilla predicate.
 */
package hu.zennerel.mixin;

import hu.zennerel.util.DoorPrecipitation;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Heightmap.Types.class)
public abstract class PrecipitationHeightmapMixin {
  // Wraps the MOTION_BLOCKING predicate so closed doors count for precipitation.
  @Inject(method = "isOpaque", at = @At("RETURN"), cancellable = true, remap = false)
  private void g3doors$includeClosedDoors(CallbackInfoReturnable<Predicate<BlockState>> callback) {
    // The cast through Object is needed because, at compile time, the mixin class is not the enum
    // type it is applied to.
    if ((Object) this == Heightmap.Types.MOTION_BLOCKING) {
      callback.setReturnValue(DoorPrecipitation.motionBlocking(callback.getReturnValue()));
    }
  }
}
