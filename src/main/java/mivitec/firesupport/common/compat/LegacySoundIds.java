/*
 * Handles Forge's missing-mappings event for the sound-event registry. Each missing id in the
 * firesupport namespace whose name is found in ALIASES is redirected to the registered sound event
 * with the aliased name. Entries with no alias, or whose target is not registered, are left
 * unremapped.
 */
package mivitec.firesupport.common.compat;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

/** Remap release audio ids already saved by packs/worlds to canonical events. */
@Mod.EventBusSubscriber(modid = "firesupport")
public final class LegacySoundIds {
    /**
     * Keys and values are bare names without a namespace; missingMappings supplies the firesupport
     * namespace. Map.ofEntries rejects duplicate keys when the class initializes.
     */
    public static final Map<String, String> ALIASES = Map.<String, String>ofEntries(
            Map.entry("bulge_laser", "helios_laser_loop"),
            Map.entry("spritefall_impact", "luminous_rain_impact"),
            Map.entry("spritefall_beta", "orion_strike_impact"),
            Map.entry("kinetic150_impact", "kinetic_180mm_impact"),
            Map.entry("kinetic180_impact", "kinetic_240mm_impact"),
            Map.entry("autocannon_fire", "auto_cannon_fire"),
            Map.entry("cannon105_fire", "cannon_110mm_fire"),
            Map.entry("cannon120_fire", "cannon_120mm_fire"),
            Map.entry("cannon150_fire", "cannon_180mm_fire"),
            Map.entry("cannon180_fire", "cannon_240mm_fire"),
            Map.entry("gunship90_fire", "gunship_90mm_fire"),
            Map.entry("gunship90_impact", "gunship_90mm_impact"),
            Map.entry("gunship120_fire", "gunship_120mm_fire"),
            Map.entry("gunship120_impact", "gunship_120mm_impact"),
            Map.entry("gunship180_fire", "gunship_180mm_fire"),
            Map.entry("gunship180_impact", "gunship_180mm_impact"),
            Map.entry("gunship240_fire", "gunship_240mm_fire"),
            Map.entry("gunship240_impact", "gunship_240mm_impact"),
            Map.entry("gunshiprocket_fire", "gunship_180mm_rocket_fire"),
            Map.entry("gunshiprocket_impact", "gunship_180mm_rocket_impact"));

    /**
     * The class-level EventBusSubscriber annotation registers this method, so it must stay public
     * static.
     */
    @SubscribeEvent
    public static void missingMappings(MissingMappingsEvent event) {
        for (MissingMappingsEvent.Mapping<SoundEvent> mapping
                : event.getMappings(ForgeRegistries.Keys.SOUND_EVENTS, "firesupport")) {
            // The lookup uses the string from m_135815_ on the missing key, so ALIASES keys must
            // match that form exactly; for example, a value of bulge_laser resolves to
            // helios_laser_loop.
            String name = ALIASES.get(mapping.getKey().m_135815_());
            if (name == null) continue;
            SoundEvent target = ForgeRegistries.SOUND_EVENTS.getValue(
                    new ResourceLocation("firesupport", name));
            // A remap happens only when the registry returns a sound event for the target name;
            // otherwise the mapping is left as it was.
            if (target != null) mapping.remap(target);
        }
    }

    private LegacySoundIds() {
    }
}
