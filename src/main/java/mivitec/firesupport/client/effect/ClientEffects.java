package mivitec.firesupport.client.effect;

import mivitec.firesupport.common.strike.SupportProjectile;

import net.minecraft.world.phys.Vec3;

public final class ClientEffects extends mivitec.militaryarmscore.client.effect.ClientEffects {
    /**
     * AIRCRAFT goes to the aircraft wake, a MARKER gets no trail, and every other kind uses the shared
     * trail.
     */
    public static void trail(SupportProjectile projectile, Vec3 previous, Vec3 current) {
        if (projectile.kind() == SupportProjectile.AIRCRAFT) { AircraftWake.trail(projectile, previous, current); return; }
        if (projectile.kind() == SupportProjectile.MARKER) return;
        mivitec.militaryarmscore.client.effect.ClientEffects.trail(
                projectile.kind(), projectile.m_20184_(), projectile.visualScale(),
                previous, current);
    }
    /**
     * Both the shared effects and the separate aircraft channel must be reset.
     */
    public static void reset() {
        mivitec.militaryarmscore.client.effect.ClientEffects.reset();
        AircraftWake.reset();
    }
    private ClientEffects() {}
}
