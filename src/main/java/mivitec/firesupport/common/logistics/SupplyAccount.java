/*
 * Holds one player's SP balance and the set of ids they have unlocked. Points are clamped to
 * 0..MAX_POINTS. A separate limit caps deposits and grants but not refunds. Every id is passed
 * through LegacyWeaponIds.canonical when added and when looked up, so the legacy and current forms
 * of an id match.
 */
package mivitec.firesupport.common.logistics;

import mivitec.firesupport.common.compat.LegacyWeaponIds;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SupplyAccount {
    public static final int LIMIT = 100000;
    public static final int MAX_POINTS = 1000000000;
    private int points;
    private int limit;
    /**
     * Keeps insertion order, which is the order sync sends ids in.
     */
    private final Set<String> unlocked = new LinkedHashSet<>();

    public SupplyAccount(int points, Collection<String> unlocked) {
        this(points, unlocked, LIMIT);
    }

    public SupplyAccount(int points, Collection<String> unlocked, int limit) {
        limit(limit);
        // Clamps the stored points: -5 becomes 0 and 2000000000 becomes MAX_POINTS. Points above
        // the limit are kept, and deposit and grant then add nothing.
        this.points = Math.max(0, Math.min(MAX_POINTS, points));
        unlocked.stream().map(LegacyWeaponIds::canonical).forEach(this.unlocked::add);
    }

    public void limit(int value) {
        if (value < 1 || value > MAX_POINTS) {
            throw new IllegalArgumentException("Invalid SP limit");
        }

        limit = value;
    }

    public int limit() {
        return limit;
    }

    public int points() {
        return points;
    }

    public Set<String> unlocked() {
        return Collections.unmodifiableSet(unlocked);
    }

    public boolean unlocked(String id) {
        return unlocked.contains(LegacyWeaponIds.canonical(id));
    }

    public int depositUnits(int requested, int value) {
        if (requested < 0 || value < 1 || value > MAX_POINTS) {
            throw new IllegalArgumentException("Invalid supply deposit");
        }

        // Floors the free room to whole units: limit 100000, points 99900, value 10 and requested
        // 20 gives 10 units, leaving points at 100000.
        int units = Math.min(requested, Math.max(0, limit - points) / value);
        points += units * value;
        return units;
    }

    public boolean spend(int cost) {
        if (cost < 0 || cost > MAX_POINTS) {
            throw new IllegalArgumentException("Invalid SP cost");
        }

        if (points < cost) {
            return false;
        }

        // Spending only checks the balance and ignores the limit.
        points -= cost;
        return true;
    }

    public int grant(int amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("Negative grant");
        }

        // With points 99000 and limit 100000, granting 5000 adds 1000 and returns 1000.
        int granted = Math.min(amount, Math.max(0, limit - points));
        points += granted;
        return granted;
    }

    public void refund(int amount) {
        if (amount < 0 || amount > MAX_POINTS) {
            throw new IllegalArgumentException("Invalid refund");
        }

        // Adds in long arithmetic so the sum cannot overflow, capped at MAX_POINTS but not at the
        // limit: 99990 plus 50 gives 100040.
        points = (int) Math.min((long) MAX_POINTS, (long) points + amount);
    }

    public boolean unlock(String id) {
        // Returns false when the canonical id was already present.
        return unlocked.add(LegacyWeaponIds.canonical(id));
    }

    public boolean canUnlock(String id, int cost, Collection<String> prerequisites) {
        // True only when the id is not yet unlocked, the points cover the cost and every
        // prerequisite is unlocked.
        return !unlocked(id) && points >= cost && prerequisites.stream().allMatch(this::unlocked);
    }
}
