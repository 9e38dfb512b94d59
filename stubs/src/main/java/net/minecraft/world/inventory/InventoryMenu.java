// Stand-in for Minecraft's InventoryMenu: the player's own menu (2x2 craft grid, armor, inventory, hotbar, off hand).
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final int ARMOR_SLOT_START = 5;
    public static final int INV_SLOT_START = 9;
    public static final int INV_SLOT_END = 36;
    public static final int USE_ROW_SLOT_START = 36;
    public static final int USE_ROW_SLOT_END = 45;
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * A plain container here, so filling the grid never puts a recipe result in slot 0, unlike
     * Minecraft's crafting grid.
     */
    private final SimpleContainer craftSlots = new SimpleContainer(4);
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    public final boolean active;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.active = active;
        this.owner = owner;
        addSlot(new Slot(resultSlots, 0, 154, 28) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        for (int i = 0; i < 4; i++) addSlot(new Slot(craftSlots, i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        for (int i = 0; i < 4; i++) {
            EquipmentSlot slot = ARMOR[i];
            addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18) {
                @Override public int getMaxStackSize() { return 1; }

                // Accepts only Equipable items here; Minecraft asks the player which slot the item
                // equips to and also blocks taking off a piece with Curse of Binding.
                @Override public boolean mayPlace(ItemStack stack) { return stack.getItem() instanceof Equipable e && e.getEquipmentSlot() == slot; }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    public Container getCraftSlots() { return craftSlots; }

    @Override public boolean stillValid(Player player) { return true; }

    @Override public void removed(Player player) {
        super.removed(player);
        resultSlots.clearContent();
        if (!player.level().isClientSide()) clearContainer(player, craftSlots);
    }

    /** Shift-click: grid and armor to the inventory, armor pieces to their slot, main inventory and hotbar to each other. */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        int armorTarget = -1;
        if (stack.getItem() instanceof Equipable e) {
            for (int i = 0; i < 4; i++) if (ARMOR[i] == e.getEquipmentSlot()) armorTarget = ARMOR_SLOT_START + i;
        }
        boolean moved;
        if (index < INV_SLOT_START) {
            // Minecraft moves the crafting result backwards from the hotbar's end and calls the
            // slot's onTake; here every grid and armor slot moves forwards.
            moved = moveItemStackTo(stack, INV_SLOT_START, USE_ROW_SLOT_END, false);
        } else if (armorTarget >= 0 && !slots.get(armorTarget).hasItem()) {
            moved = moveItemStackTo(stack, armorTarget, armorTarget + 1, false);
        } else if (index < INV_SLOT_END) {
            moved = moveItemStackTo(stack, USE_ROW_SLOT_START, USE_ROW_SLOT_END, false);
        } else if (index < USE_ROW_SLOT_END) {
            moved = moveItemStackTo(stack, INV_SLOT_START, INV_SLOT_END, false);
        } else {
            moved = moveItemStackTo(stack, INV_SLOT_START, USE_ROW_SLOT_END, false);
        }
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }
}
