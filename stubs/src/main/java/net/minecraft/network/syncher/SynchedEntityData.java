// Stand-in for Minecraft's SynchedEntityData; not the real class. Typed values by accessor id with
// dirty tracking; the host packs dirty values, writes them to a FriendlyByteBuf and assigns them
// on the other side (which calls the entity's onSyncedDataUpdated, m_7350_).
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> COUNTS = new ConcurrentHashMap<>();
    private final Entity entity;
    private final Map<Integer, DataItem<?>> items = new TreeMap<>();
    private boolean dirty;

    public SynchedEntityData(Entity entity) { this.entity = entity; }

    /** defineId: ids count on from the superclasses' ids */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> type, EntityDataSerializer<T> serializer) {
        int id = next(type);
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        COUNTS.put(type, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    private static int next(Class<?> type) {
        Integer n = COUNTS.get(type);
        if (n != null) return n;
        return type.getSuperclass() == null ? 0 : next(type.getSuperclass());
    }

    public static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }

    }

    /** define */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (items.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
        items.put(key.id(), new DataItem<>(key, value));
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> key) {
        DataItem<T> item = (DataItem<T>) items.get(key.id());
        if (item == null) throw new IllegalArgumentException("Unknown data id " + key.id() + " for " + entity);
        return item;
    }

    /** get */
    public <T> T m_135370_(EntityDataAccessor<T> key) { return item(key).value; }

    /** set: a changed value is marked dirty and reported to the entity */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        DataItem<T> item = item(key);
        if (!Objects.equals(item.value, value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            entity.m_7350_(key);
        }
    }

    /** Dirty values (copied), clearing the dirty marks; null when nothing changed. */
    public List<DataItem<?>> packDirty() {
        if (!dirty) return null;
        List<DataItem<?>> out = new ArrayList<>();
        for (DataItem<?> item : items.values()) if (item.dirty) { item.dirty = false; out.add(copy(item)); }
        dirty = false;
        return out;
    }

    /** Every value (copied), e.g. for a freshly spawned entity on a client. */
    public List<DataItem<?>> getAll() {
        List<DataItem<?>> out = new ArrayList<>();
        for (DataItem<?> item : items.values()) out.add(copy(item));
        return out;
    }

    private static <T> DataItem<T> copy(DataItem<T> item) {
        return new DataItem<>(item.accessor, item.accessor.serializer().copy(item.value));
    }

    @SuppressWarnings("unchecked")
    public void assignValues(List<DataItem<?>> values) {
        for (DataItem<?> v : values) {
            DataItem<Object> mine = (DataItem<Object>) items.get(v.accessor.id());
            if (mine == null) continue;
            mine.value = ((EntityDataSerializer<Object>) mine.accessor.serializer()).copy(v.value);
            entity.m_7350_(mine.accessor);
        }
    }

    /** Encodes values as (id, serializer id, payload)..., ended by 255. */
    @SuppressWarnings("unchecked")
    public static void write(List<DataItem<?>> values, FriendlyByteBuf buf) {
        for (DataItem<?> v : values) {
            EntityDataSerializer<Object> s = (EntityDataSerializer<Object>) v.accessor.serializer();
            buf.writeByte(v.accessor.id());
            buf.m_130130_(EntityDataSerializers.getSerializedId(s));
            s.write(buf, v.value);
        }
        buf.writeByte(255);
    }

    @SuppressWarnings("unchecked")
    public static List<DataItem<?>> read(FriendlyByteBuf buf) {
        List<DataItem<?>> out = new ArrayList<>();
        for (int id; (id = buf.readUnsignedByte()) != 255; ) {
            EntityDataSerializer<Object> s = (EntityDataSerializer<Object>) EntityDataSerializers.getSerializer(buf.m_130242_());
            if (s == null) throw new IllegalStateException("Unknown serializer for data id " + id);
            out.add(new DataItem<>(new EntityDataAccessor<>(id, s), s.read(buf)));
        }
        return out;
    }
}
