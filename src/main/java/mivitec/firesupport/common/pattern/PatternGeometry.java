package mivitec.firesupport.common.pattern;

import mivitec.firesupport.common.strike.AirStrikePlan;
import mivitec.firesupport.common.strike.StrikeMath;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

import net.minecraft.world.phys.Vec3;

/**
 * Impact bands of air patterns and impact points of artillery, in the pattern frame: along points
 * forward on the pattern yaw and across to its right, as in StrikeMath.offset.
 */
public final class PatternGeometry {
    /** A capsule width × length centred at along/across of a frame turned by yaw degrees. */
    public record Band(double along, double across, float yaw, double width, double length) {}

    public record Bounds(double minAlong, double maxAlong, double minAcross, double maxAcross) {
        public double width() { return maxAcross - minAcross; }
        public double length() { return maxAlong - minAlong; }
    }

    /**
     * One band per bomb column of each plane, as AirPatternPlan aims them: PARALLEL planes share
     * the width, CROSS planes turn by 90 degrees and DOUBLE_LINE drops at ±width/4.
     */
    public static List<Band> bombingBands(SupportPattern.Layout layout, int planes, double width, double length, double band) {
        List<Band> bands = new ArrayList<>();
        int columns = layout == SupportPattern.Layout.DOUBLE_LINE ? 2 : 1;
        for (int index = 0; index < planes; index++) {
            double planeWidth = planeWidth(layout, planes, width);
            for (int column = 0; column < columns; column++)
                bands.add(new Band(0D, planeAcross(layout, planes, index, planeWidth)
                        + AirStrikePlan.impactAcross(SupportKind.BOMBING, column, planeWidth, columns),
                        planeYaw(layout, planes, index), band, length));
        }
        return bands;
    }

    /**
     * Strafing rounds alternate at ±width/4 of each plane, and the rounds are split over the
     * planes with the remainder on the lowest indices; a plane with one round fires one lane.
     */
    public static List<Band> strafingBands(SupportPattern.Layout layout, int planes, double width, double length, int rounds, double radius) {
        List<Band> bands = new ArrayList<>();
        for (int index = 0; index < planes; index++) {
            int count = rounds / planes + (index < rounds % planes ? 1 : 0);
            double planeWidth = planeWidth(layout, planes, width);
            for (int lane = 0; lane < Math.min(2, count); lane++)
                bands.add(new Band(0D, planeAcross(layout, planes, index, planeWidth)
                        + AirStrikePlan.impactAcross(SupportKind.STRAFING, lane, planeWidth, 1),
                        planeYaw(layout, planes, index), radius * 2D, length));
        }
        return bands;
    }

    public static List<Band> airBands(SupportPattern.Profile p) {
        return p.kind() == SupportKind.BOMBING
                ? bombingBands(p.layout(), p.planes(), p.width(), p.length(), p.previewBandWidth())
                : strafingBands(p.layout(), p.planes(), p.width(), p.length(), p.count(), p.previewBandWidth() / 2D);
    }

    /** The envelope of every band's turned rectangle. */
    public static Bounds airBounds(SupportPattern.Profile p) {
        double minAlong = 0D, maxAlong = 0D, minAcross = 0D, maxAcross = 0D;
        boolean first = true;
        for (Band band : airBands(p))
            for (int corner = 0; corner < 4; corner++) {
                StrikeMath.V point = StrikeMath.offset(band.yaw(), band.along() + (corner < 2 ? -0.5D : 0.5D) * band.length(),
                        band.across() + (corner % 2 == 0 ? -0.5D : 0.5D) * band.width());
                // At yaw 0 along is +z and across is +x.
                minAlong = first ? point.z() : Math.min(minAlong, point.z());
                maxAlong = first ? point.z() : Math.max(maxAlong, point.z());
                minAcross = first ? point.x() : Math.min(minAcross, point.x());
                maxAcross = first ? point.x() : Math.max(maxAcross, point.x());
                first = false;
            }
        return new Bounds(minAlong, maxAlong, minAcross, maxAcross);
    }

    /** Circular artillery is a disk of diameter width (a RING leaves out 0.32 × width); CREEPING and GRID are rectangles. */
    public static boolean contains(SupportPattern.Profile p, double along, double across) {
        if (!p.circle()) return Math.abs(along) <= p.length() / 2D && Math.abs(across) <= p.width() / 2D;
        double distance = Math.hypot(along, across);
        return distance <= p.width() / 2D && (p.layout() != SupportPattern.Layout.RING || distance >= p.width() * 0.32D);
    }

    /**
     * Exactly count impact points in firing order, the same for the same seed. y stays at the
     * centre's y; the points turn with yaw.
     */
    public static List<Vec3> artillery(SupportPattern.Profile p, Vec3 center, float yaw, long seed) {
        SplittableRandom random = new SplittableRandom(seed);
        int count = p.count();
        double radius = p.width() / 2D;
        // CREEPING and GRID fill rows across the width, walking from -length/2 to +length/2.
        int rows = Math.max(1, Math.min(count, (int) Math.round(Math.sqrt(count * p.length() / p.width()))));
        int columns = (count + rows - 1) / rows;
        double start = random.nextDouble() * Math.PI * 2D;
        List<Vec3> points = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            double along, across, angle, distance;
            switch (p.layout()) {
                case CREEPING, GRID -> {
                    // Creeping rounds fall anywhere in their cell; grid rounds hit the cell centres.
                    double jitterAlong = p.layout() == SupportPattern.Layout.CREEPING ? random.nextDouble() : 0.5D;
                    double jitterAcross = p.layout() == SupportPattern.Layout.CREEPING ? random.nextDouble() : 0.5D;
                    along = -p.length() / 2D + p.length() * (index / columns + jitterAlong) / rows;
                    across = -p.width() / 2D + p.width() * (index % columns + jitterAcross) / columns;
                    points.add(point(center, yaw, along, across));
                    continue;
                }
                // Evenly spread on a sunflower spiral.
                case DISK -> { angle = start + index * Math.PI * (3D - Math.sqrt(5D)); distance = radius * Math.sqrt((index + 0.5D) / count); }
                // Evenly around the ring, at a random depth of the annulus.
                case RING -> { double inner = p.width() * 0.32D; angle = start + Math.PI * 2D * index / count;
                    distance = Math.sqrt(inner * inner + random.nextDouble() * (radius * radius - inner * inner)); }
                // Distance grows linearly with the random draw, so rounds gather toward the centre.
                case FOCUS -> { angle = random.nextDouble() * Math.PI * 2D; distance = radius * random.nextDouble(); }
                // SCATTER: uniform over the disk.
                default -> { angle = random.nextDouble() * Math.PI * 2D; distance = radius * Math.sqrt(random.nextDouble()); }
            }
            points.add(point(center, yaw, Math.cos(angle) * distance, Math.sin(angle) * distance));
        }
        return points;
    }

    private static Vec3 point(Vec3 center, float yaw, double along, double across) {
        StrikeMath.V offset = StrikeMath.offset(yaw, along, across);
        return center.m_82520_(offset.x(), 0D, offset.z());
    }

    private static double planeWidth(SupportPattern.Layout layout, int planes, double width) {
        return layout == SupportPattern.Layout.PARALLEL ? width / planes : width;
    }

    private static double planeAcross(SupportPattern.Layout layout, int planes, int index, double planeWidth) {
        return layout == SupportPattern.Layout.PARALLEL ? (index - (planes - 1) / 2D) * planeWidth : 0D;
    }

    private static float planeYaw(SupportPattern.Layout layout, int planes, int index) {
        return layout == SupportPattern.Layout.RADIAL ? StrikeMath.radialAngle(index, planes)
                : layout == SupportPattern.Layout.CROSS ? index * 90F : 0F;
    }

    private PatternGeometry() {}
}
