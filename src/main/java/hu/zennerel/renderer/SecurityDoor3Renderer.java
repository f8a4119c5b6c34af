/*
 * GeckoLib renderer for SecurityDoor3BlockEntity, drawn with a cutout, no-culling render type from
 * the entity's texture. Before the model is drawn, the pose is rotated to the block's mount
 * direction. When the root bone named base is reached, edge contacts with neighbouring doors are
 * looked up; if any exist, the vertex consumer is wrapped in SecurityDoor3EdgeConsumer before the
 * bone is rendered. Off-screen rendering and view distance come from the mod config.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import hu.zennerel.ModConfig;
import hu.zennerel.block.SecurityDoor3Block;
import hu.zennerel.blockentity.SecurityDoor3BlockEntity;
import hu.zennerel.model.SecurityDoor3Model;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public class SecurityDoor3Renderer extends FrameClippedDoorRenderer<SecurityDoor3BlockEntity> {
    public SecurityDoor3Renderer() {
        super(new SecurityDoor3Model(), -0.6f, 0.6f, 0, 8f, "p1");
    }

    @Override
    public RenderType getRenderType(SecurityDoor3BlockEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, SecurityDoor3BlockEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int renderColor) {
        // The mount rotation goes onto the pose stack before the superclass preRender runs, so the
        // rest of the model is drawn in the mounted orientation.
        SecurityDoor3RenderTransform.mount(poseStack, SecurityDoor3Block.getMountDirection(animatable.getBlockState()));
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, renderColor);
    }

    @Override
    public void renderRecursively(
        PoseStack poses, SecurityDoor3BlockEntity entity, GeoBone bone, RenderType type,
        MultiBufferSource buffers, VertexConsumer buffer, boolean reRender, float partialTick,
        int light, int overlay, int color
    ) {
        // Only a parentless bone named base triggers the contact lookup, so it is not repeated for
        // every bone; the wrapped buffer is what the superclass call then receives for this bone.
        if (bone.getParent() == null && "base".equals(bone.getName())) {
            List<SecurityDoor3EdgeAlignment.Contact> contacts = SecurityDoor3EdgeConnections.find(entity, bone);
            // With no contacts the original buffer is kept, and no wrapper is created.
            if (!contacts.isEmpty()) {
                buffer = new SecurityDoor3EdgeConsumer(buffer, modelRenderTranslations, contacts);
            }
        }
        super.renderRecursively(poses, entity, bone, type, buffers, buffer, reRender, partialTick, light, overlay, color);
    }

    @Override
    public boolean shouldRenderOffScreen(SecurityDoor3BlockEntity blockEntity) {
        return ModConfig.RENDER_OFF_SCREEN.get();
    }

    public int getViewDistance() {
        return ModConfig.DOOR_RENDER_DISTANCE.get();
    }

    @Override
    public AABB getRenderBoundingBox(SecurityDoor3BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // The box reaches 8 blocks out horizontally on both sides (pos - 8 to pos + 9, which
        // includes the block itself), but vertically only from pos - 8 to pos + 8, without the
        // extra block on top.
        return new AABB(pos.getX() - 8, pos.getY() - 8, pos.getZ() - 8, pos.getX() + 8 + 1, pos.getY() + 8, pos.getZ() + 8 + 1);
    }
}
