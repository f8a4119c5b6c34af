/*
 * Supplies GeckoLib with the geometry, texture and animation locations for
 * SecurityDoor2BlockEntity, returning the same three files whatever instance is passed.
 */
package hu.zennerel.model;

import hu.zennerel.blockentity.SecurityDoor2BlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SecurityDoor2Model extends GeoModel<SecurityDoor2BlockEntity> {

    /**
     * The geometry's bone names must match those keyed in the animation file, because GeckoLib
     * applies animation keyframes to bones by name.
     */
    @Override
    public ResourceLocation getModelResource(SecurityDoor2BlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn",
                "geo/security_door2.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(SecurityDoor2BlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn",
                "textures/block/security_door2.png");
    }

    @Override
    public ResourceLocation getAnimationResource(SecurityDoor2BlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn",
                "animations/security_door2.animation.json");
    }
}
