/*
 * Handles server-side fire-support requests for air strikes, artillery and missiles. Artillery can
 * be called directly or through a thrown marker, and missiles through a laser lock. Every accepted
 * request passes through schedule, which checks limits, reserves chunks, builds a Mission,
 * collects payment, starts the cooldown and publishes a preview zone. The level tick then spawns
 * each mission's projectiles until it is done or cancelled. Shared state sits in static maps keyed
 * by player UUID, marker key or mission id, and the player, login, respawn, logout, dimension and
 * server-stop handlers resync or clear that state.
 */
package mivitec.firesupport.common.strike;

import mivitec.firesupport.FireSupport;
import mivitec.firesupport.common.audio.AttackSounds;
import mivitec.firesupport.common.beacon.BeaconSupport;
import mivitec.firesupport.common.config.SupportConfig;
import mivitec.firesupport.common.logistics.LogisticsService;
import mivitec.firesupport.common.logistics.RequestPayment;
import mivitec.firesupport.common.pattern.PatternCatalog;
import mivitec.firesupport.common.pattern.PatternEditorService;
import mivitec.firesupport.common.pattern.PatternGeometry;
import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.pattern.SupportPattern;
import mivitec.firesupport.common.satellite.SatelliteSupport;
import mivitec.firesupport.common.targeting.AimTrace;
import mivitec.firesupport.common.targeting.AttackRanges;
import mivitec.firesupport.common.targeting.LaserLock;
import mivitec.firesupport.common.targeting.MarkerBallistics;
import mivitec.firesupport.common.targeting.MarkerThrowMath;
import mivitec.firesupport.common.targeting.MissileGuidance;
import mivitec.firesupport.common.targeting.RequestEnvironment;
import mivitec.firesupport.common.targeting.SurfaceTargeting;
import mivitec.firesupport.common.targeting.WeaponTargeting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "firesupport")
public final class MissionManager {
	/**
	 * Accepted missions across all levels; tick removes each one once it is done or cancelled, and
	 * logout, dimension change and server stop also clear them.
	 */
	private static final List<Mission> MISSIONS = new ArrayList<>();
	/**
	 * One laser session per player UUID. beginLaser creates it, or tickLaser creates it lazily;
	 * endLaser, logout, dimension change or a level mismatch drops it.
	 */
	private static final Map<UUID, LaserSession> LASERS = new HashMap<>();
	/**
	 * A pending marker is identified by owner and profile id, so one player can have one marker in
	 * flight per artillery profile.
	 */
	private record MarkerKey(UUID owner, ResourceLocation weapon) {}
	/**
	 * Markers in flight. markerLanded and markerRemoved act only when the stored entity is the
	 * same instance they are given.
	 */
	private static final Map<MarkerKey, SupportProjectile> MARKERS = new HashMap<>();

	/**
	 * Cooldown deadline written when a marker was thrown. Keeping it lets a refused or removed
	 * marker release exactly that reservation and leave a newer one alone.
	 */
	private static final Map<MarkerKey, Long> MARKER_DEADLINES = new HashMap<>();
	/**
	 * A client-reported charge, the stack instance it applies to and the level time it arrived.
	 * throwMarker trusts it only for the identical stack and within 2 ticks of arrival.
	 */
	private record MarkerCharge(ItemStack stack, int ticks, long received) {}
	private static final Map<UUID, MarkerCharge> MARKER_CHARGES = new HashMap<>();

	/**
	 * Discards any earlier charge report, so a new charge cannot reuse a stale value.
	 */
	public static void beginMarkerCharge(ServerPlayer p) {
		MARKER_CHARGES.remove(p.m_20148_());
	}

	/**
	 * Refuses a report outside 0..30, when any of the player checks fail, when the in-use stack is
	 * not the artillery item, or when it is not the same instance as the stack used for profile
	 * selection.
	 */
	public static boolean syncMarkerCharge(ServerPlayer p, int requested) {
		if (requested < 0 || requested > 30 || !p.m_6084_() || p.m_5833_()
				|| !p.m_6117_() || !p.m_21211_().m_150930_(FireSupport.ARTILLERY.get())
				|| p.m_21211_() != p.m_21205_()) return false;
		// The stored value is capped at 30 and at the server-side count plus 2. For example, a
		// request of 25 with a server count of 10 stores 12.
		int ticks = Math.min(requested, Math.min(30, p.m_21252_() + 2));
		MARKER_CHARGES.put(p.m_20148_(), new MarkerCharge(p.m_21211_(), ticks,
				p.m_284548_().m_46467_()));
		return true;
	}
	/**
	 * A preview zone packet plus the level and owner that zonesFor uses to decide who receives it.
	 */
	private record VisibleZone(ServerLevel level, UUID owner, SupportNetwork.Zone packet) {}
	/**
	 * Preview zones keyed by mission id. tick drops expired entries and cancel removes an entry
	 * early.
	 */
	private static final Map<Integer, VisibleZone> ZONES = new HashMap<>();
	/**
	 * In-flight missile entities keyed by entity UUID, filled by joined. pruneMissiles drops stale
	 * entries before each read.
	 */
	private static final Map<UUID, SupportProjectile> MISSILES = new HashMap<>();
	/**
	 * Next mission id. It is reset to 1 when the server stops, so ids are unique only within one
	 * server run.
	 */
	private static int sequence = 1;
	/**
	 * Air-strike profile captured by beginAir; requestAir consumes it exactly once.
	 */
	private static final Map<UUID, SupportPattern.Profile> AIR_SELECTION = new HashMap<>();

	/**
	 * Cancels any pending air preparation and records the profile selected now. A later request
	 * must then name this profile.
	 */
	public static void beginAir(ServerPlayer p, SupportKind kind) {
		AirPreparation.cancel(p);
		AIR_SELECTION.put(p.m_20148_(), PatternCatalog.selected(p.m_21205_(), kind, false));
	}
	/**
	 * Falls back to the live selection when nothing was recorded. A recorded profile is returned
	 * whatever its kind.
	 */
	public static SupportPattern.Profile airSelection(ServerPlayer p, SupportKind kind) {
		return AIR_SELECTION.getOrDefault(p.m_20148_(),
				PatternCatalog.selected(p.m_21205_(), kind, false));
	}

	/**
	 * Per-player missile laser state: the lock, whether this session already launched, whether the
	 * current aim is valid, and the last environment problem radioed.
	 */
	private static class LaserSession {
		final LaserLock lock = new LaserLock();
		boolean fired;
		boolean valid;
		String environmentProblem = "";
		AimTrace.Designation aim;
		final ServerLevel level;
		final SupportPattern.Profile pattern;
		/**
		 * The profile is fixed for the session, so changing the selection mid-lock has no effect
		 * here. fired starts true when a missile of this profile is already active, which blocks a
		 * second launch from this session.
		 */
		LaserSession(ServerPlayer p){
			pattern = PatternCatalog.selected(p.m_21205_(), SupportKind.MISSILE, false);
			level = p.m_284548_();
			fired = hasMissile(p, pattern.id());
			aim = AimTrace.designate(p, pattern.range());
			valid = aim.hit() && validDesignation(p, aim.point(), pattern.range());
		}
	}

	/**
	 * One scheduled strike. start is when emission begins, arrival is when the first ordnance is
	 * expected, and expires is when the preview zone ends. tick may push all three back while
	 * chunks load.
	 */
	private static class Mission {
		/**
		 * Takes the next id during field initialization, before either constructor body runs.
		 */
		final int id = sequence++;
		final UUID group; final ServerLevel level; final UUID owner; final Vec3 center; final float yaw; final SupportKind kind;
		long start, arrival, expires; final double width, length; final int count; final SupportPattern.Profile pattern;
		final AirPatternPlan air;
		RemoteLaunchPlan.Missile missileLaunch;
		final RemoteLaunchPlan.Origin launchOrigin;
		final RemoteLaunchPlan.Artillery artilleryPlan;
		final List<Vec3> targets;
		final SupportProjectile[] aircraft; final int[] released; final MissileGuidance missileGuidance;
		/**
		 * elapsed starts at -1, so the first tick past start raises it to 0 and sends the inbound
		 * message exactly once.
		 */
		int elapsed = -1, emitted, prepareWait; RequestPayment payment; long reloadDeadline; boolean environmentChecked;
		/**
		 * Uses a fresh group UUID and an origin at the player's current position with the given
		 * yaw.
		 */
		Mission(ServerPlayer p, Vec3 center, float yaw, SupportPattern.Profile pattern, AirPatternPlan air,
				RemoteLaunchPlan.Missile missile, RemoteLaunchPlan.Artillery artillery) {
			this(p, center, yaw, pattern, air, missile, artillery, UUID.randomUUID(),
					new RemoteLaunchPlan.Origin(p.m_20182_(), yaw));
		}

		/**
		 * The lease becomes the group, which is used for chunk tickets, projectile mission ids and
		 * activeCount.
		 */
		Mission(ServerPlayer p, Vec3 center, float yaw, SupportPattern.Profile pattern, AirPatternPlan air,
				RemoteLaunchPlan.Missile missile, RemoteLaunchPlan.Artillery artillery,
				UUID lease, RemoteLaunchPlan.Origin origin) {
			this.group = lease; level = p.m_284548_(); owner = p.m_20148_(); this.pattern = pattern;
			kind = pattern.kind(); this.center = center; this.yaw = yaw;
			missileGuidance = kind == SupportKind.MISSILE
					? new MissileGuidance(center, pattern.range()) : null;
			this.air = air; missileLaunch = missile; launchOrigin = origin; artilleryPlan = artillery;
			width = pattern.width(); length = pattern.length(); count = pattern.count();
			// Artillery aim points are drawn once from the level random. Each shot's target is
			// therefore fixed at scheduling and only snapped to the surface when fired.
			targets = kind == SupportKind.ARTILLERY ? PatternGeometry.artillery(pattern,
					center, yaw, level.f_46441_.m_188505_()) : List.of();
			released = new int[pattern.planes()]; aircraft = new SupportProjectile[pattern.planes()];
			// lead is the travel time before the first impact: the plan's first arrival for air,
			// the shell flight time for artillery, and 0 for missiles.
			int lead = air != null ? air.firstArrival : kind == SupportKind.ARTILLERY
					? artillery.flightTicks() : 0;
			// start is at least 5 ticks ahead. With arrivalTicks 100 and lead 40, start = now+60
			// and arrival = now+100. If lead exceeds arrivalTicks, start clamps to now+5 and
			// arrival is later than requested.
			start = level.m_46467_() + Math.max(5, pattern.arrivalTicks() - lead); arrival = start + lead;
			// Without an air plan, the last arrival is lead + (count-1)*interval. For example,
			// lead 40, count 6 and interval 10 give expires = start+40+50+45.
			expires = start + (air != null ? air.lastArrival : lead + (count - 1)
					* pattern.interval()) + 45L;
		}
	}


	/**
	 * Sends a translation key as feedback and plays the radio sound at the player's position.
	 */
	public static void radio(ServerPlayer p, String key) {
		SupportNetwork.toPlayer(p, new SupportNetwork.Feedback(key));
		p.m_284548_().m_5594_(null, p.m_20183_(), FireSupport.RADIO.get(),
				SoundSource.PLAYERS, 0.55F, 1F);
	}
	/** Requests an air strike with the currently selected profile. */
	public static void requestAir(ServerPlayer p, SupportKind kind, Vec3 supplied, float yaw) {
		// Uses the live selection's id, so the request is dropped if beginAir recorded a different
		// profile of this kind.
		requestAir(p, kind, supplied, yaw,
				PatternCatalog.selected(p.m_21205_(), kind, false).id());
	}

	/**
	 * A null target checks only the caller's surroundings; otherwise the caller and the target are
	 * checked together. Any non-empty problem is radioed as a key and rejects the request.
	 */
	public static boolean environmentAllowed(ServerPlayer p, Vec3 target) {
		String problem = target == null
				? RequestEnvironment.callerProblem(p.m_9236_(), p.m_146892_())
				: RequestEnvironment.problem(p.m_9236_(), p.m_146892_(), target);
		if (problem.isEmpty()) return true;
		radio(p, problem);
		return false;
	}

	/**
	 * Checks only the target. It is used where the caller was already validated, such as a landed
	 * marker or a mission's first active tick.
	 */
	private static boolean targetEnvironmentAllowed(ServerPlayer p, Vec3 target) {
		String problem = RequestEnvironment.targetProblem(p.m_9236_(), target);
		if (problem.isEmpty()) return true;
		radio(p, problem);
		return false;
	}

	public static void requestAir(ServerPlayer p, SupportKind kind, Vec3 supplied, float yaw,
			ResourceLocation patternId) {
		// These rejections are silent: a non-air kind, failing player checks, or a held item that
		// is not a SupportItem of this kind.
		if (!kind.isAirStrike() || !p.m_6084_() || p.m_5833_()
				|| !(p.m_21205_().m_41720_() instanceof SupportItem item)
				|| item.kind != kind) return;
		// Re-read the server-side selection: a request for another profile is ignored.
		SupportPattern.Profile pattern = AIR_SELECTION.remove(p.m_20148_());
		if (pattern == null || pattern.kind() != kind)
			pattern = PatternCatalog.selected(p.m_21205_(), kind, false);
		// A request naming another profile than the server-side selection is ignored without
		// feedback.
		if (!pattern.id().equals(patternId)) return;
		// Non-finite coordinates or yaw are dropped silently.
		if (!StrikeMath.finite(supplied.f_82479_, supplied.f_82480_, supplied.f_82481_, yaw)) return;
		if (cooldown(p, pattern) > 0) {
			radio(p, "message.firesupport.reloading");
			return;
		}
		// Range here is horizontal only, unlike validDesignation, which measures 3D distance from
		// the eye.
		if (!AimTrace.loaded(p.m_9236_(), supplied)
				|| horizontalDistance(p.m_20182_(), supplied) > pattern.range()) {
			radio(p, "message.firesupport.out_of_range");
			return;
		}
		Vec3 center = surface(p.m_284548_(), supplied);
		float angle = Mth.m_14177_(yaw);
		// This schedule path checks caller and target environment and starts the cooldown.
		schedule(p, center, angle, new RemoteLaunchPlan.Origin(p.m_20182_(), angle), pattern);
	}

	public static boolean requestArtillery(ServerPlayer p, Vec3 center) {
		// The origin is the player's current position and yaw.
		return requestArtillery(p, center, new RemoteLaunchPlan.Origin(p.m_20182_(), p.m_146908_()));
	}

	public static boolean requestArtillery(ServerPlayer p, Vec3 center, RemoteLaunchPlan.Origin origin) {
		return requestArtillery(p, center, origin,
				PatternCatalog.selected(p.m_21205_(), SupportKind.ARTILLERY, false));
	}

	public static boolean requestArtillery(ServerPlayer p, Vec3 center, RemoteLaunchPlan.Origin origin,
			SupportPattern.Profile pattern) {
		return requestArtillery(p, center, origin, pattern, false);
	}

	/**
	 * With thrownMarker set, range is measured from the throw origin, and no cooldown is checked
	 * or started, because throwMarker already reserved it.
	 */
	private static boolean requestArtillery(ServerPlayer p, Vec3 center, RemoteLaunchPlan.Origin origin,
			SupportPattern.Profile pattern, boolean thrownMarker) {
		// A null profile falls back to the catalog default for artillery.
		if (pattern == null) pattern = PatternCatalog.get(
				PatternCatalog.defaultId(SupportKind.ARTILLERY), SupportKind.ARTILLERY, false);
		if (pattern.kind() != SupportKind.ARTILLERY) return false;
		if (origin == null || !origin.valid()) return false;
		// A thrown marker is validated from its launch origin rather than against the thrower's
		// current distance.
		boolean valid = thrownMarker
				? p.m_6084_() && !p.m_5833_() && AimTrace.loaded(p.m_9236_(), center)
						&& MarkerThrowMath.withinRange(
								new StrikeMath.V(origin.position().f_82479_, origin.position().f_82480_,
										origin.position().f_82481_),
								new StrikeMath.V(center.f_82479_, center.f_82480_, center.f_82481_), pattern.range())
						&& center.f_82480_ >= p.m_9236_().m_141937_()
						&& center.f_82480_ <= p.m_9236_().m_151558_() + 64
				: validDesignation(p, center, pattern.range());
		if (!valid) {
			radio(p, "message.firesupport.out_of_range");
			return false;
		}
		// A thrown marker rechecks only the target, since the caller's surroundings were checked
		// at throw time.
		if (thrownMarker ? !targetEnvironmentAllowed(p, center) : !environmentAllowed(p, center))
			return false;
		if (!thrownMarker && cooldown(p, pattern) > 0) {
			radio(p, "message.firesupport.reloading");
			return false;
		}
		// Passes beginCooldown = !thrownMarker and tells schedule whether the caller was validated
		// earlier.
		return schedule(p, center, origin.yaw(), origin, pattern, !thrownMarker, null, thrownMarker);
	}

	public static boolean markerPending(ServerPlayer p) {
		// Drops entries matching Entity::m_213877_ before checking for a marker under the
		// currently selected artillery profile.
		MARKERS.values().removeIf(Entity::m_213877_);
		return MARKERS.containsKey(new MarkerKey(p.m_20148_(),
				PatternCatalog.selected(p.m_21205_(), SupportKind.ARTILLERY, false).id()));
	}

	public static boolean throwMarker(ServerPlayer p, ItemStack stack, int chargeTicks) {
		// Consumes the charge report whether or not it is used.
		MarkerCharge displayed = MARKER_CHARGES.remove(p.m_20148_());
		// The report is honoured only for the same stack instance within 2 ticks. The result is
		// min(reported, 30, passed+2), so reported 20 with passed 15 gives 17.
		if (displayed != null && displayed.stack() == stack
				&& p.m_284548_().m_46467_() - displayed.received() <= 2L)
			chargeTicks = Math.min(displayed.ticks(), Math.min(30, chargeTicks + 2));
		if (!p.m_6084_() || p.m_5833_() || !p.m_6117_() || p.m_21211_() != stack
				|| p.m_21205_() != stack || !stack.m_150930_(FireSupport.ARTILLERY.get()))
			return false;
		// Checks run in this order: caller environment, logistics check, cooldown, pending marker,
		// then affordability. The first failure returns false before anything is spawned.
		var profile = PatternCatalog.selected(stack, SupportKind.ARTILLERY, false);
		if (!environmentAllowed(p, null)) return false;
		if (!LogisticsService.check(p, profile.id(), profile.cost())) return false;
		if (cooldown(p, profile) > 0) {
			radio(p, "message.firesupport.reloading");
			return false;
		}
		if (markerPending(p)) {
			radio(p, "message.firesupport.marker_pending");
			return false;
		}
		// A marker is only thrown when the strike it calls can be paid for.
		if (!canAfford(p, profile)) {
			radio(p, "message.firesupport.no_resource");
			return false;
		}
		Vec3 eye = p.m_146892_(), look = p.m_20154_();
		// Non-finite eye or look values abort without feedback.
		if (!StrikeMath.finite(eye.f_82479_, eye.f_82480_, eye.f_82481_, p.m_146908_())
				|| !StrikeMath.finite(look.f_82479_, look.f_82480_, look.f_82481_, 0)) return false;
		Vec3 from = MarkerBallistics.start(p, 1f);
		Vec3 motion = MarkerBallistics.velocity(p, chargeTicks);
		SupportProjectile marker = SupportProjectile.create(p.m_284548_(), SupportProjectile.MARKER, from,
				motion, p.m_20148_(), p.m_20182_());
		// The origin stored on the marker is what requestArtillery later uses for range and launch
		// direction.
		marker.setLaunchOrigin(new RemoteLaunchPlan.Origin(p.m_20182_(), p.m_146908_()));
		marker.setPattern(profile);
		// The chunk reservation must succeed before the entity is added; on failure nothing is
		// spawned or reserved.
		if (!MarkerChunks.prepare(marker)) {
			radio(p, "message.firesupport.chunk_limit");
			return false;
		}
		// If the level refuses the entity, the reservation made under the marker's mission id is
		// released.
		if (!p.m_284548_().m_7967_(marker)) {
			MissionChunks.cancel(p.m_284548_(), marker.missionId());
			return false;
		}
		MissionChunks.track(p.m_284548_(), marker.missionId(), marker);
		MissionChunks.dispatched(p.m_284548_(), marker.missionId());
		// Registered only after a successful spawn, so markerLanded and markerRemoved can match
		// this exact instance.
		MARKERS.put(new MarkerKey(p.m_20148_(), profile.id()), marker);
		// Reserve the cooldown now; it is released again if the marker does not lead to a mission.
		startCooldown(p, profile);
		// The deadline read right after startCooldown identifies this reservation for
		// clearReservedCooldown.
		MARKER_DEADLINES.put(new MarkerKey(p.m_20148_(), profile.id()),
				SupportSavedData.get(p.m_20194_()).cooldowns.deadline(p.m_20148_(),
						profile.id().toString()));
		p.m_284548_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
				AttackSounds.MARKER_PIN_PULL.get(), SoundSource.PLAYERS, 0.85F, 1F);
		sendState(p);
		return true;
	}

	/** Returns whether an artillery mission was accepted for the landed marker. */
	public static boolean markerLanded(ServerPlayer p, SupportProjectile marker) {
		// Every check must pass, including that the marker is still the registered one for its
		// key; otherwise nothing changes.
		if (marker.kind() != SupportProjectile.MARKER || marker.pattern() == null || !marker.landed()
				|| marker.m_9236_() != p.m_9236_() || !p.m_20148_().equals(marker.ownerId())
				|| MARKERS.get(new MarkerKey(p.m_20148_(), marker.pattern().id())) != marker) return false;
		// The entry is removed before the request, so one marker can trigger at most one request.
		MARKERS.remove(new MarkerKey(p.m_20148_(), marker.pattern().id()));
		Long deadline = MARKER_DEADLINES.remove(new MarkerKey(p.m_20148_(), marker.pattern().id()));
		boolean accepted = requestArtillery(p, marker.m_20182_(), marker.launchOrigin(),
				marker.pattern(), true);
		// Release the reserved cooldown when the mission was refused.
		if (!accepted && deadline != null) clearReservedCooldown(p.m_20194_(), p.m_20148_(),
				marker.pattern().id().toString(), deadline);
		return accepted;
	}
	public static void markerRemoved(SupportProjectile marker) {
		// Handles a marker that goes away while still registered. remove(key, marker) matches only
		// this instance, so a newer marker under the same key stays.
		if (!(marker.m_9236_() instanceof ServerLevel level) || marker.pattern() == null) return;
		MarkerKey key = new MarkerKey(marker.ownerId(), marker.pattern().id());
		if (!MARKERS.remove(key, marker)) return;
		Long deadline = MARKER_DEADLINES.remove(key);
		if (deadline != null)
			clearReservedCooldown(level.m_7654_(), key.owner(), key.weapon().toString(), deadline);
	}

	private static void clearReservedCooldown(MinecraftServer server, UUID owner, String weapon,
			long expected) {
		SupportSavedData data = SupportSavedData.get(server);
		if (data.cooldowns.deadline(owner, weapon) != expected) return;
		data.cooldowns.clear(owner, weapon);
		data.m_77762_();
		ServerPlayer player = server.m_6846_().m_11259_(owner);
		if (player != null) sendState(player);
	}

	private static void cancelMarker(UUID owner) {
		MARKER_CHARGES.remove(owner);
		// Iterates a copy, so MARKERS may change while markers are discarded.
		for (SupportProjectile marker : List.copyOf(MARKERS.values()))
			if (owner.equals(marker.ownerId())) marker.m_146870_();
	}
	public static int cooldown(ServerPlayer p, SupportKind kind) {
		return cooldown(p, PatternCatalog.selected(p.m_21205_(), kind, false));
	}
	public static int cooldown(ServerPlayer p, SupportPattern.Profile pattern) {
		return cooldown(p, pattern.id());
	}
	/**
	 * Remaining ticks are measured against reloadClock, which reads a level from the server rather
	 * than the player's own level. Cooldowns therefore share one clock across dimensions.
	 */
	public static int cooldown(ServerPlayer p, ResourceLocation id) {
		return SupportSavedData.get(p.m_20194_()).cooldowns.remaining(p.m_20148_(), id.toString(),
				reloadClock(p));
	}

	/**
	 * Collects only profiles still reloading, in catalog order, and returns an immutable copy.
	 */
	private static Map<ResourceLocation, Integer> reloadsFor(ServerPlayer p) {
		var result = new LinkedHashMap<ResourceLocation, Integer>();
		for (var profile : PatternCatalog.serverProfiles()) {
			int ticks = cooldown(p, profile);
			if (ticks > 0) result.put(profile.id(), ticks);
		}
		return Map.copyOf(result);
	}
	private static void startCooldown(ServerPlayer p, SupportPattern.Profile pattern) {
		SupportSavedData data = SupportSavedData.get(p.m_20194_());
		// Deadline = clock + cooldown; a clock of 1000 and a cooldown of 600 store 1600.
		data.cooldowns.set(p.m_20148_(), pattern.id().toString(),
				reloadClock(p) + pattern.cooldown());
		data.m_77762_();
		sendState(p);
	}
	/**
	 * Maps each of the four kinds to its registered item; the switch is exhaustive.
	 */
	public static Item itemFor(SupportKind kind) { return switch (kind) {
		case BOMBING -> FireSupport.BOMBING.get(); case STRAFING -> FireSupport.STRAFING.get();
		case MISSILE -> FireSupport.MISSILE.get(); case ARTILLERY -> FireSupport.ARTILLERY.get();
	}; }
	public static boolean canAfford(ServerPlayer p, SupportKind kind) {
		return canAfford(p, PatternCatalog.selected(p.m_21205_(), kind, false));
	}
	public static boolean canAfford(ServerPlayer p, SupportPattern.Profile pattern) {
		return LogisticsService.available(p, pattern.id(), pattern.cost());
	}
	private static boolean schedule(ServerPlayer p, Vec3 center, float yaw, RemoteLaunchPlan.Origin origin,
			SupportPattern.Profile pattern) {
		return schedule(p, center, yaw, origin, pattern, true);
	}

	private static boolean schedule(ServerPlayer p, Vec3 center, float yaw, RemoteLaunchPlan.Origin origin,
			SupportPattern.Profile pattern, boolean beginCooldown) {
		return schedule(p, center, yaw, origin, pattern, beginCooldown, null);
	}

	private static boolean schedule(ServerPlayer p, Vec3 center, float yaw, RemoteLaunchPlan.Origin origin,
			SupportPattern.Profile pattern, boolean beginCooldown, AimTrace.Designation aim) {
		return schedule(p, center, yaw, origin, pattern, beginCooldown, aim, false);
	}

	/**
	 * The single commit path. Checks run first, then chunk acquisition, and only after chunks are
	 * held are payment and cooldown applied, so a failure before that point charges nothing.
	 */
	private static boolean schedule(ServerPlayer p, Vec3 center, float yaw, RemoteLaunchPlan.Origin origin,
			SupportPattern.Profile pattern, boolean beginCooldown, AimTrace.Designation aim,
			boolean callerAlreadyValidated) {
		SupportKind kind = pattern.kind();
		// Re-check the target environment before committing the mission.
		if (callerAlreadyValidated ? !targetEnvironmentAllowed(p, center)
				: !environmentAllowed(p, center)) return false;
		if (!LogisticsService.check(p, pattern.id(), pattern.cost())) return false;
		// The cap counts this manager's mission groups plus beacon and satellite missions in the
		// same level.
		if (activeCount(p.m_284548_()) + BeaconSupport.activeCount(p.m_284548_())
				+ SatelliteSupport.activeCount(p.m_284548_())
				>= SupportConfig.MAX_MISSIONS.get()) {
			radio(p, "message.firesupport.busy"); return false;
		}
		if (!canAfford(p, pattern)) { radio(p, "message.firesupport.no_resource"); return false; }
		// A prepared air plan is reused and its lease becomes the mission group; otherwise a plan
		// is built now from the level random.
		AirPreparation.Preparation prepared = kind.isAirStrike()
				? AirPreparation.take(p, center, yaw, pattern) : null;
		AirPatternPlan air = prepared != null ? prepared.plan
				: kind.isAirStrike() ? AirPatternPlan.create(p.m_9236_(), center, yaw,
						pattern, null, p.m_284548_().f_46441_.m_188505_()) : null;
		LinkedHashSet<Long> missileChunks = new LinkedHashSet<>();
		// With impactReach 6 and count 3 the radius is 6+6+4 = 16; it never drops below 4.
		double missileRadius = Math.max(4.0, pattern.impactReach() + pattern.count() * 2 + 4.0);
		RemoteLaunchPlan.Missile missile = kind == SupportKind.MISSILE
				? RemoteLaunchPlan.missile(p.m_9236_(), center, origin, missileRadius, missileChunks)
				: null;
		RemoteLaunchPlan.Artillery artillery = kind == SupportKind.ARTILLERY
				? RemoteLaunchPlan.artillery(p.m_9236_(), center, origin,
						pattern.artilleryDiameter()) : null;
		// A missing missile launch is tolerated when chunk forcing is on and chunks were
		// collected. tick resolves the launch again once those chunks are ready.
		if ((kind.isAirStrike() && air == null)
				|| (kind == SupportKind.MISSILE && missile == null
						&& (!SupportConfig.FORCE_CHUNKS.get() || missileChunks.isEmpty()))
				|| (kind == SupportKind.ARTILLERY && artillery == null)) {
			radio(p, "message.firesupport.unloaded"); return false;
		}
		Mission m = new Mission(p, center, yaw, pattern, air, missile, artillery,
				prepared == null ? UUID.randomUUID() : prepared.lease, origin);
		// Seed the missile guidance with the initial aim.
		if (m.missileGuidance != null && aim != null) m.missileGuidance.designate(m.level, aim);
		try {
			// footprint may throw IllegalArgumentException, which is handled below.
			Set<Long> chunks = MissionChunks.footprint(air, missile, artillery, m.targets, center, pattern);
			chunks.addAll(missileChunks);
			// The chunk lease lasts until expiry plus 12080 ticks, and renew applies the same
			// length.
			if (!MissionChunks.acquire(m.level, m.group, m.owner, chunks,
					m.expires - m.level.m_46467_() + 12000L + 80L)) {
				radio(p, "message.firesupport.chunk_limit"); return false;
			}
		} catch (IllegalArgumentException ex) {
			// The footprint could not be built; fail before cooldown or payment.
			MissionChunks.cancel(m.level, m.group);
			radio(p, "message.firesupport.chunk_limit"); return false;
		}
		MissionChunks.renew(m.level, m.group, m.expires - m.level.m_46467_() + 12000L + 80L);
		// The mission is added before payment is collected, and cooldown starts only when
		// requested.
		AirPreparation.cancel(p);
		MISSIONS.add(m); m.payment = RequestPayment.collect(p, pattern.cost());
		if (beginCooldown) startCooldown(p, pattern);
		// The deadline is read even when this call started no cooldown; for a thrown marker it is
		// the reservation made at throw time.
		m.reloadDeadline = SupportSavedData.get(p.m_20194_()).cooldowns
				.deadline(p.m_20148_(), pattern.id().toString());
		// Missiles get no preview zone; the other kinds send theirs to the requester immediately.
		if (kind != SupportKind.MISSILE) {
			var zone = new SupportNetwork.Zone(m.id, kind, center, yaw, m.arrival, m.expires,
					m.width, m.length, pattern.layout(), pattern.previewBandWidth(),
					pattern.planes(), pattern.count());
			ZONES.put(m.id, new VisibleZone(m.level, m.owner, zone));
			SupportNetwork.toPlayer(p, zone);
		}
		// The accept message key ends in the lowercased kind name.
		radio(p, "message.firesupport.accepted." + kind.name().toLowerCase(Locale.ROOT));
		return true;
	}

	/**
	 * Test fire for an authorized editor. It needs a matching held item kind, no item in use, no
	 * pending marker and no reload. Air targets are snapped to the surface, and the aim seeds
	 * guidance only for missiles.
	 */
	public static boolean adminTest(ServerPlayer p, SupportPattern.Profile pattern) {
		if (!PatternEditorService.authorized(p)
				|| !(p.m_21205_().m_41720_() instanceof SupportItem item)
				|| item.kind != pattern.kind() || p.m_6117_() || markerPending(p)
				|| cooldown(p, pattern) > 0) return false;
		AimTrace.Designation aim = AimTrace.designate(p, pattern.range());
		if (!aim.hit() || !validDesignation(p, aim.point(), pattern.range())) return false;
		Vec3 target = pattern.kind().isAirStrike() ? surface(p.m_284548_(), aim.point()) : aim.point();
		return schedule(p, target, p.m_146908_(),
				new RemoteLaunchPlan.Origin(p.m_20182_(), p.m_146908_()), pattern, true,
				pattern.kind() == SupportKind.MISSILE ? aim : null);
	}

	/**
	 * Always replaces any session, which resets lock progress and fired.
	 */
	public static void beginLaser(ServerPlayer p){LASERS.put(p.m_20148_(), new LaserSession(p));sendState(p);}
	private static long reloadClock(ServerPlayer p){return p.m_20194_().m_129783_().m_46467_();}
	public static int laserCooldown(ServerPlayer p) { return cooldown(p, SupportKind.MISSILE); }
	public static boolean laserReloading(ServerPlayer p) { return laserCooldown(p) > 0; }
	/**
	 * Runs once per call. Validity needs a hit, a valid designation and no environment problem.
	 */
	public static void tickLaser(ServerPlayer p){LaserSession s=LASERS.computeIfAbsent(p.m_20148_(),id->new LaserSession(p));
		// A session is tied to its level; on a level change it is dropped without sending state.
		if(s.level!=p.m_284548_()){LASERS.remove(p.m_20148_());return;}
		boolean wasValid=s.valid;int previousProgress=s.lock.progress();
		s.aim=AimTrace.designate(p,s.pattern.range());Vec3 point=s.aim.point();
		// The environment is checked only when the aim hits. A problem is radioed when it first
		// appears or changes, not every tick.
		String environment=s.aim.hit()?RequestEnvironment.previewProblem(p.m_9236_(),p.m_146892_(),point):"";
		if(!environment.isEmpty()&&!environment.equals(s.environmentProblem))radio(p,environment);
		s.environmentProblem=environment;
		s.valid=s.aim.hit()&&validDesignation(p,point,s.pattern.range())&&environment.isEmpty();
		// The lock advances only while the aim is valid and the profile is not reloading. An
		// entity id is passed only for an ENTITY aim.
		if(!s.fired){int progress=s.lock.tick(new StrikeMath.V(point.f_82479_,point.f_82480_,point.f_82481_),s.valid&&cooldown(p,s.pattern)==0,SupportConfig.LOCK_RADIUS.get(),s.aim.type()==AimTrace.ENTITY?s.aim.entityId():-1,SupportConfig.LOCK_GRACE.get(),s.pattern.lock());
			// Once progress reaches the profile's lock value, schedule commits the missile.
			// Success marks the session fired; failure resets the lock so it must build up again.
			if(s.valid&&progress>=s.pattern.lock()){if(schedule(p,point,p.m_146908_(),new RemoteLaunchPlan.Origin(p.m_20182_(),p.m_146908_()),s.pattern,true,s.aim)){s.fired=true;sendState(p);}
				else s.lock.reset();}}
		// State is resent when validity flips or when a lock in progress drops to zero.
		if(wasValid!=s.valid||(previousProgress>0&&s.lock.progress()==0))sendState(p);
	}
	public static void endLaser(ServerPlayer p) { LASERS.remove(p.m_20148_()); sendState(p); }
	public static boolean validDesignation(ServerPlayer p, Vec3 target) {
		// Uses the weapon range from WeaponTargeting for this player.
		return validDesignation(p, target, WeaponTargeting.range(p, false));
	}
	public static boolean validDesignation(ServerPlayer p, Vec3 target, double range) {
		// Eye distance is compared squared against (range+1)²; range 100 allows up to 10201.
		// Height must lie between the level minimum and the level maximum plus 64.
		return p.m_6084_() && !p.m_5833_() && AimTrace.loaded(p.m_9236_(), target)
				&& p.m_146892_().m_82557_(target) <= Math.pow(range + 1, 2)
				&& target.f_82480_ >= p.m_9236_().m_141937_() && target.f_82480_ <= p.m_9236_().m_151558_() + 64;
	}
	/**
	 * True for any missile mission or in-flight missile the player owns in the same level,
	 * whatever the profile.
	 */
	public static boolean hasMissile(ServerPlayer p){pruneMissiles();return MISSIONS.stream().anyMatch(m->m.level==p.m_284548_()&&m.owner.equals(p.m_20148_())&&m.kind==SupportKind.MISSILE)||MISSILES.values().stream().anyMatch(e->e.m_9236_()==p.m_9236_()&&p.m_20148_().equals(e.ownerId()));}
	/**
	 * Like hasMissile(p), but only for missions and missiles of the given profile id.
	 */
	public static boolean hasMissile(ServerPlayer p, ResourceLocation id) {
		pruneMissiles();
		return MISSIONS.stream().anyMatch(m -> m.level == p.m_284548_()
				&& m.owner.equals(p.m_20148_()) && m.kind == SupportKind.MISSILE
				&& m.pattern.id().equals(id))
				|| MISSILES.values().stream().anyMatch(e -> e.m_9236_() == p.m_9236_()
				&& p.m_20148_().equals(e.ownerId()) && e.pattern() != null
				&& e.pattern().id().equals(id));
	}
	public static boolean guides(ServerPlayer p, SupportPattern.Profile pattern) {
		// The player steers a mission only while using a missile item whose selected profile has
		// the mission's profile id.
		return p != null && pattern != null && p.m_6117_()
				&& p.m_21211_().m_150930_(FireSupport.MISSILE.get())
				&& PatternCatalog.selected(p.m_21211_(), SupportKind.MISSILE, false)
					.id().equals(pattern.id());
	}
	private static void pruneMissiles() { MISSILES.values().removeIf(Entity::m_213877_); }
	/**
	 * Counts distinct groups in the level. Missiles carry their mission's group, so a mission and
	 * its missiles count once; a missile without a mission id counts by its own UUID.
	 */
	public static long activeCount(ServerLevel level) { pruneMissiles(); Set<UUID> groups=new HashSet<>(); for(Mission m:MISSIONS) if(m.level==level) groups.add(m.group); for(SupportProjectile e:MISSILES.values()) if(e.m_9236_()==level) groups.add(e.missionId()==null?e.m_20148_():e.missionId()); return groups.size(); }


	/**
	 * Projectiles from another server session are discarded and their join cancelled. Only MISSILE
	 * is tracked as an in-flight missile.
	 */
	@SubscribeEvent public static void joined(EntityJoinLevelEvent e){if(e.getLevel()instanceof ServerLevel level&&e.getEntity()instanceof SupportProjectile p){if(!SupportSavedData.get(level.m_7654_()).session.equals(p.sessionId())){p.m_146870_();e.setCanceled(true);return;}if(p.kind()==SupportProjectile.MISSILE)MISSILES.put(p.m_20148_(),p);}}
	/**
	 * missileId is -1 when no missile is in flight, distance is -1 when reporting a pending
	 * mission or nothing, and launchIn is the number of ticks until the mission starts.
	 */
	public record Guidance(int missileId,int launchIn,double distance,Vec3 target){}
	public static Guidance guidanceFor(ServerPlayer p) { return guidanceFor(p, null); }

	/**
	 * Prefers an in-flight missile, then a pending missile mission, then a zero target. When
	 * several match, map or list order decides which one is reported.
	 */
	private static Guidance guidanceFor(ServerPlayer p, ResourceLocation id) {
		pruneMissiles();
		for (SupportProjectile missile : MISSILES.values()) {
			if (missile.m_9236_() != p.m_9236_() || !p.m_20148_().equals(missile.ownerId())) continue;
			if (id != null && (missile.pattern() == null || !missile.pattern().id().equals(id))) continue;
			return new Guidance(missile.m_19879_(), 0, missile.m_20182_().m_82554_(missile.designation()),
					missile.designation());
		}
		for (Mission m : MISSIONS) {
			if (m.level != p.m_9236_() || !m.owner.equals(p.m_20148_()) || m.kind != SupportKind.MISSILE) continue;
			if (id != null && !m.pattern.id().equals(id)) continue;
			return new Guidance(-1, (int)Math.max(0, m.start - m.level.m_46467_()), -1, m.missileGuidance.point());
		}
		return new Guidance(-1, 0, -1, Vec3.f_82478_);
	}
	/**
	 * The laser session is consulted only for missile items, and its fixed profile overrides the
	 * live selection.
	 */
	public static SupportNetwork.State stateFor(ServerPlayer p, SupportItem item){LaserSession s=item.kind==SupportKind.MISSILE?LASERS.get(p.m_20148_()):null;
		SupportPattern.Profile selected=(s!=null&&item.kind==SupportKind.MISSILE)?s.pattern:
				PatternCatalog.selected(p.m_21205_(),item.kind,false);
		int remaining=cooldown(p,selected);
		AimTrace.Designation aim=s==null?AimTrace.designate(p,selected.range()):s.aim;String name=aim.name();
		// The aim name is cut to 96 characters before being sent.
		if(name.length()>96)name=name.substring(0,96);Guidance guidance=guidanceFor(p,selected.id());
		// When the aim misses but a missile is in flight, the missile's designation is shown
		// instead of the aim point.
		return new SupportNetwork.State(item.kind,remaining,s==null?0:s.lock.progress(),Math.max(1,selected.lock()),s!=null&&s.fired,item.kind==SupportKind.MISSILE&&hasMissile(p,selected.id()),s==null?aim.hit():s.valid,item.kind==SupportKind.ARTILLERY&&markerPending(p),aim.type(),name,selected.cost(),canAfford(p,selected),s==null?0:s.lock.lostTicks(),aim.entityId(),!aim.hit()&&guidance.distance()>=0?guidance.target():aim.point(),guidance.missileId(),guidance.launchIn(),guidance.distance(),s==null?0:s.lock.phase(),selected.id(),reloadsFor(p));
	}
	/**
	 * Sends nothing unless a SupportItem is held. zonesFor keeps the owner's unexpired zones in
	 * the same level within 256 blocks (65536 = 256²), newest id first, at most 128.
	 */
	public static void sendState(ServerPlayer p){if(p.m_21205_().m_41720_() instanceof SupportItem item)SupportNetwork.toPlayer(p,stateFor(p,item));}public static List<SupportNetwork.Zone> zonesFor(ServerPlayer p) { return ZONES.values().stream().filter(z->z.owner.equals(p.m_20148_())&&z.level==p.m_284548_()&&z.packet.expires()>p.m_9236_().m_46467_()&&z.packet.center().m_82557_(p.m_20182_())<65536).map(VisibleZone::packet).sorted(Comparator.comparingInt(SupportNetwork.Zone::id).reversed()).limit(128).toList(); }
	/**
	 * The zone list is tagged with the player's dimension key.
	 */
	private static void syncZones(ServerPlayer p) { SupportNetwork.toPlayer(p,new SupportNetwork.Zones(p.m_9236_().m_46472_().m_135782_(), zonesFor(p))); }
	/**
	 * Makes the same cooldown-tracker call for each kind's item, then resends state.
	 */
	private static void restoreCooldowns(ServerPlayer p) { for(SupportKind kind:SupportKind.values()) p.m_36335_().m_41527_(itemFor(kind)); sendState(p); }
	/**
	 * On login, resyncs item cooldowns, zones and the pattern catalog.
	 */
	@SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e){if(e.getEntity() instanceof ServerPlayer p){restoreCooldowns(p);syncZones(p);PatternCatalog.sync(p);}}
	@SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent e){if(e.getEntity() instanceof ServerPlayer p){restoreCooldowns(p);syncZones(p);PatternCatalog.sync(p);}}
	/**
	 * Runs only in the END phase and only for server players.
	 */
	@SubscribeEvent public static void playerTick(TickEvent.PlayerTickEvent e){if(e.phase!=TickEvent.Phase.END||!(e.player instanceof ServerPlayer p))return;
		// Discards the player's markers when the player checks fail.
		if(!p.m_6084_()||p.m_5833_())cancelMarker(p.m_20148_());
		MarkerCharge charge=MARKER_CHARGES.get(p.m_20148_());
		// Drops the charge once the player stops using the item, switches stacks, or the report is
		// more than 2 ticks old.
		if(charge!=null&&(!p.m_6117_()||charge.stack()!=p.m_21211_()||p.m_284548_().m_46467_()-charge.received()>2))MARKER_CHARGES.remove(p.m_20148_());
		// State and ranges are sent every 4 ticks and zones every 40. Expired cooldowns are pruned
		// every 200 ticks, and the data is flagged only if something was removed.
		if(p.f_19797_%4==0){sendState(p); AttackRanges.sync(p);}if(p.f_19797_%40==0)syncZones(p);if(p.f_19797_%200==0){var data=SupportSavedData.get(p.m_20194_());if(data.cooldowns.prune(reloadClock(p)))data.m_77762_();}}
	public static Vec3 surface(ServerLevel level, Vec3 at) {
		// Lifts the point 0.08 above the surface height from SurfaceTargeting.
		return new Vec3(at.f_82479_, SurfaceTargeting.top(level, at.f_82479_, at.f_82481_) + 0.08, at.f_82481_);
	}
	public static boolean footprintLoaded(ServerLevel level, Vec3 center, float yaw, SupportKind kind) {
		return SupportArea.loaded(level, center, yaw, kind);
	}
	/**
	 * Distance in the XZ plane; height is ignored.
	 */
	private static double horizontalDistance(Vec3 a, Vec3 b) { return Math.hypot(a.f_82479_ - b.f_82479_, a.f_82481_ - b.f_82481_); }
	/**
	 * Turns the StrikeMath offset into a Vec3 with y = 0.
	 */
	private static Vec3 offset(float yaw, double along, double across) { StrikeMath.V v = StrikeMath.offset(yaw, along, across); return new Vec3(v.x(), 0, v.z()); }
	/**
	 * If the payment cancel reports true, the cooldown is released, but only when it still carries
	 * this mission's deadline. Chunks, the zone and the aircraft are then released, and the owner
	 * is told to remove the zone.
	 */
	private static void cancel(Mission m) { if(m.payment!=null&&m.payment.cancel(m.level.m_7654_())) clearReservedCooldown(m.level.m_7654_(), m.owner, m.pattern.id().toString(), m.reloadDeadline); MissionChunks.cancel(m.level,m.group); ZONES.remove(m.id); ServerPlayer p=m.level.m_7654_().m_6846_().m_11259_(m.owner); if(p!=null) SupportNetwork.toPlayer(p,new SupportNetwork.RemoveZone(m.id)); for(SupportProjectile a:m.aircraft) if(a!=null)a.m_146870_(); }
	/**
	 * Expired zones for this level go first. Finished missions are collected and removed after the
	 * loop, because MISSIONS cannot change while it is being iterated.
	 */
	@SubscribeEvent public static void tick(TickEvent.LevelTickEvent e){if(e.phase!=TickEvent.Phase.END||!(e.level instanceof ServerLevel level))return;ZONES.values().removeIf(z->z.level==level&&z.packet().expires()<=level.m_46467_());List<Mission> done=new ArrayList<>();
		// A mission is cancelled when its owner is offline, fails the player checks, or is in
		// another level.
		for(Mission m:MISSIONS){if(m.level!=level)continue;ServerPlayer p=level.m_7654_().m_6846_().m_11259_(m.owner);if(p==null||!p.m_6084_()||p.m_284548_()!=level){cancel(m);done.add(m);continue;}
			// Guidance updates every tick, even before start; it follows the player only while
			// guides holds.
			if(m.missileGuidance!=null)m.missileGuidance.tick(level,guides(p,m.pattern)?p:null);
			if(level.m_46467_()<m.start)continue;
			// While chunks are not ready, each tick delays start, arrival and expires by one and
			// refreshes the zone, sending it every 20 waits. Waiting more than 400 ticks for a
			// missile or 100 otherwise cancels.
			if(!MissionChunks.ready(level,m.group)){ if(++m.prepareWait>(m.kind==SupportKind.MISSILE?400:100)){cancel(m);done.add(m);radio(p,"message.firesupport.unloaded");} else {m.start++;m.arrival++;m.expires++;if(m.kind!=SupportKind.MISSILE){var zone=new SupportNetwork.Zone(m.id,m.kind,m.center,m.yaw,m.arrival,m.expires,m.width,m.length,m.pattern.layout(),m.pattern.previewBandWidth(),m.pattern.planes(),m.pattern.count());ZONES.put(m.id,new VisibleZone(level,m.owner,zone));if(m.prepareWait%20==0&&p!=null)SupportNetwork.toPlayer(p,zone);} } continue; }
			// A missile launch left unresolved at scheduling is computed once chunks are ready,
			// with the same radius formula as schedule.
			if(m.kind==SupportKind.MISSILE&&m.missileLaunch==null){
				m.missileLaunch=RemoteLaunchPlan.missile(level,m.center,m.launchOrigin,
						Math.max(4.0,m.pattern.impactReach()+m.pattern.count()*2+4.0));
				if(m.missileLaunch==null){cancel(m);done.add(m);radio(p,"message.firesupport.unloaded");continue;}
			}
			// The target environment is checked once, on the first active tick, using the guided
			// point for missiles.
			if(!m.environmentChecked){Vec3 target=m.missileGuidance==null?m.center:m.missileGuidance.point();
				if(!targetEnvironmentAllowed(p,target)){cancel(m);done.add(m);continue;}m.environmentChecked=true;}
			if(++m.elapsed==0)radio(p,"message.firesupport.inbound");
			// Missile i launches once elapsed reaches i*interval, offset sideways by
			// (i-(count-1)/2)*2; count 3 gives -2, 0 and 2. Payment starts when a spawn succeeds,
			// and the mission ends after every slot is used.
			if(m.kind==SupportKind.MISSILE){while(m.emitted<m.count&&m.elapsed>=m.emitted*m.pattern.interval()){Vec3 target=m.missileGuidance.point();Vec3 start=m.missileLaunch.start().m_82549_(AirStrikePlan.offset(m.yaw,0,(m.emitted-(m.count-1)/2.0)*2));if(AimTrace.loaded(level,start)){var a=SupportProjectile.create(level,SupportProjectile.MISSILE,start,target.m_82546_(start).m_82541_().m_82490_(m.pattern.flightSpeed()),m.owner,target);a.setMissileGuidance(m.missileGuidance);a.setMissionId(m.group);a.setPattern(m.pattern);a.setLifetime(ProjectileLifetime.missile(start.m_82554_(target),m.pattern.flightSpeed()));if(level.m_7967_(a))m.payment.start();}else radio(p,"message.firesupport.unloaded");m.emitted++;}if(m.emitted>=m.count)done.add(m);continue;}
			// Targets in unloaded chunks are skipped but still use their slot. Shells aim at the
			// surface as it is at firing time.
			if(m.kind==SupportKind.ARTILLERY){while(m.emitted<m.count&&m.elapsed>=m.emitted*m.pattern.interval()){Vec3 target=m.targets.get(m.emitted);if(!AimTrace.loaded(level,target)){m.emitted++;continue;}target=surface(level,target);Vec3 start=m.artilleryPlan.shotStart(target);if(AimTrace.loaded(level,start)){int flight=m.artilleryPlan.flightTicks();var a=SupportProjectile.create(level,SupportProjectile.SHELL,start,m.artilleryPlan.velocity(target),m.owner,target);a.setMissionId(m.group);a.setPattern(m.pattern);a.setLifetime(ProjectileLifetime.ordnance(flight));if(level.m_7967_(a))m.payment.start();}m.emitted++;}if(m.emitted>=m.count)done.add(m);continue;}
			// all stays true only when every route has released all its shots.
			boolean all=true;
			for(int r=0;r<m.air.routes.size();r++){AirStrikePlan route=m.air.routes.get(r);SupportProjectile plane=m.aircraft[r];if(m.released[r]>=route.count)continue;
				// Each plane spawns after its route delay. An unloaded start or a refused spawn
				// cancels the whole mission.
				if(plane==null){ if(m.elapsed<m.air.delays.get(r)){all=false;continue;} Vec3 start=route.planeStart();if(!AimTrace.loaded(level,start)){cancel(m);done.add(m);all=false;break;}plane=SupportProjectile.create(level,SupportProjectile.AIRCRAFT,start,route.planeVelocity(),m.owner,m.center);plane.setMissionId(m.group);plane.setPattern(m.pattern);plane.setLifetime(route.aircraftTicks);if(!level.m_7967_(plane)){cancel(m);done.add(m);all=false;break;}m.aircraft[r]=plane;m.payment.start();}
				// A removed plane cancels the mission. along is the plane's offset from the route
				// centre projected onto the route's forward direction.
				if(plane.m_213877_()){cancel(m);done.add(m);all=false;break;}StrikeMath.V forward=StrikeMath.offset(route.yaw,1,0);Vec3 delta=plane.m_20182_().m_82546_(route.planeCenter);double along=delta.f_82479_*forward.x()+delta.f_82481_*forward.z();
				// Releases every shot whose release point the plane has passed. Strafing plays the
				// fire sound on shots 0, 4, 8 and so on.
				while(m.released[r]<route.count&&along>=route.shots.get(m.released[r]).releaseAlong()){AirStrikePlan.Shot shot=route.shots.get(m.released[r]);if(AimTrace.loaded(level,shot.start())){var bomb=SupportProjectile.create(level,m.kind==SupportKind.BOMBING?SupportProjectile.BOMB:SupportProjectile.BULLET,shot.start(),shot.velocity(),m.owner,shot.target());bomb.setMissionId(m.group);bomb.setPattern(m.pattern);bomb.setLifetime(ProjectileLifetime.ordnance(shot.flightTicks()));level.m_7967_(bomb);}if(m.kind==SupportKind.STRAFING&&m.released[r]%4==0)level.m_6263_(null,plane.m_20185_(),plane.m_20186_(),plane.m_20189_(),AttackSounds.STRAFE_FIRE.get(),SoundSource.PLAYERS,1F,1F);m.released[r]++;m.emitted++;}
				all&=m.released[r]>=route.count;
			}
			if(all)done.add(m);
		}
		// A finished mission whose payment never started is cancelled, then its chunks are marked
		// dispatched.
		for(Mission m:done){if(m.payment!=null&&!m.payment.started())cancel(m);MissionChunks.dispatched(m.level,m.group);}
		MISSIONS.removeAll(done);
	}
	/**
	 * Clears all static state and resets the id sequence once the server has stopped.
	 */
	@SubscribeEvent public static void stopped(ServerStoppedEvent e){MISSIONS.clear();AIR_SELECTION.clear();LASERS.clear();MARKERS.clear();MARKER_DEADLINES.clear();MARKER_CHARGES.clear();ZONES.clear();MISSILES.clear();sequence=1;PatternEditorService.reset();}
	/**
	 * While levels still exist, cancels every mission, releasing its cooldown reservation, chunks
	 * and zone, and discards every marker.
	 */
	@SubscribeEvent public static void stopping(ServerStoppingEvent e){for(Mission m:List.copyOf(MISSIONS)) cancel(m);MISSIONS.clear();for(SupportProjectile marker:List.copyOf(MARKERS.values()))marker.m_146870_();}
	/**
	 * Iterates a copy because matching missions are removed from MISSIONS inside the loop.
	 */
	private static void cancelOwnerMissions(UUID owner) { for(Mission m : List.copyOf(MISSIONS)) if(m.owner.equals(owner)){cancel(m);MISSIONS.remove(m);} }
	/**
	 * Cancels the owner's missions, selection, laser and markers, and releases chunk tickets in
	 * every level.
	 */
	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){cancelOwnerMissions(e.getEntity().m_20148_());AIR_SELECTION.remove(e.getEntity().m_20148_());LASERS.remove(e.getEntity().m_20148_());cancelMarker(e.getEntity().m_20148_());if(e.getEntity() instanceof ServerPlayer p)for(ServerLevel level:p.m_20194_().m_129785_())MissionChunks.cancelOwner(level,p.m_20148_());}
	/**
	 * Clears the same state as on logout, then resyncs cooldowns, zones and the catalog for the
	 * new dimension.
	 */
	@SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e){cancelOwnerMissions(e.getEntity().m_20148_());AIR_SELECTION.remove(e.getEntity().m_20148_());LASERS.remove(e.getEntity().m_20148_());cancelMarker(e.getEntity().m_20148_());if(e.getEntity() instanceof ServerPlayer p)for(ServerLevel level:p.m_20194_().m_129785_())MissionChunks.cancelOwner(level,p.m_20148_());if(e.getEntity() instanceof ServerPlayer p){restoreCooldowns(p);syncZones(p);PatternCatalog.sync(p);}}
	/**
	 * Static-only holder; it cannot be instantiated.
	 */
	private MissionManager() {}
}
