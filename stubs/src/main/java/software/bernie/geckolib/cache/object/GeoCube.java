// Stand-in for GeckoLib 4 (Minecraft 1.21.1): holds only what this mod calls.
package software.bernie.geckolib.cache.object;

import net.minecraft.world.phys.Vec3;

/** A cube of a bone: its faces, the pivot (pixels) and rotation (radians) it turns by, its size. */
public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation, Vec3 size, double inflate, boolean mirror) {
}
