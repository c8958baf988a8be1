package mivitec.firesupport.common.combat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import mivitec.firesupport.common.config.SupportConfig;
import mivitec.militaryarmscore.common.combat.CombatDamage;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Per-warhead terrain destruction. The shared rule lives in militaryarms-core; FireSupport keeps the
 * domain decisions here: the reach grows with strength and config can disable the terrain pass.
 */
public final class TerrainDestruction {
    /** Reach of the terrain effect for a given strength. */
    public static double reach(double strength) {
        // For example, strength 4 gives a reach of 8, and the maximum 32 gives 64.
        return strength * 2;
    }

    /**
     * Apply a warhead's strength to the world when it is positive and terrain damage is enabled.
     */
    public static void apply(ServerLevel level, Entity source, Vec3 at, double strength) {
        // The negated comparison also rejects NaN, not just zero and negatives.
        if (!(strength > 0) || !SupportConfig.TERRAIN.get()) return;
        CombatDamage.terrain(level, source, at, (float) strength);
    }

    /**
     * Optional terrain strength; an absent key means no terrain destruction. Invalid values are
     * refused when the spec is read.
     */
    public static double read(JsonObject json) {
        // An absent key yields 0, which apply treats as no terrain pass.
        if (!json.has("terrain_strength")) return 0;
        JsonElement value = json.get("terrain_strength");
        // Only JSON numbers are accepted; a string such as "4" is refused.
        if (!(value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()))
            throw new IllegalArgumentException("terrain_strength must be a number");
        double strength = value.getAsDouble();
        validate(strength);
        return strength;
    }

    public static void validate(double strength) {
        // The range 0..32 is inclusive. NaN and infinities are refused.
        if (!Double.isFinite(strength) || strength < 0 || strength > 32)
            throw new IllegalArgumentException("terrain_strength must be a finite number in 0..32");
    }

    private TerrainDestruction() {
    }
}
