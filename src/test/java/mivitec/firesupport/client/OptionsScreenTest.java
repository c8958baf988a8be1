/*
 * Opens the options screen with O and through the Forge config-screen factory, presses its +, −
 * and preset buttons, and checks that ClientPreferences change only on Save, stop at their bounds,
 * and stay unchanged on Cancel or Escape, with the parent screen shown again. The values are
 * static and saved to the config file, so @AfterEach sets each one touched back to its default and
 * saves the spec before the next test.
 */
package mivitec.firesupport.client;

import static org.junit.jupiter.api.Assertions.*;

import host.Game;
import host.StartExample;
import java.nio.file.Path;
import java.util.List;
import mivitec.firesupport.client.screen.SupportOptionsScreen;
import mivitec.firesupport.common.config.ClientPreferences;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** J16: the options screen changes camera and effect values within bounds; Save writes them, Cancel does not. */
class OptionsScreenTest {
    @TempDir
    Path world;

    @AfterEach
    void defaults() {
        // Every preference either test can change; a value left out here would keep a test's
        // setting into the next run.
        for (ForgeConfigSpec.ConfigValue<?> value : List.of(ClientPreferences.CAMERA_PITCH, ClientPreferences.PAN_SPEED,
                ClientPreferences.AUTO_FIT, ClientPreferences.PARTICLE_LIMIT, ClientPreferences.EFFECT_DENSITY,
                ClientPreferences.SMOKE_TIME, ClientPreferences.EFFECT_DISTANCE, ClientPreferences.SHAKE)) reset(value);
        ClientPreferences.SPEC.save();
    }

    /**
     * The type parameter ties getDefault to set; a wildcard value alone would not accept its own
     * default.
     */
    private static <T> void reset(ForgeConfigSpec.ConfigValue<T> value) {
        value.set(value.getDefault());
    }

    @Test
    void theOptionsKeyEditsAndSavesThePreferences() {
        try (Game game = StartExample.start(world)) {
            Ui.press(game, GLFW.GLFW_KEY_O);
            var screen = assertInstanceOf(SupportOptionsScreen.class, game.client.f_91080_);
            // Five presses push camera pitch from 65 up to 85, where the assertion after Save
            // shows it stops.
            for (int i = 0; i < 5; i++) Ui.click(game, Ui.widgets(screen, "+").get(0));
            // Ten presses on the third − drive pan speed down to its minimum 0.1 and no further.
            for (int i = 0; i < 10; i++) Ui.click(game, Ui.widgets(screen, "−").get(2));
            Ui.click(game, Ui.widget(screen, "options.firesupport.fit"));
            Ui.click(game, Ui.widget(screen, "options.firesupport.effects"));
            Ui.click(game, Ui.widget(screen, "options.firesupport.low"));
            // On the effects page, the third + now steps the particle limit: 128 from the low
            // preset plus 2 × 64 gives 256.
            for (int i = 0; i < 2; i++) Ui.click(game, Ui.widgets(screen, "+").get(2));
            // Still 65: the presses above only change the screen's copy until Save.
            assertEquals(65.0, ClientPreferences.CAMERA_PITCH.get(), "nothing is written before Save");

            Ui.click(game, Ui.widget(screen, "options.firesupport.save"));
            assertNull(game.client.f_91080_);
            assertEquals(85.0, ClientPreferences.CAMERA_PITCH.get(), "pitch stops at its maximum");
            assertEquals(0.1, ClientPreferences.PAN_SPEED.get(), 1e-9, "pan stops at its minimum");
            assertFalse(ClientPreferences.AUTO_FIT.get());
            assertEquals(0.5, ClientPreferences.EFFECT_DENSITY.get());
            assertEquals(2.0, ClientPreferences.SMOKE_TIME.get());
            assertEquals(96, ClientPreferences.EFFECT_DISTANCE.get());
            assertEquals(0.0, ClientPreferences.SHAKE.get());
            assertEquals(256, ClientPreferences.PARTICLE_LIMIT.get(), "low preset 128 plus two steps of 64");
        }
    }

    @Test
    void theModsListButtonReturnsToItsParentAndCancelWritesNothing() {
        try (Game game = StartExample.start(world)) {
            Screen mods = new Screen(Component.m_237113_("Mods")) { };
            game.client.m_91152_(mods);
            // The factory gets the mods screen as parent, which Cancel and Escape must return to.
            Screen options = ConfigScreenHandler.getScreenFactoryFor(ModLoadingContext.get()).orElseThrow().apply(game.client, mods);
            game.client.m_91152_(options);
            Ui.click(game, Ui.widget(options, "options.firesupport.cinematic"));
            Ui.click(game, Ui.widget(options, "options.firesupport.cancel"));
            assertSame(mods, game.client.f_91080_);
            // The cinematic preset was chosen and then cancelled, so the limit stays at 512.
            assertEquals(512, ClientPreferences.PARTICLE_LIMIT.get());

            // A fresh screen from the factory, so none of the cancelled choices carry over into
            // this round.
            game.client.m_91152_(options = ConfigScreenHandler.getScreenFactoryFor(ModLoadingContext.get()).orElseThrow()
                    .apply(game.client, mods));
            Ui.click(game, Ui.widgets(options, "+").get(0));
            Ui.key(game, GLFW.GLFW_KEY_ESCAPE);
            assertSame(mods, game.client.f_91080_);
            // Escape closes the screen like Cancel: the pitch press is dropped.
            assertEquals(65.0, ClientPreferences.CAMERA_PITCH.get(), "Escape leaves without saving");
        }
    }
}
