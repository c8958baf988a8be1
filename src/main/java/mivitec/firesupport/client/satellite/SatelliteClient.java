/*
 * Client-side handling of satellite strikes: it takes mission-state and beam packets, keeps them
 * in static maps tied to the current level, ages them every client tick, and draws them each
 * frame. state() and beam() are the entry points for network data, tick() counts beams down and
 * runs their looping sounds and particles, and render() draws beam columns using the previous and
 * current end positions blended by the partial tick. panel() turns the latest state into a HUD
 * panel. All of the shared state is wiped by reset() when check() sees a different level object,
 * or on logout.
 */
package mivitec.firesupport.client.satellite;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import mivitec.firesupport.client.ClientSetup;
import mivitec.firesupport.client.effect.ClientEffects;
import mivitec.firesupport.client.hud.SupportHud;
import mivitec.firesupport.client.input.ClientController;
import mivitec.firesupport.client.input.InputLabels;
import mivitec.firesupport.client.targeting.DesignationLaser;
import mivitec.firesupport.common.audio.AttackSounds;
import mivitec.firesupport.common.config.ClientPreferences;
import mivitec.firesupport.common.satellite.SatelliteCatalog;
import mivitec.firesupport.common.satellite.SatelliteItem;
import mivitec.firesupport.common.satellite.SatelliteNetwork;
import mivitec.firesupport.common.satellite.SatelliteProfile;
import mivitec.firesupport.common.strike.StrikeMath;
import mivitec.firesupport.common.targeting.AimTrace;
import mivitec.firesupport.common.targeting.LockGauge;
import mivitec.firesupport.common.targeting.WeaponTargeting;
import mivitec.militaryarmscore.client.effect.EnergyBeamRenderer;
import mivitec.militaryarmscore.client.effect.FabulousEffectDepth;
import mivitec.militaryarmscore.client.effect.WaterEffectDepth;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "firesupport")
public final class SatelliteClient {
  private static final Minecraft MC = Minecraft.m_91087_();
  /**
   * The level the cached data belongs to; check() compares it with MC.f_91073_ and calls reset()
   * when they differ, so beams and sounds from an earlier level are dropped.
   */
  private static ClientLevel WORLD;
  private static final LockGauge GAUGE = new LockGauge();
  private static SatelliteNetwork.State state;
  /**
   * Holds MC.f_91074_.f_19797_ from when the last state arrived; panel() and rangeState() measure
   * elapsed ticks from it.
   */
  private static int stateTick;
  /**
   * received counts newly created lights and rendered counts drawn columns; diagnostics() is the
   * only reader of either.
   */
  private static long received;
  private static long rendered;
  /**
   * Created on first use in the fabulous path and then reused every frame.
   */
  private static VertexBuffer mesh;
  /**
   * Captured at the AFTER_PARTICLES stage; render() draws nothing while it is null, so reset()
   * also suppresses drawing until the next capture.
   */
  private static Matrix4f worldView;
  private record Key(UUID mission, int number) {}
  /**
   * Insertion order decides draw order; beam() stops adding keys once 256 are stored.
   */
  private static final Map<Key, Light> LIGHTS = new LinkedHashMap<>();
  /**
   * Every loop sound that was started, including ones whose light has ended, so reset() can
   * dispose them all and tick() can prune them.
   */
  private static final Set<HeliosLoopSound> SOUNDS = new HashSet<>();
  private static long soundsStarted;
  /**
   * Ticks a continuous beam takes to rise in; HELIOS_FADE is both its fade length and how long an
   * ending light stays in LIGHTS.
   */
  public static final int HELIOS_RISE = 8;
  public static final int HELIOS_FADE = 16;

  /**
   * Smoothstep after clamping to [0,1]: 0.5 gives 0.25*2 = 0.5, and 0.25 gives 0.0625*2.5 =
   * 0.15625.
   */
  private static double smooth(double value) { value = Math.max(0, Math.min(1, value)); return value * value * (3 - 2 * value); }
  /**
   * Per-beam client record: remaining is reset to the packet ttl on every update, age counts ticks
   * since creation, endAge counts fade ticks once ending is set.
   */
  private static final class Light {
    HeliosLoopSound sound;
    SatelliteNetwork.Beam packet;
    Vec3 old, end;
    int remaining, age, endAge;
    boolean ending;
    /**
     * old and end both start at the packet end, so the first frame's interpolation does not sweep
     * in from elsewhere.
     */
    Light(SatelliteNetwork.Beam packet){this.packet=packet;old=end=packet.end();remaining=packet.ttl();}
  }

  private static void check() { if (WORLD != MC.f_91073_) { reset(); WORLD = MC.f_91073_; } }
  public static void reset() {
    SOUNDS.forEach(HeliosLoopSound::dispose);
    SOUNDS.clear();
    soundsStarted=0;
    LIGHTS.clear();
    GAUGE.reset();
    state=null;
    WORLD=null;
    worldView=null;
    rendered=received=0;
  }
  public static SatelliteNetwork.State currentState() { return state; }
  /**
   * Returns the state only if it arrived less than 40 ticks ago by the player's f_19797_,
   * otherwise null.
   */
  public static SatelliteNetwork.State rangeState() { return MC.f_91074_!=null&&state!=null&&MC.f_91074_.f_19797_-stateTick<40?state:null; }
  public static int activeBeams() { return LIGHTS.size(); }
  /**
   * Counts the sounds for which m_7801_ is false; beamSoundPosition returns the first such sound's
   * position, or null if there is none.
   */
  public static int activeBeamSounds() { return (int) SOUNDS.stream().filter(s->!s.m_7801_()).count(); }
  public static int playingBeamSounds() { return (int) SOUNDS.stream().filter(s->MC.m_91106_().m_120403_(s)).count(); }
  public static long soundsStarted() { return soundsStarted; }
  public static Vec3 beamSoundPosition() { return SOUNDS.stream().filter(s->!s.m_7801_()).map(s->new Vec3(s.m_7772_(),s.m_7780_(),s.m_7778_())).findFirst().orElse(null); }
  private static void release(Light light) { if (light!=null&&light.sound!=null) light.sound.release(); }
  /**
   * Repeat calls do nothing; the light stays in LIGHTS while tick() counts endAge up to
   * HELIOS_FADE.
   */
  private static void end(Light light){
    if(light==null||light.ending)return;
    light.ending=true;
    light.endAge=0;
    release(light);
  }
  // Continuous beams rise in and fade out; pulsed beams fade over their last ticks.
  private static double opacity(Light l,float partial){
    // Pulsed beams fade over their last 8 ticks: remaining 4 with partial 0.5 gives 3.5/8 =
    // 0.4375, and 8 or more gives 1.
    if(!l.packet.mode().equals("continuous"))return Math.min(1,Math.max(0,(l.remaining-partial)/8.0));
    // A continuous beam at age 4 and partial 0 rises to smooth(0.5) = 0.5; if it is ending with
    // endAge 8, the fade factor is also 0.5, for a product of 0.25.
    double in=smooth((l.age+partial)/(float)HELIOS_RISE),out=l.ending?1-smooth((l.endAge+partial)/(float)HELIOS_FADE):1;
    return in*out;
  }
  /**
   * Returns 0 for a beam this client is not tracking.
   */
  public static double beamOpacity(UUID id,int n,float partial){var l=LIGHTS.get(new Key(id,n));return l==null?0:opacity(l,partial);}
  public static String diagnostics() { return "received="+received+" rendered="+rendered+" active="+LIGHTS.size()+" sounds="+activeBeamSounds()+" soundStarts="+soundsStarted; }

  /**
   * Ignored until a player exists.
   */
  public static void state(SatelliteNetwork.State next) {
    if (MC.f_91074_ == null) return;
    check();
    // Lock progress carries over only between consecutive "locking" updates for the same mission
    // id; any other update clears the gauge first.
    if (state == null || !state.id().equals(next.id()) || !next.phase().equals("locking")) GAUGE.reset();
    state = next;
    GAUGE.target(next.charge(), next.lock());
    stateTick = MC.f_91074_.f_19797_;
  }

  public static void beam(SatelliteNetwork.Beam packet) {
    if (MC.f_91073_ == null) return;
    check();
    Key key = new Key(packet.mission(), packet.number());
    // An inactive packet starts the fade for a continuous beam; any other kind is removed at once,
    // with release handling a missing light or sound.
    if (!packet.active()) {
      Light ending=LIGHTS.get(key);
      if(ending!=null&&ending.packet.mode().equals("continuous"))end(ending);else release(LIGHTS.remove(key));return;
    }
    // Drop malformed or out-of-range beam packets.
    if (!Set.of("continuous","shower","single").contains(packet.mode()) || packet.number()<0||packet.number()>128||!StrikeMath.finite(packet.from().f_82479_,packet.from().f_82480_,packet.from().f_82481_,packet.radius())||!StrikeMath.finite(packet.end().f_82479_,packet.end().f_82480_,packet.end().f_82481_,0)||packet.radius()<0.5||packet.radius()>8||packet.ttl()<1||packet.ttl()>20||packet.from().m_82554_(packet.end())>2048) return;
    Light light = LIGHTS.get(key);
    if (light == null) {
      // Once 256 lights are stored, new keys are dropped, but existing keys still refresh further
      // down.
      if(LIGHTS.size()>=256)return;
      // Only continuous beams get a looping sound, and each start is counted.
      light = new Light(packet); LIGHTS.put(key, light); received++; if(packet.mode().equals("continuous")){light.sound=new HeliosLoopSound(MC.f_91073_,packet.end());SOUNDS.add(light.sound);MC.m_91106_().m_120367_(light.sound);soundsStarted++;}
      // Pulsed beams play their impact sound and camera shake once, when the light is created;
      // "single" shakes at 0.55 and "shower" at 0.12.
      if(!packet.mode().equals("continuous")){MC.f_91073_.m_7785_(packet.end().f_82479_,packet.end().f_82480_,packet.end().f_82481_,packet.mode().equals("single")?AttackSounds.ORION_STRIKE_IMPACT.get():AttackSounds.LUMINOUS_RAIN_IMPACT.get(),SoundSource.PLAYERS,2,1,false);ClientController.shake(packet.end(),packet.mode().equals("single")?.55F:.12F);}
    }
    // A fresh active packet revives an ending light: the fade is cancelled, and its released sound
    // is disposed and replaced by a new one at the new end.
    if(light.ending){light.ending=false;light.endAge=0;if(light.sound!=null){light.sound.dispose();light.sound=new HeliosLoopSound(MC.f_91073_,packet.end());SOUNDS.add(light.sound);MC.m_91106_().m_120367_(light.sound);soundsStarted++;}}
    // Refreshing ttl keeps a beam alive while updates arrive within ttl ticks of each other.
    light.packet=packet;
    light.remaining = packet.ttl();
  }

  /**
   * Logging out clears the satellite catalog as well as this client state.
   */
  @SubscribeEvent public static void disconnect(ClientPlayerNetworkEvent.LoggingOut event) { SatelliteCatalog.reset(); reset(); }

  @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
    if (event.phase != TickEvent.Phase.END) return;
    // check() runs before the null and pause guards, so a level change is seen even on ticks that
    // return early.
    check();
    if (MC.f_91073_ == null || MC.f_91074_ == null || MC.m_91104_()) return;
    GAUGE.tick();
    // Without refreshes, a light with ttl 3 reaches -1 on its fourth tick. A continuous light then
    // starts fading and stays until endAge reaches HELIOS_FADE, while a pulsed light is removed at
    // once.
    LIGHTS.values().removeIf(light->{
      if(light.ending)return ++light.endAge>=HELIOS_FADE;
      if(--light.remaining<0){
        if(light.packet.mode().equals("continuous")){end(light);return false;}
        release(light);return true;
      }
      return false;
    });
    // Removes sounds for which m_7801_ is true.
    SOUNDS.removeIf(AbstractTickableSoundInstance::m_7801_);
    for(Light l:LIGHTS.values()){
      // Shifts positions after removal, so only surviving lights are interpolated in render().
      l.old=l.end;
      l.end=l.packet.end();
      l.age++;
      if(l.sound!=null)l.sound.follow(l.end);
      // On even age ticks within the effect distance, each light tries up to three particles, each
      // one gated by ClientEffects.fieldBudget. They sit on a random point of a ring at 0.6 times
      // the radius, 0.12 above the end, and drift outward.
      if(!l.ending&&MC.f_91074_.m_20182_().m_82554_(l.end)<ClientPreferences.EFFECT_DISTANCE.get()&&l.age%2==0)for(int i=0;i<3;i++)if(ClientEffects.fieldBudget(false)){double angle=MC.f_91073_.f_46441_.m_188500_()*Math.PI*2,radius=l.packet.radius()*.6;Vec3 at=l.end.m_82520_(Math.cos(angle)*radius,.12,Math.sin(angle)*radius);MC.f_91073_.m_6493_(ParticleTypes.f_123810_,true,at.f_82479_,at.f_82480_,at.f_82481_,Math.cos(angle)*.08,.12,Math.sin(angle)*.08);}
    }
  }

  /**
   * Returns null without a player; otherwise the profile comes from the held item.
   */
  public static SupportHud.Panel panel() { if (MC.f_91074_ == null) return null;
    SatelliteProfile profile = SatelliteCatalog.selected(MC.f_91074_.m_21205_(), true);
    SatelliteNetwork.State live = state;
    // Live data is shown only when the state's id matches the selected profile.
    boolean active = live != null && live.id().equals(profile.id());
    if (active) profile = SatelliteCatalog.get(live.id(), true);
    // Elapsed ticks count remaining and cooldown down locally between packets: remaining 60 with
    // elapsed 10 shows "2.5".
    int elapsed = active ? MC.f_91074_.f_19797_ - stateTick : 0;
    SupportHud.Panel panel = new SupportHud.Panel();
    panel.category = SupportHud.t("category_satellite"); panel.title = Component.m_237115_(profile.nameKey()); panel.color = 0xFFCFAFFF;
    String phase = active ? live.phase() : "ready"; int remaining = active ? Math.max(0, live.remaining() - elapsed) : 0;
    int reload = active ? Math.max(0, live.cooldown() - elapsed) : 0;
    // The phase decides the badge first; the reload check applies only when the phase is none of
    // firing, locking or pending.
    panel.badge = SupportHud.t(phase.equals("firing") ? "badge_locked" : phase.equals("locking") ? "badge_aiming" : phase.equals("pending") ? "badge_tracking" : reload > 0 ? "badge_reloading" : "badge_ready");
    panel.status = Component.m_237110_(switch(phase){case "pending"->"hud.firesupport.satellite_pending";case "firing"->"hud.firesupport.satellite_firing";default->reload>0?"hud.firesupport.satellite_reload":"hud.firesupport.satellite_ready";}, String.format(Locale.ROOT, "%.1f", (phase.equals("ready") ? reload : remaining) / 20.0D));
    // acquisitionPhase 0 shows the no-target message; phases 2 and 3 also recolour the panel amber
    // and cyan.
    if (phase.equals("locking")) { panel.bar("lock", GAUGE.sample(MC.m_91296_())); panel.status = live.acquisitionPhase()==0?Component.m_237115_("message.firesupport.no_target"):SupportHud.t(LockGauge.statusKey(live.acquisitionPhase())); if(live.acquisitionPhase()==2)panel.color=SupportHud.AMBER;else if(live.acquisitionPhase()==3)panel.color=SupportHud.CYAN;}
    else if (phase.equals("firing") || phase.equals("pending")) panel.bar("mission", phase.equals("pending") ? 1F-(float)remaining/profile.delay() : 1F-(float)remaining/profile.firingTicks());
    panel.guiding = profile.guided() && (phase.equals("firing") || phase.equals("pending"));
    // Unguided profiles reuse the status text as the reason guidance is unavailable.
    if (!panel.guiding && (phase.equals("firing") || phase.equals("pending"))) panel.unavailableReason = panel.status;
    panel.summary = Component.m_237110_(profile.guided() ? "hud.firesupport.satellite_summary_time" : "hud.firesupport.satellite_summary_shots", profile.radius(), profile.guided() ? Double.toString(profile.duration()/20D) : Integer.toString(profile.count()));
    panel.keys = Component.m_237110_("hud.firesupport.satellite_keys", InputLabels.key(MC.f_91066_.f_92095_), InputLabels.key(ClientSetup.PATTERNS));
    return panel; }

  @SubscribeEvent public static void render(RenderLevelStageEvent event) {
    if (MC.f_91073_ == null || MC.f_91074_ == null) return;
    check();
    boolean fabulous=Minecraft.m_91085_();
    if(event.getStage()==RenderLevelStageEvent.Stage.AFTER_PARTICLES)worldView=new Matrix4f(event.getPoseStack().m_85850_().m_252922_());
    // Drawing happens once per frame, at AFTER_PARTICLES in fabulous mode and at AFTER_LEVEL
    // otherwise.
    if(event.getStage()!=(fabulous?RenderLevelStageEvent.Stage.AFTER_PARTICLES:RenderLevelStageEvent.Stage.AFTER_LEVEL)||worldView==null)return;
    boolean pointing=MC.f_91074_.m_6117_()&&MC.f_91074_.m_21211_().m_41720_() instanceof SatelliteItem;
    if(LIGHTS.isEmpty()&&!pointing)return;
    Vec3 camera=event.getCamera().m_90583_();
    // Rebuilds the world view from the captured matrix, then translates by the negated camera so
    // vertices can be given in world coordinates.
    PoseStack pose=new PoseStack();
    pose.m_252931_(worldView);
    pose.m_85836_();
    pose.m_85837_(-camera.f_82479_,-camera.f_82480_,-camera.f_82481_);
    // Saved so the finally block can put it back.
    ShaderInstance previousShader=RenderSystem.getShader();
    if(fabulous)MC.f_91060_.m_109830_().m_83947_(false);else MC.m_91385_().m_83947_(false);
    RenderSystem.enableDepthTest();
    RenderSystem.depthFunc(515);
    // Depth testing stays on but writes are off, so terrain hides beams while overlapping beams do
    // not hide each other.
    RenderSystem.depthMask(false);
    RenderSystem.disableCull();
    RenderSystem.enableBlend();
    // Additive blending: source alpha onto one.
    RenderSystem.blendFunc(770,1);
    RenderSystem.setShader(GameRenderer::m_172811_);
    BufferBuilder builder=Tesselator.m_85913_().m_85915_();
    builder.m_166779_(VertexFormat.Mode.QUADS,DefaultVertexFormat.f_85815_);
    Matrix4f matrix=pose.m_85850_().m_252922_();
    try(var depth=WaterEffectDepth.begin()){
      float partial=event.getPartialTick();
      // Each light is interpolated to its end position and skipped when farther than the effect
      // distance plus its radius. The radius pulses between 0.88 and 1.0, and for continuous beams
      // it also grows from 35% to 100% with opacity. The column runs from the packet's from-height
      // straight down to the end.
      for(Light l:LIGHTS.values()){SatelliteNetwork.Beam packet=l.packet;Vec3 end=l.old.m_165921_(l.end,partial);if(camera.m_82554_(end)>ClientPreferences.EFFECT_DISTANCE.get()+packet.radius())continue;double opacity=opacity(l,partial),pulse=.94+.06*Math.sin((l.age+partial)*2.6);boolean solar=packet.mode().equals("single");int red=packet.mode().equals("shower")?0x89:solar?0x78:0xF5,green=packet.mode().equals("shower")?0x64:solar?0xB9:0x62;double radius=packet.radius()*pulse*(packet.mode().equals("continuous")?.35+.65*opacity:1);Vec3 top=new Vec3(end.f_82479_,packet.from().f_82480_,end.f_82481_);EnergyBeamRenderer.column(builder,matrix,top,end,radius,red,green,opacity,l.age+partial);rendered++;}
      // The designation laser is added only while the player is using a SatelliteItem and the aim
      // trace hits.
      if(pointing){var aim=AimTrace.designate(MC.f_91074_,WeaponTargeting.range(MC.f_91074_,true));if(aim.hit())DesignationLaser.world(builder,matrix,event,aim.point(),0xEB,0x40,0x82);}
      // Outside fabulous mode the batch is drawn immediately; in fabulous mode it goes into mesh,
      // is drawn, and is also queued with FabulousEffectDepth.
      if(!fabulous)BufferUploader.m_231202_(builder.m_231175_());
      else{if(mesh==null)mesh=new VertexBuffer(VertexBuffer.Usage.DYNAMIC);mesh.m_85921_();mesh.m_231221_(builder.m_231175_());mesh.m_253207_(RenderSystem.getModelViewMatrix(),event.getProjectionMatrix(),GameRenderer.m_172811_());FabulousEffectDepth.queue(mesh,RenderSystem.getModelViewMatrix(),event.getProjectionMatrix(),GameRenderer.m_172811_());}
      VertexBuffer.m_85931_();
    }finally{
      // Restores render state even if drawing throws, so later rendering does not inherit additive
      // blending, disabled culling or the swapped shader.
      VertexBuffer.m_85931_();RenderSystem.colorMask(true,true,true,true);RenderSystem.depthMask(true);RenderSystem.defaultBlendFunc();RenderSystem.enableCull();RenderSystem.disableBlend();RenderSystem.setShader(()->previousShader);pose.m_85849_();}
  }

  private SatelliteClient() {}
}
