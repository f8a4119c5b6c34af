/*
 * Gives GeckoLib the geometry, texture and animation locations it needs to draw a ramp block
 * entity. The geometry and animation are constants, and the texture for each ramp comes from
 * DoorTextureBrush.simpleTexture, given that ramp and the built-in ramp texture.
 */
package hu.zennerel.model;

import hu.zennerel.blockentity.RampBlockEntity;
import hu.zennerel.util.DoorTextureBrush;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * Only the texture goes through DoorTextureBrush.simpleTexture, so a brush changes the ramp's look
 * but never its geometry or animation.
 */
public class RampModel extends GeoModel<RampBlockEntity> {
  /**
   * These paths resolve under assets/g3project_doors_reborn/, so moving any of these files means
   * changing its path here.
   */
  private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "geo/ramp.geo.json");
  private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "textures/block/ramp.png");
  private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "animations/ramp.animation.json");
  @Override public ResourceLocation getModelResource(RampBlockEntity ramp) { return MODEL; }
  @Override public ResourceLocation getTextureResource(RampBlockEntity ramp) { return DoorTextureBrush.simpleTexture(ramp, TEXTURE); }
  @Override public ResourceLocation getAnimationResource(RampBlockEntity ramp) { return ANIMATION; }
}
