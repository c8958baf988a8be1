/*
 * Defines the firesupport:beacon channel, its message records and their byte layouts. Two messages
 * go from client to server: pattern selection and drone recall. Five go from server to client:
 * catalog, weapon state, shot tracer, kinetic hit and flame. Each write method must keep the same
 * field order as its read counterpart. readCatalog, readState and the DroneStatus and State
 * constructors reject out-of-range values, so malformed packets throw during decoding. The send
 * helpers target either one player or every player within 512 blocks of a point in the level's
 * dimension.
 */
package mivitec.firesupport.common.beacon;

import com.google.gson.JsonParser;

import mivitec.firesupport.client.beacon.BeaconClient;
import mivitec.firesupport.client.effect.ClientFlames;
import mivitec.firesupport.client.effect.ClientTracers;
import mivitec.firesupport.common.strike.MissionManager;
import mivitec.firesupport.common.strike.SupportNetwork;
import mivitec.militaryarmscore.api.effect.FlameData;
import mivitec.militaryarmscore.api.effect.KineticImpactData;
import mivitec.militaryarmscore.api.effect.TracerData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class BeaconNetwork {
    private static final String VERSION = "19";
    /**
     * Client and server both compare against this exact version string, so a peer with any other
     * string is refused by both predicates.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("firesupport", "beacon"),
            () -> VERSION, VERSION::equals, VERSION::equals);
    public record Catalog(List<BeaconProfile> entries) {}
    public record Select(int slot, ResourceLocation id) {}
    /**
     * Phases travel through FriendlyByteBuf's enum methods, which encode a constant by its
     * position, so the order of these constants is part of the wire format.
     */
    public enum DronePhase { WAITING, READY, BEACON, APPROACH, ATTACKING, FINISHING, RETURNING, RECOVERING, RELOADING }
    public record DroneStatus(int slot, DronePhase phase, int reload, int total) {
        public DroneStatus {
            // Slot must be 0 to 4, and reload may not exceed total, with both at most 2400. Reload
            // 100 with total 60 throws.
            if (slot < 0 || slot > 4 || phase == null || reload < 0 || reload > 2400
                    || total < 0 || total > 2400 || reload > total)
                throw new IllegalArgumentException("Drone status");
        }
        public DroneStatus(int slot, DronePhase phase) { this(slot, phase, 0, 0); }
    }
    public record Recall() {}
    public record State(ResourceLocation id, int ammo, int capacity, int reload, int active, int drones,
                        int readyDrones, String phase, List<DroneStatus> slots, int recallable) {
        public State {
            // The slot list is copied into an unmodifiable list before the size check, so a state
            // holds at most five statuses regardless of later changes to the caller's list.
            slots = List.copyOf(slots);
            if (slots.size() > 5 || recallable < 0) throw new IllegalArgumentException("Drone state");
        }
        public State(ResourceLocation id, int ammo, int capacity, int reload, int active, int drones, int readyDrones,
                     String phase) {
            // A beacon-only state carries no drone slots and zero recallable drones.
            this(id, ammo, capacity, reload, active, drones, readyDrones, phase, List.of(), 0);
        }
    }
    public record Shot(int entityId, Vec3 start, Vec3 velocity, int ticks, double radius, boolean heavyKinetic, double visualScale, double range) implements TracerData {
        public Shot(int entityId, Vec3 start, Vec3 velocity, int ticks, double radius, boolean heavyKinetic, double visualScale) { this(entityId, start, velocity, ticks, radius, heavyKinetic, visualScale, 0.0D); }
        /**
         * A range of 0 means the tracer has no distance limit.
         */
        @Override public double maximumDistance() { return range == 0.0D ? Double.POSITIVE_INFINITY : range; }
    }
    public static void writeShot(Shot shot, FriendlyByteBuf buffer) {
        buffer.writeInt(shot.entityId);
        // Field order here must match the constructor argument order read back in readShot: id,
        // start, velocity, ticks, radius, heavy flag, scale, range.
        vector(buffer, shot.start); vector(buffer, shot.velocity); buffer.m_130130_(shot.ticks); buffer.writeDouble(shot.radius);
        buffer.writeBoolean(shot.heavyKinetic); buffer.writeDouble(shot.visualScale); buffer.writeDouble(shot.range);
    }
    public static Shot readShot(FriendlyByteBuf buffer) {
        return new Shot(buffer.readInt(), vector(buffer), vector(buffer), buffer.m_130242_(), buffer.readDouble(),
                buffer.readBoolean(), buffer.readDouble(), buffer.readDouble());
    }
    public record KineticHit(int entityId, SupportNetwork.Impact effect, double radius, Vec3 direction) implements KineticImpactData {}
    public static void writeHit(KineticHit hit, FriendlyByteBuf buffer) {
        // The impact effect is delegated to SupportNetwork's writer, so its layout sits between
        // the entity id and the radius.
        buffer.writeInt(hit.entityId); SupportNetwork.writeImpact(hit.effect, buffer); buffer.writeDouble(hit.radius); vector(buffer, hit.direction);
    }
    public static KineticHit readHit(FriendlyByteBuf buffer) { return new KineticHit(buffer.readInt(), SupportNetwork.readImpact(buffer), buffer.readDouble(), vector(buffer)); }
    public record Flame(UUID mission, int entityId, Vec3 from, Vec3 end, double near, double width, double speed, int ttl, boolean active) implements FlameData {}
    public static void writeFlame(Flame flame, FriendlyByteBuf buffer) {
        buffer.m_130077_(flame.mission); buffer.writeInt(flame.entityId);
        vector(buffer, flame.from); vector(buffer, flame.end); buffer.writeDouble(flame.near); buffer.writeDouble(flame.width);
        buffer.writeDouble(flame.speed); buffer.m_130130_(flame.ttl); buffer.writeBoolean(flame.active);
    }
    public static Flame readFlame(FriendlyByteBuf buffer) {
        return new Flame(buffer.m_130259_(), buffer.readInt(), vector(buffer), vector(buffer), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.m_130242_(), buffer.readBoolean());
    }
    public static void writeProfile(FriendlyByteBuf buffer, BeaconProfile profile) {
        // A profile travels as its id followed by its JSON text. The 4096-character limit is
        // applied on write and again on read, where the text is parsed back through
        // BeaconProfile.parse.
        buffer.m_130085_(profile.id()); buffer.m_130072_(profile.json(), 4096);
    }
    public static BeaconProfile readProfile(FriendlyByteBuf buffer) {
        return BeaconProfile.parse(buffer.m_130281_(), JsonParser.parseString(buffer.m_130136_(4096)).getAsJsonObject());
    }
    public static void register() {
        // Each message gets its own discriminator from 0 to 6, with handlers running on the main
        // thread. Client-only handlers go through DistExecutor so client classes are touched only
        // on the client.
        CHANNEL.messageBuilder(Catalog.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BeaconNetwork::writeCatalog).decoder(BeaconNetwork::readCatalog)
                .consumerMainThread((message, context) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BeaconCatalog.receive(message.entries())); context.get().setPacketHandled(true); }).add();
        CHANNEL.messageBuilder(Select.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .encoder((message, buffer) -> { buffer.m_130130_(message.slot); buffer.m_130085_(message.id); })
                .decoder(buffer -> new Select(buffer.m_130242_(), buffer.m_130281_()))
                .consumerMainThread((message, context) -> { var player = context.get().getSender(); if (player != null && !BeaconCatalog.select(player, message.slot, message.id))
                    MissionManager.radio(player, "message.firesupport.pattern_rejected"); context.get().setPacketHandled(true); }).add();
        CHANNEL.messageBuilder(State.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BeaconNetwork::writeState).decoder(BeaconNetwork::readState)
                .consumerMainThread((message, context) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BeaconClient.state(message)); context.get().setPacketHandled(true); }).add();
        CHANNEL.messageBuilder(Shot.class, 3, NetworkDirection.PLAY_TO_CLIENT).encoder(BeaconNetwork::writeShot).decoder(BeaconNetwork::readShot)
                .consumerMainThread((message, context) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientTracers.spawn(message)); context.get().setPacketHandled(true); }).add();
        CHANNEL.messageBuilder(KineticHit.class, 4, NetworkDirection.PLAY_TO_CLIENT).encoder(BeaconNetwork::writeHit).decoder(BeaconNetwork::readHit)
                .consumerMainThread((message, context) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientTracers.finish(message)); context.get().setPacketHandled(true); }).add();
        CHANNEL.messageBuilder(Flame.class, 5, NetworkDirection.PLAY_TO_CLIENT).encoder(BeaconNetwork::writeFlame).decoder(BeaconNetwork::readFlame)
                .consumerMainThread((message, context) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientFlames.receive(message)); context.get().setPacketHandled(true); }).add();
        // Recall carries no payload; receiving it triggers BeaconSupport.recall for the sending
        // player.
        CHANNEL.messageBuilder(Recall.class, 6, NetworkDirection.PLAY_TO_SERVER).encoder((message, buffer) -> {}).decoder(buffer -> new Recall())
                .consumerMainThread((message, context) -> { var player = context.get().getSender(); if (player != null) BeaconSupport.recall(player); context.get().setPacketHandled(true); }).add();
    }
    public static void writeCatalog(Catalog catalog, FriendlyByteBuf buffer) {
        // The entry count precedes the profiles; the writer does not check it, but readCatalog
        // accepts only 1 to 64 entries.
        buffer.m_130130_(catalog.entries.size()); catalog.entries.forEach(profile -> writeProfile(buffer, profile));
    }
    public static Catalog readCatalog(FriendlyByteBuf buffer) {
        int size = buffer.m_130242_(); if (size < 1 || size > 64) throw new IllegalArgumentException("Catalog size");
        List<BeaconProfile> values = new ArrayList<>(); for (int i = 0; i < size; i++) values.add(readProfile(buffer));
        return new Catalog(List.copyOf(values));
    }
    public static void writeState(State state, FriendlyByteBuf buffer) {
        buffer.m_130085_(state.id); buffer.m_130130_(state.ammo); buffer.m_130130_(state.capacity); buffer.m_130130_(state.reload);
        // The phase string is limited to 32 characters on both write and read.
        buffer.m_130130_(state.active); buffer.m_130130_(state.drones); buffer.m_130130_(state.readyDrones); buffer.m_130072_(state.phase, 32);
        // Each slot status is written as slot, phase, reload and total, followed after the list by
        // the recallable count.
        buffer.m_130130_(state.slots.size()); for (DroneStatus status : state.slots) {
            buffer.m_130130_(status.slot); buffer.m_130068_(status.phase); buffer.m_130130_(status.reload); buffer.m_130130_(status.total);
        }
        buffer.m_130130_(state.recallable);
    }
    public static State readState(FriendlyByteBuf buffer) {
        ResourceLocation profile = buffer.m_130281_(); int ammo = buffer.m_130242_(), capacity = buffer.m_130242_(), reload = buffer.m_130242_(),
                active = buffer.m_130242_(), drones = buffer.m_130242_(), ready = buffer.m_130242_(); String phase = buffer.m_130136_(32);
        // Reject slot lists longer than five before reading any entries.
        int count = buffer.m_130242_(); if (count < 0 || count > 5) throw new IllegalArgumentException("Drone slots");
        List<DroneStatus> slots = new ArrayList<>(); int seen = 0;
        for (int i = 0; i < count; i++) {
            // The DroneStatus constructor validates each entry first, which also guarantees 1 <<
            // slot stays within bits 0 to 4 for the duplicate check.
            DroneStatus status = new DroneStatus(buffer.m_130242_(), buffer.m_130066_(DronePhase.class), buffer.m_130242_(), buffer.m_130242_());
            // A bitmask tracks slots already seen: statuses for slot 2 and then slot 2 again find
            // bit 4 already set and throw.
            if ((seen & (1 << status.slot)) != 0) throw new IllegalArgumentException("Duplicate drone slot");
            seen |= 1 << status.slot; slots.add(status);
        }
        int recall = buffer.m_130242_();
        return new State(profile, ammo, capacity, reload, active, drones, ready, phase, slots, recall);
    }
    public static void toPlayer(ServerPlayer player, Object packet) { CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet); }
    public static void shot(ServerLevel level, Vec3 point, Shot packet) {
        // Tracer packets go to every player within 512 blocks of the point in this level's
        // dimension; the kinetic hit and flame senders below use the same radius.
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(point.f_82479_, point.f_82480_, point.f_82481_, 512.0D, level.m_46472_())), packet);
    }
    public static void kineticHit(ServerLevel level, Vec3 impact, KineticHit packet) {
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(impact.f_82479_, impact.f_82480_, impact.f_82481_, 512.0D, level.m_46472_())), packet);
    }
    public static void flame(ServerLevel level, Vec3 center, Flame packet) {
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(center.f_82479_, center.f_82480_, center.f_82481_, 512.0D, level.m_46472_())), packet);
    }
    /**
     * A vector is three doubles in x, y, z order, 24 bytes, read back in the same order by the
     * overload below.
     */
    public static void vector(FriendlyByteBuf buffer, Vec3 value) { buffer.writeDouble(value.f_82479_); buffer.writeDouble(value.f_82480_); buffer.writeDouble(value.f_82481_); }
    public static Vec3 vector(FriendlyByteBuf buffer) { return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()); }
}
