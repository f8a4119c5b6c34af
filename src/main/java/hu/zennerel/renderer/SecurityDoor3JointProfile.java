/*
 * Reads the door's geometry and animation JSON once, during class initialisation, and turns them
 * into vertical spans in block units. Each cube wider than 14 pixels becomes a surface covering
 * its full height, and a part covering the height it spans at both z = ±HALF_DEPTH. Each is tied
 * to a bone, and the bone's parent chain is kept for summing animated Y offsets. bounds and
 * surfaceBounds add those offsets to the stored extents, taking them either from live bone
 * positions or from keyframes sampled at a pose number. joint shifts and mirrors a neighbouring
 * member's span into this door's frame, intersects it with its own, and uses modelRight to label
 * the side.
 */
package hu.zennerel.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hu.zennerel.util.SecurityDoor3Mount;
import hu.zennerel.util.SecurityDoor3Rows;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.joml.Vector3f;

/** Derives MTD joint spans directly from its animated model and mount transform. */
final class SecurityDoor3JointProfile {
    /**
     * MODEL is built eagerly. A missing resource or an unsupported cube rotation makes load throw,
     * which fails initialisation of this class.
     */
    static final SecurityDoor3JointProfile MODEL = load();
    static final double HALF_DEPTH = 1.0 / 16.0;
    static final double END_INSET = 0.0001;

    private final Map<String, String> parents;
    private final List<Part> parts;
    private final List<Part> surfaces;
    /**
     * One lazily filled slot for each pose from 0 to 120, used by surfaceBounds(int).
     */
    private final Span[] sampledSurfaces = new Span[121];
    private final JsonObject animations;
    /**
     * The largest gap, in blocks, between any counted cube's x extent and the block edges, plus
     * 0.001.
     */
    final double halfWidth;

    /** Vertical interval in model blocks. */
    record Span(double min, double max) {}

    /** Side and vertical span along which this door joins a neighbour. */
    record Joint(int side, double min, double max) {}

    /** Vertical extent of one model cube, relative to its bone. */
    private record Part(String bone, double min, double max) {}

    private SecurityDoor3JointProfile(Map<String, String> parents, List<Part> parts, List<Part> surfaces,
            JsonObject animations, double halfWidth) {
        this.parents = parents;
        this.parts = parts;
        this.surfaces = surfaces;
        this.animations = animations;
        this.halfWidth = halfWidth;
    }

    /**
     * A missing resource becomes an IOException, and try-with-resources closes the stream.
     */
    private static JsonObject resource(String path) throws IOException {
        try (InputStream input = SecurityDoor3JointProfile.class
                .getResourceAsStream("/assets/g3project_doors_reborn/" + path)) {
            if (input == null) throw new IOException("Missing MTD resource: " + path);
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static double number(JsonArray a, int i) {
        return a.get(i).getAsDouble();
    }

    private static SecurityDoor3JointProfile load() {
        try {
            JsonObject geo = resource("geo/securitydoor3.geo.json")
                    .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
            Map<String, String> parents = new HashMap<>();
            List<Part> parts = new ArrayList<>();
            List<Part> surfaces = new ArrayList<>();
            double inset = 0;
            for (JsonElement entry : geo.getAsJsonArray("bones")) {
                JsonObject bone = entry.getAsJsonObject();
                String name = bone.get("name").getAsString();
                // Parent names are recorded for every bone, even bones without cubes, so offset
                // chains can pass through them.
                if (bone.has("parent")) parents.put(name, bone.get("parent").getAsString());
                if (!bone.has("cubes")) continue;
                for (JsonElement cubeEntry : bone.getAsJsonArray("cubes")) {
                    JsonObject cube = cubeEntry.getAsJsonObject();
                    JsonArray origin = cube.getAsJsonArray("origin");
                    JsonArray size = cube.getAsJsonArray("size");
                    double inflate = cube.has("inflate") ? cube.get("inflate").getAsDouble() : 0;
                    double[][] polygon = new double[4][2];
                    if (cube.has("rotation")) {
                        JsonArray rotation = cube.getAsJsonArray("rotation");
                        // Rotations about Y or Z are rejected because only the y–z cross-section
                        // is modelled. An X rotation is applied below, about the pivot's y and z.
                        if (number(rotation, 1) != 0 || number(rotation, 2) != 0) {
                            throw new IllegalStateException("Unsupported MTD joint cube rotation");
                        }
                    }
                    double angle = cube.has("rotation") ? Math.toRadians(number(cube.getAsJsonArray("rotation"), 0)) : 0;
                    JsonArray pivot = cube.has("pivot") ? cube.getAsJsonArray("pivot") : new JsonArray();
                    // Bit 0 of a corner selects the high y and bit 1 the high z. The order 0, 1,
                    // 3, 2 walks the rectangle's perimeter, so consecutive corners form edges
                    // rather than diagonals.
                    int[] corners = {0, 1, 3, 2};
                    for (int index = 0; index < 4; index++) {
                        int corner = corners[index];
                        double y = number(origin, 1) + ((corner & 1) == 0 ? -inflate : number(size, 1) + inflate);
                        double z = number(origin, 2) + ((corner & 2) == 0 ? -inflate : number(size, 2) + inflate);
                        if (angle != 0) {
                            double py = number(pivot, 1), pz = number(pivot, 2);
                            double dy = y - py, dz = z - pz;
                            y = py + Math.cos(angle) * dy - Math.sin(angle) * dz;
                            z = pz + Math.sin(angle) * dy + Math.cos(angle) * dz;
                        }
                        polygon[index][0] = y / 16.0;
                        polygon[index][1] = z / 16.0;
                    }
                    // Only cubes wider than 14 pixels count as door surfaces.
                    if (number(size, 0) <= 14.0) continue;
                    // A surface records the whole vertical extent of the rotated polygon, before
                    // any bone offset.
                    double bottom = Arrays.stream(polygon).mapToDouble(p -> p[0]).min().orElseThrow();
                    double top = Arrays.stream(polygon).mapToDouble(p -> p[0]).max().orElseThrow();
                    surfaces.add(new Part(name, bottom, top));
                    // A part keeps only the height range the polygon covers on both the front and
                    // back planes, z = -1/16 and z = 1/16 blocks. If either plane misses the cube,
                    // or the two ranges do not overlap, no part is added.
                    Span front = line(polygon, -HALF_DEPTH), back = line(polygon, HALF_DEPTH);
                    if (front != null && back != null) {
                        double min = Math.max(front.min(), back.min()), max = Math.min(front.max(), back.max());
                        if (max > min) parts.add(new Part(name, min, max));
                    }
                    // Largest gap between the cube's sides and the block edges.
                    double left = number(origin, 0) - inflate, right = number(origin, 0) + number(size, 0) + inflate;
                    // The formula treats pixel x = 0 as the block centre, so a cube from x = -7 to
                    // 7 leaves 0.5 - 7/16 = 0.0625 blocks on each side. Negative gaps, from cubes
                    // that reach past an edge, count as 0.
                    inset = Math.max(inset, Math.max(0, Math.max(0.5 + left / 16, 0.5 - right / 16)));
                }
            }
            JsonObject animations = resource("animations/securitydoor3.animation.json")
                    .getAsJsonObject("animations");
            return new SecurityDoor3JointProfile(Map.copyOf(parents), List.copyOf(parts),
                    List.copyOf(surfaces), animations, inset + 0.001);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load MTD joint profile", e);
        }
    }

    /**
     * Finds the y range where the polygon crosses the plane at z. Each edge whose z range contains
     * z, within 1e-9, contributes its interpolated y, or both endpoint ys when the edge lies along
     * the plane. For an upright rectangle with y in [0, 1] and z in [-0.1, 0.1], z = 0.0625 gives
     * [0, 1]. A plane touching only a corner gives a zero-length range and therefore null.
     */
    private static Span line(double[][] polygon, double z) {
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 4; i++) {
            double[] a = polygon[i], b = polygon[(i + 1) % 4];
            if (z < Math.min(a[1], b[1]) - 1e-9 || z > Math.max(a[1], b[1]) + 1e-9) continue;
            if (Math.abs(b[1] - a[1]) < 1e-9) {
                min = Math.min(min, Math.min(a[0], b[0]));
                max = Math.max(max, Math.max(a[0], b[0]));
            } else {
                double y = a[0] + (b[0] - a[0]) * (z - a[1]) / (b[1] - a[1]);
                min = Math.min(min, y);
                max = Math.max(max, y);
            }
        }
        return max > min ? new Span(min, max) : null;
    }

    Span bounds(Map<String, Float> offsets) {
        return bounds(parts, offsets);
    }

    Span surfaceBounds(Map<String, Float> offsets) {
        return bounds(surfaces, offsets);
    }

    /** Piecewise-linear closed-surface interval for the selected exact pose. */
    Span surfaceBounds(int pose) {
        // Poses outside 0 to 120 clamp to the nearest end. Each pose's span is computed once, on
        // first request.
        int p = Math.max(0, Math.min(120, pose));
        if (sampledSurfaces[p] == null) sampledSurfaces[p] = surfaceBounds(offsets(p));
        return sampledSurfaces[p];
    }

    /**
     * Each part is shifted by the Y offsets of its bone and of every ancestor reached through
     * parents, in pixels divided by 16. Bones missing from offsets add 0. An empty source yields
     * min = +∞ and max = −∞.
     */
    private Span bounds(List<Part> source, Map<String, Float> offsets) {
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (Part part : source) {
            double offset = 0;
            String bone = part.bone();
            while (bone != null) {
                offset += offsets.getOrDefault(bone, 0.0F) / 16.0F;
                bone = parents.get(bone);
            }
            min = Math.min(min, part.min() + offset);
            max = Math.max(max, part.max() + offset);
        }
        return new Span(min, max);
    }

    Map<String, Float> offsets(int pose) {
        // Poses 0 to 60 sample the open animation at pose/20 seconds, and higher poses sample the
        // close animation at (pose − 60)/20; e.g. pose 90 reads close at 1.5 s.
        JsonObject bones = animations.getAsJsonObject(pose <= 60 ? "open" : "close").getAsJsonObject("bones");
        double time = (pose <= 60 ? pose : pose - 60) / 20.0;
        Map<String, Float> offsets = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : bones.entrySet()) {
            JsonObject bone = entry.getValue().getAsJsonObject();
            if (!bone.has("position")) continue;
            JsonElement position = bone.get("position");
            if (position.isJsonArray()) {
                offsets.put(entry.getKey(), position.getAsJsonArray().get(1).getAsFloat());
                continue;
            }
            TreeMap<Double, Float> frames = new TreeMap<>();
            for (Map.Entry<String, JsonElement> frame : position.getAsJsonObject().entrySet()) {
                frames.put(Double.parseDouble(frame.getKey()), frame.getValue()
                        .getAsJsonObject().getAsJsonArray("vector").get(1).getAsFloat());
            }
            // Between keyframes, Y is linearly interpolated. Before the first or after the last
            // keyframe it holds the end value, and an exact key gives mix 0. For example, keys 0 →
            // 0 and 2 → 16 at time 0.5 give mix 0.25 and Y = 4.
            Map.Entry<Double, Float> low = frames.floorEntry(time), high = frames.ceilingEntry(time);
            if (low == null) low = frames.firstEntry();
            if (high == null) high = frames.lastEntry();
            double mix = high.getKey().equals(low.getKey()) ? 0
                    : (time - low.getKey()) / (high.getKey() - low.getKey());
            offsets.put(entry.getKey(), (float) (low.getValue() + (high.getValue() - low.getValue()) * mix));
        }
        return offsets;
    }

    /**
     * Picks a model-right vector from facing, with NORTH, UP and DOWN sharing +X. It then applies
     * the mount's transform to that vector as a direction and snaps the result to the nearest
     * Direction.
     */
    static Direction modelRight(Direction facing, Direction mount) {
        Vector3f right = switch (facing) {
            case SOUTH -> new Vector3f(-1.0F, 0.0F, 0.0F);
            case EAST -> new Vector3f(0.0F, 0.0F, 1.0F);
            case WEST -> new Vector3f(0.0F, 0.0F, -1.0F);
            default -> new Vector3f(1.0F, 0.0F, 0.0F);
        };
        SecurityDoor3Mount.transform(mount).transformDirection(right);
        return Direction.getNearest(right.x, right.y, right.z);
    }

    static Optional<Joint> joint(SecurityDoor3Rows.Member self, Span own,
            SecurityDoor3Rows.Member other, Span adjacent) {
        if (!SecurityDoor3Rows.adjacent(self, other)) return Optional.empty();
        Direction width = Direction.fromAxisAndDirection(self.widthAxis(), Direction.AxisDirection.POSITIVE);
        BlockPos delta = other.origin().subtract(self.origin());
        // Only a neighbour exactly one block along the positive width axis forms a joint, so of
        // each adjacent pair only one member reports it.
        if (width.getStepX() * delta.getX() + width.getStepY() * delta.getY()
                + width.getStepZ() * delta.getZ() != 1) return Optional.empty();

        int sign = self.mount().getAxisDirection().getStep();
        int otherSign = other.mount().getAxisDirection().getStep();
        Direction.Axis axis = self.lengthAxis();
        double ownAnchor = axis.choose(self.origin().getX(), self.origin().getY(), self.origin().getZ())
                + (sign < 0 ? 1 : 0);
        double otherAnchor = axis.choose(other.origin().getX(), other.origin().getY(), other.origin().getZ())
                + (otherSign < 0 ? 1 : 0);
        // Transform an adjacent model span into this block's orientation by axis order only.
        double shift = (otherAnchor - ownAnchor) * sign;
        // Uses the same mapping as SecurityDoor3EdgeAlignment.contact: shift, then mirror when
        // mount signs differ. For example, anchors 10 and 11 with both signs +1 give shift 1, so
        // adjacent [0, 1] maps to [1, 2].
        double a = shift + sign * otherSign * adjacent.min();
        double b = shift + sign * otherSign * adjacent.max();
        // END_INSET trims both ends, so spans that only touch, or that overlap by at most 0.0002
        // blocks, give no joint.
        double min = Math.max(own.min(), Math.min(a, b)) + END_INSET;
        double max = Math.min(own.max(), Math.max(a, b)) - END_INSET;
        if (max <= min) return Optional.empty();

        Direction rendered = modelRight(self.facing(), self.mount());
        // Since the neighbour lies along positive width, side 1 means it is on the model's right
        // and -1 means it is on the model's left.
        return Optional.of(new Joint(rendered == width ? 1 : -1, min, max));
    }
}
