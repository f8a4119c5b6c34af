// Stand-in for Minecraft 1.21.1 (com.mojang.math): holds only what this mod calls.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A rotation axis; rotationDegrees gives the quaternion turning that many degrees about it. */
@FunctionalInterface
public interface Axis {
    Axis XN = axis(-1, 0, 0);
    Axis XP = axis(1, 0, 0);
    Axis YN = axis(0, -1, 0);
    Axis YP = axis(0, 1, 0);
    Axis ZN = axis(0, 0, -1);
    Axis ZP = axis(0, 0, 1);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }

    static Axis of(Vector3f v) {
        return radians -> new Quaternionf().rotationAxis(radians, v);
    }

    private static Axis axis(float x, float y, float z) {
        return of(new Vector3f(x, y, z));
    }
}
