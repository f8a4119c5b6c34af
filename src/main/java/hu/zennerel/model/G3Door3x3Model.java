package hu.zennerel.model;

import hu.zennerel.blockentity.G3Door3x3BlockEntity;
import hu.zennerel.util.DoorTextureBrush;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model for the 3x3 door. Its default geometry and texture pass through
 * DoorTextureBrush.resource, so a brushed door can replace both, while the animation file is
 * fixed.
 */
public class G3Door3x3Model extends GeoModel<G3Door3x3BlockEntity> {
  @Override
  public ResourceLocation getModelResource(G3Door3x3BlockEntity animatable) {
    return DoorTextureBrush.resource(animatable, ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "geo/g3_door_3x3.geo.json"));
  }

  @Override
  public ResourceLocation getTextureResource(G3Door3x3BlockEntity animatable) {
    // The texture path orders its words differently from the geometry path, and must match the
    // asset file name exactly.
    return DoorTextureBrush.resource(animatable, ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "textures/block/g3_3x3_door.png"));
  }

  @Override
  public ResourceLocation getAnimationResource(G3Door3x3BlockEntity animatable) {
    // The animation is returned directly, without the brush.
    return ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "animations/g3_door_3x3.animation.json");
  }
}
