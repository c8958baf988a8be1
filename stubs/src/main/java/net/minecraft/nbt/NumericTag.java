// Stand-in for Minecraft's NumericTag; not the real class. One base for the six number tags.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Reading a float or double tag as an int, long or byte truncates toward zero here, so -1.5 gives
 * -1, where Minecraft floors it to -2. equals uses Number.equals, so NaN equals NaN and 0.0
 * differs from -0.0, the reverse of Minecraft's == comparison.
 */
public abstract class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    NumericTag(int id, Number value) {
        this.id = (byte) id;
        this.value = value;
    }

    @Override public byte getId() { return id; }
    @Override public Tag copy() { return this; }
    public int getAsInt() { return value.intValue(); }
    public long getAsLong() { return value.longValue(); }
    public double getAsDouble() { return value.doubleValue(); }
    public float getAsFloat() { return value.floatValue(); }
    public byte getAsByte() { return value.byteValue(); }
    @Override public String m_7916_() { return value.toString(); }

    @Override public void write(DataOutput out) throws IOException {
        switch (id) {
            case 1 -> out.writeByte(value.byteValue());
            case 2 -> out.writeShort(value.shortValue());
            case 3 -> out.writeInt(value.intValue());
            case 4 -> out.writeLong(value.longValue());
            case 5 -> out.writeFloat(value.floatValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }

    @Override public boolean equals(Object o) { return o instanceof NumericTag n && n.id == id && n.value.equals(value); }
    @Override public int hashCode() { return value.hashCode() * 31 + id; }
    @Override public String toString() { return value + (id == 1 ? "b" : id == 2 ? "s" : id == 4 ? "L" : id == 5 ? "f" : id == 6 ? "d" : ""); }
}
