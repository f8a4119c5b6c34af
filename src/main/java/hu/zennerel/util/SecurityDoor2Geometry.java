/*
 * Loads the second security door's collision boxes from a bundled JSON resource and splits them
 * into per-cell shapes, keyed by facing and by open or closed pose. shapes serves those maps by
 * animation value. managed gives, per facing, every cell either pose touches plus a column on each
 * side. The load runs at class initialization and fails with an IllegalStateException when the
 * resource is missing or cannot be read.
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

public final class SecurityDoor2Geometry {
    /**
     * Must stay declared before MANAGED, because static fields initialize in order and loadManaged
     * reads this map through shapes.
     */
    private static final Map<String, Map<BlockPos, VoxelShape>> SHAPES = load();

    private SecurityDoor2Geometry() {
    }

    public static Map<BlockPos, VoxelShape> shapes(Direction facing, int animation) {
        // Only animation 2 selects the opened shapes; every other value maps to closed.
        String pose = animation == 2 ? "opened" : "closed";
        return SHAPES.get(facing.getName() + "/" + pose);
    }

    private static final Map<Direction, Set<BlockPos>> MANAGED = loadManaged();

    private static Map<Direction, Set<BlockPos>> loadManaged() {
        Map<Direction, Set<BlockPos>> result = new EnumMap<>(Direction.class);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            result.put(facing, Set.copyOf(createManaged(facing)));
        }
        return Map.copyOf(result);
    }

    public static Set<BlockPos> managed(Direction facing) {
        return MANAGED.get(facing);
    }

    private static Set<BlockPos> createManaged(Direction facing) {
        Set<BlockPos> positions = new HashSet<>();
        for (int state : new int[]{0, 2}) {
            positions.addAll(shapes(facing, state).keySet());
        }
        // Adds columns at width -1 and 3, just outside the 0..2 door span, for all three heights;
        // width runs along X when the facing's axis is Z, matching how load orients north and
        // south.
        for (int side : new int[]{-1, 3}) for (int y = 0; y < 3; y++) {
            positions.add(facing.getAxis() == Direction.Axis.Z
                    ? new BlockPos(side, y, 0) : new BlockPos(0, y, side));
        }
        return positions;
    }

    private static Map<String, Map<BlockPos, VoxelShape>> load() {
        String path = "/assets/g3project_doors_reborn/security_door2_collision.json";
        try (InputStream input = SecurityDoor2Geometry.class.getResourceAsStream(path)) {
            // getResourceAsStream returns null for a missing resource, which is sent down the same
            // failure path as a read error.
            if (input == null) throw new IOException("Missing " + path);
            JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, Map<BlockPos, VoxelShape>> result = new HashMap<>();
            for (var entry : root.entrySet()) {
                Map<BlockPos, VoxelShape> cells = new HashMap<>();
                // Each element is a box [x0, y0, z0, x1, y1, z1] in block units from the
                // controller cell.
                for (JsonElement element : entry.getValue().getAsJsonArray()) {
                    JsonArray b = element.getAsJsonArray();
                    double x0 = b.get(0).getAsDouble(), y0 = b.get(1).getAsDouble(), z0 = b.get(2).getAsDouble();
                    double x1 = b.get(3).getAsDouble(), y1 = b.get(4).getAsDouble(), z1 = b.get(5).getAsDouble();
                    // Each box is cut into every cell it covers; for example, x from 0.5 to 2.25
                    // covers cells 0, 1 and 2, with local spans 0.5..1, 0..1 and 0..0.25.
                    for (int x = (int) Math.floor(x0); x < Math.ceil(x1); x++)
                        for (int y = (int) Math.floor(y0); y < Math.ceil(y1); y++)
                            for (int z = (int) Math.floor(z0); z < Math.ceil(z1); z++) {
                                BlockPos cell = new BlockPos(x, y, z);
                                boolean alongX = entry.getKey().startsWith("north/") ||
                                        entry.getKey().startsWith("south/");
                                int width = alongX ? x : z, depth = alongX ? z : x;
                                // Only cells in the 3 x 3 door plane are kept (width 0..2, height
                                // 0..2, depth 0); pieces outside it are dropped.
                                if (width < 0 || width >= 3 || y < 0 || y >= 3 || depth != 0) continue;
                                VoxelShape part = Shapes.box(Math.max(x0, x) - x, Math.max(y0, y) - y,
                                        Math.max(z0, z) - z, Math.min(x1, x + 1.0) - x,
                                        Math.min(y1, y + 1.0) - y, Math.min(z1, z + 1.0) - z);
                                // Pieces landing in the same cell are joined into one shape.
                                cells.merge(cell, part, Shapes::or);
                            }
                }
                cells.replaceAll((pos, shape) -> shape.optimize());
                result.put(entry.getKey(), Map.copyOf(cells));
            }
            for (String facing : new String[]{"north", "south", "east", "west"}) {
                Map<BlockPos, VoxelShape> opened = new HashMap<>(result.get(facing + "/opened"));
                // The opened map is made to cover every closed cell too, with an empty shape where
                // the open door has no box.
                for (BlockPos cell : result.get(facing + "/closed").keySet()) opened.putIfAbsent(cell, Shapes.empty());
                result.put(facing + "/opened", Map.copyOf(opened));
            }
            return Map.copyOf(result);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load Security Door 2 collision geometry", e);
        }
    }
}
