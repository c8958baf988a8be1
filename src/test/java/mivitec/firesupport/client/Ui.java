package mivitec.firesupport.client;

import host.Game;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.MutableComponent;

/** Drives the client as a player would: keys, typed text and clicks through the client's own handlers. */
final class Ui {
    private Ui() {
    }

    static void key(Game game, int key) {
        game.client.f_91068_.m_90893_(0, key, 0, 1, 0);
        game.client.f_91068_.m_90893_(0, key, 0, 0, 0);
    }

    /** A key pressed outside any screen, then one game tick for the client to act on it. */
    static void press(Game game, int key) {
        key(game, key);
        game.tick(1);
    }

    static void type(Game game, String text) {
        text.chars().forEach(c -> game.client.f_91068_.m_90889_(0, c, 0));
    }

    /** Left click at a point given in GUI coordinates. */
    static void click(Game game, double x, double y) {
        double scale = game.client.m_91268_().m_85449_();
        game.client.f_91067_.m_91561_(0, x * scale, y * scale);
        game.client.f_91067_.m_91530_(0, 0, 1, 0);
        game.client.f_91067_.m_91530_(0, 0, 0, 0);
    }

    static void click(Game game, AbstractWidget widget) {
        click(game, widget.m_252754_() + widget.m_5711_() / 2.0, widget.m_252907_() + widget.m_93694_() / 2.0);
    }

    /** Replaces the text of an edit box: click into it, select all, type. */
    static void retype(Game game, AbstractWidget box, String text) {
        click(game, box);
        game.client.f_91068_.m_90893_(0, 65, 0, 1, 2);
        type(game, text);
    }

    /** The widgets of the screen whose label has this translation key (or literal text), in order. */
    static List<AbstractWidget> widgets(Screen screen, String label) {
        return screen.m_6702_().stream().filter(w -> w instanceof AbstractWidget a && label.equals(key(a)))
                .map(AbstractWidget.class::cast).toList();
    }

    static AbstractWidget widget(Screen screen, String label) {
        return widgets(screen, label).stream().findFirst().orElse(null);
    }

    static String key(AbstractWidget widget) {
        return widget.m_6035_() instanceof MutableComponent c && c.getKey() != null ? c.getKey() : widget.m_6035_().getString();
    }

    /** Every string the open screen draws in one frame, joined (so wrapped lines read as one). */
    static String drawn(Game game) {
        GuiGraphics graphics = new GuiGraphics(game.client);
        game.client.f_91080_.m_88315_(graphics, 0, 0, 0F);
        return String.join("", graphics.text());
    }
}
