// Stand-in for Minecraft's OptionInstance; not the real class. A plain value holder.
package net.minecraft.client;

public final class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T initial) {
        this.key = key;
        this.value = initial;
    }

    public T m_231551_() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
