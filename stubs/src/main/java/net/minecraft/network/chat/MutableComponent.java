// Stand-in for Minecraft's MutableComponent; not the real class.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;

/**
 * Here %d is filled like %s, and an argument index past the end fills in an empty string.
 * Minecraft's translatable text accepts only %s and %%, and treats a bad index as a format error.
 */
public class MutableComponent implements Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private final String literal, key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> formats = new ArrayList<>();

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** Translation key, or null for literal text. */
    public String getKey() { return key; }
    public Object[] getArgs() { return args; }

    /** append */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }
    public MutableComponent m_130946_(String text) { return m_7220_(Component.m_237113_(text)); }
    /** withStyle */
    public MutableComponent m_130940_(ChatFormatting format) {
        formats.add(format);
        return this;
    }

    @Override public MutableComponent m_6881_() {
        MutableComponent c = new MutableComponent(literal, key, args);
        c.siblings.addAll(siblings);
        c.formats.addAll(formats);
        return c;
    }

    private String own() {
        if (literal != null) return literal;
        String format = LANG.get(key);
        if (format == null) return key;
        StringBuilder out = new StringBuilder();
        Matcher m = ARG.matcher(format);
        int next = 0, end = 0;
        while (m.find()) {
            out.append(format, end, m.start());
            end = m.end();
            if (m.group(2).equals("%")) { out.append('%'); continue; }
            int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            Object a = i >= 0 && i < args.length ? args[i] : "";
            out.append(a instanceof Component c ? c.getString() : String.valueOf(a));
        }
        return out.append(format.substring(end)).toString();
    }

    @Override public String getString() {
        StringBuilder b = new StringBuilder(own());
        for (Component s : siblings) b.append(s.getString());
        return b.toString();
    }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(c.literal, literal) && Objects.equals(c.key, key)
                && Arrays.equals(c.args, args) && c.siblings.equals(siblings) && c.formats.equals(formats);
    }
    @Override public int hashCode() { return Objects.hash(literal, key, Arrays.hashCode(args), siblings); }
    @Override public String toString() {
        return (literal != null ? "literal{" + literal + "}" : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}")
                + (siblings.isEmpty() ? "" : siblings.toString());
    }
}
