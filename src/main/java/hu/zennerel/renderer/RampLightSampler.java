package hu.zennerel.renderer;

import java.util.function.BooleanSupplier;

import org.joml.Vector3f;

/**
 * Light for the ramp. A closed ramp's cells block all light (RampBlock.getLightBlock), so their
 * own light is 0. While closed, faces looking up take light from the layer above (y 1.5) and faces
 * looking down from the layer below (y -0.5), instead of blending in those dark cells. A moving or
 * open ramp lets light through and samples normally.
 */
final class RampLightSampler extends DoorLightSampler {
    private final BooleanSupplier closed;

    RampLightSampler(LightLookup lookup, BooleanSupplier closed) {
        super(lookup);
        this.closed = closed;
    }

    @Override
    int sampleSurface(float x, float y, float z, Vector3f normal) {
        // Read on every call, so one sampler follows the ramp as it starts or stops moving.
        if (closed.getAsBoolean()) {
            if (normal.y > 0.001F) return sample(x, 1.5F, z);
            if (normal.y < -0.001F) return sample(x, -0.5F, z);
        }
        return super.sampleSurface(x, y, z, normal);
    }
}
