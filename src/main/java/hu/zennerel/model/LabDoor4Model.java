/*
 * Tells GeckoLib where lab door 4's geometry, texture and animation live, returning the same three
 * fixed locations for every block entity instance.
 */
package hu.zennerel.model;

import hu.zennerel.blockentity.LabDoor4BlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class LabDoor4Model extends GeoModel<LabDoor4BlockEntity> {

    @Override
    public ResourceLocation getModelResource(LabDoor4BlockEntity animatable) {
        // The animatable argument is unused, so all lab door 4 instances share this geometry file
        // in the mod's namespace.
        return ResourceLocation.fromNamespaceAndPath(
                "g3project_doors_reborn",
                "geo/lab_door4.geo.json"
        );
    }

    @Override
    public ResourceLocation getTextureResource(LabDoor4BlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "g3project_doors_reborn",
                "textures/block/lab_door4.png"
        );
    }

    @Override
    public ResourceLocation getAnimationResource(LabDoor4BlockEntity animatable) {
        // Every lab door 4 reads its animations from this one file.
        return ResourceLocation.fromNamespaceAndPath(
                "g3project_doors_reborn",
                "animations/lab_door4.animation.json"
        );
    }
}
