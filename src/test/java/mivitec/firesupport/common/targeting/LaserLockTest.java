/*
 * Unit tests for LaserLock, a per-tick charge counter: each tick passes the aimed point, whether
 * the beam is on target and a settle radius, optionally an entity id, a grace length and a charge
 * maximum, and returns the charge while phase reports the state.
 */
package mivitec.firesupport.common.targeting;

import mivitec.firesupport.common.strike.StrikeMath;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LaserLockTest {
    private static final StrikeMath.V POINT = new StrikeMath.V(10, 64, 10);

    @Test
    void chargesOnASteadyPointUpToTheMaximum() {
        LaserLock lock = new LaserLock();
        assertEquals(0, lock.tick(null, false, 4));
        assertEquals(0, lock.phase());
        // Five steady ticks with a maximum of 3 stop the charge at 3.
        for (int i = 0; i < 5; i++) lock.tick(POINT, true, 4, -1, 0, 3);
        assertEquals(3, lock.progress());
        assertEquals(1, lock.phase());
    }

    @Test
    void graceHoldsThenDrainsAndReacquireMustSettle() {
        LaserLock lock = new LaserLock();
        for (int i = 0; i < 10; i++) lock.tick(POINT, true, 4, -1, 2);
        // After 10 ticks of charge with grace 2, the first off-target tick keeps 10 in phase 4;
        // the third drops to 9 in phase 2.
        assertEquals(10, lock.tick(POINT, false, 4, -1, 2));
        assertEquals(4, lock.phase());
        lock.tick(POINT, false, 4, -1, 2);
        assertEquals(9, lock.tick(POINT, false, 4, -1, 2));
        assertEquals(2, lock.phase());
        lock.tick(POINT, true, 4, -1, 2);
        assertEquals(3, lock.phase());
        for (int i = 0; i < 6; i++) lock.tick(POINT, true, 4, -1, 2);
        assertEquals(1, lock.phase());
    }

    @Test
    void aJumpBeyondTheRadiusOrANewEntityUnsettles() {
        LaserLock lock = new LaserLock();
        for (int i = 0; i < 5; i++) lock.tick(POINT, true, 4);
        StrikeMath.V moved = new StrikeMath.V(30, 64, 10);
        // x moves from 10 to 30, a 20-block jump against a radius of 4, so the lock unsettles.
        lock.tick(moved, true, 4);
        assertEquals(2, lock.phase());
        lock.tick(moved, true, 4);
        assertEquals(3, lock.phase());
        lock.reset();
        for (int i = 0; i < 5; i++) lock.tick(POINT, true, 4, 7, 0);
        lock.tick(POINT, true, 4, 8, 0);
        assertEquals(2, lock.phase());
        assertThrows(IllegalArgumentException.class, () -> lock.tick(POINT, true, 0));
    }
}
