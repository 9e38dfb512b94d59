package dev.arcana.magic.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.BoneTransform;
import dev.arcana.animation.api.PlaybackHandle;
import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.server.WildShape;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client: renders a Water Bubble from its {@link MagicPackets.Bubble snapshots}:
 *
 * <ul>
 *   <li>the <b>dome</b> &mdash; a translucent, iridescent film sphere, drawn from inside or outside
 *       depending on where the camera is, with caustics on the floor beneath it and two glints;
 *   <li>the <b>forming</b> growth sheds bubble particles in the surrounding water;
 *   <li>the <b>held stream</b> runs motes from the caster's animated hands out to the membrane;
 *   <li>at the end the dome <b>collapses</b>, shrinking and fading while bubbles pop and dissolve.
 * </ul>
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class BubbleClient {

  public static final BubbleClient INSTANCE = new BubbleClient();

  /** Ticks the collapse snap eases over. */
  private static final int COLLAPSE = 8;
  /** The held-stream body pose. */
  private static final String POSE = "arcana:bubble_hold";

  private static final class View {
    MagicPackets.Bubble value;
    long received;
    /** Cached floor height, valid for one tick. */
    double floor = Double.NaN;
    long floorAt = Long.MIN_VALUE;
  }

  private final Map<Integer, View> views = new HashMap<>();
  /** The hold pose playing for each caster currently holding a bubble. */
  private final Map<UUID, PlaybackHandle> poses = new HashMap<>();
  private boolean poseMissing;
  private int poseGeneration = -1;

  private ClientLevel level;
  private long tick;

  private RenderType film;
  private RenderType caustic;
  private RenderType glint;

  private final Vector3f tip = new Vector3f();
  private final Vector3f boneScale = new Vector3f();
  private final Quaternionf boneRotation = new Quaternionf();

  private BubbleClient() {}

  // --- Registration ----------------------------------------------------------------------------

  @SubscribeEvent
  public static void tick(ClientTickEvent.Post event) {
    Guard.run("Water Bubble (effects)", () -> INSTANCE.update());
  }

  @SubscribeEvent
  public static void world(RenderLevelStageEvent event) {
    GuardClient.draw("Water Bubble (effects)", event.getPoseStack(), () -> INSTANCE.render(event));
  }

  @SubscribeEvent
  public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
    Guard.always("Water Bubble (effects)", () -> INSTANCE.clear());
  }

  // --- State -----------------------------------------------------------------------------------

  public void receive(MagicPackets.Bubble value) {
    // A snapshot arriving just after a level change must not mix with views from the old level, so
    // stale state is cleared first.
    follow();
    // Phase 2 means the bubble is gone. The view is removed outright and no new one is created, so
    // a late end packet never resurrects a view.
    if (value.phase() == 2) {
      views.remove(value.id());
      return;
    }
    View view = views.computeIfAbsent(value.id(), k -> new View());
    view.value = value;
    view.received = tick;
  }

  private void follow() {
    ClientLevel current = Minecraft.getInstance().level;
    // Compared by identity: any new ClientLevel instance, including null on disconnect, wipes
    // every view and cancels every pose.
    if (current != level) {
      clear();
      level = current;
    }
  }

  /** How long the forming growth runs, in ticks. */
  private static int form(double radius) {
    // Larger bubbles grow for longer: radius 5 gives 20 ticks, and radius 0 still gives 10, so the
    // divisor in reach is never zero.
    return (int) (10.0 + 2.0 * radius);
  }

  /** The age of a view, extrapolated from its last snapshot. */
  private static double age(View view, double clock) {
    // Ages advance with the local tick counter between snapshots, so growth and collapse keep
    // moving smoothly even when packets arrive sparsely. With a fractional clock this also
    // interpolates within a frame.
    return view.value.age() + clock - view.received;
  }

  /** The boundary radius the snapshot implies right now, following the growth or collapse curve. */
  private static double reach(View view, double clock) {
    double radius = view.value.radius();
    double age = age(view, clock);
    if (view.value.phase() == 1) {
      // Collapse shrinks as 1 - t^2 over COLLAPSE ticks: slow at first, then snapping to zero. At
      // age 4 of 8, t = 0.5 and the reach is 75% of the radius.
      double t = Math.clamp(age / COLLAPSE, 0.0, 1.0);
      return radius * (1 - t * t);
    }
    // Forming grows as an ease-out cubic over form(radius) ticks. For radius 5 that is 20 ticks;
    // at age 10, t = 0.5 and the reach is 1 - 0.125 = 87.5% of the radius. Ages past the end clamp
    // to the full radius.
    double t = Math.clamp(age / form(radius), 0.0, 1.0);
    return radius * (1 - Math.pow(1 - t, 3));
  }

  private static double smooth(double from, double to, double value) {
    double t = Math.clamp((value - from) / (to - from), 0.0, 1.0);
    return t * t * (3 - 2 * t);
  }

  // --- Tick: lifecycle + the particle shell ----------------------------------------------------

  private void update() {
    follow();
    if (level == null || Minecraft.getInstance().isPaused()) return;
    tick++;
    // Collapsing views are dropped 20 ticks into the collapse, well after the 8-tick shrink and
    // the fade that ends at age 9. Standing views that stop receiving snapshots are dropped after
    // 130 ticks of silence, which keeps a lost end packet from leaving a dome behind forever.
    views.values().removeIf(view -> view.value.phase() == 1
        ? age(view, tick) > 20
        : tick - view.received > 130L);
    poses();
    particles();
  }

  /** Holds the gesture pose for every held bubble, and lets go when it ends. */
  private void poses() {
    PalAnimationService animations = PalAnimationService.INSTANCE;
    // A new animation generation, for example after animations reload, gives a pose that failed
    // before another chance.
    if (poseGeneration != animations.generation()) {
      poseGeneration = animations.generation();
      poseMissing = false;
    }
    HashSet<UUID> holding = new HashSet<>();
    for (View view : views.values()) {
      if (view.value.phase() == 0 && view.value.mode() == 0) {
        holding.add(view.value.owner());
      }
    }
    for (UUID id : holding) {
      Player player = level.getPlayerByUUID(id);
      if (player == null || !player.isAlive() || WildShape.shaped(player) || poseMissing) continue;
      PlaybackHandle handle = poses.get(id);
      // A handle that is still playing is kept as is. Only finished or missing handles are
      // replayed, so the loop does not restart each tick.
      if (handle != null && animations.isPlaying(handle)) continue;
      try {
        poses.put(id, animations.play(player, POSE, AnimationOptions.builder()
            .layer("arcana:bubble").priority(820).loop(true).blendIn(4).blendOut(5)
            .firstPerson(true).mirrored(false)
            .build()));
      } catch (IllegalArgumentException | IllegalStateException failure) {
        // Once play throws, no caster is retried until the generation changes. This keeps the
        // failure from being logged every tick for every holder.
        poseMissing = true;
        LogUtils.getLogger().warn("[Arcana] Bubble pose unavailable: {}", failure.getMessage());
      }
    }
    // Any caster with no held bubble left in phase 0, mode 0 has their pose cancelled, including
    // casters whose bubble view expired or was removed.
    Iterator<Map.Entry<UUID, PlaybackHandle>> it = poses.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<UUID, PlaybackHandle> entry = it.next();
      if (!holding.contains(entry.getKey())) {
        animations.cancel(entry.getValue());
        it.remove();
      }
    }
  }

  private static Vec3 direction(RandomSource random) {
    Vec3 dir = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian());
    // Normalising Gaussian samples gives a uniform direction over the sphere. The near-zero guard
    // avoids dividing by a zero length.
    return dir.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : dir.normalize();
  }

  /** Both particle grammars, chosen per view: forming emits on the shell; collapse fills the volume. */
  private void particles() {
    Minecraft mc = Minecraft.getInstance();
    if (mc.isPaused()) return;
    Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
    RandomSource random = level.random;
    for (View view : views.values()) {
      MagicPackets.Bubble b = view.value;
      Vec3 center = new Vec3(b.x(), b.y(), b.z());
      // Particles are only spawned within 64 blocks of the camera. Rendering uses its own larger
      // limit of 160.
      if (center.distanceToSqr(camera) > 64 * 64) continue;
      double reach = reach(view, tick);
      double age = age(view, tick);
      double full = b.radius();

      if (b.phase() == 0) {
        boolean forming = age < form(full);
        // Bubbles shed in the water just outside the shell.
        int count = forming ? 16 : 3;
        for (int i = 0; i < count; i++) {
          Vec3 dir = direction(random);
          Vec3 at = center.add(dir.scale(reach + 0.5 + random.nextDouble() * 0.7));
          if (!level.getFluidState(BlockPos.containing(at)).is(FluidTags.WATER)) continue;
          if (forming) {
            level.addParticle(ParticleTypes.BUBBLE, at.x, at.y, at.z,
                dir.x * 0.9, dir.y * 0.9, dir.z * 0.9);
          } else if (dir.y > -0.3) {
            // Once standing, the water rolls them up the shell.
            level.addParticle(ParticleTypes.BUBBLE_COLUMN_UP, at.x, at.y, at.z, 0, 0.04, 0);
          }
        }
        if (!forming) {
          // Occasional drips from the inside of the dome's top.
          if (tick % 4 == 0 && random.nextFloat() < 0.6f) {
            Vec3 dir = new Vec3(random.nextGaussian() * 0.45, 1, random.nextGaussian() * 0.45).normalize();
            Vec3 at = center.add(dir.scale(reach - 0.8));
            if (level.getBlockState(BlockPos.containing(at)).isAir()) {
              level.addParticle(ParticleTypes.DRIPPING_DRIPSTONE_WATER, at.x, at.y, at.z, 0, 0, 0);
            }
          }
          // Bubble column ambience when the camera is near.
          if (tick % 50 == 0 && center.distanceTo(camera) < full + 6) {
            level.playLocalSound(center.x, center.y, center.z, SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT,
                SoundSource.AMBIENT, 0.35f, 0.8f + random.nextFloat() * 0.3f, false);
          }
        }
      } else {
        // Collapse: a burst of popping foam inside the air volume at the start.
        if (age < 1.5) {
          for (int i = 0; i < 40; i++) {
            Vec3 dir = direction(random);
            Vec3 at = center.add(dir.scale(full * (0.4 + 0.55 * random.nextDouble())));
            if (level.getBlockState(BlockPos.containing(at)).isAir()) {
              level.addParticle(ParticleTypes.BUBBLE_POP, at.x, at.y, at.z,
                  dir.x * 0.1, dir.y * 0.1, dir.z * 0.1);
            }
          }
        }
        // The spilled volume dissolves.
        for (int i = 0; i < 18; i++) {
          Vec3 dir = direction(random);
          // The cube root of a uniform sample spreads points evenly through the volume rather than
          // clustering them at the centre.
          Vec3 at = center.add(dir.scale(full * Math.cbrt(random.nextDouble())));
          if (level.getFluidState(BlockPos.containing(at)).is(FluidTags.WATER)) {
            level.addParticle(ParticleTypes.BUBBLE,
                at.x, at.y, at.z, -dir.x * 0.6, -dir.y * 0.6 + 0.2, -dir.z * 0.6);
          }
        }
      }
    }
  }

  // --- Render ----------------------------------------------------------------------------------

  private static RenderType type(String name, String texture, boolean layered) {
    RenderType.CompositeState.CompositeStateBuilder state = RenderType.CompositeState.builder()
        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
        .setTextureState(new RenderStateShard.TextureStateShard(
            ResourceLocation.fromNamespaceAndPath("arcana",
                "textures/arcane/" + texture + ".png"), true, false))
        .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
        .setCullState(RenderStateShard.NO_CULL)
        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
        .setOverlayState(RenderStateShard.OVERLAY);
    if (layered) state.setLayeringState(RenderStateShard.POLYGON_OFFSET_LAYERING);
    return RenderType.create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
        1536, false, true, state.createCompositeState(false));
  }

  private RenderType film() {
    if (film == null) film = type("arcana_bubble_film", "bubble_film", false);
    return film;
  }

  private RenderType caustic() {
    if (caustic == null) caustic = type("arcana_bubble_caustics", "caustics", true);
    return caustic;
  }

  private RenderType glint() {
    if (glint == null) glint = type("arcana_bubble_glint", "light_orb", false);
    return glint;
  }

  private void render(RenderLevelStageEvent event) {
    RenderLevelStageEvent.Stage stage = event.getStage();
    // Three passes: floor caustics after block entities, the inner film after translucent blocks,
    // and the outer film, glints and streams after particles.
    boolean before_ = stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES;
    boolean inner = stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS;
    boolean after = stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES;
    if ((!before_ && !inner && !after) || views.isEmpty() || level == null) return;

    Minecraft mc = Minecraft.getInstance();
    Vec3 cam = event.getCamera().getPosition();
    Quaternionf rotation = event.getCamera().rotation();
    float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
    double clock = tick + partial;
    MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
    Matrix4f matrix = event.getPoseStack().last().pose();
    boolean drew = false;

    for (View view : views.values()) {
      MagicPackets.Bubble b = view.value;
      double cx = b.x() - cam.x;
      double cy = b.y() - cam.y;
      double cz = b.z() - cam.z;
      double distance = Math.sqrt(cx * cx + cy * cy + cz * cz);
      double reach = reach(view, clock);
      if (distance > 160 || reach < 0.3) continue;
      double age = age(view, clock);
      double full = b.radius();
      boolean collapsing = b.phase() == 1;
      // The hysteresis band between reach - 0.9 and reach + 1.2 means near the membrane neither
      // film is drawn. This avoids flicker as the camera crosses it.
      boolean inside = distance < reach - 0.9;
      boolean outside = distance > reach + 1.2;
      // The forming envelope, fading to zero once growth has settled.
      double forming = collapsing ? 0.0 : 1.0 - smooth(0.0, form(full) + 6, age);
      double alpha = smooth(0.0, 3.0, age) * (collapsing ? 1.0 - smooth(3.2, 9.0, age) : 1.0)
          // Young films draw brighter.
          * (1.0 + 1.2 * forming);
      // Wobble amplitude: strong while collapsing, larger while forming, nearly still once settled.
      double wobble = collapsing ? 0.05 : 0.006 + 0.03 * forming;

      if (before_) {
        caustics(view, buffers, matrix, cam, reach, clock, alpha);
        drew = true;
        continue;
      }
      if (inner && inside) {
        // The inner film sits 0.9 inside the reach and the outer film 0.9 outside it, so the two
        // shells never coincide.
        sphere(buffers.getBuffer(film()), matrix, cx, cy, cz, reach - 0.9, clock, wobble, alpha, b.color(), true);
        drew = true;
        continue;
      }
      if (!after) continue;

      if (outside) {
        sphere(buffers.getBuffer(film()), matrix, cx, cy, cz, reach + 0.9, clock, wobble, alpha, b.color(), false);
      }
      // Glints only from outside, and not while collapsing.
      if (outside && !collapsing) {
        glints(buffers, matrix, rotation, cx, cy, cz, reach, distance, alpha);
      }
      // The held stream: hand to membrane, seen by everyone, driven by the animated hands.
      if (!collapsing && b.mode() == 0) {
        streams(view, buffers, matrix, rotation, cam, partial, clock, reach);
      }
      drew = true;
    }

    // The batches are flushed here so each stage's geometry is drawn within that stage rather than
    // later by the shared buffer source.
    if (drew) {
      buffers.endBatch(film());
      buffers.endBatch(caustic());
      buffers.endBatch(glint());
      buffers.endBatch(ArcanaWorldEffects.INSTANCE.glow("soul_mote"));
    }
  }

  /** One film shell as a latitude/longitude grid of quads. */
  private static void sphere(VertexConsumer v, Matrix4f m, double cx, double cy, double cz,
      double r, double clock, double wobble, double alpha, int soul, boolean inside) {
    if (r <= 0.1 || alpha <= 0) return;
    // Larger bubbles get a finer grid: 22 by 44 quads above radius 5, otherwise 16 by 32.
    int lat = r > 5 ? 22 : 16;
    int lon = lat * 2;
    double base = inside ? 0.2 : 0.06;   // body opacity: stronger from inside, faint from outside
    double rim = inside ? 0.5 : 0.85;    // edge opacity: soft from inside, bright from outside
    for (int i = 0; i < lat; i++) {
      for (int j = 0; j < lon; j++) {
        film(v, m, cx, cy, cz, r, i, j, lat, lon, clock, wobble, alpha, soul, base, rim);
        film(v, m, cx, cy, cz, r, i, j + 1, lat, lon, clock, wobble, alpha, soul, base, rim);
        film(v, m, cx, cy, cz, r, i + 1, j + 1, lat, lon, clock, wobble, alpha, soul, base, rim);
        film(v, m, cx, cy, cz, r, i + 1, j, lat, lon, clock, wobble, alpha, soul, base, rim);
      }
    }
  }

  private static void film(VertexConsumer v, Matrix4f m, double cx, double cy, double cz,
      double r, int i, int j, int lat, int lon, double clock, double wobble, double alpha, int soul,
      double base, double rim) {
    double th = Math.PI * i / lat;
    // At j == lon the angle wraps to 2π, which is the same point as j == 0, so the seam closes.
    double ph = 6.2831855F * j / lon;
    double nx = Math.sin(th) * Math.cos(ph);
    double ny = Math.cos(th);
    double nz = Math.sin(th) * Math.sin(ph);
    // The breathing surface: a wobble-scaled wave plus a small constant ripple.
    double rr = r * (1 + wobble * Math.sin(clock * 0.23 + ph * 3 + ny * 2) * Math.sin(clock * 0.17 + th * 4))
        + 0.02 * Math.sin(clock * 0.10 + ph * 5 + th * 3);
    double px = cx + nx * rr;
    double py = cy + ny * rr;
    double pz = cz + nz * rr;
    // Fresnel-ish: the more the surface is seen edge-on, the more opaque it gets.
    double d = Math.max(1.0E-4, Math.sqrt(px * px + py * py + pz * pz));
    double facing = Math.abs((nx * px + ny * py + nz * pz) / d);
    double edge = Math.pow(1 - facing, 1.6);
    // Capped at 255. An alpha above 1 from the forming boost can push the sum past full opacity.
    int a = (int) (255 * Math.min(1.0, (base + rim * edge) * alpha));
    // Iridescence: hue slides with the viewing angle, tinted toward the soul colour.
    float hue = (float) ((0.50 + 0.32 * edge + 0.1 * Math.sin(clock * 0.02 + ny * 3 + ph * 2)) % 1.0);
    int rgb = Mth.hsvToRgb(hue, 0.4f, 1.0f);
    rgb = mix(rgb, soul, 0.18);
    float u = (float) (4.0 * j / lon + clock * 0.002);
    float w = (float) (2.0 * i / lat + clock * 0.0015);
    ArcanaWorldEffects.vertex(v, m, px, py, pz, u, w, rgb, a);
  }

  /**
   * This is a per-channel blend of 24-bit RGB. Any alpha byte in the inputs is discarded.
   */
  private static int mix(int a, int b, double t) {
    int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
    int g = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
    int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
    return (r << 16) | (g << 8) | bl;
  }

  /** The top of the first collision shape at or below the bubble's centre, within its radius plus
   *  one block; NaN when there is none. Cached for one tick. */
  private double floor(View view) {
    // The floor scan walks blocks, so it runs at most once per tick per view even though three
    // render stages and debug ask for it.
    if (view.floorAt == tick) return view.floor;
    view.floorAt = tick;
    view.floor = Double.NaN;
    MagicPackets.Bubble b = view.value;
    BlockPos.MutableBlockPos pos = BlockPos.containing(b.x(), b.y(), b.z()).mutable();
    // The scan checks depth + 1 positions downward from the centre block. For radius 4.2 that is
    // blocks 0 through 6 below it.
    int depth = (int) Math.ceil(b.radius()) + 1;
    for (int i = 0; i <= depth; i++) {
      BlockState state = level.getBlockState(pos);
      VoxelShape shape = state.getCollisionShape(level, pos);
      if (!shape.isEmpty()) {
        view.floor = pos.getY() + shape.max(Direction.Axis.Y);
        break;
      }
      pos.move(Direction.DOWN);
    }
    return view.floor;
  }

  /** Dappled light on the floor inside the boundary, as a disc of rings fading toward its edge. */
  private void caustics(View view, MultiBufferSource.BufferSource buffers, Matrix4f matrix,
      Vec3 cam, double reach, double clock, double alpha) {
    double floor = floor(view);
    if (Double.isNaN(floor)) return;
    MagicPackets.Bubble b = view.value;
    double dy = b.y() - floor;
    if (Math.abs(dy) >= reach) return;
    // This is the radius of the circle where the floor plane cuts the boundary sphere, inset 0.3.
    // For reach 5 with the floor 3 below, it gives 4 - 0.3 = 3.7.
    double rim = Math.sqrt(reach * reach - dy * dy) - 0.3;
    if (rim < 0.5) return;
    VertexConsumer v = buffers.getBuffer(caustic());
    int rings = 6;
    int segments = 32;
    // The disc is lifted 0.015 above the floor. Together with the polygon-offset layering, this
    // keeps it from z-fighting with the block face.
    double y = floor - cam.y + 0.015;
    // Two scales of the same texture sliding past each other.
    for (int layer = 0; layer < 2; layer++) {
      double scale = layer == 0 ? 0.3846153846153846 : 0.2631578947368421;
      double du = clock * (layer == 0 ? 0.011 : -0.008);
      double dv = clock * (layer == 0 ? 0.007 : 0.01);
      int strength = layer == 0 ? 130 : 95;
      for (int i = 0; i < rings; i++) {
        for (int j = 0; j < segments; j++) {
          double r0 = rim * i / rings;
          double r1 = rim * (i + 1) / rings;
          double a0 = 6.2831855F * j / segments;
          double a1 = 6.2831855F * (j + 1) / segments;
          caustic(v, matrix, b, cam, y, r0, a0, rim, scale, du, dv, strength, alpha);
          caustic(v, matrix, b, cam, y, r0, a1, rim, scale, du, dv, strength, alpha);
          caustic(v, matrix, b, cam, y, r1, a1, rim, scale, du, dv, strength, alpha);
          caustic(v, matrix, b, cam, y, r1, a0, rim, scale, du, dv, strength, alpha);
        }
      }
    }
  }

  private static void caustic(VertexConsumer v, Matrix4f m, MagicPackets.Bubble b, Vec3 cam,
      double y, double radius, double angle, double rim, double scale, double du, double dv,
      int strength, double alpha) {
    double wx = b.x() + Math.cos(angle) * radius;
    double wz = b.z() + Math.sin(angle) * radius;
    // The brightness falls off as 1 - k^2, from full at the centre to zero at the rim, so the disc
    // edge is invisible.
    double k = radius / rim;
    ArcanaWorldEffects.vertex(v, m, wx - cam.x, y, wz - cam.z,
        (float) (wx * scale + du), (float) (wz * scale + dv), 0xA8EEFF,
        (int) (strength * (1 - k * k) * Math.min(1.0, alpha)));
  }

  /** Two camera-facing glints on the outside of the film. */
  private void glints(MultiBufferSource.BufferSource buffers, Matrix4f matrix, Quaternionf rotation,
      double cx, double cy, double cz, double reach, double distance, double alpha) {
    // View direction in the same camera-relative world the renderer draws in.
    Vector3f right = new Vector3f(1, 0, 0).rotate(rotation);
    // distance is at most 160 here and the dome is at least 0.3 across, but a camera exactly at
    // the centre would divide by zero. The inside/outside check keeps glints to the outside only.
    Vec3 toCamera = new Vec3(-cx, -cy, -cz).scale(1.0 / distance);
    // One highlight up and to the left of the view direction, a smaller one down and to the right.
    Vec3 main = toCamera.add(0, 0.55, 0).add(right.x() * -0.35, right.y() * -0.35, right.z() * -0.35).normalize();
    Vec3 second = toCamera.add(0, -0.45, 0).add(right.x() * 0.3, right.y() * 0.3, right.z() * 0.3).normalize();
    // Held just outside the outer film.
    double skin = reach + 0.95;
    VertexConsumer v = buffers.getBuffer(glint());
    ArcanaWorldEffects.billboard(v, matrix, rotation, cx + main.x * skin, cy + main.y * skin, cz + main.z * skin,
        reach * 0.10, 0, 1, 0xFFFFFF, (int) (170 * Math.min(1.0, alpha)));
    ArcanaWorldEffects.billboard(v, matrix, rotation, cx + second.x * skin, cy + second.y * skin, cz + second.z * skin,
        reach * 0.05, 0, 1, 0xDDF6FF, (int) (110 * Math.min(1.0, alpha)));
  }

  /** Motes ride from each of the caster's animated hands out to the inner wall of the bubble. */
  private void streams(View view, MultiBufferSource.BufferSource buffers, Matrix4f matrix,
      Quaternionf rotation, Vec3 cam, float partial, double clock, double reach) {
    Player player = level.getPlayerByUUID(view.value.owner());
    if (player == null || WildShape.shaped(player)) return;
    boolean first;
    { Minecraft mc = Minecraft.getInstance();
      // The local player in first person has its hands taken from the first-person bone sample.
      // Everyone else, and the local player in third person, uses the world-space body pose.
      first = player == mc.player && mc.options.getCameraType().isFirstPerson(); }
    Vec3 center = new Vec3(view.value.x(), view.value.y(), view.value.z());
    Vec3 chest = player.getPosition(partial).add(0, player.getBbHeight() * 0.62, 0);
    for (String hand : new String[] {"right_hand", "left_hand"}) {
      // In first person the hand comes from the first-person bone transform; otherwise from the body pose.
      Vec3 from;
      if (first) {
        Optional<BoneTransform> sample = PalAnimationService.INSTANCE.getBoneTransform(player, hand, partial)
            .filter(BoneTransform::firstPerson);
        if (sample.isEmpty()) continue;
        from = sample.get().position();
      } else {
        if (!PalAnimationService.INSTANCE.copyBonePose(player, hand, partial, tip, boneRotation, boneScale)) continue;
        from = new Vec3(tip.x, tip.y, tip.z);
      }
      // The stream heads horizontally away from the chest, tilted slightly upward.
      Vec3 out = new Vec3(from.x - chest.x, 0, from.z - chest.z);
      // A hand directly above or below the chest gives no horizontal direction, so that hand is
      // skipped.
      if (out.lengthSqr() < 1.0E-4) continue;
      out = out.normalize().add(0, 0.08, 0).normalize();
      // The stream aims at the inner film, which sits at reach - 0.9.
      double span = toWall(from, out, center, reach - 0.9);
      if (span <= 0.2) continue;
      for (int k = 0; k < 10; k++) {
        // Ten motes are evenly phased along the stream and cycle about every 17 ticks. Their alpha
        // rises and falls with sin(πq), so they fade in at the hand and out at the wall.
        double q = (clock * 0.06 + k / 10.0) % 1.0;
        double sway = Math.sin(clock * 0.3 + k * 1.7) * 0.06 * q;
        Vec3 at = from.add(out.scale(span * q)).add(0, sway, 0);
        ArcanaWorldEffects.billboard(buffers.getBuffer(ArcanaWorldEffects.INSTANCE.glow("soul_mote")), matrix, rotation,
            at.x - cam.x, at.y - cam.y, at.z - cam.z, 0.03 + 0.035 * q,
            (int) (clock / 2 + k) % 4, 4, 0xBFF3FF, (int) (200 * Math.sin(q * Math.PI)));
      }
    }
  }

  /** Distance along a unit ray to a sphere's far wall, or -1 when the ray misses it. */
  private static double toWall(Vec3 from, Vec3 dir, Vec3 center, double radius) {
    Vec3 offset = from.subtract(center);
    double b = offset.dot(dir);
    double c = offset.lengthSqr() - radius * radius;
    // Solves |offset + s*dir|^2 = radius^2 for a unit dir: s^2 + 2bs + c = 0, so s = -b ± sqrt(b^2
    // - c). Taking the plus root gives the far wall, which from a point inside the sphere (c < 0)
    // is always positive. From outside, a sphere wholly behind the ray yields a negative value,
    // and the caller's span check drops it.
    double disc = b * b - c;
    return disc < 0 ? -1 : -b + Math.sqrt(disc);
  }

  public void clear() {
    poses.values().forEach(PalAnimationService.INSTANCE::cancel);
    poses.clear();
    views.clear();
    poseMissing = false;
  }

  /** A snapshot of the current bubbles and poses for debugging. */
  public Map<String, Object> debug() {
    LinkedHashMap<String, Object> result = new LinkedHashMap<>();
    for (View view : views.values()) {
      MagicPackets.Bubble b = view.value;
      result.put(String.valueOf(b.id()), Map.of(
          "phase", b.phase(),
          "mode", b.mode(),
          "radius", b.radius(),
          "reach", reach(view, tick),
          "center", List.of(b.x(), b.y(), b.z()),
          "floor", Double.isNaN(floor(view)) ? "none" : floor(view)));
    }
    result.put("poses", poses.size());
    return result;
  }
}
