/*
 * Resolves beacon shots on the server as they move or run out of range. step sweeps the path to
 * the end point, applies direct damage or a blast to swept targets and stops at a wall, while
 * rangeExpired handles shots reaching maximum range. Every ending goes through finish, which
 * builds an impact effect from the block at the point, sends it to nearby clients and sets
 * impactFinished. Damage is scaled by SupportConfig.DAMAGE, and living targets are filtered by
 * SupportDamage.canHit against the shot's owner.
 */
package mivitec.firesupport.common.beacon;

import mivitec.firesupport.common.audio.AttackSounds;
import mivitec.firesupport.common.combat.SupportDamage;
import mivitec.firesupport.common.combat.TerrainDestruction;
import mivitec.firesupport.common.config.SupportConfig;
import mivitec.firesupport.common.strike.SupportNetwork;
import mivitec.militaryarmscore.api.combat.HitHandling;
import mivitec.militaryarmscore.common.combat.CombatDamage;
import mivitec.militaryarmscore.common.projectile.ProjectileSweep;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/** Linear hits model gun projectiles; blasts share the coordinated support explosion. */
public final class BeaconDamage {
    /**
     * Acts only in a ServerLevel, and leaves a shot alone when the second check is true.
     */
    public static void rangeExpired(BeaconEntity shot) {
        if (!(shot.m_9236_() instanceof ServerLevel) || shot.m_213877_()) return;
        // Ranged shots with a blast radius detonate at maximum range; all others simply vanish.
        if (shot.profile.hasProjectileRange() && shot.profile.blast() > 0) {
            explode(shot);
            // A positive blast radius makes finish send the explosion-style effect instead of a
            // bullet impact.
            finish(shot, shot.m_20182_(), shot.profile.blast());
        } else shot.m_146870_();
    }

    /**
     * already holds UUIDs of targets hit on earlier steps, so the sweep skips them and a
     * penetrating shot damages each target once; other beacon shots are never candidates.
     */
    public static void step(BeaconEntity shot, Vec3 end, Set<UUID> already) {
        var level = (ServerLevel) shot.m_9236_();
        var p = shot.profile;
        var swept = ProjectileSweep.scan(shot, end, p.hitRadius(),
                candidate -> !(candidate instanceof BeaconEntity)
                        && (!(candidate instanceof LivingEntity living) || SupportDamage.canHit(living, shot.owner)),
                already);
        var wall = swept.wall();
        // The shot is moved to each hit point first so explode and finish work from that position.
        for (var hit : swept.hits()) {
            already.add(hit.target().m_20148_());
            shot.m_146884_(hit.point());
            // A blast profile ends on its first hit, and the explosion damages the hit target with
            // everything else in range instead of direct damage.
            if (p.blast() > 0) {
                explode(shot);
                finish(shot, hit.point(), p.blast());
                return;
            }
            direct(shot, hit.target(), p.damage());
            // A non-penetrating shot stops at its first target; a penetrating one continues until
            // the set holds 256 UUIDs, which bounds it across steps.
            if (!p.penetrate() || already.size() >= 256) {
                finish(shot, hit.point(), 0);
                return;
            }
        }
        // Reached only when no entity hit ended the shot; a blast-free shot still applies terrain
        // damage at the wall.
        if (wall != null) {
            shot.m_146884_(wall);
            if (p.blast() > 0) explode(shot); else terrain(shot);
            finish(shot, wall, p.blast());
        } else shot.m_146884_(end);
    }

    private static DamageSource source(BeaconEntity shot) {
        var level = (ServerLevel) shot.m_9236_();
        // Uses the support_round damage type, with the shot as direct source and the entity the
        // level resolves from shot.owner as cause.
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(ResourceKey.m_135785_(Registries.f_268580_,
                        new ResourceLocation("firesupport", "support_round"))), shot, level.m_8791_(shot.owner));
    }

    /**
     * Scales base damage by the configured multiplier, e.g. damage 20 with multiplier 1.5 deals
     * 30.
     */
    public static boolean direct(BeaconEntity shot, Entity target, double damage) {
        return CombatDamage.direct(target, source(shot),
                damage * SupportConfig.DAMAGE.get(), HitHandling.INDEPENDENT_HIT);
    }

    private static void explode(BeaconEntity shot) {
        var level = (ServerLevel) shot.m_9236_();
        double radius = shot.profile.blast();
        var center = shot.m_20182_();
        // The second point sits 0.05 above the center; blast damage is profile damage times the
        // multiplier, and canHit excludes targets.
        CombatDamage.blast(level, shot, center, center.m_82520_(0, .05, 0), radius,
                shot.profile.damage() * SupportConfig.DAMAGE.get(), source(shot),
                target -> SupportDamage.canHit(target, shot.owner), HitHandling.INDEPENDENT_HIT, false);
        // Terrain is destroyed after the entity damage.
        terrain(shot);
    }

    private static void terrain(BeaconEntity shot) {
        TerrainDestruction.apply((ServerLevel) shot.m_9236_(), shot, shot.m_20182_(), shot.profile.terrainStrength());
    }

    private static void finish(BeaconEntity shot, Vec3 at, double blast) {
        var level = (ServerLevel) shot.m_9236_();
        var pos = BlockPos.m_274446_(at);
        var state = level.m_8055_(pos);
        // When the first state check passes, a neighbouring position is sampled instead for the
        // effect's block.
        if (state.m_60795_()) state = level.m_8055_(pos.m_7495_());
        // Blasts use kind 0 with the blast radius as size; plain hits use kind 5 with 0.3 plus hit
        // radius capped at 2.5, e.g. hit radius 0.5 gives 0.8 and 3.0 gives 2.5.
        var effect = new SupportNetwork.Impact(blast > 0 ? 0 : 5, at,
                (float) (blast > 0 ? blast : Math.min(2.5, .3 + shot.profile.hitRadius())), Block.m_49956_(state),
                !state.m_60795_(), !level.m_6425_(pos).m_76178_(), level.f_46441_.m_188505_(),
                AttackSounds.weaponGain(shot.profile));
        // Kinetic-visual profiles send a directional hit only when there was no blast; all other
        // cases use the nearby impact broadcast with the blast radius.
        if (shot.profile.kineticVisual() && blast == 0) BeaconNetwork.kineticHit(level, at, new BeaconNetwork.KineticHit(
                shot.m_19879_(), effect, shot.profile.effectRadius(), shot.m_20184_().m_82541_()));
        else SupportNetwork.nearbyImpact(level, at, blast, new SupportNetwork.BulletImpact(shot.m_19879_(), effect));
        // The flag is set before the final call on the shot.
        shot.impactFinished = true;
        shot.m_146870_();
    }
}
