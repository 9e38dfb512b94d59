// Stand-in for Minecraft's CompoundContainer: two containers seen as one (a double chest).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public class CompoundContainer implements Container {
    private final Container container1;
    private final Container container2;

    public CompoundContainer(Container container1, Container container2) {
        this.container1 = container1;
        this.container2 = container2;
    }

    public int getContainerSize() { return container1.getContainerSize() + container2.getContainerSize(); }

    private boolean first(int slot) { return slot < container1.getContainerSize(); }

    private int second(int slot) { return slot - container1.getContainerSize(); }

    public ItemStack getItem(int slot) { return first(slot) ? container1.getItem(slot) : container2.getItem(second(slot)); }

    public ItemStack removeItem(int slot, int count) {
        return first(slot) ? container1.removeItem(slot, count) : container2.removeItem(second(slot), count);
    }

    public ItemStack removeItemNoUpdate(int slot) {
        return first(slot) ? container1.removeItemNoUpdate(slot) : container2.removeItemNoUpdate(second(slot));
    }

    public void setItem(int slot, ItemStack stack) {
        if (first(slot)) container1.setItem(slot, stack);
        else container2.setItem(second(slot), stack);
    }

    public int getMaxStackSize() { return container1.getMaxStackSize(); }

    public void setChanged() {
        container1.setChanged();
        container2.setChanged();
    }

    public boolean canPlaceItem(int slot, ItemStack stack) {
        return first(slot) ? container1.canPlaceItem(slot, stack) : container2.canPlaceItem(second(slot), stack);
    }

    public void clearContent() {
        container1.clearContent();
        container2.clearContent();
    }
}
