// Stand-in for GeckoLib 4 (Minecraft 1.21.1): holds only what this mod calls.
package software.bernie.geckolib.animation.keyframe.event.data;

/** A sound keyframe: the sound it names. */
public class SoundKeyframeData {
    private final String sound;

    public SoundKeyframeData(String sound) {
        this.sound = sound;
    }

    public String getSound() {
        return sound;
    }
}
