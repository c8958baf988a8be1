// Replacement for military-arms-core's CapsuleGeometry, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.common.effect;

import java.util.ArrayList;
import java.util.List;

// A stadium centred on the origin: along runs -length/2..length/2, round ends of radius min(width, length)/2.
public final class CapsuleGeometry {
    public static List<Double> slices(double width, double length, int detail) {
        double half = Math.max(0, length) / 2, r = radius(width, length);
        List<Double> out = new ArrayList<>();
        int steps = Math.max(2, 8 >> Math.max(0, Math.min(2, detail)));
        if (r <= 1e-9) { out.add(-half); out.add(half); return out; }
        for (int i = 0; i <= steps; i++) add(out, -half + r * (1 - Math.cos(Math.PI / 2 * i / steps)));
        for (int i = steps; i >= 0; i--) add(out, half - r * (1 - Math.cos(Math.PI / 2 * i / steps)));
        return out;
    }

    public static double halfWidth(double along, double width, double length) {
        double half = Math.max(0, length) / 2, r = radius(width, length), w = Math.max(0, width) / 2;
        double a = Math.abs(along), straight = half - r;
        if (a > half) return 0;
        if (a <= straight || r <= 1e-9) return w;
        double d = a - straight;
        return Math.sqrt(Math.max(0, r * r - d * d)) * (w / r);
    }

    private static double radius(double width, double length) { return Math.max(0, Math.min(width, length)) / 2; }

    private static void add(List<Double> out, double v) {
        if (out.isEmpty() || v - out.get(out.size() - 1) > 1e-6) out.add(v);
    }

    private CapsuleGeometry() {}
}
