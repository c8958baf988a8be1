/*
 * Declares the server-side gameplay settings and builds one Forge config SPEC in the static
 * initializer, with sections for support, logistics, per-category weapons and debug. The weapons
 * section is filled by creating one WeaponTuning per SupportKind, each pushing its own subsection,
 * and WEAPONS keeps them for lookup by category. The remaining static methods either return fixed
 * numbers or check SPEC.isLoaded before reading a value, so they can be called before the config
 * file loads.
 */
package mivitec.firesupport.common.config;

import mivitec.firesupport.common.pattern.SupportKind;

import java.util.EnumMap;

import net.minecraftforge.common.ForgeConfigSpec;

public final class SupportConfig {
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue TERRAIN;
    public static final ForgeConfigSpec.BooleanValue FRIENDLY_FIRE;
    public static final ForgeConfigSpec.BooleanValue SELF_DAMAGE;
    public static final ForgeConfigSpec.BooleanValue NAPALM_IGNITES_BLOCKS;
    public static final ForgeConfigSpec.BooleanValue FORCE_CHUNKS;
    public static final ForgeConfigSpec.BooleanValue DEBUG_EDITOR;
    public static final ForgeConfigSpec.IntValue MAX_MISSIONS;
    public static final ForgeConfigSpec.IntValue LOCK_GRACE;
    public static final ForgeConfigSpec.IntValue MISSION_CHUNKS;
    public static final ForgeConfigSpec.IntValue DIMENSION_CHUNKS;
    public static final ForgeConfigSpec.IntValue CHUNK_HOLD;
    public static final ForgeConfigSpec.IntValue SUPPLY_POINTS_PER_ITEM;
    public static final ForgeConfigSpec.IntValue MAX_SUPPLY_POINTS;
    /**
     * The static block fills this with an entry for every SupportKind constant, so weapon returns
     * non-null for any non-null kind.
     */
    public static final EnumMap<SupportKind, WeaponTuning> WEAPONS = new EnumMap<>(SupportKind.class);

    /**
     * A global damage scale with the same 0.1 to 10 range as each category's damageMultiplier in
     * the weapons section.
     */
    public static final ForgeConfigSpec.DoubleValue DAMAGE;
    public static final ForgeConfigSpec.DoubleValue LOCK_RADIUS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // Each push must be paired with a pop, and each section is closed before the next one
        // opens, so keys land in the intended section.
        b.push("support");
        TERRAIN = b.comment("Allow explosions to destroy blocks. Individual weapon destruction rules still apply.")
                .define("terrainDestruction", true);
        NAPALM_IGNITES_BLOCKS = b.comment("Napalm and flamethrower drones place vanilla fire beside flammable blocks. Requires doFireTick; independent of explosion terrain destruction.")
                .define("napalmIgnitesBlocks", true);
        FRIENDLY_FIRE = b.comment("Allow damage to other players and player-owned pets.")
                .define("friendlyFire", true);
        SELF_DAMAGE = b.comment("Allow the caller to be damaged by their own strikes.")
                .define("selfDamage", true);
        MAX_MISSIONS = b.comment("Concurrent requests per dimension, including guided missiles in flight.")
                .defineInRange("maxConcurrentMissions", 4, 1, 16);
        LOCK_GRACE = b.comment("Brief target loss pauses charge before gradual decay (20 percent per second).")
                .defineInRange("laserLossGraceTicks", 6, 0, 20);
        LOCK_RADIUS = b.comment("Maximum movement from the acquisition anchor before charge begins gradual decay.")
                .defineInRange("laserLockRadius", 16.0, 1.0, 32.0);
        DAMAGE = b.defineInRange("damageMultiplier", 1.0, 0.1, 10.0);
        FORCE_CHUNKS = b.comment("Keep accepted attack routes ticking until aircraft and ordnance finish; includes persistent payload areas and thrown artillery markers.")
                .define("forceMissionChunks", true);
        MISSION_CHUNKS = b.comment("Maximum directly ticketed chunks per attack or persistent field. Reject oversized requests before charging cost.")
                .defineInRange("maxChunksPerMission", 2048, 16, 4096);
        DIMENSION_CHUNKS = b.comment("Maximum distinct directly ticketed support chunks per dimension; shared chunks count once.")
                .defineInRange("maxSupportChunksPerDimension", 2048, 32, 8192);
        // The default and upper bound of 72000 ticks is 3600 seconds, one hour; the lower bound of
        // 200 ticks is 10 seconds.
        CHUNK_HOLD = b.comment("Absolute safety timeout for an airborne lease; 20 ticks = one second. Persistent areas use their original payload expiry (max 3600 ticks).")
                .defineInRange("maxChunkHoldTicks", 72000, 200, 72000);
        b.pop();
        b.push("logistics");
        SUPPLY_POINTS_PER_ITEM = b.comment("SP gained per military supply item. Only whole items that fit are consumed.")
                .defineInRange("supplyPointsPerItem", 100, 1, 1_000_000_000);
        MAX_SUPPLY_POINTS = b.comment("Maximum SP per player. Lowering this preserves existing balances; deposits pause until the balance fits again.")
                .defineInRange("maxSupplyPoints", 100_000, 1, 1_000_000_000);
        b.pop();
        b.push("weapons");
        // This runs while the weapons section is open, so each category's key sits under
        // weapons.<kind in lower case>.
        for (SupportKind kind : SupportKind.values()) WEAPONS.put(kind, new WeaponTuning(b, kind));
        b.pop();
        b.push("debug");
        DEBUG_EDITOR = b.comment("Enable the development-only attack editor. Requires operator level 2. Default: false.")
                .define("enableAttackEditor", false);
        b.pop();
        SPEC = b.build();
    }

    public static WeaponTuning weapon(SupportKind kind) {
        return WEAPONS.get(kind);
    }

    /** Fixed values for legacy callers. */
    public static int legacySupplyCost() { return 0; }
    public static int legacyReloadTicks() { return 300; }
    public static int legacyRequestRange() { return 128; }
    public static int legacyMarkerRange() { return 512; }
    public static int legacyMissileCharge() { return 100; }
    /**
     * The short-circuit returns false before the spec loads, so DEBUG_EDITOR.get is never reached
     * on an unloaded spec.
     */
    public static boolean debugEditorEnabled() { return SPEC.isLoaded() && DEBUG_EDITOR.get(); }
    public static int supplyPointsPerItem() {
        // Falls back to the declared default of 100 until the config is loaded.
        return SPEC.isLoaded() ? SUPPLY_POINTS_PER_ITEM.get() : SUPPLY_POINTS_PER_ITEM.getDefault();
    }

    public static int maxSupplyPoints() {
        // Same pattern, falling back to 100,000 before the config is loaded.
        return SPEC.isLoaded() ? MAX_SUPPLY_POINTS.get() : MAX_SUPPLY_POINTS.getDefault();
    }

    private SupportConfig() {
    }
}
