/*
 * Holds one bomb payload (explosive, smoke or napalm) and checks its fields when it is built. The
 * compact constructor enforces the per-type rules, and validate() adds the rules that depend on
 * the support kind, damage and radius. The same four fields go to a network buffer through
 * write()/read() and to a CompoundTag through save()/load(); both read paths build a new record,
 * so the constructor checks run again on incoming data.
 */
package mivitec.firesupport.common.pattern;

import mivitec.militaryarmscore.api.combat.EntityIgnition;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/****************************************************************
 * Explosive, smoke and napalm payload configuration.
 *
 ****************************************************************/
public record BombPayload(Type type, int duration, int damageInterval, int burnSeconds) {
    /* Napalm defaults to 2 burn seconds, other payloads to none. */
    public BombPayload(Type type, int duration, int damageInterval) {
        // The default is computed before the compact constructor runs, so smoke and explosive get
        // 0 and pass the "only napalm" burn check.
        this(type, duration, damageInterval, type == Type.NAPALM ? 2 : 0);
    }

    public enum Type { EXPLOSIVE, SMOKE, NAPALM }
    /**
     * All zero values are the only combination the constructor accepts for EXPLOSIVE.
     */
    public static final BombPayload EXPLOSIVE = new BombPayload(Type.EXPLOSIVE, 0, 0);

    public BombPayload {
        EntityIgnition.validateSeconds(burnSeconds);
        if (type != Type.NAPALM && burnSeconds != 0) throw new IllegalArgumentException("burn_seconds is only used by napalm");
        if (type == null) throw new IllegalArgumentException("payload is required");
        if (type == Type.EXPLOSIVE && (duration != 0 || damageInterval != 0)) throw new IllegalArgumentException("duration/damage_interval are only used by persistent payloads");
        // Smoke and napalm must last 20 to 3600 ticks, so a duration of 10 is rejected even when
        // every other field is valid.
        if (type != Type.EXPLOSIVE && (duration < 20 || duration > 3600)) throw new IllegalArgumentException("duration must be 20..3600 ticks");
        if (type == Type.SMOKE && damageInterval != 0) throw new IllegalArgumentException("damage_interval is not used by smoke");
        // Napalm's damage interval must be 20 to 200 ticks. Smoke was already forced to 0 above,
        // and explosive never reaches here with a nonzero value.
        if (type == Type.NAPALM && (damageInterval < 20 || damageInterval > 200)) throw new IllegalArgumentException("damage_interval must be 20..200 ticks");
    }

    public boolean persistent() { return type != Type.EXPLOSIVE; }
    /**
     * Checks the rules that need outside values, so callers must invoke it after construction.
     * Example: napalm with kind STRAFING fails on the first check, and smoke with damage 5 fails
     * on the second.
     */
    public void validate(SupportKind kind, double damage, double radius) {
        if (persistent() && kind != SupportKind.BOMBING) throw new IllegalArgumentException("payload smoke/napalm is only available for bombing");
        if (type == Type.SMOKE && damage != 0) throw new IllegalArgumentException("damage must be 0 for smoke");
        if (type != Type.SMOKE && damage <= 0) throw new IllegalArgumentException("damage must be greater than 0");
        if (persistent() && radius > 48) throw new IllegalArgumentException("blast (persistent field radius) must be <=48");
    }

    /**
     * The field order here must match the order in which read() consumes them: type first, then
     * duration, damageInterval and burnSeconds.
     */
    public void write(FriendlyByteBuf b) { b.m_130068_(type); b.m_130130_(duration); b.m_130130_(damageInterval); b.m_130130_(burnSeconds); }
    public static BombPayload read(FriendlyByteBuf b) {
        return new BombPayload(b.m_130066_(Type.class), b.m_130242_(), b.m_130242_(), b.m_130242_());
    }
    public CompoundTag save() {
        CompoundTag t = new CompoundTag(); t.m_128359_("Type", type.name()); t.m_128405_("Duration", duration); t.m_128405_("DamageInterval", damageInterval);
        t.m_128405_("BurnSeconds", burnSeconds); return t;
    }
    public static BombPayload load(CompoundTag t) {
        // When the tag has no BurnSeconds key, the value falls back to the same rule as the
        // three-argument constructor: 2 for napalm, 0 otherwise. An unknown Type name makes
        // valueOf throw.
        return new BombPayload(Type.valueOf(t.m_128461_("Type")), t.m_128451_("Duration"), t.m_128451_("DamageInterval"),
                t.m_128441_("BurnSeconds") ? t.m_128451_("BurnSeconds")
                        : Type.valueOf(t.m_128461_("Type")) == Type.NAPALM ? 2 : 0);
    }
}
