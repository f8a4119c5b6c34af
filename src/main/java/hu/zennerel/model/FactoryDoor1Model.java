package hu.zennerel.model;

import hu.zennerel.blockentity.FactoryDoor1BlockEntity;
import hu.zennerel.util.DoorTextureBrush;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model for the first factory door. The default locations are built once as constants,
 * geometry and texture pass through DoorTextureBrush.resource, and the animation is returned
 * unchanged.
 */
public class FactoryDoor1Model extends GeoModel<FactoryDoor1BlockEntity> {
  /**
   * Building the locations at class load avoids creating new ones on every render call.
   */
  private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "geo/factory_door1.geo.json");
  private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "textures/block/factory_door1.png");
  private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "animations/factory_door1.animation.json");
  @Override public ResourceLocation getModelResource(FactoryDoor1BlockEntity animatable) { return DoorTextureBrush.resource(animatable, MODEL); }
  @Override public ResourceLocation getTextureResource(FactoryDoor1BlockEntity animatable) { return DoorTextureBrush.resource(animatable, TEXTURE); }
  /**
   * The animation is never brushed, so every texture variant uses the same animation.
   */
  @Override public ResourceLocation getAnimationResource(FactoryDoor1BlockEntity animatable) { return ANIMATION; }
}
