// Replacement for military-arms-core's ClientEffects, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.client.effect;

import mivitec.militaryarmscore.api.effect.ImpactData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

// Client impact and trail effects. Nothing is drawn; impacts drive the camera-shake hook and a
// shared per-tick particle budget is kept.
public class ClientEffects {
    private static long budgetTick = Long.MIN_VALUE;
    private static int used, usedSecondary;

    protected ClientEffects() {}

    public static void impact(ImpactData impact) {
        if (impact == null) return;
        float strength = (float) Math.min(2.0, Math.max(0.1, impact.radius() / 4.0) * impact.soundGain());
        RenderingHooks.shake(impact.center(), strength);
    }

    public static void trail(int kind, Vec3 motion, double scale, Vec3 previous, Vec3 current) {
        if (previous != null && current != null) fieldBudget(true);
    }

    // Takes one particle from this tick's shared budget; secondary effects may use a quarter of it.
    public static synchronized boolean fieldBudget(boolean secondary) {
        long now = now();
        if (now != budgetTick) { budgetTick = now; used = 0; usedSecondary = 0; }
        int limit = Math.max(1, EffectPreferences.PARTICLE_LIMIT.get());
        if (used >= limit || secondary && usedSecondary >= Math.max(1, limit / 4)) return false;
        used++;
        if (secondary) usedSecondary++;
        return true;
    }

    public static synchronized void reset() {
        budgetTick = Long.MIN_VALUE; used = 0; usedSecondary = 0;
        ClientTracers.clear();
    }

    static long now() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0L : level.m_46467_();
    }
}
