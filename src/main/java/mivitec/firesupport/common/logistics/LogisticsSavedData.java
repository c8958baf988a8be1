/*
 * Stores each player's SupplyAccount, keyed by UUID, in world saved data, read from and written to
 * a Players list of compounds holding Owner, Points and Unlocked. account creates accounts on
 * first use and applies the configured point maximum on each lookup.
 */
package mivitec.firesupport.common.logistics;

import mivitec.firesupport.common.compat.LegacyWeaponIds;
import mivitec.firesupport.common.config.SupportConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-player supply accounts. Stored unlock ids are canonicalized on load; ids that are not valid
 * resource locations are dropped.
 */
public final class LogisticsSavedData extends SavedData {

    private final Map<UUID, SupplyAccount> accounts = new HashMap<>();

    /**
     * Fetches the saved data stored under firesupport_logistics, passing load for stored data and
     * the no-argument constructor for a fresh one.
     */
    public static LogisticsSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                LogisticsSavedData::load, LogisticsSavedData::new, "firesupport_logistics");
    }

    public SupplyAccount account(UUID owner) {
        // New accounts start at zero points with the catalogue's initial unlocks; m_77762_ is the
        // same call load makes when it rewrites an id.
        SupplyAccount account = accounts.computeIfAbsent(owner, ignored -> {
            m_77762_();
            return new SupplyAccount(0, LogisticsCatalog.server().initial());
        });
        // Runs on every lookup, not only on creation, so existing accounts also receive the
        // current configured maximum.
        account.limit(SupportConfig.maxSupplyPoints());
        return account;
    }

    public static LogisticsSavedData load(CompoundTag tag) {
        LogisticsSavedData data = new LogisticsSavedData();
        // 10 = compound tag, 8 = string tag
        for (Tag element : tag.m_128437_("Players", 10)) {
            CompoundTag player = (CompoundTag) element;
            // Entries that fail the Owner check are skipped.
            if (!player.m_128403_("Owner")) continue;
            ArrayList<String> ids = new ArrayList<>();
            for (Tag id : player.m_128437_("Unlocked", 8)) {
                if (ResourceLocation.m_135820_(id.m_7916_()) != null) {
                    String current = LegacyWeaponIds.canonical(id.m_7916_());
                    ids.add(current);
                    if (!current.equals(id.m_7916_())) data.m_77762_();
                }
            }
            data.accounts.put(player.m_128342_("Owner"), new SupplyAccount(player.m_128451_("Points"), ids));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Version", 1);
        ListTag list = new ListTag();
        // Each account becomes one compound with Owner, Points and its unlocked ids as a string
        // list, the shape load reads back.
        accounts.forEach((id, account) -> {
            CompoundTag player = new CompoundTag();
            player.m_128362_("Owner", id);
            player.m_128405_("Points", account.points());
            ListTag unlocked = new ListTag();
            for (String recipe : account.unlocked()) unlocked.add(StringTag.m_129297_(recipe));
            player.m_128365_("Unlocked", unlocked);
            list.add(player);
        });
        tag.m_128365_("Players", list);
        return tag;
    }
}
