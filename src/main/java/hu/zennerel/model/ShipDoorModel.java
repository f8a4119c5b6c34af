/*
 * Points GeckoLib's renderer for ShipDoorBlockEntity at its geo model, its block texture and its
 * animation file, independent of the instance's state.
 */
package hu.zennerel.model;

import hu.zennerel.blockentity.ShipDoorBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ShipDoorModel extends GeoModel<ShipDoorBlockEntity> {

    @Override
    public ResourceLocation getModelResource(ShipDoorBlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn",
                "geo/ship_door.geo.json");
    }

    /**
     * The texture is read from textures/block/ship_door.png, and its UV layout has to fit the
     * geometry in geo/ship_door.geo.json.
     */
    @Override
    public ResourceLocation getTextureResource(ShipDoorBlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn",
                "textures/block/ship_door.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ShipDoorBlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn",
                "animations/ship_door.animation.json");
    }
}
