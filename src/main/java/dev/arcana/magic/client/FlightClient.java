package dev.arcana.magic.client;

import com.mojang.logging.LogUtils;

import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.PlaybackHandle;
import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.magic.antimagic.client.AntiMagicClient;
import dev.arcana.magic.antimagic.client.AntiMagicFormClient;
import dev.arcana.magic.eyes.client.EyeClient;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.server.WindFlight;
import dev.arcana.magic.server.WindFlightChunkGuard;
import dev.arcana.magic.server.WindFlightMotion;
import dev.arcana.util.Guard;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of the flight passives (wind flight, shadow flight and devil wings):
 * predicts the local player's flight and presents every flyer with blended
 * directional PAL clips and a looping wind sound. Horizontal velocity is split
 * into forward and sideways parts in the head-yaw frame and crossfades the
 * idle/forward/back/left/right/boost clips.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class FlightClient {
  public static final FlightClient INSTANCE = new FlightClient();

  public static final String SPELL = "arcana:wind_flight";
  public static final String SHADOW = "arcana:shadow_flight";
  public static final String DEVIL = "arcana:devil_wings";
  public static final double HARD_LIMIT = 6.0;
  private static final int BOOST_COOLDOWN = 10;

  private static final String[] CLIPS = {
    "arcana:flight_idle", "arcana:flight_forward", "arcana:flight_back",
    "arcana:flight_left", "arcana:flight_right", "arcana:flight_boost_forward",
  };
  private static final int IDLE = 0, FORWARD = 1, BACK = 2, LEFT = 3, RIGHT = 4, BOOSTED = 5;
  private static final double BLEND = 0.22;

  private boolean flying;
  private boolean boosting;
  private boolean landing;
  private String localSpell;
  private int airborne;
  private int landingTicks;
  private int sinceBoost = BOOST_COOLDOWN;

  /**
   * Last known state of a remote flyer and the tick it arrived.
   */
  private record Remote(boolean flying, boolean boosting, boolean shadow, long tick) {
  }

  private final Map<UUID, Remote> remotes = new HashMap<>();

  /**
   * The presentation of a single flyer — local and remote alike.
   */
  private static final class Flyer {
    final PlaybackHandle[] clips = new PlaybackHandle[CLIPS.length];
    final boolean[] missing = new boolean[CLIPS.length];
    final double[] weights = new double[CLIPS.length];
    double boost, speed;
    Vec3 last;
    boolean boosting;
    boolean suspended;
    boolean shadow;
    FlightSound sound;
    long soundRetry;
    /**
     * {@link PalAnimationService#generation()} at which {@link #clips} were started.
     */
    int generation = -1;
  }

  private final Map<UUID, Flyer> flyers = new HashMap<>();
  private long tick;

  private FlightClient() {
  }

  @SubscribeEvent
  public static void before(final ClientTickEvent.Pre event) {
    Guard.run("Wind Flight (client)", INSTANCE::tickLocal);
  }

  @SubscribeEvent
  public static void after(final ClientTickEvent.Post event) {
    Guard.run("Wind Flight (client)", INSTANCE::tickFlyers);
  }

  /**
   * Cancels jump and sneak input while flying.
   */
  @SubscribeEvent
  public static void input(final MovementInputUpdateEvent event) {
    Guard.run("Wind Flight (client)", () -> INSTANCE.suppress(event));
  }

  @SubscribeEvent
  public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
    Guard.always("Wind Flight (client)", INSTANCE::clear);
  }

  /**
   * Whether flight yields to water, lava, riding, swimming or creative flight.
   */
  private static boolean suspended(final Player player) {
    // the local player's creative flight takes precedence
    return player.isInWater()
        || player.isInLava()
        || player.isPassenger()
        || player.isSwimming()
        || (player == Minecraft.getInstance().player
        && player.getAbilities().flying);
  }

  /**
   * Whether the local player is flying with client predictions.
   */
  public static boolean active(final LocalPlayer player) {
    return INSTANCE.flying
        && !INSTANCE.landing
        && player.isAlive()
        && !player.isSpectator()
        && !suspended(player);
  }

  /**
   * Applies a predicted drive to the local body.
   */
  public static void travel(final LocalPlayer player, final Vec3 input) {
    INSTANCE.fly(player, input);
  }

  /**
   * Consumes the remote presence state.
   */
  public void presence(final MagicPackets.Presence p) {
    remotes.put(p.player(), new Remote(p.flying(), p.boosting(), p.shadowFlight(), tick));
  }

  /**
   * Forcibly exits the local flight.
   */
  public void takeoff() {
    if (flying) {
      flying = false;
      landing = false;
      boosting = false;
    }
  }

  /**
   * Whether the local flight has touched down and is waiting to end.
   */
  public boolean landing() {
    return flying && landing;
  }

  private static String selectedSpell() {
    final String spell = INSTANCE.localSpell;
    return spell == null ? SPELL : spell;
  }

  /**
   * Flight power of the selected spell, never below one.
   */
  private static double power() {
    if (DEVIL.equals(selectedSpell())) return Math.max(1.0, AntiMagicFormClient.localWingPower());
    return Math.max(
        1.0, MagicClient.INSTANCE.mastery(selectedSpell(), "power"));
  }

  /**
   * Quality tier of the selected spell.
   */
  private static int tier() {
    // devil wings always fly at tier 2
    if (DEVIL.equals(selectedSpell())) return 2;
    return MagicClient.INSTANCE.tier(selectedSpell());
  }

  private void tickLocal() {
    final var mc = Minecraft.getInstance();
    final var player = mc.player;
    if (player == null || mc.level == null) {
      flying = false;
      localSpell = null;
      return;
    }
    if (mc.isPaused()) return;
    // shadow flight takes precedence over wind flight, then devil wings
    final String wanted = MagicClient.INSTANCE.has("passives", SHADOW) ? SHADOW
        : MagicClient.INSTANCE.has("passives", SPELL) ? SPELL
        : MagicClient.INSTANCE.has("passives", DEVIL) ? DEVIL : null;
    final var on = wanted != null && player.isAlive() && !player.isSpectator();
    if (on && !flying) {
      flying = true;
      landing = false;
      localSpell = wanted;
      airborne = 0;
      // Starting at the cooldown value makes the very first sprint press able to kick.
      sinceBoost = BOOST_COOLDOWN;
      final var velocity = player.getDeltaMovement();
      // lift off with the takeoff impulse in this tick
      player.setDeltaMovement(
          velocity.x, Math.max(velocity.y, 0.0)
              + WindFlightMotion.takeoff(player.onGround(),
              MagicClient.INSTANCE.flightSpeedMultiplier()),
          velocity.z);
      if (player.isFallFlying()) player.stopFallFlying();
    } else if (on && !wanted.equals(localSpell)) {
      localSpell = wanted;
      // switching spell mid-flight keeps flying under the new spell
      landing = false;
      landingTicks = 0;
      airborne = 0;
      sinceBoost = BOOST_COOLDOWN;
    } else if (!on && flying) {
      flying = false;
      landing = false;
      localSpell = null;
      // The server is told that boosting ended whenever flight stops while boosting, so it does
      // not keep a stale boost.
      if (boosting) {
        boosting = false;
        send(false, false);
      }
    }
    if (!flying) return;
    if (landing) {
      // While the player waits on the ground, the passive-off request is sent again every 20 ticks
      // until the flight ends.
      if ((++landingTicks) % 20 == 0) {
        MagicClient.INSTANCE.send(MagicPackets.Action.PASSIVE_OFF, localSpell);
      }
      return;
    }
    airborne++;
    sinceBoost++;
    // react only when the sprint key changes state
    final boolean sprint = mc.options.keySprint.isDown();
    // The boost state follows the sprint key, and the server is told only when that key changes
    // state. A kick fires only on the press, after the cooldown, and when enough magicule or held
    // anti-magic is available.
    if (sprint != boosting) {
      boosting = sprint;
      final boolean triggered = sprint && sinceBoost >= BOOST_COOLDOWN
          && (DEVIL.equals(localSpell)
          ? AntiMagicClient.held() >= AntiMagicFormClient.localKick()
          : MagicClient.INSTANCE.number("magicule") >= burstCost());
      if (triggered) {
        // Resetting the counter starts the BOOST_COOLDOWN of 10 ticks before the next kick can
        // fire.
        sinceBoost = 0;
        player.setDeltaMovement(player.getDeltaMovement().add(
            player.getLookAngle().scale(
                WindFlightMotion.kick(power(), MagicClient.INSTANCE.flightSpeedMultiplier()
                ))));
      }
      send(sprint, triggered);
    }
    // Touching ground only counts as landing after more than six airborne ticks, so the takeoff
    // tick and the next few on the ground do not end the flight at once.
    if (player.onGround() && airborne > 6) {
      landing = true;
      landingTicks = 0;
      if (boosting) {
        boosting = false;
        send(false, false);
      }
      MagicClient.INSTANCE.send(MagicPackets.Action.PASSIVE_OFF, localSpell);
    }
  }

  /**
   * Magicule of one burst — from the active quality tier and level discount.
   */
  private static double burstCost() {
    final int level = (int) MagicClient.INSTANCE.mastery(selectedSpell(), "level");
    // The burst cost is indexed by tier and scaled by the level relief. The tier index comes from
    // tier(), which is always 2 for devil wings.
    return WindFlight.BURST[tier()] * WindFlight.relief(level);
  }

  private static void send(final boolean boost, final boolean kick) {
    // only while connected to a server
    if (Minecraft.getInstance().getConnection() != null)
      PacketDistributor.sendToServer(new MagicPackets.FlightInput(boost, kick));
  }

  private void suppress(final MovementInputUpdateEvent event) {
    // Jump and sneak are cancelled only while the prediction is active. fly then reads the raw
    // keys directly for climb and descent.
    if (event.getEntity() instanceof LocalPlayer player && active(player)) {
      event.getInput().jumping = false;
      event.getInput().shiftKeyDown = false;
    }
  }

  /**
   * Moves the local player by the predicted flight velocity; jump rises, sneak sinks.
   */
  private void fly(final LocalPlayer player, final Vec3 input) {
    final var keys = Minecraft.getInstance().options;
    final double vertical = (keys.keyJump.isDown() ? 1 : 0) - (keys.keyShift.isDown() ? 1 : 0);
    final var motion = WindFlightMotion.step(
        player.getDeltaMovement(), player.getLookAngle(), input, player.getYRot(),
        vertical, boosting, power(), tier(),
        MagicClient.INSTANCE.flightSpeedMultiplier());
    // The motion is restrained by the eye effects before it is applied.
    final var target = EyeClient.restrain(motion, player.onGround(), true);
    player.setDeltaMovement(target);
    // do not move into chunks that are not loaded locally
    if (!WindFlightChunkGuard.ready(player.getBoundingBox(),
        target.x, target.y, target.z,
        (cx, cz) -> player.level().hasChunk(cx, cz))) {
      player.resetFallDistance();
      return;
    }
    player.move(MoverType.SELF, target);
    player.resetFallDistance();
    player.walkAnimation.update(0f, 0.4f);
  }

  /**
   * Whether the player is flying — local state for ourselves, replicated state for others.
   */
  private boolean flying(final Player player) {
    // The local player uses the predicted state, because remote presence updates are only received
    // for other players.
    if (player == Minecraft.getInstance().player) return flying;
    final var remote = remotes.get(player.getUUID());
    return remote != null && remote.flying;
  }

  private boolean boosting(final Player player) {
    if (player == Minecraft.getInstance().player) return boosting;
    final var remote = remotes.get(player.getUUID());
    return remote != null && remote.boosting;
  }

  /**
   * Whether the player is flying with shadow flight.
   */
  public boolean shadow(final Player player) {
    if (player == Minecraft.getInstance().player) return flying && SHADOW.equals(localSpell);
    final var remote = remotes.get(player.getUUID());
    return remote != null && remote.flying && remote.shadow;
  }

  /**
   * Shadow flight lookup by player id in the current level.
   */
  public boolean shadow(final UUID uuid) {
    final var level = Minecraft.getInstance().level;
    final var player = level == null ? null : level.getPlayerByUUID(uuid);
    return player != null && shadow(player);
  }

  private void tickFlyers() {
    final var mc = Minecraft.getInstance();
    final var level = mc.level;
    if (level == null) return;
    if (mc.isPaused()) return;
    tick++;
    // Remote state older than 40 ticks is dropped, so a flyer whose presence updates stop arriving
    // is no longer treated as flying.
    remotes.values().removeIf(remote -> tick - remote.tick > 40L);

    final var active = new HashSet<UUID>();
    for (final AbstractClientPlayer player : level.players()) {
      if (!player.isAlive() || !flying(player)) continue;
      active.add(player.getUUID());
      // a failing flyer must not stop the presentation of the others
      try {
        animate(player, flyers.computeIfAbsent(player.getUUID(), id -> new Flyer()));
      } catch (final RuntimeException e) {
        LogUtils.getLogger().error("[Arcana] Flight presentation failed", e);
      }
    }
    // stop flyers that are no longer flying or no longer present
    final var gone = flyers.entrySet().iterator();
    while (gone.hasNext()) {
      final var entry = gone.next();
      // Flyers absent from this tick's active set lose their clips and sound, whether they landed,
      // died or left the level.
      if (!active.contains(entry.getKey())) {
        stop(entry.getValue());
        gone.remove();
      }
    }
  }

  private void animate(final Player player, final Flyer flight) {
    final var mc = Minecraft.getInstance();
    final var palette = PalAnimationService.INSTANCE;
    // A new animation generation invalidates the earlier failures, so every clip is tried again.
    if (flight.generation != palette.generation()) {
      flight.generation = palette.generation();
      Arrays.fill(flight.missing, false);
    }
    final var position = player.position();
    final var velocity = player == mc.player
        ? player.getDeltaMovement()
        : flight.last == null ? Vec3.ZERO : position.subtract(flight.last);
    flight.last = position;
    flight.speed = velocity.length();
    flight.boosting = boosting(player);
    flight.suspended = suspended(player);
    flight.shadow = shadow(player);
    // shadow flight plays no flight clips: cancel them all
    if (flight.shadow) {
      for (int i = 0; i < CLIPS.length; i++) {
        if (flight.clips[i] != null) {
          palette.cancel(flight.clips[i]);
          flight.clips[i] = null;
        }
        flight.weights[i] = 0;
      }
      flight.boost = 0;
      sound(mc, player, flight);
      return;
    }
    final double[] targets = new double[CLIPS.length];
    if (!flight.suspended) {
      // the body turns with the head
      player.yBodyRot = player.getYHeadRot();
      // split horizontal velocity into forward and sideways parts in the head-yaw frame
      final float rad = player.getYHeadRot() * ((float) Math.PI / 180f);
      // Forward lies along (-sin yaw, cos yaw) and positive lateral along (cos yaw, sin yaw). At
      // yaw 0, a velocity of (0, 0, 1) is purely forward and (1, 0, 0) is purely positive lateral,
      // which counts toward the left clip.
      final double forward = -velocity.x * Mth.sin(rad) + velocity.z * Mth.cos(rad);
      final double lateral = velocity.x * Mth.cos(rad) + velocity.z * Mth.sin(rad);
      final double planar = Math.hypot(forward, lateral);
      // slow drift below 0.04 stays idle
      final double moving = smooth(0.04, 0.3, planar);
      // The 1e-6 keeps the division defined at zero speed. The directional targets then split the
      // moving share by the absolute forward and sideways parts.
      final double sum = Math.abs(forward) + Math.abs(lateral) + 1e-6;
      targets[IDLE] = 1.0 - moving;
      targets[FORWARD] = moving * Math.max(0, forward) / sum;
      targets[BACK] = moving * Math.max(0, -forward) / sum;
      targets[LEFT] = moving * Math.max(0, lateral) / sum;
      targets[RIGHT] = moving * Math.max(0, -lateral) / sum;
      // The boost share eases toward one only while boosting with a positive forward speed,
      // closing 35% of the gap each tick. After one boosted tick from zero it is 0.35, and after
      // two it is 0.5775.
      flight.boost += ((flight.boosting && forward > 0 ? 1 : 0) - flight.boost) * 0.35;
      targets[BOOSTED] = targets[FORWARD] * flight.boost;
      // Boosting moves weight from forward into the boosted clip, so their sum stays at the
      // unboosted forward weight.
      targets[FORWARD] *= 1.0 - flight.boost;
    }
    for (int i = 0; i < CLIPS.length; i++) {
      // Each weight closes 22% of the gap to its target per tick, so clips crossfade over several
      // ticks instead of switching at once.
      flight.weights[i] += (targets[i] - flight.weights[i]) * BLEND;
    }

    // (re)start clips that are not playing; unavailable clips are skipped until the generation changes
    final boolean[] started = new boolean[CLIPS.length];
    for (int i = 0; i < CLIPS.length; i++) {
      // A clip marked missing is not retried until the generation changes. This avoids a failing
      // play call and a warning on every tick.
      if (flight.missing[i] || flight.clips[i] != null && palette.isPlaying(flight.clips[i]))
        continue;
      try {
        flight.clips[i] = palette.play(player, CLIPS[i], AnimationOptions.builder()
            .layer("arcana:flight_" + i).priority(700 + i).loop(true)
            .blendIn(0).blendOut(6).firstPerson(false).build());
        started[i] = true;
      } catch (final IllegalArgumentException | IllegalStateException e) {
        flight.missing[i] = true;
        LogUtils.getLogger()
            .warn("[Arcana] Flight clip {} unavailable: {}", CLIPS[i], e.getMessage());
      }
    }
    // layered weights: each clip is weighted against the mass accumulated below it,
    // with any shortfall of the total counted into the bottom layer
    double sum = 0.0;
    for (double w : flight.weights) sum += w;
    // Any shortfall of the total below one is credited to the bottom layer first. Without it, a
    // lone small weight would divide by itself and play at full strength.
    double remaining = Math.max(0.0, 1.0 - sum);
    for (int i = 0; i < CLIPS.length; i++) {
      remaining += flight.weights[i];
      if (flight.clips[i] == null) continue;
      // Each clip's weight is taken relative to the mass of itself and every layer below it, so a
      // higher layer blends over the ones beneath. For example, with weights idle 0.5 and forward
      // 0.5, idle gets 0.5/0.5 = 1 and forward gets 0.5/1.0 = 0.5, so the two end up evenly mixed.
      final float local = (float) (remaining > 1.0E-6 ? flight.weights[i] / remaining : 0.0);
      palette.setWeight(flight.clips[i], local);
      // The setWeight call is repeated on a clip that was just started in this tick.
      if (started[i]) palette.setWeight(flight.clips[i], local);
    }
    sound(mc, player, flight);
  }

  private void sound(final Minecraft mc, final Player player, final Flyer flight) {
    if (flight.shadow) {
      if (flight.sound != null) {
        flight.sound.end();
        flight.sound = null;
      }
      return;
    }
    final var audible = mc.getSoundManager();
    // If either the players or master volume is zero, the loop is ended rather than kept silent.
    final var playAudio = mc.options.getSoundSourceVolume(SoundSource.PLAYERS) > 0.0F
        && mc.options.getSoundSourceVolume(SoundSource.MASTER) > 0.0F;
    if (!playAudio) {
      if (flight.sound != null) {
        flight.sound.end();
        flight.sound = null;
      }
      return;
    }
    // A sound that stopped or was dropped by the sound manager is recreated at most once every 20
    // ticks. This prevents a restart on every tick when playback keeps failing.
    if ((flight.sound == null || flight.sound.isStopped() || !audible.isActive(flight.sound))
        && tick >= flight.soundRetry) {
      if (flight.sound != null) flight.sound.end();
      flight.sound = new FlightSound(player, flight);
      audible.play(flight.sound);
      flight.soundRetry = tick + 20L;
    }
  }

  private static void stop(final Flyer flight) {
    for (final var handle : flight.clips) {
      if (handle != null) PalAnimationService.INSTANCE.cancel(handle);
    }
    if (flight.sound != null) flight.sound.end();
  }

  private static double smooth(final double from, final double to, final double value) {
    final double x = Math.clamp((value - from) / (to - from), 0.0, 1.0);
    return x * x * (3.0 - 2.0 * x);
  }

  /**
   * Whether the local player is flying and not landing.
   */
  public boolean flyingLocally() {
    return flying && !landing;
  }

  /**
   * Field of view scale that widens with flight speed and narrows while drawing a bow.
   */
  public float fov(final Player player) {
    final var flight = flyers.get(player.getUUID());
    final double speed = flight != null && !flight.suspended ? flight.speed : 0.0;
    // The field of view widens by 0.09 per unit of speed, up to a cap of 0.3. For example, a speed
    // of 2 gives 1.18.
    float fov = (float) (1.0 + Math.min(0.3, speed * 0.09));
    // drawing a bow narrows the view, fully after 20 ticks
    if (player.isUsingItem() && player.getUseItem().is(Items.BOW)) {
      final float pull = Math.min(1f, player.getTicksUsingItem() / 20.0F);
      // At full pull the view is narrowed by 15%, so 1.3 becomes 1.105.
      fov *= 1f - pull * pull * 0.15f;
    }
    // scaled by the FOV effects option
    return Mth.lerp(
        Minecraft.getInstance().options.fovEffectScale().get().floatValue(), 1f, fov);
  }

  /**
   * UUIDs with an existing presentation.
   */
  public Set<UUID> flyerIds() {
    return Set.copyOf(flyers.keySet());
  }

  /**
   * Measured speed of a flyer's presentation.
   */
  public double speed(final UUID uuid) {
    final var flight = flyers.get(uuid);
    return flight == null ? 0.0 : flight.speed;
  }

  /**
   * Whether a presented flyer is boosting.
   */
  public boolean boosting(final UUID uuid) {
    final var flight = flyers.get(uuid);
    return flight != null && flight.boosting;
  }

  /**
   * Whether a presented flyer's flight is suspended.
   */
  public boolean suspended(final UUID uuid) {
    final var flight = flyers.get(uuid);
    return flight != null && flight.suspended;
  }

  public void clear() {
    flyers.values().forEach(FlightClient::stop);
    flyers.clear();
    remotes.clear();
    flying = false;
    boosting = false;
    landing = false;
    localSpell = null;
  }

  /**
   * Flight state for debugging: local prediction, spell, velocity and
   * per-flyer clip weights and sound.
   */
  public Map<String, Object> debug() {
    final var out = new LinkedHashMap<String, Object>();
    final var player = Minecraft.getInstance().player;
    out.put("flying", flying);
    out.put("landing", landing);
    out.put("boosting", boosting);
    out.put("shadow", SHADOW.equals(localSpell));
    out.put("spell", localSpell == null ? "" : localSpell);
    out.put("power", power());
    out.put("tier", tier());
    out.put("speedMultiplier", MagicClient.INSTANCE.flightSpeedMultiplier());
    if (player != null) {
      final var vl = player.getDeltaMovement();
      out.put("velocity", List.of(vl.x, vl.y, vl.z));
      out.put("onGround", player.onGround());
    }
    final var each = new LinkedHashMap<String, Object>();
    flyers.forEach((uuid, fl) -> {
      final var weights = new LinkedHashMap<String, Object>();
      for (int i = 0; i < CLIPS.length; i++) {
        // substring(7) drops the leading "arcana:" from each clip name.
        weights.put(CLIPS[i].substring(7), Math.round(fl.weights[i] * 1000) / 1000.0);
      }
      each.put(uuid.toString(), Map.of(
          "speed", fl.speed, "boosting", fl.boosting, "suspended", fl.suspended, "weights", weights,
          "sound", fl.sound == null ? Map.of() : fl.sound.debug()));
    });
    out.put("flyers", each);
    return out;
  }

  /**
   * Looping wind sound that follows a flyer.
   */
  private static final class FlightSound extends AbstractTickableSoundInstance {
    private final Player player;
    private final Flyer flight;

    FlightSound(final Player player, final Flyer flight) {
      // The local player hears the elytra sound, while others hear the breeze whirl.
      super(player == Minecraft.getInstance().player ? SoundEvents.ELYTRA_FLYING
              : SoundEvents.BREEZE_WHIRL,
          SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
      this.player = player;
      this.flight = flight;
      this.looping = true;
      this.delay = 0;
      // start almost silent; tick sets the real volume
      this.volume = 0.01F;
      this.x = player.getX();
      this.y = player.getY();
      this.z = player.getZ();
      this.attenuation = SoundInstance.Attenuation.LINEAR;
      this.relative = false;
    }

    @Override
    public void tick() {
      // A removed player stops the loop by itself, without waiting for tickFlyers.
      if (player.isRemoved()) {
        stop();
        return;
      }
      x = player.getX();
      y = player.getY();
      z = player.getZ();
      // Volume rises from a speed of 0.12 and reaches its cap of 0.85 at about 1.52. The 0.01
      // floor keeps the instance alive so it is not dropped.
      volume = flight.suspended ? 0.01F
          : (float) Math.clamp((flight.speed - 0.12) / 1.4, 0.01, 1.0) * 0.85F;
      // pitch rises with speed
      pitch = (float) (0.75 + Math.min(0.6, flight.speed * 0.25));
    }

    @Override
    public boolean canStartSilent() {
      // Lets the near-silent start, at volume 0.01, still begin playing.
      return true;
    }

    void end() {
      stop();
    }

    Map<String, Object> debug() {
      return Map.of("event", getLocation().toString(), "sample", sound == null ? ""
              : sound.getLocation().toString(), "position", List.of(x, y, z), "relative",
          relative, "attenuation", attenuation.name(), "volume", sound == null ? 0F : getVolume(),
          "active", Minecraft.getInstance().getSoundManager().isActive(this));
    }
  }
}
