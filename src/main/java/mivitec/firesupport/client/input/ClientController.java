/*
 * Runs the client side of the support weapons. Forge event handlers drive a tick loop, steer the
 * camera, draw overlays in the world and draw the HUD card, while static fields hold both the
 * local aiming session and the latest server snapshot. An aim starts in beginTerminalUse, which
 * saves the view and switches to third person. Each END tick then turns view motion into panning
 * in updatePosition, checks the spot in validatePreview and, once the local checks pass, asks the
 * server to prepare the route; replies come back through airReady matched by prepareToken.
 * confirmAim sends the request and endAim restores the saved view, while blend fades the tactical
 * camera over ten ticks. Server packets land in state, zones, zone, feedback and shake, and reset
 * clears the state on logout or a level change.
 */
package mivitec.firesupport.client.input;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import mivitec.firesupport.FireSupport;
import mivitec.firesupport.client.ClientSetup;
import mivitec.firesupport.client.beacon.BeaconClient;
import mivitec.firesupport.client.effect.ClientEffects;
import mivitec.firesupport.client.hud.SupportHud;
import mivitec.firesupport.client.pattern.PatternEditorClient;
import mivitec.firesupport.client.satellite.SatelliteClient;
import mivitec.firesupport.client.screen.BeaconSelectionScreen;
import mivitec.firesupport.client.screen.PatternSelectionScreen;
import mivitec.firesupport.client.screen.SatelliteSelectionScreen;
import mivitec.firesupport.client.screen.SupportOptionsScreen;
import mivitec.firesupport.client.targeting.AttackRangePreview;
import mivitec.firesupport.client.targeting.DesignationLaser;
import mivitec.firesupport.client.targeting.DroneAimIndicator;
import mivitec.firesupport.client.targeting.MarkerPreview;
import mivitec.firesupport.client.targeting.PreviewGeometryCache;
import mivitec.firesupport.client.targeting.TargetIndicator;
import mivitec.firesupport.client.targeting.TerrainProjection;
import mivitec.firesupport.common.beacon.BeaconGunItem;
import mivitec.firesupport.common.beacon.BeaconNetwork;
import mivitec.firesupport.common.config.ClientPreferences;
import mivitec.firesupport.common.pattern.PatternCatalog;
import mivitec.firesupport.common.pattern.PatternGeometry;
import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.pattern.SupportPattern;
import mivitec.firesupport.common.satellite.SatelliteItem;
import mivitec.firesupport.common.strike.AirStrikePlan;
import mivitec.firesupport.common.strike.CameraFraming;
import mivitec.firesupport.common.strike.StrikeMath;
import mivitec.firesupport.common.strike.SupportItem;
import mivitec.firesupport.common.strike.SupportNetwork;
import mivitec.firesupport.common.strike.SupportProjectile;
import mivitec.firesupport.common.strike.TacticalMath;
import mivitec.firesupport.common.targeting.AimTrace;
import mivitec.firesupport.common.targeting.LockGauge;
import mivitec.firesupport.common.targeting.MarkerThrowMath;
import mivitec.firesupport.common.targeting.RangeMath;
import mivitec.firesupport.common.targeting.RequestEnvironment;
import mivitec.firesupport.common.targeting.WeaponTargeting;
import mivitec.militaryarmscore.client.effect.WaterEffectDepth;
import mivitec.militaryarmscore.common.effect.CapsuleGeometry;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-only. Owns the selection loop: view lock while aiming, screen-relative
 * panning by pointer motion (rotated into the camera's yaw), clamped mouse-wheel
 * altitude, and the outline preview plus a server round-trip to validate and
 * load the request.
 */
@Mod.EventBusSubscriber(modid = "firesupport", value = Dist.CLIENT)
public final class ClientController {
	/**
	 * Read once when the class loads and shared by every handler and helper below.
	 */
	private static final Minecraft MC = Minecraft.m_91087_();

	/** Authoritative lock phase from the server snapshot. */
	private static int acquisitionPhase;

	/** Active impact zones (bombardment areas) keyed by request id. */
	private static final Map<Integer, SupportNetwork.Zone> ZONES = new HashMap<>();

	/** Level the client state belongs to; a change (relog / dimension) wipes it,
	 * because server entity ids mean nothing across levels. */
	private static ResourceKey<Level> dimension;

	/**
	 * True from begin until endAim or reset. It gates panning, preview validation, scroll capture,
	 * the preview drawn in world and the aiming HUD card.
	 */
	private static boolean selecting;
	/**
	 * Set by begin. The tick loop and confirmAim end the aim as soon as the held SupportItem's
	 * kind no longer equals this value.
	 */
	private static SupportKind kind;
	/**
	 * Profile picked for the held stack in begin. It supplies range, shape, count and id for the
	 * preview and the request, so every reader assumes begin has already run.
	 */
	private static SupportPattern.Profile pattern;
	/**
	 * Also requires blend to be exactly zero, so the pattern panel cannot open while the tactical
	 * camera is still fading out after an aim.
	 */
	public static boolean canSelectPattern() {
		return MC.f_91074_ != null && MC.f_91080_ == null && !MC.f_91074_.m_6117_()
			&& !selecting && blend == 0F && MC.f_91074_.m_6084_() && !MC.f_91074_.m_5833_()
			&& MC.f_91074_.m_21205_().m_41720_() instanceof SupportItem;
	}
	/**
	 * Grounded zone centre for the current tick. oldCenter keeps the previous tick's value so
	 * viewCenter can interpolate between ticks at render time.
	 */
	private static Vec3 center = Vec3.f_82478_;
	private static Vec3 oldCenter = Vec3.f_82478_;
	private static float oldStrikeYaw;
	private static String previewProblem = "";
	/**
	 * Heading for the tactical camera and for the pan axes. It is fixed at begin to the saved view
	 * yaw, so turning strikeYaw rotates the pattern without turning the camera or changing which
	 * way panning moves.
	 */
	private static float cameraYaw;
	/**
	 * View angles captured at begin. updatePosition measures pointer motion against them and
	 * writes them back every tick, and endAim restores them.
	 */
	private static float savedYaw;
	private static float savedPitch;
	/**
	 * Pattern heading sent with the preview and the request. It changes only through the rotate
	 * keys in updatePosition and is wrapped there.
	 */
	private static float strikeYaw;
	/**
	 * Current camera altitude. The tick loop eases it toward desiredHeight, and oldHeight keeps
	 * the previous tick's value for partial-tick interpolation.
	 */
	private static double height = 52D;
	private static double oldHeight = 52D;
	/**
	 * Target altitude: set from CAMERA_HEIGHT at begin, possibly raised by Auto-Fit, then moved by
	 * the scroll handler within 24 to 112.
	 */
	private static double desiredHeight = 52D;
	/** Server-reported lost-lock ticks; see {@link #lockPaused}. */
	private static int lostTicks;
	/** Locked target and guided missile identity from the server snapshot. */
	private static int targetId = -1;
	private static int missileId = -1;
	/**
	 * Launch countdown from the latest snapshot, valid relative to stateTick. For example, 60 with
	 * 20 ticks elapsed since the snapshot shows 2.0 seconds.
	 */
	private static int launchIn;
	private static Vec3 targetPoint = Vec3.f_82478_;
	/**
	 * -1 means no distance is known; the HUD then shows the launch countdown in place of metres.
	 */
	private static double missileDistance = -1D;

	/**
	 * Tactical view mix from 0 to 1. It steps 0.1 per tick toward 1 while aiming and toward 0
	 * otherwise, so a full fade takes ten ticks; oldBlend enables interpolation in camera.
	 */
	private static float blend;
	private static float oldBlend;
	/**
	 * Camera type saved when an aim starts. It is restored once blend reaches zero, or on reset;
	 * while it is non-null the camera handler may take over the view.
	 */
	private static CameraType previousCamera;

	/** Network-driven guidance snapshot for the HUD: the synced lock progress
	 * and the laser designation state. */
	private static int laserProgress;
	/**
	 * Kept at least 1 by state, because the lock bar divides the displayed charge by it.
	 */
	private static int laserMaximum = 100;
	private static boolean laserFired, missileActive;
	private static boolean laserValid = true;
	/** Edge-detect aiming restarts so a stale server charge can't show full. */
	private static boolean wasLaser;
	/** Selected route inside the airborne weapon currently tracked by the server snapshot. */
	private static SupportKind stateKind;
	private static ResourceLocation statePattern;
	/** Ready tick for every route; survives selecting another route on a
	 * multi-role item, because reload is per route, never per item. */
	private static final java.util.Map<ResourceLocation, Long> RELOADS = new java.util.HashMap<>();
	/** Airborne throw awaiting its scheduled impact. */
	private static boolean markerPending;
	/** Server verdict for the selected route. */
	private static boolean affordable = true;
	/** Authoritative target shown instead of a guessed range: 0 none, 1 surface, 2 entity. */
	private static int targetType;
	/** Server-authoritative supply cost for the selected zone. */
	private static int requestCost;
	/** Locked entity name for the HUD target row. */
	private static String targetName = "";
	/** Client tick of the last snapshot; reload and launch countdowns count from it. */
	private static int stateTick;
	/** Smoothed charge displayed by the gauge between discrete ticks. */
	private static float displayedCharge, oldDisplayedCharge;
	/** Last server feedback key, shown as the communications notice. */
	private static String radio = "";
	/** Radio-message lifetime in ticks; 0 hides the notice. */
	private static int radioTicks;
	/** Impact shake lifetime and peak strength (drives the camera jolt in {@link #camera}). */
	private static int shakeTicks;
	private static float shakeStrength;
	/** Server-reported ETA for the prepared preview. */
	private static int previewEta;
	/**
	 * Incremented whenever the prepared centre or yaw changes. airReady drops replies carrying any
	 * other token, so a late answer for an old position cannot overwrite the current status.
	 */
	private static int prepareToken;
	/**
	 * -100 makes the throttle in preparePreview send immediately after begin or endAim, since any
	 * tick is at least 20 past it.
	 */
	private static int previewSentTick = -100;
	/**
	 * Loaded and total counts from the last matching airReady. The HUD draws the route bar only
	 * while the total is positive.
	 */
	private static int prepareLoaded;
	private static int prepareTotal;
	/**
	 * Centre and yaw of the last preview that was sent. Null means nothing has been sent yet for
	 * this aim.
	 */
	private static Vec3 preparedCenter;
	private static float preparedYaw;
	/**
	 * Server status for the prepared preview. It is reset to the preparing key whenever the aim
	 * moves and is copied into previewProblem only after every local check passes.
	 */
	private static String preparationProblem = "message.firesupport.preparing";

	public static void airReady(SupportNetwork.AirReady m) {
		// Accepted only while aiming and only for the current token. Anything else belongs to an
		// earlier position or a finished aim.
		if (!selecting || m.token() != prepareToken) return;
		preparationProblem = m.problem(); previewEta = m.eta();
		prepareLoaded = m.loaded(); prepareTotal = m.total();
	}

	public static String previewProblem() { return previewProblem; }

	/**
	 * Sends a preview request for the current centre and yaw, throttled and tagged with a token,
	 * so the server can load the route and report back through airReady.
	 */
	private static void preparePreview() {
		if (MC.f_91074_ == null || pattern == null) return;
		int now = MC.f_91074_.f_19797_;
		// A change means nothing has been prepared yet, the centre moved more than 0.001
		// horizontally, or the wrapped yaw difference exceeds 0.001.
		boolean changed = preparedCenter == null
			|| Math.hypot(preparedCenter.f_82479_ - center.f_82479_, preparedCenter.f_82481_ - center.f_82481_) > .001
			|| Math.abs(Mth.m_14177_(preparedYaw - strikeYaw)) > .001;
		// The status drops to preparing at once, so neither the HUD nor confirmAim can act on a
		// verdict for the old position.
		if (changed) preparationProblem = "message.firesupport.preparing";
		// After a change, a send waits until 5 ticks have passed since the last one. Without a
		// change, the same request repeats every 20 ticks. Example: sent at tick 100 and moved at
		// 103, the new request goes out at 105.
		if (now - previewSentTick < 5 || !changed && now - previewSentTick < 20) return;
		// Only a change takes a new token and clears the progress counts. A repeat keeps the
		// token, so replies to earlier sends still match.
		if (changed) {
			prepareToken++; preparedCenter = center; preparedYaw = strikeYaw;
			prepareTotal = 0; prepareLoaded = 0;
		}
		previewSentTick = now;
		SupportNetwork.CHANNEL.sendToServer(new SupportNetwork.AirPreview(prepareToken, true, kind, center, strikeYaw, pattern.id()));
	}

	/** Terse server outcome, shown as the communications notice. */
	public static void feedback(SupportNetwork.Feedback message) {
		// An empty key leaves any notice that is already showing in place.
		if (message.key().isEmpty()) return;
		radio = message.key();
		// The tick loop counts this down, so a notice stays for 75 ticks.
		radioTicks = 75;
	}

	/** Synced snapshot of the selected airborne route (see field comments).
	 * Reloads are stored per route, so another route's reload never paints this one empty. */
	public static void state(SupportNetwork.State message) {
		// The whole snapshot replaces the previous one field by field; nothing is merged.
		stateKind = message.kind(); statePattern = message.pattern();
		// Anchors every countdown in this snapshot. Remaining ticks become absolute ready ticks:
		// 40 left at tick 1000 is stored as 1040. Without a player the anchor is 0.
		stateTick = MC.f_91074_ == null ? 0 : MC.f_91074_.f_19797_;
		// The reload map is rebuilt from scratch, so a route missing from this snapshot reads as
		// ready.
		RELOADS.clear();
		message.reloads().forEach((route, remaining) -> RELOADS.put(route, (long) stateTick + remaining));
		// A positive cooldown for the snapshot's own pattern overrides that route's entry from the
		// reloads map.
		if (message.cooldown() > 0) RELOADS.put(message.pattern(), (long) stateTick + message.cooldown());
		acquisitionPhase = message.acquisitionPhase();
		laserProgress = message.progress(); laserMaximum = Math.max(1, message.maximum());
		laserFired = message.fired(); missileActive = message.active();
		laserValid = message.valid(); markerPending = message.pending();
		targetType = message.targetType(); targetName = message.targetName();
		requestCost = message.cost(); affordable = message.affordable();
		lostTicks = message.lostTicks(); targetId = message.targetId();
		targetPoint = message.targetPoint(); missileId = message.missileId();
		launchIn = message.launchIn(); missileDistance = message.missileDistance();
	}

	/** Removes one zone by id. */
	public static void removeZone(int id) { ZONES.remove(id); }

	/** Ticks left on one route's reload. */
	public static int cooldown(SupportPattern.Profile pattern) {
		// Ready tick minus the current tick, clamped at zero. Ready at 1200 and now 1150 gives 50;
		// a route with no entry gives 0; with no player it also gives 0.
		return MC.f_91074_ == null ? 0 : (int) Math.max(0, RELOADS.getOrDefault(pattern.id(), 0L) - MC.f_91074_.f_19797_);
	}

	public static void zone(SupportNetwork.Zone zone) {
		// Ignored while no level is loaded. A zone with an existing id replaces the earlier entry.
		if (MC.f_91073_ != null) ZONES.put(zone.id(), zone);
	}

	/** Full-list sync for the current dimension: the payload replaces every known zone. */
	public static void zones(SupportNetwork.Zones snapshot) {
		// A snapshot for another dimension is ignored instead of wiping the current list.
		if (MC.f_91073_ == null || !MC.f_91073_.m_46472_().m_135782_().equals(snapshot.dimension())) return;
		ZONES.clear();
		for (SupportNetwork.Zone zone : snapshot.entries()) ZONES.put(zone.id(), zone);
	}

	/**
	 * Paused means progress is still held, but the server reports the lock invalid and lost-lock
	 * ticks are counting.
	 */
	public static boolean lockPaused() { return !laserValid && laserProgress > 0 && lostTicks > 0; }
	/** Tactical-console zone count for the HUD. */
	public static int zoneCount() { return ZONES.size(); }

	/**
	 * Decaying camera jolt around an impact within 160 blocks. Repeated hits keep
	 * the larger of the decayed and the new strength, with the timer refreshed.
	 */
	public static void shake(Vec3 impact, float amount) {
		// Impacts farther than 160 blocks from MC.f_91074_ do nothing.
		if (MC.f_91074_ == null || MC.f_91074_.m_20182_().m_82554_(impact) > 160D) return;
		// Strength left after linear decay over 14 ticks. For example, 1.5 with 7 ticks left is
		// 0.75: a new 0.5 hit keeps 0.75, a new 1.8 takes over, and nothing exceeds 2.
		float decayed = shakeStrength * shakeTicks / 14F;
		shakeStrength = Math.min(2F, Math.max(decayed, amount));
		shakeTicks = 14;
	}

	@SubscribeEvent
	public static void disconnected(ClientPlayerNetworkEvent.LoggingOut event) {
		/* Leaving a world drops the server-assigned pattern cache and any open pattern edit. */
		PatternCatalog.resetClient();
		// Pattern editing is cancelled before reset runs, so nothing from the world being left
		// survives on the client.
		PatternEditorClient.cancel();
		reset();
	}

	/** Clears every client-side aiming, zone and snapshot state. */
	private static void reset() {
		// Every helper cache is cleared first, then the saved camera type is put back before blend
		// and selecting drop to zero, so the view is not left in third person.
		MarkerPreview.reset();
		TacticalCamera.reset();
		AttackRangePreview.reset();
		PreviewGeometryCache.reset();
		preparedCenter = null; previewSentTick = -100;
		preparationProblem = "message.firesupport.preparing";
		if (previousCamera != null) MC.f_91066_.m_92157_(previousCamera);
		previousCamera = null;
		selecting = false; oldBlend = 0; blend = 0;
		ZONES.clear();
		wasLaser = false; acquisitionPhase = 0;
		laserProgress = 0;
		shakeTicks = 0; radioTicks = 0;
		stateKind = null; statePattern = null;
		RELOADS.clear();
		missileActive = false;
		laserFired = false; laserValid = true;
		previewProblem = "";
		oldDisplayedCharge = 0F; displayedCharge = 0F;
		// Records the current level, or null, so the tick loop can detect the next change.
		dimension = MC.f_91073_ == null ? null : MC.f_91073_.m_46472_();
		markerPending = false; affordable = true;
		requestCost = 0; targetType = AimTrace.NONE; targetName = "";
		launchIn = 0; lostTicks = 0; missileId = -1; targetId = -1;
		targetPoint = Vec3.f_82478_; missileDistance = -1D;
		ClientEffects.reset();
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// The START phase only syncs the marker release aim. All other work waits for END.
		if (event.phase == TickEvent.Phase.START) {
			/* Sync the marker release aim at the tick boundary while no screen is
			 * open and the use key is up. */
			if (MC.f_91080_ == null && !MC.f_91066_.f_92095_.m_90857_()) MarkerPreview.syncReleaseAim();
			return;
		}

		if (event.phase != TickEvent.Phase.END) return;
		// Without a level or a player, everything is cleared every tick, which also ends any
		// running aim.
		if (MC.f_91073_ == null || MC.f_91074_ == null) { reset(); return; }
		// A level change wipes state before any step below can use stale snapshot data.
		if (dimension != MC.f_91073_.m_46472_()) reset();

		// Previous values are copied before anything changes this tick, so render interpolation
		// covers exactly one tick step.
		oldCenter = center;
		oldStrikeYaw = strikeYaw;
		oldHeight = height;
		// The altitude closes a quarter of the gap each tick: from 52 toward 80, the next tick
		// gives 59.
		height += (desiredHeight - height) * 0.25D;
		if (ClientSetup.OPTIONS.m_90859_() && MC.f_91080_ == null) {
			MC.m_91152_(new SupportOptionsScreen(null));
		}
		/* The pattern key opens the panel for the held item: satellite, beacon gun
		 * or support pattern. */
		if (ClientSetup.PATTERNS.m_90859_()) {
			// Checked in order, so a satellite item wins first, then a beacon gun, then
			// canSelectPattern. Only the satellite branch also requires m_6117_ to be false.
			if (MC.f_91080_ == null && MC.f_91074_.m_6084_() && !MC.f_91074_.m_5833_()
					&& !MC.f_91074_.m_6117_() && MC.f_91074_.m_21205_().m_41720_() instanceof SatelliteItem) {
				MC.m_91152_(new SatelliteSelectionScreen());
			} else if (MC.f_91080_ == null && MC.f_91074_.m_6084_() && !MC.f_91074_.m_5833_()
					&& MC.f_91074_.m_21205_().m_41720_() instanceof BeaconGunItem) {
				MC.m_91152_(new BeaconSelectionScreen());
			} else if (canSelectPattern()) {
				MC.m_91152_(new PatternSelectionScreen());
			}
		}

		oldDisplayedCharge = displayedCharge;
		// The displayed charge closes 40% of the gap each tick. From 0 toward 100 it shows 40,
		// then 64, then 78.4.
		displayedCharge += (laserProgress - displayedCharge) * 0.4F;
		if (radioTicks > 0) radioTicks--;
		if (shakeTicks > 0) shakeTicks--;
		/* Expired zones are also dropped locally. */
		ZONES.values().removeIf(zone -> zone.expires() <= MC.f_91073_.m_46467_());
		SupportItem fire = MC.f_91074_.m_6117_() && MC.f_91074_.m_21211_().m_41720_() instanceof SupportItem item ? item : null;
		boolean laser = fire != null && fire.kind == SupportKind.MISSILE;
		// A missile use that starts this tick, with no missile in flight, zeroes the charge and
		// the fired flag, so the gauge starts empty instead of showing the server's last value.
		if (laser && !wasLaser && !missileActive) { laserProgress = 0; oldDisplayedCharge = 0F; displayedCharge = 0F; laserFired = false; }
		wasLaser = laser;

		if (!selecting) {
			// Outside an aim, every queued cancel press is drained. Each one made while holding a
			// drone beacon gun with no screen open sends one Recall.
			while (ClientSetup.CANCEL.m_90859_()) {
				if (MC.f_91080_ == null && MC.f_91074_.m_6084_() && !MC.f_91074_.m_5833_()
						&& MC.f_91074_.m_21205_().m_41720_() instanceof BeaconGunItem gun
						&& gun.drone) {
					BeaconNetwork.CHANNEL.sendToServer(new BeaconNetwork.Recall());
				}
			}
		}
		if (selecting) {
			// The aim ends when m_6084_ fails, m_5833_ holds, a screen opens, the held item no
			// longer matches kind, or cancel is pressed. Otherwise the centre is panned first and
			// then validated at its new position.
			boolean holdingAircraft = MC.f_91074_.m_21205_().m_41720_() instanceof SupportItem current && current.kind == kind;
			if (!MC.f_91074_.m_6084_() || MC.f_91074_.m_5833_() || MC.f_91080_ != null || !holdingAircraft || ClientSetup.CANCEL.m_90859_()) {
				endAim();
			} else {
				updatePosition();
				validatePreview();
			}
		}

		oldBlend = blend;
		// The saved camera type is restored only once blend is exactly zero, so the fade-out
		// finishes in the tactical view.
		blend = Mth.m_14036_(blend + (selecting ? 0.1F : -0.1F), 0F, 1F);
		if (blend == 0 && previousCamera != null) {
			MC.f_91066_.m_92157_(previousCamera);
			previousCamera = null;
		}
	}

	public static boolean aiming() { return selecting; }
	/** Whether the tactical view is on-screen, including while blending back out. */
	public static boolean tacticalView() { return selecting || blend > 0F; }
	/** Zone centre under the tactical reticle, for companion HUDs. */
	public static Vec3 aimCenter() { return center; }
	public static float aimYaw() { return strikeYaw; }

	static boolean holdsAirTerminal() {
		// True for a main-hand SupportItem whose kind reports isAirStrike.
		return MC.f_91074_ != null && MC.f_91074_.m_21205_().m_41720_() instanceof SupportItem item && item.kind.isAirStrike();
	}

	/**
	 * Ends aiming, or uses the held air terminal in the main hand through the
	 * game mode to start it.
	 */
	static void toggleAim() {
		// Starting never calls begin here. The use goes through the game mode, and whatever code
		// handles that use decides whether aiming starts.
		if (selecting) {
			endAim();
		} else if (holdsAirTerminal() && MC.f_91072_ != null) {
			MC.f_91072_.m_233721_(MC.f_91074_, InteractionHand.MAIN_HAND);
		}
	}

	/** Starts aiming with the held air terminal when it matches the requested
	 * kind, the caller position is usable and the route is not reloading. */
	public static boolean beginTerminalUse(SupportKind requested) {
		// Failed checks return false without changing state. Only the caller-position and reload
		// checks also post a 75-tick radio notice explaining the refusal.
		if (selecting || !holdsAirTerminal() || MC.f_91072_ == null ||
				MC.f_91073_ == null || MC.f_91080_ != null || !MC.f_91074_.m_6084_() || MC.f_91074_.m_5833_()) return false;
		// The cast holds because holdsAirTerminal has just confirmed that the main-hand item is a
		// SupportItem.
		SupportItem item = (SupportItem) MC.f_91074_.m_21205_().m_41720_();
		if (item.kind != requested) return false;
		// Checked from the eye position m_146892_; an empty string means nothing blocks the call.
		String blocked = RequestEnvironment.callerProblem(MC.f_91073_, MC.f_91074_.m_146892_());
		if (!blocked.isEmpty()) { radio = blocked; radioTicks = 75; return false; }
		// The reload check uses the profile selected on the held stack, the same lookup begin will
		// use.
		if (cooldown(PatternCatalog.selected(MC.f_91074_.m_21205_(), item.kind, true)) > 0) {
			radio = "message.firesupport.reloading"; radioTicks = 75; return false;
		}
		begin(requested);
		return true;
	}

	/** Sends the request for the aimed point when the preview has no problem. */
	static void confirmAim() {
		// Returns quietly when not aiming or when a screen is open.
		if (!selecting || MC.f_91080_ != null || MC.f_91074_ == null) { return; }
		// An aim whose holder or item no longer qualifies ends without sending a request.
		if (!MC.f_91074_.m_6084_() || MC.f_91074_.m_5833_()
				|| !(MC.f_91074_.m_21205_().m_41720_() instanceof SupportItem current)
				|| current.kind != kind) { endAim(); return; }
		// Panning and validating again right before the send means the request uses the freshest
		// centre and verdict, not the ones from the last tick.
		updatePosition();
		validatePreview();
		// Any problem, including a preview that is still preparing, only shows a notice and keeps
		// the aim open.
		if (!previewProblem.isEmpty()) {
			radio = previewProblem;
			radioTicks = 75;
			return;
		}
		// endAim runs after the send, so its closing preview message carries the same centre and
		// yaw that were requested.
		SupportNetwork.CHANNEL.sendToServer(new SupportNetwork.AirRequest(kind, center, strikeYaw, pattern.id()));
		endAim();
	}

	private static void endAim() {
		// Sent under the current token with false where preparePreview sends true, and only while
		// selecting is still set, so a second endAim sends nothing.
		if (selecting && MC.f_91074_ != null && pattern != null) SupportNetwork.CHANNEL.sendToServer(new SupportNetwork.AirPreview(prepareToken, false, kind, center, strikeYaw, pattern.id()));
		selecting = false;
		preparedCenter = null; previewSentTick = -100;
		if (MC.f_91074_ != null) {
			/* Restore the view the player had before aiming. */
			MC.f_91074_.m_146922_(savedYaw); MC.f_91074_.m_146926_(savedPitch);
		}
	}

	/** Starts aiming; the first target comes from a scan clamped to the pattern's range. */
	private static void begin(SupportKind requested) {
		/* Every aim begins from a fresh camera state. */
		TacticalCamera.reset();
		preparedCenter = null; previewSentTick = -100;
		preparationProblem = "message.firesupport.preparing";
		selecting = true; kind = requested;
		// Must follow the assignment of kind, because the selected profile is looked up by it.
		pattern = PatternCatalog.selected(MC.f_91074_.m_21205_(), kind, true);
		radio = ""; radioTicks = 0;
		savedYaw = MC.f_91074_.m_146908_(); savedPitch = MC.f_91074_.m_146909_();
		// cameraYaw and strikeYaw both start at the view yaw, so the pattern first points where
		// the player was looking.
		cameraYaw = savedYaw; strikeYaw = savedYaw;
		/* Initial placement follows the held-weapon scan, capped at 48 blocks and
		 * the pattern's range. */
		Vec3 view = AimTrace.laser(MC.f_91074_, Math.min(48D, pattern.range()));
		// Old and new values are set equal so the first frame does not interpolate from a previous
		// aim's position or altitude.
		center = targetGround(view); oldCenter = center;
		oldStrikeYaw = strikeYaw;
		desiredHeight = ClientPreferences.CAMERA_HEIGHT.get().doubleValue();
		oldHeight = desiredHeight; height = desiredHeight;
		if (ClientPreferences.AUTO_FIT.get().booleanValue()) {
			/* A user who chose a higher altitude keeps that preference; Auto-Fit
			 * only raises it so the pattern's bounds are not cropped. */
			double aspect = (double) MC.m_91268_().m_85441_() / Math.max(1, MC.m_91268_().m_85442_());
			desiredHeight = Math.max(desiredHeight, TacticalMath.fitHeight(
				pattern.boundWidth(), pattern.boundLength(), MC.f_91066_.m_231837_().m_231551_(), aspect,
				ClientPreferences.CAMERA_PITCH.get().doubleValue()));
		}
		// previewProblem starts at the preparing key, so a confirm before the first server reply
		// is refused.
		previewProblem = preparationProblem;

		// Saved only if nothing is saved yet. Re-aiming during a fade-out keeps the camera type
		// from before the first aim, not the third-person view set here.
		if (previousCamera == null) previousCamera = MC.f_91066_.m_92176_();
		MC.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
	}

	/** Pans across the ground in screen space; rotation never rotates the world. */
	private static void updatePosition() {
		// The angles are written back to their saved values each tick, so these deltas are the
		// pointer motion since the last tick. Yaw pans across the camera heading and pitch pans
		// along it, both scaled by PAN_SPEED.
		float yawDelta = Mth.m_14177_(MC.f_91074_.m_146908_() - savedYaw);
		float pitchDelta = MC.f_91074_.m_146909_() - savedPitch;
		StrikeMath.V panAcross = StrikeMath.offset(cameraYaw, 0D, -yawDelta * ClientPreferences.PAN_SPEED.get().doubleValue());
		StrikeMath.V panAlong = StrikeMath.offset(cameraYaw, -pitchDelta * ClientPreferences.PAN_SPEED.get().doubleValue(), 0D);
		center = center.m_82520_(panAcross.x() + panAlong.x(), 0D, panAcross.z() + panAlong.z());
		Vec3 local = center.m_82546_(MC.f_91074_.m_20182_());
		double distance = local.m_165924_();
		// Pulls the centre back onto a circle of radius range minus one around the holder. With
		// range 100, offsets of 96 and 72 (distance 120) scale by 99/120 to 79.2 and 59.4.
		double limit = pattern.range() - 1D;
		if (distance > limit) center = MC.f_91074_.m_20182_().m_82520_(local.f_82479_ * limit / distance, 0D, local.f_82481_ * limit / distance);
		// Grounding after the clamp keeps the centre on terrain at its final position.
		center = targetGround(center);

		// The keys f_92086_ and f_92088_ turn only strikeYaw, by ROTATE_SPEED per tick. The wrap
		// keeps the value comparable in preparePreview's yaw test.
		if (MC.f_91066_.f_92086_.m_90857_()) strikeYaw -= ClientPreferences.ROTATE_SPEED.get().floatValue();
		if (MC.f_91066_.f_92088_.m_90857_()) strikeYaw += ClientPreferences.ROTATE_SPEED.get().floatValue();
		strikeYaw = Mth.m_14177_(strikeYaw);

		/* Pointer motion only pans; the player's own view stays fixed. */
		MC.f_91074_.m_146922_(savedYaw);
		MC.f_91074_.m_146926_(savedPitch);
	}

	/** Lifts a loaded point 0.12 above the terrain top; unloaded points and
	 * columns without a finite top are returned unchanged. */
	private static Vec3 targetGround(Vec3 pointed) {
		// Unloaded points keep their height, so a centre over unloaded chunks is not snapped and
		// fails the loaded check in validatePreview.
		if (MC.f_91073_ == null || !AimTrace.loaded(MC.f_91073_, pointed)) return pointed;
		double floor = TerrainProjection.top(pointed.f_82479_, pointed.f_82481_);
		return Double.isFinite(floor) ? new Vec3(pointed.f_82479_, floor + .12D, pointed.f_82481_) : pointed;
	}

	private static Vec3 ground(Vec3 requested) { return targetGround(requested); }

	/**
	 * The first failure wins, checked in this order: environment, loaded and in range, reload,
	 * affordability. The server is asked to prepare only when all of them pass, and its status
	 * then becomes the result.
	 */
	private static void validatePreview() {
		previewProblem = "";
		if (MC.f_91074_ == null || MC.f_91073_ == null) { previewProblem = "message.firesupport.out_of_range"; return; }
		String environment = RequestEnvironment.previewProblem(MC.f_91073_, MC.f_91074_.m_146892_(), center);
		if (!environment.isEmpty()) {
			previewProblem = environment;
		} else if (!AimTrace.loaded(MC.f_91073_, center) || center.m_82546_(MC.f_91074_.m_20182_()).m_165924_() > pattern.range()) {
			previewProblem = "message.firesupport.out_of_range";
		} else if (cooldown(pattern) > 0) {
			previewProblem = "message.firesupport.reloading";
		} else if (pattern.id().equals(statePattern) && !affordable) {
			previewProblem = "message.firesupport.no_resource";
		} else {
			preparePreview();
			previewProblem = preparationProblem;
		}
	}

	private static Vec3 viewCenter(float partialTick) {
		// Interpolates between the last two tick centres by the partial tick, so the preview moves
		// smoothly between ticks.
		return oldCenter.m_165921_(center, partialTick);
	}

	private static float viewYaw(float partialTick) {
		// The same interpolation for the pattern heading, matching viewCenter.
		return Mth.m_14189_(partialTick, oldStrikeYaw, strikeYaw);
	}

	@SubscribeEvent
	public static void scroll(InputEvent.MouseScrollingEvent event) {
		// Each scroll unit lowers the desired altitude by 4, clamped to 24 through 112; at 26, one
		// unit gives 22, which clamps to 24. The event is cancelled so the wheel does nothing else
		// while aiming.
		if (!selecting) return;
		desiredHeight = Mth.m_14008_(
			desiredHeight - event.getScrollDelta() * 4.0D,
			24D,
			112D
		);
		event.setCanceled(true);
	}

	@SubscribeEvent
	public static void camera(ViewportEvent.ComputeCameraAngles event) {
		if (MC.f_91074_ == null || MC.f_91073_ == null) return;
		// Blend is interpolated for this frame. The framing below runs only while the view is at
		// least partly tactical and a previous camera type is saved.
		float animation = Mth.m_14179_((float) event.getPartialTick(), oldBlend, blend);
		if (animation > 0F && previousCamera != null) {
			/* Smoothstep keeps enter/exit continuous for arbitrary mouse-wheel
			 * states; a fixed altitude offset would fling the camera sideways. */
			float eased = animation * animation * (3F - 2F * animation);
			Vec3 playerEye = MC.f_91074_.m_20299_((float) event.getPartialTick());
			double partialHeight = Mth.m_14139_((float) event.getPartialTick(), oldHeight, height);
			/* Tactical camera sits behind the zone centre at the configured pitch. */
			StrikeMath.V cameraDirection = StrikeMath.offset(cameraYaw, -partialHeight / Math.tan(Math.toRadians(ClientPreferences.CAMERA_PITCH.get().doubleValue())), 0D);
			// The anchor is 1.6 above the zone centre; the HUD subtracts the same 1.6 when it
			// reports the camera height.
			Vec3 anchor = viewCenter((float) event.getPartialTick()).m_82520_(0D, 1.6D, 0D);
			TacticalCamera.View tactical = TacticalCamera.frame(anchor, cameraDirection.x(), cameraDirection.z(), partialHeight);
			/* Blend heading, eye and focus from the normal view with the same eased factor. */
			float renderYaw = Mth.m_14189_(eased, event.getYaw(), cameraYaw);
			// The start eye is the interpolated eye position when previousCamera.m_90612_() holds,
			// and the event camera's position otherwise.
			Vec3 startEye = previousCamera.m_90612_() ? playerEye : event.getCamera().m_90583_();
			// The start focus lies along the current view angles, as far out as the tactical focus
			// or at least 16 blocks, so both blends run between points at comparable distances.
			Vec3 startFocus = startEye.m_82549_(Vec3.m_82498_(event.getPitch(), event.getYaw()).m_82490_(Math.max(16D, startEye.m_82554_(tactical.focus()))));
			Vec3 animatedFocus = startFocus.m_165921_(tactical.focus(), eased);
			Vec3 animatedEye = startEye.m_165921_(tactical.position(), eased);
			/* Clear the camera from terrain during the transition and move the
			 * focus by the same displacement. */
			Vec3 beforeClearance = animatedEye;
			animatedEye = TacticalCamera.clearTransition(animatedEye, eased);
			// Shifting the focus by the same amount the eye moved keeps the viewing direction
			// unchanged when terrain clearance moves the eye.
			animatedFocus = animatedFocus.m_82549_(animatedEye.m_82546_(beforeClearance));
			event.getCamera().m_90584_(animatedEye.f_82479_, animatedEye.f_82480_, animatedEye.f_82481_);
			Vec3 aimDirection = animatedFocus.m_82546_(animatedEye);
			// Pitch comes from the rise of the aim direction against its horizontal length,
			// negated so that looking down gives a positive pitch.
			float renderPitch = (float) -Math.toDegrees(Math.atan2(aimDirection.f_82480_, aimDirection.m_165924_()));
			event.setYaw((float) CameraFraming.yaw(renderYaw, aimDirection.f_82479_, aimDirection.f_82481_));
			event.setPitch(renderPitch);
		}
		if (shakeTicks > 0) {
			double phase = MC.f_91074_.f_19797_ + event.getPartialTick();
			// Strength decays linearly with the remaining ticks and is scaled by SHAKE. Pitch
			// swings by sin at 2.4 per tick; yaw swings by cos at 1.3 times that rate and 0.7 of
			// the amplitude.
			float strength = shakeStrength * shakeTicks / 14F * ClientPreferences.SHAKE.get().floatValue();
			event.setPitch(event.getPitch() + (float) Math.sin(phase * 2.4D) * strength);
			event.setYaw(event.getYaw() + (float) Math.cos(phase * 2.4D * 1.3D) * strength * 0.7F);
		}
		/* Apply the final angles after framing and shake. */
		event.getCamera().m_90572_(event.getYaw(), event.getPitch());
	}

	@SubscribeEvent
	public static void crosshair(RenderGuiOverlayEvent.Pre event) {
		/* Hide the vanilla crosshair in the tactical view and while lasing. */
		boolean locking = MC.f_91074_ != null && MC.f_91074_.m_6117_()
			&& MC.f_91074_.m_21211_().m_41720_() == FireSupport.MISSILE.get();
		if ((blend > 0F || locking) && event.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id()))
			event.setCanceled(true);
	}

	/** Missile marker colour: yellow in flight, orange with a valid lock, red otherwise. */
	public static int[] designationColor() {
		// Red stays 255 and blue 45; green is 230 with a missile in flight, 140 with a valid lock
		// and 45 otherwise.
		return new int[]{255, missileActive ? 230 : laserValid ? 140 : 45, 45};
	}

	@SubscribeEvent
	public static void world(RenderLevelStageEvent event) {
		// Draws only at the AFTER_PARTICLES stage, and only when a level and a player exist.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || MC.f_91073_ == null || MC.f_91074_ == null) return;
		boolean laser = MC.f_91074_.m_6117_() && MC.f_91074_.m_21211_().m_41720_() == FireSupport.MISSILE.get();
		/* The charging marker preview needs rendering too. */
		boolean charging = MarkerPreview.charging(MC.f_91074_);
		List<AttackRangePreview.Area> attackAreas = AttackRangePreview.collect(event.getPartialTick());
		DroneAimIndicator.Target droneAim = DroneAimIndicator.target(event.getPartialTick());
		// When there is nothing to draw, the method returns before the pose push, so every push
		// below has its matching pop in finally.
		if (!selecting && ZONES.isEmpty() && !laser && !missileActive && !charging
			&& attackAreas.isEmpty() && droneAim == null) return;

		PoseStack pose = event.getPoseStack();
		Vec3 camera = event.getCamera().m_90583_();
		pose.m_85836_();
		// Translating by minus the camera position lets all geometry below be given in world
		// coordinates.
		pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
		Matrix4f matrix = pose.m_85850_().m_252922_();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableCull();
		// Depth writes stay off for all overlay geometry; finally turns them back on along with
		// culling and blending.
		RenderSystem.depthMask(false);
		RenderSystem.setShader(GameRenderer::m_172811_);
		BufferBuilder fill = Tesselator.m_85913_().m_85915_();
		// One builder serves both passes: quads are filled and uploaded first, then the builder
		// restarts for lines.
		fill.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
		/* The finally block restores the render state however the preview branches exit. */
		try (WaterEffectDepth.Scope depth = WaterEffectDepth.begin()) {
		// The aim preview uses alpha 70 when valid and 40 while previewProblem is set. It is
		// skipped entirely while its centre is not loaded.
		if (selecting && AimTrace.loaded(MC.f_91073_, center))
			fillZone(fill, matrix, kind, viewCenter(event.getPartialTick()), viewYaw(event.getPartialTick()), previewProblem.isEmpty() ? 70 : 40,
				pattern.width(), pattern.length(), pattern.layout(), pattern.previewBandWidth(), pattern.planes(), pattern.count());
		AttackRangePreview.render(fill, matrix, attackAreas);
		DroneAimIndicator.render(fill, matrix, droneAim);
		if (charging) MarkerPreview.render(fill, matrix, MC.f_91074_, event.getPartialTick(), camera);
		// The laser colour follows the same three-state rule as designationColor.
		if (laser) DesignationLaser.world(fill, matrix, event, AimTrace.designate(MC.f_91074_, WeaponTargeting.range(MC.f_91074_, true)).point(), 255,
			missileActive ? 230 : laserValid ? 140 : 45, 45);
		// Zones not yet at their arrival time draw at alpha 30. After arrival, alpha pulses as 55
		// plus 12 times a sine of game time, staying between 43 and 67.
		for (SupportNetwork.Zone zone : ZONES.values()) fillZone(fill, matrix, zone.kind(), zone.center(), zone.yaw(), MC.f_91073_.m_46467_() < zone.arrival() ? 30 : 55 + (int) (Math.sin((MC.f_91073_.m_46467_() + event.getPartialTick()) * .4D) * 12D),
			zone.width(), zone.length(), zone.layout(), zone.bandWidth(), zone.planes(), zone.rounds());
		TargetIndicator.render(fill, matrix, TargetIndicator.beaconFrame(event.getPartialTick()), event.getCamera());
		if (laser) TargetIndicator.missile(fill, matrix, AimTrace.designate(MC.f_91074_, WeaponTargeting.range(MC.f_91074_, true)), event.getCamera(), event.getPartialTick(), 255, missileActive ? 230 : laserValid ? 140 : 45, 45);
		/* Corner brackets around the guided missile while it flies. */
		if (missileActive && ClientPreferences.TARGET_BRACKETS.get().booleanValue()) {
			// The guided missile is looked up by the snapshot's missileId; brackets are drawn only
			// if that entity is a SupportProjectile of missile kind.
			Entity shell = MC.f_91073_.m_6815_(missileId);
			if (shell instanceof SupportProjectile projectile && projectile.kind() == SupportProjectile.MISSILE)
				TargetIndicator.brackets(fill, matrix, projectile.m_20182_(), 1.1D, event.getCamera(), 90, 210, 255);
		}
		BufferUploader.m_231202_(fill.m_231175_());

		/* The outline lines are overlaid after the fill. */
		fill.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
		// The outline pass uses the same loaded test and interpolated centre and yaw as the fill
		// pass, so fill and edges line up.
		if (selecting && AimTrace.loaded(MC.f_91073_, center)) outline(fill, matrix, kind, viewCenter(event.getPartialTick()), viewYaw(event.getPartialTick()), pattern.width(), pattern.length(), pattern.layout(), pattern.previewBandWidth(), pattern.planes(), pattern.count());
		for (SupportNetwork.Zone zone : ZONES.values()) outline(fill, matrix, zone.kind(), zone.center(), zone.yaw(), zone.width(), zone.length(), zone.layout(), zone.bandWidth(), zone.planes(), zone.rounds());
		BufferUploader.m_231202_(fill.m_231175_());
		} finally {
			RenderSystem.depthMask(true);
			RenderSystem.enableCull();
			RenderSystem.disableBlend();
			pose.m_85849_();
		}
	}

	/**
	 * Offsets along and across the heading, grounds the result (0.12 above the terrain top) and
	 * lifts it another 0.06, so preview vertices sit 0.18 above loaded terrain.
	 */
	private static Vec3 point(Vec3 origin, float yaw, double along, double across) {
		StrikeMath.V offsetV = StrikeMath.offset(yaw, along, across);
		return ground(origin.m_82520_(offsetV.x(), 0D, offsetV.z())).m_82520_(0D, .06D, 0D);
	}

	private static void fillZone(BufferBuilder fill, Matrix4f matrix, SupportKind displayedKind, Vec3 origin, float yaw, int alpha) {
		// Short form: shape comes from the kind's default area, laid out as SCATTER for artillery
		// and LINE otherwise.
		fillZone(fill, matrix, displayedKind, origin, yaw, alpha, displayedKind.areaWidth(), displayedKind.areaLength(), displayedKind == SupportKind.ARTILLERY ? SupportPattern.Layout.SCATTER : SupportPattern.Layout.LINE);
	}

	/**
	 * Record equality over all fields makes this a cache key. The outline flag keeps the fill and
	 * outline meshes of one zone in separate entries.
	 */
	private record ZoneMeshKey(SupportKind displayedKind, int x, int y, int z, int yaw, double width, double length,
			SupportPattern.Layout layout, int detail, boolean outline, double band, int planes, int rounds) {}

	/**
	 * Cache key for a zone mesh: position in 0.25 block steps, yaw in half
	 * degrees, plus the shape parameters and level of detail.
	 */
	private static ZoneMeshKey zoneKey(SupportKind displayedKind, Vec3 origin, float yaw, double width, double length,
			SupportPattern.Layout layout, int detail, boolean outline, double band, int planes, int rounds) {
		// x values of 10.30 and 10.35 scale to 41.2 and 41.4, which land in the same step, so a
		// small move maps to the same key.
		return new ZoneMeshKey(displayedKind, Mth.m_14107_(origin.f_82479_ * 4D), Mth.m_14107_(origin.f_82480_ * 4D), Mth.m_14107_(origin.f_82481_ * 4D),
			Mth.m_14143_(yaw * 2F), width, length, layout, detail, outline, band, planes, rounds);
	}

	private static void fillZone(BufferBuilder fill, Matrix4f matrix, SupportKind displayedKind, Vec3 origin, float yaw, int alpha,
		double width, double length, SupportPattern.Layout layout) {
		// The band defaults to the full width.
		fillZone(fill, matrix, displayedKind, origin, yaw, alpha, width, length, layout, width);
	}

	private static void fillZone(BufferBuilder fill, Matrix4f matrix, SupportKind displayedKind, Vec3 origin, float yaw, int alpha,
		double width, double length, SupportPattern.Layout layout, double band) {
		// Default plane counts are 18 for RADIAL, 2 for CROSS, 3 for PARALLEL and 1 otherwise;
		// rounds come from the kind's salvoCount.
		fillZone(fill, matrix, displayedKind, origin, yaw, alpha, width, length, layout, band,
			layout == SupportPattern.Layout.RADIAL ? 18 : layout == SupportPattern.Layout.CROSS ? 2 : layout == SupportPattern.Layout.PARALLEL ? 3 : 1, displayedKind.salvoCount());
	}

	private static void fillZone(BufferBuilder fill, Matrix4f matrix, SupportKind displayedKind, Vec3 origin, float yaw, int alpha,
		double width, double length, SupportPattern.Layout layout, double band, int planes, int rounds) {
		// Detail comes from the distance between the render camera and the zone. Higher detail
		// coarsens the mesh, because every divisor below is scaled by 1 << detail.
		int detail = RangeMath.detail(MC.f_91063_.m_109153_().m_90583_().m_82554_(origin));
		ZoneMeshKey key = zoneKey(displayedKind, origin, yaw, width, length, layout, detail, false, band, planes, rounds);
		// The mesh is built at alpha 255 and scaled here, so alpha changes such as the pulse do
		// not enter the key. A radial half of 127 at alpha 70 becomes 127*70/255 = 34 by integer
		// division.
		List<PreviewGeometryCache.Vertex> mesh = PreviewGeometryCache.get(key, sink ->
			buildFillZone(sink, displayedKind, origin, yaw, 255, width, length, layout, detail, band, planes, rounds));
		// Cached vertices keep their own colours; only alpha is rescaled per frame.
		for (PreviewGeometryCache.Vertex vertex : mesh) vertex(fill, matrix, vertex.point(), vertex.red(), vertex.green(), vertex.blue(), vertex.alpha() * alpha / 255);
	}

	/** Recursive by design: radial fans and crossed sets remain one cacheable
	 * geometry definition instead of duplicating capsule rendering. */
	private static void buildFillZone(PreviewGeometryCache.Sink fill, SupportKind displayedKind, Vec3 origin, float yaw, int alpha,
		double width, double length, SupportPattern.Layout layout, int detail, double band, int planes, int rounds) {
		// Air-strike kinds draw one capsule per band from PatternGeometry. Strafing passes half
		// the band, and each band is offset and turned by its own yaw, along and across.
		if (displayedKind.isAirStrike()) {
			for (PatternGeometry.Band spec : displayedKind == SupportKind.BOMBING
				? PatternGeometry.bombingBands(layout, planes, width, length, band)
				: PatternGeometry.strafingBands(layout, planes, width, length, rounds, band / 2D)) {
				Vec3 bandStart = origin.m_82549_(AirStrikePlan.offset(yaw + spec.yaw(), spec.along(), spec.across()));
				// RADIAL bands draw at half alpha, at least 1.
				buildCapsuleFill(fill, bandStart, yaw + spec.yaw(), layout == SupportPattern.Layout.RADIAL ? Math.max(1, alpha / 2) : alpha, spec.width(), spec.length(), detail);
			}
			return;
		}
		// For other kinds, RADIAL draws planes LINE copies, each turned by StrikeMath.radialAngle
		// and drawn at half alpha (at least 1).
		if (layout == SupportPattern.Layout.RADIAL) {
			for (int i = 0; i < planes; i++)
				buildFillZone(fill, displayedKind, origin, yaw + StrikeMath.radialAngle(i, planes), Math.max(1, alpha / 2), width, length,
					SupportPattern.Layout.LINE, detail, band, planes, rounds);
			return;
		}
		// CROSS adds a LINE copy turned 90 degrees, then falls through and also draws the
		// unrotated shape.
		if (layout == SupportPattern.Layout.CROSS)
			buildFillZone(fill, displayedKind, origin, yaw + 90F, alpha, width, length, SupportPattern.Layout.LINE, detail, band, planes, rounds);
		// Artillery fills a circle for every layout except CREEPING and GRID, including the LINE
		// copies made for RADIAL and CROSS. Every other case fills a grid of quads.
		if (displayedKind == SupportKind.ARTILLERY && layout != SupportPattern.Layout.CREEPING && layout != SupportPattern.Layout.GRID) {
			double radius = width / 2D;
			/* A scatter/ring fill is a circle, not its square footprint. */
			int cells = Mth.m_14165_(width / (2 * (1 << detail)));
			for (int cellX = 0; cellX < cells; cellX++) for (int cellZ = 0; cellZ < cells; cellZ++) {
				double left = -radius + width * cellX / cells, right = -radius + width * (cellX + 1) / cells;
				double near = -radius + width * cellZ / cells, far = -radius + width * (cellZ + 1) / cells;
				/* A cell whose centre lies past the circle emits nothing. */
				double outside = Math.hypot((left + right) / 2D, (near + far) / 2D);
				// With radius 10 and 2-block cells, the corner cell centred at (-9, -9) lies about
				// 12.7 from the centre and emits nothing.
				if (outside > radius) continue;
				/* RING = the circle minus a centre disk: the gap draws nothing. */
				if (layout == SupportPattern.Layout.RING && outside < width * 0.32D) continue;
				/* Corners past the radius are pulled onto the circle along their
				 * ray from the centre. */
				Vec3[] corner = {origin.m_82520_(left, 0D, near), origin.m_82520_(right, 0D, near), origin.m_82520_(right, 0D, far), origin.m_82520_(left, 0D, far)};
				for (Vec3 point : corner) {
					Vec3 ray = point.m_82546_(origin);
					double distance = ray.m_165924_();
					// Cells lie on world x and z with no yaw applied. Each corner beyond the
					// radius is scaled back to exactly the radius.
					if (distance > radius) point = origin.m_82549_(ray.m_82490_(radius / distance));
					fill.vertex(ground(point).m_82520_(0D, .06D, 0D), 255, 55, 40, alpha);
				}
			}
		} else {
			// A length of 40 and a width of 8 at detail 1 divide by 8 into 5 rows of 1 column,
			// each quad 8 by 8 blocks, with every corner grounded by point.
			int lengthSegments = Mth.m_14165_(length / (4 * (1 << detail)));
			int widthSegments = Mth.m_14165_(width / (4 * (1 << detail)));
			for (int row = 0; row < lengthSegments; row++) for (int col = 0; col < widthSegments; col++) {
				double fromZ = -length / 2 + length * row / lengthSegments, toZ = -length / 2 + length * (row + 1) / lengthSegments;
				double fromX = -width / 2 + width * col / widthSegments, toX = -width / 2 + width * (col + 1) / widthSegments;
				fill.vertex(point(origin, yaw, fromZ, fromX), 255, 45, 40, alpha);
				fill.vertex(point(origin, yaw, fromZ, toX), 255, 45, 40, alpha);
				fill.vertex(point(origin, yaw, toZ, toX), 255, 45, 40, alpha);
				fill.vertex(point(origin, yaw, toZ, fromX), 255, 45, 40, alpha);
			}
		}
	}

	private static void outline(BufferBuilder fill, Matrix4f matrix, SupportKind displayedKind, Vec3 origin, float yaw) {
		// Same defaults as the short fillZone, so a fill and an outline from the short forms
		// describe the same shape.
		outline(fill, matrix, displayedKind, origin, yaw, displayedKind.areaWidth(), displayedKind.areaLength(), displayedKind == SupportKind.ARTILLERY ? SupportPattern.Layout.SCATTER : SupportPattern.Layout.LINE);
	}

	private static void outline(BufferBuilder fill, Matrix4f matrix, SupportKind displayedKind, Vec3 origin, float yaw, double width, double length, SupportPattern.Layout layout) {
		// The band defaults to the full width, as in the matching fillZone overload.
		outline(fill, matrix, displayedKind, origin, yaw, width, length, layout, width);
	}

	private static void outline(BufferBuilder fill, Matrix4f matrix, SupportKind displayedKind, Vec3 origin, float yaw, double width, double length, SupportPattern.Layout layout, double band) {
		// The default plane and round counts match the fillZone overload, so both passes describe
		// the same pattern.
		outline(fill, matrix, displayedKind, origin, yaw, width, length, layout, band,
			layout == SupportPattern.Layout.RADIAL ? 18 : layout == SupportPattern.Layout.CROSS ? 2 : layout == SupportPattern.Layout.PARALLEL ? 3 : 1, displayedKind.salvoCount());
	}

	private static void outline(BufferBuilder fill, Matrix4f matrix, SupportKind displayedKind, Vec3 origin, float yaw, double width, double length, SupportPattern.Layout layout, double band, int planes, int rounds) {
		// Shares the cache and detail rule with fillZone. Outlines keep full stored alpha and are
		// not rescaled.
		int detail = RangeMath.detail(MC.f_91063_.m_109153_().m_90583_().m_82554_(origin));
		ZoneMeshKey key = zoneKey(displayedKind, origin, yaw, width, length, layout, detail, true, band, planes, rounds);
		List<PreviewGeometryCache.Vertex> mesh = PreviewGeometryCache.get(key, sink ->
			buildOutline(sink, displayedKind, origin, yaw, width, length, layout, detail, band, planes, rounds));
		for (PreviewGeometryCache.Vertex vertex : mesh) vertex(fill, matrix, vertex.point(), vertex.red(), vertex.green(), vertex.blue(), vertex.alpha());
	}

	private static void buildOutline(PreviewGeometryCache.Sink fill, SupportKind displayedKind, Vec3 origin, float yaw,
		double width, double length, SupportPattern.Layout layout, int detail, double band, int planes, int rounds) {
		// Air-strike bands outline as capsules with the same band offsets the fill uses.
		if (displayedKind.isAirStrike()) {
			for (PatternGeometry.Band spec : displayedKind == SupportKind.BOMBING
				? PatternGeometry.bombingBands(layout, planes, width, length, band)
				: PatternGeometry.strafingBands(layout, planes, width, length, rounds, band / 2D)) {
				Vec3 bandStart = origin.m_82549_(AirStrikePlan.offset(yaw + spec.yaw(), spec.along(), spec.across()));
				buildCapsuleOutline(fill, bandStart, yaw + spec.yaw(), spec.width(), spec.length(), detail);
			}
			return;
		}
		// RADIAL and CROSS recurse exactly as in buildFillZone, so the outline matches the fill.
		if (layout == SupportPattern.Layout.RADIAL) {
			for (int i = 0; i < planes; i++)
				buildOutline(fill, displayedKind, origin, yaw + StrikeMath.radialAngle(i, planes), width, length, SupportPattern.Layout.LINE, detail, band, planes, rounds);
			return;
		}
		if (layout == SupportPattern.Layout.CROSS)
			buildOutline(fill, displayedKind, origin, yaw + 90F, width, length, SupportPattern.Layout.LINE, detail, band, planes, rounds);
		if (displayedKind == SupportKind.ARTILLERY && layout != SupportPattern.Layout.CREEPING && layout != SupportPattern.Layout.GRID) {
			/* Scatter and ring patterns outline as 32-segment circles; a ring adds
			 * its inner edge. */
			final int segments = 32;
			for (int i = 0; i < segments; i++) {
				double angle = Math.PI * i / (segments / 2D), nextAngle = Math.PI * (i + 1) / (segments / 2D);
				if (layout == SupportPattern.Layout.RING) fill.line(ground(origin.m_82520_(Math.cos(angle) * width * 0.32D, 0, Math.sin(angle) * width * 0.32D)), ground(origin.m_82520_(Math.cos(nextAngle) * width * 0.32D, 0, Math.sin(nextAngle) * width * 0.32D)), 255, 120, 80, 255);
				fill.line(ground(origin.m_82520_(Math.cos(angle) * width / 2, 0, Math.sin(angle) * width / 2)), ground(origin.m_82520_(Math.cos(nextAngle) * width / 2, 0, Math.sin(nextAngle) * width / 2)), 255, 120, 80, 255);
			}
		} else {
			/* Edge segments coarsen with the level of detail. */
			final int segments = Mth.m_14165_(length / (4 * (1 << detail)));
			for (int i = 0; i < segments; i++) {
				double from = -length / 2 + length * i / segments, to = -length / 2 + length * (i + 1) / segments;
				// Both side edges at plus and minus half width, in orange.
				for (double side : new double[]{-width / 2, width / 2}) fill.line(point(origin, yaw, from, side), point(origin, yaw, to, side), 255, 100, 65, 255);
			}
			// End edges across the width, split the same way by width.
			int crossSegments = Mth.m_14165_(width / (4 * (1 << detail)));
			for (double side : new double[]{-length / 2, length / 2}) for (int i = 0; i < crossSegments; i++)
				fill.line(point(origin, yaw, side, -width / 2 + width * i / crossSegments), point(origin, yaw, side, -width / 2 + width * (i + 1) / crossSegments), 255, 100, 65, 255);
			/* Heading axis. */
			for (int i = 0; i < segments; i++) {
				double from = -length / 2 + length * i / segments, to = -length / 2 + length * (i + 1) / segments;
				fill.line(point(origin, yaw, from, 0D), point(origin, yaw, to, 0D), 40, 200, 255, 160);
			}
			// Each end gets a 1.2-block cross on world axes: the negative (start) end in 70, 240,
			// 100 and the far end in 255, 210, 100.
			for (double side : new double[]{-length / 2, length / 2}) {
				int sideRed = side < 0 ? 70 : 255;
				int sideGreen = side < 0 ? 240 : 210;
				Vec3 endpoint = point(origin, yaw, side, 0D);
				fill.line(endpoint.m_82520_(-0.6D, 0D, 0D), endpoint.m_82520_(0.6D, 0D, 0D), sideRed, sideGreen, 100, 255);
				fill.line(endpoint.m_82520_(0D, 0D, -0.6D), endpoint.m_82520_(0D, 0D, 0.6D), sideRed, sideGreen, 100, 255);
			}
			// A length of 20 gives an arrow of 5: the shaft runs from -7.5 to the tip at -2.5, and
			// the barbs reach back to -5, spread by min(3, 0.3 × width).
			double arrow = Math.min(8D, length * 0.25D);
			/* Hollow heading arrow leading into the centre. */
			Vec3 arrowTip = point(origin, yaw, -arrow * 0.5D, 0D);
			fill.line(point(origin, yaw, -arrow * 1.5D, 0D), arrowTip, 40, 200, 255, 255);
			for (double side : new double[]{-1, 1})
				fill.line(arrowTip, point(origin, yaw, -arrow, side * Math.min(3, width * 0.3D)), 40, 200, 255, 255);
		}
		/* White centre cross. */
		Vec3 x = ground(origin).m_82520_(0D, .1D, 0D);
		fill.line(x.m_82520_(-1, 0, 0), x.m_82520_(1, 0, 0), 255, 255, 255, 255);
		fill.line(x.m_82520_(0, 0, -1), x.m_82520_(0, 0, 1), 255, 255, 255, 255);
	}

	/**
	 * Rows follow CapsuleGeometry.slices. Each row is split into strips from -1 to 1, scaled by
	 * the half width at that row's ends, so strips narrow toward the caps. A width of 8 at detail
	 * 0 gives 2 strips.
	 */
	private static void buildCapsuleFill(PreviewGeometryCache.Sink fill, Vec3 origin, float yaw, int alpha, double width, double length, int detail) {
		List<Double> sections = CapsuleGeometry.slices(width, length, detail);
		int across = Math.max(1, Mth.m_14165_(width / (4 * (1 << detail))));
		for (int row = 1; row < sections.size(); row++) {
			double fromZ = sections.get(row - 1), toZ = sections.get(row);
			double fromHalf = CapsuleGeometry.halfWidth(fromZ, width, length), toHalf = CapsuleGeometry.halfWidth(toZ, width, length);
			for (int line = 0; line < across; line++) {
				double fromX = -1D + 2D * line / across, toX = -1D + 2D * (line + 1) / across;
				fill.vertex(point(origin, yaw, fromZ, fromX * fromHalf), 255, 45, 40, alpha);
				fill.vertex(point(origin, yaw, fromZ, toX * fromHalf), 255, 45, 40, alpha);
				fill.vertex(point(origin, yaw, toZ, toX * toHalf), 255, 45, 40, alpha);
				fill.vertex(point(origin, yaw, toZ, fromX * toHalf), 255, 45, 40, alpha);
			}
		}
	}

	/**
	 * Draws both edges and the axis per slice, then the same arrow as buildOutline, with a centre
	 * cross taken from point.
	 */
	private static void buildCapsuleOutline(PreviewGeometryCache.Sink fill, Vec3 origin, float yaw, double width, double length, int detail) {
		List<Double> sections = CapsuleGeometry.slices(width, length, detail);
		for (int row = 1; row < sections.size(); row++) {
			double fromZ = sections.get(row - 1), toZ = sections.get(row);
			double fromHalf = CapsuleGeometry.halfWidth(fromZ, width, length), toHalf = CapsuleGeometry.halfWidth(toZ, width, length);
			for (int side : new int[]{-1, 1}) fill.line(point(origin, yaw, fromZ, side * fromHalf), point(origin, yaw, toZ, side * toHalf), 255, 100, 65, 255);
			fill.line(point(origin, yaw, fromZ, 0D), point(origin, yaw, toZ, 0D), 40, 200, 255, 160);
		}
		double arrow = Math.min(8D, length * 0.25D);
		Vec3 tip = point(origin, yaw, -arrow * 0.5D, 0D);
		fill.line(point(origin, yaw, -arrow * 1.5D, 0D), tip, 40, 200, 255, 255);
		for (double side : new double[]{-1, 1}) fill.line(tip, point(origin, yaw, -arrow, side * Math.min(3, width * 0.3D)), 40, 200, 255, 255);
		// This cross sits 0.06 above the grounded centre, unlike the 0.1 used in buildOutline.
		Vec3 x = point(origin, yaw, 0D, 0D);
		fill.line(x.m_82520_(-1, 0, 0), x.m_82520_(1, 0, 0), 255, 255, 255, 255);
		fill.line(x.m_82520_(0, 0, -1), x.m_82520_(0, 0, 1), 255, 255, 255, 255);
	}

	private static void vertex(BufferBuilder builder, Matrix4f matrix, Vec3 point, int red, int green, int blue, int alpha) {
		// Positions go through matrix, which already carries the minus-camera translation set in
		// world.
		builder.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_).m_6122_(red, green, blue, alpha).m_5752_();
	}

	private static void line(BufferBuilder builder, Matrix4f matrix, Vec3 start, Vec3 end, int red, int green, int blue, int alpha) {
		// Two vertices of one colour make one segment in the DEBUG_LINES mode.
		vertex(builder, matrix, start, red, green, blue, alpha);
		vertex(builder, matrix, end, red, green, blue, alpha);
	}

	@SubscribeEvent
	public static void hud(RenderGuiEvent.Post event) {
		// Draws nothing without a player or level, while a screen is open, or while
		// MC.f_91066_.f_92062_ is set.
		if (MC.f_91074_ == null || MC.f_91073_ == null || MC.f_91080_ != null || MC.f_91066_.f_92062_) return;
		GuiGraphics graphics = event.getGuiGraphics();
		int width = MC.m_91268_().m_85445_();
		int height = MC.m_91268_().m_85446_();
		float partialTick = MC.m_91296_();
		SupportHud.Panel card = null;
		// The aiming card takes precedence over every held-item card; otherwise satellite, beacon
		// gun and support item are checked in that order.
		if (selecting) {
			card = new SupportHud.Panel();
			card.category = SupportHud.t("category_air");
			card.title = Component.m_237115_(pattern.nameKey());
			card.badge = SupportHud.t("badge_aiming");
			card.color = previewProblem.isEmpty() ? SupportHud.CYAN : SupportHud.AMBER;
			if (!previewProblem.isEmpty()) {
				card.unavailableReason = Component.m_237115_(previewProblem);
			}
			card.status = previewProblem.isEmpty() ? SupportHud.t("target_valid_compact")
				: Component.m_237115_(previewProblem);
			/* Route loading progress while the preview is being prepared. */
			if (previewProblem.equals("message.firesupport.preparing") && prepareTotal > 0)
				card.bar("route", (float) prepareLoaded / prepareTotal);
			card.row("distance", SupportHud.t("metres",
				Math.round(center.m_82546_(MC.f_91074_.m_20182_()).m_165924_())));
			// The second value is the camera's height above the anchor: camera y minus the
			// interpolated centre y minus 1.6.
			card.row("heading", SupportHud.t("heading_value", Math.round(strikeYaw),
				Math.round(MC.f_91063_.m_109153_().m_90583_().f_82480_ - viewCenter(partialTick).f_82480_ - 1.6D)));
			card.row("area", SupportHud.t("area_value",
				Math.round(pattern.width()), Math.round(pattern.length())));
			card.row("rounds", SupportHud.t("rounds_value", pattern.count(),
				seconds(previewEta)));
			card.keys = SupportHud.t("tactical_keys_compact",
				InputLabels.key(MC.f_91066_.f_92086_),
				InputLabels.key(MC.f_91066_.f_92088_),
				InputLabels.key(MC.f_91066_.f_92096_),
				InputLabels.key(MC.f_91066_.f_92095_));
		} else if (MC.f_91074_.m_21205_().m_41720_() instanceof SatelliteItem) {
			card = SatelliteClient.panel();
		} else if (MC.f_91074_.m_21205_().m_41720_() instanceof BeaconGunItem gun) {
			card = BeaconClient.panel(gun);
		} else if (MC.f_91074_.m_21205_().m_41720_() instanceof SupportItem) {
			SupportItem held = (SupportItem) MC.f_91074_.m_21205_().m_41720_();
			// The held stack's selected profile drives the reload and labels. Snapshot flags count
			// only when its id equals statePattern.
			SupportPattern.Profile active = PatternCatalog.selected(MC.f_91074_.m_21205_(), held.kind, true);
			int reload = cooldown(active);
			boolean using = MC.f_91074_.m_6117_() && MC.f_91074_.m_21211_().m_41720_() == held;
			card = new SupportHud.Panel();
			card.category = SupportHud.t(held.kind == SupportKind.ARTILLERY ? "category_artillery"
				: held.kind == SupportKind.MISSILE ? "category_missile" : "category_air");
			card.title = Component.m_237115_(active.nameKey());
			card.badge = SupportHud.t(reload > 0 ? "badge_reloading" : "badge_ready");
			card.color = SupportHud.CYAN;
			card.guiding = held.kind == SupportKind.MISSILE && active.id().equals(statePattern) && missileActive;
			// The first match sets the status: pending marker, missile in flight, reload,
			// artillery throw being charged, laser fired, lasing, unaffordable, then ready.
			if (held.kind == SupportKind.ARTILLERY && active.id().equals(statePattern)
				&& markerPending) {
				card.status = Component.m_237110_(reload > 0 ? "hud.firesupport.marker_flight_reload" : "message.firesupport.marker_pending", seconds(reload));
			}
			/* Once a missile is in flight, guidance outranks reload. */
			else if (held.kind == SupportKind.MISSILE && active.id().equals(statePattern) && missileActive) {
				card.status = Component.m_237115_(using ? laserValid ? "hud.firesupport.guiding" : "hud.firesupport.guidance_lost"
					: "hud.firesupport.reacquire");
				card.color = using && !laserValid ? SupportHud.AMBER : SupportHud.GREEN;
				card.badge = SupportHud.t("badge_locked");
			} else if (reload > 0) {
				card.status = Component.m_237110_("hud.firesupport.reload", seconds(reload));
			} else if (held.kind == SupportKind.ARTILLERY && using) {
				card.status = SupportHud.t("charging_throw_compact");
				card.color = SupportHud.RED;
				card.badge = SupportHud.t("badge_aiming");
			} else if (held.kind == SupportKind.MISSILE && using && laserFired) {
				card.status = Component.m_237115_("hud.firesupport.release_laser");
			} else if (held.kind == SupportKind.MISSILE && using) {
				// A phase of 1 or higher shows the lock status; below that the row explains why
				// there is no lock, depending on whether any target is traced.
				card.status = acquisitionPhase >= 1
					? SupportHud.t(LockGauge.statusKey(acquisitionPhase))
					: Component.m_237115_(targetType == AimTrace.NONE ? "message.firesupport.no_target" : "message.firesupport.out_of_range");
				card.color = laserValid ? SupportHud.AMBER : SupportHud.RED;
				card.badge = SupportHud.t("badge_aiming");
			} else if (active.id().equals(statePattern) && !affordable) {
				card.status = Component.m_237115_("message.firesupport.no_resource");
				card.color = SupportHud.RED;
				card.badge = SupportHud.t("badge_warning");
			} else {
				card.status = SupportHud.t(held.kind == SupportKind.MISSILE ? "laser_ready_compact"
					: held.kind == SupportKind.ARTILLERY ? "marker_ready_compact" : "air_ready_compact",
					InputLabels.key(MC.f_91066_.f_92095_));
				card.color = SupportHud.GREEN;
			}
			// A pending marker also marks the card unavailable with the same status text.
			if (held.kind == SupportKind.ARTILLERY && active.id().equals(statePattern)
				&& markerPending) card.unavailableReason = card.status;
			if (reload > 0) {
				// The bar fills as the reload runs down: 50 ticks left of a 200-tick cooldown
				// shows 0.75. max(1, ...) prevents division by zero for a zero cooldown.
				card.bar("reload", 1F - (float) reload / Math.max(1, active.cooldown()));
			}
			if (held.kind == SupportKind.MISSILE && using && reload == 0
				&& !missileActive && !laserFired) {
				// The interpolated display charge divided by laserMaximum, shown only before a
				// missile is fired and while no reload runs.
				card.bar("lock", Mth.m_14179_(partialTick, oldDisplayedCharge, displayedCharge) / laserMaximum);
			}
			/* Throw charge only while a throw is actually held. */
			if (held.kind == SupportKind.ARTILLERY
				&& using) {
				card.bar("charge", (float) MarkerThrowMath.fraction(MarkerPreview.ticks(MC.f_91074_, partialTick)));
			}
			if (held.kind == SupportKind.MISSILE && using) {
				card.row("target", targetType == AimTrace.ENTITY ? Component.m_237113_(targetName)
					: targetType == AimTrace.BLOCK ? SupportHud.t("surface")
					: Component.m_237115_("message.firesupport.no_target"));
				if (targetType != AimTrace.NONE) card.row("distance",
					SupportHud.t("metres", Math.round(MC.f_91074_.m_146892_().m_82554_(targetPoint))));
				// A known distance shows metres. -1 shows the launch countdown, reduced by the
				// ticks since stateTick and clamped at zero.
				if (missileActive) card.row("missile", missileDistance >= 0
					? SupportHud.t("metres", Math.round(missileDistance)) : Component.m_237110_(
					"hud.firesupport.launch_pending"
					, seconds(Math.max(0, launchIn - (MC.f_91074_.f_19797_ - stateTick)))));
			}
			card.keys = SupportHud.t("support_keys_compact",
				InputLabels.key(ClientSetup.PATTERNS),
				InputLabels.key(ClientSetup.OPTIONS));
		}

		/* Nearby operations and radio messages are added as notices, on a bare
		 * notice panel when nothing else is shown. */
		SupportNetwork.Zone active = ZONES.values().stream()
			.filter(zone -> zone.center().m_82557_(MC.f_91074_.m_20182_()) < 16_384D)
			.min(Comparator.comparingLong(SupportNetwork.Zone::arrival)).orElse(null);
		// Notices are never added while aiming. The operation row counts down to arrival, then
		// reads as an attack once arrival has passed.
		if (!selecting && (radioTicks > 0 || active != null)) {
			if (card == null) {
				card = new SupportHud.Panel();
				card.category = SupportHud.t("category_notice");
				card.title = SupportHud.t("notice_title");
				card.badge = SupportHud.t("badge_tracking");
			}
			if (active != null) {
				long ticksLeft = active.arrival() - MC.f_91073_.m_46467_();
				card.notice("operation", SupportHud.t(ticksLeft > 0L ? "arrival_compact" : "attack_compact",
					seconds(ticksLeft)), SupportHud.RED);
			}
			if (radioTicks > 0) card.notice("communications", Component.m_237115_(radio), SupportHud.AMBER);
		}
		// card may still be null here when no panel or notice applies.
		SupportHud.render(graphics, card, width, height);
	}

	/** Ticks as seconds with one decimal, never negative. */
	private static String seconds(long ticks) {
		// 50 ticks gives 2.5 and -5 gives 0.0. Locale.ROOT keeps the decimal separator a dot in
		// every locale.
		return String.format(Locale.ROOT, "%.1f", Math.max(0L, ticks) / 20D);
	}

	/**
	 * Every member is static; the private constructor stops instances from being created.
	 */
	private ClientController() {}
}
