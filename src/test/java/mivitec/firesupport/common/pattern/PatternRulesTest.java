/*
 * Tests SupportPattern.fromJson across formats. Format 2 reads values as written and fills payload
 * defaults. Format 1 takes the kind's own defaults and accepts no payload, and format 3 is
 * refused. Further tests cover which fields draw warnings, and how BombPayload validates, saves
 * and loads.
 */
package mivitec.firesupport.common.pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PatternRulesTest {
    private static final ResourceLocation ID = new ResourceLocation("firesupport", "bombing/test");

    private static SupportPattern parse(String json) {
        return SupportPattern.fromJson(ID, JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    void format2ReadsLiteralsAndPayloadDefaults() {
        // A napalm payload with blast 6 and no other payload fields must give a duration of 1200,
        // a damage of 4, and a cost of -1 when no cost field is given.
        SupportPattern p = parse("{format:2,kind:bombing,layout:parallel,planes:3,rounds:12,width:30,length:60,"
                + "payload:napalm,blast:6}");
        assertEquals(SupportKind.BOMBING, p.kind());
        assertEquals(SupportPattern.Layout.PARALLEL, p.layout());
        assertEquals(30D, p.width());
        assertEquals(BombPayload.Type.NAPALM, p.payload().type());
        assertEquals(1200, p.payload().duration());
        assertEquals(4D, p.damage());
        assertEquals(-1, p.cost());
        SupportPattern back = SupportPattern.fromJson(ID, p.toJson());
        // The parser must accept its own toJson output and rebuild an equal pattern.
        assertEquals(p, back);
    }

    @Test
    void format2RejectsWhatTheRulesForbid() {
        // Each string breaks one rule: a misspelled blst key, parallel with 2 planes, a payload on
        // strafing, damage with smoke, napalm with blast 49, radial with 9 planes, interval on
        // strafing, and speed on artillery.
        assertThrows(IllegalArgumentException.class, () -> parse(
                "{format:2,kind:bombing,layout:line,planes:1,rounds:8,width:20,length:40,blst:4}"));
        assertThrows(IllegalArgumentException.class, () -> parse(
                "{format:2,kind:bombing,layout:parallel,planes:2,rounds:8,width:20,length:40}"));
        assertThrows(IllegalArgumentException.class, () -> parse(
                "{format:2,kind:strafing,layout:line,planes:1,rounds:8,width:20,length:40,payload:smoke}"));
        assertThrows(IllegalArgumentException.class, () -> parse(
                "{format:2,kind:bombing,layout:line,planes:1,rounds:8,width:20,length:40,payload:smoke,damage:3}"));
        assertThrows(IllegalArgumentException.class, () -> parse(
                "{format:2,kind:bombing,layout:line,planes:1,rounds:8,width:20,length:40,payload:napalm,blast:49}"));
        assertThrows(IllegalArgumentException.class, () -> parse(
                "{format:2,kind:bombing,layout:radial,planes:9,rounds:9,width:20,length:40}"));
        assertThrows(IllegalArgumentException.class, () -> parse(
                "{format:2,kind:strafing,layout:line,planes:1,rounds:8,width:20,length:40,interval:2}"));
        assertThrows(IllegalArgumentException.class, () -> parse(
                "{format:2,kind:artillery,layout:scatter,planes:1,rounds:8,width:20,speed:3}"));
    }

    @Test
    void format1ScalesTheKindDefaultsAndRefusesPayloads() {
        // Without a format field, the width and arrival given as 1 are replaced by the artillery
        // kind's areaWidth and arrivalTicks.
        SupportPattern p = parse("{kind:artillery,layout:focus,planes:1,rounds:1,width:1,length:1}");
        assertEquals(SupportKind.ARTILLERY.areaWidth(), p.width());
        assertEquals(SupportKind.ARTILLERY.arrivalTicks, p.arrival());
        assertThrows(IllegalArgumentException.class, () -> parse(
                "{kind:bombing,layout:line,planes:1,rounds:1,width:1,length:1,payload:smoke}"));
        assertThrows(IllegalArgumentException.class, () -> parse(
                "{format:3,kind:bombing,layout:line,planes:1,rounds:1,width:1,length:1}"));
    }

    @Test
    void warningsNameUnusedFields() {
        JsonObject missile = JsonParser.parseString(
                "{format:2,kind:missile,layout:guided,planes:1,rounds:1,width:20}").getAsJsonObject();
        // A format-2 missile with planes, rounds and width draws exactly one warning, while the
        // same kind without a format and with only width draws none.
        assertEquals(1, SupportPattern.warnings(missile).size());
        assertTrue(SupportPattern.warnings(JsonParser.parseString(
                "{kind:missile,layout:guided,width:1}").getAsJsonObject()).isEmpty());
    }

    @Test
    void payloadRulesAndSavedForm() {
        BombPayload smoke = new BombPayload(BombPayload.Type.SMOKE, 900, 0, 0);
        // A smoke payload is valid for bombing but not for artillery, and an explosive payload
        // with all zeros is refused even for bombing.
        assertThrows(IllegalArgumentException.class, () -> smoke.validate(SupportKind.ARTILLERY, 0, 8));
        assertDoesNotThrow(() -> smoke.validate(SupportKind.BOMBING, 0, 8));
        assertThrows(IllegalArgumentException.class,
                () -> new BombPayload(BombPayload.Type.EXPLOSIVE, 0, 0, 0).validate(SupportKind.BOMBING, 0, 8));
        BombPayload napalm = new BombPayload(BombPayload.Type.NAPALM, 1200, 20, 5);
        assertEquals(napalm, BombPayload.load(napalm.save()));
        CompoundTag old = napalm.save();
        // Removing BurnSeconds from a saved tag makes load report 2 burn seconds instead of the
        // saved value.
        old.m_128473_("BurnSeconds");
        assertEquals(2, BombPayload.load(old).burnSeconds());
    }
}
