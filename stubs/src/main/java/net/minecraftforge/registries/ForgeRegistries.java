// Stand-in for Forge's ForgeRegistries; not the real class. The registries this host knows, by
// registry name; a registry named by a vanilla key (e.g. creative mode tabs) is made on demand.
package net.minecraftforge.registries;

import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class ForgeRegistries {
    private static final Map<ResourceLocation, ForgeRegistry<?>> ALL = new LinkedHashMap<>();

    public static final IForgeRegistry<Block> BLOCKS = make(Keys.BLOCKS, "air");
    public static final IForgeRegistry<Item> ITEMS = make(Keys.ITEMS, "air");
    static { net.minecraft.world.item.Items.VANILLA.forEach(ITEMS::register); } // vanilla items the mod names (added by mc-core)
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = make(Keys.ENTITY_TYPES, null);
    static { ENTITY_TYPES.register(new ResourceLocation(EntityType.PIG.id()), EntityType.PIG); } // the vanilla mob the host spawns
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = make(Keys.SOUND_EVENTS, null);
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = make(Keys.MENU_TYPES, null);
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = make(Keys.PARTICLE_TYPES, null);

    private ForgeRegistries() {
    }

    public static final class Keys {
        public static final ResourceKey<Registry<Block>> BLOCKS = key("block");
        public static final ResourceKey<Registry<Item>> ITEMS = key("item");
        public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPES = key("entity_type");
        public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENTS = key("sound_event");
        public static final ResourceKey<Registry<MenuType<?>>> MENU_TYPES = key("menu");
        public static final ResourceKey<Registry<ParticleType<?>>> PARTICLE_TYPES = key("particle_type");

        private static <T> ResourceKey<Registry<T>> key(String name) {
            return ResourceKey.m_135788_(new ResourceLocation(name));
        }

        private Keys() {
        }
    }

    private static synchronized <V> ForgeRegistry<V> make(ResourceKey<Registry<V>> key, String defaultKey) {
        ForgeRegistry<V> registry = new ForgeRegistry<>(key, defaultKey == null ? null : new ResourceLocation(defaultKey));
        ALL.put(key.m_135782_(), registry);
        return registry;
    }

    /** The registry of that key, made empty when the host does not know it yet. */
    @SuppressWarnings("unchecked")
    public static synchronized <V> ForgeRegistry<V> get(ResourceKey<? extends Registry<V>> key) {
        ForgeRegistry<?> found = ALL.get(key.m_135782_());
        return found != null ? (ForgeRegistry<V>) found : make((ResourceKey<Registry<V>>) key, null);
    }

    /** Every registry, in the order their RegisterEvents fire (blocks before items). */
    public static synchronized List<ForgeRegistry<?>> all() {
        return List.copyOf(ALL.values());
    }
}
