/*
 * Each cell of the closed footprint could be the clicked one, so subtracting every cell offset
 * from the clicked position gives one candidate origin per cell.
 */
package hu.zennerel.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

/** Orders the candidate ramp origins that cover the clicked cell, nearest first. */
public final class RampPlacement {
    private RampPlacement() {
    }

    public static List<BlockPos> origins(BlockPos clicked, Direction facing) {
        List<BlockPos> origins = new ArrayList<>();
        for (BlockPos cell : RampGeometry.cells(facing, 0).keySet()) {
            origins.add(clicked.subtract(cell));
        }
        // Ties in Manhattan distance fall back to X and then Z, which makes the order
        // deterministic.
        origins.sort(Comparator.comparingInt((BlockPos pos) -> pos.distManhattan(clicked))
                .thenComparingInt(Vec3i::getX).thenComparingInt(Vec3i::getZ));
        return List.copyOf(origins);
    }
}
