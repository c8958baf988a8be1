/*
 * Lets FlightNavigator fly a BeaconEntity drone by wrapping it in a FlightAgent. That agent moves
 * the drone, adds a check against nearby drones for aerial steps, and has the drone's mission
 * chunks prepared before routes and moves. Each instance holds one navigator and caches the agent
 * for the last drone passed in. Passing a different drone resets the navigator first. Static
 * helpers test collision for a drone and search for a spawn point.
 */
package mivitec.firesupport.common.drone;

import mivitec.firesupport.common.beacon.BeaconEntity;
import mivitec.firesupport.common.beacon.BeaconProfile;
import mivitec.firesupport.common.strike.MissionChunks;
import mivitec.militaryarmscore.api.navigation.FlightAgent;
import mivitec.militaryarmscore.api.navigation.FlightCollision;
import mivitec.militaryarmscore.api.navigation.FlightNavigator;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DroneNavigation {
    /**
     * Holds search state between ticks, so it must serve only one drone at a time.
     */
    private final FlightNavigator engine = new FlightNavigator();
    private BeaconEntity bound;
    private FlightAgent agent;

    /**
     * Compared by reference; a different drone drops the old search state and gets a fresh agent
     * that captures it.
     */
    private FlightAgent agent(BeaconEntity drone) {
        if (bound != drone) {
            engine.reset();
            bound = drone;
            agent = new FlightAgent() {
                @Override public Entity entity() { return drone; }
                @Override public boolean moveTo(Vec3 next) { return drone.flyTo(next); }
                @Override public boolean additionalClearance(Vec3 from, Vec3 to, boolean aerial) {
                    // Non-aerial steps pass this extra check unconditionally; aerial ones must
                    // also clear neighbouring drones.
                    return !aerial || clearPeers(drone, from, to);
                }
                @Override public boolean prepareRoute(Vec3 from, List<Vec3> targets, int radiusChunks) {
                    // With no mission there is nothing to prepare. Otherwise each target is
                    // prepared from the same starting point, and the first failure stops the loop
                    // and returns false.
                    if (drone.mission == null) return true;
                    for (Vec3 target : targets) if (!MissionChunks.prepareSegment((ServerLevel) drone.m_9236_(), drone.mission, from, target, radiusChunks)) return false;
                    return true;
                }
                @Override public boolean prepareMove(Vec3 from, Vec3 to, double radius) {
                    return drone.mission == null || MissionChunks.prepareSegment((ServerLevel) drone.m_9236_(), drone.mission, from, to, radius);
                }
                @Override public boolean chunksReady() {
                    return drone.mission == null || MissionChunks.ready((ServerLevel) drone.m_9236_(), drone.mission);
                }
            };
        }
        return agent;
    }

    public boolean tick(BeaconEntity drone, List<Vec3> requestedDestinations, double speed) {
        // Passes an unlimited vertical step with false as the last argument.
        return engine.tick(agent(drone), requestedDestinations, speed, Double.POSITIVE_INFINITY, false);
    }

    public boolean tick(BeaconEntity drone, List<Vec3> requestedDestinations, double speed, double verticalLimit) {
        // Unlike the three-argument form, forwards the caller's vertical limit and passes true as
        // the last argument.
        return engine.tick(agent(drone), requestedDestinations, speed, verticalLimit, true);
    }

    public void reset() { engine.reset(); }
    public boolean unreachable() { return engine.unreachable(); }
    public void waitingForChunks(long now) { engine.waitingForChunks(now); }
    public Vec3 destination() { return engine.destination(); }
    public int searches() { return engine.searches(); }
    public int revisions() { return engine.revisions(); }
    public int expanded() { return engine.expanded(); }
    public boolean searching() { return engine.searching(); }
    /**
     * Static, so it acts on a budget kept by FlightNavigator itself and not on this instance.
     */
    public static void resetBudget() { FlightNavigator.resetBudget(); }

    public static boolean clear(BeaconEntity drone, Vec3 start, Vec3 end) {
        return FlightCollision.clear(drone, start, end, true);
    }

    /*
     * Rejects movement into a neighbouring drone, but lets a drone that already overlaps
     * a neighbour move away from it.
     */
    private static boolean clearPeers(BeaconEntity drone, Vec3 start, Vec3 end) {
        // The peer's box is inflated by half this drone's size plus 0.04, so testing this drone's
        // centre point against it stands for a box-to-box overlap.
        double horizontalRadius = drone.m_20205_() * 0.5D + 0.04D;
        double verticalRadius = drone.m_20206_() * 0.5D + 0.04D;
        // Start and end are taken at the drone's base; lifting them by half its height gives its
        // centre.
        Vec3 movingCenterStart = start.m_82520_(0.0D, drone.m_20206_() * 0.5D, 0.0D);
        Vec3 movingCenterEnd = end.m_82520_(0.0D, drone.m_20206_() * 0.5D, 0.0D);
        // The query box covers the whole sweep with 1.0 extra sideways and 0.4 extra vertically,
        // so peers near the path are also gathered.
        AABB movingBox = new AABB(movingCenterStart, movingCenterEnd).m_82377_(horizontalRadius + 1.0D, verticalRadius + 0.4D, horizontalRadius + 1.0D);
        // Only drone peers that are neither removed nor stowing can block.
        for (BeaconEntity peer : drone.m_9236_().m_6443_(BeaconEntity.class, movingBox, other -> other != drone && !other.m_213877_() && !other.stowing() && other.kind() == BeaconEntity.DRONE)) {
            AABB peerBox = peer.m_20191_().m_82377_(horizontalRadius, verticalRadius, horizontalRadius);
            // If the drone already overlaps this peer, the move is allowed only when the step does
            // not point toward the peer's centre and the end lies strictly farther from it, each
            // within a 1e-8 tolerance.
            if (peerBox.m_82390_(movingCenterStart)) {
                Vec3 separation = movingCenterStart.m_82546_(peerBox.m_82399_());
                Vec3 step = movingCenterEnd.m_82546_(movingCenterStart);
                boolean movingApart = separation.m_82526_(step) >= -1.0E-8D
                        && movingCenterEnd.m_82557_(peerBox.m_82399_()) > movingCenterStart.m_82557_(peerBox.m_82399_()) + 1.0E-8D;
                if (movingApart) continue;
                return false;
            }
            // Without a starting overlap, the move is blocked if the end lies inside the inflated
            // box or the segment crosses it.
            if (peerBox.m_82390_(movingCenterEnd) || peerBox.m_82371_(movingCenterStart, movingCenterEnd).isPresent()) {
                return false;
            }
        }
        return true;
    }

    /** Finds a slightly elevated, non-colliding position around the given point, or null. */
    public static Vec3 spawnPoint(ServerLevel level, Vec3 around, UUID controller, BeaconProfile profile) {
        // A drone-kind probe at the given point with zero motion gives the collision shape for the
        // tests below.
        BeaconEntity probe = BeaconEntity.create(level, BeaconEntity.DRONE, around, Vec3.f_82478_, controller, null, profile);
        // Tries 2, then 3, then 1 above the point, with eight positions each on a circle of radius
        // 2 in 45-degree steps, and returns the first clear one.
        double[] heights = {2.0D, 3.0D, 1.0D};
        for (double height : heights) {
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4.0D;
                Vec3 point = around.m_82520_(Math.cos(angle) * 2.0D, height, Math.sin(angle) * 2.0D);
                if (clear(probe, point, point)) return point;
            }
        }
        // Falls back to 2 directly above, and returns null if that is blocked too.
        Vec3 point = around.m_82520_(0.0D, 2.0D, 0.0D);
        return clear(probe, point, point) ? point : null;
    }
}
