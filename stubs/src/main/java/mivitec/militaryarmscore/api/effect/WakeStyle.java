// Replacement for military-arms-core's WakeStyle, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.api.effect;

public enum WakeStyle {
    AIRCRAFT(60);

    private final int lifetime;

    WakeStyle(int lifetime) { this.lifetime = lifetime; }

    public int lifetime() { return lifetime; }
}
