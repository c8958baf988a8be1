/*
 * Writes a world data pack into the temporary world directory, reloads the server's resources and
 * checks the pattern, beacon, satellite and logistics catalogs on the server and on the client.
 * The pack adds new ids, replaces built-in ones, tries to change a built-in's kind, includes an
 * invalid file and overflows the pattern limit. The finally block deletes the pack and reloads
 * again so the catalogs return to the bundled entries.
 */
package mivitec.firesupport.logistics;

import host.Game;
import host.StartExample;
import mivitec.firesupport.client.logistics.LogisticsClient;
import mivitec.firesupport.common.beacon.BeaconCatalog;
import mivitec.firesupport.common.logistics.LogisticsCatalog;
import mivitec.firesupport.common.pattern.PatternCatalog;
import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.satellite.SatelliteCatalog;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** J19: a world data pack adds and replaces catalog entries on reload; invalid files are skipped; caps hold; clients follow. */
class DataPackTest {
    @TempDir
    Path world;

    static ResourceLocation id(String path) {
        return new ResourceLocation("firesupport", path);
    }

    static void put(Path data, String file, String json) throws IOException {
        Path f = data.resolve(file);
        Files.createDirectories(f.getParent());
        Files.writeString(f, json);
    }

    /**
     * Reloads the currently selected packs, waits for the reload to finish, then ticks twice so
     * the new catalogs reach the client.
     */
    static void reload(Game game) {
        game.server.reloadResources(game.server.getPackRepository().getSelectedIds()).join();
        game.tick(2);
    }

    @Test
    void aWorldDataPackAddsAndReplacesEntriesOnReload() throws IOException {
        Path data = world.resolve("datapacks/test/data/firesupport");
        Files.createDirectories(data);
        try (Game game = StartExample.start(world)) {
            try {
                // Shared pattern body left open after cost, so each file appends its own cost and
                // closing brace.
                String bombing = "{\"format\":2,\"kind\":\"bombing\",\"layout\":\"line\",\"planes\":1,\"rounds\":4,\"width\":20,\"length\":40,\"cost\":";
                put(data, "support_patterns/bombing/custom.json", bombing + "33}");
                put(data, "support_patterns/bombing/tb_1.json", bombing + "7}");
                // Declares strafing under a built-in bombing id; the test expects the kind to stay
                // bombing.
                put(data, "support_patterns/bombing/astor.json", bombing.replace("bombing", "strafing") + "5}");
                // An unknown layout: the file is skipped with a warning and the id stays absent.
                put(data, "support_patterns/strafing/bad.json", "{\"format\":2,\"kind\":\"strafing\",\"layout\":\"nowhere\"}");
                // Forty small patterns p00 to p39; the test expects p00 to p36 to fit and p37
                // onward to be dropped once 64 patterns are held.
                for (int i = 0; i < 40; i++) put(data, String.format("support_patterns/cap/p%02d.json", i), bombing + "1}");
                Path bundled = Path.of("src/main/resources/data/firesupport");
                String gunship = Files.readString(bundled.resolve("beacon_weapons/gunship/180mm_cannon.json"));
                // Copies a bundled gunship file with its cost changed from 80 to 5.
                put(data, "beacon_weapons/gunship/custom.json", gunship.replace("\"cost\":80", "\"cost\":5"));
                // Gunship content under a built-in drone id; the entry is expected to stay a
                // drone.
                put(data, "beacon_weapons/drone/td_1a.json", gunship);
                put(data, "satellite_weapons/custom.json", Files.readString(bundled.resolve("satellite_weapons/helios_laser.json")).replace("\"cost\":0", "\"cost\":11"));
                put(data, "support_logistics/bombing/custom.json", "{\"type\":\"unlock\",\"weapon\":\"firesupport:bombing/custom\",\"sp\":250,\"materials\":[],\"requires\":[\"firesupport:bombing/tb_1\"]}");

                // Standard error is captured during the reload to find the warning, and restored
                // in finally so a failing reload cannot leave it redirected.
                PrintStream err = System.err;
                ByteArrayOutputStream log = new ByteArrayOutputStream();
                System.setErr(new PrintStream(log, true));
                try {
                    reload(game);
                } finally {
                    System.setErr(err);
                }

                // server catalogs
                assertEquals(33, PatternCatalog.definition(id("bombing/custom")).resolve().cost(), "added");
                assertEquals(7, PatternCatalog.definition(id("bombing/tb_1")).resolve().cost(), "replaced");
                assertEquals(SupportKind.BOMBING, PatternCatalog.definition(id("bombing/astor")).kind(), "a built-in keeps its kind");
                assertNull(PatternCatalog.definition(id("strafing/bad")));
                assertTrue(log.toString().contains("firesupport:strafing/bad") && log.toString().contains("Cannot change built-in category"), "warned");
                assertEquals(64, PatternCatalog.serverProfiles().size(), "at most 64 patterns");
                assertNotNull(PatternCatalog.definition(id("cap/p36")));
                assertNull(PatternCatalog.definition(id("cap/p37")));
                assertEquals(5, BeaconCatalog.definition(id("gunship/custom")).cost());
                assertTrue(BeaconCatalog.definition(id("drone/td_1a")).drone(), "a built-in drone stays a drone");
                assertEquals(11, SatelliteCatalog.definition(id("custom")).cost());
                assertEquals(250, LogisticsCatalog.server().get(id("bombing/custom")).sp());

                // the client received the new catalogs
                assertEquals(33, PatternCatalog.get(id("bombing/custom"), SupportKind.BOMBING, true).cost());
                assertEquals(5, BeaconCatalog.get(id("gunship/custom"), false, true).cost());
                assertEquals(11, SatelliteCatalog.get(id("custom"), true).cost());
                assertEquals(250, LogisticsClient.catalog().get(id("bombing/custom")).sp());
            } finally {
                // Deepest paths first, so each file is removed before its directory.
                try (Stream<Path> files = Files.walk(data)) {
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
                reload(game);
            }
        }
    }
}
