// Replacement for military-arms-core's EffectPreferences, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.client.effect;

import java.util.function.Supplier;

// Effect settings read live from the host mod's client config.
public final class EffectPreferences {
    public static final Preference<Double> EFFECT_DENSITY = new Preference<>(1.0);
    public static final Preference<Integer> EFFECT_DISTANCE = new Preference<>(384);
    public static final Preference<Integer> PARTICLE_LIMIT = new Preference<>(512);
    public static final Preference<Double> SMOKE_TIME = new Preference<>(4.0);
    public static final Preference<Double> SOUND_SPEED = new Preference<>(160.0);
    public static final Preference<Boolean> DELAYED_BLAST = new Preference<>(true);

    public static final class Preference<T> {
        private final T fallback;
        private volatile Supplier<T> source;

        Preference(T fallback) { this.fallback = fallback; }

        public void source(Supplier<T> source) { this.source = source; }

        public T get() {
            Supplier<T> s = source;
            if (s == null) return fallback;
            try {
                T v = s.get();
                return v == null ? fallback : v;
            } catch (RuntimeException unloaded) {
                return fallback;
            }
        }
    }

    private EffectPreferences() {}
}
