// Stand-in for GeckoLib 4 (Minecraft 1.21.1): holds only what this mod calls.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

/** What a controller's handler sees: the animatable and the controller being processed. */
public class AnimationState<T extends GeoAnimatable> {
    private final T animatable;
    private AnimationController<T> controller;

    public AnimationState(T animatable, float limbSwing, float limbSwingAmount, float partialTick, boolean isMoving) {
        this.animatable = animatable;
    }

    public AnimationController<T> getController() {
        return controller;
    }

    public AnimationState<T> withController(AnimationController<T> controller) {
        this.controller = controller;
        return this;
    }
}
