package dev.arcana.magic.arts.client.whistle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.whistle.WhistleFlight;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import org.joml.Matrix4f;

import static dev.arcana.magic.arts.client.ArtsGeometry.glow;
import static dev.arcana.magic.arts.client.ArtsGeometry.hash;
import static dev.arcana.magic.arts.client.ArtsGeometry.mask;
import static dev.arcana.magic.arts.client.ArtsGeometry.ribbon;
import static dev.arcana.magic.arts.client.ArtsGeometry.spindle;
import static dev.arcana.magic.arts.client.ArtsGeometry.tube;
import static dev.arcana.magic.arts.client.ArtsGeometry.vertex;

/**
 * The whistling arrow's look: the arrow body with its contrail and glow, plus the summon,
 * strike, glance and loss effects, and a looping whistle while the arrow flies.
 */
public final class WhistlingArrowLook implements ArtsLook {
	// -- palette -----------------------------------------------------
	static final int BODY = 0x2B2128, FIN = 0x3D1A22, RED = 0xFF2B2B, HOT = 0xFFC4B4;
	static final int CRIMSON = 0xB40F1C, DEEP = 0x2A0408;
	static final int TURN = 0xD2306E, WISP = 0x6A0C18;
	static final int SPARK = 0xFFA060;

	// -- geometry ----------------------------------------------------
	static final double LENGTH = 0.86; // tip-to-tail
	static final double TRAIL = 9.0; // age after which trail points drop out
	static final double TAU = 6.283185307179586;
	private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

	// -- state (per-arrow memory, keyed by effect id) -------------------
	private static final class Memory {
		Vec3 pos, dir, offset = Vec3.ZERO;
		double seen = -1, blendStart = -100, hot; // hot eased toward 1 while the arrow is hostile
		long born = Long.MIN_VALUE;
		int part = -1;
		int pushed;
		final ArrayDeque<Vec3> trail = new ArrayDeque<>(); // the wake (world positions)
		final ArrayDeque<Double> times = new ArrayDeque<>();
		Rush rush;
	}

	private static final Map<UUID, Memory> MEMORY = new HashMap<>();
	static final double RUSH_NEAR = 4.0;
	static final double RUSH_FAR = 24.0;

	/** Parts that draw the arrow itself. */
	private static boolean arrow(int part) {
		return part == 0 || part == 1 ||
				part == 2 || part == 7;
	}

	@Override
	public int passes(ArtsFrame f) {
		if (f.charging()) return ArtsCharge.PASSES;
		return arrow(f.part()) ? mask(2, 4, 13, 14) :
				mask(13, 14);
	}

	// ==================================================================
	// Motion
	// ==================================================================

	@Override
	public void frame(ArtsFrame f) {
		if (f.charging() || !arrow(f.part())) {
			return;
		}
		Memory mem = memory(f);
		// dt is zero on the first frame, so nothing eases yet; a gap is capped at 5 so a long
		// pause cannot jump the easing past its target in one step.
		double dt = mem.seen < 0 ? 0 : Math.clamp(f.now - mem.seen, 0, 5);
		mem.seen = f.now;
		// hot eases toward 1 while the arrow is hostile and toward 0 otherwise
		boolean hostile = !f.ending && (f.part() == 1 || f.part() == 7);
		// Exponential ease with rate 0.35 per unit of time: after a step of dt = 2, hot covers 1 -
		// e^-0.7, about half of the gap to its target.
		mem.hot += ((hostile ? 1 : 0) - mem.hot) * (1 - Math.exp(-dt * 0.35));

		if (!f.ending) {
			Vec3[] want = where(f);
			if (want != null) {
				Vec3 pos = want[0];
				// on a new flight or part, start from the last drawn position and ease the gap away
				if (mem.born != f.e.born() || mem.part != f.part()) {
					// The offset is the jump between the last drawn position and the new wanted
					// one; it fades to zero over 3 units of time, so a flight or part change
					// slides rather than pops.
					mem.offset = mem.pos == null ? Vec3.ZERO : mem.pos.subtract(pos);
					// 64 is a squared distance, so gaps over 8 blocks snap instead of blending.
					if (mem.offset.lengthSqr() > 64) {
						mem.offset = Vec3.ZERO; // too far to blend: jump
					}
					mem.blendStart = f.now;
					mem.born = f.e.born();
					mem.part = f.part();
				}
				// smooth runs from 0 to 1 over the 3-unit blend, so the offset scale goes from 1
				// down to 0; blendStart starts at -100, so a fresh memory draws with no offset.
				Vec3 drawn = pos.add(mem.offset.scale(1 - ArtsGeometry.smooth((f.now - mem.blendStart) / 3.0)));
				// ease the heading toward the wanted direction, scaled by elapsed time
				Vec3 dir = want[1];
				// With no earlier heading, or no time passed, the wanted direction is taken as is,
				// since easing needs both.
				if (mem.dir == null || dt <= 0) {
					mem.dir = dir;
				} else {
					Vec3 turned = ArtsGeometry.lerp(mem.dir, dir, 1 - Math.exp(-dt * 1.2));
					// Opposite headings can lerp to almost zero length, so normalizing would blow
					// up; fall back to the wanted direction.
					mem.dir = turned.lengthSqr() < 1e-8 ? dir : turned.normalize();
				}
				mem.pos = drawn;
				// the trail records the smoothed drawn position, so it joins the drawn tail
				if (mem.trail.isEmpty() || mem.trail.peekLast().distanceToSqr(drawn) > 0.02) {
					mem.trail.addLast(drawn);
					mem.times.addLast(f.now);
					// pushed counts every point ever added and never drops, giving embers a stable
					// index per point.
					mem.pushed++;
				}
			}
		}
		// trail and times are always pushed and polled together so they stay the same length;
		// points older than TRAIL or beyond 80 go first. This also runs while ending, so the wake
		// drains away.
		while (!mem.times.isEmpty() && (f.now - mem.times.peekFirst() > TRAIL || mem.trail.size() > 80)) {
			mem.trail.pollFirst();
			mem.times.pollFirst();
		}
	}

	/** The arrow's wanted position and heading this frame, or null while the flight points
	 *  have not arrived yet. */
	private static Vec3[] where(ArtsFrame f) {
		// The vector's z holds the rest slot index, rounded to an int.
		int index = (int) Math.round(f.e.vector().z);
		// Part 7 takes its position from the frame's flight and its heading from the vector,
		// falling back to straight up when the vector is zero.
		if (f.part() == 7) {
			Vec3 v = f.e.vector();
			return new Vec3[]{f.world(f.flight()), v.lengthSqr() < 1e-8 ? UP : v.normalize()};
		}
		if (f.part() == 0) {
			// Without a living owner there is no rest point, so the arrow stays at its origin
			// pointing up.
			if (!(f.owner instanceof LivingEntity owner)) {
				return new Vec3[]{f.e.origin(), UP};
			}
			Vec3 rest = rest(owner, f.partial, index);
			// idle bob and sway, phased per slot and seed
			double bob = 0.045 * Math.sin(f.now * 0.07 + index * 2.1 + (f.seed() & 7));
			double sway = 0.030 * Math.sin(f.now * 0.043 + index);
			Vec3 look = owner.getViewVector(f.partial);
			return new Vec3[]{rest.add(0, bob, 0).add(look.cross(UP).scale(sway)), look};
		}
		List<Vec3> pts = f.e.points();
		// Flights carry four points: start, control, swoop and an auxiliary end; until all four
		// arrive nothing is placed.
		if (pts.size() < 4) {
			return null;
		}
		Vec3 p0 = pts.get(0), c1 = pts.get(1), swoop = pts.get(2), aux = pts.get(3);
		// The vector's x is the flight length in ticks, kept at least 1 so the division below
		// cannot be by zero.
		double ticks = Math.max(1, f.e.vector().x);
		// mode 0 chases the target, 2 follows an owner-relative offset, otherwise the owner's rest point
		int mode = (int) Math.round(f.e.vector().y);
		Vec3 end;
		if (mode == 0) {
			// A dead or missing target falls back to the auxiliary point, so the arrow still lands
			// somewhere.
			end = f.target instanceof LivingEntity l && l.isAlive() ?
					l.getPosition(f.partial).add(0, l.getBbHeight() * 0.5, 0) : aux;
		} else if (mode == 2) {
			end = f.owner != null ? f.owner.getPosition(f.partial).add(aux) : p0;
		} else {
			end = f.owner instanceof LivingEntity owner ? rest(owner, f.partial, index) : p0;
		}
		// t is clamped, so after the flight time the arrow holds at the curve's end.
		double t = Math.clamp(f.age / ticks, 0, 1);
		Vec3 at = WhistleFlight.at(p0, c1, end, swoop, t);
		Vec3 dir = WhistleFlight.tangent(p0, c1, end, swoop, t);
		// a degenerate tangent falls back to the direction from the start point, or straight up
		return new Vec3[]{at, dir.lengthSqr() < 1e-8 ? (f.e.vector().lengthSqr() > 0 && at.distanceToSqr(p0) > 1e-6 ?
				at.subtract(p0).normalize() : UP) : dir.normalize()};
	}

	private static Vec3 rest(LivingEntity owner, float partial, int index) {
		// Uses the body yaw, not the head yaw, interpolated across the partial tick so the rest
		// point turns smoothly.
		return WhistleFlight.rest(owner.getEyePosition(partial),
				Mth.rotLerp(partial, owner.yBodyRotO, owner.yBodyRot), index);
	}

	private static Memory memory(ArtsFrame f) {
		Memory mem = MEMORY.get(f.e.id());
		if (mem != null) return mem;
		// Pruning only runs once more than 32 entries exist, and then drops entries not seen for
		// 200 units of time, so the map stays bounded without scanning every frame.
		if (MEMORY.size() > 32) MEMORY.values().removeIf(m -> m.seen < f.now - 200);
		mem = new Memory();
		MEMORY.put(f.e.id(), mem);
		return mem;
	}

	// ==================================================================
	// Drawing
	// ==================================================================

	@Override
	public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
		if (f.charging()) {
			ArtsCharge.draw(pass, v, m, f, RED, DEEP);
			return;
		}
		switch (f.part()) {
			case 0, 1,
					2, 7 -> arrow(pass, v, m, f);
			case 3 -> summon(pass, v, m, f);
			case 4 -> strike(pass, v, m, f);
			case 5 -> glance(pass, v, m, f);
			case 6 -> lost(pass, v, m, f);
			default -> {
			}
		}
	}

	/** The arrow body, its contrail and glow, placed from the smoothed memory, camera-relative. */
	private static void arrow(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
		Memory mem = MEMORY.get(f.e.id());
		// frame() fills position and heading; until it has run for this effect there is nothing to
		// draw.
		if (mem == null || mem.pos == null || mem.dir == null) return;
		double a = f.presence;
		if (a <= 0.004) return;
		boolean turned = f.part() == 7;
		int fire = turned ? TURN : RED;
		Vec3 c = mem.pos.subtract(f.camera);
		Vec3 d = mem.dir;
		Vec3 side = d.cross(UP);
		// When flying almost straight up or down the cross with UP nearly vanishes, so any
		// perpendicular is used for the side axis instead.
		side = side.lengthSqr() < 1e-4 ? ArtsGeometry.perpendicular(d) : side.normalize();
		Vec3 up = side.cross(d).normalize();

		// the body: shaft, head and fins
		Vec3 tail = c.subtract(d.scale(LENGTH * 0.5));
		Vec3 neck = c.add(d.scale(LENGTH * 0.27));
		Vec3 tip = c.add(d.scale(LENGTH * 0.50));

		// Pass 4 draws the solid body, pass 2 the dark contrail, pass 14 the bright contrail and
		// seams, and pass 13 the glows; these match the mask in passes().
		if (pass == 4) {
			int body = ArtsGeometry.shade(BODY, mem.pos);
			int fin = ArtsGeometry.shade(FIN, mem.pos);
			// the shaft, the head ahead of it
			tube(v, m, List.of(tail, neck), 6, t -> 0.026, t -> 0.96 * a, body, 0, 1);
			spindle(v, m, neck.subtract(d.scale(0.03)), tip, 0.062, 0.28, 4, Math.PI * 0.25, body, a);
			// the top fin, then two small side fins, all as quads
			fin(v, m, tail, d, up, fin, a);
			for (int k = -1; k <= 1; k += 2) {
				// Side fins point down and outward, about 60 degrees from up on each side.
				Vec3 out = up.scale(-0.55).add(side.scale(k * 0.83)).normalize();
				Vec3 a0 = tail.add(d.scale(0.01)), a1 = tail.add(d.scale(0.17));
				Vec3 o = a0.add(out.scale(0.07)).add(d.scale(0.02));
				vertex(v, m, a0, 0, 1, fin, a);
				vertex(v, m, a1, 1, 1, fin, a);
				vertex(v, m, o, 0, 0, fin, a);
				// The last corner repeats the tip, so each side fin is a quad collapsed into a
				// triangle.
				vertex(v, m, o, 0, 0, fin, a);
			}
			return;
		}
		if (pass == 2) {
			streak(v, m, f, mem, tail, a, turned, true);
			return;
		}
		if (pass == 14) {
			streak(v, m, f, mem, tail, a, turned, false);
			// -- bright seams that burn hotter while hostile -----
			double heat = (0.45 + 0.55 * mem.hot) * a;
			tube(v, m, List.of(tail.add(d.scale(0.05)).add(up.scale(0.024)), neck.add(up.scale(0.02))), 4,
					t -> 0.009, t -> heat, fire, -f.now * 0.12, 1);
			ArrayList<Vec3> edge = new ArrayList<>(9); // the fin's glowing top edge
			// Nine samples from 0 to 1 trace the same curve as the fin quads, so the glowing edge
			// sits on the fin.
			for (int i = 0; i <= 8; i++) edge.add(finTop(tail, d, up, i / 8.0));
			tube(v, m, edge, 3, t -> 0.007, t -> heat * (0.4 + 0.6 * Math.sin(Math.PI * t)), fire, -f.now * 0.10, 1);
			return;
		}
		if (pass != 13) {
			return;
		}

		// glow at the head
		glow(v, m, f.rotation, tip.subtract(d.scale(0.04)), 0.13 + 0.10 * mem.hot, fire, a * (0.5 + 0.45 * mem.hot));
		// a wide low aura around the body
		glow(v, m, f.rotation, c, 0.42 + 0.20 * mem.hot, turned ? TURN : CRIMSON, a * (0.14 + 0.20 * mem.hot));
		if (mem.hot > 0.05) {
			glow(v, m, f.rotation, tip, 0.30, HOT, a * 0.45 * mem.hot); // the hostile head runs hot
		}

		embers(v, m, f, mem, a, turned);
	}

	/** A point on the fin's top edge at x along its length; shared by the fin quads and the
	 *  glowing edge. */
	private static Vec3 finTop(Vec3 tail, Vec3 d, Vec3 up, double x) {
		// Height peaks at 0.12 partway along the fin and falls to 0 at both ends; the power 0.7
		// moves the peak toward the tail.
		double h = 0.12 * Math.sin(Math.PI * Math.pow(x, 0.7));
		// The top edge is pulled back toward the tail by up to 0.05 at full height, which sweeps
		// the fin backward.
		return tail.add(d.scale(LENGTH * (0.05 + 0.42 * x) - 0.05 * h / 0.12)).add(up.scale(0.02 + h));
	}

	/** The top fin as a strip of quads under {@link #finTop}. */
	private static void fin(VertexConsumer v, Matrix4f m, Vec3 tail, Vec3 d, Vec3 up, int rgb, double a) {
		int segs = 8;
		Vec3 prevBase = null, prevTop = null;
		for (int i = 0; i <= segs; i++) {
			double x = i / (double) segs;
			Vec3 base = tail.add(d.scale(LENGTH * (0.05 + 0.42 * x))).add(up.scale(0.02));
			Vec3 top = finTop(tail, d, up, x);
			if (prevBase != null) {
				vertex(v, m, prevBase, x - 1.0 / segs, 1, rgb, a);
				vertex(v, m, base, x, 1, rgb, a);
				vertex(v, m, top, x, 0, rgb, a);
				vertex(v, m, prevTop, x - 1.0 / segs, 0, rgb, a);
			}
			prevBase = base;
			prevTop = top;
		}
	}

	/** The contrail from the stored trail to the current tail, faded by point age; the body pass
	 *  draws one dark ribbon, the glow pass two bright ones. */
	private static void streak(VertexConsumer v, Matrix4f m, ArtsFrame f, Memory mem, Vec3 tail,
							   double a, boolean turned, boolean body) {
		int n = mem.trail.size();
		// A ribbon needs at least two stored points.
		if (n < 2) return;
		ArrayList<Vec3> pts = new ArrayList<>(n + 1);
		double[] fades = new double[n + 1];
		var times = mem.times.iterator();
		int i = 0;
		for (Vec3 p : mem.trail) {
			pts.add(p.subtract(f.camera));
			// Fade falls from 1 for a new point to 0 at age TRAIL; the power 1.6 makes it drop
			// early, so a point at half age keeps about 0.33.
			fades[i++] = Math.pow(Math.clamp(1 - (f.now - times.next()) / TRAIL, 0, 1), 1.6);
		}
		pts.add(tail);                                  // the contrail ends at the drawn tail
		fades[i] = 1;
		double hostile = (0.2 + 0.8 * mem.hot) * a;
		int count = pts.size();
		// t in 0..1 is mapped to the nearest point, so the fade steps from point to point instead
		// of blending.
		DoubleUnaryOperator fade = t -> fades[(int) Math.round(t * (count - 1))];
		if (body) {
			ribbon(v, m, pts, t -> 0.020 + 0.090 * fade.applyAsDouble(t),
					t -> 0.6 * hostile * fade.applyAsDouble(t), turned ? 0x6A1038 : 0x7A0812, -f.now * 0.06, 3);
			return;
		}
		ribbon(v, m, pts, t -> 0.03 + 0.17 * fade.applyAsDouble(t),
				t -> 0.55 * hostile * fade.applyAsDouble(t), turned ? TURN : CRIMSON, -f.now * 0.06, 3);
		ribbon(v, m, pts, t -> 0.01 + 0.055 * fade.applyAsDouble(t),
				t -> hostile * fade.applyAsDouble(t), turned ? HOT : RED, -f.now * 0.09, 4);
	}

	/** Embers drifting off every other trail point while the arrow is hot. */
	private static void embers(VertexConsumer v, Matrix4f m, ArtsFrame f, Memory mem, double a, boolean turned) {
		if (mem.hot < 0.05) return; // cool arrows shed no embers
		int n = mem.trail.size();
		int i = 0;
		var times = mem.times.iterator();
		int seed = f.seed();
		for (Vec3 p : mem.trail) {
			double t = times.next();
			// With n points held and pushed added in all, the oldest held point has index pushed -
			// n, and this stays the same as older points drop off.
			int global = mem.pushed - n + i++; // a stable index per point, so the same points
			// spark every frame even after old ones drop off
			if ((global & 1) == 1) {
				continue;
			}
			double age = (f.now - t) / TRAIL;
			// Age 0 is a point added this frame and 1 is one about to drop out; both ends are
			// skipped.
			if (age <= 0 || age >= 1) {
				continue;
			}
			// The y offset is hash - 0.25 instead of - 0.5, so the embers drift mostly upward; the
			// drift grows with age.
			Vec3 drift = new Vec3(hash(seed, global) - 0.5, hash(seed, global + 101) - 0.25,
					hash(seed, global + 202) - 0.5).scale(1.6 * age);
			glow(v, m, f.rotation, p.add(drift).subtract(f.camera), 0.025 + 0.03 * hash(seed, global + 303),
					hash(seed, global + 404) < 0.4 ? HOT : turned ? TURN : RED,
					a * mem.hot * 0.85 * Math.pow(1 - age, 1.3));
		}
	}

	/** The summon: motes spiralling in to the rest point, then a flash there. */
	private static void summon(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
		double t = Math.max(0, f.age);
		int index = (int) Math.round(f.e.vector().z);
		int seed = f.seed();
		Vec3 at = (f.owner instanceof LivingEntity owner ? rest(owner, f.partial, index) : f.e.origin())
				.subtract(f.camera);
		for (int i = 0; i < 9; i++) {
			// Mote k runs 0 to 1 over a life of 8 to 12 after a delay of 0 to 4, so every mote has
			// arrived by age 16.
			double delay = hash(seed, i) * 4.0;       // staggered starts
			double life = 8.0 + 4.0 * hash(seed, i + 10);
			double k = (t - delay) / life;
			if (k <= 0 || k >= 1) {
				continue;
			}
			double turn = (2.5 + 2.0 * hash(seed, i + 30)) * (hash(seed, i + 40) < 0.5 ? 1 : -1);
			if (pass == 13) {
				glow(v, m, f.rotation, spiral(at, seed, i, ArtsGeometry.smooth(k), turn),
						0.05 + 0.05 * hash(seed, i + 70), i % 3 == 0 ? RED : WISP,
						0.85 * Math.sin(k * Math.PI));
			} else if (pass == 14) {
				ArrayList<Vec3> arc = new ArrayList<>(6);
				for (int s = 0; s < 6; s++) {
					// Six samples trailing the mote by up to 0.2 of its life make a short tail;
					// the max keeps the ease at 0 or above near the start.
					arc.add(spiral(at, seed, i, ArtsGeometry.smooth(Math.max(0, k - 0.2 + 0.04 * s)), turn));
				}
				ribbon(v, m, arc, u -> 0.008 + 0.018 * u, u -> 0.7 * u * Math.sin(k * Math.PI), WISP, 0, 1);
			}
		}
		if (pass == 13) {
			// The flash peaks at age 11 and lasts 4 either side, lining up with the typical mote
			// arrival of delay plus life.
			double flash = Math.max(0, 1 - Math.abs(t - 11.0) / 4.0); // flash as the motes arrive
			glow(v, m, f.rotation, at, 0.25 + 0.55 * flash, RED, 0.85 * flash);
		}
	}

	/** A mote's place on its inward spiral at the given ease. */
	private static Vec3 spiral(Vec3 at, int seed, int i, double ease, double turn) {
		double ang = hash(seed, i + 20) * Math.PI * 2 + ease * turn;
		// The radius and height shrink to zero as ease nears 1, so every mote ends on the rest
		// point.
		double r = (1.1 + 0.6 * hash(seed, i + 50)) * (1 - ease);
		return at.add(Math.cos(ang) * r, (hash(seed, i + 60) - 0.5) * 1.2 * (1 - ease), Math.sin(ang) * r);
	}

	/** A hit: a flash, sparks along the hit direction and a brief slash. */
	private static void strike(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
		double t = Math.max(0, f.age);
		Vec3 at = f.origin;
		Vec3 d = f.e.vector().lengthSqr() < 1e-8 ? UP : f.e.vector().normalize();
		int seed = f.seed();
		if (pass == 13) {
			double flash = Math.pow(Math.max(0, 1 - t / 5.0), 2);
			glow(v, m, f.rotation, at, 0.10 + 0.50 * flash, HOT, 0.9 * flash);
			glow(v, m, f.rotation, at, 1.1 * flash, RED, 0.5 * flash);
			sparks(v, m, f, at, d, seed, 10, 0.8, 1.2, RED, t);
			return;
		}
		if (pass == 14) {
			// a short curved slash along the hit direction
			double s = Math.max(0, 1 - t / 7.0);
			if (s <= 0) {
				return;
			}
			Vec3 side = ArtsGeometry.perpendicular(d);
			double bend = (hash(seed, 7) - 0.5) * 0.5;
			ArrayList<Vec3> slash = new ArrayList<>(7);
			for (int i = 0; i <= 6; i++) {
				double u = i / 6.0;
				// The slash runs from 1.1 behind the hit point to 0.9 past it, bowing sideways by
				// the seeded bend at its middle.
				slash.add(at.add(d.scale(-1.1 + 2.0 * u)).add(side.scale(bend * Math.sin(Math.PI * u))));
			}
			ribbon(v, m, slash, u -> (0.012 + 0.05 * Math.sin(Math.PI * u)) * s,
					u -> 0.90 * s * Math.sin(Math.PI * u), RED, 0, 1);
		}
	}

	/** A deflection: a small flash and sparks along the surface normal. */
	private static void glance(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
		if (pass != 13) return;
		double t = Math.max(0, f.age);
		Vec3 normal = f.e.vector().lengthSqr() < 1e-8 ? UP : f.e.vector().normalize();
		double flash = Math.pow(Math.max(0, 1 - t / 4.0), 2);
		glow(v, m, f.rotation, f.origin, 0.08 + 0.30 * flash, SPARK, 0.8 * flash);
		sparks(v, m, f, f.origin, normal, f.seed(), 8, 1.1, 0.9, SPARK, t);
	}

	/** A spray of sparks: outward motion, a slight droop, and a fade. */
	private static void sparks(VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 at, Vec3 d,
							   int seed, int count, double spread, double reach, int rgb, double t) {
		for (int i = 0; i < count; i++) {
			double life = 5.0 + 5.0 * hash(seed, i + 500);
			double k = t / life;
			if (k >= 1) {
				continue;
			}
			// The base direction is weighted by 0.8 against a random part scaled by spread, so a
			// larger spread scatters the sparks more widely.
			Vec3 dir = d.scale(0.8).add(new Vec3(hash(seed, i + 510) - 0.5, hash(seed, i + 520) - 0.5,
					hash(seed, i + 530) - 0.5).scale(spread * 2)).normalize();
			Vec3 p = at.add(dir.scale((0.4 + reach * hash(seed, i + 540)) * ArtsGeometry.easeOut(k)))
					.add(0, -0.15 * k * k, 0); // slight droop
			glow(v, m, f.rotation, p, 0.03 + 0.03 * hash(seed, i + 550), hash(seed, i + 560) < 0.35 ? HOT : rgb,
					0.9 * Math.pow(1 - k, 1.2));
		}
	}

	/** The arrow lost: a flash, scattering embers along the shaft, and rising wisps. */
	private static void lost(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
		double t = Math.max(0, f.age);
		double life = Math.max(1, f.e.duration());
		double k = Math.clamp(t / life, 0, 1);
		Vec3 at = f.origin;
		Vec3 d = f.e.vector().lengthSqr() < 1e-8 ? UP : f.e.vector().normalize();
		int seed = f.seed();

		if (pass == 13) {
			double flash = Math.max(0, 1 - t / 6.0);
			glow(v, m, f.rotation, at, 0.05 + 0.35 * flash, RED, 0.7 * flash);
			for (int i = 0; i < 14; i++) {
				// staggered lifetimes, so the embers fade one after another
				double own = (14.0 + 10.0 * hash(seed, i + 600)) / life;
				double e = Math.clamp(k / own, 0, 1);
				if (e >= 1) {
					continue;
				}
				Vec3 base = at.add(d.scale((hash(seed, i + 610) - 0.5) * LENGTH));
				Vec3 drift = new Vec3(hash(seed, i + 620) - 0.5, hash(seed, i + 630) * 0.7,
						hash(seed, i + 640) - 0.5).scale(1.2 + 1.2 * hash(seed, i + 650));
				glow(v, m, f.rotation, base.add(drift.scale(ArtsGeometry.easeOut(e))),
						(0.03 + 0.03 * hash(seed, i + 660)) * (1 - 0.5 * e),
						i % 3 == 0 ? HOT : i % 3 == 1 ? RED : CRIMSON, 0.9 * Math.pow(1 - e, 1.2));
			}
			return;
		}
		if (pass == 14) {
			// a few curling wisps rising off the shaft
			for (int w = 0; w < 3; w++) {
				// Each wisp ends at 60 to 100 percent of the effect's life.
				double own = 0.6 + 0.4 * hash(seed, w + 700);
				double e = Math.clamp(k / own, 0, 1);
				if (e >= 1) continue;
				ArrayList<Vec3> curl = new ArrayList<>(7);
				Vec3 base = at.add(d.scale((hash(seed, w + 710) - 0.5) * LENGTH * 0.8));
				double turn = (hash(seed, w + 720) < 0.5 ? 1 : -1) * (1.5 + hash(seed, w + 730));
				for (int i = 0; i <= 6; i++) {
					double u = i / 6.0;
					double rise = (0.3 + 1.1 * e) * u;
					double ang = turn * (u + e);
					curl.add(base.add(Math.cos(ang) * 0.25 * u, rise, Math.sin(ang) * 0.25 * u));
				}
				ribbon(v, m, curl, u -> 0.01 + 0.03 * u, u -> 0.55 * (1 - e) * Math.sin(Math.PI * u), WISP, 0, 1);
			}
		}
	}

	@Override
	public void tick(ArtsFrame f) {
		// Only parts 1 and 7, the flying ones, whistle; tick skips everything else.
		if (f.charging() || f.ending || f.part() != 1 && f.part() != 7) {
			return;
		}
		Memory mem = MEMORY.get(f.e.id());
		if (mem == null || mem.pos == null) {
			return;
		}
		// start the whistle once the arrow is within earshot, then keep it following the arrow
		if (mem.rush == null || mem.rush.isStopped()) {
			// A whistle starts only when the arrow is within about 24 blocks of the camera; one
			// that has stopped is replaced rather than restarted.
			if (Rush.reach(mem.pos) <= 0.05) {
				return;
			}
			mem.rush = new Rush(mem.pos);
			Minecraft.getInstance().getSoundManager().play(mem.rush);
		}
		mem.rush.keep(mem.pos);
	}

	/** The looping whistle that follows a flying arrow, its volume faded by distance to the
	 *  camera and stopped once the arrow is no longer kept alive. */
	static final class Rush extends AbstractTickableSoundInstance {
		/** The arrow's latest position. */
		private Vec3 at;
		/**
		 * Lease counts ticks left before fading out; each keep() from the arrow's tick renews it.
		 */
		private int lease = 4;

		Rush(Vec3 at) {
			// Starts almost silent and looping; tick() raises the volume from there.
			super(SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
			looping = true;
			delay = 0;
			volume = 0.05F;
			pitch = 1.75F; // a whistle of air, not wings
			attenuation = Attenuation.NONE; // volume is faded by hand in tick()
			this.at = at;
			x = at.x;
			y = at.y;
			z = at.z;
		}

		/** Gain from 1 within {@link #RUSH_NEAR} blocks of the camera down to 0 at {@link #RUSH_FAR}. */
		static double reach(Vec3 at) {
			Vec3 ear = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
			// Written out with the RUSH constants' values: 24 minus distance over the 20-block
			// fade range, so 14 blocks away gives 0.5.
			return Math.clamp((24.0 - ear.distanceTo(at)) / 20.0, 0, 1);
		}

		void keep(Vec3 where) {
			at = where;
			lease = 4; // renewed each tick the arrow still flies
		}

		@Override
		public void tick() {
			double reach = reach(at);
			// Once the lease runs out the target becomes zero; lease keeps counting below zero,
			// and the stop check relies on that.
			float want = lease-- > 0 ? 0.85F * (float) reach : 0;
			// Eases 30 percent of the gap each tick.
			volume += (want - volume) * 0.3F; // eased so it does not pop in or out
			x = at.x;
			y = at.y;
			z = at.z;
			// stop once faded out, after the lease lapsed or the arrow left earshot
			if ((lease < 0 || reach <= 0) && volume < 0.03F) {
				stop();
			}
		}
	}

	/** Drops all arrow memory on logout. */
	@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
	public static final class Cleanup {
		@SubscribeEvent
		public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
			// Effect ids from one session have no meaning in the next, and sounds still held by
			// old entries stop on their own once their lease runs out.
			MEMORY.clear();
		}

		private Cleanup() {
		}
	}
}
