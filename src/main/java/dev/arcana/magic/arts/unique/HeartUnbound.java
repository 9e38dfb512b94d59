package dev.arcana.magic.arts.unique;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsRecast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.beginner.BeginnerTargets;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.shield.ShieldTravel;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayDeque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Heart Unbound: the bearer plants a Heartroot. While the spell is held, the heart spends
 * mana to save the bearer from death, spreads a blight around itself, draws monsters to
 * attack it, and can call the bearer back to it. Looking at the heart on recast retrieves it.
 */
@EventBusSubscriber(modid = "arcana")
public final class HeartUnbound {
	public static final String SPELL = "arcana:heart_unbound";
	public static final int STYLE = 521;
	static final double PLANT_RANGE = 8;

	static final class Bearer {
		final UUID id;
		@Nullable
		ResourceKey<Level> dimension;
		@Nullable
		BlockPos heart;
		/** Set while this class removes the heart itself, so {@link #removed} ignores the removal. */
		boolean lifting;
		@Nullable
		Component failed;
		long shieldUntil;
		long surgeReady;
		long signalHigh;
		int color;
		double paid;
		/** Damage and health seen as the last blow landed, used to price a save. */
		float lastDamage;
		float lastHealth;

		/** The return flight in progress, or null. */
		@Nullable
		Streak streak;
		/** Game time the retrieval channel started, 0 when not retrieving. */
		long retrieving;
		long awakeSince;
		/** Last game time the bearer was warned their Heartroot is under attack. */
		long warned;
		/** The live retrieval visual. */
		@Nullable
		UUID retrieveVisual;
		/** Set once the heart has been retrieved, so disable leaves nothing behind. */
		boolean retrieved;

		Bearer(UUID id) {
			this.id = id;
		}
	}

	/** One return flight toward a landing spot beside the heart. */
	record Streak(
		Vec3 from,
		Vec3 to,
		BlockPos reform,
		long start,
		UUID visual,
		ResourceKey<Level> origin,
		boolean folded
	) {
	}

	private static final Map<UUID, Bearer> BEARERS = new HashMap<>();
	/** Recent saves per player; the third one inside the window cracks the heart. */
	private static final Map<UUID, ArrayDeque<Long>> SAVES = new HashMap<>();
	/** When each player last damaged each bearer, so the pillar can be shown to them. */
	private static final Map<UUID, Map<UUID, Long>> ATTACKERS_BY = new HashMap<>();
	public static final String FEATURE = "Arcana Arts: Heart Unbound";

	/** Ticks of damage immunity after a save. */
	static final int SHIELD_TICKS = 60;
	static final int SHIELD_TICKS_FULL = 80;
	/** Ticks a save counts toward cracking the heart, and how many saves crack it. */
	static final int WINDOW = 2400;
	static final int CRACK = 3;
	/** Ticks a player attack is remembered for showing the pillar. */
	static final int ATTACKERS = 1200;
	static final int PILLAR_TICKS = 600;
	static final int STREAK_TICKS = 80;
	static final int TRAIL_TICKS = 200;
	static final int ROOT_TICKS = 20;
	/** Upkeep per second as a share of max mana, with a floor; lower at full practice. */
	static final double UPKEEP = 0.002;
	static final double UPKEEP_FULL = 0.0012;
	static final double UPKEEP_MIN = 8;
	static final double UPKEEP_MIN_FULL = 5;
	/** Mana per point of overkill to survive a lethal blow, as a share of max mana with a floor. */
	static final double SAVE_COST = 0.005;
	static final double SAVE_COST_FULL = 0.003;
	static final double SAVE_MIN = 20;
	static final double SAVE_MIN_FULL = 12;
	/** Reach for aiming at the heart to retrieve it. */
	static final double RETRIEVE_REACH = 6;
	/** Farther from the heart than this while retrieving and the channel breaks. */
	static final double RETRIEVE_LEASH = 10;
	/** Channel time before the heart comes up. */
	static final int RETRIEVE_TICKS = 10 * 20;

	/** Beyond this distance, or across dimensions, the return folds in place instead of flying. */
	static final double LOCAL_STREAK = 128;

	/** Search radius for a landing spot beside the heart, and the health share restored at tier 2. */
	static final double REFORM_RANGE = 8;
	static final double REFORM_HEALTH = 0.4;

	/** The burst around the heart on a full return at tier 2. */
	static final double SURGE_RADIUS = 16;
	static final double SURGE_DAMAGE = 12;
	static final int SURGE_COOLDOWN = 6000;
	static final int SURGE_SIGNAL = 40;

	/** Blight: starting radius, ticks per extra block of radius, and how its effects are paced. */
	static final double BLIGHT_START = 4;
	static final int BLIGHT_GROWTH = 1800;
	static final double EDGE = 0.7;
	static final int BUSH_ODDS = 10;
	static final double DRAIN_MAX = 48;
	static final int DRAIN_EVERY = 40;
	static final int SPAWN_EVERY = 300;
	static final int SPAWN_CAP = 10;
	static final int SPAWN_CLEAR = 10;

	/** Monsters hunting the heart. */
	static final double HUNT_RANGE = 16;
	static final int STRIKE_EVERY = 40;

	/** The heart's own health and mending. */
	static final int HEART_HEALTH = 100;
	static final int MEND_AFTER = 200;
	static final int MEND_EVERY = 100;
	static final int BLAST_DAMAGE = 8;

	/** Awake heart positions per dimension, for monsters to hunt. */
	private static final Map<ResourceKey<Level>, Set<BlockPos>> AWAKE = new HashMap<>();
	/** The live beat visual per heart owner, the crack count it shows, and when it was made. */
	private static final Map<UUID, UUID> BEATS = new HashMap<>();
	private static final Map<UUID, Integer> SHOWN = new HashMap<>();
	private static final Map<UUID, Long> BEAT_BORN = new HashMap<>();

	private HeartUnbound() {
	}

	static int practice(ServerPlayer p) {
		return Math.clamp(SpellMastery.level(p, SPELL), 0, 10);
	}

	/** The blight's radius after it has grown for the given ticks. */
	static double blightRadius(long grown) {
		// Radius grows one block per BLIGHT_GROWTH ticks of growth: after 18000 grown ticks it is
		// 4 + 10 = 14 blocks.
		return BLIGHT_START + grown / (double) BLIGHT_GROWTH;
	}

	/** The current blight radius of a bearer's heart. */
	static double blightRadius(net.minecraft.server.level.ServerPlayer p) {
		Hearts.Planted planted = Hearts.of(p.server).by.get(p.getUUID());
		return planted == null ? BLIGHT_START : blightRadius(planted.grown());
	}

	static void blight(net.minecraft.server.level.ServerPlayer p, Bearer b, ServerLevel level, long now) {
		Hearts store = Hearts.of(p.server);
		Hearts.Planted planted = store.by.get(p.getUUID());
		if (planted == null) return;
		// The blight grows once a second.
		if ((now + p.getId()) % 20 == 0) {
			planted = planted.grow(20);
			store.by.put(p.getUUID(), planted);
			store.setDirty();
		}
		double r = blightRadius(planted.grown());
		RandomSource rand = level.random;
		// One sample per tick up to a radius of 25, then one more for every further 25 blocks.
		int samples = 1 + (int) (r / 25);
		for (int i = 0; i < samples; i++) {
			double a = rand.nextDouble() * Math.PI * 2;
			// Most samples land near the rim of the blight.
			double d = rand.nextDouble() < EDGE ? Math.max(0, r - rand.nextDouble() * 3)
				: Math.sqrt(rand.nextDouble()) * r;
			int x = b.heart.getX() + (int) Math.round(Math.cos(a) * d);
			int z = b.heart.getZ() + (int) Math.round(Math.sin(a) * d);
			// Spreads onto loaded ground only.
			if (!level.hasChunk(x >> 4, z >> 4)) continue;
			// MOTION_BLOCKING height is one above the top blocking block, so top is that block;
			// the loop tries one above and one below it as well.
			int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
			for (int y = top + 1; y >= top - 1; y--) {
				BlockPos pos = new BlockPos(x, y, z);
				if (level.getBlockState(pos).isAir()) continue;
				// Stops at the first block that actually rotted, so one sample changes at most one
				// block.
				if (decay(p, level, pos)) break;
			}
		}
		// The wither drain reaches no farther than DRAIN_MAX blocks, however large the blight has
		// grown.
		if ((now + p.getId()) % DRAIN_EVERY == 0) drain(p, level, b.heart, Math.min(DRAIN_MAX, r));
		if ((now + p.getId()) % SPAWN_EVERY == 0) gather(p, level, b.heart);
	}

	/** Rots one block into its dead form, if it has one and the bearer may change it. */
	static boolean decay(net.minecraft.server.level.ServerPlayer p, ServerLevel level, BlockPos pos) {
		BlockState s = level.getBlockState(pos);
		// The heart itself, and air, never decay.
		if (s.isAir() || s.is(HeartUnboundContent.HEARTROOT)) return false;
		BlockState dead = null;
		boolean clear = false;
		if (s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.PODZOL) || s.is(Blocks.MYCELIUM)
			|| s.is(Blocks.MOSS_BLOCK) || s.is(Blocks.ROOTED_DIRT) || s.is(Blocks.FARMLAND)
			|| s.is(Blocks.DIRT)) {
			dead = Blocks.COARSE_DIRT.defaultBlockState();
		} else if (s.is(BlockTags.LEAVES) || s.is(Blocks.VINE) || s.is(Blocks.GLOW_LICHEN)
			|| s.is(Blocks.MOSS_CARPET) || s.is(Blocks.PINK_PETALS)
			|| s.is(Blocks.SUGAR_CANE) || s.is(Blocks.CACTUS) || s.is(Blocks.BAMBOO)
			|| s.is(Blocks.LILY_PAD) || s.is(Blocks.AZALEA) || s.is(Blocks.FLOWERING_AZALEA)
			|| s.is(BlockTags.CROPS) || s.is(BlockTags.CAVE_VINES)
			|| s.is(Blocks.TALL_GRASS) || s.is(Blocks.LARGE_FERN)
			|| s.is(BlockTags.TALL_FLOWERS) || s.is(Blocks.PUMPKIN) || s.is(Blocks.MELON)) {
			// Plants are cleared away.
			clear = true;
		} else if (s.is(Blocks.SHORT_GRASS) || s.is(Blocks.FERN)) {
			BlockState bush = Blocks.DEAD_BUSH.defaultBlockState();
			// A tenth of short grass and ferns leave a dead bush when it can stand there; the rest
			// are cleared.
			if (level.random.nextInt(10) == 0 && bush.canSurvive(level, pos)) dead = bush;
			else clear = true;
		} else if (s.is(BlockTags.SMALL_FLOWERS) || s.is(BlockTags.SAPLINGS)
			|| s.is(Blocks.SWEET_BERRY_BUSH) || s.is(Blocks.BROWN_MUSHROOM)
			|| s.is(Blocks.RED_MUSHROOM)) {
			clear = true;
		} else if (s.is(BlockTags.LOGS) && trunk(level, pos)) {
			// stripped() can return null for an already stripped log or one with no stripped form,
			// and the log then counts as not decayed.
			dead = stripped(s);
		}
		if (dead == null && !clear) return false;
		// The heart's level may differ from the bearer's, so the bearer's own placement check only
		// applies when both share a level.
		if (p.level() == level) {
			// In the bearer's own level the usual placement check applies.
			if (!BeginnerTargets.usable(p, pos)) return false;
		} else {
			// Elsewhere, check build rights and let protections cancel a break event.
			if (!p.getAbilities().mayBuild || p.isSpectator()
				|| !level.mayInteract(p, pos) || !p.mayInteract(level, pos)
				|| !ProtectionShields.permits(level, pos, p)) return false;
			// Posting a break event lets protection handlers cancel changes the bearer makes from
			// another dimension.
			BlockEvent.BreakEvent hook = new BlockEvent.BreakEvent(level, pos, s, p);
			if (NeoForge.EVENT_BUS.post(hook).isCanceled()) return false;
		}
		// Plants are destroyed without drops; everything else is swapped in place with full block
		// updates.
		if (clear) level.destroyBlock(pos, false);
		else level.setBlock(pos, dead, Block.UPDATE_ALL);
		if (level.random.nextInt(3) == 0) {
			level.sendParticles(ParticleTypes.ASH, pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5, 4, 0.3, 0.1, 0.3, 0);
		}
		return true;
	}

	/** Only logs standing on logs or dirt count as a trunk. */
	static boolean trunk(ServerLevel level, BlockPos pos) {
		BlockState below = level.getBlockState(pos.below());
		return below.is(BlockTags.LOGS) || below.is(BlockTags.DIRT) || below.is(Blocks.COARSE_DIRT);
	}

	@Nullable
	static BlockState stripped(BlockState s) {
		ResourceLocation key = BuiltInRegistries.BLOCK.getKey(s.getBlock());
		// A block already stripped has nothing further to become, so it is left as is.
		if (key.getPath().startsWith("stripped_")) return null;
		// Builds the stripped id in the same namespace, so "oak_log" maps to "stripped_oak_log"; a
		// name with no such block yields null.
		ResourceLocation id = key.withPath("stripped_" + key.getPath());
		Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
		if (block == null) return null;
		BlockState out = block.defaultBlockState();
		// The log's axis is carried over so a sideways log stays sideways.
		if (s.hasProperty(RotatedPillarBlock.AXIS) && out.hasProperty(RotatedPillarBlock.AXIS)) {
			out = out.setValue(RotatedPillarBlock.AXIS, s.getValue(RotatedPillarBlock.AXIS));
		}
		return out;
	}

	/** Withers living non-players inside the blight. */
	static void drain(ServerPlayer p, ServerLevel level, BlockPos heart, double r) {
		Vec3 center = Vec3.atCenterOf(heart);
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(heart).inflate(r),
			x -> x.isAlive() && !(x instanceof Player) && !ArtsTargets.boss(x) && !SaintTargets.ally(p, x)
				&& x.distanceToSqr(center) <= r * r)) {
			e.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0, false, true));
		}
	}

	/** Spawns one of the biome's monsters on open ground around the heart, unless enough are already near. */
	static void gather(ServerPlayer p, ServerLevel level, BlockPos heart) {
		// SPAWN_CAP counts every monster within 32 blocks, not just those this heart called.
		if (level.getEntitiesOfClass(Monster.class, new AABB(heart).inflate(32)).size() >= SPAWN_CAP) return;
		WeightedRandomList<MobSpawnSettings.SpawnerData> kinds = level.getBiome(heart).value()
			.getMobSettings().getMobs(MobCategory.MONSTER);
		Optional<MobSpawnSettings.SpawnerData> kind = kinds.getRandom(level.random);
		if (kind.isEmpty()) return;
		RandomSource rand = level.random;
		for (int tries = 0; tries < 8; tries++) {
			double a = rand.nextDouble() * Math.PI * 2;
			// Spawns land in a ring 8 to 24 blocks from the heart.
			double d = 8 + rand.nextDouble() * 16;
			int x = heart.getX() + (int) Math.round(Math.cos(a) * d);
			int z = heart.getZ() + (int) Math.round(Math.sin(a) * d);
			int y = heart.getY() + 6;
			// Scans down from 6 above the heart to 6 below it for a spot with sturdy ground and
			// clear space for feet and head.
			while (y >= heart.getY() - 6) {
				BlockPos pos = new BlockPos(x, y, z);
				// An unloaded column ends this try rather than loading its chunk.
				if (!level.isLoaded(pos)) break;
				if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
					|| !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
					|| !level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()) {
					y--;
					continue;
				}
				// Never right beside the bearer.
				if (level.getFluidState(pos).isEmpty() && !(pos.distToCenterSqr(p.position()) < SPAWN_CLEAR * SPAWN_CLEAR)) {
					Entity mob = kind.get().type.spawn(level, pos, MobSpawnType.EVENT);
					if (mob != null) {
						level.sendParticles(ParticleTypes.SCULK_SOUL, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
							8, 0.3, 0.5, 0.3, 0.02);
						return;
					}
				}
				// The first standable spot in a column decides the try: a refused or failed spawn
				// moves on to a new column.
				break;
			}
		}
	}

	public static final PassiveHooks HOOKS = new PassiveHooks() {
		@Override public boolean survivesRiding(net.minecraft.server.level.ServerPlayer player) {
			return true;
		}

		@Override public boolean survivesDimensionChange(net.minecraft.server.level.ServerPlayer player) {
			// The spell stays active across dimensions only while this player is a live bearer.
			return awake(player.getUUID());
		}

		@Override public void changedDimension(net.minecraft.server.level.ServerPlayer p) {
			Bearer b = BEARERS.get(p.getUUID());
			if (b == null) return;
			// A flight in progress is cut short, since streak() only moves the bearer within the
			// level it started in.
			if (b.streak != null) cancelStreak(p, b);
			// A retrieval channel does not carry across dimensions.
			b.retrieving = 0;
			if (b.retrieveVisual != null) ArtsVisuals.finish(b.retrieveVisual, 10);
			b.retrieveVisual = null;
		}

		@Override
		public void enable(net.minecraft.server.level.ServerPlayer p, MagicCatalog.Spell spell) {
			Bearer b = new Bearer(p.getUUID());
			BEARERS.put(p.getUUID(), b);
			b.color = MagicServer.INSTANCE.profile(p).soulColor;
			b.awakeSince = p.serverLevel().getGameTime();
			// A heart already in the ground is picked up rather than planted again.
			Hearts.Planted planted = Hearts.of(p.server).by.get(p.getUUID());
			// adopt() returns false on a stale record; the code then falls through and plants
			// afresh.
			if (planted != null && adopt(p, b, planted)) {
				wake(b);
				// Enabling while looking at the adopted heart starts the retrieval straight away.
				if (aimed(p, b)) retrieve(p, b);
				return;
			}
			BlockPos spot = spot(p);
			if (spot == null) {
				// The failure is held in the bearer and reported on the next tick, which then ends
				// the spell.
				b.failed = ArcanaText.tr("arcana.heart_unbound.no_ground");
				return;
			}
			plant(p, b, spot);
		}

		@Override public boolean tick(net.minecraft.server.level.ServerPlayer p) {
			if (Guard.off(FEATURE)) return false;
			Bearer b = BEARERS.get(p.getUUID());
			if (b == null) return false;
			if (b.failed != null) {
				// Planting failed: show why and let the spell end.
				p.displayClientMessage(b.failed, true);
				return false;
			}
			ServerLevel level = p.serverLevel();
			long now = level.getGameTime();

			ServerLevel heartLevel = heartLevel(p, b);
			// Only read the heart when its chunk is already loaded; never load it from here.
			LevelChunk heartChunk = loadedChunk(heartLevel, b.heart);
			if (heartChunk != null) {
			// A loaded chunk without the Heartroot at the stored spot means the heart was lost;
			// this kills the bearer.
			if (!heartChunk.getBlockState(b.heart).is(HeartUnboundContent.HEARTROOT)) {
				// The heart is gone: the bearer dies with it.
				kill(p, b, ArcanaText.tr("arcana.heart_unbound.gone"));
				return false;
			}
			// The heart only acts while its chunk is entity-ticking.
			if (heartLevel.isPositionEntityTicking(b.heart)) {
				if ((now + p.getId()) % 10 == 0) signal(p, b, heartLevel, now);
				if (b.retrieving > 0) {
					// A finished retrieval returns false here, which ends the spell.
					if (!retrieving(p, b, heartLevel, now)) return false;
				} else {
					// The blight does not spread while the heart is being retrieved.
					blight(p, b, heartLevel, now);
				}
				if ((now + p.getId()) % MEND_EVERY == 0) mend(heartLevel, b.heart, now);
			}
			}
			// The flight advances every tick, even while the heart's chunk is unloaded.
			if (b.streak != null) streak(p, b, now);

			return true;
		}

		@Override public boolean second(net.minecraft.server.level.ServerPlayer p, MagicCatalog.Spell spell) {
			// The spell's base upkeep is paid first; failing it ends the spell before any extra
			// charge.
			double floor = SpellEvolution.upkeep(p, spell);
			if (!ManaPool.spend(p, floor)) return false;
			Bearer b = BEARERS.get(p.getUUID());
			if (b == null) return true;
			boolean full = practice(p) >= 10;
			// Extra upkeep is the larger of the floor and the mana share. With 2000 max mana below
			// full practice that is max(8, 4) = 8 a second.
			double want = Math.max(full ? UPKEEP_MIN_FULL : UPKEEP_MIN,
				(full ? UPKEEP_FULL : UPKEEP) * ManaPool.maximum(p));
			// Only the part above the base upkeep is owed; fractions carry between seconds.
			b.paid += Math.max(0, want - floor);
			double whole = Math.floor(b.paid);
			if (whole < 1) return true;
			b.paid -= whole;
			// Upkeep beyond the base cost accumulates and is charged in whole points.
			return ManaPool.spend(p, whole);
		}

		@Override public void disable(net.minecraft.server.level.ServerPlayer p, boolean recoil, boolean quiet) {
			// The bearer is removed first so awake() already reports false while the heart goes to
			// sleep.
			Bearer b = BEARERS.remove(p.getUUID());
			if (b == null) return;
			if (b.streak != null) cancelStreak(p, b);
			// Nothing is left behind when planting failed or the heart was retrieved.
			if (b.failed != null || b.retrieved) {
				return;
			}
			if (b.retrieveVisual != null) ArtsVisuals.finish(b.retrieveVisual, 10);
			// Otherwise the heart stays planted and goes to sleep.
			sleep(p, b);
		}

		@Override public Component releasedText(MagicCatalog.Spell spell, boolean recoil) {
			return ArcanaText.tr("arcana.heart_unbound.released");
		}
	};

	public static final Art ART = Art.toggle(SPELL, STYLE, HOOKS);

	static {
		ArtsRecast.register(SPELL, HeartUnbound::recast);
	}

	public static final int ROOT = 0, SAVE = 1, PILLAR = 2, STREAK = 3, TRAIL = 4, SURGE = 5, RETURN = 6, RETRIEVE = 7, HIT = 8;

	/** Where to plant: the aimed surface first, else the bearer's feet. */
	@Nullable
	static BlockPos spot(net.minecraft.server.level.ServerPlayer p) {
		ServerLevel level = p.serverLevel();
		java.util.ArrayList<BlockPos> candidates = new java.util.ArrayList<>();
		try {
			// aimedSurface can throw IllegalStateException when nothing is aimed; the bearer's
			// feet are then the only candidate.
			candidates.add(BlockPos.containing(ArtsTargets.aimedSurface(p, PLANT_RANGE)));
		} catch (IllegalStateException ignored) {
		}
		candidates.add(p.blockPosition());
		for (BlockPos pos : candidates) {
			// The feet spot always passes this check; the aimed spot must lie within PLANT_RANGE
			// plus one block.
			if (pos.distToCenterSqr(p.position()) > (PLANT_RANGE + 1) * (PLANT_RANGE + 1)) continue;
			BlockState here = level.getBlockState(pos);
			if (!(here.isAir() || here.canBeReplaced())) continue;
			if (!here.getFluidState().isEmpty()) continue;
			if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), net.minecraft.core.Direction.UP)) continue;
			// Same rule as other cast-time terrain writes: it lands only where the bearer may build.
			if (!BeginnerTargets.usable(p, pos)) continue;
			return pos;
		}
		return null;
	}

	static void plant(net.minecraft.server.level.ServerPlayer p, Bearer b, BlockPos pos) {
		ServerLevel level = p.serverLevel();
		// The owner is stored in the block entity after placing, so removed() and the break rules
		// can find it.
		level.setBlock(pos, HeartUnboundContent.HEARTROOT.defaultBlockState(), Block.UPDATE_ALL);
		if (level.getBlockEntity(pos) instanceof HeartrootBlockEntity heart) {
			heart.owner = p.getUUID();
			heart.setChanged();
		}
		b.dimension = level.dimension();
		b.heart = pos.immutable();
		Hearts hearts = Hearts.of(p.server);
		// A new record starts with zero blight growth.
		hearts.by.put(p.getUUID(), new Hearts.Planted(b.dimension, b.heart, b.color));
		hearts.setDirty();
		wake(b);
		Vec3 at = Vec3.atBottomCenterOf(pos);
		ArtsVisuals.make(level, STYLE).part(RETURN).owner(p).target(p).power(practice(p), SpellEvolution.tier(p, SPELL))
			.at(at).vector(tint(b.color)).radius(1).duration(20).send();
		ArtsTargets.sound(level, at, SoundEvents.WARDEN_HEARTBEAT, 1.5F, 0.8F);
		ArtsTargets.sound(level, p.position().add(0, 1.2, 0), SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.5F, 1.6F);
		ArtsTargets.sound(level, at, SoundEvents.ROOTED_DIRT_PLACE, 1, 0.6F);
	}

	/**
	 * Picks up a heart already in the ground rather than planting another on top of it.
	 * Returns false when the stored entry is stale (the world is gone, or the loaded block
	 * is no longer a Heartroot) so the caller can plant fresh.
	 */
	static boolean adopt(net.minecraft.server.level.ServerPlayer p, Bearer b, Hearts.Planted planted) {
		ServerLevel level = p.server.getLevel(planted.dimension());
		Hearts hearts = Hearts.of(p.server);
		// A heart in an unloaded chunk is trusted to still be there.
		if (level == null || level.isLoaded(planted.pos())
			&& !level.getBlockState(planted.pos()).is(HeartUnboundContent.HEARTROOT)) {
			hearts.by.remove(p.getUUID());
			hearts.setDirty();
			return false;
		}
		b.dimension = planted.dimension();
		b.heart = planted.pos();
		// Recolour the stored heart to the bearer's current soul colour.
		if (planted.color() != b.color) {
			// Growth is kept while the colour changes.
			hearts.by.put(p.getUUID(), new Hearts.Planted(planted.dimension(), planted.pos(), b.color, planted.grown()));
			hearts.setDirty();
			// Dropping the beat makes beat() remake it in the new colour.
			dropBeat(p.getUUID());
		}
		BlockPos where = planted.pos();
		p.displayClientMessage(ArcanaText.tr(planted.dimension() == p.level().dimension()
			? "arcana.heart_unbound.still_beats" : "arcana.heart_unbound.still_beats_elsewhere",
			where.getX(), where.getY(), where.getZ()), true);
		ArtsTargets.sound(p.serverLevel(), p.position().add(0, 1.2, 0), SoundEvents.WARDEN_HEARTBEAT, 1, 1.2F);
		return true;
	}

	/**
	 * Puts this bearer's heart to sleep: it no longer counts as awake and its redstone
	 * signal drops to zero.
	 */
	static void sleep(net.minecraft.server.level.ServerPlayer p, Bearer b) {
		// rest() runs even when the block cannot be reached, so monsters stop hunting this heart
		// straight away.
		rest(b);
		ServerLevel level = heartLevel(p, b);
		// Only touch the block when its chunk is loaded.
		if (level == null || b.heart == null || !level.isLoaded(b.heart)) return;
		if (!(level.getBlockEntity(b.heart) instanceof HeartrootBlockEntity heart)) return;
		// An unchanged signal needs no save and no neighbour update.
		if (heart.signal == 0) return;
		heart.signal = 0;
		heart.setChanged();
		level.updateNeighborsAt(b.heart, HeartUnboundContent.HEARTROOT);
	}

	static boolean awake(@Nullable UUID owner) {
		return owner != null && BEARERS.containsKey(owner);
	}

	/** The level holding this bearer's heart, or null if none. */
	@Nullable
	static ServerLevel heartLevel(net.minecraft.server.level.ServerPlayer p, Bearer b) {
		return b.dimension == null ? null : p.server.getLevel(b.dimension);
	}

	/** The heart's chunk when it is already loaded, never loading one to answer. */
	@Nullable
	static LevelChunk loadedChunk(@Nullable ServerLevel level, @Nullable BlockPos pos) {
		return level == null || pos == null ? null
			: level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
	}

	/**
	 * Whether the bearer's heart is still recorded where the bearer expects it and, when
	 * its chunk is loaded, still stands there and belongs to them.
	 */
	static boolean holds(net.minecraft.server.level.ServerPlayer p, Bearer b) {
		if (b.heart == null || b.dimension == null) return false;
		Hearts.Planted planted = Hearts.of(p.server).by.get(b.id);
		// Dimension keys are compared by reference; ResourceKey instances are interned, so this is
		// identity equality.
		if (planted == null || planted.dimension() != b.dimension
			|| !planted.pos().equals(b.heart)) return false;
		ServerLevel level = heartLevel(p, b);
		LevelChunk chunk = loadedChunk(level, b.heart);
		// An unloaded chunk counts as holding; a loaded one needs the Heartroot owned by this
		// bearer.
		return level != null && (chunk == null || chunk.getBlockState(b.heart).is(HeartUnboundContent.HEARTROOT)
			&& chunk.getBlockEntity(b.heart) instanceof HeartrootBlockEntity heart
			&& b.id.equals(heart.owner));
	}

	/** Takes the heart up: removes its record, its beat visual and the block, without drops. */
	static void lift(net.minecraft.server.level.ServerPlayer p, Bearer b, boolean shown) {
		rest(b);
		ServerLevel level = heartLevel(p, b);
		Hearts hearts = Hearts.of(p.server);
		// The record is removed before the block, so removed() no longer finds it to clear.
		if (hearts.by.remove(p.getUUID()) != null) hearts.setDirty();
		dropBeat(p.getUUID(), shown ? 12 : 2);
		if (level == null || b.heart == null) return;
		if (level.isLoaded(b.heart) && level.getBlockState(b.heart).is(HeartUnboundContent.HEARTROOT)) {
			// Our own removal: removed() must not treat it as the heart being broken.
			b.lifting = true;
			level.removeBlock(b.heart, false);
			b.lifting = false;
		}
		if (shown && level == p.serverLevel()) {
			ArtsVisuals.make(level, STYLE).part(RETURN).owner(p).target(p).power(practice(p), SpellEvolution.tier(p, SPELL))
				.at(Vec3.atBottomCenterOf(b.heart)).vector(tint(b.color)).radius(0).duration(20).send();
			ArtsTargets.sound(level, p.position().add(0, 1.2, 0), SoundEvents.WARDEN_HEARTBEAT, 1.2F, 1.1F);
		}
	}

	/**
	 * Called when a Heartroot block goes away. Clears its record and, if it was the bearer's
	 * live heart, kills the bearer.
	 */
	static void removed(ServerLevel level, BlockPos pos, @Nullable UUID owner) {
		if (owner == null) return;
		Bearer b = BEARERS.get(owner);
		// The bearer's own removal is ignored here; lift() and orphan() have already handled it.
		if (b != null && b.lifting) return;
		Guard.run(FEATURE, () -> {
			Hearts hearts = Hearts.of(level.getServer());
			Hearts.Planted planted = hearts.by.get(owner);
			// The record is cleared only when it points at this exact block and dimension, so an
			// older stray heart never wipes the current record.
			if (planted != null && planted.pos().equals(pos) && planted.dimension() == level.dimension()) {
				hearts.by.remove(owner);
				hearts.setDirty();
			}
			dropBeat(owner, 4);
			// Only the bearer's current heart breaks the spell.
			if (b == null || b.dimension != level.dimension() || !pos.equals(b.heart)) return;
			ArtsTargets.sound(level, Vec3.atCenterOf(pos), SoundEvents.WARDEN_SONIC_BOOM, 1, 1.6F);
			level.sendParticles(ParticleTypes.SCULK_SOUL, pos.getX() + 0.5, pos.getY() + 0.4, pos.getZ() + 0.5, 12, 0.2, 0.2, 0.2, 0.05);
			b.heart = null;
			net.minecraft.server.level.ServerPlayer p = level.getServer()
				.getPlayerList().getPlayer(owner);
			if (p != null) kill(p, b, ArcanaText.tr("arcana.heart_unbound.broken"));
		});
	}

	/** Removes a Heartroot block that no stored record points to. */
	static void orphan(ServerLevel level, BlockPos pos, @Nullable UUID owner) {
		Hearts.Planted wanted = owner == null ? null : Hearts.of(level.getServer()).by.get(owner);
		// A block that matches its owner's record is kept.
		if (wanted != null && wanted.pos().equals(pos) && wanted.dimension() == level.dimension()) return;
		// Mark the removal as our own so removed() ignores it.
		Bearer b = owner == null ? null : BEARERS.get(owner);
		if (b != null) b.lifting = true;
		level.removeBlock(pos, false);
		if (b != null) b.lifting = false;
	}

	/** A packed RGB colour as a vector for visuals. */
	static Vec3 tint(int rgb) {
		// Channels are kept in the 0 to 255 range: 0xFF8000 gives (255, 128, 0).
		return new Vec3((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
	}

	/** Ends the spell by killing the bearer, with a message saying why. */
	static void kill(net.minecraft.server.level.ServerPlayer p, Bearer b, Component why) {
		if (b.streak != null) cancelStreak(p, b);
		p.setInvisible(false);
		p.displayClientMessage(why, true);
		// genericKill with the maximum damage; dying() returns early for sources that bypass
		// invulnerability, so no save can stop this.
		p.hurt(p.damageSources().genericKill(), Float.MAX_VALUE);
	}

	static int saves(UUID id, long now) {
		ArrayDeque<Long> list = SAVES.get(id);
		if (list == null) return 0;
		while (!list.isEmpty() && now - list.peek() > WINDOW) list.poll();
		return list.size();
	}

	/** Remembers the last blow and the health it hit, to price a save. */
	@SubscribeEvent
	public static void landing(LivingDamageEvent.Pre event) {
		if (BEARERS.isEmpty() || !(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
		Bearer b = BEARERS.get(p.getUUID());
		if (b == null) return;
		// Stores the damage after earlier modifiers, together with the health just before it
		// lands.
		b.lastDamage = event.getNewDamage();
		b.lastHealth = p.getHealth();
	}

	/**
	 * Spends mana to cancel the bearer's death while their heart holds; the cost scales with
	 * the overkill, and too many saves within the window crack the heart.
	 */
	public static void dying(LivingDeathEvent event) {
		if (BEARERS.isEmpty() || !(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
		Bearer b = BEARERS.get(p.getUUID());
		if (b == null || b.failed != null) return;
		// Sources that bypass invulnerability, such as the kill in kill(), are never saved.
		if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
		Guard.run(FEATURE, p, () -> {
			if (!holds(p, b)) return;
			ServerLevel level = p.serverLevel();
			long now = level.getGameTime();

			int saved = saves(p.getUUID(), now);
			// Once CRACK saves fall inside the window, further deaths go through until old saves
			// age out.
			if (saved >= CRACK) {
				p.displayClientMessage(ArcanaText.tr("arcana.heart_unbound.cracked"), true);
				return;
			}

			boolean full = practice(p) >= 10;
			// Overkill is at least one point. A 15 damage blow on 6 health gives 9; with 5000 max
			// mana and no full practice, the cost is 9 × max(20, 25) = 225.
			double overkill = Math.max(1, Math.ceil(b.lastDamage - b.lastHealth));
			double cost = overkill * Math.max(full ? SAVE_MIN_FULL : SAVE_MIN,
				(full ? SAVE_COST_FULL : SAVE_COST) * ManaPool.maximum(p));
			if (!ManaPool.spend(p, cost)) {
				p.displayClientMessage(ArcanaText.tr("arcana.heart_unbound.no_magic"), true);
				return;
			}
			// Cancelling the death and then setting health to 1 leaves the bearer alive at one
			// point.
			event.setCanceled(true);
			p.setHealth(1);
			p.clearFire();
			b.shieldUntil = now + (full ? SHIELD_TICKS_FULL : SHIELD_TICKS);
			SAVES.computeIfAbsent(p.getUUID(), k -> new ArrayDeque<>()).add(now);
			// Counted after adding, so the text and visual show the save just spent.
			int count = saves(p.getUUID(), now);

			ArtsVisuals.make(level, STYLE).part(SAVE).owner(p).target(p)
				.power(practice(p), SpellEvolution.tier(p, SPELL)).at(p.position())
				.vector(tint(b.color)).radius(count).duration(full ? SHIELD_TICKS_FULL : SHIELD_TICKS).send();
			ArtsTargets.sound(level, p.position(), SoundEvents.TOTEM_USE, 0.7F, 0.6F);
			ArtsTargets.sound(level, p.position(), SoundEvents.WARDEN_HEARTBEAT, 2, 1.2F);

			pillar(p, b, now);
			MagicServer.INSTANCE.sync(p, false);
			p.displayClientMessage(count >= CRACK ? ArcanaText.tr("arcana.heart_unbound.holds_cracks",
				ArcanaText.num(count), ArcanaText.num(CRACK))
				: ArcanaText.tr("arcana.heart_unbound.holds", ArcanaText.num(count),
				ArcanaText.num(CRACK)), true);
		});
	}

	/** Shows a pillar over the heart to players in its level who recently attacked the bearer. */
	static void pillar(net.minecraft.server.level.ServerPlayer p, Bearer b, long now) {
		Map<UUID, Long> by = ATTACKERS_BY.get(p.getUUID());
		ServerLevel level = heartLevel(p, b);
		if (by == null || level == null || b.heart == null) return;
		ArtsVisuals.Effect effect = ArtsVisuals.make(level, STYLE).part(PILLAR).owner(p)
			.power(practice(p), SpellEvolution.tier(p, SPELL)).at(Vec3.atBottomCenterOf(b.heart))
			.vector(tint(b.color)).duration(PILLAR_TICKS).build();
		for (Map.Entry<UUID, Long> e : by.entrySet()) {
			// Only attackers within the last ATTACKERS ticks are shown the pillar.
			if (now - e.getValue() > ATTACKERS) continue;
			net.minecraft.server.level.ServerPlayer viewer = p.server
				.getPlayerList().getPlayer(e.getKey());
			if (viewer == null || viewer.level() != level) continue;
			net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(viewer, effect);
		}
	}

	/** Records player attackers, and cancels damage while the bearer is shielded or in flight. */
	@SubscribeEvent
	public static void incoming(LivingIncomingDamageEvent event) {
		if (BEARERS.isEmpty() || !(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
		Bearer b = BEARERS.get(p.getUUID());
		if (b == null) return;
		DamageSource source = event.getSource();
		// Self-inflicted damage is not recorded as an attack.
		net.minecraft.server.level.ServerPlayer attacker = source.getEntity() instanceof net.minecraft.server.level.ServerPlayer ap && ap != p
			? ap
			: null;
		if (attacker != null) {
			ATTACKERS_BY.computeIfAbsent(p.getUUID(), k -> new HashMap<>())
				.put(attacker.getUUID(), p.serverLevel().getGameTime());
		}
		// Attacks are recorded even for damage the shield cannot stop.
		if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
		// Damage is cancelled for the whole flight as well as during the shield.
		if (b.streak != null || p.serverLevel().getGameTime() < b.shieldUntil) {
			event.setCanceled(true);
		}
	}

	/**
	 * Whether the given entity may damage a heart owned by {@code owner}: not the owner or
	 * their allies, and other players only where PvP allows it.
	 */
	static boolean mayHarm(ServerLevel level, UUID owner, @Nullable Entity by) {
		if (by == null) return true;
		// Non-players are traced to their owner through the party service; players stand for
		// themselves.
		UUID id = by instanceof Player ? by.getUUID() : PartyService.ownerId(by);
		// Ownerless non-players may always harm; a player without an id may not.
		if (id == null) return !(by instanceof Player);
		if (id.equals(owner) || PartyService.areAllied(level.getServer(), owner, id)) return false;
		net.minecraft.server.level.ServerPlayer player = level.getServer().getPlayerList()
			.getPlayer(id);
		net.minecraft.server.level.ServerPlayer target = level.getServer().getPlayerList()
			.getPlayer(owner);
		// When either side is offline, only the server's PvP setting decides.
		if (player == null || target == null) return level.getServer().isPvpAllowed();
		return !target.isCreative() && !target.isSpectator() && !target.isInvulnerable()
			&& level.getServer().isPvpAllowed() && player.canHarmPlayer(target);
	}

	/** A sleeping heart can only be broken by its owner; an awake one follows {@link #mayHarm}. */
	@SubscribeEvent
	public static void breaking(BlockEvent.BreakEvent event) {
		if (!event.getState().is(HeartUnboundContent.HEARTROOT)) return;
		if (!(event.getLevel() instanceof ServerLevel level)
			|| !(level.getBlockEntity(event.getPos()) instanceof HeartrootBlockEntity heart)
			|| heart.owner == null) return;
		if (!awake(heart.owner)) {
			// Only the owner may break a sleeping heart.
			if (!heart.owner.equals(event.getPlayer().getUUID())) {
				event.setCanceled(true);
				event.getPlayer().displayClientMessage(ArcanaText.tr("arcana.heart_unbound.sleeping"), true);
			}
			return;
		}
		if (!mayHarm(level, heart.owner, event.getPlayer())) {
			event.setCanceled(true);
			event.getPlayer().displayClientMessage(ArcanaText.tr(heart.owner.equals(event.getPlayer().getUUID())
				? "arcana.heart_unbound.own_heart" : "arcana.heart_unbound.not_yours"), true);
		}
	}

	/**
	 * Explosions never destroy a Heartroot outright; an awake one that the explosion's
	 * source may harm takes damage scaled by the blast radius instead.
	 */
	@SubscribeEvent
	public static void blasted(ExplosionEvent.Detonate event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		LivingEntity by = event.getExplosion().getIndirectSourceEntity();
		java.util.List<BlockPos> hit = new java.util.ArrayList<>();
		// Every Heartroot is taken out of the blast so it never drops; only those the source may
		// harm are damaged.
		event.getAffectedBlocks().removeIf(candidate -> {
			if (!level.getBlockState(candidate).is(HeartUnboundContent.HEARTROOT)) return false;
			BlockEntity found = level.getBlockEntity(candidate);
			if (!(found instanceof HeartrootBlockEntity heart)) return false;
			if (heart.owner != null && awake(heart.owner) && mayHarm(level, heart.owner, by)) {
				hit.add(candidate.immutable());
			}
			return true;
		});
		// Damage grows with the blast: a radius 3 explosion deals 24 to the heart.
		float damage = BLAST_DAMAGE * event.getExplosion().radius();
		for (BlockPos pos : hit) hurtHeart(level, pos, damage, by);
	}

	static void wake(Bearer b) {
		if (b.dimension != null && b.heart != null) {
			AWAKE.computeIfAbsent(b.dimension, k -> new HashSet<>()).add(b.heart);
		}
	}

	static void rest(Bearer b) {
		if (b.dimension == null || b.heart == null) return;
		Set<BlockPos> set = AWAKE.get(b.dimension);
		if (set != null) set.remove(b.heart);
	}

	static boolean awakeAt(Level level, BlockPos pos) {
		Set<BlockPos> set = AWAKE.get(level.dimension());
		// Also checks the block is still a Heartroot, so a stale set entry stops a hunt.
		return set != null && set.contains(pos) && level.getBlockState(pos).is(HeartUnboundContent.HEARTROOT);
	}

	/** The nearest awake heart within hunting range that the mob can see, or null. */
	@Nullable
	static BlockPos sighted(Mob mob) {
		Set<BlockPos> set = AWAKE.get(mob.level().dimension());
		if (set == null || set.isEmpty()) return null;
		BlockPos best = null;
		double bestD = HUNT_RANGE * HUNT_RANGE;
		for (BlockPos pos : set) {
			double d = mob.distanceToSqr(Vec3.atCenterOf(pos));
			if (d > bestD) continue;
			BlockHitResult sight = mob.level().clip(new ClipContext(mob.getEyePosition(), Vec3.atCenterOf(pos),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
			// A clip that hits a block counts as sight only when that block is the heart itself.
			if (sight.getType() != HitResult.Type.MISS && !sight.getBlockPos().equals(pos)) continue;
			best = pos;
			bestD = d;
		}
		return best;
	}

	/** Gives every monster that joins a server level the goal of hunting awake hearts. */
	@SubscribeEvent
	public static void joined(EntityJoinLevelEvent event) {
		if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Monster monster)) return;
		// Priority 1 puts the hunt ahead of most monster goals.
		Guard.run(FEATURE, () -> monster.goalSelector.addGoal(1, new Hunt(monster)));
	}

	/** Makes a monster that sees an awake heart walk to it and attack it. */
	static final class Hunt extends Goal {
		final Monster mob;
		@Nullable
		BlockPos heart;
		int recheck;
		int swing;

		Hunt(Monster mob) {
			this.mob = mob;
			setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
		}

		@Override public boolean canUse() {
			// Cheap when no heart is awake; otherwise only looks every second or so.
			if (AWAKE.isEmpty() || --recheck > 0) return false;
			recheck = 15 + mob.getRandom().nextInt(10);
			heart = sighted(mob);
			return heart != null;
		}

		@Override public boolean canContinueToUse() {
			return heart != null && awakeAt(mob.level(), heart)
				&& mob.distanceToSqr(Vec3.atCenterOf(heart)) < 28 * 28;
		}

		@Override public void start() {
			swing = 0;
			mob.getNavigation().moveTo(heart.getX() + 0.5, heart.getY(), heart.getZ() + 0.5, 1.1);
		}

		@Override public void stop() {
			heart = null;
			mob.getNavigation().stop();
		}

		@Override public boolean requiresUpdateEveryTick() {
			return true;
		}

		@Override public void tick() {
			if (heart == null) return;
			mob.getLookControl().setLookAt(heart.getX() + 0.5, heart.getY() + 0.4, heart.getZ() + 0.5);
			// Strike reach of 2.6 blocks.
			if (mob.distanceToSqr(Vec3.atCenterOf(heart)) > 2.6 * 2.6) {
				// Re-paths every half second while out of reach.
				if (mob.tickCount % 10 == 0) {
					mob.getNavigation().moveTo(heart.getX() + 0.5, heart.getY(), heart.getZ() + 0.5, 1.1);
				}
				return;
			}
			mob.getNavigation().stop();
			if (--swing > 0) return;
			// One strike each STRIKE_EVERY ticks, starting at once on arrival since swing was
			// reset to 0.
			swing = STRIKE_EVERY;
			// A creeper attacks by exploding.
			if (mob instanceof Creeper creeper) {
				creeper.ignite();
				return;
			}
			mob.swing(InteractionHand.MAIN_HAND);
			// Mobs without attack damage, or weaker than 2, deal 2.
			float damage = mob.getAttributes().hasAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE)
				? (float) Math.max(2, mob.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE))
				: 2;
			if (mob.level() instanceof ServerLevel level) hurtHeart(level, heart, damage, mob);
		}
	}

	/** Damages an awake heart, warns its owner at most every few seconds, and removes it at zero health. */
	static void hurtHeart(ServerLevel level, BlockPos pos, float damage, @Nullable Entity by) {
		if (!(level.getBlockEntity(pos) instanceof HeartrootBlockEntity heart) || heart.owner == null
			|| !awake(heart.owner)) return;
		Guard.run(FEATURE, () -> {
			// Each hit takes at least one health point and rounds up: 2.2 damage takes 3.
			heart.health -= Math.max(1, (int) Math.ceil(damage));
			// Recording the hit time holds off mending for MEND_AFTER ticks.
			heart.hurtAt = level.getGameTime();
			heart.setChanged();
			Vec3 at = Vec3.atBottomCenterOf(pos);
			ArtsVisuals.make(level, STYLE).part(HIT).owner(heart.owner).at(at).duration(10).send();
			level.playSound(null, pos, SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.5F, 1.6F);
			net.minecraft.server.level.ServerPlayer owner = level.getServer()
				.getPlayerList().getPlayer(heart.owner);
			Bearer b = BEARERS.get(heart.owner);
			// Warnings to the owner are at most one every three seconds.
			if (owner != null && b != null && level.getGameTime() - b.warned > 60) {
				b.warned = level.getGameTime();
				owner.displayClientMessage(ArcanaText.tr("arcana.heart_unbound.under_attack",
					ArcanaText.num(Math.max(0, heart.health)), ArcanaText.num(HEART_HEALTH)), true);
				ArtsTargets.sound(owner.serverLevel(), owner.position(), SoundEvents.WARDEN_HEARTBEAT, 1, 1.8F);
			}
			if (heart.health <= 0) {
				// Removing the block calls removed(), which kills the bearer when it was their
				// current heart.
				level.removeBlock(pos, false);
			}
		});
	}

	/** Heals a heart slowly once it has gone unhurt for a while. */
	static void mend(ServerLevel level, BlockPos pos, long now) {
		if (!(level.getBlockEntity(pos) instanceof HeartrootBlockEntity heart)) return;
		// Mends 2 health each MEND_EVERY ticks, but only after MEND_AFTER ticks without a hit.
		if (heart.health >= HEART_HEALTH || now - heart.hurtAt < MEND_AFTER) return;
		heart.health = Math.min(HEART_HEALTH, heart.health + 2);
		heart.setChanged();
	}

	/** Whether the bearer is looking at their heart within reach. */
	static boolean aimed(net.minecraft.server.level.ServerPlayer p, Bearer b) {
		if (b.heart == null || b.dimension != p.level().dimension()) return false;
		HitResult hit = p.pick(RETRIEVE_REACH, 0, false);
		return hit instanceof BlockHitResult block
			&& (block.getType() == HitResult.Type.BLOCK && block.getBlockPos().equals(b.heart));
	}

	/** Starts the retrieval channel; the bearer has to stay near the heart until it comes up. */
	static void retrieve(net.minecraft.server.level.ServerPlayer p, Bearer b) {
		ServerLevel level = p.serverLevel();
		long now = level.getGameTime();
		b.retrieving = now;
		b.retrieveVisual = UUID.randomUUID();
		// A live visual drawn until the heart is lifted or the channel breaks.
		ArtsVisuals.make(level, STYLE).id(b.retrieveVisual).part(RETRIEVE).owner(p).target(p)
			.power(practice(p), SpellEvolution.tier(p, SPELL)).at(Vec3.atBottomCenterOf(b.heart))
			.vector(tint(b.color)).duration(RETRIEVE_TICKS + 20).live();
		ArtsTargets.sound(level, Vec3.atCenterOf(b.heart), SoundEvents.ROOTED_DIRT_BREAK, 1.5F, 0.6F);
		p.displayClientMessage(ArcanaText.tr("arcana.heart_unbound.roots_let_go"), true);
	}

	/**
	 * One tick of the retrieval channel. Walking away breaks it. Returns false once the
	 * heart has been lifted, so the caller stops acting for it.
	 */
	static boolean retrieving(net.minecraft.server.level.ServerPlayer p, Bearer b, ServerLevel heartLevel, long now) {
		// Leaving the heart's level or moving beyond the leash breaks the channel, but the spell
		// stays active.
		if (p.level() != heartLevel || b.heart.distToCenterSqr(p.position()) > RETRIEVE_LEASH * RETRIEVE_LEASH) {
			b.retrieving = 0;
			if (b.retrieveVisual != null) ArtsVisuals.finish(b.retrieveVisual, 10);
			b.retrieveVisual = null;
			p.displayClientMessage(ArcanaText.tr("arcana.heart_unbound.strayed"), true);
			return true;
		}
		// A rising sound each second while the channel runs.
		if ((now - b.retrieving) % 20 == 0) {
			ArtsTargets.sound(heartLevel, Vec3.atCenterOf(b.heart), SoundEvents.ROOTED_DIRT_BREAK,
				1, 0.7F + (now - b.retrieving) / (float) (RETRIEVE_TICKS * 2));
		}
		if (now - b.retrieving < RETRIEVE_TICKS) return true;
		if (b.retrieveVisual != null) ArtsVisuals.finish(b.retrieveVisual, 4);
		b.retrieveVisual = null;
		lift(p, b, true);
		// Set after lift() so disable() leaves no sleeping heart behind.
		b.retrieved = true;
		p.displayClientMessage(ArcanaText.tr("arcana.heart_unbound.retrieved"), true);
		return false;
	}

	/**
	 * The heart's redstone signal: from tier 2 it tracks the bearer's health, and is full
	 * strength for a moment after a surge return.
	 */
	static void signal(net.minecraft.server.level.ServerPlayer p, Bearer b, ServerLevel level, long now) {
		if (!(level.getBlockEntity(b.heart) instanceof HeartrootBlockEntity heart)) return;
		int want = 0;
		if (SpellEvolution.tier(p, SPELL) >= 2) {
			// The signal tracks health from 1 to 14, leaving 15 for the surge: at half health 1 +
			// floor(6.5) = 7.
			want = now < b.signalHigh ? 15
				: Math.clamp(1 + (int) Math.floor(13 * p.getHealth() / Math.max(1, p.getMaxHealth())), 1, 14);
		}
		if (want == heart.signal) return;
		heart.signal = want;
		heart.setChanged();
		level.updateNeighborsAt(b.heart, HeartUnboundContent.HEARTROOT);
	}

	static boolean recast(net.minecraft.server.level.ServerPlayer p) {
		Bearer b = BEARERS.get(p.getUUID());
		// During a flight a recast is taken as handled; with no bearer it is not.
		if (b == null || b.streak != null) return b != null && b.streak != null;
		if (b.retrieving > 0) return true;  // already retrieving
		if (aimed(p, b)) {
			retrieve(p, b);
			return true;
		}
		long now = p.serverLevel().getGameTime();
		// The return is only available from tier 1, while shielded after a save.
		if (SpellEvolution.tier(p, SPELL) < 1 || now >= b.shieldUntil || !holds(p, b)) return false;
		ServerLevel level = heartLevel(p, b);
		// Load the ground around the heart before searching it for a landing spot.
		loadReturnArea(level, b.heart);
		// Loading may have shown the heart to be gone.
		if (!holds(p, b)) return true;
		BlockPos reform = reformSpot(level, b.heart);
		if (reform == null) {
			p.displayClientMessage(ArcanaText.tr("arcana.heart_unbound.no_room"), true);
			return true;
		}
		Vec3 from = p.position();
		Vec3 to = Vec3.atBottomCenterOf(reform);
		// Travel protections may refuse the destination.
		if (!ShieldTravel.check(p, level, to.x, to.y, to.z)) return true;
		UUID visual = UUID.randomUUID();
		// Cross-dimension returns and those over LOCAL_STREAK blocks fold: the bearer bobs in
		// place and is teleported on landing.
		boolean folded = level != p.level() || from.distanceToSqr(to) > LOCAL_STREAK * LOCAL_STREAK;
		b.streak = new Streak(from, to, reform, now, visual, p.level().dimension(), folded);
		// Hidden while in flight.
		p.setInvisible(true);
		// Mobs targeting the bearer drop their target.
		for (Mob mob : p.serverLevel().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(64), m -> m.getTarget() == p)) {
			mob.setTarget(null);
		}
		int tier = SpellEvolution.tier(p, SPELL);
		ArtsVisuals.make(p.serverLevel(), STYLE).id(visual).part(STREAK).owner(p).target(p)
			.power(practice(p), tier).at(from).vector(tint(b.color)).duration(100).live();
		// A folded return shows the trail rising in place; otherwise it runs past the heart to the landing spot.
		ArtsVisuals.make(p.serverLevel(), STYLE).part(TRAIL).owner(p).power(practice(p), tier).at(from).vector(tint(b.color))
			.points(folded
				? List.of(from.add(0, 1, 0), from.add(0.3, 2, 0.2), from.add(0, 3, 0))
				: List.of(from.add(0, 1, 0), Vec3.atCenterOf(b.heart), to.add(0, 1, 0)))
			.duration(TRAIL_TICKS).send();
		ArtsTargets.sound(p.serverLevel(), from, SoundEvents.WARDEN_SONIC_CHARGE, 1.2F, 1.6F);
		ArtsTargets.sound(p.serverLevel(), from, SoundEvents.SOUL_ESCAPE.value(), 1.4F, 0.8F);
		return true;
	}

	/** Loads the chunks around the heart that {@link #reformSpot} may search. */
	static void loadReturnArea(ServerLevel level, BlockPos heart) {
		// Must match the r in reformSpot.
		int r = 8;  // the reformSpot search radius
		for (int x = (heart.getX() - r) >> 4; x <= (heart.getX() + r) >> 4; x++) {
			for (int z = (heart.getZ() - r) >> 4; z <= (heart.getZ() + r) >> 4; z++) {
				level.getChunk(x, z);
			}
		}
	}

	/** Ends a return flight without arriving. */
	static void cancelStreak(net.minecraft.server.level.ServerPlayer p, Bearer b) {
		Streak s = b.streak;
		b.streak = null;
		p.setInvisible(false);
		// The visual ends where the bearer stands if still in the start level, else where the
		// flight began.
		if (s != null) ArtsVisuals.finish(s.visual(), p.level().dimension() == s.origin() ? p.position() : s.from(), 10);
	}

	/**
	 * The nearest spot around the heart where the bearer can stand: solid ground below,
	 * clear feet and head, no fluid, loaded and inside the world border.
	 */
	@Nullable
	static BlockPos reformSpot(ServerLevel level, BlockPos heart) {
		BlockPos best = null;
		double bestD = Double.MAX_VALUE;
		int r = 8;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int dx = -r; dx <= r; dx++) {
			for (int dy = -3; dy <= 3; dy++) {
				for (int dz = -r; dz <= r; dz++) {
					// Vertical steps weigh double, so a spot two blocks up ranks as 8, like a
					// level spot about 2.8 blocks away.
					double d = dx * dx + dy * dy * 2 + dz * dz;  // vertical distance weighs double
					// Skips positions beyond radius 8, no nearer than the best so far, or on the
					// heart itself.
					if (d > r * r || d >= bestD || dx == 0 && dz == 0 && dy == 0) continue;
					pos.set(heart.getX() + dx, heart.getY() + dy, heart.getZ() + dz);
					if (!level.isLoaded(pos) || !level.getWorldBorder().isWithinBounds(pos)) continue;
					if (!level.isInWorldBounds(pos.above())) continue;
					BlockState feet = level.getBlockState(pos);
					BlockState head = level.getBlockState(pos.above());
					if (!feet.getCollisionShape(level, pos).isEmpty()) continue;
					if (!head.getCollisionShape(level, pos.above()).isEmpty()) continue;
					if (!feet.getFluidState().isEmpty()) continue;
					if (feet.is(HeartUnboundContent.HEARTROOT)) continue;
					if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), net.minecraft.core.Direction.UP)) continue;
					best = pos.immutable();
					bestD = d;
				}
			}
		}
		return best;
	}

	/** Moves the bearer along the return flight each tick, landing when it completes. */
	static void streak(net.minecraft.server.level.ServerPlayer p, Bearer b, long now) {
		Streak s = b.streak;
		if (p.level().dimension() != s.origin()) {
			// Left the world the flight started in: it ends without landing.
			cancelStreak(p, b);
			return;
		}
		double t = Math.clamp((now - s.start()) / (double) STREAK_TICKS, 0, 1);
		if (t >= 1) {
			reform(p, b, now, true);
			return;
		}
		// Smoothstep easing: slow at both ends, 0.5 at the midpoint.
		double e = t * t * (3 - 2 * t);
		// The arc rises by 15% of the flight's length, but never more than 6 blocks.
		Vec3 mid = s.from().add(s.to()).scale(0.5).add(0, Math.min(6, s.from().distanceTo(s.to()) * 0.15), 0);
		Vec3 at;
		if (s.folded()) {
			// A folded return bobs in place until it lands.
			double bob = Math.sin(Math.PI * t) * 0.35;
			at = s.from().add(0, bob, 0);
		} else {
			// Quadratic arc from the start through a raised midpoint to the landing spot.
			Vec3 a = s.from().scale((1 - e) * (1 - e));
			Vec3 b1 = mid.scale(2 * (1 - e) * e);
			Vec3 c = s.to().scale(e * e);
			at = a.add(b1).add(c);
		}
		p.teleportTo(at.x, at.y, at.z);
		p.setDeltaMovement(Vec3.ZERO);
		p.fallDistance = 0;
	}

	static void reform(net.minecraft.server.level.ServerPlayer p, Bearer b, long now, boolean full) {
		Streak s = b.streak;
		if (s == null) return;
		ServerLevel level = heartLevel(p, b);
		// Losing the heart mid-flight ends it without landing.
		if (level == null || !holds(p, b)) {
			cancelStreak(p, b);
			return;
		}
		loadReturnArea(level, b.heart);
		// The landing spot is recomputed on arrival.
		BlockPos spot = reformSpot(level, b.heart);
		// Checked again because loading the area may show the heart to be gone.
		if (!holds(p, b) || spot == null) {
			cancelStreak(p, b);
			return;
		}
		Vec3 to = Vec3.atBottomCenterOf(spot);
		if (!ShieldTravel.check(p, level, to.x, to.y, to.z)) {
			cancelStreak(p, b);
			return;
		}
		ArtsVisuals.finish(s.visual(), p.position(), 10);
		// Cleared before teleporting so a failed teleport leaves no flight running.
		b.streak = null;
		p.setInvisible(false);
		if (!p.teleportTo(level, to.x, to.y, to.z, java.util.Set.of(), p.getYRot(), p.getXRot())) {
			return;
		}
		p.setDeltaMovement(Vec3.ZERO);
		p.fallDistance = 0;
		int tier = SpellEvolution.tier(p, SPELL);
		boolean max = tier >= 2;
		// At tier 2 the bearer lands with 40% of max health, else 1 health.
		p.setHealth(max ? Math.max(1, p.getMaxHealth() * (float) REFORM_HEALTH) : 1);
		// A short grace period after landing.
		b.shieldUntil = Math.max(b.shieldUntil, now + 10L);
		ArtsTargets.sound(level, to, SoundEvents.WARDEN_HEARTBEAT, 2, 1.3F);
		ArtsTargets.sound(level, to, SoundEvents.SCULK_BLOCK_SPREAD, 1.5F, 0.6F);
		if (full && max) {
			// A completed return at tier 2 briefly raises the heart's signal to full.
			b.signalHigh = now + SURGE_SIGNAL;
			// The surge around the heart, on its own cooldown.
			if (now < b.surgeReady || b.heart == null) return;
			b.surgeReady = now + SURGE_COOLDOWN;
			Vec3 field = Vec3.atBottomCenterOf(b.heart);
			ArtsVisuals.make(level, STYLE).part(SURGE).owner(p)
				.power(practice(p), tier).at(field).radius(SURGE_RADIUS).vector(tint(b.color)).duration(30).send();
			ArtsTargets.sound(level, field, SoundEvents.EVOKER_FANGS_ATTACK, 2, 0.6F);
			for (LivingEntity e : ArtsTargets.enemies(p, field, SURGE_RADIUS, 64)) {
				ArtsTargets.hit(p, SPELL, e, field, (float) SURGE_DAMAGE, ArtsDamage.NATURE);
				if (!ArtsTargets.boss(e)) {
					// A slowness of strength 11 and a jump boost of 129 hold surviving non-boss
					// enemies in place for a second.
					e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 10, false, false));
					e.addEffect(new MobEffectInstance(MobEffects.JUMP, 20, 128, false, false));
					e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y), 0);
					e.hurtMarked = true;
				}
			}
			return;
		}
	}

	static void dropBeat(UUID owner) {
		dropBeat(owner, 2);
	}

	static void dropBeat(UUID owner, int fade) {
		UUID id = BEATS.remove(owner);
		SHOWN.remove(owner);
		BEAT_BORN.remove(owner);
		if (id != null) ArtsVisuals.finish(id, fade);
	}

	/** Once a second, keeps a beat visual and heartbeat sound on every planted heart whose chunk is loaded. */
	@SubscribeEvent
	public static void beat(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		if (server.getTickCount() % 20 != 0) return;
		Hearts hearts = Hearts.peek(server);
		// && binds first: nothing to do only when there are no records and no beats.
		if (hearts == null || hearts.by.isEmpty() && BEATS.isEmpty()) return;
		Guard.run(FEATURE, () -> {
			// A copy is iterated because dropBeat removes from BEATS.
			for (UUID owner : List.copyOf(BEATS.keySet())) {
				if (hearts.by.get(owner) == null) dropBeat(owner);
			}
			for (Map.Entry<UUID, Hearts.Planted> e : hearts.by.entrySet()) {
				UUID owner = e.getKey();
				Hearts.Planted planted = e.getValue();
				ServerLevel level = server.getLevel(planted.dimension());
				LevelChunk chunk = loadedChunk(level, planted.pos());
				if (chunk == null || !chunk.getBlockState(planted.pos()).is(HeartUnboundContent.HEARTROOT)) {
					if (BEATS.containsKey(owner)) dropBeat(owner);
					continue;
				}
				long now = level.getGameTime();
				int cracks = saves(owner, now);
				UUID id = BEATS.get(owner);
				// Remake the visual when it died, the crack count changed, or it is close to running out.
				if (id == null || !ArtsVisuals.alive(id)
					|| SHOWN.getOrDefault(owner, -1) != cracks
					|| now - BEAT_BORN.getOrDefault(owner, now) > 70000L) {
					if (id != null) ArtsVisuals.finish(id, 2);
					id = UUID.randomUUID();
					BEATS.put(owner, id);
					SHOWN.put(owner, cracks);
					BEAT_BORN.put(owner, now);
					ArtsVisuals.make(level, STYLE).id(id).part(ROOT).owner(owner).power(0, 0)
						.at(Vec3.atBottomCenterOf(planted.pos())).vector(tint(planted.color()))
						.radius(cracks).duration(72000).live();
				}
				level.playSound(null, planted.pos(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS,
					awake(owner) ? 1.0F : 0.5F, awake(owner) ? 0.9F : 0.7F);
			}
		});
	}

	/** Saved record of every planted heart, keyed by owner. */
	static final class Hearts extends SavedData {
		static final String NAME = "arcana_heartroots";

		static Hearts of(MinecraftServer server) {
			// One record for the whole server, kept in the overworld's storage whatever dimension
			// the hearts are in.
			return server.overworld().getDataStorage()
				.computeIfAbsent(new SavedData.Factory<>(Hearts::new, Hearts::load, null), NAME);
		}

		@Nullable
		static Hearts peek(MinecraftServer server) {
			// Unlike of(), this creates nothing and returns null when no record exists yet.
			return server.overworld().getDataStorage()
				.get(new SavedData.Factory<>(Hearts::new, Hearts::load, null), NAME);
		}

		static Hearts load(CompoundTag tag, HolderLookup.Provider provider) {
			Hearts out = new Hearts();
			// Type 10 reads compound entries.
			ListTag list = tag.getList("hearts", 10);
			for (int i = 0; i < list.size(); i++) {
				CompoundTag e = list.getCompound(i);
				ResourceLocation dim = ResourceLocation.tryParse(e.getString("dimension"));
				// Entries with no owner or an unparsable dimension are dropped on load.
				if (!e.hasUUID("owner") || dim == null) continue;
				out.by.put(e.getUUID("owner"), new Planted(
					ResourceKey.create(Registries.DIMENSION, dim), BlockPos.of(e.getLong("pos")),
					e.getInt("color"), e.getLong("grown")));
			}
			return out;
		}

		@Override
		public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
			ListTag list = new ListTag();
			for (Map.Entry<UUID, Planted> e : by.entrySet()) {
				CompoundTag t = new CompoundTag();
				t.putUUID("owner", e.getKey());
				t.putString("dimension", e.getValue().dimension().location().toString());
				t.putLong("pos", e.getValue().pos().asLong());
				t.putInt("color", e.getValue().color());
				t.putLong("grown", e.getValue().grown());
				list.add(t);
			}
			tag.put("hearts", list);
			return tag;
		}

		/** One planted heart and how many ticks its blight has grown. */
		record Planted(ResourceKey<Level> dimension, BlockPos pos, int color, long grown) {
			Planted(ResourceKey<Level> dimension, BlockPos pos, int color) {
				this(dimension, pos, color, 0);
			}

			Planted grow(long ticks) {
				return new Planted(dimension, pos, color, grown + ticks);
			}
		}

		final Map<UUID, Planted> by = new HashMap<>();
	}

	@SubscribeEvent
	public static void stopping(net.neoforged.neoforge.event.server.ServerStoppingEvent event) {
		Guard.always(FEATURE, () -> {
			// The static maps outlive a server, so they are cleared to keep state from leaking
			// into the next one.
			BEARERS.clear();
			SAVES.clear();
			ATTACKERS_BY.clear();
			BEATS.clear();
			SHOWN.clear();
			BEAT_BORN.clear();
			AWAKE.clear();
		});
	}

	public static Map<String, Object> debug(net.minecraft.server.level.ServerPlayer p) {
		java.util.LinkedHashMap<String, Object> out = new java.util.LinkedHashMap<>();
		Bearer b = BEARERS.get(p.getUUID());
		long now = p.serverLevel().getGameTime();
		out.put("on", b != null);
		out.put("saves", saves(p.getUUID(), now));
		Hearts.Planted planted = Hearts.of(p.server).by.get(p.getUUID());
		out.put("planted", planted == null ? null : planted.pos().toShortString());
		if (b != null) {
			out.put("heart", b.heart == null ? null : b.heart.toShortString());
			out.put("holds", holds(p, b));
			out.put("shielded", now < b.shieldUntil);
			out.put("streaking", b.streak != null);
			out.put("surgeIn", Math.max(0, b.surgeReady - now));
			out.put("retrieving", b.retrieving > 0 ? now - b.retrieving : -1L);
			out.put("aimed", aimed(p, b));
			out.put("blight", Math.round(blightRadius(p) * 10) / 10.0);
			LevelChunk chunk = loadedChunk(heartLevel(p, b), b.heart);
			if (chunk != null && chunk.getBlockEntity(b.heart) instanceof HeartrootBlockEntity h) {
				out.put("signal", h.signal);
				out.put("health", h.health);
			}
			if (b.failed != null) out.put("failed", ArcanaText.english(b.failed));
		}
		return out;
	}
}
