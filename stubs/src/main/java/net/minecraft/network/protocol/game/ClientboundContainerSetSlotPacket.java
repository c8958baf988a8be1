// Stand-in for Minecraft's ClientboundContainerSetSlotPacket; not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public class ClientboundContainerSetSlotPacket implements Packet<ClientGamePacketListener> {
    /**
     * The state id has no getter here; the real packet exposes getStateId.
     */
    private final int containerId, stateId, slot;
    private final ItemStack item;

    public ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack item) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.slot = slot;
        this.item = item.m_41777_();
    }

    public int getContainerId() { return containerId; }
    public int getSlot() { return slot; }
    public ItemStack getItem() { return item; }
    @Override public void m_5797_(ClientGamePacketListener listener) { listener.m_5735_(this); }
}
