/*
 * Draws small square preview icons of fire-support plans into a GUI. An air plan is drawn as
 * filled capsule quads, and an artillery plan as a shaded footprint with impact points and blast
 * disks. Guidance and flame are fixed sketches. Each public method first fills the whole square
 * with the same background and then draws relative to the square's centre or edges. The air and
 * artillery previews pick one scale, so that the widest of several patterns fits inside the square
 * with four pixels of margin on each side, and different choices are drawn at the same scale.
 */
package mivitec.firesupport.client.screen;

import com.mojang.blaze3d.vertex.VertexConsumer;

import mivitec.firesupport.common.pattern.PatternCatalog;
import mivitec.firesupport.common.pattern.PatternGeometry;
import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.pattern.SupportPattern;
import mivitec.militaryarmscore.common.effect.CapsuleGeometry;


import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class SupportPlanPreview {
    public static void air(GuiGraphics graphics, SupportPattern.Profile profile, int x, int y, int size) {
        graphics.m_280509_(x, y, x + size, y + size, 0xFF102B32);
        var active = PatternGeometry.airBounds(profile);
        // The reference is the catalogue's default pattern of the same kind. Including its extent
        // in span means a small active pattern is drawn at the default's scale rather than
        // enlarged to fill the square.
        var reference = PatternGeometry.airBounds(PatternCatalog.get(PatternCatalog.defaultId(profile.kind()), profile.kind(), true));
        var span = Math.max(Math.max(active.width(), active.length()), Math.max(reference.width(), reference.length()));
        // The floor of 1.0 avoids dividing by zero for an empty pattern. Example: size 64 and span
        // 28 give scale 56 / 28 = 2 pixels per unit.
        var scale = (size - 8) / Math.max(1.0, span);
        // The active bounds' midpoint is subtracted from every vertex, so a pattern offset from
        // its origin still sits in the middle of the square.
        var contentAlong = (active.minAlong() + active.maxAlong()) / 2.0;
        var contentAcross = (active.minAcross() + active.maxAcross()) / 2.0;
        // Half a physical pixel offset so the quads land on pixel centres
        var pixel = 0.5 / Minecraft.m_91087_().m_91268_().m_85449_();
        var centreX = x + size / 2.0 + pixel;
        var centreY = y + size / 2.0 + pixel;
        var buffer = graphics.m_280091_().m_6299_(RenderType.m_285907_());
        var pose = graphics.m_280168_().m_85850_().m_252922_();
        for (var band : PatternGeometry.airBands(profile)) {
            // Bands with no width or length would give quads of zero area and are skipped before
            // slicing.
            if (band.width() <= 0 || band.length() <= 0) continue;
            // Keep very narrow bands at least about one screen pixel wide
            var width = Math.max(band.width(), 1.2 / (scale * Minecraft.m_91087_().m_91268_().m_85449_()));
            var slices = CapsuleGeometry.slices(width, band.length(), 0);
            // Each pair of consecutive slices becomes one quad, emitted back-left, front-left,
            // front-right, back-right. With fewer than two slices the band draws nothing.
            for (var index = 1; index < slices.size(); index++) {
                var back = slices.get(index - 1);
                var front = slices.get(index);
                // Each edge takes its own half-width from the capsule shape at its slice, so a
                // quad can be narrower at one end than the other.
                var half = CapsuleGeometry.halfWidth(back, width, band.length());
                var nextHalf = CapsuleGeometry.halfWidth(front, width, band.length());
                vertex(buffer, pose, band, back, -half, centreX, centreY, contentAlong, contentAcross, scale);
                vertex(buffer, pose, band, front, -nextHalf, centreX, centreY, contentAlong, contentAcross, scale);
                vertex(buffer, pose, band, front, nextHalf, centreX, centreY, contentAlong, contentAcross, scale);
                vertex(buffer, pose, band, back, half, centreX, centreY, contentAlong, contentAcross, scale);
            }
        }
    }

    /**
     * Draws a fixed icon that depends only on the square's position and size: a launcher with a
     * line to the target, a shell with a dashed curved trail, and a bracketed target marker.
     */
    public static void guidance(GuiGraphics graphics, int x, int y, int size) {
        graphics.m_280509_(x, y, x + size, y + size, 0xFF102B32);
        var shellX = x + size / 5;
        var shellY = y + size / 5;
        var targetX = x + size * 3 / 4;
        var targetY = y + size / 2;
        var launcherX = x + size / 5;
        var launcherY = y + size * 4 / 5;
        line(graphics, launcherX + 4, launcherY - 2, targetX, targetY, 0xFFD38158);
        graphics.m_280509_(launcherX - 4, launcherY - 3, launcherX + 4, launcherY + 1, 0xFFDBE8EE);
        graphics.m_280509_(launcherX - 3, launcherY + 1, launcherX, launcherY + 5, 0xFF92B1BC);

        var previousX = shellX + 4;
        var previousY = shellY;
        // Across 24 steps, x moves linearly while y grows with blend squared, so the trail bends
        // down into the target. At blend 1, x is targetX - 4, so the trail ends just short of the
        // target block.
        for (var step = 1; step <= 24; step++) {
            var blend = step / 24.0;
            var currentX = (int) Math.round(shellX + 4 + (targetX - shellX - 8) * blend);
            var currentY = (int) Math.round(shellY + (targetY - shellY) * blend * blend);
            // Every fourth segment is left out to give a dashed trail; previous still advances, so
            // the gaps fall in place.
            if (step % 4 != 0) line(graphics, previousX, previousY, currentX, currentY, 0xFF77E1D3);
            previousX = currentX;
            previousY = currentY;
        }
        // Two short strokes that meet at the trail's last point form an arrowhead.
        line(graphics, previousX - 3, previousY - 3, previousX, previousY, 0xFF77E1D3);
        line(graphics, previousX - 4, previousY, previousX, previousY, 0xFF77E1D3);

        graphics.m_280509_(shellX - 4, shellY - 1, shellX + 3, shellY + 2, 0xFFDBE8EE);
        line(graphics, shellX + 3, shellY - 1, shellX + 5, shellY, 0xFFDBE8EE);
        line(graphics, shellX - 4, shellY - 3, shellX - 2, shellY, 0xFFDBE8EE);
        line(graphics, shellX - 4, shellY + 4, shellX - 2, shellY + 1, 0xFFDBE8EE);
        graphics.m_280509_(targetX - 2, targetY - 2, targetX + 3, targetY + 3, 0xFFEFB574);
        // The four sign combinations place one L-shaped bracket six pixels out from each corner of
        // the target.
        for (var horizontal : new int[]{-1, 1})
            for (var vertical : new int[]{-1, 1}) {
                line(graphics, targetX + horizontal * 6, targetY + vertical * 6, targetX + horizontal * 3, targetY + vertical * 6, 0xFFEFB574);
                line(
                    graphics,
                    targetX + horizontal * 6,
                    targetY + vertical * 6,
                    targetX + horizontal * 6,
                    targetY + vertical * 3,
                    0xFFEFB574);
            }
    }

    public static void artillery(GuiGraphics graphics, SupportPattern.Profile profile, int x, int y, int size) {
        graphics.m_280509_(x, y, x + size, y + size, 0xFF102B32);
        // The span includes a blast radius on each side of the bounds, so blast disks at the edge
        // of the pattern stay inside the square.
        var span = Math.max(profile.boundWidth(), profile.boundLength()) + profile.blastRadius() * 2.0;
        // Taking the largest span over all artillery choices keeps every choice at one shared
        // scale.
        for (var other : PatternCatalog.choices(SupportKind.ARTILLERY, true))
            span = Math.max(span, Math.max(other.boundWidth(), other.boundLength()) + other.blastRadius() * 2.0);
        var scale = (size - 8) / Math.max(1.0, span);
        var centreX = x + size / 2.0;
        var centreY = y + size / 2.0;
        // The footprint is shaded by testing each pixel inside a two-pixel inner margin against
        // the pattern. The vertical offset is passed first, and both offsets are divided by scale.
        // This costs one containment test per pixel.
        for (var pixelX = x + 2; pixelX < x + size - 2; pixelX++)
            for (var pixelY = y + 2; pixelY < y + size - 2; pixelY++)
                if (PatternGeometry.contains(profile, (pixelY - centreY) / scale, (pixelX - centreX) / scale))
                    graphics.m_280509_(pixelX, pixelY, pixelX + 1, pixelY + 1, 0xFF1D464D);
        // Points are generated around the origin with zero yaw; x maps to screen x and z to screen
        // y. Each point gets a blast disk at least one pixel in radius, with a single-pixel centre
        // mark drawn on top of it.
        for (var point : PatternGeometry.artillery(profile, Vec3.f_82478_, 0.0F, 16807L)) {
            var markerX = (int) Math.round(centreX + point.f_82479_ * scale);
            var markerY = (int) Math.round(centreY + point.f_82481_ * scale);
            disk(graphics, markerX, markerY, Math.max(1.0, profile.blastRadius() * scale), 0xFF386D70);
            graphics.m_280509_(markerX, markerY, markerX + 1, markerY + 1, 0xFFEDBC78);
        }
    }

    /**
     * Range and width are only used as a ratio, so the flame's drawn length is fixed by size and
     * only its spread changes.
     */
    public static void flame(GuiGraphics graphics, double range, double width, int x, int y, int size) {
        graphics.m_280509_(x, y, x + size, y + size, 0xFF102B32);
        var spout = x + size / 2;
        var nozzle = y + size - 12;
        var end = y + 7;
        var drawnRange = nozzle - end;
        // The width is kept between 5 pixels and 28% of size. Example: size 64 gives drawnRange
        // 45, and width 3 with range 15 gives 45 * 3 / 15 = 9, which lies within 5 to 17.92.
        var drawnWidth = Math.max(5.0, Math.min(size * 0.28, drawnRange * width / Math.max(1.0, range)));
        for (var row = end; row < nozzle; row++) {
            // Progress is 1 at the far tip row and approaches 0 next to the nozzle, so the flame
            // widens with distance from the nozzle.
            var progress = (nozzle - row) / (double) drawnRange;
            var current = drawnWidth * progress;
            // A sine of progress pushes the outer edges in or out by up to 1.3 pixels.
            var flicker = 1.3 * Math.sin(progress * 23.0);
            var left = spout - current - flicker;
            var right = spout + current + flicker;
            graphics.m_280509_((int) left, row, (int) right + 1, row + 1, 0xFFC66236);
            graphics.m_280509_((int) (spout - current * 0.55), row, (int) (spout + current * 0.55) + 1, row + 1, 0xFFEDAA50);
            // The single-pixel core line stops short of the farthest 15% of the flame.
            if (progress < 0.85)
                graphics.m_280509_(spout, row, spout + 1, row + 1, 0xFFFFE3A1);
        }

        // The nozzle sketch sits in the 12 pixels left below the flame.
        line(graphics, spout - 9, nozzle + 4, spout + 9, nozzle + 4, 0xFF92B1BC);
        for (var side : new int[]{-1, 1}) {
            line(graphics, spout + side * 7, nozzle + 1, spout + side * 7, nozzle + 8, 0xFF92B1BC);
            line(graphics, spout + side * 10, nozzle + 1, spout + side * 4, nozzle + 1, 0xFF77E1D3);
            line(graphics, spout + side * 10, nozzle + 8, spout + side * 4, nozzle + 8, 0xFF77E1D3);
        }

        graphics.m_280509_(spout - 2, nozzle + 1, spout + 3, nozzle + 8, 0xFFDBE8EE);
    }

    /**
     * Fills a circle one row at a time. For row offset r, the half chord is sqrt(radius² − r²),
     * and ceil and floor round it inward. Example: radius 2.5 gives extent 3. Row 3 is skipped
     * because 3 > 2.5, and row 2 has half chord 1.5, so it fills columns centreX-1 to centreX+1.
     */
    private static void disk(GuiGraphics graphics, int centreX, int centreY, double radius, int color) {
        var extent = (int) Math.ceil(radius);
        for (var row = -extent; row <= extent; row++) {
            var half = Math.sqrt(Math.max(0.0, radius * radius - row * row));
            if (Math.abs(row) <= radius)
                graphics.m_280509_(
                    (int) Math.ceil(centreX - half),
                    centreY + row,
                    (int) Math.floor(centreX + half) + 1,
                    centreY + row + 1,
                    color);
        }
    }

    /**
     * Adds the band's own offset to the slice point and rotates by the band's yaw in degrees. It
     * then maps across to screen x and along to screen y, relative to the content centre and
     * scaled. Every vertex gets the same opaque colour.
     */
    private static void vertex(VertexConsumer buffer, Matrix4f pose, PatternGeometry.Band band, double along, double across, double centreX, double centreY, double contentAlong, double contentAcross, double scale) {
        var yaw = Math.toRadians(band.yaw());
        var cosine = Math.cos(yaw);
        var sine = Math.sin(yaw);
        var alongFinal = (along + band.along()) * cosine - (across + band.across()) * sine;
        var acrossFinal = (along + band.along()) * sine + (across + band.across()) * cosine;
        buffer.m_252986_(pose, (float) (centreX + (acrossFinal - contentAcross) * scale), (float) (centreY + (alongFinal - contentAlong) * scale), 0.0F)
            .m_6122_(115, 188, 181, 255).m_5752_();
    }

    // Bresenham line, capped at 1024 pixels
    private static void line(GuiGraphics graphics, int startX, int startY, int endX, int endY, int color) {
        var dx = Math.abs(endX - startX);
        var sx = startX < endX ? 1 : -1;
        var dy = -Math.abs(endY - startY);
        var sy = startY < endY ? 1 : -1;
        var error = dx + dy;
        var x = startX;
        var y = startY;
        // The endpoint is plotted before the return check. A line longer than 1024 steps is cut
        // short.
        for (var rawStep = 0; rawStep < 1024; rawStep++) {
            graphics.m_280509_(x, y, x + 1, y + 1, color);
            if (x == endX && y == endY) return;
            // Doubling the error term lets whole-number comparisons decide whether to step in x, y
            // or both.
            var doubled = error * 2;
            if (doubled >= dy) {
                error += dy;
                x += sx;
            }
            if (doubled <= dx) {
                error += dx;
                y += sy;
            }
        }
    }
    private SupportPlanPreview() {}
}
