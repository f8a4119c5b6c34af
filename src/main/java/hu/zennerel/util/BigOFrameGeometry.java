/*
 * Answers whether an offset from the BigO origin falls on the door frame, using the cubes of the
 * model's "frameblocks" bone, loaded once from the bundled geometry file. load converts each cube
 * from model pixels into block cells for the north-facing door. isFrameCell rotates an offset for
 * any other facing back into that north frame before the set lookup. A missing file, a missing
 * bone or an empty result fails class initialization.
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
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Cells covered by the BigO model's "frameblocks" bone, stored as north-facing offsets. */
public final class BigOFrameGeometry {
    private static final Set<BlockPos> CELLS = load();

    private BigOFrameGeometry() {
    }

    public static boolean isFrameCell(Direction facing, BlockPos offset) {
        int x = offset.getX();
        int y = offset.getY();
        int z = offset.getZ();
        // Rotate the offset back into the north-facing frame.
        BlockPos north = switch (facing) {
            case SOUTH -> new BlockPos(12 - x, y, -z);
            case WEST -> new BlockPos(12 - z, y, x);
            case EAST -> new BlockPos(z, y, -x);
            default -> offset;
        };
        return CELLS.contains(north);
    }

    private static Set<BlockPos> load() {
        InputStream input = BigOFrameGeometry.class
                .getResourceAsStream("/assets/g3project_doors_reborn/geo/bigo.geo.json");
        if (input == null) throw new IllegalStateException("Missing BigO frame geometry");
        try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            JsonArray bones = JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonArray("minecraft:geometry")
                    .get(0).getAsJsonObject()
                    .getAsJsonArray("bones");
            Set<BlockPos> cells = new HashSet<>();
            for (JsonElement entry : bones) {
                JsonObject bone = entry.getAsJsonObject();
                // Only the bone named "frameblocks" contributes; all other bones are ignored.
                if (!"frameblocks".equals(bone.get("name").getAsString())) continue;
                for (JsonElement element : bone.getAsJsonArray("cubes")) {
                    JsonObject cube = element.getAsJsonObject();
                    JsonArray origin = cube.getAsJsonArray("origin");
                    JsonArray size = cube.getAsJsonArray("size");
                    // Sixteen model pixels make one block, x is mirrored about 6.5 blocks, and z
                    // is shifted by half a block. A cube with origin x 8 and size 16 spans x 5.0
                    // to 6.0, giving cell 5; origin z -8 with size 16 spans z 0 to 1, giving cell
                    // 0.
                    double x0 = 6.5 - (origin.get(0).getAsDouble() + size.get(0).getAsDouble()) / 16.0;
                    double x1 = 6.5 - origin.get(0).getAsDouble() / 16.0;
                    double y0 = origin.get(1).getAsDouble() / 16.0;
                    double y1 = y0 + size.get(1).getAsDouble() / 16.0;
                    double z0 = 0.5 + origin.get(2).getAsDouble() / 16.0;
                    double z1 = z0 + size.get(2).getAsDouble() / 16.0;
                    // Cells run from the floor of the low edge to below the ceil of the high edge,
                    // so a cube that only touches a cell's boundary does not include that cell.
                    for (int x = (int) Math.floor(x0); x < Math.ceil(x1); x++)
                    for (int y = (int) Math.floor(y0); y < Math.ceil(y1); y++)
                    for (int z = (int) Math.floor(z0); z < Math.ceil(z1); z++) {
                        cells.add(new BlockPos(x, y, z));
                    }
                }
            }
            if (cells.isEmpty()) throw new IllegalStateException("Missing BigO frameblocks bone");
            return Set.copyOf(cells);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read BigO frame geometry", ex);
        }
    }
}
