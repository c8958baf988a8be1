/*
 * Holds the station's recipe catalogue and supply settings as one immutable, validated Catalog
 * value, and keeps the server's current copy in a static field. The built-in defaults are decoded
 * from a bundled JSON resource when the class initializes. A datapack reload builds a candidate by
 * laying datapack recipes over those defaults by id, checks all of it, and swaps it in only if
 * every check passes. server() folds the configured supply values into that copy on each read, and
 * datapack sync and config reloads call LogisticsService.syncCatalog for the affected players.
 */
package mivitec.firesupport.common.logistics;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import mivitec.firesupport.common.compat.LegacyWeaponIds;
import mivitec.firesupport.common.config.SupportConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Canonical game rules for the Support Logistics Station.
 *
 * <p>The built-in JSON is the fallback. A datapack may replace recipes, but a failed reload never
 * exposes a partial replacement. Clients receive the server's validated snapshot on datapack sync.</p>
 */
@Mod.EventBusSubscriber(modid = "firesupport")
public final class LogisticsCatalog {

    /**
     * Immutable snapshot that is also the resource and wire format through encode and decode;
     * every instance has passed the bounds checks and validate, so holders never see a broken
     * prerequisite graph.
     */
    public record Catalog(int supplyValue, int maxPoints, List<LogisticsRecipe> recipes) {

        /**
         * The list is copied before checking, so later changes to the caller's list cannot slip
         * past validation; both values must lie in 1..SupplyAccount.MAX_POINTS, and there may be
         * at most 256 recipes.
         */
        public Catalog {
            recipes = List.copyOf(recipes);
            if (supplyValue < 1 || supplyValue > SupplyAccount.MAX_POINTS
                    || maxPoints < 1 || maxPoints > SupplyAccount.MAX_POINTS || recipes.size() > 256) {
                throw new IllegalArgumentException("Invalid logistics catalogue");
            }
            validate(recipes);
        }

        /**
         * Uses SupplyAccount.LIMIT as the cap; the reload listener builds candidates this way, and
         * server() later replaces both values with the configured ones.
         */
        public Catalog(int supplyValue, List<LogisticsRecipe> recipes) {
            this(supplyValue, SupplyAccount.LIMIT, recipes);
        }

        /**
         * Gives the ids unlocked for a new account: unlock recipes flagged initial, as result
         * strings in catalogue order.
         */
        public List<String> initial() {
            return recipes.stream()
                    .filter(recipe -> !recipe.equipment() && recipe.initial())
                    .map(recipe -> recipe.result().toString())
                    .toList();
        }

        /**
         * Linear scan; the argument is canonicalized first, so a legacy id finds the recipe stored
         * under its current id. Returns null when nothing matches.
         */
        public LogisticsRecipe get(ResourceLocation resource) {
            return recipes.stream()
                    .filter(recipe -> recipe.id().equals(LegacyWeaponIds.canonical(resource)))
                    .findFirst()
                    .orElse(null);
        }

        public String encode() {
            JsonObject document = new JsonObject();
            document.addProperty("supply_value", supplyValue);
            document.addProperty("max_points", maxPoints);
            JsonArray values = new JsonArray();
            for (LogisticsRecipe recipe : recipes) {
                // recipe.json() omits the id, so it is added here; decode takes it out again
                // because parse rejects any field outside its whitelist.
                JsonObject json = recipe.json();
                json.addProperty("id", recipe.id().toString());
                values.add(json);
            }
            document.add("recipes", values);
            return document.toString();
        }

        public static Catalog decode(String encoded) {
            JsonObject document = JsonParser.parseString(encoded).getAsJsonObject();
            ArrayList<LogisticsRecipe> recipes = new ArrayList<>();
            for (JsonElement element : document.getAsJsonArray("recipes")) {
                JsonObject json = element.getAsJsonObject();
                // remove both reads the id and drops it from the object before parse sees it.
                ResourceLocation id = new ResourceLocation(json.remove("id").getAsString());
                recipes.add(LogisticsRecipe.parse(id, json));
            }
            // A missing max_points falls back to SupplyAccount.LIMIT, matching the two-argument
            // constructor, while supply_value is required.
            return new Catalog(LogisticsRecipe.integer(document, "supply_value"),
                    document.has("max_points") ? LogisticsRecipe.integer(document, "max_points") : SupplyAccount.LIMIT,
                    recipes);
        }
    }

    /**
     * Decoded once when the class initializes; a missing or invalid resource throws here and the
     * class cannot be used.
     */
    private static final Catalog BUILTIN = load();
    private static Catalog server = BUILTIN;

    /**
     * Rebuilds only when a configured value differs, which also reruns validation, so a configured
     * value outside 1..SupplyAccount.MAX_POINTS makes the constructor throw. Example: config
     * values 5 and 1000 against a stored 4 and 1000 replace the stored copy with (5, 1000, same
     * recipes).
     */
    public static Catalog server() {
        int value = SupportConfig.supplyPointsPerItem();
        int max = SupportConfig.maxSupplyPoints();
        if (server.supplyValue() != value || server.maxPoints() != max) {
            server = new Catalog(value, max, server.recipes());
        }
        return server;
    }

    private static Catalog load() {
        try (var stream = LogisticsCatalog.class.getResourceAsStream(
                "/data/firesupport/support_logistics_defaults.json")) {
            if (stream == null) throw new IllegalStateException("Missing logistics defaults");
            return Catalog.decode(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException invalid) {
            throw new IllegalStateException(invalid);
        }
    }

    /**
     * Requires unique recipe ids and no two unlock recipes with the same result. Every
     * prerequisite must name the result of some unlock recipe, and prerequisites among unlock
     * recipes must form no cycle. Equipment recipes may require weapons but can never be required.
     */
    static void validate(List<LogisticsRecipe> recipes) {
        HashSet<ResourceLocation> ids = new HashSet<>();
        HashMap<ResourceLocation, LogisticsRecipe> weapons = new HashMap<>();
        for (LogisticsRecipe recipe : recipes) {
            if (!ids.add(recipe.id())) throw new IllegalArgumentException("Duplicate recipe " + recipe.id());
            if (!recipe.equipment() && weapons.put(recipe.result(), recipe) != null) {
                throw new IllegalArgumentException("Duplicate weapon " + recipe.result());
            }
        }
        for (LogisticsRecipe recipe : recipes) {
            for (ResourceLocation requirement : recipe.requires()) {
                // Checking existence here also means visit never gets null from weapons.get.
                if (!weapons.containsKey(requirement)) {
                    throw new IllegalArgumentException("Unknown prerequisite " + requirement);
                }
            }
        }
        for (LogisticsRecipe weapon : weapons.values()) visit(weapon, weapons, new HashSet<>(), new HashSet<>());
    }

    /**
     * Depth-first search: path holds results on the current chain, done holds finished ones.
     * Example: A requires B and B requires A; visiting A adds A, then B, then reaching A again
     * fails path.add and throws.
     */
    private static void visit(LogisticsRecipe recipe, Map<ResourceLocation, LogisticsRecipe> weapons,
                              Set<ResourceLocation> path, Set<ResourceLocation> done) {
        if (done.contains(recipe.result())) return;
        if (!path.add(recipe.result())) {
            throw new IllegalArgumentException("Cyclic prerequisites: " + recipe.result());
        }
        for (ResourceLocation requirement : recipe.requires()) {
            visit(weapons.get(requirement), weapons, path, done);
        }
        // Taking the result off path on the way out lets two branches share a prerequisite without
        // it being taken for a cycle.
        path.remove(recipe.result());
        done.add(recipe.result());
    }

    @SubscribeEvent
    public static void reload(AddReloadListenerEvent event) {
        // Reads JSON files from the support_logistics folder of data packs; a file whose id
        // matches a built-in recipe replaces it, and new ids are appended after the built-ins.
        event.addListener(new SimpleJsonResourceReloadListener(new Gson(), "support_logistics") {
            @Override
            protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager resources,
                                 ProfilerFiller profiler) {
                try {
                    LinkedHashMap<ResourceLocation, LogisticsRecipe> recipes = new LinkedHashMap<>();
                    for (LogisticsRecipe recipe : BUILTIN.recipes()) recipes.put(recipe.id(), recipe);
                    int value = BUILTIN.supplyValue();
                    // Sorting by id fixes the order in which new recipes are appended, whatever
                    // the map's iteration order.
                    for (var entry : LegacyWeaponIds.canonicalFiles(files).entrySet().stream()
                            .sorted(Map.Entry.comparingByKey()).toList()) {
                        JsonObject json = entry.getValue().getAsJsonObject();
                        // The settings file must contain exactly the supply_value field, holding
                        // an integer, and adds no recipe.
                        if (entry.getKey().equals(new ResourceLocation("firesupport", "settings"))) {
                            if (!json.keySet().equals(Set.of("supply_value"))) {
                                throw new IllegalArgumentException("Settings fields");
                            }
                            LogisticsRecipe.integer(json, "supply_value");
                            continue;
                        }
                        recipes.put(entry.getKey(), LogisticsRecipe.parse(entry.getKey(), json));
                    }
                    // Building the candidate runs the structural checks; the loop below adds the
                    // registry checks: equipment outputs and all materials must be registered
                    // items, and air is rejected as a material.
                    Catalog candidate = new Catalog(value, new ArrayList<>(recipes.values()));
                    for (LogisticsRecipe recipe : candidate.recipes()) {
                        if (recipe.equipment() && !ForgeRegistries.ITEMS.containsKey(recipe.result())) {
                            throw new IllegalArgumentException("Unknown output " + recipe.result());
                        }
                        for (LogisticsRecipe.Material material : recipe.materials()) {
                            if (!ForgeRegistries.ITEMS.containsKey(material.item())
                                    || material.item().equals(new ResourceLocation("minecraft:air"))) {
                                throw new IllegalArgumentException("Unknown material " + material.item());
                            }
                        }
                    }
                    // Assigned only after every check has passed, so a half-applied datapack is
                    // never published.
                    server = candidate;
                } catch (RuntimeException invalid) {
                    // Any runtime failure, including Gson accessors throwing on wrongly shaped
                    // JSON, is logged and leaves server at its previous value.
                    LogUtils.getLogger().error(
                            "Invalid support_logistics datapack; keeping previous valid catalogue",
                            invalid);
                }
            }
        });
    }

    @SubscribeEvent
    public static void sync(OnDatapackSyncEvent event) {
        // A non-null player is a single player who needs the catalogue; null means a reload, so
        // every connected player is synced.
        if (event.getPlayer() != null) LogisticsService.syncCatalog(event.getPlayer());
        else for (ServerPlayer player : event.getPlayerList().m_11314_()) LogisticsService.syncCatalog(player);
    }

    @Mod.EventBusSubscriber(modid = "firesupport", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ConfigSync {

        /**
         * Ignores other config specs. With no server running nothing is sent; otherwise the sync
         * is queued on the server thread through execute instead of running on the config event's
         * thread.
         */
        @SubscribeEvent
        public static void reload(ModConfigEvent.Reloading event) {
            if (event.getConfig().getSpec() != SupportConfig.SPEC) return;
            MinecraftServer host = ServerLifecycleHooks.getCurrentServer();
            if (host != null) host.execute(() -> {
                for (ServerPlayer player : host.m_6846_().m_11314_()) {
                    LogisticsService.syncCatalog(player);
                }
            });
        }
    }

    private LogisticsCatalog() {}
}
