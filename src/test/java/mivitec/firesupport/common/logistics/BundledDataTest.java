/*
 * Walks the bundled data folders on the test classpath and feeds each JSON file to its parser.
 * Support patterns must also give no warnings, and a beacon weapon must be a drone exactly when
 * its file sits under the drone folder. The ids of all parsed weapons must equal the set of
 * non-equipment results in the default logistics recipes. So every weapon has a recipe, and no
 * recipe names an unknown weapon.
 */
package mivitec.firesupport.common.logistics;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import mivitec.firesupport.common.beacon.BeaconProfile;
import mivitec.firesupport.common.pattern.SupportPattern;
import mivitec.firesupport.common.satellite.SatelliteProfile;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** Every bundled data file parses with the mod's own parsers, and every weapon can be unlocked. */
class BundledDataTest {
    private static List<Path> files(String folder) throws IOException, URISyntaxException {
        Path root = Path.of(BundledDataTest.class.getResource("/data/firesupport/" + folder).toURI());
        try (Stream<Path> walk = Files.walk(root)) {
            // Paths come back relative to the folder and sorted, so the order does not depend on
            // the file system. The walk stream is closed by try-with-resources.
            return walk.filter(p -> p.toString().endsWith(".json")).map(root::relativize).sorted().toList();
        }
    }

    private static JsonObject read(String folder, Path file) throws IOException {
        // Backslashes from Windows relative paths become slashes, because resource names use
        // slashes.
        return JsonParser.parseString(Files.readString(Path.of(BundledDataTest.class.getResource(
                "/data/firesupport/" + folder + "/" + file.toString().replace('\\', '/')).getPath()))).getAsJsonObject();
    }

    private static ResourceLocation id(Path file) {
        // For example, drone/f.json becomes firesupport:drone/f. A parser may still rename that
        // id, which is why the collected ids are read from the parsed objects.
        return new ResourceLocation("firesupport", file.toString().replace('\\', '/').replace(".json", ""));
    }

    @Test
    void everyBundledFileLoadsAndEveryWeaponHasOneUnlock() throws Exception {
        Set<ResourceLocation> weapons = new HashSet<>();
        for (Path file : files("support_patterns")) {
            JsonObject json = read("support_patterns", file);
            assertTrue(SupportPattern.warnings(json).isEmpty(), file::toString);
            weapons.add(SupportPattern.fromJson(id(file), json).id());
        }
        for (Path file : files("beacon_weapons")) {
            BeaconProfile profile = BeaconProfile.parse(id(file), read("beacon_weapons", file));
            // Path.startsWith compares whole name elements, so drone/x.json matches but
            // drones/x.json does not.
            assertEquals(file.startsWith("drone"), profile.drone(), file::toString);
            weapons.add(profile.id());
        }
        for (Path file : files("satellite_weapons"))
            weapons.add(SatelliteProfile.parse(id(file), read("satellite_weapons", file)).id());

        String defaults = new String(BundledDataTest.class.getResourceAsStream(
                "/data/firesupport/support_logistics_defaults.json").readAllBytes());
        List<LogisticsRecipe> recipes = LogisticsCatalog.Catalog.decode(defaults).recipes();
        LogisticsCatalog.validate(recipes);
        // The recipe results are turned into a set, so the comparison ignores order and repeats.
        assertEquals(weapons, new HashSet<>(recipes.stream().filter(r -> !r.equipment())
                .map(LogisticsRecipe::result).toList()));
    }
}
