// Stand-in for Minecraft's Entity (with Forge's additions: persistent data, parts); not the real class.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

/**
 * Holds only position, motion, rotation, size, fire, removal and save state; the real class's
 * passengers, pose, collision movement and capabilities are absent.
 */
public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    protected final SynchedEntityData f_19804_;
    private final EntityType<?> type;
    private Level level;
    private int id = IDS.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.f_82478_, deltaMovement = Vec3.f_82478_;
    private float yRot, xRot;
    private AABB bb;
    private EntityDimensions dimensions;
    private RemovalReason removalReason;
    private boolean noGravity, onGround;
    private int remainingFireTicks;
    private CompoundTag persistentData;

    public boolean f_19794_;          // noPhysics
    public int f_19797_;              // tickCount
    public int f_19802_;              // invulnerableTime
    public double f_19854_, f_19855_, f_19856_;  // xo, yo, zo
    public double f_19790_, f_19791_, f_19792_;  // xOld, yOld, zOld
    public float f_19859_, f_19860_;  // yRotO, xRotO

    /**
     * No EntityConstructing event is posted and no capabilities are gathered, unlike Forge's
     * Entity constructor.
     */
    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type != null ? type.dimensions() : new EntityDimensions(0.6F, 1.8F);
        this.bb = makeBox(position);
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
    }

    // ---- identity, level ----
    public EntityType<?> m_6095_() { return type; }
    public Level m_9236_() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }
    public int m_19879_() { return id; }
    public void m_20234_(int id) { this.id = id; }
    public UUID m_20148_() { return uuid; }
    public void m_20084_(UUID uuid) { this.uuid = uuid; }

    // ---- position and motion ----
    public Vec3 m_20182_() { return position; }
    public double m_20185_() { return position.f_82479_; }
    public double m_20186_() { return position.f_82480_; }
    public double m_20189_() { return position.f_82481_; }
    public BlockPos m_20183_() { return BlockPos.m_274446_(position); }
    public void setPosRaw(double x, double y, double z) { position = new Vec3(x, y, z); bb = makeBox(position); }
    public void m_6034_(double x, double y, double z) { setPosRaw(x, y, z); }
    public void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        m_6034_(x, y, z); m_146922_(yaw); m_146926_(pitch);
        setOldPosAndRot();
    }
    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 v) { deltaMovement = v; }
    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); }
    public void lerpMotion(double x, double y, double z) { m_20334_(x, y, z); }
    /** lerpTo (client position update): here it moves at once. */
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        m_6034_(x, y, z); m_146922_(yaw); m_146926_(pitch);
    }
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void m_146922_(float yaw) { if (Float.isFinite(yaw)) yRot = yaw; }
    /**
     * Pitch is clamped to -90..90 here; the real setter stores any finite value.
     */
    public void m_146926_(float pitch) { if (Float.isFinite(pitch)) xRot = Math.max(-90, Math.min(90, pitch)); }
    public void setOldPosAndRot() {
        f_19854_ = f_19790_ = m_20185_(); f_19855_ = f_19791_ = m_20186_(); f_19856_ = f_19792_ = m_20189_();
        f_19859_ = yRot; f_19860_ = xRot;
    }
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }
    public boolean m_20068_() { return noGravity; }
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }

    // ---- size and view ----
    private AABB makeBox(Vec3 p) {
        double w = dimensions.width() / 2.0;
        return new AABB(p.f_82479_ - w, p.f_82480_, p.f_82481_ - w, p.f_82479_ + w, p.f_82480_ + dimensions.height(), p.f_82481_ + w);
    }
    public AABB m_20191_() { return bb; }
    public void refreshDimensions() { if (type != null) dimensions = type.dimensions(); bb = makeBox(position); }
    public float m_20205_() { return dimensions.width(); }
    public float m_20206_() { return dimensions.height(); }
    public float m_20192_() { return dimensions.height() * 0.85F; }
    public Vec3 m_146892_() { return new Vec3(m_20185_(), m_20186_() + m_20192_(), m_20189_()); }
    public Vec3 m_20299_(float partial) {
        double x = f_19854_ + (m_20185_() - f_19854_) * partial, y = f_19855_ + (m_20186_() - f_19855_) * partial, z = f_19856_ + (m_20189_() - f_19856_) * partial;
        return new Vec3(x, y + m_20192_(), z);
    }
    public Vec3 m_20154_() { return Vec3.m_82498_(xRot, yRot); }
    public AABB m_6921_() { return bb.m_82400_(0.5); }
    public boolean m_6783_(double distanceSqr) {
        double size = Math.max(1, bb.m_82362_() + bb.m_82376_() + bb.m_82385_()) / 3 * 64;
        return distanceSqr < size * size;
    }

    // ---- state ----
    public boolean m_213877_() { return removalReason != null; }
    public boolean m_6084_() { return !m_213877_(); }
    public boolean m_5833_() { return false; }
    public boolean m_6087_() { return false; }
    public boolean m_20310_(int level) { return false; }
    /**
     * Checks the fluid at the block position on each call; the real class reads a flag updated
     * during ticking.
     */
    public boolean m_20069_() { return !level.m_6425_(m_20183_()).m_76178_(); }

    /** remove: marks the entity removed and drops it from its level. */
    public void m_142687_(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (level != null) level.entityRemoved(this);
    }
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }

    // ---- fire and damage ----
    public boolean m_5825_() { return type != null && type.fireImmune(); }
    public boolean m_6051_() { return m_6060_() && !m_5833_(); }
    public boolean m_6060_() { return remainingFireTicks > 0 && !m_5825_(); }
    /**
     * No fire protection dampening for living entities here, unlike the real method.
     */
    public void m_20254_(int seconds) { if (seconds * 20 > remainingFireTicks) remainingFireTicks = seconds * 20; }
    public void m_20095_() { remainingFireTicks = 0; }
    /** hurt: plain entities take no damage. */
    public boolean m_6469_(DamageSource source, float amount) { return false; }
    /**
     * Only removal makes an entity invulnerable here; the real check also covers the invulnerable
     * flag and fire immunity against fire damage.
     */
    public boolean m_6673_(DamageSource source) { return m_213877_(); }

    // ---- ticking ----
    public void m_8119_() { m_6075_(); }
    /** baseTick: fire burns down (hurting every second unless immune), water puts it out. */
    public void m_6075_() {
        if (f_19802_ > 0) f_19802_--;
        if (remainingFireTicks > 0) {
            if (m_5825_()) remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            else {
                if (remainingFireTicks % 20 == 0 && !level.f_46443_) m_6469_(level.m_269111_().m_269387_(), 1.0F);
                remainingFireTicks--;
            }
            if (m_20069_()) remainingFireTicks = 0;
        }
    }

    // ---- synched data ----
    protected abstract void m_8097_();
    public void m_7350_(EntityDataAccessor<?> key) {}
    /** The synched data (the host's entity tracker sends it to the client). */
    public SynchedEntityData entityData() { return f_19804_; }

    // ---- saving ----
    protected abstract void m_7378_(CompoundTag tag);
    protected abstract void m_7380_(CompoundTag tag);

    /** Writes position, motion, rotation, id and persistent data plus the entity's own data. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.m_128365_("Pos", doubles(m_20185_(), m_20186_(), m_20189_()));
        tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        // Rotation goes under separate Yaw and Pitch floats and Fire is saved as an int, unlike
        // the real class, which writes a Rotation list and a short Fire.
        tag.m_128350_("Yaw", yRot); tag.m_128350_("Pitch", xRot);
        tag.m_128362_("UUID", uuid);
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128379_("NoGravity", noGravity);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }
    /** Writes saveWithoutId plus the type id under "id"; false for entities that are not saved. */
    public boolean save(CompoundTag tag) {
        if (type == null || !type.canSerialize() || m_213877_()) return false;
        tag.m_128359_("id", type.id());
        saveWithoutId(tag);
        return true;
    }
    public void load(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6), motion = tag.m_128437_("Motion", 6);
        if (pos.size() == 3) m_6034_(d(pos, 0), d(pos, 1), d(pos, 2));
        if (motion.size() == 3) m_20334_(d(motion, 0), d(motion, 1), d(motion, 2));
        m_146922_(tag.m_128457_("Yaw")); m_146926_(tag.m_128457_("Pitch"));
        setOldPosAndRot();
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        remainingFireTicks = tag.m_128451_("Fire");
        noGravity = tag.m_128471_("NoGravity");
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData");
        m_7378_(tag);
    }
    private static double d(ListTag list, int i) { return list.get(i) instanceof NumericTag n ? n.getAsDouble() : 0; }
    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    // ---- network ----
    public abstract Packet<ClientGamePacketListener> m_5654_();

    // ---- Forge additions ----
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
    public boolean isMultipartEntity() { return false; }
    public PartEntity<?>[] getParts() { return null; }

    @Override public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", " + position + (m_213877_() ? ", removed" : "") + "]";
    }

    /**
     * Three reasons only; the real enum also has the chunk-unload and dimension-change reasons.
     */
    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_WITH_PLAYER

    }
}
