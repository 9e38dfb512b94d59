/*
 * Runs an enchanting-table menu bound to an altar: an item slot and a lapis slot above the
 * player's inventory, with three offers whose costs, clues, seed and charge state reach the client
 * through data slots. Any change to the table makes slotsChanged rebuild the offers from the seed
 * and power. A button click only starts a charge. Later, broadcastChanges notices the charge has
 * come due and calls land, which pays, applies the enchantments, takes the player's new seed and
 * rebuilds the offers. While a charge runs, the table slots and shift-clicks are locked.
 */
package dev.arcana.magic.localenchanter;

import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMap;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.EventHooks;

public final class LocalEnchanterMenu extends AbstractContainerMenu {
	public static final int ITEM_X = 22;
	public static final int ITEM_Y = 44;
	public static final int LAPIS_X = 22;
	public static final int LAPIS_Y = 72;
	public static final int INVENTORY_X = 25;
	public static final int INVENTORY_Y = 136;
	public static final int HOTBAR_Y = 194;
	public static final int WIDTH = 212;
	public static final int HEIGHT = 218;

	/**
	 * Slot 0 holds the item and slot 1 the lapis; overriding setChanged routes every edit of
	 * either slot into slotsChanged, so the offers never go stale.
	 */
	private final Container table = new SimpleContainer(2) {
		@Override
		public void setChanged() {
			super.setChanged();
			LocalEnchanterMenu.this.slotsChanged(this);
		}
	};
	private final ContainerLevelAccess access;
	private final RandomSource random = RandomSource.create();
	private final DataSlot seed = DataSlot.standalone();
	/**
	 * Holds the option index 0 to 2 while a charge is running, and -1 when idle.
	 */
	private final DataSlot charging = DataSlot.standalone();
	/**
	 * A cost of 0 marks an option as unavailable, and a clue of -1 means nothing is shown; data
	 * slots share these arrays with the client.
	 */
	public final int[] costs = new int[3];
	public final int[] enchantClue = { -1, -1, -1 };
	public final int[] levelClue = { -1, -1, -1 };

	private final UUID owner;
	private final int altarId;
	private final int power;
	private final int tier;
	private final EnchanterAltar altar;
	// Game time at which the current charge resolves.
	private long lands;

	public LocalEnchanterMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
		// The client reads altarId, power and tier in that order and has no altar entity, so with
		// the NULL access slotsChanged, clicks and landing do nothing on this side.
		this(id, inventory, null, buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), ContainerLevelAccess.NULL);
	}

	LocalEnchanterMenu(int id, Inventory inventory, EnchanterAltar altar, int power, int tier) {
		this(id, inventory, altar, altar.getId(), power, tier, ContainerLevelAccess.create(altar.level(), altar.blockPosition()));
	}

	private LocalEnchanterMenu(int id, Inventory inventory, EnchanterAltar altar, int altarId, int power, int tier, ContainerLevelAccess access) {
		super(LocalEnchanterContent.MENU, id);
		this.altar = altar;
		this.altarId = altarId;
		// Power is clamped to 0..15, so a requested 20 becomes 15.
		this.power = Math.clamp(power, 0, 15);
		this.tier = LocalEnchanterBalance.tier(tier);
		this.access = access;
		owner = inventory.player.getUUID();
		// Charging is set idle before the slots exist, so their mayPlace and mayPickup checks
		// start out unlocked.
		charging.set(-1);
		addSlot(new Slot(table, 0, ITEM_X, ITEM_Y) {
			@Override
			public int getMaxStackSize() {
				return 1;
			}

			@Override
			public boolean mayPlace(ItemStack stack) {
				return !charging();
			}

			@Override
			public boolean mayPickup(Player player) {
				return !charging();
			}
		});
		addSlot(new Slot(table, 1, LAPIS_X, LAPIS_Y) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return !charging() && stack.is(Items.LAPIS_LAZULI);
			}

			@Override
			public boolean mayPickup(Player player) {
				return !charging();
			}
		});
		// Menu slots 2 to 28 map to inventory indices 9 to 35 and slots 29 to 37 to the hotbar;
		// quickMoveStack relies on the range 2 to 38.
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++)
				addSlot(new Slot(inventory, column + row * 9 + 9, INVENTORY_X + column * 18, INVENTORY_Y + row * 18));
		}
		for (int column = 0; column < 9; column++)
			addSlot(new Slot(inventory, column, INVENTORY_X + column * 18, HOTBAR_Y));
		// The data slots are registered as three costs, then the seed, three enchantment clues,
		// three level clues and finally charging. The client builds the same constructor sequence,
		// so the indices match on both sides.
		for (int i = 0; i < 3; i++)
			addDataSlot(DataSlot.shared(costs, i));
		addDataSlot(seed).set(inventory.player.getEnchantmentSeed());
		for (int i = 0; i < 3; i++)
			addDataSlot(DataSlot.shared(enchantClue, i));
		for (int i = 0; i < 3; i++)
			addDataSlot(DataSlot.shared(levelClue, i));
		addDataSlot(charging);
	}

	public int altarId() { return altarId; }

	public int power() { return power; }

	public int tier() { return tier; }

	public int seed() { return seed.get(); }

	public int lapis() {
		ItemStack stack = table.getItem(1);
		return stack.isEmpty() ? 0 : stack.getCount();
	}

	public ItemStack item() { return table.getItem(0); }
	public int chargingOption() { return charging.get(); }
	public boolean charging() { return charging.get() >= 0; }

	public int lapisCost(int option) { return LocalEnchanterBalance.lapisCost(option, tier); }

	public int levelCost(int option) { return LocalEnchanterBalance.levelCost(option, tier); }

	public boolean affordable(Player player, int option) {
		// An option is offered only in range, while idle, with a positive cost, a clue and an item
		// present. Players with infinite materials skip payment; anyone else needs the lapis cost
		// and a level at least as high as both the tier cost and the shown cost.
		if (option < 0 || option > 2 || charging() || costs[option] <= 0 || item().isEmpty() || enchantClue[option] == -1) return false;
		if (player.hasInfiniteMaterials()) return true;
		return lapis() >= lapisCost(option) && player.experienceLevel >= levelCost(option) && player.experienceLevel >= costs[option];
	}

	@Override
	public void slotsChanged(Container container) {
		if (container != table) return;
		// Runs only where a real level access exists, which means on the server.
		access.execute((level, pos) -> Guard.run("Local Enchanter", () -> {
			ItemStack stack = container.getItem(0);
			if (altar != null) altar.show(stack, lapis());
			// An empty or unenchantable item clears all three offers and still broadcasts, so the
			// client sees them vanish.
			if (stack.isEmpty() || !stack.isEnchantable()) {
				for (int i = 0; i < 3; i++) {
					costs[i] = 0;
					enchantClue[i] = -1;
					levelClue[i] = -1;
				}
				broadcastChanges();
				return;
			}
			IdMap<Holder<Enchantment>> ids = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).asHolderIdMap();
			// Reseeding makes the costs repeatable for one seed, so reopening the menu or
			// re-adding the same item shows the same offers.
			random.setSeed(seed.get());
			for (int k = 0; k < 3; k++) {
				costs[k] = EnchantmentHelper.getEnchantmentCost(random, k, power, stack);
				enchantClue[k] = -1;
				levelClue[k] = -1;
				// Options below their rank are dropped; for example the third option (k = 2) with
				// a rolled cost of 2 is set to 0.
				if (costs[k] < k + 1) costs[k] = 0;
				costs[k] = EventHooks.onEnchantmentLevelSet(level, pos, k, power, stack, costs[k]);
			}
			for (int k = 0; k < 3; k++) {
				if (costs[k] <= 0) continue;
				List<EnchantmentInstance> list = enchantments(level.registryAccess(), stack, k, costs[k]);
				if (!list.isEmpty()) {
					// The enchantments call reseeds the random with seed + k, so the clue is drawn
					// from that same sequence and stays stable for a given seed.
					EnchantmentInstance shown = list.get(random.nextInt(list.size()));
					enchantClue[k] = ids.getId(shown.enchantment);
					levelClue[k] = shown.level;
				}
			}
			broadcastChanges();
		}));
	}

	private List<EnchantmentInstance> enchantments(RegistryAccess registries, ItemStack stack, int option, int cost) {
		// Seeding with seed + option lets slotsChanged, clickMenuButton and land rebuild the same
		// list while the seed, item and cost stay unchanged.
		random.setSeed(seed.get() + option);
		var pool = registries.registryOrThrow(Registries.ENCHANTMENT).getTag(EnchantmentTags.IN_ENCHANTING_TABLE);
		if (pool.isEmpty()) return List.of();
		List<EnchantmentInstance> list = EnchantmentHelper.selectEnchantment(random, stack, cost, pool.get().stream());
		// For a plain book, one random entry is removed whenever the list has more than one.
		if (stack.is(Items.BOOK) && list.size() > 1) list.remove(random.nextInt(list.size()));
		return list;
	}

	@Override
	public boolean clickMenuButton(Player player, int option) {
		// Only the server-side player can start a charge; out-of-range options are rejected before
		// any work is done.
		if (!(player instanceof ServerPlayer server) || !stillValid(player) || option < 0 || option > 2) return false;
		// The one-element array lets the lambda report whether a charge actually began.
		boolean[] started = new boolean[1];
		Guard.run("Local Enchanter", server, () -> access.execute((level, pos) -> {
			// Affordability and a non-empty enchantment list are checked again here, because the
			// client's button state is not relied on.
			if (!affordable(player, option) || enchantments(level.registryAccess(), item(), option, costs[option]).isEmpty()) return;
			charging.set(option);
			// The charge resolves 22 game ticks after the click.
			lands = level.getGameTime() + 22L;
			if (altar != null) altar.charge(option);
			LocalEnchanter.sound(altar, "local_enchanter_charge", 1F, 0.9F + option * 0.12F);
			started[0] = true;
		}));
		return started[0];
	}

	@Override
	public void broadcastChanges() {
		// Charging is cleared before land runs, because land calls slotsChanged, which broadcasts
		// again; without the reset the same charge would land a second time.
		if (charging() && altar != null && altar.level().getGameTime() >= lands) {
			int option = charging.get();
			charging.set(-1);
			ServerPlayer player = altar.level().getServer() == null ? null : altar.level().getServer().getPlayerList().getPlayer(owner);
			// If the owner is offline, or Guard.run reports failure, the altar is returned to idle
			// rather than left mid-charge.
			if (player == null || !Guard.run("Local Enchanter", player, () -> land(player, option))) altar.idle();
		}
		super.broadcastChanges();
	}

	private void land(ServerPlayer player, int option) {
		access.execute((level, pos) -> {
			ItemStack stack = item();
			ItemStack lapis = table.getItem(1);
			int lapisCost = lapisCost(option);
			int levelCost = levelCost(option);
			// Payment is checked again at landing, since the player's levels may have changed
			// during the charge.
			boolean paid = player.hasInfiniteMaterials() || (lapis.getCount() >= lapisCost && player.experienceLevel >= levelCost && player.experienceLevel >= costs[option]);
			List<EnchantmentInstance> list = stack.isEmpty() || costs[option] <= 0 ? List.of() : enchantments(level.registryAccess(), stack, option, costs[option]);
			if (!paid || list.isEmpty()) {
				if (altar != null) altar.idle();
				MagicServer.notice(player, "ERROR", ArcanaText.tr("arcana.local_enchanter.faltered"));
				return;
			}
			// Only the tier level cost is deducted, not the shown cost, and the player's
			// enchantment seed is renewed.
			player.onEnchantmentPerformed(stack, levelCost);
			ItemStack result = stack.getItem().applyEnchantments(stack, list);
			table.setItem(0, result);
			CommonHooks.onPlayerEnchantItem(player, result, list);
			lapis.consume(lapisCost, player);
			// The lapis slot is set to EMPTY explicitly once its stack has been fully consumed.
			if (lapis.isEmpty()) table.setItem(1, ItemStack.EMPTY);
			player.awardStat(Stats.ENCHANT_ITEM);
			CriteriaTriggers.ENCHANTED_ITEM.trigger(player, result, levelCost);
			table.setChanged();
			// Copying the renewed seed before slotsChanged makes the next offers differ from the
			// ones just used.
			seed.set(player.getEnchantmentSeed());
			slotsChanged(table);
			level.playSound(null, pos, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1F, level.random.nextFloat() * 0.1F + 0.9F);
			LocalEnchanter.sound(altar, "local_enchanter_burst", 1F, 1F);
			if (altar != null) altar.burst(names(result));
			SpellMastery.award(player, "arcana:local_enchanter", 2 + option);
		});
	}

	/**
	 * Lists each enchantment on the stack with its level, one per line; a stack with no
	 * enchantments yields an empty component.
	 */
	static Component names(ItemStack stack) {
		MutableComponent text = Component.empty();
		boolean first = true;
		for (Object2IntMap.Entry<Holder<Enchantment>> entry : EnchantmentHelper.getEnchantmentsForCrafting(stack).entrySet()) {
			if (!first) text.append("\n");
			text.append(Enchantment.getFullname(entry.getKey(), entry.getIntValue()));
			first = false;
		}
		return text;
	}

	@Override
	public boolean stillValid(Player player) {
		// Only the living, non-spectating owner may use the menu. The client copy has no altar and
		// stays valid, while the server also needs the altar alive, not closing, in the same level
		// and within 6 blocks (36 is 6 squared).
		if (!owner.equals(player.getUUID()) || !player.isAlive() || player.isSpectator()) return false;
		if (altar == null) return true;
		return altar.isAlive() && !altar.closing() && altar.level() == player.level() && altar.distanceToSqr(player) <= 36D;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		// Shift-clicks are refused while charging or when the index is out of range.
		if (charging() || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
		Slot moving = slots.get(index);
		if (!moving.hasItem()) return ItemStack.EMPTY;
		ItemStack stack = moving.getItem();
		ItemStack copy = stack.copy();
		if (index < 2) {
			// Items in the table slots go back to the inventory, filling from the end.
			if (!moveItemStackTo(stack, 2, 38, true)) return ItemStack.EMPTY;
		} else if (stack.is(Items.LAPIS_LAZULI)) {
			if (!moveItemStackTo(stack, 1, 2, true)) return ItemStack.EMPTY;
		} else {
			// Any other item moves only one unit, and only into an empty item slot whose mayPlace
			// accepts it.
			Slot target = slots.get(0);
			if (target.hasItem() || !target.mayPlace(stack)) return ItemStack.EMPTY;
			target.setByPlayer(stack.copyWithCount(1));
			stack.shrink(1);
		}
		if (stack.isEmpty()) moving.setByPlayer(ItemStack.EMPTY);
		else moving.setChanged();
		// Returning EMPTY when nothing moved ends the caller's repeated shift-click loop.
		if (stack.getCount() == copy.getCount()) return ItemStack.EMPTY;
		moving.onTake(player, stack);
		return copy;
	}

	@Override
	public void removed(Player player) {
		super.removed(player);
		// Closing cancels any pending charge and returns both table slots to the player through
		// the level access, so the client side hands back nothing.
		charging.set(-1);
		access.execute((level, pos) -> clearContainer(player, table));
		if (altar != null) altar.close();
	}

	Map<String, Object> debug(Player player) {
		// The insertion-ordered map keeps the debug fields in a fixed order; an empty item is
		// reported as an empty id.
		LinkedHashMap<String, Object> result = new LinkedHashMap<>();
		result.put("valid", stillValid(player));
		result.put("item", item().isEmpty() ? "" : item().getItem().builtInRegistryHolder().key().location().toString());
		result.put("enchantments", ArcanaText.english(names(item())));
		result.put("lapis", lapis());
		result.put("costs", List.of(costs[0], costs[1], costs[2]));
		result.put("clues", List.of(enchantClue[0], enchantClue[1], enchantClue[2]));
		result.put("charging", charging.get());
		result.put("power", power);
		result.put("tier", tier);
		result.put("xpLevel", player.experienceLevel);
		return result;
	}
}
