/*
 * Draws lab door 1 from LabDoor1Model through the GeckoLib pipeline of LocallyLitDoorRenderer;
 * off-screen drawing and view distance come from ModConfig, and the culling box comes from the
 * block entity.
 */
package hu.zennerel.renderer;

import hu.zennerel.ModConfig;
import hu.zennerel.blockentity.LabDoor1BlockEntity;
import hu.zennerel.model.LabDoor1Model;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

/**
 * Lab door 1 renderer. Its parts are not clipped to a frame, and it keeps the single packedLight.
 */
public class LabDoor1Renderer extends LocallyLitDoorRenderer<LabDoor1BlockEntity> {
    public LabDoor1Renderer() {
        super(new LabDoor1Model());
    }

    @Override
    public RenderType getRenderType(LabDoor1BlockEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // The texture argument is ignored and the location is asked again for this entity; cutout
        // drops fully transparent texels, and no-cull draws faces from both sides.
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public boolean shouldRenderOffScreen(LabDoor1BlockEntity blockEntity) {
        return ModConfig.RENDER_OFF_SCREEN.get();
    }

    @Override
    public int getViewDistance() {
        // Read from the config on every call rather than kept in the renderer.
        return ModConfig.DOOR_RENDER_DISTANCE.get();
    }

    @Override
    public AABB getRenderBoundingBox(LabDoor1BlockEntity blockEntity) {
        return blockEntity.getRenderBoundingBox();
    }
}
