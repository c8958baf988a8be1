// Stand-in for Minecraft's player Inventory: 36 main slots (0-8 hotbar), 4 armour, 1 off hand; not the real class.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int OFFHAND_SLOT = 40, SIZE = 41;
    private final ItemStack[] slots = new ItemStack[SIZE];
    public final Player f_35978_;   // player
    public int f_35977_;            // selected hotbar slot
    private int changes;

    public Inventory(Player player) {
        this.f_35978_ = player;
        java.util.Arrays.fill(slots, ItemStack.f_41583_);
    }

    public ItemStack m_8020_(int slot) { return slot >= 0 && slot < SIZE ? slots[slot] : ItemStack.f_41583_; }
    public void m_6836_(int slot, ItemStack stack) { if (slot >= 0 && slot < SIZE) { slots[slot] = stack == null ? ItemStack.f_41583_ : stack; changes++; } }
    public ItemStack m_36056_() { return m_8020_(f_35977_); }
    public ItemStack offhand() { return slots[OFFHAND_SLOT]; }
    public void m_6596_() { changes++; }
    public void m_6211_() { java.util.Arrays.fill(slots, ItemStack.f_41583_); changes++; }

    /**
     * Slots are saved under flat indices 0–40 here, while Minecraft stores armour as 100–103 and
     * the off hand as 150, and this stub's load maps neither.
     */
    public ListTag m_36026_(ListTag list) {
        for (int i = 0; i < SIZE; i++) if (!slots[i].m_41619_()) {
            CompoundTag t = new CompoundTag();
            t.m_128344_("Slot", (byte) i);
            slots[i].m_41739_(t);
            list.add(t);
        }
        return list;
    }
    public void m_36035_(ListTag list) {
        m_6211_();
        for (Tag t : list) if (t instanceof CompoundTag c) m_6836_(c.m_128445_("Slot") & 255, ItemStack.m_41712_(c));
    }
}
