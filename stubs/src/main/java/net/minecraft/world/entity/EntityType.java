// Stand-in for Minecraft's EntityType and its Builder; not the real class.
package net.minecraft.world.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private static final Map<String, EntityType<?>> BY_ID = new ConcurrentHashMap<>();

    /**
     * Minecraft's player type tracks at range 32 with update interval 2, while this one keeps the
     * builder defaults of 5 and 3.
     */
    public static final EntityType<Player> PLAYER = Builder.<Player>m_20710_(MobCategory.MISC).m_20698_().m_20699_(0.6F, 1.8F).m_20712_("minecraft:player");
    /**
     * Minecraft's pig tracks at range 10, while this one keeps the default of 5.
     */
    public static final EntityType<Pig> PIG = Builder.<Pig>m_20704_(Pig::new, MobCategory.CREATURE).m_20699_(0.9F, 0.9F).m_20712_("minecraft:pig");

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final int trackingRange, updateInterval;
    private final boolean fireImmune, serialize;
    private final String id;

    private EntityType(Builder<T> b, String id) {
        factory = b.factory; category = b.category; dimensions = b.dimensions; trackingRange = b.trackingRange;
        updateInterval = b.updateInterval; fireImmune = b.fireImmune; serialize = b.serialize;
        this.id = id.contains(":") ? id : "minecraft:" + id;
        // Building registers the type here, whereas Minecraft's build does not register it; that
        // is done separately through the entity type registry.
        BY_ID.put(this.id, this);
    }

    /** The type built under this id, or null. */
    public static EntityType<?> byId(String id) { return BY_ID.get(id.contains(":") ? id : "minecraft:" + id); }

    public T m_20615_(Level level) { return factory == null ? null : factory.m_20721_(this, level); }
    public String id() { return id; }
    public EntityDimensions dimensions() { return dimensions; }
    public boolean fireImmune() { return fireImmune; }
    public boolean canSerialize() { return serialize; }

    @Override public String toString() { return id; }

    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = new EntityDimensions(0.6F, 1.8F);
        private int trackingRange = 5, updateInterval = 3;
        private boolean fireImmune, serialize = true;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> m_20710_(MobCategory category) { return new Builder<>(null, category); }
        public Builder<T> m_20699_(float width, float height) { dimensions = new EntityDimensions(width, height); return this; }
        public Builder<T> m_20702_(int range) { trackingRange = range; return this; }
        public Builder<T> m_20717_(int interval) { updateInterval = interval; return this; }
        public Builder<T> m_20698_() { serialize = false; return this; }
        public EntityType<T> m_20712_(String id) { return new EntityType<>(this, id); }
    }
}
