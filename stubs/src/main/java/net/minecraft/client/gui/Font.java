// Stand-in for Minecraft's Font; not the real class. Every character is 6 pixels wide, lines are 9 high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;

    public int m_92895_(String text) {
        // Section-sign formatting codes count as characters here, whereas Minecraft's Font gives
        // them no width.
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    /** The longest prefix of text that fits in width. */
    public String m_92834_(String text, int width) {
        int chars = Math.max(0, width / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= chars) return text;
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Word-wrapped lines no wider than width (a word longer than a line is cut). */
    public List<FormattedCharSequence> m_92923_(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int max = Math.max(1, width / CHAR_WIDTH);
        // Styles are lost, because lines are built from plain strings; Minecraft's split keeps
        // each line's styling.
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (candidate.codePointCount(0, candidate.length()) <= max) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) lines.add(FormattedCharSequence.of(line.toString()));
                line.setLength(0);
                String rest = word;
                while (rest.codePointCount(0, rest.length()) > max) {
                    int cut = rest.offsetByCodePoints(0, max);
                    lines.add(FormattedCharSequence.of(rest.substring(0, cut)));
                    rest = rest.substring(cut);
                }
                line.append(rest);
            }
            lines.add(FormattedCharSequence.of(line.toString()));
        }
        return lines;
    }
}
