/*
 * Looks up the targeting range of the weapon a player holds by dispatching on the item type.
 * Support items use their kind's selected pattern, and satellite items and beacon guns use the
 * selected entry of their own catalogs. Anything else gets the configured legacy range, and the
 * client flag is passed through to each catalog.
 */
package mivitec.firesupport.common.targeting;

import mivitec.firesupport.common.beacon.BeaconCatalog;
import mivitec.firesupport.common.beacon.BeaconGunItem;
import mivitec.firesupport.common.config.SupportConfig;
import mivitec.firesupport.common.pattern.PatternCatalog;
import mivitec.firesupport.common.satellite.SatelliteCatalog;
import mivitec.firesupport.common.satellite.SatelliteItem;
import mivitec.firesupport.common.strike.SupportItem;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class WeaponTargeting {

    public static double range(Player player, boolean client) {
        // Chooses between two held stacks by a player-state check, then measures that stack with
        // the overload below.
        return range(player, player.m_6117_() ? player.m_21211_() : player.m_21205_(), client);
    }

    /** Range of the selected entry for the held support item, or the legacy request range otherwise. */
    public static double range(Player player, ItemStack stack, boolean client) {
        if (stack.m_41720_() instanceof SupportItem item) {
            return PatternCatalog.selected(stack, item.kind, client).range();
        }
        if (stack.m_41720_() instanceof SatelliteItem) return SatelliteCatalog.selected(stack, client).range();
        if (stack.m_41720_() instanceof BeaconGunItem gun) return BeaconCatalog.selected(stack, gun.drone, client).range();
        // Also covers an empty or unrelated stack.
        return SupportConfig.legacyRequestRange();
    }

    private WeaponTargeting() {}
}
