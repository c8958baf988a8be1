// Stand-in for Forge's PlayMessages; not the real class. SpawnEntity is the spawn packet of a
// modded entity: its type, id, UUID, position, rotation and motion, then the entity's own
// IEntityAdditionalSpawnData, really encoded on the server and decoded on the client.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.registries.ForgeRegistries;

public class PlayMessages {
    public static class SpawnEntity implements Packet<ClientGamePacketListener> {
        private final byte[] data;

        public SpawnEntity(Entity entity) {
            ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            if (type == null) throw new IllegalStateException("Unregistered entity type of " + entity);
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.m_130085_(type);
            buf.m_130130_(entity.m_19879_());
            buf.m_130077_(entity.m_20148_());
            Vec3 pos = entity.m_20182_();
            Vec3 motion = entity.m_20184_();
            buf.writeDouble(pos.f_82479_).writeDouble(pos.f_82480_).writeDouble(pos.f_82481_);
            buf.writeFloat(entity.m_146908_()).writeFloat(entity.m_146909_());
            buf.writeDouble(motion.f_82479_).writeDouble(motion.f_82480_).writeDouble(motion.f_82481_);
            if (entity instanceof IEntityAdditionalSpawnData extra) extra.writeSpawnData(buf);
            data = new byte[buf.readableBytes()];
            buf.getBytes(buf.readerIndex(), data);
        }

        /** Builds the client copy of the entity in that level (not yet added to it). */
        public Entity spawn(Level level) {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
            ResourceLocation id = buf.m_130281_();
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
            Entity entity = type == null ? null : type.m_20615_(level);
            if (entity == null) throw new IllegalStateException("Cannot create entity " + id + " on the client");
            entity.m_20234_(buf.m_130242_());
            entity.m_20084_(buf.m_130259_());
            double x = buf.readDouble(), y = buf.readDouble(), z = buf.readDouble();
            float yaw = buf.readFloat(), pitch = buf.readFloat();
            entity.m_7678_(x, y, z, yaw, pitch);
            entity.m_20256_(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
            if (entity instanceof IEntityAdditionalSpawnData extra) extra.readSpawnData(buf);
            return entity;
        }

        /**
         * The listener argument is ignored: the entity is built and added straight to the client
         * joined through LocalConnection, and nothing happens when no client is joined, whereas a
         * vanilla packet's handle passes itself to a method of the listener.
         */
        @Override
        public void m_5797_(ClientGamePacketListener listener) {
            LocalConnection.ClientEndpoint client = LocalConnection.client();
            if (client != null) client.addEntity(spawn(client.player().m_9236_()));
        }
    }
}
