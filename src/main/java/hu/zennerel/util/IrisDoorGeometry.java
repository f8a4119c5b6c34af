/*
 * Loads iris door collision boxes from a bundled JSON resource once, at class initialisation,
 * splits them into per-block shapes keyed by offset from the controller, and serves them by facing
 * and animation. SHAPES must be declared before MANAGED, since loadManaged reads it through
 * shapes() during the same static initialisation. A missing resource becomes an
 * IllegalStateException, so the class fails to load.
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

public final class IrisDoorGeometry {
    private static final Map<String, Map<BlockPos, VoxelShape>> SHAPES = load();

    private IrisDoorGeometry() {
    }

    /**
     * Animations 0, 1 and 3 all get the closed geometry; the key is the lower-case facing name
     * plus the pose, and a facing without an entry gives null.
     */
    public static Map<BlockPos, VoxelShape> shapes(Direction facing, int animation) {
        // Only the fully open state (2) uses the opened geometry
        String pose = animation == 2 ? "opened" : "closed";
        return SHAPES.get(facing.getName() + "/" + pose);
    }

    /**
     * Holds, for each horizontal facing, every cell the door can occupy in either pose.
     */
    private static final Map<Direction, Set<BlockPos>> MANAGED = loadManaged();

    private static Map<Direction, Set<BlockPos>> loadManaged() {
        Map<Direction, Set<BlockPos>> result = new EnumMap<>(Direction.class);
        for (Direction facing : Direction.Plane.HORIZONTAL)
            result.put(facing, Set.copyOf(createManaged(facing)));
        return Map.copyOf(result);
    }

    public static Set<BlockPos> managed(Direction facing) {
        return MANAGED.get(facing);
    }

    /**
     * Unions closed and opened cells; since load adds every closed cell to the opened map, this
     * equals the opened map's keys.
     */
    private static Set<BlockPos> createManaged(Direction facing) {
        Set<BlockPos> positions = new HashSet<>();
        for (int state : new int[] { 0, 2 })
            positions.addAll(shapes(facing, state).keySet());
        return positions;
    }

    private static Map<String, Map<BlockPos, VoxelShape>> load() {
        String path = "/assets/g3project_doors_reborn/iris_collision.json";
        try (InputStream input = IrisDoorGeometry.class.getResourceAsStream(path)) {
            if (input == null)
                throw new IOException("Missing " + path);
            JsonObject root = JsonParser
                    .parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            Map<String, Map<BlockPos, VoxelShape>> result = new HashMap<>();
            for (var entry : root.entrySet()) {
                Map<BlockPos, VoxelShape> cells = new HashMap<>();
                for (JsonElement element : entry.getValue().getAsJsonArray()) {
                    // Each element is a box [x0, y0, z0, x1, y1, z1] in block units relative to
                    // the controller.
                    JsonArray b = element.getAsJsonArray();
                    double x0 = b.get(0).getAsDouble();
                    double y0 = b.get(1).getAsDouble();
                    double z0 = b.get(2).getAsDouble();
                    double x1 = b.get(3).getAsDouble();
                    double y1 = b.get(4).getAsDouble();
                    double z1 = b.get(5).getAsDouble();
                    // Every cell the box touches gets its clipped part in local 0..1 coordinates;
                    // e.g. [0.5, 0, 0, 1.5, 1, 1] gives x 0.5..1 in cell (0,0,0) and x 0..0.5 in
                    // cell (1,0,0), and parts in one cell are joined.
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
                                cells.merge(cell, part, Shapes::or);
                            }
                }
                // Optimising once here means later lookups return already merged shapes.
                cells.replaceAll((pos, shape) -> shape.optimize());
                result.put(entry.getKey(), Map.copyOf(cells));
            }
            // Opened maps also cover every closed cell, with an empty shape where nothing remains
            for (String facing : new String[] { "north", "south", "east", "west" }) {
                // Each of the four facings needs both an opened and a closed entry in the file, or
                // this copy throws and class loading aborts.
                Map<BlockPos, VoxelShape> opened = new HashMap<>(result.get(facing + "/opened"));
                for (BlockPos cell : result.get(facing + "/closed").keySet())
                    opened.putIfAbsent(cell, Shapes.empty());
                result.put(facing + "/opened", Map.copyOf(opened));
            }
            return Map.copyOf(result);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load Iris collision geometry", e);
        }
    }
}
