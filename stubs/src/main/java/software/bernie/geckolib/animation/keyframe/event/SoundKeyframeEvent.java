// Stand-in for GeckoLib 4 (Minecraft 1.21.1): holds only what this mod calls.
package software.bernie.geckolib.animation.keyframe.event;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.keyframe.event.data.SoundKeyframeData;

/** Handed to a controller's sound keyframe handler when a sound keyframe is reached. */
public class SoundKeyframeEvent<T extends GeoAnimatable> {
    private final SoundKeyframeData keyframeData;

    public SoundKeyframeEvent(SoundKeyframeData keyframeData) {
        this.keyframeData = keyframeData;
    }

    public SoundKeyframeData getKeyframeData() {
        return keyframeData;
    }
}
