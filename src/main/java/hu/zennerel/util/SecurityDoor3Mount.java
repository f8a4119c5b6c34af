package hu.zennerel.util;

import net.minecraft.core.Direction;

import org.joml.Matrix4f;

/**
 * Turns the upright MTD, which grows along +Y from the floor of its block, onto the face it was
 * mounted on. Shared by the collision geometry and the renderer so both agree on the orientation.
 */
public final class SecurityDoor3Mount {
    private static final float QUARTER = (float) (Math.PI / 2.0);

    private SecurityDoor3Mount() {
    }

    /**
     * Rotation about the block centre that takes +Y to the mount direction: north and south turn
     * about X, east and west about Z, and DOWN flips over X. UP is the identity. Callers multiply
     * into the result, so every call returns a new matrix.
     */
    public static Matrix4f transform(Direction mount) {
        Matrix4f transform = new Matrix4f();
        if (mount == Direction.UP) return transform;
        transform.translate(0.5F, 0.5F, 0.5F);
        switch (mount) {
            case DOWN -> transform.rotateX(2.0F * QUARTER);
            case NORTH -> transform.rotateX(-QUARTER);
            case SOUTH -> transform.rotateX(QUARTER);
            case EAST -> transform.rotateZ(-QUARTER);
            case WEST -> transform.rotateZ(QUARTER);
            default -> {
            }
        }
        return transform.translate(-0.5F, -0.5F, -0.5F);
    }
}
