/*
 * Keeps client-side state for every Shadow Flight flyer and draws a smoky shroud, tendrils, a
 * trailing wake and burst clouds in place of the hidden player. Each unpaused client tick,
 * advance() reads flyer IDs from FlightClient, creates or refreshes one Shade per visible flyer,
 * records wake points, stamps an end tick on flyers that stop qualifying and drops them EXIT ticks
 * later. Bursts arrive through burst() and are timed against the same clock. The render handler
 * draws everything in two batched passes, BODY then EDGE, while the player and hand render events
 * are cancelled as long as concealed() holds. Logout, or a tick with no level, resets all state.
 */
package dev.arcana.magic.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Matrix4f;

/**
 * Client-side visuals for Shadow Flight: the flyer's body and hand are hidden, a smoky shroud with tendrils
 * and a trailing wake is drawn in their place, and takeoff, landing and crash bursts play as clouds of dark
 * motes.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "arcana")
public final class ShadowFlightEffects {
  /**
   * Single instance holding all state; the static event handlers forward to it.
   */
  public static final ShadowFlightEffects INSTANCE = new ShadowFlightEffects();

  /**
   * Material for the first pass, which draws the solid shroud, satellites, tendrils and motes.
   */
  private static final RenderType BODY = FireGeometry.material(
    "arcana_shadow_flight_body", "shadow_wisp", false
  );
  /**
   * Material for the second pass, which only adds faint edge motes at full detail.
   */
  private static final RenderType EDGE = FireGeometry.material(
    "arcana_shadow_flight_edge", "shadow_wisp", true
  );

  private static final int RANGE = 80;
  /**
   * Used both as the maximum number of wake points and as their maximum age in ticks.
   */
  private static final int TRAIL = 13;
  /**
   * Ticks a shade stays alive after its end tick, and the span of its fade-out.
   */
  private static final int EXIT = 14;

  /**
   * A wake sample taken about mid-body, with the clock tick at which it was recorded.
   */
  private record Point(Vec3 at, long tick) {}

  /**
   * A received burst tagged with the clock tick of arrival, which drives its animation age.
   */
  private record Burst(MagicPackets.FlightBurst value, long tick) {}

  /**
   * Per-flyer tracking state, refreshed each tick from the live player and kept after the player
   * disappears so the fade-out can still be drawn.
   */
  private static final class Shade {
    final UUID id;
    final long start;
    final ArrayDeque<Point> wake = new ArrayDeque<>();
    /**
     * A value of -1 means the shade is active; otherwise it holds the clock tick at which it
     * stopped being active.
     */
    long end = -1L;
    Vec3 at = Vec3.ZERO;
    Vec3 look = new Vec3(0.0, 0.0, 1.0);
    Vec3 motion = new Vec3(0.0, 0.0, 1.0);
    double height = 1.8;
    double speed;
    /**
     * Kept so a shade whose player is no longer in the level can still be distance-tested while it
     * fades.
     */
    Player lastPlayer;

    Shade(UUID id, long start) {
      this.id = id;
      this.start = start;
    }
  }

  /**
   * Keyed by player UUID; at most one shade exists per flyer.
   */
  private final Map<UUID, Shade> shades = new LinkedHashMap<>();
  /**
   * Capped at 64 entries by burst(), oldest dropped first.
   */
  private final List<Burst> bursts = new ArrayList<>();
  /**
   * Counts unpaused client ticks since the last clear; every start, end, wake and burst tick is
   * measured in it.
   */
  private long clock;
  /**
   * Number of shades drawn in the last frame, reset at the start of each draw and reported by
   * debug().
   */
  private int drawn;
  private int fragments;

  private ShadowFlightEffects() {}

  /**
   * Handles a flight burst from the network: kind 0 for the local player starts takeoff, kind 2
   * ends the flyer's shade, and any kind within 80 blocks of the camera is queued for drawing.
   */
  public void burst(MagicPackets.FlightBurst value) {
    var mc = Minecraft.getInstance();
    if (mc.level == null) return;
    if (value.kind() == 0 && mc.player != null && value.player().equals(mc.player.getUUID())) {
      FlightClient.INSTANCE.takeoff();
    }
    if (value.kind() == 2) {
      var shade = shades.get(value.player());
      // Setting the end here starts the fade at once instead of waiting for the next tick to
      // notice the flyer is gone; an already ending shade keeps its earlier end.
      if (shade != null && shade.end < 0L) shade.end = clock;
    }
    // Bursts farther than 80 blocks from the camera are not stored at all.
    if (mc.gameRenderer.getMainCamera().getPosition().
      distanceToSqr(value.x(), value.y(), value.z()) < 80.0 * 80.0) {
      if (bursts.size() >= 64) bursts.removeFirst();
      bursts.add(new Burst(value, clock));
    }
  }

  /**
   * Cancels the normal player model while that player is concealed, so only the shroud is seen.
   */
  @SubscribeEvent
  public static void hide(RenderPlayerEvent.Pre event) {
    Guard.run("Shadow Flight (body)", () -> {
      var player = event.getEntity();
      // Invisible players are left to the base renderer.
      if (!player.isInvisible() && concealed(player)) event.setCanceled(true);
    });
  }

  /**
   * Runs at high priority so the first-person hand is cancelled while the local player is
   * concealed.
   */
  @SubscribeEvent(priority = EventPriority.HIGH)
  public static void hideHand(RenderHandEvent event) {
    Guard.run("Shadow Flight (hand)", () -> {
      var player = Minecraft.getInstance().player;
      if (player != null && concealed(player)) event.setCanceled(true);
    });
  }

  /**
   * True while the shade is active and at least 3 ticks old, or within 5 ticks after it ended.
   * Example: a shade started at clock 10 hides the body from tick 13; if it ends at 40 the body
   * stays hidden through tick 44 while the shroud fades.
   */
  private static boolean concealed(Player player) {
    var shade = INSTANCE.shades.get(player.getUUID());
    return shade != null && (
      FlightClient.INSTANCE.shadow(player) && !FlightClient.INSTANCE.suspended(player.getUUID())
        && INSTANCE.clock - shade.start >= 3L
      || shade.end >= 0L && INSTANCE.clock - shade.end < 5L
    );
  }

  @SubscribeEvent
  public static void tick(ClientTickEvent.Post event) {
    Guard.run("Shadow Flight (effects)", INSTANCE::advance);
  }

  /**
   * Draws only in the after-particles stage, once per frame.
   */
  @SubscribeEvent
  public static void render(RenderLevelStageEvent event) {
    if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
      GuardClient.draw("Shadow Flight (effects)", event.getPoseStack(), () -> INSTANCE.draw(event));
    }
  }

  @SubscribeEvent
  public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
    // Tracked shades and bursts are always cleared on logout.
    Guard.always("Shadow Flight (effects)", INSTANCE::clear);
  }

  /**
   * Advances the clock and syncs shades with the current flyers; while paused nothing changes, so
   * animations and fades freeze.
   */
  private void advance() {
    var mc = Minecraft.getInstance();
    if (mc.level == null) {
      clear();
      return;
    }
    if (mc.isPaused()) return;
    clock++;
    var flight = FlightClient.INSTANCE;
    var active = new HashSet<UUID>();
    for (var id : flight.flyerIds()) {
      var player = mc.level.getPlayerByUUID(id);
      // Invisible, non-shadow or suspended flyers get no update this tick, which the loop below
      // treats as having stopped.
      if (player == null || player.isInvisible() || !flight.shadow(id) || flight.suspended(id)) {
        continue;
      }
      active.add(id);
      // A new shade's start is the current tick, which begins its 6-tick fade-in; an existing
      // shade keeps its start.
      var shade = shades.computeIfAbsent(id, key -> new Shade(key, clock));
      // A flyer that qualifies again before removal resumes its shade without a new fade-in.
      shade.end = -1L;
      Vec3 previous = shade.at;
      shade.at = player.position();
      shade.look = player.getLookAngle();
      shade.height = player.getBbHeight();
      shade.speed = flight.speed(id);
      shade.lastPlayer = player;
      // The local player's own velocity orients the shade; other players' motion is measured from their
      // position change since the last tick.
      Vec3 velocity = player == mc.player ? player.getDeltaMovement() : shade.at.subtract(previous);
      if (velocity.lengthSqr() > 0.05 * 0.05) shade.motion = velocity.normalize();
      // A point is added when the wake is empty or its last point is more than 0.02 from the feet
      // position; a jump of over 8 blocks, such as a teleport, first clears the wake so no ribbon
      // spans the gap.
      if (shade.wake.isEmpty() || shade.wake.getLast().at.distanceToSqr(shade.at) > 0.02 * 0.02) {
        if (!shade.wake.isEmpty() && shade.wake.getLast().at.distanceToSqr(shade.at) > 8.0 * 8.0) {
          shade.wake.clear();
        }
        shade.wake.addLast(new Point(shade.at.add(0.0, shade.height * 0.55, 0.0), clock));
      }
      while (shade.wake.size() > TRAIL) shade.wake.removeFirst();
    }
    for (var shade : shades.values()) {
      // Stamps the end only once, on the first tick a shade is missing from the active set.
      if (!active.contains(shade.id) && shade.end < 0L) shade.end = clock;
      // Points older than TRAIL ticks expire even when the flyer stands still and adds none.
      while (!shade.wake.isEmpty() && clock - shade.wake.getFirst().tick > TRAIL) {
        shade.wake.removeFirst();
      }
    }
    // A shade ended at tick 50 is removed at tick 65, the first tick where clock minus end exceeds
    // 14.
    shades.values().removeIf(shade -> shade.end >= 0L && clock - shade.end > EXIT);
    // Twenty-four ticks outlast the longest burst animation, which is 20 ticks.
    bursts.removeIf(burst -> clock - burst.tick > 24L);
  }

  private void clear() {
    shades.clear();
    bursts.clear();
    clock = 0L;
    fragments = 0;
    drawn = 0;
  }

  /**
   * Draws all shades and bursts with the clock plus the partial tick as time, so motion is smooth
   * between ticks.
   */
  private void draw(RenderLevelStageEvent event) {
    var mc = Minecraft.getInstance();
    fragments = 0;
    drawn = 0;
    if (mc.level == null) return;
    Vec3 camera = event.getCamera().getPosition();
    double now = clock + event.getPartialTick().getGameTimeDeltaPartialTick(false);
    var ordered = new ArrayList<>(shades.values());
    // Sorted farthest first so overlapping translucent shrouds blend from back to front.
    ordered.sort(Comparator.<Shade>comparingDouble(shade -> shade.at.distanceToSqr(camera)).reversed());
    var buffers = mc.renderBuffers().bufferSource();
    Matrix4f matrix = event.getPoseStack().last().pose();
    // Each pass ends its own batch, so all BODY geometry is flushed before EDGE geometry.
    for (int pass = 0; pass < 2; pass++) {
      var material = pass == 0 ? BODY : EDGE;
      VertexConsumer vertices = buffers.getBuffer(material);
      for (var shade : ordered) {
        var player = mc.level.getPlayerByUUID(shade.id);
        // The local player's own shroud is not drawn in first person, where it would fill the
        // view.
        boolean first = player == mc.player && mc.options.getCameraType().isFirstPerson();
        if (first) continue;
        Vec3 at = shade.at;
        // Interpolates between ticks using the fractional part of now; without a live player the
        // last recorded position is used.
        if (player != null) at = player.getPosition((float) (now - clock));
        var visiblePlayer = player == null ? shade.lastPlayer : player;
        double distanceSqr = at.distanceToSqr(camera);
        if (visiblePlayer == null || !visiblePlayer.shouldRenderAtSqrDistance(distanceSqr)) continue;
        // Detail fades out between 64 and 80 blocks; past that the edge pass is skipped and only a coarse
        // body remains.
        float detail = (float) (1.0 - smooth((Math.sqrt(distanceSqr) - 64.0) / 16.0));
        if (pass == 1 && detail <= 0.003f) continue;
        // Fades in over 6 ticks from start and, once ended, out over 14 ticks. Example: end at 100
        // and now 107 gives smooth(0.5) = 0.5.
        float alpha = (float) (
          smooth((now - shade.start) / 6.0) * (shade.end < 0L
            ? 1.0
            : smooth((shade.end + EXIT - now) / 14.0))
        );
        if (alpha < 0.003f) continue;
        // The body thins out as the camera gets close to it so it does not block the view.
        float near = (float) Math.clamp(
          (at.add(0.0, shade.height * 0.5, 0.0).distanceTo(camera) - 0.5) / 1.35, 0.08, 1.0
        );
        body(vertices, matrix, shade, at.subtract(camera), now, alpha * near, detail, pass);
        // The wake is scaled by detail but not by the near factor.
        if (detail > 0.003f) wake(vertices, matrix, shade, at, camera, now, alpha * detail, pass);
        drawn++;
      }
      // Bursts are submitted in both passes, but transition() draws only in pass 0.
      for (var burst : bursts) {
        transition(vertices, matrix, camera, burst, now, pass);
      }
      buffers.endBatch(material);
    }
  }

  /**
   * Draws the shroud relative to the camera; base is the feet position minus the camera, so every
   * point built from it is camera-relative.
   */
  private static void body(VertexConsumer vertices, Matrix4f matrix, Shade shade, Vec3 base, double now,
    float alpha, float detail, int pass) {
    double scale = shade.height / 1.8;
    // Release goes from 0 to 1 over 14 ticks after the end, spreading the pieces apart while
    // shrinking them.
    double release = shade.end < 0L ? 0.0 : smooth((now - shade.end) / 14.0);
    Vec3 direction = shade.motion.lengthSqr() < 0.01 ? shade.look : shade.motion;
    if (direction.lengthSqr() < 0.01) direction = new Vec3(0.0, 0.0, 1.0);
    direction = direction.normalize();
    // The body centre sits 0.9 blocks above the feet for a 1.8-block player, scaled with height.
    Vec3 center = base.add(0.0, 0.9 * scale, 0.0);

    if (pass == 0) {
      // A core volume and seven satellites, each drifting and breathing on its own slow phase.
      for (int i = 0; i < 8; i++) {
        // Each piece gets a stable key from the UUID, so its random-looking values stay the same
        // every frame and differ between players.
        long key = shade.id.getMostSignificantBits() + i * 5297L;
        double seed = unit(key);
        double phase = now * (0.035 + unit(key ^ 0xa31L) * 0.035) + seed * 6.283;
        // Piece 0 is the centred core; the others orbit at 0.23 to 0.54 and are pushed back
        // against the travel direction.
        double distance = i == 0 ? 0.0 : 0.23 + unit(key ^ 0xc07L) * 0.31;
        Vec3 offset = new Vec3(
          Math.cos(seed * 12.1 + phase * 0.27) * distance,
          Math.sin(seed * 18.2 + phase * 0.38) * distance * 0.9,
          Math.sin(seed * 9.7 - phase * 0.31) * distance
        ).subtract(direction.scale(i == 0 ? 0.0 : 0.04 + unit(key ^ 0x241L) * 0.30));
        Vec3 at = center.add(offset.scale(scale * (1.0 + release * 1.3)));
        double radius = (i == 0 ? 0.48 : 0.29 + unit(key ^ 0x337L) * 0.20) * scale;
        double breath = 1.0 + Math.sin(phase) * 0.07;
        Vec3 size = new Vec3(
          radius * (1.08 + seed * 0.12),
          radius * (i == 0 ? 1.06 : 0.80 + seed * 0.35),
          radius * (1.02 + seed * 0.13)
        ).scale(breath * (1.0 - release * 0.27));
        int color = i % 3 == 0 ? 0x020204 : i % 3 == 1 ? 0x08070C : 0x100E15;
        float opacity = alpha * (i == 0 ? 0.94f : 0.65f + (float) seed * 0.20f);
        FireGeometry.ellipsoid(
          vertices, matrix, at, size, phase, opacity, color, detail > 0.003f ? 10 : 4,
          detail > 0.003f ? 18 : 7, 0.11
        );
      }
      // At coarse detail only the eight body volumes are drawn; tendrils, puffs and motes are
      // skipped.
      if (detail <= 0.003f) return;
      // Tendrils and puffs that trail behind the body, only drawn at full detail.
      Vec3 side = direction.cross(new Vec3(0.0, 1.0, 0.0));
      if (side.lengthSqr() < 0.05) side = new Vec3(1.0, 0.0, 0.0);
      side = side.normalize();
      Vec3 up = side.cross(direction).normalize();
      // Flow rises from 0 to 1 as speed goes from 0 to 0.65, sweeping tendrils and puffs behind
      // the body.
      double flow = smooth(shade.speed / 0.65);
      wisps(vertices, matrix, shade, center, direction, side, up, now, alpha * detail, scale, release, flow);
      for (int i = 0; i < 34; i++) {
        long key = shade.id.getLeastSignificantBits() + i * 3109L;
        double seed = unit(key);
        // Each puff cycles its phase from 0 to 1 at its own rate, starting from its own offset,
        // then restarts.
        double phase = fract(now * (0.008 + unit(key ^ 0x2e3L) * 0.014) + unit(key ^ 0x157L));
        double angle = seed * 6.283 + now * (0.011 + unit(key ^ 0x4b1L) * 0.023);
        Vec3 radial = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
        double reach = 0.14 + phase * (0.30 + unit(key ^ 0x903L) * 0.29);
        // At low flow puffs scatter forward and back around the body; as flow rises they are
        // pulled behind it, farther with phase.
        Vec3 offset = radial.scale(reach)
          .add(direction.scale((unit(key ^ 0x837L) - 0.5) * 0.72 * (1.0 - flow)))
          .subtract(direction.scale(flow * (0.11 + phase * (0.77 + seed * 0.66))))
          .add(side.scale(Math.sin(now * (0.026 + seed * 0.021) + seed * 19.0) * phase * 0.10))
          .add(up.scale(Math.sin(now * 0.033 + seed * 29.0) * phase * 0.12));
        Vec3 at = center.add(offset.scale(scale * (1.0 + release * 0.85)));
        double r = (0.20 + unit(key ^ 0xa29L) * 0.14) * (1.0 - phase * 0.58) * scale * (1.0 - release * 0.35);
        // Fades in over phase 0 to 0.15 and out over 0.53 to 1, so a restarting puff never pops.
        float opacity = alpha * detail * (float) (
          smooth(phase / 0.15) * (1.0 - smooth((phase - 0.53) / 0.47))
            * (0.64 + seed * 0.23)
        );
        FireGeometry.ellipsoid(
          vertices, matrix, at, new Vec3(r * (0.90 + seed * 0.30), r * (0.82 + unit(key ^ 0x517L) * 0.25), r),
          now * (0.21 + seed * 0.31) + seed * 13.0, opacity, 0x07060A, 7, 12, 0.17
        );
      }
    }
    // Motes are reached only at full detail, since coarse pass 0 returns above and draw() skips
    // pass 1 at coarse detail; each such shade adds 33 to the fragment count.
    for (int i = 0; i < 33; i++) {
      long key = shade.id.getLeastSignificantBits() + i * 7297L;
      double seed = unit(key);
      double phase = fract(now * (0.021 + seed * 0.025) + unit(key ^ 0x671L));
      double angle = seed * 6.283 + phase * (3.0 + seed * 3.0)
        + now * (0.012 + unit(key ^ 0x6d1L) * 0.009);
      // Radius shrinks by up to 65 percent over the phase while the mote rises 0.22, giving an
      // inward, upward drift.
      double radius = (0.52 + unit(key ^ 0x918L) * 0.42) * (1.0 - 0.65 * phase) * scale
        * (1.0 + release * 0.60);
      Vec3 at = center.add(
        Math.cos(angle) * radius,
        (unit(key ^ 0xa7L) - 0.5) * 1.15 * scale + phase * 0.22,
        Math.sin(angle) * radius
      );
      // Sin(pi * phase) is 0 at both ends of the cycle, so motes fade in and out.
      float fade = alpha * detail * (float) Math.sin(Math.PI * phase)
        * (pass == 0 ? 0.77f : 0.07f);
      // The edge pass draws only every eighth mote, and much fainter.
      if (pass == 0 || i % 8 == 0) {
        double size = (0.021 + unit(key ^ 0xadL) * 0.035) * scale;
        FireGeometry.ellipsoid(
          vertices, matrix, at, new Vec3(size, size * (0.7 + seed * 0.5), size),
          now * 0.4 + seed * 11.0, fade, pass == 0 ? 0x0B090F : 0x4A3E54, 4, 7, 0.20
        );
      }
      if (pass == 0) INSTANCE.fragments++;
    }
  }

  /**
   * Draws six tapered tube tendrils behind the body, each 14 segments long with 10 faces per ring.
   */
  private static void wisps(VertexConsumer vertices, Matrix4f matrix, Shade shade, Vec3 center,
    Vec3 direction, Vec3 side, Vec3 up, double now, float alpha, double scale, double release, double flow) {
    int segments = 14;
    int sides = 10;
    for (int strand = 0; strand < 6; strand++) {
      long key = shade.id.getMostSignificantBits() + strand * 8837L;
      double seed = unit(key);
      double phase = fract(now * (0.005 + unit(key ^ 0x327L) * 0.009) + unit(key ^ 0x2a9L));
      double envelope = smooth(phase / 0.16) * (1.0 - smooth((phase - 0.65) / 0.35));
      // Strands whose envelope is near zero are skipped for this frame.
      if (envelope < 0.003) continue;
      double angle = unit(key ^ 0x527L) * 6.283
        + now * (0.008 + seed * 0.014);
      // Length grows with flow and speed; the speed term is capped at 1.25.
      double length = (0.52 + seed * 0.37 + flow * Math.min(1.25, shade.speed * 0.32))
        * (0.72 + 0.28 * envelope) * scale;
      double curl = (0.23 + unit(key ^ 0xa19L) * 0.31) * scale * (1.0 - flow * 0.36);
      Vec3 radial = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
      Vec3 around = side.scale(-Math.sin(angle)).add(up.scale(Math.cos(angle)));
      double width = (0.23 + unit(key ^ 0x617L) * 0.13) * scale * (0.80 + 0.20 * envelope)
        * (1.0 - release * 0.64);
      // Consecutive segments share their rings, so each strand is one seamless tapered tube with its own
      // phase and pace.
      Vec3[] previous = null;
      float previousAlpha = 0f;
      for (int segment = 0; segment <= segments; segment++) {
        double t = (double) segment / segments;
        Vec3 at = wispPoint(center, direction, radial, around, t, length, curl, now, seed, release);
        // The tangent is a central difference 0.008 either side of t.
        Vec3 forward = wispPoint(center, direction, radial, around, t + 0.008, length, curl, now, seed, release)
          .subtract(wispPoint(center, direction, radial, around, t - 0.008, length, curl, now, seed, release))
          .normalize();
        // Removes the tangent component from side so the ring plane stays perpendicular to the
        // strand; if side is nearly parallel, up is used.
        Vec3 right = side.subtract(forward.scale(side.dot(forward)));
        if (right.lengthSqr() < 0.01) right = up.subtract(forward.scale(up.dot(forward)));
        right = right.normalize();
        Vec3 vertical = forward.cross(right).normalize();
        // The radius tapers to zero at t = 1, closing the tip.
        double radius = width * Math.pow(1.0 - t, 1.25)
          * (1.0 + 0.14 * Math.sin(t * 8.0 - now * (0.05 + seed * 0.03) + seed * 17.0));
        float opacity = alpha * (float) (
          envelope * (0.63 + seed * 0.21) * (1.0 - smooth((t - 0.55) / 0.45))
        );
        // Since positions are camera-relative, at.length() is the distance to the camera:
        // transparent within 0.65 blocks, full beyond 1.9.
        opacity *= (float) smooth((at.length() - 0.65) / 1.25);
        Vec3[] ring = new Vec3[sides];
        for (int face = 0; face < sides; face++) {
          double theta = face * 6.283185307 / sides;
          double swell = 1.0 + 0.11 * Math.sin(theta * 3.0 + t * 5.0
            + now * (0.029 + seed * 0.021));
          ring[face] = at
            .add(right.scale(Math.cos(theta) * radius * swell))
            .add(vertical.scale(Math.sin(theta) * radius * swell * (0.82 + seed * 0.15)));
        }
        // The first ring has nothing to join; every later ring forms one quad per face with the
        // previous one.
        if (previous != null) {
          float fromV = (float) (segment - 1) / segments;
          float toV = (float) segment / segments;
          for (int face = 0; face < sides; face++) {
            int next = (face + 1) % sides;
            float fromU = (float) face / sides;
            float toU = (float) (face + 1) / sides;
            FireGeometry.vertex(vertices, matrix, previous[face], fromU, fromV, 0x030306, previousAlpha);
            FireGeometry.vertex(vertices, matrix, ring[face], fromU, toV, 0x030306, opacity);
            FireGeometry.vertex(vertices, matrix, ring[next], toU, toV, 0x030306, opacity);
            FireGeometry.vertex(vertices, matrix, previous[next], toU, fromV, 0x030306, previousAlpha);
          }
        }
        previous = ring;
        previousAlpha = opacity;
      }
    }
  }

  /**
   * Returns a point on a tendril, running backward from the centre along direction as t grows,
   * offset 0.16 outward and curled by curl times t. Release widens the spread by up to 80 percent.
   */
  private static Vec3 wispPoint(Vec3 center, Vec3 direction, Vec3 radial, Vec3 around,
    double t, double length, double curl, double now, double seed, double release) {
    // Separate sinusoidal bases make the strand turbulent in 3D while remaining deterministic.
    double bend = t * (2.3 + seed * 1.8) + now * (0.021 + seed * 0.024) + seed * 13.0;
    double spread = 1.0 + release * 0.8;
    return center
      .subtract(direction.scale(t * length))
      .add(radial.scale((0.16 + Math.sin(bend) * curl * t) * spread))
      .add(around.scale((Math.cos(bend * 1.13) - Math.cos(seed * 13.0 * 1.13)) * curl * t * spread));
  }

  /**
   * Draws the trailing wake in pass 0 only: drifting puffs plus the ribbon built from recorded
   * wake points.
   */
  private static void wake(VertexConsumer vertices, Matrix4f matrix, Shade shade, Vec3 position,
    Vec3 camera, double now, float alpha, int pass) {
    // Strength reaches 1 at speed 0.6; below about 0.01 nothing is drawn.
    double strength = smooth(shade.speed / 0.6);
    if (strength < 0.01) return;
    Vec3 direction = shade.motion.lengthSqr() < 0.01 ? shade.look : shade.motion;
    if (direction.lengthSqr() < 0.01) direction = new Vec3(0.0, 0.0, 1.0);
    direction = direction.normalize();
    // A horizontal right vector, with the X axis as fallback when travel is vertical.
    Vec3 right = new Vec3(-direction.z, 0.0, direction.x);
    if (right.lengthSqr() < 0.05) right = new Vec3(1.0, 0.0, 0.0);
    right = right.normalize();
    Vec3 up = direction.cross(right).normalize();
    Vec3 origin = position.add(0.0, shade.height * 0.58, 0.0).subtract(camera);
    if (pass == 0) {
      // Puffs streaming behind the flyer, reaching farther at higher speed.
      double length = 1.2 + Math.min(1.3, shade.speed * 0.30);
      for (int i = 0; i < 34; i++) {
        long key = shade.id.getLeastSignificantBits() + i * 1979L;
        double seed = unit(key);
        double t = fract(now * (0.014 + unit(key ^ 0x429L) * 0.023) + unit(key ^ 0x391L));
        double angle = seed * 6.283 + now * (0.013 + unit(key ^ 0x947L) * 0.023);
        double flutter = Math.sin(t * (5.0 + seed * 4.0) + now * (0.039 + seed * 0.043)) * t * 0.17;
        Vec3 at = origin.subtract(direction.scale(length * t))
          .add(right.scale(Math.cos(angle) * (0.08 + t * (0.24 + seed * 0.18)) + flutter))
          .add(up.scale(Math.sin(angle) * (0.10 + t * (0.18 + unit(key ^ 0xa51L) * 0.22))
            + Math.cos(t * 7.0 + now * 0.047 + seed * 6.0) * t * 0.12));
        // Puffs within 1.5 blocks of the camera are skipped so they do not fill the screen.
        if (at.lengthSqr() < 1.5 * 1.5) continue;
        double radius = (0.17 + unit(key ^ 0xc79L) * 0.10) * (1.0 - t * 0.70);
        float fade = alpha * (float) (
          strength * smooth(t / 0.13) * (1.0 - smooth((t - 0.48) / 0.52))
            * (0.56 + seed * 0.24)
        );
        FireGeometry.ellipsoid(
          vertices, matrix, at, new Vec3(radius, radius * (0.7 + seed * 0.25), radius),
          now * (0.25 + seed * 0.30) + seed * 7.0, fade, 0x050508, 7, 12, 0.17
        );
      }
      streamingWake(vertices, matrix, shade, position, camera, now, alpha * (float) strength);
    }
  }

  /**
   * Draws three twisting tubes through the newest wake points, each smoothed by a spline and
   * fading by point age.
   */
  private static void streamingWake(VertexConsumer vertices, Matrix4f matrix, Shade shade,
    Vec3 position, Vec3 camera, double now, float alpha) {
    var points = new ArrayList<>(shade.wake);
    // Fewer than three points cannot form a spline segment.
    if (points.size() < 3) return;
    // The newest point follows the interpolated head so the ribbon stays attached to the body.
    Vec3 head = position.add(0.0, shade.height * 0.55, 0.0);
    // Skipped when the head is over 8 blocks away, which would draw a ribbon across a jump.
    if (head.distanceToSqr(points.getLast().at) <= 8.0 * 8.0) {
      points.set(points.size() - 1, new Point(head, INSTANCE.clock));
    }
    int sides = 10;
    for (int strand = 0; strand < 3; strand++) {
      double seed = unit(shade.id.getLeastSignificantBits() + strand * 17389L);
      double spin = seed * Math.PI * 2.0;
      Vec3[] before = null;
      Vec3 frameRight = null;
      float beforeAlpha = 0f;
      float beforeV = 0f;
      // Only the last eight segments are drawn.
      for (int i = Math.max(1, points.size() - 8); i < points.size(); i++) {
        var start = points.get(i - 1);
        var end = points.get(i);
        double length = start.at.distanceTo(end.at);
        // A segment over 8 blocks breaks the tube; the next segment starts a new one.
        if (length > 8.0) {
          before = null;
          frameRight = null;
          continue;
        }
        if (length < 0.005) continue;
        Vec3 tangent = end.at.subtract(start.at).normalize();
        Vec3 p0 = points.get(Math.max(0, i - 2)).at;
        Vec3 p3 = points.get(Math.min(points.size() - 1, i + 1)).at;
        // Neighbour points across a jump are replaced by the endpoint so the spline does not swing
        // toward them.
        if (p0.distanceToSqr(start.at) > 8.0 * 8.0) p0 = start.at;
        if (p3.distanceToSqr(end.at) > 8.0 * 8.0) p3 = end.at;
        // About one step per half block, between 2 and 12. Example: a 1.3-block segment gives
        // ceil(2.6) = 3 steps.
        int steps = Math.max(2, Math.min(12, (int) Math.ceil(length / 0.5)));
        for (int step = 0; step <= steps; step++) {
          // When the tube continues from the previous segment, its last ring already stands at
          // this segment's start.
          if (step == 0 && before != null) continue;
          double t = (double) step / steps;
          // Age is interpolated between the two points' ticks; life falls from 1 to 0 over 7
          // ticks.
          double age = now - (start.tick + (end.tick - start.tick) * t);
          double life = 1.0 - Math.clamp(age / 7.0, 0.0, 1.0);
          Vec3 at = curve(p0, start.at, end.at, p3, t).subtract(camera);
          Vec3 alongPath = curve(p0, start.at, end.at, p3, t + 0.005)
            .subtract(curve(p0, start.at, end.at, p3, t - 0.005));
          alongPath = alongPath.lengthSqr() < 1.0e-8 ? tangent : alongPath.normalize();
          // Carries the previous right vector along the curve instead of recomputing it, so the
          // tube does not twist suddenly between rings.
          Vec3 right = frameRight == null
            ? FireGeometry.perpendicular(alongPath)
            : frameRight.subtract(alongPath.scale(frameRight.dot(alongPath)));
          if (right.lengthSqr() < 1.0e-6) right = FireGeometry.perpendicular(alongPath);
          else right = right.normalize();
          frameRight = right;
          Vec3 up = alongPath.cross(right).normalize();
          // Older parts of the ribbon drift farther from the path, by 0.095 blocks per tick of
          // age.
          double drift = age * 0.095;
          double angle = spin + age * (0.55 + seed * 0.25) + now * (0.025 + seed * 0.018);
          at = at.add(right.scale(Math.sin(angle) * drift))
            .add(up.scale(Math.cos(angle * 0.87 + spin) * drift * 0.72));
          double width = (0.31 + seed * 0.10) * Math.pow(life, 0.68)
            * (1.0 + 0.19 * Math.sin(age * (1.2 + seed) - now * 0.19 + spin));
          float opacity = alpha * (float) (
            smooth(life) * (0.62 + seed * 0.20) * smooth((at.length() - 0.75) / 1.20)
          );
          var ring = new Vec3[sides];
          for (int face = 0; face < sides; face++) {
            double a = face * Math.PI * 2.0 / sides;
            double uneven = 1.0 + 0.14 * Math.sin(a * 3.0 + age * 0.8 + spin - now * 0.07);
            ring[face] = at
              .add(right.scale(Math.cos(a) * width * uneven))
              .add(up.scale(Math.sin(a) * width * uneven * (0.83 + seed * 0.13)));
          }
          // The V coordinate scrolls with age and time so the texture flows along the ribbon.
          float along = (float) (age * 0.25 + now * 0.018);
          if (before != null) {
            for (int face = 0; face < sides; face++) {
              int next = (face + 1) % sides;
              float u = (float) face / sides;
              float uu = (float) (face + 1) / sides;
              FireGeometry.vertex(vertices, matrix, before[face], u, beforeV, 0x030307, beforeAlpha);
              FireGeometry.vertex(vertices, matrix, ring[face], u, along, 0x030307, opacity);
              FireGeometry.vertex(vertices, matrix, ring[next], uu, along, 0x030307, opacity);
              FireGeometry.vertex(vertices, matrix, before[next], uu, beforeV, 0x030307, beforeAlpha);
            }
          }
          before = ring;
          beforeAlpha = opacity;
          beforeV = along;
        }
      }
    }
  }

  /**
   * Uniform Catmull-Rom spline between b and c with a and d as neighbours: t = 0 returns b and t =
   * 1 returns c.
   */
  private static Vec3 curve(Vec3 a, Vec3 b, Vec3 c, Vec3 d, double t) {
    double tt = t * t;
    double ttt = tt * t;
    return b.scale(2.0)
      .add(c.subtract(a).scale(t))
      .add(a.scale(2.0).subtract(b.scale(5.0)).add(c.scale(4.0)).subtract(d).scale(tt))
      .add(d.subtract(a).add(b.subtract(c).scale(3.0)).scale(ttt))
      .scale(0.5);
  }

  /**
   * Draws one burst as 32 dark motes in pass 0; kind 1 lasts 12 ticks and streams backward along
   * the burst direction, kinds 0 and 2 last 20 ticks and circle the location.
   */
  private static void transition(VertexConsumer vertices, Matrix4f matrix, Vec3 camera,
    Burst burst, double now, int pass) {
    var value = burst.value;
    double age = now - burst.tick;
    var mc = Minecraft.getInstance();
    // The local player's own burst is not drawn in first person.
    if (mc.player != null && value.player().equals(mc.player.getUUID())
      && mc.options.getCameraType().isFirstPerson()) return;
    int duration = value.kind() == 1 ? 12 : 20;
    if (age < 0.0 || age > duration) return;
    double t = age / duration;
    double seed = unit(value.player().getMostSignificantBits());
    Vec3 location = new Vec3(value.x(), value.y(), value.z());
    var level = Minecraft.getInstance().level;
    var flyer = level == null ? null : level.getPlayerByUUID(value.player());
    // Kind 2 follows the flyer's interpolated position when that player is loaded, otherwise the
    // sent location.
    if (value.kind() == 2 && flyer != null) {
      location = flyer.getPosition((float) (now - INSTANCE.clock));
    }
    Vec3 base = location.subtract(camera);
    Vec3 direction = new Vec3(value.dx(), value.dy(), value.dz());
    if (direction.lengthSqr() < 0.001) direction = new Vec3(0.0, 0.0, 1.0);
    direction = direction.normalize();
    for (int i = 0; i < 32; i++) {
      long key = value.player().getLeastSignificantBits() + i * 3259L;
      double s = unit(key);
      double angle = unit(key ^ 0x791L) * 6.283 + seed * 2.1;
      // Each mote starts up to 0.19 of the duration late and then runs over 81 to 91 percent of
      // it, so motes do not all move together.
      double local = Math.clamp((t - s * 0.19) / (0.81 + s * 0.10), 0.0, 1.0);
      double reach = smooth(local);
      Vec3 at;
      if (value.kind() == 1) {
        double radius = (0.15 + 0.55 * s) * reach;
        at = base.add(0.0, 0.9, 0.0)
          .subtract(direction.scale(0.15 + reach * (1.4 + 1.5 * s)))
          .add(Math.cos(angle + age * 0.07) * radius, (s - 0.5) * reach * 0.8,
            Math.sin(angle + age * 0.07) * radius);
      } else {
        boolean takeoff = value.kind() == 0;
        // On takeoff motes contract inward, from 1.3 to 0.35 times their spread; for other kinds
        // they expand outward from 0.2 to 1.6.
        double radius = takeoff
          ? (1.3 - reach * 0.95) * (0.6 + 0.4 * s)
          : (0.2 + 1.4 * reach) * (0.5 + 0.5 * s);
        double y = takeoff
          ? 0.9 + (s - 0.5) * 1.4
          : 1.1 + (s - 0.5) * 1.2 - reach * 0.36;
        at = base.add(
          Math.cos(angle + age * (0.025 + 0.06 * s)) * radius,
          y,
          Math.sin(angle + age * (0.025 + 0.06 * s)) * radius
        );
      }
      // Motes within 1.5 blocks of the camera, and everything in pass 1, are skipped.
      if (at.lengthSqr() < 1.5 * 1.5 || pass == 1) continue;
      // Quick fade-in, long fade-out over each mote's local lifetime.
      float fade = (float) (
        smooth(local / 0.14) * (1.0 - smooth((local - 0.69) / 0.31))
          * (1.0 - t * 0.14) * 0.92
      );
      if (fade < 0.002f) continue;
      // Motes shrink as they near the end of their lifetime.
      double size = (0.055 + unit(key ^ 0x312L) * 0.11) * (1.0 - 0.72 * smooth((local - 0.70) / 0.30));
      FireGeometry.ellipsoid(
        vertices, matrix, at, new Vec3(size, size * (0.75 + 0.4 * s), size),
        now * 0.43 + s * 9.0, fade, 0x050508, 5, 8, 0.18
      );
    }
  }

  // Smoothstep with the input clamped to [0, 1].
  private static double smooth(double x) {
    x = Math.clamp(x, 0.0, 1.0);
    return x * x * (3.0 - 2.0 * x);
  }

  /**
   * Fractional part in [0, 1), also for negatives: fract(-0.25) is 0.75.
   */
  private static double fract(double x) {
    return x - Math.floor(x);
  }

  /**
   * Mixes a key with xor-shift and multiply steps and maps its low 24 bits to [0, 1), giving
   * stable per-key pseudo-random values.
   */
  private static double unit(long value) {
    value ^= value >>> 33;
    value *= 0xff51afd7ed558ccdL;
    value ^= value >>> 33;
    return (value & 0xffffff) / 16_777_216.0;
  }

  /**
   * Rendered and fragment counts come from the most recent frame; shade and burst counts are
   * current.
   */
  public Map<String, Object> debug() {
    return Map.of("shades", shades.size(), "bursts", bursts.size(), "rendered", drawn,
      "fragments", fragments);
  }
}
