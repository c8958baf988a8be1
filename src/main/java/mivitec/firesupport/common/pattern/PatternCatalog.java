/*
 * Keeps the registry of support patterns that strikes draw from, with a server map and a client
 * map. The server map starts as the bundled patterns read at class initialisation. Each datapack
 * reload replaces it with those patterns merged with valid datapack files and bumps the revision
 * counter. The client map is filled only from received profile lists; lookups made client side use
 * it when it is non-empty and fall back to server profiles otherwise. Selecting a pattern stores
 * its canonical id on the held item, and datapack sync events push the resolved profiles to
 * players.
 */
package mivitec.firesupport.common.pattern;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import mivitec.firesupport.common.compat.LegacyWeaponIds;
import mivitec.firesupport.common.logistics.LogisticsService;
import mivitec.firesupport.common.strike.MissionManager;
import mivitec.firesupport.common.strike.SupportItem;
import mivitec.firesupport.common.strike.SupportNetwork;

import java.io.IOException;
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

/****************************************************************
 * Server-side pattern registry and datapack reload listener.
 *
 ****************************************************************/
@Mod.EventBusSubscriber(modid = "firesupport")
public final class PatternCatalog {
    private static final String TAG = "FireSupportPattern";
    /**
     * Must be declared before server: static fields initialise in textual order, and otherwise
     * server would start as null.
     */
    private static final Map<ResourceLocation, SupportPattern> BUILTINS = builtins();
    private static Map<ResourceLocation, SupportPattern> server = BUILTINS;
    /**
     * Starts at 0 and rises by one after each completed datapack reload.
     */
    private static int revision;
    public static int revision() { return revision; }
    public static SupportPattern definition(ResourceLocation id) {
        return server.get(LegacyWeaponIds.canonical(id));
    }
    /**
     * Empty until receive() runs, and empty again after resetClient(). An empty map makes
     * client-side lookups use the server profiles.
     */
    private static Map<ResourceLocation, SupportPattern.Profile> client = Map.of();

    /* Built-in patterns use the same datapack format and are replaceable by data with the same id. */
    private static Map<ResourceLocation, SupportPattern> builtins() {
        LinkedHashMap<ResourceLocation, SupportPattern> m = new LinkedHashMap<>();
        // There are 26 bundled ids, and each must have a JSON file on the classpath.
        String[] ids = {"bombing/tb_1","bombing/astor","bombing/astor_plan_f","bombing/astor_plan_x",
                "bombing/astor_plan_w3","bombing/astor_ii","bombing/raven","bombing/veil_smoke","bombing/veil_napalm",
                "strafing/ts_1","strafing/falcon","strafing/falcon_plan_f","strafing/falcon_plan_x",
                "strafing/falcon_w3","strafing/falcon_plan_x9","strafing/falcon_plan_x18",
                "artillery/ar_01","artillery/ar_01_plan_f","artillery/ar_01_plan_w","artillery/ar_02","artillery/dar_10",
                "missile/tm_1","missile/wolf_r4","missile/wolf_r6","missile/hornet","missile/atlas"};
        for (String path : ids) {
            try (var stream = PatternCatalog.class.getResourceAsStream("/data/firesupport/support_patterns/"+path+".json")) {
                if (stream == null) throw new IllegalStateException("Missing bundled pattern "+path);
                var json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
                // Bundled files must declare format 2. Datapack files are not checked here.
                if (!json.has("format") || json.get("format").getAsInt() != 2) throw new IllegalStateException("Bundled patterns require format 2");
                ResourceLocation id = new ResourceLocation("firesupport", path);
                m.put(id, SupportPattern.fromJson(id, json));
            } catch (IOException | RuntimeException e) {
                // Any failure is rethrown from static initialisation, so the class cannot load
                // with a partial set of bundled patterns.
                throw new IllegalStateException("Cannot load bundled support pattern "+path, e);
            }
        }
        return Collections.unmodifiableMap(m);
    }
    /**
     * Every default id is a bundled pattern. Reloads can replace bundled entries but never remove
     * them or change their kind, so server.get(defaultId(k)) always finds a pattern of kind k.
     */
    public static ResourceLocation defaultId(SupportKind k){return new ResourceLocation("firesupport",switch(k){
        case BOMBING->"bombing/tb_1";case STRAFING->"strafing/ts_1";case ARTILLERY->"artillery/ar_01";case MISSILE->"missile/tm_1";});}
    /**
     * Order follows the map: bundled patterns in listed order, then datapack additions in id
     * order.
     */
    public static List<SupportPattern.Profile> serverProfiles(){return server.values().stream().map(SupportPattern::resolve).toList();}
    public static void receive(List<SupportPattern.Profile> entries){LinkedHashMap<ResourceLocation,SupportPattern.Profile>m=new LinkedHashMap<>();
        // A duplicate throws before client is assigned, so the previous client map stays in place.
        for(var p:entries){if(m.put(p.id(),p)!=null)throw new IllegalArgumentException("Duplicate pattern");}client=Collections.unmodifiableMap(m);}
    public static void resetClient(){client=Map.of();}
    public static List<SupportPattern.Profile> choices(SupportKind kind,boolean clientSide){
        return(clientSide&&!client.isEmpty()?client.values().stream():serverProfiles().stream()).filter(p->p.kind()==kind).toList();}
    public static SupportPattern.Profile get(ResourceLocation id,SupportKind kind,boolean clientSide){
        id = LegacyWeaponIds.canonical(id);
        // If the id is unknown or belongs to another kind, the kind's default is returned. On the
        // client this can be null if the received list lacks it.
        if(clientSide&&!client.isEmpty()){SupportPattern.Profile p=client.get(id);return p!=null&&p.kind()==kind?p:client.get(defaultId(kind));}
        // Example: asking for strafing/falcon with kind BOMBING returns bombing/tb_1, resolved.
        SupportPattern p=server.get(id);return(p!=null&&p.kind()==kind?p:server.get(defaultId(kind))).resolve();}
    public static SupportPattern.Profile selected(ItemStack stack,SupportKind kind,boolean clientSide){
        return get(LegacyWeaponIds.selection(stack, TAG, clientSide),kind,clientSide);}
    public static void store(ItemStack stack,ResourceLocation id){
        stack.m_41784_().m_128359_(TAG,LegacyWeaponIds.canonical(id).toString());}
    public static boolean select(ServerPlayer p,int slot,ResourceLocation id){
        id = LegacyWeaponIds.canonical(id);
        // Returns false without touching the item when any check fails: the pattern is locked, the
        // slot is wrong or outside 0..8, the player state is unsuitable, the held item is not a
        // SupportItem, or the pattern is unknown or of another kind.
        if(!LogisticsService.unlocked(p,id)||slot!=p.m_150109_().f_35977_||slot<0||slot>8||p.m_6117_()||!p.m_6084_()||p.m_5833_()||
            !(p.m_21205_().m_41720_()instanceof SupportItem item)||server.get(id)==null||server.get(id).kind()!=item.kind)return false;
        // The item tag is written first, so the Selected packet and state update that follow
        // reflect the new choice.
        store(p.m_21205_(),id); p.m_150109_().m_6596_(); p.f_36095_.m_38946_();
        SupportNetwork.toPlayer(p,new SupportNetwork.Selected(slot,id)); MissionManager.sendState(p); return true;}
    public static void sync(ServerPlayer p){SupportNetwork.toPlayer(p,new SupportNetwork.Patterns(serverProfiles()));}

    @SubscribeEvent public static void reload(AddReloadListenerEvent e){
        e.addListener(new SimpleJsonResourceReloadListener(new Gson(),"support_patterns"){
            @Override protected void m_5787_(Map<ResourceLocation,JsonElement>files,ResourceManager resources,ProfilerFiller profiler){
                // Starting from the bundled map means a datapack file with a bundled id replaces
                // that entry, and any other id is added.
                LinkedHashMap<ResourceLocation,SupportPattern>result=new LinkedHashMap<>(BUILTINS);
                // Files are sorted by id, so the 64-entry cap always rejects the same files. The
                // 26 bundled entries count toward it, leaving room for 38 new ids.
                LegacyWeaponIds.canonicalFiles(files).entrySet().stream().sorted(Map.Entry.comparingByKey())
                        .forEach(entry->{
                    try{var json=entry.getValue().getAsJsonObject();SupportPattern p=SupportPattern.fromJson(entry.getKey(),json);
                        for(String warning:SupportPattern.warnings(json))LogUtils.getLogger().warn("Support pattern {}: {}",entry.getKey(),warning);
                        // Replacing a bundled id does not grow the map, so it is exempt from the
                        // cap.
                        if(!BUILTINS.containsKey(p.id())&&result.size()>=64)throw new IllegalArgumentException("Maximum 64 support patterns");
                        if(BUILTINS.containsKey(p.id())&&BUILTINS.get(p.id()).kind()!=p.kind())throw new IllegalArgumentException("Cannot change built-in category");
                        result.put(p.id(),p);
                    }catch(RuntimeException error){LogUtils.getLogger().warn("Ignoring invalid support pattern {}: {}",entry.getKey(),error.getMessage());}});
                // The new map is built completely before it is published, so readers see either
                // the old set or the new one.
                server=Collections.unmodifiableMap(result);revision++;
            }});}
    /**
     * A null player means a full reload sync, and every online player receives the profiles.
     */
    @SubscribeEvent public static void synced(OnDatapackSyncEvent e){if(e.getPlayer()!=null)sync(e.getPlayer());else for(ServerPlayer p:e.getPlayerList().m_11314_())sync(p);}
    private PatternCatalog(){}
}
