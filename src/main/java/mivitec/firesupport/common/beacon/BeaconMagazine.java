/*
 * Holds one weapon's firing state: ammo, shots in flight (active), drones out, reload deadline and
 * earliest next trigger. generation increases whenever a reload starts or drones are returned.
 * fire and launchDrones hand out the current generation, and cancel and finish ignore a stale one,
 * so shots from an earlier magazine cannot alter the current count. Beacon weapons use fire,
 * finish, cancel and update. Drone weapons use launchDrones, finishDrones and updateDrones, which
 * derive ammo from the DroneSlots bitmasks.
 */
package mivitec.firesupport.common.beacon;

import mivitec.firesupport.common.drone.DroneSlots;

public final class BeaconMagazine {
    public final DroneSlots slots = new DroneSlots();
    /**
     * readyAt is an absolute tick at which a reload ends, with 0 meaning no reload is pending;
     * nextTrigger is the earliest tick for the next shot.
     */
    public int ammo, active, drones, generation;
    public long readyAt, nextTrigger;

    public BeaconMagazine(int magazine) {
        this.ammo = magazine;
    }

    public void update(long now, int magazine) {
        // A finished reload refills the magazine only once no drones are out; otherwise the refill
        // waits for a later update.
        if (readyAt > 0L && now >= readyAt && drones == 0) {
            ammo = magazine;
            readyAt = 0L;
        }
    }

    public boolean canFire(long now) {
        return ammo > 0 && readyAt == 0L && now >= nextTrigger;
    }

    public int fire(long now, int cadence, boolean drone) {
        return fire(now, cadence, drone ? 1 : 0);
    }

    public int fire(long now, int cadence, int drones) {
        // At most 5 drones per shot, matching the five drone slots used elsewhere.
        if (drones < 0 || drones > 5) throw new IllegalArgumentException("Drone count");
        if (!canFire(now)) throw new IllegalStateException("Magazine not ready");
        ammo--;
        active++;
        this.drones += drones;
        // Cadence is measured in the same tick units as now: firing at 100 with cadence 10 blocks
        // canFire until 110.
        nextTrigger = now + cadence;
        return generation;
    }

    public void reload(long now, int total) {
        // Only starts a reload when none is pending, so repeated calls never push the deadline
        // further out.
        if (readyAt == 0L) {
            ammo = 0;
            active = 0;
            generation++;
            readyAt = now + total;
        }
    }

    public void cancel(int magazine, int generation) {
        // A cancel from a previous generation is ignored; otherwise one in-flight shot is
        // refunded, capped at the magazine size.
        if (generation != this.generation) return;
        active = Math.max(0, active - 1);
        ammo = Math.min(magazine, ammo + 1);
        if (active == 0) nextTrigger = 0L;
    }

    public void finish(long now, int reload, int generation, boolean drone) {
        finish(now, reload, generation, drone ? 1 : 0);
    }

    public void finish(long now, int reload, int generation, int drones) {
        // The drone count is reduced before the generation check, because drones from an old
        // generation still come back.
        this.drones = Math.max(0, this.drones - drones);
        if (generation != this.generation) return;
        active = Math.max(0, active - 1);
        // The last in-flight shot of an empty magazine starts the reload: with magazine 3, after
        // three fires the third finish triggers it.
        if (ammo == 0 && active == 0) reload(now, reload);
    }

    public void returned(int magazine) {
        // Refill on return happens only when every drone is back.
        if (drones != 0) return;
        ammo = magazine;
        active = 0;
        readyAt = 0L;
        generation++;
    }

    public void updateDrones(long now, int count, boolean individual) {
        if (readyAt > 0L) {
            // A pending magazine reload is folded into the per-slot recovery times of the first
            // count slots, each keeping the later of the two deadlines.
            for (int i = 0; i < count; i++) slots.recoverAt[i] = Math.max(slots.recoverAt[i], readyAt);
            readyAt = 0L;
        }
        drones = Integer.bitCount(slots.busy);
        int ready = slots.ready(now, count);
        // In individual mode, ammo is the number of ready slots. Otherwise ammo is 1 only when all
        // count slots are ready, for example mask 0b111 for count 3.
        ammo = individual ? Integer.bitCount(ready) : ready == DroneSlots.mask(count) ? 1 : 0;
    }

    public int launchDrones(long now, int cadence, int mask, int count, boolean individual) {
        updateDrones(now, count, individual);
        if (!canFire(now)) throw new IllegalStateException("Drone weapon not ready");
        slots.launch(now, count, mask);
        active++;
        nextTrigger = now + cadence;
        // Recomputed after the launch so that ammo and drones reflect the slots that just became
        // busy.
        updateDrones(now, count, individual);
        return generation;
    }

    public void finishDrones(long now, int mask, int count, boolean individual, int recovery) {
        slots.finish(now, mask, recovery);
        active = Math.max(0, active - 1);
        updateDrones(now, count, individual);
    }

    public int droneRemaining(long now, int count) {
        return slots.remaining(now, count);
    }

    public int remaining(long now) {
        // Ticks left on the reload, clamped at 0 when none is pending or it has passed.
        return (int) Math.max(0L, readyAt - now);
    }
}
