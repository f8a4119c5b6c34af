/*
 * Tells GeckoLib where lab door 3's geometry, texture and animation live, returning the same three
 * fixed locations for every block entity instance.
 */
package hu.zennerel.model;

import hu.zennerel.blockentity.LabDoor3BlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class LabDoor3Model extends GeoModel<LabDoor3BlockEntity> {

    @Override
    public ResourceLocation getModelResource(LabDoor3BlockEntity animatable) {
        // The animatable argument is unused, so all lab door 3 instances share this geometry file
        // in the mod's namespace.
        return ResourceLocation.fromNamespaceAndPath(
                "g3project_doors_reborn",
                "geo/lab_door3.geo.json"
        );
    }

    @Override
    public ResourceLocation getTextureResource(LabDoor3BlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "g3project_doors_reborn",
                "textures/block/lab_door3.png"
        );
    }

    @Override
    public ResourceLocation getAnimationResource(LabDoor3BlockEntity animatable) {
        // Every lab door 3 reads its animations from this one file.
        return ResourceLocation.fromNamespaceAndPath(
                "g3project_doors_reborn",
                "animations/lab_door3.animation.json"
        );
    }
}
