// Stand-in for GeckoLib 4 (Minecraft 1.21.1): holds only what this mod calls.
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Draws a block entity's GeckoLib model through its hooks, in this order:
 * render → defaultRender [push; getRenderType, getBuffer; preRender; actuallyRender; each render
 * layer; pop]. actuallyRender runs the animation controllers (not on a re-render), then [push;
 * centre on the block, rotateBlock(facing); modelRenderTranslations = this pose; renderRecursively
 * per top-level bone; pop]. renderRecursively: [push; renderCubesOfBone; children; pop] (bones keep
 * their rest pose: no keyframes are applied).
 * Every quad vertex reaches the buffer as addVertex, setColor, setUv, setUv1 (overlay), setUv2
 * (light), setNormal.
 */
public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable> implements GeoRenderer<T>, BlockEntityRenderer<T> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected T animatable;
    /** The pose of the model's origin, taken just before the bones are drawn. */
    protected Matrix4f modelRenderTranslations = new Matrix4f();

    public GeoBlockRenderer(GeoModel<T> model) {
        this.model = model;
    }

    public T getAnimatable() {
        return animatable;
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return model.getTextureResource(animatable);
    }

    public GeoBlockRenderer<T> addRenderLayer(GeoRenderLayer<T> renderLayer) {
        renderLayers.add(renderLayer);
        return this;
    }

    public RenderType getRenderType(T animatable, ResourceLocation texture, MultiBufferSource bufferSource,
                                    float partialTick) {
        return RenderType.entityCutoutNoCull(texture);
    }

    @Override
    public void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight, int packedOverlay) {
        this.animatable = blockEntity;
        defaultRender(poseStack, blockEntity, bufferSource, null, null, 0, partialTick, packedLight);
    }

    public void defaultRender(PoseStack poseStack, T animatable, MultiBufferSource bufferSource, RenderType renderType,
                              VertexConsumer buffer, float yaw, float partialTick, int packedLight) {
        poseStack.pushPose();
        int packedOverlay = OverlayTexture.NO_OVERLAY;
        int colour = 0xFFFFFFFF;
        BakedGeoModel bakedModel = model.getBakedModel(model.getModelResource(animatable));
        if (renderType == null) renderType = getRenderType(animatable, getTextureLocation(animatable), bufferSource, partialTick);
        if (buffer == null && renderType != null) buffer = bufferSource.getBuffer(renderType);
        preRender(poseStack, animatable, bakedModel, bufferSource, buffer, false, partialTick, packedLight, packedOverlay, colour);
        // GeckoLib wraps this draw and the render layers in its pre- and post-render events and
        // ends with a postRender step, and a cancelled pre event skips the draw; this stub fires
        // no events and has no postRender, so nothing can cancel or follow the draw.
        actuallyRender(poseStack, animatable, bakedModel, renderType, bufferSource, buffer, false, partialTick,
                packedLight, packedOverlay, colour);
        for (GeoRenderLayer<T> layer : renderLayers) {
            layer.render(poseStack, animatable, bakedModel, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
        }
        poseStack.popPose();
    }

    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource,
                          VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
                          int packedOverlay, int colour) {
    }

    public void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, RenderType renderType,
                               MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                               float partialTick, int packedLight, int packedOverlay, int colour) {
        if (!isReRender) {
            AnimationState<T> state = new AnimationState<>(animatable, 0, 0, partialTick, false);
            this.model.handleAnimations(animatable, getInstanceId(animatable), state);
        }
        poseStack.pushPose();
        poseStack.translate(0.5, 0, 0.5);
        rotateBlock(getFacing(animatable), poseStack);
        modelRenderTranslations = new Matrix4f(poseStack.last().pose());
        if (buffer != null) {
            for (GeoBone bone : model.topLevelBones()) {
                renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                        partialTick, packedLight, packedOverlay, colour);
            }
        }
        poseStack.popPose();
    }

    @Override
    public void reRender(BakedGeoModel model, PoseStack poseStack, MultiBufferSource bufferSource, T animatable,
                         RenderType renderType, VertexConsumer buffer, float partialTick, int packedLight,
                         int packedOverlay, int colour) {
        poseStack.pushPose();
        preRender(poseStack, animatable, model, bufferSource, buffer, true, partialTick, packedLight, packedOverlay, colour);
        actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, true, partialTick,
                packedLight, packedOverlay, colour);
        poseStack.popPose();
    }

    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                                  float partialTick, int packedLight, int packedOverlay, int colour) {
        poseStack.pushPose();
        // GeckoLib moves the pose by each bone's pivot, rotation, position and scale, and skips
        // hidden bones, before drawing its cubes; this stub applies no bone transform at all, so
        // cubes are placed only by their own pivot and rotation.
        renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        for (GeoBone child : bone.getChildBones()) {
            renderRecursively(poseStack, animatable, child, renderType, bufferSource, buffer, isReRender,
                    partialTick, packedLight, packedOverlay, colour);
        }
        poseStack.popPose();
    }

    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
                                  int packedOverlay, int colour) {
        for (GeoCube cube : bone.getCubes()) {
            poseStack.pushPose();
            rotateAbout(poseStack, (float) cube.pivot().x, (float) cube.pivot().y, (float) cube.pivot().z,
                    (float) cube.rotation().x, (float) cube.rotation().y, (float) cube.rotation().z);
            renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
            poseStack.popPose();
        }
    }

    public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight,
                           int packedOverlay, int colour) {
        Matrix4f pose = poseStack.last().pose();
        Matrix3f normalPose = poseStack.last().normal();
        for (GeoQuad quad : cube.quads()) {
            if (quad == null) continue;
            // GeckoLib flips the normal of a flat cube's face that ends up pointing inward; this
            // stub uses the quad's stored normal as it is.
            Vector3f normal = normalPose.transform(new Vector3f(quad.normal()));
            for (GeoVertex vertex : quad.vertices()) {
                Vector3f p = pose.transformPosition(new Vector3f(vertex.position()));
                buffer.addVertex(p.x, p.y, p.z, colour, vertex.texU(), vertex.texV(), packedOverlay, packedLight,
                        normal.x, normal.y, normal.z);
            }
        }
    }

    private static void rotateAbout(PoseStack poseStack, float pivotX, float pivotY, float pivotZ,
                                    float rotX, float rotY, float rotZ) {
        if (rotX == 0 && rotY == 0 && rotZ == 0) return;
        poseStack.translate(pivotX / 16.0F, pivotY / 16.0F, pivotZ / 16.0F);
        poseStack.mulPose(new Quaternionf().rotationZYX(rotZ, rotY, rotX));
        poseStack.translate(-pivotX / 16.0F, -pivotY / 16.0F, -pivotZ / 16.0F);
    }

    /** Turns the model to face the block's facing; NORTH is unturned. */
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        switch (facing) {
            case SOUTH -> poseStack.mulPose(Axis.YP.rotationDegrees(180));
            case WEST -> poseStack.mulPose(Axis.YP.rotationDegrees(90));
            case EAST -> poseStack.mulPose(Axis.YP.rotationDegrees(270));
            default -> {
            }
        }
    }

    /** The block's horizontal FACING, or NORTH if it has none. */
    protected Direction getFacing(T block) {
        BlockState state = block.getBlockState();
        // GeckoLib falls back to DirectionalBlock.FACING when there is no horizontal FACING; this
        // stub reads only the horizontal one, so a block that has only the six-way facing gets
        // NORTH.
        return state.hasProperty(HorizontalDirectionalBlock.FACING) ? state.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
    }

    public long getInstanceId(T animatable) {
        return animatable.getBlockPos().hashCode();
    }
}
