package dev.arcana.magic.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.PlaybackHandle;
import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.server.FlameSmelter;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side presentation for the Flame Smelter: latches per-player smelt
 * state and renders the hold posture, the flame at the hand (first-person
 * pass for yourself, world-space for observers), and the remote beam.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class SmeltClient {
  public static final SmeltClient INSTANCE = new SmeltClient();

  /**
   * The handle is kept with the mirroring it was started with, so a change of main arm can restart
   * the pose.
   */
  private record Pose(PlaybackHandle handle, boolean mirrored) {
  }

  private static final String POSE = "arcana:smelt_hold";

  /** Per-player latest smelting state, with arrival time for expiry. */
  private final Map<UUID, State> states = new HashMap<>();
  private static final class State {
    MagicPackets.Smelt value;
    long received;
    /** Tick the last craft step finished, for the flare pulse. */
    long step = Long.MIN_VALUE / 4;
    /**
     * -1 means no step count seen yet, so the first packet for a player only records the count and
     * does not fire a flare pulse.
     */
    int done = -1;
    Vec3 hand; // last rendered hand position, reused by the tick particles
  }
  private final Map<UUID, Pose> poses = new HashMap<>();
  private boolean poseMissing;
  private int poseGeneration = -1;
  private ClientLevel level;
  private long tick;

  // Render types are built lazily once and then reused.
  private RenderType core;
  private RenderType hand;
  private RenderType stream;
  // Pose matrix and clock stashed by the main-hand pass for the tongues drawn
  // in the following off-hand pass.
  private final Matrix4f tongueMatrix = new Matrix4f();
  private boolean tonguesPending;
  // Diagnostics surfaced by the debug dump.
  private int handEvents, handDraws, tongueDraws;

  private double tongueClock;
  private final Vector3f tip = new Vector3f();
  private final Vector3f boneScale = new Vector3f();
  private final Quaternionf boneRotation = new Quaternionf();

  /**
   * Singleton: all event handlers go through INSTANCE.
   */
  private SmeltClient() {
  }

  @SubscribeEvent
  public static void tick(ClientTickEvent.Post event) {
    Guard.run("Flame Smelter (effects)", INSTANCE::update);
  }

  @SubscribeEvent
  public static void world(RenderLevelStageEvent event) {
    GuardClient.draw("Flame Smelter (effects)", event.getPoseStack(), () -> {
      if (event.getStage()
          == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
        INSTANCE.render(event);
      }
    });
  }

  /**
   * First-person flame pass for your own hand, at the highest priority.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void hand(RenderHandEvent event) {
    GuardClient.draw("Flame Smelter (effects)", event.getPoseStack(),
        () -> INSTANCE.firstPerson(event));
  }

  @SubscribeEvent
  public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
    Guard.always("Flame Smelter (effects)", INSTANCE::clear);
  }

  /** Latches a smelt packet. */
  public void receive(MagicPackets.Smelt value) {
    // Runs first so a level change clears states from the old level before this packet is stored.
    follow();
    if (!value.active()) {
      // An end packet drops the state at once; smoke is only puffed if a state existed and the
      // player is loaded.
      State ended = states.remove(value.player());
      // A puff of smoke at the hand when smelting ends.
      if (ended != null && level != null) {
        Player player = level.getPlayerByUUID(value.player());
        if (player != null) {
          Vec3 at = handPosition(player, 1f);
          for (int i = 0; i < 10; i++) {
            level.addParticle(ParticleTypes.SMOKE, at.x, at.y, at.z,
                (level.random.nextDouble() - .5) * .04, .04,
                (level.random.nextDouble() - .5) * .04);
          }
        }
      }
      return;
    }
    // step keeps its very negative start value until a count change, so tick - step stays large
    // and positive without overflow, and no pulse or pop shows.
    State state = states.computeIfAbsent(value.player(), id -> new State());
    // A changed step count means a craft just finished.
    if (state.done >= 0 && value.done() != state.done) {
      // Stamps the client tick, which particles() and the pop factor measure from.
      state.step = tick;
    }
    state.done = value.done();
    state.value = value;
    state.received = tick;
  }

  /**
   * Whether a held-slot update happens while this client is smelting and both
   * slot stacks are the same item.
   */
  public boolean steady(ItemStack from, ItemStack to) {
    // True only while this client has a latched smelt state and both stacks are non-empty and of
    // the same item.
    return local() != null && !from.isEmpty() && !to.isEmpty() && from.is(to.getItem());
  }

  /** Own latest smelt state, or null when not smelting. */
  public MagicPackets.Smelt local() {
    LocalPlayer player = Minecraft.getInstance().player;
    State state = player == null ? null : states.get(player.getUUID());
    return state == null ? null : state.value;
  }

  private void follow() {
    ClientLevel current = Minecraft.getInstance().level;
    // Reference compare: any new ClientLevel instance, including null on leaving, drops every
    // state and pose.
    if (current != level) {
      clear();
      level = current;
    }
  }

  private void update() {
    follow();
    if (level == null || Minecraft.getInstance().isPaused()) {
      return;
    }
    // tick only advances while a level is loaded and the game is not paused, so expiry and the
    // pulse timers freeze during pause.
    tick++;
    // Expire stalled states so a lost end packet can't strand a flame forever.
    states.values().removeIf(state -> tick - state.received > 200);
    poses();
    particles();
  }

  /** Looping hold posture for every smelting player. */
  private void poses() {
    PalAnimationService animations = PalAnimationService.INSTANCE;
    // A new generation may bring the animation back, so the missing flag is reset and playing is
    // tried again.
    if (poseGeneration != animations.generation()) {
      poseGeneration = animations.generation();
      poseMissing = false;
    }
    for (Map.Entry<UUID, State> entry : states.entrySet()) {
      Player player = level.getPlayerByUUID(entry.getKey());
      if (player == null || !player.isAlive() || poseMissing) {
        continue;
      }
      // Mirror the pose for left-handed players.
      boolean mirrored = player.getMainArm() == HumanoidArm.LEFT;
      Pose pose = poses.get(entry.getKey());
      // A pose that stopped playing or has the wrong mirroring is started again, replacing the old
      // handle.
      if (pose != null && animations.isPlaying(pose.handle)
          && pose.mirrored == mirrored) {
        continue; // already playing with the right mirroring
      }
      try {
        poses.put(entry.getKey(),
            new Pose(animations.play(player, POSE,
                AnimationOptions.builder()
                    .layer("arcana:smelt")
                    .priority(790)
                    .loop(true)
                    .blendIn(4)
                    .blendOut(6)
                    .firstPerson(false)
                    .mirrored(mirrored)
                    .build()), mirrored));
      } catch (IllegalArgumentException | IllegalStateException failure) {
        // Stops further play attempts for every player until the animation service's generation
        // changes, so a missing animation is logged once per generation.
        poseMissing = true;
        LogUtils.getLogger().warn("[Arcana] Smelting pose unavailable: {}",
            failure.getMessage());
      }
    }
    // Cancels and drops poses of players whose state ended or expired.
    Iterator<Map.Entry<UUID, Pose>> it = poses.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<UUID, Pose> entry = it.next();
      if (!states.containsKey(entry.getKey())) {
        animations.cancel(entry.getValue().handle);
        it.remove();
      }
    }
  }

  /** World position of a player's casting hand palm. */
  private Vec3 handPosition(Player player, float partial) {
    Minecraft mc = Minecraft.getInstance();
    int side = player.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
    if (player == mc.player && mc.options.getCameraType().isFirstPerson()) {
      Camera camera = mc.gameRenderer.getMainCamera();
      Vector3f look = camera.getLookVector();
      Vector3f left = camera.getLeftVector();
      Vector3f up = camera.getUpVector();
      // First person: 0.6 forward, 0.30 toward the main-arm side and 0.28 down from the camera.
      return camera.getPosition().add(
          look.x * .6 - left.x * .30 * side - up.x * .28,
          look.y * .6 - left.y * .30 * side - up.y * .28,
          look.z * .6 - left.z * .30 * side - up.z * .28);
    }
    // The animated hand bone, when the model has a posed frame.
    String bone = side > 0 ? "right_hand" : "left_hand";
    // Returns false when the model has no posed frame, falling through to the yaw estimate.
    if (PalAnimationService.INSTANCE.copyBonePose(player, bone, partial,
        tip, boneRotation, boneScale)) {
      // Nudge up from the bone origin to the palm.
      return new Vec3(tip.x, tip.y + 0.1, tip.z);
    }
    // Fallback without a bone frame: estimate from body yaw.
    float yaw = Mth.lerp(partial, player.yBodyRotO, player.yBodyRot)
        * Mth.DEG_TO_RAD;
    // Estimate: 0.45 in front of the body, 0.35 to the main-arm side, 1.15 above the feet.
    return player.getPosition(partial).add(
        -Mth.sin(yaw) * .45 - Mth.cos(yaw) * .35 * side,
        1.15,
        Mth.cos(yaw) * .45 - Mth.sin(yaw) * .35 * side);
  }

  /** Remote-smelt target center (what the beam aims at). */
  private static Vec3 target(MagicPackets.Smelt value) {
    // Center of the target block: integer coordinates plus 0.5 on each axis.
    return new Vec3(value.x() + .5, value.y() + .5, value.z() + .5);
  }

  private void particles() {
    Minecraft mc = Minecraft.getInstance();
    Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
    RandomSource random = level.random;
    for (Map.Entry<UUID, State> entry : states.entrySet()) {
      Player player = level.getPlayerByUUID(entry.getKey());
      // 2304 is 48 squared, so particles are spawned only for players within 48 blocks of the
      // camera.
      if (player == null || player.distanceToSqr(camera) > 2304) {
        continue;
      }
      State state = entry.getValue();
      boolean first = player == mc.player
          && mc.options.getCameraType().isFirstPerson();
      // Observers reuse the hand position from the last world render, which followed the bone;
      // your own first-person hand is recomputed from the camera.
      Vec3 at = !first && state.hand != null
          ? state.hand : handPosition(player, 1f);
      // World-space hand flame, only when not viewing your own hand in first
      // person.
      double spread = 0.1;
      if (!first) {
        for (int i = 0; i < 2; i++) {
          level.addParticle(random.nextBoolean() ? ParticleTypes.FLAME
              : ParticleTypes.SMALL_FLAME,
              at.x + (random.nextDouble() - .5) * spread,
              at.y + (random.nextDouble() - .5) * spread,
              at.z + (random.nextDouble() - .5) * spread, 0,
              .012 + random.nextDouble() * .015, 0);
        }
      }
      if (!first && tick % 4 == 0) {
        level.addParticle(ParticleTypes.SMOKE, at.x, at.y + .1, at.z,
            0, .02, 0);
      }
      // Crafting pulse: a pop of flare from the hand.
      if (!first && tick - state.step <= 1) {
        // Fires on the ticks within one tick of the step stamp, giving a short burst of flare and
        // a lava pop.
        for (int i = 0; i < 6; i++) {
          level.addParticle(ParticleTypes.FLAME, at.x, at.y, at.z,
              (random.nextDouble() - .5) * .08, .04 + random.nextDouble() * .05,
              (random.nextDouble() - .5) * .08);
        }
        level.addParticle(ParticleTypes.LAVA, at.x, at.y, at.z, 0, 0, 0);
      }
      // Remote beam: flame from palm to target, emission at the far end.
      if (state.value.remote()) {
        Vec3 chest = target(state.value);
        for (int i = 0; i < 2; i++) {
          level.addParticle(ParticleTypes.FLAME,
              chest.x + (random.nextDouble() - .5) * .8,
              chest.y + .55,
              chest.z + (random.nextDouble() - .5) * .8, 0, .02, 0);
        }
        if (tick % 3 == 0) {
          level.addParticle(ParticleTypes.SMOKE, chest.x, chest.y + .6,
              chest.z, 0, .03, 0);
        }
        Vec3 toward = chest.subtract(at);
        double t = random.nextDouble();
        Vec3 along = at.add(toward.scale(t));
        level.addParticle(ParticleTypes.SMALL_FLAME, along.x, along.y, along.z,
            toward.x * .03, toward.y * .03 + .01, toward.z * .03);
      }
    }
  }

  /**
   * Additive emissive render type using LIGHTNING transparency, with or
   * without depth testing.
   */
  private static RenderType type(String name,
      ResourceLocation texture, boolean depthTest) {
    var state = RenderType.CompositeState.builder()
        .setShaderState(RenderStateShard
            .RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
        .setTextureState(new RenderStateShard
            .TextureStateShard(texture, true, false))
        .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
        .setCullState(RenderStateShard.NO_CULL)
        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
        .setDepthTestState(depthTest
            ? RenderStateShard.LEQUAL_DEPTH_TEST
            : RenderStateShard.NO_DEPTH_TEST)
        .setOverlayState(RenderStateShard.OVERLAY);
    // Vertices are NEW_ENTITY quads with a 1536-byte buffer; sorting on upload is enabled for this
    // translucent type.
    return RenderType.create(name,
        DefaultVertexFormat.NEW_ENTITY,
        VertexFormat.Mode.QUADS, 1536, false, true,
        state.createCompositeState(false));
  }

  private static final ResourceLocation ORB =
      ResourceLocation.fromNamespaceAndPath(
          "arcana", "textures/arcane/light_orb.png");
  private static final ResourceLocation FLAME =
      ResourceLocation.withDefaultNamespace(
          "textures/particle/flame.png");

  private RenderType core() {
    if (core == null) core = type("arcana_smelt_core", ORB, true);
    return core;
  }

  private RenderType handCore;

  /** No-depth-test variant of the core type for the first-person pass. */
  private RenderType handCore() {
    if (handCore == null) handCore = type("arcana_smelt_hand_core", ORB, false);
    return handCore;
  }

  private RenderType hand() {
    if (hand == null) hand = type("arcana_smelt_hand", FLAME, true);
    return hand;
  }

  private RenderType stream() {
    if (stream == null) stream = type("arcana_smelt_stream", FLAME, true);
    return stream;
  }

  /**
   * World-space flame pass, once per frame: the hand flame for players not
   * seen in first person, and the remote stream plus ring at the target.
   */
  private void render(RenderLevelStageEvent event) {
    // level can be null between leaving a world and the next tick's follow().
    if (states.isEmpty() || level == null) {
      return;
    }
    Minecraft mc = Minecraft.getInstance();
    Vec3 camera = event.getCamera().getPosition();
    Quaternionf rotation = event.getCamera().rotation();
    float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
    double clock = tick + partial;
    MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
    Matrix4f matrix = event.getPoseStack().last().pose();
    boolean drew = false;
    for (Map.Entry<UUID, State> entry : states.entrySet()) {
      Player player = level.getPlayerByUUID(entry.getKey());
      // World flames are drawn only within 64 blocks, further than the 48-block particle range.
      if (player == null || player.distanceToSqr(camera) > 64 * 64) {
        continue;
      }
      State state = entry.getValue();
      boolean first = player == mc.player
          && mc.options.getCameraType().isFirstPerson();
      Vec3 at = handPosition(player, partial);
      if (!first) {
        // Stored for particles(), which runs on ticks and has no partial tick of its own.
        state.hand = at;
      }
      // Hand flame in the world; your own first-person hand flame is drawn in
      // the hand pass instead.
      double pop = Math.max(0, 1 - (clock - state.step) / 5.0);
      double flicker = 1 + .12 * Math.sin(clock * .9) + .06 * Math.sin(clock * 2.3);
      // pop fades from 1 to 0 over five ticks after a step, e.g. 2.5 ticks later it is 0.5,
      // enlarging both quads briefly.
      if (!first) {
        ArcanaWorldEffects.billboard(buffers.getBuffer(core()), matrix,
            rotation, at.x - camera.x, at.y - camera.y, at.z - camera.z,
            (0.22 + 0.12 * pop) * flicker, 0, 1, 0xFF9A3C, 200); // flame
        ArcanaWorldEffects.billboard(buffers.getBuffer(core()), matrix,
            rotation, at.x - camera.x, at.y - camera.y, at.z - camera.z,
            (0.08 + 0.05 * pop) * flicker, 0, 1, 0xFFF1C8, 255); // core
        drew = true;
      }
      // Remote beam: embers trickling palm -> target, fire ring above it.
      // Drawn in first person too.
      if (state.value.remote()) {
        Vec3 chest = target(state.value);
        Vec3 toward = chest.subtract(at);
        for (int k = 0; k < 14; k++) {
          // Each of the 14 embers advances 0.07 of the path per tick, crossing in about 14 ticks,
          // evenly spaced by 1/14.
          double q = (clock * .07 + k / 14.0) % 1;
          double sway = Math.sin(clock * .4 + k * 1.9) * .08
              * Math.sin(q * Math.PI);
          Vec3 p = at.add(toward.scale(q)).add(0, sway + Math.sin(q * Math.PI) * .25, 0);
          ArcanaWorldEffects.billboard(buffers.getBuffer(stream()), matrix,
              rotation, p.x - camera.x, p.y - camera.y, p.z - camera.z,
              0.12 * (1 - .4 * q), 0, 1, 0xFFB45A,
              (int) (230 * Math.sin(q * Math.PI)));
        }
        // Flat flame ring above the target.
        ArcanaWorldEffects.flat(buffers.getBuffer(
            ArcanaWorldEffects.INSTANCE.glow("ring")), matrix,
            chest.x - camera.x, chest.y + .52 - camera.y, chest.z - camera.z,
            0.6 + 0.05 * Math.sin(clock * .3), clock * .08, 0xFF8A2A, 190);
        drew = true;
      }
    }
    // Flushes these types now so they render in this stage; skipped when nothing was added this
    // frame.
    if (drew) {
      buffers.endBatch(core());
      buffers.endBatch(stream());
      buffers.endBatch(ArcanaWorldEffects.INSTANCE.glow("ring"));
    }
  }


  /**
   * First-person flame pass: the main-hand event draws the flame and core
   * quads and stashes the pose; the following off-hand event flushes the
   * buffers and draws the orbiting tongues with that pose.
   */
  private void firstPerson(RenderHandEvent event) {
    Minecraft mc = Minecraft.getInstance();
    LocalPlayer player = mc.player;
    handEvents++;
    // The off-hand event only finishes what the main-hand event of the same frame left pending.
    if (event.getHand() == InteractionHand.OFF_HAND) {
      // Emit the orbital tongues stashed by the main-hand pass.
      if (tonguesPending && event.getMultiBufferSource()
          instanceof MultiBufferSource.BufferSource source) {
        tonguesPending = false;
        // Flushes the main-hand flame quads before the tongues are drawn with the stashed matrix.
        source.endBatch();
        for (int k = 0; k < 7; k++) {
          // Seven tongues rise 0.30 over their cycle while orbiting at radius 0.24, spaced a
          // seventh of a turn apart.
          double q = (tongueClock * .06 + k / 7.0) % 1;
          double angle = k * Mth.TWO_PI / 7f + tongueClock * .05;
          float x = (float) (Math.cos(angle) * .24);
          float y = (float) (-.10 + q * .30);
          float z = (float) (Math.sin(angle) * .24);
          quad(source.getBuffer(hand()), tongueMatrix, x, y, z,
              (float) (.07 * (1 - .5 * q)), 0xFFD08A,
              (int) (235 * Math.sin(q * Math.PI)));
        }
        source.endBatch(hand());
        tongueDraws++;
      }
      // Cleared even when nothing was drawn so a stale matrix is never used in a later frame.
      tonguesPending = false;
      return;
    }
    // Reset here too so a main-hand pass that bails out leaves no tongues pending.
    tonguesPending = false;
    if (player == null || event.getItemStack().isEmpty()) {
      return;
    }
    State state = states.get(player.getUUID());
    // Remote smelting shows only the beam; the hand flame is not drawn in first person.
    if (state == null || state.value.remote()) {
      return;
    }
    float partial = event.getPartialTick();
    double clock = tick + partial;
    double pop = Math.max(0, 1 - (clock - state.step) / 5.0);
    int side = player.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
    // Place the flame at the main hand, dipping with equip progress.
    PoseStack pose = event.getPoseStack();
    pose.pushPose();
    // Sideways by main arm; the flame drops by up to 0.6 as the item re-equips.
    pose.translate(side * .84f, -.4f - event.getEquipProgress() * .6f, -.72f);
    Matrix4f matrix = pose.last().pose();
    MultiBufferSource buffers =
        event.getMultiBufferSource();
    float flicker = (float) (1 + .1 * Math.sin(clock * 1.1));
    quad(buffers.getBuffer(handCore()), matrix, 0, 0, -.05f,
        (float) (.30 + .12 * pop) * flicker, 0xFF8A30, 170); // flame
    quad(buffers.getBuffer(handCore()), matrix, 0, 0, -.05f,
        (float) (.12 + .06 * pop) * flicker, 0xFFE9B8, 220); // white-hot core
    handDraws++;
    // Stash the pose matrix and clock for the tongues drawn in the off-hand
    // pass.
    tongueMatrix.set(matrix);
    tongueClock = clock;
    tonguesPending = true;
    pose.popPose();
  }

  private static void quad(VertexConsumer v,
      Matrix4f m, float x, float y, float z, float size, int rgb,
      int alpha) {
    ArcanaWorldEffects.vertex(v, m, x - size, y - size, z, 0, 1, rgb, alpha);
    ArcanaWorldEffects.vertex(v, m, x + size, y - size, z, 1, 1, rgb, alpha);
    ArcanaWorldEffects.vertex(v, m, x + size, y + size, z, 1, 0, rgb, alpha);
    ArcanaWorldEffects.vertex(v, m, x - size, y + size, z, 0, 0, rgb, alpha);
  }

  public void clear() {
    // Cancels each running pose before forgetting its handle.
    poses.values().forEach(pose -> PalAnimationService.INSTANCE.cancel(pose.handle));
    poses.clear();
    states.clear();
    poseMissing = false;
  }

  public Map<String, Object> debug() {
    LinkedHashMap<String, Object> result =
        new LinkedHashMap<>();
    for (Map.Entry<UUID, State> entry : states.entrySet()) {
      // Every stored state has a value, since receive() sets it right after creating the state.
      MagicPackets.Smelt v = entry.getValue().value;
      result.put(entry.getKey().toString(), Map.of(
          "done", v.done(), "total", v.total(),
          "held", v.held(), "remote", v.remote()));
    }
    result.put("poses", poses.size());
    // First-person flame diagnostics: hand events seen, main-hand draws and
    // tongue draws.
    result.put("handEvents", handEvents);
    result.put("handDraws", handDraws);
    result.put("tongueDraws", tongueDraws);
    result.put("server", FlameSmeltDebug.server());
    return result;
  }

  private static final class FlameSmeltDebug {
    // The integrated server's smelter debug data, or "remote" when not in
    // singleplayer.
    static Object server() {
      IntegratedServer server =
          Minecraft.getInstance().getSingleplayerServer();
      if (server == null) {
        return "remote";
      }
      try {
        // Runs the smelter dump on the server thread and waits at most 2 seconds; a timeout or
        // failure is returned as its text.
        return server.submit(FlameSmelter::debug)
            .get(2, TimeUnit.SECONDS);
      } catch (Exception failure) {
        return failure.toString();
      }
    }
  }
}
