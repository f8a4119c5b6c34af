// Stand-in for GeckoLib 4 (Minecraft 1.21.1): holds only what this mod calls.
package software.bernie.geckolib.cache.object;

import net.minecraft.core.Direction;

import org.joml.Vector3f;

/** One face of a cube: four vertices, its normal and the side it faces. */
public record GeoQuad(GeoVertex[] vertices, Vector3f normal, Direction direction) {
}
