/*
 * Tells GeckoLib where the iris door's geometry, texture and animation live, returning the same
 * fixed locations for every block entity instance.
 */
package hu.zennerel.model;

import hu.zennerel.blockentity.IrisDoorBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class IrisDoorModel extends GeoModel<IrisDoorBlockEntity> {
    @Override
    public ResourceLocation getModelResource(IrisDoorBlockEntity animatable) {
        // The animatable argument is unused, so all iris doors share one geometry file in the
        // mod's namespace.
        return ResourceLocation.fromNamespaceAndPath(
                "g3project_doors_reborn",
                "geo/iris.geo.json"
        );
    }

    @Override
    public ResourceLocation getTextureResource(IrisDoorBlockEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "g3project_doors_reborn",
                "textures/block/iris.png"
        );
    }

    @Override
    public ResourceLocation getAnimationResource(IrisDoorBlockEntity animatable) {
        // Every iris door reads its animations from this single file.
        return ResourceLocation.fromNamespaceAndPath(
                "g3project_doors_reborn",
                "animations/iris.animation.json"
        );
    }
}
