// Stand-in for GeckoLib 4 (Minecraft 1.21.1): holds only what this mod calls.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

/**
 * A bone: its name, parent, child bones and cubes. The stand-in applies no animation keyframes,
 * so every bone stays in its rest pose. Identity is the object itself.
 */
public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();

    /** Also adds the new bone to the parent's children. */
    public GeoBone(GeoBone parent, String name) {
        this.parent = parent;
        this.name = name;
        if (parent != null) parent.children.add(this);
    }

    public String getName() {
        return name;
    }

    public GeoBone getParent() {
        return parent;
    }

    public List<GeoBone> getChildBones() {
        return children;
    }

    public List<GeoCube> getCubes() {
        return cubes;
    }

    /** The animated y offset in pixels: 0, as no keyframes move a bone here (rest pose). */
    public float getPosY() {
        return 0;
    }

    @Override
    public String toString() {
        return "bone " + name;
    }
}
