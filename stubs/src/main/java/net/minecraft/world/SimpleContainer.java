// Stand-in for Minecraft's SimpleContainer: a fixed number of item slots kept in a list, with change listeners.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final NonNullList<ItemStack> items;
    private List<ContainerListener> listeners;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public void addListener(ContainerListener listener) {
        if (listeners == null) listeners = new ArrayList<>();
        listeners.add(listener);
    }

    public int getContainerSize() { return size; }

    public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }

    public NonNullList<ItemStack> getItems() { return items; }

    public ItemStack removeItem(int slot, int count) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack out = s.split(count);
        if (s.isEmpty()) items.set(slot, ItemStack.EMPTY);
        setChanged();
        return out;
    }

    public ItemStack removeItemNoUpdate(int slot) {
        // An out-of-range slot gives EMPTY here, because getItem checks bounds. Minecraft reads
        // the list directly, so such a slot throws.
        ItemStack s = getItem(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return s;
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    public void setChanged() {
        if (listeners != null) for (ContainerListener l : List.copyOf(listeners)) l.containerChanged(this);
    }

    public void clearContent() {
        items.clear();
        setChanged();
    }

    @Override public String toString() { return items.stream().filter(s -> !s.isEmpty()).toList().toString(); }
}
