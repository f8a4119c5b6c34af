/*
 * Tells GeckoLib where lab door 1's geometry, texture and animation live, returning the same three
 * fixed locations for every block entity instance.
 */
package hu.zennerel.model;

import hu.zennerel.blockentity.LabDoor1BlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class LabDoor1Model extends GeoModel<LabDoor1BlockEntity> {

    @Override
    public ResourceLocation getModelResource(LabDoor1BlockEntity animatable) {
        // The animatable argument is unused, so all lab door 1 instances share this geometry file
        // in the mod's namespace.
        return ResourceLocation.fromNamespaceAndPath(
                "g3project_doors_reborn",
                "geo/lab_door1.geo.json"
        );
    }

    @Override
    public ResourceLocation getTextureResource(LabDoor1BlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "g3project_doors_reborn",
                "textures/block/lab_door1.png"
        );
    }

    @Override
    public ResourceLocation getAnimationResource(LabDoor1BlockEntity animatable) {
        // Every lab door 1 reads its animations from this one file.
        return ResourceLocation.fromNamespaceAndPath(
                "g3project_doors_reborn",
                "animations/lab_door1.animation.json"
        );
    }
}
