/*
 * Plans one straight air-strike pass along a yaw axis, where "along" distance 0 is the clicked
 * centre and the pass runs from minus the approach distance to the departure distance. create
 * checks its input and fixes each shot's impact point: grid position, lane offset and optional
 * seeded scatter. It scans terrain heightmaps across the corridor for a cruise height, then builds
 * every shot's release point, velocity and flight ticks at that height. It rescans and retries up
 * to 12 times while the terrain top keeps rising. The private constructor derives the aircraft's
 * flight time and the first and last impact ticks from the shots. withWindow reuses the shots for
 * a sub-range of the pass only if that slice is loaded and needs no higher flight.
 */
package mivitec.firesupport.common.strike;

import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.targeting.SurfaceTargeting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * All positions, timings and yaw used for both gravity drop and continuous bullets.
 */
public final class AirStrikePlan {
    /**
     * index is the shot's position before sorting, releaseAlong is the along-axis distance where
     * it leaves the aircraft, and flightTicks counts the ticks from release to impact.
     */
    public record Shot(int index, Vec3 start, Vec3 velocity, Vec3 target, double releaseAlong, int flightTicks) {}

    public final Vec3 center;
    public final Vec3 planeCenter;
    public final float yaw;
    public final double height;
    public final double startAlong;
    public final double endAlong;
    public final double width;
    public final double length;
    public final double speed;
    public final double corridorWidth;
    public final int count;
    public final int firstArrival;
    public final int lastArrival;
    public final int aircraftTicks;
    /**
     * create fills this sorted by releaseAlong, then index; the constructor stores an unmodifiable
     * copy.
     */
    public final List<Shot> shots;

    private AirStrikePlan(Vec3 center, Vec3 planeCenter, float yaw, double height, double startAlong, double endAlong,
                          double width, double length, double speed, double corridorWidth, List<Shot> shots) {
        this.center = center;
        this.planeCenter = planeCenter;
        this.yaw = yaw;
        this.speed = speed;
        this.corridorWidth = corridorWidth;
        this.height = height;
        this.startAlong = startAlong;
        this.endAlong = endAlong;
        this.width = width;
        this.length = length;
        this.shots = List.copyOf(shots);
        this.count = shots.size();
        // Ticks for the aircraft to cover the whole pass plus one, e.g. startAlong -360, endAlong
        // 300, speed 2.4 gives ceil(275) + 1 = 276.
        this.aircraftTicks = (int) Math.ceil((endAlong - startAlong) / speed) + 1;
        int last = 0;
        int first = Integer.MAX_VALUE;
        for (Shot shot : shots) {
            // Release tick is the aircraft's travel time from startAlong to the release point;
            // e.g. releaseAlong -312 with startAlong -360 and speed 2.4 is tick 20, so flightTicks
            // 30 lands at tick 50. With no shots, first stays Integer.MAX_VALUE and last stays 0.
            int release = (int) Math.ceil((shot.releaseAlong - startAlong) / speed);
            first = Math.min(first, release + shot.flightTicks);
            last = Math.max(last, release + shot.flightTicks);
        }
        this.lastArrival = last;
        this.firstArrival = first;
    }

    public double windowHeight(Level level, double startAlong, double endAlong) {
        return windowHeight(level, startAlong, endAlong, null);
    }

    public double windowHeight(Level level, double startAlong, double endAlong, Set<Long> retainedChunks) {
        if (!SupportArea.rectangleLoaded(level, center, yaw, startAlong, endAlong, corridorWidth, retainedChunks))
            return Double.NaN;
        // NaN marks an unloaded slice; otherwise the cruise height the slice needs, which is the
        // terrain top seeded from the centre's vertical coordinate plus AIR_HEIGHT.
        return flightTop(level, center, planeCenter, yaw, startAlong, endAlong, corridorWidth, center.f_82480_) + FlightMath.AIR_HEIGHT;
    }

    /**
     * Returns a plan for the slice {@code startAlong}..{@code endAlong} at the same height, or null when the
     * slice is not loaded or would need a higher flight.
     */
    public AirStrikePlan withWindow(Level level, double startAlong, double endAlong) {
        return withWindow(level, startAlong, endAlong, null);
    }

    public AirStrikePlan withWindow(Level level, double startAlong, double endAlong, Set<Long> retainedChunks) {
        double requiredHeight = windowHeight(level, startAlong, endAlong, retainedChunks);
        // A NaN height or one more than 0.001 above this plan's height rejects the slice; e.g.
        // height 140 accepts a slice needing 140.0005 but not 140.01.
        if (!Double.isFinite(requiredHeight) || requiredHeight > height + 0.001D)
            return null;
        return new AirStrikePlan(center, planeCenter, yaw, height, startAlong, endAlong, width, length, speed, corridorWidth, shots);
    }

    private static double flightTop(Level level, Vec3 centerBottom, Vec3 centerTop, float yaw,
                                    double startAlong, double endAlong, double corridorWidth, double startingTop) {
        // The ground scan covers the strike centre at double the corridor width; the second scan
        // follows the aircraft's own path in a fixed 12-wide lane, seeded with the first result,
        // so the result is the highest of both scans and startingTop.
        double groundTop = top(level, centerBottom, yaw, startAlong, endAlong, corridorWidth * 2.0D, startingTop);
        return top(level, centerTop, yaw, startAlong, endAlong, 12.0D, groundTop);
    }

    public int leadTicks() {
        return firstArrival;
    }

    /** Aircraft start (height applied). */
    public Vec3 planeStart() {
        // Keeps the horizontal coordinates of the point and replaces its vertical one with the
        // plan's height.
        Vec3 point = planeCenter.m_82549_(offset(yaw, startAlong, 0.0));
        return new Vec3(point.f_82479_, height, point.f_82481_);
    }

    public Vec3 planeVelocity() {
        // Per-tick displacement of the aircraft along its yaw, with no vertical part.
        return offset(yaw, speed, 0.0);
    }

    private Vec3 position(double along, double across, double y) {
        Vec3 point = center.m_82549_(offset(yaw, along, across));
        return new Vec3(point.f_82479_, y, point.f_82481_);
    }

    public static Vec3 offset(float yaw, double forward, double lateral) {
        // Only the horizontal parts of the StrikeMath result are kept; the vertical component is
        // forced to zero.
        var value = StrikeMath.offset(yaw, forward, lateral);
        return new Vec3(value.x(), 0.0D, value.z());
    }

    public static Vec3 surface(Level level, Vec3 point) {
        // The 0.08 lift puts impacts just above the surface top that SurfaceTargeting reports.
        double impactY = SurfaceTargeting.top(level, point.f_82479_, point.f_82481_) + 0.08D;
        return new Vec3(point.f_82479_, impactY, point.f_82481_);
    }

    private static double top(Level level, Vec3 center, float yaw, double startAlong, double endAlong,
                              double corridorWidth, double startingTop) {
        double flightTop = startingTop;
        // Samples every 4 blocks along the axis at five lateral offsets (both edges, both thirds
        // and the centre line). endAlong itself is sampled only when the 4-block steps land on it;
        // e.g. -360..300 gives 166 rows and 830 heightmap reads.
        for (double along = startAlong; along <= endAlong; along += 4.0D) {
            for (double lateral : new double[] {-corridorWidth / 2.0D, -corridorWidth / 3.0D, 0.0D,
                    corridorWidth / 3.0D, corridorWidth / 2.0D}) {
                var position = center.m_82549_(offset(yaw, along, lateral));
                flightTop = Math.max(flightTop, level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                        BlockPos.m_274446_(position).m_123341_(),
                        BlockPos.m_274446_(position).m_123343_()) + 0.08D);
            }
        }
        return flightTop;
    }

    public static double impactAlong(SupportKind kind, int index, int count, double length, int bombColumns) {
        int laneCount = kind == SupportKind.BOMBING ? bombColumns : 1;
        // Rows is count divided by lanes, rounded up; bombing uses bombColumns lanes and every
        // other kind uses one.
        int rows = (count + laneCount - 1) / laneCount;
        // Places each row at the middle of an equal share of the length, with consecutive indices
        // filling a row; e.g. count 6, 2 columns, length 30 gives 3 rows, and index 4 (row 2)
        // lands at -15 + 30 * 2.5 / 3 = 10.
        return -length / 2.0D + length * (index / laneCount + 0.5D) / rows;
    }

    public static double impactAcross(SupportKind kind, int index, double width, int bombColumns) {
        // Even indices go to -width/4 and odd ones to +width/4 (width 12 gives ±3), except
        // single-column bombing, which stays on the centre line.
        return kind == SupportKind.BOMBING
                ? bombColumns == 2 ? ((index % 2 == 0 ? -1.0D : 1.0D) * width / 4.0D) : 0.0D
                : ((index % 2 == 0 ? -1.0D : 1.0D) * width / 4.0D);
    }

    public static AirStrikePlan create(Level level, Vec3 clickedCenter, float yaw, SupportKind kind) {
        return create(level, clickedCenter, yaw, kind, kind.areaWidth(), kind.areaLength(), kind.salvoCount());
    }

    public static AirStrikePlan create(Level level, Vec3 clickedCenter, float yaw, SupportKind kind,
                                       double areaWidth, double areaLength, int count) {
        // Aircraft path centred on the click, default speed and approach, and no minimum flight
        // height.
        return create(level, clickedCenter, clickedCenter, yaw, kind, areaWidth, areaLength, count, FlightMath.PLANE_SPEED, FlightMath.AIR_APPROACH, 0.0D);
    }

    public static AirStrikePlan create(Level level, Vec3 clickedCenter, Vec3 aircraftCenter, float yaw, SupportKind kind,
                                       double areaWidth, double areaLength, int count, double planeSpeed,
                                       int airApproach, double minimumFlightHeight) {
        return create(level, clickedCenter, aircraftCenter, yaw, kind, areaWidth, areaLength, count, planeSpeed,
                airApproach, minimumFlightHeight, null);
    }

    public static AirStrikePlan create(Level level, Vec3 clickedCenter, Vec3 aircraftCenter, float yaw, SupportKind kind,
                                       double areaWidth, double areaLength, int count, double planeSpeed,
                                       int airApproach, double minimumFlightHeight, Set<Long> retainedChunks) {
        return create(level, clickedCenter, aircraftCenter, yaw, kind, areaWidth, areaLength, count, planeSpeed,
                airApproach, minimumFlightHeight, 1, retainedChunks);
    }

    public static AirStrikePlan create(Level level, Vec3 clickedCenter, Vec3 aircraftCenter, float yaw, SupportKind kind,
                                       double areaWidth, double areaLength, int count, double planeSpeed,
                                       int airApproach, double minimumFlightHeight, int bombColumns,
                                       Set<Long> retainedChunks) {
        return create(level, clickedCenter, aircraftCenter, yaw, kind, areaWidth, areaLength, count, planeSpeed,
                airApproach, minimumFlightHeight, bombColumns, retainedChunks, 0L);
    }

    public static AirStrikePlan create(Level level, Vec3 clickedCenter, Vec3 aircraftCenter, float yaw, SupportKind kind,
                                       double areaWidth, double areaLength, int count, double planeSpeed,
                                       int airApproach, double minimumFlightHeight, int bombColumns,
                                       Set<Long> retainedChunks, long dispersionSeed) {
        // Rejects with null: counts outside 1..128, no level, a kind that is not an air strike,
        // columns outside 1..2, more columns than shots, multiple columns for a kind other than
        // bombing, and a non-finite centre or yaw.
        if (count < 1 || count > 128 || level == null || !kind.isAirStrike()
                || bombColumns < 1 || bombColumns > 2 || count < bombColumns
                || kind != SupportKind.BOMBING && bombColumns != 1
                || !StrikeMath.finite(clickedCenter.f_82479_, clickedCenter.f_82480_, clickedCenter.f_82481_, yaw)) {
            return null;
        }
        // Scatter is computed once per index before the retry loop, so every attempt aims at the
        // same points; kinds other than bombing get no scatter.
        List<Vec3> dispersion = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            StrikeMath.V value = kind == SupportKind.BOMBING
                    ? BombingDispersion.offset(dispersionSeed, index)
                    : new StrikeMath.V(0.0D, 0.0D, 0.0D);
            dispersion.add(new Vec3(value.x(), 0.0D, value.z()));
        }
        double startAlong = -airApproach;
        double endAlong = FlightMath.AIR_DEPARTURE;
        // Corridor covers the offset between the aircraft centre and the clicked centre, half the
        // target area, and a 6-block margin.
        double corridorWidth = aircraftCenter.m_82546_(clickedCenter).m_165924_() + areaWidth / 2.0 + 6.0;
        if (!SupportArea.rectangleLoaded(level, clickedCenter, yaw, startAlong, endAlong, corridorWidth, retainedChunks)) {
            return null;
        }
        // Seeding with minimumFlightHeight - AIR_HEIGHT makes the later aircraftY at least
        // minimumFlightHeight; e.g. a minimum of 150 seeds 82.
        double required = flightTop(level, clickedCenter, aircraftCenter, yaw, startAlong, endAlong,
                corridorWidth, Math.max(clickedCenter.f_82480_, minimumFlightHeight - FlightMath.AIR_HEIGHT));
        // Raises the base height to every scattered impact surface, so the aircraft flies
        // AIR_HEIGHT above the highest target as well as the corridor terrain.
        for (int index = 0; index < count; index++) {
            double along = impactAlong(kind, index, count, areaLength, bombColumns);
            double across = impactAcross(kind, index, areaWidth, bombColumns);
            required = Math.max(required, surface(level, clickedCenter.m_82549_(offset(yaw, along, across))
                    .m_82549_(dispersion.get(index))).f_82480_);
        }
        // Each attempt builds all shots at the current height and then rescans the corridor seeded
        // with that height. The plan is returned once the rescan rises no more than 0.001;
        // otherwise the rescan result becomes the new base height.
        for (int attempt = 0; attempt < 12; attempt++) {
            double aircraftY = required + FlightMath.AIR_HEIGHT;
            List<Shot> shots = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                double targetAlong = impactAlong(kind, index, count, areaLength, bombColumns);
                double targetAcross = impactAcross(kind, index, areaWidth, bombColumns);
                Vec3 target = surface(level, clickedCenter.m_82549_(offset(yaw, targetAlong, targetAcross))
                        .m_82549_(dispersion.get(index)));
                // Bomb targets drop the 0.08 that surface added, so bombs aim at the surface top
                // itself.
                if (kind == SupportKind.BOMBING) target = target.m_82520_(0.0D, -0.08D, 0.0D);
                // Shots leave 2 blocks below the aircraft, so the fall runs from that height to
                // the target.
                double drop = aircraftY - 2.0D - target.f_82480_;
                double bombTime = kind == SupportKind.BOMBING
                        ? FlightMath.dropTime(drop, FlightMath.BOMB_INITIAL_Y, FlightMath.BOMB_GRAVITY) : 0.0D;
                // A bomb's release lead is its fall time multiplied by the aircraft speed. A
                // bullet's lead comes from the 55-degree dive, e.g. a drop of 66 gives about 66 /
                // 1.43 ≈ 46 blocks before the target.
                double bombLead = kind == SupportKind.BOMBING ? bombTime * planeSpeed : FlightMath.bulletLead(drop);
                // Strafing guns fire from close to the aircraft's centre line; bombs release above their lateral impact.
                double muzzleAcross = kind == SupportKind.STRAFING ? Math.max(-4.0D, Math.min(4.0D, targetAcross)) : targetAcross;
                // Release is never sooner than 20 ticks of flight after the pass starts, e.g. -360
                // + 2.4 * 20 = -312, even if that leaves less lead than computed.
                double releaseAlong = Math.max(startAlong + planeSpeed * 20.0D, targetAlong - bombLead);
                Vec3 start = aircraftCenter.m_82549_(offset(yaw, releaseAlong, muzzleAcross));
                start = new Vec3(start.f_82479_, aircraftY - 2.0D, start.f_82481_);
                // A bomb's horizontal velocity covers the exact start-to-target offset in
                // bombTime, starting with vertical speed BOMB_INITIAL_Y; a bullet's velocity is
                // derived from the target relative to the start and BULLET_SPEED.
                Vec3 velocity = kind == SupportKind.BOMBING
                        ? new Vec3((target.f_82479_ - start.f_82479_) / bombTime, FlightMath.BOMB_INITIAL_Y,
                        (target.f_82481_ - start.f_82481_) / bombTime)
                        : target.m_82546_(start).m_82541_().m_82490_(FlightMath.BULLET_SPEED);
                // Bombs count their fall time rounded up; bullets count the start–target measure
                // divided by BULLET_SPEED, rounded up.
                int flightTicks = kind == SupportKind.BOMBING ? (int) Math.ceil(bombTime)
                        : (int) Math.ceil(start.m_82554_(target) / FlightMath.BULLET_SPEED);
                shots.add(new Shot(index, start, velocity, target, releaseAlong, flightTicks));
            }
            // Orders shots by release point and breaks ties with the original index, which the
            // constructor's arrival scan and later consumers see.
            shots.sort(Comparator.comparingDouble(Shot::releaseAlong).thenComparingInt(Shot::index));
            // The corridor is checked again on each attempt because each one reads heightmaps
            // again.
            if (!SupportArea.rectangleLoaded(level, clickedCenter, yaw, startAlong, endAlong, corridorWidth, retainedChunks)) {
                return null;
            }
            double updated = flightTop(level, clickedCenter, aircraftCenter, yaw, startAlong, endAlong,
                    corridorWidth, required);
            // The negated comparison also treats a NaN rescan as no rise and accepts the plan.
            if (!(updated > required + 0.001D)) {
                return new AirStrikePlan(clickedCenter, aircraftCenter, yaw, aircraftY, startAlong, endAlong,
                        areaWidth, areaLength, planeSpeed, corridorWidth, shots);
            }
            required = updated;
        }
        // After 12 attempts without the height settling, no plan is produced.
        return null;
    }

}
