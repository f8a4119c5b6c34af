/*
 * GeckoLib model for the first hatch door. Only the texture can vary, through
 * DoorTextureBrush.simpleTexture. Unlike the brushed door models above, the geometry and animation
 * are constants returned unchanged.
 */
package hu.zennerel.model;

import hu.zennerel.blockentity.HatchDoor1BlockEntity;
import hu.zennerel.util.DoorTextureBrush;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class HatchDoor1Model extends GeoModel<HatchDoor1BlockEntity> {
  private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "geo/hatch_door1.geo.json");
  private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "textures/block/hatch_door1.png");
  private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "animations/hatch_door1.animation.json");

  @Override
  public ResourceLocation getModelResource(HatchDoor1BlockEntity door) {
    return MODEL;
  }

  @Override
  public ResourceLocation getTextureResource(HatchDoor1BlockEntity door) {
    return DoorTextureBrush.simpleTexture(door, TEXTURE);
  }

  @Override
  public ResourceLocation getAnimationResource(HatchDoor1BlockEntity door) {
    return ANIMATION;
  }
}
