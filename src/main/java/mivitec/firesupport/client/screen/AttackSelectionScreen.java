/*
 * A generic selection screen for profiles of type P. Subclasses supply the catalogue, per-profile
 * text, a preview, the equipped id and the commit action, while this class handles layout,
 * filtering, scrolling and input. Entries live in a TerminalListState that holds the filter, the
 * selection and the first visible row; this class keeps the pixel geometry and a separate details
 * scroll. m_7856_ computes every rectangle and adds the widgets, and m_88315_ returns early while
 * search is null. Ticks poll the catalogue, call m_7379_ when validHeld() fails or the slot value
 * changes, and enable the apply button only for unlocked selections.
 */
package mivitec.firesupport.client.screen;

import mivitec.firesupport.client.logistics.LogisticsClient;
import mivitec.firesupport.client.pattern.PatternEditorClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Terminal-style two-pane selector: a searchable, keyboard- and wheel-navigable list on the left and a
 * cached, scrollable details pane with a preview on the right, plus an optional pattern-editor hand-off.
 */
public abstract class AttackSelectionScreen<P> extends Screen {
	/**
	 * ACCENT marks selection, headings and scrollbar thumbs, TEXT is primary text and MUTED
	 * secondary text.
	 */
	private static final int ACCENT = 0xFF77E1D3;
	private static final int TEXT = 0xFFDBE8EE;
	private static final int MUTED = 0xFF8AA3B2;
	/**
	 * Height in pixels of one list row; the list height is rounded down to a multiple of it so
	 * whole rows fill the list area.
	 */
	private static final int ROW = 22;
	/**
	 * Captured on the first layout pass and compared on each tick and at submit; a mismatch calls
	 * m_7379_ or prevents commit.
	 */
	protected int slot;

	/**
	 * The first function maps a profile to its id string, the same form passed to list.choose; the
	 * second joins name, summary, extra terms and id with spaces.
	 */
	private final TerminalListState<P> list = new TerminalListState<>(
			profile -> id(profile).toString(),
			profile -> name(profile).getString() + ' ' + summary(profile).getString()
					+ ' ' + searchTerms(profile) + ' ' + id(profile));
	/**
	 * Refreshed every ten ticks; rows whose id equals it get a small marker.
	 */
	private ResourceLocation equipped;
	private EditBox search;
	private Button apply;
	private int left;
	private int top;
	private int panelW;
	private int panelH;
	private int listX;
	private int listY;
	private int listW;
	private int listH;
	private int detailX;
	private int detailY;
	private int detailW;
	private int detailH;
	private int detailScroll;
	private int detailTotal;
	/**
	 * Active scrollbar drag: 0 for none, 1 for the list, 2 for details; set on press and cleared
	 * on release.
	 */
	private int drag;
	/**
	 * Distance from the thumb's top to the press point, kept during a drag so the thumb does not
	 * jump to the cursor.
	 */
	private double dragOffset;
	/**
	 * Profile whose details were last wrapped into detailLines; compared by reference, and set to
	 * null to force a rebuild on the next render.
	 */
	private P cached;
	/**
	 * Last polled catalogue, compared with equals every ten ticks to detect changes.
	 */
	private List<P> catalogue = List.of();
	private int ticks;
	private List<DetailLine> detailLines = List.of();
	private int nameHeight;

	/**
	 * One wrapped detail line; x and y are offsets from the details origin before detailScroll is
	 * subtracted.
	 */
	private record DetailLine(FormattedCharSequence text, int x, int y, int color) {}

	protected AttackSelectionScreen(Component title) {
		super(title);
	}

	/** The current catalogue; polled every ten ticks for changes. */
	protected abstract List<P> profiles();

	/** Called when the polled catalogue has changed. */
	protected void catalogueChanged() {
	}

	protected abstract ResourceLocation id(P profile);

	protected abstract Component name(P profile);

	protected abstract Component summary(P profile);

	/** Searchable terms not necessarily displayed in the compact row summary. */
	protected String searchTerms(P profile) {
		return "";
	}

	protected abstract List<Component> details(P profile);

	protected abstract ResourceLocation equipped();

	protected abstract boolean validHeld();

	protected abstract void commit(ResourceLocation id);

	protected abstract void preview(GuiGraphics graphics, P profile, int x, int y, int size);

	/**
	 * Shown in the header, truncated to panelW - 120 pixels.
	 */
	protected Component equipmentName() {
		return f_96541_.f_91074_.m_21205_().m_41786_();
	}

	@Override
	protected final void m_7856_() {
		// Without a valid held item it calls m_7379_ and skips layout; on a first pass this leaves
		// search null, so rendering draws only the background.
		if (!validHeld()) {
			m_7379_();
			return;
		}
		if (search == null) slot = f_96541_.f_91074_.m_150109_().f_35977_;
		equipped = equipped();
		catalogue = profiles();
		list.entries(catalogue);
		// Keeps an existing selection across re-layouts; otherwise starts on the equipped id.
		if (list.selected() == null) list.choose(equipped.toString());

		// Example for an 800 by 480 area: panelW 760, panelH 430, left 20, top 25, listW max(120,
		// 728 * 43 / 100) = 313, listY 90, bottom 402, listH (312 / 22) * 22 = 308 for 14 rows,
		// detailX 355, detailW 415, detailY 75, detailH 327.
		panelW = Math.min(760, f_96543_ - 16);
		panelH = Math.min(430, f_96544_ - 16);
		left = (f_96543_ - panelW) / 2;
		top = (f_96544_ - panelH) / 2;
		listX = left + 10;
		listW = Math.max(120, (panelW - 32) * 43 / 100);
		listY = top + 65;
		int bottom = top + panelH - 53;
		listH = Math.max(ROW, (bottom - listY) / ROW * ROW);
		list.rows(listH / ROW);
		detailX = listX + listW + 12;
		detailW = left + panelW - 10 - detailX;
		detailY = top + 50;
		detailH = bottom - detailY;
		// Read before a new EditBox is created so the filter text carries over to it.
		String query = list.query();
		search = m_142416_(new EditBox(f_96547_, listX, top + 30, listW, 18, tr("terminal_search")));
		search.m_94199_(100);
		search.m_257771_(tr("terminal_search"));
		search.m_94144_(query);
		search.m_94151_(list::filter);
		search.m_94202_(TEXT);
		search.m_94205_(MUTED);
		// The two buttons, at most 114 px each, are centred in the panel; the optional editor
		// button takes the space to their left, at most 100 px wide.
		int buttonY = top + panelH - 30, buttonW = Math.min(114, (detailW - 6) / 2), buttonLeft =
				left + (panelW - buttonW * 2 - 6) / 2, editorW = Math.min(100, buttonLeft - left - 16);
		apply = m_142416_(new TerminalButton(buttonLeft, buttonY, buttonW, tr("terminal_apply"),
				button -> submit(), true));
		m_142416_(new TerminalButton(buttonLeft + buttonW + 6, buttonY, buttonW, Component.m_237115_(
				"gui.cancel"), button -> m_7379_(), false));
		if (PatternEditorClient.available()) m_142416_(new TerminalButton(left + 10, buttonY, editorW,
				Component.m_237115_("screen.firesupport.editor"), button -> openEditor(), false));
		// Cleared so details are rewrapped for the new detailW on the next render.
		cached = null;
		detailScroll = 0;
		drag = 0;
		m_7522_(null);
	}

	protected static Component tr(String key, Object... args) {
		return Component.m_237110_("screen.firesupport." + key, args);
	}

	/**
	 * Whole values print without decimals and others with one decimal in the ROOT locale: 3.0
	 * gives "3", 2.5 gives "2.5".
	 */
	protected static String number(double value) {
		return value == Math.rint(value) ? Long.toString(Math.round(value)) :
				String.format(Locale.ROOT, "%.1f", value);
	}

	/**
	 * Converts ticks at 20 per second: 30 ticks gives "1.5", 40 gives "2".
	 */
	protected static String seconds(int ticks) {
		return number(ticks / 20.0);
	}

	public final ResourceLocation selectedId() {
		P profile = list.selected();
		return profile == null ? null : id(profile);
	}

	public final int visibleRowCount() {
		return listH / ROW;
	}

	public final int filteredCount() {
		return list.visible().size();
	}

	public final int firstVisibleRow() {
		return list.top();
	}

	public final int detailsOffset() {
		return detailScroll;
	}

	/**
	 * Selects by id; when list.choose reports success and the entry is hidden by the current
	 * filter, the search text is cleared, then cached details and scroll are reset.
	 */
	public final void choose(ResourceLocation id) {
		if (list.choose(id.toString())) {
			if (list.visible().stream().noneMatch(profile -> id(profile).equals(id))) search.m_94144_("");
			cached = null;
			detailScroll = 0;
		}
	}

	/**
	 * Returns without calling m_7379_ when nothing is selected or the selection is locked, so the
	 * screen stays as it is; otherwise commits only if validHeld() holds and the slot still
	 * matches, then calls m_7379_ either way.
	 */
	public final void submit() {
		ResourceLocation selected = selectedId();
		if (selected == null || !LogisticsClient.unlocked(selected)) return;
		if (selected != null && LogisticsClient.unlocked(selected) && validHeld() &&
				f_96541_.f_91074_.m_150109_().f_35977_ == slot) commit(selected);
		m_7379_();
	}

	/**
	 * Hands off to the pattern editor for the selected id only while validHeld() holds and the
	 * editor is available.
	 */
	public final void openEditor() {
		if (selectedId() != null && validHeld() && PatternEditorClient.available())
			PatternEditorClient.open(this, selectedId());
	}

	@Override
	public final void m_86600_() {
		// Checked every tick so a changed slot or a failing validHeld() calls m_7379_ at once.
		if (!validHeld() || f_96541_.f_91074_.m_150109_().f_35977_ != slot) {
			m_7379_();
			return;
		}
		// On every tenth tick a changed catalogue replaces the entries, falls back to the equipped
		// id if the selection vanished, runs the hook and resets cached details.
		if (++ticks % 10 == 0) {
			List<P> current = profiles();
			if (!current.equals(catalogue)) {
				catalogue = current;
				list.entries(current);
				if (list.selected() == null) list.choose(equipped().toString());
				catalogueChanged();
				cached = null;
				detailScroll = 0;
			}
			// Refreshed on every poll even when the catalogue is unchanged.
			equipped = equipped();
		}
		search.m_94120_();
		// TerminalButton reads f_93623_ for its disabled look; recomputing it each tick keeps it
		// in step with the current unlock state.
		apply.f_93623_ = list.selected() != null && LogisticsClient.unlocked(id(list.selected()));
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	@Override
	public Component m_142562_() {
		// The title alone, or followed by ". " and the selected name when something is selected.
		return list.selected() == null ? f_96539_ : f_96539_.m_6881_().m_130946_(". ").m_7220_(name(list.selected()));
	}

	/**
	 * Half-open test: the right and bottom edges count as outside.
	 */
	private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
		return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// The rightmost 6 px of the list act as its scrollbar track, but only when the list can
		// scroll; presses elsewhere select the row under the cursor.
		if (button == 0 && inside(mouseX, mouseY, listX, listY, listW, listH)) {
			m_7522_(null);
			if (mouseX >= listX + listW - 6 && list.maxTop() > 0) {
				drag = 1;
				dragOffset = barOffset(mouseY, listY, listH, list.top(), list.maxTop(), barSize(listH, listH / ROW,
						list.visible().size()));
				dragList(mouseY);
				return true;
			}
			// With listY 90 and first row 5, a press at y 140 gives 5 + 50 / 22 = 7; rows past the
			// filtered end are ignored but the click is still consumed.
			int at = list.top() + (int) (mouseY - listY) / ROW;
			if (at < list.visible().size()) choose(id(list.visible().get(at)));
			return true;
		}
		// A 6 px strip at the right of the details pane, active only when the content is taller
		// than detailH.
		if (button == 0 && inside(mouseX, mouseY, detailX + detailW - 6, detailY, 6, detailH) && maxDetail() > 0) {
			m_7522_(null);
			drag = 2;
			dragOffset = barOffset(mouseY, detailY, detailH, detailScroll, maxDetail(), barSize(detailH, detailH,
					detailTotal));
			dragDetail(mouseY);
			return true;
		}
		return super.m_6375_(mouseX, mouseY, button);
	}

	@Override
	public boolean m_6348_(double mouseX, double mouseY, int button) {
		if (button == 0 && drag != 0) {
			drag = 0;
			return true;
		}
		return super.m_6348_(mouseX, mouseY, button);
	}

	@Override
	public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		if (button == 0 && drag != 0) {
			if (drag == 1) dragList(mouseY);
			else dragDetail(mouseY);
			return true;
		}
		return super.m_7979_(mouseX, mouseY, button, deltaX, deltaY);
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		if (delta == 0) return false;
		// The wheel area spans from the search box down to the list bottom. Steps run against the
		// wheel direction and are at least one row: delta 1 scrolls -3, delta -0.2 scrolls +1.
		if (inside(mouseX, mouseY, listX, top + 30, listW, listY + listH - (top + 30))) {
			list.scroll((int) Math.copySign(Math.max(1, Math.ceil(Math.abs(delta) * 3)), -delta));
			return true;
		}
		if (inside(mouseX, mouseY, detailX, detailY, detailW, detailH)) {
			// Details move 24 px per unit of delta, clamped to 0 through maxDetail().
			detailScroll = Math.max(0, Math.min(maxDetail(), detailScroll - (int) (delta * 24)));
			return true;
		}
		return super.m_6050_(mouseX, mouseY, delta);
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		// While m_93696_() holds for the search box, Enter selects the first filtered entry and
		// every other key goes to super.
		if (search != null && search.m_93696_()) {
			if (keyCode == 257 || keyCode == 335) {
				m_7522_(null);
				if (!list.visible().isEmpty()) choose(id(list.visible().get(0)));
				return true;
			}
			return super.m_7933_(keyCode, scanCode, modifiers);
		}
		// Moves by one row, by a page of visibleRowCount() rows, or to either edge; the boolean
		// result decides whether the key is consumed here.
		boolean moved = switch (keyCode) {
			case 265 -> list.navigate(-1);
			case 264 -> list.navigate(1);
			case 266 -> list.navigate(-visibleRowCount());
			case 267 -> list.navigate(visibleRowCount());
			case 268 -> list.edge(false);
			case 269 -> list.edge(true);
			default -> false;
		};
		// A move resets cached details and the details scroll.
		if (moved) {
			cached = null;
			detailScroll = 0;
			m_7522_(null);
			return true;
		}
		// Enter applies the selection only when no widget holds focus.
		if (keyCode != 257 && keyCode != 335) return super.m_7933_(keyCode, scanCode, modifiers);
		// With a widget reported by m_7222_(), Enter goes to super instead of submitting.
		if (m_7222_() != null) return super.m_7933_(keyCode, scanCode, modifiers);
		submit();
		return true;
	}

	/**
	 * Scrollable range in pixels; zero when all detail lines fit.
	 */
	private int maxDetail() {
		return Math.max(0, detailTotal - detailH);
	}

	/**
	 * Thumb length is proportional to shown / total, at least 12 px and at most the track: height
	 * 308 with 14 of 50 rows gives 308 * 14 / 50 = 86, and a list that fits fills the track.
	 */
	private static int barSize(int height, int shown, int total) {
		return Math.min(height, Math.max(12, total <= shown ? height : height * shown / total));
	}

	private static double barOffset(double mouseY, int start, int height, int value, int max, int barHeight) {
		// Current thumb top; callers reach this only when max is above zero, so the division is
		// defined.
		double bar = start + (double) (height - barHeight) * value / max;
		// Preserve the same viewport when the initial press lands inside the scrollbar.
		return mouseY >= bar && mouseY < bar + barHeight ? mouseY - bar : barHeight / 2.0;
	}

	/**
	 * Maps the thumb top's position along the free track (listH - size) to a first row from 0 to
	 * maxTop; Math.max(1, ...) avoids dividing by zero when no free track remains.
	 */
	private void dragList(double mouseY) {
		int size = barSize(listH, visibleRowCount(), list.visible().size());
		list.scrollTo((int) Math.round((mouseY - listY - dragOffset) / Math.max(1, listH - size) * list.maxTop()));
	}

	/**
	 * Same mapping as dragList, clamped here because detailScroll is stored in this class.
	 */
	private void dragDetail(double mouseY) {
		int size = barSize(detailH, detailH, detailTotal);
		detailScroll = Math.max(0, Math.min(maxDetail(), (int) Math.round((mouseY - detailY - dragOffset) /
				Math.max(1, detailH - size) * maxDetail())));
	}

	@Override
	public final void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		m_280273_(graphics);
		// search is null until layout completes, so nothing else is drawn before then.
		if (search == null) return;
		graphics.m_280509_(left, top, left + panelW, top + panelH, 0xF5091720);
		graphics.m_280637_(left, top, panelW, panelH, 0xFF35515C);
		graphics.m_280509_(left, top, left + 3, top + panelH, ACCENT);
		graphics.m_280509_(left + 3, top, left + panelW, top + 24, 0xFF142A33);
		graphics.m_280056_(f_96547_, "FS", left + 12, top + 8, ACCENT, false);
		graphics.m_280509_(left + 30, top + 6, left + 31, top + 18, 0xFF3D636A);
		drawFit(graphics, equipmentName().getString(), left + 40, top + 8, panelW - 120, TEXT);
		graphics.m_280056_(f_96547_, "ONLINE", left + panelW - 51, top + 8, ACCENT, false);
		drawFit(graphics, tr("terminal_catalog", list.visible().size()).getString(), listX, listY - 12,
				listW - 5, MUTED);
		graphics.m_280614_(f_96547_, tr("terminal_details"), detailX, top + 34, ACCENT, false);
		graphics.m_280509_(detailX - 7, top + 30, detailX - 6, top + panelH - 36, 0xFF28414A);

		// Rows are numbered from 01 by filtered position and alternate two shades, with hover and
		// selection overriding; locked rows show a locked label in another colour instead of the
		// summary.
		for (int row = 0; row < visibleRowCount(); row++) {
			int at = list.top() + row, y = listY + row * ROW;
			if (at >= list.visible().size()) break;
			P profile = list.visible().get(at);
			boolean selected = id(profile).equals(selectedId());
			boolean hovered = inside(mouseX, mouseY, listX, y, listW - 6, ROW);
			graphics.m_280509_(listX, y, listX + listW - 6, y + ROW - 1, selected ? 0xFF1D4348 :
					hovered ? 0xFF1B303A : row % 2 == 0 ? 0xFF11252E : 0xFF0F2029);
			if (selected) graphics.m_280509_(listX, y, listX + 2, y + ROW - 1, ACCENT);
			graphics.m_280056_(f_96547_, String.format(Locale.ROOT, "%02d", at + 1), listX + 5, y + 3,
					selected ? ACCENT : MUTED, false);
			drawFit(graphics, name(profile).getString(), listX + 22, y + 2, listW - 37,
					selected ? ACCENT : TEXT);
			drawFit(graphics, LogisticsClient.unlocked(id(profile)) ? summary(profile).getString() :
					Component.m_237115_("station.firesupport.locked").getString(), listX + 22, y + 12,
					listW - 32, LogisticsClient.unlocked(id(profile)) ? MUTED : 0xFFD7A272);
			if (id(profile).equals(equipped)) graphics.m_280509_(listX + listW - 12, y + 4, listX + listW - 8,
					y + 8, 0xFF9BE3A3);
		}
		if (list.visible().isEmpty())
			drawFit(graphics, tr("terminal_empty").getString(), listX + 6, listY + 8, listW - 12, MUTED);
		scrollbar(graphics, listX + listW - 4, listY, listH, list.top(), list.maxTop(), barSize(listH,
				visibleRowCount(), list.visible().size()));

		P selected = list.selected();
		if (selected != null) {
			// Reference check: a new profile object, even with an equal id, rebuilds the wrapped
			// lines and resets scroll.
			if (selected != cached) {
				cacheDetail(selected);
				cached = selected;
				detailScroll = 0;
			}
			// The rectangle given here excludes the rightmost 7 px, where the scrollbar is drawn
			// after m_280618_.
			graphics.m_280588_(detailX, detailY, detailX + detailW - 7, detailY + detailH);
			for (DetailLine line : detailLines)
				graphics.m_280649_(f_96547_, line.text, detailX + line.x, detailY + line.y - detailScroll,
						line.color, false);
			// The 48 px preview sits below the name lines at x 4, to the left of the summary that
			// cacheDetail places at x 62.
			preview(graphics, selected, detailX + 4, detailY + nameHeight + 5 - detailScroll, 48);
			graphics.m_280618_();
			scrollbar(graphics, detailX + detailW - 4, detailY, detailH, detailScroll, maxDetail(),
					barSize(detailH, detailH, detailTotal));
		}
		graphics.m_280509_(left + 10, top + panelH - 36, left + panelW - 10, top + panelH - 35, 0xFF28414A);
		drawFit(graphics, tr("terminal_keys").getString(), left + 10, top + panelH - 47, panelW - 30, MUTED);

		// Widgets draw after the panel; the overflow tooltip follows so it is drawn last.
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
		if (inside(mouseX, mouseY, listX, listY, listW - 6, listH)) {
			int at = list.top() + (mouseY - listY) / ROW;
			if (at < list.visible().size()) {
				P hover = list.visible().get(at);
				// Tooltip only when the name is wider than its row slot of listW - 37 px and was
				// therefore truncated.
				if (f_96547_.m_92852_(name(hover)) > listW - 37) graphics.m_280557_(f_96547_, name(hover),
						mouseX, mouseY);
			}
		}
	}

	/**
	 * With one name line nameHeight is 12, the summary starts at 20 with 11 px per line, and the
	 * body starts at max(74, tagY + 8), which is 74 for up to four summary lines, below the
	 * preview ending at 65. Each detail entry adds 11 px per wrapped line plus 7 px, and the final
	 * y becomes detailTotal.
	 */
	private void cacheDetail(P profile) {
		ArrayList<DetailLine> lines = new ArrayList<>();
		int y = 0;
		for (FormattedCharSequence line : f_96547_.m_92923_(name(profile), detailW - 13)) {
			lines.add(new DetailLine(line, 4, y, TEXT));
			y += 12;
		}
		nameHeight = y;
		int tagY = y + 8;
		for (FormattedCharSequence line : f_96547_.m_92923_(summary(profile), Math.max(30, detailW - 70))) {
			lines.add(new DetailLine(line, 62, tagY, ACCENT));
			tagY += 11;
		}
		y = Math.max(y + 62, tagY + 8);
		ArrayList<Component> detailList = new ArrayList<>(details(profile));
		// The locked note is appended to a copy, so the list returned by details is not modified.
		if (!LogisticsClient.unlocked(id(profile))) detailList.add(Component.m_237115_(
				"screen.firesupport.terminal_locked"));
		for (Component detail : detailList) {
			for (FormattedCharSequence line : f_96547_.m_92923_(detail, detailW - 13)) {
				lines.add(new DetailLine(line, 4, y, MUTED));
				y += 11;
			}
			y += 7;
		}
		detailLines = List.copyOf(lines);
		detailTotal = y;
	}

	/**
	 * Truncates to fit width while reserving room for the ellipsis; a width narrower than the
	 * ellipsis yields only the ellipsis.
	 */
	private void drawFit(GuiGraphics graphics, String text, int x, int y, int width, int color) {
		String display = f_96547_.m_92895_(text) <= width ? text : f_96547_.m_92834_(text, Math.max(0,
				width - f_96547_.m_92895_("…"))) + '…';
		graphics.m_280056_(f_96547_, display, x, y, color, false);
	}

	/**
	 * Draws nothing when the content does not scroll; otherwise a 2 px track and a thumb placed at
	 * value / max of the free length.
	 */
	private static void scrollbar(GuiGraphics graphics, int x, int y, int h, int value, int max, int size) {
		if (max <= 0) return;
		graphics.m_280509_(x, y, x + 2, y + h, 0xFF233D45);
		int at = y + (int) ((double) (h - size) * value / max);
		graphics.m_280509_(x, at, x + 2, at + size, ACCENT);
	}

	/** Shared projected radial preview: a clamped sqrt-area scatter of impact markers, not literal distances. */
	protected static void radialPreview(GuiGraphics graphics, int x, int y, int size, double radius, int count,
			boolean flame) {
		graphics.m_280509_(x, y, x + size, y + size, 0xFF102B32);
		// For size 48 the centre is at x + 24, y + 24 and the ring radius is 19; the ring is 72
		// one-pixel dots, one every 5 degrees.
		int cx = x + size / 2, cy = y + size / 2, r = size / 2 - 5;
		graphics.m_280509_(cx, y + 3, cx + 1, y + size - 3, 0xFF254852);
		graphics.m_280509_(x + 3, cy, x + size - 3, cy + 1, 0xFF254852);
		for (int deg = 0; deg < 360; deg += 5) {
			double angle = Math.toRadians(deg);
			int px = cx + (int) (Math.cos(angle) * r), py = cy + (int) (Math.sin(angle) * r);
			graphics.m_280509_(px, py, px + 1, py + 1, ACCENT);
		}
		// Between 1 and 22 markers; each turns by the same fixed angle while its distance grows
		// with the square root of (i + 0.5) / dots, so markers spread over the disc's area, and a
		// single marker sits at the centre.
		int dots = Math.min(22, Math.max(1, count));
		for (int i = 0; i < dots; i++) {
			double angle = i * 2.399963229728653;
			double d = dots == 1 ? 0 : r * Math.sqrt((i + .5) / dots);
			int px = cx + (int) (Math.cos(angle) * d), py = cy + (int) (Math.sin(angle) * d);
			graphics.m_280509_(px, py, px + 2, py + 2, flame ? 0xFFEFB574 : 0xFFB7E8E0);
		}
	}

	/** Terminal action button with an explicit disabled-state appearance. */
	private static final class TerminalButton extends Button {
		/**
		 * Primary buttons get their own fill and an accent border even when not hovered.
		 */
		private final boolean primary;

		TerminalButton(int x, int y, int width, Component text, Button.OnPress action, boolean primary) {
			// Height is fixed at 20 px.
			super(x, y, width, 20, text, action, Button.f_252438_);
			this.primary = primary;
		}

		@Override
		public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			// Fill priority: disabled first, then hovered, then primary, then the default.
			int fill = !f_93623_ ? 0xFF142027 : m_198029_() ? 0xFF2E5960 : primary ? 0xFF21444B : 0xFF142D36;
			graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, fill);
			graphics.m_280637_(m_252754_(), m_252907_(), f_93618_, f_93619_, f_93623_ && (primary || m_198029_()) ?
					ACCENT : 0xFF35515C);
			Font font = Minecraft.m_91087_().f_91062_;
			String label = m_6035_().getString();
			// The label is truncated with an ellipsis to the width minus 12 px, then centred.
			if (font.m_92895_(label) > f_93618_ - 12) label = font.m_92834_(label, Math.max(0,
					f_93618_ - 12 - font.m_92895_("…"))) + '…';
			graphics.m_280137_(font, label, m_252754_() + f_93618_ / 2, m_252907_() + 6,
					f_93623_ ? TEXT : MUTED);
		}
	}
}
