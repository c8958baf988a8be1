// Stand-in for Minecraft's EntityDataSerializers; not the real class.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public final class EntityDataSerializers {
    private EntityDataSerializers() {}

    /**
     * Only INT and COMPOUND_TAG are registered, so their ids are 0 and 1, not the numbers the real
     * registry assigns.
     */
    private static final List<EntityDataSerializer<?>> ALL = new ArrayList<>();

    /** INT */
    public static final EntityDataSerializer<Integer> f_135028_ = register(new EntityDataSerializer<>() {
        public void write(FriendlyByteBuf buf, Integer v) { buf.m_130130_(v); }
        public Integer read(FriendlyByteBuf buf) { return buf.m_130242_(); }
        public Integer copy(Integer v) { return v; }
    });
    /** COMPOUND_TAG */
    public static final EntityDataSerializer<CompoundTag> f_135042_ = register(new EntityDataSerializer<>() {
        public void write(FriendlyByteBuf buf, CompoundTag v) { buf.m_130079_(v); }
        public CompoundTag read(FriendlyByteBuf buf) { return buf.m_130260_(); }
        public CompoundTag copy(CompoundTag v) { return v.copy(); }
    });

    private static <T> EntityDataSerializer<T> register(EntityDataSerializer<T> s) {
        ALL.add(s);
        return s;
    }

    public static int getSerializedId(EntityDataSerializer<?> s) { return ALL.indexOf(s); }
    public static EntityDataSerializer<?> getSerializer(int id) { return id >= 0 && id < ALL.size() ? ALL.get(id) : null; }
}
