/*
 * Renders the glass tech door panel on FrameClippedDoorRenderer with a translucent render type and
 * no positional offset of its own. Off-screen rendering and view distance come from ModConfig, and
 * culling uses the same large box as the first tech door.
 */
package hu.zennerel.renderer;

import hu.zennerel.ModConfig;
import hu.zennerel.blockentity.TechDoorGlassBlockEntity;
import hu.zennerel.model.TechDoorGlassModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

public class TechDoorGlassRenderer extends FrameClippedDoorRenderer<TechDoorGlassBlockEntity> {
    public TechDoorGlassRenderer() {
        // Passes the model, four float arguments and four bone names to the superclass.
        super(new TechDoorGlassModel(), -1.5F, 1.5F, -0.0002F, 3.0016F,
                "glass_side1", "glass_side2", "side1", "side2");
    }

    @Override
    public RenderType getRenderType(TechDoorGlassBlockEntity animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        // Translucent rather than cutout, so the partial alpha in the glass texture is blended.
        return RenderType.entityTranslucent(getTextureLocation(animatable));
    }

    @Override
    public boolean shouldRenderOffScreen(TechDoorGlassBlockEntity blockEntity) {
        return ModConfig.RENDER_OFF_SCREEN.get();
    }

    public int getViewDistance() {
        return ModConfig.DOOR_RENDER_DISTANCE.get();
    }

    @Override
    public AABB getRenderBoundingBox(TechDoorGlassBlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        return new AABB(
                pos.getX() - 24.0, pos.getY() - 4.0, pos.getZ() - 24.0,
                pos.getX() + 25.0, pos.getY() + 12.0, pos.getZ() + 25.0);
    }
}
