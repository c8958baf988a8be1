package mivitec.firesupport.logistics;

import host.Game;
import host.StartExample;
import mivitec.firesupport.FireSupport;
import mivitec.firesupport.common.beacon.BeaconCatalog;
import mivitec.firesupport.common.logistics.LogisticsCatalog;
import mivitec.firesupport.common.logistics.LogisticsSavedData;
import mivitec.firesupport.common.logistics.LogisticsService;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** J21: old weapon ids in item tags, data-pack files and saved data resolve to the current ids; old sound ids are remapped. */
class LegacyIdsTest {
    @TempDir
    Path world;

    @Test
    void oldIdsResolveToCurrentOnes() throws Exception {
        String cannon = "firesupport:gunship/180mm_cannon", old = "firesupport:gunship/single150";
        Path data = world.resolve("datapacks/old/data/firesupport");
        Files.createDirectories(data);
        try (Game game = StartExample.start(world)) {
            // saved entry: an account that names an old id
            LogisticsService.account(game.player).unlock("firesupport:bombing/line");
            LogisticsSavedData.get(game.server).m_77762_();
        }
        try (Game game = StartExample.start(world)) {
            var account = LogisticsService.account(game.player);
            assertTrue(account.unlocked("firesupport:bombing/astor"), "saved unlock read under its current id");
            account.unlock(cannon);
            account.grant(500);

            // data-pack file under an old id replaces the current entry
            Path file = data.resolve("support_logistics/bombing/line.json");
            Files.createDirectories(file.getParent());
            Files.writeString(file, "{\"type\":\"unlock\",\"weapon\":\"firesupport:bombing/astor\",\"sp\":123,\"materials\":[],\"requires\":[]}");
            try {
                DataPackTest.reload(game);
                assertEquals(123, LogisticsCatalog.server().get(new ResourceLocation("firesupport:bombing/astor")).sp());

                // item tag: a gun that still names the old id fires the current weapon and is rewritten
                ItemStack gun = new ItemStack(FireSupport.BEACON_GUN.get());
                gun.m_41784_().m_128359_(BeaconCatalog.TAG, old);
                game.player.m_150109_().m_6836_(0, gun);
                game.client.f_91074_.m_146926_(70F);
                game.tick(2);
                assertFalse(GatingTest.use(game).contains("Radio"), "no notice");
                assertEquals(420, account.points(), "the current weapon's cost is paid");
                assertEquals(cannon, game.player.m_21205_().m_41783_().m_128461_(BeaconCatalog.TAG));
            } finally {
                Files.delete(file);
                DataPackTest.reload(game);
            }
        }

        // sound: a world naming an old sound id gets the current sound
        MissingMappingsEvent.fire(ForgeRegistries.Keys.SOUND_EVENTS, List.of(new ResourceLocation("firesupport:bulge_laser")));
        assertSame(ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("firesupport:helios_laser_loop")),
                ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("firesupport:bulge_laser")));
        assertNotNull(ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("firesupport:bulge_laser")));
    }
}
