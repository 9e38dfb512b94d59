/*
 * Resolves a player's marked chest, barrel or shulker box into a Container, then moves items
 * between it and the player's hand or inventory. Every access goes through container(), which
 * checks dimension, distance, block kind, lock and obstruction and throws a Refusal on failure.
 * mark() validates a position through container() with range 6 before saving it in the player's
 * BeginnerData record, and selected() reads that record back. deposit() and retrieve() both finish
 * through changed(), so the block, the player inventory and the open menu update together.
 */
package dev.arcana.magic.beginner;

import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.Vec3;

/** Magically projected access to a player-marked chest, barrel, or shulker box. */
public final class ChestReach {
	private ChestReach() {}

	/**
	 * Reach is measured to the block centre against (range + 1) squared, so range 6 allows up to 7
	 * blocks. Loot tables are unpacked only after every check has passed, so a refused access
	 * leaves unrolled loot untouched.
	 */
	public static Container container(ServerPlayer player, GlobalPos mark, int range) {
		if (mark == null || !mark.dimension().equals(player.level().dimension())
				|| player.distanceToSqr(Vec3.atCenterOf(mark.pos())) > (range + 1.0) * (range + 1.0)
				|| !BeginnerTargets.usable(player, mark.pos()))
			throw Refusal.of("arcana.beginner.refusal.chest_out_of_reach");
		var level = player.serverLevel();
		var state = level.getBlockState(mark.pos());
		var blockEntity = level.getBlockEntity(mark.pos());
		// Because && binds tighter than ||, this refuses when the block entity is none of the
		// three kinds, or when the block's registry namespace is not "minecraft".
		if (!(blockEntity instanceof ChestBlockEntity) && !(blockEntity instanceof BarrelBlockEntity)
				&& !(blockEntity instanceof ShulkerBoxBlockEntity)
				|| !BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("minecraft"))
			throw Refusal.of("arcana.beginner.refusal.chest_kind");
		// The cast holds because chest, barrel and shulker box block entities all extend
		// BaseContainerBlockEntity; canOpen applies the container's lock.
		if (!((BaseContainerBlockEntity) blockEntity).canOpen(player))
			throw Refusal.of("arcana.beginner.refusal.chest_locked");
		if (state.getBlock() instanceof ChestBlock chest) {
			if (state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
				// A double chest exposes both halves as one inventory, so the connected half must
				// pass the same usable and canOpen checks as the marked half.
				var other = mark.pos().relative(ChestBlock.getConnectedDirection(state));
				if (!BeginnerTargets.usable(player, other)
						|| !(level.getBlockEntity(other) instanceof ChestBlockEntity o) || !o.canOpen(player))
					throw Refusal.of("arcana.beginner.refusal.chest_other_half");
			}
			// With the last argument false, a blocked chest yields null, which the next line turns
			// into a refusal.
			var inventory = ChestBlock.getContainer(chest, state, level, mark.pos(), false);
			if (inventory == null) throw Refusal.of("arcana.beginner.refusal.chest_blocked");
			((RandomizableContainerBlockEntity) blockEntity).unpackLootTable(player);
			// The combined inventory includes the other half, so its loot table is unpacked too.
			if (state.getValue(ChestBlock.TYPE) != ChestType.SINGLE && level.getBlockEntity(mark.pos()
					.relative(ChestBlock.getConnectedDirection(state))) instanceof RandomizableContainerBlockEntity o)
				o.unpackLootTable(player);
			return inventory;
		}
		// Barrels reach this point and need no obstruction check.
		if (!(blockEntity instanceof ShulkerBoxBlockEntity shulker)) {
			((RandomizableContainerBlockEntity) blockEntity).unpackLootTable(player);
			return (Container) blockEntity;
		}
		// A closed shulker box only opens when its lid has room to move.
		if (shulker.getAnimationStatus() == ShulkerBoxBlockEntity.AnimationStatus.CLOSED) {
			// The box is the region the lid sweeps toward the facing side; it is moved onto the
			// block and shrunk by 1.0E-6 so blocks merely touching it do not count as collisions.
			var facing = (Direction) state.getValue(ShulkerBoxBlock.FACING);
			if (!level.noCollision(Shulker.getProgressDeltaAabb(1.0F, facing, 0.0F, 0.5F)
					.move(mark.pos()).deflate(1.0E-6)))
				throw Refusal.of("arcana.beginner.refusal.shulker_blocked");
		}
		((RandomizableContainerBlockEntity) blockEntity).unpackLootTable(player);
		return (Container) blockEntity;
	}

	/**
	 * From tier 2 the saved index is clamped into the list, so index 5 with three marks selects
	 * index 2; lower tiers always use the first mark.
	 */
	public static GlobalPos selected(ServerPlayer player, int tier) {
		var data = BeginnerData.get(player.server).player(player.getUUID());
		if (data.chests.isEmpty()) throw Refusal.of("arcana.beginner.refusal.chest_none_marked");
		int index = tier >= 2 ? Math.clamp(data.chest, 0, data.chests.size() - 1) : 0;
		return data.chests.get(index);
	}

	public static void mark(ServerPlayer player, BlockPos pos, int tier) {
		var mark = GlobalPos.of(player.level().dimension(), pos.immutable());
		// Validating at range 6 refuses unreachable or unsuitable blocks before anything is
		// stored, and as a side effect unpacks any loot table.
		container(player, mark, 6); var store = BeginnerData.get(player.server); var data = store.player(player.getUUID());
		int index = data.chests.indexOf(mark);
		if (index < 0) {
			// Below tier 2 there is one slot that a new mark overwrites; from tier 2 new marks are
			// appended up to four. A position already in the list is only reselected.
			if (tier < 2) { if (data.chests.isEmpty()) data.chests.add(mark); else data.chests.set(0, mark); index = 0; }
			else { if (data.chests.size() >= 4) throw Refusal.of("arcana.beginner.refusal.chest_four_marked"); data.chests.add(mark); index = data.chests.size() - 1; }
		}
		data.chest = index; store.setDirty(); MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.beginner.chest_marked"));
	}

	/**
	 * Makes two passes: pass 0 tops up matching stacks, then pass 1 fills empty slots. With 64
	 * cobblestone held, wanted 40 and one slot holding 50, pass 0 moves 14 and pass 1 puts 26 into
	 * an empty slot.
	 */
	public static int deposit(ServerPlayer player, Container container, int wanted, ItemStack expected) {
		var held = player.getMainHandItem();
		if (held.isEmpty() || !ItemStack.isSameItemSameComponents(held, expected))
			throw Refusal.of("arcana.beginner.refusal.chest_same_item");
		int remaining = Math.min(wanted, held.getCount()), total = remaining;
		for (int pass = 0; pass < 2 && remaining > 0; pass++)
			for (int i = 0; i < container.getContainerSize() && remaining > 0; i++) {
				var old = container.getItem(i);
				if ((pass == 0 && old.isEmpty()) || (pass == 1 && !old.isEmpty())) continue;
				// canPlaceItem enforces the container's own rules, such as shulker boxes refusing
				// other shulker boxes.
				if (!container.canPlaceItem(i, held) || !old.isEmpty() && !ItemStack.isSameItemSameComponents(old, held)) continue;
				// Each slot is limited by the smaller of the container and item stack limits, less
				// what the slot already holds.
				int moved = Math.min(remaining, Math.min(container.getMaxStackSize(), held.getMaxStackSize()) - old.getCount());
				if (moved <= 0) continue;
				// Copying from the held stack keeps its components; the hand shrinks by the same
				// amount, so no items are created.
				var next = held.copyWithCount(old.getCount() + moved); container.setItem(i, next); held.shrink(moved); remaining -= moved;
			}
		int moved = total - remaining;
		if (moved == 0) throw Refusal.of("arcana.beginner.refusal.chest_no_room");
		changed(player, container); return moved;
	}

	/**
	 * PlayerInventory.add shrinks the copied stack by what fits, so moved is what actually
	 * arrived. Asking for 20 with room for 12 leaves 8 behind and moves 12, and only those 12
	 * leave the slot.
	 */
	public static int retrieve(ServerPlayer player, Container container, int slot, int wanted, ItemStack expected) {
		if (slot < 0 || slot >= container.getContainerSize()) throw Refusal.of("arcana.beginner.refusal.chest_select_slot");
		var held = container.getItem(slot);
		if (held.isEmpty() || !ItemStack.isSameItemSameComponents(held, expected))
			throw Refusal.of("arcana.beginner.refusal.chest_item_changed");
		var stack = held.copyWithCount(Math.min(wanted, held.getCount())); int count = stack.getCount();
		player.getInventory().add(stack); int moved = count - stack.getCount();
		if (moved == 0) throw Refusal.of("arcana.beginner.refusal.inventory_full");
		container.removeItem(slot, moved); changed(player, container); return moved;
	}

	/**
	 * Marks both inventories changed and pushes the player's open menu to the client.
	 */
	private static void changed(ServerPlayer player, Container container) {
		container.setChanged(); player.getInventory().setChanged(); player.containerMenu.broadcastChanges();
	}
}
