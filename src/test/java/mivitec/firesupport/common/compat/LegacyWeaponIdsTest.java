/*
 * Checks the legacy id table. canonical maps known old ids to current ones and passes other ids
 * through unchanged. canonicalFiles re-keys a map of data files so that a current file beats its
 * old alias. migrateDeadlines moves saved long deadlines onto their current keys.
 */
package mivitec.firesupport.common.compat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class LegacyWeaponIdsTest {
    @Test
    void aliasesResolveOnceAndCustomIdsPass() {
        assertEquals("firesupport:helios_laser", LegacyWeaponIds.canonical("firesupport:bulge"));
        assertEquals("mypack:bombing/line", LegacyWeaponIds.canonical("mypack:bombing/line"));
        ResourceLocation custom = new ResourceLocation("mypack", "x");
        // A custom ResourceLocation comes back as the very same instance.
        assertSame(custom, LegacyWeaponIds.canonical(custom));
        assertNull(LegacyWeaponIds.canonical((String) null));
        // No alias target is itself an alias key, so one lookup reaches the current id and chains
        // never need following.
        for (String target : LegacyWeaponIds.ALIASES.values())
            assertFalse(LegacyWeaponIds.ALIASES.containsKey(target), target);
        assertEquals("LIGHT", LegacyWeaponIds.carrier("DE-202"));
    }

    @Test
    void currentFilesWinOverLegacyOnes() {
        // The old tb1 and the current tb_1 collide after renaming, and only the current file's
        // content survives. The id bombing/line is renamed to bombing/astor, which leaves two
        // entries.
        Map<ResourceLocation, String> files = new LinkedHashMap<>();
        files.put(new ResourceLocation("firesupport", "bombing/tb1"), "old");
        files.put(new ResourceLocation("firesupport", "bombing/tb_1"), "new");
        files.put(new ResourceLocation("firesupport", "bombing/line"), "line");
        Map<ResourceLocation, String> result = LegacyWeaponIds.canonicalFiles(files);
        assertEquals("new", result.get(new ResourceLocation("firesupport", "bombing/tb_1")));
        assertEquals("line", result.get(new ResourceLocation("firesupport", "bombing/astor")));
        assertEquals(2, result.size());
    }

    @Test
    void savedDeadlinesMoveToTheCurrentIdKeepingTheLater() {
        CompoundTag deadlines = new CompoundTag();
        // The old key holds the later deadline of 500 and the current key the earlier 300. After
        // migration the current key keeps 500 and the old key is gone, while the string entry
        // under bombing/line stays in place.
        deadlines.m_128356_("firesupport:bombing/tb1", 500L);
        deadlines.m_128356_("firesupport:bombing/tb_1", 300L);
        deadlines.m_128359_("firesupport:bombing/line", "text");
        assertTrue(LegacyWeaponIds.migrateDeadlines(deadlines));
        assertEquals(500L, deadlines.m_128454_("firesupport:bombing/tb_1"));
        assertFalse(deadlines.m_128441_("firesupport:bombing/tb1"));
        assertTrue(deadlines.m_128441_("firesupport:bombing/line"));
        // A second call finds nothing to move and returns false.
        assertFalse(LegacyWeaponIds.migrateDeadlines(deadlines));
    }
}
