// Replacement for military-arms-core's KineticImpactData, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.api.effect;

import net.minecraft.world.phys.Vec3;

// End of a tracer flight with its impact.
public interface KineticImpactData {
    int entityId();
    ImpactData effect();
    double radius();
    Vec3 direction();
}
