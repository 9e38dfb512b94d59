package dev.arcana.magic.arts.saint;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsBlast;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTerrain;
import dev.arcana.magic.arts.ArtsVisuals;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Fault Line &mdash; a stomp that sends a split crawling along the ground
 * ahead, carving a trench and launching the foes it passes through.
 *
 * <p>Tier 1 forks the split once; tier 2 leaves magma in the trench floor.
 */
public final class FaultLine {
	public static final String SPELL = "arcana:fault_line";
	public static final int STYLE = 104;

	public static final int CRACK = 0;
	public static final int STOMP = 1;
	public static final int END = 2;

	public static final double SPEED = 1.3;          // blocks per tick of crawl
	public static final double REACH = 20;           // blocks of central split
	public static final double LINE = 1.2;           // flight height over ground

	/**
	 * The fork point and the remaining length of each branch both derive from this age, so the
	 * branches start about 5.2 blocks out and run 14.8 blocks.
	 */
	static final int FORK_AT = 4;
	static final int CLIMB = 3;

	public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0, FaultLine::release);

	private FaultLine() {}

	/**
	 * Base 14, up 4% per mastery point and 20% per tier; mastery 10 at tier 1 gives 14 * 1.4 * 1.2
	 * = 23.52.
	 */
	public static float damage(int mastery, int tier) {
		return (float) (14 * (1.0 + 0.04 * mastery) * (1.0 + 0.20 * tier));
	}

	static void release(ServerPlayer player, ArtsCast cast) {
		ServerLevel level = player.serverLevel();
		Vec3 look = player.getLookAngle();
		Vec3 dir = new Vec3(look.x, 0, look.z);
		// Looking straight up or down leaves almost no horizontal part, so the body yaw gives the
		// heading instead.
		dir = dir.lengthSqr() < 1e-4 ? Vec3.directionFromRotation(0, player.getYRot()) : dir.normalize();
		Vec3 feet = player.position();
		ArtsVisuals.make(level, STYLE).part(STOMP).owner(player).power(cast.mastery, cast.tier)
				.at(feet).vector(dir).radius(3).duration(40).seed(cast.seed()).send();
		ArtsTargets.sound(level, feet, SoundEvents.ANVIL_LAND, 0.9f, 0.5f);
		ArtsTargets.sound(level, feet, SoundEvents.DEEPSLATE_BREAK, 2.0f, 0.5f);
		ArtsTargets.sound(level, feet, SoundEvents.GENERIC_EXPLODE.value(), 1.2f, 1.4f);
		// The split starts two blocks ahead of the stomp.
		crack(player, cast.mastery, cast.tier, feet.add(dir.scale(2)), dir, REACH, cast.tier >= 1);
	}

	/**
	 * Starts one crawling split from {@code from} along {@code dir}.  With
	 * {@code fork} set, it branches into two more splits mid-flight.
	 */
	static void crack(ServerPlayer owner, int mastery, int tier, Vec3 from, Vec3 dir, double reach, boolean fork) {
		ServerLevel level = owner.serverLevel();
		// The surface lookup starts a tenth of a block up so a start point resting exactly on a
		// block top counts as above it.
		double top = surface(level, from.add(0, 0.1, 0), CLIMB);
		Vec3 start = new Vec3(from.x, (Double.isNaN(top) ? from.y : top) + LINE, from.z);
		// Life is rounded up so the crawl covers the whole reach; 20 / 1.3 gives 16 ticks.
		ArtsShots.shot(owner, SPELL, STYLE, CRACK, start, dir.scale(SPEED))
				.radius(1.1).life((int) Math.ceil(reach / SPEED)).pierce(24)
				.power(mastery, tier).threat(damage(mastery, tier)).fade(10)
				.put("last", start).put("fork", fork)
				.onStep(FaultLine::run).onHit(FaultLine::launch).onEnd(FaultLine::end).launch();
	}

	/** One crawl step: carve behind, follow the ground, branch once. */
	static void run(ServerPlayer owner, ArtsShots.Shot shot) {
		ServerLevel level = owner.serverLevel();
		Vec3 last = (Vec3) shot.get("last");
		Vec3 behind = (Vec3) shot.get("behind");
		// The trench lags one sample behind the crack, cutting between the two previous positions;
		// on the first step "behind" is still unset and nothing is cut.
		trench(owner, shot, behind, last);
		shot.put("behind", last);
		shot.put("last", shot.pos);

		Vec3 flat = new Vec3(shot.vel.x, 0, shot.vel.z);
		flat = flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : flat.normalize();
		if (Boolean.TRUE.equals(shot.get("fork")) && shot.age >= FORK_AT) {
			// The flag is cleared before the branches launch, and branches are created with fork
			// off, so the split branches only once.
			shot.put("fork", false);
			// Branch length comes from the nominal fork age, not the actual one, so it stays the
			// same however late the step runs.
			double left = REACH - SPEED * FORK_AT;
			for (int side = -1; side <= 1; side += 2) {
				// The branch origin drops back to ground level because crack adds the flight
				// height again.
				crack(owner, shot.mastery, shot.tier, shot.pos.subtract(0, LINE, 0),
						turn(flat, side * 0.45), left, false);
			}
		}

		// Follow the ground.  With no ground within reach the crack stops;
		// the trench it already cut still stands.
		Vec3 next = shot.pos.add(flat.scale(SPEED));
		// The probe sits a tenth of a block above the ground under the next position, the same
		// offset used when the crack starts.
		double top = surface(level, next.subtract(0, LINE - 0.1, 0), CLIMB);
		if (Double.isNaN(top)) {
			ArtsShots.stop(shot, ArtsShots.Ending.TERRAIN);
			return;
		}
		// The vertical part makes the next tick land exactly the flight height above the found
		// ground, so the crack climbs or drops at most CLIMB blocks per step.
		Vec3 course = new Vec3(flat.x * SPEED, top + LINE - shot.pos.y, flat.z * SPEED);
		// The velocity is replaced and flagged as changed only when it really moved, so unchanged
		// steps send no update.
		if (course.distanceToSqr(shot.vel) > 1e-4) {
			shot.vel = course;
			shot.changed();
		}
	}

	/**
	 * Carves the trench between two flight samples; from tier 2 on, magma
	 * lines its floor.
	 */
	static void trench(ServerPlayer owner, ArtsShots.Shot shot, Vec3 from, Vec3 to) {
		// With no earlier sample, or a gap under a tenth of a block, there is nothing to carve.
		if (from == null || from.distanceToSqr(to) < 0.01) return;
		// The carve line runs 0.9 below ground level, i.e. just under the surface the crack
		// follows.
		Vec3 a = from.subtract(0, LINE + 0.9, 0);
		Vec3 b = to.subtract(0, LINE + 0.9, 0);
		ArtsBlast.carve(owner, a, b, 1.0f, shot.tier);
		if (shot.tier >= 2) magma(owner, a, b, shot.id.hashCode());
	}

	/** Magma on the trench floor, with an occasional lava vent. */
	static void magma(ServerPlayer owner, Vec3 a, Vec3 b, int seed) {
		double length = a.distanceTo(b);
		for (double d = 0; d <= length; d += 0.7) {
			Vec3 at = a.add(b.subtract(a).scale(length < 1e-6 ? 0 : d / length));
			// This floor sits a further flight height plus 0.9 below the carve line, so the magma
			// goes one trench depth down.
			BlockPos floor = BlockPos.containing(at.x, at.y - (LINE + 0.9), at.z);
			int n = (int) (floor.asLong() ^ seed);
			// Each cell gets a lifetime of 320 to 480 ticks that stays fixed for that cell and
			// shot.
			int ticks = 320 + (int) (160 * ArtsBlast.hash(n, 1));     // 16..24s
			ArtsTerrain.place(owner, floor, Blocks.MAGMA_BLOCK.defaultBlockState(), ticks,
					null, GlacierFall::natural);
			if (ArtsBlast.hash(n, 2) < 0.2) {   // a thin vent
				ArtsTerrain.place(owner, floor.above(), Blocks.LAVA.defaultBlockState(), ticks - 40,
						null, s -> s.isAir());
			}
		}
	}

	static void launch(ServerPlayer owner, ArtsShots.Shot shot, LivingEntity target, Vec3 at) {
		if (!ArtsTargets.hit(owner, SPELL, target, at, damage(shot.mastery, shot.tier), ArtsDamage.FORCE)) {
			return;
		}
		double lift = ArtsTargets.boss(target) ? 0.35 : 1.05;
		Vec3 along = new Vec3(shot.vel.x, 0, shot.vel.z);
		along = along.lengthSqr() < 1e-6 ? Vec3.ZERO : along.normalize().scale(0.25);
		target.setDeltaMovement(target.getDeltaMovement().multiply(0.3, 0, 0.3)
				.add(along.x, lift, along.z));
		target.hurtMarked = true;
		ArtsTargets.sound(owner.serverLevel(), at, SoundEvents.DEEPSLATE_BREAK, 1.5f, 0.7f);
	}

	/** Finishes the trench and stomps at the crack's head, unless the shot
	    was absorbed, transmuted or lost its owner. */
	static void end(@Nullable ServerPlayer owner, ArtsShots.Shot shot, Vec3 at, ArtsShots.Ending ending) {
		// These endings return before anything else, so no final trench or stomp happens for them.
		if (owner == null || ending == ArtsShots.Ending.ABSORBED
				|| ending == ArtsShots.Ending.TRANSMUTED
				|| ending == ArtsShots.Ending.OWNER_GONE) {
			return;
		}
		Vec3 last = (Vec3) shot.get("last");
		Vec3 behind = (Vec3) shot.get("behind");
		// The crack dies before its last two samples are carved, so both remaining gaps are cut
		// here.
		trench(owner, shot, behind, last);
		trench(owner, shot, last, at);
		// The crack's head is a small stomp of its own.
		Vec3 ground = at.subtract(0, LINE, 0);
		ServerLevel level = owner.serverLevel();
		ArtsBlast.blast(owner, ground, 4.0f * (1 + 0.2f * shot.tier), 1.8f, shot.tier, SPELL);
		ArtsVisuals.make(level, STYLE).part(END).owner(owner).power(shot.mastery, shot.tier)
				.at(ground).vector(shot.vel).radius(1.8).duration(40).seed(shot.id.hashCode()).send();
		ArtsTargets.sound(level, ground, SoundEvents.DEEPSLATE_BREAK, 2.0f, 0.5f);
		ArtsTargets.sound(level, ground, SoundEvents.GENERIC_EXPLODE.value(), 1.2f, 1.2f);
	}

	static Vec3 turn(Vec3 flat, double angle) {
		double c = Math.cos(angle), s = Math.sin(angle);
		return new Vec3(flat.x * c - flat.z * s, 0, flat.x * s + flat.z * c);
	}

	/**
	 * The ground top near {@code at}: climbs out of a solid block, or drops
	 * onto one, within {@code climb} blocks; NaN when there is none.
	 */
	static double surface(ServerLevel level, Vec3 at, int climb) {
		BlockPos.MutableBlockPos pos = BlockPos.containing(at).mutable();
		if (!level.isLoaded(pos)) return Double.NaN;
		if (solid(level, pos)) {
			// Climbing stops after climb blocks; a solid column taller than that gives NaN.
			for (int i = 0; i < climb; i++) {
				pos.move(0, 1, 0);
				if (!solid(level, pos)) return top(level, pos.below());
			}
			return Double.NaN;
		}
		// The drop checks climb + 1 blocks, one more than the climb.
		for (int i = 0; i <= climb; i++) {
			pos.move(0, -1, 0);
			if (solid(level, pos)) return top(level, pos);
		}
		return Double.NaN;
	}

	private static boolean solid(ServerLevel level, BlockPos pos) {
		return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
	}

	private static double top(ServerLevel level, BlockPos pos) {
		VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
		return pos.getY() + (shape.isEmpty() ? 0 : shape.max(Direction.Axis.Y));
	}
}
