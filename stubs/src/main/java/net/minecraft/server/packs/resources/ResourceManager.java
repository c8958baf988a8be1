// Stand-in for Minecraft's ResourceManager: the data/ folders of the selected packs (class path first, world data
// packs after, so later packs replace earlier files); not the real interface.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    private final List<Path> roots;

    /** Each root holds a data/ folder. */
    public ResourceManager(List<Path> roots) { this.roots = List.copyOf(roots); }

    /** Files under data/<ns>/<folder>/ whose id (ns:folder/path) passes the filter, with their text; later roots win. */
    public Map<ResourceLocation, String> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, String> out = new LinkedHashMap<>();
        for (Path root : roots) {
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path ns : (Iterable<Path>) namespaces::iterator) {
                    Path dir = ns.resolve(folder);
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path f : (Iterable<Path>) files::iterator) {
                            if (!Files.isRegularFile(f)) continue;
                            String rel = dir.relativize(f).toString().replace('\\', '/');
                            ResourceLocation id = ResourceLocation.m_135820_(strip(ns.getFileName().toString()) + ":" + folder + "/" + rel);
                            if (id != null && filter.test(id)) out.put(id, Files.readString(f, StandardCharsets.UTF_8));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return out;
    }

    private static String strip(String name) { return name.endsWith("/") ? name.substring(0, name.length() - 1) : name; }
}
