/*
 * Defines one orderable support equipment (air strike, artillery or missile) and how it is parsed,
 * checked, converted and stored. A SupportPattern comes from JSON through fromJson, in the literal
 * format 2 or the multiplier-based format 1, or from code through the constructor overloads. Every
 * overload ends in the compact constructor, which runs the shared range checks. resolve turns a
 * pattern into a Profile: per-tick speed, and a cost and cooldown with the -1 "unset" marker
 * already filled from config. Profile is the form that travels over the network (write/read) and
 * is saved to NBT (save/load), and it reruns the same checks on every construction.
 */
package mivitec.firesupport.common.pattern;

import com.google.gson.JsonObject;

import mivitec.firesupport.common.combat.TerrainDestruction;
import mivitec.firesupport.common.compat.LegacyWeaponIds;
import mivitec.firesupport.common.config.SupportConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * One orderable airstrike/missile/artillery equipment, loadable from data-driven JSON.
 */
public record SupportPattern(ResourceLocation id, SupportKind kind, Layout layout, int planes, int rounds,
        double width, double length, int interval, double speed, int arrival, double damage, double blast,
        double scale, int cost, int cooldown, BombPayload payload, double range, int lock,
        double turnRate, double terrainStrength) {

    /**
     * Takes everything except terrain strength, which is fixed at 0, so payloads that must have no
     * terrain strength pass validation.
     */
    public SupportPattern(ResourceLocation id, SupportKind kind, Layout layout, int planes, int rounds,
            double width, double length, int interval, double speed, int arrival, double damage, double blast,
            double scale, int cost, int cooldown, BombPayload payload, double range, int lock, double turnRate) {
        this(id, kind, layout, planes, rounds, width, length, interval, speed, arrival, damage, blast, scale,
                cost, cooldown, payload, range, lock, turnRate, 0D);
    }

    /**
     * Without a turn rate, missiles get 70 deg/s and every other kind gets 0, the only value the
     * turning check lets them have.
     */
    public SupportPattern(ResourceLocation id, SupportKind kind, Layout layout, int planes, int rounds,
            double width, double length, int interval, double speed, int arrival, double damage, double blast,
            double scale, int cost, int cooldown, BombPayload payload, double range, int lock) {
        this(id, kind, layout, planes, rounds, width, length, interval, speed, arrival, damage, blast, scale,
                cost, cooldown, payload, range, lock, defaultTurnRate(kind));
    }

    /**
     * Passes -1 for cost and cooldown, so both are taken from config later in resolve instead of
     * being fixed now.
     */
    public SupportPattern(ResourceLocation id, SupportKind kind, Layout layout, int planes, int rounds,
            double width, double length, int interval, double speed, int arrival, double damage, double blast,
            double scale) { this(id, kind, layout, planes, rounds, width, length, interval, speed, arrival, damage,
            blast, scale, -1, -1); }
    /**
     * Without a payload, the equipment uses a plain explosive warhead.
     */
    public SupportPattern(ResourceLocation id, SupportKind kind, Layout layout, int planes, int rounds,
            double width, double length, int interval, double speed, int arrival, double damage, double blast,
            double scale, int cost, int cooldown) { this(id, kind, layout, planes, rounds, width, length,
            interval, speed, arrival, damage, blast, scale, cost, cooldown, BombPayload.EXPLOSIVE); }
    /** Uses the kind's configured range and lock defaults. */
    public SupportPattern(ResourceLocation id, SupportKind kind, Layout layout, int planes, int rounds,
            double width, double length, int interval, double speed, int arrival, double damage, double blast,
            double scale, int cost, int cooldown, BombPayload payload) {
        this(id, kind, layout, planes, rounds, width, length, interval, speed, arrival, damage, blast, scale,
                cost, cooldown, payload, defaultRange(kind), defaultLock(kind));
    }

    /**
     * Runs in this order: canonicalise the id, check the geometry, cost and cooldown, then
     * payload, targeting, homing and terrain. Any failure throws IllegalArgumentException, so an
     * out-of-range pattern is never created.
     */
    public SupportPattern {
        // Legacy ids are mapped to their canonical form.
        id = LegacyWeaponIds.canonical(id);
        // The record keeps speed in m/s, but validate expects blocks per tick, as Profile does.
        // Dividing by 20 here means validate can multiply back and check 2..240 m/s for both
        // records, e.g. 48 m/s → 2.4 → 48.
        validate(id, kind, layout, planes, rounds, width, length, interval, speed / 20D, arrival, damage, blast, scale);
        // The lower bound is -1 rather than 0 so the "inherit from config" marker passes here;
        // Profile later demands 0 or more.
        bound("cost", cost, -1, 100000);
        bound("cooldown", cooldown, -1, 12000);
        payload.validate(kind, damage, blast);
        targeting(kind, range, lock);
        turning(kind, turnRate);
        TerrainDestruction.validate(terrainStrength);
        // A persistent payload may not also carry terrain destruction, so smoke and napalm leave
        // the terrain alone.
        if (payload.persistent() && terrainStrength != 0D)
            throw new IllegalArgumentException("Persistent payloads require terrain_strength = 0");
    }

    /** Artillery uses the configured marker range; other kinds use the request range. */
    public static double defaultRange(SupportKind kind) {
        return kind == SupportKind.ARTILLERY ? SupportConfig.legacyMarkerRange() : SupportConfig.legacyRequestRange();
    }

    /** Missiles use the configured charge; other kinds do not lock. */
    public static int defaultLock(SupportKind kind) {
        return kind == SupportKind.MISSILE ? SupportConfig.legacyMissileCharge() : 0;
    }

    /** Missiles turn at 70 deg/s by default; other equipment has no homing. */
    public static double defaultTurnRate(SupportKind kind) {
        return kind == SupportKind.MISSILE ? 70.0D : 0D;
    }

    /**
     * Missiles must turn at 0.1..360 deg/s. For every other kind both bounds are 0, so only
     * exactly 0 passes.
     */
    private static void turning(SupportKind kind, double rate) {
        bound("turn_rate (deg/s)", rate, kind == SupportKind.MISSILE ? 0.1D : 0D, kind == SupportKind.MISSILE ? 360D : 0D);
    }

    /**
     * Range is 16..2048 for every kind. Lock is 1..1200 for missiles and forced to exactly 0
     * elsewhere.
     */
    private static void targeting(SupportKind kind, double range, int lock) {
        bound("range", range, 16D, 2048D);
        bound("lock", lock, kind == SupportKind.MISSILE ? 1D : 0D, kind == SupportKind.MISSILE ? 1200D : 0D);
    }

    /**
     * Ints widen to double on the call, so one helper covers both. Checking isFinite first rejects
     * NaN, which would otherwise pass both comparisons, as well as the infinities.
     */
    private static void bound(String key, double value, double min, double max) {
        if (!Double.isFinite(value) || value < min || value > max)
            throw new IllegalArgumentException(key + " = " + value + "; expected " + min + ".." + max);
    }

    /**
     * Shared by SupportPattern and Profile, so both records accept exactly the same geometry.
     * speed arrives in blocks per tick.
     */
    private static void validate(ResourceLocation id, SupportKind kind, Layout layout, int planes,
            int rounds, double width, double length, int interval, double speed, int arrival,
            double damage, double blast, double scale) {
        if (id == null || kind == null || layout == null) throw new IllegalArgumentException("id, kind and layout are required");
        // Air strikes allow LINE, FOCUS, PARALLEL and CROSS, plus RADIAL for strafing only and
        // DOUBLE_LINE for bombing only. Artillery allows its six area layouts, and any other kind
        // must use GUIDED.
        boolean allowed = kind.isAirStrike()
                ? layout == Layout.LINE || layout == Layout.FOCUS || layout == Layout.PARALLEL || layout == Layout.CROSS
                        || (kind == SupportKind.STRAFING && layout == Layout.RADIAL)
                        || (kind == SupportKind.BOMBING && layout == Layout.DOUBLE_LINE)
                : kind == SupportKind.ARTILLERY
                        ? layout == Layout.SCATTER || layout == Layout.FOCUS || layout == Layout.CREEPING
                                || layout == Layout.RING || layout == Layout.GRID || layout == Layout.DISK
                        : layout == Layout.GUIDED;
        if (!allowed) throw new IllegalArgumentException("layout = " + layout + " is not available for " + kind);
        // The layout fixes the aircraft count: 3 for PARALLEL, 2 for CROSS, 1 otherwise, except
        // RADIAL, which takes 9 or 18.
        int fixed = layout == Layout.PARALLEL ? 3 : (layout == Layout.CROSS ? 2 : 1);
        if (layout == Layout.RADIAL ? planes != 9 && planes != 18 : planes != fixed)
            throw new IllegalArgumentException("planes = " + planes + "; " + layout + " requires "
                    + (layout == Layout.RADIAL ? "9 or 18" : Integer.toString(fixed)));
        // Each aircraft gets at least one round, so rounds must be at least planes, e.g. 3 for
        // PARALLEL. DOUBLE_LINE needs 2 so each column gets a round. The upper bound comes from
        // countLimit.
        bound("rounds", rounds, layout == Layout.DOUBLE_LINE ? 2 : planes, countLimit(kind, layout));
        bound("width", width, 4D, 128D);
        bound("length", length, 4D, 192D);
        bound("interval", interval, 0D, 60D);
        // Converts per-tick speed back to m/s so the message and limits are in the units written
        // in JSON.
        bound("speed (m/s)", speed * 20D, 2D, 240D);
        bound("arrival", arrival, 1D, 1600D);
        bound("damage", damage, 0D, 1400D);
        bound("blast", blast, 0.1D, 192D);
        bound("scale", scale, 0.5D, 3D);
        // Non-missile kinds must keep scale exactly 1; missiles may use 0.5..3.
        if (kind != SupportKind.MISSILE && scale != 1D)
            throw new IllegalArgumentException("scale is only available for missile equipment");
    }

    /**
     * Caps the total rounds. Missiles and artillery have flat caps of 16 and 512. Air strikes
     * depend on layout, e.g. an 18-plane RADIAL strafing run may have up to 2304 rounds, 128 for
     * each plane.
     */
    public static int countLimit(SupportKind kind, Layout layout) {
        return kind == SupportKind.MISSILE ? 16
                : kind == SupportKind.ARTILLERY ? 512
                : layout == Layout.RADIAL ? 2304 : layout == Layout.PARALLEL ? 384 : layout == Layout.CROSS ? 256 : 128;
    }

    public static double defaultSpeed(SupportKind kind) {
        // Returns blocks per tick. Both non-missile branches give 2.4, i.e. 48 m/s once multiplied
        // by 20; missiles give 1.35, i.e. 27 m/s.
        return kind.isAirStrike() ? 2.4D : (kind == SupportKind.MISSILE ? 1.35D : 2.4D);
    }

    public static double defaultDamage(SupportKind kind) {
        // The switch covers every SupportKind constant named here, with no default, so these four
        // values are the whole mapping.
        return switch (kind) {
            case BOMBING -> 55D;
            case STRAFING -> 16D;
            case ARTILLERY -> 40D;
            case MISSILE -> 140D;
        };
    }

    public static double defaultBlast(SupportKind kind) {
        return switch (kind) {
            case BOMBING -> 5D;
            case STRAFING -> 1.6D;
            case ARTILLERY -> 4D;
            case MISSILE -> 10D;
        };
    }

    /**
     * Fills any -1 cost or cooldown from the config values current at call time.
     */
    public Profile resolve() { return resolve(SupportConfig.legacySupplyCost(), SupportConfig.legacyReloadTicks()); }

    /** Resolves -1 compatibility values through the current config without writing them back. */
    public Profile resolve(int inheritedCost, int inheritedCooldown) {
        // Speed is divided by 20, turning m/s into the per-tick flightSpeed, e.g. 27 → 1.35. Only
        // a negative cost or cooldown, meaning -1, takes the inherited value; 0 is kept.
        return new Profile(id, kind, layout, planes, rounds, width, length, interval, speed / 20D,
                arrival, damage, blast, scale, cost < 0 ? inheritedCost : cost,
                cooldown < 0 ? inheritedCooldown : cooldown, payload, range, lock, turnRate, terrainStrength);
    }

    /**
     * The key must be present, be a JSON primitive, be numeric and be finite. A JSON null, a
     * string such as "5" or a missing key all throw with the key's name.
     */
    private static double number(JsonObject json, String key) {
        if (!json.has(key) || !json.get(key).isJsonPrimitive() || !json.getAsJsonPrimitive(key).isNumber())
            throw new IllegalArgumentException(key + " must be a number");
        double value = json.get(key).getAsDouble();
        if (!Double.isFinite(value)) throw new IllegalArgumentException(key + " must be finite");
        return value;
    }

    /**
     * Uses number first for the type and finiteness checks, then exact conversion. 2.0 is accepted
     * as 2, but 2.5 or 3000000000 throw, because intValueExact rejects fractions and values
     * outside the int range.
     */
    private static int integer(JsonObject json, String key) {
        number(json, key);
        try { return json.get(key).getAsBigDecimal().intValueExact(); }
        catch (ArithmeticException e) { throw new IllegalArgumentException(key + " must be an integer", e); }
    }

    /**
     * Upper-cases with Locale.ROOT, so lower-case JSON such as "napalm" matches the enum constant
     * NAPALM under any default locale.
     */
    private static String word(JsonObject json, String key) {
        if (!json.has(key) || !json.get(key).isJsonPrimitive() || !json.getAsJsonPrimitive(key).isString())
            throw new IllegalArgumentException(key + " must be a string");
        return json.get(key).getAsString().toUpperCase(Locale.ROOT);
    }

    /**
     * A present key must still be a valid number; only a missing key falls back. An explicit JSON
     * null therefore throws instead of defaulting.
     */
    private static double optional(JsonObject json, String key, double fallback) {
        return json.has(key) ? number(json, key) : fallback;
    }

    private static int optionalInteger(JsonObject json, String key, int fallback) {
        return json.has(key) ? integer(json, key) : fallback;
    }

    /** Lists format 2 fields that are accepted but have no effect. */
    public static List<String> warnings(JsonObject json) {
        // Only format 2 JSON is examined; format 1 and files without a format return an empty
        // list. Matching is lower-case, so "Missile" and "missile" behave the same.
        if (!json.has("format") || json.get("format").getAsInt() != 2) return List.of();
        var issues = new ArrayList<String>();
        String kind = json.get("kind").getAsString().toLowerCase(Locale.ROOT);
        String layout = json.get("layout").getAsString().toLowerCase(Locale.ROOT);
        if (kind.equals("missile")) {
            if (json.has("width")) issues.add("width is unused for missiles; use blast for radius");
            if (json.has("length")) issues.add("length is unused for missiles");
        }
        // Circular artillery layouts (all except creeping and grid) take their diameter from
        // width, so a length there is ignored.
        if (kind.equals("artillery") && !layout.equals("creeping") && !layout.equals("grid")
                && json.has("length"))
            issues.add("length is unused for circular artillery; width is the diameter");
        return List.copyOf(issues);
    }

    /**
     * A missing "format" means 1, the legacy multiplier form. Format 2 returns from inside its
     * branch; any other value falls through to the rejection below.
     */
    public static SupportPattern fromJson(ResourceLocation id, JsonObject json) {
        int format = optionalInteger(json, "format", 1);
        SupportKind kind;
        // Both a missing or non-string kind and an unknown name surface as
        // IllegalArgumentException, and both are rethrown with the list of accepted kinds.
        try { kind = SupportKind.valueOf(word(json, "kind")); }
        catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("kind must be bombing, strafing, artillery or missile", e);
        }
        Layout layout;
        try { layout = Layout.valueOf(word(json, "layout")); }
        catch (IllegalArgumentException e) { throw new IllegalArgumentException("Unknown layout: " + json.get("layout"), e); }
        // planes is required in both formats and is never scaled.
        int planes = integer(json, "planes");
        // interval is optional in both formats and defaults to 0.
        int interval = optionalInteger(json, "interval", 0);
        if (format == 2) {
            // The accepted format 2 keys.
            Set<String> known = Set.of("format", "kind", "layout", "planes", "rounds",
                    "width", "length", "interval", "speed", "arrival", "damage", "blast", "scale",
                    "cost", "cooldown", "payload", "duration", "damage_interval", "burn_seconds",
                    "range", "lock", "turn_rate", "terrain_strength");
            // Unknown keys are rejected so a typo cannot silently fall back to a default.
            for (String key : json.keySet())
                if (!known.contains(key))
                    throw new IllegalArgumentException("Unknown field '" + key + "'; check spelling (blast = radius, speed = m/s)");
            // Homing belongs to missiles, so a turn_rate anywhere else is an error rather than
            // being ignored.
            if (kind != SupportKind.MISSILE && json.has("turn_rate"))
                throw new IllegalArgumentException("turn_rate is only available for missiles");
            // Artillery cannot set speed at all, while missiles and aircraft can.
            if (kind == SupportKind.ARTILLERY && json.has("speed"))
                throw new IllegalArgumentException("speed is not used by artillery; its descending arc is controlled by Java");
            // Aircraft must leave interval at 0.
            if (kind.isAirStrike() && interval != 0)
                throw new IllegalArgumentException("interval is not used by aircraft; omit it or use 0, and adjust rounds/length/speed");
            // Circular layouts take their extent from width; length defaults to it.
            boolean circle = kind == SupportKind.ARTILLERY && layout != Layout.CREEPING && layout != Layout.GRID;
            // Missiles may omit width and length, which default to 20; every other kind must give
            // width.
            double width = kind == SupportKind.MISSILE ? optional(json, "width", 20D) : number(json, "width");
            // Creeping and grid artillery and aircraft need an explicit length. Circular artillery
            // copies width when length is missing, e.g. width 24 gives a 24 × 24 extent.
            double length = kind == SupportKind.MISSILE ? optional(json, "length", 20D)
                    : (circle ? optional(json, "length", width) : number(json, "length"));
            BombPayload.Type payloadType;
            // Without a "payload" key the warhead is explosive. An unknown name is rethrown with
            // the list of accepted payloads.
            try { payloadType = json.has("payload") ? BombPayload.Type.valueOf(word(json, "payload"))
                    : BombPayload.Type.EXPLOSIVE; }
            catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("payload must be explosive, smoke or napalm", e);
            }
            // burn_seconds is rejected unless the payload is napalm; duration and damage_interval
            // only get non-zero defaults for the payload that uses them.
            if (json.has("burn_seconds") && payloadType != BombPayload.Type.NAPALM)
                throw new IllegalArgumentException("burn_seconds is only available for napalm");
            // Defaults: smoke lasts 900, napalm lasts 1200 with damage_interval 20 and
            // burn_seconds 2, explosive uses 0 for all three.
            BombPayload payload = new BombPayload(payloadType,
                    optionalInteger(json, "duration", payloadType == BombPayload.Type.SMOKE ? 900
                            : (payloadType == BombPayload.Type.NAPALM ? 1200 : 0)),
                    optionalInteger(json, "damage_interval", payloadType == BombPayload.Type.NAPALM ? 20 : 0),
                    optionalInteger(json, "burn_seconds", payloadType == BombPayload.Type.NAPALM ? 2 : 0));
            // -1 marks "unset": the value is inherited from the config at resolve() time.
            int cost = optionalInteger(json, "cost", -1);
            int cooldown = optionalInteger(json, "cooldown", -1);
            // An explicit cost or cooldown must be 0 or more; -1 can only arise by leaving the key
            // out.
            if (json.has("cost")) bound("cost", cost, 0D, 100000D);
            if (json.has("cooldown")) bound("cooldown", cooldown, 0D, 12000D);
            // speed defaults to the kind's per-tick speed × 20, e.g. 48 m/s for bombing. Damage
            // defaults to 0 for smoke and 4 for napalm, otherwise to the kind's default. The
            // constructor then range-checks every value.
            return new SupportPattern(id, kind, layout, planes, integer(json, "rounds"), width, length,
                    interval, optional(json, "speed", defaultSpeed(kind) * 20D),
                    optionalInteger(json, "arrival", kind.arrivalTicks),
                    optional(json, "damage", payloadType == BombPayload.Type.SMOKE ? 0D
                            : (payloadType == BombPayload.Type.NAPALM ? 4D : defaultDamage(kind))),
                    optional(json, "blast", defaultBlast(kind)), optional(json, "scale", 1D),
                    cost, cooldown, payload, optional(json, "range", defaultRange(kind)),
                    optionalInteger(json, "lock", defaultLock(kind)),
                    optional(json, "turn_rate", defaultTurnRate(kind)),
                    optional(json, "terrain_strength", 0D));
        }
        // Reached only for formats other than 2, so any value that is neither 1 nor 2 is refused
        // here.
        if (format != 1) throw new IllegalArgumentException(
                "Unsupported format " + format + "; use format 2 for literal values");
        // Format 1 has no payload fields; using any of them requires format 2.
        if (json.has("payload") || json.has("duration") || json.has("damage_interval") || json.has("burn_seconds"))
            throw new IllegalArgumentException("Persistent payloads require format 2");
        // In format 1 these are multipliers on the kind's built-in values. rounds, width and
        // length are required, and the rest default to 1.
        double rounds = number(json, "rounds"), width = number(json, "width"), length = number(json, "length");
        double speed = optional(json, "speed", 1D), arrival = optional(json, "arrival", 1D);
        double damage = optional(json, "damage", 1D), blast = optional(json, "blast", 1D);
        double scale = optional(json, "scale", 1D);
        // These multiplier bounds are checked before scaling; the scaled results are clamped
        // separately below.
        bound("legacy rounds", rounds, 0.01D, 32D); bound("legacy width", width, 0.1D, 4D);
        bound("legacy length", length, 0.1D, 4D); bound("legacy speed", speed, 0.2D, 4D);
        bound("legacy arrival", arrival, 0.1D, 4D); bound("legacy damage", damage, 0.1D, 10D);
        bound("legacy blast", blast, 0.1D, 3D); bound("legacy scale", scale, 0.5D, 3D);
        // && binds tighter than ||, so this rejects two cases: scale ≠ 1 on a non-missile, or a
        // damage or blast multiplier ≠ 1 on bombing or strafing. Artillery and missiles may scale
        // damage and blast.
        if (kind != SupportKind.MISSILE && scale != 1D || kind != SupportKind.MISSILE
                && kind != SupportKind.ARTILLERY && (damage != 1D || blast != 1D))
            throw new IllegalArgumentException("Unsupported legacy warhead override; use format 2");

        // Scaled extents are clamped into the ranges validate enforces instead of failing, e.g. a
        // 40-block base width with multiplier 4 gives 160, stored as 128.
        double boundedWidth = Math.max(4D, Math.min(128D, kind.areaWidth() * width));
        double boundedLength = Math.max(4D, Math.min(192D, kind.areaLength() * length));
        // rounds = round(salvoCount × multiplier), clamped to planes..countLimit. With a salvo
        // count of 8 and a multiplier of 1.5 that is 12. Arrival is clamped to 1..1600 the same
        // way, and cost and cooldown are left at -1 for config.
        return new SupportPattern(id, kind, layout, planes,
                Math.max(planes, Math.min(countLimit(kind, layout), (int) Math.round(kind.salvoCount() * rounds))),
                boundedWidth, boundedLength, interval,
                defaultSpeed(kind) * 20D * speed,
                Math.max(1, Math.min(1600, (int) Math.round(kind.arrivalDelay() * arrival))),
                defaultDamage(kind) * damage,
                (kind == SupportKind.MISSILE ? boundedWidth / 2D : defaultBlast(kind)) * blast,
                scale, -1, -1, BombPayload.EXPLOSIVE, defaultRange(kind), defaultLock(kind),
                defaultTurnRate(kind), optional(json, "terrain_strength", 0D));
    }

    /** Writes the canonical format 2 form; legacy rates are normalised away. */
    public JsonObject toJson() {
        // Writes only the keys fromJson's format 2 branch accepts for this kind, so the output can
        // be loaded back as a pattern.
        JsonObject json = new JsonObject();
        json.addProperty("format", 2); json.addProperty("kind", kind.name().toLowerCase(Locale.ROOT));
        json.addProperty("layout", layout.name().toLowerCase(Locale.ROOT));
        json.addProperty("planes", planes); json.addProperty("rounds", rounds);
        boolean circle = kind == SupportKind.ARTILLERY && layout != Layout.CREEPING && layout != Layout.GRID;
        // Missiles omit width and length. Circular artillery omits length, which fromJson then
        // defaults to width.
        if (kind != SupportKind.MISSILE) {
            json.addProperty("width", width);
            if (!circle) json.addProperty("length", length);
        }
        // Air strikes omit interval, since format 2 rejects a non-zero interval for aircraft.
        if (!kind.isAirStrike()) json.addProperty("interval", interval);
        // Artillery omits speed, since format 2 rejects speed for artillery.
        if (kind != SupportKind.ARTILLERY) json.addProperty("speed", speed);
        json.addProperty("arrival", arrival); json.addProperty("damage", damage); json.addProperty("blast", blast);
        json.addProperty("terrain_strength", terrainStrength);
        if (kind == SupportKind.MISSILE) json.addProperty("scale", scale);
        // Explosive payloads write no payload keys and fall back to the explosive default on
        // reload. Only napalm writes the burn fields that fromJson accepts only for napalm.
        if (payload.persistent()) {
            json.addProperty("payload", payload.type().name().toLowerCase(Locale.ROOT));
            json.addProperty("duration", payload.duration());
            if (payload.type() == BombPayload.Type.NAPALM) {
                json.addProperty("damage_interval", payload.damageInterval());
                json.addProperty("burn_seconds", payload.burnSeconds());
            }
        }
        json.addProperty("range", range);
        if (kind == SupportKind.MISSILE) {
            json.addProperty("lock", lock);
            json.addProperty("turn_rate", turnRate);
        }
        // A -1 cost or cooldown is left out, so a reloaded pattern inherits from config again
        // instead of freezing today's value.
        if (cost >= 0) json.addProperty("cost", cost); if (cooldown >= 0) json.addProperty("cooldown", cooldown);
        return json;
    }

    /**
     * Which kinds may use each layout is decided in validate; there is no per-constant data here.
     */
    public enum Layout { LINE, FOCUS, PARALLEL, CROSS, SCATTER, CREEPING, RING, GUIDED, RADIAL, GRID, DISK, DOUBLE_LINE }

    /** The resolved form, sent over the network and saved to NBT. */
    public record Profile(ResourceLocation id, SupportKind kind, Layout layout, int planes, int count,
            double width, double length, int interval, double flightSpeed, int arrivalTicks,
            double baseDamage, double blastRadius, double modelScale, int cost, int cooldown,
            BombPayload payload, double range, int lock, double turnRate,
            double terrainStrength) {
        /**
         * Same chain as the pattern overloads: a missing terrain strength is 0, and a missing turn
         * rate, range or lock takes the kind's default.
         */
        public Profile(ResourceLocation id, SupportKind kind, Layout layout, int planes, int count,
                double width, double length, int interval, double flightSpeed, int arrivalTicks,
                double baseDamage, double blastRadius, double modelScale, int cost, int cooldown,
                BombPayload payload, double range, int lock, double turnRate) {
            this(id, kind, layout, planes, count, width, length, interval, flightSpeed, arrivalTicks,
                    baseDamage, blastRadius, modelScale, cost, cooldown, payload, range, lock, turnRate, 0D);
        }
        public Profile(ResourceLocation id, SupportKind kind, Layout layout, int planes, int count,
                double width, double length, int interval, double flightSpeed, int arrivalTicks,
                double baseDamage, double blastRadius, double modelScale, int cost, int cooldown,
                BombPayload payload, double range, int lock) {
            this(id, kind, layout, planes, count, width, length, interval, flightSpeed, arrivalTicks,
                    baseDamage, blastRadius, modelScale, cost, cooldown, payload, range, lock,
                    defaultTurnRate(kind));
        }
        public Profile(ResourceLocation id, SupportKind kind, Layout layout, int planes, int count,
                double width, double length, int interval, double flightSpeed, int arrivalTicks,
                double baseDamage, double blastRadius, double modelScale, int cost, int cooldown,
                BombPayload payload) {
            this(id, kind, layout, planes, count, width, length, interval, flightSpeed, arrivalTicks,
                    baseDamage, blastRadius, modelScale, cost, cooldown, payload, defaultRange(kind),
                    defaultLock(kind));
        }
        /**
         * Uses the kind's default speed (already per tick), arrival, damage and blast. A missile's
         * blast is half its width, e.g. width 20 gives radius 10.
         */
        public Profile(ResourceLocation id, SupportKind kind, Layout layout, int planes, int count,
                double width, double length, int interval) { this(id, kind, layout, planes, count, width,
                length, interval, SupportPattern.defaultSpeed(kind), kind.arrivalTicks,
                SupportPattern.defaultDamage(kind), kind == SupportKind.MISSILE
                        ? width / 2D : SupportPattern.defaultBlast(kind), 1D); }
        /**
         * Cost and cooldown are read from config now, because a Profile has no -1 marker.
         */
        public Profile(ResourceLocation id, SupportKind kind, Layout layout, int planes, int count,
                double width, double length, int interval, double flightSpeed, int arrivalTicks,
                double baseDamage, double blastRadius, double modelScale) { this(id, kind, layout, planes,
                count, width, length, interval, flightSpeed, arrivalTicks, baseDamage, blastRadius,
                modelScale, SupportConfig.legacySupplyCost(), SupportConfig.legacyReloadTicks()); }
        public Profile(ResourceLocation id, SupportKind kind, Layout layout, int planes, int count,
                double width, double length, int interval, double flightSpeed, int arrivalTicks,
                double baseDamage, double blastRadius, double modelScale, int cost, int cooldown) {
            this(id, kind, layout, planes, count, width, length, interval, flightSpeed, arrivalTicks,
                    baseDamage, blastRadius, modelScale, cost, cooldown, BombPayload.EXPLOSIVE);
        }
        /**
         * Unlike SupportPattern, flightSpeed arrives already in blocks per tick and goes to
         * validate unchanged, and cost and cooldown must be 0 or more.
         */
        public Profile {
            // Same canonicalization and validation as the pattern record.
            id = LegacyWeaponIds.canonical(id);
            SupportPattern.validate(id, kind, layout, planes, count, width, length, interval, flightSpeed,
                    arrivalTicks, baseDamage, blastRadius, modelScale);
            SupportPattern.bound("cost", cost, 0D, 100000D);
            SupportPattern.bound("cooldown", cooldown, 0D, 12000D);
            payload.validate(kind, baseDamage, blastRadius);
            SupportPattern.targeting(kind, range, lock);
            SupportPattern.turning(kind, turnRate);
            TerrainDestruction.validate(terrainStrength);
            if (payload.persistent() && terrainStrength != 0D)
                throw new IllegalArgumentException("Persistent payloads require terrain_strength = 0");
        }

        /**
         * Slashes in the id's second part become dots, e.g. a second part of air/heavy ends the
         * key with ".air.heavy".
         */
        public String nameKey() { return "pattern." + id.m_135827_() + "." + id.m_135815_().replace('/', '.'); }
        public String descriptionKey() { return nameKey() + ".description"; }

        /** Artillery's width is a diameter. Creeping/grid patterns remain rectangular. */
        public boolean circle() { return kind == SupportKind.ARTILLERY && layout != Layout.CREEPING && layout != Layout.GRID; }
        /**
         * Only a bombing DOUBLE_LINE drops in two columns.
         */
        public int bombColumns() { return kind == SupportKind.BOMBING && layout == Layout.DOUBLE_LINE ? 2 : 1; }
        /**
         * A bombing band never exceeds the blast diameter. PARALLEL splits the width between
         * planes, e.g. width 60 with 3 planes and blast 5 gives min(20, 10) = 10.
         */
        public double bombingBandWidth() {
            return kind == SupportKind.BOMBING
                    ? Math.min(layout == Layout.PARALLEL ? width / planes : width, blastRadius * 2D)
                    : width;
        }
        /**
         * Strafing previews the blast diameter; other kinds use the bombing band rule, which only
         * narrows bombing.
         */
        public double previewBandWidth() { return kind == SupportKind.STRAFING ? blastRadius * 2D : bombingBandWidth(); }
        public boolean cross() { return layout == Layout.CROSS; }
        public boolean radial() { return layout == Layout.RADIAL; }
        /**
         * RADIAL uses the diagonal, e.g. 30 × 40 gives 50. CROSS uses the larger side, and others
         * use width.
         */
        public double boundWidth() { return radial() ? Math.hypot(width, length) : (cross() ? Math.max(width, length) : width); }
        /**
         * RADIAL is square on the diagonal, circular artillery is square on its diameter, and
         * CROSS uses the larger side.
         */
        public double boundLength() { return radial() ? boundWidth() : (circle() ? width : (cross() ? Math.max(width, length) : length)); }
        /**
         * Rectangular artillery reports its diagonal, so creeping and grid areas get a circle that
         * encloses them.
         */
        public double artilleryDiameter() { return circle() ? width : Math.hypot(width, length); }
        // Terrain destruction may reach past the nominal blast.
        public double impactReach() { return Math.max(blastRadius, TerrainDestruction.reach(terrainStrength)); }

        public double missileRadius() { return blastRadius; }
        public double missileDamage() { return baseDamage; }
        public double artilleryRadius() { return blastRadius; }
        public double artilleryDamage() { return baseDamage; }
        /**
         * A missile whose modelScale is above 1.5 counts as heavy; 1.5 itself does not.
         */
        public boolean heavyMissile() { return kind == SupportKind.MISSILE && modelScale > 1.5D; }

        /**
         * Field order is the wire format and must stay in step with read; payload sits between
         * cooldown and range.
         */
        public void write(FriendlyByteBuf buf) {
            buf.m_130085_(id); buf.m_130068_(kind); buf.m_130068_(layout); buf.m_130130_(planes);
            buf.m_130130_(count); buf.writeDouble(width); buf.writeDouble(length); buf.m_130130_(interval);
            buf.writeDouble(flightSpeed); buf.m_130130_(arrivalTicks); buf.writeDouble(baseDamage);
            buf.writeDouble(blastRadius); buf.writeDouble(modelScale); buf.m_130130_(cost);
            buf.m_130130_(cooldown); payload.write(buf); buf.writeDouble(range); buf.m_130130_(lock);
            buf.writeDouble(turnRate); buf.writeDouble(terrainStrength);
        }
        /**
         * Java evaluates arguments left to right, so reads follow write's order. The values pass
         * through the compact constructor, so an out-of-range profile from the buffer throws
         * IllegalArgumentException.
         */
        public static Profile read(FriendlyByteBuf buf) { return new Profile(buf.m_130281_(), buf.m_130066_(SupportKind.class),
                buf.m_130066_(Layout.class), buf.m_130242_(), buf.m_130242_(), buf.readDouble(), buf.readDouble(),
                buf.m_130242_(), buf.readDouble(), buf.m_130242_(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.m_130242_(), buf.m_130242_(), BombPayload.read(buf),
                buf.readDouble(), buf.m_130242_(), buf.readDouble(), buf.readDouble()); }

        /**
         * Writes layout version 7. Raising the version requires a matching branch in load, which
         * returns null above 7.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag(); tag.m_128405_("Version", 7);
            tag.m_128347_("TerrainStrength", terrainStrength); tag.m_128347_("TurnRate", turnRate); tag.m_128347_("Range", range); tag.m_128405_("Lock", lock); tag.m_128365_("Payload", payload.save()); tag.m_128359_("Id", id.toString());
            tag.m_128359_("Kind", kind.name()); tag.m_128359_("Layout", layout.name()); tag.m_128405_("Planes", planes);
            tag.m_128405_("Count", count); tag.m_128347_("Width", width); tag.m_128347_("Length", length);
            tag.m_128405_("Interval", interval); tag.m_128347_("Speed", flightSpeed); tag.m_128405_("Arrival", arrivalTicks);
            tag.m_128347_("Damage", baseDamage); tag.m_128347_("Blast", blastRadius); tag.m_128347_("Scale", modelScale);
            tag.m_128405_("Cost", cost); tag.m_128405_("Cooldown", cooldown); return tag;
        }
        public static Profile load(CompoundTag tag) {
            try {
                SupportKind kind = SupportKind.valueOf(tag.m_128461_("Kind"));
                double width = tag.m_128459_("Width");
                // A profile stored without the first branch counts as version 1; anything outside
                // 1..7 is refused as null.
                int version = tag.m_128441_("Version") ? tag.m_128451_("Version") : 1;
                if (version < 1 || version > 7) return null;
                // Version 1 stored multipliers, so its missing damage or blast means 1. Later
                // versions fall back to the kind's literal defaults.
                double storedDamage = tag.m_128441_("Damage") ? tag.m_128459_("Damage")
                        : (version == 1 ? 1D : SupportPattern.defaultDamage(kind));
                double storedBlast = tag.m_128441_("Blast") ? tag.m_128459_("Blast")
                        : (version == 1 ? 1D : SupportPattern.defaultBlast(kind));
                // Converts version 1 multipliers to literal values, e.g. stored damage 2 on
                // bombing becomes 2 × 55 = 110, and blast 1.5 on a missile of width 20 becomes 1.5
                // × 10 = 15.
                if (version == 1) {
                    storedDamage *= SupportPattern.defaultDamage(kind);
                    storedBlast *= kind == SupportKind.MISSILE ? width / 2D : SupportPattern.defaultBlast(kind);
                }
                // Each later version added fields: cost and cooldown at 3, payload at 4, range and
                // lock at 5, turn rate at 6 and terrain strength at 7. Older data takes config or
                // kind defaults. Any RuntimeException, including a failed validation or an unknown
                // kind or layout name, gives null instead of propagating.
                return new Profile(new ResourceLocation(tag.m_128461_("Id")), kind,
                        Layout.valueOf(tag.m_128461_("Layout")), tag.m_128451_("Planes"), tag.m_128451_("Count"),
                        width, tag.m_128459_("Length"), tag.m_128451_("Interval"),
                        tag.m_128441_("Speed") ? tag.m_128459_("Speed") : SupportPattern.defaultSpeed(kind),
                        tag.m_128441_("Arrival") ? tag.m_128451_("Arrival") : kind.arrivalTicks,
                        storedDamage, storedBlast,
                        tag.m_128441_("Scale") ? tag.m_128459_("Scale") : 1D,
                        version >= 3 ? tag.m_128451_("Cost") : SupportConfig.legacySupplyCost(),
                        version >= 3 ? tag.m_128451_("Cooldown") : SupportConfig.legacyReloadTicks(),
                        version >= 4 ? BombPayload.load(tag.m_128469_("Payload")) : BombPayload.EXPLOSIVE,
                        version >= 5 ? tag.m_128459_("Range") : SupportPattern.defaultRange(kind),
                        version >= 5 ? tag.m_128451_("Lock") : SupportPattern.defaultLock(kind),
                        version >= 6 ? tag.m_128459_("TurnRate") : SupportPattern.defaultTurnRate(kind),
                        version >= 7 ? tag.m_128459_("TerrainStrength") : 0D);
            } catch (RuntimeException e) { return null; }
        }
    }
}
