// Replacement for military-arms-core's DamageArea, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.api.combat;

import mivitec.militaryarmscore.api.effect.FieldPayload;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

// An entity that deals damage to what it covers on an interval; driven by AreaDamageSystem.pulse.
public interface DamageArea {
    Entity asEntity();
    FieldPayload effectPayload();
    boolean activeForDamage();
    double damagePerPulse();
    int damageInterval();
    int entityBurnSeconds();
    boolean ignitionEnabled();
    boolean covers(LivingEntity target);
    DamageSource damageSource();
    void igniteSound();
    double radius();
}
