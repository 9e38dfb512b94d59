package dev.arcana.magic.firegun.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.antimagic.client.AntiMagicFormClient;
import dev.arcana.magic.fire.client.FireDebug;
import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.fire.client.FireHands;
import dev.arcana.magic.firegun.FireGunBalance;
import dev.arcana.magic.firegun.FireGunContent;
import dev.arcana.magic.firegun.FireGunShot;
import dev.arcana.magic.firegun.FireGunVisuals;
import dev.arcana.network.AbilityPackets;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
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
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Client-side effects for fire gun shots: tracers, muzzle flashes, impact splashes,
 * embers, pilot flames on casting players and the first-person camera kick.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class FireGunClient {
	private static final String FEATURE = "Fire Gun (effects)";
	private static final int MAX_BOLTS = 128;
	private static final int DRAW_BOLTS = 96;
	private static final int MAX_IMPACTS = 48;
	private static final int DRAW_IMPACTS = 24;
	private static final int IMPACT_LIFE = 12;   // ticks, ~0.6 s: a short flash
	private static final int MAX_EMBERS = 256;
	private static final int NEW_EMBERS = 48;    // max tracer embers admitted per tick (across all shots)
	private static final int MAX_FLASHES = 32;
	private static final int FLASH_LIFE = 4;     // ticks: a brief, quick-fading muzzle blaze

	private FireGunClient() {
	}

	private static final class Ember {
		Vec3 pos;
		Vec3 previous;
		Vec3 velocity;
		int age;
		final int life;
		final double size;

		Ember(final Vec3 pos, final Vec3 velocity, final int life, final double size) {
			this.pos = pos;
			this.previous = pos;
			this.velocity = velocity;
			this.life = life;
			this.size = size;
		}
	}

	/** A queued tracer: the shot plus the interpolated render state to draw it at. */
	private record Bolt(FireGunShot shot, Vec3 pos, float partial, boolean ownFp) {
	}

	private record Impact(FireGunVisuals.Impact value, long start) {
	}

	/**
	 * A captured cast for the muzzle flash; {@code start} is the client tick at which it
	 * was created. Shot and owner are held weakly so stale entries cannot pin entities.
	 */
	private record Flash(WeakReference<FireGunShot> shot, WeakReference<Player> owner,
						 Vec3 at, Vec3 dir, int tier, float size, boolean ownFp, long start, int seed) {
	}

	private static final List<Bolt> BOLTS = new ArrayList<>();
	private static final ArrayDeque<Impact> IMPACTS = new ArrayDeque<>();
	private static final ArrayDeque<Ember> EMBERS = new ArrayDeque<>();
	private static final ArrayDeque<Flash> FLASHES = new ArrayDeque<>();
	/** Trail distance carried over between ticks per shot; weak keys drop removed shots. */
	private static final Map<FireGunShot, Double> CARRY = new WeakHashMap<>();
	private static final Random RANDOM = new Random();
	private static ClientLevel level;
	private static long tick;
	private static int lastBolts;
	private static int trailRequested;
	private static int trailSpent;
	private static int embersSpawned;
	/** Counts own kicks; its parity alternates the roll direction. */
	private static int kickShots;

	/** Anti-magic bolt palette: a near-black body with red and hot rims. */
	private static final int BLACK = 0x0A0507;
	private static final int RED = 0xE0283A;
	private static final int HOT = 0xFF6A50;

	@SubscribeEvent
	public static void setup(final FMLClientSetupEvent event) {
		event.enqueueWork(() -> {
			FireGunVisuals.clientReceiver(FireGunClient::receive);
			FireDebug.register("fire_gun", FireGunClient::debug);
		});
	}

	@SubscribeEvent
	public static void renderers(final EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(FireGunContent.SHOT, FireGunRenderer::new);
	}

	@SubscribeEvent
	public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
		Guard.always(FEATURE, FireGunClient::clear);
	}

	@SubscribeEvent
	public static void reload(final RegisterClientReloadListenersEvent event) {
		event.registerReloadListener((ResourceManagerReloadListener) manager
				-> Minecraft.getInstance().execute(FireGunClient::clear));
	}

	/**
	 * Drops every queued effect and the cached level. It is run on logout, resource reload and any
	 * level change, so no effect outlives the world it was made in.
	 */
	private static void clear() {
		BOLTS.clear();
		IMPACTS.clear();
		EMBERS.clear();
		FLASHES.clear();
		CARRY.clear();
		level = null;
		// Sets the same far-past start as the field initializer, so camera() sees t far above 3
		// and applies no kick after a level change.
		kickAt = -(1L << 61);
	}

	/**
	 * Compared by reference: any new ClientLevel instance, including a dimension change, clears
	 * all effects before they are drawn or ticked.
	 */
	private static void levelChanged() {
		final ClientLevel current = Minecraft.getInstance().level;
		if (level != current) {
			clear();
			level = current;
		}
	}

	/** Queues a shot's tracer for this frame's draw; dropped once {@link #MAX_BOLTS} are queued. */
	static void queue(final FireGunShot shot, final Vec3 pos, final float partial, final boolean ownFp) {
		if (BOLTS.size() < MAX_BOLTS) {
			BOLTS.add(new Bolt(shot, pos, partial, ownFp));
		}
	}

	private static void receive(final FireGunVisuals.Impact value) {
		levelChanged();
		// Impacts from another dimension are ignored, since their position means nothing in this
		// level.
		if (level == null || Guard.off(FEATURE) || !level.dimension().location().equals(value.dimension())) return;
		final Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
		final double distance = camera.distanceToSqr(value.position());
		if (distance > 96.0 * 96.0) return; // out of rendered range
		while (IMPACTS.size() >= MAX_IMPACTS) IMPACTS.removeFirst();
		IMPACTS.addLast(new Impact(value, FireGunClient.tick));
		// Impacts between 32 and 96 blocks are still queued for drawing but spawn no vanilla
		// particles.
		if (distance > 32.0 * 32.0) return;
		final Vec3 at = value.position();
		final Vec3 n = value.normal();
		switch (value.kind()) {
			case 2 -> {
				for (int i = 0; i < 3; i++) {
					level.addParticle(ParticleTypes.CLOUD, at.x, at.y + 0.05, at.z,
							(RANDOM.nextDouble() - 0.5) * 0.04, 0.06, (RANDOM.nextDouble() - 0.5) * 0.04);
				}
			}
			default -> {
				// Small flames pushed out along the surface normal.
				for (int i = 0; i < 2; i++) {
					level.addParticle(ParticleTypes.SMALL_FLAME,
							at.x + n.x * 0.1, at.y + n.y * 0.1, at.z + n.z * 0.1,
							n.x * 0.05 + (RANDOM.nextDouble() - 0.5) * 0.06, n.y * 0.05 + 0.03,
							n.z * 0.05 + (RANDOM.nextDouble() - 0.5) * 0.06);
				}
				// Kind 1 impacts add a lava fleck for every third seed.
				if (value.kind() == 1 && Math.floorMod(value.seed(), 3) == 0) {
					level.addParticle(ParticleTypes.LAVA, at.x, at.y, at.z, 0, 0, 0);
				}
			}
		}
	}

	@SubscribeEvent
	public static void clientTick(final ClientTickEvent.Post event) {
		Guard.run(FEATURE, FireGunClient::tickGuarded);
	}

	private static void tickGuarded() {
		levelChanged();
		if (level == null || Minecraft.getInstance().isPaused()) return;
		// tick only advances while a level exists and the game is unpaused, so effect ages, which
		// count from tick, freeze during pause.
		tick++;
		// Impacts live 12 ticks in the deque, but drawSplash and drawSparks check ages up to 8 and
		// 10, so those draws end before removal.
		IMPACTS.removeIf(impact -> tick - impact.start >= IMPACT_LIFE);
		FLASHES.removeIf(flash -> tick - flash.start >= FLASH_LIFE);
		final Iterator<Ember> it = EMBERS.iterator();
		while (it.hasNext()) {
			final Ember ember = it.next();
			// previous is set before the move so rendering can lerp from last tick's position to
			// this tick's by the partial tick.
			ember.previous = ember.pos;
			if (++ember.age >= ember.life) {
				it.remove();
				continue;
			}
			// Velocity keeps 86% per tick and gains 0.004 upward, so embers slow and drift up;
			// after 10 ticks about 22% of the launch speed remains.
			ember.velocity = ember.velocity.scale(0.86).add(0, 0.004, 0);
			ember.pos = ember.pos.add(ember.velocity);
		}
		// Widen trail spacing when last tick's demand exceeded the particle budget.
		trailScale = Math.max(1.0, trailRequested / 32.0);
		trailRequested = 0;
		trailSpent = 0;
		embersSpawned = 0;
	}

	@SubscribeEvent
	public static void entityTick(final EntityTickEvent.Post event) {
		if (!(event.getEntity() instanceof final FireGunShot shot) || !shot.level().isClientSide || shot.isRemoved()) return;
		Guard.run(FEATURE, () -> trail(shot));
	}

	/**
	 * Spawns flame particles along the shot's last tick of movement, spaced by tier and
	 * shared out under a per-tick budget, plus a few tracer embers.
	 */
	private static void trail(final FireGunShot shot) {
		final Minecraft mc = Minecraft.getInstance();
		if (Guard.off(FEATURE) || mc.level == null || shot.level() != mc.level || mc.isPaused()) return;
		// No trail beyond 32 blocks.
		final Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
		if (shot.distanceToSqr(camera) > 32.0 * 32.0) return;
		// No trail for the first ticks of a first-person owner's shot.
		if (shot.getOwner() instanceof final Player owner
				&& FireHands.firstPersonView(owner) && shot.tickCount < 3) return;
		final Vec3 to = shot.position();
		final Vec3 from = new Vec3(shot.xo, shot.yo, shot.zo);   // previous tick position
		final Vec3 segment = to.subtract(from);
		final double length = segment.length();
		// Segments over 8 blocks are treated as a position reset rather than real motion, which
		// would otherwise flood the budget with samples across a teleport.
		if (length <= 1.0e-4 || length > 8.0) return;         // too small, or interpolation reset
		final Vec3 fwd = segment.scale(1.0 / length);
		final int tier = shot.masteryTier();
		final float size = shot.visualSize();
		final double spacing = FireGunBalance.trailSpacing(tier) * trailScale;
		double carry = CARRY.getOrDefault(shot, 0.0) + length;
		int flamesThisShot = 0;
		while (carry >= spacing) {
			carry -= spacing;
			trailRequested++;          // demand this tick — feeds the next tick's spacing scale
			// The loop keeps consuming spacing without spawning, so carry still advances and
			// trailRequested still reflects the full demand.
			if (trailSpent >= 32) continue;   // over budget: count it, but spawn nothing
			trailSpent++;
			// After the subtraction carry is the distance from this sample to the segment end, so
			// samples fall at fixed spacing along the path. Example: carry 0.7 with spacing 0.25
			// places samples 0.45, 0.2 behind `to`, leaving 0.2.
			final Vec3 at = to.subtract(fwd.scale(carry));        // `carry` behind the current position
			final double jitter = size * 0.3;     // size-scaled spread
			// Tier 2 mixes in a larger flame every third sample.
			final SimpleParticleType species = tier == 2 && flamesThisShot++ % 3 == 0
					? ParticleTypes.FLAME : ParticleTypes.SMALL_FLAME;
			mc.level.addParticle(species,
					at.x + (RANDOM.nextDouble() - 0.5) * jitter,
					at.y + (RANDOM.nextDouble() - 0.5) * jitter,
					at.z + (RANDOM.nextDouble() - 0.5) * jitter,
					-fwd.x * 0.01, 0.01, -fwd.z * 0.01);
		}
		// The leftover below one spacing is stored so the next tick's samples continue the same
		// spacing across the segment boundary. The modulo is a no-op after the loop since carry is
		// already below spacing.
		CARRY.put(shot, carry % spacing);

		// Tracer embers: scattered around the segment, drifting backward and up.
		final double s = size / 0.3F;
		final double r = Mth.clamp(size * 0.5, 0.08, 0.6);
		// Tier 2 spawns two embers per tick, the others one; the per-tick cap NEW_EMBERS is shared
		// by all shots.
		for (int i = 0, embers = tier == 2 ? 2 : 1; i < embers; i++) {
			if (embersSpawned >= NEW_EMBERS) break;
			final Vec3 side = FireGeometry.perpendicular(fwd);
			final Vec3 up = side.cross(fwd).normalize();
			final Vec3 at = from.add(segment.scale(RANDOM.nextDouble()))
					.add(side.scale((RANDOM.nextDouble() - 0.5) * r))
					.add(up.scale((RANDOM.nextDouble() - 0.5) * r));
			final Vec3 random = new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).normalize();
			final Vec3 velocity = fwd.scale(-(0.03 + 0.04 * RANDOM.nextDouble()))
					.add(random.scale(0.035)).add(0, 0.02, 0);
			while (EMBERS.size() >= MAX_EMBERS) EMBERS.removeFirst();
			// Life is 6 to 10 ticks.
			EMBERS.addLast(new Ember(at, velocity, 6 + RANDOM.nextInt(5), 0.045 * Math.sqrt(s)));
			embersSpawned++;
		}
	}

	/**
	 * Records a muzzle flash for shots that appear near their caster's eyes, and starts
	 * the camera kick for the viewer's own first-person casts.
	 */
	@SubscribeEvent
	public static void joined(final EntityJoinLevelEvent event) {
		if (!(event.getLevel().isClientSide()) || !(event.getEntity() instanceof final FireGunShot shot)) return;
		Guard.run(FEATURE, () -> {
			// Only shots within 3 blocks of the caster's eyes count as fresh casts.
			if (!(shot.getOwner() instanceof final LivingEntity caster)
					|| shot.position().distanceToSqr(caster.getEyePosition()) > 3.0 * 3.0) return;
			final Player owner = caster instanceof final Player player ? player : null;
			final AbilityPackets.State state = owner == null ? null
					: FireHands.cast(owner.getUUID(), "arcana:fire_gun");
			final int tier = state == null ? 0 : FireGunBalance.tier(state.tier());
			final boolean ownFp = owner != null && FireHands.firstPersonView(owner);
			// Velocity axis, falling back to the caster's look for a shot at rest.
			final Vec3 motion = shot.getDeltaMovement();
			final Vec3 dir = motion.lengthSqr() > 1.0e-8 ? motion.normalize() : caster.getLookAngle();
			while (FLASHES.size() >= MAX_FLASHES) FLASHES.removeFirst();
			FLASHES.addLast(new Flash(new WeakReference<>(shot), new WeakReference<>(owner),
					shot.position(), dir, tier, tier == 2 ? 0.6F : 0.3F, ownFp, tick, shot.getId()));
			// own first-person cast: start the camera kick
			if (owner == Minecraft.getInstance().player && ownFp) {
				kickAt = tick;
				kickTier = tier;
				kickShots++;
			}
		});
	}

	/** Puffs a little smoke where a shot far from its launch point leaves the level. */
	@SubscribeEvent
	public static void left(final EntityLeaveLevelEvent event) {
		if (!(event.getLevel().isClientSide()) || !(event.getEntity() instanceof final FireGunShot shot)) return;
		Guard.run(FEATURE, () -> {
			final Minecraft mc = Minecraft.getInstance();
			// Only shots at least 28 blocks from their launch point leave smoke.
			if (mc.level == null || shot.position().distanceToSqr(shot.launchPosition()) < 28.0 * 28.0) return;
			for (int i = 0; i < 2; i++) {
				mc.level.addParticle(ParticleTypes.SMOKE, shot.getX(), shot.getY(), shot.getZ(),
						0, 0.02, 0);
			}
		});
	}

	// === camera kick (own first-person casts) ===

	/** Client tick the kick started; far enough back that no kick is active. */
	private static long kickAt = -(1L << 61);
	/** Tier at kick time; scales the kick. */
	private static int kickTier;

	@SubscribeEvent
	public static void camera(final ViewportEvent.ComputeCameraAngles event) {
		Guard.run(FEATURE, () -> {
			// The partial tick makes the kick smooth between ticks. t is 0 at the cast tick and
			// the kick ends at t = 3.
			final double t = FireGunClient.tick + event.getPartialTick() - kickAt;
			if (t < 0 || t >= 3.0) return;
			final double scale = Minecraft.getInstance().options.screenEffectScale().get();
			// Quadratic ease-out over 3 ticks, scaled by the screen-effect option.
			final float k = (float) (FireGunBalance.kickDegrees(kickTier) * Math.pow(1.0 - t / 3.0, 2.0) * scale);
			event.setPitch(event.getPitch() - k);
			// Roll is 0.4 times the pitch kick and flips side on every own cast.
			event.setRoll(event.getRoll() + (kickShots % 2 == 0 ? 0.4F : -0.4F) * k);
		});
	}

	// === render ===

	@SubscribeEvent
	public static void render(final RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
		// Drawn after particles so the additive fire layers go over vanilla particles.
		GuardClient.draw(FEATURE, event.getPoseStack(), () -> draw(event));
	}

	private static void draw(final RenderLevelStageEvent event) {
		levelChanged();
		final Minecraft mc = Minecraft.getInstance();
		if (level == null || Guard.off(FEATURE)) {
			// The queue is still emptied when drawing is skipped, otherwise stale bolts would pile
			// up to MAX_BOLTS and block new ones.
			BOLTS.clear();
			return;
		}
		final Vec3 camera = event.getCamera().getPosition();
		final Quaternionf rotation = event.getCamera().rotation();
		final PoseStack pose = event.getPoseStack();
		final Matrix4f matrix = pose.last().pose();
		final MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		// Paused game time is not used, so partial matches the clock tick freezes at while paused.
		final float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		final double clock = tick + partial;

		// Draw only the nearest bolts queued this frame.
		final List<Bolt> bolts = BOLTS.stream()
				.sorted(Comparator.comparingDouble((Bolt b) -> b.pos().distanceToSqr(camera)))
				.limit(DRAW_BOLTS).toList();
		BOLTS.clear();
		lastBolts = bolts.size();

		final List<Impact> impacts = IMPACTS.stream()
				.filter(impact -> impact.value().position().distanceToSqr(camera) < 96.0 * 96.0)
				.sorted(Comparator.comparingDouble((Impact impact) -> impact.value().position().distanceToSqr(camera)))
				.limit(DRAW_IMPACTS).toList();
		final List<Gun> guns = casters(camera);

		// === MESH (tier 2 fireball) ===

		final VertexConsumer mesh = buffers.getBuffer(FireGeometry.Materials.MESH);
		for (final Bolt bolt : bolts) {
			if (bolt.shot().masteryTier() != 2 || anti(bolt) || bolt.pos().distanceToSqr(camera) > 48.0 * 48.0) continue;
			final Vec3 p = bolt.pos().subtract(camera);
			final double r = radius(bolt, partial);
			final double fade = fadeAt(bolt, camera, partial);
			// Local +Z along the trajectory.
			framed(pose, p, forward(bolt), () -> FireGeometry.fireball(mesh, pose.last().pose(),
					Vec3.ZERO, new Vec3(r * 0.85, r * 0.85, r),
					clock * 1.6, (float) fade, Math.floorMod((int) (clock * 1.4), 8)));
		}
		// Each material batch is ended before the next starts so the layers draw in this order:
		// mesh, plasma, fire, embers, rings, dark bodies, glow.
		buffers.endBatch(FireGeometry.Materials.MESH);

		// === PLASMA (tier 2 core) ===

		final VertexConsumer plasma = buffers.getBuffer(FireGeometry.Materials.PLASMA);
		for (final Bolt bolt : bolts) {
			if (bolt.shot().masteryTier() != 2 || anti(bolt) || bolt.pos().distanceToSqr(camera) > 24.0 * 24.0) continue;
			FireGeometry.plasma(plasma, matrix, bolt.pos().subtract(camera),
					radius(bolt, partial) * 1.15, clock, (float) fadeAt(bolt, camera, partial));
		}
		buffers.endBatch(FireGeometry.Materials.PLASMA);

		// === SPRITES (tongues, petals, splash, pilot flames) ===

		final VertexConsumer fire = buffers.getBuffer(FireGeometry.Materials.FIRE);
		for (final Bolt bolt : bolts) {
			if (!anti(bolt)) drawFlames(fire, pose, matrix, bolt, camera, clock, partial);
		}
		for (final Flash flash : FLASHES) {
			if (!anti(flash)) drawPetals(fire, matrix, flash, camera, clock);
		}
		for (final Impact impact : impacts) drawSplash(fire, matrix, impact, camera, clock);
		for (final Gun gun : guns) drawPilot(fire, matrix, gun, camera, rotation, clock);
		buffers.endBatch(FireGeometry.Materials.FIRE);

		// === EMBERS ===

		final VertexConsumer ember = buffers.getBuffer(FireGeometry.Materials.EMBER);
		for (final Ember e : EMBERS) {
			final Vec3 at = e.previous.lerp(e.pos, partial);
			if (at.distanceToSqr(camera) > 48.0 * 48.0) continue;
			final double life = (e.age + partial) / e.life;
			final double size = e.size * (1.0 - 0.6 * life);   // tapered as it dies
			final int rgb = life < 0.5
					? FireGeometry.lerp(0xFFE9A8, 0xFFA54A, life * 2)
					: FireGeometry.lerp(0xFFA54A, 0x96260E, (life - 0.5) * 2);
			FireGeometry.billboard(ember, matrix, at.subtract(camera), rotation,
					size, size, 0, 0, 1, rgb, (float) Math.pow(Math.max(0, 1 - life), 1.5));
		}
		for (final Impact impact : impacts) drawSparks(ember, matrix, impact, camera, rotation, clock);
		buffers.endBatch(FireGeometry.Materials.EMBER);

		// === RINGS: tier 2 bolts, muzzle flashes, impacts ===

		final VertexConsumer rings = buffers.getBuffer(FireGeometry.Materials.SHEET_ADD);
		for (final Bolt bolt : bolts) {
			if (bolt.shot().masteryTier() != 2 || anti(bolt) || bolt.pos().distanceToSqr(camera) > 48.0 * 48.0) continue;
			final double r = radius(bolt, partial);
			final float fade = (float) fadeAt(bolt, camera, partial);
			// Ring plane perpendicular to the trajectory.
			framed(pose, bolt.pos().subtract(camera), forward(bolt), () -> FireGeometry.ring(
					rings, pose.last().pose(), Vec3.ZERO, new Vec3(1, 0, 0), new Vec3(0, 1, 0),
					r * 1.35, r * 0.06, clock * 0.35, 0xFFB93D, 0.7F * fade));
		}
		for (final Flash flash : FLASHES) {
			final double a = clock - flash.start;
			// a may reach exactly FLASH_LIFE here between the tick's removal and the next tick, so
			// the alpha reaches 0 there.
			if (a < 0 || a > FLASH_LIFE || flash.ownFp() || anti(flash)) continue;   // no ring for the viewer's own first-person flash
			final double k = flashScale(flash);
			final Vec3 at = flashPoint(flash).add(flash.dir().scale(0.15 * k)).subtract(camera);
			final Vec3 right = FireGeometry.perpendicular(flash.dir());
			final Vec3 up = right.cross(flash.dir()).normalize();
			FireGeometry.ring(rings, matrix, at, right, up,
					(0.08 + 0.34 * easeOut(a / FLASH_LIFE)) * k, 0.025 * k, 0,
					0xFFC36A, (float) (0.8 * (1.0 - a / FLASH_LIFE)));
		}
		for (final Impact impact : impacts) {
			final FireGunVisuals.Impact value = impact.value();
			final double a = clock - impact.start;
			if (a < 0 || a >= 6 || value.kind() == 2) continue;
			final double k = value.size() / 0.3F;       // scaled by impact size
			final Vec3 n = value.normal();
			final Vec3 right = FireGeometry.perpendicular(n);
			final Vec3 up = right.cross(n).normalize();
			final Vec3 at = value.position().add(n.scale(0.02)).subtract(camera);
			final double radius = (0.1 + 0.45 * easeOut(a / 6.0)) * k;   // ease-out expansion
			final double thickness = 0.03 * k * (1.0 - a / 6.0);
			FireGeometry.ring(rings, matrix, at, right, up, radius, thickness, 0, 0xFF7A2A,
					(float) (0.7 * (1.0 - a / 6.0)));
			if (value.tier() == 2) {
				FireGeometry.ring(rings, matrix, at, right, up, radius * 1.6, thickness, 0, 0xFFC36A,
						(float) (0.45 * (1.0 - a / 6.0)));
			}
		}
		buffers.endBatch(FireGeometry.Materials.SHEET_ADD);

		// === ANTI-MAGIC BODIES ===

		// Bolts of anti-magic casters are drawn as dark slugs instead of fire.
		final VertexConsumer sheet = buffers.getBuffer(FireGeometry.Materials.SHEET);
		for (final Bolt bolt : bolts) {
			if (anti(bolt)) drawBlack(sheet, matrix, bolt, camera, rotation, partial);
		}
		buffers.endBatch(FireGeometry.Materials.SHEET);

		// === GLOW (bloom) ===

		final VertexConsumer glow = buffers.getBuffer(FireGeometry.Materials.GLOW);
		for (final Bolt bolt : bolts) {
			if (anti(bolt)) drawBlackGlow(glow, matrix, bolt, camera, rotation, partial);
			else drawGlow(glow, matrix, bolt, camera, rotation, partial);
		}
		for (final Flash flash : FLASHES) {
			if (anti(flash)) continue;
			drawFlashGlow(glow, matrix, flash, camera, rotation, clock);
		}
		for (final Impact impact : impacts) {
			final FireGunVisuals.Impact value = impact.value();
			final double a = clock - impact.start;
			if (a < 0 || a >= 5 || value.kind() == 2) continue;
			final double k = value.size() / 0.3F;
			final double radius = 0.3 * k * Math.min(1.0, a + 0.35);
			FireGeometry.billboard(glow, matrix, value.position().subtract(camera), rotation,
					radius, radius, 0, 0, 1, 0xFFF1C2, (float) Math.pow(1 - a / 5.0, 2));
		}
		for (final Gun gun : guns) {
			final double h = gun.ownFp() ? 0.35 : 1.0;
			FireGeometry.billboard(glow, matrix, gun.at().subtract(camera), rotation,
					0.14 * h, 0.14 * h, 0, 0, 1, 0xFFAD2A, gun.ownFp() ? 0.45F : 0.65F);
		}
		buffers.endBatch(FireGeometry.Materials.GLOW);
	}

	private static boolean anti(final Bolt bolt) {
		// Owner may be null after the owner leaves; what anti returns then is decided by
		// AntiMagicFormClient.
		return AntiMagicFormClient.anti(bolt.shot().getOwner());
	}

	private static boolean anti(final Flash flash) {
		// The weak owner reference may have been cleared, passing null.
		return AntiMagicFormClient.anti(flash.owner().get());
	}

	private static void drawBlack(final VertexConsumer v, final Matrix4f matrix, final Bolt bolt,
								  final Vec3 camera, final Quaternionf rotation, final float partial) {
		final Vec3 p = bolt.pos().subtract(camera);
		final Vec3 fwd = forward(bolt);   // velocity axis
		final double r = radius(bolt, partial);
		final double length = tracerLength(bolt, camera);
		final float fade = (float) fadeAt(bolt, camera, partial);
		if (fade <= 0.01) return;
		// Dark tail streak behind the body.
		FireGeometry.streak(v, matrix, p.add(fwd.scale(r * 0.4)),
				p.subtract(fwd.scale(Math.max(length, r * 2.0))),
				r * 0.7, r * 0.1, BLACK, 0.9F * fade, BLACK, 0.0F);
		// The body: a dark elongated sphere at the nose.
		slug(v, matrix, p, fwd, r * 0.95, BLACK, fade);
	}

	/**
	 * A lat/long sphere with its poles along {@code axis}, stretched 1.5× along it,
	 * emitted as plain quads.
	 */
	private static void slug(final VertexConsumer v, final Matrix4f matrix, final Vec3 center,
							 final Vec3 axis, final double radius, final int rgb, final float alpha) {
		final Vec3 a = FireGeometry.perpendicular(axis);
		final Vec3 b = axis.cross(a).normalize();
		final int lat = 6;
		final int lon = 8;
		for (int i = 0; i < lat; i++) {
			for (int j = 0; j < lon; j++) {
				final Vec3[] corners = new Vec3[4];
				// Corner order around the cell, i then i+1 in latitude and j then j+1 in
				// longitude, forms one quad per cell.
				final int[][] at = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
				for (int k = 0; k < 4; k++) {
					// polar runs 0 to pi so the two poles lie on the axis; the top and bottom rows
					// give degenerate quads with two corners at the pole.
					final double polar = Math.PI * at[k][0] / lat;
					final double azimuth = 2 * Math.PI * at[k][1] / lon;
					corners[k] = center
							.add(axis.scale(Math.cos(polar) * radius * 1.5))   // 1.5× along the axis, 1.0 across
							.add(a.scale(Math.sin(polar) * Math.cos(azimuth) * radius))
							.add(b.scale(Math.sin(polar) * Math.sin(azimuth) * radius));
				}
				for (final Vec3 corner : corners) {
					FireGeometry.vertex(v, matrix, corner, 0.5F, 0.5F, rgb, alpha);
				}
			}
		}
	}

	private static void drawBlackGlow(final VertexConsumer glow, final Matrix4f matrix, final Bolt bolt,
									  final Vec3 camera, final Quaternionf rotation, final float partial) {
		final Vec3 p = bolt.pos().subtract(camera);
		final Vec3 fwd = forward(bolt);   // velocity axis
		final double r = radius(bolt, partial);
		final double length = tracerLength(bolt, camera);
		final float fade = (float) fadeAt(bolt, camera, partial);
		if (fade <= 0.01) return;
		// Red halo plus a hot streak behind the body.
		FireGeometry.billboard(glow, matrix, p, rotation, r * 3.0, r * 3.0,
				0, 0, 1, RED, 0.4F * fade);
		FireGeometry.streak(glow, matrix, p, p.subtract(fwd.scale(Math.max(length * 0.8, r))),
				r * 0.25, r * 0.05, HOT, 0.7F * fade, RED, 0.0F);
	}

	/** Render radius; the viewer's own first-person bolt swells in over its first 4 ticks. */
	private static double radius(final Bolt bolt, final float partial) {
		final double r = Mth.clamp(bolt.shot().visualSize() * 0.5, 0.08, 0.6);
		// The own first-person bolt starts at 55% radius and reaches full size at tick 4; at tick
		// 2 it is 0.55 + 0.45 * 0.5 = 77.5%.
		return bolt.ownFp() ? r * Mth.lerp(Math.min(1.0F, (bolt.shot().tickCount + partial) / 4.0F), 0.55, 1.0) : r;
	}

	/** Fades the shot out as it nears 34 blocks traveled or 24 ticks of age. */
	private static double fade(final FireGunShot shot, final float partial) {
		final double traveled = shot.traveled();
		final double age = shot.age() + partial;
		// Both factors are multiplied, so either running out ends the shot's visibility: at 31
		// blocks traveled and age 22 the fade is 0.5 * 0.667 = 0.333.
		return Mth.clamp((34 - traveled) / 6.0, 0.0, 1.0) * Mth.clamp((24 - age) / 3.0, 0.0, 1.0);
	}

	/** Also fades bolts close to the camera, in from 2.5 to 6.5 blocks. */
	private static double fadeAt(final Bolt bolt, final Vec3 camera, final float partial) {
		// Bolts within 2.5 blocks are invisible and reach full strength at 6.5 blocks, keeping
		// them from covering the view at close range.
		return fade(bolt.shot(), partial) * Mth.clamp((bolt.pos().distanceTo(camera) - 2.5) / 4.0, 0.0, 1.0);
	}

	/** Client-side trajectory axis: velocity, look fallback for a round spawned at rest. */
	private static Vec3 forward(final Bolt bolt) {
		final Vec3 motion = bolt.shot().getDeltaMovement();
		return motion.lengthSqr() > 1.0e-8 ? motion.normalize() : bolt.shot().getLookAngle();
	}

	/** Streak length: grows with distance traveled up to a tier cap, shortened for bolts flying at the camera. */
	private static double tracerLength(final Bolt bolt, final Vec3 camera) {
		final int tier = bolt.shot().masteryTier();
		final double s = bolt.shot().visualSize() / 0.3F;
		// Example: tier 1 at size 0.6 gives s = 2 and a cap of 1.7 * 1.41 = 2.4 blocks.
		final double max = (tier == 2 ? 2.4 : (tier == 1 ? 1.7 : 1.3)) * Math.sqrt(s);
		double length = Math.min(max, Math.max(0, bolt.shot().traveled() - 0.05)
				+ (bolt.shot().tickCount > 0 ? 0.4 : 0));
		final Vec3 p = bolt.pos().subtract(camera);
		final double distance = p.length();
		// A dot above 0.7 means the bolt flies within about 45 degrees of straight at the camera,
		// so the tail is cut to stay 1.5 blocks short of it.
		if (distance > 1.0e-4 && forward(bolt).dot(p.scale(1 / distance)) > 0.7) {
			length = Math.min(length, Math.max(0, distance - 1.5));
		}
		return length;
	}

	private static void drawFlames(final VertexConsumer fire, final PoseStack pose, final Matrix4f matrix,
								   final Bolt bolt, final Vec3 camera, final double clock, final float partial) {
		final FireGunShot shot = bolt.shot();
		final Vec3 p = bolt.pos().subtract(camera);
		final Vec3 fwd = forward(bolt);   // velocity axis
		final double r = radius(bolt, partial);
		final double length = tracerLength(bolt, camera);
		final float fade = (float) fadeAt(bolt, camera, partial);
		if (fade <= 0.01) return;
		final int tier = shot.masteryTier();
		final int id = shot.getId();
		final boolean lod = bolt.pos().distanceToSqr(camera) > 48.0 * 48.0;
		ribbon(fire, matrix, p.add(fwd.scale(r * 0.5)), p.subtract(fwd.scale(Math.max(length, r * 2.0))),
				r * 1.6, r * 0.55, 0xFFE4B0, 0.95F * fade, 0xFF7A2A, 0.15F * fade,
				Math.floorMod((int) (clock * 1.6) + id, 8), 8);
		final int count = lod ? 1 : FireGunBalance.tongues(tier);
		final int rgb = tier == 2 ? 0xFFCF7A : 0xFFBA65;
		framed(pose, p, fwd, () -> {
			final Matrix4f m = pose.last().pose();
			for (int i = 0; i < count; i++) {
				// Spacing by pi / count over a half turn spreads the two-sided quads evenly; a
				// full turn would overlap them pairwise.
				final double angle = Math.PI * i / count + clock * 0.25;   // half turn — tongues are two-sided
				final float flicker = (float) (0.85 + 0.15 * Math.sin(clock * 2.3 + 1.7 * i));
				FireGeometry.quad(fire, m,
						new Vec3(0, 0, -r * 2.1),
						new Vec3(Math.cos(angle), Math.sin(angle), 0).scale(r * 1.6),
						// length sways slightly per tongue
						new Vec3(0, 0, -r * 3.5 * (1 + 0.15 * Math.sin(clock * 1.3 + i))),
						// Per-tongue and per-bolt frame phase, so tongues don't blink in unison.
						Math.floorMod((int) (clock * 1.6) + 3 * i + id, 8), 8, rgb, 0.78F * fade * flicker);
			}
		});
	}

	private static void drawGlow(final VertexConsumer glow, final Matrix4f matrix, final Bolt bolt,
								 final Vec3 camera, final Quaternionf rotation, final float partial) {
		final FireGunShot shot = bolt.shot();
		final Vec3 p = bolt.pos().subtract(camera);
		final Vec3 fwd = forward(bolt);   // velocity axis
		final double r = radius(bolt, partial);
		final double length = tracerLength(bolt, camera);
		final float fade = (float) fadeAt(bolt, camera, partial);
		if (fade <= 0.01) return;
		final int tier = shot.masteryTier();
		FireGeometry.billboard(glow, matrix, p, rotation, r * 3.2, r * 3.2,
				0, 0, 1, 0xFF7A2A, (tier == 2 ? 0.45F : 0.35F) * fade);
		// Bright streak from the nose back along the tail.
		FireGeometry.streak(glow, matrix, p.add(fwd.scale(r * 0.5)),
				p.subtract(fwd.scale(Math.max(length * 0.7, r))),
				r * 0.42, r * 0.1, 0xFFF1C2, 0.9F * fade, 0xFFAD2A, 0.0F);
		// Hot core; tier 2 pulls it toward the camera and tightens it.
		final Vec3 toCamera = p.lengthSqr() > 1.0e-8 ? p.scale(-1).normalize() : Vec3.ZERO;
		// Pulling the core toward the camera keeps it in front of the tier 2 fireball mesh.
		final Vec3 core = tier == 2 ? p.add(toCamera.scale(r * 1.2)) : p;
		final double inner = tier == 2 ? r * 0.9 : r * 1.3;
		final double outer = tier == 2 ? r * 1.4 : r * 2.0;
		FireGeometry.billboard(glow, matrix, core, rotation, inner, inner,
				0, 0, 1, 0xFFF1C2, 0.95F * fade);
		FireGeometry.billboard(glow, matrix, core, rotation, outer, outer,
				0, 0, 1, 0xFFD369, 0.55F * fade);
	}

	/**
	 * A flipbook strip between head and tail, widened across the view direction and
	 * faded out when seen nearly end-on.
	 */
	private static void ribbon(final VertexConsumer v, final Matrix4f m, final Vec3 head, final Vec3 tail,
							   final double wHead, final double wTail, final int rgbHead, float aHead,
							   final int rgbTail, float aTail, final int frame, final int frames) {
		final Vec3 delta = tail.subtract(head);
		final Vec3 mid = head.add(tail).scale(0.5);
		if (delta.lengthSqr() < 1.0e-8 || mid.lengthSqr() < 1.0e-8) return;
		// Both vectors point from the camera, so side is the strip's cross axis as seen on screen;
		// its length is the sine of the angle between the strip and the view line.
		Vec3 side = delta.normalize().cross(mid.normalize());
		// Seen nearly end-on the strip becomes a needle: fade it out and drop it.
		final float sideOn = (float) Mth.clamp((side.length() - 0.25) / 0.3, 0.0, 1.0);
		if (sideOn <= 0.01F) return;
		aHead *= sideOn;
		aTail *= sideOn;
		side = side.normalize();
		// floorMod keeps the frame index in 0 to frames - 1 even for a negative frame.
		final int index = Math.floorMod(frame, frames);
		final float v0 = (float) index / frames;
		final float v1 = (float) (index + 1) / frames;
		FireGeometry.vertex(v, m, head.subtract(side.scale(wHead)), 0, v1, rgbHead, aHead);
		FireGeometry.vertex(v, m, tail.subtract(side.scale(wTail)), 0, v0, rgbTail, aTail);
		FireGeometry.vertex(v, m, tail.add(side.scale(wTail)), 1, v0, rgbTail, aTail);
		FireGeometry.vertex(v, m, head.add(side.scale(wHead)), 1, v1, rgbHead, aHead);
	}

	private static void framed(final PoseStack pose, final Vec3 at, final Vec3 fwd, final Runnable draw) {
		pose.pushPose();
		pose.translate(at.x, at.y, at.z);
		// rotationTo turns local +Z onto fwd, the frame framed draws in.
		pose.mulPose(new Quaternionf().rotationTo(0, 0, 1,
				(float) fwd.x, (float) fwd.y, (float) fwd.z));
		try {
			draw.run();
		} finally {
			pose.popPose();
		}
	}

	// === muzzle flash ===

	/**
	 * The flash's current point: the living owner's spell origin while it stays within
	 * 2.5 blocks of the captured point, otherwise the captured point.
	 */
	private static Vec3 flashPoint(final Flash flash) {
		final Player owner = flash.owner().get();
		if (owner != null && owner.isAlive()) {
			final Optional<Vec3> hand = FireHands.position(owner, "spell_origin");
			// 6.25 is 2.5 squared; a hand farther than that from the captured point means the
			// owner moved, and the flash stays where it was cast.
			if (hand.isPresent() && hand.get().distanceToSqr(flash.at()) < 6.25) {
				return hand.get();
			}
		}
		return flash.at();
	}

	/** Scale from the live shot's size (or the captured size), capped, and shrunk for the viewer's own first-person flash. */
	private static double flashScale(final Flash flash) {
		final FireGunShot shot = flash.shot().get();
		final double size = shot != null && !shot.isRemoved() ? shot.visualSize() : flash.size();
		// Size is normalized to 0.3 and capped at 1.4, so big shots don't make huge flashes; own
		// first-person flashes use 30%.
		return Math.min(size / 0.3F, 1.4) * (flash.ownFp() ? 0.3 : 1.0);
	}

	private static void drawPetals(final VertexConsumer fire, final Matrix4f matrix, final Flash flash,
								   final Vec3 camera, final double clock) {
		final double a = clock - flash.start();
		if (a < 0 || a > FLASH_LIFE) return;
		final double k = flashScale(flash);
		// Petals grow out quickly, then hold while they fade.
		final double g = Math.min(1.0, a / 1.2 + 0.4);
		final Vec3 at = flashPoint(flash).subtract(camera);
		final Vec3 d = flash.dir();
		final Vec3 toCamera = at.lengthSqr() > 1.0e-8 ? at.scale(-1).normalize() : new Vec3(0, 1, 0);
		final Vec3 right = FireGeometry.perpendicular(d);
		final Vec3 up = right.cross(d).normalize();
		final int n = 4 + flash.tier();   // one more petal per tier
		for (int i = 0; i < n; i++) {
			final double angle = 2 * Math.PI * i / n + flash.seed();
			// Petals open in a 35° cone around the trajectory.
			final Vec3 pd = d.scale(Math.cos(Math.toRadians(35)))
					.add(right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)))
							.scale(Math.sin(Math.toRadians(35)))).normalize();
			// Each petal faces the camera.
			final Vec3 side = pd.cross(toCamera);
			if (side.lengthSqr() < 1.0e-8) continue;
			FireGeometry.quad(fire, matrix, at.add(pd.scale(0.25 * k * g)),
					side.normalize().scale(0.14 * k), pd.scale(0.25 * k * g),
					Math.min(7, (int) (2 * a)), 8,               // flipbook frame advances with age
					0xFFAD2A, (float) (0.85 * (1 - a / FLASH_LIFE)));
		}
	}

	private static void drawFlashGlow(final VertexConsumer glow, final Matrix4f matrix, final Flash flash,
									  final Vec3 camera, final Quaternionf rotation, final double clock) {
		final double a = clock - flash.start();
		if (a < 0 || a > FLASH_LIFE) return;
		final double k = flashScale(flash);
		final Vec3 at = flashPoint(flash).subtract(camera);
		final Vec3 d = flash.dir();
		// Core grows over the first tick, then fades.
		final double core = 0.22 * k * (a < 1 ? 0.6 + 0.4 * a : 1.0);
		FireGeometry.billboard(glow, matrix, at, rotation, core, core, 0, 0, 1,
				0xFFF1C2, (float) Math.pow(1 - a / FLASH_LIFE, 2));
		// The streak and flare fade to 0 one tick before the flash ends.
		if (a < FLASH_LIFE - 1) {
			final Vec3 front = d.scale(0.55 * k);
			final float fade = (float) (1.0 - a / (FLASH_LIFE - 1));
			FireGeometry.streak(glow, matrix, at, at.add(front),
					0.08 * k, 0.02 * k, 0xFFD369, 0.9F * fade, 0xFFD369, 0.0F);
			// Crossed flare.
			FireGeometry.billboard(glow, matrix, at, rotation, 0.45 * k, 0.06 * k,
					0, 0, 1, 0xFFE0A0, 0.8F * fade);
			FireGeometry.billboard(glow, matrix, at, rotation, 0.06 * k, 0.45 * k,
					0, 0, 1, 0xFFE0A0, 0.8F * fade);
		}
	}

	// === impact splash ===

	/** Flame petals fanned around the impact normal; denser at tier 2. */
	private static void drawSplash(final VertexConsumer fire, final Matrix4f matrix, final Impact impact,
								   final Vec3 camera, final double clock) {
		final FireGunVisuals.Impact value = impact.value();
		final double a = clock - impact.start;
		if (a < 0 || a >= 8 || value.kind() == 2) return;
		final double k = value.size() / 0.3F;       // scaled by impact size
		final double length = 0.6 * k * easeOut(a / 4.0);   // quick eased blow-out
		final Vec3 at = value.position().subtract(camera);
		final Vec3 n = value.normal();
		// Each petal faces the camera.
		final Vec3 toCamera = at.lengthSqr() > 1.0e-8 ? at.scale(-1).normalize() : new Vec3(0, 1, 0);
		final Vec3 right = FireGeometry.perpendicular(n);
		final Vec3 up = right.cross(n).normalize();
		// Seeded from the impact, so every viewer sees the same splash.
		final Random random = new Random(value.seed());
		final int count = value.tier() == 2 ? 9 : 6;
		for (int i = 0; i < count; i++) {
			// Tilt up to 70° off the normal.
			final double tilt = Math.toRadians(70 * random.nextDouble());
			final double angle = random.nextDouble() * Math.PI * 2;
			final Vec3 pd = n.scale(Math.cos(tilt))
					.add(right.scale(Math.cos(angle) * Math.sin(tilt)))
					.add(up.scale(Math.sin(angle) * Math.sin(tilt))).normalize();
			final Vec3 side = pd.cross(toCamera);
			if (side.lengthSqr() < 1.0e-8) continue;
			FireGeometry.quad(fire, matrix, at.add(pd.scale(length * 0.5)),
					side.normalize().scale(0.35 * length), pd.scale(length * 0.5),
					Math.min(7, (int) (1.4 * a)), 8, 0xFFBA65, (float) (0.85 * (1 - a / 8.0)));
		}
	}

	// === impact sparks ===

	/** Sparks thrown from the impact around its normal, pulled down by mild gravity. */
	private static void drawSparks(final VertexConsumer ember, final Matrix4f matrix, final Impact impact,
								   final Vec3 camera, final Quaternionf rotation, final double clock) {
		final FireGunVisuals.Impact value = impact.value();
		final double a = clock - impact.start;
		if (a < 0 || a >= 10 || value.kind() == 2) return;
		final Vec3 n = value.normal();
		// Seeded from the impact, so every viewer sees the same sparks.
		final Random random = new Random(value.seed() * 31L + 7L);
		final int count = value.tier() == 2 ? 12 : 6;
		for (int i = 0; i < count; i++) {
			final Vec3 jitter = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).normalize();
			final Vec3 v0 = n.scale(0.6).add(jitter.scale(0.5)).normalize().scale(0.18 + 0.17 * random.nextDouble());
			// Position is computed from age rather than stepped, so any frame rate gives the same
			// path.
			final Vec3 pos = value.position().add(v0.scale(a)).subtract(0, 0.02 * a * a, 0);   // mild gravity
			final double size = 0.05 * Math.sqrt(value.size() / 0.3F);
			FireGeometry.billboard(ember, matrix, pos.subtract(camera), rotation,
					size, size, 0, 0, 1, i % 3 == 0 ? 0xFFE9A8 : 0xFFA54A, (float) (1.0 - a / 10.0));
		}
	}

	// === pilot flames on casting players ===

	/** A player casting the fire gun: where to draw the pilot flame. */
	private record Gun(Vec3 at, Vec3 look, int tier, boolean ownFp) {
	}

	private static List<Gun> casters(final Vec3 camera) {
		final ArrayList<Gun> guns = new ArrayList<>();
		if (level == null) return guns;
		for (final AbstractClientPlayer player : level.players()) {
			if (player.distanceToSqr(camera) > 64 * 64) continue;
			final AbilityPackets.State state = FireHands.cast(player.getUUID(), "arcana:fire_gun");
			if (state == null || AntiMagicFormClient.anti(player)) continue;      // none for anti-magic casters
			final boolean ownFp = FireHands.firstPersonView(player);
			// Fall back to just ahead of the right hand, except in own first person.
			Optional<Vec3> at = FireHands.position(player, "spell_origin");
			// Own first person has no right-hand fallback, so such a player gets no pilot flame
			// without a spell origin.
			if (at.isEmpty() && !ownFp) {
				at = FireHands.position(player, "right_hand").map(hand -> hand.add(player.getLookAngle().scale(0.12)));
			}
			if (at.isEmpty()) {
				continue;   // nothing to render
			}
			guns.add(new Gun(at.get(), player.getLookAngle(), FireGunBalance.tier(state.tier()), ownFp));
		}
		return guns;
	}

	/** Two crossed flame quads above the hand; smaller in own first person, larger at tier 2. */
	private static void drawPilot(final VertexConsumer fire, final Matrix4f matrix, final Gun gun,
								  final Vec3 camera, final Quaternionf rotation, final double clock) {
		final double h = (gun.ownFp() ? 0.3 : 1.0) * (gun.tier() == 2 ? 1.4 : 1.0);
		final Vec3 base = gun.at().add(0, 0.08 * h, 0).subtract(camera);
		final Vec3 right = FireGeometry.perpendicular(gun.look()).scale(0.06 * h);
		Vec3 across = right.cross(new Vec3(0, 1, 0));
		// A look straight up or down makes across zero; the first quad's axis is reused then.
		across = across.lengthSqr() > 1.0e-8 ? across.normalize().scale(0.06 * h) : right;
		final int frame = Math.floorMod((int) (clock * 1.8), 8);
		FireGeometry.quad(fire, matrix, base, right, new Vec3(0, 0.11 * h, 0), frame, 8, 0xFFCF7A, 0.85F);
		FireGeometry.quad(fire, matrix, base, across, new Vec3(0, 0.11 * h, 0), frame + 3, 8, 0xFFCF7A, 0.85F);
	}

	private static double easeOut(final double t) {
		final double x = Mth.clamp(t, 0, 1);
		// Example: t = 0.5 gives 0.75, fast at first and slow near 1; inputs outside 0 to 1 are
		// clamped.
		return 1 - (1 - x) * (1 - x);
	}

	private static Object debug() {
		final LinkedHashMap<String, Object> result = new LinkedHashMap<>();
		result.put("bolts", lastBolts);
		result.put("impacts", IMPACTS.size());
		result.put("embers", EMBERS.size());
		result.put("flashes", FLASHES.size());
		result.put("trailScale", trailScale);
		final ArrayList<Map<String, Object>> live = new ArrayList<>();
		if (level != null) {
			for (final Entity entity : level.entitiesForRendering()) {
				// At most 32 shots are listed to keep the debug output bounded.
				if (!(entity instanceof final FireGunShot shot) || live.size() >= 32) continue;
				live.add(Map.of("uuid", shot.getUUID().toString(), "age", shot.age(),
						"traveled", shot.traveled(), "deflects", shot.deflects(),
						"size", shot.visualSize(), "tier", shot.masteryTier()));
			}
		}
		result.put("live", live);
		return result;
	}

	/** Trail spacing multiplier; above 1 when the previous tick's trail demand exceeded the budget. */
	private static double trailScale = 1;
}
