// Stand-in for Minecraft's ChatFormatting; not the real class.
package net.minecraft;

public enum ChatFormatting {
    GOLD('6', 0xFFAA00), GRAY('7', 0xAAAAAA),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555);

    private final char code;
    public final int color;

    ChatFormatting(char code, int color) {
        this.code = code;
        this.color = color;
    }

    @Override public String toString() { return "\u00a7" + code; }
}
