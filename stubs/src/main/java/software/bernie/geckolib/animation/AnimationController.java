// Stand-in for GeckoLib 4 (Minecraft 1.21.1): holds only what this mod calls.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.keyframe.event.SoundKeyframeEvent;
import software.bernie.geckolib.animation.keyframe.event.data.SoundKeyframeData;

/**
 * Runs its handler each time the animatable is rendered and keeps the animation the handler set.
 * No keyframes are read here: only which animation is current. A handler that returns STOP
 * stops the controller and clears its animation.
 */
public class AnimationController<T extends GeoAnimatable> {
    private final String name;
    private final AnimationStateHandler<T> stateHandler;
    private SoundKeyframeHandler<T> soundKeyframeHandler;
    private RawAnimation currentRawAnimation;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> stateHandler) {
        this.name = name;
        this.stateHandler = stateHandler;
    }

    public String getName() {
        return name;
    }

    public AnimationController<T> setSoundKeyframeHandler(SoundKeyframeHandler<T> handler) {
        this.soundKeyframeHandler = handler;
        return this;
    }

    /** Makes the animation the current one (null stops the controller). */
    public void setAnimation(RawAnimation animation) {
        currentRawAnimation = animation;
    }

    /** Restarts the animation from its first frame; no frames are played here, so nothing changes. */
    public void forceAnimationReset() {
    }

    /** One render frame: the handler picks the animation, STOP stops the controller. */
    public PlayState process(AnimationState<T> state) {
        PlayState result = stateHandler.handle(state.withController(this));
        if (result == PlayState.STOP) currentRawAnimation = null;
        return result;
    }

    /**
     * For the host: what reaching a sound keyframe naming this sound does (animation files are not
     * read here, so keyframes are never reached by themselves).
     */
    public void soundKeyframe(String sound) {
        if (soundKeyframeHandler != null) {
            soundKeyframeHandler.handle(new SoundKeyframeEvent<>(new SoundKeyframeData(sound)));
        }
    }

    @Override
    public String toString() {
        return name + ": " + (currentRawAnimation == null ? "stopped" : currentRawAnimation);
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    @FunctionalInterface
    public interface SoundKeyframeHandler<A extends GeoAnimatable> {
        void handle(SoundKeyframeEvent<A> event);
    }
}
