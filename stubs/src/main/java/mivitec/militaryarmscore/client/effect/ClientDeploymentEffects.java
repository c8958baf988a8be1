// Replacement for military-arms-core's ClientDeploymentEffects, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.client.effect;

import mivitec.militaryarmscore.api.effect.DeploymentStyle;

import net.minecraft.world.phys.Vec3;

// Deploy/stow signal sparks; only counted here.
public final class ClientDeploymentEffects {
    private static long emitted;

    public static synchronized void signal(Vec3 position, double age, double duration, boolean stowing, int quality, DeploymentStyle style) {
        if (position == null || !(duration > 0) || age < 0 || age >= duration) return;
        emitted += Math.max(1, quality);
    }

    public static synchronized long emitted() { return emitted; }

    private ClientDeploymentEffects() {}
}
