/*
 * Applies a door's mount orientation to the top pose stack entry, multiplying both its position
 * matrix and its normal matrix; an upward mount is left as is, and invert reuses the downward
 * mount transform.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import hu.zennerel.util.SecurityDoor3Mount;

import net.minecraft.core.Direction;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

final class SecurityDoor3RenderTransform {
    private SecurityDoor3RenderTransform() {
    }

    static void invert(PoseStack poses) {
        mount(poses, Direction.DOWN);
    }

    static void mount(PoseStack poses, Direction mount) {
        if (mount == Direction.UP) return;
        Matrix4f transform = SecurityDoor3Mount.transform(mount);
        poses.last().pose().mul(transform);
        poses.last().normal().mul(new Matrix3f(transform));
    }
}
