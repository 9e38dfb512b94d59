/*
 * Client-side singleton that turns magic packets into world effects. Packet handlers store each
 * presence, pulse, arrival or farewell with the local tick it arrived on. tick() advances that
 * counter, expires entries by age, derives each player's charge surge and preparation sigil from
 * the ability runtime's current cast, and starts or cancels ritual poses and dismissal gestures
 * through the animation service. render() reads the same maps every frame, draws camera-relative
 * textured quads, records what it drew for inspection, and then flushes every cached render type.
 * All state is cleared when the client level instance changes; this is checked at the start of
 * tick() and of most handlers.
 */
package dev.arcana.magic.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.client.ClientAbilityRuntime;
import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.PlaybackHandle;
import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.magic.cosmic.CosmicBalance;
import dev.arcana.magic.fire.FireSpells;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.pressure.PressureBalance;
import dev.arcana.magic.server.MagicSounds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side world effects of magic: casting circles, wards, toggle pulses,
 * charge surges with their preparation sigil, summoning arrivals and
 * dismissals.
 */
public final class ArcanaWorldEffects {
  /**
   * The single shared instance; all effect state lives in its maps, keyed by player or entity
   * UUID.
   */
  public static final ArcanaWorldEffects INSTANCE = new ArcanaWorldEffects();

  /**
   * Each record keeps a packet together with the local tick it arrived on, so an effect's age is
   * the packet's reported progress plus the ticks counted since arrival.
   */
  private record Presence(MagicPackets.Presence value, long tick) {}

  private record Pulse(long tick, boolean enabled) {}

  private record Farewell(MagicPackets.Farewell value, long tick) {}

  private record Arrival(MagicPackets.Arrival value, long tick) {}

  /**
   * Latest presence per player, dropped after 80 ticks without a new packet; its key set also
   * bounds the surges, prepares and posed maps.
   */
  private final Map<UUID, Presence> players = new HashMap<>();
  private final Map<UUID, Pulse> pulses = new HashMap<>();
  /**
   * Ritual pose playback per player; tick() cancels it once the player's presence is gone or no
   * longer flags a ritual.
   */
  private final Map<UUID, PlaybackHandle> rituals = new HashMap<>();
  private final Map<UUID, Farewell> farewells = new HashMap<>();
  private final Map<UUID, Arrival> arrivals = new HashMap<>();
  /**
   * Dismissal gesture per owner, dropped once the animation service reports it is no longer
   * playing.
   */
  private final Map<UUID, PlaybackHandle> farewellGestures = new HashMap<>();
  /**
   * Players whose ritual pose failed to start, so a failing start is not retried every tick; the
   * mark clears when their presence is seen without the ritual flag.
   */
  private final Set<UUID> failed = new HashSet<>();
  /**
   * Render types keyed by texture name, with glow variants under a "+" prefix; render() flushes
   * every entry at the end of each frame.
   */
  private final Map<String, RenderType> materials = new HashMap<>();
  /**
   * Local tick counter, advanced only by tick(); every packet stamp and effect age is measured
   * against it.
   */
  private long tick;
  /**
   * Kept across frames so the local seal survives the gaps between a cast ending and the
   * channelled spell being reported.
   */
  private boolean localExplosionSeal;
  /**
   * Rebuilt on every render; the linked map keeps entries in drawing order.
   */
  private final Map<String, Object> renderedCircles = new LinkedHashMap<>();
  /**
   * The client level seen last, compared by identity in levelChanged().
   */
  private ClientLevel level;

  /**
   * Returns an immutable copy, so callers see the last frame's circles even while the next frame
   * rebuilds the live map.
   */
  public Map<String, Object> renderedCircles() {
    return Map.copyOf(renderedCircles);
  }

  /**
   * A new level, or none at all (null), wipes every map before the caller stores its entry, so
   * entries from a previous world are never drawn.
   */
  private void levelChanged() {
    var current = Minecraft.getInstance().level;
    if (level != current) {
      clear();
      level = current;
    }
  }

  /**
   * A non-positive duration removes any arrival held for that entity; otherwise the new packet
   * replaces the old entry, stamped with the current tick.
   */
  public void arrival(MagicPackets.Arrival value) {
    levelChanged();
    if (value.duration() <= 0) arrivals.remove(value.entity());
    else arrivals.put(value.entity(), new Arrival(value, tick));
  }

  /**
   * Replacing the entry restarts its 80-tick expiry in tick().
   */
  public void presence(MagicPackets.Presence value) {
    levelChanged();
    players.put(value.player(), new Presence(value, tick));
  }

  /**
   * Returns null when no presence is held for that player.
   */
  public MagicPackets.Presence presenceOf(UUID id) {
    var presence = players.get(id);
    return presence == null ? null : presence.value;
  }

  /**
   * A player's charge surge as seen this frame: {@code charge} grows to 1.0 and
   * fades after the end, {@code flare} peaks at the last pulse, {@code flareAge}
   * is the ticks since that pulse (negative if none), {@code burst} the ticks
   * since a burst start (negative if none).
   */
  public record SurgeLook(double charge, double flare, double flareAge, double burst, int tier, int pulses) {}

  /**
   * Returns null when the player has no surge. grow eases out cubically over the 8 ticks after
   * start, and fade falls linearly to zero over the 10 ticks after end. flare rises linearly for
   * 1.5 ticks after the last pulse, then decays with a 3.5-tick time constant and is cut to zero
   * after 14 ticks.
   */
  public SurgeLook surgeLook(UUID id, float partial) {
    var surge = surges.get(id);
    if (surge == null) return null;
    double clock = tick + partial;
    // Example: 4 ticks after start, (4 / 8) = 0.5 gives 1 − 0.5³ = 0.875.
    double grow = 1.0 - Math.pow(1.0 - Math.clamp((clock - surge.start) / 8.0, 0.0, 1.0), 3.0);
    double fade = surge.end < 0 ? 1.0 : 1.0 - Math.clamp((clock - surge.end) / 10.0, 0.0, 1.0);
    double since = clock - surge.lastPulse;
    // Example: 5 ticks after a pulse, exp(−(5 − 1.5) / 3.5) = exp(−1) ≈ 0.37. With lastPulse at
    // NEVER, since is far above 14, so flare is 0.
    double flare = since < 0.0 || since > 14.0 ? 0.0
        : since < 1.5 ? since / 1.5 : Math.exp(-(since - 1.5) / 3.5);
    // Burst age is measured from start. A burst surge is only created with no carry-over, so its
    // start is its creation tick.
    return new SurgeLook(grow * fade, flare, surge.lastPulse == NEVER ? -1.0 : since,
        surge.burst ? clock - surge.start : -1.0, surge.tier, surge.pulses);
  }

  /**
   * White is used when the player has no presence.
   */
  public int soulColor(UUID id) {
    var presence = players.get(id);
    return presence == null ? 0xFFFFFF : presence.value.soulColor();
  }

  /**
   * The listed spells, and the fire spells that claim their own pulse, return before anything is
   * stored or played.
   */
  public void pulse(MagicPackets.Pulse value) {
    var spell = value.spell();
    // Spells that handle their own toggle pulse are skipped here.
    if ("arcana:block_mimicry".equals(spell)
        || "arcana:air_walk".equals(spell)
        || "arcana:fountain".equals(spell)
        || "arcana:absorbing_aura".equals(spell)
        || "arcana:deflecting_aura".equals(spell)
        || "arcana:wind_flight".equals(spell)
        || "arcana:shadow_flight".equals(spell)
        || "arcana:guiding_light".equals(spell)
        || "arcana:wild_shape".equals(spell)
        || "arcana:water_bubble".equals(spell)
        || "arcana:flame_smelter".equals(spell)
        || "arcana:earth_drill".equals(spell)
        || FireSpells.ownsPulse(spell)) return;
    // Replaces any running pulse for that player, restarting its 36-tick drawing and expiry.
    pulses.put(value.player(), new Pulse(tick, value.enabled()));
    var mc = Minecraft.getInstance();
    // The sound needs a loaded level and the player's entity on this client; without them only the
    // visual entry is kept.
    if (mc.level == null) return;
    var player = mc.level.getPlayerByUUID(value.player());
    if (player != null) {
      mc.level.playLocalSound(player.getX(), player.getY() + 1.0, player.getZ(),
          MagicSounds.sound(value.enabled() ? "ward_on" : "ward_off"), SoundSource.PLAYERS, 1.0f, 1.0f,
          false);
    }
  }

  public void farewell(MagicPackets.Farewell value) {
    levelChanged();
    // The farewell is stored whether or not a gesture follows.
    farewells.put(value.entity(), new Farewell(value, tick));
    var mc = Minecraft.getInstance();
    // The owner's dismissal gesture only plays for a dismissal seen near its start.
    if (!value.gesture() || value.progress() > 0.2f || mc.level == null) return;
    var player = mc.level.getPlayerByUUID(value.owner());
    if (player == null) return;
    try {
      // Any earlier gesture for the same owner is cancelled first, so at most one plays per owner.
      var old = farewellGestures.remove(value.owner());
      if (old != null) PalAnimationService.INSTANCE.cancel(old);
      farewellGestures.put(value.owner(), PalAnimationService.INSTANCE.play(player, "arcana:familiar_dismiss",
          AnimationOptions.builder().layer("arcana:farewell").priority(950).blendIn(2).blendOut(5).build()));
    } catch (IllegalArgumentException | IllegalStateException error) {
      // If the gesture cannot play, the error is logged and the farewell circle still renders.
      LogUtils.getLogger().warn("[Arcana] Dismissal gesture unavailable", error);
    }
  }

  /**
   * Expiry of presences runs before tickSurges(), so surges and sigils of players dropped this
   * tick are pruned in the same pass.
   */
  public void tick() {
    levelChanged();
    tick++;
    var mc = Minecraft.getInstance();
    var animations = PalAnimationService.INSTANCE;
    // A presence lives 80 ticks past its last packet.
    players.values().removeIf(presence -> tick - presence.tick > 80);
    pulses.values().removeIf(pulse -> tick - pulse.tick > 36);
    tickSurges();
    // Age is progress × duration plus ticks since arrival. Example: duration 40 and progress 0.5
    // received at tick 100 give 20 + 28 = 48 at tick 128, which is kept; at tick 129 the age is 49
    // > 48, so the entry is removed.
    farewells.values().removeIf(effect -> effect.value.progress() * effect.value.duration() + tick
        - effect.tick > effect.value.duration() + 8);
    // Same rule as farewells, but using the age the packet reports.
    arrivals.values().removeIf(effect -> effect.value.age() + tick - effect.tick
        > effect.value.duration() + 8);
    farewellGestures.values().removeIf(handle -> !animations.isPlaying(handle));
    // Ritual poses end with their ritual presence.
    Iterator<Map.Entry<UUID, PlaybackHandle>> it = rituals.entrySet().iterator();
    while (it.hasNext()) {
      var entry = it.next();
      var presence = players.get(entry.getKey());
      if (presence != null && presence.value.ritual()) continue;
      animations.cancel(entry.getValue());
      it.remove();
      failed.remove(entry.getKey());
    }
    // Starting new poses needs entities, so it is skipped while no level is loaded.
    if (mc.level == null) return;
    for (var entry : players.entrySet()) {
      var presence = entry.getValue();
      // A presence without the ritual flag clears the failure mark and starts no pose.
      if (!presence.value.ritual()) {
        failed.remove(entry.getKey());
        continue;
      }
      var player = mc.level.getPlayerByUUID(entry.getKey());
      if (player == null || !player.isAlive() || failed.contains(entry.getKey())) continue;
      var handle = rituals.get(entry.getKey());
      // charge is treated as the fraction of the ritual already elapsed, so a late-joining client
      // poses the player part-way through.
      float age = presence.value.charge() * presence.value.duration() + tick - presence.tick;
      // The pose is skipped when it is already playing or the ritual is over. A handle that
      // stopped early is replaced by a fresh playback.
      if (handle != null && animations.isPlaying(handle) || age >= presence.value.duration()) continue;
      try {
        // The ritual animation is 120 ticks long, stretched to the ritual's duration.
        handle = animations.play(player, "arcana:summon_ritual",
            AnimationOptions.builder().layer("arcana:ritual").priority(900)
                .speed(120.0f / presence.value.duration()).blendIn(5).blendOut(6).build());
        // Example: age 15 of a 60-tick ritual seeks to 15 × 120 / 60 = 30 ticks into the
        // animation.
        animations.seek(handle, age * 120.0f / presence.value.duration());
        rituals.put(entry.getKey(), handle);
      } catch (IllegalArgumentException | IllegalStateException error) {
        // Marked so the same start is not retried on every tick.
        failed.add(entry.getKey());
        LogUtils.getLogger().warn("[Arcana] Ritual pose unavailable", error);
      }
    }
  }

  /**
   * For each player with a presence, reads the current cast from the ability runtime. A
   * magicule-charge cast before its pose drives the preparation sigil; once the pose is reached,
   * it drives the surge.
   */
  private void tickSurges() {
    var runtime = ClientAbilityRuntime.INSTANCE;
    for (var id : players.keySet()) {
      var state = runtime.current(id);
      // Only the magicule-charge ability drives surges and sigils; any other cast counts as not
      // charging.
      var charging = state != null && "arcana:magicule_charge".equals(state.ability());
      // A cast with an opening reaches its pose at the release tick; one
      // without an opening is posed at once.
      var reached = charging
          && (!state.opening()
              || runtime.clock(state) >= state.releaseTick()
              || state.state() == AbilityState.RELEASE
              || state.state() == AbilityState.RECOVERY
              || state.instance().equals(posed.get(id)));
      // A terminal state ended before the release tick never reached the pose.
      if (charging && state.state().terminal() && state.animationTick() < state.releaseTick()) reached = false;
      // Only casts with an opening are recorded. Later frames then stay reached even if the clock
      // or state alone would not say so.
      if (charging && state.opening() && reached) posed.put(id, state.instance());
      boolean beforePose = charging && !reached;
      // The surge shows only once the pose is reached; before that the
      // preparation sigil is drawn.
      boolean on = charging && !beforePose;
      var surge = surges.get(id);
      if (on) {
        // A new surge starts when none exists or the last one has ended; a surge still active is
        // kept and updated.
        if (surge == null || surge.end >= 0) {
          // A surge still fading carries its remaining strength into the new one.
          double carry = surge == null ? 0.0 : Math.max(0.0, 1.0 - (tick - surge.end) / 10.0);
          surge = new Surge();
          surge.start = tick - (long) (8.0 * carry);
          // A fresh surge starting right at the release bursts out.
          double since = runtime.clock(state) - (state.opening() ? state.releaseTick() : 0.0f);
          // A burst needs a fresh surge, within 4 ticks of release, and either an opening or a
          // presence charge below 1.
          surge.burst = carry == 0.0
              && since < 4
              && (state.opening() || players.get(id).value.charge() < 1.0f);
          // Setting lastPulse makes the flare fire on the burst's first frame.
          if (surge.burst) surge.lastPulse = tick;
          surges.put(id, surge);
        }
        surge.tier = state.tier();
        // A pulse is counted once per cast instance, on the first tick its clock reaches the
        // release tick; pulsed blocks double counting.
        if (!state.instance().equals(surge.pulsed) && runtime.clock(state) >= state.releaseTick()) {
          surge.lastPulse = tick;
          surge.pulses++;
          surge.pulsed = state.instance();
        }
      } else if (surge != null && surge.end < 0) surge.end = tick;

      // The preparation sigil lives until the pose is reached, then fades out.
      var prepare = prepares.get(id);
      // beforePose implies a charging state, so state is non-null here. A different cast instance
      // starts a fresh sigil, with its levels reset to the floor.
      if (beforePose && !state.state().terminal()) {
        if (prepare == null || !state.instance().equals(prepare.instance)) {
          prepare = new Prepare();
          prepare.instance = state.instance();
          prepares.put(id, prepare);
        }
      } else if (prepare != null && prepare.released < 0) {
        prepare.released = tick;
        prepare.cancelled = !on;
      }
    }
    // Surges outlive their end by 12 ticks, covering the 10-tick fade.
    surges.entrySet()
        .removeIf(entry -> !players.containsKey(entry.getKey())
            || entry.getValue().end >= 0 && tick - entry.getValue().end > 12);
    // Released sigils are kept PREPARE_FADE ticks so their fade-out can finish.
    prepares.entrySet().removeIf(entry -> !players.containsKey(entry.getKey())
        || entry.getValue().released >= 0 && tick - entry.getValue().released > PREPARE_FADE);
    posed.keySet().retainAll(players.keySet());
  }

  /**
   * Defaults to radius 1 when the player has no presence.
   */
  public float circleRadius(UUID player) {
    var presence = players.get(player);
    return presence == null ? 1.0f : presence.value.circleRadius();
  }

  /**
   * Playing animations are stopped before their handles are dropped; otherwise they would keep
   * running with nothing left to cancel them.
   */
  public void clear() {
    localExplosionSeal = false;
    rituals.values().forEach(PalAnimationService.INSTANCE::stop);
    farewellGestures.values().forEach(PalAnimationService.INSTANCE::stop);
    rituals.clear();
    farewellGestures.clear();
    farewells.clear();
    arrivals.clear();
    players.clear();
    pulses.clear();
    failed.clear();
    renderedCircles.clear();
    surges.clear();
    prepares.clear();
    renderedPrepares.clear();
    posed.clear();
  }

  /**
   * One translucent emissive type per texture name, loaded from textures/arcane/<name>.png and
   * created on first use.
   */
  RenderType material(String name) {
    return materials.computeIfAbsent(name, n -> RenderType.entityTranslucentEmissive(
        ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/" + n + ".png"),
        false));
  }

  /**
   * An additive, emissive variant of a material, cached under a "+" prefix.
   */
  RenderType glow(String name) {
    // Uses additive (lightning) blending, no face culling and colour-only writes, so overlapping
    // glows brighten each other and do not write depth.
    return materials.computeIfAbsent("+" + name, n -> RenderType.create(
        "arcana_glow_" + name,
        DefaultVertexFormat.NEW_ENTITY,
        VertexFormat.Mode.QUADS,
        1536,
        false,
        true,
        RenderType.CompositeState.builder()
            .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
            .setTextureState(new RenderStateShard.TextureStateShard(
                ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/" + name + ".png"),
                false,
                false))
            .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
            .setCullState(RenderStateShard.NO_CULL)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .setOverlayState(RenderStateShard.OVERLAY)
            .createCompositeState(false)));
  }

  /**
   * The snapshots are cleared first, so they describe only this frame, even when the method
   * returns early without a level.
   */
  public void render(RenderLevelStageEvent event) {
    renderedCircles.clear();
    renderedPrepares.clear();
    var mc = Minecraft.getInstance();
    if (mc.level == null) return;
    var camera = event.getCamera().getPosition();
    // The partial tick makes clock fractional, so ages and rotations move smoothly between ticks.
    float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
    double clock = tick + partial;
    var buffers = mc.renderBuffers().bufferSource();
    // Quads are built in camera-relative coordinates under the event's current pose matrix.
    var matrix = event.getPoseStack().last().pose();
    var rotation = event.getCamera().rotation();
    int rendered = 0;
    for (var entry : players.entrySet()) {
      var entity = mc.level.getPlayerByUUID(entry.getKey());
      // The presence must match both the UUID and the entity id it was made for.
      if (entity == null || entity.getId() != entry.getValue().value.entityId()) continue;
      if (entity.isInvisible() || !entity.isAlive() || entity.isSpectator()) continue;
      // Players beyond 64 blocks are skipped.
      if (entity.distanceToSqr(camera) > 64.0 * 64.0) continue;
      // Only players that pass the filters count; the 65th qualifying player ends the loop, and
      // its own effects are not drawn.
      if (++rendered > 64) break;
      var presence = entry.getValue();
      var value = presence.value;
      // Position is interpolated with the partial tick and made relative to the camera.
      double x = Mth.lerp(partial, entity.xo, entity.getX()) - camera.x;
      double y = Mth.lerp(partial, entity.yo, entity.getY()) - camera.y;
      double z = Mth.lerp(partial, entity.zo, entity.getZ()) - camera.z;
      // The local player seen in first person.
      boolean self = entity == mc.player && mc.options.getCameraType().isFirstPerson();
      double camera2 = entity.distanceToSqr(camera);
      var prepare = prepares.get(entry.getKey());
      // The preparation sigil is drawn only within 48 blocks of the camera.
      if (prepare != null && camera2 <= 48.0 * 48.0) {
        prepare(buffers, matrix, rotation, entity, prepare, x, y, z, camera.y, clock, partial, value.soulColor(), self, camera2);
      }
      // The ward is a slowly counter-rotating ring at the feet plus four glyphs orbiting and
      // bobbing around the player.
      if (value.ward()) {
        flat(buffers.getBuffer(material("ring")), matrix, x, y + 0.08, z, 0.54, -clock * 0.012,
            0xBDA0F4, 125);
        for (int index = 0; index < 4; index++) {
          double angle = index * Math.PI / 2.0 + clock * 0.020;
          billboard(buffers.getBuffer(material("glyph_ward")), matrix, rotation,
              x + Math.cos(angle) * 0.54, y + 0.55 + Math.sin(clock * 0.04 + index) * 0.12,
              z + Math.sin(angle) * 0.54, 0.12, 0, 1, 0xBFA2F1, 170);
        }
      }
      // The local explosion-shot seal follows the current cast, then the
      // channelled spell, and clears once no cast is visible.
      if (entity == mc.player) {
        // The current cast decides first, then a non-blank channelled spell. The seal is dropped
        // only once the presence shows no visible cast, and otherwise keeps its last value.
        var localCast = ClientAbilityRuntime.INSTANCE.current(entity.getUUID());
        var channel = MagicClient.INSTANCE.text("channelSpell");
        if (localCast != null) localExplosionSeal = "arcana:explosion_shot".equals(localCast.ability());
        else if (!channel.isBlank()) localExplosionSeal = "arcana:explosion_shot".equals(channel);
        else if (!value.visibleCast()) localExplosionSeal = false;
      }
      // The seal suppresses casting circles only for the local player viewed in first person.
      boolean explosionSeal = self && localExplosionSeal;
      var castSurge = ClientAbilityRuntime.INSTANCE.current(entity.getUUID());
      // Pressure and cosmic spells draw no casting circles.
      boolean pressureSeal = castSurge != null
          && (PressureBalance.SPELLS.contains(castSurge.ability())
              || CosmicBalance.SPELLS.contains(castSurge.ability()));
      // Circles need a visible cast with at least one circle, and neither suppression may apply.
      if (value.visibleCast() && value.circles() > 0 && !explosionSeal && !pressureSeal) {
        // Age follows the ritual rule: charge × duration plus ticks since the presence arrived.
        double age = value.charge() * value.duration() + clock - presence.tick;
        // Ritual circles sit at the packet's anchor point instead of under the player, and without
        // the small lift.
        double cx = value.ritual() ? value.anchorX() - camera.x : x;
        double cy = value.ritual() ? value.anchorY() - camera.y : y + 0.015;
        double cz = value.ritual() ? value.anchorZ() - camera.z : z;
        circles(buffers, matrix, rotation, cx, cy, cz, value.circleRadius(), clock, age,
            value.duration(), value.circles(), false, value.soulColor());
        // The recorded layer count matches the count computed inside circles().
        renderedCircles.put(entry.getKey().toString(), Map.of(
            "returning", false,
            "layers", Math.min(7, value.circles() + 2),
            "radius", value.circleRadius(),
            "age", age));
      }
      var pulse = pulses.get(entry.getKey());
      if (pulse != null) {
        // Three rings start 5 ticks apart and rise 1.85 blocks over 25 ticks each. Twelve sparks
        // fade over 36 ticks, rising when enabled and falling from 1.6 when disabled.
        double age = clock - pulse.tick;
        int color = pulse.enabled ? 0xBD9DEE : 0xD78CBA;
        for (int wave = 0; wave < 3; wave++) {
          // Example: at age 15, wave 2 has wage (15 − 10) / 25 = 0.2.
          double wage = (age - wave * 5) / 25.0;
          if (wage < 0.0 || wage > 1.0) continue;
          flat(buffers.getBuffer(material("ring")), matrix, x, y + 0.03 + wage * 1.85, z,
              0.40 + Math.sin(wage * Math.PI) * 0.25, clock * 0.023 * (wave % 2 == 0 ? 1 : -1),
              color, (int) (220 * (1.0 - wage)));
        }
        for (int index = 0; index < 12; index++) {
          double wage = age / 36.0;
          double angle = index * Math.PI / 6.0 + clock * 0.008;
          double radius = 0.42 + wage * 0.40;
          billboard(buffers.getBuffer(material("spark")), matrix, rotation,
              x + Math.cos(angle) * radius, y + (pulse.enabled ? wage * 1.8 : 1.6 - wage * 1.4),
              z + Math.sin(angle) * radius, 0.09, (int) (age / 3.0 + index) % 4, 4, color,
              (int) (210 * (1.0 - wage)));
        }
      }
    }
    // Arrivals draw a rank-1 outward circle (three layers) in the packet's colour, within 64
    // blocks.
    for (var entry : arrivals.entrySet()) {
      var effect = entry.getValue();
      var value = effect.value;
      double age = value.age() + clock - effect.tick;
      if (camera.distanceToSqr(value.x(), value.y(), value.z()) > 64.0 * 64.0) continue;
      circles(buffers, matrix, rotation, value.x() - camera.x, value.y() - camera.y,
          value.z() - camera.z, value.radius(), clock, age, value.duration(), 1, false, value.color());
      renderedCircles.put(entry.getKey().toString(), Map.of(
          "returning", false,
          "arrival", true,
          "layers", 3,
          "radius", value.radius(),
          "age", age));
    }
    // Farewells draw the returning form, with age from the reported progress.
    for (var entry : farewells.entrySet()) {
      var effect = entry.getValue();
      var value = effect.value;
      double age = value.progress() * value.duration() + clock - effect.tick;
      if (camera.distanceToSqr(value.x(), value.y(), value.z()) > 64.0 * 64.0) continue;
      circles(buffers, matrix, rotation, value.x() - camera.x, value.y() - camera.y,
          value.z() - camera.z, value.radius(), clock, age, value.duration(), 1, true, value.color());
      renderedCircles.put(entry.getKey().toString(), Map.of(
          "returning", true,
          "layers", 3,
          "radius", value.radius(),
          "age", age));
    }
    // Ends every cached batch, so this frame's quads are drawn now.
    materials.values().forEach(buffers::endBatch);
  }

  /**
   * Draws stacked rotating rings, shockwaves, rising scan bands and orbiting particles. The layers
   * open one after another, and the returning form contracts and fades instead.
   */
  private void circles(
      MultiBufferSource.BufferSource buffers,
      Matrix4f matrix,
      Quaternionf rotation,
      double x,
      double y,
      double z,
      double radius,
      double clock,
      double age,
      int leaveTicks,
      int rank,
      boolean returning,
      int soulColor) {
    // Math.max(1, …) avoids dividing by zero for a zero or negative duration.
    double progress = Math.clamp(age / Math.max(1, leaveTicks), 0.0, 1.0);
    // Example: with 40 leave ticks, the returning fade starts at age 35 and reaches zero at age
    // 48.
    double fade = returning ? 1.0 - Math.clamp((age - leaveTicks + 5.0) / 13.0, 0.0, 1.0) : 1.0;
    // A returning circle contracts towards its end.
    double pace = returning ? 1.0 - 0.9 * Math.pow(Math.clamp((age - 23.0) / (leaveTicks - 15.0), 0.0, 1.0), 2.0) : 1.0;
    // Example: rank 1 gives 3 layers; any rank of 5 or more gives the cap of 7.
    int layers = Math.min(7, rank + 2);
    for (int layer = 0; layer < layers; layer++) {
      // Layer k starts at age 3k and opens over 10 + 2k ticks, so outer layers unfold later and
      // more slowly.
      double t = Math.clamp((age - layer * 3) / (10.0 + layer * 2.0), 0.0, 1.0);
      if (t <= 0.0) continue;
      // The opening curve runs from 0 at t = 0 to 1 at t = 1, overshooting slightly: t = 0.5 gives
      // 1 − 0.3 + 0.35 = 1.05.
      double open = 1.0 + 2.4 * Math.pow(t - 1.0, 3.0) + 1.4 * Math.pow(t - 1.0, 2.0);
      double scale = (0.88 + layer * 0.16) * open * pace;
      // Layer 0 lies flat just above the ground; the others stack upwards as they open and bob
      // slightly over time.
      double height = layer == 0 ? 0.010
          : layer * (0.12 + 0.15 * (1.0 - Math.pow(1.0 - t, 2.0)))
              + Math.sin(clock * 0.09 + layer) * 0.018;
      // Returning layers start stacked high and settle with progress; outward
      // layers lift and sink once over the cast.
      if (returning) height += layer * 0.40 * (1.0 - progress);
      else height += layer * 0.08 * Math.sin(progress * Math.PI);
      // Alternate layers spin in opposite directions.
      double spin = (age * 0.035 + Math.sin(age * 0.11 + layer) * 0.12 + layer * 0.62)
          * (layer % 2 == 0 ? 1 : -1);
      // Even layers are violet and odd layers gold.
      int color = layer % 2 == 0 ? 0xC3A6F5 : 0xE8C585;
      flat(buffers.getBuffer(material(layer == 0 ? "sigil" : "ring")), matrix, x, y + height, z,
          radius * scale, spin, color, (int) (210 * fade));
      // Every layer except the base carries four soul-coloured glyph stars at 78% of its radius.
      if (layer > 0) {
        for (int glyph = 0; glyph < 4; glyph++) {
          double angle = spin + glyph * Math.PI / 2.0;
          flat(buffers.getBuffer(material("glyph_star")), matrix,
              x + Math.cos(angle) * radius * scale * 0.78, y + height + 0.005,
              z + Math.sin(angle) * radius * scale * 0.78,
              radius * 0.09 * open, angle, soulColor, (int) (215 * fade));
        }
      }
    }
    // Three shockwaves 5 ticks apart each expand from 0.18 to 1.48 radius over 18 ticks while
    // fading.
    for (int wave = 0; wave < 3; wave++) {
      double p = (age - wave * 5) / 18.0;
      if (p < 0.0 || p > 1.0) continue;
      flat(buffers.getBuffer(material("ring")), matrix, x, y + 0.025 + wave * 0.018, z,
          radius * (0.18 + p * 1.30), -age * 0.07, 0xE7D4AC, (int) (190 * (1.0 - p) * fade));
    }
    // In the last third of an outward cast two sigil bands scan upwards.
    double rise = Math.clamp((progress - 2.0 / 3.0) * 3.0, 0.0, 1.0);
    if (!returning && rise > 0.0) {
      for (int band = 0; band < 2; band++) {
        // The second band trails the first by 0.25 of the scan.
        double scan = Math.clamp(rise * 1.3 - band * 0.25, 0.0, 1.0);
        flat(buffers.getBuffer(material("sigil")), matrix, x, y + 0.06 + scan * radius * 1.6, z,
            radius * (0.72 + 0.18 * scan), age * 0.04 * (band == 0 ? 1 : -1),
            0xC8B3EF, (int) (155 * (1.0 - scan * 0.7)));
      }
    }
    // Orbiting particles rise through the circle, or sink when returning,
    // on tightening orbits.
    for (int index = 0; index < 20; index++) {
      // Each particle cycles its phase in about 21 ticks, offset by its index so they stay spread
      // along the cycle.
      double phase = (age * 0.047 + index / 20.0) % 1.0;
      double angle = index * 2.399 + age * 0.055;
      double orbit = radius * (0.95 - phase * 0.36) * pace;
      double up = (returning ? 1.0 - phase : phase)
          * (0.50 + radius * (returning ? 1.3 : progress * 1.3));
      // Alpha peaks mid-cycle, ramps in over the first 6 ticks of the effect, and follows the
      // returning fade.
      int alpha = (int) (205 * Math.sin(phase * Math.PI) * fade
          * Math.clamp(age / 6.0, 0.0, 1.0));
      boolean glyph = index % 4 == 0;
      // Every fourth particle is a glyph star; the rest are sparks in the soul color.
      billboard(buffers.getBuffer(material(glyph ? "glyph_star" : "spark")), matrix, rotation,
          x + Math.cos(angle) * orbit, y + up, z + Math.sin(angle) * orbit,
          glyph ? 0.105 : 0.060, (int) (clock / 2.0 + index) % 4, glyph ? 1 : 4,
          glyph ? 0xEDD1A0 : soulColor, alpha);
    }
  }

  /**
   * Per player, the last frame's sigil levels and flags, rebuilt each render.
   */
  private final java.util.Map<String, Object> renderedPrepares = new LinkedHashMap<>();
  /**
   * Per player, the active or fading charge surge maintained by tickSurges().
   */
  private final java.util.Map<UUID, Surge> surges = new HashMap<>();
  /**
   * Per player, the preparation sigil of the current cast, pruned PREPARE_FADE ticks after
   * release.
   */
  private final java.util.Map<UUID, Prepare> prepares = new HashMap<>();
  /** Per player, the cast instance whose pose has been reached. */
  private final java.util.Map<UUID, UUID> posed = new HashMap<>();

  /**
   * released is −1 while the sigil is active; reach only grows; lead, mid and low are the drawn
   * heights above the feet, each starting at 0.02.
   */
  private static final class Prepare {
    java.util.UUID instance;
    long released = -1;
    boolean cancelled;
    boolean tracked;
    double reach;
    double lead = 0.02, mid = 0.02, low = 0.02;
    /** Animation clock of the cast, capped at its release tick. */
    double phase;
    /** Clock of the previous frame: the levels slide in time with the frame rate. */
    double last = Double.NaN;
  }

  /**
   * Smoothstep from 0 to 1 as value goes from `from` to `to`. Example: smooth(0, 4, 2) = 0.5.
   */
  private static double smooth(double from, double to, double value) {
    double t = Math.clamp((value - from) / (to - from), 0.0, 1.0);
    return t * t * (3.0 - 2.0 * t);
  }

  /**
   * Returns the fractional part of a scaled sine, a value in [0, 1) that depends only on the
   * index.
   */
  private static double hash(int index) {
    double v = Math.sin(index * 12.9898) * 43758.5453;
    return v - Math.floor(v);
  }

  /**
   * Moves each channel towards 255 by the given fraction and drops any alpha bits. Example:
   * 0x804020 with 0.5 gives 0xBF9F8F.
   */
  static int white(int rgb, double amount) {
    int r = (rgb >> 16) & 255;
    int g = (rgb >> 8) & 255;
    int b = rgb & 255;
    return ((int) (r + (255 - r) * amount) << 16) | ((int) (g + (255 - g) * amount) << 8)
        | (int) (b + (255 - b) * amount);
  }

  // Scratch buffers for the copied hand bone pose.
  private final Vector3f handPosition = new Vector3f();
  /**
   * Overwritten on each prepare() call.
   */
  private final Vector3f handScale = new Vector3f();
  private final Quaternionf handRotation = new Quaternionf();

  private static final String CHARGE = "arcana:magicule_charge";
  /**
   * Fade-out length after a successful release; a cancelled sigil uses 4 ticks.
   */
  private static final int PREPARE_FADE = 6;
  /**
   * Far enough in the past that the time since a pulse always exceeds 14, so the flare stays zero.
   */
  private static final long NEVER = -1_000_000L;

  /**
   * end is −1 while the surge is active; pulsed is the last cast instance that counted a pulse.
   */
  private static final class Surge {
    long start, end = -1, lastPulse = NEVER;
    java.util.UUID pulsed;
    int pulses, tier;
    boolean burst;
  }

  /**
   * Immutable copy of the last frame's sigil state.
   */
  public Map<String, Object> renderedPrepares() {
    return Map.copyOf(renderedPrepares);
  }

  /**
   * Draws the three-level preparation sigil that rises with the caster's hand
   * before the charge pose is reached, and fades out after release.
   */
  private void prepare(
      MultiBufferSource.BufferSource buffers,
      Matrix4f matrix,
      Quaternionf rotation,
      Player entity,
      Prepare prepare,
      double x,
      double y,
      double z,
      double cameraY,
      double clock,
      float partial,
      int color,
      boolean self,
      double camera) {
    // The cast is read again at render time, so the sigil follows the frame's partial clock
    // instead of only tick boundaries.
    var runtime = ClientAbilityRuntime.INSTANCE;
    var cast = runtime.current(entity.getUUID());
    double height = entity.getBbHeight();
    double spread = entity.getBbWidth() * 0.55 + 0.22;
    // Active means not yet released; once released, the levels stop moving and only the fade-out
    // runs.
    boolean active = prepare.released < 0;
    // The levels only follow the cast the sigil was created for; another instance leaves them
    // frozen.
    if (active && cast != null && cast.instance().equals(prepare.instance)) {
      // Example: clock 9.5, partial 0.8, speed 1 and release tick 10 give min(10, 10.3) = 10.
      prepare.phase = Math.min(cast.releaseTick(), runtime.clock(cast) + partial * cast.speed());
      // The hand bone is never tracked for first-person self, so that view always uses the
      // scripted curve.
      prepare.tracked = !self && PalAnimationService.INSTANCE.copyBonePose(
          entity, cast.visuals().marker(), partial, handPosition, handRotation, handScale);
      // Without a tracked hand bone the lead level rises along a scripted
      // curve; a tracked hand is capped by that curve for the first 4 ticks.
      double boarding = 0.80 + (height - 0.35) * smooth(0.0, 4.0, prepare.phase);
      double hand = !prepare.tracked ? boarding
          : prepare.phase < 4.0
              ? Math.min(handPosition.y - (y + cameraY), boarding)
              : handPosition.y - (y + cameraY);
      // reach never drops, so the lead level does not fall back when the hand lowers; it is
      // clamped between 0.05 and 0.70 above the head.
      prepare.reach = Math.max(prepare.reach, Math.clamp(hand, 0.05, height + 0.70));
      // The levels follow the hand with different lag and are integrated per
      // frame, so the rate is independent of the frame rate.
      double dt = Double.isNaN(prepare.last) ? 0.0 : Math.clamp(clock - prepare.last, 0.0, 2.0);
      // Example: dt 1 closes 1 − e^(−1.25) ≈ 71% of the lead's gap; mid and low each close about
      // 33% of theirs, so they trail behind.
      prepare.lead += (prepare.reach - prepare.lead) * (1.0 - Math.exp(-dt / 0.8));
      prepare.mid += (prepare.lead - prepare.mid) * (1.0 - Math.exp(-dt / 2.5));
      prepare.low += (prepare.mid - prepare.low) * (1.0 - Math.exp(-dt / 2.5));
    }
    // last is updated even after release, so a fresh measure is taken on every drawn frame.
    prepare.last = clock;
    // remaining goes from 0 to 1 over the fade. Example: 3 ticks after a successful release it is
    // 0.5.
    double remaining = active ? 0.0
        : Math.clamp((clock - prepare.released) / (prepare.cancelled ? 4 : PREPARE_FADE), 0.0, 1.0);
    double intro = smooth(0.0, 2.0, prepare.phase);
    // Example: with intro 1 and remaining 0.5, fade is 0.5^1.5 ≈ 0.35, reduced to 0.27 in first
    // person.
    double fade = intro * Math.pow(1.0 - remaining, 1.5) * (self ? 0.75 : 1.0);
    // A successful release swells the sigil to 2.3× by the end of the fade; a cancelled one keeps
    // its size.
    double inflate = prepare.cancelled ? 1.0 : 1.0 + 1.3 * remaining;
    double flash = !active && !prepare.cancelled ? 1.0 - remaining : 0.0;
    // In first person, levels near eye height fade out.
    double eye = entity.getEyeHeight();
    // Beyond 24 blocks, the glyph stars and motes are skipped and only the discs and rings are
    // drawn.
    boolean distant = camera > 24.0 * 24.0;
    // The three levels (low, mid, lead) each turn at their own speed.
    double[] levelY = {prepare.low, prepare.mid, prepare.lead};
    double[] levelW = {1.30, 1.15, 1.00};
    double[] levelV = {0.07, -0.09, 0.12};
    double[] levelA = new double[3];
    for (int layer = 0; layer < 3; layer++) {
      // In first person, a level within 0.12 of eye height is invisible and is fully visible from
      // 0.45 away.
      levelA[layer] = fade * (self ? smooth(0.12, 0.45, Math.abs(levelY[layer] - eye)) : 1.0);
    }
    for (int layer = 0; layer < 3; layer++) {
      flat(buffers.getBuffer(material("sigil")), matrix, x, y + levelY[layer], z,
          spread * levelW[layer] * inflate, clock * levelV[layer], white(color, 0.08),
          (int) (225 * levelA[layer]));
    }
    // An emissive ring over each level, flashing on a successful release.
    for (int layer = 0; layer < 3; layer++) {
      flat(buffers.getBuffer(glow("ring")), matrix, x, y + levelY[layer] + 0.004, z,
          spread * levelW[layer] * inflate * 1.10, -clock * levelV[layer] * 1.4,
          white(color, 0.30), (int) ((130 + 125 * flash) * levelA[layer]));
    }
    // Four glyph stars circling on the lead level.
    if (!distant) {
      for (int glyph = 0; glyph < 4; glyph++) {
        double angle = clock * levelV[2] + glyph * Math.PI / 2.0;
        double radius = spread * inflate * 0.82;
        flat(buffers.getBuffer(material("glyph_star")), matrix,
            x + Math.cos(angle) * radius, y + prepare.lead + 0.008,
            z + Math.sin(angle) * radius, spread * 0.16 * inflate, angle, white(color, 0.20),
            (int) (225 * levelA[2]));
      }
    }
    // Soul motes circling each level.
    if (!distant) {
      for (int layer = 0; layer < 3; layer++) {
        if (levelA[layer] <= 0.0) continue;
        double radius = spread * levelW[layer] * inflate * 1.02;
        for (int point = 0; point < 10; point++) {
          double angle = clock * levelV[layer] + point * Math.PI / 5.0;
          billboard(buffers.getBuffer(glow("soul_mote")), matrix, rotation,
              x + Math.cos(angle) * radius, y + levelY[layer] + 0.010, z + Math.sin(angle) * radius,
              0.035 + 0.025 * flash, (int) (clock / 3.0 + point) % 4, 4, white(color, 0.35),
              (int) (210 * levelA[layer]));
        }
      }
    }
    // Falling motes appear only while the sigil is still active.
    if (!distant && active) {
      // While holding, motes drift down from the lead level.
      for (int index = 0; index < 8; index++) {
        double progress = (clock * 0.07 + index / 8.0) % 1.0;
        double angle = index * 2.399 + clock * 0.04;
        double radius = spread * (1.0 - 0.20 * progress);
        billboard(buffers.getBuffer(glow("soul_mote")), matrix, rotation,
            x + Math.cos(angle) * radius, y + prepare.lead - progress * 0.70,
            z + Math.sin(angle) * radius, 0.05 * (1.0 - 0.5 * progress),
            (int) (clock / 3.0 + index) % 4, 4, white(color, 0.50),
            (int) (190 * Math.sin(progress * Math.PI) * levelA[2]));
      }
    }
    // Records the frame's sigil state, keyed by player UUID.
    renderedPrepares.put(entity.getUUID().toString(), Map.of(
        "lead", prepare.lead, "mid", prepare.mid, "low", prepare.low,
        "tracked", prepare.tracked, "phase", prepare.phase,
        "released", !active, "cancelled", prepare.cancelled, "alpha", fade));
  }

  /**
   * Draws a horizontal square with side 2 × radius, centred on the point and turned by spin about
   * the vertical axis, with the texture spanning it once.
   */
  static void flat(
      VertexConsumer buffer,
      Matrix4f matrix,
      double x,
      double y,
      double z,
      double radius,
      double spin,
      int color,
      int alpha) {
    double cs = Math.cos(spin) * radius;
    double ss = Math.sin(spin) * radius;
    vertex(buffer, matrix, x - cs + ss, y, z - ss - cs, 0, 0, color, alpha);
    vertex(buffer, matrix, x + cs + ss, y, z + ss - cs, 1, 0, color, alpha);
    vertex(buffer, matrix, x + cs - ss, y, z + ss + cs, 1, 1, color, alpha);
    vertex(buffer, matrix, x - cs - ss, y, z - ss + cs, 0, 1, color, alpha);
  }

  /**
   * Draws a square facing the camera, with half-size `size`. V selects one frame of a vertical
   * strip of `frames`; floorMod wraps negative frames, so frame 6 of 4 maps to v 0.5–0.75.
   */
  static void billboard(
      VertexConsumer buffer,
      Matrix4f matrix,
      Quaternionf rotation,
      double x,
      double y,
      double z,
      double size,
      int frame,
      int frames,
      int color,
      int alpha) {
    float v0 = (float) Math.floorMod(frame, frames) / frames;
    float v1 = v0 + 1.0f / frames;
    Vector3f right = new Vector3f((float) size, 0f, 0f).rotate(rotation);
    Vector3f up = new Vector3f(0f, (float) size, 0f).rotate(rotation);
    vertex(buffer, matrix, x - right.x - up.x, y - right.y - up.y, z - right.z - up.z, 0, v1,
        color, alpha);
    vertex(buffer, matrix, x + right.x - up.x, y + right.y - up.y, z + right.z - up.z, 1, v1,
        color, alpha);
    vertex(buffer, matrix, x + right.x + up.x, y + right.y + up.y, z + right.z + up.z, 1, v0,
        color, alpha);
    vertex(buffer, matrix, x - right.x + up.x, y - right.y + up.y, z - right.z + up.z, 0, v0,
        color, alpha);
  }

  /**
   * Every vertex is full-bright with no overlay and an upward normal; alpha is clamped to 0–255
   * because callers pass scaled values unchecked.
   */
  static void vertex(
      VertexConsumer buffer,
      Matrix4f matrix,
      double x,
      double y,
      double z,
      float u,
      float v,
      int color,
      int alpha) {
    buffer.addVertex(matrix, (float) x, (float) y, (float) z)
        .setColor(color >> 16 & 255, color >> 8 & 255, color & 255, Math.clamp(alpha, 0, 255))
        .setUv(u, v)
        .setOverlay(OverlayTexture.NO_OVERLAY)
        .setLight(LightTexture.FULL_BRIGHT)
        .setNormal(0f, 1f, 0f);
  }
}
