/*
 * Draws the third hatch door with per-vertex local lighting and two poses chosen by the block
 * state's WALL flag. In the floor pose, rotateBlock turns the model to face its FACING direction.
 * In the wall pose, preRender shifts the model, may turn it 180° when
 * HatchWallMount.reverse(facing) is true, and then tips it -90° about X, while rotateBlock adds no
 * turn. Both poses then get the half-block centring. preRender also runs HatchDoor3Mesh.prepare
 * again whenever the baked model instance changes.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import hu.zennerel.block.HatchDoor3Block;
import hu.zennerel.blockentity.HatchDoor3BlockEntity;
import hu.zennerel.model.HatchDoor3Model;
import hu.zennerel.util.HatchWallMount;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;

public class HatchDoor3Renderer extends LocallyLitDoorRenderer<HatchDoor3BlockEntity> {

    /**
     * The baked model last passed to HatchDoor3Mesh.prepare, compared by reference so prepare runs
     * only once per model instance.
     */
    private BakedGeoModel roundedModel;

    public HatchDoor3Renderer() {
        super(new HatchDoor3Model());
    }

    @Override
    protected boolean usesLocalLighting() {
        return true;
    }

    @Override
    protected DoorLightSampler createLightSampler(DoorLightSampler.LightLookup lightLookup) {
        return new DoorLightSampler(lightLookup) {
            @Override
            int sampleSurface(float x, float y, float z, Vector3f normal) {
                // Only floor-mounted doors have a rounded band, covering y from 0.75 to 1.2 (the
                // -0.25..0.2 range moved up one block).
                boolean roundedFace = !animatable.getBlockState().getValue(HatchDoor3Block.WALL)
                    && y >= -0.25F + 1.0F && y <= 0.2F + 1.0F;
                if (!roundedFace) return super.sampleSurface(x, y, z, normal);
                // Inside the band, faces pointing up sample light at y 1.5 and faces pointing down
                // at y -0.5. For example, y 1.0 with normal (0,1,0) gives sample(x, 1.5, z).
                // Normals within ±0.001 of horizontal use the default path.
                if (normal.y > 0.001F) return sample(x, 1.5F, z);
                if (normal.y < -0.001F) return sample(x, -.5F, z);
                return super.sampleSurface(x, y, z, normal);
            }
        };
    }

    @Override
    public void preRender(PoseStack poseStack, HatchDoor3BlockEntity animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
                          int packedLight, int packedOverlay, int colour) {
        if (roundedModel != model) {
            HatchDoor3Mesh.prepare(model);
            roundedModel = model;
        }
        if (animatable.getBlockState().getValue(HatchDoor3Block.WALL)) {
            Direction facing = animatable.getBlockState().getValue(HatchDoor3Block.FACING);
            // For a reversed mount the shift depends on the axis: X-facing moves by (0.875, 0, 2),
            // otherwise by (2, 0, 0.875), and a 180° yaw follows.
            if (HatchWallMount.reverse(facing)) {
                poseStack.translate(facing.getAxis() == Direction.Axis.X ? 7.0D / 8.0D : 2.0D, 0.0D, facing.getAxis() == Direction.Axis.X ? 2.0D : 7.0D / 8.0D);
                poseStack.mulPose(Axis.YP.rotationDegrees(180));
            }
            // X-facing wall doors also get a quarter turn after a (1.35625, 0, 2) shift, while
            // Z-facing ones only move 1.35625 along z.
            if (animatable.getBlockState().getValue(HatchDoor3Block.FACING).getAxis() == Direction.Axis.X) {
                poseStack.translate(1.35625, 0.0, 2.0);
                poseStack.mulPose(Axis.YP.rotationDegrees(90));
            }
            else {
                poseStack.translate(0.0, 0.0, 1.35625);
            }
            poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
        }
        // Applied in both poses, after any wall transforms and before the parent's own preRender
        // steps.
        poseStack.translate(0.5D, 0.0D, 0.5D);
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        // The wall pose was already set up in preRender, so the facing yaw is skipped here.
        if (animatable.getBlockState().getValue(HatchDoor3Block.WALL)) return;
        // NORTH and any other value give 0°. For example, EAST gives a 270° turn about +Y.
        float rotationAmount = switch (facing) {
            case SOUTH -> 180;
            case EAST -> 270;
            case WEST -> 90;
            default -> 0;
        };
        poseStack.mulPose(Axis.YP.rotationDegrees(rotationAmount));
    }

    @Override
    public RenderType getRenderType(HatchDoor3BlockEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // No culling, so faces seen from behind are still drawn.
        return RenderType.entityCutoutNoCull(texture);
    }

    @Override
    public AABB getRenderBoundingBox(HatchDoor3BlockEntity blockEntity) {
        return blockEntity.getRenderBoundingBox();
    }
}
