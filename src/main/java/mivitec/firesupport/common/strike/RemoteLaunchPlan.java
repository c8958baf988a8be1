/*
 * Plans where remote missiles and artillery shells start and how they fly. Both planners put the
 * launch point behind an Origin along its yaw and require a loaded corridor from there to the
 * target. The missile planner lifts its start above the highest terrain on the approach, while the
 * artillery planner tries ranges from longest to shortest and raises the shell arc until it clears
 * the terrain. The Artillery record then supplies the shot start and the launch velocity for each
 * impact point.
 */
package mivitec.firesupport.common.strike;

import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Launch solutions for remote missiles and artillery. */
public final class RemoteLaunchPlan {
    /** Position and facing a launch is planned from. */
    public record Origin(Vec3 position, float yaw) {
        /**
         * Rejects a null position and any non-finite coordinate or yaw before anything is derived
         * from them.
         */
        public boolean valid() {
            return position != null
                    && StrikeMath.finite(position.f_82479_, position.f_82480_,
                            position.f_82481_, yaw);
        }

        /** Point the given distance behind the origin along its yaw. */
        public Vec3 behind(double distance) {
            return position.m_82549_(AirStrikePlan.offset(yaw, -distance, 0.0));
        }
    }

    public record Missile(Vec3 start, double distance) {}
    /** Reverse-ballistic launch solution. */
    public record Artillery(Vec3 start, double distance, int flightTicks) {
        /** Launch point raised high enough for the shell's drop to the target. */
        public Vec3 shotStart(Vec3 target) {
            // Keeps the planned height unless the target is so high that the start would be less
            // than one drop above it. For example, start y 150, target y 80 and a drop of 100 give
            // y 180.
            return new Vec3(start.f_82479_,
                    Math.max(start.f_82480_, target.f_82480_ + FlightMath.shellDrop(flightTicks)),
                    start.f_82481_);
        }

        public Vec3 velocity(Vec3 target) { return shellVelocity(shotStart(target), target, flightTicks); }
    }

    /**
     * Yaw in degrees from atan2(-dx, dz): a target straight along +z gives 0, and one straight
     * along -x gives 90.
     */
    private static float bearing(Vec3 from, Vec3 to) {
        Vec3 delta = to.m_82546_(from);
        return (float)Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
    }

    /**
     * Checks a rectangle from start toward target that extends half past each end and half to each
     * side.
     */
    private static boolean corridor(Level level, Vec3 start, Vec3 target, double half) {
        return SupportArea.rectangleLoaded(level, start, bearing(start, target),
                -half, start.m_82546_(target).m_165924_() + half, half);
    }

    /** Plans from the target itself, facing the given yaw. */
    public static Missile missile(Level level, Vec3 target, float yaw) {
        return missile(level, target, new Origin(target, yaw));
    }

    public static Missile missile(Level level, Vec3 target, Origin origin) {
        return missile(level, target, origin, 4.0);
    }

    public static Missile missile(Level level, Vec3 target, Origin origin, double width) {
        return missile(level, target, origin, width, null);
    }

    /**
     * Returns null for invalid input or an unloaded approach corridor; a non-null footprint is
     * handed to the same SupportArea check.
     */
    public static Missile missile(Level level, Vec3 target, Origin origin, double width, Set<Long> footprint) {
        if (level == null || origin == null || !origin.valid()
                || target == null || !StrikeMath.finite(target.f_82479_, target.f_82480_,
                target.f_82481_, 0.0)) return null;
        double distance = FlightMath.MISSILE_DISTANCE;
        Vec3 start = origin.behind(distance);
        if (!SupportArea.rectangleLoaded(level, start, bearing(start, target),
                -width, start.m_82546_(target).m_165924_() + width, width, footprint)) return null;
        double length = start.m_82546_(target).m_165924_();
        double peak = Math.max(target.f_82480_, origin.position.f_82480_);
        float yaw = bearing(start, target);
        // Samples every half block and clamps the last sample to the target itself.
        for (double d=0; d<=length+0.5; d+=0.5) {
            Vec3 p = start.m_82549_(AirStrikePlan.offset(yaw, Math.min(d, length), 0.0));
            // Highest terrain along the whole approach line.
            int x=Mth.m_14107_(p.f_82479_), z=Mth.m_14107_(p.f_82481_);
            peak = Math.max(peak, level.m_6924_(
                    Heightmap.Types.MOTION_BLOCKING, x, z));
        }
        // The start stays at the horizontal launch point, MISSILE_HEIGHT above the highest of the
        // target, the origin and the sampled terrain.
        return new Missile(new Vec3(start.f_82479_,
                peak + FlightMath.MISSILE_HEIGHT, start.f_82481_), distance);
    }

    /** Planned shell range, or -1 when no range works. */
    public static double artilleryDistance(Level level, Vec3 target, float yaw, double impactDiameter) {
        Artillery plan = artillery(level, target, new Origin(target, yaw), impactDiameter);
        return plan == null ? -1.0 : plan.distance;
    }

    /** Longest loaded range whose shell arc clears the terrain, or null. */
    public static Artillery artillery(Level level, Vec3 target, Origin origin, double impactDiameter) {
        if (level == null || origin == null || !origin.valid()) return null;
        double radius = impactDiameter / 2.0;
        // Try the longest range first, stepping closer while the corridor is not loaded.
        for (double distance=FlightMath.SHELL_DISTANCE; distance>=48.0; distance-=16.0) {
            Vec3 start = origin.behind(distance);
            // An unloaded corridor moves on to the next shorter range; if none is loaded down to
            // 48, the method returns null.
            if (!corridor(level, start, target, radius + 5.0)) continue;
            double impactTerrain = target.f_82480_;
            // Highest surface under the whole impact disk, not just the center.
            for (int x=Mth.m_14107_(target.f_82479_-radius);
                    x<=Mth.m_14107_(target.f_82479_+radius); x++) {
                for (int z=Mth.m_14107_(target.f_82481_-radius);
                        z<=Mth.m_14107_(target.f_82481_+radius); z++) {
                    // Counts the columns within radius + 1.5 of the center, so a 10-block diameter
                    // samples out to 6.5 blocks.
                    if (Math.hypot(x+0.5-target.f_82479_, z+0.5-target.f_82481_) <= radius+1.5)
                        impactTerrain = Math.max(impactTerrain, AirStrikePlan.surface(level,
                                new Vec3(x+0.5, target.f_82480_, z+0.5)).f_82480_);
                }
            }
            int minimumFlight = FlightMath.shellTicks(distance);
            double lowestSafePeak = Math.max(96.0, FlightMath.shellDrop(minimumFlight));
            double direct = start.m_82546_(target).m_165924_();
            float heading = bearing(start, target);
            // Raise the arc until it clears the terrain along the approach.
            for (double d=0; d<=direct-24.0; d+=4.0) {
                // The arc height above impact is peak times (1 - (d/direct)^2), so each column
                // needs peak ≥ (terrain + 16 - impactTerrain) / arch. At the midpoint arch is
                // 0.75, and terrain 40 above impact needs a peak of 74.7. The loop stops 24 blocks
                // short of impact, so arch stays above zero.
                double arch = 1.0 - Math.pow(d / direct, 2.0);
                for (double side : new double[]{-radius, 0.0, radius}) {
                    Vec3 column = start.m_82549_(AirStrikePlan.offset(heading, d, side));
                    Vec3 surface = AirStrikePlan.surface(level, column);
                    double terrain = surface.f_82480_;
                    lowestSafePeak = Math.max(lowestSafePeak, (terrain + 16.0 - impactTerrain) / arch);
                }
            }
            int airTicks = FlightMath.shellAirTicks(lowestSafePeak, minimumFlight);
            // An arc needing more than 550 air ticks rejects the plan outright instead of trying a
            // shorter range.
            if (airTicks > 550) return null;
            // The start sits one flight's drop above the impact terrain, so shotStart raises it
            // only for impact points above that terrain.
            return new Artillery(new Vec3(start.f_82479_,
                    impactTerrain + FlightMath.shellDrop(airTicks), start.f_82481_),
                    distance, airTicks);
        }
        return null;
    }

    public static Vec3 shellVelocity(Vec3 start, Vec3 target, int flight) {
        StrikeMath.V v = FlightMath.ballistic(new StrikeMath.V(target.f_82479_-start.f_82479_,
                target.f_82480_-start.f_82480_, target.f_82481_-start.f_82481_), flight, FlightMath.SHELL_GRAVITY);
        return new Vec3(v.x(), v.y(), v.z());
    }

    private RemoteLaunchPlan() {}
}
