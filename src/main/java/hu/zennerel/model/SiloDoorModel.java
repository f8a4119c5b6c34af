/*
 * Resolves the GeckoLib resources for SiloDoorBlockEntity from three static constants created when
 * the class loads, so every call and every silo door gets identical locations.
 */
package hu.zennerel.model;

import hu.zennerel.blockentity.SiloDoorBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SiloDoorModel extends GeoModel<SiloDoorBlockEntity> {

    /**
     * fromNamespaceAndPath validates the path when these constants are initialised, so a malformed
     * path here fails at class load rather than at render time.
     */
    private static final ResourceLocation MODEL     = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn",
            "geo/silo_door.geo.json");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn",
            "animations/silo_door.animation.json");
    private static final ResourceLocation TEXTURE   = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn",
            "textures/block/silo_door.png");

    @Override
    public ResourceLocation getModelResource(SiloDoorBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(SiloDoorBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(SiloDoorBlockEntity animatable) {
        return ANIMATION;
    }
}
