/*
 * Draws the sliding security door through LocallyLitDoorRenderer with its own model, using a
 * cutout render type without face culling. Config values decide off-screen drawing and view
 * distance, and the block entity supplies the box used for culling.
 */
package hu.zennerel.renderer;

import hu.zennerel.ModConfig;
import hu.zennerel.blockentity.SlidingSecurityDoorBlockEntity;
import hu.zennerel.model.SlidingSecurityDoorModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

/**
 * Sliding security door renderer. Its parts are not clipped to a frame, and it keeps the single
 * packedLight.
 */
public class SlidingSecurityDoorRenderer extends LocallyLitDoorRenderer<SlidingSecurityDoorBlockEntity> {
    public SlidingSecurityDoorRenderer() {
        super(new SlidingSecurityDoorModel());
    }

    @Override
    public RenderType getRenderType(SlidingSecurityDoorBlockEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // The texture argument goes unused, and back faces stay visible because culling is off.
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public boolean shouldRenderOffScreen(SlidingSecurityDoorBlockEntity blockEntity) {
        return ModConfig.RENDER_OFF_SCREEN.get();
    }

    @Override
    public int getViewDistance() {
        // Read from the config on each call rather than cached here.
        return ModConfig.DOOR_RENDER_DISTANCE.get();
    }

    @Override
    public AABB getRenderBoundingBox(SlidingSecurityDoorBlockEntity blockEntity) {
        // Culling uses the block entity's own box, so it can reach beyond the controller cell.
        return blockEntity.getRenderBoundingBox();
    }
}
