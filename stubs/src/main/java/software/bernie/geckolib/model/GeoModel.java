// Stand-in for GeckoLib 4 (Minecraft 1.21.1): holds only what this mod calls.
package software.bernie.geckolib.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Names the model, texture and animation files of an animatable. Baking reads only the bone
 * tree (names and parents) of the geo file, no cubes; a missing geo file gives a model without
 * bones. Each file is baked once and the same BakedGeoModel is returned afterwards.
 */
public abstract class GeoModel<T extends GeoAnimatable> {
    private static final Map<ResourceLocation, BakedGeoModel> BAKED = new HashMap<>();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public BakedGeoModel getBakedModel(ResourceLocation location) {
        return BAKED.computeIfAbsent(location, GeoModel::bake);
    }

    /** Runs every controller of the instance once. */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            controller.process(animationState);
        }
    }

    private static GeoBone make(String name, Map<String, JsonObject> byName, Map<String, GeoBone> made, List<GeoBone> roots) {
        GeoBone bone = made.get(name);
        if (bone != null) return bone;
        JsonObject json = byName.get(name);
        String parentName = json.has("parent") ? json.get("parent").getAsString() : null;
        GeoBone parent = parentName != null && byName.containsKey(parentName) ? make(parentName, byName, made, roots) : null;
        bone = new GeoBone(parent, name);
        if (parent == null) roots.add(bone);
        made.put(name, bone);
        return bone;
    }

    private static BakedGeoModel bake(ResourceLocation location) {
        List<GeoBone> roots = new ArrayList<>();
        if (Minecraft.getInstance().getResourceManager().getResource(location).isEmpty()) return new BakedGeoModel(roots);
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager().openAsReader(location)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            if (!parsed.isJsonObject()) return new BakedGeoModel(roots);
            JsonArray geometries = parsed.getAsJsonObject().getAsJsonArray("minecraft:geometry");
            if (geometries == null || geometries.isEmpty()) return new BakedGeoModel(roots);
            JsonArray bones = geometries.get(0).getAsJsonObject().getAsJsonArray("bones");
            if (bones == null) return new BakedGeoModel(roots);
            // Bones are made in file order; a parent listed later is made first when a child needs it.
            Map<String, JsonObject> byName = new LinkedHashMap<>();
            for (JsonElement bone : bones) byName.put(bone.getAsJsonObject().get("name").getAsString(), bone.getAsJsonObject());
            Map<String, GeoBone> made = new HashMap<>();
            for (String name : byName.keySet()) make(name, byName, made, roots);
            return new BakedGeoModel(roots);
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot read geo model " + location, exception);
        }
    }
}
