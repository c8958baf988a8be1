package mivitec.firesupport.common.strike;

import java.util.function.DoubleBinaryOperator;

/** Pure helpers for placing an overhead camera above terrain. */
public final class TacticalMath {
    public record Placement(double height, double backScale) {}

    /**
     * Camera height that keeps a surface of the given size in view at the given pitch,
     * with a 25% margin, clamped to 24..112.
     */
    public static double fitHeight(double surfaceWidth, double surfaceHeight,
                                   double fieldOfView, double aspect, double pitchDegrees) {
        double pitch = Math.toRadians(pitchDegrees);
        // Tangent of half the field of view. Aspect is floored at 0.2 so narrow views do not push
        // the height toward infinity.
        double v = Math.tan(Math.toRadians(fieldOfView / 2.0));
        double sin = Math.sin(pitch);
        double cos = Math.cos(pitch);
        double verticalLimit = (surfaceHeight / 2.0) * sin * (sin / v + cos);
        double horizontalLimit = sin * ((surfaceWidth / 2.0) / (v * Math.max(0.2, aspect))
                + (surfaceHeight / 2.0) * cos);
        double limit = Math.max(verticalLimit, horizontalLimit);
        // With a field of view of 90, pitch 90, aspect 1 and an 80x80 surface, the limit is 40 and
        // this returns 50.
        return Math.max(24.0, Math.min(112.0, limit * 1.25));
    }

    /** Returns the camera height relative to the anchor, halving the retreat until it fits. */
    public static Placement safePlacement(double anchorY, double baseCamera,
                                          double backX, double backZ,
                                          DoubleBinaryOperator terrainY) {
        // Stationary height is the fallback. A retreat is accepted only while its height stays
        // within twice the base or the stationary height.
        double stationary = requiredHeight(anchorY, baseCamera, 0.0, 0.0, terrainY);
        double ceiling = Math.max(baseCamera * 2.0, stationary);
        double retreat = 1.0;
        // Tries retreat scales 1, 1/2, ..., 1/32, then gives up and uses no retreat.
        for (int step = 0; step < 6; step++) {
            double camera = requiredHeight(anchorY, baseCamera, backX * retreat,
                    backZ * retreat, terrainY);
            if (camera <= ceiling) return new Placement(camera, retreat);
            retreat *= 0.5;
        }
        return new Placement(stationary, 0.0);
    }

    /** Lifts a viewpoint until samples along its line of sight clear the terrain. */
    public static double requiredHeight(double anchorY, double baseCamera,
                                        double backX, double backZ,
                                        DoubleBinaryOperator terrainY) {
        double required = baseCamera;
        double horizontal = Math.hypot(backX, backZ);
        // A zero offset skips the loop, avoiding division by zero.
        for (double distance = 0.5; distance < horizontal; distance += 0.5) {
            double progress = distance / horizontal;
            double sampleX = backX / horizontal * distance;
            double sampleZ = backZ / horizontal * distance;
            double surface = terrainY.applyAsDouble(sampleX, sampleZ);
            if (Double.isFinite(surface)) {
                // Twelve blocks of clearance above the terrain sample.
                required = Math.max(required, (surface - anchorY) / progress + 12.0);
            }
        }
        // The destination column itself needs twelve blocks of clearance.
        double destination = terrainY.applyAsDouble(backX, backZ);
        if (Double.isFinite(destination)) {
            required = Math.max(required, destination + 12.0 - anchorY);
        }
        // The terrain around the endpoint also needs clearance.
        double endpointFloor = cameraFloor(backX, backZ, terrainY);
        // The floor already includes its twelve blocks.
        if (Double.isFinite(endpointFloor)) required = Math.max(required, endpointFloor - anchorY);
        return required;
    }

    /** Highest terrain in a 3x3 sample (2-block spacing) around the point plus twelve blocks; NaN if none is known. */
    public static double cameraFloor(double x, double z, DoubleBinaryOperator terrainY) {
        double restriction = Double.NEGATIVE_INFINITY;
        for (double offsetX : new double[] {-2.0, 0.0, 2.0}) {
            for (double offsetZ : new double[] {-2.0, 0.0, 2.0}) {
                double surface = terrainY.applyAsDouble(x + offsetX, z + offsetZ);
                if (Double.isFinite(surface)) {
                    restriction = Math.max(restriction, surface + 12.0);
                }
            }
        }
        // Non-finite samples are unknown terrain. NaN tells callers to skip this constraint.
        return Double.isFinite(restriction) ? restriction : Double.NaN;
    }

    private TacticalMath() { }
}
