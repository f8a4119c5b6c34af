/*
 * GeckoLib model for the BigO door. It chooses geometry and texture from the block entity's
 * usesOriginalTexture flag instead of DoorTextureBrush, and both variants share a single animation
 * file.
 */
package hu.zennerel.model;

import hu.zennerel.blockentity.BigODoorBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class BigODoorModel extends GeoModel<BigODoorBlockEntity> {
  @Override
  public ResourceLocation getModelResource(BigODoorBlockEntity animatable) {
    // Geometry and texture test the same flag, so a door never pairs one variant's geometry with
    // the other variant's texture.
    return ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", animatable.usesOriginalTexture() ? "geo/bigo_original.geo.json" : "geo/bigo.geo.json");
  }
  @Override
  public ResourceLocation getTextureResource(BigODoorBlockEntity animatable) {
    return ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", animatable.usesOriginalTexture() ? "textures/block/bigo_original.png" : "textures/block/bigo.png");
  }
  @Override
  public ResourceLocation getAnimationResource(BigODoorBlockEntity animatable) {
    // One animation serves both geometries, so both variants need matching animated bones.
    return ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "animations/bigo.animation.json");
  }
}
