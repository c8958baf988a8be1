// Replacement for military-arms-core's WaterEffectDepth, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.client.effect;

// Brackets translucent overlay drawing; nothing to set up on the stand-in renderer.
public final class WaterEffectDepth {
    public static final class Scope implements AutoCloseable {
        private Scope() {}

        @Override public void close() {}
    }

    public static Scope begin() { return new Scope(); }

    private WaterEffectDepth() {}
}
