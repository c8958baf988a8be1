/*
 * Predicts and draws the arc an artillery marker would follow if thrown now. points samples the
 * arc from the throw math and tests it segment by segment with a reused preview projectile,
 * stopping at the first hit or at an unloaded position. displayPoints shifts that result for
 * drawing, and render turns it into a fading ribbon. The collider persists between calls and is
 * rebuilt when the player's level changes, and reset drops it. syncReleaseAim sends the client's
 * position, rotation and capped charge to the server.
 */
package mivitec.firesupport.client.targeting;

import com.mojang.blaze3d.vertex.BufferBuilder;

import mivitec.firesupport.FireSupport;
import mivitec.firesupport.common.strike.StrikeMath;
import mivitec.firesupport.common.strike.SupportNetwork;
import mivitec.firesupport.common.strike.SupportProjectile;
import mivitec.firesupport.common.targeting.AimTrace;
import mivitec.firesupport.common.targeting.MarkerBallistics;
import mivitec.firesupport.common.targeting.MarkerThrowMath;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Predicted flight path of the artillery marker while it is being charged. The first point
 *  is the marker's start position; the rest follow the throw velocity until the preview
 *  collider hits something. */
public final class MarkerPreview {
    /**
     * Preview projectile used only for hit tests, bound to the level it was created in.
     */
    private static SupportProjectile collider;
    /** How far the displayed arc is lowered below the predicted one. */
    public static final double DISPLAY_LOWERING = 0.12D;

    /** Drops the cached preview collider. */
    public static void reset() {
        collider = null;
    }

    private static StrikeMath.V value(Vec3 vec) {
        return new StrikeMath.V(vec.f_82479_, vec.f_82480_, vec.f_82481_);
    }
    private static Vec3 vector(StrikeMath.V vec) {
        return new Vec3(vec.x(), vec.y(), vec.z());
    }

    /**
     * True only for a living player who is not a spectator and is using the artillery item.
     */
    public static boolean charging(Player player) {
        return player != null && player.m_6084_() && !player.m_5833_()
            && player.m_6117_() && player.m_21211_().m_150930_(FireSupport.ARTILLERY.get());
    }

    /**
     * Floored at zero, so a negative count never reaches the velocity calculation.
     */
    public static double ticks(Player player, float partial) {
        return Math.max(0, player.m_21252_());
    }

    /** Sends the current position, look direction and charge to the server before release. */
    public static void syncReleaseAim() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (!charging(player) || mc.m_91403_() == null) {
            return;
        }
        // The position and rotation packet goes first, then the charge, which is capped at
        // CHARGE_TICKS.
        mc.m_91403_().m_104955_(new ServerboundMovePlayerPacket.PosRot(
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), player.m_146909_(), player.m_20096_()));
        SupportNetwork.CHANNEL.sendToServer(new SupportNetwork.MarkerCharge(
                Math.min(MarkerThrowMath.CHARGE_TICKS, player.m_21252_())));
    }

    public static List<Vec3> points(Player player, float partial) {
        // The start uses partial 1.0 and the velocity uses whole charge ticks, so the predicted
        // arc changes only between ticks.
        List<StrikeMath.V> arc = MarkerThrowMath.preview(
                value(MarkerBallistics.start(player, 1.0F)),
                value(MarkerBallistics.velocity(player, (int) ticks(player, partial)))
        );
        // A collider from another level is replaced, because hits must be tested in the player's
        // current level.
        if (collider == null || collider.m_9236_() != player.m_9236_()) {
            collider = SupportProjectile.previewMarker(player.m_9236_());
        }
        List<Vec3> out = new ArrayList<>();
        Vec3 previous = vector(arc.get(0));
        out.add(previous);
        for (int i = 1; i < arc.size(); i++) {
            Vec3 next = vector(arc.get(i));
            // Stops before an unloaded position, so the arc can end short without a hit.
            if (!AimTrace.loaded(player.m_9236_(), next)) {
                break;
            }
            // The collider is placed at each segment's start before testing that segment. The
            // returned location is appended, and the method returns as soon as the result is not a
            // miss, so the last point is the impact.
            collider.m_146884_(previous);
            HitResult hit = MarkerBallistics.hit(collider, player.m_20148_(), previous, next);
            out.add(hit.m_82450_());
            if (hit.m_6662_() != HitResult.Type.MISS) {
                return List.copyOf(out);
            }
            previous = next;
        }
        return List.copyOf(out);
    }

    /** The predicted points, moved to the partial-tick hand position and lowered for display.
     *  Applied after collision, so only the drawn arc moves, not the predicted impact. */
    public static List<Vec3> displayPoints(Player player, float partial) {
        // The offset is the start at partial minus the start at the tick, plus 0.12 downward. For
        // example, start y values of 64.30 and 64.40 give an offset y of -0.22.
        Vec3 displayOffset = MarkerBallistics.start(player, partial)
            .m_82546_(MarkerBallistics.start(player, 1.0F))
            .m_82520_(0.0D, -DISPLAY_LOWERING, 0.0D);
        List<Vec3> predicted = points(player, partial);
        List<Vec3> points = new ArrayList<>(predicted.size());
        for (Vec3 point : predicted) {
            points.add(point.m_82549_(displayOffset));
        }
        return List.copyOf(points);
    }

    /** Draws the arc as a camera-facing ribbon, skipping its first 0.6 blocks and fading it
     *  out between 4.8 and 6 blocks along the path. */
    public static void render(BufferBuilder builder, Matrix4f pose, Player player,
                              float partial, Vec3 camera) {
        List<Vec3> path = displayPoints(player, partial);
        final double hiddenLength = 0.6D;
        double traveled = 0.0D;
        // traveled accumulates path length and drives both the hidden start and the fade.
        for (int i = 1; i < path.size(); i++) {
            Vec3 start = path.get(i - 1);
            Vec3 end = path.get(i);
            Vec3 segment = end.m_82546_(start);
            double length = segment.m_82553_();
            // Zero-length segments are skipped because they have no direction for the side vector.
            if (length < 1.0e-6D) {
                continue;
            }
            double next = traveled + length;
            if (next <= hiddenLength) {
                traveled = next;
                continue;
            }
            // Trims a segment that crosses the hidden length. With traveled 0.4 and length 0.5,
            // local is 0.4, the start moves 40% along, and traveled becomes 0.6.
            if (traveled < hiddenLength) {
                double local = (hiddenLength - traveled) / length;
                start = start.m_82549_(segment.m_82490_(local));
                segment = end.m_82546_(start);
                traveled = hiddenLength;
            }
            // The side vector is perpendicular to the segment and to the view ray to its midpoint.
            // If that is degenerate, up is tried, then x.
            Vec3 side = segment.m_82537_(start.m_82549_(end).m_82490_(0.5D).m_82546_(camera));
            if (side.m_82556_() < 1.0e-8D) {
                side = segment.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
            }
            if (side.m_82556_() < 1.0e-8D) {
                side = segment.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
            }
            side = side.m_82541_();
            // Half-width grows by 0.0025 per block of camera distance, with a floor of 0.0015. At
            // 10 blocks it is 0.025, so the line keeps a similar on-screen size.
            double widthA = Math.max(0.0015D, start.m_82554_(camera) * 0.0025D);
            double widthB = Math.max(0.0015D, end.m_82554_(camera) * 0.0025D);
            Vec3 a = side.m_82490_(widthA);
            Vec3 b = side.m_82490_(widthB);
            int alphaA = alpha(traveled);
            int alphaB = alpha(next);
            traveled = next;
            vertex(builder, pose, start.m_82549_(a), alphaA);
            vertex(builder, pose, start.m_82546_(a), alphaA);
            vertex(builder, pose, end.m_82546_(b), alphaB);
            vertex(builder, pose, end.m_82549_(b), alphaB);
        }
    }

    /**
     * Alpha is a full 235 up to 4.8 blocks and 0 from 6 onward. At 5.4 the factor is 0.5, giving
     * 117.
     */
    private static int alpha(double traveled) {
        double local = Math.min(1.0D, Math.max(0.0D, (6.0D - traveled) / 1.2D));
        return (int) (235.0D * local);
    }

    private static void vertex(BufferBuilder builder, Matrix4f pose, Vec3 point, int alpha) {
        builder.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
            .m_6122_(255, 35, 25, alpha).m_5752_();
    }

    private MarkerPreview() {
    }
}
