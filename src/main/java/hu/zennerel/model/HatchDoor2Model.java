/*
 * GeckoLib model for the second hatch door. It follows the same pattern as the first: fixed
 * geometry and animation constants, and a texture chosen through DoorTextureBrush.simpleTexture
 * from the default.
 */
package hu.zennerel.model;

import hu.zennerel.blockentity.HatchDoor2BlockEntity;
import hu.zennerel.util.DoorTextureBrush;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class HatchDoor2Model extends GeoModel<HatchDoor2BlockEntity> {
  private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "geo/hatch_door2.geo.json");
  private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "textures/block/hatch_door2.png");
  private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "animations/hatch_door2.animation.json");
  /**
   * The geometry is fixed, so brushed textures must keep this model's layout.
   */
  @Override public ResourceLocation getModelResource(HatchDoor2BlockEntity door) { return MODEL; }
  /**
   * Only the texture goes through simpleTexture; the brush never sees the geometry.
   */
  @Override public ResourceLocation getTextureResource(HatchDoor2BlockEntity door) { return DoorTextureBrush.simpleTexture(door, TEXTURE); }
  @Override public ResourceLocation getAnimationResource(HatchDoor2BlockEntity door) { return ANIMATION; }
}
