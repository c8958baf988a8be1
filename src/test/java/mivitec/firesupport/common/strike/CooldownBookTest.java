/*
 * Unit tests for CooldownBook, which keeps one deadline tick per player and weapon id and answers
 * remaining time, restore, prune, clear and snapshot queries.
 */
package mivitec.firesupport.common.strike;

import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class CooldownBookTest {
    private final UUID player = UUID.randomUUID();

    @Test
    void legacyAndCurrentIdsShareOneDeadline() {
        CooldownBook book = new CooldownBook();
        book.set(player, "firesupport:bombing/tb1", 300);
        // tb1 and tb_1 name one entry: deadline 300 read at tick 100 leaves 300 - 100 = 200, and
        // at tick 300 leaves 0.
        assertEquals(200, book.remaining(player, "firesupport:bombing/tb_1", 100));
        assertEquals(0, book.remaining(player, "firesupport:bombing/tb_1", 300));
        book.set(player, "firesupport:bombing/tb_1", -5);
        assertEquals(0L, book.deadline(player, "firesupport:bombing/tb_1"));
    }

    @Test
    void restoreNeverShortensAndPruneDropsExpired() {
        CooldownBook book = new CooldownBook();
        book.set(player, "a", 500);
        book.restore(player, "a", 200);
        assertEquals(500L, book.deadline(player, "a"));
        book.set(player, "b", 100);
        assertTrue(book.prune(100));
        assertEquals(0L, book.deadline(player, "b"));
        assertFalse(book.prune(100));
        // Emptying the snapshot leaves the book untouched, so snapshot hands out a separate map.
        book.snapshot().get(player).clear();
        assertEquals(500L, book.deadline(player, "a"));
        book.clear(player, "a");
        assertTrue(book.snapshot().isEmpty());
    }
}
