// Stand-in for Minecraft's Item (with Forge's initializeClient); not the real class.
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    private final int maxStackSize;
    String descriptionId;

    public Item(Properties properties) { this.maxStackSize = properties.maxStackSize; }

    public static class Properties {
        int maxStackSize = 64;

        /** stacksTo */
        public Properties m_41487_(int size) {
            maxStackSize = size;
            return this;
        }
    }

    @Override public Item m_5456_() { return this; }
    /** getMaxStackSize */
    public int m_41459_() { return maxStackSize; }
    /** getDefaultInstance */
    public ItemStack m_7968_() { return new ItemStack(this); }

    protected String kind() { return "item"; }
    /** getDescriptionId: "item.<namespace>.<path>" from the registry name */
    public String m_5524_() {
        if (descriptionId == null) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
            if (id == null) return kind() + ".unregistered";
            descriptionId = kind() + "." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }
    /** getDescription */
    public Component m_41466_() { return Component.m_237115_(m_5524_()); }

    /** use: nothing by default */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Always passes here. In Minecraft, Item.use starts eating when the item is edible, and
        // this stub's Properties has no way to make an item edible.
        return InteractionResultHolder.m_19100_(player.m_21120_(hand));
    }
    /** useOn: nothing by default */
    public InteractionResult m_6225_(UseOnContext context) { return InteractionResult.PASS; }
    /** getUseDuration, getUseAnimation, onUseTick, releaseUsing, appendHoverText */
    public int m_8105_(ItemStack stack) { return 0; }
    public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; }
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remaining) {}
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {}
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {}
    /** Forge: client-side extensions (poses, renderers) */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {}

    @Override public String toString() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? getClass().getSimpleName() : id.m_135815_();
    }
}
