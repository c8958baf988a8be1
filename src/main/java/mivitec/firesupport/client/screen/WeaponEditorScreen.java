/*
 * Builds an editable form for one weapon definition that arrives as JSON in an editor reply, with
 * one numeric text box per field and a preview map beside it. The definition's kind decides the
 * fields shown. Each edit stores the typed text in values and rebuilds a draft: json() copies the
 * original and overwrites each field with its parsed number, then WeaponEditorService turns the
 * result into a beacon or satellite draft. A failed draft becomes the status text and disables
 * save and test. submit sends the JSON with the loaded revision and sets pending, which locks the
 * inputs until accept handles the reply.
 */
package mivitec.firesupport.client.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mivitec.firesupport.client.pattern.PatternEditorClient;
import mivitec.firesupport.common.beacon.BeaconProfile;
import mivitec.firesupport.common.pattern.WeaponEditorService;
import mivitec.firesupport.common.satellite.SatelliteProfile;
import mivitec.firesupport.common.strike.SupportNetwork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class WeaponEditorScreen extends Screen {
    private final Screen parent;
    private final ResourceLocation id;
    /**
     * The definition as last loaded; edits never touch it, because json() works on a deep copy.
     */
    private JsonObject original;
    /**
     * Sent with every submit and replaced only when load reads a new reply.
     */
    private int revision;
    /**
     * Maps each field key to its box in form order; it is cleared and refilled every time the
     * widgets are built.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    /**
     * Typed text per key, kept across widget rebuilds so unsaved edits survive; cleared only after
     * a successful save.
     */
    private final Map<String, String> values = new LinkedHashMap<>();
    private Button save, test;
    private String status = "";
    /**
     * True from submit until accept; while set, inputs are locked and further submits are ignored.
     */
    private boolean pending;
    /**
     * At most one of beacon and satellite is non-null; both null means the current input did not
     * produce a draft.
     */
    private BeaconProfile beacon;
    private SatelliteProfile satellite;
    private Button dispatchButton;
    /**
     * Either "all" or "single"; it is written into the JSON only for drone definitions.
     */
    private String dispatch = "all";
    /**
     * Layout values computed when the widgets are built; page is kept across builds and clamped to
     * the new page count.
     */
    private int page, limit, pages, mapX, mapY, mapW, mapH, rowHeight;

    public WeaponEditorScreen(Screen parent, SupportNetwork.EditorReply reply) {
        super(Component.m_237115_("screen.firesupport.editor"));
        this.parent = parent; this.id = reply.id(); load(reply);
    }
    private void load(SupportNetwork.EditorReply reply) {
        revision = reply.revision(); original = JsonParser.parseString(reply.json()).getAsJsonObject();
        // A definition without drone_dispatch falls back to "all".
        dispatch = original.has("drone_dispatch") ? original.get("drone_dispatch").getAsString() : "all";
    }
    public ResourceLocation id() { return id; } public boolean pending() { return pending; } public String status() { return status; }
    public BeaconProfile beaconDraft() { return beacon; } public SatelliteProfile satelliteDraft() { return satellite; }
    /**
     * Returns an immutable copy, so callers cannot change the form's key set.
     */
    public Set<String> editableFields() { return Set.copyOf(fields.keySet()); }

    /**
     * Rebuilds every widget from original. A definition with a drone key is treated as a beacon,
     * and its drone, flame and blast flags add or drop fields; any other definition is a
     * satellite, whose guided or shower mode adds its timing fields.
     */
    protected void m_7856_() {
        fields.clear(); dispatchButton = null; List<String> keys = new ArrayList<>();
        if (original.has("drone")) {
            BeaconProfile b = BeaconProfile.parse(id, original);
            if (b.drone()) keys.add("drone_count"); else keys.add("magazine");
            keys.addAll(List.of("reload","trigger_interval","delay","volleys","interval"));
            if (!b.flameMode()) keys.add("pellets");
            keys.addAll(List.of("spread","damage","hit_radius"));
            if (b.flameMode()) { keys.add("flame_reach"); keys.add("burn_seconds"); }
            else {
                keys.add("effect_radius"); keys.add("terrain_strength");
                // Only blast depends on the condition; speed is added for every non-flame beacon.
                if (b.blast() > 0) keys.add("blast"); keys.add("speed");
            }
            keys.addAll(List.of("beacon_speed","range"));
            if (b.drone()) { keys.add("attack_distance"); if (b.hasProjectileRange()) keys.add("projectile_range"); }
            // Only stall is limited to drones; cost is added for every beacon.
            if (b.drone()) keys.add("stall"); keys.add("cost");
        } else {
            SatelliteProfile s = SatelliteProfile.parse(id, original);
            keys.addAll(List.of("lock","delay"));
            if (s.guided()) keys.addAll(List.of("duration","interval"));
            else if (s.mode().equals("shower")) keys.addAll(List.of("count","interval","spread"));
            keys.addAll(List.of("radius","damage","terrain_strength","range","cooldown","cost"));
        }
        // Example: a width of 400 gives inputW 182 and mapX 202, so the form sits on the left and
        // the preview fills the rest; the minimums keep both usable on narrow screens.
        int inputW = Math.max(150, (f_96543_ - 36) / 2); mapX = 20 + inputW;
        mapY = f_96544_ < 300 ? 48 : 55; mapW = Math.max(110, f_96543_ - mapX - 12); mapH = Math.max(70, f_96544_ - mapY - 100);
        // Ceiling division: 13 keys with limit 10 give 2 pages.
        limit = f_96544_ < 300 ? 6 : 10; pages = (keys.size() + limit - 1) / limit; page = Math.min(page, pages - 1);
        rowHeight = f_96544_ < 300 ? 32 : 36;
        for (int i = 0; i < keys.size(); i++) {
            // Two boxes per row, and i % limit / 2 is the row within a page. With limit 10, i = 13
            // lands in column 1, row 1. Boxes on different pages share positions, and updateFields
            // hides those off the current page.
            String key = keys.get(i); int x = 12 + (i % 2) * (inputW / 2), y = mapY + (i % limit / 2) * rowHeight;
            EditBox box = new EditBox(f_96547_, x, y + 10, inputW / 2 - 8, 18, Component.m_237115_(label(key))); box.m_94199_(16);
            // Used when original lacks the key. effect_radius copies hit_radius, and a satellite
            // range uses the parsed profile's range. Other keys start blank, which json() rejects,
            // so saving stays blocked until they are filled.
            String fallback = key.equals("terrain_strength") ? "0" : key.equals("drone_count") ? "1"
                    : key.equals("effect_radius") ? original.get("hit_radius").getAsString()
                    : key.equals("range") && !original.has("drone") ? Double.toString(SatelliteProfile.parse(id, original).range()) : "";
            // Typed text in values wins over the original, so rebuilding the widgets keeps unsaved
            // edits.
            box.m_94144_(values.getOrDefault(key, original.has(key) ? original.get(key).getAsString() : fallback));
            fields.put(key, box); m_142416_(box);
        }
        if (pages > 1) {
            // Places the pager just below a full page. With limit 10 that is five rows, so y =
            // mapY + 5 * rowHeight + 2.
            int y = mapY + ((limit + 1) / 2) * rowHeight + 2;
            m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> showFieldPage(page - 1)).m_252987_(12, y, 20, 18).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> showFieldPage(page + 1)).m_252987_(38, y, 20, 18).m_253136_());
        }
        if (original.has("drone") && original.get("drone").getAsBoolean()) {
            dispatchButton = m_142416_(Button.m_253074_(dispatchLabel(), b -> {
                // Rebuilds after toggling so the draft carries the new dispatch mode.
                dispatch = dispatch.equals("all") ? "single" : "all"; dispatchButton.m_93666_(dispatchLabel()); rebuild();
            }).m_252987_(mapX, mapY + mapH + 4, mapW, 18).m_253136_());
        }
        // save and test exist before the final rebuild, so that rebuild can enable or disable
        // them.
        save = m_142416_(Button.m_253074_(Component.m_237115_("screen.firesupport.editor_save"), b -> submit(SupportNetwork.EditorAction.SAVE)).m_252987_(12, f_96544_ - 26, 90, 20).m_253136_());
        test = m_142416_(Button.m_253074_(Component.m_237115_("screen.firesupport.editor_test"), b -> submit(SupportNetwork.EditorAction.TEST)).m_252987_(108, f_96544_ - 26, 110, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), b -> m_7379_()).m_252987_(f_96543_ - 82, f_96544_ - 26, 70, 20).m_253136_());
        // Responders are attached only after every box holds its starting text; each later change
        // records the text and rebuilds the draft.
        for (var entry : fields.entrySet()) entry.getValue().m_94151_(value -> { values.put(entry.getKey(), value); rebuild(); });
        rebuild();
    }

    private Component dispatchLabel() {
        return Component.m_237110_("screen.firesupport.editor_dispatch", Component.m_237115_(dispatch.equals("single") ? "screen.firesupport.drone_single" : "screen.firesupport.drone_all"));
    }

    private String label(String key) {
        // Drones label their reload time as recovery
        String effective = key.equals("reload") && original.has("drone") && original.get("drone").getAsBoolean() ? "recovery" : key;
        return "screen.firesupport.weapon_field." + effective;
    }
    /**
     * Goes through the box so its responder updates values and the draft; a key not in the current
     * form throws.
     */
    public void setValue(String key, String value) { EditBox box = fields.get(key); if (box == null) throw new IllegalArgumentException("Unavailable field " + key); box.m_94144_(value); }

    /**
     * Clamps the request into 0..pages-1, so the arrow buttons cannot step past either end.
     */
    public void showFieldPage(int next) { page = Math.max(0, Math.min(pages - 1, next)); updateFields(); }
    private void updateFields() {
        int i = 0;
        // A box is visible only when its index divided by limit equals page. It is active only
        // when visible and not pending, and it is uneditable while pending.
        for (EditBox box : fields.values()) { box.f_93624_ = i++ / limit == page; box.f_93623_ = box.f_93624_ && !pending; box.m_94186_(!pending); }
        if (dispatchButton != null) dispatchButton.f_93623_ = !pending;
    }

    /**
     * Every form field must parse as a JSON number. The first failure aborts with a message naming
     * its key, and keys not in the form keep their original values.
     */
    private JsonObject json() {
        JsonObject j = original.deepCopy();
        for (var entry : fields.entrySet()) {
            try {
                JsonElement value = JsonParser.parseString(entry.getValue().m_94155_().trim());
                // Text like "12" or "1.5e2" passes; text like "abc" or a quoted "3" is rejected.
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException();
                j.add(entry.getKey(), value);
            } catch (RuntimeException e) { throw new IllegalArgumentException(entry.getKey() + " に数値を入力してください。"); }
        }
        if (original.has("drone") && original.get("drone").getAsBoolean()) j.addProperty("drone_dispatch", dispatch);
        return j;
    }
    private void rebuild() {
        // Clears both drafts first, so any failure leaves them null; that disables save and test
        // and colours the status red.
        beacon = null; satellite = null;
        try {
            JsonObject j = json();
            if (original.has("drone")) beacon = WeaponEditorService.beaconDraft(BeaconProfile.parse(id, original), j);
            else satellite = WeaponEditorService.satelliteDraft(SatelliteProfile.parse(id, original), j);
            status = "";
        } catch (RuntimeException e) { status = "入力エラー: " + e.getMessage(); }
        // save is null only before the first build, and test is assigned with it, so one null
        // check covers both.
        if (save != null) save.f_93623_ = !pending && (beacon != null || satellite != null); if (save != null) test.f_93623_ = save.f_93623_;
        updateFields();
    }
    public void submit(SupportNetwork.EditorAction action) {
        // A submit is ignored while one is in flight or when there is no valid draft.
        if (pending || beacon == null && satellite == null) return; pending = true;
        save.f_93623_ = test.f_93623_ = false; updateFields();
        status = action == SupportNetwork.EditorAction.SAVE ? "保存・再読込中…" : "試射要請中…";
        PatternEditorClient.send(action, id, revision, json().toString());
    }
    public void accept(SupportNetwork.EditorReply reply) {
        pending = false; status = reply.message();
        // A successful save reloads the revision and JSON, drops typed values and rebuilds every
        // widget. The status is set again because the rebuild clears it on success.
        if (reply.success() && reply.action() == SupportNetwork.EditorAction.SAVE) { load(reply); values.clear(); m_169413_(); m_7856_(); status = reply.message(); }
        // A successful test closes the screen and shows the reply message to the player; the
        // return skips re-enabling buttons on a closed screen.
        if (reply.success() && reply.action() == SupportNetwork.EditorAction.TEST) { f_96541_.m_91152_(null); f_96541_.f_91074_.m_5661_(Component.m_237113_(reply.message()), true); return; }
        // Reached on failures and after saves; buttons come back only if the current draft is
        // valid.
        save.f_93623_ = test.f_93623_ = beacon != null || satellite != null; updateFields();
    }
    /**
     * Cancels the editor session through PatternEditorClient before returning to the parent
     * screen.
     */
    @Override public void m_7379_() { PatternEditorClient.cancel(); f_96541_.m_91152_(parent); }
    @Override public boolean m_7043_() { return false; }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 8, 0xFF9AE5FF);
        g.m_280488_(f_96547_, f_96547_.m_92834_(id.toString(), f_96543_ - 24), 12, 23, 0xFFEEEEEE);
        // Definitions with a carrier key show the drone or gunship category by their drone flag;
        // any other definition shows its mode string as written.
        Component type = original.has("carrier") ? Component.m_237115_(original.get("drone").getAsBoolean()
                ? "station.firesupport.category.drone" : "station.firesupport.category.gunship")
                : Component.m_237113_(original.get("mode").getAsString());
        g.m_280430_(f_96547_, Component.m_237110_("screen.firesupport.editor_fixed_type", type), 12, 36, 0xFF9ABCCB);
        String hint = null;
        for (var e : fields.entrySet()) { EditBox b = e.getValue(); if (!b.f_93624_) continue;
            g.m_280488_(f_96547_, f_96547_.m_92834_(Component.m_237115_(label(e.getKey())).getString(), b.m_5711_()), b.m_252754_(), b.m_252907_() - 10, 0xFFD5DFDF);
            // Hovering a visible box or the 10-pixel label above it selects that key's hint; when
            // several match, the last one wins.
            if (mx >= b.m_252754_() && mx < b.m_252754_() + b.m_5711_() && my >= b.m_252907_() - 10 && my < b.m_252907_() + 18) hint = e.getKey();
        }
        if (pages > 1) g.m_280430_(f_96547_, Component.m_237110_("screen.firesupport.editor_fields_page", page + 1, pages), 64, mapY + ((limit + 1) / 2) * rowHeight + 7, 0xFF9ABCCB);
        preview(g);
        int cost = beacon != null ? beacon.cost() : satellite != null ? satellite.cost() : 0;
        g.m_280430_(f_96547_, Component.m_237110_("screen.firesupport.weapon_editor_cost", cost), 12, f_96544_ - 63, 0xFFEFCB88);
        g.m_280488_(f_96547_, f_96547_.m_92834_(status.isEmpty() ? Component.m_237115_("screen.firesupport.weapon_editor_notice").getString() : status, f_96543_ - 24),
                12, f_96544_ - 50, beacon == null && satellite == null ? 0xFFFF8888 : 0xFFB4D1CE);
        // The tooltip is drawn after the widgets so it appears over them.
        super.m_88315_(g, mx, my, pt); if (hint != null) g.m_280557_(f_96547_, Component.m_237115_("screen.firesupport.weapon_hint." + hint), mx, my);
    }

    private void preview(GuiGraphics g) {
        g.m_280509_(mapX, mapY, mapX + mapW, mapY + mapH, 0xEE0B1720); g.m_280637_(mapX, mapY, mapW, mapH, 0xFF435566);
        g.m_280430_(f_96547_, Component.m_237115_("screen.firesupport.editor_preview"), mapX + 5, mapY + 5, 0xFFC3D5D9);
        if (beacon == null && satellite == null) return;
        double spread = beacon != null ? beacon.spread() : satellite.spread();
        // Beacons show the larger of hit radius and blast; satellites use their own radius.
        double radius = beacon != null ? Math.max(beacon.hitRadius(), beacon.blast()) : satellite.radius();
        boolean flame = beacon != null && beacon.flameMode();
        // Flame covers reach plus spread; other weapons cover spread plus impact radius.
        double extent = flame ? beacon.flameReach() + spread : spread + radius;
        // Example: mapW 200 and mapH 150 give min(176, 92) = 92; an extent of 10 then gives 4.6
        // pixels per unit. The floor of 4 stops tiny extents from blowing up the scale.
        double scale = Math.min(mapW - 24, mapH - 58) / (Math.max(4, extent) * 2);
        int cx = mapX + mapW / 2, cy = mapY + mapH / 2 - 4;
        // Beacon total is volleys times pellets, times droneCount unless the beacon is individual.
        // A guided satellite rounds duration over interval up, so duration 10 with interval 3
        // gives 4. A satellite in any other mode uses count.
        int total = beacon != null ? beacon.volleys() * beacon.pellets() * (beacon.individual() ? 1 : beacon.droneCount())
                : satellite.guided() ? (satellite.duration() + satellite.interval() - 1) / satellite.interval() : satellite.count();
        if (flame) {
            // Flame is drawn as a cone from the centre up to the reach, closed by a circle of the
            // spread radius at the tip.
            line(g, cx, cy, cx - (int) (spread * scale), cy - (int) (beacon.flameReach() * scale), 0xFFEDBC78);
            line(g, cx, cy, cx + (int) (spread * scale), cy - (int) (beacon.flameReach() * scale), 0xFFEDBC78);
            circle(g, cx, cy - (int) (beacon.flameReach() * scale), spread * scale, 0xFFEDBC78);
        } else {
            circle(g, cx, cy, spread * scale, 0xFF65A3AD);
            // Fixed seed keeps the sample scatter stable between frames
            Random random = new Random(1729L); int samples = Math.min(total, 256);
            for (int i = 0; i < samples; i++) {
                // The square root spreads points evenly over the disc instead of bunching them at
                // the centre.
                double a = random.nextDouble() * Math.PI * 2, r = Math.sqrt(random.nextDouble()) * spread;
                int x = cx + (int) (Math.cos(a) * r * scale), y = cy + (int) (Math.sin(a) * r * scale);
                // Impact rings are drawn for the first 32 samples only, and dots for at most 256.
                if (i < 32) circle(g, x, y, radius * scale, 0xFF70472D);
                g.m_280509_(x - 1, y - 1, x + 2, y + 2, 0xFFEDBC78);
            }
        }
        // Marks the aim point at the centre of the map.
        g.m_280509_(cx - 2, cy - 2, cx + 3, cy + 3, 0xFF8AEBBA);
        g.m_280430_(f_96547_, Component.m_237110_("screen.firesupport.weapon_editor_total", total), mapX + 5, mapY + mapH - 27, 0xFFD9AA77);
        // Locale.ROOT keeps a dot as the decimal separator whatever the client language.
        g.m_280430_(f_96547_, Component.m_237110_("screen.firesupport.weapon_editor_area", String.format(Locale.ROOT, "%.1f", spread), String.format(Locale.ROOT, "%.1f", radius)), mapX + 5, mapY + mapH - 14, 0xFF9ABCCB);
    }
    private static void circle(GuiGraphics g, int x, int y, double r, int color) {
        // 32 segments of π/16 each make one full turn.
        for (int i = 0; i < 32; i++) line(g, x + (int) (Math.cos(i * Math.PI / 16) * r), y + (int) (Math.sin(i * Math.PI / 16) * r),
                x + (int) (Math.cos((i + 1) * Math.PI / 16) * r), y + (int) (Math.sin((i + 1) * Math.PI / 16) * r), color);
    }
    // Bresenham line, capped at 1024 pixels
    private static void line(GuiGraphics g, int x, int y, int ex, int ey, int color) {
        // dy is kept negative so a single error term decides each step; each pass moves x, y or
        // both toward the end point.
        int dx = Math.abs(ex - x), sx = x < ex ? 1 : -1, dy = -Math.abs(ey - y), sy = y < ey ? 1 : -1, error = dx + dy;
        for (int n = 0; n < 1024; n++) {
            g.m_280509_(x, y, x + 1, y + 1, color); if (x == ex && y == ey) return; int e = error * 2;
            if (e >= dy) { error += dy; x += sx; } if (e <= dx) { error += dx; y += sy; }
        }
    }
}
