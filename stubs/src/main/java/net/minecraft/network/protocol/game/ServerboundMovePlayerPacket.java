// Stand-in for Minecraft's ServerboundMovePlayerPacket; not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public abstract class ServerboundMovePlayerPacket implements Packet<ServerGamePacketListener> {
    /**
     * Public here, without hasPos/hasRot; the real packet hides them behind getters taking a
     * fallback.
     */
    public final double x, y, z;
    public final float yRot, xRot;
    public final boolean onGround;

    protected ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean onGround) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
        this.onGround = onGround;
    }

    @Override public void m_5797_(ServerGamePacketListener listener) { listener.m_7185_(this); }

    public static class PosRot extends ServerboundMovePlayerPacket {
        public PosRot(double x, double y, double z, float yRot, float xRot, boolean onGround) { super(x, y, z, yRot, xRot, onGround); }
    }
}
