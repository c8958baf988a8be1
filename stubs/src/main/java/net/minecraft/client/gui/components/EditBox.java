// Stand-in for Minecraft's EditBox; not the real class. Edits its value for real (typing, backspace, delete,
// cursor keys, select all, max length, filter) and calls its responder on every change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Unlike the game's box, this stub does not draw a border, a blinking cursor or the selection
 * highlight, does not scroll the text, and has no copy, cut or paste keys.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int frame;
    private boolean editable = true;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94151_(Consumer<String> value) {
        responder = value;
    }

    public void m_94120_() {
        frame++;
    }

    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        m_94201_();
        m_94208_(cursorPos);
        changed();
    }

    public String m_94155_() {
        return value;
    }

    private static boolean allowed(char c) {
        return c != 167 && c >= ' ' && c != 127;
    }

    private static String filterText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) if (allowed(c)) out.append(c);
        return out.toString();
    }

    public void m_94164_(String text) {
        int start = Math.min(cursorPos, highlightPos), end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String insert = filterText(text);
        if (room < insert.length()) insert = insert.substring(0, Math.max(0, room));
        value = new StringBuilder(value).replace(start, end, insert).toString();
        m_94196_(start + insert.length());
        m_94208_(cursorPos);
        changed();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    /** Deletes count characters from the cursor (negative: backwards), or the selection if there is one. */
    public void m_94180_(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            m_94164_("");
            return;
        }
        int target = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(target, cursorPos), end = Math.max(target, cursorPos);
        if (start == end) return;
        value = new StringBuilder(value).delete(start, end).toString();
        m_94196_(start);
        m_94208_(cursorPos);
        changed();
    }

    public void m_94196_(int position) {
        cursorPos = Math.max(0, Math.min(value.length(), position));
    }

    public void m_94198_() {
        m_94196_(0);
    }

    public void m_94201_() {
        m_94196_(value.length());
    }

    public void m_94208_(int position) {
        highlightPos = Math.max(0, Math.min(value.length(), position));
    }

    private boolean canConsumeInput() {
        return f_93624_ && m_93696_() && editable;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = (modifiers & 1) != 0, control = (modifiers & 2) != 0;
        // Ctrl with C, X or V does nothing here, and Ctrl with the arrows or backspace does not
        // move or delete by word as in the game's box; an arrow key always moves one character.
        switch (keyCode) {
            case 259 -> m_94180_(-1);
            case 261 -> m_94180_(1);
            case 262, 263 -> {
                m_94196_(cursorPos + (keyCode == 262 ? 1 : -1));
                if (!shift) m_94208_(cursorPos);
            }
            case 268 -> {
                m_94198_();
                if (!shift) m_94208_(cursorPos);
            }
            case 269 -> {
                m_94201_();
                if (!shift) m_94208_(cursorPos);
            }
            default -> {
                if (control && keyCode == 65) {
                    m_94201_();
                    m_94208_(0);
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!canConsumeInput() || !allowed(codePoint)) return false;
        m_94164_(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93624_) return false;
        boolean inside = mouseX >= m_252754_() && mouseX < m_252754_() + f_93618_
                && mouseY >= m_252907_() && mouseY < m_252907_() + f_93619_;
        m_93692_(inside);
        if (m_93696_() && inside && button == 0) {
            // The click is measured from the left of the text with no scroll offset, whereas the
            // game's box also adds the offset of its first shown character.
            int offset = (int) Math.floor(mouseX) - m_252754_() - 4;
            m_94196_(font.m_92834_(value, Math.max(0, offset)).length());
            m_94208_(cursorPos);
            return true;
        }
        return false;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only a black fill and the start of the text that fits are drawn; the game's box also
        // keeps the cursor in view as the text scrolls.
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, -16777216);
        int x = m_252754_() + 4, y = m_252907_() + (f_93619_ - 8) / 2;
        if (value.isEmpty() && hint != null && !m_93696_()) {
            graphics.m_280430_(font, hint, x, y, textColor);
        } else {
            graphics.m_280488_(font, font.m_92834_(value, f_93618_ - 8), x, y, editable ? textColor : textColorUneditable);
        }
    }

    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            changed();
        }
    }

    public void m_94202_(int color) {
        textColor = color;
    }

    public void m_94205_(int color) {
        textColorUneditable = color;
    }

    public void m_94186_(boolean value) {
        editable = value;
    }

    public void m_257771_(Component value) {
        hint = value;
    }
}
