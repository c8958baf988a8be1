// Replacement for military-arms-core's ImpactData, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.api.effect;

import net.minecraft.world.phys.Vec3;

// An explosion or kinetic impact sent to clients (kind, centre, radius, surface block state id, flags, seed).
public interface ImpactData {
    int kind();
    Vec3 center();
    float radius();
    int surface();
    boolean ground();
    boolean water();
    long seed();
    float soundGain();
}
