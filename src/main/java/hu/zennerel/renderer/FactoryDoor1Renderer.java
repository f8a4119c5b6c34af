/*
 * Renders the first factory door through FrameClippedDoorRenderer, clipping the bone named "bone"
 * and its descendants to x -0.5 to 3.5 and y 0 to 3. The texture comes from the animatable, and
 * off-screen rendering and view distance from ModConfig. A large render box keeps it drawn while
 * its geometry reaches far from the block.
 */
package hu.zennerel.renderer;

import hu.zennerel.ModConfig;
import hu.zennerel.blockentity.FactoryDoor1BlockEntity;
import hu.zennerel.model.FactoryDoor1Model;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

public class FactoryDoor1Renderer extends FrameClippedDoorRenderer<FactoryDoor1BlockEntity> {
    public FactoryDoor1Renderer() {
        // The x range is asymmetric: it extends 3.5 on the positive side and only 0.5 on the
        // negative side.
        super(new FactoryDoor1Model(), -0.5F, 3.5F, 0.0F, 3.0F, "bone");
    }

    @Override
    public RenderType getRenderType(FactoryDoor1BlockEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public boolean shouldRenderOffScreen(FactoryDoor1BlockEntity blockEntity) {
        return ModConfig.RENDER_OFF_SCREEN.get();
    }

    @Override
    public int getViewDistance() {
        return ModConfig.DOOR_RENDER_DISTANCE.get();
    }

    @Override
    public AABB getRenderBoundingBox(FactoryDoor1BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // The box spans 33 blocks on x and z (pos-16 up to pos+17) and 16 on y (four below to
        // twelve above).
        return new AABB(pos.getX() - 16, pos.getY() - 4, pos.getZ() - 16,
                        pos.getX() + 16 + 1, pos.getY() + 12, pos.getZ() + 16 + 1);
    }
}
