/*
 * Declares the client-side presentation settings as one Forge config section and builds SPEC from
 * them in the static initializer, so each value field is assigned exactly once before SPEC exists.
 * Each setting carries its default and the closed range it is checked against.
 */
package mivitec.firesupport.common.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ClientPreferences {
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.DoubleValue CAMERA_PITCH;
    public static final ForgeConfigSpec.DoubleValue CAMERA_HEIGHT;
    public static final ForgeConfigSpec.DoubleValue PAN_SPEED;
    public static final ForgeConfigSpec.DoubleValue ROTATE_SPEED;
    public static final ForgeConfigSpec.DoubleValue SHAKE;
    public static final ForgeConfigSpec.DoubleValue EFFECT_DENSITY;
    public static final ForgeConfigSpec.DoubleValue SMOKE_TIME;
    public static final ForgeConfigSpec.DoubleValue SOUND_SPEED;
    public static final ForgeConfigSpec.IntValue EFFECT_DISTANCE;
    public static final ForgeConfigSpec.IntValue PARTICLE_LIMIT;
    public static final ForgeConfigSpec.BooleanValue AUTO_FIT;
    public static final ForgeConfigSpec.BooleanValue DELAYED_BLAST;
    public static final ForgeConfigSpec.BooleanValue TARGET_BRACKETS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // Every key below lives in the presentation section; this push is matched by the pop
        // before build.
        b.push("presentation");
        // The default of 65 lies between the two views named in the comment; values outside 45 to
        // 85 fail the range check.
        CAMERA_PITCH = b.comment("53 = oblique view, 80 = near overhead.")
                .defineInRange("cameraPitch", 65.0, 45.0, 85.0);
        TARGET_BRACKETS = b.define("targetBrackets", true);
        CAMERA_HEIGHT = b.defineInRange("cameraHeight", 52.0, 24.0, 112.0);
        PAN_SPEED = b.defineInRange("panSensitivity", 0.65, 0.1, 2.0);
        ROTATE_SPEED = b.defineInRange("rotationDegreesPerTick", 3.0, 0.5, 8.0);
        SHAKE = b.comment("0 disables camera shake; 1 is the default.")
                .defineInRange("screenShake", 1.0, 0.0, 2.0);
        AUTO_FIT = b.define("autoFitAttackArea", true);
        EFFECT_DENSITY = b.defineInRange("effectDensity", 1.0, 0.0, 2.0);
        SMOKE_TIME = b.defineInRange("smokeLifetimeSeconds", 4.0, 1.0, 10.0);
        EFFECT_DISTANCE = b.defineInRange("effectDistance", 384, 32, 512);
        // At the default of 512, the quarter share for secondary effects comes to at most 128 new
        // particles per tick.
        PARTICLE_LIMIT = b.comment("Per-client shared new-particle limit per tick; includes other players' effects. Secondary effects use at most one quarter; flames reserve part of the total.")
                .defineInRange("newParticlesPerTick", 512, 8, 4096);
        DELAYED_BLAST = b.define("distanceDelayedBlast", true);
        SOUND_SPEED = b.defineInRange("blastPropagationBlocksPerSecond", 160.0, 40.0, 500.0);
        b.pop();
        SPEC = b.build();
    }

    private ClientPreferences() {
    }
}
