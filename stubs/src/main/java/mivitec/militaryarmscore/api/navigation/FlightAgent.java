// Replacement for military-arms-core's FlightAgent, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.api.navigation;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

// The flying body a FlightNavigator steers.
public interface FlightAgent {
    Entity entity();

    boolean moveTo(Vec3 next);

    boolean additionalClearance(Vec3 from, Vec3 to, boolean aerial);

    boolean prepareRoute(Vec3 from, List<Vec3> targets, int radiusChunks);

    boolean prepareMove(Vec3 from, Vec3 to, double radius);

    boolean chunksReady();
}
