// Stand-in for Minecraft's AbstractClientPlayer; not the real class.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel f_108545_;

    /**
     * Takes an id and name, not a GameProfile.
     */
    public AbstractClientPlayer(ClientLevel level, UUID id, String name) {
        super(level, id, name);
        this.f_108545_ = level;
    }
}
