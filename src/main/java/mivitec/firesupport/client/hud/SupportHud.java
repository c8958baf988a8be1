/*
 * Builds and draws a scaled support panel in the lower-left corner of the screen. Callers fill a
 * Panel through its chaining methods, then call render each frame. render first adds cost and
 * supply rows for the held weapon and applies any WeaponAvailability reason. It then sums the
 * panel height using the same spacing it later draws with. The last status and screen bounds are
 * kept in static fields for other code to read, and passing null clears them.
 */
package mivitec.firesupport.client.hud;

import mivitec.firesupport.client.logistics.LogisticsClient;
import mivitec.firesupport.common.beacon.BeaconNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Draws the weapon support panel. */
public final class SupportHud {
	/**
	 * Colours are ARGB with a full alpha byte.
	 */
	public static final int CYAN = 0xFF64DCF3;
	public static final int GREEN = 0xFF87E7B1;
	public static final int AMBER = 0xFFFFCC79;
	public static final int RED = 0xFFFF8675;
	public static final int TEXT = 0xFFEAF4F7;
	public static final int MUTED = 0xFF93ADB9;
	/**
	 * Layout is in unscaled pixels: WIDTH is the panel width before scaling, PAD the inner margin,
	 * LINE the height of one text line, and LABEL the minimum label column width.
	 */
	private static final int WIDTH = 180;
	private static final int PAD = 6;
	private static final int LINE = 10;
	private static final int LABEL = 46;
	/**
	 * Written by each render call and read through the accessors below; both are null until a
	 * panel is drawn and again after render is called with null.
	 */
	private static Status lastStatus;
	private static Bounds lastBounds;

	public record Row(Component label, Component value, int color) {
	}

	public record Notice(Component label, Component text, int color) {
	}

	public record Bounds(float left, float top, float width, float height) {
	}

	public record Status(Component badge, Component reason) {
	}

	public static Status lastStatus() {
		return lastStatus;
	}

	public static Bounds lastBounds() {
		return lastBounds;
	}

	/**
	 * Mutable description of one frame's panel; the builder methods return the same instance so
	 * calls can be chained.
	 */
	public static final class Panel {
		public Component category = Component.m_237119_();
		public Component title = Component.m_237119_();
		public Component badge = Component.m_237119_();
		public Component status = Component.m_237119_();
		public Component summary = Component.m_237119_();
		public Component keys = Component.m_237119_();
		public int color = CYAN;
		/**
		 * When set, WeaponAvailability returns it as the reason unless an environment, lock or
		 * cost problem comes first.
		 */
		public Component unavailableReason;
		/**
		 * While true, WeaponAvailability skips the cost and reloading checks.
		 */
		public boolean guiding;
		public final List<Row> rows = new ArrayList<>();
		public final List<Notice> notices = new ArrayList<>();
		/**
		 * Each drone gets an equal-width cell in a strip; an empty list hides the strip and adds
		 * no height.
		 */
		public List<BeaconNetwork.DroneStatus> drones = List.of();
		public Component progressLabel;
		public float progress;

		public Panel row(String label, Component value) {
			rows.add(new Row(t(label), value, TEXT));
			return this;
		}

		public Panel notice(String label, Component value, int color) {
			notices.add(new Notice(t(label), value, color));
			return this;
		}

		/**
		 * The fraction is clamped to 0..1, so 1.4 draws as 100%.
		 */
		public Panel bar(String label, float fraction) {
			progressLabel = t(label);
			progress = Mth.m_14036_(fraction, 0.0F, 1.0F);
			return this;
		}
	}

	/**
	 * Prefixes the key, e.g. t("cost") uses hud.firesupport.panel_cost; comparing such components
	 * is how the cost, supply and badge values are recognised later.
	 */
	public static Component t(String key, Object... args) {
		return Component.m_237110_("hud.firesupport.panel_" + key, args);
	}

	/**
	 * Returns 0 for empty text so empty sections add no height; otherwise returns how many lines
	 * the font wraps the text into at this width.
	 */
	private static int lines(Component text, int width) {
		return text.getString().isEmpty() ? 0 : Minecraft.m_91087_().f_91062_.m_92923_(text, width).size();
	}

	/**
	 * Draws each wrapped line LINE pixels apart and returns the y just below the last one, so
	 * callers can stack sections.
	 */
	private static int wrapped(GuiGraphics g, Component text, int x, int y, int width, int color) {
		var font = Minecraft.m_91087_().f_91062_;
		for (var line : font.m_92923_(text, width)) {
			g.m_280649_(font, line, x, y, color, false);
			y += LINE;
		}
		return y;
	}

	/**
	 * Label and text joined by a space; used both for measuring and drawing so notice heights
	 * agree.
	 */
	private static Component noticeText(Notice n) {
		return n.label.m_6881_().m_130946_(" ").m_7220_(n.text);
	}

	/**
	 * Phases not listed fall through to cyan.
	 */
	public static int droneColor(BeaconNetwork.DronePhase phase) {
		return switch (phase) {
			case READY -> GREEN;
			case ATTACKING, FINISHING, RELOADING -> AMBER;
			case RECOVERING -> RED;
			default -> CYAN;
		};
	}

	/** Draws the panel. A {@code null} panel clears the last bounds and status. */
	public static void render(GuiGraphics g, Panel p, int screenWidth, int screenHeight) {
		if (p == null) {
			lastBounds = null;
			lastStatus = null;
			return;
		}
		var player = Minecraft.m_91087_().f_91074_;
		var weapon = LogisticsClient.heldWeapon();
		if (player != null && weapon != null) {
			// Old cost and supply rows are removed first, so rendering the same panel every frame
			// replaces them instead of piling up duplicates.
			p.rows.removeIf(r -> r.label().equals(t("cost")) || r.label().equals(t("supply")));
			int heldCost = LogisticsClient.heldCost();
			p.row("cost", t(player.m_7500_() ? "sp_cost_free" : "sp_cost",
					String.format(Locale.ROOT, "%,d", heldCost)));
			// Supply turns red only for a non-creative player whose points are below the held
			// cost, e.g. 400 SP against a cost of 500.
			p.rows.add(new Row(t("supply"), Component.m_237113_(
					String.format(Locale.ROOT, "%,d SP", LogisticsClient.points())),
					!player.m_7500_() && LogisticsClient.points() < heldCost ? RED : GREEN));
		}
		/* An unavailable weapon overrides the badge, status and colour. */
		var reason = WeaponAvailability.reason(p);
		if (reason != null) {
			p.badge = t("badge_unavailable");
			p.status = reason;
			p.color = SupportHud.RED;
			// The notice repeating the reason is dropped because the reason is already shown as
			// the status.
			p.notices.removeIf(n -> n.text().getString().equals(reason.getString()));
		}
		lastStatus = new Status(p.badge.m_6881_(), p.status.m_6881_());
		var font = Minecraft.m_91087_().f_91062_;
		int inner = WIDTH - PAD * 2;
		// The label column fits the widest label plus 6 px, kept between LABEL and half the inner
		// width; e.g. a 60 px label gives 66, leaving 102 px for values.
		int labelWidth = Math.min(inner / 2, Math.max(LABEL,
				p.rows.stream().mapToInt(r -> font.m_92852_(r.label) + 6).max().orElse(LABEL)));
		int valueWidth = inner - labelWidth;
		// Each increment here mirrors how far the drawing code below advances y, so the background
		// and border fit the content; the leading 18 matches the header's LINE + 8.
		int height = 18 + lines(p.title, inner) * LINE + 3;
		if (!p.status.getString().isEmpty())
			height += lines(p.status, inner) * LINE + 2;
		if (!p.summary.getString().isEmpty())
			height += lines(p.summary, inner) * LINE + 2;
		if (p.progressLabel != null)
			height += LINE + 8;
		if (!p.drones.isEmpty())
			height += p.drones.stream().anyMatch(x -> x.reload() > 0) ? 29 : 19;
		for (var r : p.rows)
			height += Math.max(1, Math.max(lines(r.label, labelWidth - PAD), lines(r.value, valueWidth))) * LINE + 2;
		if (!p.keys.getString().isEmpty())
			height += 4 + lines(p.keys, inner) * LINE;
		for (var n : p.notices)
			height += 4 + lines(noticeText(n), inner - 4) * LINE;
		height += PAD;
		// Scale fits the panel within 36% of the screen width minus 8 and above a 68 px margin,
		// and never enlarges it; e.g. a 427 px wide screen gives (153.72 - 8) / 180 ≈ 0.81.
		float scale = Math.min(1, Math.min((screenWidth * 0.36f - 8) / WIDTH,
				(screenHeight - 68f) / height));
		float left = 6f;
		// The panel sits 6 px from the left edge, with its scaled bottom 52 px above the bottom of
		// the screen.
		float top = screenHeight - 52 - height * scale;
		lastBounds = new Bounds(left, top, WIDTH * scale, height * scale);
		// These three calls translate to (left, top) and scale, so everything below is drawn in
		// unscaled panel coordinates; the last call of render undoes them.
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(left, top, 0.0F);
		g.m_280168_().m_85841_(scale, scale, 1.0F);
		int y = 0;
		g.m_280509_(0, 0, WIDTH, height, 0xE6101C28);
		g.m_280637_(0, 0, WIDTH, height, 0xFF314A59);
		g.m_280509_(0, y, WIDTH, y + LINE + 5, 0xF01C303D);
		g.m_280509_(0, y, 2, height, p.color);
		g.m_280509_(PAD, y + 4, PAD + 3, y + 1 + LINE, p.color);
		g.m_280614_(font, p.category, PAD + 7, y + 3, MUTED, false);
		// The badge box is the badge text width plus 8 px, right-aligned inside the padding.
		int badge = font.m_92852_(p.badge) + 8;
		g.m_280509_(WIDTH - badge - PAD, y + 2, WIDTH - PAD, y + 3 + LINE, 0xFF263E4C);
		g.m_280614_(font, p.badge, WIDTH - badge - PAD + 4, y + 3, p.color, false);
		y += LINE + 8;
		y = wrapped(g, p.title, PAD, y, inner, TEXT) + 3;
		if (!p.status.getString().isEmpty())
			y = wrapped(g, p.status, PAD, y, inner, p.color) + 2;
		if (!p.summary.getString().isEmpty())
			y = wrapped(g, p.summary, PAD, y, inner, MUTED) + 2;
		if (p.progressLabel != null) {
			g.m_280614_(font, p.progressLabel, PAD, y, MUTED, false);
			String percent = Math.round(p.progress * 100) + "%";
			g.m_280056_(font, percent, WIDTH - PAD - font.m_92895_(percent), y, p.color, false);
			y += LINE + 1;
			// Twelve 12 px segments spaced 14 px apart span the 168 px inner width; e.g. progress
			// 0.55 gives 6.6, so segments 0–5 are full and segment 6 fills round(0.6 * 12) = 7 px.
			for (int i = 0; i < 12; i++) {
				int x = PAD + i * 14;
				g.m_280509_(x, y, x + 12, y + 3, 0xFF2B424E);
				int fill = Mth.m_14045_(Math.round((p.progress * 12 - i) * 12), 0, 12);
				if (fill > 0)
					g.m_280509_(x, y, x + fill, y + 3, p.color);
			}
			y += 7;
		}
		if (!p.drones.isEmpty()) {
			// Integer division can leave a few unused pixels at the right; each cell keeps a 2 px
			// gap.
			int cell = inner / p.drones.size();
			int h = p.drones.stream().anyMatch(x -> x.reload() > 0) ? 25 : 15;
			for (int i = 0; i < p.drones.size(); i++) {
				var d = p.drones.get(i);
				int x = PAD + i * cell;
				int color = droneColor(d.phase());
				g.m_280509_(x, y, x + cell - 2, y + h, 0xFF1C303D);
				g.m_280509_(x, y + h - 1, x + cell - 2, y + h, d.reload() > 0 ? 0xFF2B424E : color);
				if (d.reload() > 0) {
					// Reload is divided by 20 and rounded up to whole seconds, e.g. 30 becomes 2s.
					String s = (int) Math.ceil(d.reload() / 20.0) + "s";
					g.m_280137_(font, s, x + (cell - 2) / 2, y + 13,
							d.phase() == BeaconNetwork.DronePhase.RECOVERING ? RED : AMBER);
					// The bar grows as the reload runs down: reload 30 of total 60 fills half the
					// cell; max(1, ...) avoids dividing by a zero total.
					g.m_280509_(x, y + h - 1, x + Math.round((cell - 2) *
							(1 - (float) d.reload() / Math.max(1, d.total()))), y + h,
							d.phase() == BeaconNetwork.DronePhase.RECOVERING ? RED : AMBER);
				}
				// Slots are shown 1-based, and the lower-cased phase name picks the translation
				// key.
				Component drone = Component.m_237113_((d.slot() + 1) + " ").m_7220_(
						t("drone_" + d.phase().name().toLowerCase(Locale.ROOT)));
				g.m_280653_(font, drone, x + (cell - 2) / 2, y + 3, color);
			}
			y += h + 4;
		}
		for (var r : p.rows) {
			int leftEnd = wrapped(g, r.label, PAD, y, labelWidth - PAD, MUTED);
			int right = wrapped(g, r.value, PAD + labelWidth, y, valueWidth, r.color);
			// A row takes at least one line even when both sides are empty, matching the max(1,
			// ...) in the height sum.
			y = Math.max(y + LINE, Math.max(leftEnd, right)) + 2;
		}
		if (!p.keys.getString().isEmpty()) {
			g.m_280509_(PAD, y, WIDTH - PAD, y + 1, 0xFF314A59);
			y = wrapped(g, p.keys, PAD, y + 4, inner, MUTED);
		}
		for (var n : p.notices) {
			y += 4;
			// The background and the 1 px coloured edge use the same measured height as the text
			// drawn over them.
			int h = lines(noticeText(n), inner - 4) * LINE;
			g.m_280509_(PAD, y, WIDTH - PAD, y + h, 0xFF20313B);
			g.m_280509_(PAD, y, PAD + 1, y + h, n.color);
			y = wrapped(g, noticeText(n), PAD + 3, y, inner - 4, n.color);
		}
		g.m_280168_().m_85849_();
	}

	private SupportHud() {
	}
}
