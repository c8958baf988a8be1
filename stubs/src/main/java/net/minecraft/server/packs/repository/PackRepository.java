// Stand-in for Minecraft's PackRepository: the class path pack plus one pack per entry of <world>/datapacks;
// not the real class.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Packs here are bare lists of folder roots from the class path and the world's datapacks folder,
 * with no pack metadata; the real class is built from RepositorySource instances and holds Pack
 * objects.
 */
public class PackRepository {
    public static final String CLASSPATH = "mod_resources";
    private final Path datapacks;
    private final Map<String, List<Path>> available = new LinkedHashMap<>();
    private final Set<String> selected = new LinkedHashSet<>();

    public PackRepository(Path datapacks) { this.datapacks = datapacks; reload(); selected.addAll(available.keySet()); }

    /** Finds the packs again (class path roots holding data/, and every folder in the world's datapacks). */
    public void reload() {
        available.clear();
        available.put(CLASSPATH, classpathRoots());
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> s = Files.list(datapacks)) {
                s.filter(Files::isDirectory).sorted().forEach(p -> available.put("file/" + p.getFileName(), List.of(p)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        selected.retainAll(available.keySet());
    }

    public Collection<String> getSelectedIds() { return List.copyOf(selected); }
    public void setSelected(Collection<String> ids) {
        selected.clear();
        selected.add(CLASSPATH);
        for (String id : ids) if (available.containsKey(id)) selected.add(id);
    }
    /** Roots of the selected packs, class path first. */
    public List<Path> selectedRoots() {
        List<Path> out = new ArrayList<>();
        for (String id : selected) out.addAll(available.getOrDefault(id, List.of()));
        return out;
    }

    private static List<Path> classpathRoots() {
        List<Path> out = new ArrayList<>();
        try {
            var urls = PackRepository.class.getClassLoader().getResources("data");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                URI uri = url.toURI();
                if ("file".equals(uri.getScheme())) out.add(Path.of(uri).getParent());
                else if ("jar".equals(uri.getScheme())) {
                    FileSystem fs;
                    try { fs = FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException e) { fs = FileSystems.getFileSystem(uri); }
                    out.add(fs.getPath("/"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot list class path data", e);
        }
        return out;
    }
}
