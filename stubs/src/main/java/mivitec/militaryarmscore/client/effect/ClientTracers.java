// Replacement for military-arms-core's ClientTracers, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.client.effect;

import java.util.HashMap;
import java.util.Map;

import mivitec.militaryarmscore.api.effect.ImpactData;
import mivitec.militaryarmscore.api.effect.KineticImpactData;
import mivitec.militaryarmscore.api.effect.TracerData;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

// Client tracer flights by round entity id, ended by finish/cancel or when their time runs out.
public class ClientTracers {
    private static final Map<Integer, Long> FLIGHTS = new HashMap<>();

    protected ClientTracers() {}

    public static void spawn(Entity projectile, Vec3 designation, int lead) {
        if (projectile != null) start(projectile.m_19879_(), Math.max(1, lead) + 20);
    }

    public static void spawn(TracerData tracer) {
        if (tracer != null) start(tracer.entityId(), Math.max(1, tracer.ticks()) + 5);
    }

    public static void finish(KineticImpactData hit) {
        if (hit == null) return;
        end(hit.entityId());
        ClientEffects.impact(hit.effect());
    }

    public static void finish(int projectileId, ImpactData impact) {
        end(projectileId);
        ClientEffects.impact(impact);
    }

    public static void cancel(int projectileId) { end(projectileId); }

    public static synchronized boolean hasFlight(int entityId) {
        Long until = FLIGHTS.get(entityId);
        if (until == null) return false;
        if (until < ClientEffects.now()) { FLIGHTS.remove(entityId); return false; }
        return true;
    }

    private static synchronized void start(int id, int ticks) { FLIGHTS.put(id, ClientEffects.now() + ticks); }

    private static synchronized void end(int id) { FLIGHTS.remove(id); }

    static synchronized void clear() { FLIGHTS.clear(); }
}
