// Stand-in for Minecraft's Inventory: a player's 36 main slots, 4 armour slots and off hand, with the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    public static int getSelectionSize() { return 9; }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    private int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(40), stack)) return 40;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return -1;
    }

    private boolean hasRemainingSpaceForItem(ItemStack in, ItemStack stack) {
        return !in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack) && in.isStackable() && in.getCount() < getMaxStackSize(in);
    }

    // Puts the stack in, merging with like stacks first; what fits is taken off the given stack. True when all went in.
    public boolean add(ItemStack stack) { return add(-1, stack); }

    /**
     * A stack that finds no room here is left over and false returned, while Minecraft's Inventory
     * treats creative players as having taken it all.
     */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.isDamaged() || !stack.isStackable()) {
            if (slot == -1) slot = getFreeSlot();
            if (slot < 0) return false;
            // Minecraft's Inventory also sets the placed stack's pop time to 5, which is not done
            // here.
            items.set(slot, stack.copyAndClear());
            setChanged();
            return true;
        }
        int before;
        do {
            before = stack.getCount();
            int target = slot == -1 ? getSlotWithRemainingSpace(stack) : slot;
            if (target == -1) target = getFreeSlot();
            if (target == -1) break;
            ItemStack in = getItem(target);
            if (in.isEmpty()) {
                setItem(target, stack.copyWithCount(0));
                in = getItem(target);
            }
            int move = Math.min(stack.getCount(), getMaxStackSize(in) - in.getCount());
            if (move <= 0) break;
            in.grow(move);
            stack.shrink(move);
        } while (!stack.isEmpty() && stack.getCount() < before);
        setChanged();
        return stack.isEmpty();
    }

    public void placeItemBackInInventory(ItemStack stack) {
        // Minecraft's version also sends the changed slots to a server player's client, which is
        // not done here.
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    /**
     * The crafting argument is ignored here, while Minecraft's Inventory also counts or takes from
     * it and from the stack the cursor carries.
     */
    public int clearOrCountMatchingItems(Predicate<ItemStack> test, int max, Container crafting) {
        int found = 0;
        boolean countOnly = max == 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.isEmpty() || !test.test(s)) continue;
            int take = countOnly ? s.getCount() : Math.min(max - found, s.getCount());
            found += take;
            if (!countOnly) {
                s.shrink(take);
                if (s.isEmpty()) setItem(i, ItemStack.EMPTY);
                if (max > 0 && found >= max) break;
            }
        }
        if (!countOnly && found > 0) setChanged();
        return found;
    }

    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack s : list) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        }
        return false;
    }

    private NonNullList<ItemStack> listFor(int slot) {
        int i = slot;
        for (NonNullList<ItemStack> list : compartments) {
            if (i < list.size()) return list;
            i -= list.size();
        }
        return null;
    }

    private int indexIn(int slot) {
        int i = slot;
        for (NonNullList<ItemStack> list : compartments) {
            if (i < list.size()) return i;
            i -= list.size();
        }
        return -1;
    }

    @Override
    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    @Override
    public ItemStack getItem(int slot) {
        NonNullList<ItemStack> list = listFor(slot);
        return list == null ? ItemStack.EMPTY : list.get(indexIn(slot));
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        NonNullList<ItemStack> list = listFor(slot);
        if (list == null) return ItemStack.EMPTY;
        ItemStack s = list.get(indexIn(slot));
        if (s.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack out = s.split(count);
        if (s.isEmpty()) list.set(indexIn(slot), ItemStack.EMPTY);
        setChanged();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        NonNullList<ItemStack> list = listFor(slot);
        if (list == null) return ItemStack.EMPTY;
        ItemStack s = list.get(indexIn(slot));
        list.set(indexIn(slot), ItemStack.EMPTY);
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        NonNullList<ItemStack> list = listFor(slot);
        if (list != null) list.set(indexIn(slot), stack);
    }

    @Override
    public void setChanged() { timesChanged++; }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> list : compartments) list.clear();
    }

    public ListTag save(ListTag out) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.isEmpty()) continue;
            CompoundTag t = new CompoundTag();
            t.putByte("Slot", (byte) (i < 36 ? i : i < 40 ? 100 + i - 36 : 150));
            out.add(s.save(player.registryAccess(), t));
        }
        return out;
    }

    public void load(ListTag in) {
        clearContent();
        for (int i = 0; i < in.size(); i++) {
            CompoundTag t = in.getCompound(i);
            int slot = t.getByte("Slot") & 255;
            ItemStack s = ItemStack.parse(player.registryAccess(), t).orElse(ItemStack.EMPTY);
            if (slot < 36) items.set(slot, s);
            else if (slot >= 100 && slot < 104) armor.set(slot - 100, s);
            else if (slot == 150) offhand.set(0, s);
        }
    }
}
