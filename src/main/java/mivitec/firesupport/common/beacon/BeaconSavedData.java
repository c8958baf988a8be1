/*
 * Keeps one BeaconMagazine per player and profile id inside a server saved-data object that get
 * loads or creates. magazine creates a book on first use, sized by the profile's capacity, and
 * resolves any recovery left over from load. It then advances the book to the current time and
 * calls m_77762_ when ammo or ready time changed. load rebuilds books from a tag list, clamping
 * stored numbers, remapping legacy profile ids and merging entries that land on the same id;
 * m_7176_ writes every book back in that layout.
 */
package mivitec.firesupport.common.beacon;

import mivitec.firesupport.common.compat.LegacyWeaponIds;
import mivitec.firesupport.common.drone.DroneSlots;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Per-player beacon magazines, keyed by profile id. */
public final class BeaconSavedData extends SavedData {
    private final Map<UUID, Map<ResourceLocation, BeaconMagazine>> books = new HashMap<UUID, Map<ResourceLocation, BeaconMagazine>>();
    /**
     * Identity set of books loaded with active shots, launched drones or busy slots; each is reset
     * on its first magazine call after loading.
     */
    private final Set<BeaconMagazine> recovery = Collections.newSetFromMap(new IdentityHashMap<BeaconMagazine, Boolean>());

    public static BeaconSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(BeaconSavedData::load,
                BeaconSavedData::new, "firesupport_beacon_magazines"); }
    public BeaconMagazine magazine(UUID player, BeaconProfile profile, long now) {
        BeaconMagazine book = books.computeIfAbsent(player,k->new HashMap<ResourceLocation,BeaconMagazine>())
                .computeIfAbsent(profile.id(),k -> new BeaconMagazine(profile.capacity()));
        // The reset needs the profile, which load does not have, so it runs here; removing the
        // book from the set keeps it to one run.
        if (recovery.remove(book)) { if (profile.drone()) {
            // Without recorded busy slots every drone slot is finished; otherwise only the busy ones.
            int mask = book.slots.busy == 0 ? DroneSlots.mask(profile.droneCount()) : book.slots.busy;
            book.slots.finish(now,mask,profile.reload()); book.readyAt=0; book.drones=0; book.active=0;
        }
            else { book.readyAt=0; book.drones=0; book.active=0; book.reload(now,profile.reload()); } m_77762_(); }
        // Ammo and ready time are captured first so that m_77762_ is called only when the update
        // actually changed one of them.
        int ammo=book.ammo; long ready=book.readyAt;
        if (profile.drone()) book.updateDrones(now, profile.droneCount(), profile.individual());
        else book.update(now,profile.magazine());
        if (ammo!=book.ammo || ready!=book.readyAt) m_77762_(); return book; }

    public static BeaconSavedData load(CompoundTag tag) {
        BeaconSavedData data=new BeaconSavedData();
        for (Tag value : tag.m_128437_("Magazines",10)) { CompoundTag item=(CompoundTag)value;
            // A legacy id that maps to a different current id calls m_77762_ even though the entry
            // is kept.
            ResourceLocation original = ResourceLocation.m_135820_(item.m_128461_("Profile")), id=LegacyWeaponIds.canonical(original);
            if (id!=null && !id.equals(original)) data.m_77762_();
            // Entries without a player or whose profile no longer maps to a current id are dropped.
            if (!item.m_128403_("Player")||id==null) continue; BeaconMagazine book=
                    new BeaconMagazine(Math.max(0,Math.min(16,item.m_128451_("Ammo"))));
            // Ammo was clamped to 0..16, the profile's magazine limit; counters and times are
            // floored at 0, and BusySlots keeps only its five low bits, one per possible drone.
            book.active=Math.max(0,item.m_128451_("Active")); book.drones=Math.max(0,item.m_128451_("Drones"));
            book.generation=item.m_128451_("Generation");
            book.readyAt=Math.max(0,item.m_128454_("Ready")); book.nextTrigger=Math.max(0,item.m_128454_("Trigger"));
            book.slots.busy=item.m_128451_("BusySlots")&31;
            long[] recovery=item.m_128467_("DroneRecovery");
            // Only the first five array entries are read, so shorter arrays leave later slots at
            // their defaults; reload ticks are clamped to 0..2400, the profile's reload limit.
            for (int i=0;i<Math.min(5,recovery.length);i++) book.slots.recoverAt[i]=Math.max(0,recovery[i]);
            long[] ready=item.m_128467_("DroneReload"); int[] ticks=item.m_128465_("DroneReloadTicks");
            for (int i=0;i<Math.min(5,ready.length);i++) { book.slots.reloadAt[i]=Math.max(0,ready[i]);
                book.slots.reloadTicks[i]=i<ticks.length?Math.max(0,Math.min(2400,ticks[i])):0; }
            // Two stored entries whose ids map to the same current id for one player are combined
            // by merge.
            BeaconMagazine owned=data.books.computeIfAbsent(item.m_128342_("Player"),key -> new HashMap<ResourceLocation,BeaconMagazine>())
                    .merge(id,book,BeaconSavedData::merge);
            // Tested after merging, so the combined state decides whether the book needs recovery.
            if (owned.active>0 || owned.drones>0 || owned.slots.busy!=0) data.recovery.add(owned); }
        return data; }

    private static BeaconMagazine merge(BeaconMagazine target, BeaconMagazine source) {
        // Merging keeps the stricter state: lower ammo, later times, higher counters and the union
        // of busy slots, e.g. ammo 3 and 5 give 3, ready 100 and 250 give 250.
        target.ammo=Math.min(target.ammo,source.ammo); target.readyAt=Math.max(target.readyAt,source.readyAt);
        target.nextTrigger=Math.max(target.nextTrigger,source.nextTrigger); target.active=Math.max(target.active,source.active);
        target.drones=Math.max(target.drones,source.drones); target.generation=Math.max(target.generation,source.generation);
        target.slots.busy|=source.slots.busy; for (int i=0;i<5;i++) {
            target.slots.recoverAt[i]=Math.max(target.slots.recoverAt[i],source.slots.recoverAt[i]);
            target.slots.reloadAt[i]=Math.max(target.slots.reloadAt[i],source.slots.reloadAt[i]);
            target.slots.reloadTicks[i]=Math.max(target.slots.reloadTicks[i],source.slots.reloadTicks[i]);
        }
        return target; }

    @Override public CompoundTag m_7176_(CompoundTag tag) { ListTag list = new ListTag();
        books.forEach((player,map) -> map.forEach((id,book) -> { CompoundTag item=new CompoundTag();
            item.m_128362_("Player",player); item.m_128359_("Profile",id.toString());
            item.m_128405_("Ammo",book.ammo); item.m_128405_("Active",book.active);
            item.m_128405_("Drones",book.drones); item.m_128405_("BusySlots",book.slots.busy);
            item.m_128388_("DroneRecovery",book.slots.recoverAt);
            item.m_128388_("DroneReload",book.slots.reloadAt); item.m_128385_("DroneReloadTicks",book.slots.reloadTicks);
            item.m_128405_("Generation",book.generation);
            item.m_128356_("Ready",book.readyAt); item.m_128356_("Trigger",book.nextTrigger); list.add(item); }));
        // Version is written as 3, though load never reads it.
        tag.m_128405_("Version",3); tag.m_128365_("Magazines",list); return tag; }
}
