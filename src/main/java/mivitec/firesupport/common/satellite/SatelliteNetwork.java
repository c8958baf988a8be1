/*
 * Carries satellite data over its own Forge channel. The server sends clients the pattern catalog,
 * per-player satellite state and beam visuals, and clients send back their pattern choice for a
 * slot. Each message is a record whose encoder and decoder in register must write and read the
 * same fields in the same order, so changing a record means changing both lambdas together.
 * register must run before any send, because toPlayer and beam only hand records to CHANNEL by
 * type.
 */
package mivitec.firesupport.common.satellite;

import com.google.gson.JsonParser;

import mivitec.firesupport.client.satellite.SatelliteClient;
import mivitec.firesupport.common.strike.MissionManager;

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

/** Separate channel for satellite catalog, selection, state and beam packets. */
public final class SatelliteNetwork {
/**
 * Both sides accept the channel only when the peer reports exactly this string, so it has to
 * change whenever any packet layout below changes.
 */
private static final String VERSION = "6";
public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
new ResourceLocation("firesupport", "satellite"), () -> VERSION, VERSION::equals, VERSION::equals);
public record Catalog(List<SatelliteProfile> entries) { }
public record Select(int slot, ResourceLocation id) { }
public record State(ResourceLocation id,int charge,int lock,int cooldown,String phase,int remaining,int emitted,Vec3 target,boolean valid,int acquisitionPhase){
/**
 * Shorter form for callers without an acquisition phase: the phase becomes 1 when charge is
 * positive and 0 otherwise, so charge 40 gives 1 and charge 0 gives 0.
 */
public State(ResourceLocation id,int charge,int lock,int cooldown,String phase,int remaining,int emitted,Vec3 target,boolean valid){
this(id,charge,lock,cooldown,phase,remaining,emitted,target,valid,charge>0?1:0);
}}
public record Beam(UUID mission,int number,String mode,Vec3 from,Vec3 end,double radius,int ttl,boolean active){}
/**
 * Writes a vector as three doubles, and the reading overload below must consume them in the same
 * order.
 */
private static void vec(FriendlyByteBuf buf,Vec3 v){buf.writeDouble(v.f_82479_);buf.writeDouble(v.f_82480_);buf.writeDouble(v.f_82481_);}
private static Vec3 vec(FriendlyByteBuf buf){return new Vec3(buf.readDouble(),buf.readDouble(),buf.readDouble());}
/**
 * Field order here must match readBeam exactly, and the mode string is limited to 16 characters on
 * both sides.
 */
public static void writeBeam(Beam beam,FriendlyByteBuf buf){buf.m_130077_(beam.mission);buf.m_130130_(beam.number);buf.m_130072_(beam.mode,16);vec(buf,beam.from);vec(buf,beam.end);buf.writeDouble(beam.radius);buf.m_130130_(beam.ttl);buf.writeBoolean(beam.active);}
public static Beam readBeam(FriendlyByteBuf buf){return new Beam(buf.m_130259_(),buf.m_130242_(),buf.m_130136_(16),vec(buf),vec(buf),buf.readDouble(),buf.m_130242_(),buf.readBoolean());}
public static void register(){
// The catalog is sent as a count followed by an id and JSON text for each profile. The decoder
// rejects fewer than 3 or more than 32 entries and any JSON longer than 4096 characters, and each
// entry goes through SatelliteProfile.parse, so one malformed profile aborts the whole packet. On
// the client the list is handed to SatelliteCatalog.receive.
CHANNEL.messageBuilder(Catalog.class,0,NetworkDirection.PLAY_TO_CLIENT).encoder((m,b)->{b.m_130130_(m.entries.size());for(SatelliteProfile p:m.entries){b.m_130085_(p.id());b.m_130072_(p.toJson().toString(),4096);}}).decoder(b->{int n=b.m_130242_();if(n<3||n>32)throw new IllegalArgumentException("Satellite catalog size");var out=new ArrayList<SatelliteProfile>();for(int i=0;i<n;i++)out.add(SatelliteProfile.parse(b.m_130281_(),JsonParser.parseString(b.m_130136_(4096)).getAsJsonObject()));return new Catalog(List.copyOf(out));}).consumerMainThread((m,c)->{DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->SatelliteCatalog.receive(m.entries));c.get().setPacketHandled(true);}).add();
// Runs on the server for the sending player. When SatelliteCatalog.select refuses the slot or id,
// the player gets a radio message instead, and packets without a sender are ignored.
CHANNEL.messageBuilder(Select.class,1,NetworkDirection.PLAY_TO_SERVER).encoder((m,b)->{b.m_130130_(m.slot);b.m_130085_(m.id);}).decoder(b->new Select(b.m_130242_(),b.m_130281_())).consumerMainThread((m,c)->{ServerPlayer p=c.get().getSender();if(p!=null&&!SatelliteCatalog.select(p,m.slot,m.id))MissionManager.radio(p,"message.firesupport.pattern_rejected");c.get().setPacketHandled(true);}).add();
// acquisitionPhase travels as a single byte that is read back unsigned, so only 0 to 255 survive
// the trip, and 256 arrives as 0.
CHANNEL.messageBuilder(State.class,2,NetworkDirection.PLAY_TO_CLIENT).encoder((m,b)->{b.m_130085_(m.id);b.m_130130_(m.charge);b.m_130130_(m.lock);b.m_130130_(m.cooldown);b.m_130072_(m.phase,16);b.m_130130_(m.remaining);b.m_130130_(m.emitted);vec(b,m.target);b.writeBoolean(m.valid);b.writeByte(m.acquisitionPhase);}).decoder(b->new State(b.m_130281_(),b.m_130242_(),b.m_130242_(),b.m_130242_(),b.m_130136_(16),b.m_130242_(),b.m_130242_(),vec(b),b.readBoolean(),b.readUnsignedByte())).consumerMainThread((m,c)->{DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->SatelliteClient.state(m));c.get().setPacketHandled(true);}).add();
CHANNEL.messageBuilder(Beam.class,3,NetworkDirection.PLAY_TO_CLIENT).encoder(SatelliteNetwork::writeBeam).decoder(SatelliteNetwork::readBeam).consumerMainThread((m,c)->{DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->SatelliteClient.beam(m));c.get().setPacketHandled(true);}).add();
}
public static void toPlayer(ServerPlayer p,Object m){CHANNEL.send(PacketDistributor.PLAYER.with(()->p),m);}
/**
 * Sends the beam to every player within 512 blocks of its end point in the given level's
 * dimension.
 */
public static void beam(ServerLevel level,Beam v){CHANNEL.send(PacketDistributor.NEAR.with(()->new PacketDistributor.TargetPoint(v.end.f_82479_,v.end.f_82480_,v.end.f_82481_,512,level.m_46472_())),v);}
}
