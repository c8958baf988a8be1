// Replacement for military-arms-core's ClientFlames, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.client.effect;

import java.util.HashMap;
import java.util.Map;

import mivitec.militaryarmscore.api.effect.FlameData;

// Live flame jets by emitter entity id: started or refreshed by an active packet, stopped by an
// inactive one or when their ttl runs out. Nothing is drawn.
public class ClientFlames {
    private static final Map<Integer, Jet> JETS = new HashMap<>();

    private record Jet(FlameData data, long until) {}

    protected ClientFlames() {}

    public static synchronized void receive(FlameData flame) {
        if (flame == null) return;
        JETS.values().removeIf(jet -> jet.until() < ClientEffects.now());
        if (!flame.active()) JETS.remove(flame.entityId());
        else JETS.put(flame.entityId(), new Jet(flame, ClientEffects.now() + Math.max(1, flame.ttl())));
    }

    static synchronized void clear() { JETS.clear(); }
}
