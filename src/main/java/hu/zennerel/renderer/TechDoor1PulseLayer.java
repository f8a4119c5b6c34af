/*
 * Draws a glowing overlay on the tech door by rendering the same baked model again with a blue
 * mask texture in an emissive render type. The overlay gets its own sideways offset and a slight
 * scale inside a pushed pose, so the caller's pose stack is left as it was afterwards.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import hu.zennerel.block.TechDoor1Block;
import hu.zennerel.blockentity.TechDoor1BlockEntity;
import hu.zennerel.util.DoorTextureBrush;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class TechDoor1PulseLayer extends GeoRenderLayer<TechDoor1BlockEntity> {
    private static final ResourceLocation BLUE_MASK = ResourceLocation.fromNamespaceAndPath(
            "g3project_doors_reborn", "textures/block/tech_door1_blue_mask.png");
    /**
     * Packed light with maximum block and sky levels (15 in each half), so the overlay ignores
     * world lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Opaque ARGB tint passed as the colour of the re-render.
     */
    private static final int CYAN = 0xFF00F2FF;

    public TechDoor1PulseLayer(GeoRenderer<TechDoor1BlockEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, TechDoor1BlockEntity animatable,
                       BakedGeoModel bakedModel, RenderType renderType,
                       MultiBufferSource bufferSource,
                       VertexConsumer buffer, float partialTick,
                       int packedLight, int packedOverlay) {
        // Without a level nothing is drawn.
        if (animatable.getLevel() == null) {
            return;
        }
        poseStack.pushPose();
        applyOffset(poseStack, animatable.getBlockState().getValue(TechDoor1Block.FACING));
        // Slightly enlarged so the glowing overlay does not z-fight with the base model
        poseStack.scale(1.0005F, 1.0005F, 1.0005F);
        // The eyes render type draws the mask emissively. The mask path goes through
        // DoorTextureBrush.resource in the same way as the base texture.
        RenderType blueRenderType = RenderType.eyes(DoorTextureBrush.resource(animatable, BLUE_MASK));
        VertexConsumer blueBuffer = bufferSource.getBuffer(blueRenderType);
        getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, blueRenderType,
                blueBuffer, partialTick, FULL_BRIGHT, packedOverlay, CYAN);
        poseStack.popPose();
    }

    private static void applyOffset(PoseStack poseStack, Direction facing) {
        // Moves 4 units sideways to the facing: NORTH shifts +X, EAST +Z, SOUTH -X, WEST -Z.
        // Vertical facings get no offset.
        switch (facing) {
            case NORTH -> poseStack.translate(4.0D, 0.0D, 0.0D);
            case EAST -> poseStack.translate(0.0D, 0.0D, 4.0D);
            case SOUTH -> poseStack.translate(-4.0D, 0.0D, 0.0D);
            case WEST -> poseStack.translate(0.0D, 0.0D, -4.0D);
        }
    }
}
