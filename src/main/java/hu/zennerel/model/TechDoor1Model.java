/*
 * Returns fixed GeckoLib resources for TechDoor1BlockEntity, built once into static constants that
 * the three one-line overrides hand back unchanged.
 */
package hu.zennerel.model;

import hu.zennerel.blockentity.TechDoor1BlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class TechDoor1Model extends GeoModel<TechDoor1BlockEntity> {

    private static final ResourceLocation MODEL     =
        ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "geo/tech_door1.geo.json");
    private static final ResourceLocation ANIMATION =
        ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "animations/tech_door1.animation.json");
    /**
     * Unlike the geometry and animation, the texture file carries a _base suffix, so the three
     * names cannot be derived from one shared stem.
     */
    private static final ResourceLocation TEXTURE   =
        ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "textures/block/tech_door1_base.png");

    @Override
    public ResourceLocation getModelResource(TechDoor1BlockEntity animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(TechDoor1BlockEntity animatable) { return TEXTURE; }

    @Override
    public ResourceLocation getAnimationResource(TechDoor1BlockEntity animatable) { return ANIMATION; }
}
