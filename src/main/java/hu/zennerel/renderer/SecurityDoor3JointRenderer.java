/*
 * Draws small connector boxes between a security door and the adjacent members of its row, sized
 * from the door's GeckoLib bone heights. render gathers the Y position of every bone in the model
 * tree and turns it into a vertical span through the joint profile. It pairs that span with each
 * adjacent member's span, and every joint the profile returns is written as a six-quad box
 * straight into the supplied vertex consumer.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import hu.zennerel.block.SecurityDoor3Block;
import hu.zennerel.blockentity.SecurityDoor3BlockEntity;
import hu.zennerel.util.SecurityDoor3RowManager;
import hu.zennerel.util.SecurityDoor3Rows;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;

final class SecurityDoor3JointRenderer {
    private SecurityDoor3JointRenderer() {
    }

    /**
     * Walks the bone tree depth-first, recording each bone's Y position by name; if two bones
     * share a name, the one visited later overwrites the earlier entry.
     */
    private static void offsets(GeoBone bone, Map<String, Float> offsets) {
        offsets.put(bone.getName(), bone.getPosY());
        for (GeoBone child : bone.getChildBones()) offsets(child, offsets);
    }

    static void render(
        SecurityDoor3BlockEntity entity,
        GeoBone root,
        Matrix4f pose,
        Matrix3f normals,
        VertexConsumer buffer,
        int light,
        int overlay,
        int color
    ) {
        Level level = entity.getLevel();
        // Without a level there is no way to look up row members or their block states, so nothing
        // is drawn.
        if (level == null) return;
        BlockState state = entity.getBlockState();
        BlockPos pos = entity.getBlockPos();
        SecurityDoor3Rows.Member self = new SecurityDoor3Rows.Member(pos, state.getValue(SecurityDoor3Block.FACING), SecurityDoor3Block.getMountDirection(state));
        SecurityDoor3JointProfile profile = SecurityDoor3JointProfile.MODEL;
        Map<String, Float> offsets = new HashMap<>();
        offsets(root, offsets);
        SecurityDoor3JointProfile.Span own = profile.bounds(offsets);
        for (SecurityDoor3Rows.Member other : SecurityDoor3RowManager.inspectMembers(level, pos)) {
            // Skips this block itself and any member that is not directly adjacent, so each listed
            // neighbour yields at most one joint per call.
            if (other.origin().equals(pos) || !SecurityDoor3Rows.adjacent(self, other)) continue;
            BlockState otherState = level.getBlockState(other.origin());
            // When both doors play the same animation in the same pose, the neighbour is taken to
            // look like this one, so its span reuses the live bone offsets instead of the
            // profile's per-pose offsets.
            boolean synchronizedPose = state.getValue(SecurityDoor3Block.ANIMATION).equals(otherState.getValue(SecurityDoor3Block.ANIMATION))
                && state.getValue(SecurityDoor3Block.POSE).equals(otherState.getValue(SecurityDoor3Block.POSE));
            SecurityDoor3JointProfile.Span adjacent = profile.bounds(synchronizedPose ? offsets : profile.offsets(otherState.getValue(SecurityDoor3Block.POSE)));
            SecurityDoor3JointProfile.joint(self, own, other, adjacent).ifPresent(joint -> box(joint, profile.halfWidth, pose, normals, buffer, light, overlay, color));
        }
    }

    static void box(
        SecurityDoor3JointProfile.Joint joint,
        double halfWidth,
        Matrix4f pose,
        Matrix3f normals,
        VertexConsumer buffer,
        int light,
        int overlay,
        int color
    ) {
        // The box covers the joint's vertical range, is 1/8 unit deep (z from -1/16 to 1/16) and
        // is centred on x = side * 0.5; for example side 1 with a half width of 0.05 gives x from
        // 0.45 to 0.55.
        double x0 = joint.side() * .5 - halfWidth, x1 = joint.side() * .5 + halfWidth, y0 = joint.min(), y1 = joint.max(), z0 = -1 / 16., z1 = -z0;
        // The six faces are emitted with outward normals -z, +z, -x, +x, +y and -y in turn, each
        // with its four corners listed in the order face pairs with UV corners.
        face(new double[][]{{x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}, {x1, y0, z0}}, 0, 0, -1, pose, normals, buffer, light, overlay, color);
        face(new double[][]{{x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}, {x0, y0, z1}}, 0, 0, 1, pose, normals, buffer, light, overlay, color);
        face(new double[][]{{x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}, {x0, y0, z0}}, -1, 0, 0, pose, normals, buffer, light, overlay, color);
        face(new double[][]{{x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}, {x1, y0, z1}}, 1, 0, 0, pose, normals, buffer, light, overlay, color);
        face(new double[][]{{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}}, 0, 1, 0, pose, normals, buffer, light, overlay, color);
        face(new double[][]{{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}}, 0, -1, 0, pose, normals, buffer, light, overlay, color);
    }

    private static void face(double[][] points, float nx, float ny, float nz, Matrix4f pose, Matrix3f normals, VertexConsumer buffer, int light, int overlay, int color) {
        // The face normal goes through the normal matrix and is renormalised, so lighting follows
        // the pose's rotation and scaling.
        Vector3f normal = normals.transform(new Vector3f(nx, ny, nz)).normalize();
        // color is packed ARGB; the unsigned shift for alpha keeps it in 0..255 even when the top
        // bit is set.
        int red = color >> 16 & 0xff;
        int green = color >> 8 & 0xff;
        int blue = color & 0xff;
        int alpha = color >>> 24;

        // Fixed texture region used for every face of the joint box.
        int[] uvOrder = {0, 1, 2, 3};
        float[][] uv = {
            {14 / 1792f, 140 / 1792f},
            {14 / 1792f, 112 / 1792f},
            {98 / 1792f, 112 / 1792f},
            {98 / 1792f, 140 / 1792f},
        };

        // UV corner i is bound to point i, so the point order chosen in box decides how the
        // texture region is oriented on each face.
        for (int i : uvOrder) {
            double[] point = points[i];
            Vector3f p = pose.transformPosition(new Vector3f((float) point[0], (float) point[1], (float) point[2]));
            buffer.addVertex(p.x, p.y, p.z)
                .setColor(red, green, blue, alpha)
                .setUv(uv[i][0], uv[i][1])
                .setUv1(overlay & 0xffff, overlay >>> 16)
                .setUv2(light & 0xffff, light >>> 16)
                .setNormal(normal.x, normal.y, normal.z);
        }
    }
}
