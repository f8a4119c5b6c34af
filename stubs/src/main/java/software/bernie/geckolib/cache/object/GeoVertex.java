// Stand-in for GeckoLib 4 (Minecraft 1.21.1): holds only what this mod calls.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

/** A model vertex: position in blocks, texture u and v from 0 to 1. */
public record GeoVertex(Vector3f position, float texU, float texV) {
}
