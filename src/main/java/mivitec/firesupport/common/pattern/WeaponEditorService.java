/*
 * Serves editor requests for beacon-gun and satellite weapon profiles. The held item decides which
 * catalog a request goes to, and the player must be authorized and hold matching equipment. An
 * OPEN request gets back the current profile as JSON. TEST and save requests first rebuild the
 * submitted JSON into a draft, and the draft methods reject any change to the fields that fix the
 * attack kind. Each catalog's revision counter is compared with the revision in the request, so
 * edits based on data older than the last reload are refused.
 */
package mivitec.firesupport.common.pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mivitec.firesupport.common.beacon.BeaconCatalog;
import mivitec.firesupport.common.beacon.BeaconGunItem;
import mivitec.firesupport.common.beacon.BeaconProfile;
import mivitec.firesupport.common.beacon.BeaconSupport;
import mivitec.firesupport.common.satellite.SatelliteCatalog;
import mivitec.firesupport.common.satellite.SatelliteItem;
import mivitec.firesupport.common.satellite.SatelliteProfile;
import mivitec.firesupport.common.satellite.SatelliteSupport;
import mivitec.firesupport.common.strike.SupportNetwork;

import java.io.IOException;

import net.minecraft.server.level.ServerPlayer;

public final class WeaponEditorService {
    /**
     * Parses the submitted JSON under the original id. It then rejects the draft if drone,
     * carrier, flame or penetrate differ, or if blast moves across zero. Blast 4.0 changed to 2.5
     * passes, but 4.0 changed to 0.0 gives true != false and throws.
     */
    public static BeaconProfile beaconDraft(BeaconProfile original, JsonObject json) {
        BeaconProfile next = BeaconProfile.parse(original.id(), json);
        if (next.drone() != original.drone() || !next.carrier().equals(original.carrier())
                || next.flame() != original.flame() || next.penetrate() != original.penetrate()
                || (next.blast() > 0D) != (original.blast() > 0D)) {
            throw new IllegalArgumentException("攻撃種別は変更できません。新しい種別はデータパックで追加してください。");
        }
        return next;
    }

    /**
     * Only mode counts as the attack kind here; every other field may change freely.
     */
    public static SatelliteProfile satelliteDraft(SatelliteProfile original, JsonObject json) {
        SatelliteProfile next = SatelliteProfile.parse(original.id(), json);
        if (!next.mode().equals(original.mode())) {
            throw new IllegalArgumentException("衛星攻撃の種別は変更できません。");
        }
        return next;
    }

    public static void handle(ServerPlayer player, SupportNetwork.EditorRequest request) {
        // Anything other than a BeaconGunItem takes the satellite path, which the check below
        // confirms.
        boolean beacon = player.m_21205_().m_41720_() instanceof BeaconGunItem;
        BeaconProfile beaconProfile = beacon ? BeaconCatalog.definition(request.id()) : null;
        SatelliteProfile satelliteProfile = !beacon ? SatelliteCatalog.definition(request.id()) : null;
        // Refuses unauthorized players and players for whom m_6117_() is true. For beacons it also
        // refuses an unknown id and a gun whose drone flag differs from the profile's; for
        // satellites, an unknown id or a held item that is not a SatelliteItem.
        if (!PatternEditorService.authorized(player) || player.m_6117_()
                || (beacon ? beaconProfile == null || ((BeaconGunItem) player.m_21205_().m_41720_()).drone != beaconProfile.drone()
                : satelliteProfile == null || !(player.m_21205_().m_41720_() instanceof SatelliteItem))) {
            reply(player, request, false, "対応する装備と管理者権限が必要です。照準を終了してください。", beacon, null); return;
        }
        // OPEN comes before the saving and revision checks, so a profile can be viewed while a
        // reload runs.
        if (request.action() == SupportNetwork.EditorAction.OPEN) {
            reply(player, request, true, "", beacon, beacon ? beaconProfile.toJson() : satelliteProfile.toJson()); return;
        }
        if (PatternEditorService.saving()) {
            reply(player, request, false, "再読込中です。完了後に再度操作してください。", beacon, null); return;
        }
        // Any catalog reload raises this counter. A request built at revision 5 is refused once a
        // reload has moved it to 6.
        int currentRevision = beacon ? BeaconCatalog.revision() : SatelliteCatalog.revision();
        if (request.revision() != currentRevision) {
            reply(player, request, false, "別の編集・再読込がありました。編集画面を開き直してください。", beacon, null); return;
        }
        try {
            // Malformed text or a non-object root throws a RuntimeException, which the catch below
            // turns into an error reply.
            JsonObject json = JsonParser.parseString(request.json()).getAsJsonObject();
            BeaconProfile nextBeacon = beacon ? beaconDraft(beaconProfile, json) : null;
            SatelliteProfile nextSatellite = !beacon ? satelliteDraft(satelliteProfile, json) : null;
            // The draft is serialized again, so the test and the save use the parsed form, not the
            // raw text.
            JsonObject normalized = beacon ? nextBeacon.toJson() : nextSatellite.toJson();
            if (request.action() == SupportNetwork.EditorAction.TEST) {
                // Fires the draft without storing it.
                boolean ok = beacon ? BeaconSupport.adminTest(player, nextBeacon) : SatelliteSupport.adminTest(player, nextSatellite);
                reply(player, request, ok, ok ? "試射要請を受理しました。通常の費用・弾数・再使用待ちを適用します。" : "試射できません。目標・資源・再使用待ち・ドローンの帰還を確認してください。", beacon, normalized); return;
            }
            // The folder names match the catalogs' reload-listener folders. On success the reply
            // looks the id up in the catalog again when the callback runs, rather than sending the
            // draft back.
            PatternEditorService.saveDefinition(player, request.id(), beacon ? "beacon_weapons" : "satellite_weapons", normalized, () ->
                    reply(player, request, true, "保存して全クライアントへ反映しました。受理済み要請は以前の値を保持します。", beacon, beacon ? BeaconCatalog.definition(request.id()).toJson() : SatelliteCatalog.definition(request.id()).toJson()), message -> reply(player, request, false, message, beacon, null));
        } catch (RuntimeException | IOException ex) {
            // The exception message is passed through and capped to 512 characters by reply.
            reply(player, request, false, "入力／保存エラー: " + ex.getMessage(), beacon, null);
        }
    }

    /**
     * Caps message at 512 characters; a null message would throw. It attaches the catalog revision
     * as read at send time, so the client can use it in its next request, and sends an empty
     * string when there is no JSON.
     */
    private static void reply(ServerPlayer player, SupportNetwork.EditorRequest request, boolean ok, String message, boolean beacon, JsonObject json) {
        if (message.length() > 512) {
            message = message.substring(0, 512);
        }
        SupportNetwork.toPlayer(player, new SupportNetwork.EditorReply(request.token(), request.action(), request.id(), ok, message,
                beacon ? BeaconCatalog.revision() : SatelliteCatalog.revision(), json == null ? "" : json.toString(), 0, 0));
    }

    private WeaponEditorService() {
    }
}
