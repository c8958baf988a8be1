/*
 * Builds one AirStrikePlan route per aircraft of an air-strike pattern, then wraps the routes with
 * formation delays and an overall arrival window. create lays out each aircraft's aiming point,
 * heading and, for radial patterns, a height layer. Radial patterns repeat the layout at a rising
 * shared minimum height until all routes fit one height and one shared along-route window;
 * non-radial patterns accept the first pass. The constructor passes the routes to
 * AirFormationTiming.schedule, ordered for cross patterns, and folds each route's arrival ticks
 * plus its delay into firstArrival and lastArrival.
 */
package mivitec.firesupport.common.strike;

import mivitec.firesupport.common.pattern.SupportPattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

// Plans every aircraft of an air pattern and schedules them as a formation
public final class AirPatternPlan
{
    public final List<AirStrikePlan> routes;
    /**
     * Parallel to routes: index i is the launch delay of route i.
     */
    public final List<Integer> delays;
    /**
     * Earliest and latest arrival over all routes, each being the route's own arrival shifted by
     * its delay.
     */
    public final int firstArrival;
    public final int lastArrival;

    private AirPatternPlan(List<AirStrikePlan> routes, boolean ordered, boolean matchedHeight)
    {
        this.routes = List.copyOf(routes);
        this.delays = AirFormationTiming.schedule(routes.stream().map(AirPatternPlan::flight).toList(), ordered);
        // With no routes, firstArrival stays Integer.MAX_VALUE and lastArrival stays 0.
        int firstTaskArrival = Integer.MAX_VALUE;
        int lastTaskArrival = 0;

        for (int index = 0; index < routes.size(); index++)
        {
            firstTaskArrival = Math.min(firstTaskArrival, delays.get(index) + routes.get(index).firstArrival);
            lastTaskArrival = Math.max(lastTaskArrival, delays.get(index) + routes.get(index).lastArrival);
        }

        this.firstArrival = firstTaskArrival;
        this.lastArrival = lastTaskArrival;
    }

    /**
     * Only x and z velocity go in, while the start keeps its height. centerTick is the negated
     * startAlong over speed: a startAlong of -120 at speed 2 gives 60 ticks.
     */
    public static AirFormationTiming.Flight flight(AirStrikePlan route)
    {
        Vec3 start = route.planeStart();
        Vec3 velocity = route.planeVelocity();
        return new AirFormationTiming.Flight(
            start.f_82479_, start.f_82480_, start.f_82481_,
            velocity.f_82479_, velocity.f_82481_,
            route.aircraftTicks,
            -route.startAlong / route.speed);
    }

    public static AirPatternPlan create(Level level, Vec3 center, float yaw, SupportPattern.Profile pattern)
    {
        // No chunk collection and scatter seed 0.
        return create(level, center, yaw, pattern, null);
    }

    public static AirPatternPlan create(Level level, Vec3 center, float yaw, SupportPattern.Profile pattern, Set<Long> areaChunks)
    {
        return create(level, center, yaw, pattern, areaChunks, 0);
    }

    public static AirPatternPlan create(Level level, Vec3 center, float yaw, SupportPattern.Profile pattern, Set<Long> areaChunks, long scatterSeed)
    {
        if (!pattern.kind().isAirStrike())
        {
            return null;
        }

        List<AirStrikePlan> valid = new ArrayList<>();
        double minimumHeight = 0.0;
        // Non-radial patterns count as aligned and leave after the first pass. Radial ones must
        // pass the height and window checks, and the result stays null if 32 passes never settle.
        boolean aligned = !pattern.radial();

        for (int pass = 0; pass < 32; pass++)
        {
            valid.clear();
            double passHeight = minimumHeight;
            boolean areaRequestRejected = false;

            for (int index = 0; index < pattern.planes(); index++)
            {
                // Spreads count evenly, with the earliest aircraft taking the remainder: 10 over 3
                // planes gives 4, 3, 3.
                int count = pattern.count() / pattern.planes() + (index < pattern.count() % pattern.planes() ? 1 : 0);
                // Parallel layouts get one lane per aircraft, centered on the target: 3 planes sit
                // at -1, 0 and +1 lane widths sideways.
                double width = pattern.layout() == SupportPattern.Layout.PARALLEL ? pattern.width() / pattern.planes() : pattern.width();
                Vec3 aimingPoint = pattern.layout() == SupportPattern.Layout.PARALLEL
                    ? center.m_82549_(AirStrikePlan.offset(yaw, 0, (index - (pattern.planes() - 1) / 2.0) * width))
                    : center;
                // Cross patterns turn each aircraft 90 degrees further than the one before; plain
                // layouts share the yaw.
                float facingYaw = pattern.radial() ? yaw + StrikeMath.radialAngle(index, pattern.planes())
                    : (pattern.cross() ? yaw + index * 90F : yaw);
                Vec3 apex = pattern.radial()
                    ? aimingPoint.m_82549_(AirStrikePlan.offset(facingYaw, 0, AirFormationTiming.RADIAL_OFFSET))
                    : aimingPoint;
                // Radial aircraft are stacked in height layers; other layouts share one height.
                double layerHeight = pattern.radial() ? AirFormationTiming.radialLayer(index) : 0;
                AirStrikePlan route = AirStrikePlan.create(
                    level, aimingPoint, apex, facingYaw, pattern.kind(), width, pattern.length(),
                    count, pattern.flightSpeed(), FlightMath.AIR_APPROACH, minimumHeight + layerHeight, pattern.bombColumns(),
                    areaChunks, scatterSeed + 0x9E3779B97F4A7C15L * index);

                if (route == null)
                {
                    // Without chunk collection, one failed route fails the whole plan at once.
                    if (areaChunks == null)
                    {
                        return null;
                    }

                    // With collection, the remaining aircraft are still planned before the pass
                    // returns null.
                    areaRequestRejected = true;
                    continue;
                }

                valid.add(route);
                // The layer offset belongs to this instance, so the shared height excludes it
                passHeight = Math.max(passHeight, route.height - layerHeight);
            }

            if (areaRequestRejected)
            {
                return null;
            }

            if (!pattern.radial())
            {
                aligned = true;
                break;
            }

            // A route that climbed above the shared minimum forces a replan of every aircraft at
            // that height rounded up: a route needing 71.3 raises the minimum to 72.
            if (passHeight > minimumHeight + 0.001)
            {
                minimumHeight = Math.ceil(passHeight);
                continue;
            }

            // The shared window spans the earliest start and the latest end along the route over
            // all aircraft, so every route is checked over the same stretch.
            double firstSharedX = valid.stream().mapToDouble(route -> route.startAlong).min().orElseThrow();
            double lastSharedX = valid.stream().mapToDouble(route -> route.endAlong).max().orElseThrow();
            double correctedHeight = minimumHeight;

            for (int index = 0; index < valid.size(); index++)
            {
                double blockHeight = valid.get(index).windowHeight(level, firstSharedX, lastSharedX, areaChunks);
                // A non-finite window height rejects the whole plan.
                if (!Double.isFinite(blockHeight))
                {
                    return null;
                }

                // Each route's own layer is removed, so the comparison is against the shared base
                // height.
                correctedHeight = Math.max(correctedHeight, blockHeight - AirFormationTiming.radialLayer(index));
            }

            if (correctedHeight > minimumHeight + 0.001)
            {
                minimumHeight = Math.ceil(correctedHeight);
                continue;
            }

            // Runs only once the height is stable: each route is rebuilt for the shared window,
            // and any null rejects the plan.
            for (int index = 0; index < valid.size(); index++)
            {
                AirStrikePlan clearedRoute = valid.get(index).withWindow(
                    level, firstSharedX, lastSharedX, areaChunks);

                if (clearedRoute == null)
                {
                    return null;
                }

                valid.set(index, clearedRoute);
            }

            aligned = true;
            break;
        }

        return aligned
            ? new AirPatternPlan(valid, pattern.cross(), pattern.radial())
            : null;
    }
}
