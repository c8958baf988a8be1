// Stand-in for Minecraft's DamageTypes (keys of the vanilla damage types the stand-ins use); not the real class.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {
    public static final ResourceKey<DamageType> GENERIC = key("generic");
    public static final ResourceKey<DamageType> EXPLOSION = key("explosion");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    public static final ResourceKey<DamageType> ON_FIRE = key("on_fire");

    private static ResourceKey<DamageType> key(String name) { return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(name)); }

    /** Puts the vanilla types into a damage type registry unless data already gave them. */
    public static void bootstrap(Registry<DamageType> registry) {
        for (ResourceKey<DamageType> k : java.util.List.of(GENERIC, EXPLOSION, PLAYER_EXPLOSION, ON_FIRE)) {
            String path = k.m_135782_().m_135815_();
            if (registry.get(k.m_135782_()) == null)
                registry.register(k.m_135782_(), new DamageType(path.equals("player_explosion") ? "explosion.player" : path.replace("_", ""), 0.1F));
        }
    }

    private DamageTypes() {}
}
