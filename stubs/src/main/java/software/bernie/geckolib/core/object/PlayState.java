// Stand-in for GeckoLib's PlayState; not the real class.
package software.bernie.geckolib.core.object;

public enum PlayState {
    CONTINUE, STOP
}
