/*
 * Covers the /firesupport sp command typed on the client. type sends a line and returns only the
 * chat lines added in the next two ticks. The player is refused all three subcommands before being
 * made an operator at level 2, then grants points up to the 100000 limit, unlocks one weapon, has
 * equipment and unknown ids ignored, and unlocks all weapons at no cost.
 */
package mivitec.firesupport.logistics;

import host.Game;
import host.StartExample;
import mivitec.firesupport.client.logistics.LogisticsClient;
import mivitec.firesupport.common.logistics.LogisticsCatalog;
import mivitec.firesupport.common.logistics.LogisticsService;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** J12: /firesupport sp grant, unlock, unlock_all typed by operators (level 2), refused for others. */
class SpCommandTest {
    /**
     * The one line a refused or malformed command returns.
     */
    private static final List<String> REFUSED = List.of("Unknown or incomplete command");
    @TempDir
    Path world;

    /** The player types the command line on the client; returns the chat lines that come back. */
    static List<String> type(Game game, String line) {
        List<Component> chat = game.client.f_91074_.messages;
        int before = chat.size();
        // Sent without the leading slash.
        game.client.m_91403_().sendCommand(line.substring(1));
        game.tick(2);
        return chat.subList(before, chat.size()).stream().map(Component::getString).toList();
    }

    @Test
    void operatorsChangeTheirAccountAndOthersAreRefused() {
        try (Game game = StartExample.start(world)) {
            var account = LogisticsService.account(game.player);
            var astor = new ResourceLocation("firesupport:bombing/astor");
            // Before the player is an operator each subcommand is refused and nothing changes.
            for (String line : new String[] {"/firesupport sp grant 500", "/firesupport sp unlock firesupport:bombing/astor", "/firesupport sp unlock_all"}) {
                assertEquals(REFUSED, type(game, line), line);
            }
            assertEquals(0, account.points());
            assertFalse(account.unlocked(astor.toString()));

            game.server.m_6846_().op(game.player.m_20148_(), 2);
            assertEquals(List.of("+500 SP (500/100000)"), type(game, "/firesupport sp grant 500"));
            assertEquals(500, LogisticsClient.points(), "synced to the client");
            // A non-numeric amount fails to parse and gets the same refusal.
            assertEquals(REFUSED, type(game, "/firesupport sp grant lots"));
            // only the room below the limit is credited
            assertEquals(List.of("+99500 SP (100000/100000)"), type(game, "/firesupport sp grant 100000"));
            assertEquals(100000, account.points());

            type(game, "/firesupport sp unlock firesupport:bombing/astor");
            assertTrue(account.unlocked(astor.toString()) && LogisticsClient.developed(astor));
            // equipment and unknown ids are not weapons: nothing happens
            assertEquals(List.of(), type(game, "/firesupport sp unlock firesupport:beacon_gun"));
            type(game, "/firesupport sp unlock firesupport:nothing");
            assertFalse(account.unlocked("firesupport:beacon_gun") || account.unlocked("firesupport:nothing"));

            type(game, "/firesupport sp unlock_all");
            for (var r : LogisticsCatalog.server().recipes()) {
                // Equipment recipes are skipped; every other result must show as developed on the
                // client.
                if (!r.equipment()) assertTrue(LogisticsClient.developed(r.result()), r.result().toString());
            }
            assertEquals(100000, account.points(), "unlocks by command cost nothing");
        }
    }
}
