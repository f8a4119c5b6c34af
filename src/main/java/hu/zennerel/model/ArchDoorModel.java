/*
 * GeckoLib model for the arch door. Geometry and texture both pass through
 * DoorTextureBrush.resource with the default arch door files, so a brushed door can switch them,
 * while the animation stays fixed.
 */
package hu.zennerel.model;

import hu.zennerel.blockentity.ArchDoorBlockEntity;
import hu.zennerel.util.DoorTextureBrush;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ArchDoorModel extends GeoModel<ArchDoorBlockEntity> {
  @Override public ResourceLocation getModelResource(ArchDoorBlockEntity animatable) {
    return DoorTextureBrush.resource(animatable, ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "geo/arch_door.geo.json"));
  }
  @Override public ResourceLocation getTextureResource(ArchDoorBlockEntity animatable) {
    return DoorTextureBrush.resource(animatable, ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "textures/block/arch_door.png"));
  }
  /**
   * The animation bypasses the brush, so every texture variant shares one animation file and its
   * bone names.
   */
  @Override public ResourceLocation getAnimationResource(ArchDoorBlockEntity animatable) {
    return ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "animations/arch_door.animation.json");
  }
}
