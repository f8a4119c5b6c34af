// Stand-in for GeckoLib 4 (Minecraft 1.21.1): holds only what this mod calls.
package software.bernie.geckolib.animatable;

/** A block entity animated by GeckoLib. */
public interface GeoBlockEntity extends GeoAnimatable {
}
