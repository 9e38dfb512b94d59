package dev.arcana.magic.antimagic.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Aura drawn around a living body in its anti-magic form: dark smoke wisps curling along the
 *  limbs, faint red light strips in low light, rising embers, and ground haze for the highest
 *  form. */
public final class FormAuraLook implements ArtsLook {

	static final int SMOKE = 0x17121A;      // near-black smoke
	static final int SHADOW = 0x0C090E;     // darker smoke shade
	static final int RED = 0xB0243A;        // ember and light red
	static final int DEEP = 0x6A1220;       // deep red
	/** Fallback axis when an edge's two anchors coincide. */
	private static final Vec3 UP = new Vec3(0, 1, 0);

	/**
	 * Anchor edges per form: {from, to, wisps}, with wisps numbered sequentially across edges.
	 */
	private static final int[][][] SOURCES = {
		{},
		{{1, 0, 2}, {2, 1, 2}},
		{{1, 0, 2}, {2, 1, 1}, {2, 10, 2}, {6, 7, 1}, {11, 2, 1}},
		{{1, 0, 1}, {2, 1, 1}, {4, 3, 1}, {5, 4, 1}, {2, 10, 2}, {5, 10, 2},
		 {12, 13, 1}, {14, 15, 1}, {6, 7, 1}, {6, 8, 1}, {11, 9, 1}},
	};

	/** Embers per form. */
	private static final int[] EMBERS = {0, 1, 2, 3};

	/** Per-form size multiplier. */
	private static final double[] SIZE = {0, 0.85, 1.0, 1.15};

	@Override
	public int passes(ArtsFrame f) {
		if (f.part() == 1 && f.target instanceof LivingEntity) return ArtsGeometry.mask(0, 13);
		return 0;
	}

	@Override
	public int fade() {
		return 16;
	}

	/** Form level 1..3 derived from the style id, clamped to the known range. */
	private static int form(ArtsFrame f) {
		// Style 1403 maps to form 1; lower ids clamp to 1 and ids past 1405 clamp to 3, so form 0
		// and its empty SOURCES row are never chosen.
		return Math.clamp(f.style() - 1403 + 1, 1, 3);
	}

	@Override
	public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
		if (!(f.target instanceof LivingEntity body)) return;
		int form = form(f);
		int seed = f.seed();
		double fade = f.presence;
		if (fade <= 0.01) return;
		boolean own = f.ownView();
		Vec3 vel = new Vec3(body.getX() - body.xo, body.getY() - body.yo, body.getZ() - body.zo);
		// Indexed by form, so SOURCES, EMBERS and SIZE must each keep four entries with index 0
		// unused.
		int[][] src = SOURCES[form];
		double glow = AntiMagicFormClient.brightness(LevelRenderer.getLightColor(body.level(),
				BlockPos.containing(body.getEyePosition(f.partial))));

		if (pass == 0) {
			// Smoke wisps along every edge; not drawn in the wearer's own view.
			if (!own) {
				// k runs across all edges, so each wisp keeps the same hash seeds only while edge
				// order and wisp counts stay unchanged.
				int k = 0;
				for (int[] e : src) {
					for (int j = 0; j < e[2]; j++, k++)
						wisp(v, m, f, body, e[0], e[1], seed, k, SIZE[form], vel, fade, false, glow);
				}
				// Highest form also leaves haze on the ground while standing on it.
				if (form >= 3 && body.onGround()) haze(v, m, f, body, seed, fade);
			}
			return;
		}

		if (pass == 13) {
			// Light strips in low light, on a seeded subset of the wisps.
			if (!own && glow < 0.7) {
				int k = 0;
				for (int[] e : src) {
					for (int j = 0; j < e[2]; j++, k++) {
						// Hash slots from 900 are kept apart from the 100 and 120 slots used
						// inside wisp, so the strip choice does not track the wisp's period or
						// phase.
						if (ArtsGeometry.hash(seed, 900 + k) < 0.35)
							wisp(v, m, f, body, e[0], e[1], seed, k, SIZE[form], vel, fade, true, glow);
					}
				}
			}
			// Embers; dimmed in the wearer's own view.
			for (int k = 0; k < EMBERS[form]; k++)
				ember(v, m, f, body, src, seed, k, vel, fade * (own ? 0.25 : 1), glow);
		}
	}

	/** Anchor position relative to the camera. */
	private static Vec3 rel(ArtsFrame f, LivingEntity body, int anchor) {
		return FormAnchors.at(body, anchor, f.partial).subtract(f.camera);
	}

	/** Base radius of the wisps around an edge: widest from anchor 6, wider for trunk edges. */
	private static double reach(int a, int b) {
		boolean big = a == 2 || a == 5 || a == 11 || b == 10 || b == 9;
		return a == 6 ? 0.30 : big ? 0.28 : 0.19;
	}

	private static void wisp(VertexConsumer v, Matrix4f m, ArtsFrame f, LivingEntity body,
			int a, int b, int seed, int k, double size, Vec3 vel, double fade, boolean wraith, double glow) {
		// Lifecycle clock, staggered per wisp.
		double period = 26 + 24 * ArtsGeometry.hash(seed, 100 + k);
		// Period runs 26 to 50 ticks and the phase offset staggers wisps; t is the 0..1 age within
		// the current cycle.
		double clock = f.now / period + ArtsGeometry.hash(seed, 120 + k);
		int cycle = (int) Math.floor(clock);
		double t = clock - cycle;
		// born changes each cycle, so every new cycle draws fresh root, slant, turn and bearing
		// values for the same wisp.
		int born = seed * 31 + cycle * 977 + k * 7919;

		Vec3 pa = rel(f, body, a), pb = rel(f, body, b);
		Vec3 axis = pb.subtract(pa);
		// Two coincident anchors would give a zero axis whose normalize would not serve as a
		// direction, so UP stands in.
		axis = axis.lengthSqr() < 1e-6 ? UP : axis.normalize();
		Vec3 e1 = ArtsGeometry.perpendicular(axis);
		Vec3 e2 = axis.cross(e1).normalize();

		double root = 0.1 + 0.8 * ArtsGeometry.hash(born, 1);
		double slant = (ArtsGeometry.hash(born, 2) - 0.5) * 0.5;
		double turn = (ArtsGeometry.hash(born, 3) < 0.5 ? -1 : 1) * (0.07 + 0.07 * ArtsGeometry.hash(born, 4));
		double bearing = ArtsGeometry.hash(born, 5) * Math.PI * 2;
		double r0 = reach(a, b) * size;
		double r1 = r0 + (0.05 + 0.1 * ArtsGeometry.hash(born, 6)) * size;
		double lift = (0.1 + 0.2 * ArtsGeometry.hash(born, 7)) * size;
		double decay = 1 + (1 - fade) * 0.9;     // wisps spread wider as presence fades

		// Visible stretch of the spiral: from the trailing end of the band up to the current age.
		double head = t * period;
		double band = period * (0.2 + 0.1 * ArtsGeometry.hash(born, 8));
		// The tail trails the head by 20 to 30 percent of the period and is cut off at zero, so a
		// young wisp grows from its root. With period 40 and t 0.1, from is 0 and to is 4.
		double from = Math.max(0, head - band), to = head;
		// Stretches shorter than half a tick would give ten almost equal points and a degenerate
		// tube.
		if (to - from < 0.5) return;
		var ring = new ArrayList<Vec3>(10);
		for (int i = 0; i <= 9; i++) {
			double tt = from + (to - from) * i / 9;
			double p = tt / period;
			double phi = bearing + turn * tt;
			double r = (r0 + (r1 - r0) * ArtsGeometry.easeOut(p)) * decay;
			Vec3 on = ArtsGeometry.lerp(pa, pb, Math.clamp(root + slant * p, 0, 1));
			ring.add(on.add(e1.scale(Math.cos(phi) * r)).add(e2.scale(Math.sin(phi) * r))
					.add(0, lift * p, 0)
					.subtract(vel.scale(Math.min(t * period - tt, 5) * 0.5)));
		}
		// The sine is 0 at birth and death and 1 at mid-life, so a wisp fades in and out with no
		// pop at cycle wrap.
		double wax = Math.pow(Math.sin(Math.PI * t), 0.8) * fade;
		double thickness = (0.032 + 0.022 * ArtsGeometry.hash(born, 9)) * size * (1 - 0.3 * t);
		if (wraith) {
			ArtsGeometry.tube(v, m, ring, 4,
					x -> thickness * 0.35 * Math.sin(Math.PI * Math.clamp(x, 0, 1)) + 0.004,
					x -> 0.2 * wax * (1 - glow) * Math.sin(Math.PI * Math.clamp(x, 0, 1)),
					ArtsGeometry.mix(DEEP, RED, ArtsGeometry.hash(born, 10)),
					f.now * 0.1 + k, 1.0);
		} else {
			// Smoke is slightly denser in brighter light.
			double density = 0.5 + 0.15 * glow;
			ArtsGeometry.tube(v, m, ring, 5,
					x -> thickness * Math.pow(Math.sin(Math.PI * Math.clamp(x, 0, 1)), 0.6) + 0.006,
					x -> density * wax * Math.sin(Math.PI * Math.clamp(0.1 + 0.9 * x, 0, 1)),
					ArtsGeometry.mix(SMOKE, SHADOW, ArtsGeometry.hash(born, 11)),
					f.now * 0.03 + ArtsGeometry.hash(born, 12), 1.4);
		}
	}

	private static void ember(VertexConsumer v, Matrix4f m, ArtsFrame f, LivingEntity body,
			int[][] src, int seed, int k, Vec3 vel, double fade, double glow) {
		// Each ember starts on a random edge, rises and swirls, then burns out.
		double period = 30 + 24 * ArtsGeometry.hash(seed, 300 + k);
		double clock = f.now / period + ArtsGeometry.hash(seed, 320 + k);
		int cycle = (int) Math.floor(clock);
		double t = clock - cycle;
		int born = seed * 17 + cycle * 1291 + k * 4099;

		// hash stays below 1, so the index remains inside src; src is never empty here, since form
		// is at least 1.
		int[] e = src[(int) (ArtsGeometry.hash(born, 1) * src.length)];
		Vec3 base = ArtsGeometry.lerp(rel(f, body, e[0]), rel(f, body, e[1]), ArtsGeometry.hash(born, 2));
		double time = t * period;
		double climb = 0.5 + 0.5 * ArtsGeometry.hash(born, 3);
		double fan = ArtsGeometry.hash(born, 4) * 6.28 + time * (0.1 + 0.08 * ArtsGeometry.hash(born, 5));
		Vec3 at = base.add(Math.cos(fan) * 0.15 * t, 0.15 + climb * t, Math.sin(fan) * 0.15 * t)
				.subtract(vel.scale(Math.min(time, 14)));
		// Embers show more in darkness: full strength at glow 0 and half at glow 1.
		double alpha = 0.55 * Math.pow(Math.sin(Math.PI * t), 1.2) * fade * (0.5 + 0.5 * (1 - glow));
		ArtsGeometry.glow(v, m, f.rotation, at, 0.02 + 0.015 * ArtsGeometry.hash(born, 6),
				ArtsGeometry.mix(RED, DEEP, 0.3 + 0.5 * t), alpha);
	}

	/** Smoke puffs drifting outward in slow spirals on the ground around the feet. */
	private static void haze(VertexConsumer v, Matrix4f m, ArtsFrame f, LivingEntity body, int seed, double fade) {
		Vec3 base = body.getPosition(f.partial);
		// Ground is probed from 0.2 above the feet, so a body resting on a block finds that
		// block's surface.
		double g = ArtsGeometry.ground(base.x, base.y + 0.2, base.z);
		for (int k = 0; k < 7; k++) {
			double period = 36 + 24 * ArtsGeometry.hash(seed, 500 + k);
			double clock = f.now / period + ArtsGeometry.hash(seed, 520 + k);
			int cycle = (int) Math.floor(clock);
			double t = clock - cycle;
			int born = seed * 13 + cycle * 733 + k * 2111;
			double w = (ArtsGeometry.hash(born, 4) < 0.5 ? -1 : 1) * (0.012 + 0.012 * ArtsGeometry.hash(born, 5));
			double spin = ArtsGeometry.hash(born, 1) * Math.PI * 2 + w * t * period;
			// Puffs drift outward from 0.45 to 0.85 and widen by up to 0.2 more over their life.
			double ring = 0.45 + 0.4 * ArtsGeometry.hash(born, 2) + 0.2 * t;
			Vec3 at = new Vec3(base.x + Math.cos(spin) * ring, g + 0.1 + 0.2 * t,
					base.z + Math.sin(spin) * ring).subtract(f.camera);
			AntiMagicLook.puff(v, m, at, 0.18 + 0.16 * Math.sin(Math.PI * t), SMOKE,
					0.26 * Math.sin(Math.PI * t) * fade, ArtsGeometry.hash(born, 3) * 6 + f.now * 0.01);
		}
	}
}
