/*
 * Holds the FireSupport rules over the shared CombatDamage: which targets an owner may hit, how a
 * landed SupportProjectile resolves, and a Forge explosion hook. detonate either turns a
 * persistent-payload bomb into a SupportField, or a quench effect when napalm lands in fluid, or
 * else runs the CombatDamage blast, then the terrain pass, then sends an impact to nearby clients.
 * The explosion hook applies to explosions caused by a SupportProjectile or a BeaconEntity.
 */
package mivitec.firesupport.common.combat;

import mivitec.firesupport.common.audio.AttackSounds;
import mivitec.firesupport.common.beacon.BeaconEntity;
import mivitec.firesupport.common.config.SupportConfig;
import mivitec.firesupport.common.field.SupportField;
import mivitec.firesupport.common.field.SupportFields;
import mivitec.firesupport.common.pattern.BombPayload;
import mivitec.firesupport.common.pattern.SupportPattern;
import mivitec.firesupport.common.strike.SupportNetwork;
import mivitec.firesupport.common.strike.SupportProjectile;
import mivitec.militaryarmscore.api.combat.HitHandling;
import mivitec.militaryarmscore.common.combat.CombatDamage;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Domain policy over the shared combat substrate: the owner/friendly clauses and the FireSupport
 * detonation entrypoint.
 */
@Mod.EventBusSubscriber(modid = "firesupport")
public final class SupportDamage {
    /** Self and friendly damage follow the config. */
    public static boolean canHit(LivingEntity victim, UUID owner) {
        // Used both by the flame cone's target filter and by the blast filter in detonate.
        return CombatDamage.canHit(victim, owner,
                SupportConfig.SELF_DAMAGE.get(), SupportConfig.FRIENDLY_FIRE.get());
    }

    /** Detonate one warhead under the shared gates. */
    public static void detonate(SupportProjectile source, double radius, double baseDamage) {
        // Outside a server level nothing happens: no field, blast or packet.
        if (!(source.m_9236_() instanceof ServerLevel level)) return;
        Vec3 at = source.m_20182_();
        // A bomb with a persistent payload leaves a field instead of a blast. Both
        // branches return early, so no blast, terrain pass or impact packet follows.
        if (source.kind() == SupportProjectile.BOMB && source.pattern() != null && source.pattern().payload().persistent()) {
            SupportPattern.Profile p = source.pattern();
            // napalm landing in a fluid is quenched instead of leaving a field
            if (p.payload().type() != BombPayload.Type.NAPALM || level.m_6425_(source.m_20183_()).m_76178_()) {
                SupportFields.add(SupportField.create(level, at, p, source.ownerId(),
                        p.payload().type() == BombPayload.Type.SMOKE ? 0 : baseDamage));
                return;
            }
            // The quench shows one sound and 12 particles half a block above the impact point.
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, AttackSounds.NAPALM_QUENCH.get(), SoundSource.PLAYERS, 1f, 1f);
            level.m_8767_(ParticleTypes.f_123796_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 12, .8, .5, .8, .03);
            return;
        }
        LivingEntity owner = source.ownerEntity();
        // Damage is the base value times the config multiplier, and the target filter reuses
        // canHit with the projectile's owner UUID.
        CombatDamage.blast(level, source, at, at.m_82520_(0.0, 0.3, 0.0), radius, baseDamage * SupportConfig.DAMAGE.get(),
                level.m_269111_().m_269036_(source, owner), target -> canHit(target, source.ownerId()),
                HitHandling.VANILLA, true);
        BlockPos atBlock = BlockPos.m_274446_(at);
        BlockState surface = level.m_8055_(atBlock);
        // When the impact block's state fails the m_60795_ test, the block below supplies the
        // surface sent in the impact packet.
        if (surface.m_60795_()) surface = level.m_8055_(atBlock.m_7495_());
        boolean water = !level.m_6425_(atBlock).m_76178_();
        // Ground is set when either the block below or the chosen surface passes that same test's
        // negation.
        boolean ground = !level.m_8055_(atBlock.m_7495_()).m_60795_() || !surface.m_60795_();
        // Projectiles without a pattern skip the terrain pass entirely.
        if (source.pattern() != null) {
            TerrainDestruction.apply(level, source, at, source.pattern().terrainStrength());
        }
        SupportNetwork.Impact effect = new SupportNetwork.Impact(
                source.kind(), at, (float) radius, Block.m_49956_(surface), ground, water,
                level.f_46441_.m_188505_(),
                AttackSounds.impactGain(source));
        // Bullet impacts are wrapped with the projectile's entity id; every other kind sends the
        // plain impact.
        SupportNetwork.nearbyImpact(level, at, radius,
                source.kind() == SupportProjectile.BULLET
                        ? new SupportNetwork.BulletImpact(source.m_19879_(), effect) : effect);
    }

    // entity damage from these sources is dealt through CombatDamage, so vanilla explosion hits are dropped
    @SubscribeEvent
    public static void filterTerrainExplosion(ExplosionEvent.Detonate event) {
        // Clearing the list leaves block effects of the explosion in place.
        if (event.getExplosion().m_253049_() instanceof SupportProjectile
                || event.getExplosion().m_253049_() instanceof BeaconEntity) event.getAffectedEntities().clear();
    }

    private SupportDamage() {
    }
}
