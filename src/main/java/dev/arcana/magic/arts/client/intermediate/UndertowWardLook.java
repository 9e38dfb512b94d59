/*
 * Client-side look of a water ward spell and its follow-up parts: passes() tells the renderer
 * which pass ids a frame needs, draw() routes each pass to the method for the frame's part (or to
 * charge() while charging), frame() fires one-shot sounds, effects and camera shakes, and tick()
 * spawns particles and reports key holds to the server. All parts derive their randomness from
 * f.seed() through ArtsGeometry.hash, so every frame of one entity redraws the same shapes. Static
 * state is shared across entities: SRC is filled by sources() and read by ripple() within the same
 * pass, UndertowWardShapes.HIT is filled by surfacing, face or anchor and read right after, and
 * TOLD, ADMITTED, CHURNS and QUAKED are bounded insertion-ordered memories.
 */
package dev.arcana.magic.arts.client.intermediate;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.arts.intermediate.UndertowWard;
import dev.arcana.magic.arts.intermediate.UndertowWardPackets;
import dev.arcana.magic.client.ArcanaKeys;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * The look of Undertow Ward: the charge pool, the water dome, the swallow
 * balloon, the pop, the floating orbs, the planted seal, the thud, the trap
 * and the shock, plus the sounds, shakes and particles that go with them.
 */
public final class UndertowWardLook implements ArtsLook {

  /**
   * Colours handed to the drawing helpers as their rgb argument; several are first passed through
   * ArtsGeometry.shade with a world position, or blended with ArtsGeometry.mix.
   */
  private static final int WATER_TINT = 0x9AD9FF;
  private static final int DEEP = 0x0A2F4A;
  private static final int SHEEN = 0xA6EEFF;
  private static final int FOAM = 0xEAF8FF;
  private static final int CORE = 0xF4FDFF;
  private static final int STEAM = 0xDDE7EE;
  private static final int HOT = 0xFFB060;
  private static final int CURRENT = 0x7FD8FF;
  private static final int PRESSURE = 0x04192A;
  private static final int GOLD = 0xFFE3A6;
  private static final int WHITE = 0xFFFFFF;
  private static final int DUST = 0xAEB8BE;
  private static final int ORB_WATER = 0x7CCBFF;
  private static final int RIM = 0x2A7FC0;
  private static final int TRAP_WATER = 0xC4E9FF;

  /**
   * Loop counts: CURRENTS ribbons in currents(), BUBBLES rising bubbles and inbound foam, CURTAINS
   * pouring curtains, FALLING drain drops, SHEETS pop sheets (and their rim drops), SPRAY pop
   * threads.
   */
  private static final int CURRENTS = 7;
  private static final int BUBBLES = 16;
  private static final int CURTAINS = 10;
  private static final int FALLING = 20;
  private static final int SHEETS = 14;
  private static final int SPRAY = 40;
  private static final int SWALLOW_CAP = 6;
  /**
   * Minimum gap between camera shakes for one ward, compared against differences of f.now in
   * quake().
   */
  private static final int QUAKE_GAP = 5;

  /** Five ripple sources, eight values each, filled by sources(). */
  private static final double[] SRC = new double[5 * 8];

  /**
   * Effect id used for every one-shot burst in frame(); the tag passed beside it ("rise" or
   * "spray") is what keeps each burst to once per entity.
   */
  private static final String SPRAY_FX = "arcana:a40_undertow_ward_spray";

  /** What watchHold told the server per cast: -1 while still held,
   *  otherwise the age at release. */
  private static final Map<UUID, Double> TOLD = new LinkedHashMap<>();

  /** Bounded memory of whether each swallow balloon was admitted. */
  private static final Map<UUID, Boolean> ADMITTED = new LinkedHashMap<>();

  /** Live swallow balloons and the ward each belongs to, for the
   *  per-ward cap. */
  private record Churn(Vec3 ward, double until) { }
  /**
   * Entries are dropped only lazily, inside admitted(), once their until time has passed; the list
   * never grows past 256, and an admitted swallow that arrives when it is full is not recorded.
   */
  private static final List<Churn> CHURNS = new ArrayList<>();

  /** Last quake time per ward; a ward shakes the camera at most once per
   *  QUAKE_GAP. */
  private static final Map<Vec3, Double> QUAKED = new LinkedHashMap<>();

  /**
   * Each number in a mask is a pass id that the matching part method handles in its switch, so a
   * pass is only requested when the part draws something in it.
   */
  @Override
  public int passes(ArtsFrame f) {
    if (f.charging()) return ArtsGeometry.mask(12, 14, 23);
    return switch (f.part()) {
      case 0 -> ArtsGeometry.mask(0, 2, 12, 13, 14, 23);
      // A swallow past the ward's cap only draws its skin rings.
      case 1 -> admitted(f)
          ? ArtsGeometry.mask(0, 12, 13, 14, 23)
          : ArtsGeometry.mask(23);
      case 2 -> ArtsGeometry.mask(0, 12, 13, 14, 23);
      case 3, 4, 6 -> ArtsGeometry.mask(0, 12, 13, 14, 23);
      // Thud and shock add the flash shell.
      case 5, 7 -> ArtsGeometry.mask(0, 12, 13, 14, 23, 22);
      // Unknown parts request no passes at all, matching draw(), which ignores them.
      default -> 0;
    };
  }

  @Override
  public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
    // Charging is checked before the part, exactly as in passes(), so a charging frame only ever
    // reaches charge() with passes 12, 14 or 23.
    if (f.charging()) {
      charge(pass, v, m, f);
      return;
    }
    switch (f.part()) {
      case 0 -> ward(pass, v, m, f);
      case 1 -> swallow(pass, v, m, f);
      case 2 -> pop(pass, v, m, f);
      case 3 -> orb(pass, v, m, f);
      case 4 -> plant(pass, v, m, f);
      case 5 -> thud(pass, v, m, f);
      case 6 -> trap(pass, v, m, f);
      case 7 -> shock(pass, v, m, f);
      default -> { }
    }
  }

  // -------------------------------------------------------------------------
  // shared curves — small pure functions the parts read their rhythm from
  // -------------------------------------------------------------------------

  private static double clock(ArtsFrame f) {
    // While ending, the ending's elapsed ticks are taken off age, so a clock built on it does not
    // advance with the ending; the result never drops below zero.
    return Math.max(0, f.ending ? f.age - f.endAge : f.age);
  }

  /** Length of the ending, estimated from how far it has run; 99 until it
   *  can be told. */
  private static double endTicks(ArtsFrame f) {
    // Example: endAge 3 at endProgress 0.5 gives 6 ticks, under the 8-tick line the parts use to
    // call an ending a quick pop; until progress passes 0.02 the 99 keeps every part on its
    // slow-ending branch.
    return f.endProgress > 0.02 ? f.endAge / f.endProgress : 99.0;
  }

  /**
   * While ending, presence is divided by one minus smooth(endProgress) and capped at 1, then
   * multiplied by a fade driven by progress past lateFrom; the 1e-3 floor keeps the division
   * finite once smooth reaches 1. Example with lateFrom 0.8 and endProgress 0.9: the fade's
   * argument is (0.9 - 0.8) / 0.2 = 0.5.
   */
  private static double held(ArtsFrame f, double lateFrom) {
    if (!f.ending) return f.presence;
    double from = f.presence
        / Math.max(1e-3, 1 - ArtsGeometry.smooth(f.endProgress));
    return Math.min(1, from) * (1 - ArtsGeometry.smooth(
        (f.endProgress - lateFrom) / (1 - lateFrom)));
  }

  /**
   * Returns the i-th world point made camera-relative, like f.origin, and falls back to f.origin
   * when the entity has fewer points.
   */
  private static Vec3 point(ArtsFrame f, int i) {
    return f.e.points().size() > i
        ? f.e.points().get(i).subtract(f.camera) : f.origin;
  }

  // -------------------------------------------------------------------------
  // charge — a pool gathering on the ward's spot, currents spiraling into it
  // -------------------------------------------------------------------------

  private void charge(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
    // The pool is anchored on the first point; with none there is nothing to draw.
    if (f.e.points().isEmpty()) return;
    // Only the three passes that passes() requests while charging.
    if (pass != 12 && pass != 14 && pass != 23) return;
    double a = f.presence;
    if (a <= 0.004) return;
    Vec3 world = f.e.points().get(0);
    Vec3 q = world.subtract(f.camera);
    double t = f.age;
    // gather climbs over about twenty ticks and shrinks the pool's radius from 2.6 toward 1.4
    // while the middle blob rises and swells.
    double gather = ArtsGeometry.smooth(t / 20.0);
    double spin = t * 0.12;
    double rad = 2.6 - 1.2 * gather;
    int seed = f.seed();

    // Ground heights for the sheets come from UndertowWardShapes.floor, sampled with a height
    // argument 0.37 above the anchor point.
    UndertowWardShapes.Heights ground = (x, z) ->
        UndertowWardShapes.floor(x, world.y + 0.37, z);

    if (pass == 12) {
      UndertowWardShapes.groundSheet(v, m, f.camera, world, ground, rad, spin,
          1.2, t * 0.01, -t * 0.02, WATER_TINT, 0.45 * a);
      // The pool's middle: a small blob of water rising as it gathers.
      UndertowWardShapes.blob(v, m, q.add(0, 0.25 + 0.7 * gather, 0),
          0.12 + 0.22 * gather, 5, 8, WATER_TINT, 0.75 * a,
          t * 0.05, 0, t * 0.3, seed, 0.12);
    } else if (pass == 23) {
      // A fainter, counter-turning sheen over the pool.
      UndertowWardShapes.groundSheet(v, m, f.camera, world, ground,
          rad * 0.8, -spin * 1.3, 1.6, -t * 0.015, t * 0.01, SHEEN,
          0.30 * a);
    } else {
      // Currents spiraling in toward the pool's middle.
      int keys = 3 + (int) (ArtsGeometry.hash(seed, 59) * 3);
      for (int k = 0; k < keys; k++) {
        // Each current reads eight consecutive hash slots (h to h + 7), so h advances by eight per
        // current and no two currents share a value.
        int h = 60 + k * 8;
        // Currents start staggered by up to seven ticks and fade in over the six ticks after their
        // delay; skipped while still invisible.
        double delay = ArtsGeometry.hash(seed, h) * 7.0;
        double env = ArtsGeometry.smooth((t - delay) / 6.0);
        if (env <= 0.01) continue;
        double a0 = ArtsGeometry.hash(seed, h + 1) * 6.283
            + t * (0.08 + 0.08 * ArtsGeometry.hash(seed, h + 2));
        double reach = rad * (1 + 0.35 * ArtsGeometry.hash(seed, h + 3));
        double twist = 1.8 + 1.4 * ArtsGeometry.hash(seed, h + 4);
        double w0 = 0.05 + 0.05 * ArtsGeometry.hash(seed, h + 5);
        double lift = 0.10 + 0.12 * ArtsGeometry.hash(seed, h + 6);
        double wave = ArtsGeometry.hash(seed, h + 7) * 6.283;
        int steps = 16;
        ArrayList<Vec3> pts = new ArrayList<>(steps);
        for (int i = 0; i < steps; i++) {
          double s = i / (double) (steps - 1);
          // Radius runs from 1.15 times reach at the tail to 0.2 times reach at the head, while
          // the angle turns by twist, giving an inward spiral.
          double r = reach * (1.15 - s * 0.95);
          double ang = a0 + s * twist;
          pts.add(q.add(Math.cos(ang) * r,
              lift + 0.15 * s + 0.05 * Math.sin(s * 6 + t * 0.2 + wave),
              Math.sin(ang) * r));
        }
        double al = 0.7 * a * env;
        // Width grows from w0 toward the head; alpha follows sin(pi s), so both ends of each
        // ribbon fade to zero.
        ArtsGeometry.ribbon(v, m, pts, s -> w0 + 0.05 * s,
            s -> al * Math.sin(s * Math.PI), CURRENT, -t * 0.08, 1.5);
      }
    }
  }

  // -------------------------------------------------------------------------
  // water — five point sources shape a travelling ripple over the dome's
  // surface; sources() fills SRC for the frame and ripple() sums them.
  // -------------------------------------------------------------------------

  private static void sources(double t, int seed) {
    // Refills all five slots of SRC for this frame; ripple() reads whatever was last written here,
    // so it must be called first in the same pass.
    for (int k = 0; k < 5; k++) {
      // Each source sits at a bounded polar angle and drifts slowly in
      // azimuth, with a little noise on top.
      double polar = 0.15 + 1.35 * ArtsGeometry.hash(seed, 10 + k);
      double az = ArtsGeometry.hash(seed, 20 + k) * 6.283
          + t * (ArtsGeometry.hash(seed, 30 + k) - 0.5) * 0.008
          + 0.4 * ArtsGeometry.noise(t * 0.004, seed + k);
      Vec3 d = UndertowWardShapes.dir(polar, az);
      // Slot layout per source: direction x, y, z, then amplitude, angular wave number, time
      // frequency, phase and swell weight.
      int o = k * 8;
      SRC[o] = d.x;
      SRC[o + 1] = d.y;
      SRC[o + 2] = d.z;
      SRC[o + 3] = 0.009 + 0.008 * ArtsGeometry.hash(seed, 40 + k);
      SRC[o + 4] = 6 + 6 * ArtsGeometry.hash(seed, 50 + k);
      SRC[o + 5] = 0.16 + 0.14 * ArtsGeometry.hash(seed, 60 + k);
      SRC[o + 6] = ArtsGeometry.hash(seed, 70 + k) * 6.283;
      // Sources breathe: each swells and rests on its own slow rhythm.
      double swell = 0.5 + 0.5 * Math.sin(t
          * (0.008 + 0.01 * ArtsGeometry.hash(seed, 80 + k))
          + ArtsGeometry.hash(seed, 90 + k) * 6.283);
      // Squaring keeps the weight within [0, 1] and lengthens the quiet stretches between swells.
      SRC[o + 7] = swell * swell;
    }
  }

  /** Summed height of the travelling ripple at the surface point on unit
   *  direction (x,y,z); consumes the sources() values of this frame. */
  private static double ripple(double x, double y, double z, double t) {
    // For each source, dist is the angle in radians between the surface direction and the source
    // direction; clamping guards acos against dot products pushed just past ±1 by rounding.
    double d = 0;
    for (int k = 0; k < 5; k++) {
      int o = k * 8;
      double dist = Math.acos(
          Math.clamp(x * SRC[o] + y * SRC[o + 1] + z * SRC[o + 2], -1, 1));
      // Amplitude times swell times a travelling sine, damped by exp(-0.8 dist); at dist 0 a
      // source adds amplitude × swell × sin(phase - t × frequency), and five amplitudes below
      // 0.017 keep the sum under 0.085.
      d += SRC[o + 3] * SRC[o + 7]
          * Math.sin(dist * SRC[o + 4] - t * SRC[o + 5] + SRC[o + 6])
          * Math.exp(-dist * 0.8);
    }
    return d;
  }

  // -------------------------------------------------------------------------
  // ward — the dome: a rippling water shell over the terrain, foam along its
  // foot, currents and a crown of light on its skin, bubbles rising inside,
  // and, when it ends, either a pop or a drain with curtains pouring down.
  // -------------------------------------------------------------------------

  private void ward(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
    // A quick ending, estimated under eight ticks, counts as a pop and keeps plain presence; a
    // slow one drains, using held() so the fade waits until 80% of the ending.
    boolean popped = f.ending && endTicks(f) < 8.0;
    double drain = f.ending && !popped ? f.endProgress : 0.0;
    double a = popped ? f.presence : held(f, 0.8);
    if (a <= 0.004) return;
    Vec3 c = f.origin;
    Vec3 cw = f.world(c);
    double R = f.e.radius();
    double t = f.age;
    int seed = f.seed();
    // The dome grows up out of the ground over its first sixteen ticks.
    double grow = t < 16 ? Math.max(0.03, ArtsGeometry.backOut(t / 16)) : 1.0;
    double r = R * grow;
    // The opening wavefront, fading out as the dome settles.
    double front = 1 - ArtsGeometry.smooth(t / 28.0);
    // While draining, the water line sinks; above it the shell is gone.
    double level = drain > 0 ? R * (1 - 1.18 * drain) : R * 2.0;
    // cut is the polar angle of the water line on the shell; example drain 0.5 gives level 0.41 R
    // and cut about 1.15. The -1 sentinel means no cut, and currents() and crown() rely on it.
    double cut = drain > 0 ? Math.acos(Math.clamp(level / R, -1, 1)) : -1;
    // Soft edge for the shell just below the water line.
    UndertowWardShapes.Fade above = drain > 0
        ? (polar, az) -> ArtsGeometry.smooth((polar - cut) / 0.14)
        : null;

    UndertowWardTerrain ground =
        UndertowWardTerrain.of(f.e.id(), f.e.origin(), R);
    // A NaN centre height means no ground was found; the dome then uses its own centre height and
    // a full sphere.
    boolean grounded = !Double.isNaN(ground.centerTop);
    double dy = grounded ? ground.centerTop - cw.y : 0;
    // bottom is the polar angle where the shell reaches the ground, acos(dy / r), plus 0.2 so the
    // shell dips slightly into it. Example: dy -2 with r 8 gives about 1.82 + 0.2 = 2.02.
    double bottom = grounded
        ? Math.acos(Math.clamp(dy / r, -1, 1)) + 0.2 : Math.PI;
    // c is camera-relative, so this tests whether the camera is inside the dome; inside views use
    // stronger alphas.
    boolean inside = c.lengthSqr() < r * r;
    // While draining the foot of the water spreads outward a little.
    double spread = 1 + 0.3 * ArtsGeometry.easeOut(drain);

    switch (pass) {
      case 0 -> {
        // Foam rings along the dome's foot, the draining water line, and
        // the opening wavefront.
        int shaded = ArtsGeometry.shade(FOAM, cw.add(0, dy + 0.5, 0));
        double p3 = ArtsGeometry.hash(seed, 3) * 6;
        double p4 = ArtsGeometry.hash(seed, 4) * 6;
        // Outer foam ring: radius per angle is the terrain foot at radius r, widened by spread,
        // with two small waves totalling at most 2%.
        UndertowWardShapes.groundRing(v, m, f.camera, cw, ground,
            a_ -> ground.footAt(a_, r) * spread * (1
                + 0.012 * Math.sin(3 * a_ + t * 0.05)
                + 0.008 * Math.sin(5 * a_ - t * 0.03 + p3)),
            0.9 + 0.5 * drain, 72, shaded, 0.42 * a * (1 - 0.5 * drain),
            t * 0.01, 8, 0.06);
        // Inner foam ring, 0.7 inside the foot and wobbling by up to 0.35.
        UndertowWardShapes.groundRing(v, m, f.camera, cw, ground,
            a_ -> ground.footAt(a_, r) * spread - 0.7
                - 0.35 * Math.sin(t * 0.07 + a_ * 2 + p4),
            0.45, 72, shaded, 0.25 * a, -t * 0.012, 10, 0.05);
        // Ring at the water line while it is still above the ground; lr is the sphere's radius at
        // that height, e.g. R 10 and level 6 give 8.
        if (drain > 0 && level > dy - 0.5) {
          double lr = Math.sqrt(Math.max(0, R * R - level * level));
          groundlessRing(v, m, c.add(0, level, 0), lr * 1.01, 0.55, shaded,
              0.5 * a, t);
        }
        // The opening wavefront ring grows to 1.06 times the foot over sixteen ticks and fades by
        // tick 28.
        if (front > 0) {
          UndertowWardShapes.groundRing(v, m, f.camera, cw, ground,
              a_ -> ground.footAt(a_, R)
                  * ArtsGeometry.easeOut(t / 16.0) * 1.06, 1.4, 64, shaded,
              0.6 * a * front, 0, 6, 0.08);
        }
      }
      case 2 -> {
        // The dark body layer: currents, the crown and the curtains.
        Vec3 lit = cw.add(0, Math.min(R * 0.5, 4), 0);
        currents(v, m, c, r, t, seed, a, cut,
            ArtsGeometry.shade(ArtsGeometry.mix(CURRENT, DEEP, 0.3), lit));
        crown(v, m, c, r, t, seed, a, cut, true, ArtsGeometry.shade(DEEP, lit));
        if (drain > 0) curtains(v, m, c, R, t, drain, level, seed, a, true);
      }
      case 12 -> {
        // SRC has to be refreshed before bubble() calls the ripple closure.
        sources(t, seed);
        Vec3 lit = cw.add(0, Math.min(R * 0.5, 4), 0);
        int body = ArtsGeometry.shade(WATER_TINT, lit);
        int deep = ArtsGeometry.shade(RIM, lit);
        double tt = t;
        // The wall of water rising along the foot, gone as it drains.
        double wallIn = ArtsGeometry.smooth((t - 8) / 16.0)
            * (1 - ArtsGeometry.smooth(drain / 0.85));
        UndertowWardShapes.wall(v, m, f.camera, cw, r, ground,
            1.5 + 0.5 * ArtsGeometry.hash(seed, 5), level, body,
            (inside ? 0.50 : 0.32) * a * wallIn, t, seed, -t * 0.012);
        // Main water shell with the ripple as surface displacement; it is cut by above at the
        // water line and by bottom at the ground.
        UndertowWardShapes.bubble(v, m, c, r, 24, 48, body, deep,
            (0.36 + 0.3 * front) * a, inside ? 0.55 : 0.20, t * 0.0015,
            6, t * 0.004, 3.0, (x, y, z) -> ripple(x, y, z, tt), 0.45,
            above, bottom, inside ? 1.2 : 0.35);
        // The opening surge of water up the middle.
        if (t < 16) surge(v, m, c, R, t, seed, a, body);
        risingBubbles(pass, v, m, f, c, cw, ground, r, t, seed, a, level);
        if (drain > 0) fallingBubbles(pass, v, m, f, c, R, drain, seed, a);
      }
      case 13 -> {
        risingBubbles(pass, v, m, f, c, cw, ground, r, t, seed, a, level);
        if (drain > 0) fallingBubbles(pass, v, m, f, c, R, drain, seed, a);
        // A cool glow in the middle while the opening wavefront lasts.
        if (front > 0) {
          UndertowWardShapes.light(v, m, f.rotation, c.add(0, 0.8, 0),
              2.4 * front + 0.5, CORE, 0.7 * front * a, 0);
        }
        // Small lights drifting inside, hidden above the draining water.
        for (int i = 0; i < 8; i++) {
          // ph cycles through [0, 1) at its own rate; each light moves outward from 0.3 r to 0.8 r
          // and fades in and out with sin(ph pi).
          double ph = (t * (0.004 + 0.003 * ArtsGeometry.hash(seed, 500 + i))
              + ArtsGeometry.hash(seed, 510 + i)) % 1.0;
          Vec3 p = c.add(UndertowWardShapes.dir(
              0.3 + 1.1 * ArtsGeometry.hash(seed, 520 + i),
              ArtsGeometry.hash(seed, 530 + i) * 6.283 + t * 0.003)
              .scale(r * (0.3 + 0.5 * ph)));
          // Lights above the water line are hidden, with a 0.8 block soft edge.
          double under = drain > 0
              ? ArtsGeometry.smooth((level - (p.y - c.y)) / 0.8) : 1.0;
          if (under <= 0) continue;
          UndertowWardShapes.light(v, m, f.rotation, p,
              0.10 + 0.08 * ArtsGeometry.hash(seed, 540 + i),
              SHEEN, 0.5 * a * under * Math.sin(ph * Math.PI), 0);
        }
      }
      case 14 -> {
        crown(v, m, c, r, t, seed, a, cut, false, SHEEN);
        if (drain > 0) curtains(v, m, c, R, t, drain, level, seed, a, false);
      }
      case 23 -> {
        // The bright outer shell.
        sources(t, seed);
        double tt = t;
        // Drawn at 1.004 r so this bright shell sits just outside the water shell of pass 12.
        UndertowWardShapes.bubble(v, m, c, r * 1.004, 24, 48, SHEEN, SHEEN,
            (0.2 + 0.5 * front) * a, inside ? 0.3 : 0.10, -t * 0.0012,
            5, t * 0.006, 2.5, (x, y, z) -> ripple(x, y, z, tt), 0.9,
            above, bottom, inside ? 0.8 : 0);
        // A sheen on the ground under the dome.
        double sheet = (grounded ? Math.sqrt(Math.max(0, r * r - dy * dy))
            : r) * (1 - 0.15 * drain);
        UndertowWardShapes.groundSheet(v, m, f.camera, cw, ground, sheet,
            t * 0.0015, sheet * 0.42, t * 0.002 - t * 0.0012,
            t * 0.0035 + t * 0.001, ArtsGeometry.mix(SHEEN, CURRENT, 0.35),
            0.20 * a * (1 - drain));
        // A bright ring where the shell meets the ground.
        UndertowWardShapes.groundRing(v, m, f.camera, cw, ground,
            a_ -> ground.footAt(a_, r) * spread
                * (1 + 0.012 * Math.sin(3 * a_ + t * 0.05)), 0.6, 72, SHEEN,
            0.45 * a, t * 0.01, 8, 0.08);
        // Same water-line ring as in pass 0, brighter and on the bright pass.
        if (drain > 0 && level > dy - 0.5) {
          double lr = Math.sqrt(Math.max(0, R * R - level * level));
          groundlessRing(v, m, c.add(0, level, 0), lr * 1.012, 0.30, SHEEN,
              0.7 * a, t);
        }
      }
      default -> { }
    }
  }

  /** A column of water rising up the middle and sinking back. */
  private static void surge(VertexConsumer v, Matrix4f m, Vec3 c, double R,
      double t, int seed, double a, int rgb) {
    // The column rises over seven ticks and sinks from tick 6 to 16, keeping 40% of its height
    // until it fades; below 0.2 blocks it is skipped.
    double rise = ArtsGeometry.easeOut(t / 7.0);
    double fall = ArtsGeometry.smooth((t - 6) / 10.0);
    double height = R * 0.9 * rise * (1 - 0.6 * fall);
    if (height < 0.2) return;
    ArrayList<Vec3> spine = new ArrayList<>(12);
    // Twelve spine points; the sideways sway grows with height, so the base stays in place.
    for (int i = 0; i <= 11; i++) {
      double s = i / 11.0;
      double sw = 0.25 * Math.sin(s * 5 + t * 0.6
          + ArtsGeometry.hash(seed, 7) * 6) * s;
      spine.add(c.add(sw, height * s, sw * 0.7));
    }
    // Radius narrows toward the top and shrinks as it falls; alpha fades with the fall and toward
    // the top.
    ArtsGeometry.tube(v, m, spine, 10,
        u -> (1.1 - 0.6 * u) * (1 - 0.5 * fall) * (1 + 0.25 * Math.sin(u * 9 - t)),
        u -> 0.7 * a * (1 - fall) * (1 - 0.6 * u * u), rgb, -t * 0.08, 2.0);
  }

  /** Slow currents sliding down the dome's skin toward its foot. */
  private static void currents(VertexConsumer v, Matrix4f m, Vec3 c, double r,
      double t, int seed, double a, double cut, int rgb) {
    // Ribbon widths scale with dome size, clamped between 0.6 and 1.3 of the base width.
    double scale = Math.clamp(r / 12.0, 0.6, 1.3);
    for (int k = 0; k < CURRENTS; k++) {
      // Each current lives for a period of 150 to 280 ticks, offset by a random phase; the cycle
      // number reseeds ks, so every new life takes a new path.
      double period = 150 + 130 * ArtsGeometry.hash(seed, 300 + k);
      double ph = (t + ArtsGeometry.hash(seed, 310 + k) * period) / period;
      int cycle = (int) Math.floor(ph);
      double life = ph - cycle;
      // The envelope is zero at the cycle boundaries, so the reseeding never shows.
      double env = Math.pow(Math.sin(life * Math.PI), 1.5);
      if (env < 0.01) continue;
      int ks = seed + cycle * 977 + k * 131;
      double az0 = ArtsGeometry.hash(ks, 1) * 6.283
          + t * (ArtsGeometry.hash(ks, 2) - 0.5) * 0.004;
      double turn = 1.1 + 1.2 * ArtsGeometry.hash(ks, 3);
      // The top of a current stays 0.08 radians below the water line; if that leaves less than
      // 0.05 of span it is skipped, and thin fades spans between 0.2 and 0.5.
      double top = Math.max(0.12 + 0.25 * ArtsGeometry.hash(ks, 4), cut + 0.08);
      double bottom = 1.6307963267948966;
      double span = bottom - top;
      if (span < 0.05) continue;
      double thin = ArtsGeometry.smooth((span - 0.2) / 0.3);
      ArrayList<Vec3> pts = new ArrayList<>(20);
      for (int i = 0; i < 20; i++) {
        double q = i / 19.0;
        double polar = top + span * q;
        double az = az0 + turn * q * q + 0.12 * Math.sin(q * 5 + t * 0.03 + k);
        // Points sit at 0.955 r, dipping a further 2.5% mid-length, so the currents stay just
        // inside the shell.
        pts.add(c.add(UndertowWardShapes.dir(polar, az)
            .scale(r * (0.955 - 0.025 * Math.sin(q * Math.PI)))));
      }
      double width = (0.16 + 0.13 * ArtsGeometry.hash(ks, 5)) * scale;
      double flow = -t * (0.02 + 0.015 * ArtsGeometry.hash(ks, 6));
      double al = 0.5 * a * env * thin;
      ArtsGeometry.ribbon(v, m, pts, u -> width,
          u -> al * Math.pow(Math.sin(u * Math.PI), 0.8), rgb, flow, 3.0);
    }
  }

  /** Arms of light swirling in toward the top of the dome; gone once the
   *  water line has sunk far enough. */
  private static void crown(VertexConsumer v, Matrix4f m, Vec3 c, double r,
      double t, int seed, double a, double cut, boolean body, int rgb) {
    // The crown is gone once the water line is 0.5 radians down and fades out on the way; cut -1
    // when not draining gives fade 1.
    if (cut > 0.5) return;
    double fade = cut > 0 ? 1 - ArtsGeometry.smooth(cut / 0.5) : 1.0;
    // Three to five arms; each lives 90 to 170 ticks and, like currents(), reseeds per cycle.
    int arms = 3 + (int) (ArtsGeometry.hash(seed, 650) * 3);
    for (int k = 0; k < arms; k++) {
      double period = 90 + 80 * ArtsGeometry.hash(seed, 660 + k);
      double ph = (t + ArtsGeometry.hash(seed, 670 + k) * period) / period;
      int cycle = (int) Math.floor(ph);
      double life = ph - cycle;
      double env = Math.pow(Math.sin(life * Math.PI), 1.2);
      if (env < 0.01) continue;
      int ks = seed + cycle * 613 + k * 89;
      double a0 = ArtsGeometry.hash(ks, 1) * 6.283
          + t * (0.018 + 0.024 * ArtsGeometry.hash(seed, 680 + k));
      double p0 = 0.36 + 0.16 * ArtsGeometry.hash(ks, 2);
      double twist = 2.0 + 1.4 * ArtsGeometry.hash(ks, 3);
      double w = 0.08 + 0.07 * ArtsGeometry.hash(ks, 4);
      ArrayList<Vec3> pts = new ArrayList<>(14);
      for (int i = 0; i < 14; i++) {
        double q = i / 13.0;
        // Polar angle runs from p0 + 0.02 down to 0.12 p0 + 0.02 while the azimuth turns by twist,
        // so each arm spirals up toward the top.
        pts.add(c.add(UndertowWardShapes.dir(p0 * (1 - 0.88 * q) + 0.02,
            a0 + q * twist).scale(r * 0.975)));
      }
      double al = a * env * fade;
      // The dark body pass draws wider, fainter arms under the bright ones of pass 14.
      if (body) {
        ArtsGeometry.ribbon(v, m, pts, u -> (w + 0.08 * (1 - u)) * 1.7,
            u -> 0.24 * al * Math.sin(u * Math.PI), rgb, -t * 0.05, 2.0);
      } else {
        ArtsGeometry.ribbon(v, m, pts, u -> w + 0.08 * (1 - u),
            u -> 0.45 * al * Math.sin(u * Math.PI), rgb, -t * 0.05, 2.0);
      }
    }
  }

  /** A flat ring at the water line, not following the ground. */
  private static void groundlessRing(VertexConsumer v, Matrix4f m, Vec3 at,
      double radius, double width, int rgb, double alpha, double t) {
    // A flat ring around the vertical whose radius breathes by 0.8%.
    ArtsGeometry.ring(v, m, at, UndertowWardShapes.UP,
        radius * (1 + 0.008 * Math.sin(t * 0.3)), width, 64, rgb, alpha,
        t * 0.02, 6.0);
  }

  /** Bubbles rising from the ground inside the dome and bursting at the top
   *  of their climb or at the water line. */
  private static void risingBubbles(int pass, VertexConsumer v, Matrix4f m,
      ArtsFrame f, Vec3 c, Vec3 cw, UndertowWardTerrain ground, double r,
      double t, int seed, double a, double level) {
    // Bubble size scales with the dome, clamped between 0.7 and 1.3.
    double scale = Math.clamp(r / 12.0, 0.7, 1.3);
    for (int j = 0; j < BUBBLES; j++) {
      double period = 50 + 70 * ArtsGeometry.hash(seed, 400 + j);
      double ph = (t + ArtsGeometry.hash(seed, 410 + j) * period) / period;
      int cycle = (int) Math.floor(ph);
      double life = ph - cycle;
      // Each bubble cycles with its own period of 50 to 120 ticks; the cycle reseeds ks, so each
      // rise starts from a new spot.
      int ks = seed + cycle * 7919 + j * 31;
      double ang = ArtsGeometry.hash(ks, 1) * 6.283;
      // The square root spreads starting points evenly over a disc of radius 0.55 r instead of
      // crowding the middle.
      double rad = r * 0.55 * Math.sqrt(ArtsGeometry.hash(ks, 2));
      double wx = cw.x + Math.cos(ang) * rad;
      double wz = cw.z + Math.sin(ang) * rad;
      double base = ground.at(wx, wz);
      // Without ground at that spot the bubble starts from the centre's height.
      if (Double.isNaN(base)) base = cw.y;
      double height = r * (0.45 + 0.35 * ArtsGeometry.hash(ks, 3));
      double wy = base + 0.2 + life * height;
      // Bubbles shrink through the last 10% of their climb and draw as bursting.
      double pop = life > 0.9 ? 1 - (life - 0.9) / 0.1 : 1.0;
      boolean bursting = life > 0.9;
      // Height above the water line; more than 0.6 above, the bubble is hidden, and below that it
      // shrinks and bursts. Without a drain level is 2R, so this rarely triggers.
      double over = wy - cw.y - level;
      if (over > 0) {
        if (over > 0.6) continue;
        pop = Math.min(pop, 1 - over / 0.6);
        bursting = true;
      }
      Vec3 p = new Vec3(
          wx - f.camera.x + 0.25 * Math.sin(life * 9 + ArtsGeometry.hash(ks, 5) * 6),
          wy - f.camera.y,
          wz - f.camera.z + 0.25 * Math.cos(life * 7 + ArtsGeometry.hash(ks, 6) * 6));
      double size = (0.07 + 0.12 * ArtsGeometry.hash(ks, 4)) * (1 + 0.6 * life)
          * scale;
      double al = a * ArtsGeometry.smooth(life / 0.08) * pop;
      // Pass 12 draws a foam blob, the other pass (13) a light.
      if (pass == 12) {
        UndertowWardShapes.blob(v, m, p, size * (0.4 + 0.6 * pop), 4, 6, FOAM,
            0.5 * al, t * 0.03, 0, t * 0.2, ks, 0.08);
      } else {
        UndertowWardShapes.light(v, m, f.rotation, p.add(0, size * 0.35, 0),
            size * (bursting ? 1.6 : 0.9), CORE, (bursting ? 0.9 : 0.55) * al, 0);
      }
    }
  }

  /** Drops sliding down the outside of the shell as the water drains. */
  private static void fallingBubbles(int pass, VertexConsumer v, Matrix4f m,
      ArtsFrame f, Vec3 c, double R, double drain, int seed, double a) {
    for (int i = 0; i < FALLING; i++) {
      // Each drop starts at a drain fraction up to 0.75 and takes 0.16 to 0.28 of the drain to
      // fall.
      double delay = ArtsGeometry.hash(seed, 700 + i) * 0.75;
      double dur = 0.16 + 0.12 * ArtsGeometry.hash(seed, 710 + i);
      double q = (drain - delay) / dur;
      if (q <= 0 || q >= 1) continue;
      // The drop starts at the water line as it was at its delay; e.g. R 10 and delay 0.5 give y0
      // = 10 × (1 - 0.59) = 4.1, and it falls with easeIn to -0.3.
      double y0 = R * (1 - 1.18 * delay);
      double y = y0 - (y0 + 0.3) * ArtsGeometry.easeIn(q);
      if (y < -0.3) continue;
      // Placed 2.5% outside the sphere at its height; heights below zero are pinned to zero.
      double rad = Math.sqrt(Math.max(0, R * R - y * y)) * 1.025;
      double az = ArtsGeometry.hash(seed, 720 + i) * 6.283;
      Vec3 p = c.add(Math.cos(az) * rad, Math.max(0, y), Math.sin(az) * rad);
      double size = 0.1 + 0.12 * ArtsGeometry.hash(seed, 730 + i);
      double al = a * Math.sin(q * Math.PI);
      if (pass == 12) {
        UndertowWardShapes.blob(v, m, p, size, 4, 6, FOAM, 0.55 * al, 0, 0,
            f.age * 0.2, seed + i, 0.06);
      } else {
        UndertowWardShapes.light(v, m, f.rotation, p.add(0, size * 0.3, 0),
            size * 1.1, CORE, 0.6 * al, 0);
      }
    }
  }

  /** Curtains of water pouring down the shell from the sinking water line. */
  private static void curtains(VertexConsumer v, Matrix4f m, Vec3 c, double R,
      double t, double drain, double level, int seed, double a, boolean body) {
    // Curtains hang from the water line's polar angle, capped at a fixed value, down to a fixed
    // end angle.
    double top = Math.min(Math.acos(Math.clamp(level / R, -1, 1)),
        1.4507963267948965);
    for (int k = 0; k < CURTAINS; k++) {
      double az = ArtsGeometry.hash(seed, 800 + k) * 6.283
          + 0.1 * Math.sin(t * 0.05 + k);
      ArrayList<Vec3> pts = new ArrayList<>(12);
      for (int i = 0; i < 12; i++) {
        double q = i / 11.0;
        double polar = top + (1.6207963267948966 - top) * q;
        pts.add(c.add(UndertowWardShapes.dir(polar,
            az + 0.05 * Math.sin(q * 4 + t * 0.2)).scale(R * 1.015)));
      }
      double w = 0.25 + 0.25 * ArtsGeometry.hash(seed, 810 + k);
      // Curtains fade out over the last 30% of the drain, each with a random strength between 0.6
      // and 1.
      double fade = a * (1 - ArtsGeometry.smooth((drain - 0.7) / 0.3))
          * (0.6 + 0.4 * ArtsGeometry.hash(seed, 820 + k));
      // The dark body pass draws wider curtains in DEEP beneath the SHEEN ones; alpha rises over
      // the first two-thirds of each ribbon.
      if (body) {
        ArtsGeometry.ribbon(v, m, pts, u -> w * 1.4,
            u -> 0.25 * fade * Math.sin(Math.min(1, u * 1.5) * Math.PI / 2),
            DEEP, -t * 0.12, 2.0);
      } else {
        ArtsGeometry.ribbon(v, m, pts, u -> w,
            u -> 0.6 * fade * Math.sin(Math.min(1, u * 1.5) * Math.PI / 2),
            SHEEN, -t * 0.12, 2.0);
      }
    }
  }

  // -------------------------------------------------------------------------
  // swallow — a balloon of water around a swallowed being, its swirl, and
  // foam drawn in toward it. A swallow past the ward's cap only draws the
  // rings on the ward's skin.
  // -------------------------------------------------------------------------

  /** Balloon radius before growth, from the being's power. */
  private static double balloon(double power) {
    // Example: power 4 gives 3.6, which makes the churn scale s exactly 1.
    return Math.clamp(0.9 * power, 0.8, 8.0);
  }

  private void swallow(int pass, VertexConsumer v, Matrix4f m,
      ArtsFrame f) {
    double a = f.presence;
    if (a <= 0.004) return;
    Vec3 b = f.origin;
    double power = f.e.radius();
    double B = balloon(power);
    // Detail scale relative to a 3.6 balloon, clamped between 0.35 and 2.2.
    double s = Math.clamp(B / 3.6, 0.35, 2.2); // scale of the churn detail
    double t = f.age;
    int seed = f.seed();
    Vec3 wardAt = point(f, 0);
    // For swallow frames the ward's radius comes in the vector's x, not from radius(), which holds
    // the being's power.
    double R = f.e.vector().x; // ward radius

    // A swallow over the per-ward cap only draws faint skin rings on pass 23, the one pass its
    // mask asks for.
    if (!admitted(f)) {
      if (pass == 23) {
        skinRings(v, m, f, b, wardAt, R, t, a * 0.6);
      }
      return;
    }

    // The balloon: grows in, sags, wobbles a while, then collapses.
    double ball = t < 5 ? B * ArtsGeometry.easeOut(t / 5.0)
        : t < 24 ? B * (1 - 0.62 * ArtsGeometry.easeIn((t - 5) / 19.0))
        : t < 36 ? B * 0.38 * (1 + 0.04 * Math.sin(t * 1.3))
        : B * 0.38 * (1 - ArtsGeometry.easeIn((t - 36) / 8.0));
    // The blob's noise starts at 0.08 and climbs 0.012 per tick after tick 5, capped at 0.30 from
    // about tick 23.
    double churn = t < 5 ? 0.08 : Math.min(0.30, 0.08 + (t - 5) * 0.012);

    switch (pass) {
      case 0 -> {
        // Steam rising off the balloon, thinning.
        int steam = ArtsGeometry.shade(STEAM, f.world(b).add(0, 1, 0));
        for (int i = 0; i < 7; i++) {
          // Seven puffs, born between ticks 8 and 24 and living 38 to 60 ticks, starting 0.4
          // outside the balloon and rising up to 4.5 s.
          double born = 8 + 16 * ArtsGeometry.hash(seed, 100 + i);
          double life = 38 + 22 * ArtsGeometry.hash(seed, 110 + i);
          double q = (t - born) / life;
          if (q <= 0 || q >= 1) continue;
          var d = UndertowWardShapes.dir(
              0.2 + 0.9 * ArtsGeometry.hash(seed, 120 + i),
              ArtsGeometry.hash(seed, 130 + i) * 6.283);
          Vec3 p = b.add(d.scale(ball + 0.4)).add(d.x * q * 1.2 * s,
              (2.0 + 2.5 * ArtsGeometry.hash(seed, 140 + i))
                  * ArtsGeometry.easeOut(q) * s, d.z * q * 1.2 * s);
          UndertowWardShapes.blob(v, m, p, s * (0.45 + 1.1 * ArtsGeometry.easeOut(q)),
              6, 10, steam, 0.42 * a * Math.sin(Math.PI * Math.min(1, q * 1.4 + 0.05))
                  * (1 - q), t * 0.01, -t * 0.02, t * 0.2, seed + i, 0.18);
        }
      }
      case 12 -> {
        int body = ArtsGeometry.shade(WATER_TINT, f.world(b));
        int core = ArtsGeometry.shade(DEEP, f.world(b));
        // The balloon: a dark core inside a churning body of water.
        if (ball > 0.02) {
          UndertowWardShapes.blob(v, m, b, ball * 0.8, 8, 12, core, 0.45 * a,
              -t * 0.04, t * 0.02, t * 0.6, seed + 5, churn * 0.7);
        }
        if (ball > 0.02) {
          UndertowWardShapes.blob(v, m, b, ball, 10, 16, body, 0.60 * a,
              t * 0.06, -t * 0.03, t * 0.7, seed, churn);
        }
        // Foam spiraling in toward the balloon.
        for (int i = 0; i < BUBBLES; i++) {
          Vec3 p = inbound(b, s, ball, t, seed, i);
          if (p == null) continue;
          double size = (0.07 + 0.10 * ArtsGeometry.hash(seed, 210 + i))
              * Math.sqrt(s);
          UndertowWardShapes.blob(v, m, p, size, 4, 6, FOAM, 0.55 * a, 0, 0,
              t * 0.3, seed + i, 0.06);
        }
      }
      case 13 -> {
        // A hot flash at the start, then the inbound foam as points of light.
        if (t < 4) {
          // Quadratic fade over the first four ticks: k is 1 at t 0 and 0.25 at t 2.
          double k = Math.pow(1 - t / 4.0, 2);
          UndertowWardShapes.light(v, m, f.rotation, b, 1.4 * s, HOT, 0.8 * k * a, 0);
          UndertowWardShapes.light(v, m, f.rotation, b, 0.6 * s, WHITE, 1.0 * k * a, 0);
        }
        for (int i = 0; i < BUBBLES; i++) {
          Vec3 p = inbound(b, s, ball, t, seed, i);
          if (p == null) continue;
          UndertowWardShapes.light(v, m, f.rotation, p, 0.08 * Math.sqrt(s),
              CORE, 0.5 * a, 0);
        }
        // A last glint as the balloon collapses.
        if (t > 36 && t < 46) {
          UndertowWardShapes.light(v, m, f.rotation, b, 0.6 * s * (1 - (t - 36) / 10),
              CORE, 0.9 * a * (1 - (t - 36) / 10), 0);
        }
        // Motes rising from the balloon late in its life.
        for (int i = 0; i < 10; i++) {
          // Ten motes born between ticks 30 and 50, each rising for 22 ticks.
          double born = 30 + 20 * ArtsGeometry.hash(seed, 300 + i);
          double q = (t - born) / 22.0;
          if (q <= 0 || q >= 1) continue;
          Vec3 p = b.add((ArtsGeometry.hash(seed, 310 + i) - 0.5) * s,
              q * (2.4 + 1.5 * ArtsGeometry.hash(seed, 320 + i)) * Math.sqrt(s),
              (ArtsGeometry.hash(seed, 330 + i) - 0.5) * s);
          UndertowWardShapes.light(v, m, f.rotation, p,
              0.07 + 0.05 * ArtsGeometry.hash(seed, 340 + i), SHEEN,
              0.6 * a * Math.sin(q * Math.PI), 0);
        }
      }
      case 14 -> {
        // The swirl: ribbon loops wrapping the ball.
        if (t < 5 || t > 40) return;
        for (int k = 0; k < 3; k++) {
          ArrayList<Vec3> pts = new ArrayList<>(14);
          var axis = UndertowWardShapes.dir(0.3 + 0.8 * ArtsGeometry.hash(seed, 400 + k),
              ArtsGeometry.hash(seed, 410 + k) * 6.283);
          var e1 = ArtsGeometry.perpendicular(axis);
          var e2 = axis.cross(e1);
          double speed = 0.28 + 0.14 * ArtsGeometry.hash(seed, 420 + k);
          double off = ArtsGeometry.hash(seed, 430 + k) * 6.283;
          for (int i = 0; i < 14; i++) {
            double q = i / 13.0;
            double ang = q * 4 + t * speed + off;
            // Each loop spirals from 1.8 to 0.6 times the balloon's radius plus 0.1 about its own
            // random axis.
            double rr = (ball + 0.1) * (1.8 - 1.2 * q);
            pts.add(b.add(e1.scale(Math.cos(ang) * rr)).add(e2.scale(Math.sin(ang) * rr)));
          }
          double k2 = Math.sin(Math.PI * Math.clamp((t - 5) / 35.0, 0, 1));
          ArtsGeometry.ribbon(v, m, pts, u -> 0.06 * s,
              u -> 0.6 * a * k2 * Math.sin(u * Math.PI), CORE, -t * 0.1, 2.0);
        }
      }
      case 23 -> {
        // An expanding shell at the start, an outer skin on the balloon,
        // and rings on the ward's skin.
        if (t < 12) {
          double q = t / 12.0;
          UndertowWardShapes.bubble(v, m, b, 0.4 + (power + 1.5)
              * ArtsGeometry.easeOut(q), 12, 20, SHEEN, 0.55 * a
              * Math.pow(1 - q, 1.5), 0.20, t * 0.05, 2, 0, 1, null, 0, null);
        }
        if (ball > 0.02) {
          UndertowWardShapes.blob(v, m, b, ball * 1.06, 8, 14, SHEEN,
              0.30 * a, -t * 0.08, t * 0.04, t * 0.5, seed + 1, churn * 0.8);
        }
        skinRings(v, m, f, b, wardAt, R, t, a);
      }
      default -> { }
    }
  }

  /** Two bands sweeping across the ward's skin, centred on the direction
   *  from the ward to the swallowed being. */
  private static void skinRings(VertexConsumer v, Matrix4f m, ArtsFrame f,
      Vec3 b, Vec3 wardAt, double R, double t, double a) {
    // Wards of radius 0.5 or less get no rings.
    if (R <= 0.5) return;
    // World direction from the ward point to the being; with no ward point, or the being within
    // half a block of it, the rings centre on straight up.
    Vec3 axis = f.world(b).subtract(f.e.points().isEmpty()
        ? f.world(b) : f.e.points().get(0));
    if (axis.lengthSqr() < 0.25) axis = UndertowWardShapes.UP;
    for (int n = 0; n < 2; n++) {
      // Two bands six ticks apart, each lasting 34 ticks while its polar extent widens from 0.05
      // to 1.8.
      double q = (t - n * 6) / 34.0;
      if (q <= 0 || q >= 1) continue;
      UndertowWardShapes.sphereBand(v, m, wardAt, R * 1.006, axis,
          0.05 + 1.75 * ArtsGeometry.easeOut(q), 0.09 + 0.06 * q, 64, SHEEN,
          (n == 0 ? 0.70 : 0.40) * a * Math.pow(1 - q, 1.2), t * 0.02, 8,
          null);
    }
  }

  /** Where foam bubble i spirals in toward the balloon, or null outside
   *  its life. */
  private static Vec3 inbound(Vec3 b, double s, double ball, double t, int seed, int i) {
    // Bubble i appears between ticks 4 and 10 and lives 14 to 30 ticks, returning null outside
    // that window.
    double start = 4 + 6 * ArtsGeometry.hash(seed, 200 + i);
    double dur = 14 + 16 * ArtsGeometry.hash(seed, 220 + i);
    double q = (t - start) / dur;
    if (q <= 0 || q >= 1) return null;
    var axis = UndertowWardShapes.dir(ArtsGeometry.hash(seed, 230 + i) * 3.14,
        ArtsGeometry.hash(seed, 240 + i) * 6.283);
    var e1 = ArtsGeometry.perpendicular(axis);
    var e2 = axis.cross(e1);
    double ang = ArtsGeometry.hash(seed, 250 + i) * 6.283
        + q * (4 + 3 * ArtsGeometry.hash(seed, 260 + i));
    // Orbit radius shrinks from the balloon plus 1.3 to 2.6 s down to the balloon's surface, with
    // a small bob along the axis.
    double rr = ball + (1.3 + 1.3 * ArtsGeometry.hash(seed, 270 + i))
        * s * (1 - ArtsGeometry.easeIn(q));
    return b.add(e1.scale(Math.cos(ang) * rr)).add(e2.scale(Math.sin(ang) * rr))
        .add(axis.scale(0.2 * s * Math.sin(q * 6)));
  }

  /** Whether this swallow gets its balloon: at most six live per ward,
   *  decided once per id and kept in bounded memory. */
  private static boolean admitted(ArtsFrame f) {
    UUID id = f.e.id();
    // The decision is made on first sight and then cached, so a swallow keeps the same answer for
    // all its frames.
    Boolean known = ADMITTED.get(id);
    if (known != null) return known;
    double now = f.now;
    // Expired balloons are pruned here, the only place CHURNS shrinks.
    CHURNS.removeIf(churn -> churn.until < now);
    Vec3 ward = f.e.points().isEmpty() ? null : f.e.points().get(0);
    int live = 0;
    // Live balloons are counted per ward point; Objects.equals also matches two swallows that both
    // have no ward point.
    for (Churn ch : CHURNS)
      if (Objects.equals(ch.ward, ward)) live++;
    // The cap is six: the seventh swallow on one ward while six live is refused.
    boolean ok = live < 6;
    if (ok && CHURNS.size() < 256)
      CHURNS.add(new Churn(ward, f.e.born() + f.e.duration()));
    ADMITTED.put(id, ok);
    while (ADMITTED.size() > 256) ADMITTED.remove(ADMITTED.keySet().iterator().next());
    return ok;
  }

  // -------------------------------------------------------------------------
  // pop — the dome tearing open: steam, flying sheets of water and spray
  // -------------------------------------------------------------------------

  private void pop(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
    double a = f.presence;
    if (a <= 0.004) return;
    Vec3 tear = f.origin;
    Vec3 w = point(f, 0);
    double R = f.e.radius();
    double t = f.age;
    int seed = f.seed();
    // World direction from the ward centre to the tear, normalised; with no point or under half a
    // block apart it falls back to straight up.
    Vec3 d0 = f.world(tear).subtract(f.e.points().isEmpty()
        ? f.world(tear) : f.e.points().get(0));
    d0 = d0.lengthSqr() < 0.25 ? UndertowWardShapes.UP : d0.normalize();
    // Keep the tear pointing at least a little upward.
    if (d0.y < 0.2) {
      Vec3 flat = new Vec3(d0.x, 0, d0.z);
      flat = flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : flat.normalize();
      d0 = flat.scale(Math.sqrt(0.96)).add(0, 0.2, 0);
    }
    // The hole: where the tear meets the shell.
    Vec3 hole = w.add(d0.scale(R));

    switch (pass) {
      case 0 -> {
        // Steam billowing out of the hole.
        int mist = ArtsGeometry.shade(STEAM, f.world(hole));
        for (int i = 0; i < 6; i++) {
          // Six puffs, each starting up to two ticks late and lasting 30 to 42 ticks.
          double q = (t - 2 * ArtsGeometry.hash(seed, 900 + i))
              / (30 + 12 * ArtsGeometry.hash(seed, 910 + i));
          if (q <= 0 || q >= 1) continue;
          var d2 = UndertowWardShapes.dir(ArtsGeometry.hash(seed, 920 + i) * 2.4,
              ArtsGeometry.hash(seed, 930 + i) * 6.283);
          Vec3 p = hole.add(d2.scale(1.5 + 3.0 * ArtsGeometry.easeOut(q)));
          UndertowWardShapes.blob(v, m, p, 1.0 + 2 * ArtsGeometry.easeOut(q), 6,
              10, mist, 0.35 * a * (1 - q), t * 0.01, 0, t * 0.2, seed + i, 0.15);
        }
      }
      case 12 -> {
        Vec3 lit = f.world(w).add(0, R * 0.5, 0);
        int body = ArtsGeometry.shade(WATER_TINT, lit);
        int deep = ArtsGeometry.shade(RIM, lit);
        // The last of the shell swells by 8% and fades out over eight ticks.
        if (t < 8) { // the last of the shell, swelling as it goes
          UndertowWardShapes.bubble(v, m, w, R * (1 + 0.08 * ArtsGeometry
              .easeOut(t / 8.0)), 18, 36, body, deep, 0.45 * a * (1 - t / 8.0),
              0.16, 0, 6, 0, 3.0, null, 0, null, Math.PI, 0);
        }
        int sheetBody = ArtsGeometry.mix(body, deep, 0.45);
        for (int i = 0; i < SHEETS; i++) {
          sheet(v, m, w, R, d0, t, seed, i, a, sheetBody, false);
        }
      }
      case 13 -> {
        // Two quadratic flashes over six ticks, a large one at the hole and a smaller one at the
        // tear.
        if (t < 6) {
          double k = Math.pow(1 - t / 6.0, 2);
          UndertowWardShapes.light(v, m, f.rotation, hole, 1 + 4 * k, CORE,
              0.9 * k * a, 0);
          UndertowWardShapes.light(v, m, f.rotation, f.origin, 1.4 * k, WHITE,
              0.8 * k * a, 0);
        }
      }
      case 14 -> {
        for (int i = 0; i < SPRAY; i++) {
          // Each thread lives 14 to 26 ticks; its three points are the thread sampled now and 1.6
          // and 3.2 ticks ago, clamped at zero, so the newest point is last and widest.
          double life = 14 + 12 * ArtsGeometry.hash(seed, 1000 + i);
          double q = t / life;
          if (q >= 1) continue;
          Vec3 out = sprayDir(d0, seed, i);
          Vec3 from = w.add(out.scale(R));
          double speed = 0.5 + 0.6 * ArtsGeometry.hash(seed, 1010 + i);
          ArrayList<Vec3> pts = new ArrayList<>(3);
          for (int k = 2; k >= 0; k--) {
            double tt = Math.max(0, t - k * 1.6);
            // Starts on the shell along its direction and falls with 0.022 t².
            pts.add(from.add(out.scale(speed * tt)).add(0, -0.022 * tt * tt, 0));
          }
          ArtsGeometry.ribbon(v, m, pts, u -> 0.06 * u + 0.02,
              u -> 0.75 * a * (1 - q) * u, FOAM, 0, 1);
        }
        // Drops shed from the rims of the flying sheets.
        for (int i = 0; i < SHEETS; i++) {
          rimDrops(v, m, w, R, d0, t, seed, i, a);
        }
      }
      case 23 -> {
        if (t < 8) {
          UndertowWardShapes.bubble(v, m, w, R * (1 + 0.07 * ArtsGeometry
              .easeOut(t / 8.0)), 18, 36, SHEEN, 0.5 * a * Math.pow(1 - t / 8.0, 2),
              0.1, 0, 5, 0, 2.5, null, 0, null);
        }
        for (int i = 0; i < SHEETS; i++) {
          sheet(v, m, w, R, d0, t, seed, i, a, SHEEN, true);
        }
      }
      default -> { }
    }
  }

  /** Spray thread direction: a random direction, most bent toward the tear. */
  private static Vec3 sprayDir(Vec3 d0, int seed, int i) {
    // Directions within 1.8 radians of the dir() axis; 60% of the threads get 1.1 times the tear
    // direction added before normalising.
    var d = UndertowWardShapes.dir(ArtsGeometry.hash(seed, 1020 + i) * 1.8,
        ArtsGeometry.hash(seed, 1030 + i) * 6.283);
    return d.add(d0.scale(ArtsGeometry.hash(seed, 1040 + i) < 0.6 ? 1.1 : 0.0)).normalize();
  }

  /** Direction, life, speed and position of sheet i all come from the seed,
   *  so a sheet and its rim drops agree. */
  private static Vec3 sheetDir(Vec3 d0, int seed, int i) {
    // Sheet direction within 1.7 radians of the dir() axis; sheet() and rimDrops() both call this
    // and the other sheet helpers with the same seed and index, so a sheet and its drops agree.
    var d = UndertowWardShapes.dir(
        ArtsGeometry.hash(seed, 1110 + i) * 1.7,
        ArtsGeometry.hash(seed, 1120 + i) * 6.283);
    // About half the sheets lean toward the tear.
    return ArtsGeometry.hash(seed, 1130 + i) < 0.5
        ? d.add(d0.scale(1.2)).normalize() : d;
  }

  private static double sheetLife(int seed, int i) {
    // Between 18 and 36 ticks.
    return 18 + 18 * ArtsGeometry.hash(seed, 1100 + i);
  }

  /** Sheets flying along the tear go faster. */
  private static double sheetSpeed(Vec3 d, Vec3 d0, int seed, int i) {
    // Base speed 0.35 to 0.8, up to 60% faster when aligned with the tear; sheets facing away get
    // no boost.
    return (0.35 + 0.45 * ArtsGeometry.hash(seed, 1140 + i))
        * (1 + 0.6 * Math.max(0, d.dot(d0)));
  }

  private static Vec3 sheetAt(Vec3 w, double R, Vec3 d, double speed,
      double t) {
    // Starts on the shell, travels at speed and drops 0.025 t².
    return w.add(d.scale(R + speed * t)).add(0, -0.025 * t * t, 0);
  }

  /** One curled sheet of water thrown off the popped shell. */
  private static void sheet(VertexConsumer v, Matrix4f m, Vec3 w, double R,
      Vec3 d0, double t, int seed, int i, double a, int rgb, boolean light) {
    double life = sheetLife(seed, i);
    double q = t / life;
    // The sheet is gone once its life is over.
    if (q >= 1) return;
    Vec3 d = sheetDir(d0, seed, i);
    double speed = sheetSpeed(d, d0, seed, i);
    Vec3 at = sheetAt(w, R, d, speed, t);
    // The patch axis tumbles about a perpendicular at up to 0.125 radians per tick, in either
    // sense.
    Vec3 axis = ArtsGeometry.rotate(d, ArtsGeometry.perpendicular(d),
        (ArtsGeometry.hash(seed, 1150 + i) - 0.5) * 0.25 * t);
    Vec3 velocity = d.scale(speed).add(0, -0.05 * t, 0);
    // The patch radius is 0.35 R; its angular size shrinks with age while the two extents passed
    // to patch() stretch and narrow differently.
    double r = R * 0.35, ang = (0.28 + 0.14 * ArtsGeometry.hash(seed, 1160 + i))
        * (1 - 0.55 * q);
    // The patch is centred by stepping back r along its axis from the flight position.
    UndertowWardShapes.patch(v, m, at.subtract(axis.scale(r)), axis,
        velocity, r, ang * (1 + 0.7 * q), ang * (1 - 0.25 * q), 3, 12, rgb,
        (light ? 0.5 : 0.9) * a * Math.pow(1 - q, 1.3),
        seed + i * 17);
  }

  private static void rimDrops(VertexConsumer v, Matrix4f m, Vec3 w,
      double R, Vec3 d0, double t, int seed, int i, double a) {
    double life = sheetLife(seed, i);
    // Drops are shed at 62% of the sheet's life and stop being drawn ten ticks after the sheet
    // ends.
    double shed = life * 0.62;
    if (t < shed || t > life + 10) return;
    Vec3 d = sheetDir(d0, seed, i);
    double speed = sheetSpeed(d, d0, seed, i);
    // Position, axis and velocity are frozen at the shed moment, using the same hash slots as
    // sheet() so the drops leave the sheet's rim.
    Vec3 at = sheetAt(w, R, d, speed, shed);
    Vec3 axis = ArtsGeometry.rotate(d, ArtsGeometry.perpendicular(d),
        (ArtsGeometry.hash(seed, 1150 + i) - 0.5) * 0.25 * shed);
    Vec3 e1 = ArtsGeometry.perpendicular(axis), e2 = axis.cross(e1);
    Vec3 velocity = d.scale(speed).add(0, -0.05 * shed, 0);
    // Rim radius equals the sheet's r times its angle before the age shrink.
    double rim = R * 0.35 * (0.28 + 0.14 * ArtsGeometry.hash(seed, 1160 + i));
    for (int k = 0; k < 3; k++) {
      // Three drops per sheet read three consecutive hash slots and leave 1.7 ticks apart, each
      // living twelve ticks.
      double az = ArtsGeometry.hash(seed, 1170 + i * 3 + k) * 6.283;
      double age = t - shed - k * 1.7;
      if (age <= 0) continue;
      double q = age / 12.0;
      if (q >= 1) continue;
      Vec3 start = at.add(e1.scale(Math.cos(az) * rim))
          .add(e2.scale(Math.sin(az) * rim));
      ArrayList<Vec3> pts = new ArrayList<>(3);
      for (int n = 2; n >= 0; n--) {
        double tt = Math.max(0, age - n * 1.4);
        // Each streak is three samples, 1.4 ticks apart, moving at 70% of the sheet's velocity and
        // falling 0.035 t².
        pts.add(start.add(velocity.scale(tt * 0.7)).add(0, -0.035 * tt * tt, 0));
      }
      ArtsGeometry.ribbon(v, m, pts, s -> 0.02 + 0.035 * s,
          s -> 0.7 * a * (1 - q) * s, FOAM, 0, 1);
    }
  }

  // -------------------------------------------------------------------------
  // orb — the ball: dark core, water body, glow, wrapping veils, gold ring
  // -------------------------------------------------------------------------

  private static void drawOrb(int pass, VertexConsumer v, Matrix4f m,
      Quaternionf cam, Vec3 p, double r, boolean strong, double t, int seed,
      double a) {
    // Shared orb drawing for orb, plant and trap; invisible or tiny orbs draw nothing.
    if (a <= 0.004 || r <= 0.01) return;
    // A 6% pulse with a per-seed phase.
    double pulse = 1 + 0.06 * Math.sin(t * 0.3 + ArtsGeometry.hash(seed, 1) * 6);
    switch (pass) {
      case 0 -> UndertowWardShapes.blob(v, m, p, r * 0.45,
          6, 10, PRESSURE, 0.55 * a, t * 0.03, 0, t * 0.2, seed, 0.10);
      case 12 -> UndertowWardShapes.blob(v, m, p, r * pulse,
          8, 12, ORB_WATER, 0.60 * a, t * 0.05, -t * 0.02, t * 0.4,
          seed + 1, 0.10);
      case 13 -> {
        UndertowWardShapes.light(v, m, cam, p, r * 0.5, CORE, 0.95 * a, 0.3);
        UndertowWardShapes.light(v, m, cam, p, r * 1.6, SHEEN, 0.3 * a, 0.3);
        // Strong orbs add a wider gold glow.
        if (strong) UndertowWardShapes.light(v, m, cam, p, r * 2.2, GOLD, 0.25 * a, 0.3);
      }
      case 14 -> {
        // Two veils of light wrapping the ball in opposite senses.
        for (int k = 0; k < 2; k++) {
          ArrayList<Vec3> pts = new ArrayList<>(24);
          double sign = k == 0 ? 1 : -1;
          // The two veils spin in opposite senses, each from its own random start and speed.
          double spin = t * (0.1 + 0.05 * ArtsGeometry.hash(seed, 20 + k))
              * sign + k * 1.7 + ArtsGeometry.hash(seed, 22 + k) * 3.0;
          for (int i = 0; i < 24; i++) {
            double q = i / 23.0;
            // Polar angle runs from 0.2 to 2.94, so each veil wraps almost pole to pole.
            double polar = 0.2 + 2.74 * q;
            pts.add(p.add(UndertowWardShapes.dir(polar,
                spin + sign * q * (8 + 2 * ArtsGeometry.hash(seed, 24 + k)))
                .scale(r * 1.06 * pulse)));
          }
          // Tube width scales with r relative to 0.45.
          ArtsGeometry.tube(v, m, pts, 4, s -> 0.03 * r / 0.45,
              s -> 0.8 * a * Math.sin(s * Math.PI),
              k == 0 ? CORE : SHEEN, -t * 0.1, 2.0);
        }
        if (strong) {
          ArrayList<Vec3> pts = new ArrayList<>(25);
          var axis = UndertowWardShapes.dir(0.5, t * 0.02 + ArtsGeometry.hash(seed, 3) * 6);
          var e1 = ArtsGeometry.perpendicular(axis);
          var e2 = axis.cross(e1);
          // Twenty-five points with the last equal to the first, so the gold ring closes; radius
          // 1.5 r about a slowly turning tilted axis.
          for (int i = 0; i <= 24; i++) {
            double ang = i * Math.PI * 2 / 24;
            pts.add(p.add(e1.scale(Math.cos(ang) * r * 1.5))
                .add(e2.scale(Math.sin(ang) * r * 1.5)));
          }
          ArtsGeometry.tube(v, m, pts, 4, s -> 0.035, s -> 0.55 * a, GOLD,
              t * 0.05, 3.0);
        }
      }
      case 23 -> UndertowWardShapes.blob(v, m, p, r * 1.15 * pulse,
          6, 10, SHEEN, 0.3 * a, -t * 0.04, 0, t * 0.3, seed + 2, 0.05);
      default -> { }
    }
  }

  // -------------------------------------------------------------------------
  // orb part — a ball circling inside the ward
  // -------------------------------------------------------------------------

  /** Drawn radius of an orb; strong orbs are larger. */
  private static double orbRadius(boolean strong) {
    return strong ? 0.72 : 0.55;
  }

  /** A thin bright disc on a face plus a small glow just off it. */
  private static void onFace(VertexConsumer v, Matrix4f m, Quaternionf cam,
      Vec3 s, Vec3 n, double size, int rgb, double alpha, double spin) {
    if (alpha <= 0.004) return;
    ArtsGeometry.disc(v, m, s.add(n.scale(0.02)), n, size, spin, rgb,
        alpha);
    // The glow radius is at most 0.30 and sits at least 0.16 off the face.
    double r0 = Math.min(0.30, size * 0.4);
    UndertowWardShapes.light(v, m, cam, s.add(n.scale(Math.max(0.16, r0))), r0,
        CORE, alpha * 0.9, 0.3);
  }

  private void orb(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
    // A long ending sinks the orb; held() holds its alpha until 55% of the ending.
    boolean sinking = f.ending && endTicks(f) >= 8.0;
    double a = sinking ? held(f, 0.55) : f.presence;
    if (a <= 0.004) return;
    Vec3 source = f.e.origin();
    Vec3 center = f.e.points().isEmpty() ? source : f.e.points().get(0);
    double R = f.e.radius();
    // Vector layout for orbs: x is the slot, y above 0.5 marks a strong orb, and a positive z is
    // the ceiling, otherwise R.
    int slot = (int) Math.round(f.e.vector().x);
    int seed = f.seed();
    boolean strong = f.e.vector().y > 0.5;
    double ceiling = f.e.vector().z > 0 ? f.e.vector().z : R;
    double age = clock(f);
    double e = sinking ? f.endProgress : 0.0;

    // Position comes from UndertowWard.orbAt with clock(), then sinks by up to 0.45 R with easeIn
    // over the ending.
    Vec3 world = UndertowWard.orbAt(source, center, R, slot, seed, age, ceiling)
        .add(0, -R * 0.45 * ArtsGeometry.easeIn(e), 0);
    Vec3 p = world.subtract(f.camera);
    // The orb shrinks by up to 60% as it sinks.
    double r = orbRadius(strong) * (1 - 0.6 * e);
    drawOrb(pass, v, m, f.rotation, p, r, strong, f.age, seed, a);

    if (pass == 14) {
      // A trail along the orb's recent path, longer early on.
      int n = age < 22 ? 12 : 8;
      ArrayList<Vec3> pts = new ArrayList<>(n);
      for (int k = n - 1; k >= 0; k--) {
        double past = Math.max(0, age - k * 1.4);
        pts.add(UndertowWard.orbAt(source, center, R, slot, seed, past, ceiling)
            .subtract(f.camera).add(0, -R * 0.45 * ArtsGeometry.easeIn(e), 0));
      }
      ArtsGeometry.ribbon(v, m, pts, u -> r * 0.35 * u,
          u -> 0.45 * a * u * (sinking ? 1 - e : 1), SHEEN, -f.age * 0.1, 1.0);
    }

    if (pass == 13) {
      // A glow on the surface found for the orb, when there is one.
      if (UndertowWardShapes.surfacing(world, f.camera)
          && UndertowWardShapes.HIT[6] > 0) {
        Vec3 s = new Vec3(UndertowWardShapes.HIT[0], UndertowWardShapes.HIT[1],
            UndertowWardShapes.HIT[2]).subtract(f.camera);
        Vec3 n = new Vec3(UndertowWardShapes.HIT[3], UndertowWardShapes.HIT[4],
            UndertowWardShapes.HIT[5]);
        onFace(v, m, f.rotation, s, n,
            0.5 + 0.1 * Math.sin(f.age * 0.3 + seed), SHEEN,
            0.55 * a * UndertowWardShapes.HIT[6], f.age * 0.03);
      }
      if (sinking) {
        // Motes rising off the sinking orb.
        for (int i = 0; i < 6; i++) {
          // q cycles three times over the ending, so each mote rises 1.5 blocks and restarts.
          double q = (e * 3 + ArtsGeometry.hash(seed, 60 + i)) % 1.0;
          UndertowWardShapes.light(v, m, f.rotation,
              p.add((ArtsGeometry.hash(seed, 70 + i) - 0.5) * 0.6, q * 1.5,
                  (ArtsGeometry.hash(seed, 80 + i) - 0.5) * 0.6),
              0.06, CORE, 0.6 * a * Math.sin(q * Math.PI), 0);
        }
      }
    }
  }

  // -------------------------------------------------------------------------
  // plant — the flight; then the seal on a face, beating as its fuse runs
  // -------------------------------------------------------------------------

  /** False when the block is open; otherwise HIT is filled from the block's
   *  face toward the eye or, failing that, by surfacing. */
  private static boolean anchor(BlockPos pos, Vec3 center, Vec3 eye) {
    // Open block: nothing solid to stick to, so callers draw the orb hovering.
    if (UndertowWardShapes.open(pos)) return false;
    // The face toward the eye is tried first; surfacing only runs when that finds nothing, and
    // true is still returned, so callers must check HIT[6].
    if (UndertowWardShapes.face(pos, eye)) return true;
    UndertowWardShapes.surfacing(center, eye);
    return true;
  }

  private static double released(ArtsFrame f) {
    // The earliest known release: from the frame's vector, or the release
    // age told by watchHold; NaN while there is none.
    double at = Double.NaN;
    // When the vector does not mark a holdable cast, a positive z is taken as the release age.
    if (f.e.vector().y <= 0.5 && f.e.vector().z > 0) at = f.e.vector().z;
    Double told = TOLD.get(f.e.id());
    // A -1 in TOLD means still held and is ignored; otherwise the earlier of the two release ages
    // wins.
    if (told != null && told >= 0) at = Double.isNaN(at)
        ? told : Math.min(at, told);
    return at;
  }

  private void plant(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
    double a = f.presence;
    if (a <= 0.004) return;
    Vec3 at = f.origin;
    Vec3 start = point(f, 0);
    // Vector layout for plants: x above 0.5 is strong; a y above 0.5 or a positive z makes the
    // hold ring show.
    boolean strong = f.e.vector().x > 0.5;
    boolean holdable = f.e.vector().y > 0.5 || f.e.vector().z > 0;
    double t = clock(f);
    double r = orbRadius(strong) * 0.85;
    int seed = f.seed();

    // The flight: the orb on an arc from the start point to the target.
    if (t < 8) {
      // Flight lasts eight ticks, accelerating along a quadratic Bézier whose middle control point
      // rises a quarter of the distance plus one block.
      double q = ArtsGeometry.easeIn(t / 8.0);
      Vec3 mid = ArtsGeometry.lerp(start, at, 0.5)
          .add(0, start.distanceTo(at) * 0.25 + 1.0, 0);
      Vec3 p = UndertowWardShapes.bezier(start, mid, at, q);
      drawOrb(pass, v, m, f.rotation, p, r, strong, f.age, seed, a);
      if (pass == 14) {
        ArrayList<Vec3> pts = new ArrayList<>(10);
        for (int i = 0; i < 10; i++) {
          // Trail covers the last 0.4 of the curve's parameter, clamped at the start.
          double s = Math.max(0, q - 0.4 + 0.4 * i / 9.0);
          pts.add(UndertowWardShapes.bezier(start, mid, at, s));
        }
        ArtsGeometry.ribbon(v, m, pts, s -> r * 0.5 * s,
            s -> 0.7 * a * s, SHEEN, -f.age * 0.2, 1.0);
      }
      return;
    }

    // The fuse runs from tick 8 to tick 30.
    double fuse = Math.clamp((t - 8) / 22.0, 0, 1);
    // Phase speed is 0.25 + 2.2 × fuse radians per tick, so the beat quickens from 0.25 to 2.45 as
    // the fuse runs out.
    double phase = t * 0.25 + 1.1 * fuse * fuse * 22.0;
    // Squaring keeps the beat in [0, 1] and sharpens each pulse.
    double beat = Math.pow(0.5 + 0.5 * Math.sin(phase), 2);
    // After a release the hold ring fades out over five ticks.
    double release = released(f);
    // With no release known the ring stays at full strength; after one it fades over five ticks.
    double ringFade = Double.isNaN(release)
        ? 1.0
        : 1.0 - ArtsGeometry.smooth((t - release) / 5.0);
    // The hold ring closes over the first twenty ticks.
    double h = Math.clamp(t / 20.0, 0, 1);

    Vec3 world = f.world(at);
    BlockPos pos = BlockPos.containing(world);
    if (!anchor(pos, world, f.camera)) {
      // Nothing solid here: the orb hovers, rings rippling out of it.
      drawOrb(pass, v, m, f.rotation, at, r * (1 + 0.15 * fuse), strong,
          f.age, seed, a);
      if (pass == 23) {
        // ringQ is the fraction of the current beat cycle, so a new ring starts each beat.
        double ringQ = (phase / (Math.PI * 2)) % 1.0;
        ArtsGeometry.ring(v, m, at, UndertowWardShapes.UP, 0.4 + 1.1 * ringQ,
            0.12, 24, SHEEN, 0.5 * a * (1 - ringQ), 0, 1);
        if (holdable && ringFade > 0) {
          // Hovering hold ring: radius closes from 1.7 to 0.35 while it thickens and brightens.
          ArtsGeometry.ring(v, m, at, UndertowWardShapes.UP, 1.7 - 1.35 * h,
              0.10 + 0.06 * h, 32, WHITE, (0.4 + 0.5 * h) * a * ringFade,
              t * 0.05, 1.0);
        }
      }
      return;
    }

    // Face strength is presence times the HIT weight; a zero weight, as when surfacing found
    // nothing, hides the seal.
    double k = a * UndertowWardShapes.HIT[6];
    if (k <= 0.004) return;
    // HIT is shared static state, so it is read right after anchor() filled it and before any
    // other call can overwrite it.
    Vec3 s = new Vec3(UndertowWardShapes.HIT[0], UndertowWardShapes.HIT[1],
        UndertowWardShapes.HIT[2]).subtract(f.camera);
    Vec3 n = new Vec3(UndertowWardShapes.HIT[3], UndertowWardShapes.HIT[4],
        UndertowWardShapes.HIT[5]);
    switch (pass) {
      case 0 -> {
        // A dark disc on the face, growing with the fuse.
        ArtsGeometry.disc(v, m, s.add(n.scale(0.012)), n,
            0.5 + 0.2 * fuse, ArtsGeometry.hash(seed, 5) * 6, PRESSURE,
            0.40 * k);
        // The seal body settling from ball into pool.
        UndertowWardShapes.blob(v, m, s, 0.16 + 0.12 * fuse,
            5, 8, PRESSURE, 0.5 * k, 0, 0, f.age * 0.2, seed, 0.12);
      }
      case 12 -> {
        // The seal's water, swelling with each beat.
        double br = (0.22 + 0.2 * fuse) * (1 + 0.08 * beat);
        UndertowWardShapes.blob(v, m, s.add(n.scale(-0.04)), br, 6, 10,
            ArtsGeometry.shade(ORB_WATER, f.world(s.add(n))), 0.65 * k,
            f.age * 0.05, 0, f.age * 0.4, seed + 1, 0.14);
      }
      case 13 -> {
        onFace(v, m, f.rotation, s, n, 0.45 + 0.3 * fuse + 0.15 * beat,
            SHEEN, (0.35 + 0.45 * beat) * k, f.age * 0.05);
        ArtsGeometry.disc(v, m, s.add(n.scale(0.025)), n, 0.2 + 0.1 * beat,
            -f.age * 0.07, CORE, (0.6 + 0.4 * beat) * k);
        if (strong) {
          ArtsGeometry.disc(v, m, s.add(n.scale(0.022)), n, 0.8 + 0.3 * beat,
              f.age * 0.03, GOLD, 0.2 * k);
        }
      }
      case 23 -> {
        // Rings rippling out on the beat.
        double ringQ = (phase / (Math.PI * 2)) % 1.0;
        ArtsGeometry.ring(v, m, s.add(n.scale(0.03)), n, 0.3 + 1.1 * ringQ,
            0.12, 24, SHEEN, 0.5 * k * (1 - ringQ), 0, 1);
        // The hold ring, closing in while held.
        if (holdable && ringFade > 0) {
          // The hold ring on the face closes from 1.6 to 0.3.
          ArtsGeometry.ring(v, m, s.add(n.scale(0.04)), n, 1.6 - 1.3 * h,
              0.10 + 0.06 * h, 32, WHITE, (0.4 + 0.5 * h) * k * ringFade,
              t * 0.05, 1.0);
        }
      }
      default -> { }
    }
  }

  // -------------------------------------------------------------------------
  // thud — a landing: dust, splash shells, a flash and spray
  // -------------------------------------------------------------------------

  private void thud(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
    double a = f.presence;
    if (a <= 0.004) return;
    Vec3 p = f.origin;
    // Landing size from radius(), at least 1; from 2 upward the landing is large, with more dust,
    // a second splash and a second flash.
    double h = Math.max(1.0, f.e.radius());
    double t = f.age;
    int seed = f.seed();
    boolean large = h >= 2.0;

    switch (pass) {
      case 0 -> {
        int dust = ArtsGeometry.shade(DUST, f.world(p));
        for (int i = 0; i < (large ? 8 : 5); i++) {
          // Dust puffs are born up to 16 ticks late when large, 4 otherwise, and live 30 to 44
          // ticks.
          double born = ArtsGeometry.hash(seed, 10 + i) * (large ? 16 : 4);
          double q = (t - born) / (30 + 14 * ArtsGeometry.hash(seed, 20 + i));
          if (q <= 0 || q >= 1) continue;
          var d = UndertowWardShapes.dir(ArtsGeometry.hash(seed, 30 + i) * 2.2,
              ArtsGeometry.hash(seed, 40 + i) * 6.283);
          Vec3 at = p.add(d.scale(h * 0.5 + 1.4 * ArtsGeometry.easeOut(q))).add(0, 1.4 * q, 0);
          UndertowWardShapes.blob(v, m, at, (0.5 + 0.9 * ArtsGeometry.easeOut(q)) * h * 0.7,
              6, 10, dust, 0.4 * a * (1 - q), t * 0.01, 0, t * 0.2, seed + i, 0.16);
        }
      }
      case 12, 23 -> {
        for (int n = 0; n < (large ? 2 : 1); n++) {
          // The second shell starts ten ticks after the first at 80% size; each grows from 0.3 to
          // h + 1.4 over eight ticks.
          double q = (t - n * 10) / 8.0;
          if (q <= 0 || q >= 1) continue;
          double rad = (0.3 + (h + 1.4 - 0.3) * ArtsGeometry.easeOut(q))
              * (n == 0 ? 1.0 : 0.8);
          if (pass == 12) {
            UndertowWardShapes.bubble(v, m, p, rad, 10, 18, ArtsGeometry.shade(
                WATER_TINT, f.world(p)), 0.30 * a * (1 - q), 0.20,
                0, 2, t * 0.05, 1.0, null, 0, null);
          } else {
            UndertowWardShapes.bubble(v, m, p, rad * 1.03, 10, 18, SHEEN,
                0.55 * a * Math.pow(1 - q, 1.5), 0.15, t * 0.05,
                2, 0, 1.0, null, 0, null);
          }
        }
      }
      case 13 -> {
        if (t < 4) {
          UndertowWardShapes.light(v, m, f.rotation, p, 1.3 * h * (1 - t / 4.0),
              CORE, 0.8 * a * (1 - t / 4.0), 0);
        }
        // The second flash lines up with the second shell.
        if (large && t >= 10 && t < 14) {
          UndertowWardShapes.light(v, m, f.rotation, p,
              1.1 * h * (1 - (t - 10) / 4.0), CORE,
              0.6 * a * (1 - (t - 10) / 4.0), 0);
        }
      }
      case 14 -> {
        // 14 streaks per unit of h, starting half h out, thrown over 18 ticks when large, 3
        // otherwise.
        spray(v, m, p, t, seed, a, (int) (14 * h), h * 0.5,
            large ? 18 : 3, 0.35, 0.7, FOAM);
      }
      case 22 -> {
        // A quick expanding shell.
        if (t < 10) {
          double q = t / 10.0;
          UndertowWardShapes.bubble(v, m, p, (0.5 + 1.2 * h) * ArtsGeometry
              .easeOut(q), 8, 14, SHEEN, 0.3 * a * (1 - q), 0.2,
              0, 1, 0, 1.0, null, 0, null);
        }
      }
      default -> { }
    }
  }

  /** Spray: short falling streaks thrown outward from p. */
  private static void spray(VertexConsumer v, Matrix4f m, Vec3 p, double t,
      int seed, double a, int count, double from, double spread, double slow,
      double fast, int rgb) {
    for (int i = 0; i < count; i++) {
      // Each streak starts up to spread ticks late and lives 12 to 24 ticks.
      double born = ArtsGeometry.hash(seed, 1200 + i) * spread;
      double life = 12 + 12 * ArtsGeometry.hash(seed, 1210 + i);
      double age = t - born;
      double q = age / life;
      if (q <= 0 || q >= 1) continue;
      var d = UndertowWardShapes.dir(ArtsGeometry.hash(seed, 1220 + i) * 2.3,
          ArtsGeometry.hash(seed, 1230 + i) * 6.283);
      double speed = slow + (fast - slow) * ArtsGeometry.hash(seed, 1240 + i);
      ArrayList<Vec3> pts = new ArrayList<>(3);
      // Three samples 1.5 ticks apart, oldest first, falling 0.03 t², so the streak widens and
      // brightens toward its head.
      for (int k = 2; k >= 0; k--) {
        double tt = Math.max(0, age - k * 1.5);
        pts.add(p.add(d.scale(from + speed * tt)).add(0, -0.03 * tt * tt, 0));
      }
      ArtsGeometry.ribbon(v, m, pts, u -> 0.025 + 0.05 * u,
          u -> 0.8 * a * (1 - q) * u, rgb, 0, 1);
    }
  }

  // -------------------------------------------------------------------------
  // trap — a breathing pool on a face, misting away when it ends
  // -------------------------------------------------------------------------

  private void trap(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
    // A long ending mists the trap away; held() keeps it until 60% of the ending.
    boolean misting = f.ending && endTicks(f) >= 8.0;
    double a = misting ? held(f, 0.6) : f.presence;
    if (a <= 0.004) return;
    Vec3 at = f.origin;
    boolean strong = f.e.vector().x > 0.5;
    double t = clock(f);
    double e = misting ? f.endProgress : 0.0;
    int seed = f.seed();
    Minecraft mc = Minecraft.getInstance();

    // Only the owner sees the trap's reach.
    if (pass == 23 && f.owner != null
        && f.owner == mc.player) {
      UndertowWardShapes.bubble(v, m, at, f.e.radius(), 12, 24, WHITE,
          0.07 * a * ArtsGeometry.smooth(t / 10.0) * (1 - e), 0.05, t * 0.002,
          3, 0, 1.5, null, 0, null);
    }

    // The trap's slow breathing.
    double breath = 0.5 + 0.5 * Math.sin(t
        * (0.08 + 0.04 * ArtsGeometry.hash(seed, 4))
        + ArtsGeometry.hash(seed, 5) * 6);
    Vec3 world = f.world(at);
    BlockPos pos = BlockPos.containing(world);
    // Nothing solid: a hovering orb that grows 30% and fades out over the ending, plus the arming
    // ring.
    if (!anchor(pos, world, f.camera)) {
      drawOrb(pass, v, m, f.rotation, at, orbRadius(strong) * 0.8
          * (1 + 0.3 * e), strong, f.age, seed, a * (1 - e));
      if (pass == 23 && t < 12) {
        ArtsGeometry.ring(v, m, at, UndertowWardShapes.UP,
            0.3 + 2.4 * ArtsGeometry.easeOut(t / 12.0), 0.15, 32, WHITE,
            0.7 * a * (1 - t / 12.0), 0, 1);
      }
      if (pass == 0 && misting) {
        mist(v, m, f, at, UndertowWardShapes.UP, e, a, seed);
      }
      return;
    }
    // Solid but no face found: nothing on the face, only mist when fading.
    if (UndertowWardShapes.HIT[6] <= 0) {
      if (pass == 0 && misting) {
        mist(v, m, f, at, UndertowWardShapes.UP, e, a, seed);
      }
      return;
    }
    double k = a * UndertowWardShapes.HIT[6];
    Vec3 s = new Vec3(UndertowWardShapes.HIT[0], UndertowWardShapes.HIT[1],
        UndertowWardShapes.HIT[2]).subtract(f.camera);
    Vec3 n = new Vec3(UndertowWardShapes.HIT[3], UndertowWardShapes.HIT[4],
        UndertowWardShapes.HIT[5]);

    switch (pass) {
      case 0 -> {
        ArtsGeometry.disc(v, m, s.add(n.scale(0.012)), n, 0.6 + 0.1 * breath,
            ArtsGeometry.hash(seed, 6) * 6, PRESSURE,
            0.38 * k * (1 - e));
        UndertowWardShapes.blob(v, m, s, 0.30 * (1 + 0.12 * breath) * (1 + 0.4 * e),
            6, 10, PRESSURE, 0.50 * k * (1 - e), 0, 0, f.age * 0.15, seed, 0.12);
        if (misting) mist(v, m, f, s, n, e, a, seed);
      }
      case 12 -> {
        int water = ArtsGeometry.shade(TRAP_WATER, f.world(s.add(n)));
        UndertowWardShapes.blob(v, m, s.add(n.scale(-0.05)), 0.46 * (1 + 0.12 * breath)
            * (1 + 0.4 * e), 8, 12, water, 0.62 * k * (1 - e),
            f.age * 0.03, 0, f.age * 0.25, seed + 1, 0.12);
        // Foam beads rising off the pool.
        int foam = ArtsGeometry.shade(FOAM, f.world(s.add(n)));
        // Three foam beads cycling with periods of 24 to 44 ticks, each rising 0.5 off the face
        // from 0.22 beside its centre.
        for (int i = 0; i < 3; i++) {
          double period = 24 + 20 * ArtsGeometry.hash(seed, 30 + i);
          double q = (t + ArtsGeometry.hash(seed, 34 + i) * period) % period / period;
          Vec3 side = ArtsGeometry.perpendicular(n);
          Vec3 side2 = n.cross(side);
          double az = ArtsGeometry.hash(seed, 38 + i) * 6.283 + i * 2.1;
          Vec3 p = s.add(side.scale(Math.cos(az) * 0.22))
              .add(side2.scale(Math.sin(az) * 0.22)).add(n.scale(0.35 + 0.5 * q));
          UndertowWardShapes.blob(v, m, p, 0.09 * (1 - 0.6 * q), 4, 6, foam,
              0.55 * k * (1 - e) * Math.sin(q * Math.PI), 0, 0, f.age * 0.3, seed + 40 + i, 0.08);
        }
      }
      case 13 -> {
        // A glow on the face that breathes.
        onFace(v, m, f.rotation, s, n, (0.55 + 0.2 * breath) * (1 + e),
            WHITE, (0.35 + 0.25 * breath) * k * (1 - e), f.age * 0.02);
        // A flash on arming.
        if (t < 12) {
          ArtsGeometry.disc(v, m, s.add(n.scale(0.03)), n,
              0.4 + 1.6 * ArtsGeometry.easeOut(t / 12.0), 0,
              WHITE, 0.9 * a * (1 - t / 12.0));
        }
        if (strong) {
          ArtsGeometry.disc(v, m, s.add(n.scale(0.022)), n, 0.9 + 0.2 * breath,
              f.age * 0.02, GOLD, 0.18 * k * (1 - e));
        }
      }
      case 23 -> {
        // An arming ring, then two overlapping ripples repeating.
        if (t < 12) {
          ArtsGeometry.ring(v, m, s.add(n.scale(0.04)), n,
              0.3 + 2.4 * ArtsGeometry.easeOut(t / 12.0), 0.15, 32, WHITE,
              0.7 * a * (1 - t / 12.0), 0, 1);
        }
        // Two repeating ripples, each with a period of 30 to 60 ticks but lasting only 22, leaving
        // a gap when the period is longer; they start once arming ends at tick 12.
        for (int j = 0; j < 2; j++) {
          double period = 30 + 30 * ArtsGeometry.hash(seed, 300 + j);
          double ph = (t + ArtsGeometry.hash(seed, 310 + j) * period) / period;
          int cycle = (int) Math.floor(ph);
          double since = (ph - cycle) * period;
          double q = since / 22.0;
          if (q >= 1 || t < 12) continue;
          // Reach is reseeded per cycle, so each ripple spreads a different distance.
          double reach = 1.6 + 0.8 * ArtsGeometry.hash(seed + cycle * 31, 320 + j);
          ArtsGeometry.ring(v, m, s.add(n.scale(0.03)), n,
              0.45 + reach * ArtsGeometry.easeOut(q), 0.05 + 0.1 * (1 - q),
              32, SHEEN, 0.45 * k * (1 - e) * Math.pow(1 - q, 1.3), 0, 1);
        }
      }
      default -> { }
    }
  }

  /** Mist rolling off the face as the trap fades. */
  private static void mist(VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 s,
      Vec3 n, double e, double a, int seed) {
    int mist = ArtsGeometry.shade(STEAM, f.world(s.add(n)));
    for (int i = 0; i < 5; i++) {
      var d = UndertowWardShapes.dir(ArtsGeometry.hash(seed, 50 + i) * 1.4,
          ArtsGeometry.hash(seed, 60 + i) * 6.283);
      // Directions pointing into the face are flipped, so the mist always rolls out from the
      // face's side.
      Vec3 out = (d.y * n.y + d.x * n.x + d.z * n.z) < 0 ? d.scale(-1) : d;
      // Puffs move out and along the normal as the ending goes on, swelling from 0.35 to 1.25.
      Vec3 q = s.add(out.scale(0.3 + 1.2 * ArtsGeometry.easeOut(e))).add(n.scale(0.5 * e));
      UndertowWardShapes.blob(v, m, q, 0.35 + 0.9 * ArtsGeometry.easeOut(e), 6, 10,
          mist, 0.5 * a * Math.sin(Math.PI * Math.min(1, 0.15 + e * 0.85)),
          clock(f) * 0.01, 0, f.age * 0.2, seed + i, 0.15);
    }
  }

  // -------------------------------------------------------------------------
  // shock — a burst: vapor, shells, a flash, spray and a ring on the ground
  // -------------------------------------------------------------------------

  private void shock(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
    double a = f.presence;
    if (a <= 0.004) return;
    Vec3 p = f.origin;
    double reach = f.e.radius();
    double t = f.age;
    int seed = f.seed();

    switch (pass) {
      case 0 -> {
        // Vapor rolling outward.
        int mist = ArtsGeometry.shade(STEAM, f.world(p));
        for (int i = 0; i < 6; i++) {
          // Six puffs starting between ticks 2 and 6, lasting 32 to 46 ticks and rolling out to
          // about 0.6 of the reach.
          double q = (t - 2 - 4 * ArtsGeometry.hash(seed, 80 + i))
              / (32 + 14 * ArtsGeometry.hash(seed, 90 + i));
          if (q <= 0 || q >= 1) continue;
          var d = UndertowWardShapes.dir(ArtsGeometry.hash(seed, 100 + i) * 1.9,
              ArtsGeometry.hash(seed, 110 + i) * 6.283);
          UndertowWardShapes.blob(v, m, p.add(d.scale(1.0 + reach * 0.6
              * ArtsGeometry.easeOut(q))).add(0, 1.2 * q, 0),
              0.7 + 1.4 * ArtsGeometry.easeOut(q), 6, 10, mist,
              0.4 * a * (1 - q), t * 0.01, 0, t * 0.2, seed + i, 0.18);
        }
      }
      case 12 -> {
        double q = t / 15.0;
        if (q < 1) {
          UndertowWardShapes.bubble(v, m, p, 0.4 + reach * 0.85
              * ArtsGeometry.easeOut(q), 12, 24, ArtsGeometry.shade(WATER_TINT,
              f.world(p)), 0.35 * a * (1 - q), 0.2, t * 0.02, 3,
              0, 1.5, null, 0, null);
        }
      }
      case 22 -> {
        // The white shell reaches reach + 1.7 in nine ticks, faster than the water shell of pass
        // 12.
        double q = t / 9.0;
        if (q < 1) {
          UndertowWardShapes.bubble(v, m, p, 0.5 + (reach + 1.2) * ArtsGeometry
              .easeOut(q), 14, 28, WHITE, 0.75 * a * Math.pow(1 - q, 1.4),
              0.15, 0, 2, t * 0.08, 1.0, null, 0, null);
        }
      }
      case 13 -> {
        if (t < 6) {
          double k = Math.pow(1 - t / 6.0, 2);
          UndertowWardShapes.light(v, m, f.rotation, p, 0.5 + 3.4 * k, WHITE, a * k, 0);
          UndertowWardShapes.light(v, m, f.rotation, p, 1.2, CORE, a * k, 0);
        }
      }
      case 23 -> {
        // A wide ring racing out along the ground.
        double q = t / 13.0;
        if (q < 1) {
          Vec3 w = f.world(p);
          // Ground heights come from UndertowWardShapes.floor sampled with a height argument 1.97
          // above the burst, and the ring is centred 1.6 above it.
          UndertowWardShapes.Heights ground =
              (x, z) -> UndertowWardShapes.floor(x, w.y + 1.97, z);
          UndertowWardShapes.groundRing(v, m, f.camera, w.add(0, 1.6, 0),
              ground, a_ -> 0.5 + (reach + 2.5)
                  * ArtsGeometry.easeOut(q), 1.0 + 0.6 * (1 - q), 64,
              WHITE, 0.75 * a * (1 - q), 0, 6, 0.08);
        }
      }
      case 14 -> spray(v, m, p, t, seed, a, 40,
          0.8, 3, 0.45, 0.95, WHITE);
      default -> { }
    }
  }

  // -------------------------------------------------------------------------
  // frame hooks
  // -------------------------------------------------------------------------

  /** Camera shake, at most once per QUAKE_GAP for each ward. */
  private static void quake(ArtsFrame f, Vec3 at, float strength,
      double reach, int length) {
    // Shakes are keyed by the ward point when there is one, so several parts of one ward share one
    // gap.
    Vec3 ward = f.e.points().isEmpty() ? at : f.e.points().get(0);
    Double last = QUAKED.get(ward);
    // A shake inside the gap is dropped; a time earlier than the stored one (now < last) is let
    // through and restarts the gap.
    if (last != null && f.now - last < QUAKE_GAP && f.now >= last) return;
    QUAKED.put(ward, f.now);
    while (QUAKED.size() > 32) QUAKED.remove(QUAKED.keySet().iterator().next());
    ArtsShake.add(at, strength, reach, length);
  }

  @Override
  public void frame(ArtsFrame f) {
    // One-shot effects are keyed per entity id and tag through ArtsPhoton, so each fires at most
    // once per id.
    if (f.charging()) return;
    UUID id = f.e.id();
    Vec3 at = f.world(f.origin);
    switch (f.part()) {
      case 0 -> {
        // The rise burst only fires within the first four ticks; if the first frame comes later it
        // never plays.
        if (!ArtsPhoton.played(id, "rise") && f.age < 4) {
          ArtsPhoton.once(id, "rise",
              SPRAY_FX, at, null, 1.4f);
          ArtsShake.add(at, 0.7f, f.e.radius() * 2.2, 14);
        }
      }
      case 1 -> {
        // Refused swallows get neither burst nor shake; quake() keeps many swallows on one ward
        // from shaking the camera together.
        if (admitted(f) && !ArtsPhoton.played(id, "spray")) {
          // Same scale as swallow()'s s but with a 0.4 floor instead of 0.35.
          float s = (float) Math.clamp(balloon(f.e.radius()) / 3.6, 0.4, 2.2);
          ArtsPhoton.once(id, "spray",
              SPRAY_FX, at, null,
              s);
          quake(f, at, 0.4f + 0.2f * s,
              10 + 3 * balloon(f.e.radius()), 12);
        }
      }
      case 2 -> {
        if (ArtsPhoton.played(id, "spray")) break;
        ArtsPhoton.once(id, "spray",
            SPRAY_FX, at, null, 2.2f);
        ArtsShake.add(at, 1.3f, f.e.radius() * 2.5, 16);
      }
      case 5 -> {
        if (ArtsPhoton.played(id, "spray")) break;
        ArtsPhoton.once(id, "spray",
            SPRAY_FX, at, null,
            (float) f.e.radius() * 0.7f);
        ArtsShake.add(at, 0.35f * (float) f.e.radius(), 14, 10);
      }
      case 7 -> {
        if (ArtsPhoton.played(id, "spray")) break;
        ArtsPhoton.once(id, "spray",
            SPRAY_FX, at, null, 1.6f);
        ArtsShake.add(at, 2.2f, 22, 18);
      }
      default -> { }
    }
  }

  @Override
  public void tick(ArtsFrame f) {
    Minecraft mc = Minecraft.getInstance();
    ClientLevel level = mc.level;
    if (level == null || f.charging()) return;
    // Hold reporting runs before the distance cut, so it still happens when the plant is far away.
    if (f.part() == 4) watchHold(f, mc);
    // Particles and sounds are skipped for entities more than 96 away.
    if (f.distance > 96) return;
    RandomSource r = level.random;
    Vec3 at = f.world(f.origin);
    switch (f.part()) {
      // ward — splashes along the dome's foot
      case 0 -> {
        // A popped dome gets no foot splashes; the pop part makes its own.
        if (f.ending && endTicks(f) < 8.0) break;
        double R = f.e.radius();
        UndertowWardTerrain ground =
            UndertowWardTerrain.of(f.e.id(), f.e.origin(), R);
        // Ten splashes per tick while the dome grows, then one, placed on the growing foot with a
        // 96 to 102% jitter.
        int n = f.age < 16 ? 10 : 1;
        for (int i = 0; i < n; i++) {
          double ang = r.nextDouble() * Math.PI * 2;
          double rad = ground.footAt(ang,
              f.age < 16 ? R * ArtsGeometry.easeOut(f.age / 16.0) : R)
              * (0.96 + 0.06 * r.nextDouble());
          double x = at.x + Math.cos(ang) * rad;
          double z = at.z + Math.sin(ang) * rad;
          double y = ground.at(x, z);
          // Splashes are skipped where no ground height was found.
          if (!Double.isNaN(y)) {
            level.addParticle(ParticleTypes.SPLASH, x, y + 0.1, z,
                0, 0.1, 0);
          }
        }
        if (f.ending && r.nextInt(2) == 0) { // water falling as the dome ends
          double ang = r.nextDouble() * Math.PI * 2;
          double rad = R * 0.9;
          level.addParticle(ParticleTypes.FALLING_WATER,
              at.x + Math.cos(ang) * rad, at.y + R * 0.4 * r.nextDouble(),
              at.z + Math.sin(ang) * rad, 0, 0, 0);
        }
        if (!f.ending && r.nextInt(6) == 0) { // bubbles popping inside
          var d = UndertowWardShapes.dir(r.nextDouble() * 1.2, r.nextDouble()
              * Math.PI * 2);
          level.addParticle(ParticleTypes.BUBBLE_POP, at.x + d.x * R * 0.6,
              at.y + d.y * R * 0.6, at.z + d.z * R * 0.6, 0, 0.02, 0);
        }
        // An occasional bubbling sound when near the ward.
        if (!f.ending && f.distance < R + 12 && r.nextInt(90) == 0) {
          level.playLocalSound(at.x, at.y + 1, at.z,
              SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT,
              SoundSource.PLAYERS, 0.5f, 0.7f + 0.3f * r.nextFloat(), false);
        }
      }
      // swallow — one burst of puffs and splashes, then bubbles while the
      // balloon lasts
      case 1 -> {
        if (!admitted(f)) break;
        double s = Math.clamp(balloon(f.e.radius()) / 3.6, 0.4, 2.2);
        // The first burst of clouds and splashes is marked so it runs once per swallow; bubbles
        // then pop around it until age 36, when the balloon collapses.
        if (!ArtsPhoton.played(f.e.id(), "puffs")) {
          ArtsPhoton.mark(f.e.id(), "puffs");
          for (int k = 0; k < 12; k++) {
            level.addParticle(ParticleTypes.CLOUD, at.x, at.y + 0.3, at.z,
                (r.nextDouble() - 0.5) * 0.3, 0.08 + r.nextDouble() * 0.15,
                (r.nextDouble() - 0.5) * 0.3);
          }
          for (int k = 0; k < 24; k++) {
            level.addParticle(ParticleTypes.SPLASH, at.x + (r.nextDouble()
                - 0.5) * 2 * s, at.y + r.nextDouble() * s,
                at.z + (r.nextDouble() - 0.5) * 2 * s, 0, 0.2, 0);
          }
        }
        if (f.age < 36) {
          level.addParticle(ParticleTypes.BUBBLE_POP,
              at.x + (r.nextDouble() - 0.5) * 1.5 * s,
              at.y + (r.nextDouble() - 0.5) * 1.5 * s,
              at.z + (r.nextDouble() - 0.5) * 1.5 * s, 0, 0.03, 0);
        }
      }
      // pop — water eruption
      case 2 -> {
        // The eruption runs once per pop, marked under "drops"; splashes are set on the ward's
        // shell in world coordinates and thrown outward.
        if (ArtsPhoton.played(f.e.id(), "drops")) break;
        ArtsPhoton.mark(f.e.id(), "drops");
        double R = f.e.radius();
        Vec3 c = f.e.points().isEmpty() ? at : f.e.points().get(0);
        for (int k = 0; k < 70; k++) {
          var d = UndertowWardShapes.dir(r.nextDouble() * 1.6,
              r.nextDouble() * Math.PI * 2);
          level.addParticle(ParticleTypes.SPLASH, c.x + d.x * R,
              c.y + d.y * R, c.z + d.z * R,
              d.x * 0.3, 0.2, d.z * 0.3);
        }
        for (int k = 0; k < 14; k++) {
          level.addParticle(ParticleTypes.CLOUD, at.x, at.y, at.z,
              (r.nextDouble() - 0.5) * 0.5, r.nextDouble() * 0.2,
              (r.nextDouble() - 0.5) * 0.5);
        }
      }
      // orb — bubbles around the floating orb
      case 3 -> {
        // About one tick in eight, at the orb's current position, computed from the same orbAt
        // inputs as orb().
        if (r.nextInt(8) == 0 && !f.ending) {
          // Read the orb where it is now.
          double R = f.e.radius();
          double ceiling = f.e.vector().z > 0 ? f.e.vector().z : R;
          Vec3 p = UndertowWard.orbAt(f.e.origin(),
              f.e.points().isEmpty() ? f.e.origin() : f.e.points().get(0),
              R, (int) Math.round(f.e.vector().x), f.seed(), clock(f), ceiling);
          level.addParticle(ParticleTypes.BUBBLE_POP,
              p.x + (r.nextDouble() - 0.5) * 0.8,
              p.y + (r.nextDouble() - 0.5) * 0.8,
              p.z + (r.nextDouble() - 0.5) * 0.8, 0, 0.02, 0);
        }
      }
      // trap — a puff of mist as it fades
      case 6 -> {
        // The puff of mist runs once, on a long ending.
        if (f.ending && endTicks(f) >= 8.0
            && !ArtsPhoton.played(f.e.id(), "mist")) {
          ArtsPhoton.mark(f.e.id(), "mist");
          for (int k = 0; k < 10; k++) {
            level.addParticle(ParticleTypes.CLOUD, at.x, at.y + 0.6, at.z,
                (r.nextDouble() - 0.5) * 0.2, 0.05 + r.nextDouble() * 0.08,
                (r.nextDouble() - 0.5) * 0.2);
          }
        }
      }
      // thud and shock — one burst of splashes and cloud
      case 7, 5 -> {
        // Thud and shock share one "drops" mark per id; the shock's burst is larger.
        boolean shock = f.part() == 7;
        if (ArtsPhoton.played(f.e.id(), "drops")) break;
        ArtsPhoton.mark(f.e.id(), "drops");
        for (int k = 0; k < (shock ? 30 : 16); k++) {
          level.addParticle(ParticleTypes.SPLASH,
              at.x + (r.nextDouble() - 0.5) * 2, at.y + r.nextDouble(),
              at.z + (r.nextDouble() - 0.5) * 2, 0, 0.25, 0);
        }
        for (int k = 0; k < (shock ? 18 : 6); k++) {
          level.addParticle(ParticleTypes.CLOUD, at.x, at.y + 0.5, at.z,
              (r.nextDouble() - 0.5) * (shock ? 0.6 : 0.25), r.nextDouble()
                  * 0.15, (r.nextDouble() - 0.5) * (shock ? 0.6 : 0.25));
        }
      }
      default -> { }
    }
  }

  /** For the owner's holdable plant, tells the server once whether the cast
   *  key (or any slot key) is still held. */
  private static void watchHold(ArtsFrame f, Minecraft mc) {
    // Only for plants whose vector y is above 0.5, while not ending, and only for the local owner.
    if (f.ending || f.e.vector().y <= 0.5) return;
    if (f.owner == null || f.owner != mc.player) return;
    // Once an answer is stored the server has been told, so later ticks do nothing.
    if (TOLD.containsKey(f.e.id())) return;
    boolean down = ArcanaKeys.CAST.isDown();
    // Any slot key counts as held; null entries in SLOTS are skipped.
    for (KeyMapping key : ArcanaKeys.SLOTS) down |= key != null && key.isDown();
    // While the key is held during the first twenty ticks, keep waiting; a
    // release is told at once, a hold once that time has passed.
    if (down && f.age < 20) return;
    // A hold is stored as -1 and a release as the release age, which released() then reads; only
    // the 32 newest entries are kept.
    TOLD.put(f.e.id(), down ? -1.0 : Math.max(0, f.age));
    while (TOLD.size() > 32) TOLD.remove(TOLD.keySet().iterator().next());
    PacketDistributor.sendToServer(new UndertowWardPackets.Hold(f.e.id(), down));
  }

  /**
   * Passed to the framework as the fade length for this look's frames.
   */
  @Override public int fade() { return 20; }
}
