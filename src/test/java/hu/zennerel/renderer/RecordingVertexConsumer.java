/*
 * A VertexConsumer that keeps only positions and the first UV pair of each vertex and ignores
 * every other attribute. Renderer tests use it as the final target behind a clipper or texture
 * consumer, feed quads through quad(), and then inspect vertices.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

/** Keeps every vertex it receives as {x, y, z, u, v}. */
final class RecordingVertexConsumer implements VertexConsumer {
    /**
     * Entries are kept in arrival order as {x, y, z, u, v}; tests read this list directly through
     * package access.
     */
    final List<float[]> vertices = new ArrayList<>();
    /**
     * The most recent vertex; setUv writes into it, so it must follow an addVertex call.
     */
    private float[] current;

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // u and v stay 0 unless a later setUv fills them in.
        current = new float[] {x, y, z, 0, 0};
        vertices.add(current);
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        current[3] = u;
        current[4] = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    /** Sends one quad given as {x, y, z} corners, with u = the corner's x. */
    void quad(VertexConsumer target, float[]... corners) {
        // Each corner passes through the target's full call chain, with u set to the corner's x
        // and the normal fixed at (0, 1, 0), so tests can check that u follows x after a cut.
        for (float[] c : corners) {
            target.addVertex(c[0], c[1], c[2]).setColor(255, 255, 255, 255).setUv(c[0], 0)
                    .setUv1(0, 0).setUv2(0, 0).setNormal(0, 1, 0);
        }
    }
}
