/*
 * Renders the second 3x3 G3 door through FrameClippedDoorRenderer, clipping bones part1 to part4
 * and their descendants. The texture comes from the animatable, and off-screen rendering and view
 * distance from ModConfig.
 */
package hu.zennerel.renderer;

import hu.zennerel.ModConfig;
import hu.zennerel.blockentity.G3Door3x3V2BlockEntity;
import hu.zennerel.model.G3Door3x3V2Model;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

public class G3Door3x3V2Renderer extends FrameClippedDoorRenderer<G3Door3x3V2BlockEntity> {
    public G3Door3x3V2Renderer() {
        // Each limit sits 0.00625 beyond the span x -1.5 to 1.5, y 0 to 3; e.g. -1.50625 = -1.5 -
        // 0.00625.
        super(new G3Door3x3V2Model(), -1.50625F, 1.50625F, -0.00625F, 3.00625F,
                "part1", "part2", "part3", "part4");
    }

    @Override
    public RenderType getRenderType(G3Door3x3V2BlockEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public boolean shouldRenderOffScreen(G3Door3x3V2BlockEntity blockEntity) {
        return ModConfig.RENDER_OFF_SCREEN.get();
    }

    @Override
    public int getViewDistance() {
        return ModConfig.DOOR_RENDER_DISTANCE.get();
    }

    @Override
    public AABB getRenderBoundingBox(G3Door3x3V2BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // 5 blocks on x and z around the block's minimum corner, and 4 blocks up from its bottom.
        return new AABB(pos.getX() - 2.5, pos.getY(), pos.getZ() - 2.5,
                        pos.getX() + 2.5, pos.getY() + 4.0, pos.getZ() + 2.5);
    }
}
