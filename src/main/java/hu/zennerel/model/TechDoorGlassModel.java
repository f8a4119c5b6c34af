/*
 * Binds TechDoorGlassBlockEntity to its GeckoLib geometry, texture and animation files through
 * three static locations that each override returns regardless of the instance passed in.
 */
package hu.zennerel.model;

import hu.zennerel.blockentity.TechDoorGlassBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class TechDoorGlassModel extends GeoModel<TechDoorGlassBlockEntity> {

    /**
     * All three locations share the tech_door_glass stem in one namespace; the geometry's bone
     * names must match those keyed in the animation file, since GeckoLib animates bones by name.
     */
    private static final ResourceLocation MODEL     =
        ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "geo/tech_door_glass.geo.json");
    private static final ResourceLocation ANIMATION =
        ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "animations/tech_door_glass.animation.json");
    private static final ResourceLocation TEXTURE   =
        ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "textures/block/tech_door_glass.png");

    @Override
    public ResourceLocation getModelResource(TechDoorGlassBlockEntity animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(TechDoorGlassBlockEntity animatable) { return TEXTURE; }

    @Override
    public ResourceLocation getAnimationResource(TechDoorGlassBlockEntity animatable) { return ANIMATION; }
}
