/*
 * Wraps a VertexConsumer and relights its geometry, using the sampler for light and the toBlock
 * matrix to map model positions into block space. Vertices are buffered four at a time, and
 * setNormal is the call that finishes each one. When a quad is complete it is either passed on
 * with light sampled at each corner, or split into a grid of cells about one block wide (at most
 * 64 per side), with light sampled once per grid point. Vertices must arrive in full quads with
 * setNormal last. The scratch vectors and arrays are reused on every quad.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class DoorLocalLightConsumer implements VertexConsumer {
    private final VertexConsumer output;
    private final Matrix4f toBlock;
    private final DoorLightSampler lighting;
    // Per vertex: position 0-2, color 3-6, uv 7-8, uv1 9-10, uv2 11-12, normal 13-15, block-space position 16-18
    private final float[][] quad = new float[4][19];
    /**
     * Reused buffer holding the single vertex blended by emit.
     */
    private final float[] interpolated = new float[19];
    private final Vector3f positionScratch = new Vector3f();
    private final Vector3f normalScratch = new Vector3f();
    /**
     * Light per grid point for the current quad, using -1 as the sentinel for unsampled. It grows
     * when a larger grid is needed and is never shrunk.
     */
    private int[] gridLight = new int[4];
    /**
     * Slot (0 to 3) of the vertex currently being filled.
     */
    private int index;

    DoorLocalLightConsumer(VertexConsumer output, Matrix4f toBlock, DoorLightSampler lighting) {
        this.output = output;
        this.toBlock = toBlock;
        this.lighting = lighting;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        float[] v = quad[index];
        v[0] = x;
        v[1] = y;
        v[2] = z;
        // The block-space copy is what segment counts and light sampling use, so subdivision is
        // measured in blocks rather than model units.
        Vector3f p = toBlock.transformPosition(positionScratch.set(x, y, z));
        v[16] = p.x;
        v[17] = p.y;
        v[18] = p.z;
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        float[] v = quad[index];
        v[3] = r;
        v[4] = g;
        v[5] = b;
        v[6] = a;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        quad[index][7] = u;
        quad[index][8] = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        quad[index][9] = u;
        quad[index][10] = v;
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        quad[index][11] = u;
        quad[index][12] = v;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        quad[index][13] = x;
        quad[index][14] = y;
        quad[index][15] = z;
        // Completing the vertex here means any attribute set after setNormal lands in the next
        // vertex's slot.
        endVertex();
        return this;
    }

    private void endVertex() {
        if(++index < 4) return;

        // Columns follow edges 0-1 and 3-2, and rows follow edges 0-3 and 1-2. Each count is taken
        // from the longer of the two opposite edges.
        int columns = segments(quad[0], quad[1], quad[3], quad[2]);
        int rows = segments(quad[0], quad[3], quad[1], quad[2]);
        // Only vertex 0's normal is used for the whole quad. transformDirection ignores
        // translation.
        Vector3f normal = toBlock.transformDirection(
                normalScratch.set(quad[0][13], quad[0][14], quad[0][15]));
        // The normal is scaled to 0.05 blocks for the surface offset. A zero normal stays zero, so
        // light is then read at the surface itself.
        if(normal.lengthSquared() > 0.0F) normal.normalize().mul(0.05F);

        // A quad no longer than one block in either direction is passed through unchanged except
        // for per-corner light.
        if(columns == 1 && rows == 1) {
            for(float[] point : quad)
                write(point, lighting.sampleSurface(point[16], point[17], point[18], normal));
            index = 0;
            return;
        }

        int stride = columns + 1;
        int points = stride * (rows + 1);
        if(gridLight.length < points) gridLight = new int[points];
        // Only the points used by this quad are reset, so stale values from a larger earlier grid
        // beyond that range are never read.
        Arrays.fill(gridLight, 0, points, -1);

        for(int row = 0; row < rows; row++)
            for(int col = 0; col < columns; col++) {
                // Example with columns = 3 and rows = 2: stride is 4 and there are 12 points. The
                // cell at row 1, col 2 emits grid points 6, 7, 11 and 10, in the same 0-1-2-3
                // winding as the source quad.
                float u0 = (float)col / columns;
                float u1 = (float)(col + 1) / columns;
                float v0 = (float)row / rows;
                float v1 = (float)(row + 1) / rows;
                emit(u0, v0, normal, row * stride + col);
                emit(u1, v0, normal, row * stride + col + 1);
                emit(u1, v1, normal, (row + 1) * stride + col + 1);
                emit(u0, v1, normal, (row + 1) * stride + col);
            }

        index = 0;
    }

    /**
     * The 0.0001 is subtracted so an edge of almost exactly 2 blocks gives 2 segments, not 3. A
     * 1.5-block edge gives ceil(1.4999) = 2. A zero-length edge gives 0, which is raised to 1. The
     * result is capped at 64.
     */
    private static int segments(float[] a, float[] b, float[] c, float[] d) {
        return Math.max(1, Math.min(64, (int)Math.ceil(Math.max(
                distance(a, b), distance(c, d)) - 0.0001)));
    }

    private static double distance(float[] a, float[] b) {
        double x = a[16] - b[16];
        double y = a[17] - b[17];
        double z = a[18] - b[18];
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Bilinear blend of all 19 attributes: u runs from corner 0 toward corner 1, v from corner 0
     * toward corner 3, and corner 2 is opposite corner 0.
     */
    private void emit(float u, float v, Vector3f normal, int point) {
        float[] p = interpolated;
        for(int i = 0; i < p.length; i++)
            p[i] = (1.0F - v) * (((1.0F - u) * quad[0][i]) + u * quad[1][i])
                    + v * (((1.0F - u) * quad[3][i]) + u * quad[2][i]);

        // Neighbouring cells share edge points, so each point is sampled only once and shared
        // corners get identical light.
        int light = gridLight[point];
        if(light == -1) {
            light = lighting.sampleSurface(p[16], p[17], p[18], normal);
            gridLight[point] = light;
        }
        write(p, light);
    }

    /**
     * Block light goes to the first uv2 component and sky light to the second. The colour and uv1
     * values were blended as floats and are rounded back to ints here.
     */
    private void write(float[] p, int light) {
        output.addVertex(p[0], p[1], p[2])
                .setColor(Math.round(p[3]), Math.round(p[4]), Math.round(p[5]), Math.round(p[6]))
                .setUv(p[7], p[8])
                .setUv1(Math.round(p[9]), Math.round(p[10]))
                .setUv2(light & 0xFFFF, (light >>> 16) & 0xFFFF)
                .setNormal(p[13], p[14], p[15]);
    }
}
