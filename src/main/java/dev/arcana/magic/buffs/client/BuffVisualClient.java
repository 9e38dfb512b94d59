/*
 * Shows short burst animations around entities that gain a buff: rune rings rise up the body, a
 * seal spreads on the ground and shards float upward. Bursts arrive through the receiver
 * registered at client setup and are stored one per entity and kind. They are aged by a counter of
 * unpaused client ticks. Receive, tick and render each call levelChanged first, so a level switch,
 * logout or resource reload resets the map, the level and the counter together. The tick handler
 * expires bursts. Render takes the nearest living, visible targets within 64 blocks, draws at most
 * MAX_DRAW of them, and flushes the three render types.
 */
package dev.arcana.magic.buffs.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.buffs.BuffVisuals;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class BuffVisualClient {
	/**
	 * Cap on stored bursts; once it is reached, the oldest entry is evicted first.
	 */
	private static final int MAX_BURSTS = 48;
	private static final int MAX_DRAW = 24;
	/**
	 * Burst lifetime in client ticks. Drawing fades out over the last 9 ticks of it.
	 */
	private static final int DURATION = 34;

	// One translucent emissive texture per layer of the effect; colours come
	// from the vertex colour.
	private static final RenderType RUNES = material("buff_runes");
	private static final RenderType SEAL = material("buff_ring");
	private static final RenderType SHARD = material("buff_shard");

	/**
	 * Indexed by burst kind, so kind must be within 0..5. Values are RGB only, because alpha is
	 * supplied per vertex.
	 */
	private static final int[] PRIMARY = {0xFA855C, 0x70D9FF, 0xBC99FF, 0x5DDFD9, 0x80C9FF, 0xDBFFF2};
	private static final int[] SECONDARY = {0xFAD594, 0xB4FFF6, 0x6DE3CD, 0xD7FFF3, 0xB6F9F8, 0x84CDBF};

	/**
	 * Only one burst is kept per entity and kind, so a repeat burst replaces the earlier one.
	 */
	private record Key(UUID entity, int kind) {}
	/**
	 * start is the tick counter value at the moment the burst was received.
	 */
	private record Burst(BuffVisuals.Burst value, long start) {}
	private record Draw(Burst burst, LivingEntity target, double distance) {}

	/**
	 * Insertion order makes the first key the oldest burst, which the eviction in receive relies
	 * on.
	 */
	private static final Map<Key, Burst> bursts = new LinkedHashMap<>();
	private static ClientLevel level;
	private static long tick;

	private BuffVisualClient() {
	}

	@SubscribeEvent
	public static void setup(FMLClientSetupEvent event) {
		// The receiver is registered through enqueueWork rather than directly in the event
		// callback.
		event.enqueueWork(() -> BuffVisuals.clientReceiver(BuffVisualClient::receive));
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	@SubscribeEvent
	public static void reload(RegisterClientReloadListenersEvent event) {
		// A resource reload drops every burst along with the level and counter.
		event.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener) manager -> clear());
	}

	private static void clear() {
		bursts.clear();
		level = null;
		tick = 0;
	}

	private static void levelChanged() {
		ClientLevel current = Minecraft.getInstance().level;
		// Identity comparison: any change, including to or from null, resets all state.
		if (current != level) {
			clear();
			level = current;
		}
	}

	private static void receive(BuffVisuals.Burst burst) {
		levelChanged();
		// Bursts for a dimension other than the current level's are ignored.
		if (level == null || !level.dimension().location().equals(burst.dimension()))
			return;
		Key key = new Key(burst.target(), burst.kind());
		// Removing before put moves a refreshed burst to the end, making it the newest for
		// eviction.
		bursts.remove(key);
		// The oldest entries are evicted until there is room for one more.
		while (bursts.size() >= MAX_BURSTS)
			bursts.remove(bursts.keySet().iterator().next());
		bursts.put(key, new Burst(burst, tick));
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		levelChanged();
		if (level == null || Minecraft.getInstance().isPaused())
			return;
		tick++;
		// A burst is dropped once older than DURATION, or when its entity has died, is not living,
		// or now has a different UUID. An entity that is not loaded gets a 6-tick grace period
		// before its burst is removed.
		bursts.values().removeIf(burst -> {
			if (tick - burst.start > DURATION)
				return true;
			var entity = level.getEntity(burst.value.entityId());
			if (entity == null)
				return tick - burst.start > 6;
			return !(entity instanceof LivingEntity living) || !living.isAlive() || !entity.getUUID().equals(burst.value.target());
		});
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		// Drawing happens only in the after-particles stage, so the map is never walked twice per
		// frame.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES)
			return;
		levelChanged();
		if (level == null || bursts.isEmpty())
			return;

		Minecraft mc = Minecraft.getInstance();
		Vec3 camera = event.getCamera().getPosition();

		// Nearest bursts first, so the fixed draw budget goes to what the local
		// player sees.
		var draws = new java.util.ArrayList<Draw>();
		for (Burst burst : bursts.values()) {
			Entity entity = level.getEntity(burst.value.entityId());
			if (!(entity instanceof LivingEntity living) || !living.isAlive()
					|| living.isInvisible() || !entity.getUUID().equals(burst.value.target()))
				continue;
			double distance = living.distanceToSqr(camera);
			// The comparison uses squared distance, so the limit is 64 blocks.
			if (distance > 64 * 64)
				continue;
			draws.add(new Draw(burst, living, distance));
		}
		draws.sort(Comparator.comparingDouble(Draw::distance));

		float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		Matrix4f matrix = event.getPoseStack().last().pose();
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		int count = 0;
		for (Draw entry : draws) {
			// The budget counts drawn entries in nearest-first order, so farther targets are cut.
			if (count++ >= MAX_DRAW)
				break;
			LivingEntity target = entry.target;
			// Age is in fractional ticks so the animation stays smooth between ticks.
			double age = tick + partial - entry.burst.start;
			boolean firstPerson = target == mc.player && mc.options.getCameraType().isFirstPerson();

			// Positions are interpolated and made camera-relative to match the pose matrix.
			double x = Mth.lerp(partial, target.xo, target.getX()) - camera.x;
			double y = Mth.lerp(partial, target.yo, target.getY()) - camera.y;
			double z = Mth.lerp(partial, target.zo, target.getZ()) - camera.z;
			// Sizes are clamped so tiny or huge hitboxes still give a usable ring.
			double width = Math.clamp(target.getBbWidth(), 0.2D, 5D);
			double height = Math.clamp(target.getBbHeight(), 0.3D, 8D);
			draw(buffers, matrix, event.getCamera().rotation(), entry.burst.value, age, x, y, z, width, height, firstPerson);
		}
		// Each type is flushed here so the translucent geometry is drawn within this stage.
		buffers.endBatch(RUNES);
		buffers.endBatch(SEAL);
		buffers.endBatch(SHARD);
	}

	private static void draw(MultiBufferSource buffers, Matrix4f matrix, Quaternionf camera, BuffVisuals.Burst burst,
			double age, double x, double y, double z, double width, double height, boolean firstPerson) {
		int kind = burst.kind();
		// Tier 0 gets two rings; every other tier gets three.
		int rings = burst.tier() == 0 ? 2 : 3;
		double radius = width * 0.64D + 0.12D;
		// open rises from 0 to 1 over the first 4 ticks. life stays 1 until age 25, then falls to
		// 0 at 34; at age 29.5 it is (34-29.5)/9 = 0.5.
		double open = Math.clamp(age / 4.0D, 0D, 1D);
		double life = Math.clamp((DURATION - age) / 9.0D, 0D, 1D);
		// The owner's own burst in first person is drawn at 0.48 strength so it hides less of the
		// view.
		double alpha = open * life * (firstPerson ? 0.48D : 1D);

		VertexConsumer runes = buffers.getBuffer(RUNES);
		for (int ring = 0; ring < rings; ring++) {
			// Rings start 4 ticks apart and each climbs over 25 ticks. Progress runs to 1.12 so a
			// ring lingers at the top while it fades.
			double progress = (age - ring * 4D) / 25D;
			if (progress < 0 || progress > 1.12D)
				continue;
			double clamped = Math.clamp(progress, 0D, 1D);
			// Smoothstep easing: the ring starts and ends its climb slowly.
			double eased = clamped * clamped * (3D - 2D * clamped);
			double ringY = y + 0.045D + height * eased;
			// A ring fades in over progress 0 to 0.125 and fades out from about 0.953 to 1.12.
			double ringAlpha = alpha * Math.clamp(progress * 8D, 0D, 1D)
					* Math.clamp((1.12D - progress) * 6D, 0D, 1D);
			// The radius scale is 0.88 at both ends of the climb and 1.10 halfway.
			double swell = 0.88D + 0.22D * Math.sin(clamped * Math.PI);
			// Odd rings spin the other way and are offset by their index in radians, so the
			// patterns don't line up.
			band(runes, matrix, x, ringY, z, radius * swell, Math.max(0.055D, height * 0.065D),
					age * 0.07D * (ring % 2 == 0 ? 1D : -1D) + ring,
					ring % 2 == 0 ? PRIMARY[kind] : SECONDARY[kind], (int) (215D * ringAlpha));
		}

		// The seal fades between ages 10 and 19. Its radius grows from 0.80 to 1.02 times the base
		// over the first 10 ticks.
		double sealAlpha = Math.clamp((19D - age) / 9.0D, 0D, 1D) * open;
		if (sealAlpha > 0) {
			flat(buffers.getBuffer(SEAL), matrix, x, y + 0.025D, z, radius * (0.80D + Math.min(age, 10D) * 0.022D),
					-age * 0.025D, SECONDARY[kind], (int) (155D * sealAlpha * (firstPerson ? 0.60D : 1D)));
		}

		VertexConsumer shards = buffers.getBuffer(SHARD);
		// Tier 2 gets nine shards; other tiers get six.
		int shardCount = burst.tier() == 2 ? 9 : 6;
		for (int i = 0; i < shardCount; i++) {
			// Each shard is 3.3 ticks further along its 29-tick rise. Once past 1.3 it is skipped,
			// and from 1 onward its sine fade is zero.
			double progress = (age + i * 3.3D) / 29.0D;
			if (progress > 1.3D)
				continue;
			double clamped = Math.clamp(progress, 0D, 1D);
			// A 2.399-radian step per index spreads shards around the circle, while age turns them
			// slowly.
			double angle = i * 2.399D + age * 0.035D;
			double horizontal = radius * 0.94D;
			double shardAlpha = alpha * Math.max(0D, Math.sin(clamped * Math.PI));
			billboard(shards, matrix, camera,
					x + Math.cos(angle) * horizontal, y + 0.06D + height * clamped,
					z + Math.sin(angle) * horizontal, Math.clamp(width * 0.038D, 0.022D, 0.070D),
					Math.clamp(height * 0.060D, 0.035D, 0.140D),
					i % 2 == 0 ? PRIMARY[kind] : SECONDARY[kind], (int) (220D * shardAlpha));
		}
	}

	/**
	 * Emissive translucent entity type, with the outline flag off.
	 */
	private static RenderType material(String name) {
		return RenderType.entityTranslucentEmissive(
				ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/" + name + ".png"), false);
	}

	/**
	 * Builds a vertical band from 24 quads of 15 degrees each. The texture's u coordinate wraps
	 * once around the ring; v runs from 1 at the bottom to 0 at the top.
	 */
	private static void band(VertexConsumer v, Matrix4f m, double cx, double cy, double cz, double radius, double height,
			double offset, int color, int alpha) {
		int segments = 24;
		for (int i = 0; i < segments; i++) {
			double a = i * Math.PI / 12D + offset;
			double b = (i + 1) * Math.PI / 12D + offset;
			double ax = cx + Math.cos(a) * radius;
			double az = cz + Math.sin(a) * radius;
			double bx = cx + Math.cos(b) * radius;
			double bz = cz + Math.sin(b) * radius;
			float u0 = i / 24F;
			float u1 = (i + 1) / 24F;
			vertex(v, m, ax, cy - height / 2D, az, u0, 1, color, alpha);
			vertex(v, m, bx, cy - height / 2D, bz, u1, 1, color, alpha);
			vertex(v, m, bx, cy + height / 2D, bz, u1, 0, color, alpha);
			vertex(v, m, ax, cy + height / 2D, az, u0, 0, color, alpha);
		}
	}

	/**
	 * Builds a horizontal square whose corners are the centre plus a rotated (±radius, ±radius)
	 * offset, so the half-side equals the radius.
	 */
	private static void flat(VertexConsumer v, Matrix4f m, double cx, double cy, double cz, double radius,
			double rotation, int color, int alpha) {
		double cos = Math.cos(rotation) * radius;
		double sin = Math.sin(rotation) * radius;
		vertex(v, m, cx - cos + sin, cy, cz - sin - cos, 0, 0, color, alpha);
		vertex(v, m, cx + cos + sin, cy, cz + sin - cos, 1, 0, color, alpha);
		vertex(v, m, cx + cos - sin, cy, cz + sin + cos, 1, 1, color, alpha);
		vertex(v, m, cx - cos - sin, cy, cz - sin + cos, 0, 1, color, alpha);
	}

	/**
	 * Rotating the x and y axes by the camera rotation makes the quad face the viewer. width and
	 * height are half extents.
	 */
	private static void billboard(VertexConsumer v, Matrix4f m, Quaternionf camera, double cx, double cy, double cz,
			double width, double height, int color, int alpha) {
		Vector3f right = new Vector3f((float) width, 0, 0).rotate(camera);
		Vector3f up = new Vector3f(0, (float) height, 0).rotate(camera);
		vertex(v, m, cx - right.x - up.x, cy - right.y - up.y, cz - right.z - up.z, 0, 1, color, alpha);
		vertex(v, m, cx + right.x - up.x, cy + right.y - up.y, cz + right.z - up.z, 1, 1, color, alpha);
		vertex(v, m, cx + right.x + up.x, cy + right.y + up.y, cz + right.z + up.z, 1, 0, color, alpha);
		vertex(v, m, cx - right.x + up.x, cy - right.y + up.y, cz - right.z + up.z, 0, 0, color, alpha);
	}

	/**
	 * Light 15<<20 | 15<<4 packs full block and sky light so effects glow in darkness. Alpha is
	 * clamped to 0..255, and the normal points up.
	 */
	private static void vertex(VertexConsumer v, Matrix4f m, double x, double y, double z, float u, float vv, int color, int alpha) {
		v.addVertex(m, (float) x, (float) y, (float) z)
				.setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, Math.clamp(alpha, 0, 255))
				.setUv(u, vv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15 << 20 | 15 << 4)
				.setNormal(0, 1, 0);
	}
}
