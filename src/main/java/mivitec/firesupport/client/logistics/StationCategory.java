/*
 * Sorts logistics recipes into the player-facing groups of the station menus and gives each group
 * a translated title. For equipment, of() matches the result's path against a fixed list of names.
 * For other results it searches the catalogs in a set order: beacons without drones, then beacons
 * with drones, then patterns of each support kind, then satellites. Results found in none of these
 * fall into OTHER, and of() never returns ALL.
 */
package mivitec.firesupport.client.logistics;

import mivitec.firesupport.common.beacon.BeaconCatalog;
import mivitec.firesupport.common.logistics.LogisticsRecipe;
import mivitec.firesupport.common.pattern.PatternCatalog;
import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.satellite.SatelliteCatalog;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/** Player-facing grouping for development trees and manufacturing menus. */
public enum StationCategory {
    ALL, BOMBING, STRAFING, ARTILLERY, MISSILE, GUNSHIP, DRONE, SATELLITE, OTHER;

    public Component title() {
        // Builds the key from the lower-case constant name, so DRONE looks up "category.drone".
        return StationScreen.tr("category." + name().toLowerCase(Locale.ROOT));
    }

    /** Equipment is grouped by its item path; other results by the catalog
     * that lists them. */
    public static StationCategory of(LogisticsRecipe recipe) {
        var path = recipe.result().m_135815_();
        if (recipe.equipment()) {
            // Paths must match exactly; any equipment path not listed falls to OTHER.
            return switch (path) {
                case "bombing_terminal" -> BOMBING;
                case "strafing_terminal" -> STRAFING;
                case "artillery_marker" -> ARTILLERY;
                case "laser_designator" -> MISSILE;
                case "beacon_gun" -> GUNSHIP;
                case "drone_beacon_gun" -> DRONE;
                case "satellite_designator" -> SATELLITE;
                default -> OTHER;
            };
        }
        // The non-drone choices are searched first, so an id listed in both catalogs is grouped as
        // GUNSHIP.
        for (var drone : new boolean[] { false, true }) {
            if (BeaconCatalog.choices(drone, true).stream()
                    .anyMatch(choice -> choice.id().equals(recipe.result()))) {
                return drone ? DRONE : GUNSHIP;
            }
        }
        for (var kind : SupportKind.values()) {
            for (var pattern : PatternCatalog.choices(kind, true)) {
                if (pattern.id().equals(recipe.result())) {
                    // Depends on each SupportKind name matching one of these constants; valueOf
                    // throws IllegalArgumentException if one does not.
                    return valueOf(kind.name());
                }
            }
        }
        // Satellites are checked last, after every beacon and pattern catalog.
        return SatelliteCatalog.choices(true).stream().anyMatch(profile -> profile.id().equals(recipe.result()))
                ? SATELLITE : OTHER;
    }
}
