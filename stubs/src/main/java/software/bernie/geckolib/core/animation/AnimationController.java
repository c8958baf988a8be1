// Stand-in for GeckoLib's AnimationController; not the real class. Runs its handler on each process and keeps
// the animation the handler set (no keyframes are evaluated).
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationController<T extends GeoAnimatable> {
    private final T animatable;
    private final String name;
    private final int transitionLength;
    private final AnimationStateHandler<T> handler;
    private RawAnimation current;
    private PlayState lastState = PlayState.STOP;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.handler = handler;
    }

    public AnimationController(T animatable, AnimationStateHandler<T> handler) {
        this(animatable, "base_controller", 0, handler);
    }

    public String getName() {
        return name;
    }

    public int transitionLength() {
        return transitionLength;
    }

    public void setAnimation(RawAnimation animation) {
        current = animation;
    }

    public RawAnimation getCurrentRawAnimation() {
        return lastState == PlayState.CONTINUE ? current : null;
    }

    public PlayState process(AnimationState<T> state) {
        state.withController(this);
        lastState = handler.handle(state);
        return lastState;
    }

    public T animatable() {
        return animatable;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
