/*
 * Builds per-cell collision shapes for the Arch door from a bundled JSON resource and serves them
 * by facing and pose. The static field initialisers run in declaration order, so every other table
 * is derived from SHAPES. load() parses the boxes, cuts each one into block-local pieces keyed by
 * offset from the controller, and pads each opened map with empty shapes for cells that only the
 * closed pose uses. OPEN_SELECTION and MANAGED are then precomputed per horizontal facing from
 * shapes(): one is the per-cell union of both poses, the other is the set of offsets used by
 * either pose.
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

/** Immutable Arch collision geometry for every facing in the closed and opened poses. */
public final class ArchDoorGeometry
{
    /**
     * Must stay declared before the other static tables, because loadSelection() and loadManaged()
     * call shapes(), which reads this field and would find it still null if it were initialised
     * later.
     */
    private static final Map<String, Map<BlockPos, VoxelShape>> SHAPES = load();
    private static final Map<Direction, Map<BlockPos, VoxelShape>> OPEN_SELECTION = loadSelection();

    private static Map<Direction, Map<BlockPos, VoxelShape>> loadSelection()
    {
        Map<Direction, Map<BlockPos, VoxelShape>> result = new EnumMap<>(Direction.class);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Starts from a mutable copy of the closed cells and ORs each opened cell into it, so
            // an offset present in both poses gets the union of the two shapes.
            Map<BlockPos, VoxelShape> cells = new HashMap<>(shapes(facing, 0));
            shapes(facing, 2).forEach((pos, shape) -> cells.merge(
                    pos, shape, Shapes::or));
            result.put(facing, Map.copyOf(cells));
        }
        return Map.copyOf(result);
    }

    /** Selection shape at an offset; the open pose covers both the closed and opened footprints. */
    public static VoxelShape selection(Direction facing, int pose, BlockPos offset)
    {
        // Only pose 2 uses the merged table; any other value falls back to the closed cells, and
        // offsets outside the door give an empty shape.
        return (pose == 2 ? OPEN_SELECTION.get(facing) : shapes(facing, 0))
                .getOrDefault(offset, Shapes.empty());
    }

    private ArchDoorGeometry()
    {
    }

    public static Map<BlockPos, VoxelShape> shapes(Direction facing, int animation)
    {
        // Only 2 selects the opened pose; every other animation value maps to closed. The key is
        // built as, for example, "north/closed", and Map.get returns null if the resource has no
        // such key.
        String pose = animation == 2 ? "opened" : "closed";
        return SHAPES.get(facing.getName() + "/" + pose);
    }
    /**
     * Declared after SHAPES in the file, so it is initialised after the geometry has loaded.
     */
    private static final Map<Direction, Set<BlockPos>> MANAGED = loadManaged();

    private static Map<Direction, Set<BlockPos>> loadManaged()
    {
        Map<Direction, Set<BlockPos>> result = new EnumMap<>(Direction.class);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            result.put(facing, Set.copyOf(createManaged(facing)));
        }
        return Map.copyOf(result);
    }

    /** Proxy positions occupied by the door in either the closed or the opened pose. */
    public static Set<BlockPos> managed(Direction facing)
    {
        return MANAGED.get(facing);
    }

    private static Set<BlockPos> createManaged(Direction facing)
    {
        Set<BlockPos> positions = new HashSet<>();
        // Uses the same two values that shapes() tells apart, so the set covers the closed and the
        // opened cells.
        for (int animation : new int[]{0, 2}) {
            positions.addAll(shapes(facing, animation).keySet());
        }
        return positions;
    }

    private static Map<String, Map<BlockPos, VoxelShape>> load()
    {
        String path = "/assets/g3project_doors_reborn/arch_door_collision.json";
        // A resource that cannot be found makes getResourceAsStream return null; this is turned
        // into an IOException and then rethrown as IllegalStateException, so class initialisation
        // fails.
        try (InputStream input = ArchDoorGeometry.class.getResourceAsStream(path)) {
            if (input == null) throw new IOException("Missing " + path);
            JsonObject root = JsonParser.parseReader(new InputStreamReader(
                    input, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, Map<BlockPos, VoxelShape>> result = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                Map<BlockPos, VoxelShape> cells = new HashMap<>();
                for (var element : entry.getValue().getAsJsonArray()) {
                    JsonArray b = element.getAsJsonArray();
                    // Each box is six numbers, min corner then max corner, in block units relative
                    // to the controller.
                    double x0 = b.get(0).getAsDouble(), y0 = b.get(1).getAsDouble(), z0 = b.get(2).getAsDouble();
                    double x1 = b.get(3).getAsDouble(), y1 = b.get(4).getAsDouble(), z1 = b.get(5).getAsDouble();
                    // For each axis, iterates over every cell the box touches, from floor(min) up
                    // to but excluding ceil(max). For example, x from 0.5 to 1.5 covers cells 0
                    // and 1. The piece cut for cell 0 runs from 0.5 to 1 and the piece for cell 1
                    // from 0 to 0.5, both in cell-local coordinates.
                    for (int x = (int) Math.floor(x0); x < Math.ceil(x1); x++) {
                        for (int y = (int) Math.floor(y0); y < Math.ceil(y1); y++) {
                            for (int z = (int) Math.floor(z0); z < Math.ceil(z1); z++) {
                                BlockPos cell = new BlockPos(x, y, z);
                                VoxelShape part =
                                        Shapes.box(
                                        Math.max(x0, x) - x, Math.max(y0, y) - y,
                                        Math.max(z0, z) - z, Math.min(x1, x + 1) - x,
                                        Math.min(y1, y + 1) - y, Math.min(z1, z + 1) - z);
                                // Boxes that share a cell are combined with OR rather than
                                // replacing each other.
                                cells.merge(cell, part, Shapes::or);
                            }
                        }
                    }
                }
                // Simplifies each combined shape once, after all boxes for this key have been
                // merged.
                cells.replaceAll((pos, shape) -> shape.optimize());
                result.put(entry.getKey(), Map.copyOf(cells));
            }
            // Closed-pose cells missing from the opened pose get an empty shape there.
            for (String facing : new String[]{"north", "south", "east", "west"}) {
                // Requires both the closed and the opened key for all four facings; a missing key
                // makes new HashMap throw on null. After padding, every closed offset is also an
                // opened offset, so callers can look up an opened shape for any closed cell.
                Map<BlockPos, VoxelShape> opened = new HashMap<>(result.get(facing + "/opened"));
                for (BlockPos cell : result.get(facing + "/closed").keySet()) {
                    opened.putIfAbsent(cell, Shapes.empty());
                }
                result.put(facing + "/opened", Map.copyOf(opened));
            }
            return Map.copyOf(result);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load Arch collision geometry", e);
        }
    }
}
