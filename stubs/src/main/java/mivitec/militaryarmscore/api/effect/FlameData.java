// Replacement for military-arms-core's FlameData, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.api.effect;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

// A flame jet state for one emitter entity; active false stops it.
public interface FlameData {
    UUID mission();
    int entityId();
    Vec3 from();
    Vec3 end();
    double near();
    double width();
    double speed();
    int ttl();
    boolean active();
}
