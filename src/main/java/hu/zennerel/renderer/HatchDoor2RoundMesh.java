package hu.zennerel.renderer;

import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/**
 * Adds the rounded faces of hatch door 2 to its baked model. The mesh file has the layout that
 * HatchDoor3Mesh.append reads.
 */
public final class HatchDoor2RoundMesh {
    /**
     * Weak keys let a discarded baked model be collected; the set only records which models
     * already carry the extra cubes.
     */
    private static final Set<BakedGeoModel> PREPARED = Collections.newSetFromMap(new WeakHashMap<>());

    private HatchDoor2RoundMesh() {}

    public static void prepare(BakedGeoModel model) {
        // Appending twice would add a second copy of every face.
        if (PREPARED.contains(model)) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", "meshes/hatch_door2.mesh.json");
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager().openAsReader(id)) {
            HatchDoor3Mesh.append(model, JsonParser.parseReader(reader).getAsJsonObject());
            // Marked only after a successful append, so a failed load is tried again next time.
            PREPARED.add(model);
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot load Hatch Door 2 mesh", exception);
        }
    }
}
