// Stand-in for Minecraft's LivingEntity: health that damage lowers, hand items and the item-use cycle; not the real class.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health, maxHealth = 20.0F, lastHurt;
    private ItemStack mainHand = ItemStack.f_41583_, offHand = ItemStack.f_41583_;
    protected ItemStack f_20935_ = ItemStack.f_41583_;  // useItem
    protected int f_20936_;                             // useItemRemaining
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private boolean dead;
    public int f_20919_;                                // deathTime

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = maxHealth;
    }

    @Override protected void m_8097_() {}
    @Override protected void m_7380_(CompoundTag tag) { tag.m_128350_("Health", health); tag.m_128350_("MaxHealth", maxHealth); }
    @Override protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("MaxHealth")) maxHealth = tag.m_128457_("MaxHealth");
        if (tag.m_128441_("Health")) health = tag.m_128457_("Health");
    }
    /** getAddEntityPacket: the client builds its copy from the type, id, position and motion. */
    @Override public Packet<ClientGamePacketListener> m_5654_() { return new net.minecraftforge.network.PlayMessages.SpawnEntity(this); }

    // ---- health ----
    public float m_21223_() { return health; }
    public void m_21153_(float value) { health = Math.max(0, Math.min(maxHealth, value)); }
    public void setMaxHealth(float value) { maxHealth = value; if (health > value) health = value; }
    public boolean m_21224_() { return health <= 0; }
    @Override public boolean m_6084_() { return !m_213877_() && health > 0; }
    @Override public boolean m_6087_() { return !m_213877_(); }

    /** hurt: ignored while dead or invulnerable; within the invulnerability window only the part above the last hit counts. */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || level().f_46443_ || m_21224_() || !(amount > 0)) return false;
        if (source.m_19385_().contains("fire") && m_5825_()) return false;
        float dealt = amount;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
        } else f_19802_ = 20;
        lastHurt = amount;
        m_21153_(health - dealt);
        if (health <= 0) m_6667_(source);
        return true;
    }
    private Level level() { return m_9236_(); }

    /** die: plain living entities are removed; players stay until they respawn. */
    public void m_6667_(DamageSource source) {
        if (dead) return;
        dead = true;
        m_5810_();
        if (!(this instanceof net.minecraft.world.entity.player.Player)) m_142687_(RemovalReason.KILLED);
    }

    // ---- hands ----
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    public ItemStack m_21120_(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? m_21205_() : m_21206_(); }
    public ItemStack m_21205_() { return mainHand; }
    public ItemStack m_21206_() { return offHand; }
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack; else offHand = stack;
    }

    // ---- using items ----
    /** startUsingItem: begins holding use of the item in that hand for its use duration. */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        f_20935_ = stack;
        f_20936_ = stack.m_41720_().m_8105_(stack);
        usedHand = hand;
    }
    public boolean m_6117_() { return !f_20935_.m_41619_(); }
    public ItemStack m_21211_() { return f_20935_; }
    public int m_21252_() { return m_6117_() ? f_20935_.m_41720_().m_8105_(f_20935_) - f_20936_ : 0; }
    public InteractionHand m_7655_() { return usedHand; }
    /** releaseUsingItem: the item's releaseUsing with the ticks left, then stop. */
    public void m_21253_() {
        if (m_6117_()) {
            ItemStack stack = f_20935_;
            stack.m_41720_().m_5551_(stack, m_9236_(), this, f_20936_);
        }
        m_5810_();
    }
    /** stopUsingItem */
    public void m_5810_() { f_20935_ = ItemStack.f_41583_; f_20936_ = 0; }

    /** Called each tick while using: runs the item's onUseTick, stops when the hand no longer holds it or time runs out. */
    protected void updatingUsingItem() {
        if (!m_6117_()) return;
        if (m_21120_(usedHand) != f_20935_) { m_5810_(); return; }
        f_20935_.m_41720_().m_5929_(m_9236_(), this, f_20935_, f_20936_);
        if (--f_20936_ <= 0 && m_6117_()) m_5810_();
    }

    // ---- ticking ----
    @Override public void m_8119_() {
        super.m_8119_();
        updatingUsingItem();
        if (m_21224_()) f_20919_++;
        if (!m_9236_().f_46443_ && !m_20068_() && !f_19794_ && !(this instanceof net.minecraft.world.entity.player.Player)) travel();
    }

    /** Simple motion for non-player mobs: falls under gravity onto the terrain and slows down. */
    protected void travel() {
        var v = m_20184_().m_82520_(0, -0.08, 0);
        var next = m_20182_().m_82549_(v);
        int ground = m_9236_().m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                (int) Math.floor(next.f_82479_), (int) Math.floor(next.f_82481_));
        boolean landed = next.f_82480_ <= ground && m_20186_() >= ground - 0.5;
        if (landed) { next = new net.minecraft.world.phys.Vec3(next.f_82479_, ground, next.f_82481_); v = v.m_82542_(0.6, 0, 0.6); }
        m_6853_(landed);
        m_146884_(next);
        m_20256_(v.m_82542_(0.91, 0.98, 0.91));
    }
}
