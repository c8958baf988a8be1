// Replacement for military-arms-core's BallisticMotion, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.common.projectile;

import net.minecraft.world.phys.Vec3;

// Integrator: velocity is updated first, then position += velocity.
public class BallisticMotion {
    public static Vec3 advanceVelocity(Vec3 v, double gravity, double drag) {
        return new Vec3(v.f_82479_ * drag, v.f_82480_ * drag - gravity, v.f_82481_ * drag);
    }

    // Ticks n with drop = -initialY*n + g*n(n+1)/2 (positive vertical = downwards); at least 1.
    public static double dropTime(double vertical, double initialY, double gravity) {
        double b = gravity / 2 - initialY;
        double n;
        if (gravity <= 0) n = b > 0 ? vertical / b : 1;
        else n = (-b + Math.sqrt(Math.max(0, b * b + 2 * gravity * vertical))) / gravity;
        return Double.isFinite(n) ? Math.max(1.0, n) : 1.0;
    }

    // Start velocity that covers delta after exactly ticks steps under gravity.
    public static Vec3 ballistic(Vec3 delta, int ticks, double gravity) {
        int n = Math.max(1, ticks);
        return new Vec3(delta.f_82479_ / n, delta.f_82480_ / n + gravity * (n + 1) / 2.0, delta.f_82481_ / n);
    }

    // Unit direction turned from current toward desired by at most maxAngle radians.
    public static Vec3 turnTowards(Vec3 current, Vec3 desired, double maxAngle) {
        double cl = len(current), dl = len(desired);
        if (dl < 1e-12) return cl < 1e-12 ? new Vec3(0, 0, 1) : unit(current, cl);
        Vec3 b = unit(desired, dl);
        if (cl < 1e-12) return b;
        Vec3 a = unit(current, cl);
        double dot = Math.max(-1, Math.min(1, a.f_82479_ * b.f_82479_ + a.f_82480_ * b.f_82480_ + a.f_82481_ * b.f_82481_));
        double angle = Math.acos(dot);
        if (angle <= maxAngle) return b;
        double px = b.f_82479_ - a.f_82479_ * dot, py = b.f_82480_ - a.f_82480_ * dot, pz = b.f_82481_ - a.f_82481_ * dot;
        double pl = Math.sqrt(px * px + py * py + pz * pz);
        if (pl < 1e-9) { // opposite: any perpendicular axis
            if (Math.abs(a.f_82480_) < 0.9) { px = a.f_82481_; py = 0; pz = -a.f_82479_; } else { px = 1; py = 0; pz = 0; }
            pl = Math.sqrt(px * px + py * py + pz * pz);
        }
        double c = Math.cos(maxAngle), s = Math.sin(maxAngle);
        return new Vec3(a.f_82479_ * c + px / pl * s, a.f_82480_ * c + py / pl * s, a.f_82481_ * c + pz / pl * s);
    }

    private static double len(Vec3 v) { return Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82480_ * v.f_82480_ + v.f_82481_ * v.f_82481_); }
    private static Vec3 unit(Vec3 v, double l) { return new Vec3(v.f_82479_ / l, v.f_82480_ / l, v.f_82481_ / l); }
}
