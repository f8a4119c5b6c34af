/*
 * Draws the silo door outline in camera-relative space: the pose is moved to the controller block
 * minus the camera position, each segment is converted to controller-relative coordinates, and two
 * vertices per segment are emitted in translucent black.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class SiloDoorOutlineRenderer {
    private SiloDoorOutlineRenderer() {
    }

    public static void render(PoseStack poses, VertexConsumer buffer, BlockPos controller, Direction facing, boolean open, Vec3 camera) {
        // Push and pop keep the translation from leaking into the caller's pose stack.
        poses.pushPose();
        poses.translate(controller.getX() - camera.x, controller.getY() - camera.y, controller.getZ() - camera.z);
        PoseStack.Pose pose = poses.last();
        for (SiloDoorOutlineGeometry.Segment segment : SiloDoorOutlineGeometry.segments(open)) {
            Vec3 a = SiloDoorOutlineGeometry.relativeToController(segment.from(), facing);
            Vec3 b = SiloDoorOutlineGeometry.relativeToController(segment.to(), facing);
            // Both ends of a segment carry its unit direction as their normal.
            Vec3 normal = b.subtract(a).normalize();
            vertex(buffer, pose, a, normal);
            vertex(buffer, pose, b, normal);
        }
        poses.popPose();
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, Vec3 p, Vec3 n) {
        buffer.addVertex(pose.pose(), (float) p.x, (float) p.y, (float) p.z)
            .setColor(0.0F, 0.0F, 0.0F, 0.4F)
            .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }
}
