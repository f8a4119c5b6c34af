// Stand-in for GeckoLib 4 (Minecraft 1.21.1): holds only what this mod calls.
package software.bernie.geckolib.cache.object;

import java.util.List;

/** A loaded model: its top-level bones. One instance per model file; identity is the object. */
public final class BakedGeoModel {
    private final List<GeoBone> topLevelBones;

    public BakedGeoModel(List<GeoBone> topLevelBones) {
        this.topLevelBones = topLevelBones;
    }

    public List<GeoBone> topLevelBones() {
        return topLevelBones;
    }
}
