// Stand-in for Minecraft's SimpleJsonResourceReloadListener; not the real class.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.LoggerFactory;

public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private final Gson gson;
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) { this.gson = gson; this.directory = directory; }

    /** Parses every data/<ns>/<directory>/<path>.json into id ns:path; unreadable files are skipped with an error. */
    public Map<ResourceLocation, JsonElement> prepare(ResourceManager manager) {
        Map<ResourceLocation, JsonElement> out = new HashMap<>();
        manager.listResources(directory, id -> id.m_135815_().endsWith(".json")).forEach((file, text) -> {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring(directory.length() + 1, path.length() - 5));
            try {
                JsonElement json = gson.fromJson(text, JsonElement.class);
                if (json != null) out.put(id, json);
            } catch (RuntimeException e) {
                LoggerFactory.getLogger(SimpleJsonResourceReloadListener.class).error("Couldn't parse data file {} from {}", id, file, e);
            }
        });
        return out;
    }

    /** apply */
    protected abstract void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler);

    /**
     * Runs prepare and apply at once on the calling thread with an empty profiler; the real
     * listener runs them as separate stages on executors and returns a future.
     */
    @Override public void reload(ResourceManager manager) { m_5787_(prepare(manager), manager, ProfilerFiller.EMPTY); }
}
