/*
 * Draws the client-side visuals for greenwork waves: receive turns each incoming wave into a
 * tracked Growth, tick ages and prunes them, and render draws the nearest ones after particles.
 * All state is static and shared: waves holds live entries in insertion order, ended remembers
 * finished ids so late packets cannot revive them, and clock is a local tick counter that every
 * age is measured against. current() compares the tracked level with the client's and wipes
 * everything when they differ; logout, respawn and resource reload also wipe it. Each frame,
 * visible turns entries into Draw snapshots, then draw walks five render materials in order,
 * emitting every wave's share of one material before ending that batch.
 */
package dev.arcana.magic.greenwork.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.greenwork.GreenworkVisuals;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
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

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class GreenworkClient {
	private static final int PALE = 0xecffd0;
	private static final int MINT = 0xbce78b;
	private static final int LEAF = 0x70ac54;
	private static final int DARK = 0x183b28;
	private static final Vec3 UP = new Vec3(0, 1, 0);
	/**
	 * Live waves by id. Insertion order matters: when 64 are tracked, receive evicts the
	 * first-inserted entry.
	 */
	private static final Map<UUID, Growth> waves = new LinkedHashMap<>();
	/**
	 * Ids that received an end packet, mapped to the clock value at that moment. They block later
	 * packets for the same id until tick drops them after 2400 ticks.
	 */
	private static final Map<UUID, Long> ended = new LinkedHashMap<>();
	/**
	 * Level the stored state belongs to. current() clears everything when the client's level is a
	 * different object.
	 */
	private static ClientLevel level;
	/**
	 * Local tick count, advanced only by tick while a level exists and the game is not paused.
	 * Each Growth stores its value at arrival, so a wave's age is its stored age plus clock minus
	 * received.
	 */
	private static long clock;
	/**
	 * Counts from the last frame, reported only through debug(). draw resets all four at its
	 * start; leaves and ribbons are incremented inside sprout during stages 1 and 3.
	 */
	private static int renderedWaves, renderedSeeds, renderedRibbons, renderedLeaves;

	private GreenworkClient() {
	}

	@SubscribeEvent
	public static void setup(FMLClientSetupEvent event) {
		// The receiver is registered from enqueued work rather than directly in the setup event
		// handler.
		event.enqueueWork(() -> GreenworkVisuals.clientReceiver(GreenworkClient::receive));
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		Guard.always("Greenwork (effects)", GreenworkClient::clear);
	}

	@SubscribeEvent
	public static void respawn(ClientPlayerNetworkEvent.Clone event) {
		Guard.always("Greenwork (effects)", GreenworkClient::clear);
	}

	@SubscribeEvent
	public static void reload(RegisterClientReloadListenersEvent event) {
		// The reload callback runs clear through Minecraft.execute instead of calling it from the
		// listener itself.
		event.registerReloadListener((ResourceManagerReloadListener) manager -> Minecraft.getInstance().execute(
				() -> Guard.always("Greenwork (effects)", GreenworkClient::clear)));
	}

	private static void clear() {
		waves.clear();
		ended.clear();
		level = null;
		clock = 0;
		renderedLeaves = renderedRibbons = renderedSeeds = renderedWaves = 0;
	}

	/**
	 * Called at the top of receive, tick, draw and debug, so a dimension change or world switch
	 * drops every wave before any stored value is used.
	 */
	private static void current() {
		ClientLevel next = Minecraft.getInstance().level;
		if (next != level) {
			clear();
			level = next;
		}
	}

	/**
	 * Handles one packet. Phase 2 ends a wave; other phases create an entry or move an existing
	 * entry's age forward.
	 */
	private static void receive(GreenworkVisuals.Wave value) {
		current();
		// Packets for another dimension than the client's current one are ignored.
		if (level == null || !level.dimension().location().equals(value.dimension()))
			return;
		Growth old = waves.get(value.id());
		// End packet: the id is remembered even if it was never tracked, and a live entry starts
		// its 8-tick closing fade. A second end packet does not restart that fade, because closing
		// is set only while it is negative.
		if (value.phase() == 2) {
			ended.put(value.id(), clock);
			// Keeps at most 256 remembered ids by removing the oldest inserted first.
			while (ended.size() > 256)
				ended.remove(ended.keySet().iterator().next());
			if (old != null && old.closing < 0)
				old.closing = clock;
			return;
		}
		// An id that has already ended is never re-added, even if a delayed creation packet
		// arrives afterwards.
		if (ended.containsKey(value.id()))
			return;
		// Adds transit time, measured in game ticks between the server's stamp and the client's
		// game time, capped at 10. Example: packet age 3, server tick 1000, client game time 1004
		// gives age 7.
		double age = value.age() + Math.clamp(level.getGameTime() - value.serverTick(), 0, 10);
		// Waves already past their lifetime plus the 8-tick fade are not stored, matching the
		// removal rule in tick.
		if (age >= value.duration() + 8)
			return;
		// For a known id, the age is rebased so the current age becomes at least the packet's age
		// and never moves backward. Example: age 5, received 100, clock 110 is current age 15; a
		// packet with age 18 sets age to max(5, 18 - 10) = 8, making the current age 18.
		if (old == null) {
			// Keeps at most 64 live waves by evicting the first-inserted entry.
			if (waves.size() >= 64)
				waves.remove(waves.keySet().iterator().next());
			waves.put(value.id(), new Growth(value, age));
		} else
			old.age = Math.max(old.age, age - (clock - old.received));
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		// Guard.run wraps the whole tick body, so an exception inside it is handled there instead
		// of escaping the event handler.
		Guard.run("Greenwork (effects)", () -> {
			current();
			if (level == null || Minecraft.getInstance().isPaused())
				return;
			// Paused ticks return before this line, so no wave ages while paused.
			clock++;
			// Removes a wave once its current age passes duration + 8, or 8 ticks after its
			// closing fade began; visible has faded its alpha to zero by then.
			waves.values().removeIf(v -> v.age + clock - v.received > v.value.duration() + 8
					|| v.closing >= 0 && clock - v.closing > 8);
			// Forgets ended ids after 2400 ticks.
			ended.values().removeIf(t -> clock - t > 2400);
		});
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		// Only the after-particles stage draws, so the effects are drawn once per frame.
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES)
			GuardClient.draw("Greenwork (effects)", event.getPoseStack(), () -> draw(event));
	}

	private static void draw(RenderLevelStageEvent event) {
		current();
		// Counters are reset before the early returns, so a frame with nothing to draw reports
		// zeros.
		renderedLeaves = renderedRibbons = renderedSeeds = renderedWaves = 0;
		if (level == null || waves.isEmpty())
			return;
		Vec3 camera = event.getCamera().getPosition();
		Quaternionf rotation = event.getCamera().rotation();
		// Adds the partial tick so ages and rotations animate smoothly between client ticks.
		double now = clock + event.getPartialTick().getGameTimeDeltaPartialTick(false);
		List<Draw> visible = visible(camera, now);
		if (visible.isEmpty())
			return;
		Matrix4f matrix = event.getPoseStack().last().pose();
		MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
		// Pass order: stage 0 MESH, 1 SHEET, 2 PLASMA, 3 SHEET_ADD, 4 GLOW. The stage index picks
		// which pieces seal, sprout and the glow code emit, so reordering this list changes what
		// each material draws.
		List<RenderType> materials = List.of(FireGeometry.Materials.MESH, FireGeometry.Materials.SHEET,
				FireGeometry.Materials.PLASMA, FireGeometry.Materials.SHEET_ADD, FireGeometry.Materials.GLOW);
		for (int stage = 0; stage < materials.size(); stage++) {
			RenderType material = materials.get(stage);
			VertexConsumer v = buffers.getBuffer(material);
			for (Draw draw : visible) {
				GreenworkVisuals.Wave value = draw.growth.value;
				// Sheet passes draw the ground seal: stage 1 the dark root layer, stage 3 the mint
				// layer on top.
				if (stage == 1 || stage == 3)
					seal(v, matrix, draw, now, stage == 1);
				for (Sprout sprout : draw.sprouts)
					sprout(v, matrix, draw, sprout, rotation, now, stage);
				if (stage == 4) {
					// The central glow shrinks when the camera is close: its width is capped at
					// the distance to the center minus 1.2, but never below 0.1.
					double width = Math.min(0.6 + draw.radius * 0.2,
							Math.max(0.1, draw.center.length() - 1.2));
					// Fades the glow when the camera is near the center: zero at 0.9 blocks, full
					// at 3.1 blocks and beyond. The same ramp is used for sprouts and petals.
					float distance = (float) Math.clamp((draw.center.length() - 0.9) / 2.2, 0, 1);
					FireGeometry.billboard(v, matrix, draw.center.add(0, 0.16, 0), rotation, width,
							width * 0.35, 0, 0, 1, LEAF, draw.alpha * distance * 0.14f);
					light(v, matrix, draw, rotation);
				}
				if (stage == 3 && value.phase() == 0)
					chargePetals(v, matrix, draw, now);
			}
			// Each material's batch is flushed before the next material's buffer is requested.
			buffers.endBatch(material);
		}
		// renderedSeeds counts sprouts drawn this frame, not the nodes stored in each Growth.
		renderedWaves = visible.size();
		renderedSeeds = visible.stream().mapToInt(draw -> draw.sprouts.size()).sum();
	}

	private static List<Draw> visible(Vec3 camera, double now) {
		// Only the 8 waves whose centers are nearest the camera are considered.
		List<Growth> entries = waves.values().stream()
				.sorted(Comparator.comparingDouble(value -> value.value.center().distanceToSqr(camera)))
				.limit(8).toList();
		ArrayList<Draw> result = new ArrayList<>();
		// At most 128 sprouts per frame across all waves; nearer waves spend the budget first
		// because entries is sorted by distance.
		int budget = 128;
		for (Growth growth : entries) {
			GreenworkVisuals.Wave value = growth.value;
			double distance = value.center().distanceTo(camera);
			// Waves whose center is more than radius + 112 blocks away are skipped entirely.
			if (distance > value.radius() + 112)
				continue;
			double age = growth.age + now - growth.received;
			if (age < 0)
				continue;
			boolean charge = value.phase() == 0;
			// Charge waves fade linearly over the 8 ticks after duration; example: duration 40,
			// age 44 gives 0.5. Growth waves fade as a 1.4 power over the last 23 ticks before
			// duration, reaching zero at duration.
			double life = charge
					? Math.clamp((value.duration() + 8 - age) / 8, 0, 1)
					: Math.pow(Math.clamp((value.duration() - age) / 23, 0, 1), 1.4);
			// Cubic ease-out fade-in over the first 5 ticks for charge and 4 for growth.
			double grow = 1 - Math.pow(1 - Math.clamp(age / (charge ? 5 : 4), 0, 1), 3);
			// A closing wave also fades out over the 8 ticks after its end packet, by the same 1.4
			// power curve.
			if (growth.closing >= 0)
				life *= Math.pow(Math.clamp(1 - (now - growth.closing) / 8, 0, 1), 1.4);
			float alpha = (float) (grow * life);
			if (alpha < 0.002)
				continue;
			// Charge rings widen from 0.15 to the full radius over the whole duration. Growth
			// rings start at 0.85 and reach full size in 7 ticks, overshooting slightly through
			// back.
			double span = charge
					? 0.15 + 0.85 * ease(Math.clamp(age / value.duration(), 0, 1))
					: 0.85 + 0.15 * back(Math.clamp(age / 7, 0, 1));
			Vec3 center = value.center().add(0, 0.035, 0).subtract(camera);
			ArrayList<Sprout> sprouts = new ArrayList<>();
			// Sprouts exist only in the growth phase and only within 96 blocks of the center.
			if (!charge && distance < 96)
				for (Node node : growth.nodes) {
					if (budget <= 0)
						break;
					double delay = age - node.delay;
					// Each node shows for 48 ticks after its own delay.
					if (delay < 0 || delay > 48)
						continue;
					// back overshoots, so a sprout briefly grows a little past full size before
					// settling.
					double grown = back(Math.clamp(delay / 7, 0, 1));
					// After 27 ticks the base rises 0.012 per tick; example: delay 37 lifts it by
					// 0.12.
					double settle = delay > 27 ? (delay - 27) * 0.012 : 0;
					Vec3 base = floor(node.position, Vec3.atBottomCenterOf(node.position)).subtract(camera).add(0, settle, 0);
					double near = Math.clamp((base.length() - 0.9) / 2.2, 0, 1);
					// Combines the wave's alpha, the near-camera ramp, and a fade over the last 20
					// of the 48 ticks.
					float fade = alpha * (float) (near * Math.pow(Math.clamp((48 - delay) / 20, 0, 1), 1.4));
					// Size by spell kind: kind 1 is 1.35, kind 3 is 0.35, kind 2 is 0.75, any
					// other kind is 1. It is then multiplied by a per-node factor from 0.85 to
					// 1.15 and by the growth curve.
					double scale = (value.kind() == 1
							? 1.35
							: value.kind() == 3
							? 0.35
							: value.kind() == 2 ? 0.75 : 1)
							* (0.85 + unit(node.seed) * 0.3) * grown;
					// A sprout near the camera is kept no taller than its distance minus 1.2, with
					// a floor of 0.15.
					scale = Math.min(scale, Math.max(0.15, base.length() - 1.2));
					// In first person, sprouts within 4 blocks are drawn at 72 percent size.
					if (Minecraft.getInstance().options.getCameraType().isFirstPerson()
							&& base.length() < 4)
						scale *= 0.72;
					// Sprout's age, height and spread are filled from delay, scale and grown.
					sprouts.add(new Sprout(node, base, delay, scale, grown, fade));
					budget--;
				}
			result.add(new Draw(growth, center, age, value.radius() * span, alpha, sprouts));
		}
		return result;
	}

	// Top of the first solid, non-plant block at or up to four below the position.
	private static Vec3 floor(BlockPos position, Vec3 fallback) {
		// Checks the node's own block and the four below it, five cells in all. It reads level
		// directly, so it runs only when a level is set, as visible ensures.
		for (int down = 0; down >= -4; down--) {
			BlockPos cell = position.offset(0, down, 0);
			if (!level.hasChunkAt(cell))
				return fallback;
			BlockState state = level.getBlockState(cell);
			// Plant blocks are looked through, so sprouts sit on the ground beneath grass or
			// flowers.
			if (state.getBlock() instanceof BushBlock)
				continue;
			VoxelShape shape = state.getCollisionShape(level, cell);
			// Keeps the fallback's x and z and lifts the point slightly above the highest point of
			// the collision shape.
			if (!shape.isEmpty())
				return new Vec3(fallback.x, cell.getY() + shape.max(Direction.Axis.Y) + 0.035, fallback.z);
		}
		// No solid block within reach: uses the block's bottom center, raised a little.
		return fallback.add(0, 0.04, 0);
	}

	private static void seal(VertexConsumer v, Matrix4f m, Draw draw, double clock, boolean root) {
		// Rotates 0.014 radians per tick, with a starting phase from the wave seed so nearby seals
		// do not line up.
		double turn = clock * 0.014 + unit(draw.growth.value.seed()) * Math.PI * 2;
		// Band thickness grows with radius from a floor of 0.024; the dark root layer is 2.5 times
		// thicker and drawn slightly lower, so it shows as an outline under the mint layer.
		double band = Math.max(0.024, draw.radius * 0.011) * (root ? 2.5 : 1);
		Vec3 at = draw.center.add(0, root ? 0.009 : 0.016, 0);
		int color = root ? DARK : MINT;
		float alpha = draw.alpha * (root ? 0.5f : 0.72f);
		FireGeometry.band(v, m, at, UP, draw.radius, band, turn, color, alpha, 64, 1);
		FireGeometry.band(v, m, at, UP, draw.radius * 0.79, band * 0.6, -turn, color,
				alpha * 0.55f, 64, 1);
		// Rings larger than 4 blocks get 12 spokes, smaller ones 6. Each spoke is three strokes
		// from 0.85 to 1.09 of the radius that meet at the tip, forming an arrowhead.
		int points = draw.radius > 4 ? 12 : 6;
		for (int i = 0; i < points; i++) {
			double angle = turn + i * Math.PI * 2 / points;
			Vec3 root2 = at.add(Math.cos(angle) * draw.radius * 0.85, 0.012,
					Math.sin(angle) * draw.radius * 0.85);
			Vec3 tip = at.add(Math.cos(angle) * draw.radius * 1.09, 0.012,
					Math.sin(angle) * draw.radius * 1.09);
			Vec3 side = new Vec3(-Math.sin(angle), 0, Math.cos(angle)).scale(draw.radius * 0.052);
			stroke(v, m, root2, tip, band * 0.85, color, alpha);
			stroke(v, m, root2.add(side), tip, band * 0.65, color, alpha);
			stroke(v, m, root2.subtract(side), tip, band * 0.65, color, alpha);
		}
	}

	private static void sprout(VertexConsumer v, Matrix4f m, Draw draw, Sprout p, Quaternionf camera,
			double clock, int stage) {
		int kind = draw.growth.value.kind();
		long seed = p.node.seed;
		// Seed phase plus a sway of 0.027 radians per tick; the tip circles the stem at a radius
		// of 0.07.
		double angle = unit(seed) * Math.PI * 2 + clock * 0.027;
		Vec3 tip = p.base.add(Math.sin(angle) * 0.07, p.height, Math.cos(angle) * 0.07);
		// Kind 2 picks one of two bloom colors by seed parity; every other kind uses PALE.
		int bloom = kind == 2
				? seed % 2 == 0 ? 0xf3dca9 : 0xe7bada
				: PALE;
		// Mesh pass: a solid bud at the tip.
		if (stage == 0) {
			FireGeometry.chunk(v, m, tip, 0.035 + p.spread * 0.025, clock * 0.035 + angle,
					bloom, p.alpha * 0.8f);
		} else if (stage == 1) {
			stroke(v, m, p.base, tip, 0.034, DARK, p.alpha * 0.5f);
			// Leaves are spaced by about 137.5 degrees around the stem. Kind 3 draws four, all at
			// a fixed height of 0.10; other kinds draw three at 28, 48 and 68 percent of the stem
			// height.
			for (int i = 0; i < (kind == 3 ? 4 : 3); i++) {
				double turn = angle + i * 2.39996;
				double y = kind == 3 ? 0.10 : (0.28 + i * 0.20) * p.height;
				Vec3 root = p.base.add(Math.cos(turn) * 0.13 * p.spread, y,
						Math.sin(turn) * 0.13 * p.spread);
				Vec3 along = new Vec3(Math.cos(turn), 0.60, Math.sin(turn)).normalize();
				Vec3 across = new Vec3(-Math.sin(turn), 0, Math.cos(turn));
				leaf(v, m, root, along, across, (0.15 + i * 0.025) * p.spread,
						LEAF, p.alpha * 0.75f);
				renderedLeaves++;
			}
			// Kind 2 adds a five-petal flower at the tip, one petal every 72 degrees.
			if (kind == 2)
				for (int i = 0; i < 5; i++) {
					double turn = angle + i * Math.PI * 0.4;
					leaf(v, m, tip, new Vec3(Math.cos(turn), 0.15, Math.sin(turn)),
							new Vec3(-Math.sin(turn), 0, Math.cos(turn)), 0.18 * p.spread, bloom,
							p.alpha * 0.66f);
				}
		} else if (stage == 2) {
			// Three tilted translucent bands around the base, capped like the other widths by the
			// distance to the camera.
			double width = Math.min(0.20 * p.spread, Math.max(0.05, p.base.length() - 1.2));
			for (int i = 0; i < 3; i++)
				FireGeometry.band(v, m, p.base.add(0, 0.14, 0),
						new Vec3(Math.cos(angle + i * 2.1) * 0.7, 1,
								Math.sin(angle + i * 2.1) * 0.7).normalize(),
						width * (1 + i * 0.12), 0.065, angle + clock * 0.025, LEAF,
						p.alpha * 0.16f, 24, 0.8);
		} else if (stage == 3) {
			stroke(v, m, p.base, tip, 0.014, PALE, p.alpha * 0.85f);
			int bands = kind == 3 ? 2 : 1;
			for (int band = 0; band < bands; band++) {
				Vec3 last = null;
				// The ribbon is 14 segments spiralling one and a half turns up the stem, narrowing
				// from 0.26 to 0.13 times spread while the stroke width halves. Kind 3 adds a
				// second ribbon offset by half a turn.
				for (int i = 0; i <= 14; i++) {
					double t = i / 14.0;
					double turn = angle + band * Math.PI + t * Math.PI * 3;
					double swirl = (0.26 - t * 0.13) * p.spread;
					Vec3 point = p.base.add(Math.cos(turn) * swirl, 0.035 + p.height * t,
							Math.sin(turn) * swirl);
					if (last != null)
						stroke(v, m, last, point, 0.018 * (1 - t * 0.5), MINT, p.alpha * 0.64f);
					last = point;
				}
				renderedRibbons++;
			}
		} else {
			// Glow pass: a ground pool, a flash during the sprout's first 6 ticks, a bloom glow at
			// the tip, and rising motes.
			pool(v, m, p.base.add(0, 0.012, 0), 0.28 + 0.14 * p.spread, LEAF, p.alpha * 0.3f);
			flash(v, m, camera, p.base.add(0, 0.12, 0), p.age, PALE, 0.22);
			FireGeometry.billboard(v, m, tip, camera, 0.22 * p.spread, 0.22 * p.spread, 0, 0, 1,
					bloom, p.alpha * 0.28f);
			int motes = kind == 3 ? 3 : 5;
			for (int i = 0; i < motes; i++) {
				double turn = angle + i * 2.39996;
				// Each mote loops every 40 ticks, with a per-mote offset so they do not rise in
				// step.
				double cycle = (p.age * 0.025 + unit(seed + i * 79L)) % 1;
				double distance = 0.16 + cycle * 0.37;
				Vec3 at = p.base.add(Math.cos(turn) * distance,
						0.08 + cycle * p.height * 1.20, Math.sin(turn) * distance);
				// Uses the sine of the cycle, so each mote fades in from zero and back out as it
				// rises.
				float alpha = p.alpha * (float) Math.sin(cycle * Math.PI) * 0.55f;
				FireGeometry.billboard(v, m, at, camera, 0.035, 0.035, turn, 0, 1, PALE, alpha);
			}
		}
	}

	private static void chargePetals(VertexConsumer v, Matrix4f m, Draw draw, double clock) {
		for (int i = 0; i < 5; i++) {
			// Charge petals sit at 0.7 of the ring radius, rotate at 0.05 radians per tick, and
			// bob their tips up and down.
			double turn = i * 2.39996 + clock * 0.05;
			Vec3 root = draw.center.add(Math.cos(turn) * draw.radius * 0.7, 0.12,
					Math.sin(turn) * draw.radius * 0.7);
			Vec3 tip = root.add(Math.cos(turn) * 0.12, 0.14 + 0.05 * Math.sin(clock * 0.15 + i),
					Math.sin(turn) * 0.12);
			float alpha = draw.alpha * (float) Math.clamp((root.length() - 0.9) / 2.2, 0, 1);
			stroke(v, m, root, tip, 0.022, PALE, alpha * 0.55f);
		}
	}

	private static void light(VertexConsumer v, Matrix4f m, Draw draw, Quaternionf camera) {
		boolean charge = draw.growth.value.phase() == 0;
		// The pool brightness pulses between 70 and 100 percent of its base.
		float shimmer = (float) (0.85 + 0.15 * Math.sin(draw.age * 0.12));
		pool(v, m, draw.center.add(0, 0.01, 0), draw.radius * 1.25 + 0.45, LEAF,
				draw.alpha * (charge ? 0.20f : 0.28f) * shimmer);
		halo(v, m, draw.center.add(0, 0.02, 0), draw.radius, Math.max(0.16, draw.radius * 0.09),
				MINT, draw.alpha * 0.30f, 48);
		// The central flash appears only in the growth phase and, through flash, only during its
		// first 6 ticks; kind 3 uses a fixed size, others grow with radius.
		if (!charge)
			flash(v, m, camera, draw.center.add(0, 0.45, 0), draw.age, PALE,
					draw.growth.value.kind() == 3 ? 0.50 : 0.80 + draw.radius * 0.25);
	}

	private static void pool(VertexConsumer v, Matrix4f m, Vec3 center, double radius, int color,
			float alpha) {
		// Nearly invisible or degenerate pools draw nothing.
		if (alpha <= 0.004f || radius <= 0)
			return;
		FireGeometry.quad(v, m, center, new Vec3(radius, 0, 0), new Vec3(0, 0, radius), 0, 1,
				color, alpha);
	}

	private static void halo(VertexConsumer v, Matrix4f m, Vec3 center, double radius, double width,
			int color, float alpha, int segments) {
		if (alpha <= 0.004f || radius <= 0)
			return;
		for (int i = 0; i < segments; i++) {
			double a0 = i * Math.PI * 2 / segments;
			double a1 = (i + 1) * Math.PI * 2 / segments;
			Vec3 d0 = new Vec3(Math.cos(a0), 0, Math.sin(a0));
			Vec3 d1 = new Vec3(Math.cos(a1), 0, Math.sin(a1));
			for (int side = 0; side < 2; side++) {
				// Each segment draws two quads that share the ring line at full alpha and fade to
				// zero at radius - width inside and radius + width outside, giving a soft-edged
				// ring. The inner edge is clamped at the center.
				double inner = side == 0 ? Math.max(0, radius - width) : radius + width;
				FireGeometry.vertex(v, m, center.add(d0.scale(inner)), 0.5f, 0.5f, color, 0);
				FireGeometry.vertex(v, m, center.add(d0.scale(radius)), 0.5f, 0.5f, color, alpha);
				FireGeometry.vertex(v, m, center.add(d1.scale(radius)), 0.5f, 0.5f, color, alpha);
				FireGeometry.vertex(v, m, center.add(d1.scale(inner)), 0.5f, 0.5f, color, 0);
			}
		}
	}

	private static void flash(VertexConsumer v, Matrix4f m, Quaternionf camera, Vec3 center,
			double age, int color, double size) {
		if (age < 0 || age >= 6)
			return;
		// Over 6 ticks the flash grows from 0.3 to 1.4 times size while alpha falls from 0.9 as (1
		// - f) squared. It is hidden within 1 block of the camera and reaches full strength at 4
		// blocks.
		double f = age / 6;
		double s = size * (0.3 + 1.1 * ease(f));
		float distance = (float) Math.clamp((center.length() - 1) / 3, 0, 1);
		FireGeometry.billboard(v, m, center, camera, s, s, 0, 0, 1, color,
				(float) (Math.pow(1 - f, 2) * 0.9) * distance);
	}

	private static void leaf(VertexConsumer v, Matrix4f m, Vec3 root, Vec3 along, Vec3 across,
			double length, int color, float alpha) {
		Vec3 tip = root.add(along.scale(length));
		Vec3 middle = root.add(along.scale(length * 0.5));
		// Diamond-shaped quad: root, the two side points at half length offset by 0.3 of the
		// length, and tip.
		FireGeometry.face(v, m, root, middle.subtract(across.scale(length * 0.3)), tip,
				middle.add(across.scale(length * 0.3)), 0, 1, color, alpha);
	}

	private static void stroke(VertexConsumer v, Matrix4f m, Vec3 from, Vec3 to,
			double width, int color, float alpha) {
		// Passes the width and 80 percent of it, with the same color and alpha at both ends.
		FireGeometry.streak(v, m, from, to, width, width * 0.8, color, alpha, color, alpha);
	}

	private static double ease(double value) {
		// Cubic ease-out: 0 maps to 0, 1 to 1, 0.5 to 0.875.
		return 1 - Math.pow(1 - value, 3);
	}

	// Ease-out with a slight overshoot past 1 before settling.
	private static double back(double value) {
		// Maps 0 to 0 and 1 to 1; example: 0.8 gives about 1.047.
		double s = 1.70158d;
		return 1 + 2.70158 * Math.pow(value - 1, 3) + s * Math.pow(value - 1, 2);
	}

	// Hashes a seed to a well-mixed double in [0, 1).
	private static double unit(long value) {
		value = (value ^ value >>> 33) * 0xff51afd7ed558ccdL;
		value = (value ^ value >>> 33) * 0xc4ceb9fe1a85ec53L;
		value ^= value >>> 33;
		// Keeps the top 53 bits and scales them by 2 to the power -53, which makes the result
		// strictly below 1.
		return (value >>> 11) * 0x1.0p-53;
	}

	public static Map<String, Object> debug() {
		// Calls current() first, so reading debug data after a level change also clears the
		// tracked waves.
		current();
		LinkedHashMap<String, Object> values = new LinkedHashMap<>();
		values.put("tracked", waves.size());
		values.put("rendered", renderedWaves);
		values.put("seeds", renderedSeeds);
		values.put("ribbons", renderedRibbons);
		values.put("leaves", renderedLeaves);
		values.put("waves", waves.values().stream().map(growth -> Map.of(
				"id", growth.value.id().toString(),
				"spell", GreenworkVisuals.SPELLS.get(growth.value.kind()),
				"age", growth.age + clock - growth.received,
				"phase", growth.value.phase() == 0 ? "charge" : "growth",
				"points", growth.value.positions().size(),
				"radius", growth.value.radius(),
				"tier", growth.value.tier(),
				"closing", growth.closing >= 0)).toList());
		return values;
	}

	/**
	 * Mutable state for one wave. age plus clock minus received gives its current age; closing is
	 * the clock value when the end packet arrived, or -1 while the wave is open.
	 */
	private static final class Growth {
		final GreenworkVisuals.Wave value;
		final List<Node> nodes;
		final long received;
		double age;
		long closing = -1;

		Growth(GreenworkVisuals.Wave value, double age) {
			this.value = value;
			this.age = age;
			received = clock;
			// Positions are sorted by distance from the center, so lower node indexes, and
			// therefore earlier delays, lie nearer the center and growth spreads outward.
			List<BlockPos> positions = value.positions().stream().sorted(Comparator.comparingDouble(
					position -> Vec3.atCenterOf(position).distanceToSqr(value.center()))).toList();
			ArrayList<Node> nodes = new ArrayList<>();
			for (int i = 0; i < Math.min(48, positions.size()); i++) {
				// Samples up to 48 positions evenly by index; example: 100 positions give indexes
				// 0, 2, 4, 6 and so on, since i * 100 / 48 is rounded down.
				BlockPos position = positions.get((int) ((long) i * positions.size() / Math.min(
						48, positions.size())));
				long seed = value.seed() ^ position.asLong() * 0x4606f1fL;
				// The delay rises 0.58 per index plus up to 2.5 from the seed, capped at 15;
				// example: index 20 gets 11.6 to 14.1.
				nodes.add(new Node(position, seed, Math.min(15, i * 0.58 + unit(seed) * 2.5)));
			}
			this.nodes = List.copyOf(nodes);
		}
	}

	private record Node(BlockPos position, long seed, double delay) {
	}

	/**
	 * Per-frame values for one visible node: base is relative to the camera, age is ticks since
	 * the node's delay, height is the scaled size, spread is the growth curve, and alpha is the
	 * final fade.
	 */
	private record Sprout(
			Node node,
			Vec3 base,
			double age,
			double height,
			double spread,
			float alpha) {
	}

	/**
	 * Per-frame snapshot of one wave: center is relative to the camera, and radius is the wave
	 * radius times the current span.
	 */
	private record Draw(
			Growth growth,
			Vec3 center,
			double age,
			double radius,
			float alpha,
			List<Sprout> sprouts) {
	}
}
