/*
 * Draws the iris door through FrameClippedDoorRenderer, passing it four numbers and eight part
 * names. Before the parent's preRender, the model is moved two blocks along whichever horizontal
 * axis runs across its facing. Off-screen rendering and view distance follow ModConfig, and a
 * fixed box around the block sets the culling area.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import hu.zennerel.ModConfig;
import hu.zennerel.block.IrisDoorBlock;
import hu.zennerel.blockentity.IrisDoorBlockEntity;
import hu.zennerel.model.IrisDoorModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.cache.object.BakedGeoModel;

public class IrisDoorRenderer extends FrameClippedDoorRenderer<IrisDoorBlockEntity> {

    public IrisDoorRenderer() {
        super(new IrisDoorModel(), -2.5f, 2.5f, 0.0f, 5.0f,
            "p1", "p2", "p3", "p4", "p5", "p6", "p7", "p8");
    }

    @Override
    public RenderType getRenderType(IrisDoorBlockEntity animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        // The texture comes from getTextureLocation(animatable), not from the texture argument.
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, IrisDoorBlockEntity animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
                          int packedLight, int packedOverlay, int colour) {
        Direction facing = animatable.getBlockState().getValue(IrisDoorBlock.FACING);
        // A Z-facing door moves 2 along x and an X-facing door moves 2 along z. This happens
        // before super.preRender so that later parent transforms build on it.
        if (facing.getAxis() == Direction.Axis.Z)
            poseStack.translate(2.0, 0.0, 0.0);
        else
            poseStack.translate(0.0, 0.0, 2.0);
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    public boolean shouldRenderOffScreen(IrisDoorBlockEntity blockEntity) {
        // The config value is read on every call rather than cached here.
        return ModConfig.RENDER_OFF_SCREEN.get();
    }

    @Override
    public int getViewDistance() {
        return ModConfig.DOOR_RENDER_DISTANCE.get();
    }

    @Override
    public AABB getRenderBoundingBox(IrisDoorBlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // The box runs from pos-8 to pos+9 on x and z and from pos-8 to pos+8 on y. For example,
        // pos (0,64,0) gives (-8,56,-8) to (9,72,9).
        return new AABB(pos.getX() - 8, pos.getY() - 8, pos.getZ() - 8, pos.getX() + 8 + 1, pos.getY() + 8, pos.getZ() + 8 + 1);
    }
}
