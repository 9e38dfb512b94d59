// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent: mods add to or take from a creative tab's item lists as the tab is built.
package net.neoforged.neoforge.event;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent, CreativeModeTab.Output {
    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;
    private final CreativeModeTab.ItemDisplayParameters parameters;
    private final List<ItemStack> parentEntries;
    private final Set<ItemStack> searchEntries;

    // The lists are the tab's own: what handlers add or remove is what the tab ends up showing.
    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey,
            CreativeModeTab.ItemDisplayParameters parameters, List<ItemStack> parentEntries, Set<ItemStack> searchEntries) {
        this.tab = tab;
        this.tabKey = tabKey;
        this.parameters = parameters;
        this.parentEntries = parentEntries;
        this.searchEntries = searchEntries;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    public Collection<ItemStack> getParentEntries() {
        return Collections.unmodifiableList(parentEntries);
    }

    @Override
    public void accept(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        if (stack.isEmpty()) throw new IllegalArgumentException("The stack count must be greater than 0");
        // The parent list here keeps duplicate stacks; NeoForge keys its entries by item and
        // components, so equal stacks appear once.
        if (visibility != CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY) parentEntries.add(stack);
        if (visibility != CreativeModeTab.TabVisibility.PARENT_TAB_ONLY) searchEntries.add(stack);
    }

    public void accept(ItemLike item) {
        accept(new ItemStack(item), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
    }

    // Removes entries holding the same item and components as the stack.
    public void remove(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        if (visibility != CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY) parentEntries.removeIf(s -> ItemStack.isSameItemSameComponents(s, stack));
        if (visibility != CreativeModeTab.TabVisibility.PARENT_TAB_ONLY) searchEntries.removeIf(s -> ItemStack.isSameItemSameComponents(s, stack));
    }
}
