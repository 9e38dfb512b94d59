/*
 * Drives and draws a water dragon spell: part 0 is the flying body, and part 1 is an impact splash
 * that requests no draw passes. On first sight of a seed, frame() stores a spiral rising from the
 * ground to the origin and plays an emerge effect; it then makes the body follow the flight point
 * until the cast ends, when the body is frozen. draw() sways the path, trims it from the tail
 * while draining, and renders the body with head on pass 12, a sheen shell on pass 23 and eyes on
 * pass 13.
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
import java.util.List;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Water dragon: a swaying water body that spirals up from the ground, follows
 * the flight, and splashes or breaks as a wave on impact.
 */
public final class WaterDragonLook implements ArtsLook {

	private static final int WATER = 0x5AB8F0;
	private static final int DEEP = 0x0A2A48;
	private static final int SHEEN = 0xBFE8FF;
	private static final int EYE = 0xE8FAFF;
	private static final int FIN = 0xA8DCFF;

	private static final double LENGTH = 10.0;
	private static final double SPACING = 0.35;

	@Override
	public int passes(ArtsFrame view) {
		if (view.charging()) {
			return ArtsCharge.PASSES;
		}
		return view.part() == 0
				? ArtsGeometry.mask(12, 23, 13)
				: 0;
	}

	@Override
	public void frame(ArtsFrame view) {
		if (view.charging()) {
			return;
		}
		UUID id = view.e.id();
		switch (view.part()) {
			case 0 -> {
				Vec3 head = view.world(view.flight());
				int key = view.seed();
				if (!ArtsBody.known(key)) {
					// seed a body spiralling up from the ground to the origin
					Vec3 start = view.e.origin();
					// Ground is sampled starting 1.2 below the origin.
					double ground = ArtsGeometry.ground(start.x, start.y - 1.2, start.z);
					Vec3 dir = view.e.vector().lengthSqr() < 1.0E-6
							? new Vec3(0, 0, 1) : view.e.vector().normalize();
					Vec3 side = ArtsGeometry.perpendicular(dir);
					List<Vec3> rise = new ArrayList<>();
					// Fourteen points with s from 1 down to 1/14: the first sits 0.8 below ground,
					// 1.2 behind and 1.1 off-axis, and the spiral tightens toward the origin over
					// 1.5 turns (3π).
					for (int i = 14; i >= 1; i--) {
						double s = i / 14.0;
						double g = s * Math.PI * 3;
						Vec3 p = new Vec3(start.x, ground + (start.y - ground)
								* (1 - s) - s * 0.8, start.z)
								.add(dir.scale(-s * 1.2))
								.add(side.scale(Math.cos(g) * s * 1.1))
								.add(dir.cross(side).scale(Math.sin(g) * s * 1.1));
						rise.add(p);
					}
					ArtsBody.seed(key, rise);
					// Played only inside the seeding branch, so once per body.
					ArtsPhoton.once(id, "emerge", "arcana:saint_dragon_emerge",
							new Vec3(start.x, ground, start.z), null, 1.0F);
				}
				if (!view.ending) {
					ArtsBody.follow(key, head, SPACING, LENGTH);
					ArtsPhoton.trail(id, "trail", "arcana:saint_dragon_trail",
							head, ArtsPhoton.along(view.e.vector()), 1.0F);
				} else {
					ArtsBody.freeze(key);
				}
			}
			case 1 -> {
				if (ArtsPhoton.played(id, "splash")) {
					return;
				}
				Vec3 at = view.world(view.origin);
				// Radii above 3 turn the splash into a wave with a stronger and longer shake:
				// 1.3/20/20 versus 0.5/10/8.
				boolean wave = view.e.radius() > 3.0;
				ArtsPhoton.once(id, "splash", wave ? "arcana:saint_dragon_wave"
						: "arcana:saint_dragon_splash", at, null, 1.0F);
				ArtsShake.add(at, wave ? 1.3F : 0.5F, wave ? 20 : 10, wave ? 20 : 8);
			}
			default -> {
			}
		}
	}

	@Override
	public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame view) {
		if (view.charging()) {
			ArtsCharge.draw(pass, v, m, view, WATER, DEEP);
			return;
		}
		int key = view.seed();
		List<Vec3> world = view.ending ? ArtsBody.path(key)
				: ArtsBody.follow(key, view.world(view.flight()), SPACING, LENGTH);
		if (world.size() < 2) {
			return;
		}
		// per-cast phase offset for the sway
		double phase = ArtsGeometry.hash(key, 3) * Math.PI * 2;
		// sway each point along its frame, growing over the first blocks behind the head
		List<Vec3> spine = new ArrayList<>(world.size());
		Vec3[][] frames = SaintBodies.frames(world);
		double run = 0;
		for (int i = 0; i < world.size(); i++) {
			if (i > 0) {
				run += world.get(i).distanceTo(world.get(i - 1));
			}
			// Amplitude grows from 0 at the head to 0.35 at 1.5 blocks back, so the head stays on
			// the flight point; at 0.75 blocks it is 0.175.
			double sway = Math.min(1, run / 1.5) * 0.35;
			// Subtracting time moves the wave from head to tail; the second axis uses 0.7 times
			// the frequency at 0.6 times the amplitude.
			double g = run * 1.3 - view.now * 0.45 + phase;
			Vec3 offset = frames[i][1].scale(Math.sin(g) * sway)
					.add(frames[i][2].scale(Math.cos(g * 0.7) * sway * 0.6));
			spine.add(world.get(i).add(offset).subtract(view.camera));
		}
		double drain = view.ending ? 1.0F - view.presence : 0.0F;
		// With drain 1, front() keeps only 0.1 of the body, and alpha falls to 0.4.
		List<Vec3> body = drain > 0 ? SaintBodies.front(spine, 1 - drain * 0.9) : spine;
		if (body.size() < 2) {
			return;
		}
		double flow = -view.now * 0.35;
		double alpha = 1 - drain * 0.6;
		// A 1.45-scaled profile: it bulges from 0.50 to 0.75 by t=0.07, narrows to 0.45 by t=0.14,
		// then tapers to 0.10 at t=1; tube calls clamp it at 0.06.
		SaintBodies.Radius radius = t -> 1.45 * (t < 0.07 ? 0.50 + t / 0.07 * 0.25
				: t < 0.14 ? 0.75 - (t - 0.07) / 0.07 * 0.30
						: 0.45 + 0.15 * Math.sin((t - 0.14) / 0.86 * Math.PI) * (1 - t)
								- 0.35 * t * t);
		if (pass == 12) {
			// the long wet body: broad flowing rings
			SaintBodies.tube(v, m, body, view.camera, 10,
					t -> Math.max(0.06, radius.at(t)), t -> alpha * 0.82,
					0xFFFFFF, flow, 0.45, 0.6);
			head(v, m, body, view, alpha);
		} else if (pass == 23) {
			// faster sheen shell, thinning toward the tail
			SaintBodies.tube(v, m, body, view.camera, 10,
					t -> Math.max(0.06, radius.at(t)) * 1.08,
					t -> alpha * 0.22 * (1 - t * 0.5), SHEEN, flow * 1.3, 0.3, 1.0);
		} else if (pass == 13 && drain < 0.5) {
			Vec3[] h = SaintBodies.along(body, 0.20);
			Vec3[] o = SaintBodies.upright(h[1]);
			for (int s = -1; s <= 1; s += 2) {
				Vec3 eye = h[0].add(o[0].scale(0.52 * s)).add(o[1].scale(0.32))
						.add(h[1].scale(-0.20));
				// Eye alpha reaches zero exactly at drain 0.5, which matches the pass condition.
				ArtsGeometry.glow(v, m, view.rotation, eye, 0.40, EYE, (1 - drain * 2) * 0.95);
			}
		}
	}

	/** snout, two swept-back horns and dorsal fins along the front of the body. */
	private static void head(VertexConsumer v, Matrix4f m, List<Vec3> body,
			ArtsFrame view, double alpha) {
		Vec3[] h = SaintBodies.along(body, 0);
		Vec3[] o = SaintBodies.upright(h[1]);
		Vec3 forward = h[1].scale(-1);
		SaintBodies.thorn(v, m, h[0].add(forward.scale(0.15)),
				h[0].add(forward.scale(1.10)).add(o[1].scale(-0.12)), 0.60, view.camera,
				FIN, alpha * 0.85);
		for (int s = -1; s <= 1; s += 2) {
			Vec3 base = h[0].add(o[0].scale(0.43 * s)).add(o[1].scale(0.50));
			SaintBodies.thorn(v, m, base, base.add(h[1].scale(1.6)).add(o[1].scale(0.80))
					.add(o[0].scale(0.36 * s)), 0.13, view.camera, FIN, alpha * 0.90);
		}
		double length = SaintBodies.length(body);
		// Dorsal fins cover at most the first 6 blocks; a 10-block body gets ten fins, from d=0.9
		// to 5.85.
		for (double d = 0.9; d < Math.min(length - 0.5, 6.0); d += 0.55) {
			Vec3[] at = SaintBodies.along(body, d);
			double t = d / Math.max(1.0E-6, length);
			Vec3 up = SaintBodies.upright(at[1])[1];
			Vec3 base = at[0].add(up.scale(0.60 * (1 - t)));
			SaintBodies.thorn(v, m, base, base.add(up.scale(0.65 * (1 - t * 0.8)))
					.add(at[1].scale(0.45)), 0.14, view.camera, FIN, alpha * 0.75);
		}
	}

	@Override
	public int fade() {
		return 12;
	}
}
