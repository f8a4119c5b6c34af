/*
 * Renders the 3x3 G3 door through FrameClippedDoorRenderer, clipping bones part1 and part2 and
 * their descendants to x -1.5 to 1.5 and y 0 to 3. The texture comes from the animatable, and
 * off-screen rendering and view distance from ModConfig.
 */
package hu.zennerel.renderer;

import hu.zennerel.ModConfig;
import hu.zennerel.blockentity.G3Door3x3BlockEntity;
import hu.zennerel.model.G3Door3x3Model;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

public class G3Door3x3Renderer extends FrameClippedDoorRenderer<G3Door3x3BlockEntity> {
    public G3Door3x3Renderer() {
        super(new G3Door3x3Model(), -1.5F, 1.5F, 0.0F, 3.0F, "part1", "part2");
    }

    @Override
    public RenderType getRenderType(G3Door3x3BlockEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // The texture argument is ignored in favour of getTextureLocation.
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public boolean shouldRenderOffScreen(G3Door3x3BlockEntity blockEntity) {
        return ModConfig.RENDER_OFF_SCREEN.get();
    }

    @Override
    public int getViewDistance() {
        return ModConfig.DOOR_RENDER_DISTANCE.get();
    }

    @Override
    public AABB getRenderBoundingBox(G3Door3x3BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // The box spans 5 blocks on x and z, from 2.5 below to 2.5 above the block's minimum
        // corner, and 4 blocks upward from the block's bottom.
        return new AABB(pos.getX() - 2.5, pos.getY(), pos.getZ() - 2.5,
                        pos.getX() + 2.5, pos.getY() + 4.0, pos.getZ() + 2.5);
    }
}
