/*
 * Unit tests for `BeaconMagazine` without a running game, with explicit tick times. They cover the
 * shot count and reload of a single magazine, generation numbers that make stale finish and cancel
 * calls do nothing, and per-drone slots addressed by bit masks, each with its own reload.
 */
package mivitec.firesupport.common.beacon;

import mivitec.firesupport.common.drone.DroneSlots;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BeaconMagazineTest {
    @Test
    void lastShotOfAnEmptyMagazineStartsTheReload() {
        BeaconMagazine magazine = new BeaconMagazine(2);
        int generation = magazine.fire(0, 10, false);
        assertFalse(magazine.canFire(5));
        magazine.fire(10, 10, false);
        assertFalse(magazine.canFire(20));
        // The first finish at 30 leaves no reload running. The second, at 40, starts the 100-tick
        // reload, which ends at 140.
        magazine.finish(30, 100, generation, false);
        assertEquals(0, magazine.remaining(30));
        magazine.finish(40, 100, generation, false);
        assertEquals(100, magazine.remaining(40));
        magazine.update(140, 2);
        assertTrue(magazine.canFire(140));
        // Cancelling with the same generation leaves ammo at the full capacity of 2.
        magazine.cancel(2, generation);
        assertEquals(2, magazine.ammo);
    }

    @Test
    void staleGenerationsAreIgnoredAndDronesHoldTheRefill() {
        BeaconMagazine magazine = new BeaconMagazine(1);
        int old = magazine.fire(0, 5, true);
        magazine.reload(0, 50);
        // The reload at 0 makes `old` stale, so this cancel leaves ammo at 0.
        magazine.cancel(1, old);
        assertEquals(0, magazine.ammo);
        // While the drone flag is set, the refill waits even after the 50-tick reload has run out.
        magazine.update(60, 1);
        assertEquals(0, magazine.ammo);
        magazine.finish(60, 50, old, true);
        assertEquals(0, magazine.drones);
        magazine.update(60, 1);
        assertEquals(1, magazine.ammo);
    }

    @Test
    void droneSlotsLaunchFinishAndReload() {
        BeaconMagazine magazine = new BeaconMagazine(1);
        magazine.updateDrones(0, 3, true);
        assertEquals(3, magazine.ammo);
        magazine.launchDrones(0, 5, 0b011, 3, true);
        assertEquals(1, magazine.ammo);
        assertThrows(IllegalStateException.class, () -> magazine.slots.launch(0, 3, 0b001));
        magazine.slots.startReload(0, 0b001, 40);
        magazine.finishDrones(10, 0b011, 3, true, 20);
        // Slot 0's reload began at 0 and lasts 40 ticks, so 30 ticks remain at 10.
        assertEquals(30, magazine.droneRemaining(10, 3));
        // Slots 1 and 2 are ready at 30: slot 1 finished at 10 with a 20-tick reload. Slot 0 is
        // not ready until 40.
        assertEquals(0b110, magazine.slots.ready(30, 3));
        assertThrows(IllegalArgumentException.class, () -> DroneSlots.mask(6));
        magazine.updateDrones(40, 3, false);
        // With the last flag false, ammo is 1, the capacity given to the constructor.
        assertEquals(1, magazine.ammo);
    }
}
