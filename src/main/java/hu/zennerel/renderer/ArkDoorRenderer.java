/*
 * Client renderer for the ark door, built on FrameClippedDoorRenderer with local lighting enabled.
 * Before the superclass draws, preRender moves the model six blocks along the door's plane. During
 * bone traversal, renderRecursively sends the "frame" bone through a FrameTextureConsumer on the
 * block atlas, so it can take the look of the block stored as the entity's frame material. The
 * door always renders off screen, and its large culling box keeps the whole structure visible from
 * a distance.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import hu.zennerel.ModConfig;
import hu.zennerel.block.ArkDoorBlock;
import hu.zennerel.blockentity.ArkDoorBlockEntity;
import hu.zennerel.model.ArkDoorModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public class ArkDoorRenderer extends FrameClippedDoorRenderer<ArkDoorBlockEntity> {
    @Override
    protected boolean usesLocalLighting() {
        return true;
    }

    public ArkDoorRenderer() {
        // Hands the superclass the ark model, four bound values and the long list of bone names it
        // treats specially: the leaves, grids, holder, pillar and the sixteen "p" parts.
        super(
            new ArkDoorModel(),
            -6.5f,
            6.5f,
            -0.718f,
            12.0f,
            "1",
            "2",
            "3",
            "4",
            "5",
            "6",
            "7",
            "8",
            "grid1",
            "grid2",
            "grid3",
            "grid4",
            "grid5",
            "grid6",
            "grid7",
            "grid8",
            "holder",
            "open",
            "pillar",
            "p1",
            "p2",
            "p3",
            "p4",
            "p5",
            "p6",
            "p7",
            "p8",
            "p9",
            "p10",
            "p11",
            "p12",
            "p13",
            "p14",
            "p15",
            "p16"
        );
    }

    @Override
    public RenderType getRenderType(ArkDoorBlockEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, ArkDoorBlockEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int renderColor) {
        // The translation comes before super.preRender so all bones inherit it. Z-facing doors
        // shift +6 on x, and the others shift +6 on z.
        Direction direction = animatable.getBlockState().getValue(ArkDoorBlock.FACING);
        if (direction.getAxis() == Direction.Axis.Z) {
            poseStack.translate(6.0, 0.0, 0.0);
        } else {
            poseStack.translate(0.0, 0.0, 6.0);
        }
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, renderColor);
    }

    @Override
    public void renderRecursively(PoseStack poses, ArkDoorBlockEntity entity, GeoBone bone, RenderType renderType, MultiBufferSource buffers, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int renderColor) {
        // Only the root bone fetches a fresh buffer for the incoming render type. Child calls keep
        // the buffer they were handed.
        if (bone.getParent() == null) {
            buffer = buffers.getBuffer(renderType);
        }

        // With no frame material set, the frame keeps the model's own texture. Once one is set,
        // the bone switches to a translucent block-atlas render type wrapped in
        // FrameTextureConsumer, which is given the level and position along with the material.
        if ("frame".equals(bone.getName()) && entity.getFrameMaterial() != null) {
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
    public boolean shouldRenderOffScreen(ArkDoorBlockEntity blockEntity) {
        // Fixed to true here, unlike renderers that read ModConfig.
        return true;
    }

    public int getViewDistance() {
        return ModConfig.DOOR_RENDER_DISTANCE.get();
    }

    @Override
    public AABB getRenderBoundingBox(ArkDoorBlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // Covers 64 blocks out horizontally (plus the block itself), 8 below and 32 above. A door
        // at (0, 64, 0) gives (-64, 56, -64) to (65, 96, 65).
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
