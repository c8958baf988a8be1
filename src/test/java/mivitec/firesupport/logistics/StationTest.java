/*
 * Places a logistics station, opens its screen and drives it through simulated clicks and keys.
 * open places the station with one right click and opens it with a second, returning the
 * StationScreen; click, down and rightClick feed input events and tick so the server reply arrives
 * before the next assertion. The first test deposits supplies, develops astor and manufactures a
 * bombing terminal while tracking SP; the second sends actions straight over the network channel
 * and checks each refusal's reason.
 */
package mivitec.firesupport.logistics;

import host.Game;
import host.StartExample;
import mivitec.firesupport.FireSupport;
import mivitec.firesupport.client.logistics.LogisticsClient;
import mivitec.firesupport.client.logistics.StationScreen;
import mivitec.firesupport.common.logistics.LogisticsContent;
import mivitec.firesupport.common.logistics.LogisticsNetwork;
import mivitec.firesupport.common.logistics.LogisticsService;
import mivitec.firesupport.common.logistics.StationMenu;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.*;

/** J11: the logistics station placed and used; supply, development and manufacture tabs. */
class StationTest {
    private static final ResourceLocation ASTOR = new ResourceLocation("firesupport:bombing/astor");
    @TempDir
    Path world;

    /**
     * Buttons of the current screen in its widget order; the tests pick tabs and actions by index.
     */
    static List<Button> buttons(Game game) {
        return game.client.f_91080_.m_6702_().stream().filter(Button.class::isInstance).map(Button.class::cast).toList();
    }

    /** A left click on the widget, then two game ticks. */
    static void click(Game game, AbstractWidget w) {
        // The widget's centre is in GUI units, so it is multiplied by the GUI scale to get window
        // pixels for the mouse position.
        double scale = game.client.m_91268_().m_85449_();
        game.client.f_91067_.m_91561_(0, (w.m_252754_() + w.m_5711_() / 2.0) * scale, (w.m_252907_() + w.m_93694_() / 2.0) * scale);
        game.client.f_91067_.m_91530_(0, 0, 1, 0);
        game.client.f_91067_.m_91530_(0, 0, 0, 0);
        game.tick(2);
    }

    static void down(Game game) {
        // Action 1 then action 0: a press and a release of the down arrow, which moves the
        // selection one entry.
        for (int action = 1; action >= 0; action--) game.client.f_91068_.m_90893_(0, GLFW.GLFW_KEY_DOWN, 0, action, 0);
        game.tick(1);
    }

    /** A right click with the use key: pressed for a tick, then released. */
    static void rightClick(Game game) {
        game.client.f_91067_.m_91530_(0, 1, 1, 0);
        game.tick(1);
        game.client.f_91067_.m_91530_(0, 1, 0, 0);
        game.tick(2);
    }

    /** Looks down at the ground ahead, places the station from the hotbar and uses it, by right clicks; returns the client's screen. */
    static StationScreen open(Game game) {
        game.player.m_150109_().m_6836_(0, new ItemStack(LogisticsContent.STATION_ITEM.get()));
        // Positioned at 0.5, 64, 0.5 with pitch 50 so the first right click places the station at
        // 0, 64, 1, as asserted below.
        game.client.f_91074_.m_7678_(0.5, 64, 0.5, 0F, 50F);
        game.tick(2);
        rightClick(game);
        assertTrue(game.level.m_8055_(new BlockPos(0, 64, 1)).m_60713_(LogisticsContent.STATION.get()), "station placed");
        assertTrue(game.player.m_21205_().m_41619_(), "the station item is used up");
        // A second right click on the placed station opens its menu on the server and its screen
        // on the client.
        rightClick(game);
        assertInstanceOf(StationMenu.class, game.player.f_36096_);
        return assertInstanceOf(StationScreen.class, game.client.f_91080_);
    }

    @Test
    void supplyDevelopmentAndManufactureThroughTheScreen() {
        try (Game game = StartExample.start(world)) {
            var inv = game.player.m_150109_();
            // 70 supplies in two stacks, so the deposits below total 70 × 100 = 7000 SP.
            inv.m_6836_(1, new ItemStack(LogisticsContent.SUPPLIES.get(), 64));
            inv.m_6836_(2, new ItemStack(LogisticsContent.SUPPLIES.get(), 6));
            inv.m_6836_(3, new ItemStack(Items.f_42416_, 4));
            inv.m_6836_(4, new ItemStack(Items.f_151052_, 2));
            StationScreen screen = open(game);
            assertEquals(0, LogisticsClient.points());
            var account = LogisticsService.account(game.player);

            // supply tab: deposit buttons are the last four (1, 10, 64, all)
            List<Button> b = buttons(game);
            // One supply deposited gives 100 SP.
            click(game, b.get(b.size() - 4));
            assertEquals("deposited", LogisticsClient.message);
            assertEquals(100, account.points());
            // Then 10 and the rest, 59: 1 + 10 + 59 = 70 supplies, 7000 SP.
            click(game, b.get(b.size() - 3));
            click(game, b.get(b.size() - 1));
            assertEquals(7000, account.points());
            assertEquals(0, LogisticsService.inventoryCount(game.player, LogisticsContent.SUPPLIES.get()));
            assertEquals(7000, LogisticsClient.points(), "the client's account view is resynced");

            // development tab: second entry (astor, 200 SP, needs tb_1) is developed
            click(game, buttons(game).get(1));
            down(game);
            assertEquals(ASTOR, screen.visibleRecipeIds().get(1));
            click(game, buttons(game).get(4));
            assertEquals("unlocked", LogisticsClient.message);
            assertTrue(account.unlocked(ASTOR.toString()) && LogisticsClient.developed(ASTOR));
            assertEquals(6800, LogisticsClient.points());
            assertEquals("unlocked", screen.completionKind());

            // manufacture tab: the first equipment (bombing terminal: 4 iron, 2 copper, 100 SP) is crafted
            click(game, buttons(game).get(2));
            click(game, buttons(game).get(4));
            assertEquals("crafted", LogisticsClient.message);
            assertEquals(1, LogisticsService.inventoryCount(game.player, FireSupport.BOMBING.get()));
            assertEquals(1, LogisticsService.inventoryCount(game.client.f_91074_, FireSupport.BOMBING.get()), "slots resent to the client");
            assertEquals(6700, LogisticsClient.points());

            // the inventory key typed into the search box is text and leaves the terminal open
            EditBox search = game.client.f_91080_.m_6702_().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow();
            click(game, search);
            // A key press for E followed by the character e, as GLFW delivers both a key and a
            // character event for one keystroke.
            game.client.f_91068_.m_90893_(0, GLFW.GLFW_KEY_E, 0, 1, 0);
            game.client.f_91068_.m_90889_(0, 'e', 0);
            game.tick(1);
            assertSame(screen, game.client.f_91080_);
            assertEquals("e", search.m_94155_());
        }
    }

    /** Actions the rules refuse answer with their reason and change nothing; the screen shows the reason. */
    @Test
    void refusedActionsAnswerTheirReason() {
        try (Game game = StartExample.start(world)) {
            StationScreen screen = open(game);
            int menu = game.player.f_36096_.f_38840_;
            var account = LogisticsService.account(game.player);
            // A one-element array so the lambda can raise the sequence number it sends.
            int[] seq = {0};
            java.util.function.BiFunction<String, Integer, String> act = (recipe, count) -> {
                // A null recipe sets the flag and sends a placeholder id; the replies expected for
                // it are supply ones.
                LogisticsNetwork.CHANNEL.sendToServer(new LogisticsNetwork.Action(menu, ++seq[0], recipe == null, new ResourceLocation(recipe == null ? "firesupport:settings" : recipe), count));
                game.tick(2);
                // The reply must carry the sequence just sent, so the message read is the answer
                // to this action.
                assertEquals(seq[0], LogisticsClient.replySequence);
                return LogisticsClient.message;
            };
            assertEquals("no_supplies", act.apply(null, 1));
            assertEquals("no_supplies", act.apply(null, 2304));
            // 1 and 2304 reach the supply check and fail it; 5 is answered invalid.
            assertEquals("invalid", act.apply(null, 5));
            assertEquals("no_sp", act.apply(ASTOR.toString(), 1));
            assertEquals("prerequisite", act.apply("firesupport:bombing/astor_plan_f", 1));
            // A fresh account is expected to have tb_1 developed already.
            assertEquals("already_unlocked", act.apply("firesupport:bombing/tb_1", 1));
            account.grant(5000);
            assertEquals("materials", act.apply("firesupport:beacon_gun", 1));
            // Materials are provided and slots 2 to 35 filled, so crafting now fails only for lack
            // of room.
            game.player.m_150109_().m_6836_(0, new ItemStack(Items.f_42416_, 5));
            game.player.m_150109_().m_6836_(1, new ItemStack(Items.f_42403_, 3));
            for (int i = 2; i < 36; i++) game.player.m_150109_().m_6836_(i, new ItemStack(Items.f_42417_));
            assertEquals("inventory_full", act.apply("firesupport:beacon_gun", 1));
            assertEquals(5000, account.points(), "a refused action spends nothing");

            // the development tab shows why the selected entry cannot be developed
            click(game, buttons(game).get(1));
            // Two moves select the third entry, whose prerequisites are missing.
            down(game);
            down(game);
            assertFalse(buttons(game).get(4).f_93623_, "develop is disabled");
            GuiGraphics g = new GuiGraphics(game.client);
            // Rendering the screen into a fresh GuiGraphics collects the reason it shows.
            screen.m_88315_(g, 0, 0, 0);
            assertTrue(g.text().stream().anyMatch(t -> t.equals("Prerequisites not developed")), g.text().toString());
        }
    }
}
