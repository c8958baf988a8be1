// Stand-in for GeckoLib's GeckoLib entry class; not the real class.
package software.bernie.geckolib;

public final class GeckoLib {
    public static final String MOD_ID = "geckolib";
    private static boolean initialized;

    public static synchronized void initialize() {
        initialized = true;
    }

    public static boolean initialized() {
        return initialized;
    }

    private GeckoLib() {
    }
}
