// Replacement for military-arms-core's IgnitionScanner, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.common.combat;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

// Shared block-ignition gate with a per-level, per-tick budget of placed fires.
public class IgnitionScanner {
    private static final int FIRES_PER_TICK = 24;
    private static final Map<ServerLevel, long[]> BUDGET = new WeakHashMap<>();

    protected IgnitionScanner() {}

    // Fire may be placed in this level at all.
    public static boolean enabled(ServerLevel level) {
        return level != null && !level.f_46443_;
    }

    // Takes one fire from this tick's budget of the level.
    static synchronized boolean take(ServerLevel level) {
        long[] b = BUDGET.computeIfAbsent(level, k -> new long[]{Long.MIN_VALUE, 0});
        long now = level.m_46467_();
        if (b[0] != now) { b[0] = now; b[1] = 0; }
        if (b[1] >= FIRES_PER_TICK) return false;
        b[1]++;
        return true;
    }

    public static synchronized void reset() {
        BUDGET.clear();
        AreaDamageSystem.clear();
    }
}
