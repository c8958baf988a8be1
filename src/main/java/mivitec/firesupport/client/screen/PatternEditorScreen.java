/*
 * Edits a support pattern that the server sends as JSON, and asks the server to save it or to fire
 * a test shot. One numeric input box is made for each key that suits the resolved pattern's kind
 * and payload. Every edit merges the input text over a copy of the original JSON, resolves it into
 * a draft profile, and recomputes the preview impact points and flight routes around an aim point
 * that is fixed when the screen first opens. Save and test send the merged JSON and the revision
 * through PatternEditorClient. The widgets stay locked until accept handles the reply.
 */
package mivitec.firesupport.client.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mivitec.firesupport.client.pattern.PatternEditorClient;
import mivitec.firesupport.common.pattern.BombPayload;
import mivitec.firesupport.common.pattern.PatternGeometry;
import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.pattern.SupportPattern;
import mivitec.firesupport.common.strike.AirPatternPlan;
import mivitec.firesupport.common.strike.SupportNetwork;
import mivitec.firesupport.common.targeting.AimTrace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

/** パターンのJSONを入力欄で編集し、保存や試射をサーバーへ要求する画面。 */
public final class PatternEditorScreen extends Screen {
    private final Screen parent;
    private final ResourceLocation id;
    /**
     * Base JSON that json() deep-copies, so edits never change it. Only load replaces it.
     */
    private JsonObject original;
    /**
     * Sent with every submit, and refreshed from the reply when a save succeeds.
     */
    private int revision;
    private int inheritedCost;
    private int inheritedCooldown;
    private String status = "";
    /**
     * True from submit until accept. While it is set, submit does nothing and all inputs and
     * buttons are disabled.
     */
    private boolean pending;
    /**
     * Switches the blast circles in the preview, and whether the blast radius counts toward the
     * map extent.
     */
    private boolean blast = true;
    /**
     * Kept in insertion order, because a box's position in this map decides its page in
     * updateFields.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    /**
     * Text the user typed for each key. It wins over the JSON on re-init, such as after a resize,
     * so edits survive.
     */
    private final Map<String, String> values = new LinkedHashMap<>();
    private SupportPattern.Profile draft;
    private List<Vec3> points = List.of();
    private List<Vec3[]> paths = List.of();
    /**
     * Set only on the first init and kept after that, so rebuilding the widgets does not move the
     * preview.
     */
    private Vec3 center;
    private float yaw;
    private int mapX;
    private int mapY;
    private int mapW;
    private int mapH;
    private int rowHeight;
    private int fieldPage;
    /**
     * Boxes per page: 6 when the window is under 300 pixels tall, otherwise 10.
     */
    private int fieldLimit = 10;
    private int fieldPages = 1;
    private Button save;
    private Button test;

    public PatternEditorScreen(Screen parent, SupportNetwork.EditorReply reply) {
        super(Component.m_237115_("screen.firesupport.editor"));
        this.parent = parent;
        this.id = reply.id();
        load(reply);
    }

    /**
     * Leaves center and values untouched; accept clears values itself after a save.
     */
    private void load(SupportNetwork.EditorReply reply) {
        revision = reply.revision();
        inheritedCost = reply.inheritedCost();
        inheritedCooldown = reply.inheritedCooldown();
        original = JsonParser.parseString(reply.json()).getAsJsonObject();
    }

    public ResourceLocation id() {
        return id;
    }

    @Override protected void m_7856_() {
        fields.clear();
        // Resolved from the saved JSON, not the draft, so the set of fields follows the stored
        // kind and payload.
        var p = SupportPattern.fromJson(id, original).resolve(inheritedCost, inheritedCooldown);
        if (center == null) {
            // Centres the preview on the aimed block within the pattern's range, or on the
            // player's position if nothing is hit.
            var aim = AimTrace.designate(f_96541_.f_91074_, p.range());
            center = aim.hit() ? aim.point() : f_96541_.f_91074_.m_20182_();
            yaw = f_96541_.f_91074_.m_146908_();
        }
        var keys = new ArrayList<String>();
        keys.add("rounds");
        // Missiles get no width or length, and circular layouts get no length.
        if (p.kind() != SupportKind.MISSILE) { keys.add("width"); if (!p.circle()) keys.add("length"); }
        if (!p.kind().isAirStrike()) keys.add("interval");
        if (p.kind() != SupportKind.ARTILLERY) keys.add("speed");
        keys.add("arrival");
        if (p.payload().type() != BombPayload.Type.SMOKE) keys.add("damage");
        keys.add("blast");
        // terrain_strength and duration never appear together, since one is for non-persistent
        // payloads and the other for persistent ones.
        if (!p.payload().persistent()) keys.add("terrain_strength");
        if (p.payload().persistent()) keys.add("duration");
        if (p.payload().type() == BombPayload.Type.NAPALM) { keys.add("damage_interval"); keys.add("burn_seconds"); }
        if (p.kind() == SupportKind.MISSILE) keys.add("scale");
        keys.add("range");
        if (p.kind() == SupportKind.MISSILE) { keys.add("lock"); keys.add("turn_rate"); }
        keys.add("cost"); keys.add("cooldown");
        // Inputs take half of the width after margins, at least 150. For width 400: (400-36)/2 =
        // 182, so mapX = 202 and mapW = 186.
        int inputW = Math.max(150, (f_96543_ - 36) / 2);
        mapX = 20 + inputW;
        mapW = Math.max(110, f_96543_ - mapX - 12);
        mapH = Math.max(100, f_96544_ - 147);
        // 小窓時だけ全体を詰める。
        mapY = f_96544_ < 300 ? 48 : 55;
        fieldLimit = f_96544_ < 300 ? 6 : 10;
        // Ceiling division. For example, 13 keys at 6 per page gives (13+5)/6 = 3 pages.
        fieldPages = (keys.size() + fieldLimit - 1) / fieldLimit;
        // Pulls the page back when a re-init yields fewer pages than before.
        fieldPage = Math.min(fieldPage, fieldPages - 1);
        rowHeight = f_96544_ < 300 ? 32 : 36;
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            // Two columns, with rows counted from i % fieldLimit, so each page reuses the same
            // slots. For example, i=7 with limit 6 lands in row 0, column 1.
            int x = 12 + (i % 2) * (inputW / 2), y = mapY + ((i % fieldLimit) / 2 * rowHeight);
            // The box sits 10 pixels below the row top, leaving room for the label that render
            // draws at y-10.
            EditBox box = new EditBox(f_96547_, x, y + 10, inputW / 2 - 8, 18,
                    Component.m_237115_("screen.firesupport.field." + key));
            box.m_94199_(16);
            // Only these keys have a resolved default to show. Other keys missing from the JSON
            // start empty.
            String fallback = switch (key) {
                case "terrain_strength" -> Double.toString(p.terrainStrength());
                case "range" -> Double.toString(p.range());
                case "lock" -> Integer.toString(p.lock());
                case "turn_rate" -> Double.toString(p.turnRate());
                default -> "";
            };
            // Priority is typed text first, then the JSON value as a string, then the fallback.
            box.m_94144_(values.getOrDefault(key, original.has(key) ? original.get(key).getAsString() : fallback));
            fields.put(key, box);
            m_142416_(box);
        }
        if (fieldPages > 1) {
            // Page buttons go one row below the last row; (fieldLimit+1)/2 rows fit on a page.
            int pageY = mapY + ((fieldLimit + 1) / 2 * rowHeight) + 2;
            m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> showFieldPage(fieldPage - 1))
                    .m_252987_(12, pageY, 20, 18).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> showFieldPage(fieldPage + 1))
                    .m_252987_(38, pageY, 20, 18).m_253136_());
        }
        int buttonY = f_96544_ - 26;
        save = m_142416_(Button.m_253074_(Component.m_237115_("screen.firesupport.editor_save"),
                b -> submit(SupportNetwork.EditorAction.SAVE)).m_252987_(12, buttonY, 90, 20).m_253136_());
        test = m_142416_(Button.m_253074_(Component.m_237115_("screen.firesupport.editor_test"),
                b -> submit(SupportNetwork.EditorAction.TEST)).m_252987_(108, buttonY, 110, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), b -> m_7379_())
                .m_252987_(f_96543_ - 82, buttonY, 70, 20).m_253136_());
        // The label depends on whether the payload is persistent. The button only flips the
        // preview flag.
        m_142416_(Button.m_253074_(Component.m_237115_(p.payload().persistent()
                ? "screen.firesupport.field_toggle" : "screen.firesupport.editor_blast"), b -> blast = !blast)
                .m_252987_(mapX, mapY + mapH + 3, 90, 18).m_253136_());
        // Responders are attached only after every box is filled. After that, each keystroke
        // records the text and rebuilds the draft.
        for (var entry : fields.entrySet()) entry.getValue().m_94151_(s -> { values.put(entry.getKey(), s); rebuild(); });
        rebuild();
    }

    /** 入力欄の表示ページを切り替える。 */
    public void showFieldPage(int page) { fieldPage = Math.max(0, Math.min(fieldPages - 1, page)); updateFields(); }

    private void updateFields() {
        int i = 0;
        for (EditBox box : fields.values()) {
            // Visible only when the box's page, index / fieldLimit, is the current page. Index 7
            // with limit 6 falls on page 1.
            box.f_93624_ = i++ / fieldLimit == fieldPage;
            box.f_93623_ = box.f_93624_ && !pending;
            box.m_94186_(!pending);
        }
    }

    /** 単一フィールドの値を実際の入力ボックスへ反映する。 */
    public void setValue(String key, String value) {
        // Goes through the real box, so its responder updates values and runs rebuild as typing
        // would.
        EditBox field = fields.get(key);
        if (field == null) throw new IllegalArgumentException("Unavailable field " + key);
        field.m_94144_(value);
    }
    /** 現在の下書きを返す。 */
    public SupportPattern.Profile draft() { return draft; }
    /** 現在の状態メッセージを返す。 */
    public String status() { return status; }
    /** 利用可能な入力欄を列挙する。 */
    public java.util.Set<String> editableFields() { return Set.copyOf(fields.keySet()); }
    /** 送信中かどうかを返す。 */
    public boolean pending() { return pending; }

    /**
     * Picks the translation variant for labels and hints only. Strafing is checked first, so a
     * strafing persistent payload still uses blast_strafe.
     */
    private String fieldKey(String key) {
        if (draft != null && draft.kind() == SupportKind.STRAFING && key.equals("blast")) return "blast_strafe";
        return draft != null && draft.payload().persistent() && key.equals("blast") ? "blast_field"
                : draft != null && draft.payload().type() == BombPayload.Type.NAPALM && key.equals("damage")
                ? "damage_napalm" : key;
    }

    /**
     * Blank cost or cooldown removes the key, so resolve falls back to the inherited values. Any
     * other blank or non-numeric text throws, naming the key.
     */
    private JsonObject json() {
        var json = original.deepCopy();
        for (var entry : fields.entrySet()) {
            String text = entry.getValue().m_94155_().trim();
            if (text.isEmpty() && (entry.getKey().equals("cost") || entry.getKey().equals("cooldown"))) {
                json.remove(entry.getKey());
                continue;
            }
            try {
                JsonElement value = JsonParser.parseString(text);
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) json.add(entry.getKey(), value);
                else throw new IllegalArgumentException();
            } catch (RuntimeException e) {
                // Catches both parser failures and the non-number rejection above, so rebuild sees
                // one message format.
                throw new IllegalArgumentException(entry.getKey() + " に数値を入力してください。");
            }
        }
        return json;
    }

    /**
     * Any failure leaves draft null, which empties the preview and disables save and test.
     */
    private void rebuild() {
        try {
            draft = SupportPattern.fromJson(id, json()).resolve(inheritedCost, inheritedCooldown);
            status = "";
            var pts = new ArrayList<Vec3>();
            var routes = new ArrayList<Vec3[]>();
            if (draft.kind().isAirStrike()) {
                // 空爆は計画から着弾点と飛行経路を求める。
                var plan = AirPatternPlan.create(f_96541_.f_91073_, center, yaw, draft);
                // With no plan, only the centre is plotted and the status warns that the picture
                // is a rough guide.
                if (plan == null) { status = "進入経路が未読込です。図は範囲の目安です。"; pts.add(center); }
                else for (var route : plan.routes) {
                    for (var shot : route.shots) pts.add(shot.target());
                    // The route segment runs from the plane's start to start + velocity ×
                    // aircraftTicks, the point it reaches at the end of its flight.
                    routes.add(new Vec3[]{route.planeStart(), route.planeStart().m_82549_(route.planeVelocity().m_82490_(route.aircraftTicks))});
                }
            } else if (draft.kind() == SupportKind.ARTILLERY) pts.addAll(PatternGeometry.artillery(draft, center, yaw, 0L));
            points = List.copyOf(pts);
            paths = List.copyOf(routes);
        } catch (RuntimeException e) {
            draft = null; points = List.of(); paths = List.of();
            status = "入力エラー: " + e.getMessage();
        }
        // Skipped until init has created the buttons.
        if (save != null) {
            save.f_93623_ = !pending && draft != null;
            test.f_93623_ = save.f_93623_;
        }
        updateFields();
    }

    /** 保存または試射をサーバーへ要求する。 */
    public void submit(SupportNetwork.EditorAction action) {
        // Duplicate clicks and invalid drafts are ignored.
        if (pending || draft == null) return;
        pending = true;
        test.f_93623_ = save.f_93623_ = false;
        updateFields();
        status = action == SupportNetwork.EditorAction.SAVE ? "保存・再読込中…" : "試射要請中…";
        PatternEditorClient.send(action, id, revision, json().toString());
    }

    /** サーバーの応答を受け取り、保存成功時は再読込済みのJSONで入力欄を作り直す。 */
    public void accept(SupportNetwork.EditorReply reply) {
        // A failed reply unlocks the screen and shows the server message.
        pending = false;
        status = reply.message();
        if (reply.success() && reply.action() == SupportNetwork.EditorAction.SAVE) {
            load(reply);
            values.clear(); // 保存後は未保存の入力下書きではなくサーバー値を表示する
            // Clears the widgets and runs init again, so the field set and texts match the
            // reloaded JSON.
            m_169413_();
            m_7856_();
            // Set again because the rebuild during init resets status to an empty string.
            status = reply.message();
        }
        if (reply.success() && reply.action() == SupportNetwork.EditorAction.TEST) {
            // 試射成功時は画面を閉じ、結果をアクションバーに表示する。
            f_96541_.m_91152_(null);
            f_96541_.f_91074_.m_5661_(Component.m_237113_(reply.message()), true);
            return;
        }
        // Reached after a save or a failure; the buttons come back only if the draft is still
        // valid.
        save.f_93623_ = test.f_93623_ = draft != null;
        updateFields();
    }

    /**
     * Cancels any editor request in progress before returning to the parent screen.
     */
    @Override public void m_7379_() { PatternEditorClient.cancel(); f_96541_.m_91152_(parent); }
    @Override public boolean m_7043_() { return false; }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 8, 0xFF9AE5FF);
        g.m_280488_(f_96547_, f_96547_.m_92834_(id.toString(), f_96543_ - 24), 12, 23, 0xFFEEEEEE);
        // The header shows the saved kind and layout. A plane count is added only for bombing and
        // strafing.
        String k = original.get("kind").getAsString();
        g.m_280488_(f_96547_, k + " / " + original.get("layout").getAsString()
                + (k.equals("bombing") || k.equals("strafing") ? " / " + original.get("planes").getAsInt() + "機" : ""),
                12, 36, 0xFF9ABCCB);
        String hoveredHint = null;
        for (var entry : fields.entrySet()) {
            EditBox box = entry.getValue();
            if (!box.f_93624_) continue;
            g.m_280488_(f_96547_, f_96547_.m_92834_(
                    Component.m_237115_("screen.firesupport.field." + fieldKey(entry.getKey())).getString(),
                    box.m_5711_()), box.m_252754_(), box.m_252907_() - 10, 0xFFD5DFDF);
            // The hover area covers the label 10 pixels above the box as well as the 18-pixel box.
            if (mouseX >= box.m_252754_() && mouseX < box.m_252754_() + box.m_5711_()
                    && mouseY >= box.m_252907_() - 10 && mouseY < box.m_252907_() + 18) hoveredHint = entry.getKey();
        }
        if (fieldPages > 1) g.m_280430_(f_96547_, Component.m_237110_(
                "screen.firesupport.editor_fields_page", new Object[]{fieldPage + 1, fieldPages}), 64,
                mapY + ((fieldLimit + 1) / 2 * rowHeight) + 7, 0xFF9ABCCB);
        preview(g);
        int infoY = f_96544_ - 63;
        if (draft != null) {
            g.m_280430_(f_96547_, Component.m_237110_("screen.firesupport.editor_price", new Object[]{draft.cost(),
                    String.format(Locale.ROOT, "%.1f", draft.cooldown() / 20.0)}), 12, infoY, 0xFFEFCB88);
        }
        g.m_280488_(f_96547_, f_96547_.m_92834_(
                status.isEmpty() ? Component.m_237115_("screen.firesupport.editor_notice").getString() : status,
                f_96543_ - 24), 12, infoY + 13, draft == null ? 0xFFFF8888 : 0xFFB4D1CE);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // Drawn after super so the hint appears over the widgets.
        if (hoveredHint != null) g.m_280557_(f_96547_, Component.m_237115_("screen.firesupport.hint."
                + fieldKey(hoveredHint)), mouseX, mouseY);
    }

    private void preview(GuiGraphics g) {
        g.m_280509_(mapX, mapY, mapX + mapW, mapY + mapH, 0xEE0B1720);
        g.m_280637_(mapX, mapY, mapW, mapH, 0xFF435566);
        if (draft == null) return;
        if (draft.kind() == SupportKind.MISSILE) {
            int size = Math.max(32, Math.min(mapW - 16, mapH - 44));
            SupportPlanPreview.guidance(g, mapX + (mapW - size) / 2, mapY + 10, size);
            List<FormattedCharSequence> text = f_96547_.m_92923_(Component.m_237115_("screen.firesupport.missile_guidance_preview"), mapW - 10);
            int yy = mapY + mapH - 5 - text.size() * 10;
            for (var line : text) { g.m_280649_(f_96547_, line, mapX + 5, yy, 0xFFB4D1CE, false); yy += 10; }
            return;
        }
        // Half of the larger bound, plus the blast radius when shown, then widened so every route
        // endpoint fits.
        double extent = Math.max(draft.boundWidth(), draft.boundLength()) / 2.0 + (blast ? draft.blastRadius() : 0);
        for (var route : paths) for (var p : route) {
            extent = Math.max(extent, Math.max(Math.abs(p.f_82479_ - center.f_82479_), Math.abs(p.f_82481_ - center.f_82481_)));
        }
        // Fits 2 × extent into the smaller side minus 24 pixels. For a 186-pixel side and extent
        // 20: 162/40 = 4.05 pixels per block. The minimum extent of 8 stops small patterns from
        // zooming in too far.
        double scale = (Math.min(mapW, mapH) - 24) / (Math.max(8, extent) * 2);
        // Thins dense patterns to about 256 markers. For 600 points the step is (600+255)/256 = 3,
        // so 200 are drawn.
        int cx = mapX + mapW / 2, cy = mapY + mapH / 2, step = Math.max(1, (points.size() + 255) / 256);
        for (int i = 0; i < points.size(); i += step) {
            Vec3 p = points.get(i);
            // World X maps to screen x, and world Z maps to screen y.
            int x = cx + (int) Math.round((p.f_82479_ - center.f_82479_) * scale), y = cy + (int) Math.round((p.f_82481_ - center.f_82481_) * scale);
            if (blast) circle(g, x, y, Math.max(1, draft.blastRadius() * scale), 0xFF70472D);
            g.m_280509_(x - 1, y - 1, x + 2, y + 2, 0xFFEDBC78);
        }
        for (var route : paths) line(g,
                cx + (int) ((route[0].f_82479_ - center.f_82479_) * scale), cy + (int) ((route[0].f_82481_ - center.f_82481_) * scale),
                cx + (int) ((route[1].f_82479_ - center.f_82479_) * scale), cy + (int) ((route[1].f_82481_ - center.f_82481_) * scale), 0xFF55A5B9);
        g.m_280509_(cx - 2, cy - 2, cx + 3, cy + 3, 0xFF8AEBBA);
        g.m_280430_(f_96547_, Component.m_237115_("screen.firesupport.editor_preview"), mapX + 5, mapY + 5, 0xFFC3D5D9);
        g.m_280430_(f_96547_, Component.m_237110_(draft.payload().persistent() ? "screen.firesupport.field_radius"
                : "screen.firesupport.editor_radius",
                new Object[]{String.format(Locale.ROOT, "%.1f", draft.blastRadius())}), mapX + 5, mapY + mapH - 13, 0xFFD9AA77);
    }

    private static void circle(GuiGraphics g, int x, int y, double r, int color) {
        // 32 chords, each spanning π/16 radians.
        for (int i = 0; i < 32; i++) {
            double a = Math.PI * i / 16.0, b = Math.PI * (i + 1) / 16.0;
            line(g, x + (int) (Math.cos(a) * r), y + (int) (Math.sin(a) * r),
                    x + (int) (Math.cos(b) * r), y + (int) (Math.sin(b) * r), color);
        }
    }

    /**
     * Integer Bresenham that steps x, y, or both by comparing twice the error with dx and dy. From
     * (0,0) to (3,1) it plots (0,0), (1,0), (2,1), (3,1). It stops after 1024 pixels even if the
     * end is not reached.
     */
    private static void line(GuiGraphics g, int x, int y, int endX, int endY, int color) {
        int dx = Math.abs(endX - x), sx = x < endX ? 1 : -1, dy = -Math.abs(endY - y), sy = y < endY ? 1 : -1,
                error = dx + dy;
        for (int n = 0; n < 1024; n++) {
            g.m_280509_(x, y, x + 1, y + 1, color);
            if (x == endX && y == endY) return;
            int e = error * 2;
            if (e >= dy) { error += dy; x += sx; }
            if (e <= dx) { error += dx; y += sy; }
        }
    }
}
