package dev.arcana.magic.arts.newspells;

import dev.arcana.magic.arts.ArtsBlast;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsTerrain;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class SpiritSphere {
	public static final String SPELL = NewSpells.id("spirit_sphere");
	public static final int /** Reach of the terrain sweep, in blocks. */
			SCAN_RADIUS = 24, /** Most terrain cells read per cast; bounds the work of one charge. */
			SCAN_CAP = 4096, /** Cells read per tick while charging. */
			SCAN_PER_TICK = 128, /** Glowing points shown in the sphere, from animals and scanned cells. */
			MAX_MOTES = 64, /** Grass cells turned to dirt when the sphere launches. */
			MAX_GRASS = 16;

	private static final Map<UUID, Charge> CHARGES = new HashMap<>();

	private SpiritSphere() {
	}

	/** Ticks of charging; higher mastery and tier finish sooner, never below 40. */
	public static int chargeTicks(int mastery, int tier) {
		// Example: mastery 5, tier 1 gives 120 - 30 - 10 = 80 ticks; mastery 10, tier 2 would give
		// 40, which is also the floor.
		return Math.max(40, 120 - mastery * 6 - tier * 10);
	}

	/**
	 * Radius reached by a manifested sphere: saturating with gathered energy, capped by tier, eased in with the charge.
	 */
	public static double radius(int mastery, int tier, double energy, double charge) {
		var base = 1.5 + mastery * 0.15 + tier * 0.25;
		var tierCap = tier >= 2 ? 12.0 : tier == 1 ? 9.0 : 6.0;
		// Saturates toward 1: energy 180 gives 1 - e^-1, about 0.63, and energy 360 gives about
		// 0.86. Negative energy counts as zero.
		var fullness = Math.clamp(1.0 - Math.exp(-Math.max(0.0, energy) / 180.0), 0.0, 1.0);
		// Example: mastery 4, tier 1 gives base 2.35 and cap 9; at fullness 0.63 and a full charge
		// the radius is 2.35 + 6.65 * 0.63, about 6.5.
		return base + (tierCap - base) * fullness * Math.clamp(charge, 0.0, 1.0);
	}

	public static void check(ServerPlayer p, ArtsCast cc) {
		if (CHARGES.containsKey(p.getUUID())) {
			throw Refusal.of("arcana.spirit_sphere.busy");
		}
	}

	public static void release(ServerPlayer p, ArtsCast cc) {
		check(p, cc);
		var charges = chargeTicks(cc.mastery, cc.tier);
		var fx = NewSpells.visual(p, cc, 10, p.position().add(0, 5, 0), 1.5, charges + 20).live();
		var scan = scan(p.blockPosition(), cc.seed());
		var ch = new Charge(cc, p.position(), fx.id(), charges, scan);
		// Registered before the task starts so that check() sees this caster as busy for the whole
		// charge.
		CHARGES.put(p.getUUID(), ch);
		// Nearby calm animals, up to 32, add energy and motes.
		for (var a : p.serverLevel().getEntitiesOfClass(Animal.class, p.getBoundingBox().inflate(24.0),
				e -> e.isAlive() && e.getTarget() == null
				&& e.distanceToSqr(p) <= 576.0).stream().limit(32).toList()) {
			if (ProtectionShields.shelters(a, p.position(), p)) {
				continue;
			}
			ch.energy += 8;
			if (ch.motes.size() < MAX_MOTES) {
				ch.motes.add(a.getBoundingBox().getCenter());
			}
		}
		// Runs one tick past the charge length; the launch condition below fires at age charges -
		// 1, so launch normally comes first.
		ArtsTasks.start(p, cc.spell, charges + 1, (task, leader, age) -> {
			// Read a budget of scanned cells per tick, tallying the energy of the growth found there.
			for (var i = 0; i < SCAN_PER_TICK && ch.cursor < scan.size(); i++) {
				var pos = scan.get(ch.cursor++);
				// Skips unloaded, tracked or unsafe cells; the cursor has already advanced, so
				// skipped cells are never reread.
				if (!task.level.isLoaded(pos) || ArtsTerrain.tracked(task.level, pos)
						|| !ArtsTargets.safeBlock(leader, pos)) {
					continue;
				}
				var state = task.level.getBlockState(pos);
				var energy = state.is(Blocks.GRASS_BLOCK) ? 0.6
						: state.is(BlockTags.LOGS) ? 2.0
						: state.is(BlockTags.LEAVES) ? 0.8
						: state.is(BlockTags.FLOWERS) || state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS)
								? 0.5 : 0;
				if (energy <= 0) {
					continue;
				}
				// Trees within 12 blocks of the caster raise the sphere above their tops.
				if ((state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES))
						&& pos.distToCenterSqr(leader.getX(), pos.getY(), leader.getZ()) <= 12 * 12) {
					// Puts the sphere two blocks above the highest tree block near the caster;
					// clearance only ever grows during a charge.
					ch.clearance = Math.max(ch.clearance, pos.getY() - leader.getY() + 2.0);
				}
				ch.energy += energy;
				if (state.is(Blocks.GRASS_BLOCK) && ch.grass.size() < MAX_GRASS) {
					ch.grass.add(pos);
				}
				// Roughly one cell in seven, chosen by the seed, becomes a mote, so a cast shows
				// the same pattern each time it is replayed.
				if (ch.motes.size() < MAX_MOTES && (pos.asLong() ^ cc.seed()) % 7 == 0) {
					ch.motes.add(Vec3.atCenterOf(pos));
				}
			}
			// Recomputed every tick from the total energy so far and the charge fraction, so the
			// radius eases in as age approaches charges.
			ch.radius = radius(cc.mastery, cc.tier, ch.energy, (double) age / charges)
					* SpellOutput.factor(leader, cc.spell);
			if (age % 4 == 0) {
				ch.clearance = Math.max(ch.clearance, canopyClearance(leader, ch.radius));
			}
			ch.at = leader.position().add(0, ch.clearance + ch.radius, 0);
			if (age % 4 == 0) {
				ArtsVisuals.update(NewSpells.visual(leader, cc, 10, ch.at, ch.radius,
						16).id(ch.visual).seed(cc.seed()).phase(1).points(ch.motes).build(), task.level);
			}
			// A release only counts after 20 ticks, so a very short tap still charges for a second
			// before firing.
			if (age >= charges - 1 || age >= 20 && !MagicServer.INSTANCE.holding(leader, cc.spell)) {
				launch(leader, ch, (double) age / charges);
				ch.launched = true;
				return false;
			}
			if (age % 30 == 0) {
				ArtsTargets.sound(leader, ch.at, SoundEvents.BEACON_AMBIENT, 0.8F, 0.7F);
			}
			return true;
		}, (task, leader, reason) -> {
			// Removes only this Charge, so a later entry for the same owner is left in place.
			CHARGES.remove(task.owner, ch);
			// A launched sphere's visual fades quickly; an abandoned one fades more slowly.
			ArtsVisuals.finish(ch.visual, ch.launched ? 6 : 22);
		});
	}

	/** Height above the player of the tallest surface nearby, at least 3 blocks. */
	private static double canopyClearance(ServerPlayer p, double radius) {
		// Columns checked span the sphere's radius plus one, capped at 13, which bounds the work
		// to a 27 x 27 grid.
		var reach = Math.min(13, (int) Math.ceil(radius) + 1);
		var top = p.getY() + 3;
		var level = p.serverLevel();
		var origin = p.blockPosition();
		for (var dx = -reach; dx <= reach; dx++) {
			for (var dz = -reach; dz <= reach; dz++) {
				var column = origin.offset(dx, 0, dz);
				// Unloaded columns are skipped rather than loading chunks.
				if (level.hasChunkAt(column)) {
					top = Math.max(top, level.getHeight(Heightmap.Types.MOTION_BLOCKING, column.getX(), column.getZ())
							+ 1);
				}
			}
		}
		return top - p.getY();
	}

	private static List<BlockPos> scan(BlockPos center, int seed) {
		var cells = new LinkedHashSet<BlockPos>();
		var r = new Random(seed);
		// Stops at SCAN_CAP distinct cells or after 32768 draws. Duplicates collapse in the set,
		// and its insertion order fixes the read order for this seed.
		for (var tries = 0; cells.size() < SCAN_CAP && tries < 32768; tries++) {
			int dx = r.nextInt(SCAN_RADIUS * 2 + 1) - SCAN_RADIUS,
					dz = r.nextInt(SCAN_RADIUS * 2 + 1) - SCAN_RADIUS,
					dy = r.nextInt(25) - 12;
			// Keeps only draws inside the sphere of SCAN_RADIUS; dy spans only ±12, so the region
			// is a flattened ball.
			if (dx * dx + dz * dz + dy * dy <= SCAN_RADIUS * SCAN_RADIUS) {
				cells.add(center.offset(dx, dy, dz));
			}
		}
		return List.copyOf(cells);
	}

	private static void launch(ServerPlayer p, Charge ch, double charge) {
		var cc = ch.cast;
		// Gathered energy counts in proportion to how long the charge held.
		var energy = ch.energy * Math.clamp(charge, 0, 1);
		// Example: energy 400 gives sqrt 20, a bonus of 1 and double damage; the bonus stops
		// growing at 1.5 once energy reaches 900.
		var damage = (float) ((cc.scale(35.0, 55.0) + 20 * cc.tier) * (1 + Math.min(1.5, Math.sqrt(energy) / 20)));
		final double radius = ch.radius;
		var from = ch.at;
		var dir = ArtsTargets.aimedPoint(p, 112.0).subtract(from).normalize();
		// A zero vector normalizes to zero, which happens when the aimed point is the sphere
		// itself; look direction is the fallback.
		if (dir.lengthSqr() < 0.01) {
			dir = p.getLookAngle();
		}
		for (var pos : ch.grass) {
			// Each grass cell is rechecked at launch because the terrain may have changed or been
			// claimed since the scan.
			if (p.serverLevel().isLoaded(pos) && p.serverLevel().getBlockState(pos).is(Blocks.GRASS_BLOCK)
					&& !ArtsTerrain.tracked(p.serverLevel(), pos) && ArtsTargets.safeBlock(p, pos)) {
				p.serverLevel().setBlockAndUpdate(pos, Blocks.DIRT.defaultBlockState());
			}
		}
		// Example: radius 6 gives 4 + 8.1 = 12.1; the blast is capped at 24.
		var blastRadius = Math.min(24.0, 4 + radius * 1.35);
		ArtsShots.shot(p, cc.spell, 1213, 20, from, dir.scale(0.8 + 0.15 * cc.tier))
				.radius(radius).life(140).threat(damage).power(cc.mastery, cc.tier)
				.targets(NewSpellTargets::enemy).protectionShields()
				.trace((owner, s, a, b, visit) -> SpellVolumes.trace(owner, a, b, s.radius, visit))
				.onStep((owner, s) -> {
					// Cap the sphere's speed at 3 blocks per tick.
					if (s.vel.lengthSqr() > 9.0) {
						s.vel = s.vel.normalize().scale(3.0);
						s.changed();
					}
				})
				.onHit((owner, s, target, at) -> detonate(owner, cc, at, blastRadius, damage))
				.onEnd((owner, s, at, ending) -> {
					// Detonates when the shot ends on terrain as well as on a hit, but not when
					// the owner is gone.
					if (owner != null && ending == ArtsShots.Ending.TERRAIN) {
						detonate(owner, cc, at, blastRadius, damage);
					}
				})
				.launch();
		ArtsTargets.sound(p, from, SoundEvents.BEACON_ACTIVATE, 1.4F, 0.5F);
	}

	private static void detonate(ServerPlayer p, ArtsCast cc, Vec3 at, double radius, float damage) {
		NewSpells.visual(p, cc, 30, at, radius, 50).send();
		// Damage falls off with distance, down to a fifth; bosses are not knocked back.
		for (var e : NewSpellTargets.enemies(p, at, radius, 64)) {
			var d = e.getBoundingBox().getCenter().distanceTo(at);
			if (NewSpellTargets.hit(p, cc.spell, e, at,
					damage * (float) Math.max(0.2, 1 - d / (radius * 1.25)), ArtsDamage.SOUL)
					&& !ArtsTargets.boss(e)) {
				e.setDeltaMovement(e.getDeltaMovement().add(e.position().subtract(at).normalize().scale(1.1))
						.add(0, 0.35, 0));
				e.hurtMarked = true;
			}
		}
		ArtsBlast.blast(p, at, 0, (float) Math.min(12, radius * 0.55), cc.tier, cc.spell);
		ArtsTargets.sound(p, at, SoundEvents.GENERIC_EXPLODE.value(), 2F, 0.45F);
	}

	/** One manifesting sphere: what it has gathered, how wide it has swollen, and where it floats now. */
	private static final class Charge {
		final ArtsCast cast;
		final Vec3 center;
		final java.util.UUID visual;
		final int total;
		final List<BlockPos> scan, grass = new ArrayList<>();
		final List<Vec3> motes = new ArrayList<>();
		int cursor;
		double energy, radius;
		/** Height above the caster right now: rests on the baseline, rises above nearby trees. */
		double clearance = 3.0;
		Vec3 at;
		boolean launched;

		Charge(ArtsCast cast, Vec3 center, java.util.UUID visual, int total, List<BlockPos> scan) {
			this.cast = cast;
			this.center = center;
			this.visual = visual;
			this.total = total;
			this.scan = scan;
		}
	}
}
