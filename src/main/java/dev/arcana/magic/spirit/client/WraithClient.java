package dev.arcana.magic.spirit.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.spirit.HollowWraith;
import dev.arcana.magic.spirit.HollowWraiths;
import dev.arcana.util.GuardClient;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Client side of the wraith: its renderer, its particles and its volumetric effects. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class WraithClient {

	static final int SMOKE = 0x0d0a12;
	static final int HAZE = 0x5a1238;
	static final int EMBER = 0x8a0f22;
	static final int EYE = 0xff2436;
	static final int EYE_CORE = 0xffe2e2;
	static final int VOID = 0x040207;
	static final int EDGE = 0xe0142e;
	static final int SIPHON = 0xc8204e;
	static final int BEAD = 0xff8aa0;

	static final int TENDRILS = 9;

	/** Wraiths that have ticked on the client in this session. */
	private static final Set<HollowWraith> SEEN = Collections.newSetFromMap(new WeakHashMap<>());

	private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(0.85f, 0.08f, 0.16f), 0.7f);
	private static final DustParticleOptions INK = new DustParticleOptions(new Vector3f(0.07f, 0.02f, 0.10f), 1.1f);

	private WraithClient() {}

	@SubscribeEvent
	public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(HollowWraiths.TYPE, WraithRenderer::new);
	}

	@SubscribeEvent
	public static void setup(FMLClientSetupEvent event) {
		event.enqueueWork(() -> HollowWraith.clientTick = WraithClient::tick);
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		SEEN.clear();
	}

	/**
	 * Client-side tick: updates the wraith's look and spawns its particles from state the
	 * client already has.
	 */
	static void tick(HollowWraith w) {
		SEEN.add(w);
		WraithLook look = WraithLook.of(w);
		look.tick(w);

		Level level = w.level();
		RandomSource r = w.getRandom();
		long now = level.getGameTime();
		Vec3 centre = look.centre(w);

		if (w.isDeadOrDying()) {
			// The burst happens once, on the single tick where deathTime equals 24.
			if (w.deathTime == 24) {
				// The burst: the body goes, the darkness stays loose.
				for (int i = 0; i < 26; i++) {
					Vec3 d = new Vec3(r.nextGaussian(), r.nextGaussian() * 0.7 + 0.3, r.nextGaussian())
							.normalize().scale(0.06 + r.nextDouble() * 0.12);
					// Each puff starts four ticks of its own velocity out from the centre, so the
					// burst starts as a ring rather than a point.
					level.addParticle(INK, centre.x + d.x * 4, centre.y + d.y * 4, centre.z + d.z * 4, d.x, d.y, d.z);
				}
				for (int i = 0; i < 12; i++) {
					level.addParticle(RED, centre.x + r.nextGaussian() * 0.3, centre.y + r.nextGaussian() * 0.3,
							centre.z + r.nextGaussian() * 0.3, 0, 0.05, 0);
				}
				for (int i = 0; i < 6; i++) {
					level.addParticle(ParticleTypes.SOUL, centre.x + r.nextGaussian() * 0.3, centre.y,
							centre.z + r.nextGaussian() * 0.3, 0, 0.04, 0);
				}
			}
			// Smoke rises every other tick from 26 to 34, five puffs after the burst.
			if (w.deathTime > 24 && w.deathTime < 36 && w.deathTime % 2 == 0) {
				level.addParticle(ParticleTypes.LARGE_SMOKE, centre.x + r.nextGaussian() * 0.3,
						centre.y + r.nextGaussian() * 0.3, centre.z + r.nextGaussian() * 0.3, 0, 0.03, 0);
			}
			// A dying wraith spawns none of its living particles.
			return;
		}

		// This uses a partial tick of zero, since ticks fall on whole game times.
		float presence = WraithRenderer.presence(w, 0);

		// Smoke trailing down off the shroud.
		if (presence > 0.3 && w.tickCount % 2 == 0) {
			Vec3[] f = look.frame(w);
			double angle = Math.toRadians(200 + r.nextDouble() * 140);
			Vec3 at = centre.add(f[0].scale(Math.cos(angle) * 0.5))
					.add(f[1].scale(Math.sin(angle) * 0.6 - 0.4 - r.nextDouble() * 0.8));
			level.addParticle(INK, at.x, at.y, at.z, r.nextGaussian() * 0.01, -0.025 - r.nextDouble() * 0.02,
					r.nextGaussian() * 0.01);
		}

		// The eyes, sometimes.
		if (presence > 0.5 && w.tickCount % 7 == r.nextInt(7) && look.eyeLeft != null) {
			Vec3 eye = r.nextBoolean() ? look.eyeLeft : look.eyeRight;
			level.addParticle(RED, eye.x, eye.y + 0.05, eye.z, 0, 0.02, 0);
		}

		// Sparks at the rifts the wraith left and came through, for 16 ticks after each.
		for (Object[] rift : List.<Object[]>of(
				new Object[] {look.leftAt, look.leftTick}, new Object[] {look.cameAt, look.cameTick})) {
			// The second element is cast to long, so leftTick and cameTick must be boxed as Long.
			if (rift[0] == null || now - (long) rift[1] > 16 || r.nextInt(2) != 0) continue;
			Vec3 at = (Vec3) rift[0];
			level.addParticle(RED, at.x + r.nextGaussian() * 0.2, at.y + r.nextGaussian() * 0.8,
					at.z + r.nextGaussian() * 0.2, 0, 0.02, 0);
		}
	}

	// ----- everything volumetric -----------------------------------------------------------

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		// Effects draw only after particles, and not at all until some wraith has ticked on the
		// client; SEEN is filled only by tick.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || SEEN.isEmpty()) return;
		GuardClient.draw("Hollow Wraith (effects)", event.getPoseStack(), () -> draw(event));
	}

	private static void draw(RenderLevelStageEvent event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		Vec3 cam = event.getCamera().getPosition();
		Quaternionf rotation = event.getCamera().rotation();
		Matrix4f m = event.getPoseStack().last().pose();
		float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		double now = (double) mc.level.getGameTime() + partial;

		// Only wraiths near enough to see, and still materially there.
		ArrayList<HollowWraith> near = new ArrayList<>();
		// SEEN holds weak keys, so a wraith the client drops simply vanishes from it; isRemoved
		// and the level check skip ones still held but gone or from another level.
		for (HollowWraith w : SEEN) {
			if (w.isRemoved() || w.level() != mc.level) continue;
			// Compared squared to avoid a square root: 112 blocks, so 12544.
			if (w.position().distanceToSqr(cam) >= 112 * 112) continue;
			if (standIn(w, now) <= 0.01) continue;
			near.add(w);
		}
		if (near.isEmpty()) return;

		// Record the eyes for the trails.
		for (HollowWraith w : near) {
			WraithLook look = WraithLook.of(w);
			// Trails record eye positions only while the eyes are fresh, at most 1.5 ticks old;
			// the eyes pass draws under the same cutoff.
			if (look.eyeLeft != null && now - look.seenAt < 1.5) {
				WraithLook.remember(look.trailLeft, look.eyeLeft, now);
				WraithLook.remember(look.trailRight, look.eyeRight, now);
			}
		}

		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		RenderType body = ArtsGeometry.PASSES[0];
		VertexConsumer v = buffers.getBuffer(body);
		// Each pass gathers every near wraith into one buffer and ends its batch before the next,
		// so the layers composite in this order: shroud, rift voids, haze, light, then glow.
		for (HollowWraith w : near) shroud(v, m, cam, w, now, partial);
		buffers.endBatch(body);
		RenderType dark = ArtsGeometry.PASSES[2];
		v = buffers.getBuffer(dark);
		// The rifts are drawn twice: as dark fills here, and as glowing edges in the light pass
		// with dark set to false.
		for (HollowWraith w : near) rifts(v, m, cam, w, now, true);
		buffers.endBatch(dark);
		// The haze around the body: a wider layer of the shroud's own geometry.
		RenderType haze = ArtsGeometry.PASSES[22];
		v = buffers.getBuffer(haze);
		for (HollowWraith w : near) haze(v, m, cam, w, now, partial);
		buffers.endBatch(haze);
		RenderType light = ArtsGeometry.PASSES[14];
		v = buffers.getBuffer(light);
		for (HollowWraith w : near) {
			embers(v, m, cam, w, now, partial);
			streaks(v, m, cam, w, now, partial);
			// The siphon is also called twice: braids here, and beads in the glow pass.
			siphon(v, m, cam, w, now, partial, false, rotation);
			rifts(v, m, cam, w, now, false);
		}
		buffers.endBatch(light);
		// Eyes and siphon beads go last, over everything else.
		RenderType glow = ArtsGeometry.PASSES[13];
		v = buffers.getBuffer(glow);
		for (HollowWraith w : near) {
			eyes(v, m, rotation, cam, w, now, partial);
			siphon(v, m, cam, w, now, partial, true, rotation);
		}
		buffers.endBatch(glow);
	}

	// --- the shroud -------------------------------------------------------------------------

	/** How much of this wraith's shroud there is to draw. */
	private static double shroudPresence(HollowWraith w, float partial) {
		double age = w.actionAge(partial);
		double p = 1;
		// Action 5 fades the shroud in and action 4 fades it out, each starting two ticks into the
		// action.
		if (w.action() == 5) p *= ArtsGeometry.smooth((age - 2) / 10);
		if (w.action() == 4) p *= 1 - ArtsGeometry.smooth((age - 2) / 9);
		// The shroud fades over ticks 22 to 37 of death, which brackets the burst at tick 24.
		if (w.isDeadOrDying()) p *= 1 - ArtsGeometry.smooth((w.deathTime + partial - 22) / 15f);
		return p * standIn(w, (double) w.level().getGameTime() + partial);
	}

	static double standIn(HollowWraith w, double now) {
		WraithLook look = WraithLook.of(w);
		return look.standIn ? 1 - ArtsGeometry.smooth((now - look.seenAt - 1.0) / 5.0) : 1;
	}

	/**
	 * One tendril: its spine in camera space. Every shaping number comes from a stable
	 * per-tendril hash, so each curves, sways and tapers differently without a single random
	 * call at render time.
	 */
	private static List<Vec3> tendril(HollowWraith w, WraithLook look, int i, Vec3 cam, double now, float partial) {
		// This seed formula is repeated in shroud and haze, and their hash indices 8 to 13 lie
		// past the 1 to 7 used here, so each tendril's numbers stay consistent across every pass
		// that draws it.
		int seed = w.getId() * 7919 + i * 104729;
		// Between 9 and 16 segments, so between 10 and 17 points.
		final int length = 9 + (int) (ArtsGeometry.hash(seed, 1) * 8); // points along the tendril
		// The roots fan over 150 degrees, from 195 to 345, spaced evenly across TENDRILS, with up
		// to 8 degrees of jitter each way.
		final double angle = Math.toRadians(195 + 150.0 * i / (TENDRILS - 1) + (ArtsGeometry.hash(seed, 2) - 0.5) * 16);
		final double spread = 0.38 + 0.14 * ArtsGeometry.hash(seed, 3);   // distance of the root from the centre
		final double drop = 0.085 + 0.06 * ArtsGeometry.hash(seed, 4);    // per point
		final double swayRate = 0.07 + 0.06 * ArtsGeometry.hash(seed, 5);
		final double swayPhase = ArtsGeometry.hash(seed, 6) * Math.PI * 2;
		final double swayReach = 0.10 + 0.14 * ArtsGeometry.hash(seed, 7);
		double dying = w.isDeadOrDying() ? ArtsGeometry.smooth((w.deathTime + partial - 18) / 20f) : 0;

		ArrayList<Vec3> points = new ArrayList<>(length + 1);
		// Each point further down follows an older sample of the body's path.
		Vec3[] newest = new Vec3[] {look.centre(w), look.frame(w)[0], look.frame(w)[1]};
		ArrayDeque<Vec3[]> path = look.path;
		Iterator<Vec3[]> iterator = path.iterator();
		Vec3[] sample = newest;
		for (int k = 0; k <= length; k++) {
			// Point zero uses the current pose; each later point takes the next older path sample,
			// and once the path runs out the oldest sample is reused for the rest.
			if (k > 0 && iterator.hasNext()) sample = iterator.next();
			Vec3 right = sample[1], up = sample[2];
			Vec3 root = right.scale(Math.cos(angle) * spread).add(up.scale(Math.sin(angle) * spread * 1.2));

			double t = (double) k / length;
			// Swayed sideways and swirled front to back, more towards the tip.
			double sway = Math.sin(now * swayRate + k * 0.45 + swayPhase) * swayReach * t * 2;
			double swirl = Math.cos(now * swayRate * 0.7 + k * 0.30 + swayPhase * 1.3) * swayReach * t * 1.4;
			Vec3 at = sample[0].add(root.scale(1 + t * 0.35))
					.add(0, -k * drop, 0)
					.add(right.scale(sway))
					.add(right.cross(up).scale(swirl));

			if (dying > 0) {
				// The zero-length check guards normalize; the fallback is to push straight up.
				Vec3 out = root.lengthSqr() < 1e-6 ? up : root.normalize();
				// While dying, the tendrils blow outward and upward, the tips furthest: at full
				// dying the root moves 0.6 out and the tip 2.2.
				at = at.add(out.scale(dying * (0.6 + 1.6 * t))).add(0, dying * (0.4 + t * 1.2), 0);
			}
			// Points are returned relative to the camera, as the geometry helpers expect.
			points.add(at.subtract(cam));
		}
		return points;
	}

	/** Nine tendrils of smoke, thin enough to see the void between them. */
	private static void shroud(VertexConsumer v, Matrix4f m, Vec3 cam, HollowWraith w, double now, float partial) {
		double p = shroudPresence(w, partial);
		if (p <= 0.01) return;
		WraithLook look = WraithLook.of(w);

		for (int i = 0; i < TENDRILS; i++) {
			int seed = w.getId() * 7919 + i * 104729;
			double width = 0.13 + 0.13 * ArtsGeometry.hash(seed, 8); // per-tendril weight, so
			// some drift thin as threads and some hang heavier
			double breath = 0.14 * Math.sin(now * (0.11 + 0.05 * ArtsGeometry.hash(seed, 9)) + i);
			List<Vec3> spine = tendril(w, look, i, cam, now, partial);

			// One tube down the whole hang, thick at the root and nothing at the tip. Scrolled
			// along the spine so the smoke reads as moving, not as a painted stripe.
			ArtsGeometry.tube(v, m, spine, 6,
					t -> width * Math.pow(1 - t, 0.8) * (1 + breath) + 0.015,
					t -> p * 0.95 * Math.pow(1 - t, 1.15),
					SMOKE, -now * 0.045 + ArtsGeometry.hash(seed, 10), 1.4);
		}
	}

	/** A faint, wider haze around the shroud, along the same tendrils. */
	private static void haze(VertexConsumer v, Matrix4f m, Vec3 cam, HollowWraith w, double now, float partial) {
		double p = shroudPresence(w, partial);
		if (p <= 0.01) return;
		WraithLook look = WraithLook.of(w);

		for (int i = 0; i < TENDRILS; i++) {
			int seed = w.getId() * 7919 + i * 104729;
			double width = (0.13 + 0.13 * ArtsGeometry.hash(seed, 8)) * 1.35; // runs wider than the
			// body it surrounds, so the edge is what shows
			double flicker = 0.75 + 0.25 * Math.sin(now * (0.09 + 0.05 * ArtsGeometry.hash(seed, 12)) + i * 2.1);
			List<Vec3> spine = tendril(w, look, i, cam, now, partial);

			ArtsGeometry.tube(v, m, spine, 6,
					t -> width * Math.pow(1 - t, 0.7) + 0.03,
					t -> p * 0.20 * flicker * Math.pow(1 - t, 1.4),
					HAZE, -now * 0.03 + ArtsGeometry.hash(seed, 13), 1.1);
		}
	}

	/** A narrow, flickering red glow along alternate tendrils only. */
	private static void embers(VertexConsumer v, Matrix4f m, Vec3 cam, HollowWraith w, double now, float partial) {
		double p = shroudPresence(w, partial);
		if (p <= 0.01) return;
		WraithLook look = WraithLook.of(w);

		// Every other tendril, and only for the first two-thirds of its hang from the root.
		for (int i = 1; i < TENDRILS; i += 2) {
			int seed = w.getId() * 7919 + i * 104729;
			double flicker = 0.7 + 0.3 * Math.sin(now * (0.30 + 0.2 * ArtsGeometry.hash(seed, 11)) + i * 1.7);
			List<Vec3> spine = tendril(w, look, i, cam, now, partial);
			// Two thirds of the points, but never fewer than two, so the ribbon always has a
			// segment.
			ArtsGeometry.ribbon(v, m, spine.subList(0, Math.max(2, spine.size() * 2 / 3)),
					t -> 0.05 * (1 - t),
					t -> p * 0.32 * flicker * (1 - t),
					EMBER, -now * 0.06, 1.0);
		}
	}

	/** The short streaks the eyes leave behind as they move. */
	private static void streaks(VertexConsumer v, Matrix4f m, Vec3 cam, HollowWraith w, double now, float partial) {
		float presence = WraithRenderer.presence(w, partial);
		if (presence <= 0.01) return;
		WraithLook look = WraithLook.of(w);
		for (ArrayDeque<double[]> trail : List.of(look.trailLeft, look.trailRight)) {
			streak(v, m, cam, trail, now, presence);
		}
	}

	private static void streak(VertexConsumer v, Matrix4f m, Vec3 cam, ArrayDeque<double[]> trail,
			double now, double presence) {
		// A streak needs at least two points to form a segment.
		if (trail.size() < 2) return;
		ArrayList<Vec3> points = new ArrayList<>(trail.size());
		ArrayList<Double> ages = new ArrayList<>(trail.size());
		for (double[] p : trail) {
			points.add(new Vec3(p[0] - cam.x, p[1] - cam.y, p[2] - cam.z));
			ages.add(now - p[3]);
		}
		// Bright at the eye, faded out within 8 ticks.
		final int n = points.size();
		final double span = 8;
		ArtsGeometry.ribbon(v, m, points,
				t -> 0.075 * (1 - 0.75 * t),
				t -> {
					// Maps the ribbon parameter to the nearest recorded sample, so each part fades
					// by its own age; n is at least 2 here.
					double age = ages.get(Math.min(n - 1, (int) Math.round(t * (n - 1))));
					// For example, a point 4 ticks old gets 0.5 to the power 1.5, about 0.35,
					// times 0.85 times presence.
					return presence * 0.85 * Math.pow(Math.max(0, 1 - age / span), 1.5);
				},
				EYE, 0, 1.0);
	}

	// --- the eyes, and the haze of red about them -------------------------------------------

	private static void eyes(VertexConsumer v, Matrix4f m, Quaternionf rotation, Vec3 cam, HollowWraith w,
			double now, float partial) {
		WraithLook look = WraithLook.of(w);
		// Uses the same 1.5 tick freshness rule as the trail recording.
		if (look.eyeLeft == null || now - look.seenAt > 1.5) return;
		double presence = WraithRenderer.presence(w, partial);
		// The eyes fade over ticks 10 to 24 of death, ahead of the shroud.
		if (w.isDeadOrDying()) presence *= 1 - ArtsGeometry.smooth((w.deathTime + partial - 10) / 14f);
		if (presence <= 0.01) return;

		// A slow pulse on the outer glow.
		double pulse = 0.85 + 0.15 * Math.sin(now * 0.37 + w.getId());
		for (Vec3 eye : List.of(look.eyeLeft, look.eyeRight)) {
			Vec3 p = eye.subtract(cam);
			ArtsGeometry.glow(v, m, rotation, p, 0.38, EYE, 0.42 * presence * pulse);
			ArtsGeometry.glow(v, m, rotation, p, 0.16, EYE_CORE, 0.85 * presence);
		}
		// During actions 1 and 3 both eyes flare wide.
		if (w.action() == 1 || w.action() == 3) {
			double age = w.actionAge(partial);
			// The flare rises and falls once over the first 16 ticks of the action and stays at
			// zero after that.
			double flare = Math.sin(Math.PI * Math.clamp(age / 16.0, 0, 1));
			for (Vec3 eye : List.of(look.eyeLeft, look.eyeRight)) {
				ArtsGeometry.glow(v, m, rotation, eye.subtract(cam), 1.3, EYE, 0.45 * flare * presence);
			}
		}
	}

	// --- the siphon ---------------------------------------------------------------------------

	/** Braids drawn from the prey to the wraith's jaw, and beads climbing along them. */
	private static void siphon(VertexConsumer v, Matrix4f m, Vec3 cam, HollowWraith w, double now, float partial,
			boolean beads, Quaternionf rotation) {
		// A negative victim id means there is no target.
		if (w.action() != 6 || w.victim() < 0) return;
		double age = w.actionAge(partial);
		if (age > 16) return;
		WraithLook look = WraithLook.of(w);
		if (!(w.level().getEntity(w.victim()) instanceof LivingEntity prey)) return;

		Vec3 to = look.jaw != null ? look.jaw : w.getEyePosition();
		Vec3 from = prey.getPosition(partial).add(0, prey.getBbHeight() * 0.6, 0);
		// The siphon ramps up over ages 4 to 7 and down over 10 to 16; the age check above cuts it
		// off at 16.
		double strength = ArtsGeometry.smooth((age - 4) / 3) * (1 - ArtsGeometry.smooth((age - 10) / 6));
		if (strength <= 0.01) return;

		Vec3 axis = to.subtract(from);
		// Skips a degenerate axis when the prey sits at the jaw, which normalize and perpendicular
		// could not handle.
		if (axis.lengthSqr() < 1e-4) return;
		Vec3 side = ArtsGeometry.perpendicular(axis.normalize());
		Vec3 other = axis.normalize().cross(side);

		// Five braids, each bulging out a different way.
		for (int i = 0; i < 5; i++) {
			int seed = w.getId() * 31 + i * 977;
			double turn = ArtsGeometry.hash(seed, 1) * Math.PI * 2 + age * 0.25;
			double bulge = 0.35 + 0.45 * ArtsGeometry.hash(seed, 2);
			Vec3 control = from.add(axis.scale(0.5))
					.add(side.scale(Math.cos(turn) * bulge))
					.add(other.scale(Math.sin(turn) * bulge));
			ArrayList<Vec3> curve = new ArrayList<>(13);
			for (int k = 0; k <= 12; k++) {
				double t = k / 12.0, a = 1 - t;
				// A quadratic Bezier from the prey to the jaw, with 13 points at k over 12.
				curve.add(from.scale(a * a).add(control.scale(2 * a * t)).add(to.scale(t * t)).subtract(cam));
			}
			if (!beads) {
				ArtsGeometry.ribbon(v, m, curve,
						t -> 0.035 + 0.02 * Math.sin(t * Math.PI),
						t -> strength * 0.6 * Math.sin(Math.PI * t),
						SIPHON, -now * 0.2, 2.0);
			} else {
				// A bead that climbs the braid towards the jaw.
				double t = (now * 0.09 + ArtsGeometry.hash(seed, 3)) % 1.0;
				// Snaps to the nearest of the 13 curve points; t stays below 1, so the index is at
				// most 12.
				Vec3 bead = curve.get((int) Math.round(t * 12));
				ArtsGeometry.glow(v, m, rotation, bead, 0.22, BEAD, strength * 0.8);
			}
		}
	}

	// --- the wound in the air -----------------------------------------------------------------

	private static void rifts(VertexConsumer v, Matrix4f m, Vec3 cam, HollowWraith w, double now, boolean dark) {
		WraithLook look = WraithLook.of(w);
		// The tick is folded into the seed, so each new rift gets a fresh jagged shape.
		rift(v, m, cam, look.leftAt, now - look.leftTick, w.getId() * 13 + (int) look.leftTick, dark);
		rift(v, m, cam, look.cameAt, now - look.cameTick, w.getId() * 17 + (int) look.cameTick, dark);
	}

	/** A vertical tear that opens and closes again over 18 ticks. */
	private static void rift(VertexConsumer v, Matrix4f m, Vec3 cam, Vec3 at, double age, int seed, boolean dark) {
		// age is negative only when the recorded tick is ahead of now.
		if (at == null || age < 0 || age > 18) return;
		// Opening follows a half sine over 18 ticks, widest at 9; the 0.7 power keeps it wide for
		// longer.
		double open = Math.pow(Math.sin(Math.PI * age / 18), 0.7);
		if (open <= 0.01) return;

		Vec3 rel = at.subtract(cam);
		// A vertical plane turned to face the camera.
		Vec3 flat = new Vec3(rel.x, 0, rel.z);
		// Across is the horizontal perpendicular to the view direction; directly overhead, the x
		// axis is used instead.
		Vec3 across = flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0)
				: new Vec3(-flat.z, 0, flat.x).normalize();
		final double height = 2.6;
		final double widest = 0.55 * open;
		final int n = 12;
		ArrayList<Vec3> left = new ArrayList<>(n + 1), right = new ArrayList<>(n + 1);
		for (int k = 0; k <= n; k++) {
			double t = k / (double) n;
			double lens = Math.sin(Math.PI * t);
			// The edges jag; the hash is stable so the tear holds its shape instead of shuddering.
			double jag = (ArtsGeometry.hash(seed, k) - 0.5) * 0.22 * lens;
			double lean = (ArtsGeometry.hash(seed, k + 40) - 0.5) * 0.18;
			// The tear spans 1.3 above and below its point, from top at t=0 to bottom at t=1.
			Vec3 spine = rel.add(0, height * (0.5 - t), 0).add(across.scale(lean));
			left.add(spine.add(across.scale(-widest * lens + jag)));
			right.add(spine.add(across.scale(widest * lens + jag * 0.6)));
		}
		if (dark) {
			// Emits one quad per segment between the edges, four vertices in order, so the dark
			// pass must take quads.
			for (int k = 0; k < n; k++) {
				ArtsGeometry.vertex(v, m, left.get(k), 0, k / (double) n, VOID, 0.92);
				ArtsGeometry.vertex(v, m, right.get(k), 1, k / (double) n, VOID, 0.92);
				ArtsGeometry.vertex(v, m, right.get(k + 1), 1, (k + 1) / (double) n, VOID, 0.92);
				ArtsGeometry.vertex(v, m, left.get(k + 1), 0, (k + 1) / (double) n, VOID, 0.92);
			}
		} else {
			ArtsGeometry.ribbon(v, m, left, t -> 0.06, t -> open * 0.9 * Math.sin(Math.PI * t), EDGE, age * 0.1, 2.0);
			ArtsGeometry.ribbon(v, m, right, t -> 0.06, t -> open * 0.9 * Math.sin(Math.PI * t), EDGE, age * 0.1, 2.0);
		}
	}
}
