/*
 * Keeps two capped lists of cast and mend events, each stamped with the tick it arrived on, and
 * draws them each frame until they expire. Client setup registers the receivers that append events
 * to these lists. Each client tick advances a private counter and drops entries that are too old.
 * The world render stage then draws healing in three batches (rings, seals, motes) and
 * regeneration in one. All of this shares the singleton's lists, the level it follows and its tick
 * counter. Every entry point calls follow() first, so a level change empties both lists before
 * anything is added or drawn.
 */
package dev.arcana.magic.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.antimagic.client.AntiMagicFormClient;
import dev.arcana.magic.mending.MendingVisuals;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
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

/**
 * Plays the visible half of Healing and Self Regeneration. Cast and mend events arrive through
 * {@link MendingVisuals}; here they are aged each client tick and drawn until they fade.
 *
 * {@code follow()} clears the lists the moment the level changes, so effects from one level are
 * never drawn over another.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class MendingClient {
	/**
	 * The single instance that the static event handlers and the receivers registered at setup all
	 * act on.
	 */
	public static final MendingClient INSTANCE = new MendingClient();

	/** Labels the guards report failures under. */
	private static final String HEALING = "Healing (effects)";
	private static final String REGEN = "Self Regeneration (effects)";

	/** Base tints, passed through {@code ArcanaWorldEffects.white} before drawing. */
	private static final int PRIMARY = 0x8BEA6B;
	private static final int SECONDARY = 0xF2FFB8;

	/**
	 * Lifetimes in ticks: a cast entry is dropped once its age exceeds CAST, and a mend entry once
	 * it exceeds MEND. MEND also sets how long a heal pulse and the inbound caster motes last.
	 */
	private static final int CAST = 40;
	private static final int MEND = 22;
	/**
	 * Upper bound on each list; when it is reached, the oldest entry is evicted before a new one
	 * is added.
	 */
	private static final int MAX = 48;

	private MendingClient() {
	}

	/**
	 * Pairs a received event with the value of the tick counter when it arrived, so age is always
	 * counter minus start.
	 */
	private record Cast(MendingVisuals.Cast value, long start) {
	}

	private record Mend(MendingVisuals.Mend value, long start) {
	}

	private final List<Cast> casts = new ArrayList<>();
	private final List<Mend> mends = new ArrayList<>();
	private ClientLevel level;
	/**
	 * Advances only in update(), so it stays frozen while paused or with no level loaded. clear()
	 * does not reset it, so stored starts stay comparable.
	 */
	private long tick;

	@SubscribeEvent
	public static void setup(final FMLClientSetupEvent event) {
		// The receivers are bound to this instance's cast and mend methods, and registration is
		// queued through enqueueWork.
		event.enqueueWork(() -> MendingVisuals.clientReceivers(INSTANCE::cast, INSTANCE::mend));
	}

	@SubscribeEvent
	public static void tick(final ClientTickEvent.Post event) {
		Guard.always("Mending (effects)", INSTANCE::update);
	}

	@SubscribeEvent
	public static void world(final RenderLevelStageEvent event) {
		// The event fires once per render stage; drawing only at AFTER_PARTICLES keeps each effect
		// from being drawn several times per frame.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
			return;
		}
		GuardClient.draw(HEALING, event.getPoseStack(), () -> INSTANCE.renderCasts(event));
		GuardClient.draw(REGEN, event.getPoseStack(), () -> INSTANCE.renderMends(event));
	}

	@SubscribeEvent
	public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
		Guard.always(HEALING, INSTANCE::clear);
	}

	public void cast(final MendingVisuals.Cast value) {
		follow();
		// At 48 entries the first, oldest cast is removed, so a 49th cast evicts the earliest one
		// rather than growing the list.
		if (casts.size() >= MAX) {
			casts.removeFirst();
		}
		casts.add(new Cast(value, tick));
	}

	public void mend(final MendingVisuals.Mend value) {
		follow();
		if (mends.size() >= MAX) {
			mends.removeFirst();
		}
		mends.add(new Mend(value, tick));
	}

	/**
	 * Compares levels by reference. On any change, including to or from null, both lists are
	 * cleared before the new level is adopted.
	 */
	private void follow() {
		final Minecraft mc = Minecraft.getInstance();
		if (mc.level != level) {
			clear();
			level = mc.level;
		}
	}

	private void update() {
		follow();
		// Returning before the increment freezes every effect's age while paused, instead of
		// letting entries expire unseen.
		if (level == null || Minecraft.getInstance().isPaused()) {
			return;
		}
		tick++;
		// Example: a cast stamped at tick 100 survives through tick 140 and is removed when the
		// counter reaches 141, since 141 − 100 > 40.
		casts.removeIf(cast -> tick - cast.start > CAST);
		mends.removeIf(mend -> tick - mend.start > MEND);
	}

	// --- Geometry helpers ------------------------------------------------------------------

	private static Vec3 feet(final Entity entity, final float partial) {
		return entity.getPosition(partial);
	}

	private static Vec3 chest(final Entity entity, final float partial) {
		// Raises the interpolated position by 60% of the bounding-box height to get a chest point.
		return entity.getPosition(partial).add(0, entity.getBbHeight() * 0.6, 0);
	}

	/**
	 * Smoothstep: the value is mapped to 0..1 between from and to, clamped, then eased. Example: a
	 * quarter of the way gives t = 0.25 and 0.0625 × 2.5 = 0.15625.
	 */
	private static double smooth(final double from, final double to, final double value) {
		final double t = Math.clamp((value - from) / (to - from), 0, 1);
		return t * t * (3 - 2 * t);
	}

	private static double travel(final double distance) {
		// Ticks the heal takes to reach a target, at 1.5 blocks per tick, bounded to 3..10.
		// Example: 6 blocks gives 4 ticks, 1 block gives 3, and 30 blocks gives 10.
		return Math.clamp(distance / 1.5, 3, 10);
	}

	// --- Healing ---------------------------------------------------------------------------

	private void renderCasts(final RenderLevelStageEvent event) {
		final Minecraft mc = Minecraft.getInstance();
		// Returns before follow() when nothing is stored, so follow() is reached here only with at
		// least one cast.
		if (casts.isEmpty() || mc.level == null || mc.player == null) {
			return;
		}
		follow();

		final Vec3 camera = event.getCamera().getPosition();
		final float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		// Fractional tick used for all ages and spins, so motion stays smooth between client
		// ticks.
		final double clock = tick + partial;
		final MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		final Matrix4f matrix = event.getPoseStack().last().pose();
		final Quaternionf rotation = event.getCamera().rotation();
		final ArcanaWorldEffects fx = ArcanaWorldEffects.INSTANCE;

		// Each render type's buffer is filled across all casts and then flushed with endBatch
		// before the next type is requested.
		final VertexConsumer rings = buffers.getBuffer(fx.glow("ring"));
		for (final Cast cast : casts) {
			final Entity caster = mc.level.getEntity(cast.value.caster());
			final double age = clock - cast.start;
			// Casters more than 64 blocks from the camera are skipped; the squared distance is
			// compared against 64 × 64.
			if (caster == null || caster.distanceToSqr(camera) > 64 * 64) {
				continue;
			}
			// The viewing player's own casts are never hidden. Hiding affects only the caster's
			// rings; target pulses check each target's own visibility.
			final boolean hidden = caster != mc.player && caster.isInvisibleTo(mc.player);

			// Expanding rings under the caster, staggered and spinning in alternate directions;
			// a full cast gets four instead of two.
			final Vec3 at = feet(caster, partial).subtract(camera);
			// Ring reach is at least 1.5 blocks even for a small or zero radius.
			final double reach = Math.max(1.5, cast.value.radius());
			final int waves = cast.value.full() ? 4 : 2;
			for (int i = 0; i < waves; i++) {
				// Wave i starts 4 ticks after the previous one and spans 16 ticks, so wave 0
				// covers age 0–16 and wave 3 covers age 12–28. Alpha falls linearly as q rises.
				final double q = (age - i * 4) / 16;
				if (q < 0 || q > 1 || hidden) {
					continue;
				}
				ArcanaWorldEffects.flat(
						rings, matrix,
						at.x, at.y + 0.04 + i * 0.01, at.z,
						0.4 + reach * smooth(0, 1, q),
						clock * 0.04 * (i % 2 == 0 ? 1 : -1),
						ArcanaWorldEffects.white(PRIMARY, 0.25),
						(int) ((cast.value.full() ? 240 : 200) * (1 - q))
				);
			}

			// One pulse under each target once the heal reaches it.
			for (final MendingVisuals.Target target : cast.value.targets()) {
				final Entity entity = mc.level.getEntity(target.entity());
				if (entity == null || entity != mc.player && entity.isInvisibleTo(mc.player)) {
					continue;
				}
				// Uses the same arrival time as the braid in the mote pass, so the pulse appears
				// when the braid lands. A self-target arrives after 2 ticks.
				final double arrive = entity == caster
						? 2.0
						: travel(chest(caster, partial).distanceTo(chest(entity, partial)));
				final double since = age - arrive;
				// The pulse lasts MEND ticks after arrival. Because arrival is at most 10, the
				// pulse ends by age 32, inside the 40-tick cast lifetime.
				if (since < 0 || since > MEND) {
					continue;
				}
				final Vec3 base = feet(entity, partial).subtract(camera);
				final double q = since / MEND;
				// Pulse size scales with entity width but never drops below 0.45.
				final double size = Math.max(0.45, entity.getBbWidth() * 0.9);
				ArcanaWorldEffects.flat(
						rings, matrix,
						base.x, base.y + 0.05, base.z,
						size * (0.6 + 0.9 * smooth(0, 0.6, q)),
						clock * 0.07,
						ArcanaWorldEffects.white(SECONDARY, 0.2),
						(int) (230 * (1 - q))
				);
			}
		}
		buffers.endBatch(fx.glow("ring"));

		// A seal under the caster's feet that fades in and out over the first 24 ticks.
		final VertexConsumer seals = buffers.getBuffer(fx.material("buff_ring"));
		for (final Cast cast : casts) {
			final Entity caster = mc.level.getEntity(cast.value.caster());
			final double age = clock - cast.start;
			// The seal exists only for the first 24 ticks of a cast.
			if (caster == null || caster.distanceToSqr(camera) > 64 * 64 || age > 24) {
				continue;
			}
			if (caster != mc.player && caster.isInvisibleTo(mc.player)) {
				continue;
			}
			final Vec3 at = feet(caster, partial).subtract(camera);
			// The seal eases in over ticks 0–4, holds, then eases out over ticks 16–24. Example:
			// at age 20, 1 − smooth(16, 24, 20) = 0.5, giving alpha 85.
			final double open = smooth(0, 4, age) * (1 - smooth(16, 24, age));
			ArcanaWorldEffects.flat(
					seals, matrix,
					at.x, at.y + 0.025, at.z,
					(caster.getBbWidth() * 0.64 + 0.5) * (cast.value.full() ? 1.5 : 1.1),
					-clock * 0.03,
					ArcanaWorldEffects.white(PRIMARY, 0.35),
					(int) (170 * open)
			);
		}
		buffers.endBatch(fx.material("buff_ring"));

		final VertexConsumer motes = buffers.getBuffer(fx.glow("soul_mote"));
		for (final Cast cast : casts) {
			final Entity caster = mc.level.getEntity(cast.value.caster());
			final double age = clock - cast.start;
			if (caster == null || caster.distanceToSqr(camera) > 64 * 64) {
				continue;
			}
			// True when the viewer is looking out of the caster's own eyes; the caster's motes are
			// then fewer, smaller and lower.
			final boolean first = caster == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
			final boolean hidden = caster != mc.player && caster.isInvisibleTo(mc.player);
			final Vec3 hands = chest(caster, partial).subtract(camera);

			// Motes spiralling upward around the caster's chest; fewer and smaller in first person.
			if (age < MEND && !hidden) {
				final int inbound = first ? 4 : 10;
				for (int i = 0; i < inbound; i++) {
					// Mote i starts 1.1 ticks after the previous one and takes 12 ticks. The
					// exclusive bounds skip motes not yet started or finished, and alpha sin(qπ)
					// peaks halfway.
					final double q = Math.clamp((age - i * 1.1) / 12, 0, 1);
					if (q <= 0 || q >= 1) {
						continue;
					}
					// Consecutive motes are offset by 2.399 radians around the chest, and the
					// whole set turns as the cast ages.
					final double angle = i * 2.399 + age * 0.12;
					final double reach = 0.35 + 0.25 * q;
					ArcanaWorldEffects.billboard(
							motes, matrix, rotation,
							hands.x + Math.cos(angle) * reach,
							hands.y - 0.30 + (first ? 0.45 : 1.1) * q,
							hands.z + Math.sin(angle) * reach,
							(first ? 0.03 : 0.07) * (1 - q * 0.5),
							(int) (clock / 2 + i) % 4, 4,
							ArcanaWorldEffects.white(PRIMARY, 0.3),
							(int) (220 * Math.sin(q * Math.PI))
					);
				}
			}

			// For each target: a braid travelling from the caster, then motes rising around it.
			for (final MendingVisuals.Target target : cast.value.targets()) {
				final Entity entity = mc.level.getEntity(target.entity());
				if (entity == null || entity.distanceToSqr(camera) > 64 * 64) {
					continue;
				}
				if (entity != mc.player && entity.isInvisibleTo(mc.player)) {
					continue;
				}
				final Vec3 to = chest(entity, partial);
				// Same arrival formula as the pulse loop above, so braid, pulse and rising motes
				// line up in time.
				final double arrive = entity == caster ? 2.0 : travel(chest(caster, partial).distanceTo(to));

				// The caster heals in place; the braid exists only where there is a distance to
				// bridge.
				if (entity == caster || age >= arrive || hidden) {
					// The rising motes last 24 ticks after arrival.
					final double after = age - arrive;
					// Rising motes play from arrival until 24 ticks after it. Time before arrival
					// is left to the braid branch below.
					if (after < 0 || after > 24) {
						continue;
					}
					final boolean inside = entity == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
					final Vec3 feet = feet(entity, partial).subtract(camera);
					final double width = Math.max(0.35, entity.getBbWidth() * 0.6);
					final double height = entity.getBbHeight();
					// In first person fewer, smaller motes stay lower on the body.
					for (int i = 0; i < (inside ? 4 : 9); i++) {
						final double q = Math.clamp((after - i * 0.9) / 16, 0, 1);
						if (q <= 0 || q >= 1) {
							continue;
						}
						// Seeding the angle with the target's entity id gives each target its own
						// fixed layout of motes.
						final double angle = i * 2.399 + target.entity();
						final double rise = inside ? height * (0.15 + 0.35 * q) : height * (0.1 + 0.9 * q);
						ArcanaWorldEffects.billboard(
								motes, matrix, rotation,
								feet.x + Math.cos(angle) * width, feet.y + rise, feet.z + Math.sin(angle) * width,
								(inside ? 0.035 : 0.075) * (1 - q * 0.4),
								(int) (clock / 2 + i) % 4, 4,
								ArcanaWorldEffects.white(i % 3 == 0 ? SECONDARY : PRIMARY, 0.3),
								(int) (230 * Math.sin(q * Math.PI))
						);
					}
					// A full heal adds a single large mote at the chest that shrinks over 8
					// ticks; skipped in first person.
					if (cast.value.full() && after < 8 && !inside) {
						final Vec3 core = chest(entity, partial).subtract(camera);
						ArcanaWorldEffects.billboard(
								motes, matrix, rotation,
								core.x, core.y, core.z,
								0.6 * (1 - after / 8),
								0, 4,
								ArcanaWorldEffects.white(SECONDARY, 0.6),
								(int) (200 * (1 - after / 8))
						);
					}
					// Skips the braid for a target whose heal has arrived or that needs none.
					continue;
				}

				// The braid itself: five motes arcing from chest to chest, a bright head followed
				// by a shrinking, fading tail.
				final Vec3 from = chest(caster, partial);
				// The arc's peak height grows with the square root of the distance; 9 blocks gives
				// a 0.9-block lift.
				final double lift = 0.3 * Math.sqrt(from.distanceTo(to));
				for (int k = 0; k < 5; k++) {
					// Each trailing mote lags 0.6 ticks behind the one before and reaches the
					// target when its lagged age equals arrive. Head size and alpha shrink with k.
					final double q = Math.clamp((age - k * 0.6) / arrive, 0, 1);
					final Vec3 point = from.lerp(to, q).add(0, lift * Math.sin(q * Math.PI), 0).subtract(camera);
					ArcanaWorldEffects.billboard(
							motes, matrix, rotation,
							point.x, point.y, point.z,
							0.16 - k * 0.025,
							(int) (clock / 2 + k) % 4, 4,
							ArcanaWorldEffects.white(SECONDARY, 0.4),
							235 - k * 40
					);
				}
			}
		}
		buffers.endBatch(fx.glow("soul_mote"));
	}

	// --- Self Regeneration ------------------------------------------------------------------

	private void renderMends(final RenderLevelStageEvent event) {
		final Minecraft mc = Minecraft.getInstance();
		if (mends.isEmpty() || mc.level == null || mc.player == null) {
			return;
		}
		follow();

		final Vec3 camera = event.getCamera().getPosition();
		final float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		final double clock = tick + partial;
		final MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		final Matrix4f matrix = event.getPoseStack().last().pose();
		final Quaternionf rotation = event.getCamera().rotation();
		final ArcanaWorldEffects fx = ArcanaWorldEffects.INSTANCE;

		final VertexConsumer motes = buffers.getBuffer(fx.glow("soul_mote"));
		for (final Mend mend : mends) {
			final Entity entity = mc.level.getEntity(mend.value.entity());
			// Regeneration is drawn to 48 blocks, shorter than the 64 used for healing.
			if (entity == null || entity.distanceToSqr(camera) > 48 * 48) {
				continue;
			}
			if (entity != mc.player && entity.isInvisibleTo(mc.player)) {
				continue;
			}

			final boolean inside = entity == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
			final double age = clock - mend.start;

			// Motes rising from the body: fewer in first person, two more per tier.
			final Vec3 feet = feet(entity, partial).subtract(camera);
			final double width = Math.max(0.3, entity.getBbWidth() * 0.55);
			final double height = entity.getBbHeight();
			// Example: tier 2 gives 4 + 4 = 8 motes in third person and 2 + 4 = 6 in first person.
			final int count = (inside ? 2 : 4) + mend.value.tier() * 2;
			for (int i = 0; i < count; i++) {
				// Mote i starts 1.5 ticks after the previous one and takes 14 ticks. A mote
				// starting later than age 8 is still mid-rise when the entry expires after 22
				// ticks.
				final double q = Math.clamp((age - i * 1.5) / 14, 0, 1);
				if (q <= 0 || q >= 1) {
					continue;
				}
				// Seeding the angle with the start tick gives separate mend events different
				// layouts.
				final double angle = i * 2.399 + mend.start * 0.7;
				final double rise = inside ? height * (0.15 + 0.35 * q) : height * (0.2 + 0.7 * q);
				// An entity in anti-magic form mends in red instead.
				final int colour = AntiMagicFormClient.anti(entity)
						? 0xE0283A
						: ArcanaWorldEffects.white(PRIMARY, 0.3);
				ArcanaWorldEffects.billboard(
						motes, matrix, rotation,
						feet.x + Math.cos(angle) * width, feet.y + rise, feet.z + Math.sin(angle) * width,
						(inside ? 0.03 : 0.06) * (1 - q * 0.3),
						(int) (clock / 2 + i) % 4, 4,
						colour,
						(int) (210 * Math.sin(q * Math.PI))
				);
			}
		}
		buffers.endBatch(fx.glow("soul_mote"));
	}

	/**
	 * Leaves level and tick untouched; follow() sets level itself after calling this.
	 */
	public void clear() {
		casts.clear();
		mends.clear();
	}

	/** Counts of the active visuals, for debugging. */
	public Map<String, Object> debug() {
		// Insertion order keeps casts listed before mends.
		final LinkedHashMap<String, Object> result = new LinkedHashMap<>();
		result.put("casts", casts.size());
		result.put("mends", mends.size());
		return result;
	}
}
