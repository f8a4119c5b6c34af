/*
 * Client renderer for the Big O door, built on LocallyLitDoorRenderer with local lighting switched
 * on. It uses a cutout, no-cull render type and shifts the model six blocks along the door's
 * plane. The "frameblocks" bone is drawn through a FrameTextureConsumer on the block atlas when
 * the entity has a frame material. It always renders off screen, uses a wide culling box, and
 * takes its view distance from ModConfig.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import hu.zennerel.ModConfig;
import hu.zennerel.block.BigODoorBlock;
import hu.zennerel.blockentity.BigODoorBlockEntity;
import hu.zennerel.model.BigODoorModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public class BigODoorRenderer extends LocallyLitDoorRenderer<BigODoorBlockEntity> {
    @Override
    protected boolean usesLocalLighting() {
        return true;
    }

    public BigODoorRenderer() {
        // Unlike the frame-clipped doors, this one supplies only the model, with no clip bounds or
        // bone list.
        super(new BigODoorModel());
    }

    @Override
    public RenderType getRenderType(BigODoorBlockEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, BigODoorBlockEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int renderColor) {
        // Applied before super.preRender so the whole model moves. Z-facing doors shift +6 on x,
        // and the others shift +6 on z.
        Direction direction = animatable.getBlockState().getValue(BigODoorBlock.FACING);
        if (direction.getAxis() == Direction.Axis.Z) {
            poseStack.translate(6.0, 0.0, 0.0);
        } else {
            poseStack.translate(0.0, 0.0, 6.0);
        }
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, renderColor);
    }

    @Override
    public void renderRecursively(PoseStack poses, BigODoorBlockEntity entity, GeoBone bone, RenderType renderType, MultiBufferSource buffers, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int renderColor) {
        // Re-fetches the buffer for the render type this call receives. A frame consumer built for
        // one bone is therefore not carried over when the override runs for another.
        buffer = buffers.getBuffer(renderType);

        // Only applies when a frame material is present. The bone then draws with translucent
        // block-atlas texturing, adapted by FrameTextureConsumer to the level, position and
        // material.
        if ("frameblocks".equals(bone.getName()) && entity.getFrameMaterial() != null) {
            renderType = RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);
            buffer = new FrameTextureConsumer(
                buffers.getBuffer(renderType),
                modelRenderTranslations,
                entity.getLevel(),
                entity.getBlockPos(),
                entity.getFrameMaterial()
            );
        }

        super.renderRecursively(poses, entity, bone, renderType, buffers, buffer, isReRender, partialTick, packedLight, packedOverlay, renderColor);
    }

    @Override
    public boolean shouldRenderOffScreen(BigODoorBlockEntity blockEntity) {
        return true;
    }

    public int getViewDistance() {
        return ModConfig.DOOR_RENDER_DISTANCE.get();
    }

    @Override
    public AABB getRenderBoundingBox(BigODoorBlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // Reaches 64 blocks horizontally (plus one for the block), 8 down and 32 up, the same box
        // the ark door uses.
        return new AABB(
            pos.getX() - 64.0,
            pos.getY() - 8.0,
            pos.getZ() - 64.0,
            pos.getX() + 64.0 + 1.0,
            pos.getY() + 32.0,
            pos.getZ() + 64.0 + 1.0
        );
    }
}
