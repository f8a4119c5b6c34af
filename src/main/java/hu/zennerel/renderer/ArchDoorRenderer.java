/*
 * Client renderer for the arch door block entity, built on FrameClippedDoorRenderer. It draws the
 * model with a cutout, no-cull render type and shifts the model two blocks sideways along the
 * door's plane before the superclass renders. It also enlarges the culling box so the oversized
 * model is not dropped at chunk edges. Off-screen rendering and view distance both follow
 * ModConfig.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import hu.zennerel.ModConfig;
import hu.zennerel.block.ArchDoorBlock;
import hu.zennerel.blockentity.ArchDoorBlockEntity;
import hu.zennerel.model.ArchDoorModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.cache.object.BakedGeoModel;

public class ArchDoorRenderer extends FrameClippedDoorRenderer<ArchDoorBlockEntity> {
    public ArchDoorRenderer() {
        // Passes the arch model, four bound values and the bones "door1", "door2" and "center"
        // that the superclass treats specially.
        super(new ArchDoorModel(), -2.5f, 2.5f, -0.0038f, 3.0f, "door1", "door2", "center");
    }

    @Override
    public RenderType getRenderType(ArchDoorBlockEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, ArchDoorBlockEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int renderColor) {
        // The shift is applied before super.preRender so every bone inherits it. A door facing
        // north or south moves +2 on x, and one facing east or west moves +2 on z.
        Direction direction = animatable.getBlockState().getValue(ArchDoorBlock.FACING);
        if (direction.getAxis() == Direction.Axis.Z) {
            poseStack.translate(2.0, 0.0, 0.0);
        } else {
            poseStack.translate(0.0, 0.0, 2.0);
        }
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, renderColor);
    }

    @Override
    public boolean shouldRenderOffScreen(ArchDoorBlockEntity blockEntity) {
        return ModConfig.RENDER_OFF_SCREEN.get();
    }

    public int getViewDistance() {
        return ModConfig.DOOR_RENDER_DISTANCE.get();
    }

    @Override
    public AABB getRenderBoundingBox(ArchDoorBlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // Spans 8 blocks around the block in each direction, plus one to cover the block itself.
        // For a door at (0, 64, 0) the box runs from (-8, 56, -8) to (9, 72, 9).
        return new AABB(
            pos.getX() - 8.0,
            pos.getY() - 8.0,
            pos.getZ() - 8.0,
            pos.getX() + 8.0 + 1.0,
            pos.getY() + 8.0,
            pos.getZ() + 8.0 + 1.0
        );
    }
}
