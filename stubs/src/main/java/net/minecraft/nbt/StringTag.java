// Stand-in for Minecraft's StringTag; not the real class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * toString always uses double quotes here; Minecraft uses single quotes when the first quote in
 * the value is a double quote.
 */
public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = value; }

    /** valueOf */
    public static StringTag m_129297_(String value) {
        if (value == null) throw new NullPointerException("Null string not allowed");
        return new StringTag(value);
    }

    @Override public byte getId() { return 8; }
    @Override public Tag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }
    @Override public String m_7916_() { return value; }
    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
    @Override public String toString() { return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
}
