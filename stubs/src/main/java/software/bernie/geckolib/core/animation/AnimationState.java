// Stand-in for GeckoLib's AnimationState; not the real class.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

/**
 * The controller field is never set in this stub, so setAndContinue throws a NullPointerException,
 * unlike GeckoLib, which sets the controller before calling the handler.
 */
public class AnimationState<T extends GeoAnimatable> {
    private final T animatable;
    private final float partialTick;
    private final boolean moving;
    private AnimationController<T> controller;

    public AnimationState(T animatable, float partialTick, boolean moving) {
        this.animatable = animatable;
        this.partialTick = partialTick;
        this.moving = moving;
    }

    public PlayState setAndContinue(RawAnimation animation) {
        controller.setAnimation(animation);
        return PlayState.CONTINUE;
    }
}
