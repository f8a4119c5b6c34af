/*
 * Wraps a VertexConsumer so each quad is cut to an axis-aligned rectangle in model space before it
 * is forwarded. Attribute calls fill one of four vertex slots, and setNormal closes the current
 * vertex, so callers must finish every vertex with setNormal. After the fourth vertex the quad is
 * tested against the bounds. Fully inside quads pass through unchanged; the rest go through the
 * FrameBoundsClipper and are re-emitted as one quad or as fan triangles.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class DoorFrameClipConsumer implements VertexConsumer {
    private final VertexConsumer output;
    private final Matrix4f toModel;
    private final float minX;
    private final float maxX;
    private final float minY;
    private final float maxY;
    // Per vertex: position, color, uv, uv1, uv2, normal x/y, then the model-space position (15..17)
    private final float[][] quad = new float[4][18];
    private final FrameBoundsClipper clipper = new FrameBoundsClipper();
    private final Vector3f positionScratch = new Vector3f();
    private int index;
    /**
     * Points at the slot currently being filled and always matches quad[index].
     */
    private float[] vertex = quad[0];
    /**
     * Taken from the first vertex only and reused for all four outputs.
     */
    private float normalZ;

    DoorFrameClipConsumer(VertexConsumer output, Matrix4f modelPose) {
        // The default bounds are x from -1.5 to 1.5 and y from 0 to 3 in model space.
        this(output, modelPose, -1.5f, 1.5f, 0.0f, 3.0f);
    }

    DoorFrameClipConsumer(VertexConsumer output, Matrix4f modelPose, float minX, float maxX, float minY, float maxY) {
        this.output = output;
        // Inverts a copy of the pose so incoming posed positions map back to model space for
        // bounds tests, leaving the caller's matrix untouched.
        this.toModel = new Matrix4f(modelPose).invert();
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertex[0] = x;
        vertex[1] = y;
        vertex[2] = z;
        // The scratch vector avoids an allocation per vertex. The posed position stays in slots 0
        // to 2 for output.
        Vector3f p = toModel.transformPosition(positionScratch.set(x, y, z));
        // Snapping keeps edge vertices from failing the test through rounding. With maxX 1.5, a
        // value of 1.50003 becomes exactly 1.5.
        vertex[15] = snapToFrame(p.x, minX, maxX);
        vertex[16] = snapToFrame(p.y, minY, maxY);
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
        endVertex();
        return this;
    }

    private void endVertex() {
        // Until four vertices have arrived, it only advances to the next slot.
        if (++index < 4) {
            vertex = quad[index];
            return;
        }

        boolean inside = true;
        for (float[] point : quad) {
            if (point[15] < minX || point[15] > maxX || point[16] < minY || point[16] > maxY) {
                inside = false;
                break;
            }
        }

        if (inside) {
            for (float[] point : quad) {
                emit(point, normalZ);
            }
        } else {
            // count is how many corners the clipper left. Below three, the fan loop emits nothing
            // and the quad disappears.
            int count = clipper.clip(quad, minX, maxX, minY, maxY);
            float[][] polygon = clipper.polygon();
            if (count == 4) {
                for (int i = 0; i < count; i++) {
                    emit(polygon[i], normalZ);
                }
            } else {
                // Fan-triangulate the clipped polygon, each triangle sent as a quad with a repeated last vertex
                for (int i = 1; i + 1 < count; i++) {
                    emit(polygon[0], normalZ);
                    emit(polygon[i], normalZ);
                    emit(polygon[i + 1], normalZ);
                    emit(polygon[i + 1], normalZ);
                }
            }
        }

        // Resets so the next quad fills from slot 0.
        index = 0;
        vertex = quad[0];
    }

    private static float snapToFrame(float value, float minimum, float maximum) {
        final float epsilon = 1.0e-4f;
        if (Math.abs(value - minimum) <= epsilon) {
            return minimum;
        }
        if (Math.abs(value - maximum) <= epsilon) {
            return maximum;
        }
        return value;
    }

    /**
     * Clips a polygon against one line: axis is the coordinate index, and minimum keeps values at
     * or above the boundary (otherwise at or below). Starting from the last vertex closes the
     * loop, and empty input returns an empty list.
     */
    static List<float[]> clip(List<float[]> input, int axis, float boundary, boolean minimum) {
        List<float[]> result = new ArrayList<>(8);
        if (input.isEmpty()) {
            return result;
        }

        float[] previous = input.get(input.size() - 1);
        boolean wasInside = minimum ? previous[axis] >= boundary : previous[axis] <= boundary;
        for (float[] current : input) {
            boolean inside = minimum ? current[axis] >= boundary : current[axis] <= boundary;
            if (inside != wasInside) {
                // t is where the edge crosses the line. With previous 1.0, current 2.0 and
                // boundary 1.5, t is 0.5 and every attribute is blended halfway. The sides differ,
                // so the denominator is nonzero.
                float t = (boundary - previous[axis]) / (current[axis] - previous[axis]);
                float[] intersection = new float[current.length];
                for (int i = 0; i < intersection.length; i++) {
                    intersection[i] = previous[i] + t * (current[i] - previous[i]);
                }
                // Forces an exact boundary value despite interpolation rounding.
                intersection[axis] = boundary;
                result.add(intersection);
            }
            if (inside) {
                result.add(current);
            }
            previous = current;
            wasInside = inside;
        }
        return result;
    }

    private void emit(float[] v, float nz) {
        // Color, overlay and light are stored as floats, so interpolated values round back to the
        // nearest int.
        output.addVertex(v[0], v[1], v[2])
            .setColor(Math.round(v[3]), Math.round(v[4]), Math.round(v[5]), Math.round(v[6]))
            .setUv(v[7], v[8])
            .setUv1(Math.round(v[9]), Math.round(v[10]))
            .setUv2(Math.round(v[11]), Math.round(v[12]))
            .setNormal(v[13], v[14], nz);
    }
}
