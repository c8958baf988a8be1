/*
 * Builds a flame cone for each drone of a support call, then damages and ignites living targets
 * inside it, lights blocks within a shared per-level budget and sends the jet to clients through
 * BeaconNetwork. geometry traces a FlameVolume from the muzzle toward the call's last point, and
 * pulse takes that Jet, rate-limits hits per drone and victim, calls ignite, then broadcasts the
 * flame. Both static maps are keyed by ServerLevel identity and keep state between calls, so
 * unload should run when a level goes away and reset clears them all. stop broadcasts an inactive
 * flame that ends the jet.
 */
package mivitec.firesupport.common.combat;

import mivitec.firesupport.common.beacon.BeaconEntity;
import mivitec.firesupport.common.beacon.BeaconNetwork;
import mivitec.firesupport.common.beacon.BeaconSupport;
import mivitec.firesupport.common.config.SupportConfig;
import mivitec.militaryarmscore.api.combat.EntityIgnition;
import mivitec.militaryarmscore.api.combat.FlameVolume;
import mivitec.militaryarmscore.api.combat.HitHandling;
import mivitec.militaryarmscore.common.combat.CombatDamage;
import mivitec.militaryarmscore.common.combat.FlameConeMath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Flamethrower attack of drone calls: a cone from the muzzle to its reach that damages and ignites
 * visible targets, lights blocks under a per-level budget and sends the jet to clients.
 */
public final class FlameAttack {
    /**
     * A resolved jet for one moment; cone containment is delegated to {@link FlameConeMath}.
     */
    public record Jet(Vec3 from, Vec3 end, Vec3 direction, double near, double width, double reach) {
        public double length() {
            // Measured between from and end; FlameConeMath takes it as the cone length and pulse
            // treats anything under 0.1 as no jet.
            return from.m_82554_(end);
        }

        public boolean contains(Vec3 p, double pad) {
            // The point is made relative to the muzzle so the cone test works on an offset from
            // the apex; ignite passes a pad of 0.55 so block centres near the edge still count.
            Vec3 v = p.m_82546_(from);
            return FlameConeMath.contains(v.f_82479_, v.f_82480_, v.f_82481_, direction.f_82479_, direction.f_82480_, direction.f_82481_,
                    length(), near, width, pad);
        }

        public AABB bounds() {
            // The margin is the larger of near and width plus one, so the scan box covers the
            // whole cone around the from-end box.
            return new AABB(from, end).m_82400_(Math.max(near, width) + 1.0);
        }
    }

    /**
     * Counts block checks and fire placements for one level during one tick; tick starts at -1 so
     * the first ignite call resets the counters.
     */
    private static final class Budget {
        long tick = -1;
        int checks;
        int placed;
    }

    /**
     * Identity-keyed, so each ServerLevel instance has its own budget until unload or reset drops
     * it.
     */
    private static final Map<ServerLevel, Budget> BUDGETS
            = new IdentityHashMap<>();
    /**
     * Keyed by drone craft and victim, so two drones can each hit the same victim within one
     * interval.
     */
    private record Hit(UUID source, UUID victim) {}
    /**
     * Per level, the tick from which each drone-victim pair may be hit again.
     */
    private static final Map<ServerLevel, Map<Hit, Long>>
            NEXT = new IdentityHashMap<>();

    public static Jet geometry(BeaconSupport.Call c, Vec3 from) {
        // Uses the call's own craft; the overload below accepts a specific drone's craft.
        return geometry(c, c.craft, from);
    }

    public static Jet geometry(BeaconSupport.Call c, BeaconEntity craft, Vec3 from) {
        // Aims from the muzzle toward c.last using the profile's flame reach, hit radius and
        // spread.
        FlameVolume volume = FlameVolume.trace(
                c.level, craft, from, c.last, c.profile.flameReach(),
                c.profile.hitRadius(), c.profile.spread());
        return new Jet(volume.from(), volume.end(), volume.direction(), volume.near(), volume.width(), volume.reach());
    }

    public static Jet pulse(BeaconSupport.Call c, Vec3 from) {
        // Fires as the first drone of the call.
        return pulse(c, c.drones.get(0), from);
    }

    public static Jet pulse(BeaconSupport.Call c, BeaconSupport.DroneUnit unit, Vec3 from) {
        BeaconEntity craft = unit.craft;
        Jet jet = geometry(c, craft, from);
        long now = c.level.m_46467_();
        // a too-short jet or a muzzle inside any fluid stops the flame
        if (jet.length() < 0.1 || !c.level.m_6425_(BlockPos.m_274446_(from)).m_76178_()) {
            stop(c, craft); return jet;
        }
        // each victim is hit by a given drone at most once per profile interval
        Map<Hit, Long> next = NEXT.computeIfAbsent(c.level, k -> new HashMap<>());
        // An entry expires once its tick is at or before now; a hit at tick 100 with interval 10
        // stores 110, so the victim can be hit again at tick 110.
        next.entrySet().removeIf(e -> e.getValue() <= now);
        // Rebuilt from the Jet so target selection uses exactly the cone that passed the checks
        // above.
        FlameVolume volume = new FlameVolume(
                jet.from(), jet.end(), jet.direction(), jet.near(), jet.width(), jet.reach());
        for (LivingEntity victim : volume.visibleTargets(c.level, craft, v -> SupportDamage.canHit(v, c.owner))) {
            if (next.containsKey(new Hit(craft.m_20148_(), victim.m_20148_()))) continue;
            // The damage type is looked up by the firesupport:flamethrower key, once per victim.
            Holder.Reference<DamageType> type = c.level.m_9598_()
                    .m_175515_(Registries.f_268580_)
                    .m_246971_(ResourceKey.m_135785_(
                            Registries.f_268580_,
                            new ResourceLocation("firesupport", "flamethrower")));
            // Damage is the profile value times the config multiplier, e.g. 4 × 1.5 = 6; ignition
            // follows only when CombatDamage reports the hit as applied.
            if (CombatDamage.direct(victim,
                    new DamageSource(type, craft, c.level.m_8791_(c.owner)),
                    c.profile.damage() * SupportConfig.DAMAGE.get(),
                    HitHandling.INDEPENDENT_HIT)) {
                EntityIgnition.apply(victim, c.profile.burnSeconds());
            }
            // The cooldown is stored even when the damage was refused, so that victim is not
            // retried until the interval ends.
            next.put(new Hit(craft.m_20148_(), victim.m_20148_()), now + c.profile.interval());
        }
        ignite(c, unit, jet);
        // Lifetime is the interval plus three, e.g. 10 gives 13, and the final true marks the jet
        // active, unlike the packet from stop.
        BeaconNetwork.flame(c.level, from,
                new BeaconNetwork.Flame(craft.m_20148_(), craft.m_19879_(),
                        jet.from, jet.end, jet.near, jet.width, c.profile.speed(),
                        c.profile.interval() + 3, true));
        return jet;
    }

    private static void ignite(BeaconSupport.Call c, BeaconSupport.DroneUnit unit, Jet jet) {
        // With block ignition disabled, no budget entry is made and no blocks are scanned.
        if (!NapalmIgnition.enabled(c.level)) {
            return;
        }
        Budget budget = BUDGETS.computeIfAbsent(c.level, k -> new Budget());
        long now = c.level.m_46467_();
        // A new tick value clears both counters, so the caps of 96 checks and 12 placements apply
        // per level per tick.
        if (budget.tick != now) {
            budget.tick = now;
            budget.placed = 0;
            budget.checks = 0;
        }
        AABB box = jet.bounds();
        ArrayList<BlockPos> candidates = new ArrayList<>();
        for (BlockPos p : BlockPos.m_121976_(
                Mth.m_14107_(box.f_82288_), Mth.m_14107_(box.f_82289_), Mth.m_14107_(box.f_82290_),
                Mth.m_14107_(box.f_82291_), Mth.m_14107_(box.f_82292_), Mth.m_14107_(box.f_82293_))) {
            if (jet.contains(Vec3.m_82512_(p), 0.55)) candidates.add(p.m_7949_());
        }
        if (candidates.isEmpty()) return;
        // the per-tick budget is shared between all active flame drones of the level
        int count = 0;
        for (BeaconSupport.Call call : BeaconSupport.calls(c.level)) if (call.profile.flameMode() && !call.done) count += call.drones.size();
        // With 5 flame drones each may check max(6, 19) = 19 blocks and place max(1, 2) = 2 fires;
        // with 20 drones the floors give 6 and 1, and max(1, count) avoids dividing by zero.
        int checkShare = Math.max(6, 96 / Math.max(1, count));
        int placeShare = Math.max(1, 12 / Math.max(1, count));
        int checked = 0, placed = 0;
        // Ends at the candidate count, the level caps or this drone's share, whichever comes
        // first, so drones that run later in a tick may find the level caps spent.
        for (int i = 0; i < candidates.size() && budget.checks < 96 && budget.placed < 12
                && checked < checkShare && placed < placeShare; i++) {
            // flameScan persists on the drone and advances with every check, so successive pulses
            // rotate through the candidates; floorMod keeps the index non-negative.
            BlockPos p = candidates.get(Math.floorMod(unit.flameScan++, candidates.size()));
            budget.checks++; checked++;
            if (NapalmIgnition.igniteVisible(c.level, unit.craft, c.owner, jet.from, p)) {
                budget.placed++; placed++;
            }
        }
    }

    public static void stop(BeaconSupport.Call c) {
        // Calls outside flame mode send nothing; drones without a craft are skipped.
        if (!c.profile.flameMode()) return;
        for (BeaconSupport.DroneUnit u : c.drones) if (u.craft != null) stop(c, u.craft);
    }

    private static void stop(BeaconSupport.Call c, BeaconEntity craft) {
        // Near, width and speed are zero, lifetime is 0 and active is false, spanning the craft's
        // position to c.last.
        BeaconNetwork.flame(c.level, craft.m_20182_(),
                new BeaconNetwork.Flame(craft.m_20148_(), craft.m_19879_(),
                        craft.m_20182_(), c.last, 0.0, 0.0, 0.0, 0, false));
    }

    public static void unload(ServerLevel level) {
        // Drops both the budget and the hit cooldowns of that level instance.
        BUDGETS.remove(level);
        NEXT.remove(level);
    }

    public static void reset() {
        BUDGETS.clear();
        NEXT.clear();
    }

    private FlameAttack() {
    }
}
