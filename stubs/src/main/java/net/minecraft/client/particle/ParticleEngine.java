// Stand-in for Minecraft's ParticleEngine; not the real class. Providers by type; live particles are ticked and
// dropped when dead; a particle group caps how many of its members live at once.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleGroup;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final Map<ParticleGroup, Integer> groups = new HashMap<>();
    private ClientLevel level;

    public void m_107342_(ClientLevel value) {
        level = value;
        particles.clear();
        groups.clear();
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        // The sprite set given to the registration returns null for any age, unlike Minecraft's,
        // which holds sprites from the particle atlas.
        providers.put(type, registration.m_107419_((age, lifetime) -> null));
    }

    public boolean hasProvider(ParticleType<?> type) {
        return providers.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle m_107370_(T options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.m_6012_());
        if (provider == null || level == null) return null;
        Particle particle = provider.m_6966_(options, level, x, y, z, xd, yd, zd);
        if (particle != null) m_107344_(particle);
        return particle;
    }

    public void m_107344_(Particle particle) {
        var group = particle.m_142654_();
        if (group.isPresent()) {
            int live = groups.getOrDefault(group.get(), 0);
            if (live >= group.get().m_175819_()) return;
            groups.put(group.get(), live + 1);
        }
        // Added to the live list at once, unlike Minecraft, which queues new particles until its
        // next tick.
        particles.add(particle);
    }

    public void m_107388_() {
        Iterator<Particle> it = particles.iterator();
        while (it.hasNext()) {
            Particle particle = it.next();
            particle.m_5989_();
            if (!particle.m_107276_()) {
                particle.m_142654_().ifPresent(g -> groups.merge(g, -1, Integer::sum));
                it.remove();
            }
        }
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> m_107419_(SpriteSet sprites);
    }
}
