/*
 * Renders the tech door block entity on top of FrameClippedDoorRenderer and adds the pulse overlay
 * layer. Both the base texture and the cutout render type go through getTextureLocation, which
 * passes the base texture through DoorTextureBrush. Before each render, preRender offsets the
 * model using the span direction that TechDoor1Manager derives from the facing. Culling uses a
 * wide fixed box, and the off-screen and distance settings come from the config.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import hu.zennerel.ModConfig;
import hu.zennerel.block.TechDoor1Block;
import hu.zennerel.blockentity.TechDoor1BlockEntity;
import hu.zennerel.model.TechDoor1Model;
import hu.zennerel.util.DoorTextureBrush;
import hu.zennerel.util.TechDoor1Manager;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.cache.object.BakedGeoModel;

public class TechDoor1Renderer extends FrameClippedDoorRenderer<TechDoor1BlockEntity> {
    private static final ResourceLocation BASE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "g3project_doors_reborn", "textures/block/tech_door1_base.png");

    public TechDoor1Renderer() {
        // The superclass receives the model, four float arguments and the names of the bones it
        // handles.
        super(new TechDoor1Model(), -4.5F, 4.5F, 0.0F, 5.0F,
                "bone", "bone2", "bone3", "bone4", "bone5", "bone6",
                "d1", "d2", "d3", "d4", "hexadecagon", "hexadecagon2");
        // Registered once here, so the pulse layer runs on every render of this door.
        addRenderLayer(new TechDoor1PulseLayer(this));
    }

    @Override
    public ResourceLocation getTextureLocation(TechDoor1BlockEntity animatable) {
        return DoorTextureBrush.resource(animatable, BASE_TEXTURE);
    }

    @Override
    public RenderType getRenderType(TechDoor1BlockEntity animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, TechDoor1BlockEntity animatable,
                          BakedGeoModel model, MultiBufferSource bufferSource,
                          VertexConsumer buffer, boolean isReRender, float partialTick,
                          int packedLight, int packedOverlay, int packedColor) {
        Direction spanDirection = TechDoor1Manager.getSpanDirection(
                animatable.getBlockState().getValue(TechDoor1Block.FACING));

        // The shift is 4 units opposite the span direction, so a span of EAST moves the model -X.
        // A span outside the four horizontal cases leaves it in place.
        switch (spanDirection) {
            case EAST -> poseStack.translate(-4.0F, 0.0F, 0.0F);
            case WEST -> poseStack.translate(4.0F, 0.0F, 0.0F);
            case SOUTH -> poseStack.translate(0.0F, 0.0F, -4.0F);
            case NORTH -> poseStack.translate(0.0F, 0.0F, 4.0F);
        }

        super.preRender(poseStack, animatable, model, bufferSource,
                buffer, isReRender, partialTick, packedLight, packedOverlay, packedColor);
    }

    @Override
    public boolean shouldRenderOffScreen(TechDoor1BlockEntity blockEntity) {
        return ModConfig.RENDER_OFF_SCREEN.get();
    }

    public int getViewDistance() {
        return ModConfig.DOOR_RENDER_DISTANCE.get();
    }

    @Override
    public AABB getRenderBoundingBox(TechDoor1BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        return new AABB(
                pos.getX() - 24.0, pos.getY() - 4.0, pos.getZ() - 24.0,
                pos.getX() + 25.0, pos.getY() + 12.0, pos.getZ() + 25.0);
    }
}
