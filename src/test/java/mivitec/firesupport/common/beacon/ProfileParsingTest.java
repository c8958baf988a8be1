/*
 * Checks the beacon and satellite profile parsers against JSON text. Valid gunship, flame-drone
 * and shower profiles must parse, take renamed ids and carriers, fill defaults, and come back
 * equal through toJson. Each broken variant changes one field and must raise
 * IllegalArgumentException.
 */
package mivitec.firesupport.common.beacon;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import mivitec.firesupport.common.satellite.SatelliteProfile;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProfileParsingTest {
    /**
     * Unquoted keys and bare or single-quoted values parse because Gson's JsonParser.parseString
     * is lenient. Every broken-gunship case starts from a copy of this text, so the text must stay
     * valid on its own.
     */
    private static final String GUNSHIP = "{format:1,drone:false,carrier:'DE-203',magazine:4,reload:200,"
            + "trigger_interval:10,delay:40,volleys:3,interval:5,pellets:2,spread:4,damage:30,hit_radius:1,"
            + "blast:3,penetrate:false,speed:120,beacon_speed:40,range:128,stall:0,cost:50}";
    /**
     * The flame drone gives flame_reach but no attack_distance, so the attack distance, burn
     * seconds and projectile range asserted below are filled in by the parser.
     */
    private static final String FLAME_DRONE = "{format:1,drone:true,carrier:DRONE,magazine:1,reload:100,"
            + "trigger_interval:10,delay:20,volleys:20,interval:5,pellets:1,spread:1,damage:4,hit_radius:0.5,"
            + "blast:0,penetrate:false,speed:30,beacon_speed:40,range:96,stall:10,cost:20,attack:flame,flame_reach:10}";

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    void beaconParsesWithLegacyCarrierAndDefaultsAndRoundTrips() {
        // The id gunship/prototype150 comes back as prototype_150mm_cannon, and the carrier DE-203
        // comes back as HEAVY, so parsing renames both.
        BeaconProfile gunship = BeaconProfile.parse(new ResourceLocation("firesupport", "gunship/prototype150"), json(GUNSHIP));
        assertEquals("firesupport:gunship/prototype_150mm_cannon", gunship.id().toString());
        assertEquals("HEAVY", gunship.carrier());
        // The capacity equals the magazine of 4 given in the text.
        assertEquals(4, gunship.capacity());
        // Parsing toJson output under the renamed id must give an equal profile, so every field,
        // including the renamed ones, is written back.
        assertEquals(gunship, BeaconProfile.parse(gunship.id(), gunship.toJson()));

        BeaconProfile flame = BeaconProfile.parse(new ResourceLocation("firesupport", "drone/f"), json(FLAME_DRONE));
        assertEquals(6D, flame.attackDistance());
        assertEquals(2, flame.burnSeconds());
        assertEquals(0D, flame.projectileRange());
        assertEquals(flame, BeaconProfile.parse(flame.id(), flame.toJson()));
    }

    @Test
    void beaconRefusesBrokenProfiles() {
        ResourceLocation id = new ResourceLocation("firesupport", "gunship/x");
        // Five single-field breaks must each fail: an unknown key, penetrate on a profile with
        // blast 3, a fractional magazine, drone set true on a gunship carrier, and an
        // attack_distance of 12 on a flame drone whose flame_reach is 10.
        JsonObject extra = json(GUNSHIP);
        extra.addProperty("colour", 1);
        assertThrows(IllegalArgumentException.class, () -> BeaconProfile.parse(id, extra));
        JsonObject penetratingBlast = json(GUNSHIP);
        penetratingBlast.addProperty("penetrate", true);
        assertThrows(IllegalArgumentException.class, () -> BeaconProfile.parse(id, penetratingBlast));
        JsonObject fractional = json(GUNSHIP);
        fractional.addProperty("magazine", 3.5);
        assertThrows(IllegalArgumentException.class, () -> BeaconProfile.parse(id, fractional));
        JsonObject wrongCarrier = json(GUNSHIP);
        wrongCarrier.addProperty("drone", true);
        assertThrows(IllegalArgumentException.class, () -> BeaconProfile.parse(id, wrongCarrier));
        JsonObject shortFlame = json(FLAME_DRONE);
        shortFlame.addProperty("attack_distance", 12);
        assertThrows(IllegalArgumentException.class, () -> BeaconProfile.parse(id, shortFlame));
    }

    @Test
    void satelliteParsesModesAndRefusesBrokenOnes() {
        String shower = "{format:1,mode:shower,lock:40,delay:60,duration:1,count:5,interval:10,spread:8,"
                + "radius:3,damage:40,cooldown:600,cost:100}";
        SatelliteProfile p = SatelliteProfile.parse(new ResourceLocation("firesupport", "spritefall"), json(shower));
        // The id spritefall is renamed to luminous_rain during parsing.
        assertEquals("firesupport:luminous_rain", p.id().toString());
        assertEquals(41, p.firingTicks());
        assertFalse(p.guided());
        assertEquals(p, SatelliteProfile.parse(p.id(), p.toJson()));

        ResourceLocation id = new ResourceLocation("firesupport", "x");
        // A shower text switched to mode single, given a duration of 20, or given an extra key
        // must each be refused.
        assertThrows(IllegalArgumentException.class, () -> SatelliteProfile.parse(id,
                json(shower.replace("mode:shower", "mode:single"))));
        assertThrows(IllegalArgumentException.class, () -> SatelliteProfile.parse(id,
                json(shower.replace("duration:1", "duration:20"))));
        assertThrows(IllegalArgumentException.class, () -> SatelliteProfile.parse(id,
                json(shower.replace("cost:100", "cost:100,extra:1"))));
    }
}
