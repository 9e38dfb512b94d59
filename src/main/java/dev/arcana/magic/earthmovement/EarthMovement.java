package dev.arcana.magic.earthmovement;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.combo.ComboService;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.earthspike.EarthSpikeGround;
import dev.arcana.magic.progression.RankProgression;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.WildShape;
import dev.arcana.magic.server.WindFlight;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectBidirectionalIterator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Earth Movement: while toggled on, earth is moved under the caster to raise them on a column, sink
 * them into a hollow, or open a way ahead. Every moved block is tracked by its origin and returned
 * there when it is no longer needed.
 */
@EventBusSubscriber(modid = "arcana")
public final class EarthMovement {
	/** The catalog id. */
	public static final String SPELL = "arcana:earth_movement";

	/** The ability-guard name this feature audits under. */
	static final String FEATURE = "Earth Movement";

	/** Block update flags used for moved blocks. */
	private static final int FLAGS = 18;
	/** Most block operations per tick. */
	private static final int BUDGET = 12;
	/** Ticks a block spends in flight. */
	private static final int FLIGHT = 6;
	/** Scale from capped horizontal speed to how far ahead the column is prepared. */
	private static final double LEAD = 5.0;
	/** Ticks after the column last carried the caster during which they still count as riding. */
	private static final int GRACE = 30;
	/** Farthest distance, in blocks, a block flies back to its origin from. */
	private static final double HOME = 24.0;
	/** Marks a block that is carried rather than standing in the world. */
	private static final long CARRIED = Long.MIN_VALUE;
	/** Depth at which a hollow becomes a closed pocket. */
	private static final int POCKET = 3;
	/** Descent speed in blocks per tick. */
	private static final double SINK_SPEED = 0.18;

	/**
	 * One block this avatar moved: where it came from, what it was, where it is now and the shape
	 * it currently shows there.
	 */
	private static final class Moved {
		/** The block's first home. */
		final long origin;
		/** What was at {@link #origin} before the avatar touched it. */
		final BlockState original;
		/** Dug out of a hollow the caster sank into or carved. */
		final boolean hollow;
		/** Taken from a wall ahead; returned once the caster has passed. */
		boolean passage;
		/** A falling block held up above a dug cell; paid for only when it is picked up. */
		boolean heaped;
		/** A falling block held up above a dug cell; paid for only when it is picked up. */
		boolean held;
		/** The cell it last left; where its flight starts. */
		long from;
		/** Where it is now; {@link #CARRIED} while carried. */
		long at = CARRIED;
		/** The shape currently shown in the world. */
		BlockState shown;

		Moved(long origin, BlockState original, boolean hollow) {
			this.origin = origin;
			this.original = original;
			this.hollow = hollow;
			from = origin;
			shown = original;
		}
	}

	/** A block in flight to {@code pos}, landing at tick {@code due}. */
	private record Landing(Moved moved, long pos, long due, int tries) {
		Landing(Moved moved, long pos, long due) {
			this(moved, pos, due, 0);
		}
	}

	/** One caster's state: everything moved, carried and in flight, and the column's status. */
	private static final class Rider {
		final ServerLevel level;
		/** The newest movement input's vertical direction: positive rises, negative sinks. */
		int intent;
		long heard;
		/** Last tick the column carried the caster; starts long ago without overflowing {@code now - x}. */
		long ridingAt = Long.MIN_VALUE / 4;
		/** Last tick the caster asked to rise. */
		long risingAt = Long.MIN_VALUE / 4;
		long warned = Long.MIN_VALUE / 4;
		/** Last tick a mastery point was awarded. */
		long practiced = Long.MIN_VALUE / 4;
		/** Blocks now standing in the world, by position. */
		final Long2ObjectLinkedOpenHashMap<Moved> placed = new Long2ObjectLinkedOpenHashMap<>();
		/** Every moved block, by origin. */
		final Long2ObjectOpenHashMap<Moved> origins = new Long2ObjectOpenHashMap<>();
		/** Blocks taken and not yet put down. */
		final ArrayDeque<Moved> carried = new ArrayDeque<>();
		final List<Landing> landing = new ArrayList<>();
		/** Ground level per column, recorded once. */
		final Long2IntOpenHashMap surface = new Long2IntOpenHashMap();
		/** Hollow blocks dug per column. */
		final Long2ObjectOpenHashMap<ArrayList<Moved>> hollows = new Long2ObjectOpenHashMap<>();
		final List<EarthMovementPackets.Move> shown = new ArrayList<>();
		/** Counts of digs and placements, for debugging. */
		final Map<String, Integer> tally = new TreeMap<>();
		/** Blocks taken from walls ahead, returned once the caster has passed. */
		final List<Moved> passage = new ArrayList<>();
		boolean pushing;
		/** Direction of the push, in degrees. */
		float pushYaw;
		long pushHeard;
		/** Feet level where the caster started sinking; {@link Integer#MIN_VALUE} when not sinking. */
		int sinkTop = Integer.MIN_VALUE;
		/** The caster's position last tick. */
		Vec3 last;
		/** Caster movement since the previous tick. */
		Vec3 motion = Vec3.ZERO;
		/** The caster's box, widened for latency; null when settling without a caster. */
		AABB body;
		/** Ground under the caster when last riding. */
		double floorY = Double.NaN;
		/** Feet height when last riding. */
		double rodeY = Double.NaN;
		int turn;
		boolean raised;
		boolean sunk;
		boolean pocket;
		boolean riseBlocked;
		boolean sinkBlocked;
		boolean carveBlocked;
		/** Last published status mask; only changes are sent. */
		int flags = -1;
		int work;
		/** Blocks moved since the last mastery check. */
		int moved;

		Rider(ServerLevel level) {
			this.level = level;
		}
	}

	private static final Map<UUID, Rider> riders = new HashMap<>();
	/** True while posting a probing break event, so {@link #broken} ignores it. */
	private static boolean probing;

	private EarthMovement() {
	}

	/** The highest the column lifts, in blocks: 8 at base, two more a mastery level. */
	public static int maxHeight(int mastery) {
		// Example: mastery 3 gives 14. The mastery level is clamped to 0 through 10, so the height
		// is 8 to 28.
		return 8 + 2 * Math.clamp(mastery, 0, 10);
	}

	/** The deepest the caster sinks, in blocks: 4 at base, one more a mastery level. */
	public static int maxDepth(int mastery) {
		// Example: mastery 3 gives 7. The depth is 4 to 14.
		return 4 + Math.clamp(mastery, 0, 10);
	}

	/** Whether the spell is learned and toggled on. */
	public static boolean on(ServerPlayer player) {
		MagicProfile data = MagicServer.INSTANCE.profile(player);
		return data.toggles.contains(SPELL) && data.spells.contains(SPELL);
	}

	/** Turn the spell on or off. Turning it on needs the spell learned, the rank, and the feature enabled. */
	public static void toggle(ServerPlayer player) {
		if (!player.isAlive() || player.isSpectator())
			throw Refusal.of("arcana.common.refusal.state");
		MagicProfile data = MagicServer.INSTANCE.profile(player);
		if (!data.spells.contains(SPELL))
			throw Refusal.of("arcana.earth_movement.refusal.unlearned");
		boolean on = !data.toggles.contains(SPELL);
		if (on)
			RankProgression.require(player, SPELL);
		if (on && Guard.off(FEATURE))
			throw Refusal.of("arcana.earth_movement.refusal.switched_off");
		if (on)
			data.toggles.add(SPELL);
		else
			data.toggles.remove(SPELL);
		ComboService.toggleChanged(player, SPELL, on);
		data.save(player);
		Rider rider = riders.remove(player.getUUID());
		// The riding state is read before release() discards the rider. Otherwise a caster
		// toggling off in mid-air would lose the fall spare.
		boolean riding = rider != null && player.serverLevel().getGameTime() - rider.ridingAt <= GRACE;
		if (rider != null)
			release(player, rider);
		// The spare is only needed when the column was carrying the caster and they are now
		// airborne. A grounded caster cannot take fall damage from the column vanishing.
		if (!on && riding && !player.onGround())
			spare(player, rider);
		MagicSounds.at(player, on ? "ward_on" : "ward_off");
		MagicServer.notice(player, "INFO", on
				? ArcanaText.tr("arcana.earth_movement.on",
						Component.keybind("key.jump"))
				: ArcanaText.tr("arcana.earth_movement.off"));
		MagicServer.INSTANCE.sync(player, false);
		PacketDistributor.sendToPlayer(player, new EarthMovementPackets.State((byte) 0));
	}

	/** One input packet from the client; ignored unless the spell is on. */
	static void input(ServerPlayer player, int direction, boolean pushing, float yaw) {
		if (!on(player))
			return;
		Rider rider = rider(player);
		long now = player.serverLevel().getGameTime();
		rider.intent = Math.clamp(direction, -1, 1);
		rider.heard = now;
		if (direction > 0)
			rider.risingAt = now;
		rider.pushing = pushing;
		rider.pushYaw = yaw;
		if (pushing)
			rider.pushHeard = now;
	}

	private static Rider rider(ServerPlayer player) {
		Rider rider = riders.get(player.getUUID());
		// A rider belongs to one level. When the player is seen in another level, the old rider's
		// blocks are settled in their own level before a fresh rider is made.
		if (rider == null || rider.level != player.serverLevel()) {
			if (rider != null)
				settle(rider, null);
			rider = new Rider(player.serverLevel());
			riders.put(player.getUUID(), rider);
		}
		return rider;
	}

	/** Whether the column carried this player within the grace period. */
	public static boolean exempt(ServerPlayer player) {
		Rider rider = riders.get(player.getUUID());
		return rider != null && player.serverLevel().getGameTime() - rider.ridingAt <= GRACE;
	}

	/** A fall spare kept for a while after the rider is gone. */
	private record Spare(long until, double floorY, double rodeY) {}

	private static final Map<UUID, Spare> spared = new HashMap<>();

	private static void spare(ServerPlayer player, Rider rider) {
		if (rider == null || Double.isNaN(rider.floorY))
			return;
		// The spare lasts 120 ticks after the rider is gone. It keeps the last floor and ride
		// height so a fall that starts after release is still measured against the column.
		spared.put(player.getUUID(), new Spare(player.serverLevel().getGameTime() + 120, rider.floorY,
				rider.rodeY));
	}

	/** Whether a fall of this distance is spared, by the live rider or a recent spare. */
	public static boolean sparedFall(ServerPlayer player, float distance) {
		Rider rider = riders.get(player.getUUID());
		if (rider != null && exempt(player) && spares(player, distance, rider.floorY, rider.rodeY))
			return true;
		Spare spare = spared.get(player.getUUID());
		return spare != null && player.serverLevel().getGameTime() <= spare.until()
				&& spares(player, distance, spare.floorY(), spare.rodeY());
	}

	/** Spared when the feet are not far below the recorded floor and the fall is within the ridden
	 * height above that floor plus three blocks. */
	private static boolean spares(ServerPlayer player, float distance, double floorY, double rodeY) {
		// Example: with floorY 64 and rodeY 72, a fall of up to 11 blocks is spared, provided the
		// feet are at or above 62.5. A fall well past the old floor is not covered.
		return player.getY() >= floorY - 1.5 && distance <= rodeY - floorY + 3.0;
	}

	/** Each tick: drop riders whose spell is off, and step the rest. A failed step releases everything. */
	@SubscribeEvent
	public static void tick(ServerTickEvent.Pre event) {
		for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
			// A feature switched off by the guard forces the toggle off for everyone who has it
			// on. The client is told the state is cleared, and the rider is then released by the
			// branch below.
			if (on(player) && Guard.off(FEATURE)) {
				MagicProfile data = MagicServer.INSTANCE.profile(player);
				data.toggles.remove(SPELL);
				data.save(player);
				MagicServer.INSTANCE.sync(player, false);
				PacketDistributor.sendToPlayer(player, new EarthMovementPackets.State((byte) 0));
			}
			if (!on(player)) {
				Rider rider = riders.remove(player.getUUID());
				if (rider != null)
					Guard.always(FEATURE, player, () -> release(player, rider));
				continue;
			}
			Rider rider = riders.get(player.getUUID());
			if (rider == null)
				continue;
			// If a step throws, the rider is removed before its blocks are returned. The fall
			// spare is kept, so the caster is not hurt by the column disappearing.
			if (!Guard.run(FEATURE, player, () -> step(player, rider))) {
				riders.remove(player.getUUID());
				Guard.always(FEATURE, player, () -> release(player, rider));
				spare(player, rider);
			}
		}
	}

	@SubscribeEvent
	public static void fall(LivingFallEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		// If the landing rule itself fails, the fall is cancelled rather than risking damage.
		Guard.rule(FEATURE + " (landing)", () -> {
			if (sparedFall(player, event.getDistance()))
				event.setCanceled(true);
		}, () -> event.setCanceled(true));
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		Rider rider = riders.remove(event.getEntity().getUUID());
		// A logged-out player may no longer be a ServerPlayer instance. In that case the blocks
		// are settled without a body, so nothing is left unreturned.
		if (rider != null && event.getEntity() instanceof ServerPlayer player)
			Guard.always(FEATURE, player, () -> release(player, rider));
		else if (rider != null)
			Guard.always(FEATURE, () -> settle(rider, null));
		spared.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void travel(PlayerEvent.PlayerChangedDimensionEvent event) {
		end(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void death(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			end(player.getUUID());
			Guard.always(FEATURE,
					() -> PacketDistributor.sendToPlayer(player, new EarthMovementPackets.State((byte) 0)));
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void broken(BlockEvent.BreakEvent event) {
		// The probing flag skips the break events posted by permitted() itself. Running at LOWEST
		// priority means a break cancelled by any other handler is left alone.
		if (probing || event.isCanceled() || !(event.getLevel() instanceof ServerLevel level) || riders.isEmpty())
			return;
		Guard.always(FEATURE, () -> {
			long key = event.getPos().asLong();
			for (Rider rider : riders.values()) {
				Moved moved = rider.level == level ? rider.placed.get(key) : null;
				if (moved == null || flying(rider, moved))
					continue;
				// A block that still looks like its original breaks normally and drops itself, so
				// only the record is dropped. A packed or reshaped block would drop the wrong
				// item, so the event is cancelled and the original's drops are spawned by hand.
				if (moved.shown.getBlock() == moved.original.getBlock()) {
					// Unchanged look: the ordinary break drops the original, so only the record goes.
					rider.placed.remove(key);
					forget(rider, moved);
					return;
				}
				event.setCanceled(true);
				rider.placed.remove(key);
				forget(rider, moved);
				level.setBlock(event.getPos(), Blocks.AIR.defaultBlockState(), 3);
				if (!event.getPlayer().getAbilities().instabuild)
					Block.dropResources(moved.original, level, event.getPos());
				return;
			}
		});
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		riders.clear();
		spared.clear();
	}

	private static void end(UUID id) {
		Rider rider = riders.remove(id);
		if (rider != null)
			Guard.always(FEATURE, () -> settle(rider, null));
	}

	/** Return everything, lifting the caster out of a pocket first. */
	private static void release(ServerPlayer player, Rider rider) {
		liftOut(player, rider);
		settle(rider, player.getBoundingBox());
	}

	/** Move a sunk caster up to the pocket entrance, if every cell between is one of ours and empty
	 * and there is room at the top. */
	private static void liftOut(ServerPlayer player, Rider rider) {
		// The lift happens only when the feet are at least half a block below the entrance. Every
		// cell between must be one of our dug origins and currently replaceable, and the body must
		// fit at the entrance height. Otherwise the caster stays where they are.
		if (rider.sinkTop == Integer.MIN_VALUE || rider.level != player.serverLevel() || player.getY() >= rider.sinkTop - 0.5)
			return;
		AABB box = player.getBoundingBox();
		for (long column : columns(box)) {
			for (int y = Mth.floor(box.minY + 0.0001); y < rider.sinkTop; y++) {
				BlockPos pos = BlockPos.of(cell(column, y));
				if (!rider.origins.containsKey(pos.asLong()) || !rider.level.getBlockState(pos).canBeReplaced())
					return;
			}
		}
		if (!rider.level.noCollision(player, box.move(0, rider.sinkTop - player.getY(), 0)))
			return;
		player.teleportTo(player.getX(), rider.sinkTop, player.getZ());
		player.resetFallDistance();
	}

	/** Land everything in flight, return every block to its origin from the bottom up, and drop
	 * what is still carried. Blocks over or under the body are left in place. */
	private static void settle(Rider rider, AABB body) {
		rider.body = body;
		// The landings are iterated over a copy because land() removes entries and may re-add
		// carried blocks. Every in-flight block lands before homing starts, so its position is
		// final.
		for (Landing landing : List.copyOf(rider.landing))
			land(rider, landing, true);
		rider.landing.clear();
		ArrayList<Moved> all = new ArrayList<>(rider.origins.values());
		// Blocks are returned lowest origin first, so each block goes back onto ground that is
		// already restored. This also lets packed falling blocks turn back into their originals
		// once their support is home.
		all.sort(Comparator.comparingInt(moved -> BlockPos.getY(moved.origin)));
		for (Moved moved : all) {
			// While a body is present, blocks at or above the feet within the footprint, and
			// blocks the body stands on, are skipped. This stops settle from entombing the caster
			// or pulling the floor away.
			if (body != null && (overhead(body, BlockPos.of(moved.origin)) ||
					moved.at != CARRIED && holds(body, BlockPos.of(moved.at))))
				continue;
			home(rider, moved, true);
		}
		for (Moved moved : List.copyOf(rider.carried)) {
			if (moved.at == CARRIED)
				Block.dropResources(moved.original, rider.level,
						body == null ? BlockPos.of(moved.origin) : BlockPos.containing(body.getCenter()));
		}
		rider.carried.clear();
		flush(rider);
	}

	/** Whether the cell reaches above the body's feet within its slightly widened footprint. */
	private static boolean overhead(AABB body, BlockPos pos) {
		// The footprint is widened by 0.05 and the lower bound is shifted 0.001 above the feet, so
		// a cell the feet rest exactly on does not count as overhead.
		return pos.getY() + 1 > body.minY + 0.001 && pos.getX() + 1 > body.minX - 0.05 &&
				pos.getX() < body.maxX + 0.05 && pos.getZ() + 1 > body.minZ - 0.05 && pos.getZ() < body.maxZ + 0.05;
	}

	private static boolean holds(AABB body, BlockPos pos) {
		// The cell must lie strictly below the feet and under the unwidened footprint, so only the
		// floor the body actually stands on counts.
		return pos.getY() < body.minY && pos.getX() + 1 > body.minX && pos.getX() < body.maxX &&
				pos.getZ() + 1 > body.minZ && pos.getZ() < body.maxZ;
	}

	private static void step(ServerPlayer player, Rider rider) {
		ServerLevel level = rider.level;
		long now = level.getGameTime();
		rider.work = 0;
		// Input older than 10 ticks is treated as released, so a lost packet cannot keep the
		// column rising or sinking.
		if (now - rider.heard > 10)
			rider.intent = 0;
		boolean able = player.isAlive() && !player.isSpectator() && !player.isPassenger() && !player.isInWater() &&
				!player.isInLava() && !player.getAbilities().flying && !player.isFallFlying() && !player.isSleeping() &&
				!player.onClimbable() && !WildShape.shaped(player) && !WindFlight.active(player);
		Vec3 position = player.position();
		// Motion is measured from the server's own positions across ticks, not from client input.
		// The first tick has no previous position and reads as zero.
		Vec3 velocity = rider.last == null ? Vec3.ZERO : position.subtract(rider.last);
		rider.last = position;
		rider.motion = velocity;
		landings(rider, now);
		if (!able) {
			rider.intent = 0;
			publish(player, rider);
			flush(rider);
			return;
		}

		double feet = player.getY();
		int below = Mth.floor(feet + 0.0001) - 1;
		AABB box = player.getBoundingBox();
		// Widen the body by the distance it may cover before the next packet arrives.
		double slack = 0.05 + velocity.horizontalDistance() * (player.connection.latency() / 50.0 + 1.0);
		rider.body = box.inflate(slack, 0, slack);
		// Horizontal speed is capped at 0.6 blocks per tick before scaling, so the lead is at most
		// 3 blocks. For example, 0.3 blocks per tick prepares 1.5 blocks ahead.
		double lead = Math.min(0.6, Math.hypot(velocity.x, velocity.z)) * LEAD;
		boolean pushing = rider.pushing && now - rider.pushHeard <= 10;
		// While pushing, the probe box sits 0.7 blocks toward the yaw. Otherwise it follows the
		// motion by the lead, and a caster who is nearly still uses their own box. The max() guard
		// avoids dividing by zero.
		AABB ahead = pushing
				? box.move(Math.cos(Math.toRadians(rider.pushYaw)) * 0.7, 0, Math.sin(Math.toRadians(rider.pushYaw)) * 0.7)
				: velocity.horizontalDistanceSqr() < 1.0e-4 ? box
						: box.move(velocity.x / Math.max(1.0e-4, velocity.horizontalDistance()) * lead, 0,
								velocity.z / Math.max(1.0e-4, velocity.horizontalDistance()) * lead);
		long[] footprint = columns(box);
		long[] reach = columns(box.minmax(ahead));
		LongOpenHashSet keep = new LongOpenHashSet();
		// keep holds the cells under every column from the body to the lead box. take() and tidy()
		// must not recycle or send these home while the caster may step onto them.
		for (long column : reach)
			keep.add(cell(column, below));
		rider.raised = false;
		for (long column : footprint) {
			if (rider.placed.containsKey(cell(column, below)))
				rider.raised = true;
		}
		int mastery = SpellMastery.level(player, SPELL);
		// On the ground, on a raised column, or over solid blocks under the footprint.
		boolean onGround = player.onGround() || rider.raised || standing(level, footprint, below);
		// The pocket entrance follows the feet while sinking and is dropped once the body leaves the hollow.
		int level0 = Mth.floor(feet + 0.0001);
		boolean inHollow = false;
		for (long column : footprint) {
			if (rider.origins.containsKey(cell(column, level0)))
				inHollow = true;
		}
		// The entrance is dropped once the feet are outside any hollow and not at entrance level,
		// so a new sink starts from the current ground.
		if (rider.sinkTop != Integer.MIN_VALUE && !inHollow && level0 != rider.sinkTop)
			rider.sinkTop = Integer.MIN_VALUE;
		// The entrance is set to the current feet only when starting a sink on the ground, or when
		// the feet are at or above the old entrance. Sinking further down never lowers it.
		if (rider.intent < 0 && !rider.raised && onGround &&
				(rider.sinkTop == Integer.MIN_VALUE || level0 >= rider.sinkTop))
			rider.sinkTop = level0;
		// How far the feet are below the pocket entrance.
		int depth = rider.sinkTop == Integer.MIN_VALUE ? 0 : Math.max(0, rider.sinkTop - level0);
		// A zero-depth entrance with no hollows left and no sink intent is cleared, so a finished
		// sink leaves no stale state.
		if (depth == 0 && rider.sinkTop != Integer.MIN_VALUE && rider.hollows.isEmpty() && rider.intent >= 0)
			rider.sinkTop = Integer.MIN_VALUE;
		rider.sunk = depth >= 1 && !rider.raised && inHollow && earthBelow(player, box);
		// Three or more blocks deep inside a hollow counts as a pocket. There, blocks are carried
		// rather than heaped, the rim and overflow are skipped, and the roof is closed.
		boolean pocket = inHollow && depth >= 3;
		rider.pocket = pocket;
		clearBody(player, rider, box, below);
		if (rider.intent > 0)
			clearAbove(player, rider, box);
		if (pushing && (!rider.sunk || pocket))
			openWay(player, rider, ahead, feet);
		closeBehind(player, rider, box);
		// Held while not falling fast over solid ground; settling for a while after a rise.
		boolean held = velocity.y > -0.4 && earthBelow(player, box);
		// For 30 ticks after the last rise request, an airborne caster over earth is still
		// supported. This bridges the gap while the column catches up with a jump.
		boolean settling = now - rider.risingAt <= GRACE && !player.onGround() && held;
		// Height is only measured when it matters, because the count walks down up to 64 cells.
		int height = !rider.raised && !settling && rider.intent <= 0 ? 0 : height(level, rider, player, below);
		int cap = maxHeight(mastery);
		BlockPos under = BlockPos.containing(player.getX(), below, player.getZ());
		// At the cap, a rise is still allowed while the cell under the caster is empty, so a
		// column one short of the cap can finish its top block.
		rider.riseBlocked = height > cap || height == cap && !level.getBlockState(under).canBeReplaced();
		rider.sinkBlocked = !rider.raised && depth >= maxDepth(mastery);
		if (rider.intent > 0) {
			rider.risingAt = now;
			// A rise needs ground or a ride within the last 2 ticks (FLIGHT / 3). A caster already
			// falling cannot build a column under themselves.
			if (!rider.riseBlocked && (onGround || now - rider.ridingAt <= FLIGHT / 3))
				support(player, rider, reach, below, keep, false);
		} else if (rider.intent < 0) {
			if (!rider.sinkBlocked && (onGround || rider.sunk || rider.raised))
				descend(player, rider, footprint, below, feet, pocket);
		} else if (settling && height <= cap) {
			support(player, rider, footprint, below, keep, false);
		} else if (rider.raised) {
			support(player, rider, reach, below, keep, true);
		}
		rider.carveBlocked = false;
		if (!pocket && (rider.sunk || rider.intent < 0 && onGround))
			carveAhead(player, rider, ahead, feet);
		shapeHollow(player, rider, reach, pocket ? 0 : depth, box);
		if (pocket && rider.intent <= 0)
			closeAbove(player, rider, footprint, box);
		slump(player, rider);
		unpack(rider);
		// Laid blocks are only tidied away while the caster stands on real ground and is not
		// rising or settling.
		if (!rider.raised && rider.intent <= 0 && !settling && player.onGround())
			tidy(player, rider, keep);
		if (!pocket)
			overflow(player, rider);
		// While the column carries the caster, fall damage is reset and the spare is measured from here.
		boolean riding = (rider.raised || rider.sunk) && velocity.y > -0.4 || settling ||
				rider.intent != 0 && held;
		if (riding) {
			rider.ridingAt = now;
			rider.floorY = groundUnder(level, rider, player, below);
			rider.rodeY = feet;
			player.resetFallDistance();
		}
		// Mastery grows with the blocks moved: a point per ten, at most once a second.
		if (rider.moved >= 10) {
			// Example: 25 blocks moved in one tick gives one point, and the count restarts at 0,
			// so the extra 15 are not carried over.
			if (now - rider.practiced >= 20) {
				rider.practiced = now;
				SpellMastery.award(player, SPELL, 1);
			}
			rider.moved = 0;
		}
		publish(player, rider);
		flush(rider);
	}

	private static long column(int x, int z) {
		// A column key is a packed BlockPos with y = 0. cell() swaps in a y, so both use the same
		// long encoding.
		return BlockPos.asLong(x, 0, z);
	}

	private static long cell(long column, int y) {
		return BlockPos.asLong(BlockPos.getX(column), y, BlockPos.getZ(column));
	}

	private static long[] columns(AABB box) {
		// The bounds are pulled in by 0.02, so a box that only grazes a neighbouring column does
		// not claim it. A 0.6-wide box centred in a block covers one column.
		int x0 = Mth.floor(box.minX + 0.02), x1 = Mth.floor(box.maxX - 0.02);
		int z0 = Mth.floor(box.minZ + 0.02), z1 = Mth.floor(box.maxZ - 0.02);
		long[] result = new long[(x1 - x0 + 1) * (z1 - z0 + 1)];
		int i = 0;
		for (int x = x0; x <= x1; x++) {
			for (int z = z0; z <= z1; z++)
				result[i++] = column(x, z);
		}
		return result;
	}

	/** Whether any loaded cell under the footprint has collision. */
	private static boolean standing(ServerLevel level, long[] footprint, int below) {
		for (long column : footprint) {
			BlockPos pos = BlockPos.of(cell(column, below));
			if (loaded(level, pos) && !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty())
				return true;
		}
		return false;
	}

	private static boolean loaded(ServerLevel level, BlockPos pos) {
		// A cell counts as loaded only when it is inside build height, its chunk is already
		// present without loading, and block ticking is active there. Block reads elsewhere would
		// load or touch inactive chunks.
		return !level.isOutsideBuildHeight(pos) && level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null &&
				level.shouldTickBlocksAt(pos);
	}

	private static int height(ServerLevel level, Rider rider, ServerPlayer player, int below) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(Mth.floor(player.getX()), below,
				Mth.floor(player.getZ()));
		int count = 0;
		// Our own blocks count as empty, so the measured height is the column's height above
		// natural ground. The count stops at 64.
		while (count < 64 && (rider.placed.containsKey(pos.asLong()) || level.getBlockState(pos).isAir())) {
			count++;
			pos.move(Direction.DOWN);
		}
		return count;
	}

	/** The top of the first natural solid cell under the caster, skipping our own blocks and at most
	 * two empty cells; otherwise one block below the feet. */
	private static int groundUnder(ServerLevel level, Rider rider, ServerPlayer player, int below) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(Mth.floor(player.getX()), below,
				Mth.floor(player.getZ()));
		int air = 0;
		for (int i = 0; i < 64 && !level.isOutsideBuildHeight(pos); i++, pos.move(Direction.DOWN)) {
			if (rider.placed.containsKey(pos.asLong()))
				continue;
			if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty())
				return pos.getY() + 1;
			if (++air > 2)
				break;
		}
		// With nothing solid within reach, the floor is taken as two blocks below the feet level.
		return below + 1 - 2;
	}

	private static boolean earthBelow(ServerPlayer player, AABB box) {
		return !player.level().noCollision(player, new AABB(box.minX, box.minY - 1.6, box.minZ,
				box.maxX, box.minY, box.maxZ));
	}

	private static int top(ServerLevel level, long column, int fromY) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(BlockPos.getX(column), fromY, BlockPos.getZ(column));
		if (!loaded(level, pos))
			return Integer.MIN_VALUE;
		// The search looks down at most 40 cells and returns the first cell that is neither air
		// nor replaceable. Integer.MIN_VALUE means unloaded or nothing found.
		for (int i = 0; i < 40 && !level.isOutsideBuildHeight(pos); i++, pos.move(Direction.DOWN)) {
			BlockState state = level.getBlockState(pos);
			if (!state.isAir() && !state.canBeReplaced())
				return pos.getY();
		}
		return Integer.MIN_VALUE;
	}

	/** Ground the spell may move: accepted earth, no block entity, relocatable, a full block, not
	 * farmland or path, and breakable with hardness up to 3.5. */
	static boolean earth(ServerLevel level, BlockPos pos, BlockState state) {
		if (!EarthSpikeGround.accepts(state) || state.hasBlockEntity() || state.is(Tags.Blocks.RELOCATION_NOT_SUPPORTED))
			return false;
		if (state.is(Blocks.FARMLAND) || state.is(Blocks.DIRT_PATH) || !state.isCollisionShapeFullBlock(level, pos))
			return false;
		float hardness = state.getDestroySpeed(level, pos);
		// A negative hardness marks an unbreakable block and is refused.
		return hardness >= 0.0F && hardness <= 3.5F;
	}

	/** Whether the caster may take the earth at pos: what rests on it must be air, ours, decoration,
	 * or a full block that is not an unholdable falling block. */
	private static boolean mayTake(ServerPlayer player, Rider rider, BlockPos pos) {
		ServerLevel level = rider.level;
		if (!loaded(level, pos))
			return false;
		BlockState state = level.getBlockState(pos);
		if (!earth(level, pos, state))
			return false;
		BlockPos up = pos.above();
		BlockState there = level.getBlockState(up);
		// A full falling block on top may stay only if it can be held up. Any other non-full,
		// non-decoration block resting on the earth blocks the take.
		if (!there.isAir() && !rider.placed.containsKey(up.asLong()) && !decoration(there) &&
				(!there.isCollisionShapeFullBlock(level, up) ||
						there.getBlock() instanceof FallingBlock && !holdable(rider, up, there)))
			return false;
		return permitted(player, rider, pos, state);
	}

	/** Building rights, protections, no other rider's block, no fluid next to it, and an uncancelled
	 * probing break event. */
	private static boolean permitted(ServerPlayer player, Rider rider, BlockPos pos, BlockState state) {
		ServerLevel level = rider.level;
		if (!loaded(level, pos) || !player.getAbilities().mayBuild || !level.mayInteract(player, pos) ||
				!ProtectionShields.permits(level, pos, player))
			return false;
		if (claimed(rider, pos.asLong()))
			return false;
		for (Direction direction : Direction.values()) {
			// Any fluid next to the cell refuses the take, so digging never opens a path for fluid
			// to flow.
			if (!level.getFluidState(pos.relative(direction)).isEmpty())
				return false;
		}
		// The probe is a real BreakEvent, so other handlers that veto breaking also veto taking.
		// The flag makes broken() ignore this synthetic event, and finally clears it even if a
		// handler throws.
		probing = true;
		try {
			return !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled();
		} finally {
			probing = false;
		}
	}

	/** A falling earth block that may be held up in place when the cell under it is dug. */
	private static boolean holdable(Rider rider, BlockPos pos, BlockState state) {
		// A block is holdable only when it is earth and not already ours or another rider's.
		// Otherwise two records would track one cell.
		return state.getBlock() instanceof FallingBlock && earth(rider.level, pos, state) &&
				!rider.origins.containsKey(pos.asLong()) && !claimed(rider, pos.asLong());
	}

	/** Whether the block at pos props up a falling block that may not be left unsupported. */
	private static boolean props(Rider rider, BlockPos pos) {
		BlockPos above = pos.above();
		if (!loaded(rider.level, above))
			return false;
		BlockState over = rider.level.getBlockState(above);
		if (over.getBlock() instanceof FallingBlock && !rider.placed.containsKey(above.asLong()))
			return !holdable(rider, above, over) || !rider.origins.containsKey(pos.asLong());
		return false;
	}

	/** Lift a block, first paying for a held one that is still in place. */
	private static boolean pick(ServerPlayer player, Rider rider, Moved moved) {
		// A held block was put in place without payment. The first pick pays for it and re-checks
		// the permission at its current cell.
		if (moved.held && moved.at != CARRIED) {
			if (!permitted(player, rider, BlockPos.of(moved.at), moved.original) || !pay(player, rider))
				return false;
			moved.held = false;
		}
		return lift(rider, moved);
	}

	/** Whether another rider in the same level owns this cell. */
	private static boolean claimed(Rider self, long key) {
		// With fewer than two riders no other rider can own a cell, so the scan is skipped.
		if (riders.size() < 2)
			return false;
		for (Rider other : riders.values()) {
			if (other != self && other.level == self.level &&
					(other.placed.containsKey(key) || other.origins.containsKey(key)))
				return true;
		}
		return false;
	}

	private static boolean hollowedByOther(Rider self, long column) {
		if (riders.size() < 2)
			return false;
		for (Rider other : riders.values()) {
			if (other != self && other.level == self.level) {
				ArrayList<Moved> open = other.hollows.get(column);
				if (open != null && !open.isEmpty())
					return true;
			}
		}
		return false;
	}

	/** The shape a block takes at pos: an unsupported falling block is packed solid, and snowy
	 * follows the block above. */
	private static BlockState shape(ServerLevel level, BlockPos pos, BlockState state) {
		BlockState result = state;
		if (state.getBlock() instanceof FallingBlock &&
				FallingBlock.isFree(level.getBlockState(pos.below())))
			result = packed(state);
		if (result.hasProperty(BlockStateProperties.SNOWY))
			result = result.setValue(BlockStateProperties.SNOWY, level.getBlockState(pos.above()).is(BlockTags.SNOW));
		return result;
	}

	/** The solid form of a falling block: sandstone for sand, concrete for concrete powder,
	 * cobblestone otherwise. */
	private static BlockState packed(BlockState state) {
		if (state.is(Blocks.SAND))
			return Blocks.SANDSTONE.defaultBlockState();
		if (state.is(Blocks.RED_SAND))
			return Blocks.RED_SANDSTONE.defaultBlockState();
		if (state.is(Blocks.GRAVEL))
			return Blocks.COBBLESTONE.defaultBlockState();
		ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		// Concrete powder of any namespace maps to the same-named concrete block. An unknown name
		// resolves to air and falls back to cobblestone.
		if (key.getPath().endsWith("_concrete_powder")) {
			Block hard = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(key.getNamespace(),
					key.getPath().replace("_concrete_powder", "_concrete")));
			if (hard != Blocks.AIR)
				return hard.defaultBlockState();
		}
		return Blocks.COBBLESTONE.defaultBlockState();
	}

	/** Whether the block in a cell still counts as the one shown: the same block, or both soil, since
	 * dirt, grass, mycelium and podzol turn into each other on their own. */
	private static boolean same(BlockState here, BlockState shown) {
		if (here.getBlock() == shown.getBlock())
			return true;
		return soil(here) && soil(shown);
	}

	private static boolean soil(BlockState state) {
		return state.is(Blocks.DIRT) || state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.MYCELIUM) || state.is(Blocks.PODZOL);
	}

	/** Spend the mana for one block, warning at most every five seconds when short. */
	private static boolean pay(ServerPlayer player, Rider rider) {
		MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(SPELL);
		if (spell == null)
			return false;
		double cost = SpellEvolution.mana(player, spell);
		if (ManaPool.spend(player, cost))
			return true;
		long now = rider.level.getGameTime();
		// The warning repeats at most every 100 ticks.
		if (now - rider.warned >= 100) {
			rider.warned = now;
			MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.earth_movement.unpaid"));
		}
		return false;
	}

	private static boolean mayPut(ServerPlayer player, Rider rider, Moved moved, BlockPos pos, BlockState state,
			boolean underCaster) {
		ServerLevel level = rider.level;
		if (!loaded(level, pos) || !level.getWorldBorder().isWithinBounds(pos) || !level.mayInteract(player, pos) ||
				!ProtectionShields.permits(level, pos, player))
			return false;
		BlockState here = level.getBlockState(pos);
		// Only empty, dry cells that no rider holds are accepted. Cells already placed by this
		// rider are refused, so put() never overwrites our own blocks.
		if (!here.canBeReplaced() || !here.getFluidState().isEmpty() || rider.placed.containsKey(pos.asLong()) ||
				claimed(rider, pos.asLong()))
			return false;
		Moved own = rider.origins.get(pos.asLong());
		// A block may not fill another block's origin unless it goes under the caster, so hollows
		// are not clogged with strangers.
		if ((!underCaster) && own != null && own != moved)
			return false;
		AABB cellBox = new AABB(pos).deflate(0.001);
		for (Entity entity : level.getEntities((Entity)null, cellBox,
				entity -> !(entity instanceof ItemEntity) && entity.isAlive() && !entity.isSpectator())) {
			// Any living non-item entity in the cell refuses the put. Under the caster the caster
			// alone is allowed, because the column slides in under their feet.
			if (!underCaster || entity != player)
				return false;
		}
		BlockState below = level.getBlockState(pos.below());
		// The event reports the state that will actually be placed.
		BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(
				BlockSnapshot.create(level.dimension(), level, pos), below, player) {
			// Both getters are overridden so listeners see the state that will actually be placed,
			// not what is in the snapshot.
			@Override public BlockState getPlacedBlock() { return state; }
			@Override public BlockState getState() { return state; }
		};
		return !NeoForge.EVENT_BUS.post(event).isCanceled();
	}

	/** Take one block into the avatar's keeping, paying for it: decoration on top breaks, the cell
	 * is emptied and the block is remembered by its origin. */
	private static Moved dig(ServerPlayer player, Rider rider, BlockPos pos, boolean hollow, String why) {
		ServerLevel level = rider.level;
		// Payment comes first, so a failed payment leaves the world untouched.
		if (!pay(player, rider))
			return null;
		rider.tally.merge("dug " + why, 1, Integer::sum);
		BlockState state = level.getBlockState(pos);
		long column = column(pos.getX(), pos.getZ());
		// The first dug y of a column is kept as its surface. Heap heights in setDown() are
		// measured from it.
		if (hollow && !rider.surface.containsKey(column))
			rider.surface.put(column, pos.getY());
		BlockPos above = pos.above();
		// Decoration on top is broken with drops before the cell is emptied, so it does not float
		// or drop without its support.
		if (decoration(level.getBlockState(above)))
			level.destroyBlock(above, true);
		vacate(rider, pos);
		Moved moved = new Moved(pos.asLong(), state, hollow);
		rider.origins.put(moved.origin, moved);
		if (hollow)
			rider.hollows.computeIfAbsent(column, key -> new ArrayList<>()).add(moved);
		rider.work++;
		rider.moved++;
		return moved;
	}

	/** Small things that rest on the ground and are broken when it is taken: plants, carpets, a
	 * single snow layer, and the lower half of double plants. */
	private static boolean decoration(BlockState state) {
		if (state.hasBlockEntity())
			return false;
		if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF))
			return state.getBlock() instanceof DoublePlantBlock &&
					state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER;
		return state.getBlock() instanceof BushBlock || state.getBlock() instanceof CarpetBlock ||
				state.getBlock() instanceof SnowLayerBlock && state.getValue(SnowLayerBlock.LAYERS) == 1;
	}

	/** Take a laid block back out of the world so it is carried. Fails while it props up a falling
	 * block; a block that is gone from its cell is forgotten. */
	private static boolean lift(Rider rider, Moved moved) {
		if (moved.at == CARRIED)
			return true;
		BlockPos pos = BlockPos.of(moved.at);
		// A block that still stands and props up a falling block may not be lifted. One that is in
		// flight or gone from its cell is not checked.
		if (!flying(rider, moved) && loaded(rider.level, pos) && same(rider.level.getBlockState(pos), moved.shown) && props(rider, pos))
			return false;
		rider.placed.remove(moved.at);
		moved.heaped = false;
		if (flying(rider, moved)) {
			// An in-flight block is cancelled without touching the world, since it has not been
			// set yet.
			rider.landing.removeIf(landing -> landing.moved == moved);
			moved.from = moved.at;
			moved.at = CARRIED;
			return true;
		}
		if (loaded(rider.level, pos) && same(rider.level.getBlockState(pos), moved.shown)) {
			vacate(rider, pos);
			moved.from = moved.at;
			moved.at = CARRIED;
			rider.work++;
			return true;
		}
		// The block in the cell is no longer ours, for example because it was replaced. Its record
		// is dropped without putting anything back.
		forget(rider, moved);
		return false;
	}

	/** Empty a cell. A falling block above it is held up in packed form instead of falling. */
	private static void vacate(Rider rider, BlockPos pos) {
		ServerLevel level = rider.level;
		// The update flags are the same as for every other moved block.
		level.setBlock(pos, Blocks.AIR.defaultBlockState(), FLAGS);
		BlockPos above = pos.above();
		if (!loaded(level, above))
			return;
		BlockState over = level.getBlockState(above);
		if (!(over.getBlock() instanceof FallingBlock))
			return;
		Moved mine = rider.placed.get(above.asLong());
		// Our block above that has changed from what we showed is no longer ours, so its record is
		// dropped before anything is held.
		if (mine != null && !flying(rider, mine) && !same(over, mine.shown)) {
			rider.placed.remove(above.asLong());
			forget(rider, mine);
			mine = null;
		}
		if (mine != null) {
			if (!flying(rider, mine)) {
				mine.shown = packed(over);
				set(level, above, mine.shown);
			}
		} else if (holdable(rider, above, over)) {
			// The held record's origin is its own cell, so returning it later means unpacking in
			// place.
			Moved held = new Moved(above.asLong(), over, false);
			held.held = true;
			held.at = held.origin;
			held.shown = packed(over);
			set(level, above, held.shown);
			rider.origins.put(held.origin, held);
			rider.placed.put(held.at, held);
		}
	}

	/** Whether the block is still in flight to the cell it is recorded at. */
	private static boolean flying(Rider rider, Moved moved) {
		for (Landing landing : rider.landing) {
			// Only a landing toward the current position counts. A stale landing left from an
			// earlier put does not.
			if (landing.moved == moved && landing.pos == moved.at)
				return true;
		}
		return false;
	}

	private static void forget(Rider rider, Moved moved) {
		rider.origins.remove(moved.origin);
		rider.passage.remove(moved);
		if (moved.hollow) {
			ArrayList<Moved> list = rider.hollows.get(column(BlockPos.getX(moved.origin), BlockPos.getZ(moved.origin)));
			if (list != null)
				list.remove(moved);
		}
		rider.carried.remove(moved);
	}

	/** Put a block at pos, at once or after a flight. */
	private static boolean put(ServerPlayer player, Rider rider, Moved moved, BlockPos pos, boolean now, boolean underCaster) {
		ServerLevel level = rider.level;
		BlockState look = shape(level, pos, moved.original);
		if (!mayPut(player, rider, moved, pos, look, underCaster))
			return false;
		rider.tally.merge("set " + (underCaster ? "under" : now ? "near" : "flown"), 1, Integer::sum);
		// carried.remove() reports whether the block was waiting to be put down.
		boolean waited = rider.carried.remove(moved);
		// A carried block that left far from the caster flies from the caster instead.
		if (waited && rider.last != null && BlockPos.of(moved.from).distToCenterSqr(rider.last) > 36.0)
			moved.from = BlockPos.containing(rider.last.add(0, 1, 0)).asLong();
		moved.heaped = false;
		moved.shown = look;
		moved.at = pos.asLong();
		rider.placed.put(moved.at, moved);
		// An immediate put animates for 3 ticks and a flown one for FLIGHT ticks. The world change
		// only happens at landing.
		rider.shown.add(new EarthMovementPackets.Move(moved.from, moved.at, Block.getId(look), (byte)(now ? 3 : FLIGHT)));
		if (now) {
			set(level, pos, look);
		} else {
			rider.landing.add(new Landing(moved, moved.at, level.getGameTime() + FLIGHT));
		}
		rider.work++;
		return true;
	}

	private static void set(ServerLevel level, BlockPos pos, BlockState state) {
		BlockState here = level.getBlockState(pos);
		if (!here.isAir() && here.canBeReplaced()) {
			// Replaceable blocks such as grass or snow break with their drops first.
			level.destroyBlock(pos, true);
		}
		level.setBlock(pos, state, FLAGS);
		// Scheduled ticks in the cell are cleared, so a packed or moved block gets no stale tick,
		// such as one that would make it fall.
		level.getBlockTicks().clearArea(new BoundingBox(pos));
	}

	private static void landings(Rider rider, long now) {
		if (rider.landing.isEmpty())
			return;
		// Iterating a copy is needed because land() removes the landing and may add retries.
		for (Landing landing : List.copyOf(rider.landing)) {
			if (landing.due <= now)
				land(rider, landing, false);
		}
	}

	private static void land(Rider rider, Landing landing, boolean finalLanding) {
		rider.landing.remove(landing);
		Moved moved = landing.moved;
		if (moved.at != landing.pos)
			return;
		ServerLevel level = rider.level;
		BlockPos pos = BlockPos.of(landing.pos);
		boolean free = loaded(level, pos) && level.getBlockState(pos).canBeReplaced() && level.getFluidState(pos).isEmpty();
		// Until the final landing, the cell must also be outside the widened body. Otherwise the
		// caster would be embedded. The final landing ignores the body.
		boolean clear = free && level.getEntities((Entity)null, new AABB(pos).deflate(0.001),
				entity -> !(entity instanceof ItemEntity) && entity.isAlive()).isEmpty() &&
				(finalLanding || rider.body == null || !rider.body.intersects(new AABB(pos)));
		// A heaped block with nothing under it goes back to being carried.
		if (clear && !finalLanding && moved.heaped && moved.at != moved.origin && unsupported(rider, pos)) {
			rider.placed.remove(moved.at);
			moved.from = moved.at;
			moved.heaped = false;
			moved.at = CARRIED;
			if (!rider.carried.contains(moved))
				rider.carried.add(moved);
			return;
		}
		if (clear) {
			BlockState look = shape(level, pos, moved.original);
			set(level, pos, look);
			moved.shown = look;
			// A block that lands at its origin in its original form is home and no longer tracked.
			// A packed one stays tracked until unpack() restores it.
			if (moved.at == moved.origin && !packed(moved))
				settleHome(rider, moved);
			return;
		}
		// A cell that is free but occupied is retried every 3 ticks, up to 20 times (about 60
		// ticks), before the block goes back to carried. The client is sent a move in place to
		// keep showing it.
		if (free && !finalLanding && landing.tries < 20) {
			rider.landing.add(new Landing(moved, landing.pos, level.getGameTime() + 3, landing.tries + 1));
			rider.shown.add(new EarthMovementPackets.Move(landing.pos, landing.pos, Block.getId(moved.shown), (byte)3));
			return;
		}
		// Blocked, unloaded, occupied too long or final: the block goes back to being carried.
		rider.placed.remove(moved.at);
		moved.from = moved.at;
		moved.heaped = false;
		moved.at = CARRIED;
		if (!rider.carried.contains(moved))
			rider.carried.add(moved);
		// A passage block that failed to land is listed again, so closeBehind() keeps trying to
		// return it.
		if (moved.passage && !rider.passage.contains(moved))
			rider.passage.add(moved);
	}

	private static boolean unsupported(Rider rider, BlockPos pos) {
		BlockPos down = pos.below();
		BlockState there = rider.level.getBlockState(down);
		// Our own block below counts as support even while it is still in flight.
		return there.canBeReplaced() && there.getFluidState().isEmpty() && !rider.placed.containsKey(down.asLong());
	}

	private static boolean packed(Moved moved) {
		return moved.shown.getBlock() != moved.original.getBlock();
	}

	/** A packed block back at its origin with support under it turns back into the original and
	 * is no longer tracked. */
	private static void unpack(Rider rider) {
		for (Moved moved : List.copyOf(rider.placed.values())) {
			if (moved.at != moved.origin || !packed(moved) || flying(rider, moved))
				continue;
			BlockPos pos = BlockPos.of(moved.at);
			// The original is restored only when it would not fall.
			if (!loaded(rider.level, pos) || FallingBlock.isFree(rider.level.getBlockState(pos.below())))
				continue;
			// The original is set back only when our packed block is still there. Either way the
			// record ends.
			if (same(rider.level.getBlockState(pos), moved.shown))
				set(rider.level, pos, moved.original);
			settleHome(rider, moved);
		}
	}

	/** The block is back home: stop tracking it. */
	private static void settleHome(Rider rider, Moved moved) {
		rider.placed.remove(moved.at);
		forget(rider, moved);
	}

	/** Send a block back to its origin. Quietly it is placed at once; otherwise it flies there. If
	 * the origin is not free, it is put back where it was or dropped. */
	private static void home(Rider rider, Moved moved, boolean quietly) {
		ServerLevel level = rider.level;
		BlockPos origin = BlockPos.of(moved.origin);
		if (moved.at == moved.origin) {
			if (!quietly)
				return;
			if (!flying(rider, moved)) {
				if (packed(moved) && loaded(level, origin) && same(level.getBlockState(origin), moved.shown) &&
						!FallingBlock.isFree(level.getBlockState(origin.below())))
					set(level, origin, moved.original);
				settleHome(rider, moved);
				return;
			}
		}
		// While a living entity stands in the origin, or the body is in the way on a non-quiet
		// return, the block cannot go home. A quiet return then gives up, dropping the block if it
		// is carried. A non-quiet return simply waits.
		if (loaded(level, origin) && (!level.getEntities((Entity)null, new AABB(origin).deflate(0.001),
				entity -> !(entity instanceof ItemEntity) && entity.isAlive()).isEmpty() ||
				!quietly && rider.body != null && rider.body.intersects(new AABB(origin)))) {
			if (quietly) {
				if (moved.at == CARRIED)
					Block.dropResources(moved.original, level, origin);
				forget(rider, moved);
			}
			return;
		}
		// Another of our blocks sits on this origin: lift it out of the way first.
		Moved squatter = rider.placed.get(moved.origin);
		long start = moved.at == CARRIED ? moved.from : moved.at;
		// A squatter of ours on the origin is moved out first, but only within 24 blocks (576
		// squared, HOME squared), and never when the caster stands on it.
		if (squatter != null && squatter != moved && !flying(rider, squatter) && loaded(level, origin) &&
				BlockPos.of(start).distSqr(origin) <= 576.0) {
			if (rider.body != null && holds(rider.body, origin))
				return;
			if (lift(rider, squatter) && !rider.carried.contains(squatter))
				rider.carried.add(squatter);
		}
		boolean wasCarried = moved.at == CARRIED;
		if (!lift(rider, moved))
			return;
		// A flight from more than 24 blocks away is not allowed, even when the origin is free.
		boolean free = BlockPos.of(moved.from).distSqr(origin) <= 576.0 && loaded(level, origin) &&
				level.getBlockState(origin).canBeReplaced() && level.getFluidState(origin).isEmpty();
		if (free) {
			rider.carried.remove(moved);
			moved.heaped = false;
			rider.placed.put(moved.origin, moved);
			moved.at = moved.origin;
			moved.shown = moved.original;
			if (quietly) {
				set(level, origin, moved.original);
				// A quiet return that actually moved still sends an animation from where the block
				// was.
				if (moved.from != moved.origin)
					rider.shown.add(new EarthMovementPackets.Move(moved.from, moved.origin, Block.getId(moved.original), (byte) FLIGHT));
				settleHome(rider, moved);
			} else {
				rider.shown.add(new EarthMovementPackets.Move(moved.from, moved.origin, Block.getId(moved.original), (byte) FLIGHT));
				rider.landing.add(new Landing(moved, moved.origin, level.getGameTime() + FLIGHT));
			}
			return;
		}
		if (!quietly && wasCarried && !loaded(level, origin)) {
			// An unloaded home cannot be checked: keep carrying the block.
			if (!rider.carried.contains(moved))
				rider.carried.add(moved);
			return;
		}
		// If the origin is taken, the block goes back to the cell it last left. If that cell is
		// occupied, unloaded or not replaceable, it is dropped as items instead. The drops go to
		// the body when that cell is unloaded.
		BlockPos at = BlockPos.of(moved.from);
		boolean occupied = rider.body != null && rider.body.intersects(new AABB(at)) ||
				!level.getEntities((Entity)null, new AABB(at).deflate(0.001),
						entity -> !(entity instanceof ItemEntity) && entity.isAlive()).isEmpty();
		if (occupied || !loaded(level, at) || !level.getBlockState(at).canBeReplaced() || !level.getFluidState(at).isEmpty())
			Block.dropResources(moved.original, level, !loaded(level, at) && rider.body != null ? BlockPos.containing(rider.body.getCenter()) : at);
		else
			set(level, at, moved.shown);
		forget(rider, moved);
	}

	private static boolean affords(ServerPlayer player, Rider rider, int blocks) {
		MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(SPELL);
		if (spell == null)
			return false;
		// The whole batch is checked before anything is dug. Nothing is spent here.
		if (ManaPool.canAfford(player, SpellEvolution.mana(player, spell) * blocks))
			return true;
		long now = rider.level.getGameTime();
		if (now - rider.warned >= 100) {
			rider.warned = now;
			MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.earth_movement.unpaid"));
		}
		return false;
	}

	/** Find a block for target: the one whose origin it is, a carried one, the farthest recyclable
	 * laid one, or a new one dug from the ring around. */
	private static Moved take(ServerPlayer player, Rider rider, BlockPos target, LongPredicate kept, boolean recycle) {
		Moved own = rider.origins.get(target.asLong());
		// A block's own origin is reused only when nothing of ours sits on it. When it stands in
		// the world, it must be a hollow block, or a non-kept cell the caster is not standing on.
		if (own != null && (own.at == CARRIED || !rider.placed.containsKey(BlockPos.offset(own.at, Direction.UP)) &&
				(own.hollow || !kept.test(own.at) && (rider.body == null || !holds(rider.body, BlockPos.of(own.at)))) &&
				lift(rider, own)))
			return own;
		// Carried blocks cost nothing to put down.
		for (Moved carried : rider.carried) {
			// Passage and hollow blocks are reserved for their own returns.
			if (!carried.passage && !carried.hollow)
				return carried;
		}
		// Recycle the farthest laid block that is not kept, not under another, and not in flight.
		Moved far = null; double farthest = 12.25;
		if (recycle) for (ObjectBidirectionalIterator<Long2ObjectMap.Entry<Moved>> iterator = rider.placed.long2ObjectEntrySet().iterator(); iterator.hasNext();) {
			Long2ObjectMap.Entry<Moved> entry = iterator.next();
			long key = entry.getLongKey(); Moved moved = entry.getValue();
			if (kept.test(key) || moved.hollow || moved.at == moved.origin ||
					rider.placed.containsKey(BlockPos.offset(key, Direction.UP)) || flying(rider, moved)) continue;
			double dx = BlockPos.getX(key) + 0.5 - player.getX(), dz = BlockPos.getZ(key) + 0.5 - player.getZ();
			double distance = dx * dx + dz * dz + BlockPos.getY(key) * 0.001;
			if (distance > farthest) { far = moved; farthest = distance; }
		}
		if (far != null && lift(rider, far))
			return far;
		BlockPos source = moat(player, rider, target);
		return source == null ? null : dig(player, rider, source, false, "moat");
	}

	/** The highest takeable top cell in the rings two to four around near; ties go to the direction
	 * closest to a compass that turns with every find. */
	private static BlockPos moat(ServerPlayer player, Rider rider, BlockPos near) {
		ServerLevel level = rider.level;
		int cx = near.getX(), cz = near.getZ(), fromY = near.getY() + 1;
		// Each find turns the compass by 137.5 degrees, so successive digs spread around the ring
		// instead of pitting one side.
		BlockPos best = null; double want = rider.turn * 137.5, bestOff = 0;
		for (int ring = 2; ring <= 4 && best == null; ring++) {
			for (int dx = -ring; dx <= ring; dx++) {
				for (int dz = -ring; dz <= ring; dz++) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) != ring)
						continue;
					long column = column(cx + dx, cz + dz);
					int y = top(level, column, fromY);
					// Lower tops are skipped once a candidate exists. Among equal tops, the one
					// closest to the compass wins.
					if (y == Integer.MIN_VALUE || (best != null && y < best.getY()))
						continue;
					double off = Math.abs(Mth.wrapDegrees(Math.toDegrees(Math.atan2(dz, dx)) - want));
					if (best != null && y == best.getY() && off >= bestOff)
						continue;
					BlockPos pos = BlockPos.of(cell(column, y));
					if (!rider.placed.containsKey(pos.asLong()) && mayTake(player, rider, pos)) {
						best = pos; bestOff = off;
					}
				}
			}
		}
		// Turn the compass only when a cell was found.
		if (best != null)
			rider.turn++;
		return best;
	}

	private static void clearBody(ServerPlayer player, Rider rider, AABB box, int below) {
		int x0 = Mth.floor(box.minX + 0.02), x1 = Mth.floor(box.maxX - 0.02);
		int z0 = Mth.floor(box.minZ + 0.02), z1 = Mth.floor(box.maxZ - 0.02);
		int y0 = Mth.floor(box.minY + 0.001), y1 = Mth.floor(box.maxY - 0.001);
		for (int x = x0; x <= x1; x++) {
			for (int z = z0; z <= z1; z++) {
				for (int y = y0; y <= y1; y++) {
					if (rider.work >= BUDGET)
						return;
					Moved moved = rider.placed.get(BlockPos.asLong(x, y, z));
					if (moved != null)
						home(rider, moved, false);
				}
			}
		}
	}

	private static void support(ServerPlayer player, Rider rider, long[] reach, int below,
			LongOpenHashSet keep, boolean recycle) {
		for (long column : reach) {
			if (rider.work >= BUDGET)
				return;
			BlockPos pos = BlockPos.of(cell(column, below));
			if (!loaded(rider.level, pos))
				continue;
			BlockState here = rider.level.getBlockState(pos);
			if (!here.canBeReplaced() || !here.getFluidState().isEmpty())
				continue;
			Moved moved = take(player, rider, pos, keep::contains, recycle);
			if (moved == null) {
				// No block to stand on: the rise stops.
				rider.riseBlocked = true;
				return;
			}
			if (!put(player, rider, moved, pos, true, true)) {
				// The block goes to the front of the queue, so the next take() reuses it first.
				if (moved.at == CARRIED && !rider.carried.contains(moved))
					rider.carried.addFirst(moved);
				rider.riseBlocked = true;
				return;
			}
			if (moved.at == moved.origin && !packed(moved))
				settleHome(rider, moved);
		}
	}

	/** Sink the floor under the footprint, once every natural cell there can be taken and paid for. */
	private static void descend(ServerPlayer player, Rider rider, long[] footprint, int below, double feet, boolean pocket) {
		// Example: at 100 ms latency, 0.6 + 0.18 × 3 = 1.14, which is capped at 0.95. The floor is
		// only taken when the feet are within 0.95 of its top.
		double lead = Math.min(0.95, 0.6 + 0.18 * (player.connection.latency() / 50.0 + 1.0));
		if (feet > below + 1 + lead)
			return;
		ServerLevel level = rider.level;
		LongOpenHashSet natural = new LongOpenHashSet();
		for (long column : footprint) {
			BlockPos pos = BlockPos.of(cell(column, below));
			if (rider.placed.containsKey(pos.asLong()))
				continue;
			BlockState state = level.getBlockState(pos);
			if (state.isAir() || state.canBeReplaced())
				continue;
			// One cell that may not be taken stops the whole descent.
			if (!mayTake(player, rider, pos)) {
				rider.sinkBlocked = true;
				return;
			}
			natural.add(pos.asLong());
		}
		// All natural cells are checked and paid for before any is dug, so the floor never sinks
		// unevenly on one side.
		if (!natural.isEmpty() && !affords(player, rider, natural.size())) {
			rider.sinkBlocked = true;
			return;
		}
		for (long column : footprint) {
			if (rider.work >= BUDGET)
				return;
			BlockPos pos = BlockPos.of(cell(column, below));
			Moved moved = rider.placed.get(pos.asLong());
			// In a pocket, our blocks underfoot are carried. Elsewhere they move down one cell, or
			// go home or to the rim.
			if (moved != null && pocket) {
				if (!pick(player, rider, moved)) {
					rider.sinkBlocked = true;
					return;
				}
				if (!rider.carried.contains(moved))
					rider.carried.add(moved);
			} else if (moved != null) {
				BlockPos down = pos.below();
				BlockState there = level.getBlockState(down);
				if (loaded(level, down) && there.canBeReplaced() && there.getFluidState().isEmpty()) {
					if (lift(rider, moved) && !put(player, rider, moved, down, true, true) && !rider.carried.contains(moved))
						rider.carried.addFirst(moved);
				} else {
					home(rider, moved, false);
					if (rider.placed.get(pos.asLong()) == moved && lift(rider, moved))
						// Could not go home: heap it on the rim instead.
						rim(player, rider, moved);
				}
			} else if (natural.contains(pos.asLong())) {
				Moved dug = dig(player, rider, pos, true, "sink");
				if (dug == null) {
					rider.sinkBlocked = true;
					return;
				}
				if (pocket) rider.carried.add(dug);
				else rim(player, rider, dug);
			}
		}
	}

	/** Close the pocket overhead: in each column, return the lowest block of ours missing above the head. */
	private static void closeAbove(ServerPlayer player, Rider rider, long[] footprint, AABB box) {
		int y0 = Mth.floor(box.maxY - 0.001) + 1;
		for (long column : footprint) {
			// The search stops below the entrance and at most 24 cells above the head.
			for (int y = y0; y < rider.sinkTop && y < y0 + 24; y++) {
				if (rider.work >= BUDGET)
					return;
				BlockPos pos = BlockPos.of(cell(column, y));
				Moved own = rider.origins.get(pos.asLong());
				if (own == null || own.at == own.origin || rider.placed.containsKey(pos.asLong()) || !rider.level.getBlockState(pos).canBeReplaced())
					continue;
				home(rider, own, false);
				// One block per column per tick, the lowest missing one, so the roof closes from
				// the bottom.
				break;
			}
		}
	}

	/** Clear the space above the head while rising: our own blocks are picked up, earth is dug, and
	 * both are carried. */
	private static void clearAbove(ServerPlayer player, Rider rider, AABB box) {
		int x0 = Mth.floor(box.minX + 0.02);
		int x1 = Mth.floor(box.maxX - 0.02);
		int z0 = Mth.floor(box.minZ + 0.02);
		int z1 = Mth.floor(box.maxZ - 0.02);
		int y0 = Mth.floor(box.maxY - 0.001);
		int y1 = Mth.floor(box.maxY + 0.6);
		for (int x = x0; x <= x1; x++) {
			for (int z = z0; z <= z1; z++) {
				for (int y = y0; y <= y1; y++) {
					if (rider.work >= BUDGET)
						return;
					BlockPos pos = new BlockPos(x, y, z);
					Moved placed = rider.placed.get(pos.asLong());
					if (placed != null) {
						if (pick(player, rider, placed) && !rider.carried.contains(placed))
							rider.carried.addFirst(placed);
					} else {
						BlockState state = rider.level.getBlockState(pos);
						if (state.isAir() || state.canBeReplaced() || !mayTake(player, rider, pos))
							continue;
						// A block dug below the entrance is a hollow block and is filled back
						// later. One above it is not.
						Moved moved = dig(player, rider, pos, rider.sinkTop != Integer.MIN_VALUE && pos.getY() < rider.sinkTop, "overhead");
						if (moved == null)
							return;
						rider.carried.addFirst(moved);
					}
				}
			}
		}
	}

	/** Open a way through the blocks ahead while pushing. Every block taken is marked
	 * {@link Moved#passage} and returned once the caster has passed. */
	private static void openWay(ServerPlayer player, Rider rider, AABB ahead, double feet) {
		ServerLevel level = rider.level;
		int x0 = Mth.floor(ahead.minX + 0.02), x1 = Mth.floor(ahead.maxX - 0.02);
		int z0 = Mth.floor(ahead.minZ + 0.02), z1 = Mth.floor(ahead.maxZ - 0.02);
		int y0 = Mth.floor(feet + 0.001), y1 = Mth.floor(ahead.maxY - 0.001);
		ArrayList<BlockPos> blocked = new ArrayList<>();
		boolean high = false;
		for (int x = x0; x <= x1; x++) {
			for (int z = z0; z <= z1; z++) {
				// Cells are scanned from the top down, and any blocked cell above foot level marks
				// the way as high.
				for (int y = y1; y >= y0; y--) {
					BlockPos pos = new BlockPos(x, y, z);
					if (level.getBlockState(pos).getCollisionShape(level, pos).isEmpty())
						continue;
					blocked.add(pos);
					if (y > y0)
						high = true;
				}
			}
		}
		if (blocked.isEmpty())
			return;
		// A step at foot level with room above it can be jumped; leave it.
		if (!high && !rider.pocket && level.noCollision(player, ahead.move(0, 1.0001, 0)) &&
				level.noCollision(player, player.getBoundingBox().move(0, 1.0001, 0)))
			return;
		for (BlockPos pos : blocked) {
			if (rider.work >= BUDGET)
				return;
			Moved placed = rider.placed.get(pos.asLong());
			// Our block at its own origin is treated like natural wall. Any other block of ours is
			// sent home.
			if (placed != null && placed.at == placed.origin) {
				if (pick(player, rider, placed)) {
					placed.passage = true;
					if (!rider.passage.contains(placed))
						rider.passage.add(placed);
					if (!rider.carried.contains(placed))
						rider.carried.add(placed);
				}
				continue;
			}
			if (placed != null) {
				home(rider, placed, false);
				continue;
			}
			if (!mayTake(player, rider, pos))
				continue;
			Moved moved = dig(player, rider, pos, false, "wall");
			if (moved == null)
				return;
			moved.passage = true;
			rider.passage.add(moved);
			rider.carried.add(moved);
		}
	}

	/** Send passage blocks home once the caster is clear of their origin, at most two per tick. */
	private static void closeBehind(ServerPlayer player, Rider rider, AABB box) {
		if (rider.passage.isEmpty())
			return;
		Vec3 centre = box.getCenter();
		int closed = 0;
		for (Moved moved : List.copyOf(rider.passage)) {
			if (rider.work >= BUDGET || closed >= 2)
				return;
			if (moved.at != CARRIED) {
				rider.passage.remove(moved);
				continue;
			}
			BlockPos origin = BlockPos.of(moved.origin);
			// The caster must be at least 2.4 blocks (5.76 squared) from the origin and clear of
			// it by 0.6 before it is closed.
			if (origin.getCenter().distanceToSqr(centre) < 5.76 || box.inflate(0.6).intersects(new AABB(origin)))
				continue;
			BlockPos start = BlockPos.containing(centre);
			// The flight starts from the caster when they are within HOME, so the block appears to
			// fly back from them.
			if (start.distSqr(origin) <= HOME * HOME)
				moved.from = start.asLong();
			home(rider, moved, false);
			// The block stays listed while its return is still pending.
			if (moved.at != CARRIED || !rider.origins.containsKey(moved.origin))
				rider.passage.remove(moved);
			closed++;
		}
	}

	/** Dig out the earth in the way ahead while sunk or sinking, heaping it on the rim. Heaped blocks
	 * of ours in the way are moved to the rim as well. */
	private static void carveAhead(ServerPlayer player, Rider rider, AABB ahead, double feet) {
		int x0 = Mth.floor(ahead.minX + 0.02), x1 = Mth.floor(ahead.maxX - 0.02);
		int z0 = Mth.floor(ahead.minZ + 0.02), z1 = Mth.floor(ahead.maxZ - 0.02);
		int y0 = Mth.floor(feet + 0.001), y1 = Mth.floor(ahead.maxY - 0.001);
		if (rider.sinkTop != Integer.MIN_VALUE) {
			// Carve up to just below the pocket entrance.
			y1 = Math.max(y1, rider.sinkTop - 1);
		}
		// Our heaped blocks are cleared up to two above the entrance.
		int heaps = rider.sinkTop == Integer.MIN_VALUE ? y1 : Math.max(y1, rider.sinkTop + 2);
		ServerLevel level = rider.level;
		for (int x = x0; x <= x1; x++) {
			for (int z = z0; z <= z1; z++) {
				for (int y = heaps; y >= y0; y--) {
					if (rider.work >= BUDGET)
						return;
					BlockPos pos = new BlockPos(x, y, z);
					Moved heaped = rider.placed.get(pos.asLong());
					if (heaped != null) {
						if (pick(player, rider, heaped))
							rim(player, rider, heaped);
						else
							rider.carveBlocked = true;
						continue;
					}
					if (y > y1)
						continue;
					BlockState state = level.getBlockState(pos);
					if (state.isAir() || state.canBeReplaced())
						continue;
					if (!mayTake(player, rider, pos)) {
						rider.carveBlocked = true;
						continue;
					}
					Moved moved = dig(player, rider, pos, true, "carve");
					if (moved == null) {
						rider.carveBlocked = true;
						return;
					}
					rim(player, rider, moved);
				}
			}
		}
	}

	/** Heap a block on the rim around the caster, or keep carrying it. */
	private static void rim(ServerPlayer player, Rider rider, Moved moved) {
		// The rim uses rings 3 to 4, with heaps up to 2 high.
		if (!setDown(player, rider, moved, 3, 4, 2) && !rider.carried.contains(moved))
			rider.carried.add(moved);
	}

	/** Keep up to eight loose blocks carried and heap the rest farther out. */
	private static void overflow(ServerPlayer player, Rider rider) {
		int loose = 0;
		for (Moved moved : rider.carried)
			if (!moved.passage) loose++;
		if (loose <= 8) return;
		for (Moved moved : List.copyOf(rider.carried)) {
			if (loose <= 8 || rider.work >= BUDGET)
				return;
			if (moved.passage)
				continue;
			// Extra loose blocks go to rings 3 to 7, with heaps up to 3 high. The first failure
			// stops the rest for this tick.
			if (!setDown(player, rider, moved, 3, 7, 3)) return;
			loose--;
		}
	}

	/** Send a block to the lowest heap in the rings around the caster, nearest its origin first,
	 * avoiding the direction of motion and any open hollow. */
	private static boolean setDown(ServerPlayer player, Rider rider, Moved moved, int inner, int outer, int maxHeap) {
		ServerLevel level = rider.level;
		// The top search starts four above the feet, or six above the entrance while sinking, so
		// it finds heaps already built.
		int cx = Mth.floor(player.getX()), cz = Mth.floor(player.getZ()), from = Math.max(Mth.floor(player.getY()) + 4,
				rider.sinkTop == Integer.MIN_VALUE ? Integer.MIN_VALUE : rider.sinkTop + 6);
		double mx = rider.motion.x, mz = rider.motion.z, speed = Math.hypot(mx, mz);
		for (int ring = inner; ring <= outer; ring++) {
			ArrayList<long[]> spots = new ArrayList<>();
			for (int dx = -ring; dx <= ring; dx++) {
				for (int dz = -ring; dz <= ring; dz++) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) != ring)
						continue;
					// Not ahead of the caster.
					if (speed > 0.05 && (dx * mx + dz * mz) / speed > ring * 0.3)
						continue;
					long column = column(cx + dx, cz + dz);
					// Columns with an open hollow are not a rim.
					ArrayList<Moved> open = rider.hollows.get(column);
					if ((open != null && !open.isEmpty()) || hollowedByOther(rider, column)) continue;
					int y = top(level, column, from);
					if (y == Integer.MIN_VALUE || rider.origins.containsKey(cell(column, y + 1)) ||
							claimed(rider, cell(column, y + 1))) continue;
					int ground = y;
					while (rider.placed.containsKey(cell(column, ground)) && ground > y - 4) ground--;
					// The first ground level seen in a column is kept, and heaps are measured from it.
					if (!rider.surface.containsKey(column)) rider.surface.put(column, ground);
					int heap = y - rider.surface.get(column);
					if (heap >= maxHeap)
						continue;
					spots.add(new long[] { heap, cell(column, y + 1) });
				}
			}
			int hx = BlockPos.getX(moved.origin), hz = BlockPos.getZ(moved.origin);
			// Lower heaps come first, then spots nearer the block's origin.
			spots.sort(Comparator.comparingLong((long[] spot) -> spot[0])
					.thenComparingLong(spot -> {
						long dx = BlockPos.getX(spot[1]) - hx, dz = BlockPos.getZ(spot[1]) - hz;
						return dx * dx + dz * dz;
					}));
			for (long[] spot : spots) {
				if (put(player, rider, moved, BlockPos.of(spot[1]), false, false)) {
					moved.heaped = true;
					return true;
				}
			}
		}
		return false;
	}

	/** Shape the hollow around the caster: the ring columns are dug down toward a floor that rises
	 * with distance, and hollows left behind are filled back from the bottom. */
	private static void shapeHollow(ServerPlayer player, Rider rider, long[] footprint, int depth, AABB box) {
		if (rider.hollows.isEmpty() && depth == 0)
			return;
		int top = rider.sinkTop == Integer.MIN_VALUE ? Integer.MAX_VALUE / 2 : rider.sinkTop;
		LongOpenHashSet near = new LongOpenHashSet();
		for (long column : footprint)
			near.add(column);
		int cx = Mth.floor(player.getX()), cz = Mth.floor(player.getZ());
		for (int ring = 1; ring <= 2; ring++) {
			// Example: at depth 6 the first ring aims 3 below the entrance and the second ring 1
			// below, which slopes the walls.
			int floor = top - 1 - (ring == 1 ? depth / 2 : depth / 4);
			for (int dx = -ring; dx <= ring; dx++) {
				for (int dz = -ring; dz <= ring; dz++) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) != ring || rider.work >= BUDGET)
						continue;
					long column = column(cx + dx, cz + dz);
					if (near.contains(column))
						continue;
					near.add(column);
					ArrayList<Moved> taken = rider.hollows.get(column);
					Moved out = taken == null ? null : deepestOut(rider, taken);
					// A column already dug down to its floor is refilled from the bottom instead,
					// unless the caster stands on that block.
					if (out != null && BlockPos.getY(out.origin) <= floor) {
						if (!underfoot(out, box))
							home(rider, out, false);
					} else if (depth > 0) {
						deepen(player, rider, column, floor, top);
					}
				}
			}
		}
		for (long key : rider.hollows.keySet().toLongArray()) {
			if (rider.work >= BUDGET)
				return;
			ArrayList<Moved> taken = rider.hollows.get(key);
			if (taken == null || taken.isEmpty())
				rider.hollows.remove(key);
			else if (!near.contains(key))
				fill(rider, taken, box);
		}
	}

	/** Heaped blocks left hanging drop to the first support below, or go back to the rim. */
	private static void slump(ServerPlayer player, Rider rider) {
		if (rider.placed.isEmpty())
			return;
		for (Moved moved : List.copyOf(rider.placed.values())) {
			if (rider.work >= BUDGET)
				return;
			if (!moved.heaped || flying(rider, moved))
				continue;
			BlockPos pos = BlockPos.of(moved.at);
			if (!unsupported(rider, pos))
				continue;
			BlockPos rest = pos.below();
			for (int i = 0; i < 8 && unsupported(rider, rest); i++)
				rest = rest.below();
			if (!lift(rider, moved))
				continue;
			if (!rider.origins.containsKey(rest.asLong()) && put(player, rider, moved, rest, true, false)) {
				moved.heaped = true;
				continue;
			}
			rim(player, rider, moved);
		}
	}

	private static void fill(Rider rider, ArrayList<Moved> taken, AABB box) {
		Moved out = deepestOut(rider, taken);
		if (out != null && !underfoot(out, box))
			home(rider, out, false);
	}

	private static boolean underfoot(Moved moved, AABB box) {
		return moved.at != CARRIED && holds(box, BlockPos.of(moved.at));
	}

	/** The lowest block of a hollow column still away from home; blocks already home are released. */
	private static Moved deepestOut(Rider rider, ArrayList<Moved> taken) {
		Moved deepest = null;
		for (Moved moved : List.copyOf(taken)) {
			if (moved.at == moved.origin) {
				if (!flying(rider, moved) && !packed(moved))
					settleHome(rider, moved);
				continue;
			}
			if (deepest == null || BlockPos.getY(moved.origin) < BlockPos.getY(deepest.origin))
				deepest = moved;
		}
		return deepest;
	}

	/** Dig the top of a ring column one cell toward the floor, heaping what comes out on the rim. */
	private static void deepen(ServerPlayer player, Rider rider, long column, int floor, int top) {
		ServerLevel level = rider.level;
		int y = top(level, column, top + 2);
		if (y == Integer.MIN_VALUE || y <= floor) return;
		BlockPos pos = BlockPos.of(cell(column, y));
		// A top found at the search start with something solid above it is left alone.
		if (y == top + 2 && !level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty())
			return;
		Moved heaped = rider.placed.get(pos.asLong());
		if (heaped != null) {
			if (pick(player, rider, heaped)) rim(player, rider, heaped);
			return;
		}
		if (!mayTake(player, rider, pos)) return;
		Moved moved = dig(player, rider, pos, true, "hollow ring");
		if (moved != null) rim(player, rider, moved);
	}

	private static void tidy(ServerPlayer player, Rider rider, LongOpenHashSet keep) {
		// Send home laid blocks the caster has moved away from, then one carried block.
		if (rider.work >= BUDGET || rider.placed.isEmpty() && rider.carried.isEmpty())
			return;
		for (Moved moved : new ArrayList<>(rider.placed.values())) {
			if (moved.hollow || keep.contains(moved.at) || moved.at == CARRIED ||
					moved.at == moved.origin || BlockPos.of(moved.at).distToCenterSqr(player.position()) < 4.0)
				continue;
			long was = moved.at;
			home(rider, moved, false);
			// Tidying stops after one block actually moves or is dropped.
			if (moved.at != was || rider.origins.get(moved.origin) != moved)
				return;
		}
		for (Moved moved : List.copyOf(rider.carried)) {
			if (rider.work >= BUDGET)
				return;
			if (moved.passage || moved.hollow || moved.at != CARRIED)
				continue;
			home(rider, moved, false);
			return;
		}
	}

	private static void publish(ServerPlayer player, Rider rider) {
		int flags = (rider.raised ? 1 : 0) | (rider.sunk ? 2 : 0) |
				(rider.riseBlocked ? 4 : 0) | (rider.sinkBlocked ? 8 : 0) | (rider.carveBlocked ? 16 : 0);
		// Only changes are sent, and the -1 start means the first tick always sends.
		if (flags == rider.flags)
			return;
		rider.flags = flags;
		PacketDistributor.sendToPlayer(player, new EarthMovementPackets.State((byte)flags));
	}

	private static void flush(Rider rider) {
		if (rider.shown.isEmpty())
			return;
		BlockPos first = BlockPos.of(rider.shown.getFirst().to());
		// Moves are sent in batches of 64 to players within 96 blocks of the first move's target.
		for (int i = 0; i < rider.shown.size(); i += 64) {
			List<EarthMovementPackets.Move> batch = rider.shown.subList(i, Math.min(rider.shown.size(), i + 64));
			PacketDistributor.sendToPlayersNear(rider.level, null, first.getX() + 0.5, first.getY() + 0.5,
					first.getZ() + 0.5, 96.0, new EarthMovementPackets.Moves(List.copyOf(batch)));
		}
		// One place sound per tick, for the last block that actually moved.
		ServerLevel level = rider.level;
		EarthMovementPackets.Move sound = null;
		for (EarthMovementPackets.Move move : rider.shown)
			if (move.from() != move.to()) sound = move;
		if (sound != null) {
			BlockState state = Block.stateById(sound.state());
			level.playSound(null, BlockPos.of(sound.to()), state.getSoundType().getPlaceSound(),
					SoundSource.BLOCKS, 0.45f, 0.7f);
		}
		rider.shown.clear();
	}

	/** The state of this player's rider, for debugging. */
	public static Map<String, Object> debug(ServerPlayer player) {
		Rider rider = riders.get(player.getUUID());
		if (rider == null) return Map.of("on", on(player), "riding", false);
		LinkedHashMap<String, Object> result = new LinkedHashMap<>();
		result.put("on", on(player));
		result.put("intent", rider.intent);
		result.put("raised", rider.raised); result.put("sunk", rider.sunk); result.put("pocket", rider.pocket);
		result.put("riseBlocked", rider.riseBlocked); result.put("sinkBlocked", rider.sinkBlocked);
		result.put("placed", rider.placed.size()); result.put("carried", rider.carried.size());
		result.put("hollowColumns", rider.hollows.size());
		result.put("hollowBlocks", rider.hollows.values().stream().mapToInt(List::size).sum());
		result.put("inFlight", rider.landing.size());
		result.put("passage", rider.passage.size());
		result.put("surfaces", rider.surface.size());
		result.put("tally", new TreeMap<>(rider.tally));
		result.put("exempt", exempt(player));
		return result;
	}
}
