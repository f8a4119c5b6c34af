package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Redraws a frame bone with the look of a chosen block. Each quad is mapped back to model space,
 * given the block side its normal points to, and cut into one-block tiles counted from its lowest
 * corner; every tile shows that side's whole sprite from the block atlas, tinted as the block
 * would be at pos. Positions, overlay and light pass through unchanged.
 */
final class FrameTextureConsumer implements VertexConsumer {
    private final VertexConsumer output;
    private final Matrix4f toModel;
    private final FrameMaterialCache.Face[] faces;
    /**
     * Colour multiplier per side by Direction.ordinal(); white where the side is untinted.
     */
    private final int[] tints = new int[6];
    // Per vertex: position, color, uv (unused), uv1, uv2, normal x/y, tile coordinates (15, 16), normal z (17)
    private final float[][] quad = new float[4][18];
    private final Vector3f[] modelPositions = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
    private final Vector3f normalScratch = new Vector3f();
    private final FrameBoundsClipper clipper = new FrameBoundsClipper();
    private int index;
    private float[] vertex = quad[0];

    FrameTextureConsumer(VertexConsumer output, Matrix4f modelRenderTranslations, Level level, BlockPos pos,
                         BlockState frameMaterial) {
        this.output = output;
        // Copied before inverting, so the caller's matrix is not changed.
        this.toModel = new Matrix4f(modelRenderTranslations).invert();
        Minecraft minecraft = Minecraft.getInstance();
        BakedModel model = minecraft.getBlockRenderer().getBlockModel(frameMaterial);
        this.faces = FrameMaterialCache.get(model, frameMaterial);
        for (int i = 0; i < faces.length; i++) {
            int tintIndex = faces[i].tintIndex();
            // Colours are looked up once per render; a block without a colour handler gives -1,
            // which masks to white.
            tints[i] = tintIndex < 0 ? 0xFFFFFF
                    : minecraft.getBlockColors().getColor(frameMaterial, level, pos, tintIndex) & 0xFFFFFF;
        }
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertex[0] = x;
        vertex[1] = y;
        vertex[2] = z;
        toModel.transformPosition(modelPositions[index].set(x, y, z));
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
        // The model's own texture coordinates are replaced, so they are not kept.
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
        vertex[17] = z;
        // The normal is taken as the last call of each vertex.
        endVertex();
        return this;
    }

    private void endVertex() {
        if (++index < 4) {
            vertex = quad[index];
            return;
        }

        // The first vertex's normal, turned back into model space, picks the side of the block.
        Vector3f normal = toModel.transformDirection(normalScratch.set(quad[0][13], quad[0][14], quad[0][17]));
        Direction side = Direction.getNearest(normal.x, normal.y, normal.z);
        FrameMaterialCache.Face face = faces[side.ordinal()];
        int tint = tints[side.ordinal()];

        // Plane coordinates in blocks, with v growing downwards on the sides, measured from the
        // quad's lowest corner.
        float minA = Float.POSITIVE_INFINITY;
        float minB = Float.POSITIVE_INFINITY;
        for (int i = 0; i < 4; i++) {
            Vector3f p = modelPositions[i];
            quad[i][15] = side.getAxis() == Direction.Axis.X ? p.z : p.x;
            quad[i][16] = side.getAxis() == Direction.Axis.Y ? p.z : -p.y;
            minA = Math.min(minA, quad[i][15]);
            minB = Math.min(minB, quad[i][16]);
        }
        float maxA = 0.0F;
        float maxB = 0.0F;
        for (float[] point : quad) {
            point[15] -= minA;
            point[16] -= minB;
            maxA = Math.max(maxA, point[15]);
            maxB = Math.max(maxB, point[16]);
        }

        int columns = tiles(maxA);
        int rows = tiles(maxB);
        if (columns == 1 && rows == 1) {
            // Fast path: a quad within one tile keeps its four vertices.
            for (float[] point : quad) {
                emit(point, 0, 0, face, tint);
            }
        } else {
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    int count = clipper.clip(quad, column, column + 1, row, row + 1);
                    float[][] polygon = clipper.polygon();
                    if (count == 4) {
                        for (int i = 0; i < count; i++) {
                            emit(polygon[i], column, row, face, tint);
                        }
                    } else {
                        // Fan-triangulate, each triangle sent as a quad with a repeated last
                        // vertex; a count below 3 sends nothing.
                        for (int i = 1; i + 1 < count; i++) {
                            emit(polygon[0], column, row, face, tint);
                            emit(polygon[i], column, row, face, tint);
                            emit(polygon[i + 1], column, row, face, tint);
                            emit(polygon[i + 1], column, row, face, tint);
                        }
                    }
                }
            }
        }

        index = 0;
        vertex = quad[0];
    }

    /**
     * Whole tiles needed to cover a span; the small bias keeps a span of 1.00001 at one tile, and
     * the count is clamped to 1..64.
     */
    private static int tiles(float span) {
        return Math.max(1, Math.min(64, (int) Math.ceil(span - 1.0e-4F)));
    }

    /**
     * The tile position is clamped to 0..1, so float error never reaches a neighbouring sprite in
     * the atlas.
     */
    private void emit(float[] v, int column, int row, FrameMaterialCache.Face face, int tint) {
        float s = Math.max(0.0F, Math.min(1.0F, v[15] - column));
        float t = Math.max(0.0F, Math.min(1.0F, v[16] - row));
        output.addVertex(v[0], v[1], v[2])
            .setColor(Math.round(v[3] * ((tint >> 16) & 0xFF) / 255.0F),
                    Math.round(v[4] * ((tint >> 8) & 0xFF) / 255.0F),
                    Math.round(v[5] * (tint & 0xFF) / 255.0F),
                    Math.round(v[6]))
            .setUv(face.u0() + (face.u1() - face.u0()) * s, face.v0() + (face.v1() - face.v0()) * t)
            .setUv1(Math.round(v[9]), Math.round(v[10]))
            .setUv2(Math.round(v[11]), Math.round(v[12]))
            .setNormal(v[13], v[14], v[17]);
    }
}
