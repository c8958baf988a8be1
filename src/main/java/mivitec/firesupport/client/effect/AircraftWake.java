/*
 * Draws wing wake trails for aircraft projectiles through the shared trail system on a channel of
 * its own, and passes reset, segment count and diagnostics calls for that channel through to it.
 */
package mivitec.firesupport.client.effect;

import mivitec.firesupport.common.config.ClientPreferences;
import mivitec.firesupport.common.strike.SupportProjectile;
import mivitec.militaryarmscore.api.effect.WakeStyle;
import mivitec.militaryarmscore.client.effect.ClientWakeTrails;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class AircraftWake {
    private static final ResourceLocation CHANNEL = new ResourceLocation("firesupport", "aircraft");
    public static final int LIFETIME = WakeStyle.AIRCRAFT.lifetime();
    public static final int MAX_SEGMENTS = 2048;

    public static void reset() { ClientWakeTrails.reset(CHANNEL); }
    public static int segments() { return ClientWakeTrails.segments(CHANNEL); }
    public static String diagnostics() { return ClientWakeTrails.diagnostics(CHANNEL); }

    public static void trail(SupportProjectile plane, Vec3 previous, Vec3 now) {
        Minecraft mc = Minecraft.m_91087_();
        // Only AIRCRAFT projectiles leave a wing wake.
        if (mc.f_91074_ == null || plane.kind() != SupportProjectile.AIRCRAFT) return;
        // Wakes stop at the player's effect distance plus 128 blocks, capped at 512: a setting of
        // 256 gives 384, and 400 or more gives 512.
        double limit = Math.min(512, ClientPreferences.EFFECT_DISTANCE.get() + 128);
        if (mc.f_91074_.m_20182_().m_82554_(now) > limit) return;
        ClientWakeTrails.wings(CHANNEL, previous, now, plane.m_20184_(), 4.2, 1.5, -0.2, WakeStyle.AIRCRAFT);
    }
    private AircraftWake() {}
}
