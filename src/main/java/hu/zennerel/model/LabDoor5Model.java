/*
 * Tells GeckoLib where lab door 5's geometry, texture and animation live, returning the same three
 * fixed locations for every block entity instance.
 */
package hu.zennerel.model;

import hu.zennerel.blockentity.LabDoor5BlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class LabDoor5Model extends GeoModel<LabDoor5BlockEntity> {

    @Override
    public ResourceLocation getModelResource(LabDoor5BlockEntity animatable) {
        // The animatable argument is unused, so all lab door 5 instances share this geometry file
        // in the mod's namespace.
        return ResourceLocation.fromNamespaceAndPath(
                "g3project_doors_reborn",
                "geo/lab_door5.geo.json"
        );
    }

    @Override
    public ResourceLocation getTextureResource(LabDoor5BlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "g3project_doors_reborn",
                "textures/block/lab_door5.png"
        );
    }

    @Override
    public ResourceLocation getAnimationResource(LabDoor5BlockEntity animatable) {
        // Every lab door 5 reads its animations from this one file.
        return ResourceLocation.fromNamespaceAndPath(
                "g3project_doors_reborn",
                "animations/lab_door5.animation.json"
        );
    }
}
