// Stand-in for Minecraft's CreativeModeTab (with Forge's builder()); not the real class.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final DisplayItemsGenerator generator;

    private CreativeModeTab(Builder b) {
        generator = b.generator;
    }

    public static Builder builder() { return new Builder(); }

    /** The tab's items, as its generator lists them. */
    public List<ItemStack> displayItems() {
        List<ItemStack> out = new ArrayList<>();
        generator.m_257865_(new ItemDisplayParameters(false), new Output() {
            // Every stack is kept here, whereas Minecraft's tab throws on a stack added twice or
            // whose count is not exactly one.
            @Override public void m_246342_(ItemStack stack) { out.add(stack); }
        });
        return out;
    }

    public record ItemDisplayParameters(boolean hasPermissions) {}

    public interface Output {
        /** accept(ItemStack), accept(ItemLike) */
        void m_246342_(ItemStack stack);
        default void m_246326_(ItemLike item) { m_246342_(new ItemStack(item)); }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    public static class Builder {
        private Component title = Component.m_237119_();
        private Supplier<ItemStack> icon = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator generator = (p, o) -> {};

        /** title, icon, displayItems, build */
        public Builder m_257941_(Component t) { title = t; return this; }
        public Builder m_257737_(Supplier<ItemStack> i) { icon = i; return this; }
        public Builder m_257501_(DisplayItemsGenerator g) { generator = g; return this; }
        public CreativeModeTab m_257652_() { return new CreativeModeTab(this); }
    }
}
