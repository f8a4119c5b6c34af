/*
 * Maps every SecurityDoor1BlockEntity to one fixed set of GeckoLib resources: the geometry,
 * texture and animation locations are built once as static constants, and the three overrides
 * return them.
 */
package hu.zennerel.model;

import hu.zennerel.blockentity.SecurityDoor1BlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SecurityDoor1Model extends GeoModel<SecurityDoor1BlockEntity> {

    /**
     * Paths are relative to the namespace, so geo/security_door1.geo.json is looked up as
     * assets/g3project_doors_reborn/geo/security_door1.geo.json; renaming a file means changing
     * its path here.
     */
    private static final ResourceLocation MODEL     =
        ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "geo/security_door1.geo.json");
    private static final ResourceLocation TEXTURE   =
        ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "textures/block/security_door1.png");
    private static final ResourceLocation ANIMATION =
        ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "animations/security_door1.animation.json");

    @Override
    public ResourceLocation getModelResource(SecurityDoor1BlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(SecurityDoor1BlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(SecurityDoor1BlockEntity animatable) {
        return ANIMATION;
    }
}
