package hu.zennerel.renderer;

import org.joml.Vector3f;

/**
 * Light for hatch door 1. On a floor hatch, faces in the lid band take their light from the open
 * layer just above or below the floor, as the hatch door 2 and 3 samplers do, so the solid floor
 * around the hatch does not darken them. Wall hatches sample normally.
 */
final class HatchDoor1LightSampler extends DoorLightSampler {
    private final boolean wall;

    HatchDoor1LightSampler(LightLookup lookup, boolean wall) {
        super(lookup);
        this.wall = wall;
    }

    @Override
    int sampleSurface(float x, float y, float z, Vector3f normal) {
        // The band runs from y 0.75 to 1.20 and holds the top-half slab (13.9 to 16 px). A
        // bottom-half hatch sits lower and falls back to the default sampling.
        if (!wall && y >= 0.75F && y <= 1.20F) {
            if (normal.y > 0.001F) return sample(x, 1.5F, z);
            if (normal.y < -0.001F) return sample(x, -0.5F, z);
        }
        return super.sampleSurface(x, y, z, normal);
    }
}
