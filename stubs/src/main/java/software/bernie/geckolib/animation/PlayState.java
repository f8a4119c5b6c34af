// Stand-in for GeckoLib 4 (Minecraft 1.21.1): holds only what this mod calls.
package software.bernie.geckolib.animation;

/** What a controller's handler returns: keep animating, or stop this controller. */
public enum PlayState {
    CONTINUE,
    STOP
}
