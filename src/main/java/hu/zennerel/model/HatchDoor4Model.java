/*
 * Gives GeckoLib the geometry, texture and animation locations it needs to draw a hatch door 4
 * block entity. The geometry and animation are constants in the mod's namespace. The texture is
 * worked out for each door by DoorTextureBrush.simpleTexture, which gets the door and the built-in
 * hatch texture.
 */
package hu.zennerel.model;

import hu.zennerel.blockentity.HatchDoor4BlockEntity;
import hu.zennerel.util.DoorTextureBrush;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * Only the texture goes through DoorTextureBrush.simpleTexture. Geometry and animation stay fixed
 * for every door of this type.
 */
public class HatchDoor4Model extends GeoModel<HatchDoor4BlockEntity> {
  private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "geo/hatch_door4.geo.json");
  private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "textures/block/hatch_door4.png");
  private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "animations/hatch_door4.animation.json");
  @Override public ResourceLocation getModelResource(HatchDoor4BlockEntity door) { return MODEL; }
  /**
   * The door being drawn is passed in, so two hatches can come back with different textures.
   */
  @Override public ResourceLocation getTextureResource(HatchDoor4BlockEntity door) { return DoorTextureBrush.simpleTexture(door, TEXTURE); }
  @Override public ResourceLocation getAnimationResource(HatchDoor4BlockEntity door) { return ANIMATION; }
}
