/*
 * Keeps the table of beacon weapon profiles in three maps. A fixed set is read from bundled JSON
 * when the class loads, a server map is rebuilt from data packs on each reload on top of that set,
 * and a client map is filled from a sync packet. Lookups first canonicalize ids through
 * LegacyWeaponIds, then fall back to a per-category default profile when an id is unknown or in
 * the wrong category. A reload bumps the revision, the datapack sync event sends the whole server
 * map to players, and receive checks that every builtin is still present before replacing the
 * client map.
 */
package mivitec.firesupport.common.beacon;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import mivitec.firesupport.common.compat.LegacyWeaponIds;
import mivitec.firesupport.common.logistics.LogisticsService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server and client-safe beacon profile access with revisioned catalog synchronization. */
@Mod.EventBusSubscriber(modid = "firesupport")
public final class BeaconCatalog {
    /**
     * Loaded once at class initialization; a missing or unreadable bundled file throws, so
     * initialization fails instead of starting with a partial set.
     */
    private static final Map<ResourceLocation, BeaconProfile> BUILTINS = builtins();
    /**
     * Starts as the builtin map so lookups work before any data-pack reload; each reload assigns a
     * new unmodifiable map instead of mutating this one.
     */
    private static Map<ResourceLocation, BeaconProfile> server = BUILTINS;
    /**
     * Empty means no catalog has been received, and remote lookups then read the server map
     * instead.
     */
    private static Map<ResourceLocation, BeaconProfile> client = Map.of();
    /**
     * Incremented on every reload and wrapped from Integer.MAX_VALUE back to 1, so it never
     * becomes zero or negative.
     */
    private static int revision = 1;
    public static final String TAG = "FireSupportBeacon";

    public static int revision() { return revision; }

    /**
     * Server-side lookup with no default: an unknown id gives null, unlike get.
     */
    public static BeaconProfile definition(ResourceLocation id) {
        return server.get(LegacyWeaponIds.canonical(id));
    }

    private static Map<ResourceLocation, BeaconProfile> builtins() {
        var out = new LinkedHashMap<ResourceLocation, BeaconProfile>();
        // Each name is both the path of a firesupport id and of its bundled JSON file; the
        // LinkedHashMap keeps this order, which reloads copy and choices lists.
        for (var name : List.of(
                "gunship/prototype_80mm_auto_cannon",
                "gunship/prototype_150mm_cannon",
                "gunship/prototype_150mm_triple_cannon",
                "gunship/90mm_rapid_fire_cannon",
                "gunship/110mm_auto_cannon",
                "gunship/120mm_suppression_cannon",
                "gunship/180mm_cannon",
                "gunship/180mm_quad_cannon",
                "gunship/240mm_cannon",
                "gunship/180mm_rocket_cannon",
                "drone/td_1a",
                "drone/td_1s",
                "drone/venator_a1",
                "drone/lanius_s1",
                "drone/vastator_r1",
                "drone/ignis_f1")) {
            try (InputStream in = BeaconCatalog.class.getResourceAsStream("/data/firesupport/beacon_weapons/" + name + ".json")) {
                var id = new ResourceLocation("firesupport", name);
                if (in == null) throw new IllegalStateException(name);
                out.put(id, BeaconProfile.parse(id, JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()));
            } catch (IOException ex) { throw new IllegalStateException(ex); }
        }
        return Collections.unmodifiableMap(out);
    }

    /**
     * Uses the client map only for remote callers once a catalog has arrived. An unknown id, or
     * one whose drone flag differs from the request, yields the category default, for example a
     * gunship id asked for with drone true returns drone/td_1a. receive rejects catalogs lacking
     * any builtin, so the default stays resolvable.
     */
    public static BeaconProfile get(ResourceLocation id, boolean drone, boolean remote) {
        id = LegacyWeaponIds.canonical(id);
        var map = remote && !client.isEmpty() ? client : server;
        var p = map.get(id);
        return p != null && p.drone() == drone ? p
                : map.get(new ResourceLocation("firesupport", drone ? "drone/td_1a"
                        : "gunship/prototype_80mm_auto_cannon"));
    }

    /**
     * Resolves the id stored on the stack under TAG exactly like get, so an unknown or mismatched
     * stored id still yields the category default.
     */
    public static BeaconProfile selected(ItemStack stack, boolean drone, boolean remote) {
        return get(LegacyWeaponIds.selection(stack, TAG, remote), drone, remote);
    }

    /**
     * Same client-or-server choice as get, filtered by drone flag in map order.
     */
    public static List<BeaconProfile> choices(boolean drone, boolean remote) {
        var base = remote && !client.isEmpty() ? client.values() : server.values();
        return base.stream().filter(p -> p.drone() == drone).toList();
    }

    /**
     * Builds the full map before assigning it, so a rejected catalog leaves the previous client
     * map untouched. Duplicate ids throw, and so does any builtin that is absent or has a
     * different drone flag.
     */
    public static void receive(List<BeaconProfile> entries) {
        var out = new LinkedHashMap<ResourceLocation, BeaconProfile>();
        for (var p : entries) {
            if (out.put(p.id(), p) != null) throw new IllegalArgumentException("Duplicate beacon profile");
        }
        for (var p : BUILTINS.values()) {
            if (!out.containsKey(p.id()) || out.get(p.id()).drone() != p.drone()) {
                throw new IllegalArgumentException("Missing beacon default");
            }
        }
        client = Collections.unmodifiableMap(out);
    }

    /**
     * Clearing makes remote lookups read the server map again.
     */
    public static void reset() { client = Map.of(); }

    public static void store(ItemStack stack, ResourceLocation id) {
        stack.m_41784_().m_128359_(TAG, LegacyWeaponIds.canonical(id).toString());
    }

    /**
     * Returns false without changing anything unless the id is unlocked for the player, the slot
     * is 0 to 8 and equals the inventory value it is compared with, the remaining player checks
     * pass, the held item is a BeaconGunItem and the id names a server profile of that gun's
     * category.
     */
    public static boolean select(ServerPlayer p, int slot, ResourceLocation id) {
        id = LegacyWeaponIds.canonical(id);
        if (!LogisticsService.unlocked(p, id)) return false;
        if (slot < 0 || slot > 8 || slot != p.m_150109_().f_35977_ || !p.m_6084_() || p.m_5833_()
                || !(p.m_21205_().m_41720_() instanceof BeaconGunItem gun) || p.m_6117_()) return false;
        // Only the server map is consulted here, so a received client catalog cannot make an id
        // selectable.
        var profile = server.get(id);
        if (profile == null || profile.drone() != gun.drone) return false;
        // The stack is written only after every check passes; the following calls propagate the
        // change and sendState reports the new state.
        store(p.m_21205_(), id);
        p.m_150109_().m_6596_();
        p.f_36095_.m_38946_();
        BeaconSupport.sendState(p);
        return true;
    }

    public static void sync(ServerPlayer p) {
        // List.copyOf fixes the packet contents against later reloads.
        BeaconNetwork.toPlayer(p, new BeaconNetwork.Catalog(List.copyOf(server.values())));
    }

    @SubscribeEvent public static void reload(AddReloadListenerEvent event) {
        event.addListener(new SimpleJsonResourceReloadListener(new Gson(), "beacon_weapons") {
            // Runs on each data-pack reload with the JSON files under beacon_weapons. Sorting by
            // id means the 64-entry cap rejects the same files on every reload.
            @Override protected void m_5787_(Map<ResourceLocation, JsonElement> in, ResourceManager manager,
                    ProfilerFiller profiler) {
                // Reloads restore builtins. Deleted external replacements must not remain selectable.
                var out = new LinkedHashMap<ResourceLocation, BeaconProfile>(BUILTINS);
                LegacyWeaponIds.canonicalFiles(in).entrySet().stream()
                        .sorted(Map.Entry.comparingByKey())
                        .forEach(e -> {
                    try {
                        var p = BeaconProfile.parse(e.getKey(), e.getValue().getAsJsonObject());
                        // An external file may override a builtin but not move it between drone
                        // and gunship, because get and receive rely on builtins keeping their
                        // category.
                        if (BUILTINS.containsKey(p.id()) && BUILTINS.get(p.id()).drone() != p.drone()) {
                            throw new IllegalArgumentException("Cannot change category");
                        }
                        // Replacing an existing id never counts against the cap; only new ids
                        // beyond 64 are refused. With the 16 builtins, up to 48 new ids fit.
                        if (!out.containsKey(p.id()) && out.size() >= 64) {
                            throw new IllegalArgumentException("Maximum 64 beacon profiles");
                        }
                        out.put(p.id(), p);
                    } catch (RuntimeException ex) {
                        // A bad file is logged and skipped, leaving the other files in the reload.
                        LogUtils.getLogger().warn("Ignoring beacon weapon {}: {}", e.getKey(), ex.getMessage());
                    }
                });
                // The finished map replaces the old one in a single assignment.
                server = Collections.unmodifiableMap(out);
                revision = revision == Integer.MAX_VALUE ? 1 : revision + 1;
            }
        });
    }

    @SubscribeEvent public static void sync(OnDatapackSyncEvent event) {
        // A null player means every listed player receives the catalog.
        if (event.getPlayer() != null) sync(event.getPlayer());
        else event.getPlayerList().m_11314_().forEach(BeaconCatalog::sync);
    }
}
