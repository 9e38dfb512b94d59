/*
 * Keeps the server-side state of one shield core block: owner, guests, size and strength, dome
 * integrity and fuel, bound pylons, nearby anchors, ring layers with one wall each, and a timed
 * Rite of Reinforcement. Each server tick runs tick. It takes damage queued on the dome record,
 * periodically prunes pylons and rechecks foundation and anchors, moves fuel in and out, and
 * regrows integrity. It then raises or drops the dome and its walls and advances the Rite. State
 * goes out through ProtectionShields.publish, and to clients through block updates that dirty
 * queues and tick sends at most once per twenty ticks. layers and walls are parallel lists whose
 * indices must stay aligned through every add, remove and move.
 */
package dev.arcana.magic.shield;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongListIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The dome's heart and bookkeeper: owner, size, strength, integrity, fuel buffer, the
 * pylons feeding it, its rings and their walls, and the Rite of Reinforcement.
 */
public final class ShieldCoreBlockEntity extends BlockEntity {
	/** Owner. Null on a block that is not a shield until {@link #setup} runs. */
	private UUID owner;
	/** Last known owner name. */
	private String ownerName = "";
	/**
	 * Dome size step, kept within 1..5 by setup, grow, orphaned and load; radius, capacity, upkeep
	 * and the integrity ceiling are all derived from it.
	 */
	private int size = 1;
	/**
	 * Clamped mastery in 0..10; grow only ever raises it.
	 */
	private int strength;
	/** Times reinforced (capped at eight). */
	private int reinforcement;
	/** Named players the wards always admit, at most 64. */
	private final Map<UUID, String> guests = new LinkedHashMap<>();
	/**
	 * Dome hit points in 0..maxIntegrity(). The ceiling depends on size, strength and
	 * reinforcement, so every method that changes one of those rescales this value to keep its
	 * fraction.
	 */
	private double integrity;
	/**
	 * Fuel buffer in 0..capacity(); pylons fill it and upkeep and regrowth drain it.
	 */
	private double fuel;
	/**
	 * Whether the dome is up; setLit mirrors it onto the block's LIT property.
	 */
	private boolean lit;
	/** The wards are lowered: the dome stays down until the keeper raises them again. */
	private boolean lowered;
	/**
	 * Why the dome is in its current state. rise writes 0, fall writes what its caller passes: 1
	 * when lit with no fuel, 2 when integrity reaches zero, 3 when lowered. Load clamps it to
	 * 0..3.
	 */
	private byte reason = 1;
	/**
	 * Used with changedAt by ShieldBalance.shown to animate the radius from this value toward the
	 * current target.
	 */
	private double from;
	/**
	 * Game time when the current radius transition began.
	 */
	private long changedAt;
	/**
	 * Game time of the last dome hit. The default of Long.MIN_VALUE / 4 makes now - lastHit huge
	 * without overflowing, so regrowth can start at once.
	 */
	private long lastHit = Long.MIN_VALUE / 4;
	/**
	 * Packed block positions of bound pylons, kept free of duplicates and at most 16 long by
	 * addPylon, orphaned and load.
	 */
	private final LongArrayList pylons = new LongArrayList();
	/**
	 * Display name; written only when non-empty and passed through ShieldLayers.cleanName on load.
	 */
	private String name = "";
	/**
	 * Ring definitions; index i pairs with walls index i.
	 */
	private final List<ShieldLayer> layers = new ArrayList<>();
	/** One wall per {@link #layers} entry - see {@link ShieldWall}. */
	private final List<ShieldWall> walls = new ArrayList<>();
	/** Cached {@link ShieldLayers#foundation} tier; the slow beat re-checks it. */
	private int foundation;
	/** Aegis Anchors near the core (at most eight), re-read on the slow beat. */
	private final LongArrayList anchors = new LongArrayList();
	/** A Rite of Reinforcement is under way. */
	private boolean riting;
	/** Ticks this Rite has run. */
	private int riteTicks;
	/** Who began the Rite. */
	private UUID riteBy;
	/** Last published bar fills, so the record republishes only when the percent moves. */
	private int shownIntegrity = -1, shownFuel = -1;
	/** Game time of the last throttled client update. */
	private long clientSentAt = Long.MIN_VALUE / 4;
	/**
	 * Set by dirty and cleared when tick sends the throttled client update.
	 */
	private boolean clientDirty;
	/** Set once the core has reconciled against its dome record after load. */
	private boolean reconciled;

	/**
	 * Starts ownerless, so each tick calls orphaned until setup runs or a dome record supplies an
	 * owner.
	 */
	public ShieldCoreBlockEntity(BlockPos pos, BlockState state) {
		super(ShieldContent.CORE_ENTITY, pos, state);
	}

	// --- read side ---------------------------------------------------------------------

	public UUID owner() {
		return owner;
	}

	public String ownerName() {
		return ownerName;
	}

	public int size() {
		return size;
	}

	/**
	 * Recomputed from size on every call, so a grow changes it at once.
	 */
	public double radius() {
		return ShieldBalance.radius(size);
	}

	public double integrity() {
		return integrity;
	}

	public double maxIntegrity() {
		// Recomputed on every call. Code that changes size, strength or reinforcement first
		// captures integrity / maxIntegrity() and then re-applies that fraction to the new
		// ceiling.
		return ShieldBalance.integrity(size, strength, reinforcement);
	}

	public int reinforcement() {
		return reinforcement;
	}

	public Map<UUID, String> guests() {
		// A read-only view of the live map, so it reflects later guest changes.
		return Collections.unmodifiableMap(guests);
	}

	public boolean grants(UUID player) {
		return player != null && guests.containsKey(player);
	}

	public double fuel() {
		return fuel;
	}

	public double capacity() {
		return ShieldBalance.capacity(size);
	}

	/** Total upkeep: the dome's, plus every ring's own. */
	public double upkeep() {
		return ShieldBalance.upkeep(size) + ShieldLayers.upkeep(layers, foundation);
	}

	public String name() {
		return name;
	}

	/** A snapshot: no caller may edit a core's rings through the list it was handed. */
	public List<ShieldLayer> layers() {
		return List.copyOf(layers);
	}

	public List<ShieldWall> walls() {
		// A read-only view of the live list; the walls inside it are the core's own objects.
		return Collections.unmodifiableList(walls);
	}

	public int foundation() {
		return foundation;
	}

	public int anchorCount() {
		return anchors.size();
	}

	/**
	 * toLongArray builds a new array, so callers cannot alter the stored anchors.
	 */
	public long[] anchorPositions() {
		return anchors.toLongArray();
	}

	public boolean riting() {
		return riting;
	}

	/** When the running Rite began, in game time ({@link Long#MIN_VALUE} when none runs). */
	public long riteStart(long now) {
		// Derived from the tick count, e.g. riteTicks 50 at now 1000 gives 950.
		return riting ? now - riteTicks : Long.MIN_VALUE;
	}

	/** Fuel per second arriving from pylons. */
	public double inflow() {
		// Each pylon gives 0.5 fuel per second; tick adds a twentieth per tick, e.g. 4 pylons give
		// 2.0 per second, 0.1 per tick.
		return pylons.size() * 0.5;
	}

	public int pylonCount() {
		return pylons.size();
	}

	public long[] pylons() {
		return pylons.toLongArray();
	}

	public boolean hasPylon(long pos) {
		return pylons.contains(pos);
	}

	public boolean lit() {
		return lit;
	}

	public boolean lowered() {
		return lowered;
	}

	public byte reason() {
		return reason;
	}

	/** Shown radius at the start of the current transition. */
	public double from() {
		return from;
	}

	public long changedAt() {
		return changedAt;
	}

	/**
	 * False until setup or orphaned assigns an owner.
	 */
	public boolean ready() {
		return owner != null;
	}

	// --- server writes -----------------------------------------------------------------

	void setup(ServerPlayer caster, int mastery) {
		this.owner = caster.getUUID();
		this.ownerName = caster.getGameProfile().getName();
		this.size = 1;
		this.strength = Math.clamp(mastery, 0, 10);
		this.integrity = maxIntegrity();
		this.fuel = 100.0;
		this.lit = false;
		this.reason = 1;
		this.from = 0;
		this.changedAt = caster.serverLevel().getGameTime();
		ProtectionShields.risen(caster.serverLevel(), worldPosition);
		setChanged();
	}

	/**
	 * Block-entity ticker; runs only on server levels, with the core's tick passed to Guard.always
	 * under a label.
	 */
	static void serverTick(Level level, BlockPos pos, BlockState state, ShieldCoreBlockEntity core) {
		if (level instanceof ServerLevel server) {
			Guard.always("Protection Shield (cores)", () -> core.tick(server));
		}
	}

	/**
	 * Stops at the first two checks when the core has no owner or its dome has fallen. Otherwise
	 * its order matters: queued damage comes first, then the periodic checks, fuel, regrowth, dome
	 * state, walls, the Rite, and last the publish and client update.
	 */
	private void tick(ServerLevel level) {
		// Ownerless core: orphaned rebuilds it from the dome record or removes the block, and
		// nothing else runs this tick.
		if (owner == null) {
			orphaned(level);
			return;
		}
		// This core's dome is gone; the block goes with it.
		if (ProtectionShields.fallen(level, worldPosition)) {
			vanish(level);
			return;
		}
		long now = level.getGameTime();
		// May be null. Queued damage and reconciliation are then skipped, and the publish check
		// further down fires on every tick.
		ShieldRecords.Dome dome = ProtectionShields.dome(level, worldPosition);
		// Once after load: recount anchors and drop pylons the dome record no longer lists.
		if (!reconciled) {
			// The flag is not saved, so this block runs once per loaded instance, again after
			// every reload.
			reconciled = true;
			checkAnchors(level);
			if (dome != null) {
				// The record's pylon positions as a set; any locally held pylon the record no
				// longer lists is dropped.
				Set<Long> kept = Arrays.stream(dome.pylons).boxed().collect(Collectors.toSet());
				if (pylons.removeIf(pos -> !kept.contains(pos))) {
					dirty();
				}
			}
		}
		// Apply damage queued on the dome record since the last tick.
		if (dome != null && dome.pending > 0) {
			double pending = dome.pending;
			// The record is zeroed before the damage is applied, so the same amount cannot be
			// taken again next tick.
			dome.pending = 0;
			hit(level, pending);
		}
		// Same for each wall's own record.
		if (dome != null) {
			for (int i = 0; i < walls.size(); i++) {
				// Records are looked up by wall id, not by index, because moveLayer can reorder
				// walls.
				ShieldRecords.Wall record = dome.wall(walls.get(i).id);
				if (record != null && record.pending > 0) {
					double pending = record.pending;
					record.pending = 0;
					hitWall(level, i, pending);
				}
			}
		}

		// Adding the packed position spreads cores across different ticks. floorMod keeps the
		// result non-negative for negative positions, e.g. asLong -3 at now 23 gives 0.
		if (Math.floorMod(now + worldPosition.asLong(), 20) == 0) {
			prunePylons(level);
		}
		// A phase of 7 in 40 is 7 in 20, never 0, so this never lands on the same tick as the
		// pylon prune.
		if (Math.floorMod(now + worldPosition.asLong(), 40) == 7) {
			checkFoundation(level);
			checkAnchors(level);
		}

		// Refuel from pylons, pay upkeep, then regrow integrity from fuel after a quiet spell.
		double room = capacity() - fuel;
		if (room > 0 && !pylons.isEmpty()) {
			fuel += Math.min(room, inflow() / 20);
		}
		if (lit) {
			// Upkeep is paid only while lit, a twentieth per tick, and fuel never goes below zero.
			fuel = Math.max(0, fuel - upkeep() / 20);
		}
		double max = maxIntegrity();
		// Regrowth waits 200 ticks after the last hit. It adds at most 0.3% of max per second and
		// costs 0.5 fuel per point. With max 1000 that is 0.15 per tick for 0.075 fuel; with only
		// 0.05 fuel, the gain drops to 0.1 and all fuel is spent.
		if (integrity < max && now - lastHit >= 200L && fuel > 0) {
			double gain = Math.min(max - integrity, max * 0.003 / 20);
			double cost = gain * 0.5;
			if (cost > fuel) {
				gain = fuel / 0.5;
				cost = fuel;
			}
			integrity += gain;
			fuel -= cost;
		}
		// Running dry is checked before lowering, so a dry lowered dome records reason 1. Rising
		// needs the wards raised, at least 10% of capacity in fuel and at least a quarter of max
		// integrity.
		if (lit && fuel <= 0) {
			fall(level, (byte) 1);
		} else if (lit && lowered) {
			fall(level, (byte) 3);
		} else if (!lit && !lowered && fuel >= capacity() * 0.1
				&& integrity >= max * 0.25) {
			rise(level);
		}
		// Walls tick after the dome so they see this tick's lit state; the Rite runs last, against
		// the settled state.
		tickWalls(level, now);
		tickRite(level, now);

		// Republish only when a bar's whole percent changes, or the dome record is missing.
		int shownI = (int) (integrity / max * 100);
		int shownF = (int) (fuel / capacity() * 100);
		if (dome == null || shownI != shownIntegrity || shownF != shownFuel) {
			shownIntegrity = shownI;
			shownFuel = shownF;
			ProtectionShields.publish(level, this, false);
			dirty();
		}
		// Throttle client updates to one per second.
		if (clientDirty && now - clientSentAt >= 20L) {
			clientSentAt = now;
			clientDirty = false;
			// Flag 2 sends the block update to clients without neighbour updates.
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
		}
	}

	/**
	 * Marks the entity for saving and queues a throttled client update; syncNow is the unthrottled
	 * path.
	 */
	private void dirty() {
		clientDirty = true;
		setChanged();
	}

	/** Rebuilds a core without an owner from its dome record, or removes it. */
	void orphaned(ServerLevel level) {
		if (owner != null) {
			return;
		}
		ShieldRecords.Dome dome = ProtectionShields.dome(level, worldPosition);
		if (dome != null && dome.owner != null) {
			owner = dome.owner;
			ownerName = dome.ownerName;
			size = Math.clamp(dome.size, 1, 5);
			guests.clear();
			guests.putAll(dome.guests);
			pylons.clear();
			for (long pos : dome.pylons) {
				if (pylons.size() < 16 && !pylons.contains(pos)) {
					pylons.add(pos);
				}
			}
			name = dome.name;
			layers.clear();
			walls.clear();
			for (int i = 0; i < dome.layers.size(); i++) {
				layers.add(dome.layers.get(i));
				ShieldRecords.Wall record = i < dome.walls.length ? dome.walls[i] : null;
				ShieldWall wall = ShieldWall.whole(maxIntegrity() * (record == null ? 1.0F : record.integrity));
				wall.id = record == null ? freeWallId() : record.id;
				walls.add(wall);
			}
			integrity = finite(dome.points > 0.0 ? dome.points : dome.integrity * maxIntegrity(), 0.0, maxIntegrity());
			fuel = finite(dome.fuel * capacity(), 0.0, capacity());
			lit = false;
			lowered = false;
			reason = 1;
			from = 0.0;
			changedAt = level.getGameTime();
			ProtectionShields.publish(level, this, true);
			syncNow(level);
			return;
		}
		// No record, or a record without an owner: the block is removed.
		vanish(level);
	}

	void vanish(ServerLevel level) {
		// The centre is taken before removal and used for the sound and particles.
		Vec3 at = worldPosition.getCenter();
		level.removeBlock(worldPosition, false);
		level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 2.0F, 1.2F);
		level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 30, 0.3, 0.3, 0.3, 0.08);
	}

	/** Drops loaded pylon positions that no longer hold a pylon bound to this core. */
	private void prunePylons(ServerLevel level) {
		boolean changed = false;
		for (int i = pylons.size() - 1; i >= 0; i--) {
			BlockPos at = BlockPos.of(pylons.getLong(i));
			if (level.isLoaded(at) && (!(level.getBlockEntity(at) instanceof ShieldPylonBlockEntity pylon)
					|| pylon.core() != worldPosition.asLong())) {
				pylons.removeLong(i);
				changed = true;
			}
		}
		if (changed) {
			ProtectionShields.publish(level, this, false);
			dirty();
		}
	}

	/**
	 * Does nothing unless the tier changed. Otherwise it publishes, syncs, and then tells
	 * ShieldLayers the old and new tiers.
	 */
	void checkFoundation(ServerLevel level) {
		int tier = ShieldLayers.foundation(level, worldPosition);
		if (tier == foundation) {
			return;
		}
		int was = foundation;
		foundation = tier;
		ProtectionShields.publish(level, this, false);
		syncNow(level);
		ShieldLayers.foundationChanged(level, this, was, tier);
	}

	/**
	 * Publishes and syncs at once instead of waiting for the throttle.
	 */
	void rename(ServerLevel level, String value) {
		name = value;
		ProtectionShields.publish(level, this, false);
		syncNow(level);
	}

	/** Recounts the eight nearest Aegis Anchors within five blocks; new ones chime. */
	void checkAnchors(ServerLevel level) {
		ArrayList<BlockPos> found = new ArrayList<>();
		int reach = 5;
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
		for (int dx = -reach; dx <= reach; dx++) {
			for (int dy = -reach; dy <= reach; dy++) {
				for (int dz = -reach; dz <= reach; dz++) {
					at.set(worldPosition.getX() + dx, worldPosition.getY() + dy, worldPosition.getZ() + dz);
					if (level.isLoaded(at) && level.getBlockState(at).is(ShieldContent.AEGIS_ANCHOR)) {
						found.add(at.immutable());
					}
				}
			}
		}
		// Ties in distance break on packed position, so the chosen eight come out in a stable
		// order and the equality test below does not see a change when the set is the same.
		found.sort(Comparator.comparingDouble((BlockPos other) -> other.distSqr(worldPosition))
				.thenComparingLong(BlockPos::asLong));
		LongArrayList next = new LongArrayList();
		for (int i = 0; i < Math.min(8, found.size()); i++) {
			next.add(found.get(i).asLong());
		}
		if (next.equals(anchors)) {
			return;
		}
		// Only positions absent from the previous list chime; anchors that dropped out are removed
		// silently.
		LongListIterator iterator = next.iterator();
		while (iterator.hasNext()) {
			long pos = iterator.nextLong();
			if (anchors.contains(pos)) {
				continue;
			}
			Vec3 c = BlockPos.of(pos).getCenter();
			level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.2F, 1.1F);
		}
		anchors.clear();
		anchors.addAll(next);
		ProtectionShields.publish(level, this, false);
		syncNow(level);
	}

	/**
	 * Starts a Rite only for the owner, when none is running and reinforcement is in 5..7.
	 * expected must equal the current reinforcement, so a request made against an older value is
	 * refused. The player must be within 8 blocks (64 is 8 squared). Costs are checked here but
	 * paid only when the Rite completes.
	 */
	void beginRite(ServerPlayer player, int expected) {
		ServerLevel level = player.serverLevel();
		if (!player.getUUID().equals(owner)) {
			throw Refusal.of("arcana.shield.rite.owner_only");
		}
		if (riting) {
			throw Refusal.of("arcana.shield.rite.under_way");
		}
		if (reinforcement < 5) {
			throw Refusal.of("arcana.shield.rite.reinforce_first");
		}
		if (reinforcement >= 8) {
			throw Refusal.of("arcana.shield.rite.fully_bound");
		}
		if (expected != reinforcement) {
			throw Refusal.of("arcana.shield.rite.changed");
		}
		if (player.distanceToSqr(worldPosition.getCenter()) > 64.0) {
			throw Refusal.of("arcana.shield.rite.stand_by");
		}
		riteReady(player);
		riting = true;
		riteTicks = 0;
		riteBy = player.getUUID();
		Vec3 c = worldPosition.getCenter();
		level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1.5F, 0.6F);
		level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.5F, 0.5F);
		ProtectionShields.publish(level, this, false);
		syncNow(level);
		MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.shield.rite.begins", 8));
	}

	/** Throws a refusal unless the dome, foundation, anchors and the player's costs allow the Rite. */
	private void riteReady(ServerPlayer player) {
		int now = reinforcement;
		if (!lit) {
			throw Refusal.of("arcana.shield.rite.dome_down");
		}
		if (foundation < 4) {
			throw Refusal.of("arcana.shield.rite.pyramid");
		}
		int needed = ShieldBalance.riteAnchors(now);
		if (anchors.size() < needed) {
			throw Refusal.of("arcana.shield.rite.anchors", needed, 5, anchors.size());
		}
		if (player.isCreative()) {
			return;
		}
		int stars = ShieldBalance.riteStars(now);
		int crystals = ShieldBalance.riteCrystals(now);
		int magicule = ShieldBalance.riteMagicule(now);
		if (player.getInventory().countItem(Items.NETHER_STAR) < stars) {
			throw Refusal.of(ArcanaText.plural("arcana.shield.rite.stars", stars));
		}
		if (player.getInventory().countItem(crystal()) < crystals) {
			throw Refusal.of("arcana.shield.rite.crystals", crystals);
		}
		if (ManaPool.refresh(player) < magicule) {
			throw Refusal.of("arcana.shield.rite.needs_magicule", magicule);
		}
	}

	private static Item crystal() {
		return BuiltInRegistries.ITEM.get(ResourceLocation.parse("arcana:magicule_crystal"));
	}

	/**
	 * Re-runs the checks at completion, because inventory and mana may have changed over the Rite.
	 * Magicule is spent first, so a failed spend throws before any items are taken. The inventory
	 * is then pushed to the client.
	 */
	private void payRite(ServerPlayer player) {
		riteReady(player);
		if (player.isCreative()) {
			return;
		}
		int now = reinforcement;
		if (!ManaPool.spendQuoted(player, ShieldBalance.riteMagicule(now))) {
			throw Refusal.of("arcana.shield.rite.needs_magicule", ShieldBalance.riteMagicule(now));
		}
		take(player, Items.NETHER_STAR, ShieldBalance.riteStars(now));
		take(player, crystal(), ShieldBalance.riteCrystals(now));
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
		MagicServer.INSTANCE.sync(player, false);
	}

	/**
	 * Takes from slots in order until count is met; riteReady has already confirmed that enough
	 * exist.
	 */
	private static void take(ServerPlayer player, Item item, int count) {
		int remaining = count;
		for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (stack.is(item)) {
				int take = Math.min(remaining, stack.getCount());
				stack.shrink(take);
				remaining -= take;
			}
		}
	}

	/**
	 * Breaks the Rite if the starter is offline, in another level, dead or beyond 8 blocks, or if
	 * the dome, foundation or anchors no longer qualify. Every 20 ticks below 200 it plays a
	 * rising cue: age 100 gives t 0.5, pitch 1.05 and ripple size 0.95. At 200 ticks it pays,
	 * binds and ends.
	 */
	private void tickRite(ServerLevel level, long now) {
		if (!riting) {
			return;
		}
		ServerPlayer player = riteBy == null ? null : level.getServer().getPlayerList().getPlayer(riteBy);
		Component broke = null;
		if (player != null && player.level() == level && player.isAlive()) {
			if (player.distanceToSqr(worldPosition.getCenter()) > 64.0) {
				broke = ArcanaText.tr("arcana.shield.rite.broke.owner_left");
			} else if (!lit) {
				broke = ArcanaText.tr("arcana.shield.rite.broke.dome_fell");
			} else if (foundation < 4) {
				broke = ArcanaText.tr("arcana.shield.rite.broke.pyramid");
			} else if (anchors.size() < ShieldBalance.riteAnchors(reinforcement)) {
				broke = ArcanaText.tr("arcana.shield.rite.broke.anchor");
			}
		} else {
			// Reached when the starter is not found, is in another level or is dead.
			broke = ArcanaText.tr("arcana.shield.rite.broke.owner_gone");
		}
		if (broke != null) {
			endRite(level, player, false, broke);
			return;
		}
		long age = ++riteTicks;
		Vec3 c = worldPosition.getCenter();
		if (age > 0L && age % 20L == 0L && age < 200L) {
			double t = age / 200.0;
			level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 1.6F,
					(float) (0.6 + 0.9 * t));
			double angle = age * 0.9 + worldPosition.asLong() % 997L * 0.37;
			double rise = 0.2 + 0.6 * Math.abs(Math.sin(age * 0.53 + worldPosition.getX()));
			ProtectionShields.ripple(level, worldPosition, c.add(Math.cos(angle), rise, Math.sin(angle)),
					(float) (0.5 + 0.9 * t), (byte) 1);
		}
		// A >= test rather than equality, because ageRite can move riteTicks past 200 in one jump.
		if (age < 200L) {
			return;
		}
		// A refusal thrown as an IllegalStateException while paying becomes a broken Rite carrying
		// its message, and no reinforcement is added.
		try {
			payRite(player);
		} catch (IllegalStateException missing) {
			endRite(level, player, false, ArcanaText.tr("arcana.shield.rite.broke.because", ArcanaText.of(missing)));
			return;
		}
		bind(level);
		endRite(level, player, true, ArcanaText.tr("arcana.shield.rite.bound", reinforcement, 8, (int) maxIntegrity()));
	}

	/**
	 * Clears the Rite fields before publishing, so the published record shows no Rite running. The
	 * notice goes only to a player still online.
	 */
	private void endRite(ServerLevel level, ServerPlayer player, boolean bound, Component message) {
		riting = false;
		riteTicks = 0;
		riteBy = null;
		Vec3 c = worldPosition.getCenter();
		if (bound) {
			level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 2.0F, 1.3F);
			level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 2.0F, 1.6F);
			ProtectionShields.ripple(level, worldPosition, c.add(0.0, 1.0, 0.0), 2.0F, (byte) 2);
		} else {
			level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.6F, 0.8F);
		}
		ProtectionShields.publish(level, this, false);
		syncNow(level);
		if (player != null) {
			MagicServer.notice(player, bound ? "LEARNED" : "ERROR", message);
		}
	}

	/** One step of reinforcement past five, keeping dome and wall fill shares. */
	private void bind(ServerLevel level) {
		if (reinforcement >= 8) {
			return;
		}
		double share = integrity / maxIntegrity();
		double[] wallShares = wallShares();
		reinforcement++;
		integrity = share * maxIntegrity();
		wallShares(wallShares);
		ProtectionShields.publish(level, this, false);
		syncNow(level);
	}

	/**
	 * Advances a running Rite by the given ticks; the next tickRite decides whether it completes.
	 */
	void ageRite(int ticks) {
		if (riting) {
			riteTicks += ticks;
		}
	}

	/**
	 * The new wall starts full at the current ceiling, with the lowest free id chosen before the
	 * lists change.
	 */
	void addLayer(ServerLevel level, ShieldLayer layer) {
		ShieldWall wall = ShieldWall.whole(maxIntegrity());
		wall.id = freeWallId();
		changedLayers(level, () -> {
			layers.add(layer);
			walls.add(wall);
		});
	}

	/**
	 * Removes the same index from both lists so they stay aligned.
	 */
	void removeLayer(ServerLevel level, int index) {
		changedLayers(level, () -> {
			layers.remove(index);
			walls.remove(index);
		});
	}

	/**
	 * Moves the wall together with its layer; its id travels with it, so records keyed by id stay
	 * matched.
	 */
	void moveLayer(ServerLevel level, int index, int to) {
		changedLayers(level, () -> {
			layers.add(to, layers.remove(index));
			walls.add(to, walls.remove(index));
		});
	}

	void changeLayer(ServerLevel level, int index, ShieldLayer layer) {
		// Walls are untouched, but a changed ring can move radii, which changedLayers turns into
		// transitions.
		changedLayers(level, () -> layers.set(index, layer));
	}

	/** Each wall's currently shown radius, keyed by wall id. */
	private Map<Integer, Double> shownWalls(long now) {
		HashMap<Integer, Double> shown = new HashMap<>();
		double[] radii = ShieldLayers.radii(radius(), layers);
		for (int i = 0; i < walls.size(); i++) {
			shown.put(walls.get(i).id, ShieldLayers.shownRadius(walls.get(i), radii[i], now));
		}
		return shown;
	}

	/** Applies a ring change; lit walls whose radius moved start a transition from where they stood. */
	private void changedLayers(ServerLevel level, Runnable change) {
		long now = level.getGameTime();
		Map<Integer, Double> before = shownWalls(now);
		double[] full = ShieldLayers.radii(radius(), layers);
		HashMap<Integer, Double> was = new HashMap<>();
		for (int i = 0; i < walls.size(); i++) {
			was.put(walls.get(i).id, full[i]);
		}
		change.run();
		full = ShieldLayers.radii(radius(), layers);
		for (int i = 0; i < walls.size(); i++) {
			ShieldWall wall = walls.get(i);
			Double old = was.get(wall.id);
			if (wall.lit && old != null && !(Math.abs(old.doubleValue() - full[i]) < 1e-06)) {
				wall.from = (float) before.get(wall.id).doubleValue();
				wall.changedAt = now;
			}
		}
		ProtectionShields.publish(level, this, true);
		syncNow(level);
	}

	/**
	 * Lowest id in 0..3 that no wall uses, e.g. walls holding 0 and 2 give 1; returns 0 when all
	 * four are taken.
	 */
	private int freeWallId() {
		for (int id = 0; id < 4; id++) {
			int candidate = id;
			if (walls.stream().noneMatch(w -> w.id == candidate)) {
				return id;
			}
		}
		return 0;
	}

	/**
	 * Ignores non-positive amounts and bad indices, and floors integrity at zero. A lit wall
	 * reaching zero falls with reason 2 and ShieldLayers.shattered is called; fallWall publishes,
	 * so only the other branch calls dirty.
	 */
	void hitWall(ServerLevel level, int index, double amount) {
		if (amount > 0.0 && index >= 0 && index < walls.size()) {
			ShieldWall wall = walls.get(index);
			wall.integrity = Math.max(0.0, wall.integrity - amount);
			wall.lastHit = level.getGameTime();
			if (wall.lit && wall.integrity <= 0.0) {
				fallWall(level, index, (byte) 2);
				ShieldLayers.shattered(level, this, index);
			} else {
				dirty();
			}
		}
	}

	/**
	 * A lit wall falls when the dome is down or its layer is not awake, taking reason 1 if asleep,
	 * otherwise the dome's reason. Awake walls regrow at the dome's rate and fuel cost, drawing on
	 * fuel the dome has already used this tick. They rise only while the dome is lit with some
	 * fuel and the wall at a quarter of the dome's max. Rises and falls publish with true,
	 * percent-only changes with false.
	 */
	private void tickWalls(ServerLevel level, long now) {
		if (walls.isEmpty()) {
			return;
		}
		boolean moved = false;
		boolean shownChanged = false;
		double max = maxIntegrity();
		for (int i = 0; i < walls.size(); i++) {
			ShieldWall wall = walls.get(i);
			// layers.get(i) relies on layers being at least as long as walls.
			boolean awake = ShieldLayers.awake(i, layers.get(i), foundation);
			if (wall.lit && (!lit || !awake)) {
				fallWall(level, i, !awake ? (byte) 1 : reason);
				moved = true;
			} else if (awake) {
				if (wall.integrity < max && now - wall.lastHit >= 200L && fuel > 0.0) {
					double gain = Math.min(max - wall.integrity, max * 0.003 / 20.0);
					double cost = gain * 0.5;
					if (cost > fuel) {
						gain = fuel / 0.5;
						cost = fuel;
					}
					wall.integrity += gain;
					fuel -= cost;
				}
				if (!wall.lit && lit && wall.integrity >= max * 0.25 && fuel > 0.0) {
					riseWall(level, i);
					moved = true;
				}
				int shown = (int) (wall.integrity / max * 100.0);
				if (shown != wall.shown) {
					wall.shown = shown;
					shownChanged = true;
				}
			}
		}
		if (moved) {
			ProtectionShields.publish(level, this, true);
		} else if (shownChanged) {
			ProtectionShields.publish(level, this, false);
		}
		if (moved || shownChanged) {
			dirty();
		}
	}

	private void riseWall(ServerLevel level, int index) {
		ShieldWall wall = walls.get(index);
		long now = level.getGameTime();
		// Starts the rise from wherever the wall is shown now; pitch climbs by 0.15 per index,
		// e.g. index 2 gives 1.1.
		wall.from = (float) ShieldLayers.shownRadius(wall, ShieldLayers.radii(radius(), layers)[index], now);
		wall.lit = true;
		wall.reason = 0;
		wall.changedAt = now;
		Vec3 at = worldPosition.getCenter();
		level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.5F,
				0.8F + 0.15F * index);
	}

	private void fallWall(ServerLevel level, int index, byte why) {
		ShieldWall wall = walls.get(index);
		long now = level.getGameTime();
		wall.from = (float) ShieldLayers.shownRadius(wall, ShieldLayers.radii(radius(), layers)[index], now);
		wall.lit = false;
		wall.reason = why;
		wall.changedAt = now;
		Vec3 at = worldPosition.getCenter();
		// Only a shattering, reason 2, plays the glass sound.
		if (why == 2) {
			level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 3.0F,
					0.6F + 0.1F * index);
		}
		ProtectionShields.publish(level, this, true);
		dirty();
	}

	/**
	 * Each wall's integrity as a fraction of the current dome ceiling, captured before that
	 * ceiling changes.
	 */
	private double[] wallShares() {
		double[] shares = new double[walls.size()];
		double max = maxIntegrity();
		for (int i = 0; i < shares.length; i++) {
			shares[i] = walls.get(i).integrity / max;
		}
		return shares;
	}

	/**
	 * Re-applies captured fractions to the new ceiling, stopping at the shorter of the two
	 * lengths.
	 */
	private void wallShares(double[] shares) {
		double max = maxIntegrity();
		for (int i = 0; i < shares.length && i < walls.size(); i++) {
			walls.get(i).integrity = shares[i] * max;
		}
	}

	private double shownRadius(long now) {
		// An unlit dome targets radius 0, so falling animates inward.
		return ShieldBalance.shown(from, lit ? radius() : 0.0, changedAt, now);
	}

	private void rise(ServerLevel level) {
		long now = level.getGameTime();
		// from is taken before lit flips, because shownRadius picks its target from lit; reversing
		// these would start the animation from the wrong end.
		from = shownRadius(now);
		lit = true;
		reason = 0;
		changedAt = now;
		setLit(level, true);
		Vec3 at = worldPosition.getCenter();
		level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 2.0F, 0.75F);
		level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 2.0F, 0.6F);
		ProtectionShields.publish(level, this, true);
		dirty();
	}

	/**
	 * Same ordering as rise. The owner, if online, is told unless the reason is 3: reason 2 sends
	 * the shattered message, anything else the dry one.
	 */
	private void fall(ServerLevel level, byte why) {
		long now = level.getGameTime();
		from = shownRadius(now);
		lit = false;
		reason = why;
		changedAt = now;
		setLit(level, false);
		Vec3 at = worldPosition.getCenter();
		if (why == 2) {
			level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 3.0F, 0.5F);
		}
		level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 2.0F, 0.7F);
		ProtectionShields.publish(level, this, true);
		dirty();
		ServerPlayer keeper = level.getServer().getPlayerList().getPlayer(owner);
		if (keeper != null && why != 3) {
			MagicServer.notice(keeper, "INFO",
					ArcanaText.tr(why == 2 ? "arcana.shield.fell.shattered" : "arcana.shield.fell.dry",
							worldPosition.getX(), worldPosition.getY(), worldPosition.getZ()));
		}
	}

	/**
	 * Writes only when the block has the property and it differs, avoiding redundant block
	 * updates.
	 */
	private void setLit(ServerLevel level, boolean on) {
		BlockState state = getBlockState();
		if (state.hasProperty(ShieldCoreBlock.LIT) && state.getValue(ShieldCoreBlock.LIT) != on) {
			level.setBlock(worldPosition, state.setValue(ShieldCoreBlock.LIT, on), 2);
		}
	}

	/**
	 * No-op when the state is unchanged. Lowering drops a lit dome with reason 3, or just records
	 * 3. Raising needs only 1 fuel, not tick's 10% of capacity, plus a quarter of max integrity;
	 * otherwise it records 2 when integrity is short, else 1. E.g. max 1000 and integrity 200
	 * gives 2.
	 */
	void setLowered(ServerLevel level, boolean down) {
		if (lowered == down) {
			return;
		}
		lowered = down;
		if (down) {
			if (lit) {
				fall(level, (byte) 3);
			} else {
				reason = 3;
				ProtectionShields.publish(level, this, true);
				dirty();
			}
			return;
		}
		double max = maxIntegrity();
		if (fuel >= 1.0 && integrity >= max * 0.25) {
			rise(level);
		} else {
			reason = integrity < max * 0.25 ? (byte) 2 : (byte) 1;
			ProtectionShields.publish(level, this, true);
			dirty();
		}
	}

	/**
	 * Ignores non-positive amounts and ownerless cores. Every hit resets the 200-tick regrowth
	 * delay.
	 */
	void hit(ServerLevel level, double amount) {
		if (amount > 0.0 && owner != null) {
			integrity = Math.max(0.0, integrity - amount);
			lastHit = level.getGameTime();
			if (lit && integrity <= 0.0) {
				fall(level, (byte) 2);
			} else {
				dirty();
			}
		}
	}

	/**
	 * Returns what was actually accepted, e.g. capacity 500, fuel 480, amount 50 takes 20;
	 * negative amounts take nothing.
	 */
	double feed(double amount) {
		double moved = Math.clamp(amount, 0.0, Math.max(0.0, capacity() - fuel));
		if (moved > 0.0) {
			fuel += moved;
			dirty();
		}
		return moved;
	}

	/**
	 * Takes at most the fuel held and returns the amount taken.
	 */
	double draw(double amount) {
		double moved = Math.clamp(amount, 0.0, fuel);
		if (moved > 0.0) {
			fuel -= moved;
			dirty();
		}
		return moved;
	}

	/**
	 * Adds at most the missing integrity and returns the amount added.
	 */
	double mend(double amount) {
		double moved = Math.clamp(amount, 0.0, Math.max(0.0, maxIntegrity() - integrity));
		if (moved > 0.0) {
			integrity += moved;
			dirty();
		}
		return moved;
	}

	/**
	 * Captures dome and wall fractions and shown radii before the size changes, then re-applies
	 * them and starts transitions from where things stood. Size stops at 5, though the fuel cost
	 * and transition still apply there; fuel never goes below zero.
	 */
	void grow(ServerLevel level, double cost, int mastery) {
		long now = level.getGameTime();
		double share = integrity / maxIntegrity();
		double[] wallShares = wallShares();
		Map<Integer, Double> wallsShown = shownWalls(now);
		from = shownRadius(now);
		changedAt = now;
		fuel = Math.max(0.0, fuel - cost);
		size = Math.min(5, size + 1);
		strength = Math.max(strength, Math.clamp(mastery, 0, 10));
		integrity = share * maxIntegrity();
		wallShares(wallShares);
		for (ShieldWall wall : walls) {
			if (wall.lit) {
				wall.from = (float) wallsShown.get(wall.id).doubleValue();
				wall.changedAt = now;
			}
		}
		ProtectionShields.publish(level, this, true);
		dirty();
	}

	/**
	 * Duplicates are skipped and a seventeenth pylon is silently refused.
	 */
	void addPylon(ServerLevel level, long pos) {
		if (!pylons.contains(pos) && pylons.size() < 16) {
			pylons.add(pos);
			ProtectionShields.publish(level, this, false);
			dirty();
		}
	}

	/**
	 * Covers steps 0 to 5 only; steps past five come from bind through the Rite.
	 */
	void reinforce(ServerLevel level) {
		if (reinforcement >= 5) {
			return;
		}
		double share = integrity / maxIntegrity();
		double[] wallShares = wallShares();
		reinforcement++;
		integrity = share * maxIntegrity();
		wallShares(wallShares);
		ProtectionShields.publish(level, this, false);
		syncNow(level);
	}

	/**
	 * The 64 cap applies only to new guests, so re-adding an existing one just updates the name.
	 * Access is refreshed after the record is published.
	 */
	void guest(ServerLevel level, UUID player, String name, boolean add) {
		if (add) {
			if (!guests.containsKey(player) && guests.size() >= 64) {
				throw Refusal.of("arcana.shield.access.full");
			}
			guests.put(player, name);
		} else {
			guests.remove(player);
		}
		ProtectionShields.publish(level, this, true);
		ProtectionShields.refreshAccess(level);
		syncNow(level);
	}

	/**
	 * Sends an update at once, bypassing the throttle; clientSentAt is not reset, so tick may also
	 * send within the same second.
	 */
	private void syncNow(ServerLevel level) {
		dirty();
		level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
	}

	void removePylon(ServerLevel level, long pos) {
		// rem reports whether the position was present; nothing is published otherwise.
		if (!pylons.rem(pos)) {
			return;
		}
		ProtectionShields.publish(level, this, false);
		dirty();
	}

	float integrityShare() {
		return (float) Math.clamp(integrity / maxIntegrity(), 0.0, 1.0);
	}

	float fuelShare() {
		return (float) Math.clamp(fuel / capacity(), 0.0, 1.0);
	}

	/**
	 * A null owner is simply left out, which load reads back as null. Walls are written only when
	 * there are layers, each with its id. Rite state and the shown percents are not written, so a
	 * reloaded core has no Rite running.
	 */
	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		if (owner != null) {
			tag.putUUID("owner", owner);
		}
		tag.putString("ownerName", ownerName);
		tag.putInt("size", size);
		tag.putInt("strength", strength);
		tag.putInt("reinforcement", reinforcement);
		tag.put("guests", ShieldAccess.save(guests));
		tag.putDouble("integrity", integrity);
		tag.putDouble("fuel", fuel);
		tag.putBoolean("lit", lit);
		tag.putBoolean("lowered", lowered);
		tag.putByte("reason", reason);
		tag.putDouble("from", from);
		tag.putLong("changedAt", changedAt);
		tag.putLong("lastHit", lastHit);
		tag.putLongArray("pylons", pylons.toLongArray());
		if (!name.isEmpty()) {
			tag.putString("name", name);
		}
		if (!layers.isEmpty()) {
			tag.put("layers", ShieldLayer.save(layers));
			ListTag list = new ListTag();
			for (ShieldWall wall : walls) {
				CompoundTag entry = wall.write();
				entry.putInt("id", wall.id);
				list.add(entry);
			}
			tag.put("walls", list);
		}
		tag.putInt("foundation", foundation);
		if (!anchors.isEmpty()) {
			tag.putLongArray("anchors", anchors.toLongArray());
		}
	}

	/**
	 * Everything is clamped as it loads.
	 */
	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		Guard.always("Protection Shield (records)", () -> {
			owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
			ownerName = tag.getString("ownerName");
			size = Math.clamp(tag.getInt("size"), 1, 5);
			strength = Math.clamp(tag.getInt("strength"), 0, 10);
			reinforcement = Math.clamp(tag.getInt("reinforcement"), 0, 8);
			guests.clear();
			guests.putAll(ShieldAccess.load(tag));
			// Clamped against maxIntegrity(), which uses the size, strength and reinforcement
			// loaded just above, so those must be read first.
			integrity = finite(tag.getDouble("integrity"), 0.0, maxIntegrity());
			fuel = finite(tag.getDouble("fuel"), 0.0, capacity());
			lit = tag.getBoolean("lit");
			lowered = tag.getBoolean("lowered");
			reason = (byte) Math.clamp(tag.getByte("reason"), 0, 3);
			from = finite(tag.getDouble("from"), 0.0, ShieldBalance.radius(5));
			changedAt = tag.getLong("changedAt");
			lastHit = tag.contains("lastHit") ? tag.getLong("lastHit") : Long.MIN_VALUE / 4;
			pylons.clear();
			for (long pos : tag.getLongArray("pylons")) {
				if (pylons.size() < 16 && !pylons.contains(pos)) {
					pylons.add(pos);
				}
			}
			name = ShieldLayers.cleanName(tag.getString("name"));
			layers.clear();
			walls.clear();
			// Type 10 selects compound entries.
			layers.addAll(ShieldLayer.load(tag.getList("layers", 10)));
			ListTag saved = tag.getList("walls", 10);
			for (int i = 0; i < layers.size(); i++) {
				ShieldWall wall = i < saved.size() ? ShieldWall.read(saved.getCompound(i), maxIntegrity())
						: ShieldWall.whole(maxIntegrity());
				int id = i < saved.size() ? saved.getCompound(i).getInt("id") : -1;
				// Keep a saved id only if it is in range and not already taken.
				wall.id = id >= 0 && id < 4 && walls.stream().noneMatch(w -> w.id == id) ? id : -1;
				walls.add(wall);
			}
			// Runs only after every valid saved id is placed, so a fresh id cannot claim one that
			// a later wall saved.
			for (ShieldWall wall : walls) {
				if (wall.id < 0) {
					wall.id = freeWallId();
				}
			}
			foundation = Math.clamp(tag.getInt("foundation"), 0, 4);
			anchors.clear();
			long[] savedAnchors = tag.getLongArray("anchors");
			for (int i = 0; i < Math.min(savedAnchors.length, 8); i++) {
				anchors.add(savedAnchors[i]);
			}
		});
	}

	/**
	 * NaN or infinite input falls back to min, e.g. NaN fuel loads as 0.
	 */
	private static double finite(double value, double min, double max) {
		return Double.isFinite(value) ? Math.clamp(value, min, max) : min;
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Clients receive the same custom fields the save writes.
		return saveCustomOnly(registries);
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		// The packet carries getUpdateTag's contents.
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
