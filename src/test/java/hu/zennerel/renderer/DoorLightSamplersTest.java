package hu.zennerel.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class DoorLightSamplersTest {
    /** Block light 15 from y 1 up, 0 in the floor layer (y 0) and below. */
    private static final DoorLightSampler.LightLookup FLOOR = (x, y, z) -> y >= 1 ? 15 : 0;
    private static final Vector3f UP = new Vector3f(0.0F, 0.05F, 0.0F);

    @Test
    void floorHatchLidTopTakesTheLayerAbove() {
        // The plain sample at y 1.05 blends in the dark floor layer: 15 * 0.55 rounds to 8.
        assertEquals(8, new DoorLightSampler(FLOOR).sampleSurface(0.5F, 1.0F, 0.5F, UP));
        assertEquals(15, new HatchDoor1LightSampler(FLOOR, false).sampleSurface(0.5F, 1.0F, 0.5F, UP));
        assertEquals(15, new HatchDoor4LightSampler(FLOOR, false).sampleSurface(0.5F, 0.97F, 0.5F, UP));
        // Wall hatches keep the plain sample.
        assertEquals(8, new HatchDoor1LightSampler(FLOOR, true).sampleSurface(0.5F, 1.0F, 0.5F, UP));
    }

    @Test
    void rampTakesTheLayerAboveOnlyWhileClosed() {
        assertEquals(15, new RampLightSampler(FLOOR, () -> true).sampleSurface(0.5F, 1.0F, 0.5F, UP));
        assertEquals(8, new RampLightSampler(FLOOR, () -> false).sampleSurface(0.5F, 1.0F, 0.5F, UP));
    }
}
