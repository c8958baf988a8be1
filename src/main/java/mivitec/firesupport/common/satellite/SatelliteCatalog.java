/*
 * Holds satellite weapon profiles in three maps: defaults loaded once from bundled JSON, a server
 * map rebuilt from data packs on each reload, and a client map received over the network. Lookups
 * turn ids into their canonical form with LegacyWeaponIds. Remote lookups read the client map once
 * it is non-empty and the server map until then. Every reload raises a revision number that
 * editors compare against, and a datapack sync sends the server's profile list to one player or to
 * all of them. The profile chosen for an item is stored as a string under TAG on the stack.
 */
package mivitec.firesupport.common.satellite;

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

@Mod.EventBusSubscriber(modid = "firesupport")
public final class SatelliteCatalog {
    /**
     * Starts at 1 and wraps from Integer.MAX_VALUE back to 1, so it is never zero or negative.
     */
    private static int revision = 1;
    public static final String TAG = "FireSupportSatellite";

    public static int revision() {
        return revision;
    }

    /**
     * Reads only the server map and has no fallback, so an unknown id gives null.
     */
    public static SatelliteProfile definition(ResourceLocation id) {
        return server.get(LegacyWeaponIds.canonical(id));
    }

    /**
     * Built at class load; a missing or unparsable bundled file makes class initialization fail.
     */
    private static final Map<ResourceLocation, SatelliteProfile> DEFAULTS = defaults();
    /**
     * Must be declared after DEFAULTS: static fields initialize in order, so this starts non-null.
     */
    private static Map<ResourceLocation, SatelliteProfile> server = DEFAULTS;
    /**
     * Empty means no catalog has been received; remote lookups then use the server map.
     */
    private static Map<ResourceLocation, SatelliteProfile> client = Map.of();

    private static Map<ResourceLocation, SatelliteProfile> defaults() {
        var result = new LinkedHashMap<ResourceLocation, SatelliteProfile>();
        // LinkedHashMap keeps this order, so choices lists the three defaults first.
        for (String name : List.of("helios_laser", "luminous_rain", "orion_strike")) {
            try (InputStream in = SatelliteCatalog.class
                    .getResourceAsStream("/data/firesupport/satellite_weapons/" + name + ".json")) {
                ResourceLocation id = new ResourceLocation("firesupport", name);
                if (in == null) {
                    throw new IllegalStateException(name);
                }
                result.put(id, SatelliteProfile.parse(id, JsonParser
                        .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return Collections.unmodifiableMap(result);
    }

    public static SatelliteProfile get(ResourceLocation id, boolean remote) {
        id = LegacyWeaponIds.canonical(id);
        // Every map this can pick holds the default keys, so the helios_laser fallback is always
        // present.
        Map<ResourceLocation, SatelliteProfile> map = remote && !client.isEmpty() ? client : server;
        return map.getOrDefault(id, map.get(new ResourceLocation("firesupport", "helios_laser")));
    }

    public static SatelliteProfile selected(ItemStack stack, boolean remote) {
        return get(LegacyWeaponIds.selection(stack, TAG, remote), remote);
    }

    public static List<SatelliteProfile> choices(boolean remote) {
        return List.copyOf((remote && !client.isEmpty() ? client : server).values());
    }

    public static void store(ItemStack stack, ResourceLocation id) {
        stack.m_41784_().m_128359_(TAG, LegacyWeaponIds.canonical(id).toString());
    }

    /**
     * Fails without changes unless the id is unlocked, the slot is 0 to 8 and equals f_35977_, the
     * other player checks pass, a SatelliteItem is held and the server map knows the id. On
     * success it stores the id on the stack and sends the new state.
     */
    public static boolean select(ServerPlayer p, int slot, ResourceLocation id) {
        id = LegacyWeaponIds.canonical(id);
        if (!LogisticsService.unlocked(p, id)) {
            return false;
        }
        if (slot < 0 || slot > 8 || slot != p.m_150109_().f_35977_ || !p.m_6084_() || p.m_5833_()
                || !(p.m_21205_().m_41720_() instanceof SatelliteItem) || p.m_6117_()
                || !server.containsKey(id)) {
            return false;
        }
        store(p.m_21205_(), id);
        p.m_150109_().m_6596_();
        p.f_36095_.m_38946_();
        SatelliteSupport.sendState(p);
        return true;
    }

    /**
     * Checks for duplicate ids and for every default id before replacing client, so a rejected
     * list leaves the previous map in place.
     */
    public static void receive(List<SatelliteProfile> entries) {
        LinkedHashMap<ResourceLocation, SatelliteProfile> map = new LinkedHashMap<>();
        for (SatelliteProfile profile : entries) {
            if (map.put(profile.id(), profile) != null) {
                throw new IllegalArgumentException("Duplicate satellite profile");
            }
        }
        if (!map.keySet().containsAll(DEFAULTS.keySet())) {
            throw new IllegalArgumentException("Missing satellite defaults");
        }
        client = Collections.unmodifiableMap(map);
    }

    public static void reset() {
        client = Map.of();
    }

    @SubscribeEvent
    public static void reload(AddReloadListenerEvent event) {
        event.addListener(new SimpleJsonResourceReloadListener(new Gson(), "satellite_weapons") {
            @Override
            protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
                // Starting from DEFAULTS keeps every default id present; a data-pack file with the
                // same id overrides it.
                LinkedHashMap<ResourceLocation, SatelliteProfile> map = new LinkedHashMap<>(DEFAULTS);
                // Sorting by id makes the files that fit under the cap the same on every reload.
                LegacyWeaponIds.canonicalFiles(files).entrySet().stream().sorted(Map.Entry.comparingByKey())
                        .forEach(entry -> {
                    try {
                        // Overrides are always accepted, but a new id is refused once 32 entries
                        // exist. For example, 3 defaults plus 29 new ids reach 32, and the 30th
                        // new id in sorted order is logged and skipped.
                        if (!map.containsKey(entry.getKey()) && map.size() >= 32) {
                            throw new IllegalArgumentException("Maximum 32 satellite profiles");
                        }
                        map.put(entry.getKey(), SatelliteProfile.parse(entry.getKey(), entry.getValue().getAsJsonObject()));
                    } catch (RuntimeException ex) {
                        LogUtils.getLogger()
                                .warn("Ignoring satellite weapon {}: {}", entry.getKey(), ex.getMessage());
                    }
                });
                server = Collections.unmodifiableMap(map);
                // Raised after server is swapped in, so a revision that matches always refers to
                // the new map.
                revision = revision == Integer.MAX_VALUE ? 1 : revision + 1;
            }
        });
    }

    @SubscribeEvent
    public static void sync(OnDatapackSyncEvent event) {
        // A null player means the sync goes to every player in the list.
        if (event.getPlayer() != null) {
            SatelliteNetwork.toPlayer(event.getPlayer(),
                    new SatelliteNetwork.Catalog(choices(false)));
        } else {
            event.getPlayerList().m_11314_().forEach(player ->
                    SatelliteNetwork.toPlayer(player, new SatelliteNetwork.Catalog(choices(false))));
        }
    }
}
