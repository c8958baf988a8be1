/*
 * Filters support projectiles before they reach the shared tracer effects, which do the spawning.
 */
package mivitec.firesupport.client.effect;

import mivitec.firesupport.common.strike.SupportProjectile;

public final class ClientTracers extends mivitec.militaryarmscore.client.effect.ClientTracers {
    /**
     * Only BULLET projectiles spawn tracers; every other kind is ignored.
     */
    public static void spawn(SupportProjectile projectile, int lead) {
        if (projectile.kind() != SupportProjectile.BULLET) return;
        // The projectile's designation and the lead value are passed through unchanged.
        mivitec.militaryarmscore.client.effect.ClientTracers.spawn(
                projectile, projectile.designation(), lead);
    }
    private ClientTracers() {}
}
