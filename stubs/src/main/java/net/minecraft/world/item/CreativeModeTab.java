// Stand-in for Minecraft's CreativeModeTab: a titled tab whose item list a generator fills.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private List<ItemStack> displayItems = new ArrayList<>();
    private Set<ItemStack> displayItemsSearchTab = new LinkedHashSet<>();

    protected CreativeModeTab(Builder builder) {
        this.displayName = builder.displayName;
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
    }

    public static Builder builder() { return new Builder(); }

    public Component getDisplayName() { return displayName; }

    public Collection<ItemStack> getDisplayItems() { return displayItems; }

    /** Runs the tab's generator into a fresh tab list and search set, then hands both to extra (the loader's content event edits them). */
    public void buildContents(ItemDisplayParameters parameters, BiConsumer<List<ItemStack>, Set<ItemStack>> extra) {
        List<ItemStack> tab = new ArrayList<>();
        Set<ItemStack> search = new LinkedHashSet<>();
        Output output = (stack, visibility) -> {
            // Minecraft throws when a stack's count is not exactly 1 or the same stack goes into
            // the tab twice; this stub refuses only empty stacks, so duplicates and larger counts
            // pass.
            if (stack.isEmpty()) throw new IllegalArgumentException("Item stacks in a creative tab must not be empty");
            if (visibility != TabVisibility.SEARCH_TAB_ONLY) tab.add(stack);
            if (visibility != TabVisibility.PARENT_TAB_ONLY) search.add(stack);
        };
        displayItemsGenerator.accept(parameters, output);
        if (extra != null) extra.accept(tab, search);
        displayItems = tab;
        displayItemsSearchTab = search;
    }

    public record ItemDisplayParameters(boolean hasPermissions, HolderLookup.Provider holders) {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }

        default void accept(ItemLike item) { accept(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS); }
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (p, o) -> {};

        public Builder title(Component title) {
            this.displayName = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.iconGenerator = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }
}
