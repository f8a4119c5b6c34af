/*
 * A GeckoLib block renderer that, when usesLocalLighting() returns true, replaces the single
 * packed light with light sampled per vertex. defaultRender records the inverse of the current
 * pose and builds a DoorLightSampler that reads block and sky light around the block.
 * actuallyRender marks full-bright re-renders as emissive passes. renderCubesOfBone then wraps the
 * vertex consumer in a DoorLocalLightConsumer unless that flag is set. All three fields are saved
 * on entry and restored in finally, so nested renders and exceptions leave the outer values
 * unchanged.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Matrix4f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

public abstract class LocallyLitDoorRenderer<T extends BlockEntity & GeoAnimatable> extends GeoBlockRenderer<T> {

    /**
     * Inverse of the pose at defaultRender entry. It lets the wrapping consumer map transformed
     * vertex positions back into that starting frame.
     */
    private Matrix4f toBlock;
    /**
     * Null when the level is null, and between renders once the saved value is restored. A null
     * value turns off wrapping.
     */
    private DoorLightSampler lighting;
    private boolean emissivePass;

    protected LocallyLitDoorRenderer(GeoModel<T> model) {
        super(model);
    }

    protected boolean usesLocalLighting() {
        return false;
    }

    protected DoorLightSampler createLightSampler(DoorLightSampler.LightLookup lightLookup) {
        return new DoorLightSampler(lightLookup);
    }

    @Override
    public void defaultRender(PoseStack poseStack, T animatable, MultiBufferSource bufferSource,
                               RenderType renderType, VertexConsumer buffer, float yaw, float partialTick,
                               int packedLight) {
        if (!usesLocalLighting()) {
            super.defaultRender(poseStack, animatable, bufferSource, renderType, buffer, yaw, partialTick, packedLight);
            return;
        }
        // Keep the caller's values so a render nested inside this one cannot overwrite them.
        Matrix4f previousToBlock = toBlock;
        DoorLightSampler previousLighting = lighting;
        boolean previousEmissivePass = emissivePass;
        // The matrix is copied before inverting so the pose stack's own matrix is left unchanged.
        toBlock = new Matrix4f(poseStack.last().pose()).invert();
        final Level level = animatable.getLevel();
        final BlockPos blockPos = animatable.getBlockPos();
        // Offsets are whole blocks from the block position. A position in an unloaded chunk
        // returns 0, which packs block and sky light of 0.
        lighting = level == null ? null : createLightSampler((x, y, z) -> {
            BlockPos pos = blockPos.offset(x, y, z);
            if (!level.hasChunkAt(pos)) return 0;
            return LightTexture.pack(level.getBrightness(LightLayer.BLOCK, pos),
                    level.getBrightness(LightLayer.SKY, pos));
        });
        emissivePass = false;
        try {
            super.defaultRender(poseStack, animatable, bufferSource, renderType, buffer, yaw, partialTick, packedLight);
        } finally {
            toBlock = previousToBlock;
            lighting = previousLighting;
            emissivePass = previousEmissivePass;
        }
    }

    @Override
    public void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, RenderType renderType,
                                MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
                                int packedLight, int packedOverlay, int colour) {
        boolean previousEmissivePass = emissivePass;
        // Only a re-render at LightTexture.FULL_BRIGHT counts as emissive, so glowing layers keep
        // their full brightness instead of sampled light.
        emissivePass = isReRender && packedLight == LightTexture.FULL_BRIGHT;
        try {
            super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, colour);
        } finally {
            emissivePass = previousEmissivePass;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
                                   int packedLight, int packedOverlay, int colour) {
        // The instanceof check stops a consumer that is already wrapped from being wrapped again.
        if (lighting != null && !emissivePass && !(buffer instanceof DoorLocalLightConsumer)) {
            buffer = new DoorLocalLightConsumer(buffer, toBlock, lighting);
        }
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
    }
}
