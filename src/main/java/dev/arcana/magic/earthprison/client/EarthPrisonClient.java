/*
 * Keeps a client-side record of Earth Prison casts pushed from EarthPrisonVisuals and turns each
 * one into dust particles and world-space drawings. receive stores or replaces the latest state
 * for each cast id. tick advances a local tick counter, expires casts and emits periodic dust, and
 * render draws seal rings and then rising stone walls from the same map. All three share CASTS,
 * level and ticks, and current() wipes them whenever the client level object changes, so states
 * from an earlier level are never mixed with the new level's clock.
 */
package dev.arcana.magic.earthprison.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.earthprison.EarthPrisonBalance;
import dev.arcana.magic.earthprison.EarthPrisonVisuals;
import dev.arcana.util.GuardClient;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class EarthPrisonClient {
  /**
   * One tracked cast. received is the local tick at which its state arrived, so age adds the local
   * ticks passed since then to the elapsed time the state carried; e.g. elapsed 40, received at
   * tick 100 and now 110.5 give an age of 50.5.
   */
  private static final class Cast {
    EarthPrisonVisuals.State state;
    long received;

    Cast(EarthPrisonVisuals.State state) {
      this.state = state;
      received = ticks;
    }

    double age(double now) {
      return state.elapsed() + now - received;
    }
  }

  /**
   * Insertion-ordered, so the first key is the oldest cast and is the one evicted. Re-putting an
   * existing id keeps its original position.
   */
  private static final Map<UUID, Cast> CASTS = new LinkedHashMap<>();
  private static ClientLevel level;
  /**
   * Local client tick count, reset to 0 by clear(). All ages and expiry are measured against it
   * rather than against server time.
   */
  private static long ticks;

  private EarthPrisonClient() {}

  @SubscribeEvent
  public static void setup(final FMLClientSetupEvent event) {
    event.enqueueWork(() -> EarthPrisonVisuals.clientReceiver(EarthPrisonClient::receive));
  }

  @SubscribeEvent
  public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
    clear();
  }

  @SubscribeEvent
  public static void reload(final RegisterClientReloadListenersEvent event) {
    // A resource reload drops every cast; the clear is handed to the client thread through
    // execute.
    event.registerReloadListener((ResourceManagerReloadListener) runtime ->
        Minecraft.getInstance().execute(EarthPrisonClient::clear));
  }

  private static void clear() {
    CASTS.clear();
    level = null;
    ticks = 0;
  }

  private static void current() {
    ClientLevel next = Minecraft.getInstance().level;
    // Compared by identity, so any new level object, including null after leaving, resets the
    // shared state.
    if (level != next) { clear(); level = next; }
  }

  private static void receive(final EarthPrisonVisuals.State state) {
    current();
    // A null level means no world is loaded; states for another dimension are dropped.
    if (level == null || !level.dimension().location().equals(state.dimension())) return;
    Cast previous = CASTS.get(state.cast());
    // An update is ignored if its server tick is older than the stored one, or if the stored cast
    // has already left phase 0, so a late phase-0 state cannot revive a cast that is ending.
    if (previous != null && (previous.state.serverTick() > state.serverTick()
        || previous.state.phase() != 0)) return;
    // Evict the oldest cast once the cap is reached.
    if (CASTS.size() >= 16 && previous == null) {
      // Iteration starts at the earliest inserted id. Only new ids trigger eviction, which keeps
      // the map at 16 entries at most.
      Iterator<UUID> it = CASTS.keySet().iterator();
      it.next();
      it.remove();
    }
    // The Cast is rebuilt so received restarts at the current tick, matching the elapsed value of
    // the new state.
    CASTS.put(state.cast(), new Cast(state));
    // Phase 1 gets a one-off burst of 48 particles.
    if (state.phase() == 1) dust(state, 48);
  }

  @SubscribeEvent
  public static void tick(final ClientTickEvent.Post event) {
    current();
    // Paused or worldless ticks do not advance the clock, so ages freeze while the game is paused.
    if (level == null || Minecraft.getInstance().isPaused()) return;
    ticks++;
    // Phase-0 casts live until 30 ticks past their duration. Any other phase is dropped 14 ticks
    // after its state arrived, the same window over which draw fades it out.
    CASTS.values().removeIf(cast -> cast.state.phase() == 0
        ? cast.age(ticks) > cast.state.duration() + 30
        : ticks - cast.received > 14);
    // Every fourth tick, phase-0 casts past 55% of their duration shed 5 particles; with a
    // duration of 100 this starts at age 55.
    if (ticks % 4 == 0) {
      for (Cast cast : CASTS.values()) {
        if (cast.state.phase() == 0
            && cast.age(ticks) / cast.state.duration() > .55) dust(cast.state, 5);
      }
    }
  }

  private static void dust(final EarthPrisonVisuals.State state, final int count) {
    Vec3 center = Vec3.atBottomCenterOf(state.center());
    if (Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
        .distanceToSqr(center) > 64D * 64D) return;

    // Hardening 12 uses obsidian debris, 8 to 11 use deepslate, and lower values use stone.
    var material = state.hardening() == 12
        ? Blocks.OBSIDIAN
        : state.hardening() >= 8 ? Blocks.DEEPSLATE : Blocks.STONE;
    var particle = new BlockParticleOption(ParticleTypes.BLOCK, material.defaultBlockState());
    for (int i = 0; i < count; i++) {
      // Each particle picks one of four sides of a square at ±3.55 and a random offset t in [-3.5,
      // 3.5) along that side, just outside the wall blocks that span ±3.5. Horizontal speed is
      // 0.015 of the offset, so a particle at x = 3.55 drifts outward at about 0.053 per tick.
      int side = level.random.nextInt(4);
      double t = level.random.nextDouble() * 7D - 3.5D;
      double x = side < 2 ? side == 0 ? -3.55D : 3.55D : t;
      double z = side < 2 ? t : side == 2 ? -3.55D : 3.55D;
      level.addParticle(
          particle,
          center.x + x,
          center.y + .15D,
          center.z + z,
          x * .015D,
          .08D + level.random.nextDouble() * .10D,
          z * .015D);
    }
  }

  @SubscribeEvent
  public static void render(final RenderLevelStageEvent event) {
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || CASTS.isEmpty()) return;

    GuardClient.draw("Earth Prison effects", event.getPoseStack(), () -> draw(event));
  }

  private static void draw(final RenderLevelStageEvent event) {
    Minecraft minecraft = Minecraft.getInstance();
    // A level switch that current() has not yet seen skips drawing rather than using stale casts.
    if (minecraft.level != level) return;

    MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
    Vec3 camera = event.getCamera().getPosition();
    Matrix4f matrix = event.getPoseStack().last().pose();
    // The partial tick is added so that motion is smooth between client ticks.
    double clock = ticks + event.getPartialTick().getGameTimeDeltaPartialTick(false);

    VertexConsumer seal = buffers.getBuffer(EarthPrisonGeometry.SEAL);
    for (Cast cast : CASTS.values()) {
      Vec3 center = Vec3.atBottomCenterOf(cast.state.center());
      if (camera.distanceToSqr(center) > 160D * 160D) continue;

      double age = cast.age(clock);
      double life = Math.clamp(age / cast.state.duration(), 0, 1);
      // Phase 0 fades in over the first 5 ticks of age. Other phases fade from 1 to 0 over 14
      // ticks since arrival; e.g. 7 ticks after arrival gives 0.5.
      float alpha = (float) (cast.state.phase() == 0
          ? Math.min(1, age / 5.0)
          : Math.clamp(1 - (clock - cast.received) / 14.0, 0, 1));
      int color = cast.state.hardening() == 12 ? 0xaf88ee : 0xe9c281;
      Vec3 at = center.subtract(camera);
      // The first ring grows from 3.36 (4.8 × 0.7) at life 0 to 4.8 at life 1 while turning slowly
      // one way. The second, using texture row 1, turns the other way. Small y offsets keep the
      // layers apart.
      EarthPrisonGeometry.seal(seal, matrix, at.add(0, .035D, 0),
          4.8D * (.7D + .3D * life), age * .007D, 0, color, alpha * .85F);
      EarthPrisonGeometry.seal(seal, matrix, at.add(0, .07D, 0),
          3.8D, -age * .010D, 1, color, alpha * .70F);
      // A third, fainter ring appears at hardening 11 and above and rises from 0.13 to 0.25 as
      // life goes to 1.
      if (cast.state.hardening() >= 11) {
        EarthPrisonGeometry.seal(seal, matrix, at.add(0, .13D + life * .12D, 0),
            5.4D, -age * .004D, 0, color, alpha * .35F);
      }
    }
    // Each pass is flushed with its own render type before the next one is requested.
    buffers.endBatch(EarthPrisonGeometry.SEAL);

    VertexConsumer stone = buffers.getBuffer(EarthPrisonGeometry.STONE);
    for (Cast cast : CASTS.values()) {
      if (cast.state.phase() != 0) continue;

      Vec3 center = Vec3.atBottomCenterOf(cast.state.center());
      if (camera.distanceToSqr(center) > 128D * 128D) continue;

      double life = Math.clamp(cast.age(clock) / cast.state.duration(), 0, 1);
      Vec3 at = center.subtract(camera);
      TextureAtlasSprite sprite = EarthPrisonGeometry.sprite(
          EarthPrisonBalance.texture(cast.state.hardening()));
      // A 7×7 grid of cells from -3 to 3. Cells with a coordinate of ±3 form the walls, and the
      // rest form a lid.
      for (int x = -3; x <= 3; x++) {
        for (int z = -3; z <= 3; z++) {
          boolean edge = Math.abs(x) == 3
              || Math.abs(z) == 3;
          // Per-cell stagger of 0 to 0.1 of life. For example, x=3, z=0 gives 69 mod 5 = 4 and a
          // delay of 0.1, so that column starts rising at life 0.48 and is full at 0.88, eased by
          // a smoothstep.
          double delay = Math.floorMod(x * 23 + z * 17, 5) * .025D;
          double thrust = Math.clamp((life - .38D - delay) / (.50D - delay), 0, 1);
          thrust = thrust * thrust * (3D - 2D * thrust);
          if (edge) {
            for (int y = 0; y <= 4; y++) {
              // The wall rises layer by layer. Thrust 0.5 gives 2.5, so layers 0 and 1 are full,
              // layer 2 is half height, and layers 3 and 4 are skipped.
              double fill = Math.clamp(thrust * 5 - y, 0, 1);
              if (fill < .005D) continue;

              EarthPrisonGeometry.block(stone, matrix, at.add(x - .5D, y, z - .5D),
                  1, fill, 1, sprite, .92F);
            }
          } else if (life > .84D) {
            // After life 0.84 the lid fades in over 0.15 of life, lowering from y 4.6 to 4 while
            // its height grows to 0.99.
            double sink = Math.clamp((life - .84D) / .15D, 0, 1);
            EarthPrisonGeometry.block(stone, matrix, at.add(x - .5D, 4 + (1 - sink) * .60D, z - .5D),
                1, .99D * sink, 1, sprite, (float) sink);
          }
        }
      }
    }
    buffers.endBatch(EarthPrisonGeometry.STONE);
  }
}
