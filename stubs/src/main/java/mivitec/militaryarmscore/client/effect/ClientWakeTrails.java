// Replacement for military-arms-core's ClientWakeTrails, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.client.effect;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import mivitec.militaryarmscore.api.effect.WakeStyle;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

// Wing-tip wake segments per channel, kept for the style's lifetime; nothing is drawn.
public final class ClientWakeTrails {
    private static final int MAX_SEGMENTS = 2048;
    private static final Map<ResourceLocation, ArrayDeque<long[]>> CHANNELS = new HashMap<>();

    public static synchronized void wings(ResourceLocation channel, Vec3 previous, Vec3 now, Vec3 motion, double span,
                                          double drop, double back, WakeStyle style) {
        if (previous == null || now == null || previous.m_82557_(now) < 1.0E-8) return;
        ArrayDeque<long[]> segments = CHANNELS.computeIfAbsent(channel, k -> new ArrayDeque<>());
        long expires = ClientEffects.now() + style.lifetime();
        for (int wing = 0; wing < 2; wing++) {
            if (segments.size() >= MAX_SEGMENTS) segments.pollFirst();
            segments.addLast(new long[]{expires});
        }
    }

    public static synchronized int segments(ResourceLocation channel) {
        ArrayDeque<long[]> segments = CHANNELS.get(channel);
        if (segments == null) return 0;
        long now = ClientEffects.now();
        while (!segments.isEmpty() && segments.peekFirst()[0] < now) segments.pollFirst();
        return segments.size();
    }

    public static synchronized void reset(ResourceLocation channel) { CHANNELS.remove(channel); }

    public static String diagnostics(ResourceLocation channel) { return channel + ": " + segments(channel) + " wake segments"; }

    private ClientWakeTrails() {}
}
