/*
 * Geometry for hatches with a 2x2 footprint on a floor or wall: candidate controller positions for
 * a click, a thin selection slab, and conversion of per-cell collision shapes from floor layout
 * into wall layout.
 */
package hu.zennerel.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class HatchWallMount {

    private HatchWallMount() {
    }

    /**
     * Each candidate is a controller position from which one base offset lands on the clicked
     * cell, giving four candidates.
     */
    public static List<BlockPos> placementOrigins(BlockPos clicked, boolean wall, Direction facing) {
        List<BlockPos> result = new ArrayList<>();
        for (BlockPos offset : base(wall, facing))
            result.add(clicked.subtract(offset));
        return result;
    }

    public static boolean reverse(Direction facing) {
        return facing == Direction.SOUTH || facing == Direction.EAST;
    }

    /**
     * On the floor the cells span x and z at y 0; on a wall they span y plus z for X-axis facings
     * or x for Z-axis facings.
     */
    public static List<BlockPos> base(boolean wall, Direction f) {
        List<BlockPos> result = new ArrayList<>();
        for (int x = 0; x < 2; x++)
            for (int z = 0; z < 2; z++)
                result.add(!wall ? new BlockPos(x, 0, z)
                        : f.getAxis() == Direction.Axis.X ? new BlockPos(0, z, x) : new BlockPos(x, z, 0));
        return result;
    }

    public static VoxelShape selection(Direction f) {
        return f.getAxis() == Direction.Axis.X
                ? Shapes.box(0.31875, 0, 0, 0.55625, 1, 1)
                : Shapes.box(0, 0, 0.31875, 1, 1, 0.55625);
    }

    public static Map<BlockPos, VoxelShape> cells(Map<BlockPos, VoxelShape> source, Direction f) {
        Map<BlockPos, VoxelShape> result = new HashMap<>();
        source.forEach((cell, shape) -> {
            for (AABB local : shape.toAabbs()) {
                AABB b = local.move(cell);
                // Stands the floor layout up: old y becomes depth measured back from 1.35625, old
                // z becomes height; e.g. for a Z-axis facing a box at y 0..0.1 lands at z
                // 1.25625..1.35625.
                AABB t = f.getAxis() == Direction.Axis.X
                        ? new AABB(1.35625 - b.maxY, b.minZ, 2 - b.maxX,
                                1.35625 - b.minY, b.maxZ, 2 - b.minX)
                        : new AABB(b.minX, b.minZ, 1.35625 - b.maxY,
                                b.maxX, b.maxZ, 1.35625 - b.minY);
                // South and east are mirrored on both horizontal axes, about 0.875 on the facing
                // axis and 2 across it.
                if (reverse(f)) {
                    boolean axisX = f.getAxis() == Direction.Axis.X;
                    double sx = axisX ? 0.875 : 2, sz = axisX ? 2 : 0.875;
                    t = new AABB(sx - t.maxX, t.minY, sz - t.maxZ,
                            sx - t.minX, t.maxY, sz - t.minZ);
                }
                // The 1e-8 margins stop an edge that float error puts just past a block boundary
                // from adding a cell; each cell gets the box clipped to local 0..1, and parts in
                // one cell are joined.
                for (int x = (int) Math.floor(t.minX + 1e-8); x < (int) Math.ceil(t.maxX - 1e-8); x++)
                    for (int y = (int) Math.floor(t.minY + 1e-8); y < (int) Math.ceil(t.maxY - 1e-8); y++)
                        for (int z = (int) Math.floor(t.minZ + 1e-8); z < (int) Math.ceil(t.maxZ - 1e-8); z++)
                            result.merge(new BlockPos(x, y, z),
                                    Shapes.box(Math.max(0, t.minX - x), Math.max(0, t.minY - y), Math.max(0, t.minZ - z),
                                            Math.min(1, t.maxX - x), Math.min(1, t.maxY - y), Math.min(1, t.maxZ - z)),
                                    Shapes::or);
            }
        });
        result.replaceAll((p, s) -> s.optimize());
        return Map.copyOf(result);
    }
}
