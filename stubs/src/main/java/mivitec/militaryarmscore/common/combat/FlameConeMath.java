// Replacement for military-arms-core's FlameConeMath, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.common.combat;

// Truncated cone from the muzzle: radius near at the muzzle growing to width at length.
public final class FlameConeMath {
    public static boolean contains(double vx, double vy, double vz, double dirX, double dirY, double dirZ,
                                   double length, double near, double width, double pad) {
        double dl = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        if (!(dl > 1e-9) || !(length > 0)) return false;
        double dx = dirX / dl, dy = dirY / dl, dz = dirZ / dl;
        double along = vx * dx + vy * dy + vz * dz;
        if (along < -pad || along > length + pad) return false;
        double t = Math.max(0, Math.min(1, along / length));
        double radius = near + (width - near) * t;
        double px = vx - dx * along, py = vy - dy * along, pz = vz - dz * along;
        double r = radius + pad;
        return px * px + py * py + pz * pz <= r * r;
    }

    private FlameConeMath() {}
}
