/*
 * Draws the hatch 3 outline as pairs of black, semi-transparent line vertices relative to the
 * camera. For wall hatches it first applies the same wall steps as the hatch 2 outline and
 * renderer and then fixes the facing at NORTH, so only the pose stack orients the outline. The
 * stack is pushed and popped around the work, leaving the caller's pose unchanged.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import hu.zennerel.util.HatchWallMount;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class HatchDoor3OutlineRenderer {
    private HatchDoor3OutlineRenderer() {}

    public static void render(PoseStack p, VertexConsumer buffer, BlockPos pos, Direction f,
            boolean open, boolean wall, Vec3 camera) {
        p.pushPose();
        // Moves the block to its position relative to the camera.
        p.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
        if (wall) {
            // Reversed wall facings move first and then turn a half turn about Y.
            if (HatchWallMount.reverse(f)) {
                boolean x = f.getAxis() == Direction.Axis.X;
                p.translate(x ? 0.875 : 2, 0, x ? 2 : 0.875);
                p.mulPose(Axis.YP.rotationDegrees(180));
            }
            if (f.getAxis() == Direction.Axis.X) {
                p.translate(1.35625, 0, 2);
                p.mulPose(Axis.YP.rotationDegrees(90));
            } else p.translate(0, 0, 1.35625);
            // Tipping -90 degrees about X stands the floor-shaped outline up against the wall.
            p.mulPose(Axis.XP.rotationDegrees(-90));
            // The facing is fixed at NORTH so that relativeToController does not turn the outline
            // again.
            f = Direction.NORTH;
        }
        PoseStack.Pose pose = p.last();
        for (HatchDoor3OutlineGeometry.Segment s : HatchDoor3OutlineGeometry.segments(open)) {
            Vec3 a = HatchDoor3OutlineGeometry.relativeToController(s.from(), f);
            Vec3 b = HatchDoor3OutlineGeometry.relativeToController(s.to(), f);
            // The segment's direction is sent as the normal for both endpoints.
            Vec3 n = b.subtract(a).normalize();
            vertex(buffer, pose, a, n);
            vertex(buffer, pose, b, n);
        }
        p.popPose();
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, Vec3 p, Vec3 n) {
        // Every vertex is black with alpha 0.4.
        buffer.addVertex(pose.pose(), (float)p.x, (float)p.y, (float)p.z)
                .setColor(0f, 0f, 0f, 0.4f).setNormal(pose, (float)n.x, (float)n.y, (float)n.z);
    }
}
