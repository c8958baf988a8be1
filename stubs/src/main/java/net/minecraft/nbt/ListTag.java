// Stand-in for Minecraft's ListTag; not the real class. All elements share one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Removing every element keeps the old getElementType here, where Minecraft resets it to 0;
 * toString separates elements with a comma and space, where Minecraft uses a bare comma.
 */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public ListTag() {}

    public byte getElementType() { return type; }

    private void check(Tag tag) {
        if (tag.getId() == 0) throw new UnsupportedOperationException("Invalid tag type");
        if (type == 0 || list.isEmpty()) type = tag.getId();
        else if (type != tag.getId()) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
    }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag tag) { check(tag); return list.set(i, tag); }
    @Override public void add(int i, Tag tag) { check(tag); list.add(i, tag); }
    @Override public Tag remove(int i) { return list.remove(i); }

    @Override public byte getId() { return 9; }
    @Override public Tag copy() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.copy());
        return copy;
    }
    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? 0 : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }
    @Override public String m_7916_() { return toString(); }
}
