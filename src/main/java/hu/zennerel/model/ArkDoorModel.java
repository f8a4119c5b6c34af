/*
 * GeckoLib model for the ark door. Geometry and texture go through DoorTextureBrush.resource with
 * the default ark files as the fallback, while one animation file serves every variant.
 */
package hu.zennerel.model;

import hu.zennerel.blockentity.ArkDoorBlockEntity;
import hu.zennerel.util.DoorTextureBrush;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ArkDoorModel extends GeoModel<ArkDoorBlockEntity> {
  @Override public ResourceLocation getModelResource(ArkDoorBlockEntity animatable) { return DoorTextureBrush.resource(animatable, ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "geo/ark.geo.json")); }
  @Override public ResourceLocation getTextureResource(ArkDoorBlockEntity animatable) { return DoorTextureBrush.resource(animatable, ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "textures/block/ark.png")); }
  /**
   * The animation is not brushed, so any swapped geometry has to keep the bone names this file
   * animates.
   */
  @Override public ResourceLocation getAnimationResource(ArkDoorBlockEntity animatable) {
    return ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "animations/ark.animation.json");
  }
}
