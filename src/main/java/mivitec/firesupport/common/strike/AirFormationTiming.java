/*
 * Computes a launch delay for each aircraft so that no two flights in a formation come closer than
 * MIN_CLEARANCE. schedule handles the flights in list order. Each delay starts at zero or, when
 * ordered, at a value that puts this flight's center tick CROSS_PASS_GAP ticks after the previous
 * one's. The delay then rises one tick at a time until closestDistance reports enough separation
 * from every earlier flight at that flight's fixed delay. Earlier delays are never revised, so the
 * result depends on list order.
 */
package mivitec.firesupport.common.strike;

import java.util.ArrayList;
import java.util.List;

// Schedules aircraft as a formation, keeping a minimum clearance between their flight paths
public final class AirFormationTiming
{
    /**
     * AirPatternPlan reads RADIAL_OFFSET, and radialLayer steps by RADIAL_LAYER_GAP; MIN_CLEARANCE
     * and CROSS_PASS_GAP are used by the scheduling in this class.
     */
    public static final double MIN_CLEARANCE = 14.0;
    public static final int CROSS_PASS_GAP = 40;
    public static final double RADIAL_OFFSET = 8.0;
    public static final double RADIAL_LAYER_GAP = 14.0;

    // Cycles through three height layers
    public static double radialLayer(int index)
    {
        // Indices 0, 1 and 2 give 0, 14 and 28, and index 3 wraps back to 0; a negative index
        // gives a zero or negative height because Java's remainder keeps the sign.
        return (index % 3) * RADIAL_LAYER_GAP;
    }

    /**
     * A straight path at a constant height y, moving vx and vz per tick for lifetime ticks from
     * its delay; centerTick is used only to space ordered flights.
     */
    public record Flight(double x, double y, double z, double vx, double vz, int lifetime, double centerTick)
    {
        public Flight(double x, double z, double vx, double vz, int lifetime, double centerTick)
        {
            // Flights built without a height sit at y = 0, so height adds nothing to their
            // separation.
            this(x, 0, z, vx, vz, lifetime, centerTick);
        }
    }

    public static List<Integer> schedule(List<Flight> flights, boolean ordered)
    {
        List<Integer> delays = new ArrayList<>();

        for (int index = 0; index < flights.size(); index++)
        {
            Flight flight = flights.get(index);
            int delay = 0;

            if (ordered && index > 0)
            {
                int previous = delays.get(index - 1);
                Flight previousFlight = flights.get(index - 1);
                // Example: previous delay 10 and previous centerTick 30, plus the 40-tick gap,
                // minus this centerTick of 25, gives ceil(55) = 55; a negative result is clamped
                // to 0.
                delay = Math.max(0, (int) Math.ceil(previous + previousFlight.centerTick() + CROSS_PASS_GAP - flight.centerTick()));
            }

            boolean clear = false;

            // Ends once the delay passes the end of every earlier flight's window, because
            // closestDistance then returns infinity.
            while (!clear)
            {
                clear = true;

                // Checks against earlier flights at their fixed delays; the first pair that is too
                // close stops the scan and costs one more tick.
                for (int previous = 0; previous < index; previous++)
                {
                    // Small tolerance so aircraft exactly MIN_CLEARANCE apart are accepted
                    if (closestDistance(flight, delay, flights.get(previous), delays.get(previous)) < MIN_CLEARANCE - 0.00000001)
                    {
                        clear = false;
                        break;
                    }
                }

                if (!clear)
                {
                    delay++;
                }
            }

            delays.add(delay);
        }

        // Returns one delay per input flight, in input order; an empty input gives an empty list.
        return List.copyOf(delays);
    }

    /**
     * Moves both flights to the start of their shared time window, then finds the least distance
     * of their relative motion within that window.
     */
    public static double closestDistance(Flight left, int leftDelay, Flight right, int rightDelay)
    {
        double leftStart = leftDelay;
        double rightStart = rightDelay;
        double overlapStart = Math.max(leftStart, rightStart);
        double overlapEnd = Math.min(leftStart + left.lifetime(), rightStart + right.lifetime());

        // Windows that touch at a single tick still count and are measured at that instant.
        if (overlapEnd < overlapStart)
        {
            return Double.POSITIVE_INFINITY;
        }

        double relativeX = left.x() + left.vx() * (overlapStart - leftStart)
            - right.x() - right.vx() * (overlapStart - rightStart);
        double relativeZ = left.z() + left.vz() * (overlapStart - leftStart)
            - right.z() - right.vz() * (overlapStart - rightStart);
        double relativeVx = left.vx() - right.vx();
        double relativeVz = left.vz() - right.vz();
        double relativeSpeedSquared = relativeVx * relativeVx + relativeVz * relativeVz;
        double time;

        // With near-equal velocities the gap never changes, so the starting gap is the answer and
        // no division by a near-zero speed happens.
        if (relativeSpeedSquared < 0.000000000001)
        {
            time = 0;
        }
        else
        {
            // This is the time of closest approach for unbounded motion, clamped into the overlap.
            // Example: relative position (10, 0) moving (-1, 0) gives time 10 and distance 0 if
            // the overlap lasts 10 ticks; otherwise the gap at the window's end is used.
            time = -(relativeX * relativeVx + relativeZ * relativeVz) / relativeSpeedSquared;
            time = Math.max(0, Math.min(overlapEnd - overlapStart, time));
        }

        // The height difference enters as a constant third axis because flights have no vertical
        // velocity.
        return Math.sqrt(Math.pow(relativeX + relativeVx * time, 2)
            + Math.pow(relativeZ + relativeVz * time, 2)
            + Math.pow(left.y() - right.y(), 2));
    }

    private AirFormationTiming()
    {
    }
}
