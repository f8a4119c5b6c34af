/*
 * Gives GeckoLib the geometry, texture and animation files for SlidingSecurityDoorBlockEntity; the
 * animatable argument is never read, so all instances render from the same three files.
 */
package hu.zennerel.model;

import hu.zennerel.blockentity.SlidingSecurityDoorBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SlidingSecurityDoorModel extends GeoModel<SlidingSecurityDoorBlockEntity> {

    /**
     * Each getter builds its location inside the method body; the namespace string must match the
     * folder under assets, or the files are not found.
     */
    @Override
    public ResourceLocation getModelResource(SlidingSecurityDoorBlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn",
                "geo/sliding_security_door.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(SlidingSecurityDoorBlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn",
                "textures/block/sliding_security_door.png");
    }

    @Override
    public ResourceLocation getAnimationResource(SlidingSecurityDoorBlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn",
                "animations/sliding_security_door.animation.json");
    }
}
