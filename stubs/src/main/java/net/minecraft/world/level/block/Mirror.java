// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** Mirroring across the X (LEFT_RIGHT flips north/south) or Z (FRONT_BACK flips east/west) plane. */
public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    private Direction.Axis flipped() {
        return this == LEFT_RIGHT ? Direction.Axis.Z : this == FRONT_BACK ? Direction.Axis.X : null;
    }

    public Direction mirror(Direction direction) {
        return direction.getAxis() == flipped() ? direction.getOpposite() : direction;
    }

    public Rotation getRotation(Direction direction) {
        return direction.getAxis() == flipped() ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
