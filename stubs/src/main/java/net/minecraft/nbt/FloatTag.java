// Stand-in for Minecraft's FloatTag; not the real class.
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    private FloatTag(float value) { super(5, value); }
    public static FloatTag valueOf(float value) { return new FloatTag(value); }
}
