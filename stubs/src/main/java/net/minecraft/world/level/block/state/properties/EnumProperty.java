// Stand-in for Minecraft's EnumProperty; not the real class.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> type, List<T> values) { super(name); this.values = List.copyOf(values); }

    @Override public List<T> m_6908_() { return values; }
}
