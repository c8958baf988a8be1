/*
 * Defines the versioned network channel for the fire-support features, the record types sent over
 * it, and the codecs that turn each record into bytes and back. register() binds every record
 * class to a fixed numeric id, a direction, an encoder, a decoder and a main-thread handler.
 * Server-bound handlers pass the sending player to the mission, preparation, catalog or editor
 * services. Client-bound handlers run through client(), so client-only classes are used only on
 * the client distribution. Each encoder writes fields in exactly the order its decoder reads them,
 * and the list decoders check counts before allocating; toPlayer, nearby and nearbyImpact send a
 * message to one player or to players near a point in a level.
 */
package mivitec.firesupport.common.strike;

import mivitec.firesupport.client.effect.ClientEffects;
import mivitec.firesupport.client.effect.ClientTracers;
import mivitec.firesupport.client.input.ClientController;
import mivitec.firesupport.client.pattern.PatternEditorClient;
import mivitec.firesupport.client.targeting.AttackRangePreview;
import mivitec.firesupport.common.audio.AttackSounds;
import mivitec.firesupport.common.pattern.PatternCatalog;
import mivitec.firesupport.common.pattern.PatternEditorService;
import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.pattern.SupportPattern;
import mivitec.militaryarmscore.api.effect.ImpactData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Protocole réseau versionné et messages métier FireSupport. */
public final class SupportNetwork {
    /**
     * Both acceptance predicates compare the remote string to this one with equals, so a peer
     * whose VERSION differs is rejected by the channel's version check; a change to any wire
     * layout below stays compatible only if both sides carry the same new value.
     */
    private static final String VERSION = "40";
    /**
     * One channel carries every message in this class; a message can only be sent or received once
     * register() has added its class to it.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("firesupport", "main"), () -> VERSION,
            VERSION::equals, VERSION::equals);

    /** Messages de l’éditeur de motifs. */
    public enum EditorAction { OPEN, SAVE, TEST }
    /**
     * The json text is bounded at 8192 on both the write and the read side in register(), so those
     * two numbers must change together.
     */
    public record EditorRequest(int token, EditorAction action, ResourceLocation id, int revision, String json) {}
    public record EditorReply(int token, EditorAction action, ResourceLocation id, boolean success, String message,
                              int revision, String json, int inheritedCost, int inheritedCooldown) {}
    public record MarkerCharge(int ticks) {}
    /** Préparation anticipée d’une frappe aérienne. */
    public record AirPreview(int token, boolean active, SupportKind kind, Vec3 center, float yaw,
                             ResourceLocation pattern) {}
    /**
     * The problem text travels with a bound of 128, passed to both the writer and the reader.
     */
    public record AirReady(int token, String problem, int eta, int loaded, int total) {}
    public record ActiveRange(UUID id, int beaconId, int style, Vec3 center, double scatter, double hit) {}
    /**
     * The decoder accepts at most 64 entries, so a sender must keep the list within that size or
     * the client fails to decode the packet.
     */
    public record ActiveRanges(ResourceLocation dimension, List<ActiveRange> entries) {}

    /** Requête client pour engager une mission de soutien. */
    public record AirRequest(SupportKind kind, Vec3 center, float yaw, ResourceLocation pattern) {}
    /**
     * The decoder accepts only 16 to 64 profiles; a catalog outside that range cannot be received.
     */
    public record Patterns(List<SupportPattern.Profile> entries) {}
    public record SelectPattern(int slot, ResourceLocation id) {}
    public record Selected(int slot, ResourceLocation id) {}

    /**
     * The key is bounded at 128 characters on both sides of the codec.
     */
    public record Feedback(String key) {}

    /**
     * Instances come from the canonical constructor, from two shorter forms that chain into it, or
     * from readState.
     */
    public record State(SupportKind kind, int cooldown, int progress, int maximum, boolean fired,
                        boolean active, boolean valid, boolean pending, int targetType, String targetName,
                        int cost, boolean affordable, int lostTicks, int targetId, Vec3 targetPoint,
                        int missileId, int launchIn, double missileDistance, int acquisitionPhase,
                        ResourceLocation pattern, Map<ResourceLocation, Integer> reloads) {
        /**
         * Every construction path ends here, including readState, so the size test and the null
         * checks that Map.copyOf performs on keys and values apply to decoded states as well.
         */
        public State {
            // Copie immuable des recharges par motif.
            reloads = Map.copyOf(reloads);
            // The limit of 64 matches readReloads, so any State that passes this check can also be
            // decoded on the other side.
            if (reloads.size() > 64) throw new IllegalArgumentException("Invalid reload snapshot");
        }

        /**
         * Derives acquisitionPhase from progress: progress 12 gives phase 1, progress 0 gives
         * phase 0. It then delegates to the nineteen-argument form, which supplies the pattern and
         * reloads.
         */
        public State(SupportKind kind, int cooldown, int progress, int maximum, boolean fired,
                     boolean active, boolean valid, boolean pending, int targetType,
                     String targetName, int cost, boolean affordable, int lostTicks,
                     int targetId, Vec3 targetPoint, int missileId, int launchIn, double missileDistance) {
            this(kind, cooldown, progress, maximum, fired, active, valid, pending, targetType,
                    targetName, cost, affordable, lostTicks, targetId, targetPoint, missileId,
                    launchIn, missileDistance, progress > 0 ? 1 : 0);
        }

        /**
         * Fills pattern with PatternCatalog.defaultId(kind) and reloads with an empty map, so kind
         * must be set before this form is used.
         */
        public State(SupportKind kind, int cooldown, int progress, int maximum, boolean fired,
                     boolean active, boolean valid, boolean pending, int targetType,
                     String targetName, int cost, boolean affordable, int lostTicks,
                     int targetId, Vec3 targetPoint, int missileId, int launchIn,
                     double missileDistance, int acquisitionPhase) {
            this(kind, cooldown, progress, maximum, fired, active, valid, pending, targetType,
                    targetName, cost, affordable, lostTicks, targetId, targetPoint, missileId,
                    launchIn, missileDistance, acquisitionPhase, PatternCatalog.defaultId(kind), Map.of());
        }
    }

    /**
     * The three shorter constructors chain downward, each filling one more default. For example,
     * new Zone(id, ARTILLERY, c, yaw, a, e, 40, 60) becomes layout SCATTER, bandWidth 40, planes 1
     * and rounds ARTILLERY.salvoCount().
     */
    public record Zone(int id, SupportKind kind, Vec3 center, float yaw, long arrival, long expires,
                       double width, double length, SupportPattern.Layout layout, double bandWidth,
                       int planes, int rounds) {
        /** Nombre de plans par défaut selon la disposition. */
        public Zone(int id, SupportKind kind, Vec3 center, float yaw, long arrival, long expires,
                    double width, double length, SupportPattern.Layout layout, double bandWidth) {
            // Worked values: RADIAL gives 18 planes, CROSS 2, PARALLEL 3, and any other layout 1.
            // rounds always comes from kind.salvoCount(), whatever the layout.
            this(id, kind, center, yaw, arrival, expires, width, length, layout, bandWidth,
                    layout == SupportPattern.Layout.RADIAL ? 18
                            : layout == SupportPattern.Layout.CROSS ? 2
                            : layout == SupportPattern.Layout.PARALLEL ? 3 : 1,
                    kind.salvoCount());
        }

        /** Largeur de bande par défaut selon la disposition. */
        public Zone(int id, SupportKind kind, Vec3 center, float yaw, long arrival, long expires,
                    double width, double length, SupportPattern.Layout layout) {
            // PARALLEL splits the width into thirds (width 30 gives bandWidth 10), which lines up
            // with the 3 planes the next constructor picks for that layout; any other layout keeps
            // the whole width.
            this(id, kind, center, yaw, arrival, expires, width, length, layout,
                    layout == SupportPattern.Layout.PARALLEL ? width / 3.0D : width);
        }

        /** Disposition par défaut selon le type de soutien. */
        public Zone(int id, SupportKind kind, Vec3 center, float yaw, long arrival, long expires,
                    double width, double length) {
            // Only ARTILLERY gets SCATTER; every other kind gets LINE, which then yields bandWidth
            // equal to width and a single plane.
            this(id, kind, center, yaw, arrival, expires, width, length,
                    kind == SupportKind.ARTILLERY
                            ? SupportPattern.Layout.SCATTER
                            : SupportPattern.Layout.LINE);
        }
    }
    /**
     * The decoder caps entries at 128; the encoder writes whatever size it is given.
     */
    public record Zones(ResourceLocation dimension, List<Zone> entries) {}
    public record RemoveZone(int id) {}
    /**
     * The same codec pair, writeImpact and readImpact, serves both this message and the effect
     * inside BulletImpact.
     */
    public record Impact(int kind, Vec3 center, float radius, int surface, boolean ground,
                         boolean water, long seed, float soundGain) implements ImpactData {
        /** Impact avec un gain audio par défaut. */
        public Impact(int kind, Vec3 center, float radius, int surface, boolean ground,
                      boolean water, long seed) {
            // The default gain of 1.0 falls inside the range that the compact constructor accepts.
            this(kind, center, radius, surface, ground, water, seed, 1.0F);
        }

        /**
         * Because readImpact builds through this check, a packet whose gain is zero, negative,
         * NaN, infinite or above 4 fails to decode rather than producing an Impact.
         */
        public Impact {
            // Rejette un gain audio non fini ou hors de ]0, 4].
            if (!Float.isFinite(soundGain) || soundGain <= 0.0F || soundGain > 4.0F) {
                throw new IllegalArgumentException("Invalid impact audio gain");
            }
        }

        /** Son d’impact cinétique modulé par le gain audio. */
        public SoundEvent kineticSound(double coverageRadius) {
            // The caller supplies coverageRadius; only the gain comes from this record.
            return AttackSounds.kineticImpact(coverageRadius, soundGain);
        }
    }
    /**
     * Tracer messages are keyed by projectileId, which the client passes to ClientTracers.finish
     * or cancel.
     */
    public record BulletImpact(int projectileId, Impact effect) {}
    public record BulletCancel(int projectileId) {}

    /**
     * The field order here is the contract with readImpact: kind, center, radius, surface, ground,
     * water, seed, gain. A field added on one side must be added at the same position on the
     * other.
     */
    public static void writeImpact(Impact impact, FriendlyByteBuf buffer) {
        buffer.m_130130_(impact.kind);
        vector(buffer, impact.center);
        buffer.writeFloat(impact.radius);
        buffer.m_130130_(impact.surface);
        buffer.writeBoolean(impact.ground);
        buffer.writeBoolean(impact.water);
        buffer.writeLong(impact.seed);
        buffer.writeFloat(impact.soundGain);
    }

    /**
     * Java evaluates constructor arguments left to right, so the reads happen in the same order
     * writeImpact wrote them; the compact constructor then validates the gain.
     */
    public static Impact readImpact(FriendlyByteBuf buffer) {
        return new Impact(buffer.m_130242_(), vector(buffer), buffer.readFloat(),
                buffer.m_130242_(), buffer.readBoolean(), buffer.readBoolean(), buffer.readLong(),
                buffer.readFloat());
    }

    /**
     * Messages are told apart on the wire by the numeric ids 0 to 17 given here, not by the order
     * of these calls, and no two ids may repeat. Changing an id changes the protocol.
     */
    public static void register() {
        CHANNEL.messageBuilder(MarkerCharge.class, 14, NetworkDirection.PLAY_TO_SERVER)
                .encoder((message, buffer) -> buffer.m_130130_(message.ticks))
                .decoder(buffer -> new MarkerCharge(buffer.m_130242_()))
                .consumerMainThread((message, context) -> {
                    // getSender returns null when the packet did not come from a player
                    // connection; the handler then does nothing but still marks the packet
                    // handled.
                    ServerPlayer player = context.get().getSender();
                    if (player != null) MissionManager.syncMarkerCharge(player, message.ticks);
                    context.get().setPacketHandled(true);
                }).add();

        // The encoder writes token, active flag, kind, center, yaw and pattern in that order, and
        // the decoder mirrors it. The handler hands the whole message to AirPreparation.preview.
        CHANNEL.messageBuilder(AirPreview.class, 15, NetworkDirection.PLAY_TO_SERVER).encoder((message, buffer) -> {
            buffer.m_130130_(message.token);
            buffer.writeBoolean(message.active);
            buffer.m_130068_(message.kind);
            vector(buffer, message.center);
            buffer.writeFloat(message.yaw);
            buffer.m_130085_(message.pattern);
        }).decoder(buffer -> new AirPreview(buffer.m_130242_(), buffer.readBoolean(),
                buffer.m_130066_(SupportKind.class), vector(buffer), buffer.readFloat(),
                buffer.m_130281_())).consumerMainThread((message, context) -> {
            ServerPlayer player = context.get().getSender();
            if (player != null) AirPreparation.preview(player, message);
            context.get().setPacketHandled(true);
        }).add();
        // Client-bound answer to a preview; ClientController.airReady receives it on the main
        // thread.
        CHANNEL.messageBuilder(AirReady.class, 16, NetworkDirection.PLAY_TO_CLIENT).encoder((message, buffer) -> {
            buffer.m_130130_(message.token);
            buffer.m_130072_(message.problem, 128);
            buffer.m_130130_(message.eta);
            buffer.m_130130_(message.loaded);
            buffer.m_130130_(message.total);
        }).decoder(buffer -> new AirReady(buffer.m_130242_(), buffer.m_130136_(128),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_()))
                .consumerMainThread((message, context) -> client(context, () -> ClientController.airReady(message))).add();
        // The style is written as a single byte, and the id, center and the two distances follow
        // in the order the decoder reads them.
        CHANNEL.messageBuilder(ActiveRanges.class, 17, NetworkDirection.PLAY_TO_CLIENT).encoder((message, buffer) -> {
            buffer.m_130085_(message.dimension);
            buffer.m_130130_(message.entries.size());
            for (ActiveRange range : message.entries) {
                buffer.m_130077_(range.id);
                buffer.writeInt(range.beaconId);
                buffer.writeByte(range.style);
                vector(buffer, range.center);
                buffer.writeDouble(range.scatter);
                buffer.writeDouble(range.hit);
            }
        }).decoder(buffer -> {
            ResourceLocation dimension = buffer.m_130281_();
            int count = buffer.m_130242_();
            // The bound is checked before the loop, so a corrupt count cannot drive a large
            // allocation; the result is wrapped in an immutable list.
            if (count < 0 || count > 64) throw new IllegalArgumentException("Invalid range snapshot");
            List<ActiveRange> entries = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                entries.add(new ActiveRange(buffer.m_130259_(), buffer.readInt(), buffer.readByte(),
                        vector(buffer), buffer.readDouble(), buffer.readDouble()));
            }
            return new ActiveRanges(dimension, List.copyOf(entries));
        }).consumerMainThread((message, context) -> client(context, () -> AttackRangePreview.receive(message))).add();
        CHANNEL.messageBuilder(Patterns.class, 9, NetworkDirection.PLAY_TO_CLIENT).encoder((message, buffer) -> {
            buffer.m_130130_(message.entries.size());
            for (SupportPattern.Profile entry : message.entries) entry.write(buffer);
        }).decoder(buffer -> {
            int count = buffer.m_130242_();
            // For example, a count of 12 throws here on the client, while any count from 16 to 64
            // is read in full.
            if (count < 16 || count > 64) throw new IllegalArgumentException("Invalid pattern catalog size");
            List<SupportPattern.Profile> entries = new ArrayList<>();
            for (int index = 0; index < count; index++) entries.add(SupportPattern.Profile.read(buffer));
            return new Patterns(List.copyOf(entries));
        }).consumerMainThread((message, context) -> client(context, () -> PatternCatalog.receive(message.entries))).add();
        // When the sender exists but PatternCatalog.select returns false, the player gets the
        // pattern_rejected radio message; a null sender produces no reply.
        CHANNEL.messageBuilder(SelectPattern.class, 10, NetworkDirection.PLAY_TO_SERVER)
                .encoder((message, buffer) -> { buffer.m_130130_(message.slot); buffer.m_130085_(message.id); })
                .decoder(buffer -> new SelectPattern(buffer.m_130242_(), buffer.m_130281_()))
                .consumerMainThread((message, context) -> {
                    ServerPlayer player = context.get().getSender();
                    if (player != null && !PatternCatalog.select(player, message.slot, message.id)) {
                        MissionManager.radio(player, "message.firesupport.pattern_rejected");
                    }
                    context.get().setPacketHandled(true);
                }).add();
        CHANNEL.messageBuilder(Selected.class, 11, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> { buffer.m_130130_(message.slot); buffer.m_130085_(message.id); })
                .decoder(buffer -> new Selected(buffer.m_130242_(), buffer.m_130281_()))
                .consumerMainThread((message, context) -> client(context, () -> {
                    LocalPlayer player = Minecraft.m_91087_().f_91074_;
                    // The && chain short-circuits: slot bounds 0 to 8 are checked before the
                    // inventory lookup, and the instanceof pattern binds item, which the lookup on
                    // the next line relies on.
                    if (player != null && message.slot >= 0 && message.slot <= 8
                            && player.m_150109_().m_8020_(message.slot).m_41720_() instanceof SupportItem item
                            && PatternCatalog.get(message.id, item.kind, true).id().equals(message.id)) {
                        PatternCatalog.store(player.m_150109_().m_8020_(message.slot), message.id);
                    }
                })).add();
        // Fields are token, action, id, revision and json, read back in the same order; the sender
        // is passed straight to PatternEditorService.handle.
        CHANNEL.messageBuilder(EditorRequest.class, 12, NetworkDirection.PLAY_TO_SERVER).encoder((message, buffer) -> {
            buffer.m_130130_(message.token);
            buffer.m_130068_(message.action);
            buffer.m_130085_(message.id);
            buffer.m_130130_(message.revision);
            buffer.m_130072_(message.json, 8192);
        }).decoder(buffer -> new EditorRequest(buffer.m_130242_(), buffer.m_130066_(EditorAction.class),
                buffer.m_130281_(), buffer.m_130242_(), buffer.m_130136_(8192)))
                .consumerMainThread((message, context) -> {
                    PatternEditorService.handle(context.get().getSender(), message);
                    context.get().setPacketHandled(true);
                }).add();
        // The reply text is bounded at 512 and json at 8192 on both sides, and the two inherited
        // values come after json.
        CHANNEL.messageBuilder(EditorReply.class, 13, NetworkDirection.PLAY_TO_CLIENT).encoder((message, buffer) -> {
            buffer.m_130130_(message.token);
            buffer.m_130068_(message.action);
            buffer.m_130085_(message.id);
            buffer.writeBoolean(message.success);
            buffer.m_130072_(message.message, 512);
            buffer.m_130130_(message.revision);
            buffer.m_130072_(message.json, 8192);
            buffer.m_130130_(message.inheritedCost);
            buffer.m_130130_(message.inheritedCooldown);
        }).decoder(buffer -> new EditorReply(buffer.m_130242_(), buffer.m_130066_(EditorAction.class),
                buffer.m_130281_(), buffer.readBoolean(), buffer.m_130136_(512), buffer.m_130242_(),
                buffer.m_130136_(8192), buffer.m_130242_(), buffer.m_130242_()))
                .consumerMainThread((message, context) -> client(context, () -> PatternEditorClient.receive(message))).add();
        // Carries kind, center, yaw and pattern; if the sender is present,
        // MissionManager.requestAir receives them as separate arguments.
        CHANNEL.messageBuilder(AirRequest.class, 0, NetworkDirection.PLAY_TO_SERVER).encoder((message, buffer) -> {
            buffer.m_130068_(message.kind); vector(buffer, message.center); buffer.writeFloat(message.yaw); buffer.m_130085_(message.pattern);
        }).decoder(buffer -> new AirRequest(buffer.m_130066_(SupportKind.class), vector(buffer), buffer.readFloat(), buffer.m_130281_()))
                .consumerMainThread((message, context) -> {
                    ServerPlayer player = context.get().getSender();
                    if (player != null) MissionManager.requestAir(player, message.kind, message.center, message.yaw, message.pattern);
                    context.get().setPacketHandled(true);
                }).add();

        CHANNEL.messageBuilder(Feedback.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> buffer.m_130072_(message.key, 128))
                .decoder(buffer -> new Feedback(buffer.m_130136_(128)))
                .consumerMainThread((message, context) -> client(context, () -> ClientController.feedback(message))).add();
        // The two private zone overloads are selected by signature: the (Zone, buffer) form as
        // encoder and the (buffer) form as decoder.
        CHANNEL.messageBuilder(Zone.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SupportNetwork::zone).decoder(SupportNetwork::zone)
                .consumerMainThread((message, context) -> client(context, () -> ClientController.zone(message))).add();
        CHANNEL.messageBuilder(Impact.class, 3, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SupportNetwork::writeImpact).decoder(SupportNetwork::readImpact)
                .consumerMainThread((message, context) -> client(context, () -> ClientEffects.impact(message))).add();
        // The State layout is the longest on the channel; writeState and readState must stay in
        // step field by field.
        CHANNEL.messageBuilder(State.class, 4, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SupportNetwork::writeState).decoder(SupportNetwork::readState)
                .consumerMainThread((message, context) -> client(context, () -> ClientController.state(message))).add();
        CHANNEL.messageBuilder(RemoveZone.class, 5, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> buffer.m_130130_(message.id))
                .decoder(buffer -> new RemoveZone(buffer.m_130242_()))
                .consumerMainThread((message, context) -> client(context, () -> ClientController.removeZone(message.id))).add();
        // The dimension goes first, then the count, then each zone through the shared zone writer.
        CHANNEL.messageBuilder(Zones.class, 6, NetworkDirection.PLAY_TO_CLIENT).encoder((message, buffer) -> {
            buffer.m_130085_(message.dimension); buffer.m_130130_(message.entries.size());
            for (Zone zone : message.entries) zone(zone, buffer);
        }).decoder(buffer -> {
            ResourceLocation dimension = buffer.m_130281_(); int count = buffer.m_130242_();
            // Taille bornée avant toute allocation client.
            if (count < 0 || count > 128) throw new IllegalArgumentException("Invalid support snapshot size");
            List<Zone> entries = new ArrayList<>();
            for (int index = 0; index < count; index++) entries.add(zone(buffer));
            return new Zones(dimension, List.copyOf(entries));
        }).consumerMainThread((message, context) -> client(context, () -> ClientController.zones(message))).add();
        // The projectile id is written as a fixed-width int, followed by the full Impact layout.
        CHANNEL.messageBuilder(BulletImpact.class, 7, NetworkDirection.PLAY_TO_CLIENT).encoder((message, buffer) -> {
            buffer.writeInt(message.projectileId); writeImpact(message.effect, buffer);
        }).decoder(buffer -> new BulletImpact(buffer.readInt(), readImpact(buffer)))
                .consumerMainThread((message, context) -> client(context,
                        () -> ClientTracers.finish(message.projectileId, message.effect))).add();
        CHANNEL.messageBuilder(BulletCancel.class, 8, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> buffer.writeInt(message.projectileId))
                .decoder(buffer -> new BulletCancel(buffer.readInt()))
                .consumerMainThread((message, context) -> client(context, () -> ClientTracers.cancel(message.projectileId))).add();
    }

    /**
     * Order: kind, cooldown, progress, maximum, four flags, target type and name (bounded at 96),
     * cost, affordable, lostTicks, target id and point, missile id, launchIn, distance,
     * acquisition phase, pattern, then the reload count and id/delay pairs. The phase is written
     * as one byte and read back unsigned, so only 0 to 255 survive unchanged. The reload count
     * never exceeds 64, because the State constructor enforces that limit.
     */
    public static void writeState(State state, FriendlyByteBuf buffer) {
        buffer.m_130068_(state.kind); buffer.m_130130_(state.cooldown); buffer.m_130130_(state.progress);
        buffer.m_130130_(state.maximum); buffer.writeBoolean(state.fired); buffer.writeBoolean(state.active);
        buffer.writeBoolean(state.valid); buffer.writeBoolean(state.pending); buffer.m_130130_(state.targetType);
        buffer.m_130072_(state.targetName, 96); buffer.m_130130_(state.cost); buffer.writeBoolean(state.affordable);
        buffer.m_130130_(state.lostTicks); buffer.writeInt(state.targetId); vector(buffer, state.targetPoint);
        buffer.writeInt(state.missileId); buffer.m_130130_(state.launchIn); buffer.writeDouble(state.missileDistance);
        buffer.writeByte(state.acquisitionPhase); buffer.m_130085_(state.pattern);
        buffer.m_130130_(state.reloads.size());
        state.reloads.forEach((id, delay) -> { buffer.m_130085_(id); buffer.m_130130_(delay); });
    }

    /**
     * Builds through the canonical constructor, so the decoded reload map passes through the
     * compact constructor's copy and size check a second time.
     */
    public static State readState(FriendlyByteBuf buffer) {
        return new State(buffer.m_130066_(SupportKind.class), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readBoolean(), buffer.m_130242_(), buffer.m_130136_(96), buffer.m_130242_(),
                buffer.readBoolean(), buffer.m_130242_(), buffer.readInt(), vector(buffer),
                buffer.readInt(), buffer.m_130242_(), buffer.readDouble(), buffer.readUnsignedByte(),
                buffer.m_130281_(), readReloads(buffer));
    }

    /**
     * Rejects a count outside 0 to 64 before reading any entry, and fails the whole decode on any
     * negative delay or repeated id.
     */
    private static Map<ResourceLocation, Integer> readReloads(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        if (count < 0 || count > 64) throw new IllegalArgumentException("Invalid reload snapshot");
        Map<ResourceLocation, Integer> result = new LinkedHashMap<>();
        for (int index = 0; index < count; index++) {
            ResourceLocation id = buffer.m_130281_();
            int delay = buffer.m_130242_();
            // Map.put returns the earlier value for a repeated key; for example, entries (a, 20)
            // then (a, 5) make the second put return 20, which throws.
            if (delay < 0 || result.put(id, delay) != null) throw new IllegalArgumentException("Invalid reload deadline");
        }
        // Returns an immutable map, which the State constructor copies again.
        return Map.copyOf(result);
    }

    /**
     * Writes all twelve Zone components, including planes and rounds, so the receiver does not
     * recompute the layout defaults.
     */
    private static void zone(Zone zone, FriendlyByteBuf buffer) {
        buffer.m_130130_(zone.id); buffer.m_130068_(zone.kind); vector(buffer, zone.center);
        buffer.writeFloat(zone.yaw); buffer.writeLong(zone.arrival); buffer.writeLong(zone.expires);
        buffer.writeDouble(zone.width); buffer.writeDouble(zone.length); buffer.m_130068_(zone.layout);
        buffer.writeDouble(zone.bandWidth); buffer.m_130130_(zone.planes); buffer.m_130130_(zone.rounds);
    }

    /**
     * Uses the canonical twelve-argument constructor, so planes and rounds come from the wire and
     * not from the defaults of the shorter constructors.
     */
    private static Zone zone(FriendlyByteBuf buffer) {
        return new Zone(buffer.m_130242_(), buffer.m_130066_(SupportKind.class), vector(buffer),
                buffer.readFloat(), buffer.readLong(), buffer.readLong(), buffer.readDouble(),
                buffer.readDouble(), buffer.m_130066_(SupportPattern.Layout.class),
                buffer.readDouble(), buffer.m_130242_(), buffer.m_130242_());
    }

    /**
     * The action runs only on the client distribution, but the packet is marked handled on either
     * side, so a client-bound message reaching a server is consumed silently.
     */
    private static void client(Supplier<NetworkEvent.Context> context, Runnable action) {
        // Les classes de rendu ne sont chargées que quand le distributeur confirme DIST=CLIENT.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> action);
        context.get().setPacketHandled(true);
    }

    /**
     * Sends the message to this one player's connection only.
     */
    public static void toPlayer(ServerPlayer player, Object message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /**
     * The reach is 256 plus the radius, with the added part capped at 192: radius 50 reaches 306
     * blocks, while radius 500 reaches only 448.
     */
    public static void nearbyImpact(ServerLevel level, Vec3 center,
                                    double radius, Object message) {
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                center.f_82479_, center.f_82480_, center.f_82481_, 256.0D + Math.min(192.0D, radius), level.m_46472_())), message);
    }

    /**
     * A fixed reach of 256 around the point in the level's dimension, the same as nearbyImpact
     * with a radius of 0.
     */
    public static void nearby(ServerLevel level, Vec3 center, Object message) {
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                center.f_82479_, center.f_82480_, center.f_82481_, 256.0D, level.m_46472_())), message);
    }

    /**
     * Writes the three coordinate fields as doubles, 24 bytes in total, and the reader below
     * consumes them in that order.
     */
    private static void vector(FriendlyByteBuf buffer, Vec3 point) {
        buffer.writeDouble(point.f_82479_); buffer.writeDouble(point.f_82480_); buffer.writeDouble(point.f_82481_);
    }

    /**
     * Passes the three doubles to the Vec3 constructor in the order they were written.
     */
    private static Vec3 vector(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * Holds only static members and nested types, so it is never instantiated.
     */
    private SupportNetwork() {}
}
