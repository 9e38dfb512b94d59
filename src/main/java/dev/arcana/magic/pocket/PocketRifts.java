/*
 * Opens, tracks and travels a pair of owner-bound rifts: an entrance in an outside world and an
 * exit inside the owner's cell of the pocket dimension. open() checks the caster, builds the
 * cell's room through prepare, places and pays for the new pair, records it on the PocketRealms
 * cell, and only then discards the old pair. Touching a rift runs enter(), which either lands an
 * admitted visitor beside the exit or sends a realm occupant back out through leave() and
 * returnOutside(). Per-player persistent NBT holds the visit record, a transit cooldown and an
 * exit latch, and recover() reads them to finish interrupted returns and pull strays back. The
 * static OPENINGS and TRANSITING collections hold in-memory state for pending menu openings and
 * teleports in progress.
 */
package dev.arcana.magic.pocket;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.combat.CombatTag;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Owner-anchored travel between an outside entrance rift and the private realm. */
@EventBusSubscriber(modid = "arcana")
public final class PocketRifts {
	/**
	 * Spell id used for the learned check, mastery scaling and evolution form lookups.
	 */
	public static final String SPELL = "arcana:pocket_dimension";
	/**
	 * Mana charged when opening from an outside world; opening from inside the player's own realm
	 * costs nothing.
	 */
	public static final int OPEN_COST = 60;
	/**
	 * The literal 250000 in withinTravelBounds is this radius squared.
	 */
	static final int TRAVEL_RADIUS = 500;
	public static final ResourceKey<Level> DIMENSION =
			ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("arcana", "pockets"));
	/**
	 * Assigned only inside the registry callback, so it stays null until registration has run.
	 */
	public static EntityType<PocketRift> TYPE;
	/**
	 * Persistent compound holding owner, origin dimension, return point x/y/z, gate position and
	 * yaw, facing yaw/pitch, and the returning and invader flags.
	 */
	static final String VISIT = "arcana_pocket_visit";
	/**
	 * Overworld game tick before which enter ignores rift contact; transport, leave and several
	 * failure paths push it 40 ticks ahead.
	 */
	private static final String COOLDOWN = "arcana_pocket_transit_until";
	/**
	 * Remembers the outside gate a player just left through, so enter skips it until recover sees
	 * the player more than 4 blocks away.
	 */
	private static final String EXIT_LATCH = "arcana_pocket_exit_latch";
	/**
	 * Holds a player only for the duration of the teleportTo call in transport, because the
	 * finally block removes it again.
	 */
	private static final Set<UUID> TRANSITING = new HashSet<>();
	/**
	 * Deadline is an overworld tick; menuId stays -1 until bindOpening records the opened menu's
	 * container id.
	 */
	private record Opening(ResourceKey<Level> dimension, UUID rift, long deadline, int menuId) {}
	/**
	 * One pending opening per player; a later showOpening replaces the earlier entry.
	 */
	private static final Map<UUID, Opening> OPENINGS = new HashMap<>();
	/**
	 * Sends changes to clients without neighbour block updates, so the room can be placed block by
	 * block without triggering reactions.
	 */
	private static final int FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

	private PocketRifts() {
	}

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		// Rift hitbox is 2.4 wide and 3.2 tall, tracked within 10 chunks and synced every tick.
		event.register(Registries.ENTITY_TYPE, helper -> {
			TYPE = EntityType.Builder.of(PocketRift::new, MobCategory.MISC)
					.sized(2.4F, 3.2F).clientTrackingRange(10).updateInterval(1).fireImmune()
					.build("arcana:pocket_rift");
			helper.register(ResourceLocation.fromNamespaceAndPath("arcana", "pocket_rift"), TYPE);
		});
	}

	/**
	 * True for any cell in the pocket dimension, not only the player's own.
	 */
	public static boolean isInside(ServerPlayer player) {
		return isPocket(player.level());
	}

	/** Whether the level is the pocket realm dimension. */
	static boolean isPocket(Level level) {
		return level.dimension().equals(DIMENSION);
	}

	/**
	 * Only true while transport is inside its teleportTo call for this player.
	 */
	static boolean allowedTransit(UUID player) {
		return TRANSITING.contains(player);
	}

	/**
	 * One clock for every dimension, so cooldowns and deadlines stay comparable after
	 * cross-dimension travel.
	 */
	private static long now(ServerPlayer player) {
		return player.server.overworld().getGameTime();
	}

	/**
	 * Needs all three: being in the pocket dimension, a visit record naming this player as owner,
	 * and an existing cell for the player.
	 */
	public static boolean ownsCurrentRealm(ServerPlayer player) {
		CompoundTag visit = player.getPersistentData().getCompound(VISIT);
		return isInside(player) && visit.hasUUID("owner") && visit.getUUID("owner").equals(player.getUUID())
				&& PocketRealms.get(player.server).find(player.getUUID()) != null;
	}

	/** Binds the open pocket menu's container id to the player's pending opening. */
	public static void bindOpening(ServerPlayer player) {
		// Without a pending opening, or while some other menu is open, nothing is bound.
		Opening opening = OPENINGS.get(player.getUUID());
		if (opening == null || !(player.containerMenu instanceof PocketMenu)) return;
		// After this, openingActive checks the open menu's id instead of the tick deadline.
		OPENINGS.put(player.getUUID(), new Opening(
				opening.dimension(), opening.rift(), opening.deadline(), player.containerMenu.containerId));
	}

	/** Whether the owner's pending opening still belongs to this rift; stale openings are dropped. */
	static boolean openingActive(PocketRift rift) {
		// Example: showOpening at tick 1000 stores deadline 1020 with menuId -1, so at tick 1010
		// the opening stays active only while PocketSpell.pending holds and the player still has
		// the inventory menu; after bindOpening stores id 5, it stays active only while a
		// PocketMenu with id 5 is open.
		Opening opening = OPENINGS.get(rift.owner());
		if (opening == null || !opening.rift().equals(rift.getUUID())
				|| !(rift.level() instanceof ServerLevel level)) return false;
		ServerPlayer player = level.getServer().getPlayerList().getPlayer(rift.owner());
		boolean active = player != null && player.isAlive() && !player.isSpectator()
				&& !player.hasDisconnected()
				&& player.level().dimension().equals(opening.dimension()) && PocketStorage.learned(player)
				&& (opening.menuId() >= 0
						? player.containerMenu instanceof PocketMenu
								&& player.containerMenu.containerId == opening.menuId()
						: now(player) <= opening.deadline() && PocketSpell.pending(rift.owner())
								&& player.containerMenu == player.inventoryMenu);
		// Any failed check drops the entry, so a stale marker cannot become active again.
		if (!active) OPENINGS.remove(rift.owner());
		return active;
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Drops the pending opening so a rejoining player starts without one.
		OPENINGS.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// Static collections outlive a single server in the same JVM, so both are emptied when it
		// stops.
		OPENINGS.clear();
		TRANSITING.clear();
	}

	/** Ticks left on the owner's realm cell, or zero without one. */
	static int remainingTicks(PocketRift rift) {
		// Non-server levels report zero, so no travel time is seen there.
		if (!(rift.level() instanceof ServerLevel level)) return 0;
		PocketRealms.Cell cell = PocketRealms.get(level.getServer()).find(rift.owner());
		return cell == null ? 0 : cell.remaining(level.getServer().overworld().getGameTime());
	}

	/** Keeps restored and superseded portal markers from remaining travel authorities. */
	static boolean current(PocketRift rift) {
		// Client-side copies cannot consult the records and are treated as current.
		if (!(rift.level() instanceof ServerLevel level)) return true;
		PocketRealms.Cell cell = PocketRealms.get(level.getServer()).find(rift.owner());
		// Exits must sit in the pocket dimension and match cell.exit; all other modes, including
		// the mode 0 menu marker, must match cell.entrance and its recorded dimension string.
		return cell != null && (rift.visualMode() == 2 ? isPocket(level) && rift.getUUID().equals(cell.exit)
				: rift.getUUID().equals(cell.entrance)
						&& level.dimension().location().toString().equals(cell.entranceDimension));
	}

	/** Spawns a short-lived rift in front of the caster while the pocket menu opens. */
	public static void showOpening(ServerPlayer player) {
		if (!player.isAlive() || player.isSpectator()) return;
		ServerLevel level = player.serverLevel();
		PocketRift rift = new PocketRift(TYPE, level);
		// It is a UI marker, not a travel endpoint.
		rift.configure(player.getUUID(), 0, -1);
		// Example: mastery 10 and form tier 2 give 0.5 + 0.3 + 0.2 = 1.0; mastery 0 and tier 0
		// give 0.5.
		rift.configureScale(0.5F + 0.3F * SpellMastery.level(player, SPELL) / 10.0F
				+ 0.1F * SpellEvolution.tier(player, SPELL));
		// Placed 1.75 blocks ahead along the player's facing.
		rift.setPos(player.position().add(forward(player).scale(1.75)));
		rift.setYRot(player.getYRot());
		// If the level rejects the entity, no opening is recorded.
		if (!level.addFreshEntity(rift)) return;
		// A short grace covers client-side container construction after the server opens its view.
		OPENINGS.put(player.getUUID(), new Opening(level.dimension(), rift.getUUID(), now(player) + 20, -1));
		level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.7F, 0.7F);
	}

	/** Whether the player's pocket spell has reached its second form. */
	public static boolean maximum(ServerPlayer player) {
		// Inside the player's own realm the highest unlocked form counts; elsewhere the value from
		// SpellEvolution.tier decides.
		int form = ownsCurrentRealm(player) ? SpellEvolution.unlocked(player, SPELL)
				: SpellEvolution.tier(player, SPELL);
		return form >= 2;
	}

	public static void open(ServerPlayer player) {
		// Checks run in order and each failure throws a Refusal; before prepare nothing in the
		// world has been changed.
		if (!player.isAlive() || player.isSpectator()) throw Refusal.of("arcana.pocket.rift.refusal.not_now");
		Component combat = CombatTag.refusalText(player);
		if (combat != null) throw Refusal.of(combat);
		if (!MagicServer.INSTANCE.profile(player).spells.contains(SPELL))
			throw Refusal.of("arcana.pocket.rift.refusal.unlearned", ArcanaText.spell(SPELL));
		if (!maximum(player)) {
			// An unlocked second form that fails maximum gets the switch-form message; otherwise
			// the player is told to reach it.
			throw Refusal.of(SpellEvolution.unlocked(player, SPELL) >= 2
					? "arcana.pocket.rift.refusal.switch_form"
					: "arcana.pocket.rift.refusal.reach_maximum", ArcanaText.spell(SPELL));
		}
		boolean inside = isInside(player);
		if (inside && !ownsCurrentRealm(player)) throw Refusal.of("arcana.pocket.rift.refusal.not_owner");
		if (player.isPassenger()) throw Refusal.of("arcana.pocket.rift.refusal.dismount");
		// pay below records a charge under this same key with 100, and while remaining reports
		// time under that key a new rift is refused.
		if (ManaPool.remaining(player, "arcana:pocket_rift") > 0L)
			throw Refusal.of("arcana.pocket.rift.refusal.settling");
		// Reopening from inside the realm moves the exit and is free.
		int cost = inside ? 0 : OPEN_COST;
		if (!ManaPool.canAfford(player, cost))
			throw Refusal.of("arcana.pocket.rift.refusal.magicule",
					ArcanaText.dec(ManaPool.cost(player, cost), 1));
		ServerLevel level = player.serverLevel();
		// In the current level this point becomes the new entrance when outside, or the new exit
		// when inside.
		Vec3 at = riftInFront(level, player);
		if (at == null) throw Refusal.of("arcana.pocket.rift.refusal.no_space");
		ServerLevel realm = player.server.getLevel(DIMENSION);
		if (realm == null) throw Refusal.of("arcana.pocket.rift.refusal.realm_missing");
		PocketRealms records = PocketRealms.get(player.server);
		// prepare may throw a border Refusal for this cell before anything is placed.
		PocketRealms.Cell cell = records.allocate(player.getUUID());
		// Build before replacement so a failed build cannot erase the previous pair.
		prepare(realm, records, player.getUUID(), cell);
		ServerLevel outside = level;
		Vec3 entranceAt = at;
		float entranceYaw = player.getYRot(), exitYaw = 0;
		Vec3 exitAt;
		if (inside) {
			// Inside the realm the new exit goes here; the entrance returns near its remembered outside gate.
			CompoundTag visit = player.getPersistentData().getCompound(VISIT);
			// tryParse yields null for a malformed id, which leads to the outside_missing refusal.
			ResourceLocation id = ResourceLocation.tryParse(visit.getString("dimension"));
			outside = id == null ? null : player.server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
			if (outside == null || isPocket(outside)) throw Refusal.of("arcana.pocket.rift.refusal.outside_missing");
			// The entrance is rebuilt near the gate remembered at entry, or the nearest safe site
			// around it.
			entranceAt = reopenSite(outside, player, new Vec3(visit.getDouble("gateX"), visit.getDouble("gateY"), visit.getDouble("gateZ")));
			entranceYaw = visit.getFloat("gateYaw");
			exitAt = at;
			exitYaw = player.getYRot();
			// An exit placed outside the cell's usable volume is refused.
			if (!insideBounds(cell, exitAt)) throw Refusal.of("arcana.pocket.rift.refusal.closer");
		} else {
			// From outside, the exit is aimed 7.5 blocks toward negative z from the room centre,
			// one block above the floor, and must be grounded and in bounds.
			BlockPos center = cell.center();
			exitAt = findRiftSite(realm, player,
					new Vec3(center.getX() + 0.5, center.getY() + 1, center.getZ() - 7.5), cell, true);
		}
		if (entranceAt == null || exitAt == null) throw Refusal.of("arcana.pocket.rift.refusal.far_blocked");
		// Old endpoints are removed only after the new pair is placed and paid for.
		PocketRift oldEntrance = entranceEntity(player, cell);
		// The old exit is resolved before the new one spawns, so the lookup cannot return the new
		// gate.
		Entity oldExit = cell.exit == null ? null : realm.getEntity(cell.exit);
		PocketRift entrance = createGate(player, outside, entranceAt, entranceYaw, 1);
		PocketRift exit = createGate(player, realm, exitAt, exitYaw, 2);
		// Each failure undoes only what was already spawned, and the cell still names the old
		// pair.
		if (!outside.addFreshEntity(entrance))
			throw Refusal.of("arcana.pocket.rift.refusal.entrance_failed");
		if (!realm.addFreshEntity(exit)) {
			entrance.discard();
			throw Refusal.of("arcana.pocket.rift.refusal.exit_failed");
		}
		if (!ManaPool.pay(player, "arcana:pocket_rift", cost, 100)) {
			entrance.discard();
			exit.discard();
			throw Refusal.of("arcana.pocket.rift.refusal.unpaid", ArcanaText.num(cost));
		}
		// The cell is repointed only after both gates exist and the mana is paid.
		cell.entrance = entrance.getUUID();
		cell.exit = exit.getUUID();
		cell.entranceDimension = outside.dimension().location().toString();
		cell.entranceAt = entranceAt;
		cell.entranceYaw = entranceYaw;
		cell.exitAt = exitAt;
		cell.exitYaw = exitYaw;
		cell.refresh(now(player));
		records.setDirty();
		// Old gates are discarded last; an old exit id that now resolves to a different entity
		// type is left alone.
		if (oldEntrance != null) oldEntrance.discard();
		if (oldExit instanceof PocketRift)
			oldExit.discard();
		// The sound plays at the new near-side gate in the caster's level.
		level.playSound(null, BlockPos.containing(at), SoundEvents.PORTAL_TRIGGER,
				SoundSource.PLAYERS, 0.55F, 1.3F);
		MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.pocket.rift.open"));
	}

	/** Creates an owner-bound gate of the given mode. */
	private static PocketRift createGate(ServerPlayer player, ServerLevel level, Vec3 at,
			float yaw, int mode) {
		// The gate is only configured here; callers must add it to the level themselves.
		PocketRift gate = new PocketRift(TYPE, level);
		gate.configure(player.getUUID(), mode, 400);
		gate.setPos(at);
		gate.setYRot(yaw);
		return gate;
	}

	/** Looks up the current entrance rift in its remembered dimension. */
	private static PocketRift entranceEntity(ServerPlayer player, PocketRealms.Cell cell) {
		// Returns null when no dimension is recorded, the id does not parse, the level is not
		// loaded, or the entity is absent or not a rift.
		ResourceLocation id = cell.entranceDimension == null
				? null : ResourceLocation.tryParse(cell.entranceDimension);
		ServerLevel level = id == null ? null
				: player.server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
		return level != null && cell.entrance != null
				&& level.getEntity(cell.entrance) instanceof PocketRift gate ? gate : null;
	}

	/** Whether a point lies within the cell's usable volume. */
	static boolean insideBounds(PocketRealms.Cell cell, Vec3 at) {
		// Example: centre (0, 64, 0) allows x and z from -17.5 to 18.5 and y from 64 to 100.
		BlockPos center = cell.center();
		return Math.abs(at.x - center.getX() - .5) <= 18
				&& Math.abs(at.z - center.getZ() - .5) <= 18
				&& at.y >= center.getY() && at.y <= center.getY() + 36;
	}

	/** Finds a rift site three blocks ahead, preferring grounded spots up to two blocks lower. */
	private static Vec3 riftInFront(ServerLevel level, ServerPlayer player) {
		// Example: a player at y 70 on a slope tests y 70, 69 and 68 three blocks ahead and takes
		// the first grounded one; descent stops at the first unsafe spot, then ungrounded sites at
		// the block Y and the exact player Y are tried.
		Vec3 ahead = player.position().add(forward(player).scale(3));
		BlockPos feet = BlockPos.containing(ahead);
		// Refuse where the player may not interact.
		if (!level.mayInteract(player, feet)) return null;
		for (int down = 0; down <= 2; down++) {
			Vec3 at = new Vec3(ahead.x, feet.getY() - down, ahead.z);
			if (!safeRift(level, player, at, false)) break;
			if (grounded(level, at)) return at;
		}
		for (double y : new double[] { feet.getY(), player.getY() }) {
			Vec3 at = new Vec3(ahead.x, y, ahead.z);
			if (safeRift(level, player, at, false)) return at;
		}
		return null;
	}

	/** Tries the remembered gate position first, then nearby grounded and finally any safe sites. */
	private static Vec3 reopenSite(ServerLevel level, ServerPlayer player, Vec3 gate) {
		// Loads the chunk so the safety checks see real blocks.
		level.getChunk(BlockPos.containing(gate));
		if (safeRift(level, player, gate, false)) return gate;
		// Grounded sites are preferred; the second pass accepts any safe site.
		Vec3 site = findRiftSite(level, player, gate, null, true);
		return site != null ? site : findRiftSite(level, player, gate, null, false);
	}

	/** Searches outward in rings, upward before downward, for a safe rift site. */
	private static Vec3 findRiftSite(ServerLevel level, ServerPlayer player, Vec3 desired,
			PocketRealms.Cell cell, boolean onGround) {
		// Order: Chebyshev ring radius 0 to 5, then height offset 0 to 5 trying above before
		// below, returning the first block-centred site that passes; a null cell skips the bounds
		// test.
		BlockPos base = BlockPos.containing(desired);
		level.getChunk(base);
		for (int radius = 0; radius <= 5; radius++)
			for (int dy = 0; dy <= 5; dy++)
				for (int sign : new int[] { 1, -1 }) {
					if (dy == 0 && sign < 0) continue;
					for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
						// Keeps only the outer ring of the square so closer cells are tried first.
						if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
						Vec3 at = Vec3.atBottomCenterOf(base.offset(dx, dy * sign, dz));
						if ((cell == null || insideBounds(cell, at)) && safeRift(level, player, at, onGround))
							return at;
					}
				}
		return null;
	}

	/**
	 * Minecraft yaw 0 faces +z; yaw 90 gives (-1, 0, 0).
	 */
	private static Vec3 forward(ServerPlayer player) {
		double yaw = Math.toRadians(player.getYRot());
		return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
	}

	private static boolean safeRift(ServerLevel level, ServerPlayer player, Vec3 at, boolean onGround) {
		// Box is 2.6 wide and 3.3 tall, slightly larger than the rift entity.
		AABB box = new AABB(at.x - 1.3, at.y, at.z - 1.3, at.x + 1.3, at.y + 3.3, at.z + 1.3);
		return level.getWorldBorder().isWithinBounds(box)
				&& at.y >= level.getMinBuildHeight() + 1
				&& at.y + 4 < level.getMaxBuildHeight()
				&& (!onGround || grounded(level, at)) && level.noCollision(player, box)
				&& !level.containsAnyLiquid(box) && ProtectionShields.admits(level, player, box);
	}

	private static boolean grounded(ServerLevel level, Vec3 at) {
		BlockPos below = BlockPos.containing(at).below();
		// Grounded means the block under the site has a sturdy top face.
		return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
	}

	/** Handles a player touching a rift: the exit (mode 2) leaves the realm, the entrance (mode 1) enters it. */
	static void enter(PocketRift rift, ServerPlayer player) {
		// Contact is ignored while riding, during the cooldown, or once the cell has no time left;
		// a missing cell also reads as zero.
		if (player.isPassenger() || player.getPersistentData().getLong(COOLDOWN) > now(player)
				|| remainingTicks(rift) <= 0)
			return;
		Component combat = CombatTag.refusalText(player);
		if (combat != null) {
			// The combat refusal is shown once per 20 ticks instead of every contact tick.
			if (player.tickCount % 20 == 0) player.displayClientMessage(combat, true);
			return;
		}
		// Ignore the gate the player has just come out of.
		CompoundTag latch = player.getPersistentData().getCompound(EXIT_LATCH);
		// Distance squared under 4 means within 2 blocks of the latched gate.
		if (latch.getString("dimension").equals(player.level().dimension().location().toString())
				&& rift.position().distanceToSqr(new Vec3(
						latch.getDouble("x"), latch.getDouble("y"), latch.getDouble("z"))) < 4) return;
		PocketRealms records = PocketRealms.get(player.server);
		PocketRealms.Cell cell = records.find(rift.owner());
		if (cell == null) {
			// A rift whose owner has no cell is removed.
			rift.discard();
			return;
		}
		if (rift.visualMode() == 2) {
			// Only the private exit offers return.
			if (!isInside(player) || !rift.getUUID().equals(cell.exit)) return;
			CompoundTag visit = player.getPersistentData().getCompound(VISIT);
			// Invaders cannot use the exit and get a throttled message.
			if (visit.getBoolean("invader")) {
				if (player.tickCount % 20 == 0) player.displayClientMessage(
						ArcanaText.tr("arcana.pocket.invader_exit"), true);
				return;
			}
			// The visit owner is the realm owner, so admitted guests of this realm may also leave
			// here.
			if (!visit.hasUUID("owner") || !visit.getUUID("owner").equals(rift.owner())) return;
			if (cell.entranceAt != null && cell.entranceDimension != null) {
				// Return beside the current entrance, which may have moved since entry.
				double yaw = Math.toRadians(cell.entranceYaw);
				// Lands 1.8 blocks behind the entrance relative to its yaw; yaw 0 gives entranceAt
				// + (0, 0, -1.8).
				Vec3 at = cell.entranceAt.add(Math.sin(yaw) * 1.8, 0, -Math.cos(yaw) * 1.8);
				visit.putString("dimension", cell.entranceDimension);
				visit.putDouble("x", at.x); visit.putDouble("y", at.y); visit.putDouble("z", at.z);
				visit.putDouble("gateX", cell.entranceAt.x);
				visit.putDouble("gateY", cell.entranceAt.y);
				visit.putDouble("gateZ", cell.entranceAt.z);
				visit.putFloat("gateYaw", cell.entranceYaw);
			}
			leave(player);
			// Still inside means the return failed, so the returning flag is cleared again.
			if (!isInside(player)) {
				// A successful return renews the cell's record.
				cell.refresh(now(player));
				records.setDirty();
			} else player.getPersistentData().getCompound(VISIT).remove("returning");
			return;
		}
		// Entering needs the cell's current entrance rift, in its recorded dimension, touched from
		// outside the pocket dimension.
		if (rift.visualMode() != 1 || isInside(player)
				|| !rift.getUUID().equals(cell.entrance)
				|| !rift.level().dimension().location().toString().equals(cell.entranceDimension))
			return;
		if (!PocketWhitelist.admits(cell, rift.owner(), player.getUUID())) {
			// The 40 tick cooldown keeps the rejection message from repeating every tick.
			player.getPersistentData().putLong(COOLDOWN, now(player) + 40);
			player.displayClientMessage(ArcanaText.tr("arcana.pocket.whitelist.not_listed"), true);
			return;
		}
		ServerLevel realm = player.server.getLevel(DIMENSION);
		if (realm == null) return;
		// prepareVisit handles its own failure message and cooldown.
		if (!prepareVisit(realm, records, rift.owner(), cell, player)) return;
		BlockPos center = cell.center();
		// Land just in front of the exit; cells without one use a fixed spot.
		double exitYaw = Math.toRadians(cell.exitYaw);
		// Example: exitYaw 0 lands at exitAt + (0, 0, 1.8); without an exit the target is 3 blocks
		// toward +z from the centre block, one above the floor.
		Vec3 desired = cell.exitAt == null ? new Vec3(center.getX() + .5, center.getY() + 1, center.getZ() + 3.5)
				: cell.exitAt.add(-Math.sin(exitYaw) * 1.8, 0, Math.cos(exitYaw) * 1.8);
		Vec3 arrival = landing(realm, player, desired);
		// With no grounded landing, the exact target is still used if the player fits there in
		// mid-air inside the cell; drift then adds slow falling.
		boolean aloft = arrival == null && cell.exitAt != null && insideBounds(cell, desired)
				&& hovering(realm, player, desired);
		if (aloft) arrival = desired;
		if (arrival == null || !insideBounds(cell, arrival)) {
			// A failed arrival sets a short cooldown against immediate retries.
			player.getPersistentData().putLong(COOLDOWN, now(player) + 40);
			player.displayClientMessage(ArcanaText.tr("arcana.pocket.arrival_blocked"), true);
			return;
		}
		// A fresh record replaces any earlier visit, so returning and invader start unset.
		CompoundTag visit = new CompoundTag();
		visit.putUUID("owner", rift.owner());
		visit.putString("dimension", player.level().dimension().location().toString());
		// Return to the side from which the player crossed.
		double gateYaw = Math.toRadians(rift.getYRot());
		Vec3 normal = new Vec3(-Math.sin(gateYaw), 0, Math.cos(gateYaw));
		// Example: gate yaw 0 gives normal (0, 0, 1); a player standing at larger z than the gate
		// gets side 1 and returns at the gate plus (0, 0, 1.8).
		double side = player.position().subtract(rift.position()).dot(normal) > 0 ? 1 : -1;
		Vec3 returnAt = rift.position().add(normal.scale(side * 1.8));
		visit.putDouble("x", returnAt.x); visit.putDouble("y", returnAt.y); visit.putDouble("z", returnAt.z);
		// The gate position lets the entrance be reopened here later.
		visit.putDouble("gateX", rift.getX()); visit.putDouble("gateY", rift.getY()); visit.putDouble("gateZ", rift.getZ());
		visit.putFloat("gateYaw", rift.getYRot());
		// Facing to restore on return.
		visit.putFloat("yaw", player.getYRot());
		visit.putFloat("pitch", player.getXRot());
		player.getPersistentData().put(VISIT, visit);
		// Arrival faces yaw 180, toward negative z; with an exit yaw of 0, as open sets from
		// outside, that faces the exit.
		if (transport(player, realm, arrival, 180, 0)) {
			if (aloft) drift(player, realm, arrival);
			cell.refresh(now(player));
			records.setDirty();
			player.displayClientMessage(ArcanaText.tr(player.getUUID().equals(rift.owner())
					? "arcana.pocket.entered_own" : "arcana.pocket.entered"), true);
		} else if (isInside(player)) {
			leave(player);
		} else {
			player.getPersistentData().remove(VISIT);
		}
	}

	/** Loads the cell's chunks and builds its room once. */
	static void prepare(ServerLevel level, PocketRealms records, UUID owner,
			PocketRealms.Cell cell) {
		// Throws a Refusal when the cell does not fit the border, then loads the 3 by 3 chunks
		// around the centre.
		BlockPos center = cell.center();
		if (!withinBorder(level, cell)) throw Refusal.of("arcana.pocket.refusal.border");
		for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
			level.getChunk(center.getX() / 16 + x, center.getZ() / 16 + z);
		if (!cell.built) {
			// Build the room only once, never on every arrival.
			for (int y = -4; y <= 0; y++) {
				// Radius grows from 8 at four blocks below to 12 at floor level, forming an
				// inverted dome under the floor.
				int radius = 12 + y;
				for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
					double distance = Math.sqrt(x * x + z * z);
					if (distance > radius) continue;
					Block block = y < 0 ? Blocks.OBSIDIAN : Blocks.POLISHED_BLACKSTONE;
					// Later assignments override earlier ones: amethyst rim and checkered ring,
					// then crying obsidian spokes on axes and diagonals between 2 and 10, then a
					// chiseled centre within 2.
					if (y == 0 && (distance >= 11 || Math.abs(distance - 7) < .5 && (x + z) % 2 == 0))
						block = Blocks.AMETHYST_BLOCK;
					if (y == 0 && (Math.abs(x) == Math.abs(z) || x == 0 || z == 0) && distance > 2 && distance < 10)
						block = Blocks.CRYING_OBSIDIAN;
					if (y == 0 && distance <= 2) block = Blocks.CHISELED_POLISHED_BLACKSTONE;
					level.setBlock(center.offset(x, y, z), block.defaultBlockState(), FLAGS);
				}
			}
			// Eight pillars at radius 10, one every 45 degrees; i = 1 gives x = round(7.07) = 7
			// and z = 7.
			for (int i = 0; i < 8; i++) {
				double angle = i * Math.PI / 4;
				int x = (int) Math.round(Math.sin(angle) * 10);
				int z = (int) Math.round(Math.cos(angle) * 10);
				// Wall blocks at heights 1 and 2, a sea lantern at 3, and an amethyst cluster at
				// 4.
				for (int y = 1; y <= 3; y++) level.setBlock(center.offset(x, y, z),
						(y == 3 ? Blocks.SEA_LANTERN : Blocks.POLISHED_BLACKSTONE_WALL).defaultBlockState(), FLAGS);
				level.setBlock(center.offset(x, 4, z), Blocks.AMETHYST_CLUSTER.defaultBlockState(), FLAGS);
			}
			// Low wall around the rim.
			for (int x = -12; x <= 12; x++) for (int z = -12; z <= 12; z++) {
				double d = Math.sqrt(x * x + z * z);
				// Only columns whose distance lies between 11 and 12 get the rim wall.
				if (d < 11 || d > 12) continue;
				level.setBlock(center.offset(x, 1, z), Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState(), FLAGS);
			}
			// The flag is saved with the records, so later calls only load chunks.
			cell.built = true;
			records.setDirty();
		}
	}

	/** Whether the whole cell fits inside the world border. */
	private static boolean withinBorder(ServerLevel level, PocketRealms.Cell cell) {
		// Checks 21 to 22 blocks sideways, 5 below and 41 above the centre, wider than
		// insideBounds so the whole built room fits.
		BlockPos center = cell.center();
		return level.getWorldBorder().isWithinBounds(new AABB(center.getX() - 21, center.getY() - 5,
				center.getZ() - 21, center.getX() + 22, center.getY() + 41, center.getZ() + 22));
	}

	/** Prepares the cell for a visit; on failure sets a cooldown and sends an inside player out. */
	private static boolean prepareVisit(ServerLevel level, PocketRealms records, UUID owner,
			PocketRealms.Cell cell, ServerPlayer player) {
		// Border refusals and other runtime failures from prepare both become a cooldown and a
		// message.
		try {
			prepare(level, records, owner, cell);
			return true;
		} catch (RuntimeException failure) {
			player.getPersistentData().putLong(COOLDOWN, now(player) + 40);
			player.displayClientMessage(ArcanaText.tr("arcana.pocket.unavailable"), true);
			if (isInside(player)) leave(player);
			return false;
		}
	}

	/** Completes an interrupted return or re-expels a trespasser from a still-valid owner realm. */
	static void recover(ServerPlayer player) {
		// Drop the exit latch once the player has moved away from it.
		CompoundTag latch = player.getPersistentData().getCompound(EXIT_LATCH);
		// The latch is dropped in another dimension or beyond 4 blocks (squared distance over 16).
		if (!latch.isEmpty() && (!latch.getString("dimension").equals(
				player.level().dimension().location().toString())
				|| player.position().distanceToSqr(new Vec3(latch.getDouble("x"),
				latch.getDouble("y"), latch.getDouble("z"))) > 16))
			player.getPersistentData().remove(EXIT_LATCH);
		// Outside the pocket dimension a leftover visit record is meaningless and removed.
		if (!isInside(player)) {
			player.getPersistentData().remove(VISIT);
			return;
		}
		CompoundTag visit = player.getPersistentData().getCompound(VISIT);
		PocketRealms records = PocketRealms.get(player.server);
		PocketRealms.Cell cell = visit.hasUUID("owner") ? records.find(visit.getUUID("owner")) : null;
		if (cell == null) {
			// A cell-less occupant waits out a pending return's cooldown, then is sent out again.
			if (visit.getBoolean("returning")
					&& player.getPersistentData().getLong(COOLDOWN) > now(player)) return;
			leave(player);
			return;
		}
		// Pull strays back into the cell.
		if (!withinTravelBounds(cell, player.position())
				|| player.getY() < player.serverLevel().getMinBuildHeight() + 8
				|| records.foreignSanctuary(cell, player.position())) {
			Vec3 arrival = recoveryLanding(player, cell);
			transport(player, player.serverLevel(), arrival, player.getYRot(), player.getXRot());
		}
		// Cleared on each call, so falls inside the realm do not build up damage between calls.
		player.fallDistance = 0;
		// Normal stay: whitelist rechecked for non-invaders, and the cell re-prepared every 100
		// ticks, which only reloads chunks once built.
		if (!visit.getBoolean("returning")
				&& withinBorder(player.serverLevel(), cell)) {
			if (!visit.getBoolean("invader")
					&& !PocketWhitelist.admits(cell, visit.getUUID("owner"), player.getUUID())) {
				PocketWhitelist.sendOut(player);
				return;
			}
			if (player.tickCount % 100 == 0)
				prepareVisit(player.serverLevel(), records, visit.getUUID("owner"), cell, player);
			return;
		}
		// Outside the border, or a pending return whose cooldown has passed: send the player out.
		if (!visit.getBoolean("returning")
				|| player.getPersistentData().getLong(COOLDOWN) <= now(player))
			leave(player);
	}

	/** Whether the position lies within TRAVEL_RADIUS blocks of the cell centre. */
	static boolean withinTravelBounds(PocketRealms.Cell cell, Vec3 position) {
		// Non-finite coordinates fail, so such positions count as strays; the reference point is
		// the bottom centre of the block above the centre.
		return Double.isFinite(position.x) && Double.isFinite(position.y) && Double.isFinite(position.z)
				&& position.distanceToSqr(Vec3.atBottomCenterOf(cell.center().above())) <= 250000;
	}

	/** Finds a landing at the cell centre or on rings of radius 8 and 16 around it. */
	static Vec3 recoveryLanding(ServerPlayer player, PocketRealms.Cell cell) {
		BlockPos center = cell.center();
		// Up to 17 candidates: the centre, then eight points at 45 degree steps on radius 8 and
		// then 16; radius 8 with i = 2 gives x + 8.
		for (int radius : new int[] { 0, 8, 16 })
			for (int i = 0; i < (radius == 0 ? 1 : 8); i++) {
				double angle = i * Math.PI / 4;
				Vec3 desired = new Vec3(center.getX() + .5 + Math.sin(angle) * radius,
						center.getY() + 1, center.getZ() + .5 + Math.cos(angle) * radius);
				Vec3 at = landing(player.serverLevel(), player, desired);
				if (at != null && insideBounds(cell, at)) return at;
			}
		// No landing found: fall back to a point high above the centre.
		return new Vec3(center.getX() + .5, center.getY() + 40, center.getZ() + .5);
	}

	/** Marks the visit as returning and sends the player outside. */
	static void leave(ServerPlayer player) {
		// getCompound gives an unattached empty tag when the key is absent, which is why the tag
		// is put back below.
		CompoundTag visit = player.getPersistentData().getCompound(VISIT);
		// Persist the intent before travel.
		visit.putBoolean("returning", true);
		player.getPersistentData().put(VISIT, visit);
		// The cooldown makes recover wait 40 ticks before retrying a failed return.
		player.getPersistentData().putLong(COOLDOWN, now(player) + 40);
		try {
			returnOutside(player, visit);
		} catch (RuntimeException failure) {
			player.displayClientMessage(ArcanaText.tr("arcana.pocket.return_unavailable"), true);
		}
	}

	private static void returnOutside(ServerPlayer player, CompoundTag visit) {
		// First choice is the recorded world: a grounded landing near the return point, else a
		// mid-air fit there; the pocket dimension itself is never a target.
		ResourceLocation id = ResourceLocation.tryParse(visit.getString("dimension"));
		ServerLevel target = id == null ? null : player.server.getLevel(
				ResourceKey.create(Registries.DIMENSION, id));
		Vec3 at = null; boolean aloft = false;
		float yaw = visit.getFloat("yaw"), pitch = visit.getFloat("pitch");
		if (target != null && !isPocket(target)) {
			Vec3 back = new Vec3(visit.getDouble("x"), visit.getDouble("y"), visit.getDouble("z"));
			at = landing(target, player, back);
			if (at == null && hovering(target, player, back)) {
				at = back;
				aloft = true;
			}
		}
		if (at == null) {
			// Never strand a player merely because the original world/gate is gone.
			aloft = false;
			// Fallback uses the overworld spawn, first at the heightmap top, then at the stored
			// spawn position, facing the spawn angle.
			target = player.server.overworld();
			BlockPos spawn = target.getSharedSpawnPos();
			target.getChunk(spawn);
			int y = target.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ());
			at = landing(target, player, new Vec3(spawn.getX() + 0.5, y, spawn.getZ() + 0.5));
			if (at == null) at = landing(target, player, Vec3.atBottomCenterOf(spawn));
			yaw = target.getSharedSpawnAngle();
			pitch = 0;
		}
		if (at == null) {
			// A fallback failure keeps the returning flag and retries after the cooldown.
			player.getPersistentData().putLong(COOLDOWN, now(player) + 40);
			player.displayClientMessage(ArcanaText.tr("arcana.pocket.return_blocked"), true);
			return;
		}
		// The latch and removal of the visit record only happen on confirmed arrival.
		if (transport(player, target, at, yaw, pitch)) {
			if (aloft) drift(player, target, at);
			// Latch the outside gate so it is not re-entered at once.
			CompoundTag latch = new CompoundTag();
			latch.putString("dimension", visit.getString("dimension"));
			latch.putDouble("x", visit.getDouble("gateX"));
			latch.putDouble("y", visit.getDouble("gateY"));
			latch.putDouble("z", visit.getDouble("gateZ"));
			player.getPersistentData().put(EXIT_LATCH, latch);
			player.getPersistentData().remove(VISIT);
		}
	}

	/** Whether the player fits at a mid-air point. */
	private static boolean hovering(ServerLevel level, ServerPlayer player, Vec3 at) {
		// Same checks as landing without the ground and magma tests; the box is the player's box
		// moved to the point and widened by 0.05 sideways.
		if (!Double.isFinite(at.x) || !Double.isFinite(at.y) || !Double.isFinite(at.z)
				|| at.y < level.getMinBuildHeight() + 1 || at.y + 2 >= level.getMaxBuildHeight())
			return false;
		AABB box = player.getBoundingBox().move(at.subtract(player.position()))
				.inflate(0.05, 0, 0.05);
		return level.getWorldBorder().isWithinBounds(box) && level.noCollision(player, box)
				&& !level.containsAnyLiquid(box) && ProtectionShields.admits(level, player, box);
	}

	/** Grants slow falling scaled to the height above the ground below. */
	private static void drift(ServerPlayer player, ServerLevel level, Vec3 at) {
		// Players without positive gravity get no effect.
		if (player.getGravity() <= 0) return;
		int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
				Mth.floor(at.x), Mth.floor(at.z));
		// Example: 30 blocks above ground gives 60 + 90 = 150 ticks; 5 blocks gives 75, raised to
		// 100; the 1200 cap is reached near 380 blocks.
		int ticks = Mth.clamp(60 + (int) Math.max(0, at.y - ground) * 3, 100, 1200);
		player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, ticks, 0, false, false, true));
	}

	/** Finds a nearby spot on a sturdy, non-magma block that the player fits into. */
	static Vec3 landing(ServerLevel level, ServerPlayer player, Vec3 desired) {
		// Rejects non-finite targets and x or z beyond 2.999998E7 in magnitude.
		if (!Double.isFinite(desired.x) || !Double.isFinite(desired.y) || !Double.isFinite(desired.z)
				|| Math.abs(desired.x) > 2.999998E7 || Math.abs(desired.z) > 2.999998E7)
			return null;
		BlockPos base = BlockPos.containing(desired);
		level.getChunk(base);
		// Search order matches findRiftSite with ring radius up to 4 and height offsets up to 6; a
		// spot needs a sturdy, non-magma floor, room for the player, no liquid, border clearance
		// and shield admission.
		for (int r = 0; r <= 4; r++)
			for (int dy = 0; dy <= 6; dy++)
				for (int sign : new int[] { 1, -1 }) {
					if (dy == 0 && sign < 0) continue;
					for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
						if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
						BlockPos pos = base.offset(dx, dy * sign, dz);
						// Keeps one block above the bottom and room for the player's height below
						// the build limit.
						if (pos.getY() < level.getMinBuildHeight() + 1
								|| pos.getY() + 2 >= level.getMaxBuildHeight())
							continue;
						Vec3 at = Vec3.atBottomCenterOf(pos);
						AABB box = player.getBoundingBox().move(at.subtract(player.position()))
								.inflate(.05, 0, .05);
						if (level.getWorldBorder().isWithinBounds(box)
								&& level.getBlockState(pos.below())
										.isFaceSturdy(level, pos.below(), Direction.UP)
							&& level.noCollision(player, box) && !level.containsAnyLiquid(box)
								&& !level.getBlockState(pos.below()).is(Blocks.MAGMA_BLOCK)
									&& ProtectionShields.admits(level, player, box))
								return at;
					}
				}
		return null;
	}

	/** Teleports the player and reports whether they arrived near the target point. */
	static boolean transport(ServerPlayer player, ServerLevel target, Vec3 at, float yaw, float pitch) {
		// Closing the menu and setting the cooldown first also stops the destination rift from
		// firing as the player arrives.
		player.closeContainer();
		player.getPersistentData().putLong(COOLDOWN, now(player) + 40);
		// Marks this teleport as allowed for allowedTransit checks.
		TRANSITING.add(player.getUUID());
		try {
			// The empty set means the coordinates and angles are absolute.
			player.teleportTo(target, at.x, at.y, at.z, Set.of(), yaw, pitch);
		} catch (RuntimeException failure) {
			player.displayClientMessage(ArcanaText.tr("arcana.pocket.path_blocked"), true);
		} finally {
			TRANSITING.remove(player.getUUID());
		}
		// Success means the same level and within 2 blocks (squared distance under 4), so a thrown
		// or redirected teleport reports false.
		boolean arrived = player.serverLevel() == target && player.position().distanceToSqr(at) < 4;
		if (arrived) {
			// Momentum, fall distance and fire are cleared only after a confirmed arrival.
			player.setDeltaMovement(Vec3.ZERO);
			player.fallDistance = 0;
			player.clearFire();
			target.playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
					SoundSource.PLAYERS, 0.55F, 0.65F);
		}
		return arrived;
	}

}
