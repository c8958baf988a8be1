/*
 * Runs satellite strikes from player input to damage. A player holding a satellite item calls
 * begin, then aim repeatedly; aim charges a per-player Lock until the selected profile's lock
 * threshold is met, then commit turns it into a Call. Commit charges the cost, writes a reload
 * deadline and reserves chunks. The level tick waits out the call's delay, fires either one
 * steerable beam or a scattered volley of beams, and applies area damage and terrain damage.
 * finish tears a call down from every exit path and refunds the reload when the payment is
 * cancelled. sendState pushes the current phase to the client.
 */
package mivitec.firesupport.common.satellite;

import mivitec.firesupport.common.beacon.BeaconSupport;
import mivitec.firesupport.common.combat.SupportDamage;
import mivitec.firesupport.common.combat.TerrainDestruction;
import mivitec.firesupport.common.compat.LegacyWeaponIds;
import mivitec.firesupport.common.config.SupportConfig;
import mivitec.firesupport.common.logistics.LogisticsService;
import mivitec.firesupport.common.logistics.RequestPayment;
import mivitec.firesupport.common.pattern.PatternEditorService;
import mivitec.firesupport.common.strike.MissionChunks;
import mivitec.firesupport.common.strike.MissionManager;
import mivitec.firesupport.common.strike.StrikeMath;
import mivitec.firesupport.common.targeting.AimTrace;
import mivitec.firesupport.common.targeting.LaserLock;
import mivitec.firesupport.common.targeting.RequestEnvironment;
import mivitec.militaryarmscore.api.combat.HitHandling;
import mivitec.militaryarmscore.common.combat.CombatDamage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="firesupport")
public final class SatelliteSupport {
    /**
     * Key of a compound in player persistent data that maps each profile id to an absolute reload
     * deadline in overworld game time.
     */
    private static final String RELOADS = "FireSupportSatelliteReloads";
    /**
     * At most one lock in progress per player UUID; it is removed on commit, release, logout or
     * server stop, or when the player stops using the item.
     */
    private static final Map<UUID, Lock> LOCKS = new HashMap<>();
    /**
     * Insertion-ordered by call id, so the player lookups below return the oldest matching call.
     */
    private static final Map<UUID, Call> CALLS = new LinkedHashMap<>();

    /**
     * Carries the charging state between aim calls; tick holds the last game tick processed, so a
     * second aim in the same tick is ignored.
     */
    private static final class Lock {
        final SatelliteProfile profile; Vec3 target; final ServerLevel level;
        final LaserLock acquisition = new LaserLock();
        int charge; boolean valid; String environmentProblem = ""; long tick = -1L;
        Lock(SatelliteProfile p, ServerLevel l) { profile=p; level=l; }
    }

    /**
     * One accepted request; started stays -1 until the delay and chunk loading are through, and
     * done makes finish run once.
     */
    public static final class Call {
        public final UUID id = UUID.randomUUID();
        public final UUID owner;
        public final ServerLevel level;
        public final SatelliteProfile profile; private final ServerPlayer requester;
        public final long accepted;
        public Vec3 target; public Vec3 desiredTarget; public double moveSpeed;
        public long started = -1L;
        public int emitted;
        public int damagePulses;
        public boolean done;
        private RequestPayment payment; private long reloadDeadline;
        public Vec3 lastEnd;
        /**
         * target and desiredTarget start equal; for guided profiles aim moves only desiredTarget,
         * and tick walks target toward it.
         */
        private Call(ServerPlayer p, SatelliteProfile profile, Vec3 target) { requester=p; owner=p.m_20148_(); level=p.m_284548_(); this.profile=profile; desiredTarget=target; this.target=target; accepted=level.m_46467_(); }
    }

    public static List<Call> calls(ServerLevel l) { return CALLS.values().stream().filter(c->c.level==l).toList(); }
    public static long activeCount(ServerLevel l) { return calls(l).size(); }
    /**
     * Matches any profile, unlike the private overload, which also requires the same profile id.
     */
    public static Call active(ServerPlayer p) { return CALLS.values().stream().filter(c->c.owner.equals(p.m_20148_())).findFirst().orElse(null); }
    private static Call active(ServerPlayer p, SatelliteProfile profile) { return CALLS.values().stream().filter(c->c.owner.equals(p.m_20148_()) && c.profile.id().equals(profile.id())).findFirst().orElse(null); }
    /**
     * getCompound yields a detached empty tag when the key is absent, so callers that change the
     * result must put it back, as commit and finish do.
     */
    private static CompoundTag reloads(ServerPlayer player) {
        CompoundTag values = player.getPersistentData().m_128469_(RELOADS);
        if (LegacyWeaponIds.migrateDeadlines(values)) player.getPersistentData().m_128365_(RELOADS, values);
        return values;
    }
    /**
     * Remaining reload ticks, clamped to 0..4800; a deadline of 10000 at time 9700 gives 300, and
     * a missing entry reads as 0 and gives 0.
     */
    public static int cooldown(ServerPlayer p, SatelliteProfile q) { long now=p.f_8924_.m_129880_(Level.f_46428_).m_46467_(); return (int)Math.max(0,Math.min(4800,reloads(p).m_128454_(q.id().toString())-now)); }
    public static boolean affordable(ServerPlayer p, SatelliteProfile q) { return LogisticsService.available(p,q.id(),q.cost()); }

    /**
     * Returns true when a lock was started, or when this guided profile is already firing for the
     * player; every refusal except the environment and item checks is reported by radio.
     */
    public static boolean begin(ServerPlayer p) {
        if (!(p.m_21205_().m_41720_() instanceof SatelliteItem) || !p.m_6084_() || p.m_5833_()) return false;
        SatelliteProfile q=SatelliteCatalog.selected(p.m_21205_(),false);
        if (!MissionManager.environmentAllowed(p,null)) return false;
        if (!LogisticsService.unlocked(p,q.id())) { MissionManager.radio(p,"message.firesupport.weapon_locked"); return false; }
        Call c=active(p,q);
        if (c != null) {
            // Clicking again must not restart or consume a request.
            if (c.profile.guided() && c.profile.id().equals(q.id())) return true;
            MissionManager.radio(p,"message.firesupport.busy"); return false;
        }
        // Reload is checked before cost, so a reloading player hears that message even when also
        // unable to pay.
        if (cooldown(p,q)>0) { MissionManager.radio(p,"message.firesupport.reloading"); return false; }
        if (!affordable(p,q)) { MissionManager.radio(p,"message.firesupport.no_resource"); return false; }
        LOCKS.put(p.m_20148_(), new Lock(q,p.m_284548_())); sendState(p); return true;
    }
    public static void release(ServerPlayer p) { LOCKS.remove(p.m_20148_()); sendState(p); }
    /**
     * The aim must hit, land in a loaded position inside the world border, and lie within range of
     * the eyes, with 0.01 of tolerance.
     */
    private static boolean valid(ServerPlayer p, AimTrace.Designation aim, double range) { return aim.hit()&&AimTrace.loaded(p.m_9236_(),aim.point())&&p.m_9236_().m_6857_().m_61937_(BlockPos.m_274446_(aim.point()))&&p.m_146892_().m_82554_(aim.point())<=range+.01; }

    /**
     * Called repeatedly while aiming; the range comes from a running call first, then the current
     * lock, then the selected profile.
     */
    public static void aim(ServerPlayer p) {
        if (!p.m_6084_() || p.m_5833_() || !(p.m_21205_().m_41720_() instanceof SatelliteItem)) { release(p); return; }
        SatelliteProfile q=SatelliteCatalog.selected(p.m_21205_(),false);
        if (!LogisticsService.unlocked(p,q.id())) { release(p); return; }
        Call c=active(p,q);
        Lock captured=LOCKS.get(p.m_20148_());
        double range=c != null ? c.profile.range() : captured != null ? captured.profile.range() : q.range();
        AimTrace.Designation a=AimTrace.designate(p,range);
        // The environment preview runs only for aims that are already valid, and its problem text
        // also makes ok false.
        boolean ok=valid(p,a,range); String environment=ok?RequestEnvironment.previewProblem(p.m_9236_(),p.m_146892_(),a.point()):""; ok&=environment.isEmpty();
        if (c != null) {
            // Steering needs the same guided profile, a valid aim and chunks prepared along the
            // path; failing any of these keeps the previous desired target.
            if (c.profile.guided() && c.profile.id().equals(q.id()) && ok && MissionChunks.prepareSegment(c.level,c.id,c.target,a.point(),c.profile.impactReach()+2) && AimTrace.loaded(c.level,a.point())) c.desiredTarget=a.point();
            return;
        }
        Lock l=LOCKS.get(p.m_20148_()); if (l==null) return;
        // The problem is sent by radio only when it differs from the last one, so holding still on
        // the same problem does not repeat the message.
        if (!environment.isEmpty() && !environment.equals(l.environmentProblem)) MissionManager.radio(p,environment); l.environmentProblem=environment;
        // A lock for another profile is left untouched, neither charged nor released, while the
        // player holds a different selection.
        if (l.level != p.m_284548_()) { release(p); return; } if (!l.profile.id().equals(q.id())) return;
        long now=p.m_9236_().m_46467_(); if (l.tick==now) return; l.tick=now; l.valid=ok; l.target=a.point();
        // Entity designations pass their entity id so LaserLock can follow the entity, and block
        // hits pass -1; the returned value becomes the new charge.
        l.charge=l.acquisition.tick(new StrikeMath.V(a.point().f_82479_,a.point().f_82480_,a.point().f_82481_),ok,SupportConfig.LOCK_RADIUS.get(),a.type()==AimTrace.ENTITY?a.entityId():-1,SupportConfig.LOCK_GRACE.get(),l.profile.lock());
        // A charge at or above the profile's lock value commits at once, on a tick whose aim is
        // valid.
        if (ok&&l.charge>=l.profile.lock()) commit(p,l.profile,a.point());
    }

    /**
     * Skips charging and commits at the current aim; it is refused while the player is using an
     * item or already has a call with this profile.
     */
    public static boolean adminTest(ServerPlayer p, SatelliteProfile draft) {
        if (!PatternEditorService.authorized(p) || p.m_6117_() || !(p.m_21205_().m_41720_() instanceof SatelliteItem) || active(p,draft)!=null) return false;
        AimTrace.Designation aim=AimTrace.designate(p,draft.range()); return valid(p,aim,draft.range()) && commit(p,draft,aim.point());
    }

    private static boolean commit(ServerPlayer p, SatelliteProfile q, Vec3 at) {
        // The lock is dropped before any check, so a failed commit still ends the aiming attempt.
        LOCKS.remove(p.m_20148_());
        if (!MissionManager.environmentAllowed(p,at)) return false;
        if (!LogisticsService.check(p,q.id(),q.cost())||cooldown(p,q)>0) return false;
        // The mission cap counts regular missions, beacon missions and satellite calls in this
        // level together.
        if (MissionManager.activeCount(p.m_284548_())+BeaconSupport.activeCount(p.m_284548_())+activeCount(p.m_284548_())>=SupportConfig.MAX_MISSIONS.get()) { MissionManager.radio(p,"message.firesupport.busy"); return false; }
        // The chunk line runs from the target to itself, so it covers a single disc padded by
        // spread plus impact reach plus 2.
        Call c=new Call(p,q,at); LinkedHashSet<Long> chunks=new LinkedHashSet<>(); MissionChunks.line(chunks,at,at,q.spread()+q.impactReach()+2);
        // The reservation lasts past the delay and the firing time by 220 ticks, which covers the
        // 200-tick wait for chunks in tick.
        if (!MissionChunks.acquire(c.level,c.id,c.owner,chunks,q.delay()+q.firingTicks()+220)) { MissionManager.radio(p,"message.firesupport.chunk_limit"); return false; }
        // The deadline is also stored on the call so finish can clear it only while it is still
        // this call's; payment is collected last, after every check has passed.
        CompoundTag t=reloads(p); t.m_128356_(q.id().toString(), p.f_8924_.m_129880_(Level.f_46428_).m_46467_()+q.cooldown()); p.getPersistentData().m_128365_(RELOADS,t); c.reloadDeadline=t.m_128454_(q.id().toString()); c.payment=RequestPayment.collect(p,q.cost()); CALLS.put(c.id,c); MissionManager.radio(p,"message.firesupport.satellite_accepted"); sendState(p); return true;
    }

    /**
     * Taking the square root of the uniform value spreads points evenly by area: radius 8 with
     * uniform 0.25 gives a distance of 4.
     */
    public static Vec3 scatter(Vec3 center, double radius, double angle, double uniform) { double r=Math.sqrt(uniform)*radius; return center.m_82520_(Math.cos(angle)*r,0,Math.sin(angle)*r); }
    private static SatelliteNetwork.Beam ray(Call c, Vec3 target, int number, int ttl) {
        // A vertical column from 160 above the build limit to below the floor, clipped at the
        // first block collider; lastEnd keeps that impact for the closing beam.
        Vec3 from=new Vec3(target.f_82479_,c.level.m_151558_()+160,target.f_82481_); Vec3 bottom=new Vec3(target.f_82479_,c.level.m_141937_()-1,target.f_82481_);
        BlockHitResult hit=c.level.m_45547_(new ClipContext(from,bottom,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,null)); Vec3 end=hit.m_82450_(); c.lastEnd=end; return new SatelliteNetwork.Beam(c.id,number,c.profile.mode(),from,end,c.profile.radius(),ttl,true);
    }
    public static void damage(Call c, SatelliteNetwork.Beam beam) {
        // The hit box spans the radius horizontally and runs from just under the impact up to the
        // beam's origin height.
        Vec3 at=beam.end(); double r=beam.radius(); AABB box=new AABB(at.f_82479_-r,at.f_82480_-.1,at.f_82481_-r,at.f_82479_+r,beam.from().f_82480_,at.f_82481_+r); Player owner=c.level.m_46003_(c.owner); Holder.Reference<DamageType> type=c.level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(ResourceKey.m_135785_(Registries.f_268580_,new ResourceLocation("firesupport","satellite_laser"))); DamageSource source=new DamageSource(type,owner,owner); HashSet<UUID> hit=new HashSet<>();
        for (Entity e:c.level.m_6249_(null,box,x->x instanceof LivingEntity||x instanceof PartEntity<?>)) {
            // Part entities are resolved to their parent, and the hit set stops a multi-part
            // entity from taking damage twice in one pulse.
            Entity parent = e instanceof PartEntity<?> part ? part.getParent() : e;
            if (!(parent instanceof LivingEntity l)||!SupportDamage.canHit(l,c.owner)||hit.contains(parent.m_20148_())) continue;
            // Distance is measured from the nearest horizontal point of the entity's box, so large
            // entities are hit when their edge enters the radius.
            AABB b=e.m_20191_(); double x=Mth.m_14008_(at.f_82479_,b.f_82288_,b.f_82291_), z=Mth.m_14008_(at.f_82481_,b.f_82290_,b.f_82293_); if (Math.hypot(x-at.f_82479_,z-at.f_82481_)>r) continue;
            Vec3 point=new Vec3(x,(b.f_82289_+b.f_82292_)/2,z); Vec3 top=new Vec3(x,beam.from().f_82480_,z);
            // Any block between the beam top and the entity's mid-height at that point shields it.
            if (c.level.m_45547_(new ClipContext(top,point,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,owner)).m_6662_()!=HitResult.Type.MISS) continue;
            // Only accepted hits mark the parent, so another part of the same parent can still be
            // tried when one is refused.
            if (CombatDamage.direct(e,source,c.profile.damage()*SupportConfig.DAMAGE.get(),HitHandling.INDEPENDENT_HIT)) hit.add(parent.m_20148_());
        }
        // Terrain is hit every pulse, even when no entity was.
        TerrainDestruction.apply(c.level,owner,at,c.profile.terrainStrength()); c.damagePulses++;
    }

    private static void finish(Call c) {
        // done makes repeated calls harmless; chunk reservations are released right away.
        if (c.done) return; c.done=true; CALLS.remove(c.id,c); MissionChunks.cancel(c.level,c.id);
        // Guided calls send one final short-lived beam with its last flag false, ending at the
        // last impact or at the target.
        if (c.profile.guided()) SatelliteNetwork.beam(c.level,new SatelliteNetwork.Beam(c.id,0,c.profile.mode(),c.target,c.lastEnd==null?c.target:c.lastEnd,c.profile.radius(),1,false));
        ServerPlayer p=c.level.m_7654_().m_6846_().m_11259_(c.owner); if (c.payment != null && c.payment.cancel(c.level.m_7654_())) {
            ServerPlayer reloadOwner = p == null ? c.requester : p;
            CompoundTag values = reloads(reloadOwner);
            // The deadline is removed only if it still equals this call's, so a newer request's
            // reload survives; when the owner is offline, the requester object is used.
            if (values.m_128454_(c.profile.id().toString()) == c.reloadDeadline) { values.m_128473_(c.profile.id().toString()); reloadOwner.getPersistentData().m_128365_(RELOADS, values); }
        }
        if (p!=null) sendState(p);
    }

    @SubscribeEvent public static void tick(TickEvent.LevelTickEvent e) {
        if (e.phase!=TickEvent.Phase.END || !(e.level instanceof ServerLevel level)) return; long now=level.m_46467_();
        // The list is copied because finish removes entries from CALLS.
        for (Call c:List.copyOf(calls(level))) {
            ServerPlayer p=level.m_7654_().m_6846_().m_11259_(c.owner);
            // Calls end when the owner is offline, dead, spectating or in another level, or when
            // forced chunks are enabled and the reservation is gone.
            if (p==null||!p.m_6084_()||p.m_5833_()||p.m_284548_()!=level||(SupportConfig.FORCE_CHUNKS.get()&&MissionChunks.chunks(level,c.id).isEmpty())) { finish(c); continue; }
            // With delay 40 accepted at 1000, firing starts no earlier than 1040, and the call
            // gives up after 1240 if chunks are still not ready; the environment is rechecked at
            // the target before starting.
            if (c.started<0) { if (now<c.accepted+c.profile.delay()) continue; if (!MissionChunks.ready(level,c.id)) { if (now>c.accepted+c.profile.delay()+200) { MissionManager.radio(p,"message.firesupport.satellite_chunks"); finish(c); } continue; } if (!MissionManager.environmentAllowed(p,c.target)) { finish(c); continue; } c.started=now; c.payment.start(); sendState(p); }
            long age=now-c.started; if (age>=c.profile.firingTicks()) { finish(c); continue; }
            if (c.profile.guided()) {
                if (MissionChunks.ready(level,c.id)) {
                    BeamMotion.Step step=BeamMotion.advance(new StrikeMath.V(c.target.f_82479_,c.target.f_82480_,c.target.f_82481_),new StrikeMath.V(c.desiredTarget.f_82479_,c.desiredTarget.f_82480_,c.desiredTarget.f_82481_),c.moveSpeed);
                    // When the next step lands in an unloaded position, the target holds still and
                    // the speed resets to 0.
                    Vec3 next=new Vec3(step.point().x(),step.point().y(),step.point().z()); if(AimTrace.loaded(level,next)){c.target=next;c.moveSpeed=step.speed();} else c.moveSpeed=0;
                    SatelliteNetwork.Beam b=ray(c,c.target,0,8);
                    // The beam is drawn every tick, but damage lands only when age is a multiple
                    // of the interval: with interval 5, at ages 0, 5, 10.
                    if (age%c.profile.interval()==0){ damage(c,b); c.emitted++; }
                    SatelliteNetwork.beam(level,b);
                } else c.moveSpeed=0;
            } else if (c.emitted<c.profile.count() && age>=c.emitted*c.profile.interval()) {
                Vec3 target=scatter(c.target,c.profile.spread(),level.f_46441_.m_188500_()*Math.PI*2,level.f_46441_.m_188500_()); SatelliteNetwork.Beam b=ray(c,target,c.emitted,12);
                damage(c,b); SatelliteNetwork.beam(level,b); c.emitted++;
            }
        }
        // Every 4 ticks a lock is dropped once the player stops using a satellite item, and state
        // goes to holders and to players with a call.
        if (now%4==0) for (ServerPlayer p:level.m_6907_()) {
            Lock lock=LOCKS.get(p.m_20148_());
            if (lock != null && (!p.m_6117_() || !(p.m_21211_().m_41720_() instanceof SatelliteItem))) LOCKS.remove(p.m_20148_());
            if (p.m_21205_().m_41720_() instanceof SatelliteItem || active(p) != null) sendState(p);
        }
    }

    public static void sendState(ServerPlayer p) {
        // The target shown is the lock's target while locking, otherwise the origin, unless a call
        // overrides it below.
        SatelliteProfile q=SatelliteCatalog.selected(p.m_21205_(),false); Lock l=LOCKS.get(p.m_20148_()); Call c=active(p,q); Vec3 t=l!=null&&l.target!=null?l.target:Vec3.f_82478_;
        String phase=l!=null?"locking":"ready"; int remaining=0; int emitted=0;
        // While pending, remaining counts down to the end of the delay; while firing, it counts
        // down to the end of the firing time.
        if (c!=null) { q=c.profile; t=c.target; phase=c.started<0?"pending":"firing"; remaining=(int)Math.max(0,c.started<0?c.accepted+c.profile.delay()-c.level.m_46467_():c.started+q.firingTicks()-c.level.m_46467_()); emitted=c.emitted; }
        SatelliteNetwork.toPlayer(p,new SatelliteNetwork.State(q.id(),l==null?0:l.charge,q.lock(),cooldown(p,q),phase,remaining,emitted,t,l==null||l.valid,l==null?0:l.acquisition.phase()));
    }

    /**
     * All of the player's calls are finished, not just the first.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { LOCKS.remove(e.getEntity().m_20148_()); for (Call c:List.copyOf(CALLS.values())) if (c.owner.equals(e.getEntity().m_20148_())) finish(c); }
    /**
     * The reload compound is copied to the new player entity, so reloads survive respawning.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone e) { if (e.getOriginal().getPersistentData().m_128441_(RELOADS)) e.getEntity().getPersistentData().m_128365_(RELOADS,e.getOriginal().getPersistentData().m_128469_(RELOADS).m_6426_()); }
    @SubscribeEvent public static void stop(ServerStoppingEvent e) { for (Call c:List.copyOf(CALLS.values())) finish(c); LOCKS.clear(); }
    /**
     * Calls in an unloading server level are finished before their level goes away.
     */
    @SubscribeEvent public static void unload(LevelEvent.Unload e) { if (e.getLevel() instanceof ServerLevel l) for (Call c:List.copyOf(calls(l))) finish(c); }

    private SatelliteSupport() {}
}
