// Stand-in for Minecraft's LocalPlayer; not the real class. Each tick reads the movement keys into its Input and
// fires Forge's MovementInputUpdateEvent before the normal player tick.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

public class LocalPlayer extends AbstractClientPlayer {
    public Input f_108618_;

    public LocalPlayer(ClientLevel level, UUID id, String name) {
        super(level, id, name);
        this.f_108618_ = new KeyboardInput(Minecraft.m_91087_().f_91066_);
    }

    @Override
    public void m_8119_() {
        f_108618_.m_214106_(f_108618_.f_108573_, 0.3F);
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, f_108618_));
        super.m_8119_();
    }

    /** closeContainer: back to the inventory menu (the server side closes its own menu). */
    public void m_6915_() {
        f_36096_ = f_36095_;
    }
}
