package hu.zennerel.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class SecurityDoor3EdgeConsumerTest {
    @Test
    void sideEdgeIsPulledOntoTheBlockEdgeOnlyWhereANeighbourTouches() {
        RecordingVertexConsumer out = new RecordingVertexConsumer();
        // A right-hand neighbour touches from y 0 to 1; the quad runs on past it to y 2.
        var consumer = new SecurityDoor3EdgeConsumer(out, new Matrix4f(),
                List.of(new SecurityDoor3EdgeAlignment.Contact(1, 0.0F, 1.0F)));
        out.quad(consumer, new float[] {0.3F, 0.5F, 0.0F}, new float[] {0.495F, 0.5F, 0.0F},
                new float[] {0.495F, 2.0F, 0.0F}, new float[] {0.3F, 2.0F, 0.0F});

        // The quad is cut at the contact's end and its blend ramp, so more than one quad comes out.
        assertTrue(out.vertices.size() > 4);
        for (float[] v : out.vertices) {
            if (v[0] < 0.4F) {
                assertEquals(0.3F, v[0], 1.0E-6F);
            } else if (v[1] < 1.0F - SecurityDoor3EdgeAlignment.BLEND - 1.0E-6F) {
                assertEquals(0.5F, v[0], 1.0E-6F);
            } else if (v[1] >= 1.0F - 1.0E-6F) {
                assertEquals(0.495F, v[0], 1.0E-6F);
            }
        }
    }
}
