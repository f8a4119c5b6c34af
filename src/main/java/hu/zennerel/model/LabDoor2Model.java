/*
 * Tells GeckoLib where lab door 2's geometry, texture and animation live, returning the same three
 * fixed locations for every block entity instance.
 */
package hu.zennerel.model;

import hu.zennerel.blockentity.LabDoor2BlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class LabDoor2Model extends GeoModel<LabDoor2BlockEntity> {

    @Override
    public ResourceLocation getModelResource(LabDoor2BlockEntity animatable) {
        // The animatable argument is unused, so all lab door 2 instances share this geometry file
        // in the mod's namespace.
        return ResourceLocation.fromNamespaceAndPath(
                "g3project_doors_reborn",
                "geo/lab_door2.geo.json"
        );
    }

    @Override
    public ResourceLocation getTextureResource(LabDoor2BlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "g3project_doors_reborn",
                "textures/block/lab_door2.png"
        );
    }

    @Override
    public ResourceLocation getAnimationResource(LabDoor2BlockEntity animatable) {
        // Every lab door 2 reads its animations from this one file.
        return ResourceLocation.fromNamespaceAndPath(
                "g3project_doors_reborn",
                "animations/lab_door2.animation.json"
        );
    }
}
