/*
 * Drives the development editors through the real client UI and checks their effect on the server,
 * on disk and back on the client. openEditor turns on the debug editor config, makes the player an
 * operator at level 2, holds an item aimed at one entry, presses R and clicks Editor. The first
 * test edits a bombing pattern's rounds, saves it into the world's editor pack, test-fires it,
 * then drops operator rights and sends a raw save to show the server refuses it. The second does
 * the same for a beacon weapon's range.
 */
package mivitec.firesupport.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import host.Game;
import host.StartExample;
import java.nio.file.Files;
import java.nio.file.Path;
import mivitec.firesupport.FireSupport;
import mivitec.firesupport.client.input.ClientController;
import mivitec.firesupport.client.screen.PatternEditorScreen;
import mivitec.firesupport.client.screen.WeaponEditorScreen;
import mivitec.firesupport.common.beacon.BeaconCatalog;
import mivitec.firesupport.common.config.SupportConfig;
import mivitec.firesupport.common.pattern.PatternCatalog;
import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.strike.SupportNetwork;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** J15: an operator with the debug editor edits a pattern, saves it into the world's data pack and test-fires it. */
class AttackEditorTest {
    /**
     * The path holds a slash, so the saved file lands one folder deeper:
     * support_patterns/bombing/tb_1.json.
     */
    static final ResourceLocation TB_1 = new ResourceLocation("firesupport", "bombing/tb_1");
    @TempDir
    Path world;

    @AfterEach
    void editorOff() {
        // openEditor sets this static config value to true; turning it off after every test stops
        // later tests from seeing the editor as enabled.
        SupportConfig.DEBUG_EDITOR.set(false);
    }

    @Test
    void anOperatorEditsSavesAndTestFiresAPattern() throws Exception {
        try (Game game = StartExample.start(world)) {
            game.player.setGameMode(GameType.CREATIVE);
            var editor = assertInstanceOf(PatternEditorScreen.class, openEditor(game, FireSupport.BOMBING.get(), TB_1));
            assertEquals(TB_1, editor.id());
            AbstractWidget rounds = Ui.widget(editor, "screen.firesupport.field.rounds");
            AbstractWidget save = Ui.widget(editor, "screen.firesupport.editor_save");
            AbstractWidget test = Ui.widget(editor, "screen.firesupport.editor_test");

            // "six" does not parse as a number, so the draft is null and the status names the
            // rounds field.
            Ui.retype(game, rounds, "six");
            assertNull(editor.draft());
            assertTrue(editor.status().contains("rounds"), editor.status());
            assertFalse(save.f_93623_ || test.f_93623_, "an invalid draft can be neither saved nor tested");
            Ui.retype(game, rounds, "9");
            assertNotNull(editor.draft());
            assertTrue(save.f_93623_ && test.f_93623_);
            // Taken before the save so the scaling check below has a base.
            int before = PatternCatalog.get(TB_1, SupportKind.BOMBING, true).count();

            Ui.click(game, save);
            // Three ticks give the request, the reload started by the save and the reply time to
            // pass before anything is read.
            game.tick(3);
            // Same layout saveDefinition builds:
            // datapacks/firesupport_editor/data/<namespace>/<folder>/<path>.json.
            Path file = world.resolve("datapacks/firesupport_editor/data/firesupport/support_patterns/bombing/tb_1.json");
            assertEquals(9, JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("rounds").getAsInt());
            assertEquals(9, PatternCatalog.definition(TB_1).toJson().get("rounds").getAsInt(), "reloaded on the server");
            int after = PatternCatalog.get(TB_1, SupportKind.BOMBING, true).count();
            assertEquals(PatternCatalog.get(TB_1, SupportKind.BOMBING, false).count(), after, "resynced to the client");
            // The count must scale with rounds from 6 to 9, dividing first: a before of 12 gives
            // 12 / 6 × 9 = 18.
            assertEquals(before / 6 * 9, after);
            // A successful save keeps the editor open and clears its pending state.
            assertSame(editor, game.client.f_91080_);
            assertFalse(editor.pending());

            // Test fires the draft at the ground in front of the player.
            game.client.f_91074_.m_146926_(50F);
            // The pitch is set on the client player; two ticks let it reach the server before the
            // test aims.
            game.tick(2);
            Ui.click(game, Ui.widget(editor, "screen.firesupport.editor_test"));
            game.tick(3);
            assertNull(game.client.f_91080_, "a successful test closes the editor");
            assertEquals(1, ClientController.zoneCount(), "the test strike's zone reached the client");

            // Without operator rights the Editor button is gone and the server refuses a save.
            game.server.m_6846_().op(game.player.m_20148_(), 0);
            game.tick(2);
            Ui.press(game, GLFW.GLFW_KEY_R);
            assertNull(Ui.widget(game.client.f_91080_, "screen.firesupport.editor"));
            // The compact toString has no spaces, so this plain replace turns "rounds":9 into
            // "rounds":2.
            String json = PatternCatalog.definition(TB_1).toJson().toString().replace("\"rounds\":9", "\"rounds\":2");
            // The request skips the UI and carries the current revision, so the refusal comes from
            // missing rights, not from a stale revision.
            SupportNetwork.CHANNEL.sendToServer(new SupportNetwork.EditorRequest(7, SupportNetwork.EditorAction.SAVE, TB_1,
                    PatternCatalog.revision(), json));
            game.tick(3);
            // Still 9: the refused save changed neither the catalog nor the data.
            assertEquals(9, PatternCatalog.definition(TB_1).toJson().get("rounds").getAsInt());
        }
    }

    @Test
    void aBeaconWeaponIsEditedInTheWeaponEditor() throws Exception {
        try (Game game = StartExample.start(world)) {
            ResourceLocation cannon = new ResourceLocation("firesupport", "gunship/prototype_80mm_auto_cannon");
            var editor = assertInstanceOf(WeaponEditorScreen.class, openEditor(game, FireSupport.BEACON_GUN.get(), cannon));
            AbstractWidget range = Ui.widget(editor, "screen.firesupport.weapon_field.range");
            // Clicks ">" until range.f_93624_ is true, at most four times, to reach the page with
            // the range field.
            for (int page = 0; page < 4 && !range.f_93624_; page++) Ui.click(game, Ui.widget(editor, ">"));
            Ui.retype(game, range, "-5");
            assertNull(editor.beaconDraft(), "a negative range is refused");
            assertFalse(Ui.widget(editor, "screen.firesupport.editor_save").f_93623_);
            Ui.retype(game, range, "80");
            assertEquals(80, editor.beaconDraft().range());
            Ui.click(game, Ui.widget(editor, "screen.firesupport.editor_save"));
            game.tick(3);
            // Beacon weapons save under the beacon_weapons folder.
            assertTrue(Files.exists(world.resolve("datapacks/firesupport_editor/data/firesupport/beacon_weapons/" + cannon.m_135815_() + ".json")));
            assertEquals(80, BeaconCatalog.definition(cannon).range());
            // The value held by the client's held beacon gun, not only the server catalog, shows
            // the saved range.
            assertEquals(80, BeaconCatalog.selected(game.client.f_91074_.m_21205_(), false, true).range());
        }
    }

    /** An operator with the debug editor enabled: R, then Editor in the selector. */
    private static Screen openEditor(Game game, Item item, ResourceLocation entry) {
        // Config and operator level are set before R is pressed, since the selector offers Editor
        // only when both allow it.
        SupportConfig.DEBUG_EDITOR.set(true);
        game.server.m_6846_().op(game.player.m_20148_(), 2);
        SelectionScreenTest.hold(game, item, entry.toString());
        Ui.press(game, GLFW.GLFW_KEY_R);
        Ui.click(game, Ui.widget(game.client.f_91080_, "screen.firesupport.editor"));
        game.tick(2);
        return game.client.f_91080_;
    }
}
