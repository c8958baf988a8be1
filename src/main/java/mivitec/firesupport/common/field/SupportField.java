/*
 * An entity for a lasting smoke or napalm area left by a strike. It holds a payload, radius,
 * damage, owner, an absolute expiry and a seed. The server builds it through create. Clients get
 * the payload, radius, remaining ticks and seed in the spawn data, while all fields go to the save
 * tag. As a DamageArea, only napalm deals damage, scaled by config and aimed through AreaVolume,
 * while smoke gives an opacity for a viewer's eye. Each tick it removes itself once expired, and
 * napalm also removes itself on the server when its block check below fails.
 */
package mivitec.firesupport.common.field;

import mivitec.firesupport.FireSupport;
import mivitec.firesupport.common.audio.AttackSounds;
import mivitec.firesupport.common.combat.SupportDamage;
import mivitec.firesupport.common.config.SupportConfig;
import mivitec.firesupport.common.pattern.BombPayload;
import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.pattern.SupportPattern;
import mivitec.militaryarmscore.api.combat.DamageArea;
import mivitec.militaryarmscore.api.effect.FieldPayload;
import mivitec.militaryarmscore.common.combat.AreaVolume;
import mivitec.militaryarmscore.common.effect.SmokeMath;

import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

public final class SupportField extends Entity implements IEntityAdditionalSpawnData, DamageArea {
    /**
     * Defaults apply only until create, readSpawnData or the save load replaces them.
     */
    private BombPayload payload = new BombPayload(BombPayload.Type.SMOKE, 900, 0);
    private double radius = 18.0D;
    private double damage;
    private UUID owner;
    /**
     * An absolute value on the same clock that remaining() reads, so the countdown needs no
     * per-tick field.
     */
    private long expires;
    private long seed;

    public SupportField(EntityType<? extends SupportField> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public static SupportField create(ServerLevel level, Vec3 position, SupportPattern.Profile profile, UUID owner, double damage) {
        // Only persistent payloads may become a field; anything else throws.
        if (!profile.payload().persistent()) throw new IllegalArgumentException("Persistent payload required");
        SupportField field = new SupportField(FireSupport.FIELD.get(), level);
        field.payload = profile.payload();
        field.radius = profile.blastRadius();
        field.damage = damage;
        field.owner = owner;
        field.expires = level.m_46467_() + field.payload.duration();
        // Drawn once on the server and sent to clients with the spawn data.
        field.seed = level.f_46441_.m_188505_();
        field.m_146884_(position);
        return field;
    }

    @Override public Entity asEntity() { return this; }
    @Override public FieldPayload effectPayload() {
        // Any payload type other than SMOKE is reported as NAPALM.
        return new FieldPayload(payload.type() == BombPayload.Type.SMOKE ? FieldPayload.Type.SMOKE : FieldPayload.Type.NAPALM, payload.duration());
    }
    public BombPayload payload() { return payload; }
    public double radius() { return radius; }
    public double damage() { return damage; }
    public UUID ownerId() { return owner; }
    public long seed() { return seed; }
    /**
     * Clamped to 0..duration: with duration 900, expires 1000 and a clock at 400, this gives 600;
     * a clock past expiry gives 0.
     */
    public int remaining() { return (int) Math.max(0L, Math.min(payload.duration(), expires - m_9236_().m_46467_())); }
    public float smokeOpacity(Vec3 eye) {
        if (payload.type() != BombPayload.Type.SMOKE) return 0.0F;
        // Uses the horizontal distance from the eye to the centre and the eye's height above the
        // base, with radius and the remaining/duration ratio; non-smoke payloads give 0.
        return SmokeMath.opacity(Math.hypot(eye.f_82479_ - m_20185_(), eye.f_82481_ - m_20189_()),
                eye.f_82480_ - m_20186_(), radius, remaining(), payload.duration());
    }

    @Override public boolean activeForDamage() { return payload.type() == BombPayload.Type.NAPALM; }
    /**
     * Reads the config multiplier on every call, so a config change reaches fields that already
     * exist.
     */
    @Override public double damagePerPulse() { return damage * SupportConfig.DAMAGE.get(); }
    @Override public int damageInterval() { return payload.damageInterval(); }
    @Override public int entityBurnSeconds() { return payload.burnSeconds(); }
    @Override public boolean ignitionEnabled() { return SupportConfig.NAPALM_IGNITES_BLOCKS.get(); }
    @Override public boolean covers(LivingEntity target) {
        // Only on a ServerLevel; candidates are filtered by SupportDamage.canHit against the
        // owner.
        return m_9236_() instanceof ServerLevel level && AreaVolume.covers(level, this, m_20182_(), radius,
                target, candidate -> SupportDamage.canHit(candidate, owner));
    }
    @Override public DamageSource damageSource() {
        // Looks up the firesupport:napalm damage type from the registry on every call.
        Holder.Reference<DamageType> holder = m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(ResourceKey.m_135785_(Registries.f_268580_,
                        new ResourceLocation("firesupport", "napalm")));
        // The causing entity is null without an owner, off the server, or when the lookup finds
        // nothing.
        Entity causing = owner != null && m_9236_() instanceof ServerLevel server ? server.m_8791_(owner) : null;
        return new DamageSource(holder, this, causing);
    }
    @Override public void igniteSound() {
        if (m_9236_() instanceof ServerLevel level) level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                payload.type() == BombPayload.Type.NAPALM ? AttackSounds.NAPALM_IGNITE.get()
                        : AttackSounds.SMOKE_DEPLOY.get(), SoundSource.PLAYERS, 2.0F, 1.0F);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Expiry removal runs on both sides; the client's expiry comes from the remaining ticks in
        // the spawn data.
        if (remaining() <= 0) {
            m_146870_();
            return;
        }
        if (m_9236_().f_46443_) return;
        // Napalm also removes itself when the state returned for its block position is not empty.
        if (payload.type() == BombPayload.Type.NAPALM && !m_9236_().m_6425_(m_20183_()).m_76178_()) m_146870_();
    }

    @Override protected void m_8097_() {}
    @Override public boolean m_6087_() { return false; }
    /**
     * Squared-distance test: radius 18 allows distances under 274 squared, which is 75076.
     */
    @Override public boolean m_6783_(double distance) { return distance < (256.0D + radius) * (256.0D + radius); }
    /**
     * Spans the radius sideways, 1 below the base and SmokeMath.height(radius) above it.
     */
    @Override public AABB m_6921_() { return new AABB(m_20185_() - radius, m_20186_() - 1.0D, m_20189_() - radius,
            m_20185_() + radius, m_20186_() + SmokeMath.height(radius), m_20189_() + radius); }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }

    @Override public void writeSpawnData(FriendlyByteBuf buffer) {
        // The order must match readSpawnData exactly; damage and owner are not sent.
        payload.write(buffer); buffer.writeDouble(radius); buffer.m_130130_(remaining()); buffer.writeLong(seed);
    }
    @Override public void readSpawnData(FriendlyByteBuf buffer) {
        payload = BombPayload.read(buffer); radius = buffer.readDouble(); int remaining = buffer.m_130242_(); seed = buffer.readLong();
        // Rejects a radius that is not finite or lies outside 0.1..48, or remaining outside
        // 0..duration, by throwing.
        if (!Double.isFinite(radius) || radius < 0.1D || radius > 48.0D || remaining < 0 || remaining > payload.duration()) {
            throw new IllegalArgumentException("Invalid field spawn");
        }
        // The client rebuilds the expiry from its own clock plus the remaining ticks, so no offset
        // between the two clocks is carried over.
        expires = m_9236_().m_46467_() + remaining;
    }

    @Override protected void m_7380_(CompoundTag tag) {
        tag.m_128365_("Payload", payload.save()); tag.m_128347_("Radius", radius); tag.m_128347_("Damage", damage);
        tag.m_128356_("Expires", expires); tag.m_128356_("Seed", seed);
        if (owner != null) tag.m_128362_("Owner", owner);
    }
    @Override protected void m_7378_(CompoundTag tag) {
        try {
            payload = BombPayload.load(tag.m_128469_("Payload")); radius = tag.m_128459_("Radius"); damage = tag.m_128459_("Damage");
            // Checks the loaded payload against the BOMBING kind with the loaded damage and
            // radius.
            payload.validate(SupportKind.BOMBING, damage, radius);
            // Damage must be finite and lie in 0..140000, and the radius must be at least 0.1.
            if (radius < 0.1D || !Double.isFinite(radius) || !Double.isFinite(damage) || damage < 0.0D || damage > 140_000.0D) throw new IllegalArgumentException("Invalid field save");
            expires = tag.m_128454_("Expires"); seed = tag.m_128454_("Seed"); owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        } catch (RuntimeException exception) { m_146870_(); }
    }
}
