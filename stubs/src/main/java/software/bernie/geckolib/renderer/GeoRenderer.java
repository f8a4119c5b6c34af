// Stand-in for GeckoLib 4 (Minecraft 1.21.1): holds only what this mod calls.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;

/** What a render layer may ask of the renderer it belongs to. */
public interface GeoRenderer<T extends GeoAnimatable> {
    ResourceLocation getTextureLocation(T animatable);

    /** Renders the model again (e.g. for a layer) without running the animations again. */
    void reRender(BakedGeoModel model, PoseStack poseStack, MultiBufferSource bufferSource, T animatable,
                  RenderType renderType, VertexConsumer buffer, float partialTick, int packedLight,
                  int packedOverlay, int colour);
}
