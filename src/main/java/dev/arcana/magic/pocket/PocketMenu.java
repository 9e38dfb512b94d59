/*
 * Shows up to 108 persistent storage cells as pages of 54 above the player's 36 inventory slots. A
 * synced page index decides which storage slots are active, and clicks, drags, pick-all and
 * shift-clicks all check that before acting. Only the owner may take items out of storage. The
 * client builds the menu from a buffer holding the capacity and three flags, with an empty
 * 108-cell container that server sync fills. Buttons 0 and 1 turn pages and button 2 opens a rift.
 * Closing the menu marks the storage changed.
 */
package dev.arcana.magic.pocket;

import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/// Server-authoritative view over persistent pocket storage.
public final class PocketMenu extends AbstractContainerMenu {
	/**
	 * Pixel layout: 54 cells are 6 rows of 9, and each slot is 18 pixels apart.
	 */
	public static final int PAGE_SIZE = 54, GRID_X = 24, GRID_Y = 24, INVENTORY_Y = 144, HOTBAR_Y = 202;

	private final Container storage;
	private final java.util.UUID owner;
	private final int capacity;
	private final boolean maximum, inside, gateAllowed;
	/**
	 * Held in a DataSlot so that page changes made on the server reach the client through
	 * broadcastChanges; a standalone slot starts at page 0.
	 */
	private final DataSlot page = DataSlot.standalone();

	/**
	 * Client-side constructor. The buffer must be written in this order: a varint capacity, then
	 * maximum, inside and gateAllowed. The owner is taken to be the local player.
	 */
	public PocketMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
		this(id, inventory, new SimpleContainer(108), inventory.player.getUUID(),
			buffer.readVarInt(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean());
	}

	PocketMenu(int id, Inventory inventory, Container storage, java.util.UUID owner, int capacity,
	           boolean maximum, boolean inside, boolean gateAllowed) {
		super(PocketMenus.TYPE, id);
		this.storage = storage;
		this.owner = owner;
		// The clamp keeps the page count at 1 or 2: 18 gives one page and 108 gives two.
		this.capacity = Math.clamp(capacity, 18, 108);
		this.maximum = maximum;
		this.inside = inside;
		this.gateAllowed = gateAllowed;
		addDataSlot(page);
		// All 108 storage slots exist whatever the capacity, so menu indices are fixed: 0–107
		// storage, 108–134 main inventory, 135–143 hotbar. Second-page slots reuse first-page
		// positions, e.g. slot 60 gives cell 6 at x 132, y 24.
		for (var i = 0; i < 108; i++) {
			final var index = i;
			final var cell = i % PAGE_SIZE;
			addSlot(new Slot(storage, i, GRID_X + cell % 9 * 18, GRID_Y + cell / 9 * 18) {
				@Override public boolean isActive() { return visible(index); }
				@Override public boolean mayPlace(ItemStack stack) { return isActive(); }
				@Override public boolean mayPickup(Player player) { return isActive() && PocketMenu.this.owner.equals(player.getUUID()); }
			});
		}
		// Inventory indices 9–35 are the three main rows; 0–8 are the hotbar, added next.
		for (var row = 0; row < 3; row++) for (var column = 0; column < 9; column++)
			addSlot(new Slot(inventory, column + row * 9 + 9, GRID_X + column * 18, INVENTORY_Y + row * 18));
		for (var column = 0; column < 9; column++)
			addSlot(new Slot(inventory, column, GRID_X + column * 18, HOTBAR_Y));
	}

	/**
	 * The clamp keeps an out-of-range synced value from selecting a page that doesn't exist.
	 */
	public int page() { return Math.clamp(page.get(), 0, pages() - 1); }
	/**
	 * Ceiling division: capacity 60 gives (60 + 53) / 54 = 2 pages.
	 */
	public int pages() { return (capacity + PAGE_SIZE - 1) / PAGE_SIZE; }
	public int capacity() { return capacity; }
	public boolean maximum() { return maximum; }
	public boolean inside() { return inside; }
	public boolean canEnlarge() { return maximum && gateAllowed; }
	/**
	 * A slot is visible when it lies on the current page and below the capacity; with capacity 60
	 * on page 1, only slots 54–59 are visible.
	 */
	private boolean visible(int slot) { return slot >= page() * PAGE_SIZE && slot < Math.min(capacity, (page() + 1) * PAGE_SIZE); }
	/**
	 * The learned check runs only on the server; the client skips it.
	 */
	@Override public boolean stillValid(Player player) {
		return owner.equals(player.getUUID()) && player.isAlive() && !player.isSpectator()
			&& (!(player instanceof ServerPlayer server) || PocketStorage.learned(server));
	}

	@Override public boolean clickMenuButton(Player player, int button) {
		// Only the server acts on buttons, and only while the menu is still valid.
		if (!(player instanceof ServerPlayer server) || !stillValid(player)) return false;
		if (button == 0 || button == 1) {
			var next = page() + (button == 0 ? -1 : 1);
			if (next < 0 || next >= pages()) return false;
			// Cancels any drag in progress, so that a drag can't carry across into the other
			// page's slots.
			resetQuickCraft();
			page.set(next);
			broadcastChanges();
			return true;
		}
		// Button 2 needs both this menu's maximum flag and a fresh server-side check. A failed
		// open is reported to the player, and the menu stays open.
		if (button == 2 && maximum && PocketRifts.maximum(server)) {
			try {
				PocketRifts.open(server);
				server.closeContainer();
				return true;
			} catch (IllegalStateException error) {
				MagicServer.notice(server, "ERROR", ArcanaText.of(error));
			}
		}
		return false;
	}

	@Override public void clicked(int slot, int button, ClickType type, Player player) {
		// Negative indices, such as a click outside the window, pass through to vanilla handling.
		// Storage slots on a hidden page are ignored.
		if (!stillValid(player) || slot >= slots.size() || (slot >= 0 && slot < 108 && !visible(slot))) return;
		super.clicked(slot, button, type, player);
	}
	@Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return slot.isActive(); }
	@Override public boolean canDragTo(Slot slot) { return slot.isActive(); }

	/**
	 * Shift-click: a storage item fills the player inventory from the hotbar end, and an inventory
	 * item goes only into the visible page's cells below capacity.
	 */
	@Override public ItemStack quickMoveStack(Player player, int index) {
		if (!stillValid(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
		var slot = slots.get(index);
		if (!slot.isActive() || !slot.mayPickup(player) || !slot.hasItem()) return ItemStack.EMPTY;
		var source = slot.getItem();
		var original = source.copy();
		var moved = index < 108
			? moveItemStackTo(source, 108, slots.size(), true)
			: moveItemStackTo(source, page() * PAGE_SIZE, Math.min(capacity, (page() + 1) * PAGE_SIZE), false);
		if (!moved) return ItemStack.EMPTY;
		// An emptied source slot is cleared through setByPlayer; a partly moved stack only marks
		// the slot changed.
		if (source.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
		slot.onTake(player, source);
		return original;
	}

	/**
	 * Marks the backing storage changed after the menu closes so the new contents are kept.
	 */
	@Override public void removed(Player player) { super.removed(player); storage.setChanged(); }
}
