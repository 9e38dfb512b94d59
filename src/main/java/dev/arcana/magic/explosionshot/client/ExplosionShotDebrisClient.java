/*
 * Simulates and draws short-lived block debris on the client for explosion shots. A receiver
 * registered at client setup turns each incoming Pieces message into Chunk records with seeded
 * velocity, spin, size and lifetime. Each client tick then moves them with gravity, drag, per-axis
 * block collision and bouncing, and spawns particles. The after-entities render stage draws each
 * chunk as a scaled, spinning block model placed between its last two tick positions. The receive,
 * tick and render paths share the static chunks list and the cached level; receive and tick clear
 * the list whenever the client level changes, and logging out clears it too.
 */
package dev.arcana.magic.explosionshot.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.explosionshot.ExplosionShotDebris;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class ExplosionShotDebrisClient {

	/**
	 * Label handed to every Guard and GuardClient call here; render failures add a " (debris)"
	 * suffix to it.
	 */
	static final String FEATURE = "Explosion Shot (effects)";

	/**
	 * Cap on live chunks: receive evicts the oldest entry before each piece, so the list never
	 * exceeds 160.
	 */
	private static final int MAX = 160;
	private static final List<Chunk> chunks = new ArrayList<>();
	/**
	 * Chunks whose render threw. They are collected during the loop and removed afterwards,
	 * because removing from chunks inside the for-each would throw
	 * ConcurrentModificationException.
	 */
	private static final List<Chunk> broken = new ArrayList<>();

	/**
	 * Level the current chunks belong to, compared by identity with mc.level to detect a world or
	 * dimension change.
	 */
	private static ClientLevel level;

	private ExplosionShotDebrisClient() {
	}

	@SubscribeEvent
	public static void setup(final FMLClientSetupEvent event) {
		// enqueueWork defers the registration to the main thread instead of the parallel setup
		// dispatch.
		event.enqueueWork(() -> ExplosionShotDebris.clientReceiver(ExplosionShotDebrisClient::receive));
	}

	@SubscribeEvent
	public static void clientTick(final ClientTickEvent.Post event) {
		Guard.run(FEATURE, ExplosionShotDebrisClient::tick);
	}

	@SubscribeEvent
	public static void world(final RenderLevelStageEvent event) {
		// Only this stage draws, so debris is rendered once per frame, among the entities.
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
			GuardClient.draw(FEATURE, event.getPoseStack(), () -> render(event));
		}
	}

	@SubscribeEvent
	public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
		// Only the list is cleared; the stale level reference is replaced by the next tick or
		// receive.
		Guard.always(FEATURE, chunks::clear);
	}

	/**
	 * Messages for another dimension, or centred more than 96 blocks from the camera (compared
	 * squared, 9216), are dropped whole. Seeding Random from the message makes every client derive
	 * the same trajectories.
	 */
	private static void receive(final ExplosionShotDebris.Pieces value) {
		final var mc = Minecraft.getInstance();
		if (mc.level != level) {
			chunks.clear();
			level = mc.level;
		}
		if (level == null || !level.dimension().location().equals(value.dimension())) {
			return;
		}
		if (mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(value.center()) > 96.0 * 96.0) {
			return;
		}

		final var random = new Random(value.seed());
		// Radius is floored at 1. For example, tier 2 and radius 12 give (1 + 0.6) * sqrt(12 / 3)
		// = 1.6 * 2 = 3.2.
		final double force = (1.0 + 0.3 * value.tier()) * Math.sqrt(Math.max(1.0F, value.radius()) / 3.0F);
		for (final var piece : value.pieces()) {
			// Eviction runs before the air check, so a skipped air piece can still evict an older
			// chunk.
			if (chunks.size() >= MAX) {
				chunks.removeFirst();
			}
			final var state = Block.stateById(piece.state());
			if (state.isAir()) {
				continue;
			}

			final var from = Vec3.atCenterOf(piece.pos());
			Vec3 out = from.subtract(value.center());
			// A piece at the exact centre has no outward direction, so it gets a random, mostly
			// upward one; normalising a zero vector would produce NaN.
			if (out.lengthSqr() < 1.0E-4) {
				out = new Vec3(random.nextGaussian(), 1.0, random.nextGaussian());
			}
			out = out.normalize();
			// 1 at the centre, falling to 0 at the radius. Distance 3 in radius 12 gives 0.75.
			final double near = 1.0 - Math.min(1.0, from.distanceTo(value.center())
					/ Math.max(1.0F, value.radius()));
			// With near 0.75, a random draw of 0.5 and force 3.2: (0.35 + 0.3375 + 0.1) * 3.2 ≈
			// 2.52.
			final double speed = (0.35 + 0.45 * near + 0.20 * random.nextDouble()) * force;
			// Horizontal speed follows the outward direction. Vertical speed is always an upward
			// 0.6 to 1.2 plus 0.45 * near, and gains half the speed only when the direction points
			// up, so pieces below the centre are never thrown downward.
			final Vec3 velocity = new Vec3(out.x * speed,
					0.6 + 0.6 * random.nextDouble() + 0.45 * near, out.z * speed)
							.add(0.0, Math.max(0.0, out.y) * speed * 0.5, 0.0);
			final Vec3 axis = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian())
					.normalize();
			// Spin is 8 to 24 degrees per tick in either direction, size is 0.55 to 0.95 blocks,
			// and life is 50 to 74 ticks.
			chunks.add(new Chunk(state, from, velocity, axis,
					(8.0 + 16.0 * random.nextDouble()) * (random.nextBoolean() ? 1 : -1),
					0.55 + 0.40 * random.nextDouble(), 50 + random.nextInt(25), value.center(),
					value.radius()));
		}
	}

	private static void tick() {
		final var mc = Minecraft.getInstance();
		if (mc.level != level) {
			chunks.clear();
			level = mc.level;
		}
		if (level == null || mc.isPaused() || chunks.isEmpty()) {
			return;
		}

		final RandomSource random = level.random;
		final Iterator<Chunk> it = chunks.iterator();
		while (it.hasNext()) {
			final var c = it.next();
			// Saved before moving so render can interpolate. For resting chunks it ends up equal
			// to pos.
			c.previous = c.pos;
			c.age++;
			// Expired chunks burst into 6 crumbs and are removed through the iterator, which is
			// safe during the loop.
			if (c.age >= c.life) {
				crumble(c, 6);
				it.remove();
				continue;
			}
			if (c.resting) {
				continue;
			}

			// Gravity of 0.07 per tick, then 1.5% drag on every axis.
			c.velocity = c.velocity.add(0.0, -0.07, 0.0).scale(0.985);
			Vec3 v = c.velocity;
			// Freshly thrown pieces ignore collisions while still inside the blast area
			final boolean ghost = c.age <= 4 && c.pos.distanceTo(c.center) <= c.radius + 0.5;
			double x = c.pos.x;
			double y = c.pos.y;
			double z = c.pos.z;
			boolean landed = false;
			boolean hit = false;

			// Axes are resolved one at a time, Y then X then Z, each against the coordinates
			// already moved, so a piece on a floor keeps sliding sideways. A vertical hit keeps
			// 55% of horizontal speed and rebounds at 32%; it counts as landing only when falling.
			if (!ghost && solid(new Vec3(x, y + v.y, z))) {
				hit = true;
				landed = v.y < 0.0;
				v = new Vec3(v.x * 0.55, -v.y * 0.32, v.z * 0.55);
			} else {
				y += v.y;
			}
			// Wall hits reverse that axis at 40% speed.
			if (!ghost && solid(new Vec3(x + v.x, y, z))) {
				hit = true;
				v = new Vec3(-v.x * 0.4, v.y, v.z);
			} else {
				x += v.x;
			}
			if (!ghost && solid(new Vec3(x, y, z + v.z))) {
				hit = true;
				v = new Vec3(v.x, v.y, -v.z * 0.4);
			} else {
				z += v.z;
			}
			c.velocity = v;
			c.pos = new Vec3(x, y, z);
			if (hit) {
				// A landing sheds 3 to 5 crumbs; any other hit sheds one.
				crumble(c, landed ? 3 + random.nextInt(3) : 1);
			}

			if (landed) {
				c.bounces++;
				// The chunk rests after its third landing or when the rebound is under 0.06. The
				// free-spin angle at this tick is frozen so angle() can ease from it.
				if (c.bounces >= 3 || Math.abs(v.y) < 0.06) {
					c.resting = true;
					c.restAngle = c.spin * c.age;
					c.restAt = c.age;
					continue;
				}
			}
			// Ticks with a collision emit no trail particles.
			if (hit) {
				continue;
			}

			// In the first 8 ticks, a flame appears with odd 1 in 3; otherwise, including failed
			// flame rolls, block dust appears with odd 1 in 4. Smoke is added separately, 1 in 5,
			// for 20 ticks.
			if (c.age < 8 && random.nextInt(3) == 0) {
				level.addParticle(ParticleTypes.SMALL_FLAME, c.pos.x, c.pos.y, c.pos.z, 0, 0, 0);
			} else if (random.nextInt(4) == 0) {
				level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, c.state), c.pos.x, c.pos.y,
						c.pos.z, 0, 0, 0);
			}
			if (c.age < 20 && random.nextInt(5) == 0) {
				level.addParticle(ParticleTypes.SMOKE, c.pos.x, c.pos.y, c.pos.z, 0, 0.02, 0);
			}
		}
	}

	/**
	 * True when the block containing the point has any collision shape. The level field must be
	 * non-null, which tick guarantees before calling.
	 */
	private static boolean solid(final Vec3 at) {
		final var pos = BlockPos.containing(at);
		return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
	}

	/**
	 * Each crumb starts 0.1 above the chunk with a small random sideways drift and an upward speed
	 * of 0.1 to 0.25.
	 */
	private static void crumble(final Chunk c, final int crumbs) {
		for (int i = 0; i < crumbs; i++) {
			level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, c.state), c.pos.x, c.pos.y + 0.1,
					c.pos.z, (level.random.nextDouble() - 0.5) * 0.2, 0.1 + level.random.nextDouble() * 0.15,
					(level.random.nextDouble() - 0.5) * 0.2);
		}
	}

	private static void render(final RenderLevelStageEvent event) {
		if (chunks.isEmpty() || level == null) {
			return;
		}
		final var mc = Minecraft.getInstance();
		final Vec3 camera = event.getCamera().getPosition();
		final PoseStack pose = event.getPoseStack();
		final MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		final BlockRenderDispatcher blocks = mc.getBlockRenderer();
		// Fraction of the current tick, used both for spin and shrink timing and for position
		// interpolation.
		final float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);

		for (final var c : chunks) {
			final double time = c.age + partial;
			final double scale = c.scale(time);
			// Skips chunks too small to see, mainly those at the end of their shrink.
			if (scale <= 0.01) {
				continue;
			}
			// Resting chunks stay put, so they skip interpolation.
			final Vec3 at = c.resting ? c.pos : c.previous.lerp(c.pos, partial);
			// Same 96-block cull distance that receive uses.
			if (at.distanceToSqr(camera) > 96.0 * 96.0) {
				continue;
			}
			pose.pushPose();
			pose.translate(at.x - camera.x, at.y - camera.y, at.z - camera.z);
			// angle() works in degrees, converted here for the quaternion about the chunk's random
			// unit axis.
			pose.mulPose(new Quaternionf().rotationAxis(
					(float) Math.toRadians(c.angle(time)), new Vector3f(
							(float) c.spinAxis.x, (float) c.spinAxis.y, (float) c.spinAxis.z)));
			pose.scale((float) scale, (float) scale, (float) scale);
			// Applied last, so the unit block model is centred on the origin; it therefore spins
			// and scales about its own middle instead of its corner.
			pose.translate(-0.5, -0.5, -0.5);
			try {
				// Light is sampled at the block containing the chunk's drawn position.
				blocks.renderSingleBlock(c.state, pose, buffers,
						LevelRenderer.getLightColor(level, BlockPos.containing(at)),
						OverlayTexture.NO_OVERLAY, ModelData.EMPTY, Sheets.cutoutBlockSheet());
			} catch (final Throwable failure) {
				// A chunk whose state fails to render is dropped after this frame rather than
				// failing again every frame.
				broken.add(c);
				Guard.caught(FEATURE + " (debris)", failure);
			}
			pose.popPose();
		}
		// Flushes the cutout sheet once all chunks have been queued into the shared buffer.
		buffers.endBatch(Sheets.cutoutBlockSheet());
		chunks.removeAll(broken);
		broken.clear();
	}

	/**
	 * Mutable flight state of one debris piece; only the tick and render paths touch it, through
	 * the static list.
	 */
	private static final class Chunk {
		final BlockState state;
		final Vec3 spinAxis;
		final double spin;
		final double size;
		final int life;
		final Vec3 center;
		final double radius;
		Vec3 pos;
		Vec3 previous;
		Vec3 velocity;
		int age;
		int bounces;
		boolean resting;
		double restAngle;
		/**
		 * Tick at which the chunk came to rest; easing to a flat angle starts from it.
		 */
		double restAt;

		Chunk(final BlockState state, final Vec3 pos, final Vec3 velocity, final Vec3 spinAxis,
				final double spin, final double size, final int life, final Vec3 center,
				final double radius) {
			this.state = state;
			this.pos = pos;
			this.previous = pos;
			this.velocity = velocity;
			this.spinAxis = spinAxis;
			this.spin = spin;
			this.size = size;
			this.life = life;
			this.center = center;
			this.radius = radius;
		}

		/**
		 * Resting example: restAngle 100 snaps toward 90 over 6 ticks. The smoothstep t*t*(3-2t)
		 * starts and ends the turn gently.
		 */
		double angle(final double time) {
			if (!resting) {
				return spin * time;
			}
			// Ease the resting piece onto the nearest right angle
			double flat = Math.round(restAngle / 90.0) * 90.0;
			double t = Math.clamp((time - restAt) / 6.0, 0.0, 1.0);
			t = t * t * (3.0 - 2.0 * t);
			return restAngle + (flat - restAngle) * t;
		}

		/**
		 * Grows from 60% to full size over 3 ticks and shrinks to zero over the last 12. With size
		 * 0.8 and life 60: 0.48 at time 0, 0.8 at time 3, 0.4 at time 54.
		 */
		double scale(final double time) {
			double grow = Math.min(1.0, time / 3.0);
			double shrink = Math.clamp((life - time) / 12.0, 0.0, 1.0);
			return size * (0.6 + 0.4 * grow) * shrink;
		}
	}
}
