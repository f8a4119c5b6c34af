/*
 * Precomputes an open ship door's collision shape for each horizontal facing, split across the
 * block cells it reaches. Six NORTH-facing boxes are rotated to each facing, cut into unit cells,
 * clipped and unioned per cell, then stored by facing and cell offset; openShape returns one
 * cell's piece and extraCells lists offsets outside the door's own column.
 */
package hu.zennerel.util;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ShipDoorCollisionGeometry {
    private static final Map<Direction, Map<BlockPos, VoxelShape>> OPEN = new EnumMap<>(Direction.class);
    private static final Map<Direction, List<BlockPos>> EXTRA = new EnumMap<>(Direction.class);

    static {
        // These reach y 2, x 1.125 and z -0.6875, so they spill into neighbouring cells.
        List<AABB> boxes = List.of(
                new AABB(0.0, 0.0, 0.375, 0.0625, 2.0, 0.625),
                new AABB(0.9375, 0.0, 0.375, 1.0, 2.0, 0.625),
                new AABB(0.0625, 0.0, 0.375, 0.9375, 0.0625, 0.625),
                new AABB(0.0625, 1.9375, 0.375, 0.9375, 2.0, 0.625),
                new AABB(0.8125, 0.0, -0.6875, 1.125, 2.0, 0.3125),
                new AABB(0.875, 0.375, 0.1875, 1.0, 1.625, 0.4375));
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            Map<BlockPos, VoxelShape> cells = new HashMap<>();
            for (AABB source : boxes) {
                AABB box = rotate(source, facing);
                // Cells run from floor(min) up to ceil(max) exclusive, so z -0.6875 to 0.3125
                // visits cells -1 and 0.
                for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
                    for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
                        for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                            BlockPos cell = new BlockPos(x, y, z);
                            VoxelShape part = clipToCell(box, cell);
                            // Overlapping boxes in one cell are unioned into a single shape.
                            if (!part.isEmpty()) cells.merge(cell, part, Shapes::or);
                        }
            }
            OPEN.put(facing, Map.copyOf(cells));
            // The x 0, z 0 column is the door's own; other offsets are sorted by y, then x, then
            // z.
            EXTRA.put(facing, cells.keySet().stream()
                    .filter(p -> p.getX() != 0 || p.getZ() != 0)
                    .sorted(Comparator.<BlockPos>comparingInt(BlockPos::getY)
                            .thenComparingInt(BlockPos::getX).thenComparingInt(BlockPos::getZ))
                    .toList());
        }
    }

    private ShipDoorCollisionGeometry() {}

    public static VoxelShape openShape(Direction facing, BlockPos cell) {
        return OPEN.get(facing).getOrDefault(cell, Shapes.empty());
    }

    public static List<BlockPos> extraCells(Direction facing) {
        return EXTRA.get(facing);
    }

    /**
     * Intersects the box with the cell and shifts it to 0..1 local coordinates, so y 0 to 2 in
     * cell y 1 becomes y 0 to 1; a zero-thickness overlap is empty.
     */
    public static VoxelShape clipToCell(AABB bounds, BlockPos cell) {
        double x0 = Math.max(bounds.minX, cell.getX());
        double y0 = Math.max(bounds.minY, cell.getY());
        double z0 = Math.max(bounds.minZ, cell.getZ());
        double x1 = Math.min(bounds.maxX, cell.getX() + 1);
        double y1 = Math.min(bounds.maxY, cell.getY() + 1);
        double z1 = Math.min(bounds.maxZ, cell.getZ() + 1);
        return x1 <= x0 || y1 <= y0 || z1 <= z0 ? Shapes.empty()
                : Shapes.box(x0 - cell.getX(), y0 - cell.getY(), z0 - cell.getZ(),
                x1 - cell.getX(), y1 - cell.getY(), z1 - cell.getZ());
    }

    // One quarter turn around the cell's vertical centre line per step away from NORTH
    public static AABB rotate(AABB bounds, Direction facing) {
        int quarters = switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
        // Each step maps (x, z) to (1 - z, x); EAST turns x 0.8125..1.125, z -0.6875..0.3125 into
        // x 0.6875..1.6875, z 0.8125..1.125.
        for (int i = 0; i < quarters; i++)
            bounds = new AABB(1 - bounds.maxZ, bounds.minY, bounds.minX,
                    1 - bounds.minZ, bounds.maxY, bounds.maxX);
        return bounds;
    }
}
