/*
 * Draws the first security door through FrameClippedDoorRenderer, passing it four numbers and two
 * part names. Off-screen rendering and view distance follow ModConfig, and the culling box is wide
 * and asymmetric in height.
 */
package hu.zennerel.renderer;

import hu.zennerel.ModConfig;
import hu.zennerel.blockentity.SecurityDoor1BlockEntity;
import hu.zennerel.model.SecurityDoor1Model;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

public class SecurityDoor1Renderer extends FrameClippedDoorRenderer<SecurityDoor1BlockEntity> {

    public SecurityDoor1Renderer() {
        super(new SecurityDoor1Model(), -0.5f, 4.5f, -0.0008f, 3.0008f, "side1", "side2");
    }

    @Override
    public RenderType getRenderType(SecurityDoor1BlockEntity animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        // The texture comes from getTextureLocation(animatable), not from the texture argument.
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public boolean shouldRenderOffScreen(SecurityDoor1BlockEntity blockEntity) {
        return ModConfig.RENDER_OFF_SCREEN.get();
    }

    @Override
    public int getViewDistance() {
        return ModConfig.DOOR_RENDER_DISTANCE.get();
    }

    @Override
    public AABB getRenderBoundingBox(SecurityDoor1BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // The box spans 16 blocks each way on x and z (+1 on the high side), 4 below and 12 above.
        // For example, pos (0,64,0) gives (-16,60,-16) to (17,76,17).
        return new AABB(pos.getX() - 16, pos.getY() - 4, pos.getZ() - 16, pos.getX() + 16 + 1, pos.getY() + 12, pos.getZ() + 16 + 1);
    }
}
