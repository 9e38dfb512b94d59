/*
 * Client-side effects for the explosion shot: it registers the projectile renderer and a burst
 * receiver, spawns trail particles behind shots and draws recent impacts after particles. receive
 * turns each burst into an Impact with seeded fragments, stamped with the current value of tick.
 * tickGuarded advances tick and expires impacts, and renderGuarded picks the nearest ones for
 * drawImpacts. The static queue, level, tick and trail budget are shared by every handler, and
 * clear resets all of them when the level changes, on logout or on resource reload.
 */
package dev.arcana.magic.explosionshot.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.arcana.magic.explosionshot.ExplosionShotContent;
import dev.arcana.magic.explosionshot.ExplosionShotProjectile;
import dev.arcana.magic.explosionshot.ExplosionShotVisuals;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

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
public final class ExplosionShotClient {
  /**
   * Cap on stored impacts; when receive goes over it, the one farthest from the camera is dropped,
   * which can be the new one.
   */
  private static final int MAX_BURSTS = 24;
  /**
   * At most this many visible impacts are drawn per frame.
   */
  private static final int MAX_DRAW = 16;
  /**
   * Lifetime in counted client ticks: an impact received at tick 10 is removed once tick reaches
   * 36.
   */
  private static final int DURATION = 26;

  /**
   * velocity is scaled by the clamped radius when drawn, and size by its square root.
   */
  private record Fragment(Vec3 velocity, double size, double phase) {}

  /**
   * start is the value of tick on arrival, so age in drawImpacts is tick plus partial tick minus
   * start.
   */
  private record Impact(ExplosionShotVisuals.Burst value, long start, Fragment[] fragments) {}

  private static final ArrayDeque<Impact> impacts = new ArrayDeque<>();
  /**
   * Last seen client level, compared by identity in levelChanged.
   */
  private static ClientLevel level;

  /**
   * Counts only unpaused client ticks while a level exists; it is not game time.
   */
  private static long tick;
  /**
   * Game time of the last budget refill; MIN_VALUE forces a refill on the first trail call.
   */
  private static long trailStamp = Long.MIN_VALUE;
  private static int trailBudget;

  private ExplosionShotClient() {}

  @SubscribeEvent
  public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
    event.registerEntityRenderer(ExplosionShotContent.PROJECTILE, ExplosionShotRenderer::new);
  }

  @SubscribeEvent
  public static void setup(FMLClientSetupEvent event) {
    // enqueueWork runs the registration on the main thread rather than during parallel setup.
    event.enqueueWork(() -> ExplosionShotVisuals.clientReceiver(ExplosionShotClient::receive));
  }

  @SubscribeEvent
  public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
    clear();
  }

  @SubscribeEvent
  public static void reload(RegisterClientReloadListenersEvent event) {
    // Reload may not run on the client thread, so execute hands clear to it.
    event.registerReloadListener(
        (ResourceManagerReloadListener) manager -> Minecraft.getInstance().execute(ExplosionShotClient::clear));
  }

  private static void clear() {
    impacts.clear();
    level = null;
    // Resetting tick is consistent because impacts is emptied too, so no start can exceed tick.
    tick = 0;
    trailStamp = Long.MIN_VALUE;
    trailBudget = 0;
  }

  private static void levelChanged() {
    ClientLevel current = Minecraft.getInstance().level;
    // Any switch of world, including to or from null, wipes impacts so bursts from one level are
    // never drawn in another.
    if (level != current) {
      clear();
      level = current;
    }
  }

  private static void receive(ExplosionShotVisuals.Burst value) {
    levelChanged();
    // Bursts are ignored with no level, from another dimension or with a non-finite radius.
    if (level == null
        || !level.dimension().location().equals(value.dimension())
        || !Double.isFinite(value.radius())) {
      return;
    }
    Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    // Squared distances are compared to avoid a square root.
    if (camera.distanceToSqr(value.position())
        > (double) value.viewDistance() * value.viewDistance()) {
      return;
    }
    // Seeding from the burst makes the fragment layout the same on every client that receives the
    // same seed.
    var random = new Random(value.seed());
    // Tier is clamped to 0..2, giving 20, 24 or 28 fragments; tier 5 gives 28 and tier -1 gives
    // 20.
    var fragments = new Fragment[20 + Math.clamp(value.tier(), 0, 2) * 4];
    for (int i = 0; i < fragments.length; i++) {
      // Golden-angle spacing with a small jitter spreads the fragments evenly around the burst
      double angle = i * 2.399963 + random.nextDouble() * 0.6;
      // Horizontal speed falls in 0.45..1.25 and vertical in 0.4..1.3, so every fragment starts
      // upward; size falls in 0.05..0.14.
      double speed = 0.45 + random.nextDouble() * 0.8;
      fragments[i] =
          new Fragment(
              new Vec3(
                  Math.cos(angle) * speed,
                  0.4 + random.nextDouble() * 0.9,
                  Math.sin(angle) * speed),
              0.05 + random.nextDouble() * 0.09,
              random.nextDouble() * Math.PI * 2);
    }
    impacts.addLast(new Impact(value, tick, fragments));
    // Over the limit, drop the burst farthest from the camera
    while (impacts.size() > MAX_BURSTS) {
      Impact farthest =
          impacts.stream()
              .max(
                  Comparator.comparingDouble(
                      impact -> impact.value().position().distanceToSqr(camera)))
              .orElseThrow();
      impacts.remove(farthest);
    }
  }

  @SubscribeEvent
  public static void tick(ClientTickEvent.Post event) {
    Guard.run("Explosion Shot (effects)", ExplosionShotClient::tickGuarded);
  }

  private static void tickGuarded() {
    levelChanged();
    if (level == null || Minecraft.getInstance().isPaused()) {
      return;
    }
    tick++;
    // Ages are measured in counted ticks, so impacts freeze while paused instead of expiring.
    impacts.removeIf(value -> tick - value.start() >= DURATION);
  }

  @SubscribeEvent
  public static void trail(EntityTickEvent.Post event) {
    // The type check before Guard.run keeps other entities from doing any work.
    if (event.getEntity() instanceof ExplosionShotProjectile) {
      Guard.run("Explosion Shot (effects)", () -> trailGuarded(event));
    }
  }

  private static void trailGuarded(EntityTickEvent.Post event) {
    // The check is repeated to bind the shot and to limit trails to live client-side shots.
    if (event.getEntity() instanceof ExplosionShotProjectile shot
        && shot.level().isClientSide
        && !shot.isRemoved()) {
      Minecraft mc = Minecraft.getInstance();
      // No trail in another level, while paused, or beyond 64 blocks from the camera.
      if (mc.level == null
          || shot.level() != mc.level
          || mc.isPaused()
          || shot.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) > 64 * 64) {
        return;
      }
      // Trail particles share a per-game-tick budget across all shots
      long now = shot.level().getGameTime();
      // Refilling to 48 at most once per game tick, with 3 particles per shot, lets 16 shots get
      // trails; later shots get count 0, so the loop never divides by zero.
      if (trailStamp != now) {
        trailStamp = now;
        trailBudget = 48;
      }
      int count = Math.min(trailBudget, 3);
      trailBudget -= count;
      Vec3 velocity = shot.getDeltaMovement();
      double spread = shot.visualSize() * 0.25;
      for (int i = 0; i < count; i++) {
        // Particles are spaced back along last tick's motion: with count 3 the offsets are 1/6,
        // 1/2 and 5/6 of the velocity.
        Vec3 at = shot.position().subtract(velocity.scale((i + 0.5) / count));
        RandomSource random = mc.level.random;
        // The first particle is smoke and the rest flame, drifting against the horizontal motion
        // and slightly up.
        mc.level.addParticle(
            i == 0 ? ParticleTypes.SMOKE : ParticleTypes.SMALL_FLAME,
            at.x + (random.nextDouble() - 0.5) * spread,
            at.y + (random.nextDouble() - 0.5) * spread,
            at.z + (random.nextDouble() - 0.5) * spread,
            -velocity.x * 0.02,
            0.02,
            -velocity.z * 0.02);
      }
    }
  }

  @SubscribeEvent
  public static void render(RenderLevelStageEvent event) {
    // The event fires for several stages; drawing happens only once, after particles.
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
      return;
    }
    GuardClient.draw("Explosion Shot (effects)", event.getPoseStack(), () -> renderGuarded(event));
  }

  private static void renderGuarded(RenderLevelStageEvent event) {
    levelChanged();
    if (level == null || impacts.isEmpty()) {
      return;
    }
    Vec3 camera = event.getCamera().getPosition();
    // Impacts inside their own view distance are sorted nearest first, with newer ones first on
    // ties, then cut to MAX_DRAW.
    List<Impact> visible =
        impacts.stream()
            .filter(
                impact ->
                    impact.value().position().distanceToSqr(camera)
                        <= (double) impact.value().viewDistance() * impact.value().viewDistance())
            .sorted(
                Comparator.comparingDouble(
                        (Impact impact) -> impact.value().position().distanceToSqr(camera))
                    .thenComparing(Comparator.comparingLong(Impact::start).reversed()))
            .limit(MAX_DRAW)
            .toList();
    // The near pass draws impacts within 96 blocks; the far pass below runs only if some visible
    // impact lies beyond that.
    drawImpacts(event, visible, false);
    if (visible.stream().noneMatch(impact -> impact.value().position().distanceToSqr(camera) > 96 * 96)) {
      return;
    }
    // Distant bursts are drawn with pushed-back fog and an extended far plane, restored afterwards
    float fogStart = RenderSystem.getShaderFogStart();
    float fogEnd = RenderSystem.getShaderFogEnd();
    Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
    VertexSorting sorting = RenderSystem.getVertexSorting();
    try {
      RenderSystem.setShaderFogStart(32 * 64.0f);
      RenderSystem.setShaderFogEnd(32 * 128.0f);
      // For a standard perspective matrix, m22 = -(f+n)/(f-n) and m32 = -2fn/(f-n), so these two
      // ratios recover the near plane n and far plane f.
      double near = projection.m32() / (projection.m22() - 1);
      double far = projection.m32() / (projection.m22() + 1);
      // Only rewrite a plausible perspective projection
      if (near > 0 && near < 10 && far > 0 && far < 32 * 64 && Math.abs(projection.m23() + 1) < 0.01) {
        // Rebuilds m22 and m32 for the same near plane with a far plane of 2048, matching fog that
        // starts at 2048 and ends at 4096.
        Matrix4f extended =
            new Matrix4f(projection)
                .m22((float) (-(32 * 64.0 + near) / (32 * 64.0 - near)))
                .m32((float) (-(32 * 128.0) * near / (32 * 64.0 - near)));
        RenderSystem.setProjectionMatrix(extended, sorting);
      }
      drawImpacts(event, visible, true);
    } finally {
      // The finally block restores the projection and fog even if drawing throws.
      RenderSystem.setProjectionMatrix(projection, sorting);
      RenderSystem.setShaderFogStart(fogStart);
      RenderSystem.setShaderFogEnd(fogEnd);
    }
  }

  /**
   * Each impact is drawn in exactly one pass, chosen by whether it lies beyond 96 blocks. Detail
   * is 0 for the near pass, 1 for far impacts within 256 blocks and 2 beyond, and it reduces
   * lobes, rings and embers. Positions are made relative to the camera, and billboards use
   * camera-rotated right and up axes.
   */
  private static void drawImpacts(
      RenderLevelStageEvent event, List<Impact> visible, boolean farPass) {
    Minecraft mc = Minecraft.getInstance();
    Vec3 camera = event.getCamera().getPosition();
    Quaternionf rotation = event.getCamera().rotation();
    Vector3f right3 = new Vector3f(1, 0, 0).rotate(rotation);
    Vector3f up3 = new Vector3f(0, 1, 0).rotate(rotation);
    Vec3 right = new Vec3(right3.x, right3.y, right3.z);
    Vec3 up = new Vec3(up3.x, up3.y, up3.z);
    Matrix4f matrix = event.getPoseStack().last().pose();
    MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
    float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
    for (Impact impact : visible) {
      ExplosionShotVisuals.Burst value = impact.value();
      double distanceSqr = value.position().distanceToSqr(camera);
      if (distanceSqr > 96 * 96 != farPass) {
        continue;
      }
      int detail = distanceSqr > 256 * 256 ? 2 : farPass ? 1 : 0;
      double age = tick + partial - impact.start();
      double progress = Math.clamp(age / DURATION, 0, 1);
      // Radius is clamped to 0.5..25 for drawing, whatever the burst carries.
      double radius = Math.clamp(value.radius(), 0.5, 25);
      Vec3 center = value.position().subtract(camera);
      // Fireball phase, first 8 ticks: size grows by square root over 3 ticks, and fade holds at 1
      // until age 3, then falls linearly to 0 at age 8. With radius 10 at age 1.5, burst is 0.5
      // and size is 10 × (0.18 + 0.68 × 0.707) ≈ 6.6.
      if (age < 8) {
        VertexConsumer mesh = buffers.getBuffer(ExplosionShotGeometry.MESH);
        double burst = Math.min(1, age / 3.0);
        double size = radius * (0.18 + 0.68 * Math.sqrt(burst));
        double fade = 1 - Math.max(0, age - 3) / 5.0;
        ExplosionShotGeometry.fireball(
            mesh,
            matrix,
            center,
            new Vec3(size, size * 0.88, size),
            age * 2,
            (float) fade,
            Math.min(7, (int) age));
        // Detail 0, 1 and 2 give 5, 3 and 1 lobes, spaced by golden angle, with lobe % 3
        // staggering their heights.
        for (int lobe = 0; lobe < (detail == 0 ? 5 : detail == 1 ? 3 : 1); lobe++) {
          double angle = lobe * 2.399963;
          double reach = size * 0.65;
          Vec3 at =
              center.add(
                  Math.cos(angle) * reach,
                  (lobe % 3 - 0.6) * reach * 0.55,
                  Math.sin(angle) * reach);
          double lobeSize = size * (0.35 + lobe * 0.035);
          ExplosionShotGeometry.fireball(
              mesh,
              matrix,
              at,
              new Vec3(lobeSize, lobeSize * 1.1, lobeSize),
              age + lobe,
              (float) fade,
              (int) (age + lobe) % 8);
        }
        VertexConsumer fire = buffers.getBuffer(ExplosionShotGeometry.FIRE);
        // Flame quads are laid out in the camera's right/up plane, so they face the viewer; detail
        // gives 7, 4 or 2.
        for (int lobe = 0; lobe < (detail == 0 ? 7 : detail == 1 ? 4 : 2); lobe++) {
          double angle = lobe * 2.399963;
          double reach = size * 0.86;
          Vec3 at =
              center
                  .add(right.scale(Math.cos(angle) * reach))
                  .add(up.scale(Math.sin(angle) * reach));
          double flameSize = size * (0.21 + (lobe % 3) * 0.04);
          ExplosionShotGeometry.quad(
              fire,
              matrix,
              at,
              right.scale(flameSize),
              up.scale(flameSize * 1.35),
              ((int) age + lobe) % 8,
              8,
              0xFFD885,
              (float) (fade * 0.65));
        }
      }
      VertexConsumer solid = buffers.getBuffer(ExplosionShotGeometry.SOLID);
      // The ring expands from 0.15 to 1.35 radii by age 8, and its alpha 1 - (age/10)² reaches 0
      // at age 10; the tilted second ring is skipped at detail 2.
      if (age < 10) {
        double blast = Math.sqrt(Math.clamp(age / 8.0, 0, 1));
        double reach = radius * (0.15 + blast * 1.2);
        float alpha = (float) (1 - Math.pow(age / 10.0, 2));
        ExplosionShotGeometry.ring(
            solid,
            matrix,
            center,
            new Vec3(1, 0, 0),
            new Vec3(0, 0, 1),
            reach,
            radius * 0.032 * (1 - blast * 0.6),
            age * 0.035,
            0xFFC36A,
            alpha * 0.7f);
        if (detail < 2) {
          ExplosionShotGeometry.ring(
              solid,
              matrix,
              center.add(0, 0.08, 0),
              new Vec3(1, 0, 0),
              new Vec3(0, 0.78, 0.63),
              reach * 0.84,
              radius * 0.014,
              age * 0.06,
              0xFF792D,
              alpha * 0.42f);
        }
      }
      VertexConsumer ember = buffers.getBuffer(ExplosionShotGeometry.EMBER);
      for (int i = 0; i < impact.fragments().length; i++) {
        // Embers appear only at detail 0, for every third fragment and before age 16: 28 fragments
        // give indices 0, 3, …, 27, which is 10 embers.
        if (detail > 0 || i % 3 != 0 || age >= 16) {
          continue;
        }
        Fragment fragment = impact.fragments()[i];
        double t = age / 20.0;
        // Each ember flies out along its velocity, its reach capped at 1.9 radii, and drops by
        // 3.8t², where t is age in units of 20 ticks.
        Vec3 at =
            center
                .add(fragment.velocity().scale(radius * Math.min(t * 2.2, 1.9)))
                .add(0, -3.8 * t * t, 0);
        // Alpha stays at 1 until progress reaches 0.5 (age 13), then falls; at age 16 it is about
        // 0.77.
        float alpha = (float) Math.clamp((1 - progress) * 2, 0, 1);
        double size = fragment.size() * Math.sqrt(radius);
        ExplosionShotGeometry.quad(
            ember,
            matrix,
            at,
            right.scale(size * 0.55),
            up.scale(size * 1.3),
            0,
            1,
            0xFFCC72,
            alpha);
      }
    }
    // Flushing each render type here draws it under the projection and fog set for this pass,
    // before renderGuarded restores them.
    buffers.endBatch(ExplosionShotGeometry.MESH);
    buffers.endBatch(ExplosionShotGeometry.FIRE);
    buffers.endBatch(ExplosionShotGeometry.SOLID);
    buffers.endBatch(ExplosionShotGeometry.EMBER);
  }
}
