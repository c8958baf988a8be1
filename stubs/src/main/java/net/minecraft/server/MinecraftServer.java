// Stand-in for Minecraft's integrated MinecraftServer: one overworld, a player list, data packs, saved data under
// the world folder, and a tick loop driven by the host (tickServer / runTicks); not the real class.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements Executor {
    private static final Logger LOG = LoggerFactory.getLogger(MinecraftServer.class);
    private final Path worldDir;
    private final RegistryAccess registries = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final PackRepository packs;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private Thread thread;
    private volatile boolean running;
    private int tickCount;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.packs = new PackRepository(worldDir.resolve(LevelResource.DATAPACK_DIR.m_78187_()));
    }

    // ---- lifecycle ----
    /** Starts on the calling thread (which becomes the server thread): level, data packs, commands, ServerStarting/Started. */
    public void start() {
        thread = Thread.currentThread();
        ServerLifecycleHooks.handleServerAboutToStart(this);
        ServerLevel overworld = new ServerLevel(this, Level.f_46428_, worldDir.toFile());
        levels.put(Level.f_46428_, overworld);
        reloadData();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(overworld));
        overworld.loadEntities();
        running = true;
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
        LOG.info("Server started in {}", worldDir);
    }

    /** ServerStopping, players logged out, everything saved, levels unloaded, ServerStopped. */
    public void stop() {
        if (!running) return;
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        playerList.logoutAll();
        runTasks();
        for (ServerLevel level : levels.values()) level.save();
        for (ServerLevel level : levels.values()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        running = false;
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ServerLifecycleHooks.clearCurrentServer();
        LOG.info("Server stopped after {} ticks", tickCount);
    }


    /** One server tick: ServerTickEvent START, queued tasks, each level (LevelTickEvent around its tick), ServerTickEvent END. */
    public void tickServer() {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        runTasks();
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level));
            level.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        runTasks();
        if (tickCount % 6000 == 0) saveAll();
    }

    public void saveAll() {
        playerList.saveAll();
        for (ServerLevel level : levels.values()) level.save();
    }

    private void runTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    /** Runs now when called on the server thread, else at the next tick. */
    @Override public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run(); else tasks.add(task);
    }

    // ---- access ----
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    /**
     * Only the overworld is created in start, so any other dimension key gives null here, where
     * the real server also holds the nether and the end.
     */
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }
    /**
     * Returns a copy of the level list, where the real method returns the live values view of its
     * map.
     */
    public Iterable<ServerLevel> m_129785_() { return List.copyOf(levels.values()); }
    public PlayerList m_6846_() { return playerList; }
    public RegistryAccess m_206579_() { return registries; }
    /** Runs a command line as that player (null: as the server console). */
    public int runCommand(net.minecraft.server.level.ServerPlayer player, String line) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return commands.execute(line.startsWith("/") ? line.substring(1) : line, new CommandSourceStack(this, player));
    }
    /** A command the player typed: run as that player; a refused or malformed command answers with its error. */
    public void performCommand(net.minecraft.server.level.ServerPlayer player, String command) {
        try {
            runCommand(player, command);
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            new CommandSourceStack(this, player).sendFailure(net.minecraft.network.chat.Component.m_237113_(e.getMessage()));
        }
    }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.m_78187_()).normalize(); }
    public PackRepository getPackRepository() { return packs; }

    // ---- data packs ----
    /** Selects those packs and reloads all server data from them. */
    public CompletableFuture<Void> reloadResources(Collection<String> selected) {
        try {
            packs.setSelected(selected);
            reloadData();
            MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(playerList, null));
            // The reload finishes before this returns, so the future is already done; the real
            // server's reload completes later, asynchronously.
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** Damage types, block tags, then every listener that mods add through AddReloadListenerEvent. */
    private void reloadData() {
        ResourceManager manager = new ResourceManager(packs.selectedRoots());
        // Damage types are rebuilt from the packs on every reload here; the real server reads
        // data-pack damage types only when the world loads.
        Registry<DamageType> damage = registries.m_175515_(Registries.f_268580_);
        DamageTypes.bootstrap(damage);
        manager.listResources("damage_type", id -> id.m_135815_().endsWith(".json")).forEach((file, text) -> {
            try {
                JsonObject json = JsonParser.parseString(text).getAsJsonObject();
                // Only message_id and exhaustion are read; the scaling, effects and death message
                // type that the real damage type format carries are ignored.
                damage.register(strip(file, "damage_type"), new DamageType(json.get("message_id").getAsString(),
                        json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0F));
            } catch (RuntimeException e) {
                LOG.warn("Skipping damage type {}: {}", file, e.toString());
            }
        });
        Map<ResourceLocation, String> tags = manager.listResources("tags/blocks", id -> id.m_135815_().endsWith(".json"));
        tags.keySet().forEach(file -> Blocks.setTag(strip(file, "tags/blocks"), blockTag(tags, file, new HashSet<>())));
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(event);
        for (PreparableReloadListener listener : event.getListeners()) listener.reload(manager);
    }

    private static ResourceLocation strip(ResourceLocation file, String folder) {
        String p = file.m_135815_();
        return new ResourceLocation(file.m_135827_(), p.substring(folder.length() + 1, p.length() - 5));
    }

    private static Set<ResourceLocation> blockTag(Map<ResourceLocation, String> files, ResourceLocation file, Set<ResourceLocation> seen) {
        Set<ResourceLocation> out = new HashSet<>();
        if (!seen.add(file) || !files.containsKey(file)) return out;
        try {
            for (var v : JsonParser.parseString(files.get(file)).getAsJsonObject().getAsJsonArray("values")) {
                // An object entry's required flag is ignored, and a tag reference that is missing
                // or already seen adds nothing, where Minecraft fails the load on an unresolved
                // required reference.
                String s = v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString();
                if (s.startsWith("#")) {
                    ResourceLocation t = new ResourceLocation(s.substring(1));
                    out.addAll(blockTag(files, new ResourceLocation(t.m_135827_(), "tags/blocks/" + t.m_135815_() + ".json"), seen));
                } else out.add(new ResourceLocation(s));
            }
        } catch (RuntimeException e) {
            LOG.warn("Skipping block tag {}: {}", file, e.toString());
        }
        return out;
    }
}
