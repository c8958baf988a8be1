// Stand-in for Minecraft's CompoundTag; not the real class. Typed string-keyed map of tags.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keys keep the order in which they were first put, so getAllKeys, write and toString follow that
 * order; Minecraft's CompoundTag holds its tags in a HashMap, whose iteration order does not
 * follow insertion. toString also leaves keys unsorted and unquoted, while Minecraft's text form
 * sorts the keys and quotes those that are not simple names.
 */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {}

    /** put */
    public Tag m_128365_(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }
    /** putInt, putLong, putDouble, putFloat, putString, putBoolean, putByte */
    public void m_128405_(String key, int v) { tags.put(key, IntTag.valueOf(v)); }
    public void m_128356_(String key, long v) { tags.put(key, LongTag.valueOf(v)); }
    public void m_128347_(String key, double v) { tags.put(key, DoubleTag.valueOf(v)); }
    public void m_128350_(String key, float v) { tags.put(key, FloatTag.valueOf(v)); }
    public void m_128359_(String key, String v) { tags.put(key, StringTag.m_129297_(v)); }
    public void m_128379_(String key, boolean v) { tags.put(key, ByteTag.valueOf((byte) (v ? 1 : 0))); }
    public void m_128344_(String key, byte v) { tags.put(key, ByteTag.valueOf(v)); }
    /** putIntArray, putLongArray */
    public void m_128385_(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }
    public void m_128388_(String key, long[] v) { tags.put(key, new LongArrayTag(v)); }
    /** putUUID: stored as four ints */
    public void m_128362_(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l}));
    }
    /** hasUUID */
    public boolean m_128403_(String key) { return tags.get(key) instanceof IntArrayTag a && a.getAsIntArray().length == 4; }
    /** getUUID */
    public UUID m_128342_(String key) {
        if (!(tags.get(key) instanceof IntArrayTag a) || a.getAsIntArray().length != 4)
            throw new IllegalArgumentException("Expected UUID-Tag to be of length 4");
        int[] v = a.getAsIntArray();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    /** contains */
    public boolean m_128441_(String key) { return tags.containsKey(key); }
    /** contains with type; 99 means any number */
    public boolean m_128425_(String key, int type) {
        Tag t = tags.get(key);
        if (t == null) return false;
        return t.getId() == type || type == 99 && t instanceof NumericTag;
    }
    /** getAllKeys */
    public Set<String> m_128431_() { return tags.keySet(); }
    /** remove */
    public void m_128473_(String key) { tags.remove(key); }
    public boolean m_128456_() { return tags.isEmpty(); }
    /** isEmpty, as SupportProjectile names it */
    public boolean isEmpty() { return tags.isEmpty(); }

    private NumericTag num(String key) { return tags.get(key) instanceof NumericTag n ? n : null; }
    /** getInt, getLong, getDouble, getFloat, getByte, getBoolean */
    public int m_128451_(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsInt(); }
    public long m_128454_(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsLong(); }
    public double m_128459_(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsDouble(); }
    public float m_128457_(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsFloat(); }
    public byte m_128445_(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsByte(); }
    public boolean m_128471_(String key) { return m_128445_(key) != 0; }
    /** getString */
    public String m_128461_(String key) { return tags.get(key) instanceof StringTag s ? s.m_7916_() : ""; }
    /** getIntArray, getLongArray */
    public int[] m_128465_(String key) { return tags.get(key) instanceof IntArrayTag a ? a.getAsIntArray() : new int[0]; }
    public long[] m_128467_(String key) { return tags.get(key) instanceof LongArrayTag a ? a.getAsLongArray() : new long[0]; }
    /** getCompound: the stored compound, or a fresh detached one */
    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    /** getList: the stored list when its elements have the type (or it is empty), else a fresh one */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type)) return l;
        return new ListTag();
    }

    @Override public byte getId() { return 10; }
    /** copy (deep) */
    @Override public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.copy()));
        return c;
    }
    public CompoundTag m_6426_() { return copy(); }

    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }
    @Override public String m_7916_() { return toString(); }
    @Override public boolean equals(Object o) { return o == this || o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        tags.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(k).append(':').append(v));
        return b.append('}').toString();
    }
}
