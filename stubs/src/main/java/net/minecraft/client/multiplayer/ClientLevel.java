// Stand-in for Minecraft's ClientLevel; not the real class. The client's copy of a level: it shows the blocks of
// the server level it mirrors and holds the client copies of the entities the server sends (by the server's ids).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public class ClientLevel extends Level {
    private final List<AbstractClientPlayer> players = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registries, Level mirror) {
        super(dimension, true, registries, mirror);
    }

    /** putNonPlayerEntity: the client copy of a server entity, under the server's id. */
    public void m_104739_(int id, Entity entity) {
        m_171642_(id, Entity.RemovalReason.DISCARDED);
        entity.m_20234_(id);
        entity.setLevel(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return;
        synchronized (entities) {
            entities.put(id, entity);
        }
        if (entity instanceof AbstractClientPlayer player && !players.contains(player)) players.add(player);
    }

    public void m_104630_(int id, AbstractClientPlayer player) {
        m_104739_(id, player);
    }

    /** removeEntity by id. */
    public void m_171642_(int id, Entity.RemovalReason reason) {
        Entity entity = m_6815_(id);
        if (entity == null) return;
        if (!entity.m_213877_()) entity.m_142687_(reason);
        synchronized (entities) {
            entities.remove(id);
        }
        players.remove(entity);
    }

    /** setGameTime: the server's time, as its time packet tells the client. */
    public void setGameTime(long time) {
        gameTime = time;
    }

    public Iterable<Entity> m_104735_() {
        return allEntities();
    }

    /** tickEntities: every client entity ticks once. */
    public void m_104804_() {
        gameTime++;
        for (Entity entity : allEntities()) {
            if (entity.m_213877_()) {
                synchronized (entities) {
                    entities.remove(entity.m_19879_());
                }
                continue;
            }
            tickEntity(entity);
        }
    }

    @Override
    public List<AbstractClientPlayer> m_6907_() {
        return List.copyOf(players);
    }

    @Override
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                        boolean distanceDelay) {
        Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(sound, source, volume, pitch, x, y, z));
    }

    @Override
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (except == Minecraft.m_91087_().f_91074_) m_7785_(x, y, z, sound, source, volume, pitch, false);
    }

    @Override
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.m_91087_().f_91061_.m_107370_(particle, x, y, z, dx, dy, dz);
    }

    @Override
    public void m_6493_(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        m_7106_(particle, x, y, z, dx, dy, dz);
    }
}
