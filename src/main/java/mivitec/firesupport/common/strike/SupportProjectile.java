/*
 * Simulates fire-support projectiles of six kinds (missile, bomb, shell, aircraft, marker and
 * bullet) in one entity class, branching everywhere on a synced kind number. The server moves the
 * entity each tick: missiles steer through MissileGuidance, bombs and shells fall under gravity,
 * markers follow MarkerBallistics, and a sweep or marker hit test ends the flight either by
 * detonating through SupportDamage or by landing a marker that then asks MissionManager for a
 * strike. Clients receive kind, target, remaining lifetime, velocity and pattern in the spawn
 * packet. After that they interpolate toward server positions, or, for markers, replay flight
 * snapshots and stop data sent as synced tags. Save and load keep the same state in NBT, and
 * removal notifies MissionManager, nearby clients or MissionChunks depending on the kind.
 */
package mivitec.firesupport.common.strike;

import mivitec.firesupport.FireSupport;
import mivitec.firesupport.client.effect.ClientEffects;
import mivitec.firesupport.client.effect.ClientTracers;
import mivitec.firesupport.common.combat.SupportDamage;
import mivitec.firesupport.common.config.SupportConfig;
import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.pattern.SupportPattern;
import mivitec.firesupport.common.targeting.AimTrace;
import mivitec.firesupport.common.targeting.MarkerBallistics;
import mivitec.firesupport.common.targeting.MissileGuidance;
import mivitec.militaryarmscore.common.projectile.BallisticMotion;
import mivitec.militaryarmscore.common.projectile.ProjectileSweep;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class SupportProjectile extends Entity implements GeoEntity, IEntityAdditionalSpawnData {
    /**
     * Kind codes stored in the KIND data slot; spawn data and NBT loading clamp incoming values
     * into the MISSILE..BULLET range, so an out-of-range 9 becomes BULLET.
     */
    public static final int MISSILE = 0;
    public static final int BOMB = 1;
    public static final int SHELL = 2;
    public static final int AIRCRAFT = 3;
    public static final int MARKER = 4;
    public static final int BULLET = 5;
    /**
     * Synced kind, so client and server branch the same way; its default is BOMB until create or a
     * load sets it.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.m_135353_(SupportProjectile.class, EntityDataSerializers.f_135028_);
    /**
     * Landing position and surface normal of a marker; an empty tag means the marker has not
     * landed, and clients set landed only when it is non-empty.
     */
    private static final EntityDataAccessor<CompoundTag> MARKER_STOP =
            SynchedEntityData.m_135353_(SupportProjectile.class, EntityDataSerializers.f_135042_);
    /**
     * Marker flight snapshot (tick, waiting flag, position, velocity) that clients apply so their
     * local ballistic replay restarts from the server's state.
     */
    private static final EntityDataAccessor<CompoundTag> MARKER_FLIGHT =
            SynchedEntityData.m_135353_(SupportProjectile.class, EntityDataSerializers.f_135042_);
    private static final RawAnimation FLIGHT = RawAnimation.begin().thenLoop("animation.support.flight");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private UUID owner, session;
    private Vec3 target = Vec3.f_82478_;
    private MissileGuidance missileGuidance;
    private RemoteLaunchPlan.Origin launchOrigin;
    private SupportPattern.Profile pattern;
    private UUID mission;
    private int age;
    /**
     * Null for non-missiles or for missiles created without guidance.
     */
    public UUID missileTargetId() { return missileGuidance == null ? null : missileGuidance.entityId(); }
    /**
     * Only legal on missiles. The guidance is stored as a copy, and the target is moved to the
     * guidance's aim point, so later ticks steer toward that point rather than the earlier
     * designation.
     */
    public void setMissileGuidance(MissileGuidance guidance) {
        if (kind() != MISSILE) throw new IllegalStateException("Missile guidance requires a missile");
        missileGuidance = guidance.copy(); target = missileGuidance.point();
    }
    public UUID missionId() { return mission; }
    public void setMissionId(UUID id) { mission = id; }
    public SupportPattern.Profile pattern() { return pattern; }
    /**
     * Only missiles with a pattern scale their model; every other case renders at 1, which also
     * sets the culling box below to an inflation of 2.
     */
    public double visualScale() { return kind() == MISSILE && pattern != null ? pattern.modelScale() : 1D; }
    public boolean heavyMissile() { return pattern != null && pattern.heavyMissile(); }
    /**
     * A missile pattern supplies its own speed; any other pattern, or none, falls back to
     * FlightMath.MISSILE_SPEED, which guidance uses both for the turn rescale and for lifetime
     * estimates.
     */
    public double missileSpeed() { return pattern != null && pattern.kind() == SupportKind.MISSILE
            ? pattern.flightSpeed() : FlightMath.MISSILE_SPEED; }
    /**
     * A pattern's blast radius wins whenever one is set. Without a pattern the radius falls back
     * by kind: missiles get half the missile area width, bombs 5, bullets 1.6, and shells and the
     * remaining kinds 4.
     */
    public double blastRadius() { if (pattern != null) return pattern.blastRadius();
        return kind() == MISSILE ? pattern != null && pattern.kind() == SupportKind.MISSILE
                ? pattern.missileRadius() : SupportKind.MISSILE.areaWidth() / 2D
                : kind() == BOMB ? 5D : kind() == BULLET ? 1.6D : kind() == SHELL && pattern != null
                && pattern.kind() == SupportKind.ARTILLERY ? pattern.artilleryRadius() : 4D; }
    /**
     * Base damage (the pattern's, or by kind: missile 140, bomb 55, bullet 16, others 40) is
     * multiplied by the configured DAMAGE value of the matching weapon. Shells, aircraft and
     * markers all map to ARTILLERY, so an unpatterned bomb with a configured 1.5 deals 55 × 1.5 =
     * 82.5.
     */
    public double impactDamage() { return (pattern != null ? pattern.baseDamage()
            : kind() == MISSILE ? pattern != null && pattern.kind() == SupportKind.MISSILE
            ? pattern.missileDamage() : 140D : kind() == BOMB ? 55D : kind() == BULLET ? 16D
            : kind() == SHELL && pattern != null && pattern.kind() == SupportKind.ARTILLERY
            ? pattern.artilleryDamage() : 40D) * SupportConfig.weapon(kind() == MISSILE
            ? SupportKind.MISSILE : kind() == BOMB ? SupportKind.BOMBING
            : kind() == BULLET ? SupportKind.STRAFING : SupportKind.ARTILLERY).DAMAGE.get(); }
    public void setPattern(SupportPattern.Profile profile) { pattern = profile; }
    /**
     * Default lifetime of 240 ticks; create callers may replace it through setLifetime, which
     * clamps.
     */
    private int lifetime = 20 * 12;
    /**
     * impacted marks a detonation, so removal does not also send a bullet cancel;
     * exactSpawnVelocity is set only on the client after the spawn packet supplied velocity.
     */
    private boolean landed, impacted, exactSpawnVelocity, markerWaiting, markerRequestPending;
    /**
     * markerPreparationAge is the age at landing, used to time out artillery preparation;
     * markerSnapshotTick starts at -1 so the first flight snapshot, even at tick 0, is accepted.
     */
    private int markerPreparationAge, markerSnapshotTick = -1;
    /**
     * Client interpolation target and the number of ticks left to reach it, filled by position
     * updates and consumed in the client branch of the tick.
     */
    private int lerpSteps; private double lerpX, lerpY, lerpZ; private float lerpYaw, lerpPitch;

    public SupportProjectile(EntityType<? extends SupportProjectile> type, Level level) {
        // Sets the base entity's no-physics flag; all motion and collision happen in this class's
        // tick through explicit position and velocity updates.
        super(type, level); f_19794_ = true;
    }

    /**
     * Server factory: kind is written into synced data before anything else reads kind(), the
     * session comes from SupportSavedData, and only missiles get a fresh MissileGuidance aimed at
     * the target. The heading is derived from the launch velocity so the model points along it at
     * spawn.
     */
    public static SupportProjectile create(ServerLevel level, int kind, Vec3 start, Vec3 velocity,
                                           UUID owner, Vec3 target) {
        SupportProjectile result = new SupportProjectile(FireSupport.PROJECTILE.get(), level);
        result.f_19804_.m_135381_(KIND, kind); result.owner = owner; result.target = target;
        result.session = SupportSavedData.get(level.m_7654_()).session; result.refreshDimensions();
        if (kind == MISSILE) result.missileGuidance = new MissileGuidance(target);
        result.m_146884_(start); result.m_20256_(velocity); result.orient(velocity); return result;
    }
    /**
     * Builds an unpositioned marker with no owner, target or session, for callers that only need
     * marker-kind behaviour such as its kind-based rendering values.
     */
    public static SupportProjectile previewMarker(Level level) {
        SupportProjectile probe = new SupportProjectile(FireSupport.PROJECTILE.get(), level);
        probe.f_19804_.m_135381_(KIND, MARKER); return probe;
    }
    public int kind() { return f_19804_.m_135370_(KIND); }
    public UUID sessionId() { return session; }
    public UUID ownerId() { return owner; }
    public Vec3 designation() { return target; }
    public RemoteLaunchPlan.Origin launchOrigin() { return launchOrigin; }
    public void setLaunchOrigin(RemoteLaunchPlan.Origin origin) {
        // Rejects null or invalid origins outright, whereas loading from NBT silently drops an
        // invalid one.
        if (origin == null || !origin.valid()) throw new IllegalArgumentException("Finite launch origin required");
        launchOrigin = origin;
    }
    public void setLifetime(int ticks) { lifetime = ProjectileLifetime.clamp(ticks); }
    /**
     * Only aircraft fade; the partial tick is added to age so opacity changes smoothly between
     * ticks.
     */
    public float aircraftOpacity(float partial) { return kind() == AIRCRAFT
            ? AircraftPresentation.opacity(age + partial, lifetime) : 1F; }
    public boolean landed() { return landed; }
    public boolean markerWaiting() { return markerWaiting; }
    /**
     * Falls back to straight up when no stop normal has been synced yet.
     */
    public Vec3 markerNormal() { CompoundTag stop = f_19804_.m_135370_(MARKER_STOP);
        return stop.m_128441_("NX") ? new Vec3(stop.m_128459_("NX"), stop.m_128459_("NY"), stop.m_128459_("NZ"))
                : new Vec3(0, 1, 0); }
    /**
     * Never negative, so an overdue entity reports 0, e.g. age 250 with lifetime 240 gives 0.
     */
    public int remainingLifetime() { return Math.max(0, lifetime - age); }
    /**
     * Resolves the owner only on a server level and only if that UUID currently belongs to a
     * living entity; otherwise null, which callers treat as a missing player.
     */
    public LivingEntity ownerEntity() { return owner != null && m_9236_() instanceof ServerLevel s
            && s.m_8791_(owner) instanceof LivingEntity l ? l : null; }
    /**
     * Registers the synced data slots with defaults: kind BOMB and empty marker tags, which
     * clients read as not landed and no snapshot.
     */
    protected void m_8097_() {
        f_19804_.m_135372_(KIND, BOMB); f_19804_.m_135372_(MARKER_STOP, new CompoundTag());
        f_19804_.m_135372_(MARKER_FLIGHT, new CompoundTag());
    }
    public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
    /**
     * The field order here must match readSpawnData exactly. Lifetime is sent as the remaining
     * ticks, at least 1, because the client entity counts its own age from zero. Aircraft
     * additionally send real age and full lifetime so their fade matches the server, and markers
     * send owner, landing normal and a current flight snapshot.
     */
    public void writeSpawnData(FriendlyByteBuf buffer) {
        buffer.m_130130_(kind()); buffer.writeDouble(target.f_82479_); buffer.writeDouble(target.f_82480_);
        buffer.writeDouble(target.f_82481_); buffer.m_130130_(Math.max(1, lifetime - age));
        Vec3 velocity = m_20184_(); buffer.writeDouble(velocity.f_82479_);
        buffer.writeDouble(velocity.f_82480_); buffer.writeDouble(velocity.f_82481_); buffer.writeBoolean(pattern != null);
        if (pattern != null) pattern.write(buffer);
        if (kind() == AIRCRAFT) { buffer.m_130130_(age); buffer.m_130130_(lifetime); }
        if (kind() == MARKER) { buffer.writeBoolean(owner != null); if (owner != null) buffer.m_130077_(owner);
            buffer.writeBoolean(landed); if (landed) { Vec3 n = markerNormal();
                buffer.writeDouble(n.f_82479_); buffer.writeDouble(n.f_82480_); buffer.writeDouble(n.f_82481_); }
            buffer.m_130079_(markerFlightSnapshot(markerWaiting)); }
    }
    public void readSpawnData(FriendlyByteBuf buffer) {
        // Reads in the same order as writeSpawnData. Velocity marks exactSpawnVelocity, which
        // later makes motion and position updates be ignored or filtered per kind.
        f_19804_.m_135381_(KIND, Mth.m_14045_(buffer.m_130242_(), MISSILE, BULLET));
        target = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        lifetime = ProjectileLifetime.clamp(buffer.m_130242_());
        Vec3 velocity = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        m_20256_(velocity); orient(velocity); exactSpawnVelocity = true;
        pattern = buffer.readBoolean() ? SupportPattern.Profile.read(buffer) : null;
        // Aircraft overwrite the remaining-lifetime value with the true age and lifetime sent by
        // the server.
        if (kind() == AIRCRAFT) { age = Mth.m_14045_(buffer.m_130242_(), 0, ProjectileLifetime.MAX_TICKS); lifetime = ProjectileLifetime.clamp(buffer.m_130242_()); }
        if (kind() == MARKER) { owner = buffer.readBoolean() ? buffer.m_130259_() : null;
            // A marker that had already landed spawns frozen at its stop point, since
            // syncMarkerStop uses the current position and the data-change hook sets landed.
            landed = buffer.readBoolean(); if (landed) { m_20256_(Vec3.f_82478_);
                syncMarkerStop(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble())); }
            CompoundTag flight = buffer.m_130260_();
            if (flight != null) f_19804_.m_135381_(MARKER_FLIGHT, flight); }
        // Bullets start their client tracer immediately with the received remaining lifetime.
        if (kind() == BULLET) DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientTracers.spawn(this, lifetime));
    }

    /**
     * Server-side notifications run before the base removal: markers report to MissionManager, and
     * a bullet removed without impacting tells nearby clients to cancel its tracer by entity id.
     * The already-removed check prevents a repeat cancel on a second removal.
     */
    public void m_142687_(RemovalReason reason) {
        if (!m_9236_().f_46443_ && kind() == MARKER) MissionManager.markerRemoved(this);
        if (!m_213877_() && !m_9236_().f_46443_ && kind() == BULLET && !impacted && m_9236_() instanceof ServerLevel server)
            SupportNetwork.nearby(server, m_20182_(), new SupportNetwork.BulletCancel(m_19879_()));
        super.m_142687_(reason);
        // Only a marker whose own UUID equals the mission id releases that mission's chunks, and
        // it does so after the base removal has finished.
        if (!m_9236_().f_46443_ && kind() == MARKER && m_20148_().equals(mission)
                && m_9236_() instanceof ServerLevel missionLevel) MissionChunks.cancel(missionLevel, mission);
    }
    /**
     * The argument is a squared distance, so aircraft and missiles render out to 512 blocks and
     * the rest to 256.
     */
    public boolean m_6783_(double distance) {
        return distance < (kind() == AIRCRAFT || kind() == MISSILE ? 512 * 512 : 256 * 256); }
    /**
     * Culling box inflated per kind: wide for aircraft, tall and thin for bullet tracers, small
     * for markers, and 2 × visual scale for the rest, e.g. 2 for bombs and shells.
     */
    public AABB m_6921_() { return kind() == AIRCRAFT ? m_20191_().m_82377_(5, 3, 5)
            : kind() == BULLET ? m_20191_().m_82377_(.2, 4, .2)
            : kind() == MARKER ? m_20191_().m_82400_(.4) : m_20191_().m_82400_(2 * visualScale()); }
    @Override public boolean m_6087_() { return false; }
    // Once the spawn packet carried the exact velocity, server motion updates must not overwrite it
    @Override public void lerpMotion(double x, double y, double z) {
        // Bullets, aircraft and markers keep their spawn velocity entirely; bombs accept only the
        // server's vertical component. Missiles and shells, or any kind without spawn velocity,
        // take the server value unchanged.
        if (exactSpawnVelocity) {
            if (kind() == BULLET || kind() == AIRCRAFT || kind() == MARKER) return;
            if (kind() == BOMB) { super.lerpMotion(m_20184_().f_82479_, y, m_20184_().f_82481_); return; }
        }
        super.lerpMotion(x, y, z);
    }
    @Override public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        // Markers follow snapshots instead of position updates. Other kinds store a target reached
        // over at least two ticks, so a teleport sent with one step still glides.
        if (kind() == MARKER && exactSpawnVelocity) return;
        lerpX = x; lerpY = y; lerpZ = z; lerpYaw = yaw; lerpPitch = pitch; lerpSteps = Math.max(steps, 2);
    }
    /**
     * Aircraft are immune to fire, show no fire effect, and clear fire instead of being set
     * alight, the same clearing the tick also does every step for aircraft.
     */
    @Override public boolean m_5825_() { return kind() == AIRCRAFT || super.m_5825_(); }
    @Override public boolean m_6051_() { return kind() != AIRCRAFT && super.m_6051_(); }
    @Override public void m_20254_(int seconds) { if (kind() == AIRCRAFT) m_20095_(); else super.m_20254_(seconds); }

    public void m_8119_() {
        // The base tick runs before age is incremented; previous is the position before this
        // tick's move and feeds the client trail.
        if (kind() == AIRCRAFT) m_20095_();
        super.m_8119_(); age++; Vec3 previous = m_20182_();
        if (m_9236_().f_46443_) {
            // Client markers simulate ballistics locally each tick unless landed or waiting,
            // because they skip server position updates; no trail is drawn for them.
            if (kind() == MARKER) { if (!landed && !markerWaiting) { Vec3 v = MarkerBallistics.nextVelocity(m_20184_());
                m_20256_(v); orient(v); m_146884_(m_20182_().m_82549_(v)); } return; }
            // Moves a 1/lerpSteps share of the remaining gap each tick, e.g. 6 blocks left over 3
            // steps moves 2, then 4 over 2 moves 2 again. Yaw uses the wrapped angle difference so
            // it turns the short way round. With no steps left the entity dead-reckons by its
            // velocity.
            if (lerpSteps > 0) {
                setPosRaw(m_20185_() + (lerpX - m_20185_()) / lerpSteps, m_20186_() + (lerpY - m_20186_()) / lerpSteps,
                        m_20189_() + (lerpZ - m_20189_()) / lerpSteps);
                m_146922_(m_146908_() + Mth.m_14177_(lerpYaw - m_146908_()) / lerpSteps);
                m_146926_(m_146909_() + (lerpPitch - m_146909_()) / lerpSteps); lerpSteps--;
            } else m_146884_(m_20182_().m_82549_(m_20184_()));
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientEffects.trail(this, previous, m_20182_())); return;
        }
        // Expiry: a missile detonates where it is; every other kind is discarded, and an unlanded
        // marker first radios a failure to its owner.
        if (age > lifetime) { if (kind() == MISSILE) impact(m_20182_()); else { if (kind() == MARKER && !landed && ownerEntity() instanceof ServerPlayer p) MissionManager.radio(p, "message.firesupport.marker_failed"); m_146870_(); } return; }
        // A landed mission marker waits for artillery chunks. When they are ready it hands off to
        // MissionManager and discards itself if refused or if no player owner exists; after 100
        // ticks since landing without readiness it radios the unloaded message and is discarded.
        // Landed markers then only emit red dust every fourth tick and never move.
        if (kind() == MARKER && landed) { if (markerRequestPending) { if (MarkerChunks.artilleryReady(this)) {
            markerRequestPending = false; if (!(ownerEntity() instanceof ServerPlayer player)
                    || !MissionManager.markerLanded(player, this)) { m_146870_(); return; } MarkerChunks.landed(this); }
            else if (age - markerPreparationAge >= 100) { if (ownerEntity() instanceof ServerPlayer player)
                        MissionManager.radio(player, "message.firesupport.unloaded"); m_146870_(); return; } }
            if (age % 4 == 0 && m_9236_() instanceof ServerLevel server) server.m_8767_(
                    new DustParticleOptions(new Vector3f(1F, .08F, .03F), 2F), m_20185_(), m_20186_() + .5, m_20189_(), 7, .3, .7, .3, .02); return; }
        Vec3 velocity = m_20184_();
        // Guidance may steer by the owner only if MissionManager says that player guides this
        // pattern. When the aim point moves by more than 0.1 blocks (squared distance 0.01),
        // lifetime is extended, never shortened, to cover the new remaining flight.
        if (kind() == MISSILE) { Vec3 nextTarget = missileGuidance.tick((ServerLevel) m_9236_(),
                ownerEntity() instanceof ServerPlayer p && MissionManager.guides(p, pattern()) ? p : null);
            if (!missileGuidance.coasting() && target.m_82557_(nextTarget) > .01D) lifetime = Math.max(lifetime,
                    ProjectileLifetime.clamp(age + ProjectileLifetime.missile(m_20182_().m_82554_(nextTarget), missileSpeed())));
            // Within 2 blocks the missile detonates at the aim point. Otherwise velocity turns
            // toward it by at most the turn rate divided by 20 per tick, e.g. 60 gives 3 degrees,
            // and is rescaled to missile speed. A coasting missile keeps its current velocity.
            target = nextTarget; if (!missileGuidance.coasting()) { Vec3 desired = target.m_82546_(m_20182_());
            if (desired.m_82553_() < 2.0) { impact(target); return; }
            StrikeMath.V v = StrikeMath.turnTowards(new StrikeMath.V(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_),
                    new StrikeMath.V(desired.f_82479_, desired.f_82480_, desired.f_82481_), Math.toRadians((pattern != null ? pattern.turnRate()
                    : SupportPattern.defaultTurnRate(SupportKind.MISSILE)) / 20D)); velocity = new Vec3(v.x(), v.y(), v.z()).m_82490_(missileSpeed()); } }
        else if (kind() == MARKER) velocity = MarkerBallistics.nextVelocity(velocity);
        else if (kind() != AIRCRAFT && kind() != BULLET) { double gravity = kind() == SHELL ? FlightMath.SHELL_GRAVITY : FlightMath.BOMB_GRAVITY;
            velocity = BallisticMotion.advanceVelocity(velocity, gravity, 1D); }
        Vec3 next = m_20182_().m_82549_(velocity);
        // The mission's own marker asks MarkerChunks whether it may move: FAILED radios and
        // discards, WAIT freezes it in place for this tick. Every other projectile is discarded if
        // the next position's chunk cannot be prepared or is not loaded.
        if (kind() == MARKER && m_20148_().equals(mission)) {
            MarkerChunks.Step step = MarkerChunks.beforeMove(this, next);
            if (step == MarkerChunks.Step.FAILED) { if (ownerEntity() instanceof ServerPlayer player)
                    MissionManager.radio(player, "message.firesupport.marker_failed"); m_146870_(); return; }
            setMarkerWaiting(step == MarkerChunks.Step.WAIT);
            if (markerWaiting) return;
        } else if (!MissionChunks.prepareNext(this, next) || !AimTrace.loaded(m_9236_(), next)) { m_146870_(); return; }
        // Aircraft never collide. Markers test blocks and entities through MarkerBallistics; the
        // rest sweep for living entities that SupportDamage allows to be hit, excluding the
        // owner's protected targets.
        m_20256_(velocity); orient(velocity);
        if (kind() != AIRCRAFT) { HitResult hit = kind() == MARKER ? MarkerBallistics.hit(this, owner, m_20182_(), next)
                : ProjectileSweep.simple(this, e -> e instanceof LivingEntity living && SupportDamage.canHit(living, owner));
         // On a hit, the entity is first moved to the hit point. A marker lands there with zero
         // velocity and a fixed remaining lifetime, taking the struck face's normal or straight up
         // for an entity hit; any other kind detonates at the hit point.
         if (hit.m_6662_() != HitResult.Type.MISS) { m_146884_(hit.m_82450_()); if (kind() == MARKER) { landed = true;
                m_20256_(Vec3.f_82478_); lifetime = age + ProjectileLifetime.MARKER_LANDED_TICKS; syncMarkerStop(hit instanceof BlockHitResult block
                ? Vec3.m_82528_(block.m_82434_().m_122436_()) : new Vec3(0, 1, 0)); if (m_20148_().equals(mission)) {
                    // A mission marker defers the strike until artillery chunks are ready and
                    // keeps the mission's chunks for its remaining lifetime plus 20 ticks. If
                    // preparation is refused it radios the chunk limit and is discarded, while a
                    // non-mission marker asks MissionManager at once.
                    markerRequestPending = true; markerPreparationAge = age; MissionChunks.renew((ServerLevel) m_9236_(), mission, remainingLifetime() + 20);
                    if (!MarkerChunks.prepareArtillery(this)) { if (ownerEntity() instanceof ServerPlayer player)
                        MissionManager.radio(player, "message.firesupport.chunk_limit"); m_146870_(); return; }
                } else if (!(ownerEntity() instanceof ServerPlayer player) || !MissionManager.markerLanded(player, this)) m_146870_();
            } else impact(m_20182_()); return; } }
        // Reached only with no hit, or for aircraft; the entity moves by this tick's velocity.
        m_146884_(next);
        // Aircraft engine plays at ages 1, 21, 41…; the missile engine at ages 1, 13, 25…; the
        // whistle only once, at age 1.
        if (kind() == AIRCRAFT && age % 20 == 1) { m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), FireSupport.ENGINE.get(), SoundSource.PLAYERS, 2F, .8F); }
        if (kind() == MISSILE && age % 12 == 1) m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                FireSupport.MISSILE_ENGINE.get(), SoundSource.PLAYERS, .65F, 1F);
        if (kind() == MISSILE && age == 1) m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), FireSupport.WHISTLE.get(), SoundSource.PLAYERS, 1.3F, .7F);
    }
    /**
     * Publishes a new snapshot only when the waiting state flips, so a long wait does not resend
     * data every tick.
     */
    private void setMarkerWaiting(boolean waiting) {
        if (markerWaiting == waiting) return;
        markerWaiting = waiting;
        f_19804_.m_135381_(MARKER_FLIGHT, markerFlightSnapshot(waiting));
    }
    /**
     * Tick is the age at capture; clients use it to ignore snapshots older than one they already
     * applied.
     */
    private CompoundTag markerFlightSnapshot(boolean waiting) {
        CompoundTag flight = new CompoundTag();
        flight.m_128405_("Tick", age);
        flight.m_128379_("Waiting", waiting);
        flight.m_128347_("X", m_20185_());
        flight.m_128347_("Y", m_20186_());
        flight.m_128347_("Z", m_20189_());
        Vec3 v = m_20184_();
        flight.m_128347_("VX", v.f_82479_);
        flight.m_128347_("VY", v.f_82480_);
        flight.m_128347_("VZ", v.f_82481_);
        return flight;
    }
    /**
     * Captures the current position together with the normal, so it must run after the entity has
     * been moved to its stop point.
     */
    private void syncMarkerStop(Vec3 normal) { CompoundTag stop = new CompoundTag(); stop.m_128347_("X", m_20185_());
        stop.m_128347_("Y", m_20186_()); stop.m_128347_("Z", m_20189_()); stop.m_128347_("NX", normal.f_82479_); stop.m_128347_("NY", normal.f_82480_);
        stop.m_128347_("NZ", normal.f_82481_); f_19804_.m_135381_(MARKER_STOP, stop); }
    @Override public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Clients apply a flight snapshot only while not landed and only if it is newer.
        // Previous-position fields are set to the same point and interpolation is cleared, so the
        // marker snaps to the server state instead of sliding from its old spot.
        if (m_9236_().f_46443_ && key.equals(MARKER_FLIGHT) && !landed) { CompoundTag flight =
                f_19804_.m_135370_(MARKER_FLIGHT); if (!flight.isEmpty() && flight.m_128451_("Tick") > markerSnapshotTick) {
            markerSnapshotTick = flight.m_128451_("Tick"); markerWaiting = flight.m_128471_("Waiting");
            setPosRaw(flight.m_128459_("X"), flight.m_128459_("Y"), flight.m_128459_("Z"));
            m_20256_(new Vec3(flight.m_128459_("VX"), flight.m_128459_("VY"), flight.m_128459_("VZ")));
            f_19854_ = f_19790_ = m_20185_(); f_19855_ = f_19791_ = m_20186_(); f_19856_ = f_19792_ = m_20189_(); lerpSteps = 0; } }
        // A non-empty stop tag lands the client marker at the server's stop point with zero
        // velocity.
        if (m_9236_().f_46443_ && key.equals(MARKER_STOP)) { CompoundTag stop = f_19804_.m_135370_(MARKER_STOP);
            if (!stop.isEmpty()) { landed = true; m_20256_(Vec3.f_82478_); setPosRaw(stop.m_128459_("X"),
                    stop.m_128459_("Y"), stop.m_128459_("Z")); lerpSteps = 0; } }
    }

    /**
     * impacted is set before detonation and discard, so removal does not treat a detonated bullet
     * as cancelled.
     */
    private void impact(Vec3 at) { m_146884_(at); impacted = true;
        SupportDamage.detonate(this, blastRadius(), impactDamage()); m_146870_(); }
    /**
     * Near-zero velocities keep the previous heading. Yaw is atan2(z, x) minus 90 degrees, so +x
     * gives -90; pitch is the negated climb angle against the horizontal length, so (1, -1, 0)
     * gives 45.
     */
    private void orient(Vec3 v) { if (v.m_82556_() < 1.0E-8) return; m_146922_((float) Math.toDegrees(Math.atan2(v.f_82481_, v.f_82479_)) - 90f);
        m_146926_((float) -Math.toDegrees(Math.atan2(v.f_82480_, v.m_165924_()))); }
    /**
     * Kind is clamped and set before the kind-dependent steps below. Marker stop data is rebuilt
     * at the loaded position, an invalid launch origin is dropped, missile guidance is restored
     * against the saved target, and a non-finite target discards the entity.
     */
    protected void m_7378_(CompoundTag tag) {
        pattern = tag.m_128441_("Pattern") ? SupportPattern.Profile.load(tag.m_128469_("Pattern")) : null;
        if (tag.m_128403_("Mission")) mission = tag.m_128342_("Mission");
        f_19804_.m_135381_(KIND, Mth.m_14045_(tag.m_128451_("Kind"), MISSILE, BULLET)); age = tag.m_128451_("Age");
        lifetime = ProjectileLifetime.clamp(tag.m_128451_("Lifetime")); landed = tag.m_128471_("Landed");
        if (kind() == MARKER && landed) { CompoundTag stop = tag.m_128469_("MarkerStop");
            syncMarkerStop(stop.m_128441_("NX") ? new Vec3(stop.m_128459_("NX"), stop.m_128459_("NY"), stop.m_128459_("NZ"))
                    : new Vec3(0, 1, 0)); }
        if (tag.m_128403_("Owner")) owner = tag.m_128342_("Owner"); if (tag.m_128403_("Session")) session = tag.m_128342_("Session");
        if (tag.m_128441_("LaunchYaw")) { RemoteLaunchPlan.Origin origin = new RemoteLaunchPlan.Origin(
                new Vec3(tag.m_128459_("LaunchX"), tag.m_128459_("LaunchY"), tag.m_128459_("LaunchZ")),
                tag.m_128457_("LaunchYaw")); if (origin.valid()) launchOrigin = origin; }
        target = new Vec3(tag.m_128459_("TargetX"), tag.m_128459_("TargetY"), tag.m_128459_("TargetZ"));
        if (kind() == MISSILE) missileGuidance = MissileGuidance.load(target, tag.m_128469_("MissileGuidance"));
        if (!StrikeMath.finite(target.f_82479_, target.f_82480_, target.f_82481_, 0)) m_146870_(); }
    /**
     * Writes the same keys that loading reads; the launch yaw key doubles as the presence flag for
     * the whole launch origin, and MarkerStop is written only for landed markers.
     */
    protected void m_7380_(CompoundTag tag) {
        if (pattern != null) tag.m_128365_("Pattern", pattern.save());
        if (mission != null) tag.m_128362_("Mission", mission);
        if (launchOrigin != null) { tag.m_128347_("LaunchX", launchOrigin.position().f_82479_);
            tag.m_128347_("LaunchY", launchOrigin.position().f_82480_); tag.m_128347_("LaunchZ", launchOrigin.position().f_82481_);
            tag.m_128350_("LaunchYaw", launchOrigin.yaw()); }
        tag.m_128405_("Kind", kind()); tag.m_128405_("Age", age); tag.m_128405_("Lifetime", lifetime); tag.m_128379_("Landed", landed);
        if (owner != null) tag.m_128362_("Owner", owner);
        if (session != null) tag.m_128362_("Session", session); if (kind() == MARKER && landed)
            tag.m_128365_("MarkerStop", f_19804_.m_135370_(MARKER_STOP).m_6426_()); if (missileGuidance != null) tag.m_128365_("MissileGuidance", missileGuidance.save()); tag.m_128347_("TargetX", target.f_82479_);
        tag.m_128347_("TargetY", target.f_82480_); tag.m_128347_("TargetZ", target.f_82481_); }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Plays the looping flight animation for every kind, with no transition time.
        controllers.add(new AnimationController<>(this, "flight", 0, state -> state.setAndContinue(FLIGHT)));
    }
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
