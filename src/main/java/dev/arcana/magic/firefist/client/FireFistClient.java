/*
 * Keeps a client-side table of players whose hands are lit, fed by the presence and punch
 * receivers registered at setup, and a short queue of recent punch bursts. The tick handler
 * advances a private clock in ticks, expires entries, spawns embers and eases the off-hand raise.
 * The world render pass turns the table and queue into layered billboards, sheets, tongues and
 * rings, flushing each material batch in a fixed order. For the local player's first-person view,
 * three hand-render listeners cooperate across one frame: the main-hand listener captures the fist
 * position, and the off-hand listeners draw flames and replace the empty off hand. All state is
 * static and is wiped whenever the client level changes, on logout or on resource reload.
 */
package dev.arcana.magic.firefist.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.fire.client.FireDebug;
import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.fire.client.FireHands;
import dev.arcana.magic.firefist.FireFistBalance;
import dev.arcana.magic.firefist.FireFistRules;
import dev.arcana.magic.firefist.FireFistVisuals;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.WildShape;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client side of Fire Fist.
 *
 * <p>Tracks which players have lit hands from the presence and punch messages, draws their
 * flames and punch bursts in the world, and draws the local player's first-person fists.
 * While the off hand is empty it cancels the off-hand render and raises a burning fist in
 * its place; an empty main hand gets a glow and flames over its arm.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class FireFistClient {

  /**
   * Holds only static handlers and state, so it is never instantiated.
   */
  private FireFistClient() {
  }

  /**
   * Label passed to every Guard and GuardClient call, so all effect code here shares one guard
   * name.
   */
  private static final String EFFECTS = "Fire Fist (effects)";

  /**
   * Hooks the receivers and the debug snapshot inside enqueueWork, which runs them on the main
   * thread after setup rather than on a parallel loading thread.
   */
  @SubscribeEvent
  public static void setup(FMLClientSetupEvent event) {
    event.enqueueWork(() -> {
      // Presence messages go to presence and punch messages go to punch; both later mutate the
      // shared static state read by the tick and render handlers.
      FireFistVisuals.clientReceivers(FireFistClient::presence, FireFistClient::punch);
      FireDebug.register("fire_fist", FireFistClient::debug);
    });
  }

  /**
   * Drops all tracked hands and bursts on logout so nothing from the old session is drawn or
   * ticked against the next world.
   */
  @SubscribeEvent
  public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
    // Guard.always is used here instead of Guard.run, so the wipe is not gated the way the
    // per-tick and per-frame work is.
    Guard.always(EFFECTS, FireFistClient::clear);
  }

  /**
   * Registers a reload listener that clears the effect state after every resource reload.
   */
  @SubscribeEvent
  public static void reload(RegisterClientReloadListenersEvent event) {
    // The clear is posted with execute so it runs on the client thread that owns HANDS and BURSTS,
    // not on the reload worker.
    event.registerReloadListener((ResourceManagerReloadListener) manager ->
        Minecraft.getInstance().execute(FireFistClient::clear));
  }

  /**
   * Resets every per-world field but not ticks, frame or the jab fields, so the effect clock keeps
   * counting across worlds while start and stop stamps are discarded with the hands.
   */
  private static void clear() {
    HANDS.clear();
    BURSTS.clear();
    level = null;
    raiseO = 0;
    raise = 0;
    mainFist = null;
  }

  /**
   * Called at the top of each entry point; a switch of level, including to or from null, clears
   * everything and then records the new level, so stale entity ids never resolve against another
   * world.
   */
  private static void levelChanged() {
    ClientLevel now = Minecraft.getInstance().level;
    if (level != now) {
      clear();
      level = now;
    }
  }

  /** The local player's lit tier, or -1 when the hands are not lit. */
  public static int localTier() {
    LocalPlayer local = Minecraft.getInstance().player;
    if (local == null) {
      return -1;
    }
    // Reads the table without calling levelChanged, so it reports whatever is stored until the
    // next tick or message.
    Hands hands = HANDS.get(local.getUUID());
    return hands != null && hands.active ? hands.tier : -1;
  }

  /**
   * Applies one presence message; messages for a dimension other than the current level's are
   * ignored.
   */
  private static void presence(FireFistVisuals.Presence value) {
    levelChanged();
    // Requires both a loaded level and a matching dimension id.
    if (level == null || !level.dimension().location().equals(value.dimension())) {
      return;
    }
    Hands hands = HANDS.get(value.player());
    if (value.active()) {
      // A light-up counts as fresh when the player is new, was unlit, or comes back with a
      // different entity id; only a fresh start restarts the intensity curve and the ignition
      // clash.
      boolean fresh = hands == null || !hands.active || hands.entityId != value.entityId();
      if (hands == null) {
        // The map keeps insertion order, so this evicts the earliest-inserted player until there
        // is room; the table never holds more than MAX_PLAYERS entries.
        while (HANDS.size() >= MAX_PLAYERS) {
          HANDS.remove(HANDS.keySet().iterator().next());
        }
        hands = new Hands();
        HANDS.put(value.player(), hands);
      }
      if (fresh) {
        hands.start = ticks;
        hands.ignite = value.ignite();
        // With ignite false the clash is marked done, so tickGuarded never fires it for this
        // start.
        hands.clashDone = !value.ignite(); // no wind-up clash without ignition
      }
      hands.active = true;
      hands.entityId = value.entityId();
      hands.tier = value.tier();
      hands.level = value.level();
      // Repeated active messages only refresh seen, tier and level; tickGuarded uses seen to time
      // out a player whose stop message never arrives.
      hands.seen = ticks; // missed-stop guard
    } else if (hands != null && hands.active) {
      hands.active = false;
      hands.stopped = ticks;
      snuff(value.entityId());
    }
  }

  /**
   * Extinguish puff on toggle-off. Particles only; no flame sound. Skipped for a player seen
   * in first person, whose hands aren't in the world view.
   */
  private static void snuff(int entityId) {
    if (level == null || !(level.getEntity(entityId) instanceof Player player)) {
      return;
    }
    if (FireHands.firstPersonView(player)) {
      return;
    }
    // Each hand bone found yields six drifting smoke particles and two small flames rising
    // straight up; a bone with no position is skipped.
    for (String bone : new String[] {"right_hand", "left_hand"}) {
      Vec3 hand = FireHands.position(player, bone).orElse(null);
      if (hand == null) {
        continue;
      }
      for (int i = 0; i < 6; i++) {
        level.addParticle(ParticleTypes.SMOKE, hand.x, hand.y, hand.z,
            (RANDOM.nextDouble() - 0.5) * 0.03, 0.04, (RANDOM.nextDouble() - 0.5) * 0.03);
      }
      for (int i = 0; i < 2; i++) {
        level.addParticle(ParticleTypes.SMALL_FLAME, hand.x, hand.y, hand.z, 0, 0.03, 0);
      }
    }
  }

  /**
   * Queues a burst for drawing, flares the punching hand, and spawns sparks by kind when the punch
   * is close to the camera.
   */
  private static void punch(FireFistVisuals.Punch value) {
    levelChanged();
    if (level == null || !level.dimension().location().equals(value.dimension())) {
      return;
    }
    Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    // Bursts more than 64 blocks from the camera are dropped outright and never queued.
    if (eye.distanceToSqr(value.at()) > 64 * 64) {
      return;
    }
    // The deque holds at most MAX_BURSTS entries; the oldest is dropped first.
    while (BURSTS.size() >= MAX_BURSTS) {
      BURSTS.removeFirst();
    }
    BURSTS.addLast(new Burst(value, ticks));
    Hands punching = HANDS.get(value.player());
    if (punching != null && level.getEntity(value.entityId()) instanceof Player player) {
      // True when the left arm swung: off hand with right main arm, or main hand with left main
      // arm. Index 1 matches left_hand in the bone order used by drawWorld, where index 0 is
      // right_hand.
      boolean leftSwing = (player.swingingArm == InteractionHand.OFF_HAND)
          == (player.getMainArm() == HumanoidArm.RIGHT);
      punching.flare[leftSwing ? 1 : 0] = ticks;
      if (player == Minecraft.getInstance().player) {
        // Stamping the local player's punch drives the flash factor in fpScale for the next five
        // ticks.
        localFlash = (int) ticks;
      }
    }
    // Sparks only for nearby bursts.
    if (eye.distanceToSqr(value.at()) > 32 * 32) {
      return;
    }
    Vec3 at = value.at();
    Vec3 out = value.direction();
    // Kinds 4 and 5 get small fixed puffs; every other kind sprays flames along the punch
    // direction.
    switch (value.kind()) {
      case 4 -> {
        for (int i = 0; i < 5; i++) {
          level.addParticle(ParticleTypes.SMALL_FLAME, at.x, at.y, at.z,
              (RANDOM.nextDouble() - 0.5) * 0.1, 0.05, (RANDOM.nextDouble() - 0.5) * 0.1);
        }
      }
      case 5 -> {
        for (int i = 0; i < 6; i++) {
          level.addParticle(ParticleTypes.CLOUD, at.x, at.y, at.z,
              (RANDOM.nextDouble() - 0.5) * 0.08, 0.06, (RANDOM.nextDouble() - 0.5) * 0.08);
        }
      }
      default -> {
        // Kind 2 gives 18 sparks, kind 1 gives 14, any other kind 9; every third spark uses the
        // larger flame particle.
        int sparks = value.kind() == 2 ? 18
            : value.kind() == 1 ? 14 : 9;
        for (int i = 0; i < sparks; i++) {
          Vec3 jitter = new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian(),
              RANDOM.nextGaussian()).scale(0.12);
          Vec3 vel = out.scale(0.12 + RANDOM.nextDouble() * 0.18).add(jitter);
          level.addParticle(i % 3 == 0 ? ParticleTypes.FLAME : ParticleTypes.SMALL_FLAME,
              at.x, at.y, at.z, vel.x, vel.y + 0.02, vel.z);
        }
        // Only kind 3 skips the single lava pop.
        if (value.kind() != 3) {
          level.addParticle(ParticleTypes.LAVA, at.x, at.y, at.z, 0, 0, 0);
        }
      }
    }
  }

  /**
   * Advances the effect clock, expires stale hands and bursts, drops embers off lit fists
   * and eases the off-hand raise.
   */
  @SubscribeEvent
  public static void clientTick(ClientTickEvent.Post event) {
    // Guard.run wraps the tick work so that its handling of the EFFECTS label applies to it.
    Guard.run(EFFECTS, FireFistClient::tickGuarded);
  }

  /**
   * Does nothing while the level is missing or the game is paused, so ticks, and with it every
   * age, freezes during a pause.
   */
  private static void tickGuarded() {
    levelChanged();
    Minecraft mc = Minecraft.getInstance();
    if (level == null || mc.isPaused()) {
      return;
    }
    ticks++;
    // Swings the off hand one tick after a jab that suppressed the main-hand swing; see jab.
    if (pendingOffSwing) {
      pendingOffSwing = false;
      if (mc.player != null) { mc.player.swing(InteractionHand.OFF_HAND); }
    }
    Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
    Iterator<Map.Entry<UUID, Hands>> it = HANDS.entrySet().iterator();
    while (it.hasNext()) {
      Hands hands = it.next().getValue();
      if (hands.active && ticks - hands.seen > 120) {
        // Toggle-off packet lost: the visual winds down on its own.
        hands.active = false;
        hands.stopped = ticks;
      }
      Entity entity = level.getEntity(hands.entityId);
      // An entry is removed 10 ticks after it stops, which matches the fade window in localHands,
      // or when its entity has been missing and unrefreshed for more than 40 ticks.
      if ((!hands.active && ticks - hands.stopped >= 10) || (entity == null && ticks - hands.seen > 40)) {
        it.remove();
        continue;
      }
      if (!(entity instanceof Player player) || !hands.active) {
        continue;
      }
      // The clash fires once, 6 ticks after a fresh ignited start, and only while the player
      // entity is loaded.
      if (!hands.clashDone && ticks - hands.start >= 6) {
        hands.clashDone = true;
        clash(player);
      }
      // Embers on about a third of ticks; none while doused
      if (FireHands.firstPersonView(player)) {
        continue;
      }
      if (player.distanceToSqr(eye) > 32 * 32) {
        continue;
      }
      if (FireFistRules.doused(player)) {
        continue;
      }
      // About one tick in three, each hand gets one ember; one in four of those is a full flame.
      if (RANDOM.nextInt(3) == 0) {
        for (String bone : new String[] {"right_hand", "left_hand"}) {
          FireHands.position(player, bone).ifPresent(hand -> level.addParticle(
              RANDOM.nextInt(4) == 0 ? ParticleTypes.FLAME : ParticleTypes.SMALL_FLAME,
              hand.x + (RANDOM.nextDouble() - 0.5) * 0.12,
              hand.y + 0.05,
              hand.z + (RANDOM.nextDouble() - 0.5) * 0.12, 0, 0.02 + RANDOM.nextDouble() * 0.02, 0));
        }
      }
    }
    // Bursts are kept for 14 ticks, longer than the longest draw window of 10 ticks for petals.
    BURSTS.removeIf(burst -> ticks - burst.start() > 14);
    raiseO = raise;
    LocalPlayer local = mc.player;
    Hands mine = local == null ? null : HANDS.get(local.getUUID());
    // The off hand rises while the hands are lit and it holds nothing.
    boolean up = mine != null && mine.active && local.getOffhandItem().isEmpty();
    // Moves raise by 1/6 per tick toward 1 or 0, so a full raise or drop takes six ticks. raiseO
    // keeps the previous value for interpolation in offHand.
    raise = Mth.clamp(raise + (up ? 1F / (float) RAISE_TICKS : -1F / (float) RAISE_TICKS), 0, 1);
  }

  /** Ignition clash: a burst of flame where the hands meet, with a sound when near. */
  private static void clash(Player player) {
    Minecraft mc = Minecraft.getInstance();
    if (FireHands.firstPersonView(player)) {
      localFlash = (int) ticks;
      return; // in first person the fist only flashes
    }
    Vec3 right = FireHands.position(player, "right_hand").orElse(null);
    Vec3 left = FireHands.position(player, "left_hand").orElse(null);
    // Uses the midpoint between both hands, or a point 0.45 below the eyes when either hand bone
    // is unknown.
    Vec3 at = right != null && left != null ? right.add(left).scale(0.5)
        : player.getEyePosition().add(0, -0.45, 0);
    for (int i = 0; i < 18; i++) {
      level.addParticle(ParticleTypes.FLAME, at.x, at.y, at.z,
          (RANDOM.nextDouble() - 0.5) * 0.25, RANDOM.nextDouble() * 0.12,
          (RANDOM.nextDouble() - 0.5) * 0.25);
    }
    for (int i = 0; i < 4; i++) {
      level.addParticle(ParticleTypes.LAVA, at.x, at.y, at.z, 0, 0, 0);
    }
    if (player.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) < 32 * 32) {
      level.playLocalSound(at.x, at.y, at.z, MagicSounds.sound("fire_fist_clash"),
          SoundSource.PLAYERS, 0.8f, 1.0f, false);
    }
  }

  /**
   * Counts frames at the sky stage and draws effects at the particle stage.
   */
  @SubscribeEvent
  public static void world(RenderLevelStageEvent event) {
    if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
      // Runs even when no hands are tracked, so frame always advances once per frame; mainFlames
      // relies on this to reject a fist position captured in an earlier frame.
      frame++;
    }
    // With no tracked hands the world pass is skipped even if bursts are queued.
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || HANDS.isEmpty()) {
      return;
    }
    GuardClient.draw(EFFECTS, event.getPoseStack(), () -> drawWorld(event));
  }

  /**
   * One hand to draw: its position relative to the camera, final size factor, tier, sway phase and
   * doused flag.
   */
  private record Fist(Vec3 at, double s, int tier, double phase, boolean doused) {}

  /** World pass: glow, flame sheets, tongues and cores per hand, plus punch bursts and rings. */
  private static void drawWorld(RenderLevelStageEvent event) {
    // Repeats the level check because a frame can render before the next tick has run.
    levelChanged();
    if (level == null) {
      return;
    }
    if (Guard.off(EFFECTS)) {
      return;
    }
    Minecraft mc = Minecraft.getInstance();
    Vec3 view = event.getCamera().getPosition();
    org.joml.Quaternionf billboard = event.getCamera().rotation();
    Matrix4f mat = event.getPoseStack().last().pose();
    MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
    float partial = event.getPartialTick().getGameTimeDeltaPartialTick(true);
    // Fractional clock used by all animation here, so motion stays smooth between ticks.
    double lt = ticks + partial;
    // The nearest players win the draw budget.
    ArrayList<Fist> fists = new ArrayList<>();
    ArrayList<Map.Entry<UUID, Hands>> order = new ArrayList<>(HANDS.entrySet());
    // Players whose entity cannot be resolved sort last with a huge key, so the draw budget goes
    // to the nearest loaded players.
    order.sort(java.util.Comparator.comparingDouble(entry -> {
      Entity who = level.getEntity(entry.getValue().entityId);
      return who instanceof Player p ? p.distanceToSqr(view) : 1e18;
    }));
    int drawn = 0;
    for (Map.Entry<UUID, Hands> entry : order) {
      // DRAW_PLAYERS counts players, not hands, so up to 32 fists can be collected.
      if (drawn >= DRAW_PLAYERS) {
        break;
      }
      Hands hands = entry.getValue();
      if (!(level.getEntity(hands.entityId) instanceof Player player)) {
        continue;
      }
      if (player.isInvisible() || player.isSleeping() || WildShape.shaped(player)
          || player.distanceToSqr(view) > 64 * 64 || FireHands.firstPersonView(player)) { // own fist = first-person model
        continue;
      }
      // Intensity comes from FireFistBalance by time since start and by ignite, and after a stop
      // it is multiplied by the fade for time since stopped; a player is counted against the
      // budget only when this exceeds 0.01.
      double intensity = FireFistBalance.intensity(lt - hands.start, hands.ignite)
          * (hands.active ? 1 : FireFistBalance.fade(lt - hands.stopped));
      if (intensity <= 0.01) {
        continue;
      }
      drawn++;
      boolean doused = FireFistRules.doused(player);
      // Uses the low 10 bits of the UUID, so the phase lies in 0 to about 10.5 and differs per
      // player; the second hand adds 1.3.
      double phase = (player.getUUID().getLeastSignificantBits() & 1023) / 97.0;
      String[] bones = {"right_hand", "left_hand"};
      for (int i = 0; i < 2; i++) {
        Vec3 hand = FireHands.position(player, bones[i]).orElse(null);
        if (hand == null) {
          continue;
        }
        // An occupied hand only gets a small flame; don't cover items in full flame
        boolean rightSide = i == 0 ? true : false;
        // Index 0 is the right hand, so it holds the main-hand item when the main arm is right;
        // otherwise it holds the off-hand item.
        boolean gripped = (rightSide == (player.getMainArm() == HumanoidArm.RIGHT))
            ? !player.getMainHandItem().isEmpty() : !player.getOffhandItem().isEmpty();
        // A punch within the last five ticks enlarges that hand: 1.6 at the punch, 1.3 after 2.5
        // ticks, and back to 1.0 from 5 ticks on.
        double flare = 1.0 + 0.6 * Math.max(0, 1.0 - (lt - hands.flare[i]) / 5.0);
        // For example, with visual scale 1, full intensity and no flare, a gripped hand gets 1.40
        // × 0.45 = 0.63, and a doused, gripped hand gets 0.63 × 0.35 ≈ 0.22.
        double s = 1.40 * FireFistBalance.visualScale(hands.tier, hands.level) * intensity * flare
            * (gripped ? 0.45 : 1.0) * (doused ? 0.35 : 1.0); // doused: small glow only
        // Positions are stored relative to the camera, as expected by the pose matrix taken from
        // the event.
        fists.add(new Fist(hand.subtract(view), s, hands.tier, phase + i * 1.3, doused));
      }
    }
    // Only the DRAW_BURSTS nearest bursts within 64 blocks are drawn.
    List<Burst> bursts = BURSTS.stream()
        .filter(burst -> burst.value().at().distanceToSqr(view) < 64 * 64)
        .sorted(java.util.Comparator.comparingDouble(burst -> burst.value().at().distanceToSqr(view)))
        .limit(DRAW_BURSTS).toList();
    if (fists.isEmpty() && bursts.isEmpty()) {
      return; // nothing in range to draw
    }
    Vec3 up = new Vec3(0, 1, 0);
    // Broad halo around each fist.
    VertexConsumer glow = buffers.getBuffer(GLOW);
    for (Fist fist : fists) {
      double breathe = 1 + 0.08 * Math.sin(lt * 0.30 + fist.phase());
      // For example, a tier 2 fist with s of 1.4 and no breathing gets a halo radius of 0.40 × 1.4
      // = 0.56.
      double r = (fist.tier() == 2 ? 0.40 : 0.34) * fist.s() * breathe;
      FireGeometry.billboard(glow, mat, fist.at(), billboard, r, r, 0, 0, 1, 0xFF7A2A,
          fist.tier() == 2 ? 0.60f : fist.tier() == 1 ? 0.52f : 0.45f);
    }
    buffers.endBatch(GLOW);
    // Flame sheets: three crossed strips, four from tier 1 up, swaying slowly.
    VertexConsumer fire = buffers.getBuffer(FIRE);
    for (Fist fist : fists) {
      if (fist.doused()) {
        continue;
      }
      int strips = fist.tier() >= 1 ? 4 : 3;
      for (int j = 0; j < strips; j++) {
        // Strips are spread over half a turn, 60 degrees apart for three and 45 for four, because
        // each strip crosses the centre and covers both sides.
        double angle = j * Math.PI / strips + fist.phase()
            + 0.10 * Math.sin(lt * 0.40 + j);
        // Each strip is 0.30·s wide and 0.56·s tall, centred 0.14·s above the fist, so it rises
        // from the hand.
        Vec3 across = new Vec3(Math.cos(angle), 0, Math.sin(angle)).scale(0.15 * fist.s());
        FireGeometry.quad(fire, mat, fist.at().add(up.scale(0.14 * fist.s())),
            across, up.scale(0.28 * fist.s()), (int) (lt * 0.60 + fist.phase() * 3 + j * 3),
            8, 0xFFCF7A, 0.84f);
      }
    }
    for (Burst burst : bursts) {
      drawBurstFire(fire, mat, burst, view, lt);
    }
    buffers.endBatch(FIRE);
    // Tongues: licks rising off each fist; from tier 1 a thinner, paler inner tongue.
    VertexConsumer tongue = buffers.getBuffer(TONGUE);
    for (Fist fist : fists) {
      if (fist.doused()) {
        continue;
      }
      Vec3 base = fist.at().subtract(0, 0.12 * fist.s(), 0);
      // The outer tongue starts 0.12·s below the fist and twists one way over time; the tier 1
      // inner tongue is narrower, taller and twists the other way.
      FireGeometry.flame(tongue, mat, base, lt, 0.085 * fist.s(), 0.45 * fist.s(), 6, 4,
          0.08 * lt + fist.phase(), 0.30, (int) (lt * 0.8), 0xFF7A2A, 200, 0.25);
      if (fist.tier() >= 1) {
        FireGeometry.flame(tongue, mat, fist.at().subtract(0, 0.1 * fist.s(), 0), lt, 0.05 * fist.s(), 0.55 * fist.s(),
            6, 4, -0.11 * lt, 0.30, (int) (lt * 0.8) + 5, 0xFFD369, 170, 0.10);
      }
    }
    buffers.endBatch(TONGUE);
    // Tier 2 adds a plasma core.
    VertexConsumer plasma = buffers.getBuffer(PLASMA);
    for (Fist fist : fists) {
      if (fist.tier() == 2 && !fist.doused()) {
        FireGeometry.plasma(plasma, mat, fist.at(), 0.13 * fist.s(), lt, 0.9f);
      }
    }
    buffers.endBatch(PLASMA);
    VertexConsumer ring = buffers.getBuffer(RING);
    for (Burst burst : bursts) {
      drawBurstRing(ring, mat, burst, view, lt);
    }
    buffers.endBatch(RING);
    // Hot cores last so they stay visible over every sheet and ring.
    VertexConsumer core = buffers.getBuffer(GLOW);
    for (Fist fist : fists) {
      double flicker = 1 + 0.10 * Math.sin(lt * 1.10 + fist.phase())
          + 0.05 * Math.sin(lt * 2.70 + fist.phase() * 2);
      double r = (fist.tier() == 2 ? 0.12 : 0.10) * fist.s() * flicker;
      FireGeometry.billboard(core, mat, fist.at(), billboard, r, r, 0, 0, 1, 0xFFF1C2, 0.92f);
      if (fist.tier() == 2) {
        FireGeometry.billboard(core, mat, fist.at(), billboard, 0.05 * fist.s(),
            0.05 * fist.s(), 0, 0, 1, 0xFFFFFF, 1f);
      }
    }
    for (Burst burst : bursts) {
      FireFistVisuals.Punch value = burst.value();
      double age = lt - burst.start();
      if (age >= 5) {
        continue;
      }
      double scale = burstScale(value);
      // The core reaches full size 0.6 ticks after the punch. Kind 2 uses 0.70, so at scale 1 it
      // reaches 0.70 and any other kind reaches 0.45.
      double r = (value.kind() == 2 ? 0.70 : 0.45) * scale
          * Math.min(1, 0.4 + age);
      // Kind 5 is a soft, dim wash, not a flare.
      int rgb = value.kind() == 5 ? 0xD8DDE3 : 0xFFF1C2;
      // Fades quadratically over five ticks: alpha 1 at the punch, 0.25 at 2.5 ticks and 0 at 5
      // ticks, scaled down to 40 percent for kind 5.
      float a = (float) Math.pow(1 - age / 5.0, 2)
          * (value.kind() == 5 ? 0.40f : 1f);
      FireGeometry.billboard(core, mat, value.at().subtract(view), billboard, r, r, 0, 0, 1, rgb, a);
    }
    buffers.endBatch(GLOW);
  }

  /**
   * Combines charge, tier and kind into one size. For example, charge 1 at tier index 2 with kind
   * 1 gives 1.0 × 1.35 × 1.35 ≈ 1.82, and charge 0 at tier index 0 with kind 4 gives 0.6 × 0.5 =
   * 0.3.
   */
  private static double burstScale(FireFistVisuals.Punch value) {
    double[] tierScale = {1.0, 1.15, 1.35};
    // The table has three entries, so FireFistBalance.tier must map the punch tier into 0 to 2.
    return (0.60 + 0.40 * value.charge()) * tierScale[FireFistBalance.tier(value.tier())]
        * (value.kind() == 1 ? 1.35 : 1.0)
        * (value.kind() == 4 ? 0.5 : 1.0);
  }

  /** Flame petals thrown out from the contact point along the punch direction. */
  private static void drawBurstFire(VertexConsumer fire, Matrix4f mat, Burst burst, Vec3 view, double lt) {
    FireFistVisuals.Punch value = burst.value();
    double age = lt - burst.start();
    // Petals are drawn for ten ticks; kind 5 never draws them.
    if (age >= 10 || value.kind() == 5) {
      return; // kind 5 throws no flame at all
    }
    double scale = burstScale(value);
    // Length eases out over four ticks: at age 2 the factor is 1 − 0.5² = 0.75, giving 0.5625 ×
    // scale for ordinary kinds.
    double length = (value.kind() == 2 ? 1.60 : 0.75) * scale
        * (1 - Math.pow(1 - Math.min(1, age / 4.0), 2));
    Vec3 pos = value.at().subtract(view);
    Vec3 forward = value.direction();
    // Turn each petal toward the camera so it never disappears into its own plane.
    Vec3 toEye = pos.lengthSqr() > 1e-8 ? pos.scale(-1).normalize() : new Vec3(0, 1, 0);
    Vec3 right = FireGeometry.perpendicular(forward);
    Vec3 upward = right.cross(forward).normalize();
    // Seeding from the punch makes the petal layout identical on every frame, so petals grow in
    // place instead of jumping around.
    Random petals = new Random(value.seed());
    int count = value.kind() == 2 ? 10
        : value.kind() == 1 ? 9 : 7;
    double cone = value.kind() == 3 ? 70
        : value.kind() == 2 ? 35 : 55;
    for (int i = 0; i < count; i++) {
      // Each petal leans up to the cone angle off the punch axis, 70 degrees for kind 3, 35 for
      // kind 2 and 55 otherwise, at a random spin around it.
      double lean = Math.toRadians(cone * petals.nextDouble());
      double spin = petals.nextDouble() * Math.PI * 2;
      Vec3 axis = forward.scale(Math.cos(lean))
          .add(right.scale(Math.cos(spin) * Math.sin(lean)))
          .add(upward.scale(Math.sin(spin) * Math.sin(lean))).normalize();
      Vec3 facing = axis.cross(toEye);
      // A petal axis parallel to the view line has no width direction, so that petal is skipped.
      if (facing.lengthSqr() < 1e-8) {
        continue;
      }
      // The petal runs from the contact point out along its axis, with a half-width of 0.3 ×
      // length. It steps through up to eight texture frames as it ages and fades linearly to zero
      // at ten ticks.
      FireGeometry.quad(fire, mat, pos.add(axis.scale(length * 0.5)),
          facing.normalize().scale((0.30) * length), axis.scale(length * 0.5),
          Math.min(7, (int) (age * 1.4)), 8, 0xFFBA65, (float) (0.9 * (1 - age / 10.0)));
    }
  }

  /** Shockwave ring growing from the contact point, facing along the punch direction. */
  private static void drawBurstRing(VertexConsumer ring, Matrix4f mat, Burst burst, Vec3 view, double lt) {
    FireFistVisuals.Punch value = burst.value();
    double age = lt - burst.start();
    if (age >= 8 || value.kind() == 5 || value.kind() == 4) {
      return;
    }
    double scale = burstScale(value);
    Vec3 face = value.direction();
    Vec3 right = FireGeometry.perpendicular(face);
    Vec3 up = right.cross(face).normalize();
    // Eased growth; kind 2 grows larger.
    double growth = 1 - Math.pow(1 - Math.min(1, age / 6.0), 2);
    // For example, at age 3 the growth is 0.75, so the radius is (0.12 + 0.4125) × scale, or
    // 0.5325 × scale, and kind 2 is 1.6 times that.
    double radius = (0.12 + 0.55 * growth) * scale
        * (value.kind() == 2 ? 1.60 : 1.0);
    FireGeometry.ring(ring, mat, value.at().subtract(view), right, up,
        radius, 0.035 * scale * (1 - age / 8.0), age * 0.10, 0xFF7A2A, (float) (0.75 * (1 - age / 8.0)));
  }

  /**
   * A queued punch with the tick clock value at which it arrived.
   */
  private record Burst(FireFistVisuals.Punch value, double start) {}

  // Caps bound how many players and bursts the client keeps and draws.
  private static final int MAX_PLAYERS = 64;
  /**
   * Draw budgets are smaller than the storage caps, so the nearest entries are chosen each frame.
   */
  private static final int DRAW_PLAYERS = 16;
  private static final int MAX_BURSTS = 32;
  private static final int DRAW_BURSTS = 16;

  /**
   * Per-player state mutated by presence, punch and tickGuarded; times are values of the ticks
   * clock.
   */
  private static final class Hands {
    int entityId;
    int tier;
    int level;
    boolean active;
    boolean ignite;
    boolean clashDone;
    double start;
    /**
     * Starts far in the past, so an entry that has never stopped is outside every ten-tick fade
     * window.
     */
    double stopped = -1e9;
    double seen;
    /**
     * Last punch tick for the right hand at index 0 and the left at index 1; the far-past start
     * means no flare until a punch arrives.
     */
    final double[] flare = {-1e9, -1e9};
  }

  /**
   * Number of ticks for the off-hand raise to go fully up or down.
   */
  private static final int RAISE_TICKS = 6;

  /**
   * Keyed by player UUID; the entity id inside is refreshed by presence messages.
   */
  private static final java.util.Map<UUID, Hands> HANDS = new LinkedHashMap<>();
  /**
   * Ordered by arrival time, so removeFirst drops the oldest burst.
   */
  private static final java.util.ArrayDeque<Burst> BURSTS = new java.util.ArrayDeque<>();
  private static final Random RANDOM = new Random();
  private static ClientLevel level;
  private static final RenderType GLOW =
      FireGeometry.Materials.GLOW;
  private static final RenderType FIRE =
      FireGeometry.Materials.FIRE;
  private static final RenderType TONGUE =
      FireGeometry.Materials.FLAME_ADD;
  private static final RenderType PLASMA =
      FireGeometry.Materials.PLASMA;
  private static final RenderType RING =
      FireGeometry.Materials.SHEET_ADD;
  // First-person glow material on the light orb sprite.
  private static final RenderType GLOW_FP =
      FireGeometry.material("arcana_fire_fist_glow_fp", "light_orb", true, false);
  /**
   * Effect clock; advances only in unpaused ticks and is not reset by clear.
   */
  private static double ticks;
  /**
   * Off-hand raise in 0 to 1; offHand interpolates from raiseO to raise with the partial tick.
   */
  private static float raise;
  private static float raiseO;
  /** Where the shown fist is this frame, captured for the flame pass that draws AFTER the held item. */
  private static org.joml.Vector3f mainFist;
  /**
   * Frame number at which mainFist was captured; -1 matches no frame.
   */
  private static long mainFrame = -1;
  /**
   * Incremented once per rendered frame at the sky stage.
   */
  private static long frame;
  /** Tick the local player last punched: drives the flare and the clash flash. */
  private static int localFlash = Integer.MIN_VALUE;

  private static boolean jabParity; // true: the next jab swings the off hand
  /**
   * Set by jab and consumed on the next tick, so the off-hand swing lags the key press by one
   * tick.
   */
  private static boolean pendingOffSwing;
  /**
   * Far-past start makes the first jab reset the parity.
   */
  private static double lastJab = -1e9;

  /**
   * Alternates bare-handed attack swings between the hands while lit, unless either hand holds an
   * item, the player is shaped, the guiding light passive is owned, or a block is targeted.
   */
  @SubscribeEvent
  public static void jab(InputEvent.InteractionKeyMappingTriggered event) {
    if (!event.isAttack() || event.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) { return; }
    Guard.run(EFFECTS, () -> {
      Minecraft mc = Minecraft.getInstance();
      LocalPlayer player = mc.player;
      if (player == null || localTier() < 0) { return; }
      if (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty()) { return; }
      if (WildShape.shaped(player)) { return; }
      if (MagicClient.INSTANCE.has("passives", "arcana:guiding_light")) { return; }
      if (mc.hitResult != null && mc.hitResult.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) { return; }
      // After more than 60 ticks without a jab, the next jab starts again on the main hand.
      if (ticks - lastJab > 60) { jabParity = false; }
      lastJab = ticks;
      // On alternate jabs the main-hand swing is suppressed and an off-hand swing is queued
      // instead; the attack itself still goes through.
      if (jabParity) {
        event.setSwingHand(false);
        pendingOffSwing = true;
      }
      jabParity = !jabParity;
    });
  }

  // First-person arm pose for an empty hand; raise eases the arm up into view and y adds a
  // small vertical offset.
  private static void armPose(PoseStack pose, float side, float swing, float equip, float raise, float y) {
    // The square root makes the early part of the swing move faster than the later part.
    float f = Mth.sqrt(swing);
    float f1 = -0.3F * Mth.sin(f * Mth.PI);
    float f2 = 0.4F * Mth.sin(f * (Mth.PI * 2F));
    float f3 = -0.4F * Mth.sin(swing * Mth.PI);
    float e = raise * raise * (3 - 2 * raise); // smoothstep: eases at both ends of the raise
    // With the raise at 0 the arm sits 0.9 lower than when raised. At a raise of 0.5 the eased
    // value e is 0.5, so the arm is 0.45 lower.
    pose.translate(side * (f1 + 0.64000005F), f2 + -0.6F + equip * -0.6F + -0.9F * (1 - e) + y, f3 + -0.71999997F);
    pose.mulPose(Axis.YP.rotationDegrees(side * 45F));
    float pitch = Mth.sin(swing * swing * Mth.PI) * -20F;
    float roll = Mth.sin(f * Mth.PI) * 70F;
    pose.mulPose(Axis.YP.rotationDegrees(side * roll));
    pose.mulPose(Axis.ZP.rotationDegrees(side * pitch));
    // side mirrors every X offset and every Y and Z rotation, so one pose serves both arms: side
    // is 1 for the right arm and -1 for the left.
    pose.translate(-side, 3.6F, 3.5F);
    pose.mulPose(Axis.ZP.rotationDegrees(side * 120F));
    pose.mulPose(Axis.XP.rotationDegrees(200F));
    pose.mulPose(Axis.YP.rotationDegrees(side * -135F));
    pose.translate(side * 5.6F, 0F, 0F);
  }

  /**
   * Where the fist sits in the arm's pose, with the arm turned slightly about its pivot so the
   * flames land on the knuckles.
   */
  private static Vector3f fist(Matrix4f pose, float side, boolean slim) {
    // Pivot of the slight arm turn
    float pivotX = 5 / 16F;
    float pivotY = 2 / 16F;
    Matrix4f twistedArm = new Matrix4f(pose)
        .translate(-side * pivotX, pivotY, 0).rotateZ(side * 0.10F).translate(side * pivotX, -pivotY, 0);
    // Turns the arm 0.10 radians about a pivot 5/16 across and 2/16 up, then maps a point 0.65625
    // down the arm and 6/16 to the side, or 5.5/16 for the slim model, into pose space.
    return twistedArm.transformPosition(-side * (slim ? 5.5F : 6F) / 16F, 0.1875F + 0.46875F, 0, new Vector3f());
  }

  /** The local hands, unless they are hidden anyway. */
  private static Hands localHands() {
    LocalPlayer local = Minecraft.getInstance().player;
    if (local == null || local.isInvisible() || local.isScoping() || WildShape.shaped(local)) {
      return null;
    }
    // Returns null when there is no entry, or when the entry stopped 10 or more ticks ago.
    Hands hands = HANDS.get(local.getUUID());
    // Keep the fist through the fade after a stop.
    return hands == null || hands.active || ticks - hands.stopped < 10 ? hands : null;
  }

  /**
   * Size of the first-person flames; it shares the intensity and fade curve with the world pass.
   */
  private static double fpScale(Hands hands, float partial) {
    LocalPlayer local = Minecraft.getInstance().player;
    double lt = ticks + partial;
    double intensity = FireFistBalance.intensity(lt - hands.start, hands.ignite)
        * (hands.active ? 1.0 : FireFistBalance.fade(lt - hands.stopped));
    // Without a player the charge counts as full, giving a rest factor of 1.
    double charge = local == null ? 1 : local.getAttackStrengthScale(partial);
    // Dips slightly while the attack recharges, smoothstepped.
    double rest = 0.80 + 0.20 * charge * charge * (3 - 2 * charge);
    // localFlash starts at Integer.MIN_VALUE, so the flash factor stays at 1 until the first local
    // punch or first-person clash.
    double flash = 1 + 0.6 * Math.max(0, 1 - (lt - localFlash) / 5.0);
    // Doused: the flames sink to a faint wisp.
    return FireFistBalance.visualScaleFp(hands.tier, hands.level) * intensity * rest * flash
        * (local != null && FireFistRules.doused(local) ? 0.35 : 1.0);
  }

  /**
   * Runs at the highest priority and even when canceled, so the fist is captured and its glow
   * drawn for an empty main hand regardless of other listeners.
   */
  @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST, receiveCanceled = true)
  public static void mainHand(RenderHandEvent event) {
    if (event.getHand() != InteractionHand.MAIN_HAND) {
      return;
    }
    GuardClient.draw(EFFECTS, event.getPoseStack(), () -> {
      mainFist = null;
      Hands hands = localHands();
      LocalPlayer local = Minecraft.getInstance().player;
      if (hands == null || local == null || !event.getItemStack().isEmpty()) {
        return;
      }
      if (Guard.off(EFFECTS)) {
        return;
      }
      // The main hand is on the right when the main arm is right, so side is 1.
      float side = local.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
      PoseStack pose = event.getPoseStack();
      pose.pushPose();
      armPose(pose, side, event.getSwingProgress(), event.getEquipProgress(), 1, 0);
      // Poses the arm fully raised, with raise 1 and no vertical offset, and reads the fist point
      // before popping the pose.
      Vector3f point = fist(pose.last().pose(), side, local.getSkin().model() == PlayerSkin.Model.SLIM);
      pose.popPose();
      // Into view space, where the glow and the later flame pass are built.
      Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix());
      // Converts the fist point to view space with the current model-view matrix. mainFlames
      // reuses this point later in the same frame.
      Vector3f screen = view.transformPosition(point);
      mainFist = screen;
      mainFrame = frame;
      double s = fpScale(hands, event.getPartialTick());
      MultiBufferSource source = event.getMultiBufferSource();
      VertexConsumer buffer = source.getBuffer(GLOW_FP);
      // The glow is a view-space square, mapped back through the inverse model-view so it always
      // faces the camera.
      quad(buffer, view.invert(new Matrix4f()), screen, 0.28 * s, 0xFF7A2A, hands.tier == 2 ? 0.65f : 0.55f, 0, 1);
      if (source instanceof MultiBufferSource.BufferSource batched) {
        batched.endBatch(GLOW_FP);
      }
    });
  }

  /** Draws the main-hand flames on the off-hand event of the same frame, after the main hand is done. */
  @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST, receiveCanceled = true)
  public static void mainFlames(RenderHandEvent event) {
    // Only acts on the off-hand event and only when the main hand captured a fist in this same
    // frame.
    if (event.getHand() != InteractionHand.OFF_HAND || mainFist == null || mainFrame != frame) {
      return;
    }
    GuardClient.draw(EFFECTS, event.getPoseStack(), () -> {
      Hands hands = localHands();
      if (hands == null) {
        return;
      }
      MultiBufferSource source = event.getMultiBufferSource();
      if (source instanceof MultiBufferSource.BufferSource batched) {
        // Flush everything queued so far before drawing the flames over it.
        batched.endBatch();
        // Drawn only when the source can be flushed; otherwise mainFist is kept until the next
        // main-hand event clears it.
        flames(batched, mainFist, hands, event.getPartialTick());
        mainFist = null;
      }
    });
  }

  /**
   * The off hand: while it holds nothing and the hands are lit, its render is replaced by the
   * bare arm raised into a burning fist, rising and lowering with the raise value.
   */
  @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOW)
  public static void offHand(RenderHandEvent event) {
    if (event.getHand() != InteractionHand.OFF_HAND || !event.getItemStack().isEmpty()) {
      return;
    }
    LocalPlayer offPlayer = Minecraft.getInstance().player;
    float offPartial = event.getPartialTick();
    // Interpolates the raise so the arm moves smoothly between ticks; when it is almost zero the
    // vanilla off-hand render is left alone.
    float offR = offPlayer == null ? 0f : Mth.lerp(offPartial, raiseO, raise);
    if (offPlayer == null || offR <= 0.001F || localHands() == null) {
      return;
    }
    GuardClient.draw(EFFECTS, event.getPoseStack(), () -> {
      Hands hands = localHands();
      if (hands == null) {
        return;
      }
      if (Guard.off(EFFECTS)) {
        return;
      }
      // Cancels the vanilla off-hand render, since this arm is drawn in its place.
      event.setCanceled(true);
      // The off hand belongs to the arm opposite the main arm.
      HumanoidArm nearArm = offPlayer.getMainArm().getOpposite();
      float side = nearArm == HumanoidArm.RIGHT ? 1 : -1;
      PoseStack pose = event.getPoseStack();
      pose.pushPose();
      // Poses the arm at the current raise, with a slow bob of at most 0.012.
      armPose(pose, side, event.getSwingProgress(), event.getEquipProgress(), offR, Mth.sin((float) (ticks + offPartial) * 0.06F) * 0.012F);
      EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
      // Draw the bare arm.
      PlayerRenderer renderer = (PlayerRenderer) dispatcher.getRenderer(offPlayer);
      if (nearArm == HumanoidArm.RIGHT) {
        renderer.renderRightHand(pose, event.getMultiBufferSource(), event.getPackedLight(), offPlayer);
      } else {
        renderer.renderLeftHand(pose, event.getMultiBufferSource(), event.getPackedLight(), offPlayer);
      }
      Vector3f local = fist(pose.last().pose(), side, offPlayer.getSkin().model() == PlayerSkin.Model.SLIM);
      pose.popPose();
      // Renderers only register into the buffer: draw the arm before the glow.
      MultiBufferSource source = event.getMultiBufferSource();
      if (!(source instanceof MultiBufferSource.BufferSource batched)) {
        return;
      }
      batched.endBatch();
      Matrix4f view2 = new Matrix4f(RenderSystem.getModelViewMatrix());
      Vector3f screen = view2.transformPosition(local);
      // Both the glow and the flames use the eased raise in their scale, so the fist grows as the
      // arm lifts. The flames themselves call fpScale without it.
      double s = fpScale(hands, event.getPartialTick()) * offR; // rises with the arm
      quad(batched.getBuffer(GLOW_FP), view2.invert(new Matrix4f()),
          screen, 0.28 * s, 0xFF7A2A, hands.tier == 2 ? 0.65f : 0.55f, 0, 1);
      batched.endBatch(GLOW_FP);
      // Uses the pose-space fist point directly; flames converts it to view space with its own
      // matrix.
      flames(batched, local, hands, event.getPartialTick());
    });
  }

  // ---- first-person procedural render ------------------------------------------------

  private static void flames(MultiBufferSource.BufferSource batched, Vector3f local,
      Hands hands, float partial) {
    // Builds every quad in view space around the fist point, then flushes the fire batch before
    // the heart glow so the heart draws on top.
    double s = fpScale(hands, partial);
    double lt = ticks + partial;
    // Quads are built in view space and mapped back through the inverse model view.
    Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix());
    Matrix4f unscreen = view.invert(new Matrix4f());
    VertexConsumer fire = batched.getBuffer(FIRE);
    // Two base flames on the fist.
    fireQuad(fire, unscreen, new Vector3f(local).add(0, (float) (0.05 * s), (float) (-0.02 * s)),
        (float) (0.15 * s), (int) (lt * 0.9), 0.9f);
    fireQuad(fire, unscreen, new Vector3f(local).add((float) (0.03 * s), (float) (0.07 * s), (float) (0.02 * s)),
        (float) (0.12 * s), (int) (lt * 0.9) + 4, 0.8f);
    // A ring of small flames rising and fading over the fist.
    int embers = hands.tier == 2 ? 13 : hands.tier == 1 ? 10 : 8;
    for (int i = 0; i < embers; i++) {
      // Each ember cycles once every 1/0.06 ≈ 16.7 ticks, rising from −0.07·s to 0.29·s; embers
      // are staggered evenly by their index.
      double seed = (i / (double) embers + lt * 0.06) % 1.0;
      double around = i * Math.PI * 2 / embers + lt * 0.04;
      Vector3f pos = new Vector3f(local).add(
          (float) (Math.cos(around) * 0.13 * s),
          (float) ((-0.07 + seed * 0.36) * s),
          (float) (Math.sin(around) * 0.05 * s));
      // Shrinks to 55 percent of its size by the top of its rise. The alpha, sin(π·seed) × 0.95,
      // is zero at both ends, so embers appear and vanish without popping.
      float size = (float) (0.11 * s * (1 - seed * 0.45));
      // Each ember is offset three texture frames from the previous one, so neighbours do not
      // flicker in step.
      fireQuad(fire, unscreen, pos, size, (int) (lt * 1.2 + i * 3), (float) Math.sin(Math.PI * seed) * 0.95f);
    }
    batched.endBatch(FIRE);
    // One hot heart; tier 2 adds a second, white one.
    VertexConsumer heart = batched.getBuffer(GLOW_FP);
    quad(heart, unscreen, local, 0.09 * s, 0xFFF1C2, 0.92f, 0, 1);
    if (hands.tier == 2) {
      quad(heart, unscreen, local, 0.03 * s, 0xFFFFFF, 1f, 0, 1);
    }
    batched.endBatch(GLOW_FP);
  }

  /** A square quad in view space. */
  private static void quad(VertexConsumer buffer, Matrix4f unscreen, Vector3f center,
      double size, int rgb, float alpha, int frame, int frames) {
    float x = center.x, y = center.y, z = center.z;
    float r = (float) size;
    // With frame 0 of 1 frame the full texture height is used; other frame counts pick one
    // horizontal band.
    float v0 = (float) frame / frames, v1 = (float) (frame + 1) / frames;
    // Alpha is scaled to 0 to 255 and clamped; 0.55 becomes 140.
    int a = Math.clamp((int) (alpha * 255f), 0, 255);
    FireGeometry.vertex(buffer, unscreen, x - r, y - r, z, 0f, v1, rgb, a);
    FireGeometry.vertex(buffer, unscreen, x + r, y - r, z, 1f, v1, rgb, a);
    FireGeometry.vertex(buffer, unscreen, x + r, y + r, z, 1f, v0, rgb, a);
    FireGeometry.vertex(buffer, unscreen, x - r, y + r, z, 0f, v0, rgb, a);
  }

  /** A flame quad in view space, showing one frame of the 8-frame strip. */
  private static void fireQuad(VertexConsumer buffer, Matrix4f unscreen, Vector3f center,
      float size, int frame, float alpha) {
    // floorMod keeps negative frame numbers inside 0 to 7.
    int f = Math.floorMod(frame, 8);
    float x = center.x, y = center.y, z = center.z;
    // Taller than wide, rising from the fist.
    float v0 = f / 8f, v1 = (f + 1) / 8f;
    int a = Math.clamp((int) (alpha * 255f), 0, 255);
    FireGeometry.vertex(buffer, unscreen, x - size, y - size, z, 0f, v1, 0xFFD08A, a);
    FireGeometry.vertex(buffer, unscreen, x + size, y - size, z, 1f, v1, 0xFFD08A, a);
    // The top edge sits 1.4·size above the centre against 1·size below, making the flame 2.4·size
    // tall and 2·size wide.
    FireGeometry.vertex(buffer, unscreen, x + size, y + size * 1.4f, z, 1f, v0, 0xFFD08A, a);
    FireGeometry.vertex(buffer, unscreen, x - size, y + size * 1.4f, z, 0f, v0, 0xFFD08A, a);
  }

  // ---- effect speed ------------------------------------------------------------------

  /** Lit hands change the local player's dig speed. */
  @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOW)
  public static void dig(PlayerEvent.BreakSpeed event) {
    LocalPlayer local = Minecraft.getInstance().player;
    // Applies only to break-speed events for the local player in a client-side level.
    if (event.getEntity() != local || local == null || !local.level().isClientSide()) {
      return;
    }
    Guard.run(EFFECTS, () -> {
      int tier = localTier();
      if (tier >= 0) {
        // While the hands are lit, the speed already computed by earlier listeners is passed
        // through FireFistRules with the tier and the hands-free check.
        event.setNewSpeed(FireFistRules.speed(event.getState(), event.getNewSpeed(),
            tier, FireFistRules.handsFree(local)));
      }
    });
  }

  /** Debug snapshot: the hands we currently know about. */
  private static Object debug() {
    LinkedHashMap<String, Object> out = new LinkedHashMap<>();
    for (Map.Entry<UUID, Hands> entry : HANDS.entrySet()) {
      Hands hands = entry.getValue();
      // One entry per tracked player, keyed by UUID string, with active, tier, level and ignite.
      out.put(entry.getKey().toString(), Map.of("active", hands.active, "tier", hands.tier,
          "level", hands.level, "ignite", hands.ignite));
    }
    // Adds the queued burst count, the current raise and the local tier next to the player
    // entries.
    out.put("bursts", BURSTS.size());
    out.put("raise", raise);
    out.put("localTier", localTier());
    return out;
  }
}
