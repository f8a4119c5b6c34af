/*
 * Draws the second security door through FrameClippedDoorRenderer, passing it four numbers and one
 * part name. preRender moves the model one block along the horizontal axis that runs across its
 * facing and then hands off to the parent, so the parent's transforms build on that shift.
 * Off-screen rendering and view distance come from ModConfig, and a fixed box around the block
 * sets the culling area.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import hu.zennerel.ModConfig;
import hu.zennerel.block.SecurityDoor2Block;
import hu.zennerel.blockentity.SecurityDoor2BlockEntity;
import hu.zennerel.model.SecurityDoor2Model;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.cache.object.BakedGeoModel;

public class SecurityDoor2Renderer extends FrameClippedDoorRenderer<SecurityDoor2BlockEntity> {

    public SecurityDoor2Renderer() {
        super(new SecurityDoor2Model(), -1.5f, 1.5f, 0.0f, 3.0f, "door");
    }

    @Override
    public RenderType getRenderType(SecurityDoor2BlockEntity animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        // The texture is looked up from the block entity rather than taken from the texture
        // argument.
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, SecurityDoor2BlockEntity animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
                          int packedLight, int packedOverlay, int colour) {
        Direction facing = animatable.getBlockState().getValue(SecurityDoor2Block.FACING);
        // A Z-facing door moves 1 along x and an X-facing door moves 1 along z. The move comes
        // before super.preRender.
        if (facing.getAxis() == Direction.Axis.Z)
            poseStack.translate(1.0, 0.0, 0.0);
        else
            poseStack.translate(0.0, 0.0, 1.0);
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    public boolean shouldRenderOffScreen(SecurityDoor2BlockEntity blockEntity) {
        // Both config values are read on each call, so a changed setting applies on the next
        // frame.
        return ModConfig.RENDER_OFF_SCREEN.get();
    }

    @Override
    public int getViewDistance() {
        return ModConfig.DOOR_RENDER_DISTANCE.get();
    }

    @Override
    public AABB getRenderBoundingBox(SecurityDoor2BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // The box runs from pos-8 to pos+9 on x and z and from pos-8 to pos+8 on y. For example,
        // pos (10,70,-5) gives (2,62,-13) to (19,78,4).
        return new AABB(pos.getX() - 8, pos.getY() - 8, pos.getZ() - 8, pos.getX() + 8 + 1, pos.getY() + 8, pos.getZ() + 8 + 1);
    }
}
