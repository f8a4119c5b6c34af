/*
 * Draws the ramp with local lighting. Its light sampler gets a supplier that tests whether the
 * ANIMATION state equals 0, and rotateBlock turns the model by FACING and then moves it (2, -4, 3)
 * in the turned frame. Off-screen rendering and view distance come from ModConfig, and the culling
 * box comes from the block entity.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import hu.zennerel.ModConfig;
import hu.zennerel.block.RampBlock;
import hu.zennerel.blockentity.RampBlockEntity;
import hu.zennerel.model.RampModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

public class RampRenderer extends LocallyLitDoorRenderer<RampBlockEntity> {

    public RampRenderer() {
        super(new RampModel());
    }

    @Override
    public boolean shouldRenderOffScreen(RampBlockEntity blockEntity) {
        return ModConfig.RENDER_OFF_SCREEN.get();
    }

    @Override
    public int getViewDistance() {
        return ModConfig.DOOR_RENDER_DISTANCE.get();
    }

    @Override
    public AABB getRenderBoundingBox(RampBlockEntity blockEntity) {
        return blockEntity.getRenderBoundingBox();
    }

    @Override
    protected boolean usesLocalLighting() {
        return true;
    }

    @Override
    protected DoorLightSampler createLightSampler(DoorLightSampler.LightLookup lightLookup) {
        // The supplier reads the block state each time it is called, so later ANIMATION changes
        // show up without building a new sampler.
        return new RampLightSampler(lightLookup, () -> animatable.getBlockState().getValue(RampBlock.ANIMATION) == 0);
    }

    @Override
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        float rotationAmount = switch (facing) {
            case SOUTH -> 180;
            case EAST -> 270;
            case WEST -> 90;
            default -> 0;
        };
        poseStack.mulPose(Axis.YP.rotationDegrees(rotationAmount));
        // Applied after the yaw, so the offset turns with it. For example, SOUTH (180°) places the
        // model at (-2, -4, -3) in block terms.
        poseStack.translate(2, -4, 3);
    }

    @Override
    public RenderType getRenderType(RampBlockEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return RenderType.entityCutoutNoCull(texture);
    }
}
