// Stand-in for Minecraft's Packet; not the real class. Packets go in memory, handled by the receiver.
package net.minecraft.network.protocol;

public interface Packet<T> {
    /** handle */
    void m_5797_(T listener);
}
