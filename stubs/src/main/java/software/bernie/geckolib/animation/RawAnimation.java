// Stand-in for GeckoLib 4 (Minecraft 1.21.1): holds only what this mod calls.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

/** A named sequence of animation stages, each played once, looped, or played and held. */
public final class RawAnimation {
    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        stages.add(new Stage(animationName, "play_once"));
        return this;
    }

    public RawAnimation thenLoop(String animationName) {
        stages.add(new Stage(animationName, "loop"));
        return this;
    }

    public RawAnimation thenPlayAndHold(String animationName) {
        stages.add(new Stage(animationName, "hold_on_last_frame"));
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RawAnimation raw && stages.equals(raw.stages);
    }

    @Override
    public int hashCode() {
        return stages.hashCode();
    }

    /** E.g. "open (play_once)", stages joined by " then ". */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        for (Stage stage : stages) {
            if (out.length() > 0) out.append(" then ");
            out.append(stage.animationName()).append(" (").append(stage.loopType()).append(')');
        }
        return out.toString();
    }

    public record Stage(String animationName, String loopType) {
    }
}
