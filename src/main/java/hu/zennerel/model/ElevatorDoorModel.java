/*
 * Tells GeckoLib where the elevator door's geometry, texture and animation live, returning the
 * same three fixed locations for every block entity instance.
 */
package hu.zennerel.model;

import hu.zennerel.blockentity.ElevatorDoorBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ElevatorDoorModel extends GeoModel<ElevatorDoorBlockEntity> {

    @Override
    public ResourceLocation getModelResource(ElevatorDoorBlockEntity animatable) {
        // The animatable argument is ignored, so every elevator door shares this one geometry file
        // from the mod's assets.
        return ResourceLocation.fromNamespaceAndPath(
                "g3project_doors_reborn",
                "geo/elevator.geo.json"
        );
    }

    @Override
    public ResourceLocation getTextureResource(ElevatorDoorBlockEntity animatable) {
        // Resolves under the mod's textures/block folder; the file name must match this path
        // exactly.
        return ResourceLocation.fromNamespaceAndPath(
                "g3project_doors_reborn",
                "textures/block/elevator.png"
        );
    }

    @Override
    public ResourceLocation getAnimationResource(ElevatorDoorBlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "g3project_doors_reborn",
                "animations/elevator.animation.json"
        );
    }
}
