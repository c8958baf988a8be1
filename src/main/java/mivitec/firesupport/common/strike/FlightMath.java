package mivitec.firesupport.common.strike;

import mivitec.militaryarmscore.common.projectile.BallisticMotion;

import net.minecraft.world.phys.Vec3;

/** Shared flight constants and ballistic helpers. */
public final class FlightMath {
    public static final int AIR_APPROACH = 360;
    public static final int AIR_DEPARTURE = 300;
    public static final double AIR_HEIGHT = 68.0D;
    public static final double PLANE_SPEED = 2.4D;
    public static final double BULLET_SPEED = 6.0D;
    public static final double DIVE_DEGREES = 55.0D;
    public static final double BOMB_INITIAL_Y = -0.5D;
    public static final double BOMB_GRAVITY = 0.06D;
    public static final double SHELL_GRAVITY = 0.065D;
    public static final double MISSILE_DISTANCE = 240.0D;
    public static final double MISSILE_HEIGHT = 120.0D;
    public static final double MISSILE_SPEED = 1.35D;
    public static final double SHELL_DISTANCE = 192.0D;
    public static final double SHELL_HORIZONTAL_SPEED = 2.4D;

    public static double dropTime(double vertical, double initialY, double gravity) {
        return BallisticMotion.dropTime(vertical, initialY, gravity);
    }

    /**
     * This is the horizontal distance covered in a 55 degree dive. The vertical drop is at least
     * 1, so 68 gives about 47.6.
     */
    public static double bulletLead(double vertical) {
        return Math.max(1.0D, vertical) / Math.tan(Math.toRadians(DIVE_DEGREES));
    }

    /** Velocity that covers {@code delta} in {@code ticks} ticks under {@code gravity}. */
    public static StrikeMath.V ballistic(StrikeMath.V delta, int ticks, double gravity) {
        Vec3 velocity = BallisticMotion.ballistic(new Vec3(delta.x(), delta.y(), delta.z()), ticks, gravity);
        return new StrikeMath.V(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
    }

    /** Ticks to cover the distance at the horizontal shell speed, at least 20. */
    public static int shellTicks(double distance) {
        // For example, 192 blocks gives 80 ticks; short distances still take 20.
        return Math.max(20, (int) Math.ceil(distance / SHELL_HORIZONTAL_SPEED));
    }

    /** Discrete vertical drop with zero initial velocity and constant acceleration. */
    public static double shellDrop(int ticks) {
        // This is the sum of gravity over ticks 1..n. For example, 10 ticks gives 0.065 * 55 =
        // 3.575.
        return SHELL_GRAVITY * ticks * (ticks + 1) / 2.0D;
    }

    /** Minimum safe airborne ticks for a one-based integer integration of constant gravity. */
    public static int shellAirTicks(double launchHeight, int leadTicks) {
        // Returns the smallest n whose drop reaches launchHeight. For example, height 100 gives
        // 55, since 0.065*55*56/2 = 100.1. A negative height counts as 0, and the result is never
        // below leadTicks.
        return Math.max(leadTicks, (int) Math.ceil(
                (Math.sqrt(1.0D + 8.0D * Math.max(0.0D, launchHeight) / SHELL_GRAVITY) - 1.0D) / 2.0D));
    }

    private FlightMath() {}
}
