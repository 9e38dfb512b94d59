package dev.arcana.magic.arts.intermediate;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.SpellRays;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Piston Palm: a piston-fist strike that shoves blocks and throws or pulls creatures. */
@EventBusSubscriber(modid = "arcana")
public final class PistonPalm {

	public static final String SPELL = "arcana:piston_palm";

	/** Spell 602. */
	public static final int STYLE = 602;

	/** Visual part ids. */
	public static final int RAM = 0, PIECE = 1, MOVE = 2, IMPACT = 3, CRUSH = 4, HALT = 5;
	public static final int PALM = 6, THROWN = 7;

	/** Impact met-codes — what the ram struck. */
	public static final int MET_NOTHING = 0, MET_BLOCK = 1, MET_STUCK = 2;
	public static final int MET_CREATURE = 3, MET_ABSORBED = 4, MET_FORCE = 5;
	public static final int MET_SLAM = 6, MET_ALLY = 7, MET_TURNED = 8;

	/** Ram modes. */
	public static final int PUSH = 0, PULL = 1;

	/** Further mode codes beyond PUSH/PULL. */
	public static final int EXTEND = 2, STEP = 3, RETRACT = 6;

	/** How long a held strike charges. */
	public static final int HOLD_TICKS = 20;

	/** How long a thrown creature is watched for where it comes down. */
	public static final int WATCH = 24;

	/** Trace and hold timings of the strike. */
	public static final int TAP_TRACE = 4, YANK_HOLD = 8, LAG = 1;

	/** Reach of the strike. */
	public static final double RANGE = 4.0;

	/** Width of the strike's corridor — only a little wider than the fist. */
	public static final double WIDTH = 0.3;

	/** What one tap costs, what a pull costs, the most one hold invests. */
	public static final int TAP_COST = 14, PULL_COST = 22, HELD_COST = 34;

	/** The cooldown at mastery 0 and at mastery 10. */
	public static final int COOLDOWN_BASE = 30, COOLDOWN_FULL = 20;

	/** The strike's damage at mastery 0 and at mastery 10. */
	public static final float STRIKE_BASE = 6.0F, STRIKE_FULL = 8.0F;

	/** The damage of a crush or a wall slam, and the throw. */
	public static final float CRUSH_DAMAGE = 10.0F;
	public static final double THROW = 6.0;

	/** How many blocks the fist carries at mastery 0 and at mastery 10. */
	public static final int LIMIT_BASE = 12, LIMIT_FULL = 18;

	/** The carry limit of a held strike. */
	public static final int HELD_LIMIT = 24;

	/** How many steps a column is shoved at mastery 0 and at mastery 10. */
	public static final int SHOVE_BASE = 3, SHOVE_FULL = 5;

	/** The mastery at which the face grows to a cross, then to a square. */
	public static final int FACE_CROSS_AT = 4, FACE_SQUARE_AT = 8;

	public static final double GAP = 1.0;

	/** The head's base half-width and its growth per neighbouring face block. */
	public static final double HEAD_HALF = 0.42, HEAD_GROWTH = 0.116;

	/** Extra head half-width for a held strike on a layer wider than its neighbourhood. */
	public static final double HEAD_HELD_EXTRA = 0.15;

	/** How close the block hit must be to the ray's contact to count as the struck face. */
	static final double BARRIER_EPSILON = 0.02;

	/** The throw's shape: the whole flight's air time, its rise, the opening speed. */
	static final int THROW_AIRTIME = 12;
	static final double THROW_LIFT = 0.42;
	/**
	 * Opening horizontal speed chosen so that, with the 0.91 per-tick air drag, the summed
	 * horizontal travel over THROW_AIRTIME ticks is about 6 blocks: 0.54 / (1 - 0.91^12) is
	 * roughly 0.54 / 0.678, about 0.80 per tick, and the geometric sum of that speed over 12 ticks
	 * is about 0.80 * 0.678 / 0.09, about 6.0.
	 */
	static final double THROW_SPEED = 0.54 / (1.0 - Math.pow(0.91, THROW_AIRTIME));

	/** The pull's lift and reel. */
	static final double YANK_LIFT = 0.36, YANK_GAIN = 0.152, YANK_STOP = 1.3;

	/** Horizontal speed above which a thrown creature still counts as flying. */
	static final double SLAM_SPEED = 0.2;

	/** Visual and task durations, in ticks. */
	static final int RAM_TICKS = 90;
	static final int PIECE_TICKS = 77;
	static final int BURST_TICKS = 30;
	static final int HALT_TICKS = 34;
	static final int MOVE_TICKS = 20;
    static final int THROWN_TICKS = 36;
    static final int TASK_TICKS = 87;

	static final String NO_TARGET = "arcana.piston_palm.no_target";
	static final String NO_PULL = "arcana.piston_palm.no_pull";
	static final String NO_HOLD = "arcana.piston_palm.no_hold";

	public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, RANGE, PistonPalm::check, PistonPalm::release);

	private PistonPalm() {
	}

	private static int practice(int mastery) {
		return Math.clamp(mastery, 0, 10);
	}

	/** The strike's damage at this practice. */
	public static float strike(int mastery) {
		return STRIKE_BASE + (STRIKE_FULL - STRIKE_BASE) * practice(mastery) / 10.0F;
	}

	/** How many blocks the fist carries at this practice. */
	public static int limit(int mastery) {
		// Rounded: mastery 5 gives 12 + 6 * 0.5 = 15; mastery 10 gives 18.
		return Math.round(LIMIT_BASE + (LIMIT_FULL - LIMIT_BASE) * practice(mastery) / 10.0F);
	}

	/** How many steps a column is shoved at this practice. */
	public static int shove(int mastery) {
		// Integer division: mastery 5 gives 3 + 2 * 5 / 10 = 4; mastery 10 gives 5.
		return SHOVE_BASE + (SHOVE_FULL - SHOVE_BASE) * practice(mastery) / 10;
	}

	/** How many blocks the head's face covers — one, a cross, then a square. */
	public static int face(int mastery) {
		// Uses the raw mastery, not the clamped practice, so any mastery of 8 or more gives a
		// square.
		return mastery >= FACE_SQUARE_AT ? 9 : mastery >= FACE_CROSS_AT ? 5 : 1;
	}

	public static int cooldown(int mastery) {
		// Rounded: mastery 5 gives 30 - 10 * 0.5 = 25 ticks.
		return Math.round(COOLDOWN_BASE + (COOLDOWN_FULL - COOLDOWN_BASE) * practice(mastery) / 10.0F);
	}

	/** One strike in flight. */
	static final class Strike {
		final UUID caster;
		final ServerLevel level;
		final int mastery;
		final int tier;
		final int mode;
		final int seed;
		final int shove;

		/** Mana was paid for this cast. */
		final boolean paid;

		/** Mana invested so far: the tap, or more for a pull or a hold. */
		int charged = TAP_COST;

		ArtsTasks.Task task;

		/** The brace hold. */
		boolean holding;
		boolean held;
		long holdStart;

		/** The braced face, captured when the hold began. */
		@Nullable BlockPos aimBlock;
		@Nullable Vec3 aimPoint;

		/** The charged hand, from brace until release; the carried column, from preview until it stops. */
		@Nullable UUID palmFx;
		@Nullable UUID pieceFx;

		/** The ram visual. */
		@Nullable UUID ramFx;

		/** The watched creature's tumble; gone at a wall or when the watch ends. */
		@Nullable UUID thrownFx;

		/** The ram has been cast, and its result computed. */
		boolean fired;

		/** The strike's result has been applied. */
		boolean applied;

		/** The ram has let go of the piece. */
		boolean detached;

		/** A jammed held piece fell back to a tapped one. */
		boolean fellBack;

		/** Server ticks: when the ram reaches its result, when the column begins to walk. */
		long impactAt;
		long moveStart = -1;

		/** The last step's tick, and the tick the next step lands. */
		long lastStep;
		long nextStep;

		/** What the ram met, as a met-code. */
		int met = MET_NOTHING;

		/** The id of the entity being pulled, or -1. */
		int yank = -1;

		/** The head's half-width. */
		double head = HEAD_HALF;

		/** The player whose ray delivered the strike. */
		@Nullable UUID owner;

		/** The ally called by a pull. */
		@Nullable UUID ally;

		/** The strike's direction. */
		Vec3 dir = Vec3.ZERO;

		/** Where the last segment of the strike began. */
		Vec3 from = Vec3.ZERO;

		/** Where the ram met its target. */
		Vec3 contact = Vec3.ZERO;

		/** The creature or ally met. */
		@Nullable LivingEntity target;

		/** The block face the ram met. */
		@Nullable BlockPos block;
		@Nullable Direction face;

		/** Points where the ray was turned. */
		final List<Vec3> turned = new ArrayList<>();

		/** The column being walked, and the creature thrown by the strike. */
		@Nullable PistonPalmPiece piece;
		boolean moving;
		@Nullable LivingEntity thrown;
		Vec3 throwDir = Vec3.ZERO;
		Vec3 lastPos = Vec3.ZERO;
		long thrownAt;
		long watchUntil;

		/** Creatures already crushed, so each is hit only once. */
		final Set<Integer> crushedIds = new HashSet<>();

		/** Counters for the debug report. */
		int crushed;
		int slams;
		int segments;

		/** Why the piece stopped, for the report. */
		String stop = "";

		Strike(ServerPlayer p, ArtsCast cast, int mode) {
			caster = p.getUUID();
			level = p.serverLevel();
			mastery = cast.mastery;
			tier = cast.tier;
			this.mode = mode;
			seed = cast.seed();
			paid = cast.paid > 0.0;
			shove = PistonPalm.shove(cast.mastery);
		}
	}

	private static final Map<UUID, Strike> STRIKES = new HashMap<>();

	/** The last finished strike per caster, for debugging. */
	private static final Map<UUID, Map<String, Object>> LAST = new HashMap<>();

	/** Sneaking at tier 1 or higher pulls instead of pushing. */
	static boolean pulling(ServerPlayer p, int tier) {
		return tier >= 1 && p.isShiftKeyDown();
	}

	/** Nothing in reach is a refusal before anything is charged. */
	static void check(ServerPlayer p, ArtsCast cast) {
		boolean pull = pulling(p, cast.tier);

		if (!reachable(p, pull)) {
			throw Refusal.of(NO_TARGET);
		}
		// Only a paid cast needs the pull's higher cost to be affordable; an unpaid cast pulls
		// freely.
		if (cast.paid > 0.0 && pull && !ManaPool.canAfford(p, PULL_COST)) {
			throw Refusal.of(NO_PULL);
		}
	}

	/** A block within reach is a target; so is an aimed enemy in sight, or an ally when pulling. */
	static boolean reachable(ServerPlayer p, boolean pull) {
		var eye = p.getEyePosition();
		var hit = p.level().clip(new ClipContext(eye, eye.add(p.getLookAngle().scale(RANGE)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));

		if (hit.getType() == HitResult.Type.BLOCK) {
			return true;
		}

		LivingEntity aimed = ArtsTargets.aimed(p, RANGE + 0.5);
		return aimed != null && aimed != p && p.hasLineOfSight(aimed)
				&& (ArtsTargets.enemy(p, aimed) || pull && ArtsTargets.ally(p, aimed));
	}

	static void release(ServerPlayer p, ArtsCast cast) {
		int mode = pulling(p, cast.tier) ? PULL : PUSH;
		Strike s = new Strike(p, cast, mode);

		// The higher draw is paid now — unpayable, and there is no palm.
		if (mode == PULL && s.paid) {
			if (!ManaPool.spend(p, PULL_COST - TAP_COST)) {
				throw Refusal.of(NO_PULL);
			}
			s.charged = PULL_COST;
		}

		Strike old = STRIKES.get(p.getUUID());

		// A new cast cancels the caster's previous strike task before the new one is registered,
		// so one caster never has two strikes ticking.
		if (old != null && old.task != null) {
			ArtsTasks.cancel(old.task);
		}

		if (s.paid) {
			// Replace the cast's cooldown with the mastery-based one, less the time already spent casting.
			ManaPool.clearCooldown(p, SPELL);
			// The cooldown is shortened by the ticks already spent since the cast began, and never
			// drops below 1 tick. At mastery 5 it is 25 ticks; a cast held 8 ticks leaves 17.
			ManaPool.cooldown(p, SPELL, Math.max(1, cooldown(cast.mastery) - (int) (p.level().getGameTime() - cast.started)));
		}

		s.task = ArtsTasks.start(p, SPELL, TASK_TICKS, (task, c, age) -> step(s, c), (task, c, reason) -> end(s, reason));
		STRIKES.put(p.getUUID(), s);

		// A pull aimed at an ally in sight calls that ally.
		if (mode == PULL) {
			LivingEntity aimed = ArtsTargets.aimed(p, RANGE + 0.5);

			if (aimed != null && aimed != p && ArtsTargets.ally(p, aimed) && p.hasLineOfSight(aimed)) {
				s.ally = aimed.getUUID();
			}
		}

		// From tier 2, keeping the cast held over a block braces for a held strike.
		if (s.ally == null && cast.tier >= 2 && MagicServer.INSTANCE.holding(p, SPELL)) {
			BlockHitResult aim = aimBlock(p);

			if (aim != null) {
				brace(s, p, aim);
				return;
			}
		}

		fire(s, p);
	}

	/** The aimed block face, unless a creature stands in front of it. */
	private static @Nullable BlockHitResult aimBlock(ServerPlayer p) {
		var eye = p.getEyePosition();
		var hit = p.level().clip(new ClipContext(eye, eye.add(p.getLookAngle().scale(RANGE)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));

		if (hit.getType() != HitResult.Type.BLOCK) {
			return null;
		}

		LivingEntity creature = ArtsTargets.aimed(p, RANGE);

		// A creature nearer than the block face takes the strike instead, so no brace is planted
		// behind it.
		if (creature != null && creature != p && eye.distanceTo(creature.getBoundingBox().getCenter()) < eye.distanceTo(hit.getLocation())) {
			return null;
		}

		return hit;
	}

	/** The palm: ahead of and right of the eye, down by arm's drop — where the fist is, at rest. */
	static Vec3 palm(LivingEntity p) {
		var look = p.getLookAngle();
		var right = look.cross(new Vec3(0.0, 1.0, 0.0));
		// Looking straight up or down makes the cross product vanish, so a fixed +X stands in for
		// the right-hand side.
		right = right.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : right.normalize();
		return p.getEyePosition().add(look.scale(0.55)).add(right.scale(0.32)).add(0.0, -0.3, 0.0);
	}

	/** The planted brace: the face marked, the hand charging, nothing decided yet. */
	private static void brace(Strike s, ServerPlayer p, BlockHitResult aim) {
		s.holding = true;
		s.holdStart = s.level.getGameTime();
		s.aimBlock = aim.getBlockPos();
		s.aimPoint = aim.getLocation();

		// Preview the piece a held strike would move.
		PistonPalmPiece preview = PistonPalmPiece.build(p, s.aimBlock, aim.getDirection(), s.mode, true, s.mastery);

		if (preview != null) {
			s.pieceFx = pieceVisual(s, p, preview, 20, true);
		}

		s.palmFx = ArtsVisuals.make(s.level, STYLE).part(PALM)
				.owner(p).target(p).power(s.mastery, s.tier).at(p.position())
				.vector(s.aimPoint.subtract(p.getEyePosition()))
				.radius(2.0).duration(50).seed(s.seed).points(List.of(s.aimPoint)).live().id();
		ArtsTargets.sound(s.level, p.position(), SoundEvents.PISTON_CONTRACT, 0.9F, 0.5F);
		ArtsTargets.sound(s.level, s.aimPoint, SoundEvents.GRINDSTONE_USE, 0.8F, 0.45F);
	}

	/** Charging a held strike: it fires when full, or early when the cast is let go. */
	private static void hold(Strike s, ServerPlayer c, long now) {
		long t = now - s.holdStart;

		// A hold that reaches HOLD_TICKS fires at full charge, checked before letting go, so
		// release on the last tick still counts as full.
		if (t >= HOLD_TICKS) {
			endHold(s, c, true);
			return;
		}

		// Let go early and the strike fires as a tap.
		if (!MagicServer.INSTANCE.holding(c, SPELL)) {
			endHold(s, c, false);
			return;
		}

		// A chime every 5 ticks of charge, its pitch rising: 0.6 at tick 5, 0.9 at tick 20.
		if (t > 0 && t % 5 == 0 && s.aimPoint != null) {
			ArtsTargets.sound(s.level, s.aimPoint, SoundEvents.AMETHYST_BLOCK_CHIME, 0.9F, 0.5F + 0.1F * t / 5.0F);
			ArtsTargets.sound(s.level, s.aimPoint, SoundEvents.DEEPSLATE_HIT, 1.0F, 0.5F + 0.05F * t / 5.0F);
		}
	}

	/** Release fires: the full charge, or an early release as a tap. */
	private static void endHold(Strike s, ServerPlayer c, boolean full) {
		s.holding = false;
		s.held = full;

		if (full && s.paid) {
			// Only the remainder above what was already charged is spent: 20 after a tap (34 -
			// 14), 12 after a pull (34 - 22).
			int extra = HELD_COST - s.charged;

			if (extra > 0 && !ManaPool.spend(c, extra)) {
				// Not enough mana for the hold: fall back to a tap.
				s.held = false;
				c.displayClientMessage(ArcanaText.tr("arcana.piston_palm.no_hold"), true);
			} else {
				s.charged = HELD_COST;
			}
		}

		if (s.palmFx != null) {
			ArtsVisuals.finish(s.palmFx, 4);
			s.palmFx = null;
		}
		// A held strike keeps its piece preview; a tap drops it.
		if (!s.held && s.pieceFx != null) {
			ArtsVisuals.finish(s.pieceFx, 6);
			s.pieceFx = null;
		}

		if (s.held) {
			ArtsTargets.sound(s.level, c.position(), SoundEvents.ANVIL_LAND, 0.7F, 0.6F);
		}

		fire(s, c);
	}

	/** The ram: traces the strike and records what it meets and when. */
	private static void fire(Strike s, ServerPlayer c) {
		s.fired = true;
		var level = s.level;
		long now = level.getGameTime();
		var eye = c.getEyePosition();
		Vec3 to;

		if (s.aimPoint != null) {
			// Aim at the braced point, reaching a little past it.
			var d = s.aimPoint.subtract(eye);
			double len = d.length();
			// Reaches 0.35 past the braced point so the ray is sure to touch the face, capped at
			// RANGE + 1.5 blocks; a point on the eye falls back to the plain look direction.
			to = len < 1.0E-4 ? eye.add(c.getLookAngle().scale(RANGE)) : eye.add(d.scale(Math.min(RANGE + 1.5, len + 0.35) / len));
		} else {
			// No brace: strike along the look.
			to = eye.add(c.getLookAngle().scale(RANGE));
		}

		s.dir = to.subtract(eye).normalize();
		s.from = eye;
		Vec3 palm = palm(c);
		var ramAlly = s.ally != null ? level.getEntity(s.ally) : null;

		// A called ally in range is pulled directly, without tracing the ray.
		if (ramAlly instanceof LivingEntity ally && ally.isAlive() && ally.distanceToSqr(c) < 49.0) {
			s.met = MET_ALLY;
			s.owner = c.getUUID();
			s.target = ally;
			s.contact = ally.getBoundingBox().getCenter();
			s.impactAt = now + 2L;
			s.yank = ally.getId();
			s.ramFx = ram(s, c, palm, s.contact, Vec3.ZERO, MET_ALLY, now, false, 10);
			s.detached = true;
			launchSounds(s, palm);
			return;
		}

		// Trace the strike; it may be turned by deflecting auras along the way.
		s.ally = null;
		var segments = new ArrayList<SpellRays.Segment>();
		SpellRays.Impact[] impact = new SpellRays.Impact[1];
		SpellRays.fire(
			c,
			eye,
			to,
			WIDTH,
			strike(s.mastery),
			target -> true,
			segments::add,
			hit -> impact[0] = hit,
			AuraAttack.beam(SPELL)
		);
		s.segments = segments.size();
		SpellRays.Impact hit = impact[0];

		for (int i = 0; i < segments.size(); i++) {
			SpellRays.Segment seg = segments.get(i);
			// Each segment's visuals start 2 ticks after the previous one; the final result lands
			// 2 ticks after its segment begins, so a ray turned twice resolves at now + 6.
			long born = now + 2L * i;
			boolean last = i == segments.size() - 1;
			Vec3 base = i == 0 ? palm : seg.from();

			// Every segment but the last ended where a deflecting aura turned the ray; each gets
			// its own short ram and a turned impact, staggered 2 ticks apart so the bends play in
			// order.
			if (!last) {
				ram(s, seg.owner(), base, seg.to(), s.dir.scale(-1.0), MET_TURNED, born, i > 0, 3);
				s.turned.add(seg.to());
				impact(s, seg.owner(), seg.to(), s.dir.scale(-1.0), MET_TURNED, 0, 0.8, born + 2L);

				continue;
			}

			s.impactAt = born + 2L;
			s.from = seg.from();
			s.contact = seg.to();
			// A zero-length last segment keeps the previous direction instead of normalising a
			// zero vector.
			s.dir = seg.to().subtract(seg.from()).lengthSqr() < 1.0E-8 ? s.dir : seg.to().subtract(seg.from()).normalize();

			if (hit == null) {
				s.met = MET_ABSORBED;
				s.owner = seg.owner().getUUID();
				s.ramFx = ram(s, seg.owner(), base, seg.to(), s.dir.scale(-1.0), MET_ABSORBED, born, i > 0, 3);
				continue;
			}

			s.owner = hit.owner().getUUID();
			SpellRays.Contact contact = hit.contact();

			if (contact.target() != null) {
				s.met = MET_CREATURE;
				s.target = contact.target();

				if (s.mode == PULL) {
					s.yank = contact.target().getId();
				}

				s.ramFx = ram(s, hit.owner(), base, seg.to(), s.dir.scale(-1.0), MET_CREATURE, born, i > 0, 2 + (s.mode == PULL ? 8 : 1));
				continue;
			}

			if (contact.terrain()) {
				// The clip runs 0.3 past the contact so the face it touches is found even when the
				// contact lies right on the surface.
				var block = level.clip(new ClipContext(seg.from(), contact.at().add(s.dir.scale(0.3)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, hit.owner()));

				// The ray's contact only counts as a block face if a block clip lands within
				// BARRIER_EPSILON of it; otherwise the terrain contact was something else and the
				// result is MET_FORCE.
				if (block.getType() == HitResult.Type.BLOCK && block.getLocation().distanceTo(contact.at()) < BARRIER_EPSILON) {
					s.met = MET_BLOCK;
					s.block = block.getBlockPos();
					s.face = block.getDirection();
					s.contact = block.getLocation();
					Vec3 normal = Vec3.atLowerCornerOf(s.face.getNormal());
					s.head = headHalf(PistonPalmPiece.build(hit.owner(), s.block, s.face, s.mode, s.held, s.mastery), s.block, s.face);
					s.ramFx = ram(s, hit.owner(), base, s.contact, normal, MET_BLOCK, born, i > 0, -1);
					continue;
				}

				s.met = MET_FORCE;
				s.ramFx = ram(s, hit.owner(), base, seg.to(), s.dir.scale(-1.0), MET_FORCE, born, i > 0, 3);
				continue;
			}

			s.met = MET_NOTHING;
			s.ramFx = ram(s, hit.owner(), base, seg.to(), Vec3.ZERO, MET_NOTHING, born, i > 0, 3);
		}

		// SpellRays produced no segment at all: nothing is shown and the strike resolves on this
		// very tick as a miss owned by the caster.
		if (segments.isEmpty()) {
			s.impactAt = now;
			s.met = MET_NOTHING;
			s.owner = c.getUUID();
		}

		// Only a block hit keeps the ram attached; it is released later by detach() once the piece
		// moves or sticks. Every other result starts already detached.
		s.detached = s.met != MET_BLOCK;
		launchSounds(s, palm);
	}

	private static void launchSounds(Strike s, Vec3 palm) {
		ArtsTargets.sound(s.level, palm, SoundEvents.PISTON_EXTEND, 1.2F, 0.6F + 0.2F * (s.seed & 3) / 3.0F);
		ArtsTargets.sound(s.level, palm, SoundEvents.PLAYER_ATTACK_SWEEP, 0.6F, 0.5F);

		if (s.mode == PULL) {
			ArtsTargets.sound(s.level, palm, SoundEvents.SLIME_BLOCK_PLACE, 0.8F, 0.6F);
		}

		if (s.held) {
			ArtsTargets.sound(s.level, palm, SoundEvents.WARDEN_ATTACK_IMPACT, 0.9F, 0.7F);
		}
	}

	/**
	 * The ram visual from base to tip; the points carry the normal, the mode and detach moment, the
	 * met-code, the piece direction and the head info.
	 */
	private static UUID ram(Strike s, ServerPlayer owner, Vec3 base, Vec3 tip, Vec3 normal, int met, long born, boolean fixed, int detach) {
		List<Vec3> points = List.of(
				normal,
				new Vec3(s.mode, 0.0, detach),
				new Vec3(met, fixed ? 1.0 : 0.0, -1.0),
				Vec3.ZERO,
				headInfo(s)
		);
		// Live while the detach is unknown; the end is then scheduled at the known frame.
		int duration = detach >= 0 ? detach + 6 + 2 : 90;
		return ArtsVisuals.make(s.level, PistonPalm.STYLE).part(PistonPalm.RAM)
			.owner(owner).power(s.mastery, s.tier)
			.at(base).vector(tip.subtract(base)).radius(tip.distanceTo(base) + 2.0)
			.born(born).duration(duration).seed(s.seed ^ (((int) born) * 31)).points(points).live()
			.id();
	}

	/** The held flag, the head half-width and the pulled entity, for the ram's point 4. */
	private static Vec3 headInfo(Strike s) {
		return new Vec3(s.held ? 1.0 : 0.0, s.head, s.yank);
	}

	/** The head's half-width, grown by how many face-layer blocks surround the struck block. */
	static double headHalf(@Nullable PistonPalmPiece piece, @Nullable BlockPos struck, @Nullable Direction face) {
		if (piece == null || struck == null || face == null) {
			return HEAD_HALF;
		}

		var layer = piece.faceLayer(struck, face);
		int near = 0;

		for (var q : layer) {
			if (Math.abs(q.getX() - struck.getX()) <= 1 && Math.abs(q.getY() - struck.getY()) <= 1 && Math.abs(q.getZ() - struck.getZ()) <= 1) {
				near++;
			}
		}

		// A lone struck block gives 0.42; each further neighbour in the 3x3x3 around it adds
		// 0.116, up to 0.42 + 8 * 0.116 = 1.348 for a full 3x3 face. A held strike whose layer
		// reaches beyond that neighbourhood adds 0.15 more.
		return HEAD_HALF + HEAD_GROWTH * (Math.clamp(near, 1, 9) - 1) + (piece.held && layer.size() > near ? HEAD_HELD_EXTRA : 0.0);
	}

	/** Re-encode a running ram's params — the arm's attach and detach moments. */
	private static void ramState(Strike s, int attached, long detachAt) {
		if (s.ramFx == null) {
			return;
		}

		var e = ArtsVisuals.current(s.ramFx);

		if (e == null) {
			return;
		}

		var points = new ArrayList<Vec3>(e.points());
		while (points.size() < 5) {
			points.add(Vec3.ZERO);
		}

		// The head may have changed since the ram was made.
		points.set(4, headInfo(s));
		// The detach moment is stored relative to the visual's birth tick; -1 means not yet known.
		long detach = detachAt < 0 ? -1 : detachAt - e.born();
		points.set(1, new Vec3(s.mode, attached, detach));
	points.set(2, new Vec3(points.get(2).x, points.get(2).y, s.moveStart < 0 ? -1.0 : s.moveStart - e.born()));

		// Carry the piece's travel direction.
		if (s.piece != null) {
			points.set(3, s.piece.unit());
		}

		int duration = detach >= 0 ? (int) detach + 6 + 2 : e.duration();
		ArtsVisuals.update(e.with(1, e.origin(), e.vector(), e.born(), Math.max(1, duration), points), s.level);
	}

	/** The ram lets go of the piece. */
	private static void detach(Strike s, long now) {
		if (s.detached) {
			return;
		}

		s.detached = true;
		// A pull stays attached for every step; a push for at most the first.
		int attached = s.piece == null ? 0 : s.mode == PULL ? s.piece.steps : Math.min(1, s.piece.steps);
		ramState(s, attached, now);
	}

	/** One tick of the strike. */
	private static boolean step(Strike s, ServerPlayer c) {
		long now = s.level.getGameTime();

		// The hand stays braced until it is let go or the hold is full.
		if (s.holding) {
			hold(s, c, now);
			return true;
		}

		// The ram strikes — the physical result is applied exactly once, then only visuals run.
		if (s.fired && !s.applied && now >= s.impactAt) {
			apply(s, now);
		}

		// Advance the piece one step when due.
		if (s.moving && now >= s.nextStep) {
			advance(s, now);
		}

		// Carry riders between steps.
		if (s.moving) {
			carry(s, now);
		}

		// A thrown creature is watched until it lands or hits a wall.
		if (s.thrown != null) {
			watch(s, now);
		}

		// Done when the strike and every aftermath branch have finished.
		return !s.fired || !s.applied || s.moving || s.thrown != null;
	}

	/** The player with this id, if alive and in the strike's level. */
	private static @Nullable ServerPlayer player(Strike s, @Nullable UUID id) {
		if (id == null) {
			return null;
		}

		var p = s.level.getServer().getPlayerList().getPlayer(id);
		return p != null && p.isAlive() && p.serverLevel() == s.level ? p : null;
	}

	/** Applies what the ram met: moves the block, hits the creature, pulls the ally, or shows the impact. */
	private static void apply(Strike s, long now) {
		s.applied = true;
		var owner = player(s, s.owner);

		// The owner has left or died: the ram lets go and nothing is applied.
		if (owner == null) {
			detach(s, now);
			letGo(s, now);
			return;
		}

		switch (s.met) {
			case MET_BLOCK -> begin(s, owner, now);
			case MET_CREATURE -> creature(s, owner, now);
			case MET_ALLY -> ally(s, owner, now);
			default -> {
				impact(s, owner, s.contact, s.dir.scale(-1.0), s.met, 0, 1.0);

				if (s.met == MET_ABSORBED) {
					ArtsTargets.sound(s.level, s.contact, SoundEvents.DEEPSLATE_BREAK, 1.0F, 1.2F);
				}

				if (s.met == MET_FORCE) {
					ArtsTargets.sound(s.level, s.contact, SoundEvents.ANVIL_LAND, 0.7F, 1.4F);
				}
			}
		}
	}

	/** A met creature is hit, then pulled or thrown; bosses are only hit. */
	private static void creature(Strike s, ServerPlayer owner, long now) {
		var e = s.target;
		var normal = s.dir.scale(-1.0);

		if (e == null || !e.isAlive() || e.level() != s.level) {
			impact(s, owner, s.contact, normal, MET_NOTHING, 0, 1.0);
			letGo(s, now);
			return;
		}

		// Hit first, then move.
		boolean hurt = ArtsTargets.hit(owner, SPELL, e, s.from, strike(s.mastery), ArtsDamage.FORCE);
		impact(s, owner, s.contact, normal, MET_CREATURE, 0, Math.max(0.8, e.getBbWidth()));
		ArtsTargets.sound(s.level, s.contact, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.2F, 0.6F);
		ArtsTargets.sound(s.level, s.contact, SoundEvents.ANVIL_LAND, 0.45F, 1.5F);
		ArtsTargets.sound(s.level, s.contact, SoundEvents.DEEPSLATE_HIT, 1.2F, 0.6F);

		// The creature is moved only if the hit landed and it survived; bosses never move.
		if (!hurt || !e.isAlive() || ArtsTargets.boss(e)) {
			// Unhurt, dead or a boss: it stays where it stands.
			letGo(s, now);
			return;
		}

		if (s.mode == PULL) {
			yank(e, owner);
			// The wake points from the creature toward the owner, the direction it is hauled.
			wake(s, owner, e, e.position().subtract(owner.position()).scale(-1.0), 16);
		} else {
			// The throw: along the flat strike direction with a fixed rise; world physics take the rest.
			var flat = new Vec3(s.dir.x, 0.0, s.dir.z);
			// A nearly vertical strike has no flat direction, so the throw falls back to
			// owner-to-creature, and if they overlap, to +Z.
			if (flat.lengthSqr() < 1.0E-4) {
				flat = new Vec3(e.getX() - owner.getX(), 0.0, e.getZ() - owner.getZ());
			}
			flat = flat.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
			e.setDeltaMovement(flat.x * THROW_SPEED, THROW_LIFT, flat.z * THROW_SPEED);
			e.setOnGround(false);
			e.hurtMarked = true;
			e.hasImpulse = true;
			s.thrown = e;
			s.throwDir = flat;
			s.thrownAt = now;
			s.watchUntil = now + WATCH;
			s.lastPos = e.position();
			s.thrownFx = wake(s, owner, e, flat, THROWN_TICKS);
		}
	}

	/** The trail behind a thrown or pulled creature. */
	private static UUID wake(Strike s, ServerPlayer owner, LivingEntity e, Vec3 heading, int ticks) {
		return ArtsVisuals.make(s.level, PistonPalm.STYLE).part(PistonPalm.THROWN)
				.owner(owner).target(e).power(s.mastery, s.tier).at(e.position())
				.vector(heading.lengthSqr() < 1.0E-6 ? s.dir : heading.normalize())
				.radius(8.0)
				.duration(ticks).seed(s.seed + 53 + e.getId()).live().id();
	}

	private static void unwatch(Strike s, int fade) {
		s.thrown = null;

		if (s.thrownFx != null) {
			ArtsVisuals.finish(s.thrownFx, fade);
			s.thrownFx = null;
		}
	}

	/** Releases the pulled entity from the ram visual. */
	private static void letGo(Strike s, long now) {
		if (s.yank < 0) {
			return;
		}

		s.yank = -1;
		ramState(s, 0, now + 1);
	}

	/** The pull: a quick lift and horizontal haul toward the owner, stopping short of them. */
	private static void yank(LivingEntity e, ServerPlayer owner) {
		var away = new Vec3(e.getX() - owner.getX(), 0.0, e.getZ() - owner.getZ());
		double d = away.length();

		// A creature directly above or below the owner has no horizontal direction, so it is left
		// unmoved.
		if (d < 1.0E-3) {
			return;
		}

		var dir = away.scale(-1.0 / d);
		// Travel stops YANK_STOP short of the owner; a creature already within 1.3 blocks only
		// gets the lift. Example: 6 blocks away gives a horizontal speed of (6 - 1.3) * 0.152,
		// about 0.71.
		double travel = Math.max(0.0, d - YANK_STOP);
		// Lift grows when the owner stands higher and shrinks when lower, by a tenth of the height
		// difference, kept within -0.2 to +0.5 of YANK_LIFT.
		double lift = YANK_LIFT + Math.clamp((owner.getY() - e.getY()) * 0.1, -0.2, 0.5);
		e.setDeltaMovement(dir.x * travel * YANK_GAIN, lift, dir.z * travel * YANK_GAIN);
		e.setOnGround(false);
		e.hurtMarked = true;
		e.hasImpulse = true;
	}

	/** The called ally is pulled toward the owner. */
	private static void ally(Strike s, ServerPlayer owner, long now) {
		var e = s.target;

		if (e == null || !e.isAlive() || e.level() != s.level) {
			impact(s, owner, s.contact, s.dir.scale(-1.0), MET_NOTHING, 0, 1.0);
			letGo(s, now);
			return;
		}

		yank(e, owner);
		wake(s, owner, e, e.position().subtract(owner.position()).scale(-1.0), 16);
		impact(s, owner, e.getBoundingBox().getCenter(), s.dir.scale(-1.0), MET_ALLY, 0, Math.max(0.8, e.getBbWidth()));
		ArtsTargets.sound(s.level, e.position(), SoundEvents.SLIME_BLOCK_PLACE, 1.0F, 0.7F);
		ArtsTargets.sound(s.level, e.position(), SoundEvents.PISTON_CONTRACT, 1.0F, 0.8F);
	}

	/** The thrown creature is followed until ground or wall stops it. */
	private static void watch(Strike s, long now) {
		var e = s.thrown;

		if (e == null || !e.isAlive() || e.level() != s.level || now > s.watchUntil) {
			unwatch(s, 10);
			return;
		}

		var pos = e.position();
		double moved = Math.hypot(pos.x - s.lastPos.x, pos.z - s.lastPos.z);
		s.lastPos = pos;

		// A wall is tested where the body will be a little further along the throw. The probe
		// starts above the feet, so low steps are not taken for walls.
		boolean fast = now - s.thrownAt <= 2 || moved > 0.2;
		var box = e.getBoundingBox();
		var legs = new AABB(box.minX, box.minY + Math.min(0.6, box.getYsize() * 0.5), box.minZ, box.maxX, box.maxY, box.maxZ).move(s.throwDir.scale(0.3));

		if (fast && !s.level.noCollision(e, legs)) {
			unwatch(s, 6);
			var owner = player(s, s.owner);

			if (owner == null) {
				return;
			}

			// The wall takes its slam where the body met it.
			var at = e.getBoundingBox().getCenter().add(s.throwDir.scale(e.getBbWidth() / 2.0F + 0.1));

			// The slam's source sits one block behind the body, against the throw, so knockback
			// and direction point into the wall.
			if (ArtsTargets.hit(owner, SPELL, e, e.getBoundingBox().getCenter().subtract(s.throwDir), CRUSH_DAMAGE, ArtsDamage.FORCE)) {
				s.slams++;
			}

			impact(s, owner, at, s.throwDir.scale(-1.0), MET_SLAM, 0, Math.max(0.8, e.getBbWidth()));
			// Most of the horizontal speed is lost at the wall.
			e.setDeltaMovement(e.getDeltaMovement().multiply(0.15, 1.0, 0.15));
			e.hurtMarked = true;
			ArtsTargets.sound(s.level, at, SoundEvents.ANVIL_LAND, 0.8F, 0.9F);
			ArtsTargets.sound(s.level, at, SoundEvents.PLAYER_ATTACK_STRONG, 1.0F, 0.7F);
			ArtsTargets.sound(s.level, at, SoundEvents.DEEPSLATE_BREAK, 1.1F, 0.7F);
			return;
		}

		// A landing counts only after 4 ticks, so the throw's opening tick, when the body may
		// still touch the ground, is not taken as the end.
		if (now - s.thrownAt > 4 && e.onGround() && moved < 0.03) {
			unwatch(s, 10);
		}
	}

	/** A creature caught by the moving piece is crushed: fixed damage, one cue, once. */
	private static void crush(Strike s, ServerPlayer owner, LivingEntity e, Vec3 at) {
		// Each creature is crushed only once per strike.
		if (!s.crushedIds.add(e.getId())) {
			return;
		}

		if (ArtsTargets.hit(owner, SPELL, e, at, CRUSH_DAMAGE, ArtsDamage.FORCE)) {
			s.crushed++;
		}

		// The burst points along the piece's travel.
		var dir = s.piece == null ? s.dir : s.piece.unit();
		ArtsVisuals.make(s.level, PistonPalm.STYLE).part(PistonPalm.CRUSH)
				.owner(owner).target(e).power(s.mastery, s.tier).at(e.getBoundingBox().getCenter())
				.vector(dir).radius(Math.max(0.6, e.getBbWidth()))
				.duration(BURST_TICKS).seed(s.seed + e.getId() * 13).send();
		ArtsTargets.sound(s.level, at, SoundEvents.ANVIL_LAND, 1.0F, 0.75F);
		ArtsTargets.sound(s.level, at, SoundEvents.PLAYER_ATTACK_STRONG, 1.0F, 0.6F);
		ArtsTargets.sound(s.level, at, SoundEvents.DEEPSLATE_BREAK, 1.2F, 0.6F);
	}

	/**
	 * The head has struck a block: build the piece and take its first step. Later steps run in
	 * {@link #advance}, one at a time; a piece that cannot move is stuck.
	 */
	private static void begin(Strike s, ServerPlayer owner, long now) {
		var state = s.level.getBlockState(s.block);
		var normal = Vec3.atLowerCornerOf(s.face.getNormal());
		var piece = PistonPalmPiece.build(owner, s.block, s.face, s.mode, s.held, s.mastery);

		if (piece == null) {
			s.stop = PistonPalmPiece.Stop.IMMOVABLE.name();
			stuck(s, owner, now, state, normal);
			return;
		}

		// A jammed held piece falls back to a tapped one if that can move.
		if (s.held && piece.jammed(owner)) {
			var tapped = PistonPalmPiece.build(owner, s.block, s.face, s.mode, false, s.mastery);

			if (tapped != null && !tapped.jammed(owner)) {
				piece = tapped;
				s.fellBack = true;
			}
		}

		s.piece = piece;
		s.moving = true;
		s.moveStart = now;
		s.head = headHalf(piece, s.block, s.face);
		var layer = piece.faceLayer(s.block, s.face);

		// Reuse the preview visual if it is still live; otherwise make a new one.
		if (s.pieceFx != null && ArtsVisuals.current(s.pieceFx) != null) {
			pieceState(s, 0);
		} else {
			s.pieceFx = pieceVisual(s, owner, piece, s.held ? 20 : 4, s.held);
		}

		// The first step is taken on the impact tick itself; a piece whose first step fails is
		// left with zero steps and counts as stuck.
		advance(s, now);

		if (piece.steps == 0) {
			stuck(s, owner, now, state, normal);
			return;
		}

		// The impact carries the face layer's cells; a larger layer makes a larger impact.
		var cells = new ArrayList<Vec3>(Math.min(24, layer.size()) + 1);
		cells.add(new Vec3(piece.held ? 1.0 : 0.0, layer.size(), 0.0));
		for (var q : layer) {
			if (cells.size() > 24) {
				break;
			}
			cells.add(Vec3.atLowerCornerOf(q));
		}
		// Size 1.0 for a tap, plus 0.6 when held, plus up to 0.15 for a full nine-block layer: a
		// held 3x3 face gives 1.75.
		double size = 1.0 + (piece.held ? 0.6 : 0.0) + 0.15 * Math.min(9, layer.size()) / 9.0;
		impact(s, owner, s.contact, normal, MET_BLOCK, Block.getId(state), size, now, cells);
		ArtsTargets.sound(s.level, s.contact, state.getSoundType().getBreakSound(), 1.2F, 0.6F);
		ArtsTargets.sound(s.level, s.contact, SoundEvents.DEEPSLATE_BREAK, 1.1F, 0.55F);
		ArtsTargets.sound(s.level, s.contact, SoundEvents.ANVIL_LAND, 0.4F, 1.7F);
	}

	/** The piece could not move. */
	private static void stuck(Strike s, ServerPlayer owner, long now, BlockState state, Vec3 normal) {
		s.moving = false;
		impact(s, owner, s.contact, normal, MET_STUCK, Block.getId(state), 1.0);
		detach(s, now);
		// The block stays; the piece visual fades where it stood.
		if (s.pieceFx != null) {
			ArtsVisuals.finish(s.pieceFx, 8);
			s.pieceFx = null;
		}
		ArtsTargets.sound(s.level, s.contact, SoundEvents.ANVIL_LAND, 0.9F, 0.5F);
		ArtsTargets.sound(s.level, s.contact, state.getSoundType().getHitSound(), 1.2F, 0.5F);
	}

	/** Moves the piece one step, or finishes it. */
	private static void advance(Strike s, long now) {
		var piece = s.piece;
		ServerPlayer owner = player(s, s.owner);

		if (piece == null) {
			s.moving = false;
			return;
		}

		// The owner is gone: stop.
		if (owner == null) {
			// owner is null here, so the halt visual is made without an owner.
			finish(s, owner, now, PistonPalmPiece.Stop.GONE);
			return;
		}

		// Shoved far enough: settle the piece.
		if (piece.steps >= s.shove) {
			piece.settle();
			finish(s, owner, now, PistonPalmPiece.Stop.DONE);
			return;
		}

		// A push lets go of the piece after the first step.
		if (s.mode == PUSH && piece.steps >= 1) {
			detach(s, now);
		}

		// Move one step, crushing creatures in the way.
		var stop = piece.step(owner, s.mode == PULL, (e, at) -> crush(s, owner, e, at));

		if (stop != PistonPalmPiece.Stop.NONE) {
			finish(s, owner, now, stop);
			return;
		}

		s.lastStep = now;
		// The next step lands 3 ticks later, leaving ticks 1 and 2 for carry() to move riders.
		s.nextStep = now + 3;
		pieceState(s, piece.steps);

		if (!s.detached) {
			ramState(s, piece.steps, -1);
		}

		slide(s, owner, piece);
	}

	/** Riders on the piece move along with it on the ticks after each step. */
	private static void carry(Strike s, long now) {
		var piece = s.piece;
		if (piece != null) {
			long t = now - s.lastStep;
			// Riders are nudged half a block on each of the two ticks after a step, so a full
			// one-block step is spread over ticks 1 and 2; steps land every 3 ticks, so tick 0 is
			// the step itself.
			if (t >= 1 && t <= 2 && !piece.riders.isEmpty()) {
				var d = piece.unit().scale(0.5);
				for (var e : piece.riders) {
					if (e.isAlive() && e.level() == s.level) {
						if (e instanceof ServerPlayer sp) {
							// Players are moved by a relative teleport because entity movement on
							// a server player is not sent back to the client; other creatures move
							// with piston semantics.
							sp.teleportRelative(d.x, d.y, d.z);
						} else {
							e.move(MoverType.PISTON, d);
						}
					}
				}
			}
		}
	}

	/** The piece stops: it records why and shows the halt at its front. */
	private static void finish(Strike s, @Nullable ServerPlayer owner, long now, PistonPalmPiece.Stop why) {
		s.moving = false;
		s.stop = why.name();
		detach(s, now);
		if (s.pieceFx != null) {
			ArtsVisuals.finish(s.pieceFx, 14);
			s.pieceFx = null;
		}

		var piece = s.piece;

		// A piece that never moved has no halt to show; stuck() already showed its impact.
		if (piece == null || piece.blocks.isEmpty() || piece.steps == 0) {
			return;
		}

		// A stop other than a completed shove thuds.
		var leading = piece.leading();
		boolean thud = why != PistonPalmPiece.Stop.DONE;
		var state = piece.moved.isEmpty() ? s.level.getBlockState(piece.blocks.get(0)) : piece.moved.get(0);

		var points = new ArrayList<Vec3>();
		points.add(new Vec3(thud ? 0.0 : 1.0, piece.steps, Block.getId(state)));

		for (var q : leading) {
			if (points.size() >= 64) {
				break;
			}

			points.add(Vec3.atLowerCornerOf(q));
		}

		var front = front(piece, leading);
		ArtsVisuals.make(s.level, PistonPalm.STYLE).part(PistonPalm.HALT)
				.owner(owner).power(s.mastery, s.tier).at(front).vector(piece.unit())
				.radius(piece.extent()).duration(HALT_TICKS).seed(s.seed + 977).points(points).send();
		ArtsTargets.sound(s.level, front, state.getSoundType().getPlaceSound(), 1.3F, 0.55F);
		ArtsTargets.sound(s.level, front, thud ? SoundEvents.DEEPSLATE_PLACE : SoundEvents.STONE_PLACE, 1.2F, thud ? 0.5F : 0.7F);

		if (thud) {
			ArtsTargets.sound(s.level, front, SoundEvents.ANVIL_LAND, 0.35F, 0.55F);
		}
	}

	/** The centre of the leading blocks, or of the whole piece if there are none. */
	private static Vec3 front(PistonPalmPiece piece, List<BlockPos> leading) {
		if (leading.isEmpty()) {
			return piece.centre();
		}

		double x = 0, y = 0, z = 0;

		for (var q : leading) {
			x += q.getX() + 0.5;
			y += q.getY() + 0.5;
			z += q.getZ() + 0.5;
		}

		return new Vec3(x / leading.size(), y / leading.size(), z / leading.size());
	}

	/** Shows one step of the piece's movement: each block with its state and direction, then the step count. */
	private static void slide(Strike s, ServerPlayer owner, PistonPalmPiece piece) {
		var points = new ArrayList<Vec3>();

		// Two points per block, so at most 31 blocks are sent, leaving room for the step count in
		// the 63rd point.
		for (int i = 0; i < piece.blocks.size() && points.size() < 62; i++) {
			points.add(Vec3.atLowerCornerOf(piece.blocks.get(i)));
			points.add(new Vec3(Block.getId(piece.moved.get(i)), piece.dir.get3DDataValue(), i));
		}

		points.add(new Vec3(piece.steps, 0.0, 0.0));

		var centre = piece.centre();
		ArtsVisuals.make(s.level, PistonPalm.STYLE).part(PistonPalm.MOVE)
				.owner(owner).power(s.mastery, s.tier).at(centre).vector(piece.unit())
				.radius(piece.extent()).duration(MOVE_TICKS).seed(s.seed + 131 * piece.steps).points(points).send();
		// The pitch rises a little with each step.
		var front = front(piece, piece.leading());
		// The seed adds a small per-step variation: two bits of the seed, shifted by the step
		// count, add 0 to 0.1.
		float pitch = 0.5F + 0.08F * piece.steps + 0.1F * (s.seed >> piece.steps & 3) / 3.0F;
		ArtsTargets.sound(s.level, front, s.mode == PULL ? SoundEvents.PISTON_CONTRACT : SoundEvents.PISTON_EXTEND, 1.1F, pitch);

		if (s.mode == PULL) {
			ArtsTargets.sound(s.level, front, SoundEvents.HONEY_BLOCK_SLIDE, 0.9F, 0.6F);
		}

		ArtsTargets.sound(s.level, front, SoundEvents.GRINDSTONE_USE, 1.0F, 0.45F + 0.05F * piece.steps);
		ArtsTargets.sound(s.level, front, piece.moved.get(0).getSoundType().getStepSound(), 1.2F, 0.5F);
	}

	/** The piece visual: its trace length, held flag, mode and blocks. */
	private static UUID pieceVisual(Strike s, ServerPlayer owner, PistonPalmPiece piece, int trace, boolean held) {
		var points = new ArrayList<Vec3>();
		points.add(new Vec3(trace, 0.0, -1.0));
		points.add(new Vec3(held ? 1.0 : 0.0, s.mode, piece.blocks.size()));

		for (var p : piece.blocks) {
			if (points.size() >= 64) {
				break;
			}

			points.add(Vec3.atLowerCornerOf(p));
		}

		return ArtsVisuals.make(s.level, PistonPalm.STYLE).part(PistonPalm.PIECE)
				.owner(owner).power(s.mastery, s.tier).at(piece.centre()).vector(piece.unit())
				.radius(piece.extent()).duration(PIECE_TICKS).seed(s.seed + 7).points(points).live().id();
	}

	/** The piece visual re-encoded after another step. */
	private static void pieceState(Strike s, int steps) {
		if (s.pieceFx == null || s.piece == null) {
			return;
		}

		var e = ArtsVisuals.current(s.pieceFx);

		if (e == null) {
			return;
		}

		var points = new ArrayList<Vec3>();
		// A missing meta point falls back to a trace of 4, the tap's trace length.
		var meta = e.points().isEmpty() ? new Vec3(4.0, 0.0, -1.0) : e.points().get(0);
		points.add(new Vec3(meta.x, steps, s.moveStart < 0 ? -1.0 : s.moveStart - e.born()));
		points.add(new Vec3(s.held ? 1.0 : 0.0, s.mode, s.piece.start.size()));
		for (var p : s.piece.start) {
			if (points.size() >= 64) {
				break;
			}
			points.add(Vec3.atLowerCornerOf(p));
		}

		ArtsVisuals.update(e.with(1, e.origin(), s.piece.unit(), e.born(), e.duration(), points), s.level);
	}

	/**
	 * The impact flash. Point 0 = met code, mode and block state; point 1 = the strike's direction;
	 * further points are extra cells. The vector is the surface normal.
	 */
	private static void impact(Strike s, @Nullable ServerPlayer owner, Vec3 at, Vec3 normal, int met, int state, double size) {
		impact(s, owner, at, normal, met, state, size, s.level.getGameTime());
	}

	private static void impact(Strike s, @Nullable ServerPlayer owner, Vec3 at, Vec3 normal, int met, int state, double size, long born) {
		impact(s, owner, at, normal, met, state, size, born, List.of());
	}

	private static void impact(Strike s, @Nullable ServerPlayer owner, Vec3 at, Vec3 normal, int met, int state, double size, long born, List<Vec3> cells) {
		var points = new ArrayList<Vec3>(2 + cells.size());
		points.add(new Vec3(met, s.mode, state));
		points.add(s.dir);
		for (var c : cells) {
			if (points.size() >= 64) {
				break;
			}
			points.add(c);
		}

		ArtsVisuals.make(s.level, PistonPalm.STYLE).part(PistonPalm.IMPACT)
				.owner(owner).power(s.mastery, s.tier).at(at).vector(normal)
				.radius(size).born(born).duration(BURST_TICKS).seed(s.seed + 17 * met + (int) born)
				.points(points).send();
	}

	private static void end(Strike s, ArtsTasks.Reason reason) {
		// Removes only if this strike is still the caster's current one, so a strike that was
		// replaced by a newer cast does not evict its successor when its own task ends.
		STRIKES.remove(s.caster, s);

		if (s.palmFx != null) {
			ArtsVisuals.finish(s.palmFx, 4);
		}

		if (s.pieceFx != null) {
			ArtsVisuals.finish(s.pieceFx, 10);
		}

		// A ram still attached fades out now.
		if (s.ramFx != null && !s.detached) {
			ArtsVisuals.finish(s.ramFx, 6);
		}

		unwatch(s, 8);
		s.moving = false;
		LAST.put(s.caster, state(s, reason.name()));
	}

	// -- Cleanup & debug. ----------------------------------------------------------------------

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// Strikes and debug snapshots hold levels and entities, so both maps are emptied when the
		// server stops.
		Guard.always("Arcana Arts: Piston Palm (cleanup)", () -> {
			STRIKES.clear();
			LAST.clear();
		});
	}

	@SubscribeEvent
	public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		Guard.always("Arcana Arts: Piston Palm (cleanup)", () -> LAST.remove(event.getEntity().getUUID()));
	}

	private static Map<String, Object> state(Strike s, String phase) {
		var out = new LinkedHashMap<String, Object>();
		out.put("phase", phase);
		out.put("mode", s.mode == PULL ? "pull" : "push");
		out.put("held", s.held);
		out.put("holding", s.holding);
		out.put("mastery", s.mastery);
		out.put("tier", s.tier);
		out.put("charged", s.charged);
		out.put("met", s.met);
		out.put("segments", s.segments);
		out.put("turned", s.turned.size());
		out.put("owner", s.owner == null ? "" : s.owner.toString());
		out.put("caster", s.caster.toString());
		out.put("contact", List.of(s.contact.x, s.contact.y, s.contact.z));

		if (s.block != null) {
			out.put("block", List.of(s.block.getX(), s.block.getY(), s.block.getZ(), s.face == null ? "" : s.face.getName()));
		}

		var piece = s.piece;
		if (piece != null) {
			out.put("pieceBlocks", piece.blocks.size());
			out.put("pieceStart", piece.start.size());
			out.put("steps", piece.steps);
			out.put("shove", s.shove);
			out.put("dir", piece.dir.getName());
			out.put("popped", piece.popped);
			out.put("split", piece.split);
			out.put("linesLeftOut", piece.lines);
			// Whether a jammed held piece fell back to a tap.
			out.put("fellBack", s.fellBack);
			out.put("shoved", piece.shoved);
			out.put("rode", piece.rode);
			out.put("stoppedBy", piece.stoppedBy == null ? "" : piece.stoppedBy.getType().toShortString());
		}

		out.put("head", Math.round(s.head * 100.0) / 100.0);
		out.put("stop", s.stop);
		out.put("moving", s.moving);
		out.put("crushed", s.crushed);
		out.put("slams", s.slams);
		out.put("thrown", s.thrown != null);
		return out;
	}

	/** A debug snapshot of the player's current and last strike, and their numbers at this mastery. */
	public static Map<String, Object> debug(ServerPlayer p) {
		Strike s = STRIKES.get(p.getUUID());
		var out = new LinkedHashMap<String, Object>();
		out.put("active", s != null);

		if (s != null) {
			out.put("strike", state(s, s.holding ? "holding" : s.moving ? "sliding" : s.thrown != null ? "watching" : "striking"));
		}

		var last = LAST.get(p.getUUID());
		if (last != null) {
			out.put("last", last);
		}

		int m = SpellMastery.level(p, SPELL);
		out.put("numbers", Map.of("practice", m, "strike", strike(m), "limit", limit(m), "shove", shove(m), "face", face(m), "cooldown", cooldown(m)));
		return out;
	}
}
