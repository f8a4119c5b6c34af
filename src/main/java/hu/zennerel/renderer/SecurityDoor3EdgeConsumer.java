package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Buffers each quad, maps its positions back to model space through the inverse pose, cuts it at
 * the contact boundaries and blend ramps, and pulls side-edge vertices onto the block edge where a
 * neighbouring MTD touches. Vertices that do not move keep their original positions.
 */
final class SecurityDoor3EdgeConsumer implements VertexConsumer {
    private final VertexConsumer output;
    private final Matrix4f modelPose;
    private final Matrix4f toModel;
    private final List<SecurityDoor3EdgeAlignment.Contact> contacts;
    // Per vertex: position, color, uv, uv1, uv2, normal x/y, then the model-space position (15..17)
    private final float[][] quad = new float[4][18];
    private final Vector3f positionScratch = new Vector3f();
    private int index;
    private float[] vertex = quad[0];
    /**
     * Taken from the first vertex of each quad and reused for every vertex emitted.
     */
    private float normalZ;

    SecurityDoor3EdgeConsumer(VertexConsumer output, Matrix4f modelPose,
                              List<SecurityDoor3EdgeAlignment.Contact> contacts) {
        this.output = output;
        // Copied, so later changes to the caller's matrix do not move the vertices.
        this.modelPose = new Matrix4f(modelPose);
        this.toModel = new Matrix4f(modelPose).invert();
        this.contacts = contacts;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertex[0] = x;
        vertex[1] = y;
        vertex[2] = z;
        Vector3f p = toModel.transformPosition(positionScratch.set(x, y, z));
        vertex[15] = p.x;
        vertex[16] = p.y;
        vertex[17] = p.z;
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        vertex[3] = r;
        vertex[4] = g;
        vertex[5] = b;
        vertex[6] = a;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        vertex[7] = u;
        vertex[8] = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        vertex[9] = u;
        vertex[10] = v;
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        vertex[11] = u;
        vertex[12] = v;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        vertex[13] = x;
        vertex[14] = y;
        if (index == 0) {
            normalZ = z;
        }
        // The normal is taken as the last call of each vertex.
        endVertex();
        return this;
    }

    private void endVertex() {
        if (++index < 4) {
            vertex = quad[index];
            return;
        }

        float low = Float.POSITIVE_INFINITY;
        float high = Float.NEGATIVE_INFINITY;
        for (float[] point : quad) {
            low = Math.min(low, point[16]);
            high = Math.max(high, point[16]);
        }
        // Quads that no boundary crosses are sent whole; the others are cut into horizontal bands.
        if (SecurityDoor3EdgeAlignment.needsSplit(low, high, contacts)) {
            for (List<float[]> piece : SecurityDoor3EdgeAlignment.split(quad, contacts)) {
                emitPolygon(piece);
            }
        } else {
            emitPolygon(Arrays.asList(quad));
        }

        index = 0;
        vertex = quad[0];
    }

    /**
     * Four vertices go out as a quad; other counts are fan-triangulated, each triangle sent as a
     * quad with a repeated last vertex.
     */
    private void emitPolygon(List<float[]> polygon) {
        int count = polygon.size();
        if (count == 4) {
            for (float[] point : polygon) {
                emit(point);
            }
            return;
        }
        for (int i = 1; i + 1 < count; i++) {
            emit(polygon.get(0));
            emit(polygon.get(i));
            emit(polygon.get(i + 1));
            emit(polygon.get(i + 1));
        }
    }

    /**
     * A vertex whose x is pulled is placed again from its model-space position; the shared vertex
     * arrays themselves are left unchanged.
     */
    private void emit(float[] v) {
        float x = SecurityDoor3EdgeAlignment.x(v[15], v[16], contacts);
        float px = v[0];
        float py = v[1];
        float pz = v[2];
        if (x != v[15]) {
            Vector3f p = modelPose.transformPosition(positionScratch.set(x, v[16], v[17]));
            px = p.x;
            py = p.y;
            pz = p.z;
        }
        output.addVertex(px, py, pz)
            .setColor(Math.round(v[3]), Math.round(v[4]), Math.round(v[5]), Math.round(v[6]))
            .setUv(v[7], v[8])
            .setUv1(Math.round(v[9]), Math.round(v[10]))
            .setUv2(Math.round(v[11]), Math.round(v[12]))
            .setNormal(v[13], v[14], normalZ);
    }
}
