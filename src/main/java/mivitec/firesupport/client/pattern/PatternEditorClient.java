/*
 * Runs the client side of a request and reply exchange for the editor screens. open and send post
 * an EditorRequest tagged with a fresh token, and receive accepts only the reply whose token
 * matches the one still pending. An OPEN reply builds a pattern or weapon editor on top of the
 * screen that asked for it, while other replies go to the open editor whose id matches. All state
 * is static and shared, so only one request is tracked at a time, and a newer send makes any
 * earlier reply stale.
 */
package mivitec.firesupport.client.pattern;

import com.google.gson.JsonParser;

import mivitec.firesupport.client.screen.PatternEditorScreen;
import mivitec.firesupport.client.screen.WeaponEditorScreen;
import mivitec.firesupport.common.config.SupportConfig;
import mivitec.firesupport.common.strike.SupportNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class PatternEditorClient {
    /**
     * Counts the requests sent; pending holds the token still awaited, and 0 there means nothing
     * is awaited.
     */
    private static int sequence;
    private static int pending;
    private static Screen parent;
    private static SupportNetwork.EditorReply latest;

    public static boolean available() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return SupportConfig.debugEditorEnabled() && player != null && player.m_20310_(2) && player.m_6084_()
            && !player.m_5833_();
    }

    public static void open(Screen source, ResourceLocation id) {
        if (!available()) return;
        // Remembered so the reply can check that the requesting screen is still showing, and so
        // the new editor can be given it as its parent.
        parent = source;
        send(SupportNetwork.EditorAction.OPEN, id, 0, "");
    }

    public static void send(SupportNetwork.EditorAction action, ResourceLocation id, int revision, String json) {
        if (!available()) return;
        // The pre-increment starts tokens at 1, which keeps 0 free as the nothing-pending marker;
        // after two quick sends only the second token is accepted.
        pending = ++sequence;
        SupportNetwork.CHANNEL.sendToServer(
            new SupportNetwork.EditorRequest(pending, action, id, revision, json));
    }

    public static void receive(SupportNetwork.EditorReply reply) {
        if (!available() || pending == 0 || reply.token() != pending) return;
        // The token is cleared before handling, so a duplicate reply with the same token is
        // dropped.
        pending = 0;
        latest = reply;
        Minecraft mc = Minecraft.m_91087_();
        if (reply.action() == SupportNetwork.EditorAction.OPEN) {
            // If the screen changed while waiting, the reply is still stored in latest but no
            // editor opens.
            if (mc.f_91080_ != parent) return;

            if (reply.success()) {
                // Replies describing a pattern carry a "kind" field; anything else is a weapon.
                com.google.gson.JsonObject json = JsonParser.parseString(reply.json()).getAsJsonObject();
                if (json.has("kind")) {
                    mc.m_91152_(new PatternEditorScreen(parent, reply));
                } else {
                    mc.m_91152_(new WeaponEditorScreen(parent, reply));
                }
            } else if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(
                    Component.m_237113_(reply.message()), false);
            }
        } else if (mc.f_91080_ instanceof PatternEditorScreen screen && screen.id().equals(reply.id())) {
            screen.accept(reply);
        } else if (mc.f_91080_ instanceof WeaponEditorScreen wScreen && wScreen.id().equals(reply.id())) {
            wScreen.accept(reply);
        }
    }

    public static SupportNetwork.EditorReply latest() { return latest; }
    /**
     * Clearing pending makes any reply still in flight fail the token check in receive.
     */
    public static void cancel() { pending = 0; parent = null; }

    private PatternEditorClient() {}
}
