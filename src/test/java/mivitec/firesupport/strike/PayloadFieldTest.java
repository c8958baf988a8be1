/*
 * Tests the support fields that bombing payloads leave behind and the per-level cap on fields. A
 * static EntityJoinLevelEvent listener records every SupportField that joins a server level into
 * JOINED; strike selects a pattern, aims, places a pig and clears JOINED just before the attack
 * click, so JOINED then holds only that strike's fields. clientFields reads the fields in the
 * client world. The napalm part floods part of the flight line first so that landing in water can
 * be checked, and the cap test adds fields directly through SupportFields.
 */
package mivitec.firesupport.strike;

import host.Game;
import host.StartExample;
import mivitec.firesupport.FireSupport;
import mivitec.firesupport.client.input.ClientController;
import mivitec.firesupport.common.field.SupportField;
import mivitec.firesupport.common.field.SupportFields;
import mivitec.firesupport.common.logistics.LogisticsService;
import mivitec.firesupport.common.pattern.BombPayload;
import mivitec.firesupport.common.pattern.PatternCatalog;
import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.strike.SupportNetwork;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** J04: smoke and napalm payloads of a bombing strike leave support fields. */
class PayloadFieldTest {
    /**
     * Only fields joining a ServerLevel are kept, so client copies are not counted twice.
     */
    private static final List<SupportField> JOINED = new ArrayList<>();
    static {
        MinecraftForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            if (e.getLevel() instanceof ServerLevel && e.getEntity() instanceof SupportField f) JOINED.add(f);
        });
    }

    @TempDir
    Path world;

    private static List<SupportField> clientFields(Game game) {
        return StreamSupport.stream(game.client.f_91073_.m_104735_().spliterator(), false)
                .filter(e -> e instanceof SupportField).map(e -> (SupportField) e).toList();
    }

    /** Selects the pattern as the selection screen does, aims, puts a pig at the centre and clicks attack. */
    private static Pig strike(Game game, String pattern) {
        // Slot 0 is the slot the bombing item is placed in, and three ticks let the selection take
        // effect before aiming.
        SupportNetwork.CHANNEL.sendToServer(new SupportNetwork.SelectPattern(0, new ResourceLocation("firesupport", pattern)));
        game.tick(3);
        AirPlay.aim(game);
        assertEquals("", ClientController.previewProblem(), "route prepared");
        Vec3 c = ClientController.aimCenter();
        Pig pig = new Pig(EntityType.PIG, game.level);
        pig.m_146884_(new Vec3(c.f_82479_, 64, c.f_82481_));
        game.level.m_7967_(pig);
        // Cleared after the pig spawns and before the click, so fields from an earlier strike
        // never count.
        JOINED.clear();
        AirPlay.click(game, 0);
        assertTrue(AirPlay.hud(game).contains("Bombing run"), pattern + " accepted");
        return pig;
    }

    @Test
    void smokeAndNapalmLeaveFields() {
        try (Game game = StartExample.start(world)) {
            var account = LogisticsService.account(game.player);
            // 1000 SP, so the 40 SP smoke cost is easy to check against 960.
            account.grant(1000);
            account.unlock("firesupport:bombing/veil_smoke");
            account.unlock("firesupport:bombing/veil_napalm");
            game.player.m_150109_().m_6836_(0, new ItemStack(FireSupport.BOMBING.get()));
            game.tick(5);

            Pig inSmoke = strike(game, "bombing/veil_smoke");
            assertEquals(960, account.points(), "veil_smoke costs 40 SP");
            // Waits up to 300 ticks for six fields, one per bomb of this pattern.
            for (int i = 0; i < 300 && JOINED.size() < 6; i++) game.tick(1);
            assertEquals(6, JOINED.size(), "one smoke field per bomb");
            long created = game.level.m_46467_();
            game.tick(2);
            // Fields must sit below 66, so near the ground at 64.
            assertTrue(JOINED.stream().allMatch(f -> f.payload().type() == BombPayload.Type.SMOKE && f.m_20186_() < 66));
            List<SupportField> seen = clientFields(game);
            assertEquals(6, seen.size(), "the fields reach the client");
            // More than 850 of the 900 ticks left shows the client got the duration from the spawn
            // data.
            assertTrue(seen.stream().allMatch(f -> f.payload().type() == BombPayload.Type.SMOKE && f.remaining() > 850), "spawn data");
            // 840 ticks later the smoke is still standing, and the pig must still have its full 10
            // health.
            game.tick(840);
            assertEquals(10F, inSmoke.m_21223_(), "smoke does not hurt");
            assertFalse(JOINED.get(0).m_213877_(), "the smoke still stands near the end of its 900 ticks");
            // Ticks up to the creation time plus 905, 5 ticks past the 900-tick duration.
            game.tick((int) (created + 905 - game.level.m_46467_()));
            assertTrue(JOINED.stream().allMatch(f -> f.m_213877_()), "the smoke ends after its duration");
            assertTrue(clientFields(game).isEmpty(), "and is gone on the client");

            // napalm: the far half of the line (beyond z 52, the planes fly +z) lies under water
            for (int x = -12; x <= 12; x++)
                for (int z = 52; z <= 80; z++) game.level.m_46597_(new BlockPos(x, 64, z), Blocks.WATER.m_49966_());
            Pig inFire = strike(game, "bombing/veil_napalm");
            // Waits up to 300 ticks for the pig's health to drop below 10.
            for (int i = 0; i < 300 && inFire.m_21223_() == 10F; i++) game.tick(1);
            assertTrue(inFire.m_21223_() < 10, "napalm hurts the pig");
            assertTrue(inFire.m_6060_(), "and sets it on fire");
            game.tick(100);
            assertFalse(JOINED.isEmpty(), "napalm fields on dry ground");
            // Every napalm field has to lie short of z 52, since the bombs that land in water
            // leave none.
            assertTrue(JOINED.stream().allMatch(f -> f.payload().type() == BombPayload.Type.NAPALM && f.m_20189_() < 52),
                    "napalm landing in water is quenched");
            assertTrue(JOINED.size() < 6, "some bombs fell into the water");
            int fires = 0;
            // Counts fire at height 64 on the dry part of the line, z from 20 to 52.
            for (int x = -20; x <= 20; x++)
                for (int z = 20; z <= 52; z++) if (game.level.m_8055_(new BlockPos(x, 64, z)).m_60713_(Blocks.FIRE)) fires++;
            assertTrue(fires > 0, "napalm sets blocks on fire");
        }
    }

    /** At 256 fields in a level, adding one discards the field with the least time left. */
    @Test
    void fieldsAreCappedPerLevel() {
        try (Game game = StartExample.start(world)) {
            var smoke = PatternCatalog.get(new ResourceLocation("firesupport", "bombing/veil_smoke"), SupportKind.BOMBING, false);
            // The oldest field is added first and gets five ticks of age, so it has less time left
            // than any added after it.
            SupportField oldest = SupportField.create(game.level, new Vec3(0, 64, 0), smoke, null, 0);
            SupportFields.add(oldest);
            game.tick(5);
            // 255 more fields bring the level to exactly 256.
            for (int i = 1; i < 256; i++) SupportFields.add(SupportField.create(game.level, new Vec3(i, 64, 0), smoke, null, 0));
            assertEquals(256, SupportFields.active(game.level).size());
            // The 257th field leaves the count at 256, and the field removed has to be the oldest
            // one.
            SupportFields.add(SupportField.create(game.level, new Vec3(0, 64, 9), smoke, null, 0));
            assertEquals(256, SupportFields.active(game.level).size());
            assertTrue(oldest.m_213877_(), "the field with the least time left made room");
        }
    }
}
