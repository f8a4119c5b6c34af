/*
 * Renders hatch door 2 through the locally lit door renderer, with local lighting turned on. The
 * first time a given baked model arrives, preRender hands it to HatchDoor2RoundMesh.prepare. It
 * then tips wall hatches upright and shifts by half a block before the base pre-render runs.
 * rotateBlock turns only floor hatches by facing, because the wall path has already placed the
 * model. The light sampler sends floor faces in the lid band to sample above or below the block.
 * The lid draws with a cutout, no-cull render type, and culling uses the block entity's own
 * bounding box.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import hu.zennerel.block.HatchDoor2Block;
import hu.zennerel.blockentity.HatchDoor2BlockEntity;
import hu.zennerel.model.HatchDoor2Model;
import hu.zennerel.util.HatchWallMount;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;

public class HatchDoor2Renderer extends LocallyLitDoorRenderer<HatchDoor2BlockEntity> {
    /**
     * The model last passed to prepare, compared by reference, so a different BakedGeoModel
     * instance is prepared again.
     */
    private BakedGeoModel roundedModel;

    public HatchDoor2Renderer() {
        super(new HatchDoor2Model());
    }

    @Override
    protected boolean usesLocalLighting() {
        return true;
    }

    // For floor hatches, faces in the lid band sample light just above or
    // below the block, depending on which way they face.
    @Override
    protected DoorLightSampler createLightSampler(DoorLightSampler.LightLookup lookup) {
        return new DoorLightSampler(lookup) {
            @Override
            int sampleSurface(float x, float y, float z, Vector3f normal) {
                // Floor hatches only, for points between 0.75 and 1.20 blocks high. An upward
                // normal samples at y 1.5 and a downward one at y -0.5. Normals within 0.001 of
                // horizontal, and all wall hatches, use the default sampling.
                if (!getAnimatable().getBlockState().getValue(HatchDoor2Block.WALL)
                        && y >= 0.75f && y <= 1.20f) {
                    if (normal.y > 0.001f) return sample(x, 1.5f, z);
                    if (normal.y < -0.001f) return sample(x, -0.5f, z);
                }
                return super.sampleSurface(x, y, z, normal);
            }
        };
    }

    @Override
    public void preRender(PoseStack poseStack, HatchDoor2BlockEntity door, BakedGeoModel model,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
            float partialTick, int packedLight, int packedOverlay, int colour) {
        if (roundedModel != model) {
            HatchDoor2RoundMesh.prepare(model);
            roundedModel = model;
        }
        // Same wall steps as HatchDoor2OutlineRenderer: an optional move and half turn for
        // reversed facings, an axis-specific offset, then a -90 degree tilt about X.
        if (door.getBlockState().getValue(HatchDoor2Block.WALL)) {
            Direction f = door.getBlockState().getValue(HatchDoor2Block.FACING);
            if (HatchWallMount.reverse(f)) {
                boolean x = f.getAxis()==Direction.Axis.X;
                poseStack.translate(x ? 0.875 : 2, 0, x ? 2 : 0.875); poseStack.mulPose(Axis.YP.rotationDegrees(180));
            }
            if (door.getBlockState().getValue(HatchDoor2Block.FACING).getAxis()==Direction.Axis.X) {
                poseStack.translate(1.35625, 0, 2);
                poseStack.mulPose(Axis.YP.rotationDegrees(90));
            } else poseStack.translate(0, 0, 1.35625);
            poseStack.mulPose(Axis.XP.rotationDegrees(-90));
        }
        // Runs after any wall transform, so for wall hatches this half-block shift happens in the
        // tilted frame.
        poseStack.translate(0.5, 0, 0.5);
        super.preRender(poseStack, door, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        // Wall hatches return before any turn, because preRender already oriented them.
        if (getAnimatable().getBlockState().getValue(HatchDoor2Block.WALL)) return;
        // SOUTH 180, EAST 270 and WEST 90 degrees about Y. Every other facing is left unturned.
        float angle = switch (facing) {
            case SOUTH -> 180;
            case EAST -> 270;
            case WEST -> 90;
            default -> 0;
        };
        poseStack.mulPose(Axis.YP.rotationDegrees(angle));
    }

    @Override
    public RenderType getRenderType(HatchDoor2BlockEntity animatable, ResourceLocation texture,
            MultiBufferSource bufferSource, float partialTick) {
        // No culling, so the faces can be seen from both sides, and texture alpha is cut out
        // rather than blended.
        return RenderType.entityCutoutNoCull(texture);
    }

    @Override
    public AABB getRenderBoundingBox(HatchDoor2BlockEntity blockEntity) {
        // Visibility culling uses the block entity's box instead of a one-block default.
        return blockEntity.getRenderBoundingBox();
    }
}
