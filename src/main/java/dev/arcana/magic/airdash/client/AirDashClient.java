package dev.arcana.magic.airdash.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.airdash.AirDash;
import dev.arcana.magic.airdash.AirDashBalance;
import dev.arcana.magic.antimagic.client.AntiAfterimage;
import dev.arcana.magic.antimagic.client.AntiMagicFormClient;
import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

// The dash on the client. Direction and speed come from the server's Go packet and steer the local
// player's motion while the dash lasts; Burst packets start the ring and trail effects for any entity.
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class AirDashClient {
	private static final String FEATURE = "Air Dash (effects)";
	private static final int CORE = 0xFFFFFF;
	private static final int WIND = 0xBFE6FF;
	private static final Vec3 UP = new Vec3(0, 1, 0);

	private static Vec3 direction;
	private static double speed;
	private static int left;
	private static int total;
	// Fixed at the go packet: grounded dashes keep their vanilla vertical motion.
	private static boolean grounded;
	// Aimed dashes (gliding, or airborne with aiming) follow the full 3-D line.
	private static boolean aimed;
	/**
	 * Weak references, so a stale dash never keeps a player or level alive after a world switch;
	 * steer compares them by identity and ends the dash on any mismatch.
	 */
	private static WeakReference<Player> owner = new WeakReference<>(null);
	private static WeakReference<Level> world = new WeakReference<>(null);
	private static long deadline;

	// Trails and burst rings for everyone's dashes, keyed by entity id. ticks counts client game
	// ticks while a level is loaded and the game isn't paused.
	private record Trail(long start, int ticks, int tier, Vec3 origin) {}
	private static final java.util.Map<Integer, Trail> TRAILS = new java.util.HashMap<>();
	private static long ticks;
	// Anti material colours: black replaces the white, red the light tint.
	private static final int BLACK = 0x0A0507;
	private static final int RED = 0xE0283A;

	private AirDashClient() {}

	@SubscribeEvent
	public static void setup(FMLClientSetupEvent event) {
		event.enqueueWork(() -> AirDash.clientReceivers(AirDashClient::go, AirDashClient::burst));
	}

	// A dash must never carry into the next world.
	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		Guard.always(FEATURE, () -> { left = 0; TRAILS.clear(); });
	}

	@SubscribeEvent
	public static void respawn(ClientPlayerNetworkEvent.Clone event) {
		Guard.always(FEATURE, () -> { left = 0; TRAILS.clear(); });
	}

	private static void go(AirDash.Go v) {
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null || player.isPassenger() || player.isSpectator()) {
			return;
		}
		// The movement keys choose the dash direction; with no key held the dash goes forward
		// (or along the look line when aimed).
		float f = Math.signum(player.input.forwardImpulse);
		float l = Math.signum(player.input.leftImpulse);
		double yaw = Math.toRadians(player.getYRot());
		Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
		Vec3 leftward = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
		grounded = player.onGround();
		boolean fall = player.isFallFlying();
		aimed = fall || v.aims() && !grounded;
		Vec3 dir;
		if (fall) {
			// Riding the elytra: thrust goes where the caster looks.
			dir = player.getLookAngle();
		} else if (aimed) {
			dir = f == 0 && l == 0
					? player.getLookAngle()
					: player.getLookAngle().scale(f).add(leftward.scale(l));
		} else {
			dir = f == 0 && l == 0 ? forward : forward.scale(f).add(leftward.scale(l));
		}
		// Opposing inputs can cancel out; fall back to plain forward.
		if (dir.lengthSqr() < 1.0e-6) {
			dir = forward;
		}
		direction = dir.normalize();
		speed = v.speed();
		// left counts down once per movement-input update; total stays fixed so fov can scale by
		// the remaining share.
		left = total = v.ticks();
		owner = new WeakReference<>(player);
		world = new WeakReference<>(player.level());
		// Safety net of ten game ticks past the dash length: if steering events stop arriving,
		// steer ends the dash once the level's game time passes this. With 6 dash ticks started at
		// time 100, the deadline is 116.
		deadline = player.level().getGameTime() + v.ticks() + 10;
	}

	private static void burst(AirDash.Burst v) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			return;
		}
		Entity entity = level.getEntity(v.entity());
		if (entity == null) {
			return;
		}
		// A new burst for the same entity replaces its trail, restarting the ring and the fade
		// from this tick. start uses the client tick counter, not level game time, so trail ages
		// freeze while paused.
		TRAILS.put(v.entity(), new Trail(ticks, v.ticks(), v.tier(), entity.position()));
		// Client-side burst puff near the caster's feet.
		Vec3 at = entity.position().add(0, 0.9, 0);
		boolean black = AntiMagicFormClient.anti(entity);
		for (int i = 0; i < 10; i++) {
			double a = i * Math.PI / 5;
			level.addParticle(black ? ParticleTypes.LARGE_SMOKE : ParticleTypes.CLOUD,
					at.x, at.y - 0.6, at.z, Math.cos(a) * 0.18, 0.02, Math.sin(a) * 0.18);
		}
		if (!black) {
			level.addParticle(ParticleTypes.GUST_EMITTER_SMALL, at.x, at.y - 0.5, at.z, 0, 0, 0);
		}
	}

	@SubscribeEvent
	public static void steer(MovementInputUpdateEvent event) {
		// The hot gate is a plain integer: no guarded work on any other tick.
		if (left <= 0) {
			return;
		}
		Guard.run(FEATURE, () -> {
			Player player = event.getEntity();
			if (player != Minecraft.getInstance().player || player != owner.get()
					|| player.level() != world.get() || player.level().getGameTime() > deadline
					|| !player.isAlive() || player.isSleeping() || player.isPassenger()) {
				left = 0;
				return;
			}
			// Replace, don't boost: the dash sets the motion outright. Aimed dashes follow the full
			// 3-D line, grounded ones keep their vertical motion, airborne ones hold level.
			Vec3 v = player.getDeltaMovement();
			boolean line = aimed || player.isFallFlying();
			Vec3 next = line
					? direction.scale(speed)
					: grounded ? new Vec3(direction.x * speed, v.y, direction.z * speed)
							: new Vec3(direction.x * speed, 0, direction.z * speed);
			// The last tick, or hitting a wall after the first ticks, ends the dash and keeps a share
			// of its speed. Horizontal carries keep their vanilla Y; the line-steered forms carry in full.
			if (--left == 0 || player.horizontalCollision && left < total - 1) {
				next = next.scale(AirDashBalance.carry(grounded));
				if (!line) {
					// Horizontal carries restore the vanilla Y so the player falls or jumps
					// normally once the dash ends; only the line-steered forms keep the scaled
					// vertical part.
					next = new Vec3(next.x, v.y, next.z);
				}
				left = 0;
			}
			player.setDeltaMovement(next);
			// Fall distance is reset every steered tick, so a downward aimed dash builds up no
			// fall damage from its own speed.
			player.resetFallDistance();
		});
	}

	// Expires finished trails and spawns wind particles around entities still dashing.
	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		Guard.run(FEATURE, () -> {
			Minecraft mc = Minecraft.getInstance();
			if (mc.level == null || mc.isPaused()) {
				return;
			}
			ticks++;
			// Trails stay eight ticks past their dash so the fade-out in streaks can finish. A
			// 6-tick dash started at tick 100 is removed on tick 115, the first tick where 15 >
			// 14.
			TRAILS.values().removeIf(t -> ticks - t.start() > t.ticks() + 8);
			for (java.util.Map.Entry<Integer, Trail> e : TRAILS.entrySet()) {
				Entity entity = mc.level.getEntity(e.getKey());
				// Wind particles only spawn during the dash itself, not during the eight-tick fade
				// tail.
				if (entity == null || ticks - e.getValue().start() > e.getValue().ticks()) {
					continue;
				}
				Vec3 at = entity.position().add(0, 0.3 + mc.level.random.nextDouble() * 1.2, 0);
				// Anti material: black smoke, never the white cloud.
				mc.level.addParticle(AntiMagicFormClient.anti(entity) ? ParticleTypes.SMOKE : ParticleTypes.CLOUD,
						at.x, at.y, at.z, 0, 0.01, 0);
			}
		});
	}

	// Speed sensation: the FOV widens at the dash start and eases back as it runs out.
	@SubscribeEvent
	public static void fov(ComputeFovModifierEvent event) {
		// Only the local player who owns the dash gets the FOV change, so another player's dash
		// never widens this view.
		if (left <= 0 || total <= 0 || event.getPlayer() != Minecraft.getInstance().player
				|| event.getPlayer() != owner.get()) {
			return;
		}
		Guard.run(FEATURE, () -> {
			// t runs from 1 at the start to 0 at the end, so the FOV widens by up to 14% and eases
			// back linearly. With 3 of 6 ticks left, the modifier is multiplied by 1.07.
			float t = left / (float) total;
			event.setNewFovModifier(event.getNewFovModifier() * (1 + 0.14f * t));
		});
	}

	// The burst ring and wind trail: expanding, fading shockwave rings (ground + body-height) plus
	// wind wisps on the caster.
	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || TRAILS.isEmpty()) {
			return;
		}
		GuardClient.draw(FEATURE, event.getPoseStack(), () -> {
			Minecraft mc = Minecraft.getInstance();
			if (mc.level == null || Guard.off(FEATURE)) {
				return;
			}
			Vec3 cam = event.getCamera().getPosition();
			Matrix4f m = event.getPoseStack().last().pose();
			Quaternionf eye = event.getCamera().rotation();
			float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
			// Ordinary dashes share one glow pass; Anti-form dashes are drawn separately below.
			VertexConsumer glow = mc.renderBuffers().bufferSource()
					.getBuffer(FireGeometry.Materials.GLOW);
			for (java.util.Map.Entry<Integer, Trail> e : TRAILS.entrySet()) {
				Entity entity = mc.level.getEntity(e.getKey());
				// Anti material: rendered below in its own passes.
				if (AntiMagicFormClient.anti(entity)) {
					continue;
				}
				Trail t = e.getValue();
				double age = ticks - t.start() + partial;
				ring(glow, m, eye, t.origin().subtract(cam), age, t.tier());
				if (entity != null) {
					streaks(glow, m, entity, cam, partial, age, t);
				}
			}
			// The glow batch is flushed before the Anti passes, so their own batches don't
			// interleave with the shared one.
			mc.renderBuffers().bufferSource().endBatch(FireGeometry.Materials.GLOW);
			// Black-form dashes: a shadow afterimage burst and a dark wind trail, no white ever.
			for (java.util.Map.Entry<Integer, Trail> e : TRAILS.entrySet()) {
				Entity entity = mc.level.getEntity(e.getKey());
				if (!AntiMagicFormClient.anti(entity)) {
					continue;
				}
				Trail t = e.getValue();
				double age = ticks - t.start() + partial;
				black(event.getPoseStack(), m, eye, entity, t, cam, partial, age);
			}
		});
	}

	// The Anti form's cosmetic: a black shadow afterimage at the dash start, a dark blast ring in
	// place of the white shockwave, and wind streaks drawn as shadow with a red glow. Nothing here
	// grants motion.
	private static void black(PoseStack pose, Matrix4f m, Quaternionf eye, Entity entity, Trail t,
			Vec3 cam, float partial, double age) {
		MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
		// The shadow afterimage: the caster's model drawn as black, fading in fast and dissolving.
		if (entity instanceof AbstractClientPlayer player && age < 12) {
			// Fades in over about 1.2 ticks and dissolves over ticks 2 to 12. At age 7 the alpha
			// is 1 × (1 − smooth(0.5)) = 0.5.
			float a = (float) (smooth(age / 1.2) * (1 - smooth((age - 2) / 10.0)));
			AntiAfterimage.draw(pose, buffers, player, t.origin(), player.yBodyRot, a);
			// Flushed at once so the afterimage is drawn before the sheet and glow passes begin.
			buffers.endBatch();
		}
		VertexConsumer body = buffers.getBuffer(FireGeometry.Materials.SHEET);
		// The dark blast ring: same expanding band as the white one, drawn shadow instead of light.
		if (age <= 8) {
			double s = age / 8.0;
			// Ease-out cubic growth: the radius starts at 0.6 and reaches 0.6 + 2.2 + 0.6 × tier
			// at age 8. For tier 1 at age 4, r = 0.6 + 2.8 × 0.875 = 3.05.
			double r = 0.6 + (2.2 + 0.6 * t.tier()) * (1 - Math.pow(1 - s, 3));
			float a = (float) (smooth(age / 1.2) * Math.pow(1 - s, 1.5));
			FireGeometry.band(body, m, t.origin().subtract(cam).add(0, 0.15, 0), UP, r,
					0.12 * (1 - s) + 0.03, 0, BLACK, a * 0.7f, 32, 1);
		}
		if (entity != null) {
			streaks(body, m, entity, cam, partial, age, t, BLACK, BLACK, 0.9f);
		}
		buffers.endBatch(FireGeometry.Materials.SHEET);
		// Red glow over the blast edge and the wind threads.
		VertexConsumer glow = buffers.getBuffer(FireGeometry.Materials.GLOW);
		if (age <= 8) {
			double s = age / 8.0;
			// Same radius as the dark band, recomputed so the red edge at 1.02 × r sits just
			// outside it.
			double r = 0.6 + (2.2 + 0.6 * t.tier()) * (1 - Math.pow(1 - s, 3));
			float a = (float) (smooth(age / 1.2) * Math.pow(1 - s, 1.5));
			FireGeometry.band(glow, m, t.origin().subtract(cam).add(0, 0.17, 0), UP, r * 1.02,
					0.05 * (1 - s) + 0.02, 0, RED, a * 0.9f, 32, 1);
		}
		if (entity != null) {
			streaks(glow, m, entity, cam, partial, age, t, RED, RED, 0.45f);
		}
		buffers.endBatch(FireGeometry.Materials.GLOW);
	}

	// Briefly expanding, fading shockwave: a ground ring and a body-height ring, a flash, a ground
	// glow pool, and scattered wind wisps so it reads as a gust.
	private static void ring(VertexConsumer v, Matrix4f m, Quaternionf eye, Vec3 origin, double age, int tier) {
		if (age > 8) {
			return;
		}
		double s = age / 8.0;
		double r = 0.6 + (2.2 + 0.6 * tier) * (1 - Math.pow(1 - s, 3));
		float a = (float) (smooth(age / 1.2) * Math.pow(1 - s, 1.5));
		// A flash at chest height.
		flash(v, m, eye, origin.add(0, 0.9, 0), age);
		// Ground pool: a flat glow disc under the caster.
		pool(v, m, origin.add(0, 0.05, 0), r * 0.85, 0xBFE6FF, a * 0.3f);
		FireGeometry.band(v, m, origin.add(0, 0.15, 0), UP, r, 0.12 * (1 - s) + 0.03, 0, 0xBFE6FF, a * 0.8f, 32, 1);
		FireGeometry.band(v, m, origin.add(0, 0.9, 0), UP, r * 0.7, 0.08 * (1 - s) + 0.02, 0, 0xFFFFFF, a * 0.5f, 32, 1);
		for (int i = 0; i < 8; i++) {
			double angle = i * Math.PI / 4 + 0.3 * Math.sin(i * 2.7 + tier);
			double reach = r * (0.8 + 0.2 * Math.sin(i * 1.9));
			Vec3 out = new Vec3(Math.cos(angle), 0, Math.sin(angle));
			wisp(v, m, origin.add(0, 0.12 + 0.1 * (i % 3), 0).add(out.scale(reach)),
					out.scale(-reach * 0.5), new Vec3(-out.z, 0, out.x), 0.045,
					i % 2 == 0 ? 0xFFFFFF : 0xBFE6FF, a * 0.55f, i);
		}
	}

	// The wind trail: wisps streaming behind the moving entity, plus one broad wisp behind the body
	// that only shows when the viewer isn't the first-person caster.
	private static void streaks(VertexConsumer v, Matrix4f m, Entity entity, Vec3 cam,
			float partial, double age, Trail t) {
		streaks(v, m, entity, cam, partial, age, t, CORE, WIND, 1f);
	}

	// Recoloured passes take their own colours and an overall strength factor.
	private static void streaks(VertexConsumer v, Matrix4f m, Entity entity, Vec3 cam,
			float partial, double age, Trail t, int core, int wind, float strength) {
		// Fades in over 1.5 ticks while the dash lasts, then fades out over the eight ticks after
		// it, matching the trail expiry in tick.
		double fade = age <= t.ticks()
				? smooth(age / 1.5)
				: 1 - smooth((age - t.ticks()) / 8.0);
		if (fade <= 0) {
			return;
		}
		Vec3 pos = entity.getPosition(partial);
		// The local player's own motion is read directly; other entities use their last tick's
		// displacement.
		Vec3 motion = entity == Minecraft.getInstance().player
				? entity.getDeltaMovement()
				: new Vec3(entity.getX() - entity.xo, entity.getY() - entity.yo, entity.getZ() - entity.zo);
		// Below 0.02 blocks per tick (0.0004 squared) no trail is drawn.
		if (motion.lengthSqr() < 0.0004) {
			return;
		}
		// Fade out as the motion drops toward a standstill.
		fade *= smooth((motion.length() - 0.02) / 0.25);
		Vec3 dir = motion.normalize();
		// Slower motion throws shorter trails.
		double len = Mth.clamp(motion.length() * 2.2, 0.8, 5.0);
		Vec3 side = dir.cross(new Vec3(0, 1, 0));
		// A vertical motion leaves the horizontal frame undefined; pick a fixed side then.
		side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
		Vec3 up = side.cross(dir).normalize();
		// A first-person caster gets a wider halo of wisps so they stay out of the view centre.
		boolean self = entity == Minecraft.getInstance().player
				&& Minecraft.getInstance().options.getCameraType().isFirstPerson();
		Vec3 body = pos.add(0, 0.9, 0).subtract(cam);
		if (!self) {
			// One broad wisp just ahead of the body, trailing back along the motion.
			wisp(v, m, body.add(dir.scale(0.25)), dir.scale(-len * 1.25), up, 0.4, wind,
					(float) (0.2 * fade) * strength, 0);
		}
		// Nine wisps around the body on golden-angle lanes, each scrolling backward at its own pace
		// and fading in and out over its flow cycle.
		for (int i = 0; i < 9; i++) {
			// 2.39996 radians is the golden angle, which spreads the nine lanes evenly around the
			// body. Adding the start tick rotates the pattern per dash so repeated dashes don't
			// look identical.
			double a = i * 2.39996 + t.start();
			double rad = self ? 0.9 : 0.45 + 0.15 * (i % 3);
			double reach = len * (0.6 + 0.4 * ((i * 7) % 5) / 4.0);
			// flow cycles from 0 to 1 at its own rate per lane. The i × 0.618 offset staggers the
			// phases, and sin(π·flow) fades each wisp in and out over its cycle.
			double flow = frac(age * (0.10 + 0.025 * (i % 4)) + i * 0.618);
			Vec3 head = body.add(side.scale(Math.cos(a) * rad))
					.add(up.scale(Math.sin(a) * rad * 1.3))
					.subtract(dir.scale(flow * reach * 0.5));
			wisp(v, m, head, dir.scale(-reach), i % 2 == 0 ? up : side, 0.05,
					i % 2 == 0 ? core : wind, (float) (0.75 * fade * Math.sin(Math.PI * flow)) * strength, i);
		}
	}

	// A wisp: a chain of streak segments along run, bowing along curl.
	private static void wisp(VertexConsumer v, Matrix4f m, Vec3 head, Vec3 run, Vec3 curl,
			double width, int rgb, float alpha, int seed) {
		// Wisps too faint to see are skipped to save geometry.
		if (alpha <= 0.004f) {
			return;
		}
		final int N = 6;
		Vec3 prev = head;
		double pw = 0;
		float pa = 0;
		for (int k = 1; k <= N; k++) {
			double f = k / (double) N;
			// Alpha and width follow the same swell so the wisp tapers at both ends.
			double taper = Math.sin(Math.PI * Math.pow(f, 0.6));
			// The bow offset grows with f, so the head stays on the run line and the tail curls
			// the most.
			Vec3 p = head.add(run.scale(f)).add(curl.scale(Math.sin(f * 3.1 + seed * 1.7) * 0.1 * f));
			float a = alpha * (float) taper;
			double w = width * taper;
			FireGeometry.streak(v, m, prev, p, pw, w, rgb, pa, rgb, a);
			prev = p;
			pw = w;
			pa = a;
		}
	}

	// One expanding, fading glow billboard.
	private static void flash(VertexConsumer v, Matrix4f m, Quaternionf eye, Vec3 at, double age) {
		if (age >= 6) {
			return;
		}
		double f = age / 6.0;
		double size = 0.35 + 1.1 * (1 - Math.pow(1 - f, 3));
		// Fade the flash out as the camera nears it.
		double near = Math.clamp((at.length() - 1.2) / 2.5, 0.0, 1.0);
		FireGeometry.billboard(v, m, at, eye, size, size, 0, 0, 1, 0xBFE6FF,
				(float) (Math.pow(1 - f, 2) * 0.7 * near));
	}

	// The pool: a flat glow quad on the ground plane.
	private static void pool(VertexConsumer v, Matrix4f m, Vec3 at, double radius, int rgb, float alpha) {
		if (alpha <= 0.004f || radius <= 0) {
			return;
		}
		FireGeometry.quad(v, m, at, new Vec3(radius, 0, 0), new Vec3(0, 0, radius), 0, 1, rgb, alpha);
	}

	/**
	 * Smoothstep on input clamped to 0..1: 0.5 maps to 0.5, 0.25 maps to 0.15625.
	 */
	private static double smooth(double t) {
		t = Math.clamp(t, 0.0, 1.0);
		return t * t * (3 - 2 * t);
	}

	private static double frac(double x) {
		// Fractional part that stays in [0, 1) for negative input as well: frac(-0.25) is 0.75.
		return x - Math.floor(x);
	}
}
