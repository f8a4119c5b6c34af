package hu.zennerel.util;

import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Small helpers shared by different door implementations. */
public final class DoorNavigation {
    private DoorNavigation() {}

    /**
     * An open door is passable when its collision shape leaves part of the
     * block cell uncovered.
     */
    public static boolean isPassable(boolean open, VoxelShape collisionShape) {
        // ONLY_FIRST keeps the part of the full cell outside the shape; any remainder means there
        // is a gap. A closed door is never passable whatever its shape.
        return open
                && Shapes.joinIsNotEmpty(Shapes.block(), collisionShape, BooleanOp.ONLY_FIRST);
    }
}
