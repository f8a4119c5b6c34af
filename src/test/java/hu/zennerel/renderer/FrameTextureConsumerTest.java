package hu.zennerel.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class FrameTextureConsumerTest {
    @Test
    void faceTwoBlocksWideShowsTheSpriteTwice() {
        RecordingVertexConsumer out = new RecordingVertexConsumer();
        var consumer = new FrameTextureConsumer(out, new Matrix4f(), null, BlockPos.ZERO,
                Blocks.STONE.defaultBlockState());
        // The recorder sends normal (0, 1, 0): an upward face, x 0..2 by z 0..1.
        out.quad(consumer, new float[] {0.0F, 1.0F, 0.0F}, new float[] {2.0F, 1.0F, 0.0F},
                new float[] {2.0F, 1.0F, 1.0F}, new float[] {0.0F, 1.0F, 1.0F});

        // Cut at x = 1 into two tiles; each runs over the whole sprite (u 0..1 in the stand-in's
        // atlas) from its own start.
        assertEquals(8, out.vertices.size());
        for (int i = 0; i < 8; i++) {
            float[] v = out.vertices.get(i);
            float expected = i < 4 ? v[0] : v[0] - 1.0F;
            assertEquals(expected, v[3], 1.0E-5F);
        }
    }
}
