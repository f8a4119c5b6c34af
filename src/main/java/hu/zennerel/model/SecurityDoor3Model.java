package hu.zennerel.model;

import hu.zennerel.blockentity.SecurityDoor3BlockEntity;
import hu.zennerel.util.DoorTextureBrush;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * Only the texture goes through DoorTextureBrush.simpleTexture. The geo and animation files are
 * also read by SecurityDoor3JointProfile and SecurityDoor3Sounds, so their paths must stay as they
 * are.
 */
public class SecurityDoor3Model extends GeoModel<SecurityDoor3BlockEntity> {
  private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "geo/securitydoor3.geo.json");
  private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "textures/block/securitydoor3.png");
  private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "animations/securitydoor3.animation.json");
  @Override public ResourceLocation getModelResource(SecurityDoor3BlockEntity door) { return MODEL; }
  @Override public ResourceLocation getTextureResource(SecurityDoor3BlockEntity door) { return DoorTextureBrush.simpleTexture(door, TEXTURE); }
  @Override public ResourceLocation getAnimationResource(SecurityDoor3BlockEntity door) { return ANIMATION; }
}
