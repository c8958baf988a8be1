/*
 * Tracks five drone slots with bitmasks, bit n standing for slot n. busy marks launched slots, and
 * recoverAt and reloadAt hold game-time deadlines per slot. A slot is ready only when it is not
 * busy and both deadlines have passed. The expected order is launch, which sets busy and clears
 * any reload, then optionally startReload on busy slots, then finish, which clears busy and sets
 * recovery.
 */
package mivitec.firesupport.common.drone;

/** Busy, recovery and reload state for up to five drone slots. */
public final class DroneSlots {
    private static final int COUNT = 5;
    public int busy;
    public final long[] recoverAt = new long[COUNT];
    public final long[] reloadAt = new long[COUNT];
    public final int[] reloadTicks = new int[COUNT];

    /**
     * mask(3) is 0b111, which is 7; a quantity outside 1..5 throws.
     */
    public static int mask(int quantity) {
        if (quantity < 1 || quantity > COUNT) throw new IllegalArgumentException("Drone count");
        return (1 << quantity) - 1;
    }

    public int ready(long gameTime, int available) {
        int result = mask(available) & ~busy;
        // Example: available 3, busy 0b010, recoverAt[0] 100 at time 50 gives 0b111 & ~0b010 =
        // 0b101, and then slot 0 is cleared, leaving 0b100.
        for (int slot = 0; slot < available; slot++) if (gameTime < Math.max(recoverAt[slot], reloadAt[slot])) result &= ~(1 << slot);
        return result;
    }

    public void launch(long gameTime, int capacity, int requested) {
        // The request must be non-empty, lie within capacity and be fully ready, otherwise it
        // throws.
        if (requested == 0 || (requested & ~mask(capacity)) != 0 || (ready(gameTime, capacity) & requested) != requested) throw new IllegalStateException("Drone slot unavailable");
        busy |= requested;
        // Clearing reload state here lets startReload set a fresh deadline later.
        for (int slot = 0; slot < capacity; slot++) if ((requested & (1 << slot)) != 0) { reloadAt[slot] = 0L; reloadTicks[slot] = 0; }
    }

    public void finish(long gameTime, int finished, int recoveryTicks) {
        if (finished == 0 || (finished & ~mask(COUNT)) != 0 || recoveryTicks < 0) throw new IllegalArgumentException("Drone slot completion");
        busy &= ~finished;
        // Zero recovery ticks resets the deadline to 0; otherwise the later of the old and new
        // deadlines is kept.
        for (int slot = 0; slot < COUNT; slot++) if ((finished & (1 << slot)) != 0) recoverAt[slot] = recoveryTicks == 0 ? 0L : Math.max(recoverAt[slot], gameTime + recoveryTicks);
    }

    public void startReload(long gameTime, int slots, int ticks) {
        // Every requested slot must be busy, and ticks must lie in 1..2400.
        if (slots == 0 || (slots & ~busy) != 0 || ticks < 1 || ticks > 2_400) throw new IllegalArgumentException("Drone reload");
        // A slot whose reload is already pending keeps its existing deadline and length.
        for (int slot = 0; slot < COUNT; slot++) if ((slots & (1 << slot)) != 0 && reloadAt[slot] == 0L) { reloadAt[slot] = gameTime + ticks; reloadTicks[slot] = ticks; }
    }

    public int reloadRemaining(long gameTime, int slot) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, reloadAt[slot] - gameTime));
    }

    public int recoverRemaining(long gameTime, int slot) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, recoverAt[slot] - gameTime));
    }

    public int remaining(long gameTime, int available) {
        long latest = gameTime;
        // Takes the latest deadline among the first available slots; if all have passed, latest
        // stays at gameTime and the result is 0. It is capped at Integer.MAX_VALUE.
        for (int slot = 0; slot < available; slot++) latest = Math.max(latest, Math.max(recoverAt[slot], reloadAt[slot]));
        return (int) Math.min(Integer.MAX_VALUE, latest - gameTime);
    }
}
