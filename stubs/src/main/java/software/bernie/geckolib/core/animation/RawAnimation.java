// Stand-in for GeckoLib's RawAnimation; not the real class. An ordered list of named stages.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenLoop(String animation) {
        stages.add(new Stage(animation, true));
        return this;
    }

    public record Stage(String animationName, boolean loop) {
    }
}
