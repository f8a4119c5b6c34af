/*
 * Loads a JSON mesh resource and grafts its polygons onto a baked GeckoLib model as extra cubes on
 * named bones. prepare reads the resource and records each model it has patched in a weak set, so
 * repeat calls add no duplicate faces and discarded models can still be collected. append indexes
 * every bone by name. It turns each face into a four-vertex quad with a computed normal and
 * gathers one cube per mesh entry. Only after every entry has parsed does it add the cubes to the
 * bones, so a thrown error leaves the model untouched.
 */
package hu.zennerel.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

public final class HatchDoor3Mesh {
    /**
     * Weak keys let a baked model be garbage collected even though it was once prepared.
     */
    private static final Set<BakedGeoModel> PREPARED = Collections.newSetFromMap(new WeakHashMap<>());

    private HatchDoor3Mesh() {}

    public static void prepare(BakedGeoModel model) {
        if (PREPARED.contains(model)) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "meshes/hatch_door3.mesh.json");
        // try-with-resources closes the reader, and an IOException from opening or reading becomes
        // an IllegalStateException.
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager().openAsReader(id)) {
            append(model, JsonParser.parseReader(reader).getAsJsonObject());
            // The model is recorded only after append succeeds, so a failed load is tried again on
            // the next call.
            PREPARED.add(model);
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot load Hatch Door 3 mesh", exception);
        }
    }

    public static void append(BakedGeoModel model, JsonObject data) {
        // With duplicate bone names the last one visited wins. Children are visited after their
        // parent, so a child overrides its parent.
        Map<String, GeoBone> bones = new HashMap<>();
        for (GeoBone root : model.topLevelBones()) collect(root, bones);
        Map<GeoBone, List<GeoCube>> additions = new HashMap<>();

        for (JsonElement element : data.getAsJsonArray("meshes")) {
            JsonObject owner = element.getAsJsonObject();
            JsonObject mesh = owner.getAsJsonObject("mesh");
            GeoBone bone = bones.get(owner.get("bone").getAsString());
            if (bone == null) throw new IllegalArgumentException("Missing hatch bone: " + owner.get("bone"));
            List<GeoQuad> faces = new ArrayList<>();
            JsonObject points = mesh.getAsJsonObject("vertices");

            for (Map.Entry<String, JsonElement> entry : mesh.getAsJsonObject("faces").entrySet()) {
                JsonObject face = entry.getValue().getAsJsonObject();
                JsonArray keys = face.getAsJsonArray("vertices");
                // Only faces with 3 or 4 vertex keys are accepted.
                if (keys.size() < 3 || keys.size() > 4) throw new IllegalArgumentException("Non-triangle/quad hatch face");
                // Triangles repeat their last vertex to fill the quad.
                GeoVertex[] vertices = new GeoVertex[4];
                for (int i = 0; i < 4; i++) {
                    // Math.min repeats the last key, so a triangle with keys a, b, c is read as a,
                    // b, c, c.
                    String key = keys.get(Math.min(i, keys.size() - 1)).getAsString();
                    // UVs are looked up per face by vertex key, so a shared vertex can carry
                    // different UVs on different faces.
                    JsonArray p = points.getAsJsonArray(key), uv = face.getAsJsonObject("uv").getAsJsonArray(key);
                    // Positions go from sixteenths to blocks and UVs from pixels to the 0..1 range
                    // of a 256-pixel texture. For example, position 8 becomes 0.5 and UV 128
                    // becomes 0.5.
                    vertices[i] = new GeoVertex(new Vector3f(
                            p.get(0).getAsFloat() / 16f, p.get(1).getAsFloat() / 16f,
                            p.get(2).getAsFloat() / 16f),
                            uv.get(0).getAsFloat() / 256f, uv.get(1).getAsFloat() / 256f);
                }
                // The normal is (v1 - v0) × (v2 - v0), so vertex winding decides which way the
                // face points. For triangles, v2 is still the third real vertex.
                Vector3f normal = new Vector3f(vertices[1].position()).sub(vertices[0].position())
                        .cross(new Vector3f(vertices[2].position()).sub(vertices[0].position())).normalize();
                // The face's direction is whichever axis direction lies closest to that normal.
                faces.add(new GeoQuad(vertices, normal, Direction.getNearest(normal.x, normal.y, normal.z)));
            }

            // Each mesh entry becomes one cube on its bone, with zero pivot and rotation, so the
            // vertex positions are used as given.
            additions.computeIfAbsent(bone, ignored -> new ArrayList<>()).add(new GeoCube(
                    faces.toArray(GeoQuad[]::new), Vec3.ZERO, Vec3.ZERO, new Vec3(32, 4, 32), 0, false));
        }

        // This adds to the bones' cube lists in place, changing the shared baked model.
        additions.forEach((bone, cubes) -> bone.getCubes().addAll(cubes));
    }

    private static void collect(GeoBone bone, Map<String, GeoBone> result) {
        // Depth-first, with the parent stored before its children.
        result.put(bone.getName(), bone);
        for (GeoBone child : bone.getChildBones()) collect(child, result);
    }
}
