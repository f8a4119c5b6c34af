package hu.zennerel.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class FrameBoundsClipperTest {
    /** A quad in model space: x at slot 15, y at 16, u copied into slot 7. */
    private static float[][] quad(float minX, float maxX, float minY, float maxY) {
        float[][] quad = new float[4][18];
        float[][] corners = {{minX, minY}, {maxX, minY}, {maxX, maxY}, {minX, maxY}};
        for (int i = 0; i < 4; i++) {
            quad[i][15] = corners[i][0];
            quad[i][16] = corners[i][1];
            quad[i][7] = corners[i][0];
        }
        return quad;
    }

    @Test
    void quadHalfOutsideIsCutAtTheFrameEdge() {
        FrameBoundsClipper clipper = new FrameBoundsClipper();
        int count = clipper.clip(quad(1.0F, 2.0F, 0.0F, 1.0F), -1.5F, 1.5F, 0.0F, 3.0F);

        assertEquals(4, count);
        float maxX = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            float[] v = clipper.polygon()[i];
            assertTrue(v[15] >= 1.0F && v[15] <= 1.5F);
            // Other attributes follow the cut: u went 1..2 with x, so it is 1.5 on the new edge.
            assertEquals(v[15], v[7], 1.0E-6F);
            maxX = Math.max(maxX, v[15]);
        }
        assertEquals(1.5F, maxX, 0.0F);
    }

    @Test
    void quadFullyOutsideLeavesFewerThanThreeVertices() {
        FrameBoundsClipper clipper = new FrameBoundsClipper();
        assertTrue(clipper.clip(quad(2.0F, 3.0F, 0.0F, 1.0F), -1.5F, 1.5F, 0.0F, 3.0F) < 3);
        assertTrue(clipper.clip(quad(-1.0F, 1.0F, 3.5F, 4.0F), -1.5F, 1.5F, 0.0F, 3.0F) < 3);
    }

    @Test
    void quadOverACornerIsCutOnBothAxes() {
        FrameBoundsClipper clipper = new FrameBoundsClipper();
        int count = clipper.clip(quad(1.0F, 2.0F, 2.0F, 4.0F), -1.5F, 1.5F, 0.0F, 3.0F);

        assertEquals(4, count);
        for (int i = 0; i < count; i++) {
            float[] v = clipper.polygon()[i];
            assertTrue(v[15] <= 1.5F && v[16] <= 3.0F);
        }
    }

    @Test
    void hatchDoor1LidIsCutAcrossTheHatchPlane() {
        RecordingVertexConsumer out = new RecordingVertexConsumer();
        var clipper = HatchDoor1Clipper.create(out, new Matrix4f());
        // A flat lid at y 0.9 sliding out towards +z: it is cut at the frame edge z = 7/16, and its
        // height, far outside ±7/16, is not what gets cut.
        out.quad(clipper, new float[] {-0.25F, 0.9F, 0.0F}, new float[] {0.25F, 0.9F, 0.0F},
                new float[] {0.25F, 0.9F, 1.0F}, new float[] {-0.25F, 0.9F, 1.0F});

        assertEquals(4, out.vertices.size());
        float maxZ = Float.NEGATIVE_INFINITY;
        for (float[] v : out.vertices) {
            assertEquals(0.9F, v[1], 1.0E-5F);
            maxZ = Math.max(maxZ, v[2]);
        }
        assertEquals(7.0F / 16.0F, maxZ, 1.0E-5F);
    }
}
