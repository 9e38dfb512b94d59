// Stand-in for Minecraft's AbstractContainerMenu: a menu's slots, data slots, carried stack and click handling.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final NonNullList<ItemStack> lastSlots = NonNullList.create();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;
    private int quickcraftStatus;
    private final List<Slot> quickcraftSlots = new ArrayList<>();
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean clickMenuButton(Player player, int id) { return false; }

    public ItemStack getCarried() { return carried; }

    public int incrementStateId() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) { this.synchronizer = synchronizer; }

    /** Records the current slot contents and data values as the ones last sent; changed slots go to the synchronizer, if any. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (ItemStack.matches(lastSlots.get(i), now)) continue;
            lastSlots.set(i, now.copy());
            if (synchronizer != null) synchronizer.sendSlotChange(this, i, now.copy());
        }
        // Data values are only marked as seen; Minecraft's broadcastChanges also sends changed
        // data values and the carried stack to the synchronizer.
        for (DataSlot d : dataSlots) d.checkAndClearUpdateFlag();
    }

    public void slotsChanged(Container container) { broadcastChanges(); }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return true; }

    public boolean canDragTo(Slot slot) { return true; }

    protected void resetQuickCraft() {
        quickcraftStatus = 0;
        quickcraftSlots.clear();
    }

    /** Closing the menu hands the carried stack back (dropped if the player is gone). */
    public void removed(Player player) {
        // Runs on both sides here; Minecraft hands back the carried stack only for a server player
        // and drops it when that player has disconnected.
        if (!carried.isEmpty()) {
            giveBack(player, carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** Moves every stack out of the container into the player's inventory (dropped if the player is gone). */
    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack s = container.removeItemNoUpdate(i);
            if (!s.isEmpty()) giveBack(player, s);
        }
    }

    private static void giveBack(Player player, ItemStack stack) {
        if (!player.isAlive() || player.isRemoved()) player.drop(stack, false);
        else player.getInventory().placeItemBackInInventory(stack);
    }

    /** Merges the stack into slots [start, end) (backwards if reverse): first matching stacks, then empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int max = slot.getMaxStackSize(here);
                    int total = here.getCount() + stack.getCount();
                    if (total <= max) {
                        stack.setCount(0);
                        here.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (here.getCount() < max) {
                        stack.shrink(max - here.getCount());
                        here.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverse ? end - 1 - n : start + n);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int put = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                slot.setByPlayer(stack.split(put));
                slot.setChanged();
                moved = true;
                break;
            }
        }
        return moved;
    }

    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Minecraft turns an exception thrown here into a crash report for the click; in this stub
        // it propagates unchanged.
        doClick(slotId, button, type, player);
    }

    private void doClick(int slotId, int button, ClickType type, Player player) {
        // After resetting, Minecraft ignores a non-drag click that arrives mid-drag and handles
        // PICKUP and QUICK_MOVE only for buttons 0 and 1; here the click always goes on.
        if (type != ClickType.QUICK_CRAFT && quickcraftStatus != 0) resetQuickCraft();
        switch (type) {
            case PICKUP -> {
                if (slotId == SLOT_CLICKED_OUTSIDE) {
                    if (!carried.isEmpty()) {
                        if (button == 0) {
                            player.drop(carried, true);
                            carried = ItemStack.EMPTY;
                        } else {
                            player.drop(carried.split(1), true);
                        }
                    }
                    return;
                }
                if (slotId < 0 || slotId >= slots.size()) return;
                Slot slot = slots.get(slotId);
                ItemStack here = slot.getItem();
                // Items never take over the click here, unlike Minecraft, where
                // overrideStackedOnOther and overrideOtherStackedOnMe let items such as bundles
                // handle it.
                if (here.isEmpty()) {
                    if (!carried.isEmpty()) {
                        int n = button == 0 ? carried.getCount() : 1;
                        carried = slot.safeInsert(carried, n);
                    }
                } else if (slot.mayPickup(player)) {
                    if (carried.isEmpty()) {
                        int n = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                        slot.tryRemove(n, Integer.MAX_VALUE, player).ifPresent(taken -> {
                            carried = taken;
                            slot.onTake(player, taken);
                        });
                    } else if (slot.mayPlace(carried)) {
                        if (ItemStack.isSameItemSameComponents(here, carried)) {
                            int n = button == 0 ? carried.getCount() : 1;
                            carried = slot.safeInsert(carried, n);
                        } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                            ItemStack old = here;
                            slot.setByPlayer(carried);
                            carried = old;
                            slot.onTake(player, old);
                        }
                    } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                        ItemStack c = carried;
                        slot.tryRemove(here.getCount(), c.getMaxStackSize() - c.getCount(), player).ifPresent(taken -> {
                            c.grow(taken.getCount());
                            slot.onTake(player, taken);
                        });
                    }
                }
                slot.setChanged();
            }
            case QUICK_MOVE -> {
                if (slotId < 0 || slotId >= slots.size()) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                ItemStack result = quickMoveStack(player, slotId);
                while (!result.isEmpty() && ItemStack.isSameItem(slot.getItem(), result)) {
                    result = quickMoveStack(player, slotId);
                }
            }
            case PICKUP_ALL -> {
                if (slotId < 0 || slotId >= slots.size() || carried.isEmpty()) return;
                Slot clickedSlot = slots.get(slotId);
                if (clickedSlot.hasItem() && clickedSlot.mayPickup(player)) return;
                int from = button == 0 ? 0 : slots.size() - 1;
                int step = button == 0 ? 1 : -1;
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = from; i >= 0 && i < slots.size() && carried.getCount() < carried.getMaxStackSize(); i += step) {
                        Slot s = slots.get(i);
                        ItemStack here = s.getItem();
                        if (here.isEmpty() || !ItemStack.isSameItemSameComponents(here, carried) || !s.mayPickup(player)
                                || !canTakeItemForPickAll(carried, s)) continue;
                        if (pass == 0 && here.getCount() == here.getMaxStackSize()) continue;
                        ItemStack taken = s.safeTake(here.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                        carried.grow(taken.getCount());
                    }
                }
            }
            case QUICK_CRAFT -> {
                int stage = button & 3;
                if (stage == 0) {
                    resetQuickCraft();
                    quickcraftStatus = 1;
                } else if (stage == 1 && quickcraftStatus == 1 && slotId >= 0 && slotId < slots.size()) {
                    Slot s = slots.get(slotId);
                    // Unlike Minecraft, slots are added even when they outnumber the carried
                    // items, so an even share can come out 0 and place nothing.
                    if (!carried.isEmpty() && s.mayPlace(carried) && canDragTo(s) && !quickcraftSlots.contains(s)
                            && (s.getItem().isEmpty() || ItemStack.isSameItemSameComponents(s.getItem(), carried))) {
                        quickcraftSlots.add(s);
                    }
                } else if (stage == 2 && quickcraftStatus == 1) {
                    // Every type but 0 gives one item per slot here; in Minecraft, type 2 works
                    // only in creative and fills each slot with a copied full stack, and a drag
                    // over one slot becomes a plain pickup click.
                    boolean even = (button >> 2 & 3) == 0;
                    int share = quickcraftSlots.isEmpty() ? 0 : even ? carried.getCount() / quickcraftSlots.size() : 1;
                    for (Slot s : quickcraftSlots) {
                        if (carried.isEmpty() || share <= 0) break;
                        carried = s.safeInsert(carried, share);
                    }
                    resetQuickCraft();
                } else {
                    resetQuickCraft();
                }
            }
            case SWAP -> {
                // button: hotbar slot 0-8, or 40 for the off hand
                if (slotId < 0 || slotId >= slots.size()) return;
                Inventory inventory = player.getInventory();
                Slot slot = slots.get(slotId);
                ItemStack other = inventory.getItem(button);
                ItemStack here = slot.getItem();
                if (other.isEmpty() && here.isEmpty()) return;
                if (other.isEmpty()) {
                    if (slot.mayPickup(player)) {
                        inventory.setItem(button, here);
                        slot.setByPlayer(ItemStack.EMPTY);
                        slot.onTake(player, here);
                    }
                } else if (here.isEmpty()) {
                    if (slot.mayPlace(other)) {
                        int max = slot.getMaxStackSize(other);
                        if (other.getCount() > max) {
                            slot.setByPlayer(other.split(max));
                        } else {
                            inventory.setItem(button, ItemStack.EMPTY);
                            slot.setByPlayer(other);
                        }
                    }
                } else if (slot.mayPickup(player) && slot.mayPlace(other) && other.getCount() <= slot.getMaxStackSize(other)) {
                    slot.setByPlayer(other);
                    inventory.setItem(button, here);
                    slot.onTake(player, here);
                }
            }
            case CLONE -> {
                if (slotId < 0 || slotId >= slots.size() || !player.hasInfiniteMaterials() || !carried.isEmpty()) return;
                Slot slot = slots.get(slotId);
                if (slot.hasItem()) carried = slot.getItem().copyWithCount(slot.getItem().getMaxStackSize());
            }
            case THROW -> {
                if (slotId < 0 || slotId >= slots.size() || !carried.isEmpty()) return;
                Slot slot = slots.get(slotId);
                if (!slot.hasItem()) return;
                int n = button == 0 ? 1 : slot.getItem().getCount();
                ItemStack thrown = slot.safeTake(n, Integer.MAX_VALUE, player);
                if (!thrown.isEmpty()) player.drop(thrown, true);
            }
        }
    }
}
