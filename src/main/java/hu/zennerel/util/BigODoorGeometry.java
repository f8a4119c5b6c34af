/*
 * Loads the BigO door's collision boxes once from a bundled JSON resource and splits each pose's
 * boxes into per-block voxel shapes, keyed by offset from the door's origin block. Pose keys join
 * a horizontal facing name and a pose name with a slash. shapes maps the controller's animation
 * value onto one of those keys, and managed gives every offset any pose may touch plus a 13 by 13
 * plane. SHAPES is declared before MANAGED because createManaged reads it during class
 * initialization.
 */
package hu.zennerel.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Immutable BigO collision geometry per facing and pose, loaded from
 * bigo_collision.json and split into per-block shapes.
 */
public final class BigODoorGeometry {
    private static final Map<String, Map<BlockPos, VoxelShape>> SHAPES = load();
    private static final Map<Direction, Set<BlockPos>> MANAGED = loadManaged();

    private BigODoorGeometry() {
    }

    public static Map<BlockPos, VoxelShape> shapes(Direction facing, int animation) {
        // Animation 2 selects the precise open pose, and every other value maps to the closed
        // pose. A missing key makes the result null.
        String state = animation == 2
                ? "opened_precise"
                : "closed";
        return SHAPES.get(facing.getName() + "/" + state);
    }

    /** All offsets the door may occupy for the given facing, in any pose. */
    public static Set<BlockPos> managed(Direction facing) {
        return MANAGED.get(facing);
    }

    private static Map<Direction, Set<BlockPos>> loadManaged() {
        Map<Direction, Set<BlockPos>> result = new EnumMap<>(Direction.class);
        // Only the four horizontal facings get an entry, so managed returns null for UP or DOWN.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            result.put(facing, Set.copyOf(createManaged(facing)));
        }
        return Map.copyOf(result);
    }

    private static Set<BlockPos> createManaged(Direction facing) {
        Set<BlockPos> positions = new HashSet<>();
        // Also takes in the moving and plain opened poses, which shapes never returns, so cells
        // claimed in any pose are still covered.
        positions.addAll(SHAPES.get(facing.getName() + "/moving").keySet());
        positions.addAll(SHAPES.get(facing.getName() + "/opened").keySet());
        positions.addAll(shapes(facing, 0).keySet());
        positions.addAll(shapes(facing, 2).keySet());
        // Adds every cell of the door's plane, along x for north/south facings and along z for
        // east/west facings, whether or not a pose covers it.
        for (int x = 0; x < 13; x++) {
            for (int y = 0; y < 13; y++) {
                positions.add(facing.getAxis() == Direction.Axis.Z
                        ? new BlockPos(x, y, 0)
                        : new BlockPos(0, y, x));
            }
        }
        return positions;
    }

    private static Map<String, Map<BlockPos, VoxelShape>> load() {
        String path = "/assets/g3project_doors_reborn/bigo_collision.json";
        try (InputStream input = BigODoorGeometry.class.getResourceAsStream(path)) {
            // A missing resource is raised as an IOException so it surfaces through the same
            // IllegalStateException, which fails class initialization.
            if (input == null) throw new IOException("Missing " + path);
            JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            Map<String, Map<BlockPos, VoxelShape>> result = new HashMap<>();
            for (Map.Entry<String, JsonElement> pose : root.entrySet()) {
                Map<BlockPos, VoxelShape> cells = new HashMap<>();
                // Each element is a box [x0, y0, z0, x1, y1, z1] in block units relative to the
                // origin.
                for (JsonElement element : pose.getValue().getAsJsonArray()) {
                    JsonArray b = element.getAsJsonArray();
                    double x0 = b.get(0).getAsDouble();
                    double y0 = b.get(1).getAsDouble();
                    double z0 = b.get(2).getAsDouble();
                    double x1 = b.get(3).getAsDouble();
                    double y1 = b.get(4).getAsDouble();
                    double z1 = b.get(5).getAsDouble();
                    // Cells run from the floor of the low corner up to, but not including, the
                    // ceil of the high corner, so a face on an integer boundary adds no empty
                    // cell. For x from 0.5 to 2.25 the cells are 0, 1 and 2, clipped locally to
                    // 0.5..1, 0..1 and 0..0.25.
                    for (int x = (int) Math.floor(x0); x < Math.ceil(x1); x++)
                    for (int y = (int) Math.floor(y0); y < Math.ceil(y1); y++)
                    for (int z = (int) Math.floor(z0); z < Math.ceil(z1); z++) {
                        BlockPos cell = new BlockPos(x, y, z);
                        VoxelShape part = Shapes.box(
                                Math.max(x0, x) - x,
                                Math.max(y0, y) - y,
                                Math.max(z0, z) - z,
                                Math.min(x1, x + 1) - x,
                                Math.min(y1, y + 1) - y,
                                Math.min(z1, z + 1) - z);
                        // Boxes of the same pose that reach the same cell are unioned.
                        cells.merge(cell, part, Shapes::or);
                    }
                }
                // optimize runs once after all merges, compacting each cell's final union.
                cells.replaceAll((pos, shape) -> shape.optimize());
                result.put(pose.getKey(), Map.copyOf(cells));
            }
            return Map.copyOf(result);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot load BigO collision geometry", ex);
        }
    }
}
