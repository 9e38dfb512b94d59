/*
 * Keeps a persistent record of ruin sites for each server level, guards their blocks, and runs
 * their rune puzzles, wards and reward pedestals. Sites are created lazily by tick, stored in
 * Records under their core position, and also listed per chunk so containing can find the site
 * around any block. protectedBlock is the one rule behind the break, place, piston, fluid and
 * explosion handlers. Ward state reaches ShieldIndex only through index, so every change that can
 * flip Site.barrier() must be followed by a call to it. Layouts 2 and 3 hand their per-tick work
 * and clicks to ArchiveRuntime, while layout 1 handles its shrine, runes and pedestal here.
 */
package dev.arcana.magic.progression;

import static dev.arcana.text.ArcanaText.tr;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.blockmimic.BlockMimicry;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.explosionshot.ExplosionPresentation;
import dev.arcana.magic.phenomena.NaturalSprings;
import dev.arcana.magic.pocket.PocketRifts;
import dev.arcana.magic.server.ArcanaExplosions;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.WildShape;
import dev.arcana.magic.shield.ShieldIndex;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.text.RuneText;
import dev.arcana.util.Guard;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.level.PistonEvent;

@EventBusSubscriber(modid = "arcana")
public final class AncientRuins {
	/**
	 * Spell id a profile must know before runes can be infused; it is also the id charged through
	 * ManaPool.pay and the spell that earns mastery on each touch.
	 */
	public static final String TOUCH = "arcana:arcane_touch";
	/**
	 * nameUUIDFromBytes makes this UUID the same on every run, so isBarrier can spot ruin wards in
	 * ShieldIndex by owner alone.
	 */
	public static final UUID WARD_OWNER = UUID.nameUUIDFromBytes("arcana:ancient_wards".getBytes(StandardCharsets.UTF_8));
	/**
	 * Radius of each published ward; tick also uses it to decide when an aura-bearing player is
	 * draining or crossing the ward.
	 */
	public static final double WARD_RADIUS = 3.2D;
	/**
	 * Rune word translation keys; order() permutes indices into this array, and wall rune r always
	 * reads WORDS[r % 3].
	 */
	private static final String[] WORDS = {"arcana.ruins.word.dawn", "arcana.ruins.word.tide", "arcana.ruins.word.stone"};
	// Optional hook that takes over reward placement and claiming; at most one may be installed.
	private static RewardExtension rewardExtension;

	private AncientRuins() {}

	/**
	 * Only one install is allowed: a second call throws, and a null argument is rejected by
	 * requireNonNull before the field changes.
	 */
	public static void installRewardExtension(RewardExtension extension) {
		if (rewardExtension != null)
			throw new IllegalStateException("An ancient ruin reward extension is already installed.");
		rewardExtension = Objects.requireNonNull(extension);
	}

	static boolean extendedRewards() {
		return rewardExtension != null;
	}

	/**
	 * With no extension the reward sits on the core block itself.
	 */
	static BlockPos rewardPosition(ServerLevel level, Site site) {
		return rewardExtension == null ? site.core : rewardExtension.position(level, site);
	}

	/**
	 * When installed, siteAt must invert position so that rewardSite can map a reward block back
	 * to its site. claim replaces take entirely, claimed gives the per-player state that snapshot
	 * reports, and displayAfterClaim decides whether the pedestal book stays after a claim.
	 */
	public interface RewardExtension {
		BlockPos position(ServerLevel level, Site site);
		Site siteAt(ServerLevel level, BlockPos rewardPosition);
		boolean claim(ServerPlayer player, Site site);
		boolean claimed(ServerPlayer player, Site site);
		boolean displayAfterClaim(ServerLevel level, Site site);
	}

	/**
	 * Mutable state of one ruin, identified by core.asLong(); Records and ShieldIndex both use
	 * that long as the key.
	 */
	public static final class Site {
		public final BlockPos core, origin;
		// layout: 1 = classic ruin, 2 = archive, 3 = drowned library
		public final int kind, layout;
		/**
		 * Count of runes touched in the correct order for the gate and for the seal, from 0 to 3;
		 * a wrong rune resets the sequence to 0.
		 */
		public int gateStep, sealStep;
		/**
		 * fuel keeps the ward up while it is above zero, integrity is the explosion budget that
		 * protects the whole ruin, and charge is trap energy that arms a fuse when the reward is
		 * claimed.
		 */
		public double integrity, fuel, charge;
		public boolean gate, claimed, floorOpen, destroyed;
		/**
		 * Mana paid toward the gate, one entry per player; gateProgress sums these entries.
		 */
		final Map<UUID, Double> gateContributions = new HashMap<>();
		/**
		 * -1 means no collapse has started; once the site is destroyed and this is 0 or more, the
		 * pedestal display is removed and award refuses.
		 */
		public int blastCursor = -1;
		/**
		 * Game time at which tick detonates a classic site's core; -1 means no fuse is armed.
		 */
		public long fuse = -1L;
		/**
		 * Id of the reward spell chosen in registerSite; it stays empty until then.
		 */
		public String spell = "";

		/**
		 * Two-argument form defaults to the classic layout 1.
		 */
		Site(BlockPos core, int kind) { this(core, kind, 1); }
		public Site(BlockPos core, int kind, int layout) {
			this.core = core.immutable();
			this.kind = kind;
			this.layout = layout;
			// A classic origin lies at (-10,-1,-23) from the core, so the core sits at local
			// (10,1,23) inside the 21x10x29 box that bounds() builds.
			this.origin = layout == 3
					? core.subtract(DrownedLibraryLayout.core())
					: layout == 2 ? core.subtract(ArchiveLayout.core()) : core.offset(-10, -1, -23);
			// Starting values: modern layouts get 12000 integrity and 1200 fuel; classic kinds 2,
			// 1 and 0 get 1200/600, 600/300 and 300/120.
			this.integrity = modern() ? 12000D : kind == 2 ? 1200D : kind == 1 ? 600D : 300D;
			this.fuel = modern() ? 1200D : kind == 2 ? 600D : kind == 1 ? 300D : 120D;
			// A drowned library starts with its floor open, and load forces this again.
			this.floorOpen = layout == 3;
		}
		/**
		 * BoundingBox corners are inclusive, so +20, +9 and +28 cover 21, 10 and 29 blocks.
		 */
		public BoundingBox bounds() { return layout == 3 ? DrownedLibraryLayout.bounds(origin) : layout == 2 ? ArchiveLayout.bounds(origin) : new BoundingBox(origin.getX(), origin.getY(), origin.getZ(), origin.getX() + 20, origin.getY() + 9, origin.getZ() + 28); }
		public boolean modern() { return layout >= 2; }
		/**
		 * Only meaningful for modern sites; snapshot calls it only when modern() is true.
		 */
		public BlockPos station() { return origin.offset(layout == 3 ? DrownedLibraryLayout.station() : ArchiveLayout.station()); }
		public int gateCost() { return layout == 3 ? DrownedLibraryLayout.gateCost() : ArchiveLayout.gateCost(kind); }
		public Vec3 gateCenter() { Vec3 center = layout == 3 ? DrownedLibraryLayout.gateCenter() : ArchiveLayout.gateCenter(); return center.add(origin.getX(), origin.getY(), origin.getZ()); }
		/**
		 * The sum is capped at the cost: with cost 100 and payments of 70 and 50, progress reads
		 * 100.
		 */
		public double gateProgress() { return Math.min(gateCost(), gateContributions.values().stream().mapToDouble(Double::doubleValue).sum()); }
		/**
		 * Returns how much one player may still add: the least of what they offer, their own room
		 * under maximum, and the gate's remaining cost, floored at 0. Example: available 40,
		 * maximum 30, player already at 10, cost 100 with progress 80 gives min(40, min(20, 20)) =
		 * 20. Non-finite or non-positive input yields 0.
		 */
		double gateOffer(UUID player, double available, double maximum) {
			if (!Double.isFinite(available) || !Double.isFinite(maximum) || available <= 0D || maximum <= 0D) return 0D;
			return Math.max(0D, Math.min(available, Math.min(maximum - gateContributions.getOrDefault(player, 0D), gateCost() - gateProgress())));
		}
		/**
		 * Any amount above what gateOffer allows right now throws, so callers must ask gateOffer
		 * first and credit no more than it returned.
		 */
		void creditGate(UUID player, double amount, double maximum) {
			if (!Double.isFinite(amount) || amount <= 0D || amount > gateOffer(player, amount, maximum)) throw new IllegalArgumentException("Invalid gate contribution");
			gateContributions.merge(player, amount, Double::sum);
		}
		/**
		 * For the classic layout this is local (7,1,7), the same block interact answers with the
		 * crystal shrine notice.
		 */
		public BlockPos spring() { return layout == 3 ? origin.offset(DrownedLibraryLayout.spring()) : layout == 2 ? origin.offset(0, 2, -2) : at(7, 1, 7); }
		/**
		 * The ward centre of modern sites is raised 2.3 blocks above the centre of the core.
		 */
		public Vec3 wardCenter() { return core.getCenter().add(0D, modern() ? 2.3D : 0D, 0D); }
		public BlockPos at(int x, int y, int z) { return origin.offset(x, y, z); }
		public boolean covers(BlockPos pos) { return bounds().isInside(pos); }
		/**
		 * The ward stands only while fuel remains and the site is neither claimed nor destroyed.
		 */
		public boolean barrier() { return fuel > 0D && !claimed && !destroyed; }

		// Word order for the gate or seal runes, shuffled deterministically per site.
		int[] order(boolean seal) {
			// The seed mixes the core position with a constant that differs for gate and seal, so
			// the two sequences differ from each other yet stay the same for a site across
			// restarts.
			RandomSource random = RandomSource.create(core.asLong() ^ (seal ? 87137 : 901));
			int[] order = {0, 1, 2};
			// A Fisher-Yates pass over three slots: i=2 swaps with a slot in 0..2, then i=1 with a
			// slot in 0..1, which can give any of the six orderings.
			for (int i = 2; i > 0; --i) {
				int j = random.nextInt(i + 1);
				int old = order[i];
				order[i] = order[j];
				order[j] = old;
			}
			return order;
		}

		/**
		 * Lists the three words in the order the puzzle needs; seal picks the release clue key
		 * instead of the gate clue key.
		 */
		Component clue(boolean seal) {
			int[] order = order(seal);
			return ArcanaText.tr(seal ? "arcana.ruins.clue.release" : "arcana.ruins.clue.gate",
					tr(WORDS[order[0]]), tr(WORDS[order[1]]), tr(WORDS[order[2]]));
		}

		/**
		 * Every field is written, and the gate payments become a list of player and amount
		 * compounds.
		 */
		CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.putLong("core", core.asLong());
			tag.putInt("kind", kind);
			tag.putInt("layout", layout);
			tag.putBoolean("floorOpen", floorOpen);
			tag.putBoolean("destroyed", destroyed);
			tag.putInt("blastCursor", blastCursor);
			tag.putInt("gateStep", gateStep);
			tag.putInt("sealStep", sealStep);
			tag.putDouble("integrity", integrity);
			tag.putDouble("fuel", fuel);
			tag.putDouble("charge", charge);
			tag.putBoolean("gate", gate);
			tag.putBoolean("claimed", claimed);
			tag.putLong("fuse", fuse);
			tag.putString("spell", spell);
			ListTag payments = new ListTag();
			gateContributions.forEach((player, amount) -> {
				CompoundTag payment = new CompoundTag();
				payment.putUUID("player", player);
				payment.putDouble("amount", amount);
				payments.add(payment);
			});
			tag.put("gateContributions", payments);
			return tag;
		}

		/**
		 * Clamps kind to 0..2, layout to 1..3 (a missing layout means 1) and both steps to 0..3.
		 * Missing numeric keys read as 0, so an absent integrity or fuel loads as 0 rather than as
		 * the constructor's default.
		 */
		static Site load(CompoundTag tag) {
			Site site = new Site(BlockPos.of(tag.getLong("core")), Math.clamp(tag.getInt("kind"), 0, 2), tag.contains("layout") ? Math.clamp(tag.getInt("layout"), 1, 3) : 1);
			site.floorOpen = site.layout == 3 || tag.getBoolean("floorOpen");
			site.destroyed = tag.getBoolean("destroyed");
			// A missing cursor stays -1, and any negative value collapses to -1.
			site.blastCursor = tag.contains("blastCursor") ? Math.max(-1, tag.getInt("blastCursor")) : -1;
			site.gateStep = Math.clamp(tag.getInt("gateStep"), 0, 3);
			site.sealStep = Math.clamp(tag.getInt("sealStep"), 0, 3);
			// Caps are 12000/1200 for modern sites and 1200/600 for every classic kind; charge is
			// capped at 1000.
			site.integrity = safe(tag.getDouble("integrity"), site.modern() ? 12000D : 1200D);
			site.fuel = safe(tag.getDouble("fuel"), site.modern() ? 1200D : 600D);
			site.charge = safe(tag.getDouble("charge"), 1000D);
			site.gate = tag.getBoolean("gate");
			site.claimed = tag.getBoolean("claimed");
			site.fuse = tag.getLong("fuse");
			site.spell = tag.getString("spell");
			ListTag payments = tag.getList("gateContributions", Tag.TAG_COMPOUND);
			for (int i = 0; i < payments.size(); i++) {
				CompoundTag payment = payments.getCompound(i);
				if (!payment.hasUUID("player")) continue;
				double amount = payment.getDouble("amount");
				// Entries without a player, with a non-finite amount or with an amount of 0 or
				// less are dropped. Each amount is capped at gateCost, and the first entry wins
				// when a UUID repeats.
				if (Double.isFinite(amount) && amount > 0D) site.gateContributions.putIfAbsent(payment.getUUID("player"), Math.min(amount, site.gateCost()));
			}
			return site;
		}

		/**
		 * NaN or infinity becomes the maximum; any other value is clamped into [0, maximum].
		 */
		private static double safe(double value, double maximum) { return Double.isFinite(value) ? Math.clamp(value, 0D, maximum) : maximum; }
	}

	/**
	 * Per-level saved data. The LinkedHashMap keeps registration order, which is the order used by
	 * save, snapshot and siteKey.
	 */
	public static final class Records extends SavedData {
		static final SavedData.Factory<Records> FACTORY = new SavedData.Factory<>(Records::new, Records::load);
		final Map<Long, Site> sites = new LinkedHashMap<>();
		public Collection<Site> allSites() { return Collections.unmodifiableCollection(sites.values()); }
		public Site site(long core) { return sites.get(core); }
		/**
		 * Maps a chunk long to every site whose bounds reach into that chunk; it is filled only by
		 * add.
		 */
		final Map<Long, List<Site>> chunks = new HashMap<>();
		/**
		 * Not saved, so it is false for every freshly loaded Records; registerSite uses it to
		 * publish wards once after load.
		 */
		boolean indexed;

		/**
		 * Lists the site under its core and under every chunk its bounds overlap; >> 4 turns a
		 * block coordinate into a chunk coordinate, so bounds x 5..25 cover chunk columns 0 and 1.
		 */
		void add(Site site) {
			sites.put(site.core.asLong(), site);
			for (int x = site.bounds().minX() >> 4; x <= site.bounds().maxX() >> 4; ++x)
				for (int z = site.bounds().minZ() >> 4; z <= site.bounds().maxZ() >> 4; ++z)
					chunks.computeIfAbsent(ChunkPos.asLong(x, z), ignored -> new ArrayList<>()).add(site);
		}

		/**
		 * Rebuilds the chunk index while loading by sending every site through add.
		 */
		static Records load(CompoundTag tag, HolderLookup.Provider provider) {
			Records records = new Records();
			ListTag list = tag.getList("sites", Tag.TAG_COMPOUND);
			for (int i = 0; i < list.size(); i++) records.add(Site.load(list.getCompound(i)));
			return records;
		}

		@Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
			ListTag list = new ListTag();
			sites.values().forEach(site -> list.add(site.save()));
			tag.put("sites", list);
			return tag;
		}
	}

	/**
	 * Loads or creates this level's record under "arcana_ancient_ruins".
	 */
	public static Records records(ServerLevel level) { return level.getDataStorage().computeIfAbsent(Records.FACTORY, "arcana_ancient_ruins"); }

	/**
	 * Rebuilds the dimension's whole ward list from scratch, using each site's core long as the
	 * barrier id so that hitBarrier can look the site up.
	 */
	static void index(ServerLevel level) {
		Records records = records(level);
		ShieldIndex.ancientServer(level.dimension(), new ShieldIndex.Index(records.sites.values().stream()
				.filter(Site::barrier)
				.map(s -> new ShieldIndex.Barrier(s.core.asLong(), WARD_OWNER, s.wardCenter().x, s.wardCenter().y, s.wardCenter().z, WARD_RADIUS, false))
				.toList()));
		records.indexed = true;
	}

	public static boolean isBarrier(ShieldIndex.Barrier barrier) { return WARD_OWNER.equals(barrier.owner()); }

	/**
	 * Only server players can pass: always from inside, and from outside only in creative or
	 * spectator mode or with the absorbing aura passive.
	 */
	public static boolean mayPass(ShieldIndex.Barrier barrier, Entity entity, boolean fromInside) {
		return entity instanceof ServerPlayer player && (fromInside || player.isCreative() || player.isSpectator()
				|| MagicServer.INSTANCE.profile(player).passives.contains("arcana:absorbing_aura"));
	}

	/**
	 * Hits weaker than 80 (kind 2) or 40 (other kinds) do nothing; stronger ones take the full
	 * power from fuel. Example: kind 1 with fuel 300 hit for 50 drops to 250. The ward list is
	 * rebuilt only when the ward has dropped.
	 */
	public static void hitBarrier(ServerLevel level, long barrierId, double power) {
		Site site = records(level).sites.get(barrierId);
		if (site == null || !site.barrier()) return;
		double minimum = site.kind == 2 ? 80D : 40D;
		if (power < minimum) return;
		site.fuel = Math.max(0D, site.fuel - power);
		records(level).setDirty();
		if (!site.barrier()) index(level);
	}

	/**
	 * Checks only the sites listed for pos's chunk and returns the first in registration order
	 * whose bounds contain pos.
	 */
	public static Site containing(ServerLevel level, BlockPos pos) {
		for (Site site : records(level).chunks.getOrDefault(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4), List.of()))
			if (site.covers(pos)) return site;
		return null;
	}

	/**
	 * Tries pos as a core key first, then asks the extension, if one is installed.
	 */
	static Site rewardSite(ServerLevel level, BlockPos position) {
		Site site = records(level).sites.get(position.asLong());
		return site != null ? site : rewardExtension == null ? null : rewardExtension.siteAt(level, position);
	}

	/**
	 * Also resolves a position one block above a reward or core block.
	 */
	static Site rewardSiteOrAbove(ServerLevel level, BlockPos position) {
		Site site = rewardSite(level, position);
		return site != null ? site : rewardSite(level, position.below());
	}

	/**
	 * With an extension, a core block at an extension's reward position is always protected.
	 * Otherwise blocks in an undestroyed site are protected while integrity remains; once
	 * integrity reaches 0, only the core stays protected, and only until the site is claimed.
	 */
	public static boolean protectedBlock(ServerLevel level, BlockPos pos) {
		if (rewardExtension != null) {
			Site reward = rewardSite(level, pos);
			if (reward != null && level.getBlockState(pos).is(AncientCore.BLOCK)) return true;
		}
		Site site = containing(level, pos);
		return site != null && !site.destroyed && (site.integrity > 0D || pos.equals(site.core) && !site.claimed);
	}

	public static boolean nearSpring(ServerPlayer player) { return NaturalSprings.near(player).isPresent(); }

	/**
	 * Builds a dimension plus core key for discoveries, falling back to the player's own block
	 * when no site applies. With an extension, a site whose reward lies within 4 blocks (distSqr
	 * 16) also counts.
	 */
	public static String siteKey(ServerPlayer player) {
		Site site = containing(player.serverLevel(), player.blockPosition());
		if (site == null && rewardExtension != null) for (Site nearby : records(player.serverLevel()).sites.values())
			if (rewardPosition(player.serverLevel(), nearby).distSqr(player.blockPosition()) <= 16D) {
				site = nearby;
				break;
			}
		return player.level().dimension().location() + ":" + (site == null ? player.blockPosition().asLong() : site.core.asLong());
	}

	/**
	 * Creates the site on its first tick. The random source is seeded from the world seed and the
	 * core, so one world always picks the same spell and charge. If no spell is chosen, nothing is
	 * stored and null is returned, so later ticks try again.
	 */
	static Site registerSite(ServerLevel level, BlockPos core, int kind, int layout) {
		Records records = records(level);
		Site site = records.sites.get(core.asLong());
		if (site == null) {
			site = new Site(core, kind, layout);
			RandomSource random = RandomSource.create(level.getSeed() ^ core.asLong());
			ProgressionLoot.Pool pool = ProgressionLoot.ruinPolicy(kind, layout);
			MagicCatalog.Spell reward = ProgressionLoot.choose(pool, MagicCatalog.INSTANCE.data(), random);
			if (reward == null) return null;
			site.spell = reward.id();
			// Modern sites and classic kinds 1 and 2 have a 35% chance of a charge of 100 +
			// kind*100 (kind 2 gives 300); a classic kind 0 site never has one.
			site.charge = site.modern() || kind > 0 ? random.nextFloat() < 0.35D ? 100 + kind * 100 : 0D : 0D;
			records.add(site);
			records.setDirty();
			index(level);
		} else if (!records.indexed) index(level);
		return site;
	}

	/**
	 * Called with a core position; the shorter form assumes the classic layout.
	 */
	public static void tick(ServerLevel level, BlockPos core, int kind) { tick(level, core, kind, 1); }
	public static void tick(ServerLevel level, BlockPos core, int kind, int layout) {
		Guard.run("Ancient ruins", () -> {
			Records records = records(level);
			Site site = registerSite(level, core, kind, layout);
			if (site == null) return;
			// The fuse branch below applies only to classic sites; modern sites run ArchiveRuntime
			// instead.
			if (site.modern()) ArchiveRuntime.siteTick(level, site);
			else if (site.fuse >= 0L) {
				// When the fuse time arrives, fuse and charge are cleared first.
				// ExplosionInteraction.NONE breaks no blocks, and the air particles and empty
				// sound leave the visible effect to ExplosionPresentation; power is 6 for kind 2
				// and 4 otherwise.
				if (level.getGameTime() >= site.fuse) {
					site.fuse = -1L;
					site.charge = 0D;
					records.setDirty();
					Vec3 at = core.getCenter().add(0D, 1D, 0D);
					BlockParticleOption none = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.AIR.defaultBlockState());
					level.explode(null, null, null, at.x, at.y, at.z, site.kind == 2 ? 6F : 4F, false, Level.ExplosionInteraction.NONE,
							none, none, Holder.direct(SoundEvents.EMPTY));
					ExplosionPresentation.emit(level, at, site.kind == 2 ? 6F : 4F, site.kind, ExplosionPresentation.ground(level, at), 128);
				} else {
					// Until then, a bell and soul flames mark the armed core on every tick.
					level.playSound(null, core, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 1F, 1.3F);
					level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, core.getX() + .5D, core.getY() + .5D, core.getZ() + .5D, 18, .4D, .4D, .4D, .01D);
				}
			}
			// Intact modern sites stop here; destroyed ones fall through so their pedestal display
			// can be removed.
			if (site.modern() && !site.destroyed) return;
			BlockPos reward = rewardPosition(level, site);
			AABB box = new AABB(reward).inflate(2.5D);
			// Finds the book display linked to this core by the persistent tag written below,
			// within 2.5 blocks of the reward.
			List<Display.ItemDisplay> displays = level.getEntitiesOfClass(Display.ItemDisplay.class, box, d -> d.getPersistentData().getLong("arcana_pedestal") == core.asLong());
			if (site.destroyed && site.blastCursor >= 0) {
				displays.forEach(Entity::discard);
				return;
			}
			// A claim removes the book unless the extension asks to keep showing it.
			if (site.claimed && (rewardExtension == null || !rewardExtension.displayAfterClaim(level, site))) {
				displays.forEach(Entity::discard);
				return;
			}
			// Spawns one display when none is found; if the spell is missing from the catalog,
			// nothing is spawned.
			if (displays.isEmpty()) {
				MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(site.spell);
				if (spell != null) {
					Display.ItemDisplay display = EntityType.ITEM_DISPLAY.create(level);
					if (display != null) {
						CompoundTag tag = new CompoundTag();
						tag.put("item", SpellBooks.stack(spell).save(level.registryAccess()));
						tag.putString("billboard", "vertical");
						tag.putString("item_display", "ground");
						display.load(tag);
						// The display floats 1.3 blocks above the reward block, and its persistent
						// tag ties it back to this core for the search above.
						display.setPos(reward.getX() + .5D, reward.getY() + 1.3D, reward.getZ() + .5D);
						display.getPersistentData().putLong("arcana_pedestal", core.asLong());
						level.addFreshEntity(display);
					}
				}
			}

			// Only classic unclaimed sites, and only players within 5 blocks who have the
			// absorbing aura; distance is measured from the player's body centre to the core
			// centre.
			if (!site.modern() && !site.claimed) for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, new AABB(core).inflate(5D))) {
				if (!MagicServer.INSTANCE.profile(player).passives.contains("arcana:absorbing_aura")) continue;
				double distance = player.position().add(0D, player.getBbHeight() * .5D, 0D).distanceTo(core.getCenter());
				// Each tick drains up to 6 fuel into the player's mana; with 10 fuel the ward
				// falls on the second tick and the list is rebuilt. Being 0.3 inside the radius
				// also counts as crossing the ward.
				if (site.barrier() && distance < WARD_RADIUS + .5D) {
					double drained = Math.min(6D, site.fuel);
					site.fuel -= drained;
					ManaPool.absorb(player, drained);
					if (distance < WARD_RADIUS - .3D) SkillTraining.discover(player, "ward:crossed");
					records.setDirty();
					if (!site.barrier()) index(level);
				}
				// Crouching within 4 blocks drains 15 charge per tick, so a 200 charge empties in
				// 14 ticks; the reward is granted only on the tick that reaches zero.
				if (player.isCrouching() && distance < 4D && site.charge > 0D) {
					double drained = Math.min(15D, site.charge);
					site.charge -= drained;
					ManaPool.absorb(player, drained);
					records.setDirty();
					if (site.charge <= 0D) {
						SkillTraining.discover(player, "trap:disarmed");
						grant(player, "charged_ward_core", 1);
						MagicServer.notice(player, "LEARNED", tr("arcana.ruins.charge_drained_core"));
					}
				}
			}
		});
	}

	/**
	 * Builds rows for up to 32 sites within 160 blocks, taken in registration order rather than
	 * nearest first. Charge and the sense flag are shown only inside the sense range: 40 blocks
	 * with the upgrade, 24 without.
	 */
	public static List<java.util.Map<String, Object>> snapshot(ServerPlayer player) {
		MagicProfile profile = MagicServer.INSTANCE.profile(player);
		boolean sense = SkillTraining.enabled(profile, "arcana:magicule_sense");
		double range = profile.skillUpgrades.getOrDefault("arcana:magicule_sense", 0) > 0 ? 40D : 24D;
		ArrayList<java.util.Map<String, Object>> result = new ArrayList<>();
		for (Site site : records(player.serverLevel()).sites.values()) {
			if (site.core.getCenter().distanceToSqr(player.position()) > 160D * 160D) continue;
			LinkedHashMap<String, Object> row = new LinkedHashMap<>();
			row.put("core", site.core.asLong());
			row.put("kind", site.kind);
			row.put("layout", site.layout);
			row.put("origin", site.origin.asLong());
			row.put("spring", site.spring().asLong());
			if (site.modern()) {
				row.put("station", site.station().asLong());
				Vec3 gate = site.gateCenter();
				row.put("gateX", gate.x);
				row.put("gateY", gate.y);
				row.put("gateZ", gate.z);
				row.put("gateProgress", site.gateProgress());
				row.put("gateRequired", site.gateCost());
			}
			row.put("floorOpen", site.floorOpen);
			row.put("gateOpen", site.gate);
			row.put("destroyed", site.destroyed);
			row.put("fuse", site.fuse);
			row.put("barrier", site.barrier());
			row.put("allied", profile.passives.contains("arcana:absorbing_aura") || player.isCreative() || player.isSpectator());
			// Normalised against the starting integrity for the layout and kind, so a fresh site
			// reports 1.0.
			row.put("integrity", site.integrity / (site.modern() ? 12000D : site.kind == 2 ? 1200D : site.kind == 1 ? 600D : 300D));
			row.put("fuel", site.fuel);
			// With an extension, claimed is reported per player.
			row.put("claimed", rewardExtension == null ? site.claimed : rewardExtension.claimed(player, site));
			// Sets one bit per word index already entered: with order {2,0,1} and gateStep 2, the
			// bits are 4|1 = 5.
			int gateBits = 0, sealBits = 0;
			for (int i = 0; i < site.gateStep; i++) gateBits |= 1 << site.order(false)[i];
			for (int i = 0; i < site.sealStep; i++) sealBits |= 1 << site.order(true)[i];
			row.put("gateBits", gateBits);
			row.put("sealBits", sealBits);
			row.put("sense", sense && site.core.getCenter().distanceToSqr(player.position()) < range * range);
			row.put("springSense", false);
			row.put("charge", sense && site.core.getCenter().distanceToSqr(player.position()) < range * range ? site.charge : 0D);
			result.add(row);
			if (result.size() >= 32) break;
		}
		return result;
	}

	/**
	 * Casts a 6-block ray from the eyes that ignores fluids, and always interacts in infuse mode.
	 */
	public static void touch(ServerPlayer player) {
		BlockHitResult hit = player.level().clip(new ClipContext(player.getEyePosition(), player.getEyePosition().add(player.getLookAngle().scale(6D)),
				ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
		if (hit.getType() != HitResult.Type.BLOCK) throw Refusal.of("arcana.ruins.aim_inscription");
		interact(player, hit.getBlockPos(), true);
	}

	/**
	 * The eyes must be within 7 blocks (49 squared) of the block. The site is found by reward
	 * position first, including the block below, and then by bounds.
	 */
	private static void interact(ServerPlayer player, BlockPos pos, boolean infuse) {
		if (!player.isAlive() || player.isSpectator() || player.getEyePosition().distanceToSqr(pos.getCenter()) > 49D)
			throw Refusal.of("arcana.ruins.move_closer");
		ServerLevel level = player.serverLevel();
		Site site = rewardSiteOrAbove(level, pos);
		if (site == null) site = containing(level, pos);
		if (site == null) throw Refusal.of("arcana.ruins.no_inscription");
		if (site.modern()) {
			ArchiveRuntime.interact(player, site, pos, infuse);
			return;
		}
		// The classic shrine block at local (13,1,7) shows both clues, readable only with rune
		// reading.
		if (pos.equals(site.at(13, 1, 7))) {
			SkillTraining.discover(player, "shrine:" + siteKey(player));
			message(player, ArcanaText.join(site.clue(false), site.clue(true)));
			return;
		}
		if (pos.equals(site.at(7, 1, 7))) {
			MagicServer.notice(player, "INFO", tr("arcana.ruins.crystal_shrine"));
			return;
		}
		if (pos.equals(rewardPosition(level, site))) {
			take(player, site);
			return;
		}
		// The six wall runes sit at y 2, x 7, 10 and 13, on z 13 for gate runes 0..2 and z 27 for
		// seal runes 3..5. Example: rune 4 is at(10,2,27), reads word 1 and belongs to the seal.
		for (int rune = 0; rune < 6; rune++) {
			if (!pos.equals(site.at(7 + 3 * (rune % 3), 2, rune < 3 ? 13 : 27))) continue;
			SkillTraining.discover(player, "rune:" + siteKey(player) + ":" + rune);
			message(player, ArcanaText.join(tr("arcana.ruins.rune_word", tr(WORDS[rune % 3])), site.clue(rune >= 3)));
			// A plain right-click only reads the rune; infusing also needs the touch spell, a free
			// form, an unfinished sequence and payment.
			if (!infuse) return;
			MagicProfile profile = MagicServer.INSTANCE.profile(player);
			if (!profile.spells.contains(TOUCH)) throw Refusal.of("arcana.ruins.learn_touch");
			if (player.isPassenger() || BlockMimicry.active(player) || WildShape.shaped(player) || PocketRifts.isInside(player) || TimeStop.frozen(player) || AbilityManager.INSTANCE.isActive(player.getUUID())) throw Refusal.of("arcana.ruins.free_form");
			boolean seal = rune >= 3;
			int step = seal ? site.sealStep : site.gateStep;
			if (step >= 3) return;
			// Payment comes before the word check, so a wrong touch still costs mana.
			if (!ManaPool.pay(player, TOUCH, 2, 12)) throw Refusal.of("arcana.ruins.touch_unpaid");
			SkillTraining.stop(player);
			// A wrong word resets only that sequence. A right word advances it, and the chime
			// pitch rises 1.0, 1.2, 1.4 with the step.
			if (site.order(seal)[step] != rune % 3) {
				if (seal) site.sealStep = 0;
				else site.gateStep = 0;
				MagicServer.notice(player, "INFO", tr("arcana.ruins.glyphs_fade"));
			} else {
				if (seal) site.sealStep++;
				else site.gateStep++;
				level.sendParticles(ParticleTypes.ENCHANT, pos.getX() + .5D, pos.getY() + .5D, pos.getZ() + .5D, 20, .3D, .3D, .3D, .1D);
				level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1F, 1F + step * .2F);
				if (!seal && site.gateStep == 3) {
					site.gate = true;
					// The third gate word clears the 3x3 door at x 9..11, y 1..3, z 14; flag 3
					// updates neighbours and notifies clients.
					for (int x = 9; x <= 11; x++) for (int y = 1; y <= 3; y++) level.setBlock(site.at(x, y, 14), Blocks.AIR.defaultBlockState(), 3);
					MagicServer.notice(player, "LEARNED", tr("arcana.ruins.door_opens"));
				}
				if (seal && site.sealStep == 3) {
					// A finished seal empties the fuel so the ward drops, and disarms any charge
					// with a reward; index then republishes the wards.
					site.fuel = 0D;
					if (site.charge > 0D) {
						site.charge = 0D;
						SkillTraining.discover(player, "trap:disarmed");
						grant(player, "charged_ward_core", 1);
					}
					SkillTraining.discover(player, "ward:crossed");
					index(level);
					MagicServer.notice(player, "LEARNED", tr("arcana.ruins.seal_silent"));
				}
			}
			// Saved and synced after both right and wrong touches.
			records(level).setDirty();
			SpellMastery.award(player, TOUCH, 5);
			MagicServer.INSTANCE.sync(player, false);
			return;
		}
		throw Refusal.of("arcana.ruins.aim_glyph");
	}

	private static void message(ServerPlayer player, Component words) {
		MagicProfile profile = MagicServer.INSTANCE.profile(player);
		// Without rune reading, the English text is passed through RuneText.obscure and shown in
		// the "alt" font.
		if (SkillTraining.enabled(profile, "arcana:rune_reading")) player.sendSystemMessage(words);
		else player.sendSystemMessage(Component.literal(RuneText.obscure(ArcanaText.english(words))).withStyle(s -> s.withFont(ResourceLocation.withDefaultNamespace("alt"))));
	}

	/**
	 * An extension replaces claiming entirely; otherwise a site can be claimed once, with the
	 * reward taken from the core.
	 */
	static boolean take(ServerPlayer player, Site site) {
		if (rewardExtension != null) return rewardExtension.claim(player, site);
		if (site.claimed) {
			MagicServer.notice(player, "INFO", tr("arcana.ruins.claimed"));
			return false;
		}
		return award(player, site, site.core);
	}
	/**
	 * Refuses during a collapse, beyond about 2.24 blocks (distSqr 5), or when the spell is
	 * missing. The first claim drops the ward and, if charge remains, arms a fuse of 60 ticks (120
	 * for modern sites). On an already claimed site the claim state is left alone but the items
	 * are still given.
	 */
	public static boolean award(ServerPlayer player, Site site, BlockPos reward) {
		if (site.destroyed && site.blastCursor >= 0) throw Refusal.of("arcana.ruins.collapsing");
		if (player.position().distanceToSqr(reward.getCenter()) > 5D) throw Refusal.of("arcana.ruins.reach_pedestal");
		MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(site.spell);
		if (spell == null) throw Refusal.of("arcana.ruins.attuning");
		if (!site.claimed) {
			site.claimed = true;
			site.fuel = 0D;
			if (site.charge > 0D) site.fuse = player.level().getGameTime() + (site.modern() ? 120L : 60L);
			index(player.serverLevel());
		}
		records(player.serverLevel()).setDirty();
		ItemStack book = SpellBooks.stack(spell);
		if (!player.getInventory().add(book)) player.drop(book, false);
		// Kind 2, 1 and 0 give a codex, tome or notes, plus 2 + kind research fragments; kind 2
		// with no charge adds a ward core.
		grant(player, site.kind == 2 ? "mastery_codex" : site.kind == 1 ? "mastery_tome" : "mastery_notes", 1);
		grant(player, "research_fragment", 2 + site.kind);
		if (site.kind == 2 && site.charge <= 0D) grant(player, "charged_ward_core", 1);
		SkillTraining.discover(player, "vault:" + player.serverLevel().dimension().location() + ":" + site.core.asLong());
		SkillTraining.discover(player, "spell:" + spell.id());
		MagicServer.notice(player, "LEARNED", site.charge > 0D ? tr("arcana.ruins.charge_igniting")
				: tr("arcana.ruins.recovered", ArcanaText.rank(spell.rank()), ArcanaText.spell(spell)));
		return true;
	}

	/**
	 * Items that do not fit in the inventory are dropped at the player.
	 */
	static void grant(ServerPlayer player, String item, int count) {
		ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(MagicContent.id(item)), count);
		if (!player.getInventory().add(stack)) player.drop(stack, false);
	}

	/**
	 * Handles main-hand clicks only, and only on the positions that interact understands,
	 * cancelling vanilla use there; crouching selects infuse mode. An IllegalStateException from
	 * interact becomes an error notice.
	 */
	@SubscribeEvent
	public static void click(PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND) return;
		Site site = rewardSiteOrAbove(player.serverLevel(), event.getPos());
		if (site == null) site = containing(player.serverLevel(), event.getPos());
		if (site == null) return;
		boolean special = site.modern() ? ArchiveRuntime.special(player.serverLevel(), site, event.getPos())
				: event.getPos().equals(rewardPosition(player.serverLevel(), site)) || event.getPos().equals(site.at(7, 1, 7)) || event.getPos().equals(site.at(13, 1, 7));
		// Wall runes count as special only on classic layouts.
		for (int i = 0; site.layout == 1 && i < 6; i++) special |= event.getPos().equals(site.at(7 + 3 * (i % 3), 2, i < 3 ? 13 : 27));
		if (!special) return;
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
		try { interact(player, event.getPos(), player.isCrouching()); }
		catch (IllegalStateException invalid) { MagicServer.notice(player, "ERROR", ArcanaText.of(invalid)); }
	}

	/**
	 * HIGH priority lets the cancel land before normal-priority listeners run; creative players
	 * bypass it.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void breaking(BlockEvent.BreakEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level) || event.getPlayer().isCreative()) return;
		if (protectedBlock(level, event.getPos())) event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void placing(BlockEvent.EntityPlaceEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level) || (event.getEntity() instanceof Player player && player.isCreative())) return;
		// A multi-block placement is refused if any of its replaced blocks is protected.
		if (protectedBlock(level, event.getPos()) || event instanceof BlockEvent.EntityMultiPlaceEvent multi && multi.getReplacedBlockSnapshots().stream().anyMatch(s -> protectedBlock(level, s.getPos()))) event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void piston(PistonEvent.Pre event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		// Cancels when the piston itself, any block it would destroy, any pushed block or any
		// pushed block's destination is protected; a structure that fails to resolve is left
		// alone.
		if (protectedBlock(level, event.getPos())) { event.setCanceled(true); return; }
		PistonStructureResolver structure = event.getStructureHelper();
		if (structure == null || !structure.resolve()) return;
		if (structure.getToDestroy().stream().anyMatch(pos -> protectedBlock(level, pos))
				|| structure.getToPush().stream().anyMatch(pos -> protectedBlock(level, pos) || protectedBlock(level, pos.relative(structure.getPushDirection())))) event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void fluid(BlockEvent.FluidPlaceBlockEvent event) {
		if (event.getLevel() instanceof ServerLevel level && protectedBlock(level, event.getPos())) event.setCanceled(true);
	}

	/**
	 * Loading a level publishes its wards, and unloading clears that dimension's ward list.
	 */
	@SubscribeEvent public static void load(LevelEvent.Load event) { if (event.getLevel() instanceof ServerLevel level) index(level); }
	@SubscribeEvent public static void unload(LevelEvent.Unload event) { if (event.getLevel() instanceof ServerLevel level) ShieldIndex.ancientServer(level.dimension(), ShieldIndex.Index.EMPTY); }

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void explosion(ExplosionEvent.Detonate event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		Explosion blast = event.getExplosion();
		HashSet<Site> affected = new HashSet<>();
		// Blocks of an intact site are taken out of the blast and the site is noted; other
		// protected blocks are kept out too.
		event.getAffectedBlocks().removeIf(pos -> {
			Site site = containing(level, pos);
			if (site != null && !site.destroyed && site.integrity > 0D) { affected.add(site); return true; }
			return protectedBlock(level, pos);
		});
		boolean magic = ArcanaExplosions.active()
				|| blast.getDirectSourceEntity() != null && BuiltInRegistries.ENTITY_TYPE.getKey(blast.getDirectSourceEntity().getType()).getNamespace().equals("arcana");
		// Only magic blasts of radius 8 or more wear integrity, by radius² × 3 per site: radius 8
		// costs 192, so a classic kind 2 site at 1200 falls after 7 such blasts.
		if (magic && blast.radius() >= 8F) for (Site site : affected) {
			site.integrity = Math.max(0D, site.integrity - blast.radius() * blast.radius() * 3F);
			records(level).setDirty();
		}
	}
}
