package hu.zennerel.renderer;

import java.util.Arrays;
import java.util.List;

/**
 * Clips one quad to the rectangle minX..maxX by minY..maxY, compared on the model-space slots 15
 * (x) and 16 (y), one edge at a time. Four edges can add at most four corners, so the result has
 * at most eight vertices.
 */
final class FrameBoundsClipper {
    private final float[][] polygon = new float[8][18];

    /**
     * Returns the vertex count of the clipped polygon: below 3 means nothing is left, 4 can be
     * drawn as a quad, anything else needs a fan.
     */
    int clip(float[][] quad, float minX, float maxX, float minY, float maxY) {
        List<float[]> points = Arrays.asList(quad);
        points = DoorFrameClipConsumer.clip(points, 15, minX, true);
        points = DoorFrameClipConsumer.clip(points, 15, maxX, false);
        points = DoorFrameClipConsumer.clip(points, 16, minY, true);
        points = DoorFrameClipConsumer.clip(points, 16, maxY, false);
        int count = Math.min(points.size(), polygon.length);
        // Copied out, so the caller may refill the quad before it reads the polygon.
        for (int i = 0; i < count; i++) {
            float[] point = points.get(i);
            System.arraycopy(point, 0, polygon[i], 0, Math.min(point.length, polygon[i].length));
        }
        return count;
    }

    /**
     * The vertices of the last clip; only the first count entries are valid, and the arrays are
     * reused by the next clip.
     */
    float[][] polygon() {
        return polygon;
    }
}
