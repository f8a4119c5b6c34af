/*
 * Renders the silo door block entity through a GeckoLib-based door renderer. On each frame,
 * defaultRender may swap the packed light for light sampled beside the door. preRender then shifts
 * the model against its facing before the superclass draws it. Culling uses a fixed enlarged box,
 * and off-screen rendering and view distance come from ModConfig.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import hu.zennerel.ModConfig;
import hu.zennerel.block.SiloDoorBlock;
import hu.zennerel.block.SiloDoorProxyBlock;
import hu.zennerel.blockentity.SiloDoorBlockEntity;
import hu.zennerel.model.SiloDoorModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.cache.object.BakedGeoModel;

public class SiloDoorRenderer extends LocallyLitDoorRenderer<SiloDoorBlockEntity> {
    @Override
    public void defaultRender(PoseStack poseStack, SiloDoorBlockEntity animatable, MultiBufferSource bufferSource,
                              RenderType renderType, VertexConsumer buffer,
                              float partialTick, float rotation, int packedLight) {
        // Only states with LIGHT_BLOCKING set get resampled light; otherwise the incoming
        // packedLight is passed on unchanged. The level check guards the light lookup, which needs
        // a world.
        if (animatable.getLevel() != null && animatable.getBlockState().getValue(SiloDoorProxyBlock.LIGHT_BLOCKING)) {
            // Sample light from the side of the door the camera is on
            BlockPos basePos = animatable.getBlockPos();
            double cameraY = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().y;
            // The camera height is compared with the block's vertical centre. With the door at
            // y=64 and the camera at y=64.7, 64.7 >= 64.5 picks y=65, while a camera at y=60 picks
            // y=63.
            BlockPos lightPos = cameraY >= basePos.getY() + 0.5D ? basePos.above() : basePos.below();
            packedLight = LevelRenderer.getLightColor(animatable.getLevel(), lightPos);
        }
        super.defaultRender(poseStack, animatable, bufferSource, renderType, buffer, partialTick, rotation, packedLight);
    }

    public SiloDoorRenderer() {
        super(new SiloDoorModel());
    }

    @Override
    public RenderType getRenderType(SiloDoorBlockEntity animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        // Builds the cutout type from getTextureLocation rather than the texture argument; the
        // no-cull variant keeps back faces visible.
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, SiloDoorBlockEntity animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight, int packedOverlay, int packedColor) {
        Direction facing = animatable.getBlockState().getValue(SiloDoorBlock.FACING);

        // Shifts the whole model 4 units opposite to the facing, so NORTH (toward -Z) moves it +Z.
        // This runs before super.preRender so the offset applies to everything drawn afterwards;
        // UP or DOWN facings get no offset.
        switch (facing) {
            case NORTH -> poseStack.translate(0.0f, 0.0f, 4.0f);
            case SOUTH -> poseStack.translate(0.0f, 0.0f, -4.0f);
            case EAST -> poseStack.translate(-4.0f, 0.0f, 0.0f);
            case WEST -> poseStack.translate(4.0f, 0.0f, 0.0f);
        }

        super.preRender(poseStack, animatable, model, bufferSource,
                buffer, isReRender, partialTick, packedLight, packedOverlay, packedColor);
    }

    @Override
    public boolean shouldRenderOffScreen(SiloDoorBlockEntity blockEntity) {
        return ModConfig.RENDER_OFF_SCREEN.get();
    }

    public int getViewDistance() {
        return ModConfig.DOOR_RENDER_DISTANCE.get();
    }

    @Override
    public AABB getRenderBoundingBox(SiloDoorBlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // The box spans 21 blocks on X and Z (-10 to +11 around the block) and 10 blocks
        // vertically (-2 to +8), so the door keeps rendering while any part of that area is in
        // view.
        return new AABB(
                pos.getX() - 10.0, pos.getY() - 2.0, pos.getZ() - 10.0,
                pos.getX() + 11.0, pos.getY() + 8.0, pos.getZ() + 11.0);
    }
}
