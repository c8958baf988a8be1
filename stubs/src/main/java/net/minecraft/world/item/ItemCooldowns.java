// Stand-in for Minecraft's ItemCooldowns; not the real class.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> ends = new HashMap<>();
    private int tick;

    /** isOnCooldown, removeCooldown */
    public boolean m_41519_(Item item) { return ends.getOrDefault(item, 0) > tick; }
    public void m_41527_(Item item) { ends.remove(item); }
    /** tick */
    public void m_41518_() {
        tick++;
        ends.values().removeIf(end -> end <= tick);
    }
}
