/*
 * Client-side visuals for the heaven dimension. The DimensionSpecialEffects part drops the sunrise
 * colour, keeps fog unchanged and warms sky-lit lightmap cells. After particles are drawn each
 * frame, render draws two procedural layers around the camera: mist lobes in 112-block cells and
 * tiny glints in 10-block cells. Position, lifetime, size and colour all come from hashed cell
 * coordinates plus game time, so no particle state is stored. visibleLevel and arrived drive a
 * 40-tick fade-in each time a new heaven level object appears. clouds and glints record the last
 * frame's counts for debug.
 */
package dev.arcana.magic.realms.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.lucifer.client.LuciferInvasionClient;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.util.GuardClient;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Heaven's sky effects, plus world-space shaded mist lobes and small light
 * glints drawn around the camera. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class HeavenEffects extends DimensionSpecialEffects {
  /**
   * Label passed to GuardClient.draw for this drawing.
   */
  private static final String FEATURE = "Heaven atmosphere";
  private static final RenderType MIST =
      FireGeometry.material("arcana_heaven_mist", "thunder_storm_clouds", false);
  private static final RenderType GLOW =
      FireGeometry.material("arcana_heaven_glints", "light_orb", true);
  /**
   * Level instance that arrived belongs to. A different ClientLevel object restarts the fade-in.
   */
  private static ClientLevel visibleLevel;
  /**
   * Game time, including partial tick, at the first draw in visibleLevel.
   */
  private static double arrived;
  /**
   * Mist lobes and glints emitted in the last drawn frame.
   */
  private static int clouds, glints;

  private HeavenEffects() {
    // Passes a NaN cloud height and no sky-colour or ambient-light options.
    super(Float.NaN, false, SkyType.NORMAL, false, false);
  }

  @SubscribeEvent
  public static void register(RegisterDimensionSpecialEffectsEvent event) {
    event.register(ResourceLocation.fromNamespaceAndPath("arcana", "heaven"), new HeavenEffects());
  }

  /** The fog colour is used unchanged. */
  @Override
  public Vec3 getBrightnessDependentFogColor(Vec3 colour, float brightness) {
    return colour;
  }

  @Override
  public boolean isFoggyAt(int x, int z) {
    return false;
  }

  @Override
  public float[] getSunriseColor(float time, float partial) {
    // A null colour gives no sunrise or sunset glow.
    return null;
  }

  /** Warms the lightmap in proportion to sky light, so caves stay
   * unchanged. */
  @Override
  public void adjustLightmapColors(ClientLevel level, float partial,
      float skyDarken, float blockLight, float skyLight, int pixelX,
      int pixelY, Vector3f colors) {
    // pixelY is the sky-light row, 0..15. At row 15 red gains 0.018 and green 0.009, each capped
    // at 1; row 0 gains nothing. The invasion lighting is applied after this warming.
    var sky = pixelY / 15F;
    colors.x = Math.min(1F, colors.x + .018F * sky);
    colors.y = Math.min(1F, colors.y + .009F * sky);
    LuciferInvasionClient.light(colors, partial);
  }

  @SubscribeEvent
  public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
    visibleLevel = null;
    glints = clouds = 0;
  }

  @SubscribeEvent
  public static void render(RenderLevelStageEvent event) {
    // Draws once per frame, only at the after-particles stage.
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES)
      return;
    if (Minecraft.getInstance().level == null
        || !Minecraft.getInstance().level.dimension()
            .equals(RealmTravel.HEAVEN)) {
      // Clearing visibleLevel makes a return to heaven fade in again.
      visibleLevel = null;
      glints = clouds = 0;
      return;
    }
    GuardClient.draw(FEATURE, event.getPoseStack(), () -> draw(event));
  }

  private static void draw(RenderLevelStageEvent event) {
    var mc = Minecraft.getInstance();
    // Fractional ticks make motion smooth between game ticks.
    var time = (double) mc.level.getGameTime()
        + event.getPartialTick().getGameTimeDeltaPartialTick(false);
    if (visibleLevel != mc.level) {
      visibleLevel = mc.level;
      arrived = time;
    }
    // Entrance eases from 0 to 1 over 40 ticks after arrival.
    var entrance = smooth((time - arrived) / 40);
    var camera = event.getCamera().getPosition();
    var matrix = event.getPoseStack().last().pose();
    var source = mc.renderBuffers().bufferSource();
    clouds = glints = 0;
    // Horizontal distance at which mist vanishes: 16 per render-distance chunk minus 12, capped at
    // 172. For example, 8 chunks gives 116.
    var straightFog = Math.min(172,
        mc.options.renderDistance().get() * 16 - 12);
    // Mist is invisible with the camera at y 74 or below and fully visible from y 102.
    var cloudEmergence = smooth((camera.y - 74) / 28);
    var mist = source.getBuffer(MIST);
    // A 5×5 block of 112-block cells centred on the camera's cell, with one mist core per cell.
    int cellX = (int) Math.floor(camera.x / 112);
    int cellZ = (int) Math.floor(camera.z / 112);
    for (int gx = cellX - 2; gx <= cellX + 2; gx++) {
      for (int gz = cellZ - 2; gz <= cellZ + 2; gz++) {
        long seed = hash(gx, 0, gz);
        double phase = unit(seed) * Math.PI * 2;
        // Each cell cycles over 800..1550 ticks with its own offset, so cells do not pulse
        // together.
        double lifetime = 800 + unit(seed + 9) * 750;
        double time01 = fraction(time / lifetime + unit(seed + 17));
        // Fades in over the first 22% of the cycle and out over the last 27%.
        double lifeAlpha = smooth(time01 / .22)
            * smooth((1 - time01) / .27);
        // Core sits 18..94 blocks into its cell, drifts up to 7 blocks and stays at y 87..98.
        var core = new Vec3(gx * 112 + 18 + unit(seed + 31) * 76
            + Math.sin(time * .0009 + phase) * 7, 87
                + unit(seed + 43) * 11,
            gz * 112 + 18 + unit(seed + 71) * 76
                + Math.cos(time * .0011 + phase) * 7);
        double horizontal = Math.hypot(core.x - camera.x,
            core.z - camera.z);
        // Fades out across the last 50 blocks before straightFog; 0.32 is the peak alpha.
        double alpha = entrance * cloudEmergence * lifeAlpha
            * smooth((straightFog - horizontal) / 50) * .32;
        if (alpha < .005) continue;
        for (int puff = 0; puff < 4; puff++) {
          // Steps of the golden angle spread the four puffs evenly around the core.
          double angle = phase + puff * 2.399963;
          // Puff radius is 19..31, offset from the core by 0.6 of that radius.
          double radius = 19 + unit(seed + puff * 57 + 2) * 12;
          Vec3 local = core.add(Math.cos(angle) * radius * .6,
              Math.sin(angle * 1.3) * 3,
              Math.sin(angle) * radius * .6).subtract(camera);
          mistLobe(mist, matrix, local, radius,
              6 + unit(seed + puff * 3) * 5, time * .0015
                  + phase + puff, (float) alpha);
          clouds++;
        }
      }
    }
    // The mist batch is flushed before the glint buffer is requested.
    source.endBatch(MIST);
    var glintBuffer = source.getBuffer(GLOW);
    // Glints use a 7×7×7 grid of 10-block cells around the camera.
    int cellSize = 10;
    int ix = (int) Math.floor(camera.x / cellSize);
    int iy = (int) Math.floor(camera.y / cellSize);
    int iz = (int) Math.floor(camera.z / cellSize);
    for (int cx = ix - 3; cx <= ix + 3; cx++) {
      for (int cy = iy - 3; cy <= iy + 3; cy++) {
        for (int cz = iz - 3; cz <= iz + 3; cz++) {
          long seed = hash(cx, cy, cz);
          // Only about 45% of cells hold a glint.
          if (unit(seed) < .55) continue;
          // Each glint lives 125..265 ticks and rises 3.5 blocks over that time while wobbling
          // sideways.
          double lifetime = 125 + unit(seed + 17) * 140;
          double time01 = fraction(time / lifetime
              + unit(seed + 31));
          double angle = unit(seed + 13) * Math.PI * 2;
          var center = new Vec3(cx * cellSize + unit(seed + 19) * cellSize
              + Math.sin(time01 * 3 + angle) * 1.4,
              cy * cellSize + unit(seed + 7) * 6 + time01 * 3.5,
              cz * cellSize + unit(seed + 3) * cellSize
                  + Math.cos(time01 * 2 + angle) * 1.3);
          Vec3 local = center.subtract(camera);
          double distance = local.length();
          // Distance limits visibility to 2..25 blocks: fading in from 2 to 5 and out from 16 to
          // 25.
          double alpha = entrance * smooth(time01 / .23)
              * smooth((1 - time01) / .34)
              * smooth((25 - distance) / 9)
              * smooth((distance - 2) / 3) * .54;
          if (alpha < .005) continue;
          // Glints whose centre is inside a non-air block are skipped.
          if (!mc.level.getBlockState(BlockPos.containing(center))
              .isAir()) continue;
          // Size is 0.036..0.058. Colour is the first option for about 65% of glints.
          double size = .036 + unit(seed + 47) * .022;
          FireGeometry.billboard(glintBuffer, matrix, local,
              event.getCamera().rotation(), size, size, angle, 0, 1,
              unit(seed + 5) > .35 ? 0xFFEAC3 : 0xE2F2FF,
              (float) alpha);
          glints++;
        }
      }
    }
    source.endBatch(GLOW);
  }

  /**
   * Covers an ellipsoid with 5 latitude bands × 10 longitude steps, emitting four corners per
   * patch: 200 vertices per lobe.
   */
  private static void mistLobe(VertexConsumer consumer, Matrix4f matrix,
      Vec3 center, double width, double height, double warp,
      float alpha) {
    for (int pole = 0; pole < 5; pole++) {
      for (int direction = 0; direction < 10; direction++) {
        mistVertex(consumer, matrix, center, width, height, warp,
            pole / 5.0, direction / 10.0, alpha);
        mistVertex(consumer, matrix, center, width, height, warp,
            (pole + 1) / 5.0, direction / 10.0, alpha);
        mistVertex(consumer, matrix, center, width, height, warp,
            (pole + 1) / 5.0, (direction + 1) / 10.0, alpha);
        mistVertex(consumer, matrix, center, width, height, warp,
            pole / 5.0, (direction + 1) / 10.0, alpha);
      }
    }
  }

  private static void mistVertex(VertexConsumer consumer, Matrix4f matrix,
      Vec3 center, double width, double height, double warp, double v,
      double u, float alpha) {
    // v spans latitude 0..π from top to bottom and u spans longitude 0..2π. Depth is 0.82 of
    // width, and warping ripples the outline by up to 9%.
    double latitude = v * Math.PI;
    double longitude = u * Math.PI * 2;
    double radial = Math.sin(latitude);
    double warping = 1
        + .09 * Math.sin(longitude * 3 + latitude * 2 + warp);
    var local = center.add(Math.cos(longitude) * radial * width * warping,
        Math.cos(latitude) * height,
        Math.sin(longitude) * radial * width * .82 * warping);
    // shadow is 1 at the top and 0 at the bottom, blending between the two colours before the
    // invasion shade applies.
    double shadow = .5 + .5 * Math.cos(latitude);
    int colour = LuciferInvasionClient.shade(
        FireGeometry.lerp(0xC1D1E1, 0xFFF9E9, shadow));
    // Texture coordinates drift slowly with warp, so the mist texture appears to flow.
    FireGeometry.vertex(consumer, matrix, local,
        (float) (u * 2 + warp * .02),
        (float) (v + warp * .017), colour, alpha);
  }

  /** Read-only snapshot of the current rendering state. */
  public static Map<String, Object> debug() {
    return Map.of("active", visibleLevel != null,
        "cloudLobes", clouds, "glints", glints);
  }

  /**
   * Multiplies and xors the three coordinates, then mixes the result, so each cell gets a stable
   * seed.
   */
  private static long hash(long x, long y, long z) {
    return mix(x * 73_428_767L ^ y * 9_123_679L
        ^ z * 42_317_861L ^ 0x716BC23DL);
  }

  /**
   * Xor-shift and multiply rounds make nearby inputs give unrelated 64-bit outputs.
   */
  private static long mix(long value) {
    value = (value ^ (value >>> 30)) * -4_658_895_280_553_007_687L;
    value = (value ^ (value >>> 27)) * -7_723_592_293_110_705_685L;
    return value ^ (value >>> 31);
  }

  private static double unit(long seed) {
    // Keeps the top 53 mixed bits and scales them into [0, 1).
    return (mix(seed) >>> 11) * 0x1.0p-53;
  }

  private static double fraction(double value) {
    // Fractional part, non-negative even for negative input. Example: -0.25 gives 0.75.
    return value - Math.floor(value);
  }

  private static double smooth(double value) {
    // Smoothstep on the clamped input. Example: 0.25 gives 0.15625, and 0.5 gives 0.5.
    value = Math.clamp(value, 0, 1);
    return value * value * (3 - 2 * value);
  }
}
