/*
 * Registers the mod's sound events and picks which one, and at what gain, to play for a weapon or
 * impact. Each constant goes through sound, which queues a registration under the "firesupport"
 * namespace with a range chosen by name. register must hand SOUNDS to the mod event bus for the
 * RegistryObjects to be filled. fire and weaponGain map a BeaconProfile to a firing cue and a
 * gain, impactGain gives a projectile's impact gain, and the two-argument kineticImpact reads a
 * weaponGain value back to choose a gunship impact cue.
 */
package mivitec.firesupport.common.audio;

import mivitec.firesupport.common.beacon.BeaconProfile;
import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.strike.SupportProjectile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class AttackSounds {
    /**
     * Deferred queue of sound events; the constants below are added to it during class
     * initialisation, in declaration order.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "firesupport");
    public static final RegistryObject<SoundEvent> STATION_DEVELOP_COMPLETE =
            sound("station_develop_complete");
    public static final RegistryObject<SoundEvent> STATION_MANUFACTURE_COMPLETE =
            sound("station_manufacture_complete");
    public static final RegistryObject<SoundEvent> MARKER_PIN_PULL =
            sound("marker_pin_pull");
    public static final RegistryObject<SoundEvent> BEACON_SHOT =
            sound("beacon_shot");
    public static final RegistryObject<SoundEvent> BULLET_IMPACT =
            sound("bullet_impact");
    public static final RegistryObject<SoundEvent> KINETIC_180MM_IMPACT =
            sound("kinetic_180mm_impact");
    public static final RegistryObject<SoundEvent> KINETIC_240MM_IMPACT =
            sound("kinetic_240mm_impact");
    public static final RegistryObject<SoundEvent> SMOKE_DEPLOY =
            sound("smoke_deploy");
    public static final RegistryObject<SoundEvent> NAPALM_IGNITE =
            sound("napalm_ignite");
    public static final RegistryObject<SoundEvent> NAPALM_BURN =
            sound("napalm_burn");
    public static final RegistryObject<SoundEvent> NAPALM_QUENCH =
            sound("napalm_quench");
    public static final RegistryObject<SoundEvent> FLAMETHROWER =
            sound("flamethrower");
    public static final RegistryObject<SoundEvent> LUMINOUS_RAIN_IMPACT =
            sound("luminous_rain_impact");
    public static final RegistryObject<SoundEvent> ORION_STRIKE_IMPACT =
            sound("orion_strike_impact");
    public static final RegistryObject<SoundEvent> AUTO_CANNON_FIRE =
            sound("auto_cannon_fire");
    public static final RegistryObject<SoundEvent> CANNON_110MM_FIRE =
            sound("cannon_110mm_fire");
    public static final RegistryObject<SoundEvent> CANNON_120MM_FIRE =
            sound("cannon_120mm_fire");
    public static final RegistryObject<SoundEvent> CANNON_180MM_FIRE =
            sound("cannon_180mm_fire");
    public static final RegistryObject<SoundEvent> CANNON_240MM_FIRE =
            sound("cannon_240mm_fire");
    public static final RegistryObject<SoundEvent> ROCKET_LAUNCH =
            sound("rocket_launch");
    public static final RegistryObject<SoundEvent> GUNSHIP_90MM_FIRE =
            sound("gunship_90mm_fire");
    public static final RegistryObject<SoundEvent> GUNSHIP_120MM_FIRE =
            sound("gunship_120mm_fire");
    public static final RegistryObject<SoundEvent> GUNSHIP_180MM_FIRE =
            sound("gunship_180mm_fire");
    public static final RegistryObject<SoundEvent> GUNSHIP_240MM_FIRE =
            sound("gunship_240mm_fire");
    public static final RegistryObject<SoundEvent>
            GUNSHIP_180MM_ROCKET_FIRE = sound("gunship_180mm_rocket_fire");
    public static final RegistryObject<SoundEvent> GUNSHIP_90MM_IMPACT =
            sound("gunship_90mm_impact");
    public static final RegistryObject<SoundEvent> GUNSHIP_120MM_IMPACT =
            sound("gunship_120mm_impact");
    public static final RegistryObject<SoundEvent> GUNSHIP_180MM_IMPACT =
            sound("gunship_180mm_impact");
    public static final RegistryObject<SoundEvent> GUNSHIP_240MM_IMPACT =
            sound("gunship_240mm_impact");
    public static final RegistryObject<SoundEvent>
            GUNSHIP_180MM_ROCKET_IMPACT =
            sound("gunship_180mm_rocket_impact");
    public static final RegistryObject<SoundEvent> STRAFE_FIRE =
            sound("strafe_fire");
    private AttackSounds() {}
    /**
     * The supplier runs at registration time, building the event from the namespaced id and the
     * range picked from the same name.
     */
    private static RegistryObject<SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.m_262856_(
                new ResourceLocation("firesupport", name), range(name)));
    }
    /**
     * Range is picked by exact name match; names not listed, such as the impact cues, smoke_deploy
     * and napalm_ignite, fall to 96.
     */
    private static float range(String name) {
        return switch (name) {
            case "station_develop_complete", "station_manufacture_complete",
                    "marker_pin_pull" -> 16.0F;
            case "beacon_shot" -> 32.0F;
            case "bullet_impact", "napalm_quench" -> 48.0F;
            case "napalm_burn", "flamethrower" -> 64.0F;
            // Launch, cannon and gunship fire cues all get 320, the widest range here.
            case "rocket_launch", "cannon_110mm_fire", "cannon_120mm_fire",
                    "cannon_180mm_fire", "cannon_240mm_fire",
                    "auto_cannon_fire" -> 320.0F;
            case "gunship_90mm_fire", "gunship_120mm_fire",
                    "gunship_180mm_fire", "gunship_240mm_fire",
                    "gunship_180mm_rocket_fire" -> 320.0F;
            case "strafe_fire" -> 192.0F;
            default -> 96.0F;
        };
    }
    /**
     * Hands SOUNDS to the given bus; until that bus runs registration, the RegistryObjects above
     * hold no value.
     */
    public static void register(IEventBus bus) {SOUNDS.register(bus);}
    /**
     * Gain is 1.1 only for BULLET projectiles from a STRAFING pattern. A null pattern gives 1.0.
     */
    public static float impactGain(SupportProjectile projectile) {
        // a BULLET is a kinetic projectile
        return projectile.kind() == SupportProjectile.BULLET
                && projectile.pattern() != null
                && projectile.pattern().kind()
                        == SupportKind.STRAFING ? 1.1F : 1.0F;
    }
    /**
     * Drone profiles always get 1.0 whatever their id; other profiles are matched by their id
     * string, and unmatched strings also get 1.0.
     */
    public static float weaponGain(BeaconProfile profile) {
        if (profile.drone()) {
            return 1.00F;
        }
        // These exact values are what the two-argument kineticImpact checks for, so changing one
        // here needs the same change there.
        return switch (profile.id().m_135815_()) {
            case "gunship/90mm_rapid_fire_cannon",
                    "gunship/prototype_80mm_auto_cannon" -> 0.810F;
            case "gunship/120mm_suppression_cannon" -> 0.448F;
            case "gunship/180mm_cannon",
                    "gunship/180mm_quad_cannon",
                    "gunship/240mm_cannon",
                    "gunship/180mm_rocket_cannon",
                    "gunship/prototype_150mm_cannon",
                    "gunship/prototype_150mm_triple_cannon"
                    -> 1.560F;
            default -> 1.00F;
        };
    }
    /**
     * Non-drone profiles first try an exact id match; a drone, or an id with no case, falls
     * through to trait checks in order: flame, then blast above 0, then more than one pellet, then
     * heavy kinetic, then the 110mm id, then the auto cannon default.
     */
    public static SoundEvent fire(BeaconProfile profile) {
        if (!profile.drone()) {
            RegistryObject<SoundEvent> cue = switch (profile.id().m_135815_()) {
                case "gunship/90mm_rapid_fire_cannon",
                        "gunship/prototype_80mm_auto_cannon"
                        -> GUNSHIP_90MM_FIRE;
                case "gunship/120mm_suppression_cannon"
                        -> GUNSHIP_120MM_FIRE;
                case "gunship/110mm_auto_cannon"
                        -> CANNON_110MM_FIRE;
                case "gunship/180mm_cannon",
                        "gunship/180mm_quad_cannon",
                        "gunship/prototype_150mm_cannon",
                        "gunship/prototype_150mm_triple_cannon"
                        -> GUNSHIP_180MM_FIRE;
                case "gunship/240mm_cannon" -> GUNSHIP_240MM_FIRE;
                case "gunship/180mm_rocket_cannon"
                        -> GUNSHIP_180MM_ROCKET_FIRE;
                default -> null;
            };
            if (cue != null) {
                return cue.get();
            }
        }
        if (profile.flameMode())
            return FLAMETHROWER.get();
        if (profile.blast() > 0.0)
            return ROCKET_LAUNCH.get();
        // A profile with no flame, blast 0 and 3 pellets gets the 120mm cannon cue, even if it is
        // also heavy kinetic.
        if (profile.pellets() > 1)
            return CANNON_120MM_FIRE.get();
        if (profile.heavyKinetic()) {
            // The radius test is strict: 2.0 gives the 240mm cue, while 1.7 itself gives the 180mm
            // cue.
            return profile.effectRadius() > 1.7
                    ? CANNON_240MM_FIRE.get() : CANNON_180MM_FIRE.get();
        }
        return profile.id().m_135815_().equals(
                "gunship/110mm_auto_cannon")
                ? CANNON_110MM_FIRE.get() : AUTO_CANNON_FIRE.get();
    }
    /**
     * Same strict 1.7 split as in fire: radius 1.7 gives the 180mm impact, anything larger the
     * 240mm one.
     */
    public static SoundEvent kineticImpact(double radius) {
        return radius > 1.7
                ? KINETIC_240MM_IMPACT.get() : KINETIC_180MM_IMPACT.get();
    }
    // the gain values from weaponGain identify the gunship weapon class
    public static SoundEvent kineticImpact(double radius, float gain) {
        // Gains are compared within 0.001 rather than with ==, matching the 0.448 and 0.810 that
        // weaponGain returns.
        if (Math.abs(gain - 0.448F) < 0.001) {
            return GUNSHIP_120MM_IMPACT.get();
        }
        if (Math.abs(gain - 0.810F) < 0.001) {
            return GUNSHIP_90MM_IMPACT.get();
        }
        // Only the 1.560 class exceeds 1.2; the 1.1 from impactGain and the default 1.0 skip every
        // gunship branch and fall back to the radius-only cue. Gain 1.560 with radius 2.0 gives
        // the gunship 240mm impact.
        if (gain > 1.2) {
            return radius > 1.7
                    ? GUNSHIP_240MM_IMPACT.get() : GUNSHIP_180MM_IMPACT.get();
        }
        return kineticImpact(radius);
    }
}
