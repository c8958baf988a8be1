/*
 * Runs one support entity, controlled by the server, whose synced kind makes it a thrown marker
 * beacon, a gunship, a drone or a fired round. Each server tick checks the session and lifetime
 * first. A beacon then flies and sticks to the first block or entity it crosses, while a round
 * steps by its velocity through BeaconDamage until its range runs out; gunships and drones are
 * left to flyTo. Attachment state and drone fade state live in two synced tags, which the client
 * reads back to place stuck beacons on their host and to compute opacity. Spawn data carries the
 * profile and both tags, while any copy loaded from a save is discarded on its first server tick.
 */
package mivitec.firesupport.common.beacon;

import com.google.gson.JsonParser;

import mivitec.firesupport.FireSupport;
import mivitec.firesupport.common.config.SupportConfig;
import mivitec.firesupport.common.drone.DroneNavigation;
import mivitec.firesupport.common.drone.DroneTransition;
import mivitec.firesupport.common.strike.MissionChunks;
import mivitec.firesupport.common.strike.SupportNetwork;
import mivitec.firesupport.common.strike.SupportSavedData;
import mivitec.firesupport.common.targeting.AimTrace;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.RegistryObject;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The kind constants below select behaviour, and create picks the registered entity type from the
 * same value, falling back to the plain beacon type.
 */
public final class BeaconEntity extends Entity implements GeoEntity, IEntityAdditionalSpawnData {

    public static final int BEACON = 0;
    public static final int GUNSHIP = 1;
    public static final int DRONE = 2;
    public static final int ROUND = 3;

    /**
     * Kind, attachment and drone presentation are synced data so that server changes reach
     * tracking clients; both tags are rebuilt whole on every change rather than edited in place.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(BeaconEntity.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<CompoundTag> ATTACH = SynchedEntityData.m_135353_(BeaconEntity.class,
            EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<CompoundTag> PRESENTATION = SynchedEntityData.m_135353_(BeaconEntity.class,
            EntityDataSerializers.f_135042_);

    /**
     * Supplies range, stall distance and round reach; without it the server discards the entity at
     * its next tick.
     */
    public BeaconProfile profile;
    public UUID owner;
    public UUID mission;
    /**
     * Captured at creation from the saved data; once the saved session differs, the entity is
     * discarded.
     */
    public UUID session;
    public int generation;
    /**
     * Tick count past which the server discards the entity; 400 ticks by default, and stow
     * shortens it.
     */
    public int lifetime = 400;

    public int formationSlot = -1;
    private UUID attached;
    private int attachedPart = -1;
    /**
     * Set only for block attachments; the beacon is discarded once this block's collision shape
     * becomes empty.
     */
    private BlockPos attachedBlock;
    // Offset and normal are kept in the parent's unrotated frame.
    private Vec3 offset = Vec3.f_82478_;
    private Vec3 normal = new Vec3(0, 1, 0);
    private Vec3 launch = Vec3.f_82478_;
    /**
     * Lives as long as the round and is passed to BeaconDamage.step every tick, so whatever that
     * records here carries over between steps.
     */
    private final Set<UUID> damaged = new HashSet<>();
    private boolean stuck;
    /**
     * Set by loading from a save, which makes the next server tick discard the entity.
     */
    private boolean restored;
    /**
     * Latched once a flying beacon passes its stall distance from the launch point; it then slows
     * and falls, and is exempt from the owner range check while unstuck.
     */
    private boolean stalled;
    /**
     * If this is still false when a round is removed, a cancel message goes out to nearby clients.
     */
    public boolean impactFinished;
    private double roundTraveled;
    public final DroneNavigation navigation = new DroneNavigation();

    /**
     * Client-side interpolation target, filled by the position-update override and used up one
     * step per tick.
     */
    private int lerpSteps;
    private Vec3 lerpTo = Vec3.f_82478_;
    private float lerpYaw;
    private float lerpPitch;

    public BeaconEntity(EntityType<? extends BeaconEntity> type, Level level) {
        super(type, level);
        // No physics and no gravity, so all motion comes from tick and flyTo setting position by
        // hand.
        this.f_19794_ = true;
        m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        // An empty presentation tag reads back as phase 0 started at game time 0.
        f_19804_.m_135372_(KIND, BEACON);
        f_19804_.m_135372_(ATTACH, new CompoundTag());
        f_19804_.m_135372_(PRESENTATION, new CompoundTag());
    }

    public int kind() {
        return f_19804_.m_135370_(KIND);
    }

    public boolean stuck() {
        return stuck;
    }

    public int dronePhase() {
        return f_19804_.m_135370_(PRESENTATION).m_128451_("Phase");
    }

    /**
     * Game time at which the current phase began, as stored by presentation.
     */
    public long droneTransitionAt() {
        return f_19804_.m_135370_(PRESENTATION).m_128454_("At");
    }

    public boolean stowing() {
        return kind() == DRONE && dronePhase() == DroneTransition.STOWING;
    }

    /**
     * Age in ticks plus the partial frame: a phase begun at 1000, with game time 1005 and partial
     * 0.5, gives 5.5.
     */
    public double droneTransitionAge(float partial) {
        return m_9236_().m_46467_() - droneTransitionAt() + partial;
    }

    /**
     * Opacity depends only on phase, age and the opacity the phase started from, so server and
     * client agree given the same game time.
     */
    public float droneOpacity(float partial) {
        return DroneTransition.opacity(dronePhase(), droneTransitionAge(partial),
                f_19804_.m_135370_(PRESENTATION).m_128457_("From"));
    }

    /**
     * A fresh entry starts fully transparent; otherwise deploying starts from the current opacity,
     * so a deploy that interrupts a stow fades back without a jump.
     */
    public void deploy(boolean entering) {
        presentation(DroneTransition.DEPLOYING, entering ? 0f : droneOpacity(0f));
    }

    /**
     * A repeated call while already stowing keeps the original start time. Navigation and velocity
     * are cleared, and lifetime is capped 40 ticks ahead, so the server discards the drone by then
     * even if the stow transition runs longer.
     */
    public void stow() {
        if (stowing()) {
            return;
        }
        navigation.reset();
        m_20256_(Vec3.f_82478_);
        lifetime = f_19797_ + 40;
        presentation(DroneTransition.STOWING, droneOpacity(0f));
    }

    /**
     * Replacing the whole tag lets clients see the change and restart the transition from this
     * game time.
     */
    private void presentation(int phase, float from) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Phase", phase);
        tag.m_128356_("At", m_9236_().m_46467_());
        tag.m_128350_("From", from);
        f_19804_.m_135381_(PRESENTATION, tag);
    }

    public Vec3 initialPosition() {
        return launch;
    }

    public Vec3 normal() {
        return normal;
    }

    public UUID attachedId() {
        return attached;
    }

    public int attachedPartIndex() {
        return attachedPart;
    }

    /**
     * An unknown kind uses the beacon entity type, but the stored kind keeps the given number. The
     * launch point is kept for the stall distance, and the initial velocity also sets yaw and
     * pitch.
     */
    public static BeaconEntity create(ServerLevel level, int kind, Vec3 launch, Vec3 forward, UUID owner,
            UUID mission, BeaconProfile profile) {
        RegistryObject<EntityType<BeaconEntity>> type = switch (kind) {
            case GUNSHIP -> FireSupport.GUNSHIP;
            case DRONE -> FireSupport.DRONE;
            case ROUND -> FireSupport.BEACON_ROUND;
            default -> FireSupport.BEACON;
        };
        BeaconEntity entity = new BeaconEntity(type.get(), level);
        entity.f_19804_.m_135381_(KIND, kind);
        entity.owner = owner;
        entity.mission = mission;
        entity.profile = profile;
        entity.session = SupportSavedData.get(level.m_7654_()).session;
        entity.launch = launch;
        entity.m_146884_(launch);
        entity.m_20256_(forward);
        entity.orient(forward);
        return entity;
    }

    /**
     * For a stuck entity attachment, the stored offset is turned back from the parent's unrotated
     * frame by the negative of its current yaw and added to the host position. Block attachments
     * and hosts that cannot be found fall back to the current position.
     */
    public Vec3 attachmentPoint() {
        if (!stuck) {
            return m_20182_();
        }
        Entity host = target();
        Entity parent = parentTarget();
        if (attached == null || host == null || parent == null) {
            return m_20182_();
        }
        return host.m_20182_().m_82549_(rotate(offset, -parent.m_146908_()));
    }

    /**
     * Interpolates the host position and parent yaw between the last and current tick by partial,
     * so the beacon stays on a moving host between ticks; parts read a different set of previous
     * coordinates than whole entities.
     */
    public Vec3 attachmentPoint(float partial) {
        Entity host = target();
        Entity parent = parentTarget();
        if (!stuck || host == null || parent == null) {
            return attachmentPoint();
        }
        float yaw = Mth.m_14189_(partial, parent.f_19859_, parent.m_146908_());
        double x = attachedPart >= 0 ? host.f_19854_ : host.f_19790_;
        double y = attachedPart >= 0 ? host.f_19855_ : host.f_19791_;
        double z = attachedPart >= 0 ? host.f_19856_ : host.f_19792_;
        Vec3 point = new Vec3(Mth.m_14139_(partial, x, host.m_20185_()), Mth.m_14139_(partial, y, host.m_20186_()),
                Mth.m_14139_(partial, z, host.m_20189_()));
        return point.m_82549_(rotate(offset, -yaw));
    }

    /**
     * The server finds the parent by UUID. Clients look it up by the network id synced in the
     * attachment tag and accept it only while its UUID still matches, so a reused id yields null.
     */
    private Entity parentTarget() {
        if (attached == null) {
            return null;
        }
        if (m_9236_() instanceof ServerLevel server) {
            return server.m_8791_(attached);
        }
        Entity candidate = m_9236_().m_6815_(f_19804_.m_135370_(ATTACH).m_128451_("Entity"));
        return candidate != null && attached.equals(candidate.m_20148_()) ? candidate : null;
    }

    /**
     * With a part index, the part is returned only while the parent still has that slot and the
     * part still reports this parent; otherwise null, which on the server makes a stuck beacon
     * discard itself.
     */
    private Entity target() {
        Entity parent = parentTarget();
        if (parent == null || attachedPart < 0) {
            return parent;
        }
        PartEntity<?>[] parts = parent.getParts();
        return parts != null && attachedPart < parts.length && parts[attachedPart] != null
                && parts[attachedPart].getParent() == parent
                        ? parts[attachedPart]
                        : null;
    }

    /**
     * Rotates about the vertical axis; stick passes the parent's yaw and the readers pass its
     * negative, so the two cancel.
     */
    private static Vec3 rotate(Vec3 vector, float degrees) {
        return vector.m_82524_((float) Math.toRadians(degrees));
    }

    /**
     * A hit part is resolved to its parent, and its index in the parent's part array is recorded,
     * or -1 for a whole entity. The offset is measured from the part when one was hit, otherwise
     * from the parent. Offset and normal are both turned into the parent's unrotated frame, so
     * later yaw changes carry the beacon round with the host.
     */
    public void stick(Entity host, Vec3 point, Vec3 direction) {
        Entity parent = host instanceof PartEntity<?> part ? part.getParent() : host;
        attachedPart = -1;
        PartEntity<?>[] parts = parent.getParts();
        if (parts != null) {
            for (int index = 0; index < parts.length; index++) {
                if (parts[index] == host) {
                    attachedPart = index;
                    break;
                }
            }
        }
        Entity anchor = attachedPart >= 0 ? host : parent;
        attached = parent.m_20148_();
        offset = rotate(point.m_82546_(anchor.m_20182_()), parent.m_146908_());
        normal = rotate(direction, parent.m_146908_());
        attachedBlock = null;
        stuck = true;
        m_146884_(point);
        m_20256_(Vec3.f_82478_);
        orient(direction);
        // Syncs the parent's network id so clients can find it without a UUID lookup.
        syncAttachment(parent.m_19879_());
    }

    /**
     * Keeps the normal as given, since there is no parent yaw to undo, and syncs host id -1.
     */
    public void stick(BlockPos pos, Vec3 point, Vec3 direction) {
        attachedBlock = pos.m_7949_();
        attached = null;
        attachedPart = -1;
        normal = direction;
        stuck = true;
        m_146884_(point);
        m_20256_(Vec3.f_82478_);
        orient(direction);
        syncAttachment(-1);
    }

    /**
     * Point lets clients snap to the exact server position.
     */
    private void syncAttachment(int hostId) {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("Stuck", stuck);
        tag.m_128405_("Entity", hostId);
        tag.m_128405_("Part", attachedPart);
        if (attached != null) {
            tag.m_128362_("Target", attached);
        }
        vector(tag, "Offset", offset);
        vector(tag, "Normal", normal);
        vector(tag, "Point", m_20182_());
        f_19804_.m_135381_(ATTACH, tag);
    }

    /**
     * Turns the stored normal back into world space with the parent's current yaw; block
     * attachments return it unchanged.
     */
    public Vec3 worldNormal() {
        Entity parent = parentTarget();
        return attached == null || parent == null ? normal : rotate(normal, -parent.m_146908_());
    }

    public Vec3 worldNormal(float partial) {
        Entity parent = parentTarget();
        return attached == null || parent == null
                ? normal : rotate(normal, -Mth.m_14189_(partial, parent.f_19859_, parent.m_146908_()));
    }

    /**
     * Acts only on clients and only for the attachment key; a missing Part reads as -1. A stuck
     * beacon is stopped, snapped to the synced point and oriented, and pending interpolation is
     * cleared so it cannot drag the beacon away.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (key.equals(ATTACH) && m_9236_().f_46443_) {
            CompoundTag tag = f_19804_.m_135370_(ATTACH);
            stuck = tag.m_128471_("Stuck");
            attached = tag.m_128403_("Target") ? tag.m_128342_("Target") : null;
            attachedPart = tag.m_128441_("Part") ? tag.m_128451_("Part") : -1;
            offset = vector(tag, "Offset");
            normal = vector(tag, "Normal");
            if (stuck) {
                m_20256_(Vec3.f_82478_);
                m_146884_(vector(tag, "Point"));
                orient(worldNormal());
                lerpSteps = 0;
            }
        }
    }

    private boolean aircraftBody() {
        return kind() == DRONE || kind() == GUNSHIP;
    }

    /**
     * Gunships and drones are fire immune and show no fire animation, and any request to ignite
     * them clears fire instead.
     */
    @Override
    public boolean m_5825_() {
        return aircraftBody() || super.m_5825_();
    }

    @Override
    public boolean m_6051_() {
        return !aircraftBody() && super.m_6051_();
    }

    @Override
    public void m_20254_(int seconds) {
        if (aircraftBody()) {
            m_20095_();
        } else {
            super.m_20254_(seconds);
        }
    }

    @Override
    public void m_8119_() {
        // Fire is cleared before the base tick so aircraft never keep burning.
        if (aircraftBody()) {
            m_20095_();
        }
        super.m_8119_();
        // Nothing can run without a profile: the server discards the entity, while the client
        // waits for that removal.
        if (profile == null) {
            if (!m_9236_().f_46443_) {
                m_146870_();
            }
            return;
        }
        if (m_9236_().f_46443_) {
            // Client side: stuck beacons follow their host, and otherwise any pending server
            // update is interpolated. Rounds advance by their own velocity and vanish at range,
            // and gunships move by velocity; drones and free beacons hold still between updates.
            if (kind() == BEACON && stuck) {
                m_146884_(attachmentPoint());
                orient(worldNormal());
            } else if (lerpSteps > 0) {
                // Covers 1/lerpSteps of the remaining way each tick; with 3 steps that is a third,
                // then half, then the rest.
                m_146884_(m_20182_().m_165921_(lerpTo, 1d / lerpSteps));
                m_146922_(Mth.m_14189_(1f / lerpSteps, m_146908_(), lerpYaw));
                m_146926_(Mth.m_14179_(1f / lerpSteps, m_146909_(), lerpPitch));
                lerpSteps--;
            } else if (kind() == ROUND) {
                Vec3 step = roundStep();
                m_146884_(m_20182_().m_82549_(step));
                roundTraveled += step.m_82553_();
                if (rangeReached()) {
                    m_146870_();
                }
            } else if (kind() != DRONE && kind() != BEACON) {
                m_146884_(m_20182_().m_82549_(m_20184_()));
            }
            return;
        }

        ServerLevel server = (ServerLevel) m_9236_();
        // Entities restored from disk or from an earlier session are dropped.
        if (restored || session == null
                || !session.equals(SupportSavedData.get(server.m_7654_()).session)
                || f_19797_ > lifetime) {
            m_146870_();
            return;
        }
        // A stowing drone is discarded once the transition has run STOW_TICKS, or earlier through
        // the lifetime set in stow.
        if (kind() == DRONE && stowing()) {
            if (droneTransitionAge(0f) >= DroneTransition.STOW_TICKS) {
                m_146870_();
            }
            return;
        }
        // Server ticks never move gunships or drones; flyTo is the member here that moves them.
        if (kind() == GUNSHIP) {
            return;
        }
        if (kind() == DRONE) {
            return;
        }
        if (kind() == BEACON) {
            ServerPlayer player = server.m_7654_().m_6846_().m_11259_(owner);
            // A stall distance of 0 or less turns stalling off.
            if (profile.stall() > 0 && !stuck && m_20182_().m_82554_(launch) >= profile.stall()) {
                stalled = true;
            }
            // Discarded when the owner is offline, dead or in another level, or when the beacon is
            // beyond the profile range from the owner. A stalled beacon still in flight skips the
            // range check. Leaving the world border, or dropping more than 16 blocks below the
            // minimum build height, also discards it.
            if (player == null || !player.m_6084_() || player.m_284548_() != server
                    || !(stalled && !stuck) && m_20182_().m_82554_(player.m_20182_()) > profile.range()
                    || !server.m_6857_().m_61937_(m_20183_())
                    || m_20182_().f_82480_ < server.m_141937_() - 16) {
                m_146870_();
                return;
            }
            if (stuck) {
                Entity host = target();
                Entity parent = parentTarget();
                // An entity attachment ends when the host part or parent is gone, or when the
                // parent is dead.
                if (attached != null && (host == null || host.m_213877_() || parent == null
                        || parent.m_213877_() || !parent.m_6084_())) {
                    m_146870_();
                    return;
                }
                if (attachedBlock != null && server.m_8055_(attachedBlock)
                        .m_60812_(server, attachedBlock).m_83281_()) {
                    m_146870_();
                    return;
                }
                m_146884_(attachmentPoint());
                orient(worldNormal());
                return;
            }
            Vec3 velocity = m_20184_();
            if (stalled) {
                // Stalling damps horizontal speed by 6% and adds 0.06 downward each tick, so (1,
                // 0, 0) becomes (0.94, -0.06, 0); the result is stored below, so the slowdown
                // accumulates.
                velocity = velocity.m_82542_(0.94, 1, 0.94).m_82520_(0, -0.06, 0);
            }
            Vec3 next = m_20182_().m_82549_(velocity);
            // A false result means the entity was discarded or this tick is skipped.
            if (!prepare(next, 0.5)) {
                return;
            }
            BlockHitResult block = server.m_45547_(new ClipContext(m_20182_(), next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            Entity hit = null;
            Vec3 hitPoint = null;
            // Squared distance to the block hit, or to next when the clip misses, since a missed
            // clip reports its end point.
            double distance = m_20182_().m_82557_(block.m_82450_());
            // Candidates come from the box swept along velocity and grown by 0.15. Beacons, the
            // owner and its parts, unpickable entities and spectators are skipped.
            for (Entity candidate : server.m_6249_(this, m_20191_().m_82369_(velocity)
                    .m_82400_(0.15), entity -> !(entity instanceof BeaconEntity)
                            && !(entity instanceof PartEntity<?> part ? part.getParent() : entity).m_20148_().equals(owner)
                            && entity.m_6087_() && !entity.m_5833_())) {
                // Each candidate box is grown by 0.04 and clipped against the segment; the nearest
                // hit wins, and a tie with the block distance goes to the entity.
                Optional<Vec3> point = candidate.m_20191_().m_82400_(0.04).m_82371_(m_20182_(), next);
                if (point.isPresent() && m_20182_().m_82557_(point.get()) <= distance) {
                    distance = m_20182_().m_82557_(point.get());
                    hit = candidate;
                    hitPoint = point.get();
                }
            }
            m_20256_(velocity);
            orient(velocity);
            if (hit != null) {
                // An entity hit faces back along the flight path and sits 0.03 out from the hit
                // point. A block hit uses the struck face's normal and sits 0.035 out, so the
                // beacon stays just outside the surface.
                Vec3 out = velocity.m_82541_().m_82490_(-1);
                stick(hit, hitPoint.m_82549_(out.m_82490_(0.03)), out);
                BeaconSupport.attached(this);
            } else if (block.m_6662_() != HitResult.Type.MISS) {
                Vec3 out = Vec3.m_82528_(block.m_82434_().m_122436_());
                stick(block.m_82425_(), block.m_82450_().m_82549_(out.m_82490_(0.035)), out);
                BeaconSupport.attached(this);
            } else {
                m_146884_(next);
            }
            return;
        }
        // Range is checked before moving and again after, so a round whose last step uses up its
        // range ends on that same tick.
        if (rangeReached()) {
            BeaconDamage.rangeExpired(this);
            return;
        }
        Vec3 step = roundStep();
        Vec3 next = m_20182_().m_82549_(step);
        if (!prepare(next, profile.impactReach() + 1)) {
            return;
        }
        // BeaconDamage.step may remove the round, so distance is only added while it still exists.
        BeaconDamage.step(this, next, damaged);
        if (!m_213877_()) {
            roundTraveled += step.m_82553_();
            if (rangeReached()) {
                BeaconDamage.rangeExpired(this);
            }
        }
    }

    /**
     * Infinite when the profile has no range limit, and never negative.
     */
    public double remainingProjectileRange() {
        return profile.hasProjectileRange()
                ? Math.max(0d, profile.projectileRange() - roundTraveled)
                : Double.POSITIVE_INFINITY;
    }

    /**
     * The 1e-7 margin lets rounding in the summed step lengths still count as reaching the range.
     */
    private boolean rangeReached() {
        return kind() == ROUND && profile.hasProjectileRange()
                && roundTraveled >= profile.projectileRange() - 1e-7;
    }

    // Shortens the last step so a round never travels past its range.
    private Vec3 roundStep() {
        Vec3 step = m_20184_();
        if (!profile.hasProjectileRange()) {
            return step;
        }
        double remaining = remainingProjectileRange();
        // A velocity of length 3 with 1.2 remaining has squared length 9, which is above 1.44, so
        // the step is cut to length 1.2.
        return step.m_82556_() > remaining * remaining ? step.m_82541_().m_82490_(remaining) : step;
    }

    /**
     * With a mission, chunks along the segment out to radius are prepared through MissionChunks,
     * and a failure discards the entity. An unloaded target discards it too, unless chunk forcing
     * is configured, in which case only this tick is skipped. True means movement may go ahead.
     */
    private boolean prepare(Vec3 target, double radius) {
        ServerLevel server = (ServerLevel) m_9236_();
        if (mission != null && !MissionChunks.prepareSegment(server, mission, m_20182_(), target, radius)) {
            m_146870_();
            return false;
        }
        if (!AimTrace.loaded(server, target)) {
            if (!SupportConfig.FORCE_CHUNKS.get()) {
                m_146870_();
            }
            return false;
        }
        return true;
    }

    /**
     * On the server a drone first needs a clear path from DroneNavigation and returns false
     * without moving if it has none. A failed prepare may discard the entity. Velocity is set to
     * the whole displacement so orientation and clients see the heading, then the entity jumps
     * straight to the target.
     */
    public boolean flyTo(Vec3 target) {
        if (kind() == DRONE && !m_9236_().f_46443_
                && !DroneNavigation.clear(this, m_20182_(), target)) {
            return false;
        }
        if (!prepare(target, 2.0)) {
            return false;
        }
        Vec3 velocity = target.m_82546_(m_20182_());
        m_20256_(velocity);
        orient(velocity);
        m_146884_(target);
        return true;
    }

    public void aimAt(Vec3 target) {
        orient(target.m_82546_(m_20182_()));
    }

    /**
     * Near-zero vectors leave orientation unchanged. Yaw is 0 toward +Z and -90 toward +X; pitch
     * is negative upward, so straight down gives 90.
     */
    private void orient(Vec3 velocity) {
        if (velocity.m_82556_() > 1e-8) {
            m_146922_((float) Math.toDegrees(Math.atan2(-velocity.f_82479_, velocity.f_82481_)));
            m_146926_((float) -Math.toDegrees(Math.atan2(velocity.f_82480_, velocity.m_165924_())));
        }
    }

    /**
     * Rounds ignore server position updates and move locally. Stuck beacons keep following their
     * host and take the server position only when the host cannot be resolved. Drones and beacons
     * reach each update in one tick, and other kinds take the server's step count, at least one.
     */
    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        if (kind() == ROUND) {
            return;
        }
        if (kind() == BEACON && stuck) {
            if (target() == null) {
                m_6034_(x, y, z);
            }
            return;
        }
        lerpTo = new Vec3(x, y, z);
        lerpYaw = yaw;
        lerpPitch = pitch;
        lerpSteps = kind() == DRONE || kind() == BEACON ? 1 : Math.max(1, steps);
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        // Only a round removed before its impact finished sends the cancel, which carries its
        // network id, to nearby clients.
        if (!m_9236_().f_46443_ && kind() == ROUND && !impactFinished && m_9236_() instanceof ServerLevel server) {
            SupportNetwork.nearby(server, m_20182_(), new SupportNetwork.BulletCancel(m_19879_()));
        }
        super.m_142687_(reason);
    }

    @Override
    public boolean m_6783_(double distance) {
        // The argument is a squared distance, so rendering reaches 512 blocks (512 squared is
        // 262144).
        return distance < 65536 * 4;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // The extended spawn packet is what makes writeSpawnData and readSpawnData run.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Field order must match readSpawnData exactly: kind, profile, owner, optional mission,
     * velocity, both tags, then distance travelled.
     */
    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        buffer.m_130130_(kind());
        BeaconNetwork.writeProfile(buffer, profile);
        buffer.m_130077_(owner);
        buffer.writeBoolean(mission != null);
        if (mission != null) {
            buffer.m_130077_(mission);
        }
        BeaconNetwork.vector(buffer, m_20184_());
        buffer.m_130079_(f_19804_.m_135370_(ATTACH));
        buffer.m_130079_(f_19804_.m_135370_(PRESENTATION));
        buffer.writeDouble(roundTraveled);
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        f_19804_.m_135381_(KIND, buffer.m_130242_());
        profile = BeaconNetwork.readProfile(buffer);
        owner = buffer.m_130259_();
        mission = buffer.readBoolean() ? buffer.m_130259_() : null;
        m_20256_(BeaconNetwork.vector(buffer));
        // Setting a non-empty tag fires the data-update hook on this client, so a beacon already
        // stuck at spawn snaps to its host at once.
        CompoundTag attachment = buffer.m_130260_();
        if (attachment != null) {
            f_19804_.m_135381_(ATTACH, attachment);
        }
        CompoundTag presentation = buffer.m_130260_();
        if (presentation != null) {
            f_19804_.m_135381_(PRESENTATION, presentation);
        }
        // Lets a round that spawns mid-flight on a client resume its range count there.
        roundTraveled = buffer.readDouble();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Kind", kind());
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
        if (mission != null) {
            tag.m_128362_("Mission", mission);
        }
        if (profile != null) {
            tag.m_128359_("Profile", profile.id().toString());
            tag.m_128359_("Tuning", profile.json());
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Marks the entity so its next server tick discards it; a profile that fails to parse
        // discards it at once.
        restored = true;
        f_19804_.m_135381_(KIND, tag.m_128451_("Kind"));
        if (tag.m_128403_("Owner")) {
            owner = tag.m_128342_("Owner");
        }
        if (tag.m_128403_("Mission")) {
            mission = tag.m_128342_("Mission");
        }
        try {
            profile = BeaconProfile.parse(new ResourceLocation(tag.m_128461_("Profile")),
                    JsonParser.parseString(tag.m_128461_("Tuning")).getAsJsonObject());
        } catch (RuntimeException exception) {
            m_146870_();
        }
    }

    /**
     * Each vector is stored as three doubles under X, Y and Z suffixes, and missing keys read back
     * as 0.
     */
    private static void vector(CompoundTag tag, String name, Vec3 value) {
        tag.m_128347_(name + "X", value.f_82479_);
        tag.m_128347_(name + "Y", value.f_82480_);
        tag.m_128347_(name + "Z", value.f_82481_);
    }

    private static Vec3 vector(CompoundTag tag, String name) {
        return new Vec3(tag.m_128459_(name + "X"), tag.m_128459_(name + "Y"), tag.m_128459_(name + "Z"));
    }

    /**
     * GeckoLib animation cache; registerControllers adds no controllers.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
