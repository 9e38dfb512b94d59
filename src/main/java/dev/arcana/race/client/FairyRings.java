package dev.arcana.race.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.arcana.race.RacePackets;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * A toadstool ring, shown for as long as it lasts: glowing animated mushrooms ring the
 * circle, the ground warms with its colour beneath them, and motes drift up through the
 * caps. When the ring is finished the mushrooms do not vanish — they wither, fade and sink
 * into the earth over 24 ticks.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
final class FairyRings {
  private static final String FEATURE = "Races (fairy ring)";

  /**
   * start is the client tick the ring was last (re)received on; withering is the tick its wither
   * began, or -1 while it is alive.
   */
  private record Shown(RacePackets.Ring value, long start, long withering) {
  }

  /**
   * Insertion-ordered, so the first key is the oldest ring added; re-putting an existing id keeps
   * its place.
   */
  private static final Map<UUID, Shown> RINGS = new LinkedHashMap<>();
  private static final int GROW = 16;
  private static final int WITHER = 24;
  private static final int MUSHROOMS = 16;
  private static final int SIDES = 7;

  /** Alpha blending lets the caps show the world through them, as toadstools should. */
  private static final RenderType GLOW = RenderType.create("arcana_fairy_ring",
      DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 8192, false, true,
      RenderType.CompositeState.builder()
          .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
          .setTextureState(new RenderStateShard.TextureStateShard(
              ResourceLocation.parse("arcana:textures/arcane/wind_trail.png"), false, false))
          .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
          .setCullState(RenderStateShard.NO_CULL)
          .setWriteMaskState(RenderStateShard.COLOR_WRITE)
          .setOverlayState(RenderStateShard.OVERLAY)
          .createCompositeState(false));

  private static ClientLevel level;
  private static long ticks;
  private static int drawn;

  private FairyRings() {
  }

  /**
   * A new level (world or dimension change) drops every ring and restarts the clock, so start
   * values from the old level never mix with the new count.
   */
  private static void current() {
    ClientLevel next = Minecraft.getInstance().level;
    if (level != next) {
      RINGS.clear();
      level = next;
      ticks = 0;
    }
  }

  static void receive(RacePackets.Ring value) {
    current();
    // Rings in other dimensions are ignored, never stored.
    if (level == null || !level.dimension().location().equals(value.dimension())) return;
    Shown old = RINGS.get(value.id());
    if (value.ending()) {
      // The ring is spent: it stays and withers rather than being torn down.
      if (old != null && old.withering < 0) {
        RINGS.put(value.id(), new Shown(old.value, old.start, ticks));
      }
      return;
    }
    // Capped at 16 rings: adding a new id past the cap evicts the oldest, while refreshing an
    // existing id never evicts.
    if (old == null && RINGS.size() >= 16) {
      RINGS.remove(RINGS.keySet().iterator().next());
    }
    // A repeated packet for the same id restarts its growth and clears any wither.
    RINGS.put(value.id(), new Shown(value, ticks, -1));
  }

  @SubscribeEvent
  public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
    RINGS.clear();
    level = null;
  }

  @SubscribeEvent
  public static void tick(ClientTickEvent.Post event) {
    current();
    Minecraft mc = Minecraft.getInstance();
    // The clock only advances while unpaused, so every animation freezes with the game.
    if (level == null || mc.isPaused()) return;
    ticks++;
    Guard.run(FEATURE, () -> {
      // A withering ring ends once its mushrooms have sunk; a live one shortly after its time.
      RINGS.values().removeIf(s -> s.withering >= 0
          ? ticks - s.withering > WITHER
          : ticks - s.start > s.value.ticks() + 2);
      RandomSource random = level.random;
      for (Shown s : RINGS.values()) {
        // Motes stop WITHER ticks before the ring's end and never rise over withering caps; a ring
        // shorter than 24 ticks never emits any.
        if (s.withering >= 0 || ticks - s.start > s.value.ticks() - WITHER) continue;
        // Roughly every other tick per ring.
        if (random.nextInt(2) != 0) continue;
        double angle = random.nextDouble() * Math.PI * 2;
        // The square root spreads motes evenly over the disc's area; plain uniform reach would
        // crowd them at the centre.
        double out = Math.sqrt(random.nextDouble()) * s.value.radius() * 0.9;
        Vec3 c = s.value.center();
        RaceRenderEvents.mote(mc, ParticleTypes.END_ROD,
            c.x + Math.cos(angle) * out,
            c.y + 0.1 + random.nextDouble() * 0.3,
            c.z + Math.sin(angle) * out,
            (random.nextDouble() - 0.5) * 0.01,
            0.02 + random.nextDouble() * 0.025,
            (random.nextDouble() - 0.5) * 0.01, 0.6f);
      }
    });
  }

  /** Translucent mushrooms are emphatically not world particles, so draw them ourselves. */
  @SubscribeEvent
  public static void render(RenderLevelStageEvent event) {
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || RINGS.isEmpty()) return;
    GuardClient.draw(FEATURE, event.getPoseStack(), () -> draw(event));
  }

  private static void draw(RenderLevelStageEvent event) {
    // Re-checked per frame, since the level can change between ticks and frames.
    current();
    drawn = 0;
    if (level == null || RINGS.isEmpty()) return;
    Minecraft mc = Minecraft.getInstance();
    Vec3 camera = event.getCamera().getPosition();
    Matrix4f matrix = event.getPoseStack().last().pose();
    MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
    // Partial tick added so animation stays smooth between ticks.
    double clock = ticks + event.getPartialTick().getGameTimeDeltaPartialTick(false);
    VertexConsumer v = buffers.getBuffer(GLOW);
    for (Shown s : RINGS.values()) {
      RacePackets.Ring ring = s.value;
      // Squared distance: rings beyond 96 blocks are skipped and not counted as drawn.
      if (ring.center().distanceToSqr(camera) > 96 * 96) continue;
      double age = clock - s.start;
      // Without an ending packet the ring withers on schedule: for ticks 200 it starts at age 176
      // and is fully gone by age 200.
      double witherFrom = s.withering >= 0 ? s.withering - s.start : Math.max(0, ring.ticks() - WITHER);
      // 0 while the ring is alive, rising to 1 as it withers or when the ring is finished.
      double wither = Math.clamp((age - witherFrom) / WITHER, 0, 1);
      int soul = ring.color();
      // A toadstool: a cream stem, a darkened rim, and a cap and gills in shades of the
      // ring's own colour.
      int cap = brighten(soul, 0.25);
      int top = brighten(soul, 0.65);
      int rim = darken(soul, 0.2);
      int stem = 0x00F2ECE4;
      int gill = brighten(soul, 0.45);
      Vec3 at = ring.center().subtract(camera);

      // The ground warms with the ring: a soft pool in the ring's own colour.
      double band = Math.clamp(age / GROW, 0, 1) * (1 - wither);
      annulus(v, matrix, at.add(0, 0.03, 0), ring.radius() * 0.82, ring.radius() * 1.08, soul,
          (float) (0.16 * band));

      for (int i = 0; i < MUSHROOMS; i++) {
        // Each mushroom has its own stable angle, reach, height and growing moment.
        double angle = (i + seed(ring.id(), i * 9 + 1) * 0.65) * Math.PI * 2 / MUSHROOMS;
        double reach = ring.radius() * (0.9 + seed(ring.id(), i * 9 + 2) * 0.16);
        double height = 0.32 + seed(ring.id(), i * 9 + 3) * 0.5;
        double radius = 0.16 + seed(ring.id(), i * 9 + 4) * 0.24;
        double leanX = (seed(ring.id(), i * 9 + 5) - 0.5) * 0.3;
        double leanZ = (seed(ring.id(), i * 9 + 6) - 0.5) * 0.3;
        // Staggers emergence by up to 9 ticks.
        double emerge = seed(ring.id(), i * 9 + 7) * 9;
        double sway = seed(ring.id(), i * 9 + 8) * Math.PI * 2;
        double grow = backOut(Math.clamp((age - emerge) / GROW, 0, 1));
        // backOut(0) is 0, so mushrooms not yet emerged are skipped.
        if (grow <= 0) continue;

        // Growing, then withering: the mushroom shrinks and fades as it dies, and at the
        // end the whole thing sinks into the ground.
        double size = grow * (1 - wither * 0.55);
        // Quadratic, so sinking starts slowly; by the end 90% of the height is underground.
        double sink = -height * 0.9 * wither * wither;
        float alpha = (float) ((1 - wither) * 0.92);
        Vec3 base = at.add(Math.cos(angle) * reach, sink, Math.sin(angle) * reach);
        double h = height * size;
        // Caps breathe by ±5%.
        double r = radius * size * (1 + 0.05 * Math.sin(clock * 0.08 + sway));
        Vec3 tip = base.add(leanX * h, h, leanZ * h);

        // Stem: a seven-sided column, flared at the root like a real one.
        prism(v, matrix, base, tip, r * 0.32, stem, alpha * 0.85f);
        // Cap: a tapered dome with gills underneath.
        dome(v, matrix, tip, r, r * 0.62, cap, top, rim, gill,
            (float) (alpha * (0.85 + 0.15 * Math.sin(clock * 0.1 + sway))));
      }
      // Counts rings within range, reported by debug().
      drawn++;
    }
    // Flushes this batch inside the current stage so the rings draw after particles.
    buffers.endBatch(GLOW);
  }

  private static void prism(VertexConsumer v, Matrix4f m, Vec3 base, Vec3 tip, double radius,
      int colour, float alpha) {
    for (int k = 0; k < SIDES; k++) {
      double a0 = Math.PI * 2 * k / SIDES;
      double a1 = Math.PI * 2 * (k + 1) / SIDES;
      Vec3 b0 = base.add(Math.cos(a0) * radius, 0, Math.sin(a0) * radius);
      Vec3 b1 = base.add(Math.cos(a1) * radius, 0, Math.sin(a1) * radius);
      // The top is 80% of the base radius, which gives the root its flare.
      Vec3 t0 = tip.add(Math.cos(a0) * radius * 0.8, 0, Math.sin(a0) * radius * 0.8);
      Vec3 t1 = tip.add(Math.cos(a1) * radius * 0.8, 0, Math.sin(a1) * radius * 0.8);
      quad(v, m, b0, b1, t1, t0, colour, colour, alpha);
    }
  }

  /** A dome: a few rings of narrowing quads up to an apex, and a gill fan beneath. */
  private static void dome(VertexConsumer v, Matrix4f m, Vec3 centre, double radius,
      double height, int cap, int top, int rim, int gill, float alpha) {
    int sides = 10;
    // rings and rises must stay the same length: band 0 starts at the rim colour, the last band
    // ends at the top colour, and the final 0 closes the apex.
    double[] rings = {1.0, 0.86, 0.55, 0.0};
    double[] rises = {0, 0.45, 0.82, 1.0};
    for (int band = 0; band < rings.length - 1; band++) {
      int lower = band == 0 ? rim : cap;
      int upper = band == rings.length - 2 ? top : cap;
      for (int k = 0; k < sides; k++) {
        double a0 = Math.PI * 2 * k / sides;
        double a1 = Math.PI * 2 * (k + 1) / sides;
        Vec3 p00 = centre.add(Math.cos(a0) * radius * rings[band], height * rises[band],
            Math.sin(a0) * radius * rings[band]);
        Vec3 p01 = centre.add(Math.cos(a1) * radius * rings[band], height * rises[band],
            Math.sin(a1) * radius * rings[band]);
        Vec3 p10 = centre.add(Math.cos(a0) * radius * rings[band + 1],
            height * rises[band + 1], Math.sin(a0) * radius * rings[band + 1]);
        Vec3 p11 = centre.add(Math.cos(a1) * radius * rings[band + 1],
            height * rises[band + 1], Math.sin(a1) * radius * rings[band + 1]);
        quad(v, m, p00, p01, p11, p10, lower, upper, alpha);
      }
    }
    // The underside: a radial fan of gills from the rim to the stipe.
    for (int k = 0; k < sides; k += 2) {
      double a0 = Math.PI * 2 * k / sides;
      double a1 = Math.PI * 2 * (k + 1) / sides;
      double a2 = Math.PI * 2 * (k + 2) / sides;
      Vec3 inner = centre;
      quad(v, m, inner, inner.add(Math.cos(a0) * radius, 0, Math.sin(a0) * radius),
          inner.add(Math.cos(a1) * radius, 0, Math.sin(a1) * radius),
          inner.add(Math.cos(a2) * radius, 0, Math.sin(a2) * radius), gill, gill, alpha * 0.8f);
    }
  }

  private static void annulus(VertexConsumer v, Matrix4f m, Vec3 centre, double inner,
      double outer, int colour, float alpha) {
    // Avoids pushing 40 invisible quads.
    if (alpha <= 0) return;
    int sides = 40;
    for (int k = 0; k < sides; k++) {
      double a0 = Math.PI * 2 * k / sides;
      double a1 = Math.PI * 2 * (k + 1) / sides;
      quad(v, m, centre.add(Math.cos(a0) * inner, 0, Math.sin(a0) * inner),
          centre.add(Math.cos(a1) * inner, 0, Math.sin(a1) * inner),
          centre.add(Math.cos(a1) * outer, 0, Math.sin(a1) * outer),
          centre.add(Math.cos(a0) * outer, 0, Math.sin(a0) * outer), colour, colour, alpha);
    }
  }

  /** A four-cornered face, coloured low at its first edge and high at its second. */
  private static void quad(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
      int low, int high, float alpha) {
    // Vertices must run around the face's edge in order for QUADS mode.
    vertex(v, m, a, low, alpha);
    vertex(v, m, b, low, alpha);
    vertex(v, m, c, high, alpha);
    vertex(v, m, d, high, alpha);
  }

  private static void vertex(VertexConsumer v, Matrix4f m, Vec3 p, int colour, float alpha) {
    // The colour's top byte is ignored; alpha comes only from the argument, clamped to 0..255.
    v.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
        .setColor(colour >> 16 & 0xFF, colour >> 8 & 0xFF, colour & 0xFF,
            Math.clamp((int) (alpha * 255f), 0, 255))
        .setUv(0.5f, 0.5f)
        .setOverlay(OverlayTexture.NO_OVERLAY)
        .setLight(LightTexture.FULL_BRIGHT)
        .setNormal(0, 1, 0);
  }

  /** Overshoots slightly before settling, like a mushroom pushing up through the earth. */
  private static double backOut(double t) {
    // s sets the overshoot; t in 0..1 maps 0 to 0 and 1 to 1, peaking above 1 in between.
    double s = 1.6;
    t -= 1;
    return t * t * ((s + 1) * t + s) + 1;
  }

  /**
   * Moves each channel toward 255 by amount, dropping the top byte. 0x804020 by 0.5 gives channels
   * 191, 159, 143. amount above 1 would overflow into the next channel.
   */
  private static int brighten(int colour, double amount) {
    int r = colour >> 16 & 0xFF;
    int g = colour >> 8 & 0xFF;
    int b = colour & 0xFF;
    return ((int) (r + (255 - r) * amount) << 16) | ((int) (g + (255 - g) * amount) << 8)
        | (int) (b + (255 - b) * amount);
  }

  /**
   * 0x804020 darkened by 0.2 gives channels 102, 51, 25.
   */
  private static int darken(int colour, double amount) {
    int r = colour >> 16 & 0xFF;
    int g = colour >> 8 & 0xFF;
    int b = colour & 0xFF;
    return ((int) (r * (1 - amount)) << 16) | ((int) (g * (1 - amount)) << 8)
        | (int) (b * (1 - amount));
  }

  /** Stable 0..1 noise per mushroom, so the ring looks the same to every watcher. */
  private static double seed(UUID id, int salt) {
    // salt & 63 keeps the rotation within a long; the shifts and multiplies scramble the bits so
    // nearby salts give unrelated values.
    long x = id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), salt & 63)
        ^ ((long) salt * 0x9E3779B97F4A7C15L);
    x ^= x >>> 33;
    x *= 0xFF51AFD7ED558CCDL;
    x ^= x >>> 33;
    x *= 0xC4CEB9FE1A85EC53L;
    x ^= x >>> 33;
    // The top 53 bits scaled by 2^-53 give a double in [0, 1).
    return (x >>> 11) * 0x1.0p-53;
  }

  static Map<String, Object> debug() {
    return Map.of("rings", RINGS.size(), "drawn", drawn);
  }
}
