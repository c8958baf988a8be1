// Stand-in for Minecraft's IntTag; not the real class.
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private IntTag(int value) { super(3, value); }
    public static IntTag valueOf(int value) { return new IntTag(value); }
}
