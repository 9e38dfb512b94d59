/*
 * Drives and draws a thorned serpent spell in three parts: part 0 is the flying body, part 1 coils
 * it around a bound target, and part 2 plays a one-off burst at the origin. frame() advances the
 * stored body and fires one-shot effects keyed by the cast id. draw() rebuilds a camera-relative
 * spine and renders bark, thorns and head on pass 11 and eyes on pass 13. The static COILED set is
 * the shared state between parts: once part 1 has run for a seed, part 0 stops updating and
 * drawing that body. Charging frames are handed to ArtsCharge instead.
 */
package dev.arcana.magic.arts.client.saint;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsBody;
import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Thornwood serpent: a thorned bark body that rises behind the cast origin,
 * follows the flight, coils around a bound target and withers when the cast
 * ends.
 */
public final class ThornwoodSerpentLook implements ArtsLook {

	private static final int GREEN = 0x9CFF60;
	private static final int DARK = 0x14200C;
	private static final int BARK = 0xFFFFFF;
	private static final int THORN = 0xC8B8A0;
	private static final int DEAD = 0x8A8680;
	private static final int EYE = 0xB8FF70;

	private static final double LENGTH = 11.0;
	private static final double SPACING = 0.30;

	/** seeds whose serpent has coiled around a bound target. */
	private static final Set<Integer> COILED = new HashSet<>();

	@Override
	public int passes(ArtsFrame view) {
		if (view.charging()) {
			return ArtsCharge.PASSES;
		}
		// Part 2 is a burst only, so it requests no draw passes.
		return view.part() == 2
				? 0
				: ArtsGeometry.mask(11, 13);
	}

	@Override
	public void frame(ArtsFrame view) {
		if (view.charging()) {
			return;
		}
		UUID id = view.e.id();
		int key = view.seed();
		switch (view.part()) {
			case 0 -> {
				// Once the coil has taken over this seed, the flying body is left alone so the two
				// parts never move the same path.
				if (COILED.contains(key)) {
					return;
				}
				Vec3 head = view.world(view.flight());
				if (!ArtsBody.known(key)) {
					// seed a body rising from below, behind the origin
					Vec3 start = view.e.origin();
					// A zero cast vector has no direction to reverse, so +x is used instead.
					Vec3 back = view.e.vector().lengthSqr() < 1.0E-6
							? new Vec3(1, 0, 0)
							: view.e.vector().normalize().scale(-1);
					List<Vec3> rise = new ArrayList<>();
					// Eight points run from far to near: i=8 sits 2.0 back and 3.04 below the
					// origin, i=1 sits 0.25 back and 0.38 below.
					for (int i = 8; i >= 1; i--) {
						rise.add(start.add(back.scale(i * 0.25))
								.add(0, -i * 0.38, 0));
					}
					ArtsBody.seed(key, rise);
				}
				if (!view.ending) {
					ArtsBody.follow(key, head, SPACING, LENGTH);
					ArtsPhoton.trail(id, "trail", "arcana:saint_serpent_trail",
							head.subtract(0, 0.8, 0), ArtsPhoton.along(
									new Vec3(0, 1, 0)), 1.0F);
				} else {
					// The "wither" mark set inside wither() makes this branch run once per cast.
					if (!ArtsPhoton.played(id, "wither")) {
						ArtsBody.freeze(key);
						wither(id, key);
					}
				}
			}
			case 1 -> {
				// Registering here blocks further part 0 updates and draws for this seed.
				COILED.add(key);
				ArtsBody.freeze(key);
				if (!ArtsPhoton.played(id, "bind")) {
					ArtsPhoton.once(id, "bind", "arcana:saint_serpent_bind",
							view.world(view.body), null, 1.0F);
					ArtsShake.add(view.world(view.body), 0.5F, 10, 8);
				}
				if (view.ending && !ArtsPhoton.played(id, "wither")) {
					wither(id, key);
				}
			}
			case 2 -> {
				if (ArtsPhoton.played(id, "burst")) {
					return;
				}
				Vec3 at = view.world(view.origin);
				// Radii above 1.5 switch to the shrapnel effect and a stronger shake, 1.0 instead
				// of 0.6.
				boolean shrapnel = view.e.radius() > 1.5;
				ArtsPhoton.once(id, "burst", shrapnel
						? "arcana:saint_serpent_shrapnel"
						: "arcana:saint_serpent_emerge", at, null, 1.0F);
				ArtsShake.add(at, shrapnel ? 1.0F : 0.6F, 12, 10);
			}
			default -> {
			}
		}
	}

	/** marks the body withered and spawns four wither effects along it. */
	private static void wither(UUID id, int key) {
		List<Vec3> body = ArtsBody.path(key);
		// The mark is set before the size check, so a body too short for effects still counts as
		// withered and is not retried.
		ArtsPhoton.mark(id, "wither");
		if (body.size() < 2) {
			return;
		}
		double length = SaintBodies.length(body);
		for (int i = 0; i < 4; i++) {
			// Effects sit at 1/8, 3/8, 5/8 and 7/8 of the arc length; for an 8-block body that is
			// 1, 3, 5 and 7 blocks from the head.
			Vec3 at = SaintBodies.along(body, length * (i + 0.5) / 4)[0];
			ArtsPhoton.once(id, "wither" + i, "arcana:saint_serpent_wither", at, null, 1.0F);
		}
	}

	@Override
	public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame view) {
		if (view.charging()) {
			ArtsCharge.draw(pass, v, m, view, GREEN, DARK);
			return;
		}
		int key = view.seed();
		if (view.part() == 0 && COILED.contains(key)) {
			return;
		}
		// Rises from 0 to 1 as presence falls; presence 0.4 gives 0.6, so front() keeps 1 - 0.57 =
		// 0.43 of the body.
		double dying = view.ending ? 1.0F - view.presence : 0;
		List<Vec3> world;
		if (view.part() == 1) {
			world = coil(view, ArtsBody.path(key));
		} else {
			// While flying, draw calls follow() itself with the current flight point rather than
			// only reading the stored path.
			world = view.ending ? ArtsBody.path(key) : ArtsBody.follow(
					key, view.world(view.flight()), SPACING, LENGTH);
		}
		if (world.size() < 2) {
			return;
		}
		List<Vec3> spine = new ArrayList<>(world.size());
		for (Vec3 p : world) {
			// Geometry is built relative to the camera; the tube and thorn calls also receive
			// view.camera.
			spine.add(p.subtract(view.camera));
		}
		List<Vec3> body = dying > 0 ? SaintBodies.front(spine, 1 - dying * 0.95) : spine;
		if (body.size() < 2) {
			return;
		}
		int bark = ArtsGeometry.mix(BARK, DEAD, dying);
		int thorn = ArtsGeometry.mix(THORN, DEAD, dying);
		double wave = view.now * 0.25;

		if (pass == 11) {
			// lean bark body
			SaintBodies.tube(v, m, body, view.camera, 9,
					t -> t < 0.06 ? 0.30 + t / 0.06 * 0.14
							: 0.44 * (1 - Math.pow(t, 1.6) * 0.85),
					t -> 1.0, bark, 0, 0.55, 0.60);
			// thorns ringed around the body at hashed angles
			double length = SaintBodies.length(body);
			// n indexes each thorn so its hashed angle and length stay stable from frame to frame
			// for the same seed.
			int n = 0;
			for (double d = 0.7; d < length - 0.4; d += 0.42, n++) {
				Vec3[] at = SaintBodies.along(body, d);
				double t = d / Math.max(1.0E-6, length);
				// Same taper as the tube radius past t=0.06, so each barb base sits at 85% of the
				// local surface.
				double r = 0.44 * (1 - Math.pow(t, 1.6) * 0.85);
				// The hash gives a per-seed angle, and the n*2.4 term spreads neighbours around
				// the ring; at[0] is the position and at[1..3] are used as directions.
				double g = ArtsGeometry.hash(key, n) * Math.PI * 2 + n * 2.4;
				Vec3 out = at[2].scale(Math.cos(g)).add(at[3].scale(Math.sin(g)));
				Vec3 base = at[0].add(out.scale(r * 0.85));
				double spike = (0.28 + 0.30 * ArtsGeometry.hash(key, n + 500))
						* (1 - t * 0.6) * (1 - dying * 0.6);
				// barbs point outward and sweep back along the body
				SaintBodies.thorn(v, m, base, base.add(out.scale(spike))
						.add(at[1].scale(spike * 0.6)), 0.07 * (1 - t * 0.5), view.camera, thorn, 1.0);
			}
			head(v, m, body, view, thorn, dying);
		} else if (pass == 13 && dying < 0.6) {
			// Eyes sit 0.15 along the spine; they fade to zero as dying reaches 0.6 and flicker
			// between 0.8 and 1.0, with each side phase-shifted by s.
			Vec3[] h = SaintBodies.along(body, 0.15);
			Vec3[] o = SaintBodies.upright(h[1]);
			for (int s = -1; s <= 1; s += 2) {
				Vec3 eye = h[0].add(o[0].scale(0.30 * s)).add(o[1].scale(0.18))
						.add(h[1].scale(-0.10));
				ArtsGeometry.glow(v, m, view.rotation, eye, 0.22, EYE,
						(1 - dying / 0.6) * (0.8 + 0.2 * Math.sin(wave * 3 + s)));
			}
		}
	}

	private static void head(VertexConsumer v, Matrix4f m, List<Vec3> body,
			ArtsFrame view, int thorn, double dying) {
		Vec3[] h = SaintBodies.along(body, 0);
		Vec3[] o = SaintBodies.upright(h[1]);
		Vec3 forward = h[1].scale(-1);
		// snout spike, then a crown of five thorns
		Vec3 snout = h[0].add(forward.scale(0.45));
		SaintBodies.thorn(v, m, h[0].add(forward.scale(0.05)), snout, 0.34,
				view.camera, BARK, 1.0);
		for (int k = 0; k < 5; k++) {
			// Five angles from 0.15π to 0.85π in steps of 0.175π fan over the side of o[1] where
			// sin is positive.
			double g = Math.PI * (0.15 + 0.7 * k / 4);
			Vec3 out = o[0].scale(Math.cos(g)).add(o[1].scale(Math.sin(g)));
			Vec3 base = h[0].add(out.scale(0.40));
			double len = (0.55 + 0.20 * ArtsGeometry.hash(view.seed(), 900 + k))
					* (1 - dying * 0.6);
			SaintBodies.thorn(v, m, base, base.add(out.scale(len * 0.6))
					.add(h[1].scale(len)), 0.08, view.camera, thorn, 1.0);
		}
	}

	/**
	 * The binding coil: a helix around the target from head height down to its
	 * feet, blended in from the lying body over the first ticks.
	 */
	private static List<Vec3> coil(ArtsFrame view, List<Vec3> path) {
		// The helix has 45 points (i from 0 to 44) and makes 1.9 turns from 1.02 times the target
		// height down to 0.10 above the feet.
		Vec3 feet = view.world(view.body);
		double radius = view.e.radius() + 0.12;
		double top = view.targetHeight * 1.02;
		double bottom = 0.10;
		// Eases in over the first 10 ticks of age; from then on the pure helix is returned.
		double wind = ArtsGeometry.smooth(Math.min(1, view.age / 10.0));
		List<Vec3> helix = new ArrayList<>();
		int n = 44;
		double turns = 1.9;
		double phase = ArtsGeometry.hash(view.seed(), 7) * Math.PI * 2;
		for (int i = 0; i <= n; i++) {
			double s = (double) i / n;
			double g = phase + turns * Math.PI * 2 * s;
			// A 5% radius ripple that travels along the coil over time.
			double r = radius * (1 + 0.05 * Math.sin(view.now * 0.3 + s * 9));
			helix.add(feet.add(Math.cos(g) * r, top - (top - bottom) * s, Math.sin(g) * r));
		}
		if (path.size() < 2 || wind >= 1) {
			return helix;
		}
		// blend each coil point from the body point at the same arc-length fraction
		List<Vec3> out = new ArrayList<>(helix.size());
		double pathLength = SaintBodies.length(path);
		double helixLength = SaintBodies.length(helix);
		double run = 0;
		for (int i = 0; i < helix.size(); i++) {
			if (i > 0) {
				run += helix.get(i).distanceTo(helix.get(i - 1));
			}
			// Each helix point maps to the body point at the same arc-length fraction, clamped to
			// the body end, and is then lerped toward the helix by wind.
			Vec3 lying = SaintBodies.along(path, Math.min(pathLength,
					run * pathLength / Math.max(1.0E-6, helixLength)))[0];
			out.add(ArtsGeometry.lerp(lying, helix.get(i), wind));
		}
		return out;
	}

	@Override
	public int fade() {
		// Longer fade than the water dragon's 12.
		return 24;
	}
}
