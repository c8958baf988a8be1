/*
 * Defines an immutable beacon tuning record. Its canonical constructor first maps legacy ids and
 * carriers to their current forms, then rejects any out-of-range, nonfinite or mutually
 * inconsistent combination before assigning fields. Derived getters compute capacity, reach,
 * visual scale and a translation key from the stored values. toJson writes a format 1 object and
 * leaves out optional keys whose values parse would derive anyway. parse checks the exact key set,
 * requires whole numbers for integer fields, fills in defaults for optional keys and then calls
 * the constructor, so parsed and directly built profiles pass the same checks.
 */
package mivitec.firesupport.common.beacon;

import com.google.gson.JsonObject;

import mivitec.firesupport.common.combat.TerrainDestruction;
import mivitec.firesupport.common.compat.LegacyWeaponIds;
import mivitec.militaryarmscore.api.combat.EntityIgnition;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Validated beacon tuning: exact integer cycles and finite values. */
public record BeaconProfile(ResourceLocation id, boolean drone, String carrier,
        int magazine, int reload, int triggerInterval, int delay, int volleys,
        int interval, int pellets, double spread, double damage, double hitRadius,
        double blast, boolean penetrate, double speed, double beaconSpeed,
        double range, double stall, int cost, boolean flame, double flameReach,
        int droneCount, String droneDispatch, double effectRadius,
        double terrainStrength, double projectileRange, double attackDistance,
        int burnSeconds) {
    // Canonical constructor: legacy ids and carriers are mapped to their current forms before validation.
    public BeaconProfile(ResourceLocation id, boolean drone, String carrier, int magazine,
            int reload, int triggerInterval, int delay, int volleys, int interval, int pellets,
            double spread, double damage, double hitRadius, double blast, boolean penetrate,
            double speed, double beaconSpeed, double range, double stall, int cost, boolean flame,
            double flameReach, int droneCount, String droneDispatch, double effectRadius,
            double terrainStrength, double projectileRange, double attackDistance, int burnSeconds) {
        // Burn seconds are checked by EntityIgnition first; a nonzero value is accepted only for
        // flame profiles, and parse passes 0 for every non-flame profile.
        EntityIgnition.validateSeconds(burnSeconds);
        if (!flame && burnSeconds != 0) {
            throw new IllegalArgumentException("burn_seconds is only used by flamethrowers");
        }
        // Mapping happens before the null and carrier checks, so a legacy id or carrier name is
        // validated in its current form, and a null id from canonical fails the check below.
        id = LegacyWeaponIds.canonical(id);
        carrier = LegacyWeaponIds.carrier(carrier);
        TerrainDestruction.validate(terrainStrength);
        // The drone flag must match the carrier: drone is true exactly when the carrier is DRONE,
        // so LIGHT or HEAVY with drone set is rejected.
        if (id == null || !Set.of("LIGHT","HEAVY","DRONE").contains(carrier) ||
                drone != carrier.equals("DRONE")) throw new IllegalArgumentException("carrier/category");
        // Only drones may use "single"; every non-drone profile must dispatch "all".
        if (!Set.of("all","single").contains(droneDispatch) || (!drone && !droneDispatch.equals("all")))
            throw new IllegalArgumentException("Invalid drone dispatch");
        // The salvo cap counts every drone, e.g. 16 volleys × 8 pellets × 4 drones = 512 passes,
        // while 5 drones gives 640 and fails; non-drones must have exactly one drone.
        if (droneCount < 1 || droneCount > 5 || (!drone && droneCount != 1) ||
                volleys * pellets * droneCount > 512)
            throw new IllegalArgumentException("Invalid drone count/total salvo");
        // The separate volleys × pellets ≤ 512 cap limits a single launcher regardless of drone
        // count.
        if (magazine < 1 || magazine > 16 || reload < 10 || reload > 2400 || triggerInterval < 2 ||
                triggerInterval > 100 || delay < 1 || delay > 400 || volleys < 1 || volleys > 128 ||
                interval < 1 || interval > 100 || pellets < 1 || pellets > 64 || volleys * pellets > 512 ||
                cost < 0 || cost > 100000) throw new IllegalArgumentException("Invalid beacon counts/durations");
        // Finiteness is checked before the range tests because NaN makes every < and > comparison
        // false and would otherwise slip through them.
        for (double value : new double[]{spread,damage,hitRadius,blast,speed,beaconSpeed,range,stall,
                flameReach,effectRadius,projectileRange,attackDistance})
            if (!Double.isFinite(value)) throw new IllegalArgumentException("Nonfinite tuning");
        // stall may not exceed range and must be 0 for non-drones, and a warhead with blast cannot
        // also penetrate.
        if (effectRadius < .01 || effectRadius > 4 || spread < 0 || spread > 32 || damage < 0 || damage > 1400 ||
                hitRadius < .01 || hitRadius > 4 || blast < 0 || blast > 32 || speed < 10 || speed > 600 ||
                beaconSpeed < 10 || beaconSpeed > 160 || range < 16 || range > 256 || stall < 0 || stall > range ||
                (!drone && stall != 0) || (blast > 0 && penetrate))
            throw new IllegalArgumentException("Invalid beacon geometry/warhead");
        // attack_distance is 2..32 for drones and exactly 0 otherwise, matching toJson writing it
        // only for drones.
        if (drone ? attackDistance < 2 || attackDistance > 32 : attackDistance != 0)
            throw new IllegalArgumentException("Drone attack_distance must be 2..32m");
        // projectile_range applies only to non-flame drones (1..2048); flame drones and non-drones
        // must hold 0, the same condition hasProjectileRange tests.
        if (drone && !flame ? projectileRange < 1 || projectileRange > 2048 : projectileRange != 0)
            throw new IllegalArgumentException("Drone projectile_range must be 1..2048m");
        if (flame && attackDistance > flameReach)
            throw new IllegalArgumentException("Drone attack_distance exceeds flame_reach");
        // Flame profiles must be drones with one pellet, no blast, penetration or terrain
        // strength, and spread at least the hit radius; volleys × interval may not exceed 1200,
        // e.g. 60 volleys at interval 20 = 1200 passes. Non-flame profiles must keep flameReach at
        // 0.
        if (flame ? !drone || flameReach < 2 || flameReach > 24 || spread < .25 || spread > 4 || spread < hitRadius ||
                hitRadius > .75 || damage > 40 || speed > 60 || interval < 2 || interval > 20 ||
                volleys*interval > 1200 || pellets != 1 || blast != 0 || penetrate || terrainStrength != 0 :
                flameReach != 0)
            throw new IllegalArgumentException("Invalid flame geometry/cadence");
        // A non-compact record constructor must assign every field itself; id and carrier here
        // hold the remapped values, not the arguments as passed.
        this.id=id; this.drone=drone; this.carrier=carrier; this.magazine=magazine; this.reload=reload;
        this.triggerInterval=triggerInterval; this.delay=delay; this.volleys=volleys; this.interval=interval;
        this.pellets=pellets; this.spread=spread; this.damage=damage; this.hitRadius=hitRadius;
        this.blast=blast; this.penetrate=penetrate; this.speed=speed; this.beaconSpeed=beaconSpeed;
        this.range=range; this.stall=stall; this.cost=cost; this.flame=flame; this.flameReach=flameReach;
        this.droneCount=droneCount; this.droneDispatch=droneDispatch; this.effectRadius=effectRadius;
        this.terrainStrength=terrainStrength; this.projectileRange=projectileRange;
        this.attackDistance=attackDistance; this.burnSeconds=burnSeconds;
    }

    public boolean destroysBlocks() { return terrainStrength > 0; }
    /**
     * Takes the larger of direct reach and terrain reach, e.g. hitRadius 0.5 plus blast 3 = 3.5
     * beats a terrain reach of 2.
     */
    public double impactReach() { return Math.max(hitRadius+blast, TerrainDestruction.reach(terrainStrength)); }
    public boolean hasProjectileRange() { return drone && !flame; }
    public boolean individual() { return drone && droneDispatch.equals("single"); }
    /**
     * Single-dispatch drones hold one charge per drone, all-dispatch drones one charge, other
     * carriers their magazine size; e.g. 3 single-dispatch drones give 3.
     */
    public int capacity() { return drone ? individual() ? droneCount : 1 : magazine; }
    public boolean flameMode() { return flame; }
    /**
     * Bounded to at most 1200 for flame profiles by the constructor.
     */
    public int flameDuration() { return volleys * interval; }
    /**
     * True only for penetrating non-drone profiles without blast and with a hit radius of at least
     * 0.75.
     */
    public boolean heavyKinetic() { return !drone && penetrate && blast==0 && hitRadius>=.75; }
    /** Whether this non-drone profile uses the kinetic projectile visual. */
    public boolean kineticVisual() {
        return !drone && (blast > 0 || hitRadius >= .75 ||
                id.m_135815_().equals("gunship/prototype_80mm_auto_cannon"));
    }
    /** Radius of the carrier's area effect. */
    public double flightRadius() { return effectRadius; }
    /** Visual scale of the effect radius relative to a reference radius. */
    public double flightScale() {
        // The 80 mm auto cannon uses a fixed 0.8 reference instead of its hit radius.
        final double visualReference = id.m_135815_().equals("gunship/prototype_80mm_auto_cannon")
                ? 0.80D : hitRadius;
        // Non-drone blast profiles divide by a fixed 2.5, e.g. effectRadius 1.5 gives 0.6;
        // otherwise effectRadius 1.5 over hitRadius 0.5 gives 3. hitRadius is at least 0.01, so
        // the divisor is never zero.
        return !drone && blast > 0 ? effectRadius / 2.5D : effectRadius / visualReference;
    }
    /**
     * Slashes in the id.m_135815_() string become dots, e.g. "gunship/x" gives
     * beacon.firesupport.gunship.x.
     */
    public String nameKey() { return "beacon.firesupport." + id.m_135815_().replace('/', '.'); }

    public String json() { return toJson().toString(); }
    public JsonObject toJson() {
        // effect_radius is written only when it differs from hit_radius, drone_dispatch only for
        // "single" and drone_count only when not 1, since parse derives exactly those defaults
        // when the keys are absent.
        JsonObject j = new JsonObject(); j.addProperty("format",1);
        if (effectRadius != hitRadius) j.addProperty("effect_radius", effectRadius);
        if (individual()) j.addProperty("drone_dispatch", droneDispatch);
        if (droneCount != 1) j.addProperty("drone_count", droneCount);
        j.addProperty("drone",drone); j.addProperty("carrier",carrier); j.addProperty("magazine",magazine);
        j.addProperty("reload",reload); j.addProperty("trigger_interval",triggerInterval); j.addProperty("delay",delay);
        j.addProperty("volleys",volleys); j.addProperty("interval",interval); j.addProperty("pellets",pellets);
        j.addProperty("spread",spread); j.addProperty("damage",damage); j.addProperty("hit_radius",hitRadius);
        j.addProperty("blast",blast); j.addProperty("penetrate",penetrate); j.addProperty("terrain_strength",terrainStrength);
        j.addProperty("speed",speed); j.addProperty("beacon_speed",beaconSpeed); j.addProperty("range",range);
        if (drone) j.addProperty("attack_distance",attackDistance);
        if (hasProjectileRange()) j.addProperty("projectile_range",projectileRange);
        // The flame keys are added only for flame profiles; attack "flame" is the marker parse
        // uses to detect them.
        j.addProperty("stall",stall); j.addProperty("cost",cost); if (flame) {
            j.addProperty("attack","flame"); j.addProperty("flame_reach",flameReach);
            j.addProperty("burn_seconds",burnSeconds); } return j; }

    public static BeaconProfile parse(ResourceLocation id, JsonObject j) {
        // After the optional keys are removed, what remains must equal this set exactly, so a
        // missing required key or any unknown key fails.
        Set<String> keys = Set.of("format","drone","carrier","magazine","reload","trigger_interval",
                "delay","volleys","interval","pellets","spread","damage","hit_radius","blast",
                "penetrate","speed","beacon_speed","range","stall","cost");
        Set<String> actual = new HashSet<>(j.keySet());
        actual.remove("destroys_blocks");
        actual.remove("terrain_strength");
        actual.remove("effect_radius");
        actual.remove("drone_count");
        actual.remove("drone_dispatch");
        actual.remove("projectile_range");
        actual.remove("attack_distance");
        // attack is removed only when its value is "flame"; any other attack value, or flame_reach
        // or burn_seconds on a non-flame profile, stays in the set and fails the exact match.
        boolean flame=j.has("attack") && j.get("attack").getAsString().equals("flame");
        if (flame) { actual.remove("attack"); actual.remove("flame_reach"); actual.remove("burn_seconds"); }
        // format must be the whole number 1, and flame profiles must give flame_reach, while
        // burn_seconds defaults to 2.
        if (!keys.equals(actual) || integer(j,"format")!=1 || flame && !j.has("flame_reach"))
            throw new IllegalArgumentException("Beacon profile requires exactly the format 1 fields");
        // Defaults: non-flame drone projectile_range is speed × 2 + 12 (speed 40 gives 92); a
        // flame drone's attack_distance is 0.6 × flame_reach clamped to 2..7 (reach 10 gives 6,
        // reach 20 gives 7); other drones get 4 with several pellets and no blast, else 9;
        // non-drones get 0.
        return new BeaconProfile(id,j.get("drone").getAsBoolean(),j.get("carrier").getAsString(),
                integer(j,"magazine"),integer(j,"reload"),integer(j,"trigger_interval"),integer(j,"delay"),
                integer(j,"volleys"),integer(j,"interval"),integer(j,"pellets"),j.get("spread").getAsDouble(),
                j.get("damage").getAsDouble(),j.get("hit_radius").getAsDouble(),j.get("blast").getAsDouble(),
                j.get("penetrate").getAsBoolean(),j.get("speed").getAsDouble(),j.get("beacon_speed").getAsDouble(),
                j.get("range").getAsDouble(),j.get("stall").getAsDouble(),integer(j,"cost"),flame,
                flame ? j.get("flame_reach").getAsDouble() : 0,
                j.has("drone_count") ? integer(j,"drone_count") : 1,
                j.has("drone_dispatch") ? j.get("drone_dispatch").getAsString() : "all",
                j.has("effect_radius") ? j.get("effect_radius").getAsDouble() : j.get("hit_radius").getAsDouble(),
                TerrainDestruction.read(j),
                j.has("projectile_range") ? j.get("projectile_range").getAsDouble()
                        : j.get("drone").getAsBoolean() && !flame ?
                                j.get("speed").getAsDouble()*2+12 : 0,
                j.has("attack_distance") ? j.get("attack_distance").getAsDouble()
                        : !j.get("drone").getAsBoolean() ? 0
                        : flame ? Math.max(2,Math.min(7,j.get("flame_reach").getAsDouble()*.6))
                        : integer(j,"pellets") > 1 && j.get("blast").getAsDouble() == 0 ? 4 : 9,
                flame ? j.has("burn_seconds") ? integer(j,"burn_seconds") : 2 : 0); }

    /**
     * Reads the value as a double and rejects nonfinite, fractional or out-of-int-range numbers,
     * e.g. 3.0 becomes 3 while 3.5 throws.
     */
    private static int integer(JsonObject j, String key) {
        double value=j.get(key).getAsDouble(); if (!Double.isFinite(value) || value!=Math.rint(value) ||
                value<Integer.MIN_VALUE || value>Integer.MAX_VALUE) throw new IllegalArgumentException("Integer required: "+key);
        return (int)value; }
}
