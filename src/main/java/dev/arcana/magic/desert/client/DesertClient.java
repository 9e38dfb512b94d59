package dev.arcana.magic.desert.client;

import dev.arcana.magic.desert.DesertContent;
import dev.arcana.magic.desert.DuneSea;
import dev.arcana.magic.desert.SandWorm;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client side of the dune sea: the sandstorm (blowing grains and a choking wall of sand fog),
 * screen shake from worms near the surface, drawing worms in sections not yet compiled, and
 * the crumbling of a dying worm.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class DesertClient {
	public static final String FEATURE = "Sand Worm (effects)";
	private DesertClient() {}

	@SubscribeEvent
	public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(DesertContent.WORM, SandWormRenderer::new);
		event.registerEntityRenderer(DesertContent.THUMPER, ThumperRenderer::new);
	}

	/** Screen shake, 0..1.5, from live worms near the surface close by — eased so each rumble
	 *  lingers a beat. The camera event applies it. */
	static double shake;
	/** How far (flat blocks) a worm near the surface shakes your screen. */
	static final double SHAKE_REACH = 48;

	/** Storm intensity 0..1, eased so weather fades in and out rather than popping. */
	static double storm;

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null || mc.isPaused()) return;
		Guard.run(FEATURE, () -> {
		// Ground rumble: every nearby worm in mode 1 or 2 close to the surface adds to the shake.
		double target = 0;
		for (SandWorm worm : mc.level.getEntitiesOfClass(
				SandWorm.class, mc.player.getBoundingBox().inflate(58, 40, 58), e -> true)) {
			if (worm.isDeadOrDying()) {
				// A dying worm crumbles into sand instead of shaking.
				crumble(worm);
				continue;
			}
			Vec3 neck = worm.neck();
			double ground = SandWorm.ground(mc.level, neck);
			// With no ground found the depth is taken as 0, so the worm counts as at the surface.
			double depth = Double.isNaN(ground) ? 0 : ground - neck.y;
			if (worm.mode() == 1 || worm.mode() == 2) {
				if (depth > 7) continue; // only a body near the surface shakes the world
				double d = Math.hypot(neck.x - mc.player.getX(), neck.z - mc.player.getZ());
				if (d > SHAKE_REACH) continue;
				double near = 1 - d / SHAKE_REACH;
				// Falloff is squared: a mode 2 worm halfway out gives 0.25 × 1.4 = 0.35, one right
				// overhead 1.4.
				target += near * near * (worm.mode() == 1 ? 0.55 : 1.4);
			}
		}
		// Several worms stack, but the total is capped at 1.5 before easing.
		double capped = Math.min(1.5, target);
		// Ease a fifth of the way toward the target each tick, so the shake lingers a beat.
		double rate = 0.2;
		shake += (capped - shake) * rate;

		boolean storming = DuneSea.storming(mc.level, mc.player.blockPosition());
		// Slow ease so a gust builds and a lull dies away with the sand.
		storm += ((storming ? 1.0 : 0.0) - storm) * 0.025;
		// Below 0.02 the storm counts as off, the same threshold the fog events use.
		if (storm > 0.02) blow(mc);
		});
	}

	private static final DustParticleOptions GRAIN = new DustParticleOptions(
			new org.joml.Vector3f(0.86f, 0.74f, 0.52f), 0.9f),
			GRIT = new DustParticleOptions(new org.joml.Vector3f(0.74f, 0.6f, 0.4f), 0.65f);

	/** Sand streaming across the view: denser the harder the storm blows. */
	private static void blow(Minecraft mc) {
		var random = mc.player.getRandom();
		// At full storm 34 grains are tried per tick; those too close to the eye or inside blocks
		// are dropped, not retried.
		int count = (int) (storm * 34);
		for (int i = 0; i < count; i++) {
			// Scatter grains through a box around the player.
			double x = mc.player.getX() + (random.nextDouble() - 0.5) * 24;
			double z = mc.player.getZ() + (random.nextDouble() - 0.5) * 24;
			// The vertical spread is biased upward, from 3.2 below the eyes to 4.8 above.
			double y = mc.player.getEyeY() + (random.nextDouble() - 0.4) * 8;
			// Never paint grains onto your own nose.
			if (mc.player.getEyePosition().distanceToSqr(x, y, z) < 3.0 * 3.0) continue;
			if (!mc.level.getBlockState(net.minecraft.core.BlockPos.containing(x, y, z)).isAir()) continue;
			mc.level.addParticle(random.nextInt(3) == 0 ? GRIT : GRAIN,
					x, y, z, 1.6 + random.nextDouble() * 1.4, (random.nextDouble() - 0.5) * 0.3,
					0.4 + random.nextDouble() * 0.4);
		}
	}

	/** In a storm the terrain fog closes in toward a wall of sand. */
	@SubscribeEvent
	public static void fog(ViewportEvent.RenderFog event) {
		if (storm < 0.02 || event.getMode() != net.minecraft.client.renderer.FogRenderer.FogMode.FOG_TERRAIN) return;
		float k = (float) storm;
		// The near plane shrinks toward zero as the storm reaches full strength.
		event.setNearPlaneDistance(event.getNearPlaneDistance() * (1f - k));
		// At full storm the far plane closes to 30 blocks.
		float far = Mth.lerp(k, event.getFarPlaneDistance(), 30f);
		event.setFarPlaneDistance(far);
		// The RenderFog event has to be cancelled for the changed planes to take effect.
		event.setCanceled(true); // apply the changed planes
	}

	/** Wash the sky toward dusty ochre as the storm builds. */
	@SubscribeEvent
	public static void fogColour(ViewportEvent.ComputeFogColor event) {
		if (storm < 0.02) return;
		float k = (float) storm * 0.85f;
		event.setRed(Mth.lerp(k, event.getRed(), 0.83f));
		event.setGreen(Mth.lerp(k, event.getGreen(), 0.7f));
		event.setBlue(Mth.lerp(k, event.getBlue(), 0.5f));
	}

	/**
	 * The worm body in sections that aren't compiled yet: each such worm within render
	 * distance and in view is drawn here, as long as part of it is near the surface.
	 */
	@SubscribeEvent
	public static void drawSkipped(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
		GuardClient.draw(FEATURE, event.getPoseStack(), () -> {
			Minecraft mc = Minecraft.getInstance();
			if (mc.level == null || Guard.off(FEATURE)) return;
			Vec3 cam = event.getCamera().getPosition();
			net.minecraft.client.renderer.entity.EntityRenderDispatcher dispatcher =
					mc.getEntityRenderDispatcher();
			net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers =
					mc.renderBuffers().bufferSource();
			double reach = mc.options.getEffectiveRenderDistance() * 16;
			boolean drew = false;
			for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering()) {
				if (!(e instanceof SandWorm worm) || worm.isRemoved()) continue;
				if (worm.distanceToSqr(cam) > reach * reach) continue;
				BlockPos at = worm.blockPosition();
				// Positions outside the build height have no section to ask about, so those worms
				// are skipped.
				if (mc.level.isOutsideBuildHeight(at.getY())) continue;
				// Worms whose section is already compiled are drawn by the normal entity pass;
				// this pass only covers the rest, so none is drawn twice.
				if (event.getLevelRenderer().isSectionCompiled(at)) continue;
				if (!dispatcher.shouldRender(worm, event.getFrustum(), cam.x, cam.y, cam.z)) continue;
				if (!showing(worm, 1f)) continue;
				float pt = event.getPartialTick().getGameTimeDeltaPartialTick(
						!mc.level.tickRateManager().isEntityFrozen(worm));
				double rx = Mth.lerp(pt, worm.xOld, worm.getX());
				double ry = Mth.lerp(pt, worm.yOld, worm.getY());
				double rz = Mth.lerp(pt, worm.zOld, worm.getZ());
				dispatcher.render(worm, rx - cam.x, ry - cam.y, rz - cam.z,
						Mth.lerp(pt, worm.yRotO, worm.getYRot()), pt,
						event.getPoseStack(), buffers, dispatcher.getPackedLightCoords(worm, pt));
				drew = true;
			}
			// The buffered geometry is flushed only when something was drawn this frame.
			if (drew) buffers.endLastBatch();
		});
	}

	/** Whether the worm's geometry should be drawn at all: any drawn joint less than two blocks
	 *  below the real ground. */
	private static boolean showing(SandWorm worm, float partial) {
		net.minecraft.world.phys.Vec3[] joints = worm.drawnJoints(partial);
		if (joints == null) return false;
		for (net.minecraft.world.phys.Vec3 joint : joints) {
			double ground = SandWorm.ground(worm.level(), joint);
			// Joints with no ground found never count as showing.
			if (!Double.isNaN(ground) && joint.y + 2 > ground) return true;
		}
		return false;
	}

	/**
	 * Crumbling death: sparse falling-sand dust along the dying body, turning into a burst of
	 * sand bits over the last ticks.
	 */
	private static void crumble(SandWorm worm) {
		net.minecraft.world.phys.Vec3[] joints = worm.drawnJoints(1f);
		if (joints == null) return;
		net.minecraft.world.level.Level level = worm.level();
		var random = worm.getRandom();
		// left is the ticks remaining out of a 110-tick death.
		int left = 110 - worm.deathTime;
		// Calm dust first, then it comes apart over the last 34 ticks.
		boolean crumbling = left <= 34;
		var dust = new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.SAND.defaultBlockState());
		var bits = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SAND.defaultBlockState());
		for (int i = 0; i < joints.length - 1; i++) {
			// One particle at a random point along each segment, spread around the body.
			if (!crumbling && random.nextInt(8) != 0) continue;
			net.minecraft.world.phys.Vec3 j = joints[i].lerp(joints[i + 1], random.nextDouble());
			double r = 1.2;
			level.addParticle(crumbling ? bits : dust, j.x + (random.nextDouble() - 0.5) * r * 2,
					j.y + random.nextDouble() * r, j.z + (random.nextDouble() - 0.5) * r * 2,
					0, crumbling ? 0.05 : 0, 0);
		}
	}

	/** The ground rumble itself: a modest multi-frequency camera tremor. */
	@SubscribeEvent
	public static void camera(ViewportEvent.ComputeCameraAngles event) {
		if (shake < 0.01) return;
		// With no camera entity the time stays at 0, so all three sines stay fixed and give a
		// constant offset rather than a tremor.
		double t = (event.getRenderer().getMainCamera().getEntity() == null) ? 0
				: event.getRenderer().getMainCamera().getEntity().tickCount + event.getPartialTick();
		double k = shake;
		// The three axes use different frequencies and phases so the tremor never settles into a
		// single regular wobble.
		event.setYaw((float) (event.getYaw() + Math.sin(t * 1.9) * 0.55 * k));
		event.setPitch((float) (event.getPitch() + Math.sin(t * 2.6 + 1.3) * 0.45 * k));
		event.setRoll((float) (event.getRoll() + Math.sin(t * 3.3 + 2.1) * 0.7 * k));
	}

	/** Debug snapshot of the client-side dune sea state. */
	public static java.util.Map<String, Object> debug() {
		java.util.LinkedHashMap<String, Object> out = new java.util.LinkedHashMap<>();
		out.put("shake", Math.round(shake * 100.0) / 100.0);
		out.put("storm", Math.round(storm * 100.0) / 100.0);
		out.put("bursts", SandBursts.count());
		return out;
	}
}
