/*
 * Draws the fourth hatch door with local lighting. All placement happens in rotateBlock: a yaw
 * taken from FACING comes first, then either a wall transform (lift plus a -90° tip about X) or,
 * for floor doors in the bottom half, a downward shift. The light sampler is handed the WALL flag
 * at the moment it is created.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import hu.zennerel.block.HatchDoor4Block;
import hu.zennerel.blockentity.HatchDoor4BlockEntity;
import hu.zennerel.model.HatchDoor4Model;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.AABB;

public class HatchDoor4Renderer extends LocallyLitDoorRenderer<HatchDoor4BlockEntity> {

    @Override
    protected boolean usesLocalLighting() {
        return true;
    }

    @Override
    protected DoorLightSampler createLightSampler(DoorLightSampler.LightLookup lightLookup) {
        // WALL is read once, when the sampler is built. A null animatable counts as not
        // wall-mounted.
        return new HatchDoor4LightSampler(lightLookup,
            animatable != null && animatable.getBlockState().getValue(HatchDoor4Block.WALL));
    }

    public HatchDoor4Renderer() {
        super(new HatchDoor4Model());
    }

    @Override
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        // For example, WEST gives a 90° turn, and NORTH or any other value gives 0°.
        float rotationAmount = switch (facing) {
            case SOUTH -> 180;
            case EAST -> 270;
            case WEST -> 90;
            default -> 0;
        };
        poseStack.mulPose(Axis.YP.rotationDegrees(rotationAmount));
        // These offsets are applied after the yaw, so they act in the turned frame: up 0.5 and
        // 0.928125 along the turned z, followed by the tip.
        if (animatable.getBlockState().getValue(HatchDoor4Block.WALL)) {
            poseStack.translate(0.0D, 0.5D, 0.928125D);
            poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
        } else {
            // Only floor doors in the BOTTOM half drop, by 0.85625. Top-half floor doors keep the
            // yaw alone.
            if (animatable.getBlockState().getValue(HatchDoor4Block.HALF) == Half.BOTTOM) {
                poseStack.translate(0.0D, -0.85625D, 0.0D);
            }
        }
    }

    @Override
    public RenderType getRenderType(HatchDoor4BlockEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return RenderType.entityCutoutNoCull(texture);
    }

    @Override
    public AABB getRenderBoundingBox(HatchDoor4BlockEntity blockEntity) {
        return blockEntity.getRenderBoundingBox();
    }
}
