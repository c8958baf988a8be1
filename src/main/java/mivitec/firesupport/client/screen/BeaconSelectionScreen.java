/*
 * Supplies the beacon-specific hooks of AttackSelectionScreen: the profile list from
 * BeaconCatalog, the id selected on the held stack, names, summaries, search text, detail lines
 * and a small preview drawing. validHeld stores the drone flag of the first BeaconGunItem it sees,
 * and profiles and equipped read that stored flag. commit passes the chosen id and the inherited
 * slot to the server as a BeaconNetwork Select message.
 */
package mivitec.firesupport.client.screen;

import mivitec.firesupport.common.beacon.BeaconCatalog;
import mivitec.firesupport.common.beacon.BeaconGunItem;
import mivitec.firesupport.common.beacon.BeaconNetwork;
import mivitec.firesupport.common.beacon.BeaconProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class BeaconSelectionScreen extends AttackSelectionScreen<BeaconProfile> {
    /**
     * Null until validHeld first sees a BeaconGunItem, then fixed for the life of this screen.
     */
    private Boolean drone;

    public BeaconSelectionScreen() {
        super(Component.m_237115_("screen.firesupport.beacon_title"));
    }

    @Override
    protected boolean validHeld() {
        // Returns false if the player reference is null, if m_6117_ is true, or if the held item
        // is not a BeaconGunItem.
        if (f_96541_.f_91074_ == null || f_96541_.f_91074_.m_6117_() || !(f_96541_.f_91074_.m_21205_().m_41720_() instanceof BeaconGunItem gun)) return false;
        // After the flag is stored, a gun whose drone flag differs makes validHeld return false.
        if (drone == null) drone = gun.drone;
        return drone == gun.drone;
    }

    @Override
    protected List<BeaconProfile> profiles() { return BeaconCatalog.choices(drone, true); }

    @Override
    protected ResourceLocation equipped() {
        return BeaconCatalog.selected(f_96541_.f_91074_.m_21205_(), drone, true).id();
    }

    @Override
    protected ResourceLocation id(BeaconProfile p) { return p.id(); }

    @Override
    protected Component name(BeaconProfile p) { return Component.m_237115_(p.nameKey()); }

    @Override
    protected Component summary(BeaconProfile p) {
        // Drone profiles show their drone count and single or all dispatch; the rest use the round
        // summary.
        return p.drone()
                ? tr("drone_dispatch", p.droneCount(), tr(p.individual() ? "drone_single" : "drone_all"))
                : roundSummary(p);
    }

    @Override
    protected String searchTerms(BeaconProfile p) {
        String key = p.drone() ? (p.individual() ? "drone_single" : "drone_all") : "beacon_ammo";
        // Joins the description text, possibly empty, and the formatted magazine and reload line
        // with one space.
        return description(p).getString() + " " + tr(key, p.magazine(), seconds(p.reload())).getString();
    }

    @Override
    protected List<Component> details(BeaconProfile p) {
        var out = new ArrayList<Component>();
        // The argument order follows the mode: flame gets duration, damage and interval, while
        // rounds get volleys, pellets and damage.
        out.add(tr(p.flameMode() ? "beacon_flame" : "beacon_rounds",
                p.flameMode() ? seconds(p.flameDuration()) : p.volleys(),
                p.flameMode() ? number(p.damage()) : p.pellets(),
                p.flameMode() ? seconds(p.interval()) : number(p.damage())));

        // The stored radii are doubled to show widths, so a hitRadius of 0.5 shows as 1; a
        // positive blast is shown as stored and takes precedence over penetration.
        out.add(p.flameMode()
                ? tr("beacon_flame_reach", number(p.flameReach()), number(p.spread() * 2))
                : tr(p.blast() > 0 ? "beacon_explosive" : (p.penetrate() ? "beacon_penetrate" : "beacon_pellet"),
                number(p.blast() > 0 ? p.blast() : p.hitRadius() * 2)));

        if (!p.flameMode()) {
            out.add(roundSummary(p));
        }
        out.add(tr("terminal_beacon_timing", seconds(p.delay()), seconds(p.interval()), number(p.speed())));
        out.add(tr("beacon_range", number(p.range()), p.cost()));
        if (p.flameMode()) out.add(tr("entity_burn", p.burnSeconds()));
        if (p.drone()) {
            if (p.hasProjectileRange()) out.add(tr("drone_projectile_range", number(p.projectileRange())));
            out.add(tr("drone_attack_distance", number(p.attackDistance())));
            out.add(tr("terminal_drone_count", p.droneCount()));
            out.add(tr("terminal_drone_dispatch", tr(p.individual() ? "drone_single" : "drone_all")));
            out.add(tr("drone_reload", seconds(p.reload())));
        } else {
            out.add(tr("beacon_ammo", p.magazine(), seconds(p.reload())));
        }
        // A terrain strength of zero or less shows the options.off text instead of a number.
        out.add(tr("terrain_strength", p.terrainStrength() > 0 ? number(p.terrainStrength()) : Component.m_237115_("options.off")));
        if (p.flameMode()) out.add(tr("terminal_ignition", tr("terminal_supported")));
        if (p.stall() > 0) out.add(tr("beacon_stall", number(p.stall())));
        return out;
    }

    private Component description(BeaconProfile p) {
        String key = p.nameKey() + ".description";
        // Falls back to m_237119_ when the I18n check on the description key fails.
        return I18n.m_118936_(key) ? Component.m_237115_(key) : Component.m_237119_();
    }

    private Component roundSummary(BeaconProfile p) {
        // The round total is volleys times pellets, so 3 volleys of 4 pellets show 12; unlike
        // details, radii here are not doubled.
        return p.spread() > 0
                ? tr("terminal_rounds", p.volleys() * p.pellets(), number(p.spread()))
                : tr(p.blast() > 0 ? "terminal_blast_rounds" : "terminal_hit_rounds",
                p.volleys() * p.pellets(), number(p.blast() > 0 ? p.blast() : p.hitRadius()));
    }

    @Override
    protected void commit(ResourceLocation id) {
        BeaconNetwork.CHANNEL.sendToServer(new BeaconNetwork.Select(slot, id));
    }

    @Override
    protected void preview(GuiGraphics g, BeaconProfile p, int x, int y, int size) {
        // Flame profiles get the flame shape; the others get a radial preview with one entry per
        // round.
        if (p.flameMode())
            SupportPlanPreview.flame(g, p.flameReach(), p.spread(), x, y, size);
        else
            radialPreview(g, x, y, size, p.spread(), p.flameMode() ? 12 : p.volleys() * p.pellets(), p.flameMode());
        // Markers are 4 wide and 2 tall on an 8 pixel step, so three drones fill x+4..8, x+12..16
        // and x+20..24.
        if (p.drone()) {
            // one marker per drone along the bottom edge of the preview
            for (int i = 0; i < p.droneCount(); i++)
                g.m_280509_(x + 4 + i * 8, y + size - 5, x + 8 + i * 8, y + size - 3, 0xFFEFB574);
        }
    }
}
