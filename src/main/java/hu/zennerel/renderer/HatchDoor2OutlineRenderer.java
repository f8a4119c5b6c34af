/*
 * Draws the hatch 2 outline as pairs of line vertices in camera-relative space. Wall hatches first
 * get the same translations and rotations as the wall branch of HatchDoor2Renderer.preRender.
 * Their facing is then forced to NORTH, so relativeToController adds no further turn. pushPose and
 * popPose leave the caller's stack as it was.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import hu.zennerel.util.HatchWallMount;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class HatchDoor2OutlineRenderer {
    private HatchDoor2OutlineRenderer() {}

    public static void render(PoseStack p, VertexConsumer buffer, BlockPos pos, Direction f,
            boolean open, boolean wall, Vec3 camera) {
        p.pushPose();
        // Subtracting the camera position keeps the coordinates small and relative to the viewer.
        p.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
        if (wall) {
            // Reversed facings first move by 0.875 and 2 blocks, with the axes swapped for
            // X-facing hatches, and then turn 180 degrees.
            if (HatchWallMount.reverse(f)) {
                boolean x = f.getAxis()==Direction.Axis.X;
                p.translate(x ? 0.875 : 2, 0, x ? 2 : 0.875);
                p.mulPose(Axis.YP.rotationDegrees(180));
            }
            if (f.getAxis()==Direction.Axis.X) { p.translate(1.35625, 0, 2); p.mulPose(Axis.YP.rotationDegrees(90)); }
            else p.translate(0, 0, 1.35625);
            // Tipping -90 degrees about X stands the floor-shaped outline up against the wall.
            p.mulPose(Axis.XP.rotationDegrees(-90));
            // NORTH is the default case of relativeToController, so the pose stack above is the
            // only orientation applied.
            f = Direction.NORTH;
        }

        PoseStack.Pose pose = p.last();
        for (HatchDoor2OutlineGeometry.Segment s : HatchDoor2OutlineGeometry.segments(open)) {
            Vec3 a = HatchDoor2OutlineGeometry.relativeToController(s.from(), f);
            Vec3 b = HatchDoor2OutlineGeometry.relativeToController(s.to(), f);
            // The segment's direction is sent as the normal for both of its endpoints.
            Vec3 n = b.subtract(a).normalize();
            vertex(buffer, pose, a, n); vertex(buffer, pose, b, n);
        }
        p.popPose();
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, Vec3 p, Vec3 n) {
        // Every vertex is black with alpha 0.4.
        buffer.addVertex(pose.pose(), (float)p.x, (float)p.y, (float)p.z)
                .setColor(0f, 0f, 0f, 0.4f).setNormal(pose, (float)n.x, (float)n.y, (float)n.z);
    }
}
