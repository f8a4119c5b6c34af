/*
 * Draws lab door 2 from LabDoor2Model through the GeckoLib pipeline of LocallyLitDoorRenderer;
 * off-screen drawing and view distance come from ModConfig, and the culling box comes from the
 * block entity.
 */
package hu.zennerel.renderer;

import hu.zennerel.ModConfig;
import hu.zennerel.blockentity.LabDoor2BlockEntity;
import hu.zennerel.model.LabDoor2Model;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

/**
 * Lab door 2 renderer. Its parts are not clipped to a frame, and it keeps the single packedLight.
 */
public class LabDoor2Renderer extends LocallyLitDoorRenderer<LabDoor2BlockEntity> {
    public LabDoor2Renderer() {
        super(new LabDoor2Model());
    }

    @Override
    public RenderType getRenderType(LabDoor2BlockEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // The texture argument is ignored and the location is asked again for this entity; cutout
        // drops fully transparent texels, and no-cull draws faces from both sides.
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public boolean shouldRenderOffScreen(LabDoor2BlockEntity blockEntity) {
        return ModConfig.RENDER_OFF_SCREEN.get();
    }

    @Override
    public int getViewDistance() {
        // Read from the config on every call rather than kept in the renderer.
        return ModConfig.DOOR_RENDER_DISTANCE.get();
    }

    @Override
    public AABB getRenderBoundingBox(LabDoor2BlockEntity blockEntity) {
        return blockEntity.getRenderBoundingBox();
    }
}
