package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

/**
 * Cuts the hatch door 1 lid to its frame in the hatch plane, so a lid moving out of the frame
 * disappears at the frame's outer edge instead of showing beside it.
 */
final class HatchDoor1Clipper {
    /**
     * The frame rails run from 1 to 15 px of the block, which is ±7 px around the centred model.
     */
    private static final float HALF_WIDTH = 7.0F / 16.0F;

    private HatchDoor1Clipper() {}

    static VertexConsumer create(VertexConsumer buffer, Matrix4f modelRenderTranslations) {
        // DoorFrameClipConsumer cuts model x and y. A quarter turn about X added to the pose makes
        // its y slot read model z, so the cut runs across the flat hatch plane.
        return new DoorFrameClipConsumer(buffer,
                new Matrix4f(modelRenderTranslations).rotateX((float) Math.PI / 2.0F),
                -HALF_WIDTH, HALF_WIDTH, -HALF_WIDTH, HALF_WIDTH);
    }
}
