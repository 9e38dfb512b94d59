/*
 * Registers a cheese block with an edible item and runs a tiered spell that turns blocks into
 * cheese. aim picks a block or, at tier 2, a creature; cast converts one block through convert,
 * and at tier 2 also stores a Spread for the caster in SPREADS. encase walls a creature in cheese
 * and records a Cage in CAGES. Each server tick spread() grows every stored spread and cages()
 * holds or crumbles cages, and server stop clears both. BLOCK and ITEM stay null until
 * RegisterEvent runs, so nothing else here works before registration.
 */
package dev.arcana.magic.beginner;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.earthprison.EarthPrisonBlock;
import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.joml.Vector3f;

/**
 * Cheese Touch: turns a block into cheese. Adept also reaches fluids and farther; Master spreads the
 * cheese over connected blocks and can encase a creature in a short-lived cheese cage.
 */
@EventBusSubscriber(modid = "arcana")
public final class CheeseTouch {
	private CheeseTouch() {}

	public static final String FEATURE = "Cheese Touch";
	/**
	 * Reach in blocks for tier 0; tiers 1 and 2 use MASTER_RANGE instead.
	 */
	public static final int RANGE = 5;
	public static final int MASTER_RANGE = 10;
	/**
	 * Cap on cheese blocks per spread, including the block cast itself converted, since a Spread's
	 * count starts at 1.
	 */
	public static final int SPREAD_LIMIT = 300;
	/**
	 * Cage lifetime in game ticks, added to the level's game time when the cage is built.
	 */
	public static final int CAGE_TICKS = 60;
	/**
	 * Mana taken per spread block; it is spent before convert runs, right after the position
	 * passes its checks.
	 */
	public static final double SPREAD_COST = 0.4;

	/**
	 * Assigned inside the registry callbacks below and read by every other method, so it is null
	 * before RegisterEvent.
	 */
	public static Block BLOCK;
	public static Item ITEM;

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		event.register(Registries.BLOCK, h -> {
			BLOCK = new CheeseBlock(BlockBehaviour.Properties.of()
					.mapColor(MapColor.COLOR_YELLOW)
					.strength(0.6F)
					.sound(SoundType.HONEY_BLOCK));
			h.register(MagicContent.id("cheese"), BLOCK);
		});
		// The item callback reads BLOCK, so it relies on the block registry being handled before
		// the item registry.
		event.register(Registries.ITEM, h -> {
			ITEM = new BlockItem(BLOCK, new Item.Properties()
					.food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.3F).build()));
			h.register(MagicContent.id("cheese"), ITEM);
		});
	}

	@SubscribeEvent
	public static void creative(BuildCreativeModeTabContentsEvent event) {
		// Only the tab whose id matches MagicContent.id("arcana") receives the item.
		if (event.getTabKey().location().equals(MagicContent.id("arcana"))) {
			event.accept(ITEM);
		}
	}

	/**
	 * Tier 0 form, so every fluid is refused.
	 */
	public static boolean convertible(ServerPlayer player, BlockPos pos, BlockState state) {
		return convertible(player, pos, state, 0);
	}

	/**
	 * Whether the block may become cheese. Blocks with block entities, game-master blocks and wither-immune
	 * blocks never qualify; fluids need Adept (sources only) or Master (any fluid).
	 */
	public static boolean convertible(ServerPlayer player, BlockPos pos, BlockState state, int tier) {
		if (state.isAir() || state.is(BLOCK) || state.hasBlockEntity()) {
			return false;
		}
		if (state.getBlock() instanceof GameMasterBlock || state.is(BlockTags.WITHER_IMMUNE)) {
			return false;
		}
		FluidState fluid = state.getFluidState();
		// Example: flowing water at tier 1 gives tier >= 1 true and tier != 1 false, so the result
		// is fluid.isSource(), which is false; at tier 2 the same water passes.
		if (state.getBlock() instanceof LiquidBlock) {
			// Adept converts source blocks only, Master any fluid
			return tier >= 1 && (tier != 1 || fluid.isSource());
		}
		// Non-liquid blocks that still hold fluid, such as a waterlogged block, need tier 1 or
		// more; breakability and EarthPrisonBlock.allowsSpellBlast are then checked last.
		if (!fluid.isEmpty() && tier < 1) {
			return false;
		}
		// Unbreakable blocks are refused
		return state.getDestroySpeed(player.level(), pos) >= 0 && EarthPrisonBlock.allowsSpellBlast(state, 0);
	}

	public static boolean ready(ServerPlayer player, BlockPos pos) {
		return ready(player, pos, 0);
	}

	/**
	 * Fails on unloaded positions first, so no block state is read there.
	 */
	public static boolean ready(ServerPlayer player, BlockPos pos, int tier) {
		ServerLevel level = player.serverLevel();
		if (!FireWorld.loaded(level, pos)) {
			return false;
		}
		// Captured once so the final comparison can detect a change made while convertible and
		// usable ran.
		BlockState state = level.getBlockState(pos);
		return convertible(player, pos, state, tier)
				&& BeginnerTargets.usable(player, pos)
				// The block must still be the one that was checked
				&& level.getBlockState(pos) == state;
	}

	/**
	 * What a cast aims at: either a block or a creature.
	 */
	public record Aim(BlockPos block, LivingEntity creature) {}

	public static Aim aim(ServerPlayer player, int tier) {
		// Tier 0 reaches 5 blocks; tiers 1 and 2 reach 10.
		int range = tier >= 1 ? MASTER_RANGE : RANGE;
		// Adept sees fluid sources, Master any fluid, Beginner none
		Vec3 from = player.getEyePosition();
		ClipContext.Fluid fluids = tier >= 2 ? ClipContext.Fluid.ANY
				: tier == 1 ? ClipContext.Fluid.SOURCE_ONLY : ClipContext.Fluid.NONE;
		// The ray's end comes from FireWorld.loadedAim, and it stops on block outlines and on the
		// fluids allowed by the mode above.
		BlockHitResult hit = player.level().clip(new ClipContext(
				from,
				FireWorld.loadedAim(player.serverLevel(), from, player.getLookAngle(), range),
				ClipContext.Block.OUTLINE,
				fluids,
				player));
		// Master also reaches creatures; a creature nearer than the hit block wins over it
		if (tier >= 2) {
			// Example: a block hit 6 blocks away and a creature 4 away compare squared distances
			// 16 < 36, so the creature is aimed at.
			LivingEntity creature = BeginnerTargets.living(player, range);
			if (creature != null
					&& (hit.getType() != HitResult.Type.BLOCK
							|| creature.distanceToSqr(from) < hit.getLocation().distanceToSqr(from))) {
				// A boss in front refuses the cast outright rather than falling back to the block
				// behind it.
				if (ArtsTargets.boss(creature)) {
					throw Refusal.of("arcana.beginner.cheese.refusal.boss");
				}
				if (!encasable(player, creature)) {
					throw Refusal.of("arcana.beginner.cheese.refusal.encase");
				}
				return new Aim(null, creature);
			}
		}
		// The refusal carries the reach so the message can name it.
		if (hit.getType() != HitResult.Type.BLOCK) {
			throw Refusal.of(tier >= 2 ? "arcana.beginner.cheese.refusal.aim_block_or_creature"
					: "arcana.beginner.cheese.refusal.aim_block", ArcanaText.num(range));
		}
		// The hit position may be mutable; keep a copy
		BlockPos pos = hit.getBlockPos().immutable();
		// Aiming applies the same checks cast will repeat, so a refused block is reported before
		// any mana or conversion.
		if (!ready(player, pos, tier)) {
			throw Refusal.of("arcana.beginner.cheese.refusal.aim_unprotected", ArcanaText.num(range));
		}
		return new Aim(pos, null);
	}

	public static int cast(ServerPlayer player, BlockPos pos) {
		return cast(player, pos, 0);
	}

	/**
	 * ready is checked again because the world may have changed since aim.
	 */
	public static int cast(ServerPlayer player, BlockPos pos, int tier) {
		if (!ready(player, pos, tier)) {
			throw Refusal.of("arcana.beginner.cheese.refusal.cannot_convert");
		}
		// ready can pass and convert still fail, for example when a break or place event is
		// cancelled.
		if (!convert(player, pos)) {
			throw Refusal.of("arcana.beginner.cheese.refusal.cannot_convert");
		}
		// put replaces any spread the same caster already has; the replaced one ends silently,
		// with no crumbs or message.
		if (tier >= 2) {
			SPREADS.put(player.getUUID(), new Spread(player, pos));
		}
		return 1;
	}

	/**
	 * Replaces the block with cheese without drops. Returns whether the cheese was placed and accepted.
	 */
	static boolean convert(ServerPlayer player, BlockPos pos) {
		ServerLevel level = player.serverLevel();
		// Read before the break event so a change made by a listener is caught by the comparison
		// below.
		BlockState state = level.getBlockState(pos);
		// Protection mods may veto through the break event
		if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()
				|| level.getBlockState(pos) != state) {
			return false;
		}
		// Don't interfere with a snapshot capture already in progress
		if (level.captureBlockSnapshots || !level.capturedBlockSnapshots.isEmpty()) {
			return false;
		}
		// Taken before setBlock so it holds the original block for restoring.
		BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
		if (!level.setBlock(pos, BLOCK.defaultBlockState(), 16)) {
			return false;
		}
		// Starts false so that if onBlockPlace throws, the finally block still restores the
		// original.
		boolean accepted = false;
		try {
			accepted = !EventHooks.onBlockPlace(player, snapshot, Direction.UP)
					&& level.getBlockState(pos).is(BLOCK);
		} finally {
			// Put the original block back if the placement was refused
			if (!accepted) {
				// The previous flag is put back afterwards, so an outer restore in progress keeps
				// its flag.
				boolean restoring = level.restoringBlockSnapshots;
				level.restoringBlockSnapshots = true;
				try {
					snapshot.restore(18);
				} finally {
					level.restoringBlockSnapshots = restoring;
				}
			}
		}
		if (!accepted) {
			return false;
		}
		// Neighbour notification happens only after the placement was accepted, passing the old
		// state as the previous one; the chunk is found from block coordinates shifted right by 4.
		level.markAndNotifyBlock(pos, level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4),
				state, level.getBlockState(pos), 3, 512);
		level.sendParticles(new DustParticleOptions(new Vector3f(1.0F, 0.76F, 0.16F), 0.65F),
				pos.getX() + 0.5, pos.getY() + 0.6, pos.getZ() + 0.5, 10, 0.5, 0.5, 0.5, 0.015);
		return true;
	}

	/**
	 * A Master spread growing outward from the first converted block, nearest blocks first.
	 */
	private static final class Spread {
		final UUID player;
		final ResourceKey<Level> level;
		final BlockPos origin;
		/**
		 * Entries are {priority, x, y, z}; the smallest priority, roughly the nearest to origin,
		 * is polled first.
		 */
		final PriorityQueue<double[]> edge = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
		/**
		 * Every position ever queued, so each is queued at most once, including ones later skipped
		 * and never retried.
		 */
		final Set<BlockPos> seen = new HashSet<>();
		/**
		 * Holds the last 12 converted positions, used only for crumb particles when the spread
		 * ends.
		 */
		final List<BlockPos> recent = new ArrayList<>();
		/**
		 * Starts at 1 because cast already converted the origin.
		 */
		int converted = 1;
		int ticks;

		Spread(ServerPlayer p, BlockPos origin) {
			player = p.getUUID();
			level = p.level().dimension();
			this.origin = origin;
			seen.add(origin);
			// The first ring of six neighbours uses a random salt; later rings use the tick count.
			grow(origin, p.getRandom().nextLong());
		}

		void grow(BlockPos from, long salt) {
			for (Direction d : Direction.values()) {
				BlockPos next = from.relative(d);
				if (seen.add(next)) {
					// Per-position jitter in [0, 1) keeps the front from growing as a perfect sphere
					double jitter = ((next.asLong() * -7046029254386353131L ^ salt) >>> 40) / 1.6777216E07;
					edge.add(new double[]{Math.sqrt(next.distSqr(origin)) + jitter * 1.8, next.getX(), next.getY(),
							next.getZ()});
				}
			}
		}
	}

	/**
	 * One spread per caster, keyed by UUID; it is touched from cast, the tick handler, stopping
	 * and debug.
	 */
	private static final Map<UUID, Spread> SPREADS = new HashMap<>();

	private static void spread(MinecraftServer server) {
		Iterator<Spread> iterator = SPREADS.values().iterator();
		while (iterator.hasNext()) {
			Spread s = iterator.next();
			ServerPlayer player = server.getPlayerList().getPlayer(s.player);
			// Null means keep growing; an empty component means stop without a message.
			Component stop = null;
			// A caster who is offline, dead or in another dimension ends the spread silently.
			if (player != null && player.isAlive() && player.level().dimension() == s.level) {
				if (!MagicServer.INSTANCE.holding(player, "arcana:cheese_touch")) {
					stop = Component.empty();
				} else if (s.converted >= SPREAD_LIMIT) {
					stop = ArcanaText.tr("arcana.beginner.cheese.spread_limit", ArcanaText.num((long) SPREAD_LIMIT));
				}
			} else {
				stop = Component.empty();
			}
			if (stop == null) {
				s.ticks++;
				// Speeds up over time, up to six blocks per tick
				int rate = Math.min(6, 1 + s.ticks / 20);
				int i = 0;
				// i counts only successful conversions, so one tick may poll many skipped
				// positions.
				while (i < rate && s.converted < SPREAD_LIMIT && !s.edge.isEmpty()) {
					double[] node = s.edge.poll();
					BlockPos pos = BlockPos.containing(node[1], node[2], node[3]);
					ServerLevel level = player.serverLevel();
					// Tier 2 is passed so any fluid qualifies; occupied or refused positions are
					// dropped, as seen keeps them from being queued again.
					if (!ready(player, pos, 2) || occupied(level, pos)) {
						continue;
					}
					// The mana check comes before convert, so a failed convert still costs mana.
					if (!ManaPool.spend(player, SPREAD_COST)) {
						stop = ArcanaText.tr("arcana.beginner.cheese.out_of_magicule");
						break;
					}
					if (!convert(player, pos)) {
						continue;
					}
					s.converted++;
					i++;
					s.recent.add(pos);
					// Removing the oldest keeps the list at 12 entries.
					if (s.recent.size() > 12) {
						s.recent.remove(0);
					}
					s.grow(pos, s.ticks);
					if (player.getRandom().nextInt(3) == 0) {
						level.playSound(null, pos, SoundEvents.HONEY_BLOCK_PLACE, SoundSource.PLAYERS, 0.35F,
								0.85F + player.getRandom().nextFloat() * 0.3F);
					}
				}
				// Only reported when nothing else stopped the spread this tick.
				if (stop == null && s.edge.isEmpty()) {
					stop = ArcanaText.tr("arcana.beginner.cheese.nothing_more");
				}
				// Syncs the caster every 10 ticks while spreading, plus once more at the end.
				if (s.ticks % 10 == 0 && player != null) {
					MagicServer.INSTANCE.sync(player, false);
				}
			}
			if (stop != null) {
				if (player != null) {
					ServerLevel level = player.serverLevel();
					ItemParticleOption crumbs = new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(ITEM));
					for (BlockPos pos : s.recent) {
						level.sendParticles(crumbs, pos.getX() + 0.5, pos.getY() + 1.05, pos.getZ() + 0.5, 3, 0.3, 0.05,
								0.3, 0.04);
					}
					if (!ArcanaText.blank(stop)) {
						player.displayClientMessage(stop.copy().withStyle(c -> c.withColor(15911244)), true);
					}
					MagicServer.INSTANCE.sync(player, false);
				}
				// Removal goes through the iterator because the map's values are being iterated.
				iterator.remove();
			}
		}
	}

	/**
	 * Any living, non-spectator entity touching the block's cell blocks the conversion.
	 */
	private static boolean occupied(ServerLevel level, BlockPos pos) {
		return !level.getEntitiesOfClass(LivingEntity.class, new AABB(pos), e -> e.isAlive() && !e.isSpectator())
				.isEmpty();
	}

	/**
	 * Players are caged only when ArtsTargets.enemy says so; other creatures unless they are
	 * allies.
	 */
	public static boolean encasable(ServerPlayer player, LivingEntity target) {
		if (ArtsTargets.boss(target) || !target.isAlive() || target.isSpectator() || target == player) {
			return false;
		}
		return target instanceof Player ? ArtsTargets.enemy(player, target) : !ArtsTargets.ally(player, target);
	}

	/**
	 * until is the game time of expiry; blocks is a mutable list that shrinks as the cage
	 * crumbles.
	 */
	private record Cage(LivingEntity target, ResourceKey<Level> level, long until, List<BlockPos> blocks) {}

	private static final List<Cage> CAGES = new ArrayList<>();

	public static int encase(ServerPlayer player, LivingEntity target, int tier) {
		if (tier < 2 || !encasable(player, target)) {
			throw Refusal.of("arcana.beginner.cheese.refusal.encase");
		}
		ServerLevel level = player.serverLevel();
		AABB box = target.getBoundingBox();
		ArrayList<BlockPos> blocks = new ArrayList<>();
		// Fill the empty cells around the target's box with cheese
		for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX - 1.0, box.minY, box.minZ - 1.0),
				BlockPos.containing(box.maxX + 1.0, box.maxY + 1.0, box.maxZ + 1.0))) {
			// Example: a box from x 0.2 to 0.8 spans cells -1 to 1, and y runs from the feet to
			// one above the top, so the cage is a ring plus a roof with no floor.
			AABB cell = new AABB(pos);
			if (!cell.intersects(box) && level.getBlockState(pos).isAir() && BeginnerTargets.usable(player, pos)
					&& level.getEntitiesOfClass(LivingEntity.class, cell, e -> e != target && e.isAlive()).isEmpty()) {
				// Placed directly, without the break and place events that convert posts.
				level.setBlockAndUpdate(pos, BLOCK.defaultBlockState());
				// betweenClosed reuses one mutable position, so each stored entry is copied.
				blocks.add(pos.immutable());
			}
		}
		if (blocks.isEmpty()) {
			throw Refusal.of("arcana.beginner.cheese.refusal.no_room");
		}
		// Horizontal motion is zeroed and upward motion clipped, while falling speed is kept.
		target.setDeltaMovement(0.0, Math.min(0.0, target.getDeltaMovement().y), 0.0);
		target.hurtMarked = true;
		CAGES.add(new Cage(target, level.dimension(), level.getGameTime() + CAGE_TICKS, blocks));
		level.sendParticles(new DustParticleOptions(new Vector3f(1.0F, 0.8F, 0.2F), 1.1F), target.getX(),
				target.getY() + target.getBbHeight() * 0.5, target.getZ(), 30, box.getXsize() * 0.6,
				box.getYsize() * 0.5, box.getZsize() * 0.6, 0.02);
		level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.HONEY_BLOCK_PLACE,
				SoundSource.PLAYERS, 1.0F, 0.7F);
		level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.SLIME_SQUISH,
				SoundSource.PLAYERS, 0.8F, 0.8F);
		// Returns how many cheese blocks the cage got.
		return blocks.size();
	}

	/**
	 * Holds caged targets in place and crumbles expired cages; {@code all} removes every cage at once.
	 */
	private static void cages(MinecraftServer server, boolean all) {
		Iterator<Cage> iterator = CAGES.iterator();
		while (iterator.hasNext()) {
			Cage cage = iterator.next();
			ServerLevel level = server.getLevel(cage.level);
			// A cage in a level the server no longer has is dropped without touching its blocks.
			if (level == null) {
				iterator.remove();
				continue;
			}
			long left = cage.until - level.getGameTime();
			if (!all && left > 0L) {
				if (cage.target.isAlive()) {
					cage.target.setDeltaMovement(0.0, Math.min(0.0, cage.target.getDeltaMovement().y), 0.0);
				}
				continue;
			}
			// Expired cages crumble over a few ticks, a fifth of the blocks at a time
			int crumbling = all ? cage.blocks.size() : Math.max(1, cage.blocks.size() / 5);
			for (int i = 0; i < crumbling && !cage.blocks.isEmpty(); i++) {
				// Blocks crumble in random order, without drops.
				BlockPos pos = cage.blocks.remove(level.random.nextInt(cage.blocks.size()));
				// A position the world already changed is skipped, so only cheese is destroyed.
				if (level.getBlockState(pos).is(BLOCK)) {
					level.destroyBlock(pos, false);
				}
			}
			if (cage.blocks.isEmpty()) {
				iterator.remove();
			}
		}
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		// Skips all work on ticks with no spreads and no cages.
		if (SPREADS.isEmpty() && CAGES.isEmpty()) {
			return;
		}
		Guard.run(FEATURE, () -> {
			spread(server);
			// Spreads run before cages each tick.
			cages(server, false);
		});
	}

	@SubscribeEvent
	public static void stopping(ServerStoppingEvent event) {
		Guard.always(FEATURE, () -> {
			// Every cage's remaining cheese is destroyed at once; spreads are then dropped without
			// crumbs, messages or syncs.
			cages(event.getServer(), true);
			SPREADS.clear();
		});
	}

	/**
	 * Returns a fixed snapshot of the caster's spread state and the global cage count.
	 */
	public static Map<String, Object> debug(ServerPlayer player) {
		Spread s = SPREADS.get(player.getUUID());
		return Map.of("spreading", s != null, "converted", s == null ? 0 : s.converted, "cages", CAGES.size());
	}
}
