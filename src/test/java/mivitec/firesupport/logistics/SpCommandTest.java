package mivitec.firesupport.logistics;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import host.Game;
import host.StartExample;
import mivitec.firesupport.client.logistics.LogisticsClient;
import mivitec.firesupport.common.logistics.LogisticsCatalog;
import mivitec.firesupport.common.logistics.LogisticsService;
import java.nio.file.Path;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** J12: /firesupport sp grant, unlock, unlock_all for operators (level 2), refused for others. */
class SpCommandTest {
    @TempDir
    Path world;

    @Test
    void operatorsChangeTheirAccountAndOthersAreRefused() throws CommandSyntaxException {
        try (Game game = StartExample.start(world)) {
            var account = LogisticsService.account(game.player);
            var astor = new ResourceLocation("firesupport:bombing/astor");
            for (String line : new String[] {"/firesupport sp grant 500", "/firesupport sp unlock firesupport:bombing/astor", "/firesupport sp unlock_all"}) {
                assertThrows(CommandSyntaxException.class, () -> game.server.runCommand(game.player, line), line);
            }
            assertEquals(0, account.points());
            assertFalse(account.unlocked(astor.toString()));

            game.server.m_6846_().op(game.player.m_20148_(), 2);
            assertEquals(500, game.server.runCommand(game.player, "/firesupport sp grant 500"));
            game.tick(2);
            assertEquals(500, account.points());
            assertEquals(500, LogisticsClient.points(), "synced to the client");
            // only the room below the limit is credited
            assertEquals(99500, game.server.runCommand(game.player, "/firesupport sp grant 100000"));
            assertEquals(100000, account.points());

            assertEquals(1, game.server.runCommand(game.player, "/firesupport sp unlock firesupport:bombing/astor"));
            game.tick(2);
            assertTrue(account.unlocked(astor.toString()) && LogisticsClient.developed(astor));
            // equipment and unknown ids are not weapons: nothing happens
            assertEquals(0, game.server.runCommand(game.player, "/firesupport sp unlock firesupport:beacon_gun"));
            assertEquals(0, game.server.runCommand(game.player, "/firesupport sp unlock firesupport:nothing"));
            assertFalse(account.unlocked("firesupport:beacon_gun"));

            assertEquals(1, game.server.runCommand(game.player, "/firesupport sp unlock_all"));
            game.tick(2);
            for (var r : LogisticsCatalog.server().recipes()) {
                if (!r.equipment()) assertTrue(LogisticsClient.developed(r.result()), r.result().toString());
            }
            assertEquals(100000, account.points(), "unlocks by command cost nothing");
        }
    }
}
