// Stand-in for Minecraft's DamageSources (per-level factory of common sources); not the real class.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final RegistryAccess registries;

    public DamageSources(RegistryAccess registries) { this.registries = registries; }

    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        Registry<DamageType> registry = registries.m_175515_(Registries.f_268580_);
        // Missing vanilla types are registered on first use here; the real class only looks them
        // up.
        if (registry.get(key.m_135782_()) == null) DamageTypes.bootstrap(registry);
        return new DamageSource(registry.m_246971_(key), direct, causing);
    }

    public DamageSource m_269387_() { return source(DamageTypes.ON_FIRE, null, null); }
    /** explosion(direct, causing) */
    public DamageSource m_269036_(Entity direct, Entity causing) {
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }
}
