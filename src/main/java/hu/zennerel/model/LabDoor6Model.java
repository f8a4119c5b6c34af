/*
 * Tells GeckoLib which geometry, texture and animation files to use when rendering a
 * LabDoor6BlockEntity, all under the g3project_doors_reborn namespace.
 */
package hu.zennerel.model;

import hu.zennerel.blockentity.LabDoor6BlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class LabDoor6Model extends GeoModel<LabDoor6BlockEntity> {

    /**
     * The animatable is never read, so every lab door 6 instance shares the same files; each of
     * the three getters calls fromNamespaceAndPath again on every call.
     */
    @Override
    public ResourceLocation getModelResource(LabDoor6BlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn",
                "geo/lab_door6.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(LabDoor6BlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn",
                "textures/block/lab_door6.png");
    }

    @Override
    public ResourceLocation getAnimationResource(LabDoor6BlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn",
                "animations/lab_door6.animation.json");
    }
}
