package hu.zennerel.util;

/**
 * Door block entity whose texture the brush can switch between the normal and the original
 * variant. Only block entities implement it.
 */
public interface DoorTextureTarget {
    /**
     * Returns the door's texture flag and cooldown; the same instance every time, saved with the
     * entity.
     */
    DoorTextureState textureState();
}
