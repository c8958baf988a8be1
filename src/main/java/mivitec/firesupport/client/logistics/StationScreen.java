/*
 * Draws and drives a container screen with three tabs: one turns carried supply items into points,
 * one develops non-equipment recipes, and one manufactures equipment recipes. The layout method
 * sizes every widget from the window size, and it runs again whenever a tab button or another tab
 * change calls for it. refresh rebuilds the filtered list and keeps the selection valid; it runs
 * on layout, on each search edit and on each tick. An action goes to the server as a packet with a
 * sequence number kept in pending, and the tick handler matches the reply to it or gives up after
 * 200 ticks.
 */
package mivitec.firesupport.client.logistics;

import mivitec.firesupport.common.beacon.BeaconCatalog;
import mivitec.firesupport.common.logistics.LogisticsCatalog;
import mivitec.firesupport.common.logistics.LogisticsContent;
import mivitec.firesupport.common.logistics.LogisticsNetwork;
import mivitec.firesupport.common.logistics.LogisticsRecipe;
import mivitec.firesupport.common.logistics.LogisticsService;
import mivitec.firesupport.common.logistics.StationMenu;
import mivitec.firesupport.common.pattern.PatternCatalog;
import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.pattern.SupportPattern;
import mivitec.firesupport.common.satellite.SatelliteCatalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

public final class StationScreen extends AbstractContainerScreen<StationMenu> {
    /**
     * Colors are packed ARGB ints passed straight to the draw calls; VISIBLE is the fixed number
     * of list rows drawn per page.
     */
    private static final int TEXT = -2035983; private static final int MUTED = -6967624; private static final int ACCENT = -8986159;
    private static final int RED = -27009; private static final int VISIBLE = 4;
    /**
     * The last amount is the "deposit all" button; its count is sent as is, and its enabling and
     * preview use the computed available amount instead.
     */
    private static final int[] DEPOSIT_AMOUNTS = {1, 10, 64, 2304};
    /**
     * tab is 0 for supply, 1 for development and 2 for equipment. listTop is the index of the
     * first visible entry, and detailScroll is the pixel offset of the detail pane. pending is the
     * sequence number of the request in flight, or 0 when there is none. wait counts ticks since
     * that request was sent.
     */
    private int tab; private int listTop; private int detailScroll; private int pending; private int wait;
    private final StationFeedback feedback = new StationFeedback();
    /**
     * Geometry computed by the layout method: the list box (lx, ly, lw, lh), the row height, the
     * detail column x and width, and the detail pane's top and bottom. Click, scroll and render
     * code all read these values.
     */
    private LogisticsRecipe pendingRecipe; private int lx, ly, lw, lh, rowHeight, dx, dw, detailY, detailBottom;
    private boolean categoryOpen; private StationCategory developmentCategory = StationCategory.ALL;
    private ResourceLocation selected; private EditBox search; private Button execute, categoryButton; private final List<Button> deposits = new ArrayList<>();
    private List<LogisticsRecipe> entries = List.of(); private List<StationCategory> categories = List.of();
    /**
     * categoryCatalog remembers which catalog object filled categoryCache, so the cache is rebuilt
     * only when the client hands over a different catalog instance.
     */
    private String filter = ""; private LogisticsCatalog.Catalog categoryCatalog; private final Map<ResourceLocation, StationCategory> categoryCache = new HashMap<>();

    /**
     * Clears the shared result message so a notice from an earlier session is not shown on open.
     */
    public StationScreen(StationMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); LogisticsClient.message = ""; }
    public static Component tr(String key, Object... args) { return Component.m_237110_("station.firesupport." + key, args); }

    /**
     * Lays out the screen: panel at most 720 by 440 with an 8-pixel margin, a compact mode below
     * 280 pixels high, and a list column of about 43% of the inner width. For example, a 720-wide
     * panel gives lw = 686 * 43 / 100 = 294 and dw = 720 - 10 - (10 + 294 + 14) = 392. At a height
     * of 440 on the development tab, rows are (387 - 118) / 4 = 67 pixels high.
     */
    @Override protected void m_7856_() {
        f_97726_ = Math.min(720, f_96543_ - 16); f_97727_ = Math.min(440, f_96544_ - 16);
        // Pushes two inherited label positions far off screen; the label render override below
        // also draws nothing.
        super.m_7856_(); f_97729_ = -10000; f_97731_ = -10000;
        boolean compact = f_97727_ < 280;
        lx = f_97735_ + 10; lw = (f_97726_ - 34) * 43 / 100; dx = lx + lw + 14; dw = f_97735_ + f_97726_ - 10 - dx;
        int searchY = f_97736_ + (compact ? 48 : 58);
        ly = f_97736_ + (tab == 1 ? (compact ? 100 : 118) : (compact ? 78 : 92));
        // Rows never go below 22 pixels, so in a very short window the list may run past
        // listBottom.
        int listBottom = f_97736_ + f_97727_ - (compact ? 25 : 53); rowHeight = Math.max(22, (listBottom - ly) / VISIBLE); lh = rowHeight * VISIBLE;
        detailY = searchY; detailBottom = f_97736_ + f_97727_ - 67; categoryOpen = false; deposits.clear();
        // Tab buttons capture their index in target. Pressing one resets the selection and scroll,
        // then rebuilds the screen so the tab-dependent positions and visibility are recomputed.
        for (int i = 0; i < 3; i++) { int target = i; m_142416_(new TerminalButton(f_97735_ + 10 + i * (f_97726_ - 20) / 3, f_97736_ + (compact ? 26 : 30),
                (f_97726_ - 26) / 3, compact ? 17 : 19, tr(i == 0 ? "supply" : i == 1 ? "unlock" : "equipment"), b -> { tab = target; clearNotice(); detailScroll = 0; listTop = 0; selected = null; m_6575_(f_96541_, f_96543_, f_96544_); }, i == tab)); }
        // The search box takes its text from filter, so the query survives a rebuild. Its
        // responder resets the list to the top and refilters. It is hidden on the supply tab.
        search = m_142416_(new EditBox(f_96547_, lx, searchY, lw, compact ? 16 : 18, tr("search"))); search.m_94199_(100); search.m_257771_(tr("search"));
        search.m_94144_(filter); search.m_94151_(q -> { filter = q; listTop = 0; refresh(); }); search.f_93624_ = tab != 0;
        // The category button shows the current category title with a trailing marker and only
        // toggles the popup; the popup itself is drawn and hit-tested by hand.
        categoryButton = m_142416_(new TerminalButton(lx, f_97736_ + (compact ? 68 : 80), lw, compact ? 17 : 18, developmentCategory.title().m_6881_().m_130946_("  v"), b -> categoryOpen = !categoryOpen, false));
        categoryButton.f_93624_ = tab == 1;
        execute = m_142416_(new TerminalButton(dx, f_97736_ + f_97727_ - 36, dw, 22, tr(tab == 2 ? "manufacture" : "develop"), b -> request(false, 1), true)); execute.f_93624_ = tab != 0;
        int gap = 5;
        // Four deposit buttons share the inner width minus three 5-pixel gaps; for a 720-wide
        // panel each is (700 - 15) / 4 = 171 pixels.
        int buttonW = (f_97726_ - 20 - gap * 3) / 4;
        for (int i = 0; i < DEPOSIT_AMOUNTS.length; i++) {
            int count = DEPOSIT_AMOUNTS[i];
            TerminalButton button = m_142416_(new TerminalButton(lx + i * (buttonW + gap), f_97736_ + f_97727_ - 42,
                    buttonW, 22, tr(i == 3 ? "deposit_all" : "deposit_amount", count), b -> request(true, count), true));
            button.f_93624_ = tab == 0; deposits.add(button);
        }
        // refresh must run before updateButtons, because the execute state depends on the selected
        // entry. Focus is cleared so no widget keeps typed keys after a rebuild.
        refresh(); updateButtons(); m_7522_(null);
    }

    /**
     * Rebuilds entries for the current tab, category and query. When no catalog has arrived yet,
     * both lists are left empty.
     */
    private void refresh() {
        LogisticsCatalog.Catalog catalog = LogisticsClient.catalog(); if (catalog == null) { entries = List.of(); categories = List.of(); return; }
        // The category of each recipe is computed once per catalog. Only categories with at least
        // one non-equipment recipe are offered, always after ALL.
        if (catalog != categoryCatalog) { categoryCatalog = catalog; categoryCache.clear();
            for (LogisticsRecipe recipe : catalog.recipes()) categoryCache.put(recipe.id(), StationCategory.of(recipe));
            ArrayList<StationCategory> available = new ArrayList<>(); available.add(StationCategory.ALL);
            for (StationCategory category : StationCategory.values()) if (category != StationCategory.ALL
                    && catalog.recipes().stream().anyMatch(r -> !r.equipment() && categoryOf(r) == category)) available.add(category);
            categories = List.copyOf(available);
        }
        // Drops back to ALL when the chosen category no longer exists in the new catalog.
        if (!categories.contains(developmentCategory)) developmentCategory = StationCategory.ALL;
        if (categoryButton != null) categoryButton.m_93666_(developmentCategory.title().m_6881_().m_130946_("  v"));
        String query = filter.toLowerCase(Locale.ROOT);
        // The equipment tab lists only equipment recipes, and the other two tabs list only the
        // rest. The development tab also filters by category. The query is a case-insensitive
        // substring test against the translated name, the id and the category title joined by
        // spaces.
        entries = catalog.recipes().stream().filter(r -> r.equipment() == (tab == 2))
                .filter(r -> tab != 1 || developmentCategory == StationCategory.ALL || categoryOf(r) == developmentCategory)
                .filter(r -> (Component.m_237115_(r.nameKey()).getString() + " " + r.id() + " " + categoryOf(r).title().getString())
                .toLowerCase(Locale.ROOT).contains(query)).toList();
        // Keeps the selection while it is still listed; otherwise it picks the first entry, or
        // null when the list is empty.
        if (selected == null || entries.stream().noneMatch(r -> r.id().equals(selected))) { selected = entries.isEmpty() ? null : entries.get(0).id(); detailScroll = 0; }
        // Clamps the scroll so a shorter list never shows blank rows past its end.
        listTop = Math.max(0, Math.min(listTop, maxTop()));
    }

    /**
     * Recipes missing from the cache fall back to OTHER.
     */
    private StationCategory categoryOf(LogisticsRecipe recipe) { return categoryCache.getOrDefault(recipe.id(), StationCategory.OTHER); }
    /**
     * The largest useful listTop; for example, 10 entries with 4 visible gives 6.
     */
    private int maxTop() { return Math.max(0, entries.size() - VISIBLE); }
    /**
     * The message is left alone while a request is pending, so its reply is not wiped before the
     * tick handler reads it.
     */
    private void clearNotice() { if (pending == 0) LogisticsClient.message = ""; }
    /** Selects a development category and shows its matching entries. */
    public void chooseCategory(StationCategory category) { developmentCategory = category; categoryOpen = false; detailScroll = 0; listTop = 0; selected = null; clearNotice(); refresh(); updateButtons(); }
    public int visibleSlots() { return VISIBLE; }
    /** Recipe ids currently shown in the list. */
    public List<ResourceLocation> visibleRecipeIds() { return entries.stream().skip(listTop).limit(VISIBLE).map(LogisticsRecipe::id).toList(); }
    /** Number of entries matching the active tab, category and query. */
    public int filteredCount() { return entries.size(); }
    public StationCategory selectedCategory() { return developmentCategory; }

    /** Selects a logistics entry and opens the tab/category that contains it. */
    public void selectRecipe(ResourceLocation id) {
        // Opens the equipment tab when the id is unknown or is equipment; otherwise opens the
        // development tab and selects the recipe's category.
        clearNotice(); LogisticsCatalog.Catalog catalog = LogisticsClient.catalog(); LogisticsRecipe recipe = catalog == null ? null : catalog.get(id);
        // The filter is cleared so the target can't be hidden by an old query.
        tab = recipe == null || recipe.equipment() ? 2 : 1; if (tab == 1) developmentCategory = categoryOf(recipe); filter = ""; selected = id; detailScroll = 0;
        // The rebuild refilters entries, and the loop then scrolls the list so the target is the
        // top row where possible.
        m_6575_(f_96541_, f_96543_, f_96544_);
        for (int i = 0; i < entries.size(); i++) if (entries.get(i).id().equals(id)) { listTop = Math.max(0, Math.min(i, maxTop())); break; }
    }
    public void supplyTab() { tab = 0; m_6575_(f_96541_, f_96543_, f_96544_); }
    public void performSelected() { request(false, 1); }
    public void depositAll() { request(true, DEPOSIT_AMOUNTS[DEPOSIT_AMOUNTS.length - 1]); }

    /**
     * Returns null when the selected id is not in the current filtered list.
     */
    private LogisticsRecipe selectedRecipe() { return entries.stream().filter(r -> r.id().equals(selected)).findFirst().orElse(null); }
    /**
     * Returns the first blocking reason as a suffix of a result translation key, checked in this
     * order: missing recipe, already developed (non-equipment only), an undeveloped prerequisite,
     * too few points, then any material count short in the player's inventory. An empty string
     * means the action may be sent.
     */
    private String problem(LogisticsRecipe recipe) {
        if (recipe == null) return "invalid"; if (!recipe.equipment() && LogisticsClient.developed(recipe.result())) return "already_unlocked";
        if (recipe.requires().stream().anyMatch(id -> !LogisticsClient.developed(id))) return "prerequisite";
        if (LogisticsClient.points() < recipe.sp()) return "no_sp";
        for (LogisticsRecipe.Material m : recipe.materials()) if (LogisticsService.inventoryCount(f_96541_.f_91074_, ForgeRegistries.ITEMS.getValue(m.item())) < m.count()) return "materials";
        return "";
    }
    private void request(boolean deposit, int count) {
        // Only one request may be in flight at a time. A develop or manufacture request needs a
        // selected recipe, but a deposit does not.
        if (pending != 0) return; LogisticsRecipe recipe = selectedRecipe(); if (!deposit && recipe == null) return;
        // Only recipe requests are remembered for completion feedback.
        pendingRecipe = deposit ? null : recipe;
        pending = LogisticsClient.nextSequence(); wait = 0; LogisticsClient.message = "";
        // A deposit carries a fixed resource id in place of a recipe id, together with the
        // requested count.
        LogisticsNetwork.CHANNEL.sendToServer(new LogisticsNetwork.Action(f_97732_.f_38840_, pending, deposit, deposit ? new ResourceLocation("firesupport:settings") : recipe.id(), count));
    }
    private void updateButtons() {
        // Execute is enabled only when nothing is pending and problem finds no blocker.
        execute.f_93623_ = pending == 0 && problem(selectedRecipe()).isEmpty();
        int owned = LogisticsService.inventoryCount(f_96541_.f_91074_, LogisticsContent.SUPPLIES.get());
        int value = LogisticsClient.catalog() == null ? 100 : LogisticsClient.catalog().supplyValue();
        // available is the number of supplies that fit into the remaining capacity, limited by
        // stock. For example, 30 owned, 4,200 of 5,000 points and a value of 100 give min(30, 800
        // / 100) = 8. So the 1 button and "all" are enabled, while 10 and 64 are not.
        int available = Math.min(owned, Math.max(0, LogisticsClient.maxPoints() - LogisticsClient.points()) / value);
        for (int i = 0; i < deposits.size(); i++) deposits.get(i).f_93623_ = pending == 0 && available > 0
                && (i == DEPOSIT_AMOUNTS.length - 1 || available >= DEPOSIT_AMOUNTS[i]);
    }

    /**
     * Per tick: refilters the list, since catalog, points or inventory may have changed, then
     * settles the pending request.
     */
    @Override protected void m_181908_() {
        super.m_181908_(); search.m_94120_(); refresh();
        // A reply counts only when its sequence number matches the one sent.
        if (pending != 0 && LogisticsClient.replySequence == pending) {
            // Feedback plays only when the reply message is the success key that matches the
            // recipe kind.
            if (pendingRecipe != null && LogisticsClient.message.equals(pendingRecipe.equipment() ? "crafted" : "unlocked"))
                feedback.complete(pendingRecipe.equipment(), Component.m_237115_(pendingRecipe.nameKey()));
            pendingRecipe = null;
            pending = 0;
        }
        // After more than 200 ticks without a matching reply, the request is dropped and shown as
        // invalid.
        if (pending != 0 && ++wait > 200) { pending = 0; pendingRecipe = null; LogisticsClient.message = "invalid"; }
        updateButtons();
    }

    /** Kind of the last completion feedback. */
    public String completionKind() { return feedback.kind(); }

    /**
     * Half-open rectangle test: the left and top edges are inside, the right and bottom edges are
     * not.
     */
    private static boolean in(double x, double y, int l, int t, int w, int h) { return x >= l && x < l + w && y >= t && y < t + h; }
    /**
     * The popup starts 2 pixels below the category button.
     */
    private int popupY() { return categoryButton.m_252907_() + categoryButton.m_93694_() + 2; }

    @Override public boolean m_6375_(double x, double y, int button) {
        // While the popup is open, it takes every click. A left click on a 16-pixel row picks that
        // category, and a click on the button or anywhere else just closes it.
        if (categoryOpen) { if (button == 0 && in(x, y, lx, popupY(), Math.max(lw, 130), categories.size() * 16)) { int index = (int) (y - popupY()) / 16; chooseCategory(categories.get(index)); return true; }
            if (in(x, y, categoryButton.m_252754_(), categoryButton.m_252907_(), categoryButton.m_5711_(), categoryButton.m_93694_())) { categoryOpen = false; return true; }
            categoryOpen = false; return true; }
        // A list click maps y to a row index from listTop. A click below the last entry is still
        // consumed, but selects nothing.
        if (tab != 0 && button == 0 && in(x, y, lx, ly, lw, lh)) { int at = listTop + (int) (y - ly) / rowHeight;
            if (at < entries.size()) { selected = entries.get(at).id(); clearNotice(); detailScroll = 0; m_7522_(null); updateButtons(); } return true; }
        return super.m_6375_(x, y, button);
    }
    @Override public boolean m_6050_(double x, double y, double amount) {
        if (categoryOpen) return true;
        // Scrolling over the list moves one entry per wheel unit, clamped to 0 through maxTop.
        if (tab != 0 && in(x, y, lx, ly, lw, lh)) { listTop = Math.max(0, Math.min(maxTop(), listTop - (int) amount)); return true; }
        // Scrolling over the details moves 18 pixels per unit. Only the bottom is clamped here;
        // renderDetail clamps the top once the content height is known.
        if (tab != 0 && in(x, y, dx, detailY, dw, detailBottom - detailY)) { detailScroll = Math.max(0, detailScroll - (int) amount * 18); return true; }
        return super.m_6050_(x, y, amount);
    }
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        if (categoryOpen && key == GLFW.GLFW_KEY_ESCAPE) { categoryOpen = false; return true; }
        // Up and Down step through the categories with wrap-around, using floorMod, and apply the
        // choice at once.
        if (categoryOpen && (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN)) { int index = categories.indexOf(developmentCategory);
            chooseCategory(categories.get(Math.floorMod(index + (key == GLFW.GLFW_KEY_DOWN ? 1 : -1), categories.size()))); return true; }
        // Navigation keys move the list selection when the search box is unfocused and a recipe
        // tab is shown. The switch below maps each key, and any key it does not name moves down by
        // one.
        if (!search.m_93696_() && tab != 0 && Set.of(264, 265, 266, 267, 268, 269).contains(key)) {
            // Finds the current selection's index; if nothing is selected or it is missing, index
            // stays 0.
            int index = 0; for (int i = 0; i < entries.size(); i++) if (entries.get(i).id().equals(selected)) index = i;
            index = switch (key) { case GLFW.GLFW_KEY_UP -> index - 1; case GLFW.GLFW_KEY_PAGE_UP -> index - VISIBLE;
                case GLFW.GLFW_KEY_PAGE_DOWN -> index + VISIBLE; case GLFW.GLFW_KEY_HOME -> 0; case GLFW.GLFW_KEY_END -> entries.size() - 1; default -> index + 1; };
            index = Math.max(0, Math.min(entries.size() - 1, index));
            // Adjusts listTop just enough to keep the new selection among the visible rows.
            if (!entries.isEmpty()) { selected = entries.get(index).id(); clearNotice(); detailScroll = 0; if (index < listTop) listTop = index; if (index >= listTop + VISIBLE) listTop = index - VISIBLE + 1; updateButtons(); }
            return true;
        }
        // The inventory key would close the terminal; while the search box has focus it is typed.
        if (search.m_93696_() && f_96541_.f_91066_.f_92092_.m_90832_(key, scan)) { search.m_7933_(key, scan, modifiers); return true; }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override protected void m_7286_(GuiGraphics g, float partial, int mx, int my) {
        // Panel frame, the accent stripe along the left edge and the header bar, then the title,
        // which is truncated to leave room for the status text on the right.
        g.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, -150399200); g.m_280637_(f_97735_, f_97736_, f_97726_, f_97727_, -12822687);
        g.m_280509_(f_97735_, f_97736_, f_97735_ + 3, f_97736_ + f_97727_, ACCENT); g.m_280509_(f_97735_ + 3, f_97736_, f_97735_ + f_97726_, f_97736_ + 24, -15454923);
        fit(g, tr("title"), f_97735_ + 11, f_97736_ + 8, f_97726_ - 115, ACCENT); g.m_280056_(f_96547_, "SP / ONLINE", f_97735_ + f_97726_ - 91, f_97736_ + 8, MUTED, false);
        // The balance line at the bottom shows current and maximum points with grouping
        // separators.
        fit(g, tr("balance", number(LogisticsClient.points()), number(LogisticsClient.maxPoints())), f_97735_ + 10, f_97736_ + f_97727_ - 14, f_97726_ - 20, ACCENT);
        if (tab == 0) renderSupply(g, mx, my); else renderRecipes(g);
    }
    @Override protected void m_280003_(GuiGraphics g, int mx, int my) {}
    /**
     * Wraps text to at least 20 pixels wide, with 11-pixel lines, and returns the y below the last
     * line so callers can chain blocks.
     */
    private int paragraph(GuiGraphics g, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : f_96547_.m_92923_(text, Math.max(20, width))) { g.m_280649_(f_96547_, line, x, y, color, false); y += 11; } return y;
    }
    /**
     * Draws a single line; when it is too wide, it cuts the text to leave room for an ellipsis and
     * appends one.
     */
    private void fit(GuiGraphics g, Component text, int x, int y, int width, int color) {
        String value = text.getString();
        if (f_96547_.m_92895_(value) > width) value = f_96547_.m_92834_(value, Math.max(1, width - f_96547_.m_92895_("\u2026"))) + "\u2026";
        g.m_280056_(f_96547_, value, x, y, color, false);
    }
    /** Deposit preview for the deposit button under the cursor. */
    public record SupplyPreview(int supplies, int gain, int after) {}
    /**
     * Uses the same available formula as updateButtons. Only an enabled deposit button under the
     * cursor on the supply tab counts; "all" previews available rather than its fixed count. For
     * example, the 10 button at 4,200 points with a value of 100 gives 10 supplies, a gain of
     * 1,000 and 5,200 after.
     */
    public SupplyPreview supplyPreview(int mx, int my) {
        int points = LogisticsClient.points(); int value = LogisticsClient.catalog() == null ? 100 : LogisticsClient.catalog().supplyValue();
        int available = Math.min(LogisticsService.inventoryCount(f_96541_.f_91074_, LogisticsContent.SUPPLIES.get()), Math.max(0, LogisticsClient.maxPoints() - points) / value);
        int units = 0;
        // Stops at the first matching button.
        if (tab == 0) for (int i = 0; i < deposits.size(); i++) { Button b = deposits.get(i); if (b.f_93623_ && in(mx, my, b.m_252754_(), b.m_252907_(), b.m_5711_(), b.m_93694_())) {
            units = i == DEPOSIT_AMOUNTS.length - 1 ? available : DEPOSIT_AMOUNTS[i]; break; } }
        return new SupplyPreview(units, units * value, points + units * value);
    }
    /**
     * Adds grouping separators, for example 12345 becomes "12,345".
     */
    private static String number(int value) { return String.format(Locale.ROOT, "%,d", value); }
    private void supplyCard(GuiGraphics g, int x, int y, int width, int height, Component label, Component value, ItemStack item) {
        g.m_280509_(x, y, x + width, y + height, -15454408); g.m_280637_(x, y, width, height, -13281954); g.m_280480_(item, x + 7, y + (height - 16) / 2);
        fit(g, label, x + 30, y + 5, width - 36, MUTED); fit(g, value, x + 30, y + height - 13, width - 36, ACCENT);
    }
    private void renderSupply(GuiGraphics g, int mx, int my) {
        boolean compact = f_97727_ < 280;
        int points = LogisticsClient.points(); int value = LogisticsClient.catalog() == null ? 100 : LogisticsClient.catalog().supplyValue();
        int count = LogisticsService.inventoryCount(f_96541_.f_91074_, LogisticsContent.SUPPLIES.get());
        int available = Math.min(count, Math.max(0, LogisticsClient.maxPoints() - points) / value); SupplyPreview preview = supplyPreview(mx, my);
        int x = lx, w = f_97726_ - 20, y = f_97736_ + (compact ? 51 : 58), heroH = compact ? 58 : 96;
        g.m_280509_(x, y, x + w, y + heroH, -15717579); g.m_280637_(x, y, w, heroH, -13214876);
        g.m_280509_(x, y, x + 18, y + 2, ACCENT); g.m_280509_(x + w - 18, y + heroH - 2, x + w, y + heroH, ACCENT);
        // Reserve percentage, floored to one decimal place.
        fit(g, tr("reserve"), x + 8, y + 6, w - 72, MUTED);
        // Clamped to 100%; for example, 1,234 of 5,000 points gives floor(246.8) / 10 = 24.6%.
        String percent = String.format(Locale.ROOT, "%.1f%%", Math.min(100.0,
                Math.floor(points * 1000.0 / LogisticsClient.maxPoints()) / 10.0));
        g.m_280056_(f_96547_, percent, x + w - 8 - f_96547_.m_92895_(percent), y + 6, ACCENT, false);
        // The point total is drawn larger by scaling the pose around a translated origin, then the
        // pose is restored.
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x + 8, y + (compact ? 18 : 24), 0); float scale = compact ? 1.25F : 1.9F; g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280056_(f_96547_, number(points), 0, 0, TEXT, false); g.m_280168_().m_85849_();
        String maximum = "/ " + number(LogisticsClient.maxPoints()) + " SP"; g.m_280056_(f_96547_, maximum, x + w - 8 - f_96547_.m_92895_(maximum), y + (compact ? 22 : 33), MUTED, false);
        // Bar drawn as 25 segments, with dividers painted over the fill.
        int barY = y + (compact ? 38 : 60), barH = compact ? 8 : 14, barX = x + 8, barW = w - 16;
        g.m_280509_(barX - 2, barY - 2, barX + barW + 2, barY + barH + 2, -16311515);
        // Each segment is one twenty-fifth of the bar with a 2-pixel gap on its right.
        for (int i = 0; i < 25; i++) { int segStart = barX + barW * i / 25, segEnd = barX + barW * (i + 1) / 25 - 2;
            g.m_280509_(segStart, barY, segEnd, barY + barH, -14663863); g.m_280509_(segStart, barY, segEnd, barY + 1, -13545125); }
        // filled is the current share of the bar, and future is the share after the previewed
        // deposit. Only the gain between the two is painted in the highlight color, under the
        // gradient for the current fill.
        int filled = (int) Math.round(barW * Math.min(1, (double) points / LogisticsClient.maxPoints()));
        int future = (int) Math.round(barW * Math.min(1, (double) preview.after() / LogisticsClient.maxPoints()));
        if (future > filled) { g.m_280509_(barX + filled, barY, barX + future, barY + barH, -9085390); g.m_280509_(barX + filled, barY, barX + future, barY + 1, -12677); }
        if (filled > 0) { g.m_280024_(barX, barY, barX + filled, barY + barH, -6750238, -14381153); g.m_280509_(barX, barY, barX + filled, barY + 1, -3080208); }
        // Dividers are painted after the fills, so the fills look segmented too.
        for (int i = 1; i < 25; i++) { int divX = barX + barW * i / 25 - 2; g.m_280509_(divX, barY, divX + 2, barY + barH, -16311515); }
        for (int i = 0; i <= 4; i++) { int tickX = barX + barW * i / 4; g.m_280509_(tickX, barY + barH + 2, tickX + 1, barY + barH + 4, -9465188);
            // Percent labels are centered on each quarter tick and clamped inside the bar's ends;
            // they are skipped in compact mode.
            if (!compact) { String mark = (i * 25) + "%"; g.m_280056_(f_96547_, mark, Math.max(barX, Math.min(barX + barW - f_96547_.m_92895_(mark), tickX - f_96547_.m_92895_(mark) / 2)), barY + barH + 7, MUTED, false); } }

        int cardsY = y + heroH + 8, cardH = compact ? 29 : 44, cardW = (w - 8) / 2;
        supplyCard(g, x, cardsY, cardW, cardH, tr("stock"), tr("stock_value", number(count)), new ItemStack(LogisticsContent.SUPPLIES.get()));
        // The second card shows the points the available supplies would give, not the full stock
        // value.
        supplyCard(g, x + cardW + 8, cardsY, w - cardW - 8, cardH, tr("receivable"), tr("incoming_value", number(available * value)), new ItemStack(LogisticsContent.STATION.get()));
        int infoY = cardsY + cardH + 10, infoBottom = f_97736_ + f_97727_ - 70;
        // The conversion panel is drawn only when not compact and at least 40 pixels remain.
        if (!compact && infoBottom - infoY >= 40) {
            g.m_280509_(x, infoY, x + w, infoBottom, -15850450); g.m_280637_(x, infoY, w, infoBottom - infoY, -13743273);
            fit(g, tr("conversion", value), x + 8, infoY + 6, w - 16, TEXT);
            Item[] ingredients = {Items.f_42403_, Items.f_151052_, Items.f_42416_, Items.f_42417_};
            for (int i = 0; i < ingredients.length; i++) g.m_280480_(new ItemStack(ingredients[i]), x + 8 + i * 23, infoY + 22);
            g.m_280056_(f_96547_, ">", x + 102, infoY + 26, MUTED, false); g.m_280480_(new ItemStack(LogisticsContent.SUPPLIES.get()), x + 114, infoY + 22);
            fit(g, tr("preview_hint"), x + 145, infoY + 26, w - 153, MUTED);
        }
        // The status line shows, in order of priority: a hover forecast; when idle with no
        // message, a hint chosen by full reserve, no stock, no capacity or otherwise; or else the
        // request result.
        if (preview.supplies() > 0) fit(g, tr("forecast", preview.supplies(), number(preview.gain()), number(preview.after())), x, f_97736_ + f_97727_ - 62, w, -12677);
        else if (pending == 0 && LogisticsClient.message.isEmpty()) fit(g, tr(points >= LogisticsClient.maxPoints() ? "reserve_full" : count == 0 ? "result.no_supplies" : available == 0 ? "capacity_short" : "select_quantity"), x, f_97736_ + f_97727_ - 62, w, MUTED);
        else result(g, x, f_97736_ + f_97727_ - 62, w);
    }
    /**
     * While pending, it shows "working"; otherwise it shows the last server message as a result
     * key, with success keys in the accent color.
     */
    private void result(GuiGraphics g, int x, int y, int width) { String message = pending != 0 ? "working" : LogisticsClient.message; Component text = message.isEmpty() ? Component.m_237119_() : tr(pending != 0 ? "working" : "result." + message); fit(g, text, x, y, width, Set.of("unlocked", "crafted", "deposited").contains(message) ? ACCENT : MUTED); }
    /**
     * Looks up the cost of the unlocked ability in the catalog for its category. Gunship and drone
     * costs come from the beacon catalog, satellites from their own catalog, and everything else
     * by matching the result id in each support kind's patterns. It falls back to 0 when nothing
     * matches.
     */
    private int requestCost(LogisticsRecipe r) {
        StationCategory category = categoryOf(r);
        if (category == StationCategory.GUNSHIP || category == StationCategory.DRONE)
            return BeaconCatalog.get(r.result(), category == StationCategory.DRONE, true).cost();
        if (category == StationCategory.SATELLITE)
            return SatelliteCatalog.get(r.result(), true).cost();
        for (SupportKind k : SupportKind.values()) for (SupportPattern.Profile q : PatternCatalog.choices(k, true))
            if (q.id().equals(r.result())) return q.cost();
        return 0;
    }
    /**
     * Equipment shows its own result item. Other recipes show a tool item chosen by category, and
     * any category not listed, including OTHER, uses the satellite one.
     */
    private ItemStack icon(LogisticsRecipe r) {
        if (r.equipment()) return new ItemStack(ForgeRegistries.ITEMS.getValue(r.result()));
        String item = switch (categoryOf(r)) {
            case BOMBING -> "bombing_terminal"; case STRAFING -> "strafing_terminal"; case ARTILLERY -> "artillery_marker";
            case MISSILE -> "laser_designator"; case GUNSHIP -> "beacon_gun"; case DRONE -> "drone_beacon_gun";
            default -> "satellite_designator";
        };
        return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("firesupport:" + item)));
    }
    private void renderRecipes(GuiGraphics g) {
        // The header shows the filtered count, and a thin rule separates the list from the detail
        // column.
        fit(g, tr("catalog", entries.size()), lx, ly - 12, lw, MUTED); g.m_280509_(dx - 7, detailY, dx - 6, f_97736_ + f_97727_ - 22, -14006962);
        for (int slot = 0; slot < VISIBLE; slot++) { int index = listTop + slot, y = ly + slot * rowHeight;
            // Unused slots are drawn as empty rows, so the list box keeps its full height.
            if (index >= entries.size()) { g.m_280509_(lx, y, lx + lw - 5, y + rowHeight - 2, -15719893); g.m_280637_(lx, y, lw - 5, rowHeight - 2, -14402490); continue; }
            // ready marks a development recipe whose result is already developed; such rows show a
            // ready label instead of a price.
            LogisticsRecipe recipe = entries.get(index); boolean chosen = recipe.id().equals(selected); boolean ready = !recipe.equipment() && LogisticsClient.developed(recipe.result());
            g.m_280509_(lx, y, lx + lw - 5, y + rowHeight - 2, chosen ? -14596016 : slot % 2 == 0 ? -15454922 : -15653071); g.m_280637_(lx, y, lw - 5, rowHeight - 2, chosen ? ACCENT : -13875375);
            int textY = y + (rowHeight < 30 ? 2 : Math.max(3, (rowHeight - 23) / 2));
            g.m_280480_(icon(recipe), lx + 5, y + (rowHeight - 16) / 2); fit(g, Component.m_237115_(recipe.nameKey()), lx + 27, textY, lw - 36, chosen ? ACCENT : TEXT);
            fit(g, ready ? tr("ready") : Component.m_237113_(String.format(Locale.ROOT, "%,d SP", recipe.sp())), lx + 27, textY + 11, lw - 36, ready ? ACCENT : MUTED); }
        // The scroll thumb is proportional to the visible share, at least 8 pixels. For example,
        // lh 268 and 10 entries give a 107-pixel thumb, moved over 161 pixels as listTop runs from
        // 0 to 6.
        if (maxTop() > 0) { int bar = Math.max(8, lh * VISIBLE / entries.size()); int y = ly + (lh - bar) * listTop / maxTop(); g.m_280509_(lx + lw - 2, ly, lx + lw, ly + lh, -14402233); g.m_280509_(lx + lw - 2, y, lx + lw, y + bar, ACCENT); }
        LogisticsRecipe recipe = selectedRecipe(); if (recipe != null) renderDetail(g, recipe);
    }
    private void renderDetail(GuiGraphics g, LogisticsRecipe recipe) {
        // Detail content is clipped to the pane and shifted up by detailScroll. Each block returns
        // its bottom edge, and that feeds the next block's top.
        g.m_280588_(dx, detailY, dx + dw, detailBottom); int y = detailY + 3 - detailScroll; y = paragraph(g, Component.m_237115_(recipe.nameKey()), dx, y, dw, TEXT) + 10;
        // Development recipes show the cost of the unlocked ability, using a separate key for
        // drones. A description is shown only when its translation key resolves to text other than
        // the key itself.
        if (!recipe.equipment()) { y = paragraph(g, tr(categoryOf(recipe) == StationCategory.DRONE ? "drone_cost" : "cost", requestCost(recipe)), dx, y, dw, ACCENT) + 6; String key = recipe.nameKey() + ".description"; MutableComponent description = Component.m_237115_(key);
            if (!description.getString().equals(key)) y = paragraph(g, description, dx, y, dw, MUTED) + 10; }
        y = paragraph(g, tr("price", recipe.sp()), dx, y, dw, LogisticsClient.points() >= recipe.sp() ? ACCENT : RED) + 12;
        y = paragraph(g, tr("materials"), dx, y, dw, TEXT) + 7; if (recipe.materials().isEmpty()) y = paragraph(g, tr("no_materials"), dx, y, dw, MUTED) + 4;
        // Each material row shows the item, then held over needed, in accent or red, and takes at
        // least 21 pixels so icons don't overlap.
        for (LogisticsRecipe.Material material : recipe.materials()) { Item item = ForgeRegistries.ITEMS.getValue(material.item()); int count = LogisticsService.inventoryCount(f_96541_.f_91074_, item); g.m_280480_(new ItemStack(item), dx, y); int bottom = paragraph(g, item.m_41466_().m_6881_().m_130946_("  " + count + " / " + material.count()), dx + 23, y + 4, dw - 23, count >= material.count() ? ACCENT : RED); y = Math.max(y + 21, bottom + 5); }
        y += 9; y = paragraph(g, tr("requires"), dx, y, dw, TEXT) + 6; if (recipe.requires().isEmpty()) y = paragraph(g, tr("no_requires"), dx, y, dw, MUTED) + 5;
        // A prerequisite is named after the development recipe that yields it, and falls back to
        // the raw id when no recipe matches.
        LogisticsCatalog.Catalog catalog = LogisticsClient.catalog(); for (ResourceLocation id : recipe.requires()) { String name = id.toString(); if (catalog != null) for (LogisticsRecipe entry : catalog.recipes()) if (!entry.equipment() && entry.result().equals(id)) { name = Component.m_237115_(entry.nameKey()).getString(); break; }
            y = paragraph(g, Component.m_237113_((LogisticsClient.developed(id) ? "[+] " : "[-] ") + name), dx, y, dw, LogisticsClient.developed(id) ? ACCENT : RED) + 6; }
        // Clamps the scroll once the total content height is known; content that fits in the pane
        // forces detailScroll back to 0.
        int content = y - (detailY + 3 - detailScroll); detailScroll = Math.min(detailScroll, Math.max(0, content - (detailBottom - detailY - 3)));
        // Clipping ends before the status line. A local blocker is shown only when idle with no
        // server message; otherwise the request status is shown.
        g.m_280618_(); String issue = problem(recipe); if (pending == 0 && LogisticsClient.message.isEmpty() && !issue.isEmpty()) fit(g, tr("result." + issue), dx, f_97736_ + f_97727_ - 56, dw, MUTED); else result(g, dx, f_97736_ + f_97727_ - 56, dw);
    }
    private void renderCategoryMenu(GuiGraphics g, int mx, int my) {
        // The popup is shifted forward in depth so it is drawn over the widgets drawn earlier.
        int width = Math.max(lw, 130), y = popupY(); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(0, 0, 350);
        g.m_280509_(lx - 1, y - 1, lx + width + 1, y + categories.size() * 16 + 1, -16180187); g.m_280637_(lx - 1, y - 1, width + 2, categories.size() * 16 + 2, ACCENT);
        // Highlights the current category and the hovered row, and marks the current one in the
        // accent color.
        for (int i = 0; i < categories.size(); i++) { StationCategory category = categories.get(i); int row = y + i * 16; if (category == developmentCategory || in(mx, my, lx, row, width, 16)) g.m_280509_(lx, row, lx + width, row + 16, -14333871); fit(g, category.title(), lx + 5, row + 4, width - 10, category == developmentCategory ? ACCENT : TEXT); }
        g.m_280168_().m_85849_();
    }
    @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // Background, then widgets and slots, then completion feedback, then tooltips. The popup,
        // when open, replaces the list tooltip.
        m_280273_(g); super.m_88315_(g, mx, my, partial); feedback.render(g, f_97735_, f_97736_, f_97726_, f_97727_); m_280072_(g, mx, my);
        if (categoryOpen) { renderCategoryMenu(g, mx, my); return; }
        // Hovering a list row shows the full recipe name, since fit may have cut it short.
        if (tab != 0 && in(mx, my, lx, ly, lw, lh)) { int index = listTop + (my - ly) / rowHeight; if (index < entries.size()) g.m_280557_(f_96547_, Component.m_237115_(entries.get(index).nameKey()), mx, my); }
    }

    /**
     * A flat button drawn in the terminal palette. Primary buttons get an accent border while
     * active, and labels that don't fit are truncated with an ellipsis.
     */
    private static final class TerminalButton extends Button {
        private final boolean primary;
        TerminalButton(int x, int y, int w, int h, Component label, OnPress action, boolean primary) { super(x, y, w, h, label, action, f_252438_); this.primary = primary; }
        @Override public void m_87963_(GuiGraphics g, int x, int y, float partial) {
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, f_93623_ ? (m_198029_() ? -13543842 : (primary ? -14399921 : -15323335)) : -15458006);
            g.m_280637_(m_252754_(), m_252907_(), f_93618_, f_93619_, f_93623_ && primary ? ACCENT : -13282980); Font font = Minecraft.m_91087_().f_91062_;
            // Text wider than the width minus 8 is cut to the width minus 12, which leaves room
            // for the ellipsis.
            String text = m_6035_().getString(); if (font.m_92895_(text) > f_93618_ - 8) text = font.m_92834_(text, f_93618_ - 12) + "\u2026";
            g.m_280137_(font, text, m_252754_() + f_93618_ / 2, m_252907_() + (f_93619_ - 8) / 2, f_93623_ ? TEXT : MUTED);
        }
    }
}
