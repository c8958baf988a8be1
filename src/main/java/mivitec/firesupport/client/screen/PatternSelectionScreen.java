/*
 * Lists the attack patterns for one support kind in the shared search, preview and details
 * selector, then sends the chosen pattern id and the selector's slot to the server. The kind is
 * fixed by the first SupportItem that validHeld sees. Every later catalogue call, summary, detail
 * line, estimate and preview branches on that kind. First-arrival times are computed lazily per
 * pattern id by estimate, cached in a map, and dropped whenever catalogueChanged fires.
 */
package mivitec.firesupport.client.screen;

import mivitec.firesupport.common.pattern.BombPayload;
import mivitec.firesupport.common.pattern.PatternCatalog;
import mivitec.firesupport.common.pattern.PatternGeometry;
import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.pattern.SupportPattern;
import mivitec.firesupport.common.strike.AirPatternPlan;
import mivitec.firesupport.common.strike.RemoteLaunchPlan;
import mivitec.firesupport.common.strike.SupportItem;
import mivitec.firesupport.common.strike.SupportNetwork;
import mivitec.firesupport.common.targeting.AimTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Attack-pattern chooser using the shared search/preview selector; the choice is sent to the server. */
public final class PatternSelectionScreen extends AttackSelectionScreen<SupportPattern.Profile> {
  /**
   * Null until validHeld first accepts a SupportItem; after that it never changes for this screen
   * instance, because validHeld assigns it only while it is null.
   */
  private SupportKind kind;
  // First-arrival estimates per pattern, cleared whenever the catalogue changes
  private final Map<ResourceLocation, Integer> estimates = new HashMap<>();

  public PatternSelectionScreen() {
    super(Component.m_237115_("key.firesupport.patterns"));
  }

  /**
   * Fails when there is no local player, when m_6117_ is true, or when the item checked is not a
   * SupportItem. The first passing call locks kind, so switching to a SupportItem of another kind
   * keeps returning false.
   */
  @Override protected boolean validHeld() {
    if (f_96541_.f_91074_ == null || f_96541_.f_91074_.m_6117_()
        || !(f_96541_.f_91074_.m_21205_().m_41720_() instanceof SupportItem held)) return false;
    if (kind == null) kind = held.kind;
    return kind == held.kind;
  }

  @Override protected List<SupportPattern.Profile> profiles() { return PatternCatalog.choices(kind, true); }
  @Override protected void catalogueChanged() { estimates.clear(); }
  /**
   * Reads the pattern recorded for the locked kind and dereferences the local player without the
   * null check validHeld makes, so a player must be present.
   */
  @Override protected ResourceLocation equipped() { return PatternCatalog.selected(f_96541_.f_91074_.m_21205_(), kind, true).id(); }
  @Override protected ResourceLocation id(SupportPattern.Profile value) { return value.id(); }
  @Override protected Component name(SupportPattern.Profile value) { return Component.m_237115_(value.nameKey()); }
  @Override protected String searchTerms(SupportPattern.Profile value) { return Component.m_237115_(value.descriptionKey()).getString(); }

  @Override protected Component summary(SupportPattern.Profile value) {
    // Missiles show only count and blast radius; other kinds show counts followed by a footprint.
    if (kind == SupportKind.MISSILE) return tr("missile_summary", value.count(), number(value.blastRadius()));
    // For air strikes the footprint comes from airBounds instead of the profile's own bound width
    // and length; for other kinds air stays null and the profile bounds are used. Circular
    // patterns show a diameter from width in either case.
    PatternGeometry.Bounds air = kind.isAirStrike() ? PatternGeometry.airBounds(value) : null;
    return Component.m_237110_(kind.isAirStrike() ? "screen.firesupport.pattern_counts_air" : "screen.firesupport.pattern_counts",
        value.count(), value.planes()).m_130946_(" / ").m_7220_(value.circle()
        ? tr("pattern_diameter", number(value.width()))
        : Component.m_237113_(number(air == null ? value.boundWidth() : air.width()) + "×" + number(air == null ? value.boundLength() : air.length()) + "m"));
  }

  @Override protected List<Component> details(SupportPattern.Profile value) {
    List<Component> lines = new ArrayList<>();
    if (kind == SupportKind.BOMBING) lines.add(tr("pattern_bomb_columns", value.bombColumns()));
    // Band width is twice the blast radius. Spacing divides the pattern width by the plane count
    // only for parallel layouts, then halves it: width 24 with 3 parallel planes gives 24 / 3 /
    // 2.0 = 4, while any other layout gives 24 / 1 / 2.0 = 12.
    if (kind == SupportKind.STRAFING) lines.add(tr("strafe_bands", number(value.blastRadius() * 2),
        number(value.width() / (value.layout() == SupportPattern.Layout.PARALLEL ? value.planes() : 1) / 2.0)));
    // computeIfAbsent runs the aim-based estimate once per pattern id and reuses it until
    // catalogueChanged clears the map, so moving the aim afterwards does not refresh the shown
    // time.
    lines.add(tr("terminal_first_arrival", seconds(estimates.computeIfAbsent(value.id(), key -> estimate(value)))));
    // estimate divides distance by flightSpeed to get ticks, so flightSpeed is per tick and times
    // 20 gives per second: 1.5 becomes 30.
    if (kind.isAirStrike() || kind == SupportKind.MISSILE) lines.add(tr("pattern_speed", number(value.flightSpeed() * 20.0)));
    lines.add(tr(kind == SupportKind.STRAFING ? "pattern_strafe_damage" : "pattern_warhead", number(value.baseDamage()), number(value.blastRadius())));
    // A firing interval is listed only for kinds that are not air strikes.
    if (!kind.isAirStrike()) lines.add(tr("terminal_interval", value.interval()));
    lines.add(tr("editor_price", value.cost(), seconds(value.cooldown())));
    if (value.payload().persistent()) lines.add(tr("payload_duration", seconds(value.payload().duration())));
    // Napalm adds damage-over-time and burn lines, reusing baseDamage as the damage per interval.
    if (value.payload().type() == BombPayload.Type.NAPALM) lines.add(tr("napalm_damage", number(value.baseDamage()), seconds(value.payload().damageInterval())));
    if (value.payload().type() == BombPayload.Type.NAPALM) lines.add(tr("entity_burn", value.payload().burnSeconds()));
    lines.add(tr(kind == SupportKind.ARTILLERY ? "weapon_horizontal_range" : "weapon_range", number(value.range())));
    if (kind == SupportKind.MISSILE) {
      lines.add(tr("weapon_lock", seconds(value.lock())));
      lines.add(tr("weapon_turn_rate", number(value.turnRate())));
      lines.add(tr("terminal_guidance"));
    }
    // A terrain strength of zero or below shows the off label instead of a number.
    lines.add(tr("terrain_strength", value.terrainStrength() > 0.0 ? number(value.terrainStrength())
        : Component.m_237115_("options.off")));
    return lines;
  }

  @Override protected void commit(ResourceLocation id) {
    SupportNetwork.CHANNEL.sendToServer(new SupportNetwork.SelectPattern(slot, id));
  }

  /**
   * Returns ticks until first impact. It aims at the designated point within the pattern's range,
   * or on a miss at the same player value used as the launch origin. Air strikes and artillery
   * take the planned arrival plus 5 ticks, never less than arrivalTicks, and fall back to
   * arrivalTicks alone when the plan is null.
   */
  private int estimate(SupportPattern.Profile value) {
    LocalPlayer player = f_96541_.f_91074_;
    AimTrace.Designation aim = AimTrace.designate(player, value.range());
    Vec3 target = aim.hit() ? aim.point() : player.m_20182_();
    if (kind.isAirStrike()) {
      AirPatternPlan plan = AirPatternPlan.create(f_96541_.f_91073_, target, player.m_146908_(), value);
      return plan == null ? value.arrivalTicks() : Math.max(value.arrivalTicks(), plan.firstArrival + 5);
    }
    RemoteLaunchPlan.Origin origin = new RemoteLaunchPlan.Origin(player.m_20182_(), player.m_146908_());
    if (kind == SupportKind.MISSILE) {
      RemoteLaunchPlan.Missile plan = RemoteLaunchPlan.missile(f_96541_.f_91073_, target, origin);
      // Missiles add travel time to arrivalTicks: the m_82554_ value from launch start to target
      // divided by flightSpeed and rounded up. For example, 140 at speed 2 adds 70 ticks. With no
      // launch plan, a flat 140 ticks is added.
      return value.arrivalTicks() + (plan == null ? 140 : (int) Math.ceil(plan.start().m_82554_(target) / value.flightSpeed()));
    }
    RemoteLaunchPlan.Artillery plan = RemoteLaunchPlan.artillery(f_96541_.f_91073_, target, origin, value.artilleryDiameter());
    return plan == null ? value.arrivalTicks() : Math.max(value.arrivalTicks(), plan.flightTicks() + 5);
  }

  @Override protected void preview(GuiGraphics g, SupportPattern.Profile value, int x, int y, int size) {
    // The missile preview takes no profile and always draws the same guidance diagram.
    if (kind == SupportKind.MISSILE) SupportPlanPreview.guidance(g, x, y, size);
    else if (kind.isAirStrike()) SupportPlanPreview.air(g, value, x, y, size);
    else SupportPlanPreview.artillery(g, value, x, y, size);
  }
}
