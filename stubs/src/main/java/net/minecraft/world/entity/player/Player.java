// Stand-in for Minecraft's Player: inventory, selected slot, game mode, permission level; not the real class.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu f_36095_;         // inventoryMenu
    public AbstractContainerMenu f_36096_;       // containerMenu
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final String name;
    private GameType gameMode = GameType.SURVIVAL;
    private int permissionLevel;
    /** Messages shown to this player (action bar or chat), newest last. */
    public final List<Component> messages = new ArrayList<>();

    protected Player(Level level, UUID id, String name) {
        super(EntityType.PLAYER, level);
        this.uuid = id;
        this.name = name;
        this.f_36095_ = new InventoryMenu();
        this.f_36096_ = f_36095_;
    }

    public String name() { return name; }
    public Component m_7755_() { return Component.m_237113_(name); }
    public Inventory m_150109_() { return inventory; }
    public ItemCooldowns m_36335_() { return cooldowns; }

    public GameType gameMode() { return gameMode; }
    public void setGameMode(GameType mode) { gameMode = mode; }
    public boolean m_7500_() { return gameMode == GameType.CREATIVE; }
    @Override public boolean m_5833_() { return gameMode == GameType.SPECTATOR; }
    public int permissionLevel() { return permissionLevel; }
    public void setPermissionLevel(int level) { permissionLevel = level; }
    @Override public boolean m_20310_(int level) { return permissionLevel >= level; }
    @Override public float m_20192_() { return 1.62F; }

    /**
     * Every message is only recorded, whatever actionBar says, whereas Minecraft's Player ignores
     * it and its client and server subclasses show or send it.
     */
    public void m_5661_(Component message, boolean actionBar) { messages.add(message); }

    /** The game mode's right click on a block, on this player's side: the block's use, else the held item's useOn. */
    public InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
        if (m_5833_()) return InteractionResult.PASS;
        // The block's use runs even while sneaking, whereas Minecraft skips it when the player
        // sneaks holding an item in either hand.
        InteractionResult used = m_9236_().m_8055_(hit.m_82425_()).m_60664_(m_9236_(), this, hand, hit);
        if (used.m_19077_()) return used;
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_36335_().m_41519_(stack.m_41720_())) return InteractionResult.PASS;
        return stack.m_41720_().m_6225_(new UseOnContext(m_9236_(), this, hand, stack, hit));
    }

    @Override public ItemStack m_21205_() { return inventory.m_36056_(); }
    @Override public ItemStack m_21206_() { return inventory.offhand(); }
    @Override public void m_21008_(InteractionHand hand, ItemStack stack) {
        inventory.m_6836_(hand == InteractionHand.MAIN_HAND ? inventory.f_35977_ : Inventory.OFFHAND_SLOT, stack);
    }

    @Override public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Creative and spectator players take no damage at all here, whereas Minecraft lets damage
        // tagged to bypass invulnerability through.
        if (m_7500_() || m_5833_()) return false;
        return super.m_6469_(source, amount);
    }

    /** tick, between Forge's PlayerTickEvent START and END. */
    @Override public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        cooldowns.m_41518_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    @Override protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128405_("playerGameType", gameMode.ordinal());
    }
    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        if (tag.m_128441_("playerGameType")) gameMode = GameType.values()[tag.m_128451_("playerGameType") & 3];
    }
}
