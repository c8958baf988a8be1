/*
 * Exercises SupplyAccount's arithmetic and argument checks: unit deposits and grants capped by a
 * limit, uncapped refunds, spending, and unlock checks that depend on points and owned ids.
 */
package mivitec.firesupport.common.logistics;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SupplyAccountTest {
    @Test
    void depositsWholeUnitsAndGrantsUpToTheLimit() {
        SupplyAccount account = new SupplyAccount(99_995, List.of(), 100_000);
        // The account starts at 99,995 with a limit of 100,000. Depositing 3 units at 10 returns 0
        // and adds nothing, and a grant of 50 then returns 5, the amount that fits under the
        // limit.
        assertEquals(0, account.depositUnits(3, 10));
        assertEquals(5, account.grant(50));
        assertEquals(100_000, account.points());
        // The refund is not capped: 100,000 + 20 = 100,020.
        account.refund(20);
        assertEquals(100_020, account.points());
        assertThrows(IllegalArgumentException.class, () -> account.depositUnits(-1, 10));
        assertThrows(IllegalArgumentException.class, () -> account.limit(0));
    }

    @Test
    void spendingAndUnlockingFollowTheRules() {
        SupplyAccount account = new SupplyAccount(100, List.of("firesupport:bombing/tb_1"));
        // Unlocking an id that is already owned returns false.
        assertFalse(account.unlock("firesupport:bombing/tb_1"));
        assertFalse(account.spend(101));
        assertTrue(account.spend(100));
        assertEquals(0, account.points());
        account.grant(50);
        // With 50 points, a cost of 40 passes only when the listed prerequisite is owned, and a
        // cost of 60 fails even with no prerequisites.
        assertFalse(account.canUnlock("x", 40, List.of("y")));
        assertTrue(account.canUnlock("x", 40, List.of("firesupport:bombing/tb_1")));
        assertFalse(account.canUnlock("x", 60, List.of()));
        assertThrows(IllegalArgumentException.class, () -> account.spend(-1));
    }
}
