/*
 * GeckoLib model for the third hatch door, built the same way: fixed geometry and animation
 * constants, with only the texture passed through DoorTextureBrush.simpleTexture.
 */
package hu.zennerel.model;

import hu.zennerel.blockentity.HatchDoor3BlockEntity;
import hu.zennerel.util.DoorTextureBrush;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class HatchDoor3Model extends GeoModel<HatchDoor3BlockEntity> {
  private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "geo/hatch_door3.geo.json");
  private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "textures/block/hatch_door3.png");
  private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "animations/hatch_door3.animation.json");
  /**
   * The geometry is returned unchanged, so every texture for this hatch must fit one model layout.
   */
  @Override public ResourceLocation getModelResource(HatchDoor3BlockEntity door) { return MODEL; }
  /**
   * The default texture is the fallback that simpleTexture works from for this door.
   */
  @Override public ResourceLocation getTextureResource(HatchDoor3BlockEntity door) { return DoorTextureBrush.simpleTexture(door, TEXTURE); }
  @Override public ResourceLocation getAnimationResource(HatchDoor3BlockEntity door) { return ANIMATION; }
}
