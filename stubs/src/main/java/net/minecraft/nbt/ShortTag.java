// Stand-in for Minecraft's ShortTag; not the real class.
package net.minecraft.nbt;

public final class ShortTag extends NumericTag {
    private ShortTag(short value) { super(2, value); }
    public static ShortTag valueOf(short value) { return new ShortTag(value); }
}
