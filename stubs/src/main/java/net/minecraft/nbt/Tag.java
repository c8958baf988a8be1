// Stand-in for Minecraft's NBT Tag; not the real class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    /** Type id: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 8 string, 9 list, 10 compound, 11 int[], 12 long[]. */
    byte getId();
    Tag copy();
    void write(DataOutput out) throws IOException;
    /** getAsString */
    String m_7916_();
}
