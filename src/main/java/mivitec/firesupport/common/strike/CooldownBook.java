/*
 * Stores absolute ready times per player, per weapon id after LegacyWeaponIds canonicalisation, so
 * legacy and current ids share one entry. Missing entries read as deadline 0. clear and prune
 * delete player maps once they are empty, and snapshot returns copies independent of this book.
 */
package mivitec.firesupport.common.strike;

import mivitec.firesupport.common.compat.LegacyWeaponIds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Per-player cooldown deadlines keyed by canonical weapon id; callers provide the current time. */
public final class CooldownBook {
    private final Map<UUID, Map<String, Long>> deadlines = new HashMap<>();

    public long deadline(UUID player, String weapon) {
        return deadlines.getOrDefault(player, Map.of())
                .getOrDefault(LegacyWeaponIds.canonical(weapon), 0L);
    }

    public int remaining(UUID player, String weapon, long gameTime) {
        long deadline = deadlines.getOrDefault(player, Map.of())
                .getOrDefault(LegacyWeaponIds.canonical(weapon), 0L);
        // Remaining ticks are capped at Integer.MAX_VALUE; a deadline at or before gameTime reads
        // as 0.
        return deadline <= gameTime ? 0 : (int) Math.min(Integer.MAX_VALUE, deadline - gameTime);
    }

    public void set(UUID player, String weapon, long readyAt) {
        Objects.requireNonNull(weapon);
        deadlines.computeIfAbsent(player, ignored -> new HashMap<>())
                .put(LegacyWeaponIds.canonical(weapon), Math.max(0L, readyAt));
    }

    public void restore(UUID player, String weapon, long readyAt) {
        deadlines.computeIfAbsent(player, ignored -> new HashMap<>())
                .merge(LegacyWeaponIds.canonical(weapon), Math.max(0L, readyAt), Math::max);
    }

    public void clear(UUID player, String weapon) {
        Map<String, Long> values = deadlines.get(player);
        if (values == null) return;
        values.remove(LegacyWeaponIds.canonical(weapon));
        if (values.isEmpty()) deadlines.remove(player);
    }

    /** Returns true when any expired entries were removed. */
    public boolean prune(long gameTime) {
        boolean removed = false;
        Iterator<Map.Entry<UUID, Map<String, Long>>> players = deadlines.entrySet().iterator();
        while (players.hasNext()) {
            Map<String, Long> values = players.next().getValue();
            // Deadlines at or before gameTime count as expired.
            removed |= values.values().removeIf(deadline -> deadline <= gameTime);
            if (values.isEmpty()) players.remove();
        }
        return removed;
    }

    public Map<UUID, Map<String, Long>> snapshot() {
        Map<UUID, Map<String, Long>> copy = new HashMap<>();
        // Copies each inner map too, so later changes to the book do not show through the
        // snapshot.
        deadlines.forEach((player, values) -> copy.put(player, new HashMap<>(values)));
        return copy;
    }
}
