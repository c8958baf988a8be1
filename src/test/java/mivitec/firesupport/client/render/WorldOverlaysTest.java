package mivitec.firesupport.client.render;

import com.mojang.blaze3d.vertex.BufferUploader;
import host.Game;
import host.StartExample;
import mivitec.firesupport.FireSupport;
import mivitec.firesupport.client.input.ClientController;
import mivitec.firesupport.client.targeting.AttackRangePreview;
import mivitec.firesupport.client.targeting.DesignationLaser;
import mivitec.firesupport.client.targeting.DroneAimIndicator;
import mivitec.firesupport.client.targeting.MarkerPreview;
import mivitec.firesupport.client.targeting.PreviewGeometryCache;
import mivitec.firesupport.common.beacon.BeaconEntity;
import mivitec.firesupport.common.field.SupportField;
import mivitec.firesupport.common.strike.SupportNetwork;
import mivitec.firesupport.common.strike.SupportProjectile;
import mivitec.firesupport.common.targeting.AimTrace;
import mivitec.firesupport.common.targeting.WeaponTargeting;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.CameraType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** J23: world overlays and entity renderers run on the renderer stand-in from their real inputs. */
class WorldOverlaysTest {
    @TempDir
    Path world;

    private Game game;
    private int slot;

    /** The item in the next hotbar slot, selected by the client, looking down at the ground ahead. */
    private void hold(Item item, float pitch) {
        slot++;
        game.player.m_150109_().m_6836_(slot, new ItemStack(item));
        game.client.f_91074_.m_150109_().f_35977_ = slot;
        game.client.f_91074_.m_146926_(pitch);
        game.tick(3);
    }

    /** Renders one frame and returns the vertices handed to the uploader. */
    private long frame() {
        long before = BufferUploader.drawnVertices();
        game.client.renderFrame(.5F);
        return BufferUploader.drawnVertices() - before;
    }

    private static long builds() {
        String d = PreviewGeometryCache.diagnostics();
        return Long.parseLong(d.substring(d.indexOf("zoneBuilds=") + 11, d.indexOf(' ')));
    }

    @Test
    void overlaysAndRenderersTakeTheirRealInputs() {
        try (Game g = StartExample.start(world)) {
            game = g;
            var mc = game.client;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            assertEquals(0, frame(), "nothing to show, nothing drawn");

            // A drone gun aimed at the ground: the ring lies on the hit face; the drone is rendered.
            hold(FireSupport.DRONE_GUN.get(), 30);
            game.tick(20);
            DroneAimIndicator.Target aim = DroneAimIndicator.target(.5F);
            assertEquals(new Vec3(0, 1, 0), aim.normal());
            assertEquals(64.0, aim.point().f_82480_, 1e-6);
            assertEquals(200, frame(), "48 ring quads and the two bars of the cross");
            assertEquals(1, mc.renderedEntities(), "the drone (the first-person viewer is not drawn)");

            // A gunship gun: its aim preview, then the active range the server reports for the fired beacon.
            hold(FireSupport.BEACON_GUN.get(), 20);
            assertTrue(frame() > 0);
            assertTrue(AttackRangePreview.meshBuilds() > 0 && AttackRangePreview.renderedVertices() > 0, "preview ring built on the terrain");
            mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND);
            game.tick(30);
            BeaconEntity beacon = entities(BeaconEntity.class).stream().filter(b -> b.kind() == 0).findFirst().orElseThrow();
            assertTrue(AttackRangePreview.collect(.5F).stream().anyMatch(a -> a.active() && a.center().m_82554_(beacon.attachmentPoint(.5F)) < .1),
                    "the ActiveRanges ring sits on the stuck beacon");
            long before = AttackRangePreview.meshBuilds();
            frame();
            assertTrue(AttackRangePreview.meshBuilds() > before);

            // Aiming an air terminal fills the footprint cache; the confirmed request's zone is drawn from the server's Zone.
            hold(FireSupport.BOMBING.get(), 0);
            game.player.setGameMode(GameType.CREATIVE);
            SupportNetwork.CHANNEL.sendToServer(new SupportNetwork.SelectPattern(slot, new ResourceLocation("firesupport", "bombing/veil_smoke")));
            game.tick(3);
            mc.f_91072_.m_233721_(mc.f_91074_, InteractionHand.MAIN_HAND);
            game.tick(2);
            before = builds();
            assertTrue(ClientController.aiming() && frame() > 0 && builds() > before, "aim footprint meshes built");
            game.tick(20);
            mc.f_91067_.m_91530_(0, 0, 1, 0);
            mc.f_91067_.m_91530_(0, 0, 0, 0);
            game.tick(12);
            assertFalse(ClientController.aiming(), "the attack click confirmed the strike");
            before = builds();
            assertTrue(frame() > 0 && builds() > before, "the zone the server sent is built and drawn");
            for (int i = 0; i < 300 && entities(SupportField.class).isEmpty(); i++) game.tick(1);
            assertFalse(entities(SupportField.class).isEmpty(), "the smoke payload left a field");
            frame();
            assertEquals(entities(Entity.class).size() - 1, mc.renderedEntities(), "fields, aircraft, beacons and rounds rendered");

            // Charging the artillery marker: the predicted arc runs from the hand to the ground.
            hold(FireSupport.ARTILLERY.get(), 50);
            mc.f_91067_.m_91530_(0, 1, 1, 0);
            game.tick(10);
            assertTrue(MarkerPreview.charging(mc.f_91074_));
            List<Vec3> arc = MarkerPreview.points(mc.f_91074_, .5F);
            assertTrue(arc.get(0).m_82554_(mc.f_91074_.m_146892_()) < 1, "starts at the hand");
            assertEquals(64.0, arc.get(arc.size() - 1).f_82480_, .05, "ends where it hits the ground");
            assertTrue(frame() > 0);
            mc.f_91067_.m_91530_(0, 1, 0, 0);
            game.tick(2);

            // Lasing in third person: the beam runs from the lens the player's layer recorded to the aim point.
            hold(FireSupport.MISSILE.get(), 10);
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            mc.f_91067_.m_91530_(0, 1, 1, 0);
            game.tick(5);
            assertTrue(frame() > 0);
            DesignationLaser.WorldSample beam = DesignationLaser.lastWorldSample();
            assertTrue(beam.from().m_82554_(mc.f_91074_.m_146892_()) < 1.5, "from the held designator");
            assertEquals(AimTrace.designate(mc.f_91074_, WeaponTargeting.range(mc.f_91074_, true)).point(), beam.at());
            mc.f_91067_.m_91530_(0, 1, 0, 0);

            // Every entity the client holds went through its renderer: beacons, rounds, drone, aircraft, marker, player.
            assertFalse(entities(SupportProjectile.class).isEmpty());
            assertEquals(entities(Entity.class).size(), mc.renderedEntities());
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        }
    }

    private <T extends Entity> List<T> entities(Class<T> type) {
        List<T> out = new java.util.ArrayList<>();
        for (Entity e : game.client.f_91073_.m_104735_()) if (type.isInstance(e)) out.add(type.cast(e));
        return out;
    }
}
