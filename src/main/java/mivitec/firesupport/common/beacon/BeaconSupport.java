/*
 * Runs beacon-called fire support on the server: firing the beacon gun throws a beacon entity, and
 * a Call tracks that mission while the per-level tick aims gunship volleys or drone attacks at the
 * point where the beacon sticks. Drone profiles also keep an idle Formation of drones hovering at
 * holding points around the player. fire hands those drones to a Call, and finish gives them back
 * to the formation, stows them, or discards them. Three static maps hold the shared state: CALLS
 * by mission id, and IDLE and STOWING by owner id. Magazine and reload timing is kept in
 * BeaconSavedData, and the logout, dimension change, server stopping and level unload handlers end
 * whatever an owner or level still holds.
 */
package mivitec.firesupport.common.beacon;

import mivitec.firesupport.common.audio.AttackSounds;
import mivitec.firesupport.common.combat.FlameAttack;
import mivitec.firesupport.common.config.SupportConfig;
import mivitec.firesupport.common.drone.DroneFormation;
import mivitec.firesupport.common.drone.DroneNavigation;
import mivitec.firesupport.common.drone.DroneTransition;
import mivitec.firesupport.common.logistics.LogisticsService;
import mivitec.firesupport.common.logistics.RequestPayment;
import mivitec.firesupport.common.pattern.PatternEditorService;
import mivitec.firesupport.common.satellite.SatelliteSupport;
import mivitec.firesupport.common.strike.MissionChunks;
import mivitec.firesupport.common.strike.MissionManager;
import mivitec.firesupport.common.targeting.AimTrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "firesupport")
public final class BeaconSupport {
  /**
   * sky() places the gunship muzzle this many blocks above the last beacon point, 96 blocks out
   * sideways along the call's orbit angle.
   */
  public static final double GUNSHIP_HEIGHT = 384;
  /**
   * A round held back for a later tick; scheduledRounds launches it once the level time reaches
   * at.
   */
  private record ScheduledRound(long at, Vec3 muzzle, Vec3 target) {}
  /**
   * A call starts FLYING, becomes PREPARING when the beacon attaches, and ATTACKING on its first
   * emission. RETURNING is entered only by drone calls, through beginReturn or lost.
   */
  public enum Phase {FLYING, PREPARING, ATTACKING, RETURNING}
  /**
   * State of one drone inside a call. slot indexes the formation, emitted counts its volleys,
   * fireAt is the earliest tick for its next volley, and attacked decides whether startDroneReload
   * puts this slot on reload.
   */
  public static final class DroneUnit{public final int slot; public BeaconEntity craft; public int emitted; public int flameScan; public boolean attacked; public long fireAt; private DroneUnit(int slot){this.slot=slot;}}
  /**
   * One mission per fired beacon, stored in CALLS under id. The same id is the key for its chunk
   * lease.
   */
  public static final class Call {
    /**
     * rounds keeps every spawned round entity, so the tick can wait until all are removed before
     * ending. generation comes from the magazine and is passed back when the call finishes or
     * cancels.
     */
    public final UUID id; public final UUID owner; public final ServerLevel level; public final BeaconProfile profile; public final BeaconEntity beacon; public final int generation; public final long created; public final List<BeaconEntity> rounds =
        new ArrayList<>();
    public final List<DroneUnit> drones=new ArrayList<>();
    /**
     * last is the beacon's most recent attachment point and the aim point for all fire. normal is
     * the surface normal there, defaulting to straight up.
     */
    private final List<ScheduledRound> scheduled = new ArrayList<>(); public BeaconEntity craft; public Vec3 last; public Vec3 normal = new Vec3(0,1,0); public Phase phase=Phase.FLYING;
    /**
     * returnFormation is created lazily for RETURNING. For drone calls the tick sets emitted to
     * the minimum over the units. lost is set once the beacon entity is gone, and done is set only
     * by finish.
     */
    private Formation returnFormation; public long fireAt; public long returnAt; public int emitted; public boolean lost; public boolean done;
    /**
     * Set only for non-drone calls. Drone calls spend their cost at launch instead.
     */
    private RequestPayment payment;
    /**
     * Random angle in [0, 2π) fixed at creation, so the gunship muzzle keeps the same bearing for
     * the whole mission.
     */
    private final double orbit;
    /**
     * slots are the formation indices chosen in fire. A DroneUnit is built for each of them only
     * when the profile is a drone profile.
     */
    private Call(ServerPlayer player, UUID id, BeaconEntity beacon, BeaconProfile profile, int generation, List<Integer> slots) {
      this.id = id; this.owner = player.m_20148_(); this.level = player.m_284548_(); this.beacon = beacon; this.profile = profile;
      this.generation = generation; this.created = level.m_46467_(); last = beacon.m_20182_();
      orbit = level.f_46441_.m_188500_() * Math.PI * 2;
      if (profile.drone()) slots.forEach(slot -> drones.add(new DroneUnit(slot)));
    }
    public int pendingRounds() { return scheduled.size(); }
  }
  /**
   * Formation state for one owner. crafts, stations, holding, clearTicks and selectedAt are all
   * indexed by slot, and a null craft or station means the slot is empty or unreserved. holding is
   * an index into the holdingPoints list, so that list's order must stay stable.
   */
  private static final class Formation {
    /**
     * heading and height stay NaN until updateFormation seeds them from the player.
     */
    final BeaconProfile profile; final List<BeaconEntity> crafts; final long[] readyOrder; double heading = Double.NaN; double height = Double.NaN;
    /**
     * movedAt and turnedAt hold the last tick that liftTogether and updateFormation ran, so each
     * does its work at most once per tick.
     */
    double verticalLimit = 0.12; double followDy; long movedAt = Long.MIN_VALUE; long turnedAt = Long.MIN_VALUE;
    final int[] holding; final int[] clearTicks; final Vec3[] stations; final long[] selectedAt;
    Formation(BeaconProfile profile) { this.profile = profile; crafts = new ArrayList<>(Collections.nCopies(profile.droneCount(), null)); readyOrder = new long[profile.droneCount()];
      holding = new int[profile.droneCount()]; clearTicks = new int[profile.droneCount()]; stations = new Vec3[profile.droneCount()]; selectedAt = new long[profile.droneCount()]; Arrays.fill(selectedAt, Long.MIN_VALUE); }
  }

  /**
   * The LinkedHashMap keeps calls in launch order, so lookups that take the first match return the
   * oldest call.
   */
  private static final Map<UUID, Call> CALLS = new LinkedHashMap<>();
  private static final Map<UUID, Formation> IDLE = new HashMap<>();
  /**
   * Drones playing their stow transition. The level tick discards them after STOW_TICKS, unless
   * resume redeploys one first.
   */
  private static final Map<UUID, List<BeaconEntity>> STOWING = new HashMap<>();
  /**
   * Global counter for readyOrder. It is pre-incremented, so assigned values start at 1, and 0
   * means not ready.
   */
  private static long readyOrder;

  public static List<Call> calls(ServerLevel level){return CALLS.values().stream().filter(c->c.level==level).toList();}
  /**
   * Counts distinct missions in the level. Individual-profile calls from one owner with the same
   * profile id count once. For example, two such drone calls plus one gunship call give 2.
   */
  public static long activeCount(ServerLevel level) { return CALLS.values().stream().filter(c -> c.level == level).map(c -> c.profile.individual() ? c.owner + ":" + c.profile.id() : c.id.toString()).distinct().count(); }
  /**
   * With an existing individual fleet a new launch does not raise activeCount, so fire lets it
   * through even when the mission cap is reached.
   */
  private static boolean existingFleet(ServerPlayer p, BeaconProfile profile) { return profile.individual() && CALLS.values().stream().anyMatch(c -> c.owner.equals(p.m_20148_()) && c.profile.id().equals(profile.id())); }
  /**
   * True when a live call from this owner has the same profile id but a different profile value.
   * fire and formation refuse to proceed while it holds.
   */
  private static boolean retuned(ServerPlayer p, BeaconProfile profile) { return CALLS.values().stream().anyMatch(c -> c.owner.equals(p.m_20148_()) && c.profile.id().equals(profile.id()) && !c.profile.equals(profile)); }
  /**
   * Bitmask of the call's slots; for example, slots 0 and 2 give 0b101 = 5.
   */
  private static int slots(Call c) { int mask=0; for(DroneUnit u:c.drones)mask|=1<<u.slot; return mask; }
  /**
   * A drone is home only if it exists, is in the player's level, has a reserved station, is within
   * 0.55 of the waitingHome point, and its own spot is clear.
   */
  private static boolean atHome(ServerPlayer p, Formation f, int i) {
    BeaconEntity d=f.crafts.get(i); if(d==null||d.m_213877_()||d.m_9236_()!=p.m_9236_())return false; Vec3 at=waitingHome(p,f,i,d);
    return f.stations[i]!=null&&d.m_20182_().m_82554_(at)<.55&&DroneNavigation.clear(d,d.m_20182_(),d.m_20182_());
  }
  public static int readyDrones(ServerPlayer p, BeaconProfile profile) {
    // Returns 0 when there is no idle formation or it belongs to another profile.
    Formation f=IDLE.get(p.m_20148_()); if(f==null||!f.profile.equals(profile))return 0; BeaconMagazine b=magazine(p,profile); int ready=0;
    // A slot counts only when the magazine mask marks it ready and the drone is at home.
    for(int i=0;i<profile.droneCount();i++) if((b.slots.ready(clock(p),profile.droneCount())&1<<i)!=0&&atHome(p,f,i)) ready++; return ready;
  }
  public static List<BeaconEntity> idleDrones(ServerPlayer player) { Formation f = IDLE.get(player.m_20148_()); return f == null ? List.of() : f.crafts.stream().filter(Objects::nonNull).filter(d -> !d.m_213877_()).toList(); }
  /**
   * Nominal formation point. It uses the formation's smoothed heading and height when a formation
   * with the same drone count exists, and otherwise the player's current values.
   */
  public static Vec3 home(ServerPlayer p, int count, int slot) {
    double[] at = DroneFormation.position(count, slot, p.m_20185_(), stationHeight(p, count), p.m_20189_(), stationYaw(p, count)); return new Vec3(at[0], at[1], at[2]);
  }
  private static double stationYaw(ServerPlayer p, int count) { Formation f = IDLE.get(p.m_20148_()); return f != null && f.profile.droneCount() == count && Double.isFinite(f.heading) ? f.heading : p.m_146908_(); }
  private static double stationHeight(ServerPlayer p, int count) { Formation f = IDLE.get(p.m_20148_()); return f != null && f.profile.droneCount() == count && Double.isFinite(f.height) ? f.height : p.m_20186_(); }
  /**
   * True when a 6-block vertical ray above the player hits a colliding block. This switches the
   * order in which holding points are tried.
   */
  private static boolean underRoof(ServerPlayer p, BeaconEntity d) { return p.m_284548_().m_45547_(new ClipContext(p.m_146892_(), p.m_146892_().m_82520_(0, 6, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, d)).m_6662_() == HitResult.Type.BLOCK; }

  /**
   * Without a roof the order is 0, 1, …, size-1. With a roof the later fallbacks come first; for
   * example, size 8 gives [0,5,6,7,1,2,3,4], so the small nudges around home are tried last.
   * skipNominal drops index 0.
   */
  private static List<Integer> holdingOrder(int size, boolean roof, boolean skipNominal) { ArrayList<Integer> order = new ArrayList<>(); if (!skipNominal) order.add(0); for (int i = roof ? 5 : 1; i < size; i++) order.add(i); if (roof) for (int i = 1; i < Math.min(5, size); i++) order.add(i); return order; }
  /**
   * Builds candidate holding points in a fixed order. Index 0 is home; 1–4 are nudges outward by
   * 0.8, up by 0.8, down by 0.6, and outward plus up. Then come 18 points behind the player (2
   * sideways offsets × 3 heights × 3 depths), and 15 points on rings around the player (3 heights
   * × 5).
   */
  private static List<Vec3> holdingPoints(ServerPlayer p, Formation f, int slot) {
    double height = Double.isFinite(f.height) ? f.height : p.m_20186_(); double heading = Double.isFinite(f.heading) ? f.heading : p.m_146908_();
    double[] xyz = DroneFormation.position(f.profile.droneCount(), slot, p.m_20185_(), height, p.m_20189_(), heading);
    Vec3 home = new Vec3(xyz[0], xyz[1], xyz[2]); var offset = DroneFormation.slots(f.profile.droneCount()).get(slot);
    ArrayList<Vec3> points = new ArrayList<>();
    // Horizontal unit direction from the player's axis out to home, scaled to 0.8.
    points.add(home); Vec3 outward = home.m_82546_(new Vec3(p.m_20185_(), height, p.m_20189_())).m_82542_(1, 0, 1).m_82541_().m_82490_(.8);
    points.add(home.m_82549_(outward)); points.add(home.m_82520_(0, .8, 0)); points.add(home.m_82520_(0, -.6, 0)); points.add(home.m_82549_(outward).m_82520_(0, .8, 0));
    // Depth behind the player by sideways offset: 3.5 for a centred slot, 2.3 when the offset is
    // under 1, and 0.55 otherwise.
    double yaw = Math.toRadians(heading), c = Math.cos(yaw), sn = Math.sin(yaw); double behind = offset.right() == 0 ? 3.5 : Math.abs(offset.right()) < 1 ? 2.3 : .55;
    // fallback stations behind the player at several heights
    for (double right : new double[]{offset.right(), Math.signum(offset.right()) * 1.1}) for (double y : new double[]{1.85, 1.25, .65})
      for (double back : new double[]{behind, behind + 1.4, behind + 2.8}) points.add(new Vec3(p.m_20185_() - c * right + sn * back, height + y, p.m_20189_() - sn * right - c * back));
    // Ring radius grows with the slot, e.g. slot 2 gives 1.5 + 2·1.4 = 4.3. A point straight
    // behind is added first, then four points at quarter turns.
    for (double y : new double[]{1.85, 1.25, .65}) { double back = 1.5 + slot * 1.4; points.add(new Vec3(p.m_20185_() + sn * back, height + y, p.m_20189_() - c * back));
      for (int direction = 0; direction < 4; direction++) { double angle = direction * Math.PI / 2; points.add(new Vec3(p.m_20185_() + Math.sin(angle) * back, height + y, p.m_20189_() - Math.cos(angle) * back)); } }
    return points;
  }
  /**
   * Moves each reserved station to the same index of the recomputed points, so stations follow the
   * player's movement and turning.
   */
  private static void refreshStations(ServerPlayer p, Formation f) { for (int slot = 0; slot < f.stations.length; slot++) if (f.stations[slot] != null) f.stations[slot] = holdingPoints(p, f, slot).get(f.holding[slot]); }
  /**
   * Builds the box a drone would fill standing at reserved, inflated by 0.08. A null reservation
   * never overlaps.
   */
  private static boolean overlapsHolding(BeaconEntity drone, AABB candidate, Vec3 reserved) { if (reserved == null) return false; double half = drone.m_20205_() * .5; return candidate.m_82381_(new AABB(reserved.f_82479_ - half, reserved.f_82480_, reserved.f_82481_ - half, reserved.f_82479_ + half, reserved.f_82480_ + drone.m_20206_(), reserved.f_82481_ + half).m_82400_(.08)); }
  /**
   * A point is free only if the terrain there is clear and it overlaps no station of another slot
   * in this formation, the owner's separate idle formation, or the owner's other returning calls
   * in the same level.
   */
  private static boolean freeHolding(Formation f, int slot, BeaconEntity d, Vec3 at) {
    if (!DroneNavigation.clear(d, at, at)) return false;
    AABB box = d.m_20191_().m_82383_(at.m_82546_(d.m_20182_())).m_82400_(.08);
    for (int i = 0; i < f.stations.length; i++) if (i != slot && overlapsHolding(d, box, f.stations[i])) return false;
    ServerPlayer player = ((ServerLevel) d.m_9236_()).m_7654_().m_6846_().m_11259_(d.owner);
    // The idle formation is refreshed first, so its stations are compared at this tick's
    // positions.
    Formation idle = IDLE.get(d.owner); if (idle != null && idle != f && player != null && player.m_9236_() == d.m_9236_()) { updateFormation(player, idle); for (Vec3 reserved : idle.stations) if (overlapsHolding(d, box, reserved)) return false; }
    for (Call call : CALLS.values()) if (call.owner.equals(d.owner) && call.level == d.m_9236_() && call.phase == Phase.RETURNING && !call.done) {
      Formation other = call.returnFormation; if (other == null || other == f || other == idle) continue;
      if (player != null) updateFormation(player, other);
      // The drone being placed is excluded, as are removed drones.
      for (DroneUnit unit : call.drones) if (unit.craft != d && unit.craft != null && !unit.craft.m_213877_() && overlapsHolding(d, box, other.stations[unit.slot])) return false;
    }
    return true;
  }
  /**
   * Chooses a slot's holding point at most once per tick; repeat calls in the same tick reuse the
   * cached station.
   */
  private static Vec3 waitingHome(ServerPlayer p, Formation f, int slot, BeaconEntity d) {
    long now = clock(p); if (f.selectedAt[slot] == now) return f.stations[slot] != null ? f.stations[slot] : home(p, f.profile.droneCount(), slot); f.selectedAt[slot] = now;
    List<Vec3> points = holdingPoints(p, f, slot); int selected = f.holding[slot]; boolean roof = underRoof(p, d);
    // clearTicks counts consecutive ticks in which the nominal point is free and reachable in a
    // clear line from the drone; any failure resets it to 0.
    boolean nominal = freeHolding(f, slot, d, points.get(0)) && DroneNavigation.clear(d, d.m_20182_(), points.get(0)); f.clearTicks[slot] = nominal ? f.clearTicks[slot] + 1 : 0;
    // After 15 clear ticks without a roof, a drone parked at a fallback point moves back to its
    // nominal point.
    if (selected > 0 && !roof && f.clearTicks[slot] >= 15) selected = 0;
    // A new search runs when the chosen point is taken, or when the nominal point is chosen but
    // unreachable.
    if (!freeHolding(f, slot, d, points.get(selected)) || (selected == 0 && !nominal)) {
      boolean retainFold = roof && selected > 0; selected = -1;
      // Under a roof the first pass also needs a clear line from the drone, and the second accepts
      // any free point. Without a roof only the second pass runs. A drone already at a fallback
      // point under a roof skips index 0.
      for (int pass = roof ? 0 : 1; pass < 2 && selected < 0; pass++) for (int i : holdingOrder(points.size(), roof, retainFold)) if (freeHolding(f, slot, d, points.get(i)) && (pass == 1 || DroneNavigation.clear(d, d.m_20182_(), points.get(i)))) { selected = i; break; }
    }
    if (selected >= 0) { f.holding[slot] = selected; f.stations[slot] = points.get(selected); return f.stations[slot]; }
    // If nothing is found, the old station is kept while still free. Otherwise the reservation is
    // dropped and the nominal home is returned without being reserved.
    if (f.stations[slot] != null && freeHolding(f, slot, d, f.stations[slot])) return f.stations[slot]; f.stations[slot] = null; return home(p, f.profile.droneCount(), slot);
  }
  /**
   * The goal list is empty when no station is reserved or the chosen point is not clear.
   */
  private static List<Vec3> standbyGoals(ServerPlayer p, Formation f, int slot, BeaconEntity d) { Vec3 at = waitingHome(p, f, slot, d); return f.stations[slot] != null && DroneNavigation.clear(d, at, at) ? List.of(at) : List.of(); }
  /**
   * Same clock source as book and finish, so magazine times compare consistently.
   */
  private static long clock(ServerPlayer p){return p.m_20194_().m_129783_().m_46467_();}
  private static BeaconMagazine book(Call c) {
    // Persisted magazine for the call's owner and profile.
    return BeaconSavedData.get(c.level.m_7654_()).magazine(c.owner, c.profile, c.level.m_7654_().m_129783_().m_46467_());
  }
  /**
   * Marks the saved data changed so the magazine state gets written.
   */
  private static void dirty(Call c){BeaconSavedData.get(c.level.m_7654_()).m_77762_();}
  public static BeaconMagazine magazine(ServerPlayer p,BeaconProfile profile){return BeaconSavedData.get(p.m_20194_()).magazine(p.m_20148_(),profile,clock(p));}
  public static boolean fire(ServerPlayer p) { return fire(p, null); }
  /**
   * Test-fires a draft profile. The caller must be authorized, pass an item-state check, and hold
   * a beacon gun whose drone flag matches the draft. No call with the draft's id may be live, and
   * the aim must hit a loaded point the level accepts.
   */
  public static boolean adminTest(ServerPlayer p, BeaconProfile draft) {
    if (!PatternEditorService.authorized(p) || p.m_6117_() || !(p.m_21205_().m_41720_() instanceof BeaconGunItem item)
        || item.drone != draft.drone() || CALLS.values().stream().anyMatch(c -> c.owner.equals(p.m_20148_()) && c.profile.id().equals(draft.id()))) return false;
    AimTrace.Designation aim = AimTrace.designate(p, draft.range());
    return aim.hit() && AimTrace.loaded(p.m_9236_(), aim.point()) && p.m_9236_().m_6857_().m_61937_(BlockPos.m_274446_(aim.point())) && fire(p, draft);
  }

  /**
   * Checks run in order: player state and held gun, environment for gunship profiles, magazine,
   * mission cap, unlock, drone selection, cost, chunk lease, beacon spawn. Only after the beacon
   * is in the level are the magazine, call, drones and payment committed.
   */
  private static boolean fire(ServerPlayer p, BeaconProfile override) {
    if (!p.m_6084_() || p.m_5833_() || !(p.m_21205_().m_41720_() instanceof BeaconGunItem item)) return false;
    BeaconProfile profile = override == null ? BeaconCatalog.selected(p.m_21205_(), item.drone, false) : override;
    if (!profile.drone()) { AimTrace.Designation aim = AimTrace.designate(p, profile.range()); if (!MissionManager.environmentAllowed(p, aim.hit() ? aim.point() : null)) return false; }
    // A refused shot still sends state, so the client HUD can show why.
    BeaconMagazine b=magazine(p,profile); long now=clock(p); if(!b.canFire(now)){sendState(p);return false;}
    if (!existingFleet(p, profile) && activeCount(p.m_284548_()) + MissionManager.activeCount(p.m_284548_()) + SatelliteSupport.activeCount(p.m_284548_()) >= SupportConfig.MAX_MISSIONS.get()) {
      MissionManager.radio(p, "message.firesupport.busy");
      return false;
    }
    if (!LogisticsService.unlocked(p, profile.id())) { MissionManager.radio(p, "message.firesupport.weapon_locked"); return false; }
    // formation also spawns or refreshes the idle drones.
    Formation idle = profile.drone() ? formation(p, profile) : null; ArrayList<Integer> selected = new ArrayList<>();
    if (profile.drone()) {
      if (idle == null || retuned(p, profile)) { sendState(p); return false; }
      int ready = b.slots.ready(now, profile.droneCount());
      for (int i = 0; i < profile.droneCount(); i++) if ((ready & 1 << i) != 0 && atHome(p, idle, i)) selected.add(i);
      // Individual mode launches just the drone that became ready earliest; e.g. ready slots 0 and
      // 2 with readyOrder 7 and 3 launch slot 2. Salvo mode needs every drone ready, or launches
      // none.
      if (profile.individual()) { selected.sort(Comparator.comparingLong(index -> idle.readyOrder[index])); if (selected.size() > 1) selected.subList(1, selected.size()).clear(); }
      else if (selected.size() != profile.droneCount()) selected.clear();
      if (selected.isEmpty()) { sendState(p); return false; }
    }
    int requestCost = LogisticsService.requestCost(profile, selected.size());
    if (!LogisticsService.check(p, profile.id(), requestCost)) return false;
    ServerLevel level = p.m_284548_(); Vec3 start = BeaconLaunch.start(p); Vec3 velocity = BeaconLaunch.velocity(p, start, profile);
    // The chunk line runs stall + 24 blocks along the throw for stalling beacons, or the profile
    // range otherwise.
    Vec3 end = start.m_82549_(velocity.m_82541_().m_82490_(profile.stall() > 0 ? profile.stall() + 24 : profile.range()));
    LinkedHashSet<Long> chunks = new LinkedHashSet<>(); MissionChunks.line(chunks, start, end, 8); UUID id = UUID.randomUUID();
    // The lease length matches the 4000-tick beacon lifetime set below.
    if (!MissionChunks.acquire(level, id, p.m_20148_(), chunks, 4000L)) { MissionManager.radio(p, "message.firesupport.beacon_chunks"); return false; }
    BeaconEntity beacon=BeaconEntity.create(level,BeaconEntity.BEACON,start,velocity,p.m_20148_(),id,profile); beacon.lifetime=4000;
    if(!level.m_7967_(beacon)){ MissionChunks.cancel(level,id); return false; }
    int mask = 0; for(int slot:selected)mask|=1<<slot;
    // The magazine returns a generation for this shot, later passed to finish or cancel.
    int generation=profile.drone()?b.launchDrones(now,profile.triggerInterval(),mask,profile.droneCount(),profile.individual()):b.fire(now,profile.triggerInterval(),0);
    Call call=new Call(p,id,beacon,profile,generation,selected); CALLS.put(id,call); MissionChunks.track(level,id,beacon);
    // Each launched drone leaves its idle slot, loses its ready order, is tagged with the mission,
    // and gets 4000 ticks added from its current age.
    if(profile.drone()){for(DroneUnit u:call.drones){BeaconEntity d=idle.crafts.set(u.slot,null);idle.readyOrder[u.slot]=0;u.craft=d;d.mission=id;d.lifetime=d.f_19797_+4000;MissionChunks.track(level,id,d);}}
    call.craft = call.drones.isEmpty() ? null : call.drones.get(0).craft;
    // check already passed, so a failed spend here throws. Gunship calls collect a payment that
    // can still be refunded until a round actually launches.
    if (profile.drone()) { if (!LogisticsService.spend(p, requestCost)) throw new IllegalStateException("Accepted beacon lost SP balance"); }
    else call.payment = RequestPayment.collect(p, requestCost);
    // Syncs the player's inventory and menu, saves the magazine, and plays the shot sound.
    p.m_150109_().m_6596_(); p.f_36095_.m_38946_(); dirty(call); level.m_5594_(null,p.m_20183_(),AttackSounds.BEACON_SHOT.get(),SoundSource.PLAYERS,.45F,1);
    sendState(p); return true;
  }
  public static void attached(BeaconEntity beacon){
    // Acts only for the call's own beacon while still FLYING, so repeated attach events change
    // nothing.
    Call c=CALLS.get(beacon.mission); if(c==null||c.beacon!=beacon||c.phase!=Phase.FLYING)return; c.last=beacon.m_20182_();
    // Gunship calls recheck the environment at the real impact point and abort if it is not
    // allowed.
    if (!c.profile.drone()) { ServerPlayer player = c.level.m_7654_().m_6846_().m_11259_(c.owner); if (player == null || !MissionManager.environmentAllowed(player, c.last)) { finish(c, true); return; } }
    // Every drone gets the same first fire tick, creation tick plus delay, and a navigation reset
    // so it starts its approach.
    c.normal=beacon.worldNormal(); c.phase=Phase.PREPARING; c.fireAt=c.level.m_46467_()+c.profile.delay(); for(DroneUnit u:c.drones){u.fireAt=c.fireAt;u.craft.navigation.reset();}
  }

  /**
   * The probe is never added to the level and is used only for collision tests. A point also needs
   * a clear line from 1.7 above the player and no other live, non-stowing drone in its box.
   */
  private static Vec3 spawn(ServerPlayer player, BeaconProfile profile, int slot) {
    Vec3 home=home(player,profile.droneCount(),slot); BeaconEntity probe=BeaconEntity.create(player.m_284548_(),BeaconEntity.DRONE,home,Vec3.f_82478_,player.m_20148_(),null,profile);
    Formation f=IDLE.get(player.m_20148_());
    // Without a formation only home, home one block up, and home 0.6 down are tried.
    List<Vec3> candidates=f==null?List.of(home,home.m_82520_(0,1,0),home.m_82520_(0,-.6,0)):holdingPoints(player,f,slot);
    // The probe is moved to each candidate in turn so the entity box query uses that spot.
    for(int index:holdingOrder(candidates.size(),underRoof(player,probe),false)){Vec3 at=candidates.get(index);if((f==null||freeHolding(f,slot,probe,at))&&DroneNavigation.clear(probe,at,at)&&DroneNavigation.clear(probe,player.m_20182_().m_82520_(0,1.7,0),at)){probe.m_146884_(at);if(player.m_284548_().m_6443_(BeaconEntity.class,probe.m_20191_().m_82400_(.08),d->d.kind()==BeaconEntity.DRONE&&!d.m_213877_()&&!d.stowing()).isEmpty())return at;}}
    return null;
  }

  /**
   * Keeps the idle formation matched to the selected profile. A locked profile retires it and
   * returns null. A changed profile, or a drone in another level, retires and rebuilds it.
   */
  private static Formation formation(ServerPlayer p,BeaconProfile profile){
    if (!LogisticsService.unlocked(p, profile.id())) { Formation lockedIdle = IDLE.remove(p.m_20148_()); if (lockedIdle != null) retire(p, lockedIdle); return null; }
    Formation idle=IDLE.get(p.m_20148_());
    if(idle!=null&&(!idle.profile.equals(profile)||idle.crafts.stream().filter(Objects::nonNull).anyMatch(c->c.m_9236_()!=p.m_9236_()))){retire(p,idle);IDLE.remove(p.m_20148_());idle=null;}
    if(retuned(p,profile))return null;
    if(idle==null){idle=new Formation(profile);IDLE.put(p.m_20148_(),idle);}
    BeaconMagazine b=magazine(p,profile);long now=clock(p); updateFormation(p,idle);
    for(int i=0;i<profile.droneCount();i++)
      if((b.slots.busy&1<<i)==0){BeaconEntity d=idle.crafts.get(i);if(d!=null&&d.m_213877_()){idle.crafts.set(i,null);idle.readyOrder[i]=0;d=null;}
        // Nothing is placed until the slot's recovery time has passed.
        if(now>=b.slots.recoverAt[i]){
        // A drone still stowing in this slot is reused first. Otherwise a new one is spawned at a
        // free point, and the slot stays empty this tick if no point is found or spawning fails.
        if(d==null){d=resume(p,profile,i);if(d==null){Vec3 at=spawn(p,profile,i);if(at==null)continue;d=BeaconEntity.create(p.m_284548_(),BeaconEntity.DRONE,at,Vec3.f_82478_,p.m_20148_(),null,profile);d.formationSlot=i;d.deploy(true);if(!p.m_284548_().m_7967_(d))continue;}idle.crafts.set(i,d);} 
        // Lifetime is refreshed to 200 ticks ahead, so idle drones expire unless kept up tick by
        // tick. readyOrder records the tick order in which drones became ready.
        d.lifetime=d.f_19797_+200; if((b.slots.ready(now,profile.droneCount())&1<<i)!=0&&atHome(p,idle,i)){if(idle.readyOrder[i]==0)idle.readyOrder[i]=++readyOrder;}else idle.readyOrder[i]=0;}}
    return idle;
  }

  private static void lost(Call c){
    // A gunship call whose payment has not started is aborted outright, which lets finish cancel
    // the payment.
    if(c.lost||c.done)return; if(!c.profile.drone()&&c.payment!=null&&!c.payment.started()){finish(c,true);return;} c.lost=true;
    if(!c.profile.drone())book(c).reload(c.level.m_7654_().m_129783_().m_46467_(),c.profile.reload()); dirty(c);
    // A still-flying call goes straight to its end: drones return, and a gunship call is marked as
    // having fired all volleys, so it finishes once its rounds are gone.
    if(c.phase==Phase.FLYING){c.phase=c.profile.drone()?Phase.RETURNING:Phase.ATTACKING;c.emitted=c.profile.volleys();c.returnAt=c.level.m_46467_();}
  }

  /**
   * Fixed muzzle point high above the target, on the bearing chosen at creation.
   */
  private static Vec3 sky(Call c){return c.last.m_82520_(Math.cos(c.orbit)*96,GUNSHIP_HEIGHT,Math.sin(c.orbit)*96);}

  /**
   * Extends the mission's chunk lease along a segment. A false return makes callers skip a pellet
   * or abort the call.
   */
  private static boolean extend(Call c,Vec3 from,Vec3 to,double radius){
    return MissionChunks.prepareSegment(c.level,c.id,from,to,radius);
  }
  /**
   * For individual profiles the check covers drones in every call of the owner with the same
   * profile id, not just this call.
   */
  private static boolean freeStation(Call c, DroneUnit unit, Vec3 at) {
    for (DroneUnit other : c.profile.individual() ? CALLS.values().stream().filter(peer -> peer.owner.equals(c.owner) && peer.profile.id().equals(c.profile.id())).flatMap(peer -> peer.drones.stream()).toList() : c.drones)
      if (other != unit && other.craft != null) { Vec3 reserved = other.craft.navigation.destination(); if (reserved != null && at.m_82554_(reserved) < 1.5 || at.m_82554_(other.craft.m_20182_()) < 1.5) return false; }
    return true;
  }

  /**
   * Returns the attack stations a drone may fly to.
   */
  private static List<Vec3> approach(Call c, DroneUnit unit) {
    double distance=c.profile.attackDistance();BeaconEntity d=unit.craft;Vec3 current=d.m_20182_();
    // A drone already at a usable spot stays there: between 2 and attackDistance from the target,
    // free, with line of sight, and clear.
    if(current.m_82554_(c.last)<=distance+1.0E-6&&current.m_82554_(c.last)>=2&&freeStation(c,unit,current)&&visible(c,current)&&DroneNavigation.clear(d,current,current))return List.of(current);
    // Slot 0 also tries the point straight out along the surface normal, with +X when the normal
    // is degenerate.
    Vec3 n=c.normal.m_82541_();if(n.m_82556_()<.5)n=new Vec3(1,0,0);ArrayList<Vec3>candidates=new ArrayList<>();if(unit.slot==0)candidates.add(c.last.m_82549_(n.m_82490_(distance)));
    // Ring points sit 0.5 up at horizontal distance sqrt(d²−0.25), so their 3D distance is exactly
    // d; e.g. d = 6 gives about 5.979. Directions are split by stride, so with 3 drones over 20
    // directions slot 1 gets 1, 4, 7, …, 19.
    double horizontalDistance=Math.sqrt(distance*distance-.25);int directions=c.profile.droneCount()==1?8:20;for(int i=unit.slot;i<directions;i+=c.profile.droneCount()){double a=i*Math.PI*2/directions;candidates.add(c.last.m_82520_(Math.cos(a)*horizontalDistance,.5,Math.sin(a)*horizontalDistance));}
    // The last slot also tries the point directly above the target.
    if(unit.slot==c.profile.droneCount()-1)candidates.add(c.last.m_82520_(0,distance,0));
    return candidates.stream().filter(at->DroneNavigation.clear(d,at,at)&&visible(c,at)&&freeStation(c,unit,at)).distinct().toList();
  }

  private static boolean visible(Call c,Vec3 from){
    if(!AimTrace.loaded(c.level,from))return false;
    // The beacon itself is excluded from the ray, so only blocks block the view.
    return c.level.m_45547_(new ClipContext(from,c.last,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,c.beacon)).m_6662_()==HitResult.Type.MISS;
  }

  private static void emit(Call c, DroneUnit unit, Vec3 muzzle) {
    BeaconProfile p=c.profile; ServerLevel level=c.level;
    // Flame mode fires a pulse instead of rounds. It marks the unit as attacked only for a jet at
    // least 0.1 long when a further muzzle-block condition holds.
    if (p.flameMode()) { unit.craft.aimAt(c.last); FlameAttack.Jet jet = FlameAttack.pulse(c, unit, muzzle); if (jet.length() >= .1 && level.m_6425_(BlockPos.m_274446_(muzzle)).m_76178_()) unit.attacked = true; return; }
    level.m_6263_(null,muzzle.f_82479_,muzzle.f_82480_,muzzle.f_82481_,AttackSounds.fire(p),SoundSource.PLAYERS,p.drone()?.8F:3,1);
    // Builds a frame around the fire direction. When firing straight down the cross product
    // vanishes, so the X axis is used as right.
    Vec3 direction=c.last.m_82546_(muzzle).m_82541_();Vec3 right=direction.m_82537_(new Vec3(0,1,0)).m_82541_();if(right.m_82556_()<.1)right=new Vec3(1,0,0);Vec3 up=right.m_82537_(direction).m_82541_();
    for(int i=0;i<p.pellets();i++){
      // The square root of a uniform value spreads pellets evenly over the disc area instead of
      // bunching them near the centre.
      double angle=level.f_46441_.m_188500_()*Math.PI*2;double r=Math.sqrt(level.f_46441_.m_188500_())*p.spread();
      // Drone pellets scatter in the plane facing the shot, and gunship pellets scatter
      // horizontally around the aim point.
      Vec3 target=p.drone()?c.last.m_82549_(right.m_82490_(Math.cos(angle)*r)).m_82549_(up.m_82490_(Math.sin(angle)*r)):c.last.m_82520_(Math.cos(angle)*r,0,Math.sin(angle)*r);
      if(!extend(c,muzzle,target,p.impactReach()+2))continue;
      // the suppression cannon staggers its rounds over the next few ticks
      int lag=p.drone()||!p.id().m_135815_().equals("gunship/120mm_suppression_cannon")?0:i<3?i:level.f_46441_.m_188503_(3);
      if(lag>0)c.scheduled.add(new ScheduledRound(level.m_46467_()+lag,muzzle,target)); else launchRound(c,unit,muzzle,target);
    }
  }

  private static void launchRound(Call c,DroneUnit unit,Vec3 muzzle,Vec3 target){
    // Speed is per second, so the per-tick velocity is speed/20.
    BeaconProfile p=c.profile;ServerLevel level=c.level;Vec3 v=target.m_82546_(muzzle).m_82541_().m_82490_(p.speed()/20);
    // Flight ticks are the distance over the per-tick speed, rounded up. For example, 200 blocks
    // at speed 400 (20 per tick) gives 10 ticks, and a lifetime of 50.
    BeaconEntity shot=BeaconEntity.create(level,BeaconEntity.ROUND,muzzle,v,c.owner,c.id,p);int flightTicks=(int)Math.ceil((p.hasProjectileRange()?p.projectileRange():muzzle.m_82554_(target))/(p.speed()/20));shot.lifetime=flightTicks+40;
    // Only after the round spawns does the payment start, losing its refund, and the unit count as
    // having attacked.
    if(!level.m_7967_(shot))return;if(c.payment!=null)c.payment.start();if(unit!=null)unit.attacked=true;MissionChunks.track(level,c.id,shot);c.rounds.add(shot);
    BeaconNetwork.shot(level,muzzle,new BeaconNetwork.Shot(shot.m_19879_(),muzzle,v,p.hasProjectileRange()?flightTicks:shot.lifetime,p.flightRadius(),p.kineticVisual(),p.flightScale(),p.hasProjectileRange()?p.projectileRange():0));
  }

  private static void scheduledRounds(Call c,long now){
    // Waits for chunks. Until the payment starts, the environment is rechecked before any deferred
    // round launches.
    if(c.scheduled.isEmpty()||!MissionChunks.ready(c.level,c.id))return;if(c.payment!=null&&!c.payment.started()){ServerPlayer player=c.level.m_7654_().m_6846_().m_11259_(c.owner);if(player==null||!MissionManager.environmentAllowed(player,c.last)){finish(c,true);return;}}
    Iterator<ScheduledRound>i=c.scheduled.iterator();while(i.hasNext()){ScheduledRound shot=i.next();if(now>=shot.at()){launchRound(c,null,shot.muzzle(),shot.target());i.remove();}}
  }

  /**
   * Ends a call once; later calls return at once because of done.
   */
  private static void finish(Call c,boolean abort){
    // Drone reload starts before the magazine is updated, and only for slots that fired.
    if(c.done)return;c.scheduled.clear();FlameAttack.stop(c);c.done=true;BeaconMagazine b=book(c);long now=c.level.m_7654_().m_129783_().m_46467_();if(c.profile.drone())startDroneReload(c,now);
    // An aborted drone call adds the profile reload as a penalty. A gunship call whose payment is
    // cancelled returns its magazine generation; otherwise it records the reload, twice when
    // aborted.
    if(c.profile.drone())b.finishDrones(now,slots(c),c.profile.droneCount(),c.profile.individual(),abort?c.profile.reload():0);
    else if(c.payment!=null&&c.payment.cancel(c.level.m_7654_()))b.cancel(c.profile.magazine(),c.generation);else{if(abort)b.reload(now,c.profile.reload());b.finish(now,c.profile.reload(),c.generation,0);}dirty(c);c.beacon.m_146870_();
    ServerPlayer player=c.level.m_7654_().m_6846_().m_11259_(c.owner);
    // Drones rejoin the idle formation only after a normal finish, when the owner is alive in this
    // level and still holds a drone gun with this exact profile selected.
    boolean retain=!abort&&c.profile.drone()&&player!=null&&player.m_6084_()&&!player.m_5833_()&&player.m_284548_()==c.level
        &&player.m_21205_().m_41720_() instanceof BeaconGunItem gun&&gun.drone&&BeaconCatalog.selected(player.m_21205_(),true,false).equals(c.profile);
    Formation idle=null;
    // A formation for another profile is discarded and replaced.
    if(retain){idle=IDLE.get(c.owner);if(idle==null||!idle.profile.equals(c.profile)){discard(IDLE.remove(c.owner));idle=new Formation(c.profile);IDLE.put(c.owner,idle);}}
    // A retained drone replaces any other occupant of its slot, gets a fresh 200-tick lifetime and
    // the newest ready order.
    for(DroneUnit u:c.drones) if(u.craft!=null){if(retain){BeaconEntity previous=idle.crafts.get(u.slot);if(previous!=null&&previous!=u.craft)previous.m_146870_();MissionChunks.untrack(c.level,c.id,u.craft);u.craft.mission=null;u.craft.lifetime=u.craft.f_19797_+200;idle.crafts.set(u.slot,u.craft);idle.readyOrder[u.slot]=++readyOrder;}
      else if(!abort&&player!=null&&player.m_6084_()&&player.m_284548_()==c.level){MissionChunks.untrack(c.level,c.id,u.craft);u.craft.mission=null;u.craft.stow();STOWING.computeIfAbsent(c.owner,id->new ArrayList<>()).add(u.craft);}
      else u.craft.m_146870_();}
    // A normal drone finish with rounds still in flight hands the chunk lease to them; every other
    // case cancels it.
    if(!abort&&c.profile.drone()&&c.rounds.stream().anyMatch(r->!r.m_213877_()))MissionChunks.dispatched(c.level,c.id);else MissionChunks.cancel(c.level,c.id);CALLS.remove(c.id);if(player!=null)sendState(player);
  }

  /**
   * Plain drone guns with no flame and no blast head home right after the last volley, without
   * waiting for their rounds.
   */
  private static boolean immediateReturn(Call c) { return c.profile.drone() && !c.profile.flameMode() && c.profile.blast() == 0; }

  /**
   * Only slots whose drone actually attacked start reloading.
   */
  private static void startDroneReload(Call c, long now) {
    int fired = 0; for (DroneUnit u : c.drones) if (u.attacked) fired |= 1 << u.slot;
    if (fired != 0) { book(c).slots.startReload(now, fired, c.profile.reload()); dirty(c); }
  }

  /**
   * Removes the beacon and starts reloads at once, so reload time runs while the drones fly back.
   */
  private static void beginReturn(Call c, long now) { if (c.phase == Phase.RETURNING) return; startDroneReload(c, c.level.m_7654_().m_129783_().m_46467_()); FlameAttack.stop(c); c.phase = Phase.RETURNING; c.returnAt = now; c.beacon.m_146870_(); for (DroneUnit u : c.drones) if (u.craft != null) u.craft.navigation.reset(); }
  private static void noPath(Call c, ServerPlayer player, long now) { beginReturn(c, now); MissionManager.radio(player, "message.firesupport.drone_no_path"); sendState(player); }

  /**
   * Runs once per tick. The heading turns toward the player's facing, and the height follows the
   * player within a limit. followDy records this tick's change for liftTogether.
   */
  private static void updateFormation(ServerPlayer player, Formation f) {
      long now = clock(player); if (!Double.isFinite(f.heading)) f.heading = player.m_146908_(); if (!Double.isFinite(f.height)) f.height = player.m_20186_();
      if (f.turnedAt == now) return; f.heading = DroneFormation.turn(f.heading, player.m_146908_()); f.verticalLimit = DroneFormation.verticalLimit(f.height, player.m_20186_()); double before = f.height; f.height = DroneFormation.followHeight(f.height, player.m_20186_()); f.followDy = f.height - before; f.turnedAt = now; refreshStations(player, f);
  }

  private static Formation returnFormation(Call c, ServerPlayer player) {
    // An idle formation of the same profile is used so returning drones land on their standby
    // stations.
    Formation idle = IDLE.get(player.m_20148_()); if (idle != null && idle.profile.equals(c.profile)) c.returnFormation = idle;
    else if (c.returnFormation == null) c.returnFormation = CALLS.values().stream().filter(peer -> peer != c && peer.owner.equals(c.owner) && peer.level == c.level && peer.phase == Phase.RETURNING && peer.profile.equals(c.profile) && peer.returnFormation != null).map(peer -> peer.returnFormation).findFirst().orElseGet(() -> new Formation(c.profile));
    updateFormation(player, c.returnFormation); return c.returnFormation;
  }

  /**
   * Picks a return station that is free and visible from the player, with a ray aimed at the
   * drone's mid-height. The current holding index is kept if still good, else the first good index
   * in list order. If none qualifies, the station is cleared and the goals are empty.
   */
  private static List<Vec3> returnGoals(Call c, ServerPlayer player, DroneUnit u) {
    Formation f = returnFormation(c, player); BeaconEntity d = u.craft; List<Vec3> points = holdingPoints(player, f, u.slot); Vec3 caller = player.m_146892_(); int selected = f.holding[u.slot];
    if (!freeHolding(f, u.slot, d, points.get(selected)) || player.m_9236_().m_45547_(new ClipContext(caller, points.get(selected).m_82520_(0, d.m_20206_() * .5, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_() != HitResult.Type.MISS) {
      selected = -1; for (int i = 0; i < points.size(); i++) if (freeHolding(f, u.slot, d, points.get(i)) && player.m_9236_().m_45547_(new ClipContext(caller, points.get(i).m_82520_(0, d.m_20206_() * .5, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS) { selected = i; break; }
    }
    if (selected < 0) { f.stations[u.slot] = null; return List.of(); }
    f.holding[u.slot] = selected; f.stations[u.slot] = points.get(selected); f.selectedAt[u.slot] = clock(player); return List.of(f.stations[u.slot]);
  }
  private static boolean follow(Call c,ServerPlayer player,double speed){
    // Returns false as soon as any drone's navigation tick fails. While FLYING the drones use the
    // formation's speed and vertical limit and face its heading.
    for(DroneUnit u:c.drones)if(u.craft!=null&&!u.craft.m_213877_()){Formation f=IDLE.get(player.m_20148_());List<Vec3>goals=c.phase==Phase.RETURNING?returnGoals(c,player,u):f!=null&&f.profile.equals(c.profile)?standbyGoals(player,f,u.slot,u.craft):List.of(home(player,c.profile.droneCount(),u.slot));if(!u.craft.navigation.tick(u.craft,goals,c.phase==Phase.FLYING?DroneFormation.followSpeed(f!=null?f.verticalLimit:.12):speed,c.phase==Phase.FLYING&&f!=null?f.verticalLimit:Double.POSITIVE_INFINITY))return false;if(c.phase==Phase.FLYING){u.craft.m_146922_((float)stationYaw(player,c.profile.droneCount()));u.craft.m_146926_(0);}}return true;
  }
  @SubscribeEvent
  public static void tick(TickEvent.LevelTickEvent e){
    // End-of-tick cleanup removes stowing drones whose transition has finished, and owners with
    // none left.
    if(e.phase!=TickEvent.Phase.END||!(e.level instanceof ServerLevel level))return; STOWING.values().forEach(ds -> ds.removeIf(d -> { if (d.m_9236_() == level && d.stowing() && d.droneTransitionAge(0.0F) >= DroneTransition.STOW_TICKS) d.m_146870_(); return d.m_213877_(); })); STOWING.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    for(Call c:List.copyOf(CALLS.values())){
      if(c.level!=level)continue;ServerPlayer player=level.m_7654_().m_6846_().m_11259_(c.owner);long now=level.m_46467_();
      // Aborts when the owner is gone, dead, a spectator or elsewhere, or after 3800 ticks, which
      // is inside the 4000-tick beacon and lease lifetime.
      if(player==null||!player.m_6084_()||player.m_5833_()||player.m_284548_()!=level||now-c.created>3800L){finish(c,true);continue;}
      // While the beacon exists, the aim point tracks it; once it is gone the call is marked lost.
      if(!c.beacon.m_213877_()){c.last=c.beacon.attachmentPoint();c.normal=c.beacon.worldNormal();}else lost(c);if(c.done)continue;
      // A drone removed mid-mission aborts the whole call.
      if(c.profile.drone()&&c.drones.stream().anyMatch(u->u.craft!=null&&u.craft.m_213877_())){finish(c,true);continue;}
      if(c.phase==Phase.FLYING){if(!follow(c,player,.8))finish(c,true);continue;}
      // Aborts if, after 400 ticks, any drone is unreachable, or if following fails. Finishes
      // normally when every drone is within 0.55 of its return station.
      if(c.phase==Phase.RETURNING){if(now-c.returnAt>400L&&c.drones.stream().anyMatch(u->u.craft.navigation.unreachable())||!follow(c,player,1.15)){finish(c,true);continue;}if (c.drones.stream().allMatch(u -> { Formation f = returnFormation(c, player); return u.craft != null && f.stations[u.slot] != null && u.craft.m_20182_().m_82554_(f.stations[u.slot]) < .55; })) finish(c, false);continue;}
      scheduledRounds(c,now);if(c.done)continue;
      // The call is done firing when no deferred rounds remain and all volleys are out. Flame
      // calls also wait for their last interval, and blast rounds must all be gone unless the
      // drones return at once.
      if(c.scheduled.isEmpty()&&c.emitted>=c.profile.volleys()&&(!c.profile.flameMode()||now>=c.fireAt)&&(immediateReturn(c)||c.rounds.stream().allMatch(Entity::m_213877_))){if(c.profile.drone())beginReturn(c,now);else finish(c,false);continue;}
      // While chunks load, drones are told to wait and nothing fires. Any failed path sends the
      // whole call home. A drone fires only within 2 of its station, within attack distance, and
      // with a clear view.
      if(c.profile.drone()){if(!MissionChunks.ready(level,c.id)){for(DroneUnit u:c.drones)if(u.craft!=null)u.craft.navigation.waitingForChunks(now);continue;}for(DroneUnit u:c.drones){if(u.craft==null||u.emitted>=c.profile.volleys())continue;if(!u.craft.navigation.tick(u.craft,approach(c,u),1.05)||(u.craft.navigation.unreachable()&&MissionChunks.ready(level,c.id))){noPath(c,player,now);break;}Vec3 station=u.craft.navigation.destination();if(station==null||u.craft.m_20182_().m_82554_(station)>2||u.craft.m_20182_().m_82554_(c.last)>c.profile.attackDistance()+1.0E-6||!visible(c,u.craft.m_20182_()))continue;
        Vec3 muzzle=u.craft.m_20182_().m_82520_(0,-.15,0);
        // Flame mode needs chunks along the full flame reach, or the call aborts.
        if(c.profile.flameMode()&&!extend(c,muzzle,muzzle.m_82549_(c.last.m_82546_(muzzle).m_82541_().m_82490_(c.profile.flameReach())),c.profile.spread()+1)){finish(c,true);break;}
        // The first emission switches the call to ATTACKING, and each drone keeps its own
        // interval.
        if(MissionChunks.ready(level,c.id)&&now>=u.fireAt){c.phase=Phase.ATTACKING;emit(c,u,muzzle);u.emitted++;u.fireAt=now+c.profile.interval();}
      }
      // Call progress is the slowest drone's volley count, and the latest next-fire tick.
      c.emitted=c.drones.stream().mapToInt(u->u.emitted).min().orElse(0);c.fireAt=c.drones.stream().mapToLong(u->u.fireAt).max().orElse(0);
      if(!c.done&&c.phase!=Phase.RETURNING&&immediateReturn(c)&&c.emitted>=c.profile.volleys())beginReturn(c,now);continue;
    }
    // Gunship calls need chunks from the sky muzzle to the target, widened by the spread and
    // impact reach, or they abort.
    Vec3 muzzle=sky(c);if(!extend(c,muzzle,c.last,c.profile.spread()+c.profile.impactReach()+2)){finish(c,true);continue;}
    // A gunship whose payment has not started rechecks the environment before each volley.
    if(MissionChunks.ready(level,c.id)&&now>=c.fireAt&&c.emitted<c.profile.volleys()){if(c.payment!=null&&!c.payment.started()&&!MissionManager.environmentAllowed(player,c.last)){finish(c,true);continue;}c.phase=Phase.ATTACKING;emit(c,null,muzzle);c.emitted++;c.fireAt=now+c.profile.interval();}
    }
  }

  /**
   * Sends home every live, non-returning drone call of the holder in this level, and returns how
   * many drones were recalled.
   */
  public static int recall(ServerPlayer p) { if (!p.m_6084_() || p.m_5833_() || !(p.m_21205_().m_41720_() instanceof BeaconGunItem gun) || !gun.drone) return 0; int count = 0; for (Call c : List.copyOf(CALLS.values())) if (c.owner.equals(p.m_20148_()) && c.level == p.m_284548_() && c.profile.drone() && !c.done && c.phase != Phase.RETURNING) { beginReturn(c, c.level.m_46467_()); count += c.drones.size(); }
    MissionManager.radio(p, count > 0 ? "message.firesupport.drone_recalled" : "message.firesupport.drone_recall_none"); sendState(p); return count; }

  /**
   * Builds one status per slot. A slot on a mission reports that call's phase; otherwise recovery
   * comes before reload, then ready at home, else waiting.
   */
  public static List<BeaconNetwork.DroneStatus> droneStatuses(ServerPlayer p, BeaconProfile profile) {
    if (!profile.drone()) return List.of(); ArrayList<BeaconNetwork.DroneStatus> result = new ArrayList<>(); BeaconMagazine b = magazine(p, profile); Formation f = IDLE.get(p.m_20148_());
    for (int i = 0; i < profile.droneCount(); i++) {
      int slot = i;
      Call c = CALLS.values().stream().filter(call -> call.owner.equals(p.m_20148_()) && call.profile.id().equals(profile.id()) && call.drones.stream().anyMatch(u -> u.slot == slot)).findFirst().orElse(null);
      BeaconNetwork.DronePhase phase; if (c != null) { DroneUnit u = c.drones.stream().filter(unit -> unit.slot == slot).findFirst().orElseThrow(); phase = c.phase == Phase.RETURNING ? BeaconNetwork.DronePhase.RETURNING : c.phase == Phase.FLYING ? BeaconNetwork.DronePhase.BEACON : u.emitted >= c.profile.volleys() ? BeaconNetwork.DronePhase.FINISHING : u.emitted > 0 ? BeaconNetwork.DronePhase.ATTACKING : BeaconNetwork.DronePhase.APPROACH; }
      else phase = clock(p) < b.slots.recoverAt[i] ? BeaconNetwork.DronePhase.RECOVERING : b.slots.reloadRemaining(clock(p), i) > 0 ? BeaconNetwork.DronePhase.RELOADING : f != null && f.profile.equals(profile) && atHome(p, f, i) ? BeaconNetwork.DronePhase.READY : BeaconNetwork.DronePhase.WAITING;
      // Remaining time is the longer of reload and recovery, capped at 2400 ticks.
      int reload = b.slots.reloadRemaining(clock(p), i), recovery = b.slots.recoverRemaining(clock(p), i), remaining = Math.min(2400, Math.max(reload, recovery));
      // The bar's total is the profile reload when recovery dominates, or the slot's stored reload
      // length, and never below remaining.
      int total = Math.max(remaining, recovery > reload ? profile.reload() : b.slots.reloadTicks[i]);
      result.add(new BeaconNetwork.DroneStatus(i, phase, remaining, total));
    }
    return List.copyOf(result);
  }

  /**
   * The HUD phase goes by priority: launch-ready, returning, attacking, any live call (tracking),
   * reloading or recovering, positioning for drone guns short of a full set, and finally ready.
   */
  public static void sendState(ServerPlayer p){if(!(p.m_21205_().m_41720_() instanceof BeaconGunItem item))return;BeaconProfile profile=BeaconCatalog.selected(p.m_21205_(),item.drone,false);BeaconMagazine b=magazine(p,profile);List<Call>cs=CALLS.values().stream().filter(c->c.owner.equals(p.m_20148_())&&c.profile.id().equals(profile.id())).toList();int ready=profile.drone()?readyDrones(p,profile):0;int remaining=profile.drone()?b.droneRemaining(clock(p),profile.droneCount()):b.remaining(clock(p));boolean launchReady=profile.drone()&&(profile.individual()?ready>0:ready==profile.droneCount());boolean recovery=profile.drone()&&droneStatuses(p,profile).stream().anyMatch(s->s.phase()==BeaconNetwork.DronePhase.RECOVERING);String phase=launchReady?"ready":cs.stream().anyMatch(c->c.phase==Phase.RETURNING)?"returning":cs.stream().anyMatch(c->c.phase==Phase.ATTACKING)?"attacking":!cs.isEmpty()?"tracking":remaining>0?recovery?"recovering":"reloading":profile.drone()&&ready<profile.droneCount()?"positioning":"ready";
    // Individual drones show the ready count, salvo drones show 1 only when all are ready, and
    // gunships show magazine ammo.
    int ammo=profile.drone()?profile.individual()?ready:ready==profile.droneCount()?1:0:b.ammo;
    // The last value counts the holder's drones out on non-returning calls in this level.
    BeaconNetwork.toPlayer(p,new BeaconNetwork.State(profile.id(),ammo,profile.capacity(),remaining,cs.size(),b.drones,ready,phase,droneStatuses(p,profile),(int)CALLS.values().stream().filter(c->c.owner.equals(p.m_20148_())&&c.level==p.m_284548_()&&c.profile.drone()&&c.phase!=Phase.RETURNING).mapToLong(c->c.drones.size()).sum()));}

  @SubscribeEvent
  public static void playerTick(TickEvent.PlayerTickEvent e){if(e.phase!=TickEvent.Phase.END||!(e.player instanceof ServerPlayer p))return;
    boolean eligible=p.m_6084_()&&!p.m_5833_()&&p.m_21205_().m_41720_() instanceof BeaconGunItem gun&&gun.drone;
    // Putting the drone gun away, dying or spectating retires the idle formation.
    if(!eligible)retire(p,IDLE.remove(p.m_20148_()));
    else{BeaconProfile profile=BeaconCatalog.selected(p.m_21205_(),true,false);BeaconMagazine b=magazine(p,profile);long now=clock(p);Formation idle=formation(p,profile);if(idle!=null)liftTogether(p,idle);if(idle!=null)for(int i=0;i<profile.droneCount();i++){BeaconEntity d=idle.crafts.get(i);if(d!=null&&!d.m_213877_()){List<Vec3> goals=standbyGoals(p,idle,i,d);double vertical=idle.verticalLimit;if(idle.holding[i]==0&&!goals.isEmpty())vertical=Math.max(vertical,DroneFormation.verticalLimit(d.m_20186_(),goals.get(0).f_82480_));d.navigation.tick(d,goals,DroneFormation.followSpeed(vertical),vertical);d.m_146922_((float)idle.heading);d.m_146926_(0);if((b.slots.ready(now,profile.droneCount())&1<<i)!=0&&atHome(p,idle,i)){if(idle.readyOrder[i]==0)idle.readyOrder[i]=++readyOrder;}else idle.readyOrder[i]=0;}}}
    // State is pushed every fourth tick.
    if(p.f_19797_%4==0)sendState(p);}

  // moves the whole idle formation vertically in one step when every drone can follow
  private static void liftTogether(ServerPlayer p,Formation f){
    // dy is this tick's formation height change; a change under 1e-6 does nothing.
    long now=clock(p);if(f.movedAt==now)return;f.movedAt=now;double dy=f.followDy;if(Math.abs(dy)<1.0E-6)return;
    List<BeaconEntity>crafts=f.crafts.stream().filter(Objects::nonNull).filter(d->!d.m_213877_()).toList();if(crafts.isEmpty())return;
    for(int i=0;i<f.crafts.size();i++){BeaconEntity d=f.crafts.get(i);if(d==null||d.m_213877_())continue;
      // The expected Y before this tick's change. Every drone must sit at its nominal point within
      // 0.03 of it, or no drone moves.
      double previous=f.height-dy+DroneFormation.slots(f.profile.droneCount()).get(i).height();
      if(f.holding[i]!=0||Math.abs(d.m_20186_()-previous)>.03||!DroneNavigation.clear(d,d.m_20182_(),d.m_20182_().m_82520_(0,dy,0)))return;
      AABB swept=d.m_20191_().m_82363_(0,dy,0).m_82400_(.04);
      // The swept box must not hit any other live, non-stowing drone outside this formation.
      if(!d.m_9236_().m_6443_(BeaconEntity.class,swept,peer->peer!=d&&peer.kind()==BeaconEntity.DRONE&&!peer.m_213877_()&&!peer.stowing()&&!crafts.contains(peer)).isEmpty())return;}
    for(BeaconEntity d:crafts)d.flyTo(d.m_20182_().m_82520_(0,dy,0));
  }

  private static BeaconEntity resume(ServerPlayer p, BeaconProfile profile, int slot) {
    // Redeploys a drone still mid-stow in the same level, profile and slot, so it is not replaced
    // with a fresh spawn.
    List<BeaconEntity> list = STOWING.get(p.m_20148_()); if (list == null) return null;
    for (BeaconEntity d : List.copyOf(list)) if (!d.m_213877_() && d.droneTransitionAge(0.0F) < DroneTransition.STOW_TICKS && d.m_9236_() == p.m_9236_() && d.profile.equals(profile) && d.formationSlot == slot) { list.remove(d); d.deploy(false); return d; }
    return null;
  }

  /**
   * Drones stow when the player is alive and present in their level; otherwise they are removed.
   * Stations and ready order are cleared either way.
   */
  private static void retire(ServerPlayer p, Formation f) {
    if (f == null) return;
    for (int slot = 0; slot < f.crafts.size(); slot++) {
      BeaconEntity d = f.crafts.get(slot);
      if (d == null || d.m_213877_()) continue; f.stations[slot] = null; f.readyOrder[slot] = 0;
      if (d.m_9236_() == p.m_9236_() && p.m_6084_() && !p.m_5833_()) { d.stow(); STOWING.computeIfAbsent(p.m_20148_(), id -> new ArrayList<>()).add(d); } else d.m_146870_();
    }
  }
  private static void discard(Formation f){if(f!=null)f.crafts.stream().filter(Objects::nonNull).forEach(Entity::m_146870_);}
  /**
   * Aborts all the owner's calls, then removes their idle and stowing drones.
   */
  private static void cancel(UUID owner){for(Call c:List.copyOf(CALLS.values()))if(c.owner.equals(owner))finish(c,true);discard(IDLE.remove(owner));List<BeaconEntity>retiring=STOWING.remove(owner);if(retiring!=null)retiring.forEach(Entity::m_146870_);}
  @SubscribeEvent
  public static void logout(PlayerEvent.PlayerLoggedOutEvent e){cancel(e.getEntity().m_20148_());}
  @SubscribeEvent
  public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e){cancel(e.getEntity().m_20148_());}
  @SubscribeEvent
  public static void stopping(ServerStoppingEvent e){for(Call c:List.copyOf(CALLS.values()))finish(c,true);IDLE.values().forEach(BeaconSupport::discard);IDLE.clear();STOWING.values().forEach(ds->ds.forEach(Entity::m_146870_));STOWING.clear();FlameAttack.reset();DroneNavigation.resetBudget();}
  @SubscribeEvent
  public static void unload(LevelEvent.Unload e){for(Call c:List.copyOf(CALLS.values()))if(c.level==e.getLevel())finish(c,true);IDLE.entrySet().removeIf(entry->{if(entry.getValue().crafts.stream().filter(Objects::nonNull).anyMatch(d->d.m_9236_()==e.getLevel())){discard(entry.getValue());return true;}return false;});STOWING.values().forEach(ds->ds.removeIf(d->{if(d.m_9236_()==e.getLevel()){d.m_146870_();return true;}return false;}));STOWING.entrySet().removeIf(entry->entry.getValue().isEmpty());if(e.getLevel() instanceof ServerLevel level)FlameAttack.unload(level);}
}
