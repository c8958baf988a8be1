/*
 * Builds and draws target markers: camera-facing corner brackets around a designated entity or
 * point, and a flat ring at a missile aim point. beaconFrame and entityFrame turn the player's
 * current aim into a Frame, or null when nothing should be drawn. render, missile and brackets
 * then write shapes into a caller-supplied BufferBuilder under a pose matrix. Every shape is made
 * of quads of four opaque position-and-colour vertices, so the buffer must already accept quads in
 * that format.
 */
package mivitec.firesupport.client.targeting;

import com.mojang.blaze3d.vertex.BufferBuilder;

import mivitec.firesupport.common.beacon.BeaconCatalog;
import mivitec.firesupport.common.beacon.BeaconGunItem;
import mivitec.firesupport.common.config.ClientPreferences;
import mivitec.firesupport.common.targeting.AimTrace;
import mivitec.firesupport.common.targeting.WeaponTargeting;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class TargetIndicator {
    /**
     * Full thickness of each bracket stroke; stroke offsets each edge by half of it, and
     * entityFrame adds a quarter of it to the height clearance.
     */
    public static final double WIDTH = 0.1;
    public static final int RED = 105, GREEN = 225, BLUE = 255;
    private static final Minecraft MC = Minecraft.m_91087_();
    private TargetIndicator() {}
    public record Frame(Vec3 center, double radius, int entityId,
                        int red, int green, int blue) {}
    /**
     * Returns null when there is no level or player, a screen is open, the m_5833_ check holds, or
     * brackets are off in the client preferences; otherwise the aim is traced at the range of the
     * beacon selected on the held gun.
     */
    public static Frame beaconFrame(float partialTick) {
        if (MC.f_91073_ == null || MC.f_91074_ == null || MC.f_91080_ != null || MC.f_91074_.m_5833_()
                || !ClientPreferences.TARGET_BRACKETS.get()) return null;
        ItemStack stack = MC.f_91074_.m_21205_();
        if (!(stack.m_41720_() instanceof BeaconGunItem gun)) return null;
        AimTrace.Designation aim = AimTrace.designate(
                MC.f_91074_,
                BeaconCatalog.selected(stack, gun.drone, true).range());
        // Block or miss designations give no brackets here; only entity hits go on to entityFrame.
        return aim.type() == AimTrace.ENTITY
                ? entityFrame(aim, partialTick, RED, GREEN, BLUE) : null;
    }
    /**
     * Also gives null when frameAligned fails against the weapon range, or when the id no longer
     * resolves to an entity in the client level.
     */
    public static Frame entityFrame(AimTrace.Designation aim, float partialTick,
                                    int red, int green, int blue) {
        if (MC.f_91073_ == null || MC.f_91074_ == null || aim.type() != AimTrace.ENTITY
                || !AimTrace.frameAligned(MC.f_91074_, aim,
                        WeaponTargeting.range(MC.f_91074_, true))) {
            return null;
        }
        Entity entity = MC.f_91073_.m_6815_(aim.entityId());
        if (entity == null) return null;
        // Interpolates the feet between the previous and current coordinates by partialTick, so
        // the frame moves smoothly between ticks.
        Vec3 feet = new Vec3(
                Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        // Half-size grows with the larger body dimension: 0.6 wide and 1.8 tall gives 1.8 * 0.65 =
        // 1.17.
        double radius = Math.max(entity.m_20205_(), entity.m_20206_()) * 0.65;
        Vec3 center = entity.m_20191_().m_82399_().m_82549_(feet.m_82546_(entity.m_20182_()));
        // keep the frame above the interpolated feet position
        center = new Vec3(center.f_82479_,
                Math.max(center.f_82480_, feet.f_82480_ + radius + 0.05 + WIDTH * 0.25), center.f_82481_);
        // With feet at y 64, radius 1.17 and a box centre at 64.9, the clamp raises the centre to
        // 64 + 1.17 + 0.05 + 0.025 = 65.245, so centre minus radius is 64.075, just above the
        // feet.
        return new Frame(center, radius, entity.m_19879_(), red, green, blue);
    }
    public static void render(BufferBuilder buffer, Matrix4f pose, Frame frame,
                              Camera camera) {
        if (frame == null) return;
        brackets(buffer, pose, frame.center(), frame.radius(), camera,
                frame.red(), frame.green(), frame.blue());
    }
    public static void missile(BufferBuilder buffer, Matrix4f pose,
                               AimTrace.Designation aim,
                               Camera camera, float partialTick,
                               int red, int green, int blue) {
        if (!aim.hit()) return;
        Vec3 center = aim.point().m_82520_(0.0, 0.08, 0.0);
        // The ring spans radius 0.5 to 0.6 in a horizontal plane, since every vertex keeps the
        // centre's y.
        double radius = 0.55;
        // flat ring of 48 quads around the aim point
        for (int i = 0; i < 48; i++) {
            // Segment i covers angles i*PI/24 to (i+1)*PI/24, so 48 segments close the circle at
            // 2*PI; vertices go inner, outer, outer, inner to form one quad.
            double a = i * Math.PI / 24.0;
            double b = (i + 1) * Math.PI / 24.0;
            vertex(buffer, pose, center.m_82520_(Math.cos(a) * (radius - 0.05),
                    0.0, Math.sin(a) * (radius - 0.05)), red, green, blue);
            vertex(buffer, pose, center.m_82520_(Math.cos(a) * (radius + 0.05),
                    0.0, Math.sin(a) * (radius + 0.05)), red, green, blue);
            vertex(buffer, pose, center.m_82520_(Math.cos(b) * (radius + 0.05),
                    0.0, Math.sin(b) * (radius + 0.05)), red, green, blue);
            vertex(buffer, pose, center.m_82520_(Math.cos(b) * (radius - 0.05),
                    0.0, Math.sin(b) * (radius - 0.05)), red, green, blue);
        }
        // An entity frame takes priority; a non-entity aim gets fixed 0.65 brackets at the hit
        // point, while an entity aim that entityFrame rejects gets only the ring.
        if (ClientPreferences.TARGET_BRACKETS.get()) {
            Frame frame = entityFrame(aim, partialTick, red, green, blue);
            if (frame != null) render(buffer, pose, frame, camera);
            else if (aim.type() != AimTrace.ENTITY) {
                brackets(buffer, pose, aim.point(), 0.65, camera, red, green, blue);
            }
        }
    }
    public static void brackets(BufferBuilder buffer, Matrix4f pose, Vec3 center,
                                double radius, Camera camera,
                                int red, int green, int blue) {
        Vec3 right = new Vec3(camera.m_252775_()).m_82490_(radius);
        Vec3 up = new Vec3(camera.m_253028_()).m_82490_(radius);
        Vec3 normal = right.m_82537_(up).m_82541_();
        for (int x : new int[]{-1, 1}) {
            for (int y : new int[]{-1, 1}) {
                // Corners lie at centre plus or minus each camera axis; each arm runs back toward
                // the centre for 35% of radius, so radius 1 gives arms 0.35 long.
                Vec3 corner = center.m_82549_(right.m_82490_(x)).m_82549_(up.m_82490_(y));
                stroke(buffer, pose, corner, corner.m_82546_(right.m_82490_(x * 0.35)),
                        normal, red, green, blue);
                stroke(buffer, pose, corner, corner.m_82546_(up.m_82490_(y * 0.35)),
                        normal, red, green, blue);
            }
        }
    }
    private static void stroke(BufferBuilder buffer, Matrix4f pose, Vec3 a, Vec3 b,
                               Vec3 normal, int red, int green, int blue) {
        // Perpendicular to the stroke inside the bracket plane and scaled to WIDTH / 2 = 0.05, so
        // the quad a+side, b+side, b-side, a-side is 0.1 wide.
        Vec3 side = normal.m_82537_(b.m_82546_(a)).m_82541_().m_82490_(WIDTH * 0.5);
        vertex(buffer, pose, a.m_82549_(side), red, green, blue);
        vertex(buffer, pose, b.m_82549_(side), red, green, blue);
        vertex(buffer, pose, b.m_82546_(side), red, green, blue);
        vertex(buffer, pose, a.m_82546_(side), red, green, blue);
    }
    private static void vertex(BufferBuilder buffer, Matrix4f pose, Vec3 point,
                               int red, int green, int blue) {
        int alpha = 255;
        buffer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_,
                (float) point.f_82481_).m_6122_(red, green, blue, alpha).m_5752_();
    }
}
