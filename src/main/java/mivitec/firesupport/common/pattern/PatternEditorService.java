package mivitec.firesupport.common.pattern;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mivitec.firesupport.common.beacon.BeaconGunItem;
import mivitec.firesupport.common.config.SupportConfig;
import mivitec.firesupport.common.satellite.SatelliteItem;
import mivitec.firesupport.common.strike.MissionManager;
import mivitec.firesupport.common.strike.SupportItem;
import mivitec.firesupport.common.strike.SupportNetwork;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Server half of the development editor: support patterns here, beacon and satellite weapons in
 * WeaponEditorService. Saves go into a data pack of the world and take effect through a reload.
 */
public final class PatternEditorService {
    private static final String PACK = "firesupport_editor";
    private static boolean saving;

    /** Mirrors PatternEditorClient.available on the server. */
    public static boolean authorized(ServerPlayer player) {
        return SupportConfig.debugEditorEnabled() && player.m_20310_(2) && player.m_6084_() && !player.m_5833_();
    }

    /** True from the start of a save's reload until its callback has run. */
    public static boolean saving() {
        return saving;
    }

    /**
     * Writes json as data/<namespace>/<folder>/<path>.json of the world's editor pack, reloads the
     * server data with that pack enabled, and then runs onSaved or onFailed on the server thread.
     */
    public static void saveDefinition(ServerPlayer player, ResourceLocation id, String folder, JsonObject json,
            Runnable onSaved, Consumer<String> onFailed) throws IOException {
        MinecraftServer server = player.m_20194_();
        Path pack = server.getWorldPath(LevelResource.DATAPACK_DIR).resolve(PACK);
        Path file = pack.resolve("data").resolve(id.m_135827_()).resolve(folder).resolve(id.m_135815_() + ".json");
        Files.createDirectories(file.getParent());
        if (!Files.exists(pack.resolve("pack.mcmeta")))
            Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"Fire support editor\"}}");
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json));
        // The pack folder is found again and kept selected next to the packs already in use.
        server.getPackRepository().reload();
        Set<String> packs = new LinkedHashSet<>(server.getPackRepository().getSelectedIds());
        packs.add("file/" + PACK);
        saving = true;
        try {
            server.reloadResources(packs).whenComplete((ignored, error) -> server.execute(() -> {
                saving = false;
                if (error == null) onSaved.run();
                else onFailed.accept("再読込に失敗しました: " + error.getMessage());
            }));
        } catch (RuntimeException ex) {
            saving = false;
            throw ex;
        }
    }

    public static void handle(ServerPlayer player, SupportNetwork.EditorRequest request) {
        // The network passes the sender on unchecked; without one there is nobody to answer.
        if (player == null) return;
        Item held = player.m_21205_().m_41720_();
        if (held instanceof BeaconGunItem || held instanceof SatelliteItem) {
            WeaponEditorService.handle(player, request); return;
        }
        SupportPattern definition = PatternCatalog.definition(request.id());
        if (!authorized(player) || player.m_6117_() || definition == null
                || !(held instanceof SupportItem item) || item.kind != definition.kind()) {
            reply(player, request, false, "対応する装備と管理者権限が必要です。照準を終了してください。", null); return;
        }
        if (request.action() == SupportNetwork.EditorAction.OPEN) {
            reply(player, request, true, "", definition.toJson()); return;
        }
        if (saving) {
            reply(player, request, false, "再読込中です。完了後に再度操作してください。", null); return;
        }
        if (request.revision() != PatternCatalog.revision()) {
            reply(player, request, false, "別の編集・再読込がありました。編集画面を開き直してください。", null); return;
        }
        try {
            SupportPattern draft = SupportPattern.fromJson(definition.id(), JsonParser.parseString(request.json()).getAsJsonObject());
            if (draft.kind() != definition.kind()) throw new IllegalArgumentException("攻撃種別は変更できません。");
            if (request.action() == SupportNetwork.EditorAction.TEST) {
                boolean ok = MissionManager.adminTest(player, draft.resolve());
                reply(player, request, ok, ok ? "試射要請を受理しました。通常の費用・再使用待ちを適用します。" : "試射できません。目標・資源・再使用待ちを確認してください。", draft.toJson()); return;
            }
            saveDefinition(player, definition.id(), "support_patterns", draft.toJson(), () ->
                    reply(player, request, true, "保存して全クライアントへ反映しました。受理済み要請は以前の値を保持します。", PatternCatalog.definition(definition.id()).toJson()),
                    message -> reply(player, request, false, message, null));
        } catch (RuntimeException | IOException ex) {
            reply(player, request, false, "入力／保存エラー: " + ex.getMessage(), null);
        }
    }

    /** Server stopped: no save is pending any more. */
    public static void reset() {
        saving = false;
    }

    private static void reply(ServerPlayer player, SupportNetwork.EditorRequest request, boolean ok, String message, JsonObject json) {
        if (message.length() > 512) message = message.substring(0, 512);
        SupportNetwork.toPlayer(player, new SupportNetwork.EditorReply(request.token(), request.action(), request.id(), ok, message,
                PatternCatalog.revision(), json == null ? "" : json.toString(), SupportConfig.legacySupplyCost(), SupportConfig.legacyReloadTicks()));
    }

    private PatternEditorService() {}
}
