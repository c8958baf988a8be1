// Stand-in for GeckoLib's GeckoLib entry class; not the real class.
package software.bernie.geckolib;

public final class GeckoLib {
    private static boolean initialized;

    public static synchronized void initialize() {
        initialized = true;
    }

    private GeckoLib() {
    }
}
