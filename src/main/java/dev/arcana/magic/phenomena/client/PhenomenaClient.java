/*
 * Client-side manager that turns phenomenon events received through PhenomenaVisuals into Photon
 * effects, keeping up to 32 scenes keyed by event id for the player's current dimension. Each
 * unpaused client tick expires old scenes, selects at most six nearby scenes to render
 * (non-ambient first), starts or restarts their effects and stops the rest; kind 1 scenes go
 * through tickRitual, which also manages altar and sky circle layers. Each frame re-applies
 * opacity and transform envelopes at partial-tick time, animates afterglow fades of detached
 * effects, and hands kind 1 events to SpiritRitualClient. Two smoothed fog strengths computed per
 * tick tint fog colour, pull in terrain fog and roll the camera. All state is static and is wiped
 * by clear() on logout or level change.
 */
package dev.arcana.magic.phenomena.client;

import dev.arcana.magic.phenomena.PhenomenaVisuals;
import dev.arcana.util.Guard;
import dev.arcana.vfx.api.EffectHandle;
import dev.arcana.vfx.api.EffectOptions;
import dev.arcana.vfx.api.EffectSnapshot;
import dev.arcana.vfx.api.EffectTransform;
import dev.arcana.vfx.photon.PhotonVFXService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class PhenomenaClient {
	/**
	 * Key shared by Guard.run in the tick and frame handlers and Guard.off in the fog and camera
	 * handlers.
	 */
	private static final String FEATURE = "World phenomena Photon";
	private static final PhotonVFXService VFX = PhotonVFXService.INSTANCE;
	/**
	 * Keyed by event id; receive caps it at 32 entries by evicting the farthest scene.
	 */
	private static final Map<UUID, Scene> SCENES = new HashMap<>();
	/**
	 * Effects detached from scenes that keep playing while they fade; tickScenes stops and removes
	 * each once its duration passes or the effect ends.
	 */
	private static final List<Afterglow> AFTERGLOW = new ArrayList<>();
	/**
	 * Reusable buffer rebuilt every frame from the kind 1 scenes.
	 */
	private static final List<PhenomenaVisuals.Event> RITUAL_EVENTS = new ArrayList<>();
	/**
	 * Level that all state belongs to; current() wipes everything when Minecraft's level is a
	 * different object.
	 */
	private static ClientLevel level;
	/**
	 * Counts unpaused client ticks; Scene.refreshed uses this counter, so staleness is measured in
	 * ticks since the last received update, not in game time.
	 */
	private static long ticks;
	/**
	 * Smoothed fog strengths in 0..1, written in tickScenes and read by the fog and camera
	 * handlers.
	 */
	private static float celestialFog;
	private static float alarmFog;

	/**
	 * Per-event visual state: handle is the phase effect, altar and sky are circle layers (kind 1
	 * only), finished stops a one-shot from replaying, and opacity is the last envelope alpha,
	 * carried into afterglow.
	 */
	private static final class Scene {
		PhenomenaVisuals.Event event;
		long refreshed;
		EffectHandle handle;
		EffectHandle altar;
		EffectHandle sky;
		boolean finished;
		float opacity = 1f;

		Scene(PhenomenaVisuals.Event event) {
			this.event = event;
			this.refreshed = ticks;
		}

		/**
		 * Ambient scenes never expire by end time and sort after non-ambient ones when choosing
		 * what to render.
		 */
		boolean ambient() {
			return event.kind() == 0 || event.kind() == 3 && event.phase() == 0;
		}

		/**
		 * Render distance in blocks, compared squared against camera distance in tickScenes.
		 */
		double radius() {
			return event.kind() == 0 ? 52 : event.kind() == 3 ? 64 : 192;
		}

		/**
		 * Fraction of the event elapsed; e.g. started 100, duration 40, now 120 gives 0.5.
		 * Math.max keeps a zero duration from dividing by zero.
		 */
		double progress(double now) {
			return Math.clamp((now - event.started()) / Math.max(1, event.duration()), 0, 1);
		}

		/**
		 * Expired after more than 65 (ambient) or 90 ticks without a refresh, or, for non-ambient
		 * scenes, once game time reaches start + duration, with 20 extra ticks for kind 1 below
		 * phase 3; e.g. kind 1 phase 2 started 1000 with duration 100 ends at 1120.
		 */
		boolean expired(long now) {
			return ticks - refreshed > (ambient() ? 65 : 90) || !ambient() && now >= event.started() + event.duration()
					+ (event.kind() == 1 && event.phase() < 3 ? 20 : 0);
		}

		/**
		 * Phase 3 of kind 1 or 3 is a one-shot: once it completes it is marked finished instead of
		 * being replayed.
		 */
		boolean single() {
			return event.phase() == 3 && (event.kind() == 1 || event.kind() == 3);
		}

		void stop() {
			stop(false);
		}

		void stop(boolean impact) {
			stopPhase(impact);
			stopCircles();
		}

		/**
		 * A still-running phase effect moves into afterglow, fading over 12 ticks for kind 1 from
		 * phase 2 on and 32 otherwise, starting at the current opacity; kind 1 afterglows stay
		 * anchored.
		 */
		void stopPhase(boolean impact) {
			if (handle != null) {
				var snapshot = VFX.status(handle).filter(s -> s.endReason() == null);
				// Still running effects fade out as afterglow instead of vanishing
				if (impact || level == null || snapshot.isEmpty())
					VFX.stop(handle);
				else
					AFTERGLOW.add(new Afterglow(handle, snapshot.get().transform(), level.getGameTime(),
							event.kind() == 1 && event.phase() >= 2 ? 12 : 32, opacity,
							event.kind() == 1));
				// Marks a one-shot done so tick code will not launch it again.
				if (single()) finished = true;
			}
			handle = null;
			opacity = 1f;
		}

		/**
		 * Circle layers fade as anchored afterglow over 32 ticks from full opacity.
		 */
		void stopCircles() {
			fade(altar, 32, 1f);
			fade(sky, 32, 1f);
			altar = null;
			sky = null;
		}
	}

	/**
	 * started is game time at detachment; anchored entries keep position and rotation, others
	 * drift upward and turn while fading.
	 */
	private record Afterglow(EffectHandle handle, EffectTransform transform, long started, int duration,
			float opacity, boolean anchored) {}

	private PhenomenaClient() {}

	@SubscribeEvent
	public static void setup(FMLClientSetupEvent event) {
		// Registers receive as the event callback, deferred through enqueueWork.
		event.enqueueWork(() -> PhenomenaVisuals.clientReceiver(PhenomenaClient::receive));
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	/**
	 * Stops every scene layer and afterglow effect, then resets all static state,
	 * SpiritRitualClient and both fog values.
	 */
	private static void clear() {
		for (var scene : SCENES.values())
			Stream.of(scene.handle, scene.altar, scene.sky).filter(java.util.Objects::nonNull).forEach(VFX::stop);
		AFTERGLOW.forEach(v -> VFX.stop(v.handle()));
		AFTERGLOW.clear();
		SCENES.clear();
		RITUAL_EVENTS.clear();
		SpiritRitualClient.clear();
		level = null;
		ticks = 0;
		alarmFog = celestialFog = 0;
	}

	/**
	 * Age is clamped at zero if the start lies ahead; photon is true when any of the three layers
	 * is held.
	 */
	public static Map<String, Object> debug() {
		long now = level == null ? 0 : level.getGameTime();
		return Map.of("rituals", SCENES.values().stream()
							.filter(v -> v.event.kind() == 1)
							.map(v -> Map.<String, Object>of("id", v.event.id().toString(), "spirit", v.event.spirit(), "grade", v.event.grade(),
								"phase", v.event.phase(), "age", Math.max(0L, now - v.event.started()), "duration", v.event.duration(),
								"photon", v.handle != null || v.altar != null || v.sky != null, "effects", effects(v))).toList(),
						"afterglow", AFTERGLOW.size(), "geometry", SpiritRitualClient.debug());
	}

	private static List<Map<String, Object>> effects(Scene scene) {
		var result = new ArrayList<Map<String, Object>>();
		if (scene.altar != null) result.add(effect("altar", scene.altar));
		if (scene.sky != null) result.add(effect("sky", scene.sky));
		if (scene.handle != null) result.add(effect("phase", scene.handle));
		return result;
	}

	/**
	 * Scale is an empty list when the effect has no status.
	 */
	private static Map<String, Object> effect(String layer, EffectHandle handle) {
		var scale = VFX.status(handle).map(s -> {
			var value = s.transform().scale();
			return List.<Float>of(value.x, value.y, value.z);
		}).orElse(List.of());
		return Map.of("layer", layer, "asset", handle.effectId(), "instance", handle.instanceId().toString(), "scale", scale);
	}

	/**
	 * Called at the start of each tick, frame and receive, so state from one level never carries
	 * into another; leaving the world (level null) also clears.
	 */
	private static boolean current() {
		var mc = Minecraft.getInstance();
		if (mc.level != level) {
			clear();
			level = mc.level;
		}
		return level != null && mc.player != null;
	}

	/**
	 * Events for other dimensions are ignored; a duration of 0 is a stop signal for that id.
	 */
	private static void receive(PhenomenaVisuals.Event event) {
		if (!current() || !level.dimension().location().equals(event.dimension()))
			return;
		if (event.duration() == 0) {
			var stopped = SCENES.remove(event.id());
			if (stopped != null) {
				// SpiritRitualClient is told of the transition before the visuals are stopped.
				SpiritRitualClient.transition(stopped.event, level.getGameTime());
				stopped.stop();
			}
			return;
		}
		var existing = SCENES.get(event.id());
		if (existing != null) {
			// Drops out-of-order updates that would roll a phase back; e.g. current phase 2
			// started at 500 ignores a phase 1 update started at 480.
			if (event.kind() == existing.event.kind() && event.phase() < existing.event.phase() && event.started() <= existing.event.started())
				return;
			// A change of kind, or of phase for anything but kind 0, tears down the visuals;
			// between kind 1 phases only the phase effect goes and the circles survive until phase
			// 3. finished is reset so the new phase can play.
			if (existing.event.kind() != event.kind() || existing.event.phase() != event.phase() && event.kind() != 0) {
				SpiritRitualClient.transition(existing.event, level.getGameTime());
				if (existing.event.kind() == 1 && event.kind() == 1) {
					existing.stopPhase(false);
					if (event.phase() == 3) existing.stopCircles();
				} else existing.stop();
				existing.finished = false;
			}
			// Replacing the event and its refresh time postpones staleness expiry.
			existing.event = event;
			existing.refreshed = ticks;
		} else {
			// At capacity, the farthest scene makes room unless the new one is even farther
			if (SCENES.size() >= 32) {
				var camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
				// The map holds 32 entries here, so max finds one; e.g. farthest at 100 blocks
				// (10000 squared) versus a new event at 120 (14400) drops the new event.
				var farthest = SCENES.entrySet().stream().max(Comparator.comparingDouble(v -> v.getValue().event.position().distanceToSqr(camera))).orElseThrow();
				if (farthest.getValue().event.position().distanceToSqr(camera) < event.position().distanceToSqr(camera)) return;
				SpiritRitualClient.transition(farthest.getValue().event, level.getGameTime());
				farthest.getValue().stop();
				SCENES.remove(farthest.getKey());
			}
			SCENES.put(event.id(), new Scene(event));
		}
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		Guard.run(FEATURE, PhenomenaClient::tickScenes);
	}

	private static void tickScenes() {
		// While paused, ticks stops advancing, so staleness timing freezes too.
		if (!current() || Minecraft.getInstance().isPaused())
			return;
		ticks++;
		long now = level.getGameTime();
		AFTERGLOW.removeIf(v -> {
			if (now < v.started() + v.duration() && VFX.status(v.handle()).map(s -> s.endReason() == null).orElse(false))
				return false;
			VFX.stop(v.handle());
			return true;
		});
		// Expired scenes are transitioned and stopped (live effects become afterglow) before
		// removal.
		SCENES.entrySet().removeIf(v -> {
			if (!v.getValue().expired(now))
				return false;
			SpiritRitualClient.transition(v.getValue().event, now);
			v.getValue().stop();
			return true;
		});
		var camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
		// Only the nearest in-range scenes are rendered, non-ambient ones first
		var selected = new HashSet<Scene>();
		SCENES.values().stream()
				.filter(v -> v.event.position().distanceToSqr(camera) < v.radius() * v.radius())
				.sorted(Comparator.comparingInt((Scene v) -> v.ambient() ? 1 : 0).thenComparingDouble(v -> v.event.position().distanceToSqr(camera)))
				.limit(6).forEach(selected::add);
		float sky = 0;
		float alarm = 0;
		for (var scene : SCENES.values()) {
			// Unselected scenes keep their entry but lose their visuals, and restart when selected
			// again.
			if (!selected.contains(scene)) {
				scene.stop();
				continue;
			}
			if (scene.event.kind() == 1) {
				tickRitual(scene, now);
				continue;
			}
			if (scene.finished)
				continue;
			// A one-shot that completed naturally has no live snapshot, so stop() ends it at once
			// and marks it finished.
			if (scene.single()
					&& scene.handle != null
					&& VFX.status(scene.handle).map(s -> s.endReason() == EffectSnapshot.EndReason.COMPLETED).orElse(false)) {
				scene.stop();
				continue;
			}
			// No live effect: one-shots more than 10 ticks past their start are marked finished
			// instead of relaunched, and nothing new starts while 240 or more effects are active.
			if (scene.handle == null || !VFX.status(scene.handle).map(s -> s.endReason() == null).orElse(false)) {
				if (scene.single() && now - scene.event.started() > 10) {
					scene.finished = true;
					scene.handle = null;
					continue;
				}
				if (VFX.activeCount() >= 240) continue;
				var asset = asset(scene.event.kind(), scene.event.phase());
				if (asset == null)
					continue;
				// Remaining ticks clamped to 1..72000; e.g. started 1000, duration 200, now 1050
				// gives 150 and a lasting(198) effect. Ambient scenes use the asset's authored
				// length.
				int remaining = scene.ambient() ? 0 : Math.clamp(scene.event.started() + scene.event.duration() - now, 1, 72000);
				var options = scene.event.kind() == 1 && scene.event.phase() == 3
						? EffectOptions.lasting(16)
						: remaining == 0 ? EffectOptions.authored() : EffectOptions.lasting(remaining + 48);
				scene.handle = VFX.play("arcana:phenomena_" + asset, transform(scene, now), options);
			}
			envelope(scene, now);
			// Fog for kind 3 phases 1 and 2 depends on horizontal camera distance: full within 9
			// blocks, zero at 13, e.g. 11 blocks gives 0.5; zero when the camera is over 0.7 below
			// or 10.8 above the event. Phase 1 feeds sky, phase 2 alarm, taking the maximum over
			// scenes.
			if (scene.event.kind() == 3 && scene.event.phase() > 0 && scene.event.phase() < 3) {
				var d = camera.subtract(scene.event.position());
				double radius = Math.sqrt(d.x * d.x + d.z * d.z);
				float strength = (float)Math.clamp((13 - radius) / 4, 0, 1);
				if (d.y < -0.7 || d.y > 10.8) strength = 0;
				if (scene.event.phase() == 1) sky = Math.max(sky, strength);
				else alarm = Math.max(alarm, strength);
			}
		}
		// Each tick moves a fog value 4% (alarm 4.5%) of the way to its target, so rising from 0
		// toward 1 gives 0.04 after one tick.
		celestialFog += (sky - celestialFog) * 0.04f;
		alarmFog += (alarm - alarmFog) * 0.045f;
	}

	private static boolean live(EffectHandle handle) {
		return handle != null && VFX.status(handle).map(s -> s.endReason() == null).orElse(false);
	}

	/**
	 * Circles are kept alive for phases 0 to 2 (sky only from phase 1); phase effects exist only
	 * for phase 2 (descent) and 3 (impact), named from the lowercased spirit.
	 */
	private static void tickRitual(Scene scene, long now) {
		int phase = scene.event.phase();
		if (phase < 3) {
			if (!live(scene.altar) && VFX.activeCount() < 240)
				scene.altar = VFX.play("arcana:phenomena_spirit_altar", circleTransform(scene), EffectOptions.authored());
			if (phase >= 1 && !live(scene.sky) && VFX.activeCount() < 240)
				scene.sky = VFX.play("arcana:phenomena_spirit_sky", circleTransform(scene), EffectOptions.authored());
		}
		if (phase < 2 || scene.finished)
			return;
		if (scene.single()
				&& scene.handle != null
				&& VFX.status(scene.handle).map(s -> s.endReason() == EffectSnapshot.EndReason.COMPLETED).orElse(false)) {
			scene.stopPhase(false);
			return;
		}
		if (!live(scene.handle)) {
			if (scene.single() && now - scene.event.started() > 10) {
				scene.finished = true;
				scene.handle = null;
				return;
			}
			if (VFX.activeCount() >= 240)
				return;
			var asset = "arcana:phenomena_spirit_" + scene.event.spirit().toLowerCase(Locale.ROOT)
					+ (phase == 2 ? "_descent" : "_impact");
			int remaining = Math.clamp(scene.event.started() + scene.event.duration() - now, 1, 72000);
			scene.handle = VFX.play(asset, transform(scene, now), EffectOptions.lasting(phase == 3 ? 40 : remaining + 48));
		}
		envelope(scene, now);
	}

	/**
	 * Circle scale grows 0.18 per grade; grade 2 gives 1.11.
	 */
	private static EffectTransform circleTransform(Scene scene) {
		return new EffectTransform(scene.event.position(), new Quaternionf(), new Vector3f(0.75f + 0.18f * scene.event.grade()));
	}

	/**
	 * Live effects move into anchored afterglow; ended or unknown ones are stopped outright.
	 */
	private static void fade(EffectHandle handle, int duration, float opacity) {
		if (handle == null) return;
		Optional<EffectSnapshot> snapshot = VFX.status(handle).filter(s -> s.endReason() == null);
		if (level == null || snapshot.isEmpty())
			VFX.stop(handle);
		else
			AFTERGLOW.add(new Afterglow(handle, snapshot.get().transform(), level.getGameTime(), duration, opacity, true));
	}

	/**
	 * Unknown kinds or phases return null and the caller skips the scene.
	 */
	private static String asset(int kind, int phase) {
		return switch (kind) {
			case 1 -> switch (phase) {
				case 0 -> "meteor_warmup"; case 1 -> "meteor_gather"; case 2 -> "meteor_descent"; case 3 -> "meteor_impact"; default -> null;
			};
			case 0 -> "spring";
			case 2 -> "beacon";
			case 3 -> switch (phase) {
				case 0 -> "trial_dormant"; case 1 -> "trial_active"; case 2 -> "trial_alarm"; case 3 -> "trial_success"; default -> null;
			};
			default -> null;
		};
	}

	/**
	 * Kind 2 spins 0.0017 rad per tick. Kind 1 grows from 0.7 to 1.0 in phase 0, spins in phase 1,
	 * and in phase 2 starts offset and closes in by 1 - progress squared; e.g. progress 0.5 leaves
	 * 0.75 of (0, 54, 0), 40.5 blocks up. Kind 1 then scales by grade.
	 */
	private static EffectTransform transform(Scene scene, double now) {
		var event = scene.event;
		var position = event.position();
		float scale = 1;
		float angle = 0;
		double progress = scene.progress(now);
		if (event.kind() == 2) angle = (float) ((now - event.started()) * 0.0017);
		else if (event.kind() == 1) {
			if (event.phase() == 0) scale = (float) (0.7 + 0.3 * progress);
			if (event.phase() == 1) angle = (float) ((now - event.started()) * 0.0015);
			if (event.phase() == 2) position = position.add((
					"Fire".equals(event.spirit()) ? new Vec3(18, 70, -14) : new Vec3(0, 54, 0)
							).scale(1 - progress * progress));
			scale *= 0.75f + 0.18f * event.grade();
		}
		return new EffectTransform(position, new Quaternionf().rotationY(angle), new Vector3f(scale));
	}

	/**
	 * Fade-out window is 60 ticks for kind 2, 20 for kind 1 before phase 2, 32 for kind 3 past
	 * phase 0, otherwise none; e.g. kind 2 with 30 ticks left gives ease(0.5) = 0.5. Horizontal
	 * scale shrinks toward 70% as alpha falls; height is unchanged.
	 */
	private static void envelope(Scene scene, double now) {
		var transform = transform(scene, now);
		double remaining = scene.event.started() + scene.event.duration() - now;
		int fade = scene.event.kind() == 2 ? 60
				: scene.event.kind() == 1 && scene.event.phase() < 2 ? 20
				: scene.event.kind() == 3 && scene.event.phase() > 0 ? 32 : 0;
		float alpha = scene.event.kind() == 0 ? springAlpha(scene.event, now)
				: fade == 0 || scene.ambient() ? 1 : ease((float)Math.clamp(remaining / fade, 0, 1));
		scene.opacity = alpha;
		VFX.opacity(scene.handle, alpha);
		float close = 0.7f + 0.3f * alpha;
		VFX.updateTransform(scene.handle, new EffectTransform(transform.position(), transform.rotation(), new Vector3f(transform.scale()).mul(close, 1, close)));
	}

	/**
	 * Phase 1 fades out across the whole duration; any other phase fades in over the first 40
	 * ticks, so 20 ticks in gives 0.5.
	 */
	private static float springAlpha(PhenomenaVisuals.Event event, double now) {
		if (event.phase() == 1)
			return ease((float)Math.clamp((event.started() + event.duration() - now) / Math.max(1, event.duration()), 0, 1));
		return ease((float)Math.clamp((now - event.started()) / 40, 0, 1));
	}

	/**
	 * Smoothstep: 0 maps to 0, 0.25 to 0.15625, 0.5 to 0.5, 1 to 1.
	 */
	private static float ease(float value) {
		return value * value * (3 - 2 * value);
	}

	/**
	 * Opacity falls from the stored opacity to zero and horizontal scale to 35%; unanchored
	 * entries also rise 0.4 blocks and turn 0.12 rad.
	 */
	private static void afterglow(double now) {
		for (var item : AFTERGLOW) {
			float progress = (float)Math.clamp((now - item.started()) / item.duration(), 0, 1);
			float fade = 1 - ease(progress);
			float close = 1 - 0.65f * ease(progress);
			VFX.opacity(item.handle(), item.opacity() * fade);
			var transform = item.transform();
			var position = item.anchored() ? transform.position() : transform.position().add(0, 0.4 * progress, 0);
			var rotation = item.anchored() ? transform.rotation()
					: new Quaternionf(transform.rotation()).rotateY(progress * .12f);
			VFX.updateTransform(item.handle(), new EffectTransform(position, rotation, new Vector3f(transform.scale()).mul(close, 1, close)));
		}
	}

	@SubscribeEvent
	public static void frame(RenderLevelStageEvent event) {
		// Runs once per frame at the AFTER_PARTICLES stage.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !current())
			return;
		Guard.run(FEATURE, () -> {
			// Partial tick makes now fractional so envelopes and afterglow move smoothly between
			// ticks.
			double now = (double) level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
			for (var scene : SCENES.values())
				if (scene.handle != null) envelope(scene, now);
			afterglow(now);
			RITUAL_EVENTS.clear();
			for (var scene : SCENES.values()) if (scene.event.kind() == 1) RITUAL_EVENTS.add(scene.event);
			SpiritRitualClient.render(event, RITUAL_EVENTS);
		});
	}

	@SubscribeEvent
	public static void fogColor(ViewportEvent.ComputeFogColor event) {
		// Skipped with the camera in fluid; e.g. celestialFog 1 keeps 25% of the base colour and
		// adds 0.018, 0.025, 0.080 weighted by 0.75.
		if (Guard.off(FEATURE) || level == null || event.getCamera().getFluidInCamera() != FogType.NONE)
			return;
		float celestial = celestialFog * .75f;
		float alarm = alarmFog * .65f;
		event.setRed(event.getRed() * (1 - celestial - alarm) + .018f * celestial + .065f * alarm);
		event.setGreen(event.getGreen() * (1 - celestial - alarm) + .025f * celestial + .090f * alarm);
		event.setBlue(event.getBlue() * (1 - celestial - alarm) + .080f * celestial + .045f * alarm);
	}

	@SubscribeEvent
	public static void fog(ViewportEvent.RenderFog event) {
		// Only terrain fog in open air is changed, and only above 0.01 intensity; the far plane
		// moves from 58 blocks at intensity 0 to 18 at 1, e.g. 38 at 0.5.
		if (Guard.off(FEATURE) || level == null || event.getType() != FogType.NONE
				|| event.getMode() != FogRenderer.FogMode.FOG_TERRAIN)
			return;
		float intensity = Math.max(celestialFog, alarmFog);
		if (intensity < 0.01f) return;
		event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), 3));
		event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), 18 + (1 - intensity) * 40));
		event.setCanceled(true);
	}

	@SubscribeEvent
	public static void camera(ViewportEvent.ComputeCameraAngles event) {
		// Roll follows a sine of about 190 ticks per cycle with amplitude 1.3 times alarm
		// strength, scaled by the screen effect setting.
		if (Guard.off(FEATURE) || level == null || alarmFog < 0.01f) return;
		double time = level.getGameTime() + event.getPartialTick();
		double strength = alarmFog * Minecraft.getInstance().options.screenEffectScale().get();
		event.setRoll(event.getRoll() + (float)(Math.sin(time * 0.033) * 1.3 * strength));
	}
}
