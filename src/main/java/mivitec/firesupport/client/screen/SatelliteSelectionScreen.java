/*
 * Lets the player pick a satellite profile through the shared search, preview and details
 * selector, then sends the chosen id and the selector's slot to the server. There is no kind to
 * lock, so any SatelliteItem passes validHeld on every call. Guided profiles are described by beam
 * timing, and unguided ones by shot count with spread or radius.
 */
package mivitec.firesupport.client.screen;

import mivitec.firesupport.common.satellite.SatelliteCatalog;
import mivitec.firesupport.common.satellite.SatelliteItem;
import mivitec.firesupport.common.satellite.SatelliteNetwork;
import mivitec.firesupport.common.satellite.SatelliteProfile;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** In-game satellite profile chooser (search, preview and details). */
public final class SatelliteSelectionScreen extends AttackSelectionScreen<SatelliteProfile> {
  public SatelliteSelectionScreen() { super(Component.m_237115_("screen.firesupport.satellite_title")); }

  /**
   * Requires a local player, m_6117_ false and a SatelliteItem. It is rechecked on each call and
   * keeps no state.
   */
  @Override protected boolean validHeld() {
    return f_96541_.f_91074_ != null && !f_96541_.f_91074_.m_6117_()
        && f_96541_.f_91074_.m_21205_().m_41720_() instanceof SatelliteItem;
  }

  @Override protected List<SatelliteProfile> profiles() { return SatelliteCatalog.choices(true); }
  @Override protected ResourceLocation equipped() {
    return SatelliteCatalog.selected(f_96541_.f_91074_.m_21205_(), true).id();
  }
  @Override protected ResourceLocation id(SatelliteProfile value) { return value.id(); }
  @Override protected Component name(SatelliteProfile value) { return Component.m_237115_(value.nameKey()); }

  @Override protected Component summary(SatelliteProfile value) {
    // Guided profiles summarise beam duration. Otherwise a positive spread picks the rounds key
    // with the spread, and a spread of zero or below picks the hit-rounds key with the radius.
    return value.guided() ? tr("terminal_beam_duration", seconds(value.duration()))
        : tr(value.spread() > 0.0 ? "terminal_rounds" : "terminal_hit_rounds", value.count(), number(value.spread() > 0 ? value.spread() : value.radius()));
  }

  @Override protected List<Component> details(SatelliteProfile value) {
    // The mode string becomes part of the translation key, so each mode needs a matching
    // terminal_satellite_ entry. The third line ends with beam duration when guided and with shot
    // count otherwise.
    return List.of(tr("terminal_satellite_" + value.mode()),
        tr("satellite_area", number(value.spread() > 0 ? value.spread() : value.radius()), number(value.radius())),
        tr(value.guided() ? "satellite_time" : "satellite_shots", seconds(value.lock()), seconds(value.delay()),
            value.guided() ? seconds(value.duration()) : Integer.toString(value.count())),
        tr("weapon_range", number(value.range())),
        tr("terminal_satellite_damage", number(value.damage())),
        tr("terrain_strength", value.terrainStrength() > 0 ? number(value.terrainStrength())
            : Component.m_237115_("options.off")),
        tr(value.guided() ? "terminal_damage_interval" : "terminal_interval", value.interval()),
        tr("editor_price", value.cost(), seconds(value.cooldown())));
  }

  @Override protected String searchTerms(SatelliteProfile value) {
    // Search matches the translated mode text, not the profile name.
    return tr("terminal_satellite_" + value.mode()).getString();
  }

  @Override protected void commit(ResourceLocation id) {
    SatelliteNetwork.CHANNEL.sendToServer(new SatelliteNetwork.Select(slot, id));
  }

  @Override protected void preview(GuiGraphics g, SatelliteProfile value, int x, int y, int size) {
    // The preview uses only spread and count, so a profile with zero spread and only a radius is
    // drawn with zero spread.
    radialPreview(g, x, y, size, value.spread(), value.count(), false);
  }
}
