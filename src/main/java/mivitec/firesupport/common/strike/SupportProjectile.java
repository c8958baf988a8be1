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

/**
 * One entity class serves every kind of support projectile, and the synced KIND value picks the
 * behaviour. The server simulates flight and hits, while clients predict motion from the spawn
 * data and synced snapshots.
 */
public final class SupportProjectile extends Entity implements GeoEntity, IEntityAdditionalSpawnData {
    public static final int MISSILE = 0;
    public static final int BOMB = 1;
    public static final int SHELL = 2;
    public static final int AIRCRAFT = 3;
    public static final int MARKER = 4;
    public static final int BULLET = 5;
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(SupportProjectile.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<CompoundTag> MARKER_STOP =
            SynchedEntityData.defineId(SupportProjectile.class, EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<CompoundTag> MARKER_FLIGHT =
            SynchedEntityData.defineId(SupportProjectile.class, EntityDataSerializers.COMPOUND_TAG);
    private static final RawAnimation FLIGHT = RawAnimation.begin().thenLoop("animation.support.flight");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private UUID owner, session;
    private Vec3 target = Vec3.ZERO;
    private MissileGuidance missileGuidance;
    private RemoteLaunchPlan.Origin launchOrigin;
    private SupportPattern.Profile pattern;
    private UUID mission;
    private int age;
    public UUID missileTargetId() { return missileGuidance == null ? null : missileGuidance.entityId(); }
    public void setMissileGuidance(MissileGuidance guidance) {
        if (kind() != MISSILE) throw new IllegalStateException("Missile guidance requires a missile");
        // Only missiles take guidance, and the target is reseeded from the guidance point. The
        // stored value is guidance.copy(), not the caller's instance.
        missileGuidance = guidance.copy(); target = missileGuidance.point();
    }
    public UUID missionId() { return mission; }
    public void setMissionId(UUID id) { mission = id; }
    public SupportPattern.Profile pattern() { return pattern; }
    public double visualScale() { return kind() == MISSILE && pattern != null ? pattern.modelScale() : 1D; }
    public boolean heavyMissile() { return pattern != null && pattern.heavyMissile(); }
    public double missileSpeed() { return pattern != null && pattern.kind() == SupportKind.MISSILE
            ? pattern.flightSpeed() : 1.35D; }
    /**
     * A pattern's radius always wins. Without one, missiles use half the missile area width, bombs
     * 5, bullets 1.6 and everything else 4.
     */
    public double blastRadius() { if (pattern != null) return pattern.blastRadius();
        return kind() == MISSILE ? pattern != null && pattern.kind() == SupportKind.MISSILE
                ? pattern.missileRadius() : SupportKind.MISSILE.areaWidth() / 2D
                : kind() == BOMB ? 5D : kind() == BULLET ? 1.6D : kind() == SHELL && pattern != null
                && pattern.kind() == SupportKind.ARTILLERY ? pattern.artilleryRadius() : 4D; }
    /**
     * The base damage (pattern, or a per-kind default) is multiplied by the configured damage
     * factor. Shells, markers and aircraft use the artillery factor. For example, a bomb with no
     * pattern and a factor of 1.5 deals 82.5.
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
     * The default is 240 ticks (12 seconds).
     */
    private int lifetime = 20 * 12;
    private boolean landed, impacted, exactSpawnVelocity, markerWaiting, markerRequestPending;
    private int markerPreparationAge, markerSnapshotTick = -1;
    private int lerpSteps; private double lerpX, lerpY, lerpZ; private float lerpYaw, lerpPitch;

    public SupportProjectile(EntityType<? extends SupportProjectile> type, Level level) {
        // With noPhysics set, vanilla movement and collision leave the entity alone, and tick
        // moves it.
        super(type, level); noPhysics = true;
    }

    public static SupportProjectile create(ServerLevel level, int kind, Vec3 start, Vec3 velocity,
                                           UUID owner, Vec3 target) {
        SupportProjectile result = new SupportProjectile(FireSupport.PROJECTILE.get(), level);
        result.entityData.set(KIND, kind); result.owner = owner; result.target = target;
        result.session = SupportSavedData.get(level.getServer()).session; result.refreshDimensions();
        if (kind == MISSILE) result.missileGuidance = new MissileGuidance(target);
        result.setPos(start); result.setDeltaMovement(velocity); result.orient(velocity); return result;
    }
    public static SupportProjectile previewMarker(Level level) {
        SupportProjectile probe = new SupportProjectile(FireSupport.PROJECTILE.get(), level);
        probe.entityData.set(KIND, MARKER); return probe;
    }
    public int kind() { return entityData.get(KIND); }
    public UUID sessionId() { return session; }
    public UUID ownerId() { return owner; }
    public Vec3 designation() { return target; }
    public RemoteLaunchPlan.Origin launchOrigin() { return launchOrigin; }
    public void setLaunchOrigin(RemoteLaunchPlan.Origin origin) {
        if (origin == null || !origin.valid()) throw new IllegalArgumentException("Finite launch origin required");
        launchOrigin = origin;
    }
    public void setLifetime(int ticks) { lifetime = ProjectileLifetime.clamp(ticks); }
    public float aircraftOpacity(float partial) { return kind() == AIRCRAFT
            ? AircraftPresentation.opacity(age + partial, lifetime) : 1F; }
    public boolean landed() { return landed; }
    public boolean markerWaiting() { return markerWaiting; }
    public Vec3 markerNormal() { CompoundTag stop = entityData.get(MARKER_STOP);
        return stop.contains("NX") ? new Vec3(stop.getDouble("NX"), stop.getDouble("NY"), stop.getDouble("NZ"))
                : new Vec3(0, 1, 0); }
    public int remainingLifetime() { return Math.max(0, lifetime - age); }
    public LivingEntity ownerEntity() { return owner != null && level() instanceof ServerLevel s
            && s.getEntity(owner) instanceof LivingEntity l ? l : null; }
    protected void defineSynchedData() {
        // The kind defaults to BOMB until it is set.
        entityData.define(KIND, BOMB); entityData.define(MARKER_STOP, new CompoundTag());
        entityData.define(MARKER_FLIGHT, new CompoundTag());
    }
    public Packet<ClientGamePacketListener> getAddEntityPacket() { return NetworkHooks.getEntitySpawningPacket(this); }
    /**
     * The field order here must match readSpawnData exactly. The client starts counting age from
     * 0, so it is sent the remaining lifetime, with a floor of 1 so it never gets zero. Aircraft
     * also send their real age and lifetime so the client fade lines up with the server.
     */
    public void writeSpawnData(FriendlyByteBuf buffer) {
        buffer.writeVarInt(kind()); buffer.writeDouble(target.x); buffer.writeDouble(target.y);
        buffer.writeDouble(target.z); buffer.writeVarInt(Math.max(1, lifetime - age));
        Vec3 velocity = getDeltaMovement(); buffer.writeDouble(velocity.x);
        buffer.writeDouble(velocity.y); buffer.writeDouble(velocity.z); buffer.writeBoolean(pattern != null);
        if (pattern != null) pattern.write(buffer);
        if (kind() == AIRCRAFT) { buffer.writeVarInt(age); buffer.writeVarInt(lifetime); }
        if (kind() == MARKER) { buffer.writeBoolean(owner != null); if (owner != null) buffer.writeUUID(owner);
            buffer.writeBoolean(landed); if (landed) { Vec3 n = markerNormal();
                buffer.writeDouble(n.x); buffer.writeDouble(n.y); buffer.writeDouble(n.z); }
            buffer.writeNbt(markerFlightSnapshot(markerWaiting)); }
    }
    public void readSpawnData(FriendlyByteBuf buffer) {
        // The kind is clamped into MISSILE..BULLET so no undefined kind can be selected.
        entityData.set(KIND, Mth.clamp(buffer.readVarInt(), MISSILE, BULLET));
        target = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        lifetime = ProjectileLifetime.clamp(buffer.readVarInt());
        Vec3 velocity = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        // This flag makes lerpMotion ignore later motion packets for the kinds it protects.
        setDeltaMovement(velocity); orient(velocity); exactSpawnVelocity = true;
        pattern = buffer.readBoolean() ? SupportPattern.Profile.read(buffer) : null;
        // The aircraft age is capped at 12000 ticks.
        if (kind() == AIRCRAFT) { age = Mth.clamp(buffer.readVarInt(), 0, 12_000); lifetime = ProjectileLifetime.clamp(buffer.readVarInt()); }
        if (kind() == MARKER) { owner = buffer.readBoolean() ? buffer.readUUID() : null;
            landed = buffer.readBoolean(); if (landed) { setDeltaMovement(Vec3.ZERO);
                syncMarkerStop(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble())); }
            CompoundTag flight = buffer.readNbt();
            if (flight != null) entityData.set(MARKER_FLIGHT, flight); }
        if (kind() == BULLET) DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientTracers.spawn(this, lifetime));
    }

    /**
     * The marker is reported before super.remove. A bullet cancel goes out only on the first
     * removal and only when no impact happened, so clients drop its tracer. Mission chunks are
     * released only by the marker whose UUID is the mission id.
     */
    public void remove(RemovalReason reason) {
        if (!level().isClientSide && kind() == MARKER) MissionManager.markerRemoved(this);
        if (!isRemoved() && !level().isClientSide && kind() == BULLET && !impacted && level() instanceof ServerLevel server)
            SupportNetwork.nearby(server, position(), new SupportNetwork.BulletCancel(getId()));
        super.remove(reason);
        if (!level().isClientSide && kind() == MARKER && getUUID().equals(mission)
                && level() instanceof ServerLevel missionLevel) MissionChunks.cancel(missionLevel, mission);
    }
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Distances are squared: 512 blocks for aircraft and missiles, 256 for the rest.
        return distance < (kind() == AIRCRAFT || kind() == MISSILE ? 512 * 512 : 256 * 256); }
    public AABB getBoundingBoxForCulling() { return kind() == AIRCRAFT ? getBoundingBox().inflate(5, 3, 5)
            : kind() == BULLET ? getBoundingBox().inflate(.2, 4, .2)
            : kind() == MARKER ? getBoundingBox().inflate(.4) : getBoundingBox().inflate(2 * visualScale()); }
    @Override public boolean isPickable() { return false; }
    // Once the spawn packet carried the exact velocity, server motion updates must not overwrite it
    @Override public void lerpMotion(double x, double y, double z) {
        if (exactSpawnVelocity) {
            if (kind() == BULLET || kind() == AIRCRAFT || kind() == MARKER) return;
            if (kind() == BOMB) { super.lerpMotion(getDeltaMovement().x, y, getDeltaMovement().z); return; }
        }
        super.lerpMotion(x, y, z);
    }
    @Override public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        // The client marker follows its own prediction and synced snapshots, so server position
        // lerps are ignored. Other kinds lerp over at least 2 steps.
        if (kind() == MARKER && exactSpawnVelocity) return;
        lerpX = x; lerpY = y; lerpZ = z; lerpYaw = yaw; lerpPitch = pitch; lerpSteps = Math.max(steps, 2);
    }
    @Override public boolean fireImmune() { return kind() == AIRCRAFT || super.fireImmune(); }
    @Override public boolean displayFireAnimation() { return kind() != AIRCRAFT && super.displayFireAnimation(); }
    @Override public void setSecondsOnFire(int seconds) { if (kind() == AIRCRAFT) clearFire(); else super.setSecondsOnFire(seconds); }

    public void tick() {
        if (kind() == AIRCRAFT) clearFire();
        super.tick(); age++; Vec3 previous = position();
        if (level().isClientSide) {
            // The client marker runs the same ballistics as the server and freezes once landed or
            // waiting.
            if (kind() == MARKER) { if (!landed && !markerWaiting) { Vec3 v = MarkerBallistics.nextVelocity(getDeltaMovement());
                setDeltaMovement(v); orient(v); setPos(position().add(v)); } return; }
            if (lerpSteps > 0) {
                // Each tick covers 1/lerpSteps of the remaining gap. For example, 3 steps from x=0
                // to x=9 move the first tick to x=3.
                setPosRaw(getX() + (lerpX - getX()) / lerpSteps, getY() + (lerpY - getY()) / lerpSteps,
                        getZ() + (lerpZ - getZ()) / lerpSteps);
                // wrapDegrees makes the turn go the short way: from 350 to 10 degrees it turns
                // +20, not -340.
                setYRot(getYRot() + Mth.wrapDegrees(lerpYaw - getYRot()) / lerpSteps);
                setXRot(getXRot() + (lerpPitch - getXRot()) / lerpSteps); lerpSteps--;
            } else setPos(position().add(getDeltaMovement()));
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientEffects.trail(this, previous, position())); return;
        }
        // On expiry a missile detonates where it is, and every other kind is removed. A marker
        // that never landed reports failure to its owner first.
        if (age > lifetime) { if (kind() == MISSILE) impact(position()); else { if (kind() == MARKER && !landed && ownerEntity() instanceof ServerPlayer p) MissionManager.radio(p, "message.firesupport.marker_failed"); discard(); } return; }
        // A landed mission marker waits up to 100 ticks (5 seconds) for artillery readiness, then
        // reports unloaded and is discarded. It is also discarded if the mission refuses the
        // landing.
        if (kind() == MARKER && landed) { if (markerRequestPending) { if (MarkerChunks.artilleryReady(this)) {
            markerRequestPending = false; if (!(ownerEntity() instanceof ServerPlayer player)
                    || !MissionManager.markerLanded(player, this)) { discard(); return; } MarkerChunks.landed(this); }
            else if (age - markerPreparationAge >= 100) { if (ownerEntity() instanceof ServerPlayer player)
                        MissionManager.radio(player, "message.firesupport.unloaded"); discard(); return; } }
            // A red dust puff appears every 4 ticks while landed.
            if (age % 4 == 0 && level() instanceof ServerLevel server) server.sendParticles(
                    new DustParticleOptions(new Vector3f(1F, .08F, .03F), 2F), getX(), getY() + .5, getZ(), 7, .3, .7, .3, .02); return; }
        Vec3 velocity = getDeltaMovement();
        if (kind() == MISSILE) { Vec3 nextTarget = missileGuidance.tick((ServerLevel) level(),
                ownerEntity() instanceof ServerPlayer p && MissionManager.guides(p, pattern()) ? p : null);
            // Lifetime is extended only when the target moves more than 0.1 blocks (0.01 squared).
            // Math.max means it never shrinks.
            if (!missileGuidance.coasting() && target.distanceToSqr(nextTarget) > .01D) lifetime = Math.max(lifetime,
                    ProjectileLifetime.clamp(age + ProjectileLifetime.missile(position().distanceTo(nextTarget), missileSpeed())));
            target = nextTarget; if (!missileGuidance.coasting()) { Vec3 desired = target.subtract(position());
            if (desired.length() < 2.0) { impact(target); return; }
            // Turn rate is in degrees per second; dividing by 20 gives the per-tick limit, so 60
            // degrees per second allows 3 degrees per tick. The turned vector is scaled by
            // missileSpeed().
            StrikeMath.V v = StrikeMath.turnTowards(new StrikeMath.V(velocity.x, velocity.y, velocity.z),
                    new StrikeMath.V(desired.x, desired.y, desired.z), Math.toRadians((pattern != null ? pattern.turnRate()
                    : SupportPattern.defaultTurnRate(SupportKind.MISSILE)) / 20D)); velocity = new Vec3(v.x(), v.y(), v.z()).scale(missileSpeed()); } }
        else if (kind() == MARKER) velocity = MarkerBallistics.nextVelocity(velocity);
        else if (kind() != AIRCRAFT && kind() != BULLET) { double gravity = kind() == SHELL ? .065D : .06D;
            velocity = BallisticMotion.advanceVelocity(velocity, gravity, 1D); }
        Vec3 next = position().add(velocity);
        // The mission marker asks MarkerChunks whether to move, wait or fail. Any other projectile
        // is discarded if its next position cannot be prepared or is not loaded.
        if (kind() == MARKER && getUUID().equals(mission)) {
            MarkerChunks.Step step = MarkerChunks.beforeMove(this, next);
            if (step == MarkerChunks.Step.FAILED) { if (ownerEntity() instanceof ServerPlayer player)
                    MissionManager.radio(player, "message.firesupport.marker_failed"); discard(); return; }
            setMarkerWaiting(step == MarkerChunks.Step.WAIT);
            // While waiting the marker does not move, and its velocity is left unchanged.
            if (markerWaiting) return;
        } else if (!MissionChunks.prepareNext(this, next) || !AimTrace.loaded(level(), next)) { discard(); return; }
        setDeltaMovement(velocity); orient(velocity);
        // Aircraft never collide with anything.
        if (kind() != AIRCRAFT) { HitResult hit = kind() == MARKER ? MarkerBallistics.hit(this, owner, position(), next)
                : ProjectileSweep.simple(this, e -> e instanceof LivingEntity living && SupportDamage.canHit(living, owner));
         // A hit lands the marker with 180 more ticks (9 seconds) of life. The stop normal comes
         // from the struck block face, or points straight up for a non-block hit. Other kinds
         // detonate at the hit point.
         if (hit.getType() != HitResult.Type.MISS) { setPos(hit.getLocation()); if (kind() == MARKER) { landed = true;
                setDeltaMovement(Vec3.ZERO); lifetime = age + 20 * 9; syncMarkerStop(hit instanceof BlockHitResult block
                ? Vec3.atLowerCornerOf(block.getDirection().getNormal()) : new Vec3(0, 1, 0)); if (getUUID().equals(mission)) {
                    // Mission chunks are held for the remaining lifetime plus 20 ticks.
                    markerRequestPending = true; markerPreparationAge = age; MissionChunks.renew((ServerLevel) level(), mission, remainingLifetime() + 20);
                    if (!MarkerChunks.prepareArtillery(this)) { if (ownerEntity() instanceof ServerPlayer player)
                        MissionManager.radio(player, "message.firesupport.chunk_limit"); discard(); return; }
                } else if (!(ownerEntity() instanceof ServerPlayer player) || !MissionManager.markerLanded(player, this)) discard();
            } else impact(position()); return; } }
        // The projectile reaches the swept position only when nothing was hit.
        setPos(next);
        if (kind() == AIRCRAFT && age % 20 == 1) { level().playSound(null, getX(), getY(), getZ(), FireSupport.ENGINE.get(), SoundSource.PLAYERS, 2F, .8F); }
        if (kind() == MISSILE && age % 12 == 1) level().playSound(null, getX(), getY(), getZ(),
                FireSupport.MISSILE_ENGINE.get(), SoundSource.PLAYERS, .65F, 1F);
        // The whistle plays once, on the first tick.
        if (kind() == MISSILE && age == 1) level().playSound(null, getX(), getY(), getZ(), FireSupport.WHISTLE.get(), SoundSource.PLAYERS, 1.3F, .7F);
    }
    /**
     * Data is resent only when the waiting state changes.
     */
    private void setMarkerWaiting(boolean waiting) {
        if (markerWaiting == waiting) return;
        markerWaiting = waiting;
        entityData.set(MARKER_FLIGHT, markerFlightSnapshot(waiting));
    }
    private CompoundTag markerFlightSnapshot(boolean waiting) {
        CompoundTag flight = new CompoundTag();
        // Tick orders snapshots on the client.
        flight.putInt("Tick", age);
        flight.putBoolean("Waiting", waiting);
        flight.putDouble("X", getX());
        flight.putDouble("Y", getY());
        flight.putDouble("Z", getZ());
        Vec3 v = getDeltaMovement();
        flight.putDouble("VX", v.x);
        flight.putDouble("VY", v.y);
        flight.putDouble("VZ", v.z);
        return flight;
    }
    /**
     * This records the current position, so setPos must run before it.
     */
    private void syncMarkerStop(Vec3 normal) { CompoundTag stop = new CompoundTag(); stop.putDouble("X", getX());
        stop.putDouble("Y", getY()); stop.putDouble("Z", getZ()); stop.putDouble("NX", normal.x); stop.putDouble("NY", normal.y);
        stop.putDouble("NZ", normal.z); entityData.set(MARKER_STOP, stop); }
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // A snapshot applies only while the marker is in flight and only when its Tick is newer
        // than the last one, so stale updates are ignored. Resetting the old positions and
        // lerpSteps stops a smeared jump.
        if (level().isClientSide && key.equals(MARKER_FLIGHT) && !landed) { CompoundTag flight =
                entityData.get(MARKER_FLIGHT); if (!flight.isEmpty() && flight.getInt("Tick") > markerSnapshotTick) {
            markerSnapshotTick = flight.getInt("Tick"); markerWaiting = flight.getBoolean("Waiting");
            setPosRaw(flight.getDouble("X"), flight.getDouble("Y"), flight.getDouble("Z"));
            setDeltaMovement(new Vec3(flight.getDouble("VX"), flight.getDouble("VY"), flight.getDouble("VZ")));
            xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ(); lerpSteps = 0; } }
        // Any non-empty stop tag marks the marker landed on the client.
        if (level().isClientSide && key.equals(MARKER_STOP)) { CompoundTag stop = entityData.get(MARKER_STOP);
            if (!stop.isEmpty()) { landed = true; setDeltaMovement(Vec3.ZERO); setPosRaw(stop.getDouble("X"),
                    stop.getDouble("Y"), stop.getDouble("Z")); lerpSteps = 0; } }
    }

    /**
     * impacted is set before discard so remove() sends no bullet cancel for a detonation.
     */
    private void impact(Vec3 at) { setPos(at); impacted = true; if (kind() == BULLET)
        SupportDamage.detonate(this, blastRadius(), impactDamage());
        else SupportDamage.detonate(this, blastRadius(), impactDamage()); discard(); }
    /**
     * Zero-length velocity keeps the previous orientation. A velocity of (0,0,1) gives yaw 0, and
     * climbing gives negative pitch.
     */
    private void orient(Vec3 v) { if (v.lengthSqr() < 1.0E-8) return; setYRot((float) Math.toDegrees(Math.atan2(v.z, v.x)) - 90f);
        setXRot((float) -Math.toDegrees(Math.atan2(v.y, v.horizontalDistance()))); }
    /**
     * A missing Kind reads as 0, which is MISSILE. A launch origin is kept only when valid, and a
     * non-finite target removes the entity.
     */
    protected void readAdditionalSaveData(CompoundTag tag) {
        pattern = tag.contains("Pattern") ? SupportPattern.Profile.load(tag.getCompound("Pattern")) : null;
        if (tag.hasUUID("Mission")) mission = tag.getUUID("Mission");
        entityData.set(KIND, Mth.clamp(tag.getInt("Kind"), MISSILE, BULLET)); age = tag.getInt("Age");
        lifetime = ProjectileLifetime.clamp(tag.getInt("Lifetime")); landed = tag.getBoolean("Landed");
        if (kind() == MARKER && landed) { CompoundTag stop = tag.getCompound("MarkerStop");
            syncMarkerStop(stop.contains("NX") ? new Vec3(stop.getDouble("NX"), stop.getDouble("NY"), stop.getDouble("NZ"))
                    : new Vec3(0, 1, 0)); }
        if (tag.hasUUID("Owner")) owner = tag.getUUID("Owner"); if (tag.hasUUID("Session")) session = tag.getUUID("Session");
        if (tag.contains("LaunchYaw")) { RemoteLaunchPlan.Origin origin = new RemoteLaunchPlan.Origin(
                new Vec3(tag.getDouble("LaunchX"), tag.getDouble("LaunchY"), tag.getDouble("LaunchZ")),
                tag.getFloat("LaunchYaw")); if (origin.valid()) launchOrigin = origin; }
        target = new Vec3(tag.getDouble("TargetX"), tag.getDouble("TargetY"), tag.getDouble("TargetZ"));
        if (kind() == MISSILE) missileGuidance = MissileGuidance.load(target, tag.getCompound("MissileGuidance"));
        if (!StrikeMath.finite(target.x, target.y, target.z, 0)) discard(); }
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (pattern != null) tag.put("Pattern", pattern.save());
        if (mission != null) tag.putUUID("Mission", mission);
        if (launchOrigin != null) { tag.putDouble("LaunchX", launchOrigin.position().x);
            tag.putDouble("LaunchY", launchOrigin.position().y); tag.putDouble("LaunchZ", launchOrigin.position().z);
            tag.putFloat("LaunchYaw", launchOrigin.yaw()); }
        tag.putInt("Kind", kind()); tag.putInt("Age", age); tag.putInt("Lifetime", lifetime); tag.putBoolean("Landed", landed);
        if (owner != null) tag.putUUID("Owner", owner);
        if (session != null) tag.putUUID("Session", session); if (kind() == MARKER && landed)
            tag.put("MarkerStop", entityData.get(MARKER_STOP).copy()); if (missileGuidance != null) tag.put("MissileGuidance", missileGuidance.save()); tag.putDouble("TargetX", target.x);
        tag.putDouble("TargetY", target.y); tag.putDouble("TargetZ", target.z); }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "flight", 0, state -> state.setAndContinue(FLIGHT)));
    }
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
