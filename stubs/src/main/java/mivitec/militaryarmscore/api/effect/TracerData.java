// Replacement for military-arms-core's TracerData, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.api.effect;

import net.minecraft.world.phys.Vec3;

// A client tracer for one round entity: start, velocity per tick, ticks of flight.
public interface TracerData {
    int entityId();
    Vec3 start();
    Vec3 velocity();
    int ticks();
    double radius();
    boolean heavyKinetic();
    double visualScale();
    double maximumDistance();
}
