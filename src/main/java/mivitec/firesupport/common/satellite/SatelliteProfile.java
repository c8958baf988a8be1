/*
 * Describes one satellite fire pattern and rejects any out-of-range field. The compact constructor
 * canonicalises the id and checks every value, so every way of building a profile, including the
 * shorter constructors and parse, passes the same checks. toJson and parse form a round trip for
 * the network catalog, with parse demanding an exact key set and whole-number integers. The
 * derived methods turn the stored timing and geometry into firing length and impact reach.
 */
package mivitec.firesupport.common.satellite;

import com.google.gson.JsonObject;

import mivitec.firesupport.common.combat.TerrainDestruction;
import mivitec.firesupport.common.compat.LegacyWeaponIds;
import mivitec.firesupport.common.config.SupportConfig;
import mivitec.firesupport.common.strike.StrikeMath;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Satellite support pattern. Every field is range-checked on construction.
 */
public record SatelliteProfile(ResourceLocation id,String mode,int lock,int delay,int duration,int count,int interval,
 double spread,double radius,double damage,int cooldown,int cost,double range,double terrainStrength) {
/**
 * Defaults terrainStrength to 0 for callers without terrain damage.
 */
public SatelliteProfile(ResourceLocation id,String mode,int lock,int delay,int duration,int count,int interval,
 double spread,double radius,double damage,int cooldown,int cost,double range){
 this(id,mode,lock,delay,duration,count,interval,spread,radius,damage,cooldown,cost,range,0);
}
/**
 * Takes range from SupportConfig.legacyRequestRange, so the result depends on the config value at
 * construction time.
 */
public SatelliteProfile(ResourceLocation id,String mode,int lock,int delay,int duration,int count,int interval,
 double spread,double radius,double damage,int cooldown,int cost){
 this(id,mode,lock,delay,duration,count,interval,spread,radius,damage,cooldown,cost,SupportConfig.legacyRequestRange());
}
public SatelliteProfile {
 id=LegacyWeaponIds.canonical(id);
 TerrainDestruction.validate(terrainStrength);
 if(!Double.isFinite(range)||range<16||range>2048)throw new IllegalArgumentException("Satellite request range");
 if(id==null||!Set.of("continuous","shower","single").contains(mode))throw new IllegalArgumentException("Satellite mode");
 // Ticks and counts use inclusive bounds, so cooldown must lie in 20..4800 and lock in 1..200.
 if(lock<1||lock>200||delay<1||delay>400||duration<1||duration>1200||count<1||count>128||interval<1||interval>100||cooldown<20||cooldown>4800||cost<0||cost>100_000)throw new IllegalArgumentException("Satellite timing/counts");
 if(!StrikeMath.finite(spread,radius,damage,0)||spread<0||spread>64||radius<.5||radius>8||damage<=0||damage>1400)throw new IllegalArgumentException("Satellite geometry");
 // continuous and single must fire one shot with no spread, and every mode except continuous must
 // have duration 1, so only continuous uses duration for its timing.
 if(mode.equals("continuous")&&(count!=1||spread!=0)||mode.equals("single")&&(count!=1||spread!=0)||!mode.equals("continuous")&&duration!=1)throw new IllegalArgumentException("Satellite geometry");
}
/**
 * Whichever is larger of the blast radius and the reach derived from terrain strength.
 */
public double impactReach(){return Math.max(radius,TerrainDestruction.reach(terrainStrength));}
public boolean guided(){return mode.equals("continuous");}
/**
 * Guided beams fire for duration ticks. Otherwise the count is the first shot plus count-1
 * intervals, so count 5 with interval 10 gives 4*10+1 = 41 ticks.
 */
public int firingTicks(){return guided()?duration:(count-1)*interval+1;}
public String nameKey(){return "satellite.firesupport."+id.m_135815_();}
public JsonObject toJson(){JsonObject o=new JsonObject();o.addProperty("format",1);o.addProperty("mode",mode);o.addProperty("lock",lock);o.addProperty("delay",delay);o.addProperty("duration",duration);o.addProperty("count",count);o.addProperty("interval",interval);o.addProperty("spread",spread);o.addProperty("radius",radius);o.addProperty("damage",damage);o.addProperty("terrain_strength",terrainStrength);o.addProperty("range",range);o.addProperty("cooldown",cooldown);o.addProperty("cost",cost);return o;}
/**
 * Apart from the optional range and terrain_strength, the object must hold exactly these twelve
 * keys with format 1. A missing range falls back to the config value, and terrain strength comes
 * from TerrainDestruction.read.
 */
public static SatelliteProfile parse(ResourceLocation id,JsonObject o){HashSet<String> keys=new HashSet<>(o.keySet());keys.remove("range");keys.remove("terrain_strength");if(!keys.equals(Set.of("format","mode","lock","delay","duration","count","interval","spread","radius","damage","cooldown","cost"))||integer(o,"format")!=1)throw new IllegalArgumentException("Satellite format 1 fields");return new SatelliteProfile(id,o.get("mode").getAsString(),integer(o,"lock"),integer(o,"delay"),integer(o,"duration"),integer(o,"count"),integer(o,"interval"),o.get("spread").getAsDouble(),o.get("radius").getAsDouble(),o.get("damage").getAsDouble(),integer(o,"cooldown"),integer(o,"cost"),o.has("range")?o.get("range").getAsDouble():SupportConfig.legacyRequestRange(),TerrainDestruction.read(o));}
/**
 * Accepts a JSON number only if it is finite, whole and within int range, so 3.0 passes while 3.5
 * or 1e12 throw.
 */
private static int integer(JsonObject o,String key){double v=o.get(key).getAsDouble();if(!Double.isFinite(v)||v!=Math.rint(v)||v<Integer.MIN_VALUE||v>Integer.MAX_VALUE)throw new IllegalArgumentException("Integer required: "+key);return(int)v;}
}
