// Stand-in for GeckoLib 4 (Minecraft 1.21.1): holds only what this mod calls.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

/**
 * A bone: its name, parent, child bones and cubes, and the pose animations would give it
 * (position and pivot in pixels, rotation in radians, scale). Identity is the object itself.
 */
public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    private float posX;
    private float posY;
    private float posZ;
    private float rotX;
    private float rotY;
    private float rotZ;
    private float scaleX = 1;
    private float scaleY = 1;
    private float scaleZ = 1;
    private float pivotX;
    private float pivotY;
    private float pivotZ;
    private boolean hidden;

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

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    public float getPosZ() {
        return posZ;
    }

    public void setPosX(float value) {
        posX = value;
    }

    public void setPosY(float value) {
        posY = value;
    }

    public void setPosZ(float value) {
        posZ = value;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    public void setRotX(float value) {
        rotX = value;
    }

    public void setRotY(float value) {
        rotY = value;
    }

    public void setRotZ(float value) {
        rotZ = value;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getScaleZ() {
        return scaleZ;
    }

    public void setScaleX(float value) {
        scaleX = value;
    }

    public void setScaleY(float value) {
        scaleY = value;
    }

    public void setScaleZ(float value) {
        scaleZ = value;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public float getPivotZ() {
        return pivotZ;
    }

    public void setPivotX(float value) {
        pivotX = value;
    }

    public void setPivotY(float value) {
        pivotY = value;
    }

    public void setPivotZ(float value) {
        pivotZ = value;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public String toString() {
        return "bone " + name;
    }
}
