/*
 * Stores per-owner, per-weapon ready values from CooldownBook in the world's saved data under
 * "firesupport_state". get returns the stored instance or creates it. load reads both the version
 * 2 layout, a list of Id/Ready pairs per owner, and the older layout, a long array indexed by
 * SupportKind ordinal. m_7176_ always writes version 2. session is a fresh random UUID on every
 * instance, so it changes on every load.
 */
package mivitec.firesupport.common.strike;

import mivitec.firesupport.common.compat.LegacyWeaponIds;
import mivitec.firesupport.common.pattern.PatternCatalog;
import mivitec.firesupport.common.pattern.SupportKind;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Persists per-player weapon cooldowns; the session id is regenerated on every load. */
public final class SupportSavedData extends SavedData {
    public final CooldownBook cooldowns = new CooldownBook();
    public final UUID session = UUID.randomUUID();

    public static SupportSavedData get(MinecraftServer server) {
        // Fetched through m_164861_, with load as the reader and the no-argument constructor as
        // the factory, under the fixed key.
        return server.m_129783_().m_8895_()
                .m_164861_(SupportSavedData::load, SupportSavedData::new, "firesupport_state");
    }

    public static SupportSavedData load(CompoundTag tag) {
        SupportSavedData data = new SupportSavedData();
        // Lists are read with tag type 10, the NBT compound type, which is why the casts to
        // CompoundTag hold.
        for (Tag raw : tag.m_128437_("Cooldowns", 10)) {
            CompoundTag row = (CompoundTag) raw;
            // Rows without an Owner are skipped, not rejected.
            if (!row.m_128403_("Owner")) continue;
            UUID owner = row.m_128342_("Owner");
            // Version is read from the root tag, so a root without it takes the legacy branch.
            if (tag.m_128451_("Version") >= 2) {
                for (Tag weaponRaw : row.m_128437_("Weapons", 10)) {
                    CompoundTag weapon = (CompoundTag) weaponRaw;
                    ResourceLocation id = ResourceLocation.m_135820_(weapon.m_128461_("Id"));
                    // Ids that fail to parse come back null and are skipped.
                    if (id == null) continue;
                    data.cooldowns.restore(owner, id.toString(), weapon.m_128454_("Ready"));
                    // An id that differs from its canonical form marks the data dirty, so it is
                    // written out again.
                    if (!id.equals(LegacyWeaponIds.canonical(id))) data.m_77762_();
                }
            } else {
                long[] values = row.m_128467_("Ready");
                // Taking the smaller length ignores extra values and leaves later kinds unset.
                // With 3 values and 5 kinds, only the first three kinds' default pattern ids are
                // restored.
                for (int i = 0; i < Math.min(values.length, SupportKind.values().length); i++) {
                    data.cooldowns.restore(owner, PatternCatalog.defaultId(SupportKind.values()[i]).toString(), values[i]);
                }
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag rows = new ListTag();
        // Each owner becomes one row holding a Weapons list with one Id/Ready entry per snapshot
        // value.
        cooldowns.snapshot().forEach((owner, values) -> {
            CompoundTag row = new CompoundTag();
            row.m_128362_("Owner", owner);
            ListTag weapons = new ListTag();
            values.forEach((id, ready) -> {
                CompoundTag weapon = new CompoundTag();
                weapon.m_128359_("Id", id);
                weapon.m_128356_("Ready", ready);
                weapons.add(weapon);
            });
            row.m_128365_("Weapons", weapons);
            rows.add(row);
        });
        tag.m_128365_("Cooldowns", rows);
        // The version is always written as 2, so a save read later takes the version 2 branch of
        // load.
        tag.m_128405_("Version", 2);
        return tag;
    }
}
