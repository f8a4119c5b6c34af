/*
 * Defines a GeckoLib render layer for the tech door glass block entity whose per-frame render hook
 * emits no vertices, so adding it to a renderer leaves the model's output unchanged.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import hu.zennerel.blockentity.TechDoorGlassBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class TechDoorGlassLayer extends GeoRenderLayer<TechDoorGlassBlockEntity> {

    /**
     * Hands the owning renderer to GeoRenderLayer; this layer keeps no state of its own.
     */
    public TechDoorGlassLayer(GeoRenderer<TechDoorGlassBlockEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, TechDoorGlassBlockEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // Intentionally renders nothing.
    }
}
