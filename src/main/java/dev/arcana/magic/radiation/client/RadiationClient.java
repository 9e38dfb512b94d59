/*
 * Tracks radiation zones sent from the server and draws them each frame as ground circles, sky
 * seals, glows and particles. Zone updates arrive through the callback registered at client setup
 * and are kept in two insertion-ordered maps: live fields by id, and recently ended ids. The tick
 * handler expires fields, and the render handler filters, fades and sorts them before drawing them
 * in several batched passes. All state is static and tied to the current client level; `current()`
 * wipes it whenever the level changes, and the frame counters it keeps are read back by `debug()`.
 */
package dev.arcana.magic.radiation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.radiation.RadiationVisuals;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RadiationClient {
	/**
	 * Packed RGB colours: DARK is used in the outline pass, PALE in the additive pass, and GREEN
	 * for glows and haze.
	 */
	private static final int PALE = 0xD6EC89, GREEN = 0xA7CE64, DARK = 0x17200C;
	private static final Vec3 UP = new Vec3(0, 1, 0);
	/**
	 * Separate material used only for the decay-floor dust billboards.
	 */
	private static final RenderType SOOT = FireGeometry.material("arcana_radiation_soot", "light_orb", false);
	/**
	 * Insertion order makes the first key the oldest-inserted field, which `receive` evicts once
	 * 64 are stored; replacing a value keeps the key's original position.
	 */
	private static final Map<UUID, Field> fields = new LinkedHashMap<>();
	/**
	 * Ids whose end message (phase 2) arrived, mapped to the game time of that message, so late or
	 * reordered updates for them are refused; capped at 256 entries and dropped after 2600 ticks.
	 */
	private static final Map<UUID, Long> ended = new LinkedHashMap<>();
	/**
	 * The level the stored state belongs to, compared by reference in `current()`.
	 */
	private static ClientLevel level;
	/**
	 * Per-frame counters reset at the start of each draw and reported by `debug()`; hazeStrands,
	 * ashBits and decayFragments also act as per-frame budgets shared across all zones.
	 */
	private static int renderedFields, renderedSkySeals, ashBits, hazeStrands, decayFragments;
	private static double farthestCenter;
	private RadiationClient() {}

	@SubscribeEvent
	public static void setup(FMLClientSetupEvent event) {
		// Deferred to the main thread; from then on every zone update is passed to `receive`.
		event.enqueueWork(() -> RadiationVisuals.clientReceiver(RadiationClient::receive));
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	@SubscribeEvent
	public static void respawn(ClientPlayerNetworkEvent.Clone event) {
		// A Clone event (respawn or dimension change) discards all tracked zones, like logout.
		clear();
	}

	private static void clear() {
		fields.clear();
		ended.clear();
		level = null;
		renderedFields = renderedSkySeals = ashBits = hazeStrands = decayFragments = 0;
		farthestCenter = 0.0;
	}

	/**
	 * Called first by `receive`, `tick`, `draw` and `debug`; any change of level object, including
	 * to or from null, clears everything so zones from an old level are never drawn in a new one.
	 */
	private static void current() {
		ClientLevel next = Minecraft.getInstance().level;
		if (level != next) {
			clear();
			level = next;
		}
	}

	private static void receive(RadiationVisuals.Zone value) {
		current();
		// Zones for another dimension are dropped, as is everything while no level is loaded.
		if (level == null || !level.dimension().location().equals(value.dimension())) return;
		Field old = fields.get(value.id());
		// Phase 2 ends a zone: its id is recorded with the current time, the oldest ended ids are
		// evicted past 256, and an existing field starts closing; the `closing < 0` check keeps
		// the first end time so repeated end messages do not restart the fade.
		if (value.phase() == 2) {
			ended.put(value.id(), level.getGameTime());
			while (ended.size() > 256) ended.remove(ended.keySet().iterator().next());
			if (old != null && old.closing < 0) old.closing = level.getGameTime();
			return;
		}
		// Refuses updates for ended ids and updates older than what is stored: a lower phase or an
		// earlier start. For example, a stored phase 1 ignores a late phase 0; an equal phase and
		// start replaces the value.
		if (ended.containsKey(value.id()) || old != null && (old.value.phase() > value.phase() || old.value.started() > value.started()))
			return;
		if (old == null) {
			// At 64 fields the oldest-inserted one is evicted before the new one is added.
			if (fields.size() >= 64) fields.remove(fields.keySet().iterator().next());
			fields.put(value.id(), new Field(value));
		} else old.value = value;
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		current();
		// While paused, nothing is expired.
		if (level == null || Minecraft.getInstance().isPaused()) return;
		long now = level.getGameTime();
		// A field is removed 25 ticks after its own end time, or more than 12 ticks after closing,
		// which matches the 12-tick close fade in `visible`. Example: started 100, duration 200,
		// removed at tick 326.
		fields.values().removeIf(field -> now > field.value.started() + field.value.duration() + 25
				|| field.closing >= 0 && now - field.closing > 12);
		ended.values().removeIf(time -> now - time > 2600);
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		// Drawing happens only at the AFTER_PARTICLES stage, so once per frame.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
		GuardClient.draw("Radiation (effects)", event.getPoseStack(), () -> draw(event));
	}

	private static void draw(RenderLevelStageEvent event) {
		current();
		// Counters are reset before the early returns so `debug()` reports zeros on frames that
		// draw nothing.
		decayFragments = hazeStrands = ashBits = renderedSkySeals = renderedFields = 0;
		farthestCenter = 0.0;
		if (level == null || fields.isEmpty()) return;
		Minecraft mc = Minecraft.getInstance();
		Vec3 camera = event.getCamera().getPosition();
		// Adding the partial tick keeps animation smooth between game ticks.
		double now = (double) level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
		List<Draw> visible = visible(camera, now);
		if (visible.isEmpty()) return;
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		Matrix4f matrix = event.getPoseStack().last().pose();
		Quaternionf eye = event.getCamera().rotation();
		float fogStart = RenderSystem.getShaderFogStart();
		float fogEnd = RenderSystem.getShaderFogEnd();
		// A copy of the projection, so the original can be restored in the finally block even if a
		// draw throws.
		Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
		VertexSorting sorting = RenderSystem.getVertexSorting();
		try {
			// Fog is pushed out to 1024–2048 blocks so far seals are not fogged away; the old
			// values are restored afterwards.
			RenderSystem.setShaderFogStart(1024.0F);
			RenderSystem.setShaderFogEnd(2048.0F);

			// push the far plane out to 2048 so distant sky seals are not clipped
			double near = projection.m32() / (projection.m22() - 1.0F);
			// For a standard OpenGL perspective matrix, m32/(m22−1) gives the near plane and
			// m32/(m22+1) gives the far plane.
			double far = projection.m32() / (projection.m22() + 1.0F);
			// The matrix is rewritten only when it looks like a normal perspective (m23 ≈ −1) with
			// a small near plane and a far plane under 2048; the new m22 and m32 keep the same
			// near plane and set the far plane to 2048.
			if (near > 0 && near < 10 && far > 0 && far < 2048
					&& Math.abs(projection.m23() + 1.0F) < 0.01)
				RenderSystem.setProjectionMatrix(new Matrix4f(projection).m22(
						(float) (-(2048 + near) / (2048 - near))).m32(
						(float) (-4096 * near / (2048 - near))), sorting);

			// The outline pass goes first, using dark, wider strokes and the body stains; then the
			// additive pass draws pale strokes and haze on top. Each batch is ended before the
			// next one begins, which fixes the layering order.
			for (boolean outline : new boolean[] {true, false}) {
				RenderType material = outline ? FireGeometry.Materials.SHEET : FireGeometry.Materials.SHEET_ADD;
				var vertices = buffers.getBuffer(material);
				for (Draw draw : visible) {
					RadiationVisuals.Zone value = draw.field.value;
					Vec3 at = value.center().subtract(camera);
					if (outline) body(vertices, matrix, draw, camera, now);
					// Kind 1 is a sky seal; any other kind is a ground circle, with kind 2 using
					// the decay-floor variant.
					if (value.kind() == 1) sky(vertices, matrix, at, value.radius(), now, draw.alpha, draw.spread, outline);
					else ground(vertices, matrix, at, value.radius(), now, draw.alpha, draw.spread, value.kind() == 2, outline);
					// Haze appears only in the additive pass, for active (phase 1) zones that are
					// not decay floors.
					if (!outline && value.phase() == 1 && value.kind() != 2) haze(vertices, matrix, value, camera, now, draw.alpha);
				}
				buffers.endBatch(material);
			}

			var lights = buffers.getBuffer(FireGeometry.Materials.GLOW);
			for (Draw draw : visible) light(lights, matrix, eye, draw, camera);
			buffers.endBatch(FireGeometry.Materials.GLOW);

			var dust = buffers.getBuffer(SOOT);
			// Only decay floors (kind 2) raise dust.
			for (Draw draw : visible) if (draw.field.value.kind() == 2) dust(dust, matrix, eye, draw, camera);
			buffers.endBatch(SOOT);

			var fragments = buffers.getBuffer(FireGeometry.Materials.SHEET);
			// Falling ash is drawn only while the camera's block can see the sky.
			boolean underSky = level.canSeeSky(BlockPos.containing(camera));
			for (Draw draw : visible) {
				RadiationVisuals.Zone value = draw.field.value;
				if (value.phase() == 1 && value.kind() == 1 && underSky) ash(fragments, matrix, value, camera, now, draw.alpha);
				if (value.phase() == 1 && value.kind() == 2) decay(fragments, matrix, value, camera, now, draw.alpha, draw.age);
				// Every drawn zone is counted, and the farthest centre is kept for `debug()`.
				renderedFields++;
				if (value.kind() == 1) renderedSkySeals++;
				farthestCenter = Math.max(farthestCenter, value.center().distanceTo(camera));
			}
			buffers.endBatch(FireGeometry.Materials.SHEET);
		} finally {
			RenderSystem.setProjectionMatrix(projection, sorting);
			RenderSystem.setShaderFogStart(fogStart);
			RenderSystem.setShaderFogEnd(fogEnd);
		}
	}

	/**
	 * Keeps zones within radius+168 blocks horizontally and 300 vertically that have already
	 * started. Phase 0 fades in over 7 ticks, and phase 1 fades out over the last 22 ticks of its
	 * duration. A closing field is further faded to zero over 12 ticks. During phase 0, spread
	 * eases out cubically from 0.08 to 1.0; for example, progress 0.5 gives 0.08 + 0.92·0.875 =
	 * 0.885.
	 */
	private static List<Draw> visible(Vec3 camera, double now) {
		var result = new ArrayList<Draw>();
		for (Field field : fields.values()) {
			RadiationVisuals.Zone value = field.value;
			double dx = value.center().x - camera.x, dz = value.center().z - camera.z;
			double margin = value.radius() + 168.0;
			if (dx * dx + dz * dz > margin * margin || Math.abs(value.center().y - camera.y) > 300) continue;
			double age = now - value.started();
			if (age < 0) continue;
			double fade = value.phase() == 0 ? smooth(age / 7.0) : smooth((value.duration() - age) / 22.0);
			if (field.closing >= 0) fade *= smooth(1.0 - (now - field.closing) / 12.0);
			if (fade <= 0) continue;
			double progress = value.phase() == 0 ? Math.clamp(age / value.duration(), 0.0, 1.0) : 1.0;
			double spread = 0.08 + 0.92 * (1.0 - Math.pow(1.0 - progress, 3.0));
			result.add(new Draw(field, age, (float) (fade * 0.85), spread));
		}
		// Sorted by distance to the zone's edge (0 when the camera is inside), and only the
		// nearest 12 are kept.
		result.sort(Comparator.comparingDouble((Draw draw) -> Math.max(0.0,
				draw.field.value.center().distanceTo(camera) - draw.field.value.radius())));
		return result.size() > 12 ? result.subList(0, 12) : result;
	}

	/**
	 * Draws a spinning ground circle: an outer ring, a counter-spinning inner ring at 0.82r, eight
	 * spokes at 45° with band arcs at 1.08r, and either an emblem or decay cracks. The outline
	 * pass sits slightly lower and is 2.4× wider, so dark edges show around the pale strokes.
	 */
	private static void ground(VertexConsumer v, Matrix4f m, Vec3 at, double radius, double clock,
			float alpha, double spread, boolean decay, boolean outline) {
		double r = radius * spread, spin = clock * 0.014;
		double width = Math.max(0.035, radius * 0.012);
		int color = outline ? DARK : PALE;
		float a = outline ? alpha * 0.72F : alpha;
		Vec3 center = at.add(0, outline ? 0.035 : 0.055, 0);
		double w = width * (outline ? 2.4 : 1.0);
		ring(v, m, center, r, w, spin, color, a, 96);
		ring(v, m, center.add(0, 0.01, 0), r * 0.82, w * 0.55, -spin, color, a * 0.7F, 64);
		for (int i = 0; i < 8; i++) {
			double angle = Math.PI * i / 4.0 + spin;
			FireGeometry.band(v, m, center.add(0, 0.02, 0), UP, r * 1.08, w * 0.6,
					angle, color, a * 0.9F, 96, 0.082);
			Vec3 inner = center.add(Math.cos(angle) * r * 0.66, 0.02, Math.sin(angle) * r * 0.66);
			Vec3 outer = center.add(Math.cos(angle) * r * 0.91, 0.02, Math.sin(angle) * r * 0.91);
			line(v, m, inner, outer, w * 0.8, color, a * 0.8F);
		}
		// Decay floors get 12 cracks instead of the emblem; each crack bends through a midpoint
		// offset by 0.18 rad, and its angle wobbles by up to ±0.15 rad over time.
		if (!decay) emblem(v, m, center, r * 0.40, spin * -0.5, color, a, outline);
		else for (int i = 0; i < 12; i++) {
			double angle = Math.PI * i / 6.0 + 0.15 * Math.sin(clock * 0.025 + i);
			Vec3 start = center.add(Math.cos(angle) * r * 0.12, 0.02, Math.sin(angle) * r * 0.12);
			Vec3 middle = center.add(Math.cos(angle + 0.18) * r * 0.50, 0.02, Math.sin(angle + 0.18) * r * 0.50);
			Vec3 end = center.add(Math.cos(angle) * r * 0.94, 0.02, Math.sin(angle) * r * 0.94);
			line(v, m, start, middle, w * 0.55, color, a * 0.6F);
			line(v, m, middle, end, w * 0.4, color, a * 0.5F);
		}
	}

	/**
	 * Height of the seal above the zone centre; for example, radius 20 gives 19 blocks and radius
	 * 100 gives 61.
	 */
	static double skyHeight(double radius) { return radius < 40 ? 9.0 + radius * 0.5 : 45.0 + radius * 0.16; }
	/**
	 * Vertical gap between seal layers, capped at 3; for example, radius 8 gives 2.
	 */
	static double skyStep(double radius) { return Math.min(3.0, radius * 0.25); }

	/**
	 * Draws three stacked rings, each 23% smaller than the one below, with alternating spin
	 * directions. The base layer carries 48 tick marks and the others 32; each tick is a radial
	 * stroke with a tangent hook, and every even tick gets a second hook. The additive pass sits
	 * 0.04 lower than the outline.
	 */
	private static void sky(VertexConsumer v, Matrix4f m, Vec3 at, double radius, double clock,
			float alpha, double spread, boolean outline) {
		double r = radius * spread, height = skyHeight(radius), step = skyStep(radius);
		double spin = clock * 0.0018;
		int color = outline ? DARK : PALE;
		float a = alpha * (outline ? 0.82F : 0.72F);
		for (int layer = 0; layer < 3; layer++) {
			double rr = r * (1.0 - layer * 0.23), width = (0.2 + radius * 0.0025) * (outline ? 2.6 : 1.0);
			double turn = spin * (layer % 2 == 0 ? 1 : -1);
			Vec3 center = at.add(0, height + layer * step + (outline ? 0 : -0.04), 0);
			ring(v, m, center, rr, width, turn, color, a, 160);
			ring(v, m, center, rr * 0.965, width * 0.45, -turn, color, a * 0.65F, 160);
			int count = layer == 0 ? 48 : 32;
			for (int i = 0; i < count; i++) {
				double angle = turn + Math.PI * 2.0 * i / count;
				double size = Math.max(0.4, rr * 0.019);
				Vec3 p = center.add(Math.cos(angle) * rr * 0.92, 0, Math.sin(angle) * rr * 0.92);
				Vec3 radial = new Vec3(Math.cos(angle) * size, 0, Math.sin(angle) * size);
				Vec3 tangent = new Vec3(-Math.sin(angle) * size * 0.75, 0, Math.cos(angle) * size * 0.75);
				line(v, m, p.subtract(radial), p.add(radial), width * 0.75, color, a * 0.85F);
				line(v, m, p.add(radial), p.add(tangent), width * 0.65, color, a * 0.85F);
				if (i % 2 == 0) line(v, m, p.subtract(radial), p.subtract(tangent), width * 0.6, color, a * 0.85F);
			}
		}

		// sigil hanging above the ring layers
		Vec3 center = at.add(0, height + 9.0, 0);
		emblem(v, m, center, r * 0.24, -spin, color, a, outline);
		// Six slanted strokes hang 2 to 6 blocks below the sigil, running from 0.33r out to 0.77r
		// and rotated 60°.
		for (int i = 0; i < 6; i++) {
			double angle = Math.PI * i / 3.0 + spin;
			Vec3 start = center.add(Math.cos(angle) * r * 0.33, -2, Math.sin(angle) * r * 0.33);
			Vec3 end = center.add(Math.cos(angle + Math.PI / 3) * r * 0.77, -6,
					Math.sin(angle + Math.PI / 3) * r * 0.77);
			line(v, m, start, end, (0.12 + radius * 0.0008) * (outline ? 2.5 : 1.0), color, a * 0.42F);
		}
	}

	/**
	 * Draws a small centre ring, three rotating arcs, and for each arc two straight spokes from
	 * 0.31 to 0.87 of the radius; the stroke is never thinner than 0.035.
	 */
	private static void emblem(VertexConsumer v, Matrix4f m, Vec3 at, double radius, double spin,
			int color, float alpha, boolean outline) {
		double stroke = Math.max(0.035, radius * 0.023) * (outline ? 2.3 : 1.0);
		ring(v, m, at, radius * 0.19, stroke, 0, color, alpha, 32);
		for (int i = 0; i < 3; i++) {
			double angle = spin + i * Math.PI * 2.0 / 3.0;
			FireGeometry.band(v, m, at, UP, radius * 0.67, stroke * 1.3,
					angle, color, alpha, 96, 0.19);
			for (double end : new double[] {angle, angle + 1.1938052083641213}) {
				line(v, m, at.add(Math.cos(end) * radius * 0.31, 0, Math.sin(end) * radius * 0.31),
						at.add(Math.cos(end) * radius * 0.87, 0, Math.sin(end) * radius * 0.87),
						stroke, color, alpha);
			}
		}
	}

	/**
	 * Skipped beyond radius+55 blocks or once 72 strands have been drawn this frame. The radius is
	 * capped at 18. Each of the 6 strands is a half circle of 18 segments whose height bobs over
	 * time.
	 */
	private static void haze(VertexConsumer v, Matrix4f m, RadiationVisuals.Zone value,
			Vec3 camera, double clock, float alpha) {
		double distance = value.center().distanceTo(camera);
		if (distance > value.radius() + 55 || hazeStrands >= 72) return;
		double radius = Math.min(value.radius(), 18.0), height = value.kind() == 1 ? 1.6 : 1.1;
		Vec3 center = value.center();
		// For sky seals, haze shows only while the camera is horizontally inside the zone, and it
		// is centred on the camera at the zone's height.
		if (value.kind() == 1) {
			double dx = camera.x - center.x, dz = camera.z - center.z;
			double d = Math.sqrt(dx * dx + dz * dz);
			if (d > value.radius()) return;
			center = new Vec3(camera.x, center.y, camera.z);
		}
		center = center.subtract(camera);
		for (int strand = 0; strand < 6 && hazeStrands < 72; strand++) {
			double spin = clock * 0.008 + strand * Math.PI / 3.0;
			for (int i = 0; i < 18; i++) {
				double a = spin + Math.PI * i / 18.0, b = spin + Math.PI * (i + 1) / 18.0;
				double ra = radius * (0.5 + 0.07 * strand) * (1 + 0.07 * Math.sin(clock * 0.01 + i));
				Vec3 from = center.add(Math.cos(a) * ra, 0.12 + height * (0.5 + 0.5 * Math.sin(a * 2 + clock * 0.017)),
						Math.sin(a) * ra);
				Vec3 to = center.add(Math.cos(b) * ra, 0.12 + height * (0.5 + 0.5 * Math.sin(b * 2 + clock * 0.017)),
						Math.sin(b) * ra);
				line(v, m, from, to, 0.04 + 0.012 * strand, GREEN, alpha * 0.12F);
			}
			hazeStrands++;
		}
	}

	/**
	 * Scatters flakes over a 3×3 grid of 24-block tiles around the camera, with 24 candidates per
	 * tile. Each flake is hashed from the zone, tile and index, so flakes stay fixed in the world
	 * as the camera crosses tiles. At most 384 flakes are drawn per frame across all zones.
	 */
	private static void ash(VertexConsumer v, Matrix4f m, RadiationVisuals.Zone value,
			Vec3 camera, double clock, float alpha) {
		int tileX = (int) Math.floor(camera.x / 24.0), tileZ = (int) Math.floor(camera.z / 24.0);
		double top = skyHeight(value.radius()), lit = lit(camera);
		long seed = value.id().getLeastSignificantBits();
		for (int x = tileX - 1; x <= tileX + 1; x++) {
			for (int z = tileZ - 1; z <= tileZ + 1; z++) {
				for (int i = 0; i < 24 && ashBits < 384; i++) {
					long n = seed ^ x * 73428767L ^ z * 912931L ^ i * 19349663L;
					double xx = x * 24 + unit(n) * 24, zz = z * 24 + unit(n + 17) * 24;
					double dx = xx - value.center().x, dz = zz - value.center().z;
					if (dx * dx + dz * dz > value.radius() * value.radius()) continue;
					// The fall fraction cycles from 0 to 1, so each flake drops from the seal
					// height to 0.25 above the centre and then wraps back to the top.
					double fall = (unit(n + 31) + clock * (0.0025 + unit(n + 43) * 0.0017)) % 1.0;
					double yy = value.center().y + 0.25 + (1 - fall) * top;
					double drift = Math.sin(clock * 0.017 + unit(n + 53) * 6.28) * 0.8;
					Vec3 position = new Vec3(xx + drift, yy, zz - drift * 0.5).subtract(camera);
					double distance = position.length();
					if (distance > 70) continue;
					// Fully visible up to 50 blocks and gone at 70; also faded out between 2.2 and
					// 0.6 blocks from the camera.
					float fade = alpha * (float) (Math.clamp((70 - distance) / 20, 0, 1)
							* Math.clamp((distance - 0.6) / 1.6, 0, 1));
					if (fade <= 0.01F) continue;

					double size = 0.040 + unit(n + 67) * 0.065, spin = clock * 0.035 + unit(n + 79) * 6.28;
					Vec3 right = new Vec3(Math.cos(spin) * size, Math.sin(spin) * size * 0.5, Math.sin(spin) * size);
					Vec3 up = new Vec3(-Math.sin(spin) * size, Math.cos(spin) * size, 0);
					// Index divisible by 4 gives the light colour, otherwise divisible by 3 gives
					// the mid colour, and the rest get the dark one; all are tinted by light at
					// the camera.
					int color = FireGeometry.tint(i % 4 == 0 ? 0xBAC28B : i % 3 == 0 ? 0x7C8063 : 0x30362C, lit);
					FireGeometry.quad(v, m, position, right, up, 0, 1, color, fade * 0.9F);
					FireGeometry.quad(v, m, position, new Vec3(-right.z, right.y, right.x), up, 0, 1,
							color, fade * 0.65F);
					ashBits++;
				}
			}
		}
	}

	/**
	 * Up to 36 fragments per zone within 80 blocks, with a budget of 108 per frame. Taking the
	 * square root of a uniform value spreads them evenly over the disc's area. Alpha follows
	 * sin(π·phase), so it is zero at both ends of the cycle and the wrap is hidden.
	 */
	private static void decay(VertexConsumer v, Matrix4f m, RadiationVisuals.Zone value,
			Vec3 camera, double clock, float alpha, double age) {
		if (value.center().distanceTo(camera) > 80) return;
		double lit = lit(value.center());
		for (int i = 0; i < 36 && decayFragments < 108; i++) {
			long seed = value.id().getLeastSignificantBits() ^ i * 319187L;
			double angle = unit(seed) * Math.PI * 2.0;
			double r = Math.sqrt(unit(seed + 5)) * value.radius();
			double phase = (unit(seed + 9) + age * 0.032) % 1.0;
			Vec3 at = value.center().add(Math.cos(angle) * r, 0.05 + Math.sin(phase * Math.PI) * 0.7 - phase * 0.4,
					Math.sin(angle) * r).subtract(camera);
			FireGeometry.chunk(v, m, at, 0.045 + unit(seed + 13) * 0.075, clock * 0.06 + i,
					FireGeometry.tint(i % 3 == 0 ? 0x77874B : 0x242C1C, lit),
					alpha * (float) Math.sin(phase * Math.PI));
			decayFragments++;
		}
	}

	/**
	 * Dark stains drawn in the outline pass. A sky seal gets a single cloud stain above its
	 * layers, raised by up to 10.5 blocks. Ground zones get a main stain plus nine pulsing
	 * blotches within 0.72r, each snapped to nearby terrain.
	 */
	private static void body(VertexConsumer v, Matrix4f m, Draw draw, Vec3 camera, double clock) {
		RadiationVisuals.Zone value = draw.field.value;
		double r = value.radius() * draw.spread;
		long seed = value.id().getLeastSignificantBits();
		if (value.kind() == 1) {
			Vec3 cloud = value.center().add(0, skyHeight(value.radius()) +
					Math.min(10.5, value.radius() * 0.8), 0);
			stain(v, m, cloud.subtract(camera), r * 1.1, shade(0x262D1E, cloud),
					draw.alpha * 0.26F, 64);
			return;
		}
		boolean decay = value.kind() == 2;
		int rgb = shade(decay ? 0x2E2717 : 0x394A1B, value.center());
		stain(v, m, value.center().subtract(camera).add(0, 0.012, 0), r * 1.05, rgb,
				draw.alpha * (decay ? 0.30F : 0.22F), 48);
		for (int i = 0; i < 9; i++) {
			double angle = unit(seed + i * 131L) * Math.PI * 2.0, d = Math.sqrt(unit(seed + i * 137L)) * r * 0.72;
			double x = value.center().x + Math.cos(angle) * d, z = value.center().z + Math.sin(angle) * d;
			double size = r * (0.20 + 0.18 * unit(seed + i * 139L)) *
					(1 + 0.07 * Math.sin(clock * 0.031 + i * 1.7));
			stain(v, m, new Vec3(x, ground(x, value.center().y, z) + 0.012, z).subtract(camera),
					size, rgb, draw.alpha * 0.26F, 20);
		}
	}

	/**
	 * Glow pass: halos and a central pool or crown, plus a flash and shockwave while the zone is
	 * active. Ground zones also emit rising motes while active and within r+48 blocks.
	 */
	private static void light(VertexConsumer v, Matrix4f m, Quaternionf eye, Draw draw, Vec3 camera) {
		RadiationVisuals.Zone value = draw.field.value;
		double r = value.radius() * draw.spread, age = draw.age;
		float a = draw.alpha;
		boolean active = value.phase() == 1;
		// The pulse swings between 0.70 and 1.0.
		float pulse = (float) (0.85 + 0.15 * Math.sin(age * 0.09));
		if (value.kind() == 1) {
			Vec3 at = value.center().add(0, skyHeight(value.radius()), 0).subtract(camera);
			double step = skyStep(value.radius());
			double crown = Math.min(9.0, value.radius() * 0.7);
			for (int layer = 0; layer < 3; layer++)
				halo(v, m, at.add(0, layer * step, 0), r * (1 - layer * 0.23),
						r * 0.05, GREEN, a * 0.20F * pulse, 128);
			FireGeometry.billboard(v, m, at.add(0, crown, 0), eye, r * 0.32, r * 0.32, 0,
					0, 1, GREEN, a * 0.30F * pulse);
			if (active) {
				// Flash size is the smaller of 10+0.06r and 1.5+0.9r; for example, r=5 gives
				// min(10.3, 6) = 6.
				flash(v, m, eye, at.add(0, crown, 0), age, PALE, Math.min(10 + r * 0.06, 1.5 + r * 0.90));
				wave(v, m, at, r, age, PALE, a);
			}
			return;
		}

		boolean decay = value.kind() == 2;
		Vec3 at = value.center().subtract(camera).add(0, 0.05, 0);
		halo(v, m, at, r, Math.max(0.4, r * 0.07), GREEN, a * (decay ? 0.20F : 0.32F) * pulse, 72);
		pool(v, m, at, r * (decay ? 0.75 : 0.55), decay ? 0x93A058 : GREEN,
				a * (decay ? 0.14F : 0.26F) * pulse);
		if (active) {
			flash(v, m, eye, at.add(0, 0.5, 0), age, PALE, 1.2 + r * 0.08);
			wave(v, m, at, r, age, PALE, a);
		}
		if (!active || value.center().distanceTo(camera) > r + 48) return;

		long seed = value.id().getLeastSignificantBits();
		int count = decay ? 10 : 16;
		for (int i = 0; i < count; i++) {
			double angle = unit(seed + i * 211L) * Math.PI * 2.0;
			double d = Math.sqrt(unit(seed + i * 223L)) * r * 0.92;
			double rise = (unit(seed + i * 227L) + age * (0.011 + 0.009 * unit(seed + i * 229L))) % 1.0;
			double x = value.center().x + Math.cos(angle) * d, z = value.center().z + Math.sin(angle) * d;
			Vec3 p = new Vec3(x + Math.sin(age * 0.05 + i) * 0.15,
					ground(x, value.center().y, z) + 0.1 + rise * (decay ? 1.1 : 2.4), z).subtract(camera);
			// Motes fade out between 3 and 1 blocks from the camera.
			float near = (float) Math.clamp((p.length() - 1.0) / 2.0, 0.0, 1.0);
			float fade = a * near * (float) Math.sin(rise * Math.PI);
			double size = 0.045 + 0.040 * unit(seed + i * 233L);
			FireGeometry.billboard(v, m, p, eye, size, size, 0, 0, 1,
					decay ? 0xB9C27A : PALE, fade * 0.75F);
		}
	}

	/**
	 * Only for active zones within 72 blocks: 14 puffs rise 1.3 blocks and grow from 0.35 to 1.15
	 * over each cycle.
	 */
	private static void dust(VertexConsumer v, Matrix4f m, Quaternionf eye, Draw draw, Vec3 camera) {
		RadiationVisuals.Zone value = draw.field.value;
		if (value.phase() != 1 || value.center().distanceTo(camera) > 72) return;
		double r = value.radius();
		long seed = value.id().getLeastSignificantBits();
		int rgb = shade(0x4B4430, value.center());
		for (int i = 0; i < 14; i++) {
			double angle = unit(seed + i * 307L) * Math.PI * 2.0;
			double d = Math.sqrt(unit(seed + i * 311L)) * r * 0.9;
			double life = (unit(seed + i * 313L) + draw.age * (0.018 + 0.010 * unit(seed + i * 317L))) % 1.0;
			double x = value.center().x + Math.cos(angle) * d, z = value.center().z + Math.sin(angle) * d;
			Vec3 p = new Vec3(x, ground(x, value.center().y, z) + 0.15 + life * 1.3, z).subtract(camera);
			float near = (float) Math.clamp((p.length() - 1.2) / 2.5, 0.0, 1.0);
			double size = 0.35 + life * 0.8;
			FireGeometry.billboard(v, m, p, eye, size, size * 0.8, angle, 0, 1, rgb,
					draw.alpha * near * (float) Math.sin(life * Math.PI) * 0.32F);
		}
	}

	/**
	 * Plays during the first 14 ticks of age; reach eases out from 0.2r to 1.1r while alpha falls
	 * as (1−f)². For example, age 7 gives f 0.5 and a reach of 0.9875r.
	 */
	private static void wave(VertexConsumer v, Matrix4f m, Vec3 at, double radius, double age,
			int rgb, float alpha) {
		if (age < 0 || age >= 14) return;
		double f = age / 14.0, reach = radius * (0.20 + 0.90 * (1 - Math.pow(1 - f, 3)));
		halo(v, m, at, reach, radius * 0.08 * (1 - f) + 0.15, rgb,
				alpha * (float) Math.pow(1 - f, 2) * 0.9F, 72);
	}

	/**
	 * Plays during the first 6 ticks; size eases from 0.3 to 1.4 times the scale, and the flash is
	 * faded within 4 blocks of the camera.
	 */
	private static void flash(VertexConsumer v, Matrix4f m, Quaternionf eye, Vec3 at, double age,
			int rgb, double scale) {
		if (age < 0 || age >= 6) return;
		double f = age / 6.0, size = scale * (0.3 + 1.1 * (1 - Math.pow(1 - f, 3)));
		float near = (float) Math.clamp((at.length() - 1.0) / 3.0, 0.0, 1.0);
		FireGeometry.billboard(v, m, at, eye, size, size, 0, 0, 1, rgb,
				(float) (Math.pow(1 - f, 2) * 0.9) * near);
	}

	/**
	 * A single flat quad spanning the radius along x and z; it is skipped when nearly transparent
	 * or when the radius is not positive.
	 */
	private static void pool(VertexConsumer v, Matrix4f m, Vec3 at, double radius, int rgb, float alpha) {
		if (alpha <= 0.004F || radius <= 0) return;
		FireGeometry.quad(v, m, at, new Vec3(radius, 0, 0), new Vec3(0, 0, radius), 0, 1, rgb, alpha);
	}

	/**
	 * Each segment draws two quads, one inside and one outside the radius, with full alpha on the
	 * radius and zero at the edges, giving a soft ring; the inner edge never goes below zero.
	 */
	private static void halo(VertexConsumer v, Matrix4f m, Vec3 at, double radius, double width,
			int rgb, float alpha, int segments) {
		if (alpha <= 0.004F || radius <= 0) return;
		for (int i = 0; i < segments; i++) {
			double a = Math.PI * 2.0 * i / segments, b = Math.PI * 2.0 * (i + 1) / segments;
			Vec3 ra = new Vec3(Math.cos(a), 0, Math.sin(a)), rb = new Vec3(Math.cos(b), 0, Math.sin(b));
			for (int side = 0; side < 2; side++) {
				double edge = side == 0 ? Math.max(0, radius - width) : radius + width;
				FireGeometry.vertex(v, m, at.add(ra.scale(edge)), 0.5F, 0.5F, rgb, 0.0F);
				FireGeometry.vertex(v, m, at.add(ra.scale(radius)), 0.5F, 0.5F, rgb, alpha);
				FireGeometry.vertex(v, m, at.add(rb.scale(radius)), 0.5F, 0.5F, rgb, alpha);
				FireGeometry.vertex(v, m, at.add(rb.scale(edge)), 0.5F, 0.5F, rgb, 0.0F);
			}
		}
	}

	/**
	 * Each segment draws an opaque inner wedge out to 0.55r (a quad that repeats the centre, so
	 * effectively a triangle) and an outer quad fading to zero at the full radius.
	 */
	private static void stain(VertexConsumer v, Matrix4f m, Vec3 at, double radius, int rgb,
			float alpha, int segments) {
		if (alpha <= 0.004F || radius <= 0) return;
		for (int i = 0; i < segments; i++) {
			double a = Math.PI * 2.0 * i / segments, b = Math.PI * 2.0 * (i + 1) / segments;
			Vec3 ia = at.add(Math.cos(a) * radius * 0.55, 0, Math.sin(a) * radius * 0.55);
			Vec3 ib = at.add(Math.cos(b) * radius * 0.55, 0, Math.sin(b) * radius * 0.55);
			FireGeometry.vertex(v, m, at, 0.5F, 0.5F, rgb, alpha);
			FireGeometry.vertex(v, m, ia, 0.5F, 0.5F, rgb, alpha);
			FireGeometry.vertex(v, m, ib, 0.5F, 0.5F, rgb, alpha);
			FireGeometry.vertex(v, m, at, 0.5F, 0.5F, rgb, alpha);
			FireGeometry.vertex(v, m, ia, 0.5F, 0.5F, rgb, alpha);
			FireGeometry.vertex(v, m, at.add(Math.cos(a) * radius, 0, Math.sin(a) * radius), 0.5F, 0.5F, rgb, 0.0F);
			FireGeometry.vertex(v, m, at.add(Math.cos(b) * radius, 0, Math.sin(b) * radius), 0.5F, 0.5F, rgb, 0.0F);
			FireGeometry.vertex(v, m, ib, 0.5F, 0.5F, rgb, alpha);
		}
	}

	/**
	 * Returns a brightness from 0.32 to 1.0 using the stronger of block light and sky light, with
	 * sky light scaled by sky darkening except during a sky flash. It returns 1.0 for unloaded
	 * chunks and needs `level` to be non-null.
	 */
	private static double lit(Vec3 world) {
		BlockPos pos = BlockPos.containing(world);
		if (!level.hasChunkAt(pos)) return 1.0;
		int light = LevelRenderer.getLightColor(level, pos);
		double sky = level.getSkyFlashTime() > 0 ? 1.0 : level.getSkyDarken(1.0F);
		return 0.32 + 0.68 * Math.max(LightTexture.block(light) / 15.0,
				LightTexture.sky(light) / 15.0 * sky);
	}

	private static int shade(int rgb, Vec3 world) {
		return FireGeometry.tint(rgb, lit(world));
	}

	/**
	 * Uses the terrain top (plus 0.03) only when it lies within 2.5 blocks of the zone floor, so
	 * stains do not jump onto roofs or into pits. For example, floor 64 with top 65 gives 65.03,
	 * while top 70 gives 64.
	 */
	private static double ground(double x, double floor, double z) {
		int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(int) Math.floor(x), (int) Math.floor(z));
		return Math.abs(top + 0.03 - floor) <= 2.5 ? top + 0.03 : floor;
	}

	/**
	 * Clamped smoothstep: 0 gives 0, 0.5 gives 0.5, and 1 gives 1.
	 */
	private static double smooth(double t) {
		t = Math.clamp(t, 0, 1);
		return t * t * (3 - 2 * t);
	}

	/**
	 * Mixes the bits, then scales the top 53 bits by 2⁻⁵³ to get a value in [0, 1); the same input
	 * always gives the same output, which keeps seeded positions stable from frame to frame.
	 */
	private static double unit(long value) {
		value = (value ^ value >>> 33) * -49064778989728563L;
		value = (value ^ value >>> 33) * -4265267296055464877L;
		return ((value ^ value >>> 33) >>> 11) * 0x1.0p-53;
	}

	private static void ring(VertexConsumer v, Matrix4f m, Vec3 at, double radius, double width,
			double spin, int color, float alpha, int segments) {
		FireGeometry.band(v, m, at, UP, radius, width, spin, color, alpha, segments, 1.0);
	}

	/**
	 * A streak with the same width, colour and alpha at both ends.
	 */
	private static void line(VertexConsumer v, Matrix4f m, Vec3 from, Vec3 to, double width,
			int color, float alpha) {
		FireGeometry.streak(v, m, from, to, width, width, color, alpha, color, alpha);
	}

	/**
	 * A snapshot for inspection: the tracked count, last-frame counters, and per-field details.
	 * Kind indices 0–2 map to names, and any phase other than 0 is reported as "active". Calling
	 * `current()` first drops fields from a stale level.
	 */
	public static Map<String, Object> debug() {
		current();
		var values = new LinkedHashMap<String, Object>();
		values.put("tracked", fields.size());
		values.put("renderedFields", renderedFields);
		values.put("skySeals", renderedSkySeals);
		values.put("ashBits", ashBits);
		values.put("hazeStrands", hazeStrands);
		values.put("decayFragments", decayFragments);
		values.put("farthestCenter", farthestCenter);
		values.put("fields", fields.values().stream().map(field -> Map.of(
				"id", field.value.id().toString(),
				"kind", (new String[] {"radiation_circle", "death_ash", "decay_floor"})[field.value.kind()],
				"radius", field.value.radius(),
				"phase", field.value.phase() == 0 ? "charge" : "active",
				"duration", field.value.duration(),
				"age", level.getGameTime() - field.value.started(),
				"closing", field.closing >= 0)).toList());
		return values;
	}

	/**
	 * A mutable holder, so later updates replace `value` in place; `closing` is −1 until an end
	 * message arrives and then holds that game time.
	 */
	private static final class Field {
		RadiationVisuals.Zone value;
		long closing = -1;
		Field(RadiationVisuals.Zone value) { this.value = value; }
	}

	/**
	 * Per-frame values computed in `visible`: age since start, faded alpha, and spread.
	 */
	private record Draw(Field field, double age, float alpha, double spread) {}
}
