// Stand-in for Minecraft 1.21.1 client: holds only what this mod calls.
package com.mojang.blaze3d.vertex;

/** Draws nothing: counts the vertices that reach it and keeps the last one. */
public class BufferBuilder implements VertexConsumer {
    private int vertices;
    private final float[] last = new float[16];

    /** Vertices added so far. */
    public int vertexCount() {
        return vertices;
    }

    /** Last vertex: x y z, r g b a, u v, uv1 u v, uv2 u v, normal x y z. */
    public float[] lastVertex() {
        return last.clone();
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        java.util.Arrays.fill(last, 0.0F);
        last[0] = x;
        last[1] = y;
        last[2] = z;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        last[3] = red;
        last[4] = green;
        last[5] = blue;
        last[6] = alpha;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        last[7] = u;
        last[8] = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        last[9] = u;
        last[10] = v;
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        last[11] = u;
        last[12] = v;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        last[13] = x;
        last[14] = y;
        last[15] = z;
        return this;
    }
}
