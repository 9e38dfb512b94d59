/*
 * Client side of the water shot: registers its renderer, installs receive as the burst consumer,
 * emits trail particles behind flying shots and draws splash bursts. Incoming bursts wait in a
 * bounded queue, stamped with a local tick counter. The client tick advances that counter and
 * expires old entries, and render draws the entries that remain once per frame, after particles.
 * All state is static and is wiped by clear on logout, on resource reload, and whenever the client
 * level object changes, so bursts from one world never appear in another.
 */
package dev.arcana.magic.watershot.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.watershot.WaterShotContent;
import dev.arcana.magic.watershot.WaterShotProjectile;
import dev.arcana.magic.watershot.WaterShotVisuals;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class WaterShotClient {
	/**
	 * Queue cap; receive evicts the oldest impacts to stay under it.
	 */
	private static final int MAX_BURSTS = 32;
	/**
	 * Per-frame draw cap, filled in queue order, so older impacts win when too many are in range.
	 */
	private static final int MAX_DRAW = 20;
	/**
	 * Lifetime of each impact, in local ticks.
	 */
	private static final int DURATION = 7;
	private static final ArrayDeque<Impact> impacts = new ArrayDeque<>();
	private static ClientLevel level;
	/**
	 * Advanced only on unpaused ticks while a level exists; Impact.start is measured against it.
	 */
	private static long tick;
	/**
	 * Game time at which trailBudget was last refilled; Long.MIN_VALUE guarantees the first shot
	 * triggers a refill.
	 */
	private static long trailStamp = Long.MIN_VALUE;
	/**
	 * Particles left for all shots combined in the current game tick.
	 */
	private static int trailBudget;

	private WaterShotClient() {
	}

	@SubscribeEvent
	public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(WaterShotContent.PROJECTILE, WaterShotRenderer::new);
	}

	@SubscribeEvent
	public static void setup(FMLClientSetupEvent event) {
		event.enqueueWork(() -> WaterShotVisuals.clientReceiver(WaterShotClient::receive));
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	@SubscribeEvent
	public static void reload(RegisterClientReloadListenersEvent event) {
		event.registerReloadListener((ResourceManagerReloadListener) manager -> clear());
	}

	private static void clear() {
		impacts.clear();
		level = null;
		tick = 0;
		trailStamp = Long.MIN_VALUE;
		trailBudget = 0;
	}

	private static void levelChanged() {
		ClientLevel current = Minecraft.getInstance().level;
		// Compared by identity, so any switch, including to null, discards state before the new
		// level is adopted.
		if (level != current) {
			clear();
			level = current;
		}
	}

	private static void receive(WaterShotVisuals.Burst value) {
		levelChanged();
		// Bursts addressed to another dimension are ignored.
		if (level == null || !level.dimension().location().equals(value.dimension())) {
			return;
		}
		Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
		// Keeps only impacts within 64 blocks of the camera, a tighter radius than the server's
		// 80-block send radius.
		if (camera.distanceToSqr(value.position()) > 64.0 * 64.0) {
			return;
		}
		// Loops until there is room, so at most MAX_BURSTS entries remain after the add.
		while (impacts.size() >= MAX_BURSTS) {
			impacts.removeFirst();
		}
		impacts.addLast(new Impact(value, tick));
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		levelChanged();
		// Paused frames do not advance tick, so impacts freeze in place rather than expiring
		// unseen.
		if (level == null || Minecraft.getInstance().isPaused()) {
			return;
		}
		tick++;
		// For example, an impact stamped at tick 10 is removed once tick reaches 17.
		impacts.removeIf(value -> tick - value.start >= DURATION);
	}

	@SubscribeEvent
	public static void trail(EntityTickEvent.Post event) {
		if (!(event.getEntity() instanceof WaterShotProjectile shot) || !shot.level().isClientSide || shot.isRemoved()) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null || shot.level() != minecraft.level || minecraft.isPaused()
			|| shot.distanceToSqr(minecraft.gameRenderer.getMainCamera().getPosition()) > 48.0 * 48.0) {
			return;
		}
		long now = shot.level().getGameTime();
		// The first shot to tick in a new game tick refills the shared budget to 72. With
		// unpowered shots taking 2 particles each, 36 shots use it up and any further shots in
		// that tick emit nothing.
		if (trailStamp != now) {
			trailStamp = now;
			trailBudget = 24 * 3;
		}
		int count = Math.min(trailBudget, shot.powered() ? 3 : 2);
		trailBudget -= count;
		Vec3 velocity = shot.getDeltaMovement();
		double spread = shot.visualSize() * 0.25;
		RandomSource random = minecraft.level.random;
		for (int i = 0; i < count; i++) {
			// Spreads the particles along the last tick's movement; with count 2, the phases are
			// 0.25 and 0.75 of one velocity step behind the shot.
			double phase = (i + 0.5) / Math.max(1, count);
			Vec3 at = shot.position().subtract(velocity.scale(phase));
			// Underwater shots emit bubbles; each particle drifts slightly backward horizontally
			// and a little upward.
			minecraft.level.addParticle(shot.isInWater() ? ParticleTypes.BUBBLE : ParticleTypes.FALLING_WATER,
				at.x + (random.nextDouble() - 0.5) * spread,
				at.y + (random.nextDouble() - 0.5) * spread,
				at.z + (random.nextDouble() - 0.5) * spread,
				-velocity.x * 0.02, 0.008, -velocity.z * 0.02);
		}
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		// Filtering to one stage makes bursts draw exactly once per frame.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
			return;
		}
		levelChanged();
		if (level == null || impacts.isEmpty()) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		Vec3 camera = event.getCamera().getPosition();
		Quaternionf rotation = event.getCamera().rotation();
		// The camera's right and up axes in world space; quads built from them always face the
		// viewer.
		Vector3f right3 = new Vector3f(1, 0, 0).rotate(rotation);
		Vector3f up3 = new Vector3f(0, 1, 0).rotate(rotation);
		Vec3 right = new Vec3(right3.x, right3.y, right3.z);
		Vec3 up = new Vec3(up3.x, up3.y, up3.z);
		Matrix4f matrix = event.getPoseStack().last().pose();
		MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
		float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		int drawn = 0;
		for (Impact impact : impacts) {
			if (drawn >= MAX_DRAW) {
				break;
			}
			WaterShotVisuals.Burst value = impact.value;
			// Distance is checked again because the camera may have moved since receive; impacts
			// that are out of range do not count against MAX_DRAW.
			if (value.position().distanceToSqr(camera) > 64.0 * 64.0) {
				continue;
			}
			drawn++;
			double age = tick + partial - impact.start;
			// partial smooths age between ticks. For example, age 3.5 gives progress 0.5, alpha
			// 0.75 and frame 4 of the 8-frame splash strip.
			double progress = Math.clamp(age / DURATION, 0.0, 1.0);
			float alpha = (float) (1.0 - progress * progress);
			int frame = Math.min(7, (int) (progress * 8));
			// For example, diameter 1.0 at tier 2 gives a radius of (0.45 + 0.85) * 1.6 = 2.08.
			double radius = (0.45 + value.diameter() * 0.85) * (1.0 + value.tier() * 0.3);
			Vec3 center = value.position().subtract(camera);
			VertexConsumer splash = buffers.getBuffer(WaterShotGeometry.SPLASH);
			WaterShotGeometry.quad(splash, matrix, center, right.scale(radius), up.scale(radius), frame, 8, alpha);
			VertexConsumer drop = buffers.getBuffer(WaterShotGeometry.DROP);
			// 7, 10 or 13 droplets for tiers 0, 1 and 2.
			int count = 7 + value.tier() * 3;
			for (int i = 0; i < count; i++) {
				// Each droplet is turned about 137.5 degrees from the previous one, so successive
				// droplets scatter around the circle instead of clustering.
				double angle = i * 2.399963;
				double travel = radius * (0.15 + Math.sqrt(progress) * 0.95);
				double rise = radius * progress * 0.45;
				// Droplets spread outward in world X/Z, rise in four staggered bands chosen by i %
				// 4, and sink by progress squared as they fall.
				Vec3 at = center.add(Math.cos(angle) * travel,
					rise * (0.3 + (i % 4) * 0.25) - progress * progress * 0.35,
					Math.sin(angle) * travel);
				double size = (0.023 + value.diameter() * 0.025) * (1.0 - progress * 0.75);
				// outward and tangent lie in the camera plane; each droplet quad is stretched
				// along outward by 2.6 - progress, so droplets start as long streaks and shorten
				// as they age.
				Vec3 outward = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
				Vec3 tangent = right.scale(-Math.sin(angle)).add(up.scale(Math.cos(angle)));
				WaterShotGeometry.quad(drop, matrix, at, tangent.scale(size), outward.scale(size * (2.6 - progress)),
					0, 1, alpha * 0.92f);
			}
		}
		// Both batches are flushed here so the translucent quads draw in this stage rather than at
		// some later flush.
		buffers.endBatch(WaterShotGeometry.SPLASH);
		buffers.endBatch(WaterShotGeometry.DROP);
	}

	private record Impact(WaterShotVisuals.Burst value, long start) {
	}
}
