/*
 * Draws client-side wind flight visuals: ribbon trails on four limb bones of each nearby flyer,
 * speed streaks around fast flyers, and expanding shockwave rings queued by burst packets. The
 * client tick handler advances a private tick counter only while the game is unpaused and drops
 * bursts once they are old. The render handler, at the after-particles stage, adds the partial
 * tick to that counter to get a fractional clock, which is used to timestamp, prune and fade trail
 * points and ring stages. All state sits in the singleton: the trail map, the burst list and a
 * cache of render types that is flushed at the end of each draw. Logging out clears trails and
 * bursts.
 */
package dev.arcana.magic.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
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
 * Client-side wind flight visuals. Render only.
 *
 * <ul>
 *   <li><b>Ribbon trails</b> on the four limb tips of every flyer within 64 blocks, sampled from
 *       the animated bone positions.</li>
 *   <li><b>Speed streaks</b> — needles streaming past the player, brightening with speed and
 *       boosted while boosting.</li>
 *   <li><b>Shockwave rings</b> driven by {@link MagicPackets.FlightBurst} and aging out by themselves.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class FlightEffects {
    /**
     * The single instance that every static event handler and the packet receiver act on.
     */
    public static final FlightEffects INSTANCE = new FlightEffects();

    /**
     * Bone names passed to the bone pose lookup, also used as the limb keys of each flyer's trail
     * map, so each flyer gets four trails.
     */
    private static final String[] TIPS = {
            "right_hand", "left_hand", "right_foot", "left_foot"};
    /**
     * Points older than this many clock ticks are pruned, and a point's fade in ribbon reaches
     * zero at the same age.
     */
    private static final double TRAIL_TICKS = 7.0;
    /**
     * Minimum clock gap between stored points: at most about 5.7 new points per tick, so a trail
     * holds roughly 41 points over its 7 ticks.
     */
    private static final double STEP = 0.175;
    /**
     * Number of needles drawn per flyer each frame.
     */
    private static final int STREAKS = 12;
    /**
     * Compared against squared distances, so 64 blocks becomes 4096.
     */
    private static final double RANGE = 64.0;

    /**
     * World position of a limb tip plus the fractional clock value at which it was sampled.
     */
    private record Point(double x, double y, double z, double time) {}
    /** Live trails, keyed by flyer → limb key. Pruned each frame once all their points have expired. */
    private final Map<UUID, Map<String, ArrayDeque<Point>>> trails = new HashMap<>();

    /**
     * Burst packet plus the whole tick at which it arrived; ring ages are measured from this
     * start.
     */
    private record Burst(MagicPackets.FlightBurst value, long start) {}
    private final List<Burst> bursts = new ArrayList<>();

    /** Render types by name, created once. */
    private final Map<String, RenderType> materials = new HashMap<>();

    // Reused scratch for bone pose lookups.
    private final Vector3f position = new Vector3f();
    private final Vector3f scale = new Vector3f();
    private final Quaternionf rotation = new Quaternionf();
    /**
     * Counts unpaused client ticks; the time base for burst starts and for the fractional clock in
     * draw.
     */
    private long tick;

    private FlightEffects() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // With no increment while paused, trails and rings freeze in place. The 30-tick cutoff
        // outlasts every ring stage in shockwave: the last take-off layer ends at age 20, and dash
        // and rising rings end at age 14.
        Guard.run("Wind Flight (effects)", () -> {
            if (!Minecraft.getInstance().isPaused()) INSTANCE.tick++;
            INSTANCE.bursts.removeIf(b -> INSTANCE.tick - b.start > 30);
        });
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        GuardClient.draw("Wind Flight (effects)", event.getPoseStack(), () -> {
            // The handler fires for every render stage, so the check limits drawing to once per
            // frame.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) INSTANCE.draw(event);
        });
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Trails and bursts are per-session state; the render type cache and the tick counter are
        // kept.
        Guard.always("Wind Flight (effects)", () -> {
            INSTANCE.trails.clear();
            INSTANCE.bursts.clear();
        });
    }

    /** Receiver for flight burst packets; shadow bursts are handed to {@link ShadowFlightEffects}. */
    public void burst(MagicPackets.FlightBurst value) {
        // Shadow bursts are handed off before any queueing or particles, so they never produce
        // rings here.
        if (value.shadow()) {
            ShadowFlightEffects.INSTANCE.burst(value);
            return;
        }
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // This check comes before queueing, the take-off trigger and particle spawning, so a burst
        // more than 64 blocks from the camera has no effect at all.
        if (mc.gameRenderer.getMainCamera().getPosition()
                .distanceToSqr(value.x(), value.y(), value.z()) > 64.0 * 64.0) return;
        // The start is stamped with the whole tick; shockwave adds the partial tick when it
        // computes the age.
        bursts.add(new Burst(value, tick));
        // A take-off burst for the local player starts the client-side take-off.
        if (value.kind() == 0 && mc.player != null && value.player().equals(mc.player.getUUID())) {
            FlightClient.INSTANCE.takeoff();
        }

        ClientLevel level = mc.level;
        RandomSource random = level.getRandom();
        Vec3 dir = new Vec3(value.dx(), value.dy(), value.dz());
        // Kind 0 is take-off and 2 is landing; any other kind gets the dash particles, while
        // shockwave draws dash rings only for kind 1.
        switch (value.kind()) {
            case 0 -> {
                // Take-off: a small gust emitter, a ring of clouds and block particles from the ground below.
                level.addParticle(ParticleTypes.GUST_EMITTER_SMALL, value.x(),
                        value.y() + 0.1, value.z(), 0.0, 0.0, 0.0);
                // Samples the block 0.2 below the burst point, the one the flyer stands on; air
                // gives no block particles.
                BlockState below = level.getBlockState(BlockPos.containing(value.x(), value.y() - 0.2, value.z()));
                for (int i = 0; i < 16; i++) {
                    // Angles step by PI/8, giving 16 directions around the full circle, each
                    // jittered by up to 0.3 rad; outward speeds are 0.25 to 0.5.
                    double a = Math.PI * i / 8.0 + random.nextDouble() * 0.3;
                    double s = 0.25 + random.nextDouble() * 0.25;
                    level.addParticle(ParticleTypes.CLOUD, value.x(), value.y() + 0.1, value.z(),
                            Math.cos(a) * s, 0.02 + random.nextDouble() * 0.05, Math.sin(a) * s);
                    if (!below.isAir()) {
                        // Block debris flies 1.4 times faster outward than the clouds and is
                        // thrown 0.2 upward.
                        level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, below),
                                value.x(), value.y() + 0.1, value.z(),
                                Math.cos(a) * s * 1.4, 0.2, Math.sin(a) * s * 1.4);
                    }
                }
            }
            case 2 -> {
                // Landing: same splash as take-off.
                level.addParticle(ParticleTypes.GUST_EMITTER_SMALL, value.x(),
                        value.y() + 0.1, value.z(), 0.0, 0.0, 0.0);
                // Same ground sample and 16-direction splash as the take-off case.
                BlockState below = level.getBlockState(BlockPos.containing(value.x(), value.y() - 0.2, value.z()));
                for (int i = 0; i < 16; i++) {
                    double a = Math.PI * i / 8.0 + random.nextDouble() * 0.3;
                    double s = 0.25 + random.nextDouble() * 0.25;
                    level.addParticle(ParticleTypes.CLOUD, value.x(), value.y() + 0.1, value.z(),
                            Math.cos(a) * s, 0.02 + random.nextDouble() * 0.05, Math.sin(a) * s);
                    if (!below.isAir()) {
                        level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, below),
                                value.x(), value.y() + 0.1, value.z(),
                                Math.cos(a) * s * 1.4, 0.2, Math.sin(a) * s * 1.4);
                    }
                }
            }
            default -> {
                // Dash: a gust behind the player + a cone of cloud against the dash direction.
                level.addParticle(ParticleTypes.GUST, value.x() - dir.x * 0.8, value.y() + 1.0 - dir.y * 0.8,
                        value.z() - dir.z * 0.8, 0, 0, 0);
                for (int i = 0; i < 10; i++) {
                    Vec3 spread = new Vec3(random.nextDouble() - 0.5, random.nextDouble() - 0.5,
                            random.nextDouble() - 0.5).scale(0.3);
                    // Each cloud is pushed against dir by a factor of 0.4 to 0.8, plus a random
                    // spread of up to 0.15 on each axis.
                    Vec3 push = dir.scale(-0.4 - random.nextDouble() * 0.4).add(spread);
                    level.addParticle(ParticleTypes.CLOUD, value.x(), value.y() + 1.0, value.z(),
                            push.x, push.y, push.z);
                }
            }
        }
    }

    /** Arcane texture material, translucent emissive. */
    private RenderType material(String name) {
        // Cached by texture name, so each arcane texture gets one render type object; for example,
        // "ring" maps to textures/arcane/ring.png in the arcana namespace.
        return materials.computeIfAbsent(name, n -> RenderType
                .entityTranslucentEmissive(ResourceLocation.fromNamespaceAndPath("arcana",
                        "textures/arcane/" + n + ".png"), false));
    }

    /** Wind trail material: {@code wind_trail} texture, translucent emissive shader, no culling,
     * colour-only writes. */
    private RenderType wind() {
        // Stored in the same cache as the texture materials, so the endBatch loop at the end of
        // draw flushes it too. Because depth writes are off, overlapping translucent ribbons do
        // not hide one another.
        return materials.computeIfAbsent("~wind", n -> RenderType.create(
                "arcana_wind_trail",
                DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1536, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(
                                ResourceLocation.fromNamespaceAndPath("arcana",
                                        "textures/arcane/wind_trail.png"), true, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false)));
    }

    /**
     * Per frame: prune trails, then for each eligible flyer sample limb tips, draw ribbons and
     * streaks, then draw decaying trails of non-emitting flyers, then draw rings, and finally
     * flush the batches.
     */
    private void draw(RenderLevelStageEvent event) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 camera = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // The fractional clock that Point times and ring ages are measured against.
        double clock = tick + partial;
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Vertices are made camera-relative by subtracting the camera position before this matrix
        // transforms them.
        Matrix4f matrix = event.getPoseStack().last().pose();

        FlightClient flight = FlightClient.INSTANCE;
        Set<UUID> ids = flight.flyerIds();
        // Flyers drawn live this frame; any trail whose owner is not in this set is drawn by the
        // decay loop below.
        Set<UUID> emitting = new HashSet<>();

        // Prune expired points, then drop any flyer whose limbs all have nothing left to show.
        trails.values().forEach(limbs -> limbs.values().forEach(points -> {
            while (!points.isEmpty() && clock - points.peekFirst().time > TRAIL_TICKS) points.removeFirst();
        }));
        // A flyer is kept while any limb still has points, and computeIfAbsent recreates its entry
        // once it emits again.
        trails.entrySet().removeIf(flyer -> flyer.getValue().values().stream().allMatch(ArrayDeque::isEmpty));

        for (UUID id : ids) {
            Player player = mc.level.getPlayerByUUID(id);
            if (player == null || player.isInvisible()
                    || player.distanceToSqr(camera) > RANGE * RANGE) continue;
            // Shadow flyers are drawn by the shadow effects; nothing is drawn while suspended.
            if (flight.shadow(id) || flight.suspended(id)) continue;
            emitting.add(id);
            // No limb trails for your own body in first person.
            boolean first = player == mc.player && mc.options.getCameraType().isFirstPerson();
            double speed = flight.speed(id);
            boolean boost = flight.boosting(id);
            int soul = soul(id);
            // The speed term is 0 at speed 0.08 or below and 1 at 0.8 or above, so strength runs
            // from 0.3 to 1.0 while boosting and from 0.21 to 0.7 otherwise.
            double strength = (0.3 + 0.7 * smooth(0.08, 0.8, speed)) * (boost ? 1.0 : 0.7);

            // limb trails, sampled from the bone poses
            Map<String, ArrayDeque<Point>> limbs = trails.computeIfAbsent(id, k -> new HashMap<>());
            for (String tip : TIPS) {
                ArrayDeque<Point> points = limbs.computeIfAbsent(tip, k -> new ArrayDeque<>());
                Point head = null;
                // When the pose lookup fails, head stays null: no point is added, but the stored
                // points are still drawn.
                if (!first && PalAnimationService.INSTANCE.copyBonePose(player, tip, partial,
                        position, rotation, scale)) {
                    head = new Point(position.x, position.y, position.z, clock);
                    // A jump too large for the elapsed time (teleport, respawn) restarts the trail.
                    Point last = points.peekLast();
                    // The threshold is a Manhattan distance that scales with elapsed ticks, with a
                    // floor of one tick. A gap of 0.175 ticks allows 12.8 blocks, and a gap of 3
                    // ticks allows 34.4.
                    if (last != null && Math.abs(last.x - head.x) + Math.abs(last.y - head.y)
                            + Math.abs(last.z - head.z) > 10.8 * Math.max(1.0, clock - last.time) + 2.0) {
                        points.clear();
                    }
                    // Read again because the clear above may have emptied the deque.
                    last = points.peekLast();
                    // Frames closer than STEP to the last stored point do not store head, but it
                    // is still appended to the drawn copy below.
                    if (last == null || clock - last.time >= STEP) points.addLast(head);
                }
                while (!points.isEmpty() && clock - points.peekFirst().time > TRAIL_TICKS) points.removeFirst();
                // The trail always ends at the current limb position when it was sampled this frame.
                ArrayList<Point> drawn = new ArrayList<>(points);
                // Compared by reference: a head that was just stored is already the last element
                // and must not be added twice.
                if (head != null && (drawn.isEmpty() || drawn.getLast() != head)) drawn.add(head);
                // The ribbon is 0.075 wide, or 0.0975 while boosting, coloured 80% of the way from
                // the flyer's soul colour to white.
                ribbon(buffers.getBuffer(wind()), matrix, camera, drawn, clock,
                        0.075 * (boost ? 1.3 : 1.0), white(soul, 0.8), strength);
            }

            // speed streaks past the player
            double rush = smooth(0.45, 1.6, speed);
            if (rush > 0) {
                Vec3 v = first ? mc.player.getDeltaMovement() : player.getDeltaMovement();
                // Falls back to the look direction when motion is nearly zero, with a squared
                // length below 1e-6.
                Vec3 dir = v.lengthSqr() < 1.0e-6 ? player.getLookAngle() : v.normalize();
                // Other players: use the movement since the last tick.
                if (player != mc.player) {
                    // For other players, a non-zero position change since the previous tick
                    // replaces the delta-movement direction.
                    Vec3 from = player.position().subtract(player.xo, player.yo, player.zo);
                    if (from.lengthSqr() > 1.0e-6) dir = from.normalize();
                }
                double px = Mth.lerp(partial, player.xo, player.getX());
                // The centre is interpolated for the partial tick and raised to 55% of the
                // bounding box height.
                double py = Mth.lerp(partial, player.yo, player.getY()) + player.getBbHeight() * 0.55;
                double pz = Mth.lerp(partial, player.zo, player.getZ());
                streaks(buffers.getBuffer(wind()), matrix, camera, new Vec3(px, py, pz),
                        dir, clock, speed, rush * (boost ? 1.0 : 0.75), first, id.hashCode());
            }
        }
        // Trails of flyers no longer emitting still finish decaying.
        for (var entry : trails.entrySet()) {
            if (emitting.contains(entry.getKey())) continue;
            // These trails use the base width, a fixed strength of 0.7 and the current soul colour
            // until pruning empties them.
            int color = white(soul(entry.getKey()), 0.8);
            for (ArrayDeque<Point> points : entry.getValue().values())
                ribbon(buffers.getBuffer(wind()), matrix, camera, new ArrayList<>(points),
                        clock, 0.075, color, 0.7);
        }

        // shockwave rings
        for (Burst burst : bursts) shockwave(buffers, matrix, camera, burst, clock);
        // Flushes every cached render type, the wind trail material included.
        materials.values().forEach(buffers::endBatch);
    }

    /** Ribbon along timestamped points: camera-facing width perpendicular to the local travel
     * direction, with width and alpha fading by point age. */
    private static void ribbon(VertexConsumer v, Matrix4f m, Vec3 camera, List<Point> list,
                               double clock, double width, int rgb, double strength) {
        // A quad joins two cross-sections, so fewer than two points draw nothing.
        if (list.size() < 2) return;
        // previous cross-section, joined with the current one into a quad
        Vec3 prevA = null, prevB = null;
        double prevAlpha = 0, prevU = 0;
        for (int i = 0; i < list.size(); i++) {
            Point p = list.get(i);
            Vec3 here = new Vec3(p.x, p.y, p.z);
            Point next = i + 1 < list.size() ? list.get(i + 1) : p;
            Point before = i > 0 ? list.get(i - 1) : p;
            // Central difference between neighbours, one-sided at both ends; zero-length results
            // are skipped, leaving the previous cross-section to bridge to the next.
            Vec3 along = new Vec3(next.x - before.x, next.y - before.y, next.z - before.z);
            if (along.lengthSqr() < 1.0e-8) continue;
            // Perpendicular to both the travel direction and the line of sight, so the ribbon
            // turns its face toward the camera.
            Vec3 side = along.cross(camera.subtract(here));
            if (side.lengthSqr() < 1.0e-8) continue;
            // Width never shrinks below a quarter.
            double life = 1 - Math.clamp((clock - p.time) / TRAIL_TICKS, 0.0, 1.0);
            side = side.normalize().scale(width * (0.25 + 0.75 * life));
            Vec3 a = here.add(side).subtract(camera);
            Vec3 b = here.subtract(side).subtract(camera);
            double alpha = life * life * strength;
            // U runs 0 to 1 along the ribbon's length; V is 0 and 1 across its width.
            double u = i / (double) (list.size() - 1);
            if (prevA != null) {
                // Alpha is scaled to at most 150 of 255, and each quad blends from the previous
                // cross-section's alpha to the current one's.
                vertex(v, m, prevA, (float) prevU, 0, rgb, (int) (150 * prevAlpha));
                vertex(v, m, prevB, (float) prevU, 1, rgb, (int) (150 * prevAlpha));
                vertex(v, m, b, (float) u, 1, rgb, (int) (150 * alpha));
                vertex(v, m, a, (float) u, 0, rgb, (int) (150 * alpha));
            }
            prevA = a;
            prevB = b;
            prevAlpha = alpha;
            prevU = u;
        }
    }

    /** Speed streaks: thin camera-facing needles placed around the player by a seeded hash,
     * travelling against the movement direction and fading in and out over their cycle. */
    private static void streaks(VertexConsumer v, Matrix4f m, Vec3 camera, Vec3 center,
                                Vec3 dir, double clock, double speed, double strength,
                                boolean first, int seed) {
        // The helper up vector switches to x when dir is nearly vertical, so the cross product
        // does not collapse; u and w then span the plane perpendicular to dir.
        Vec3 up = Math.abs(dir.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u = dir.cross(up).normalize();
        Vec3 w = u.cross(dir).normalize();
        // 0.6 blocks long, growing with speed to at most 3.1 blocks from speed of about 2.78
        // upward.
        double length = 0.6 + Math.min(2.5, speed * 0.9);
        for (int i = 0; i < STREAKS; i++) {
            // Different seed multipliers give each needle independent hash values for angle,
            // radius and phase.
            double h = hash(seed * 31 + i);
            double angle = h * Math.PI * 2;
            // Radius is 0.7 to 1.8, or 1.1 to 2.2 in first person to keep needles clear of the
            // view.
            double radius = (first ? 1.1 : 0.7) + hash(seed * 17 + i) * 1.1;
            // Cycles from 0 to 1; at speed 1 the rate is 0.17 per tick, about 5.9 ticks per pass.
            double phase = (clock * (0.12 + 0.05 * speed) + hash(seed * 7 + i)) % 1.0;
            Vec3 offset = u.scale(Math.cos(angle) * radius).add(w.scale(Math.sin(angle) * radius * (first ? 0.75 : 1.0)));
            // The head sweeps from 2.2 blocks ahead to 2.2 behind the centre as the phase goes
            // from 0 to 1.
            Vec3 head = center.add(offset).add(dir.scale(2.2 - phase * 4.4));
            Vec3 tail = head.subtract(dir.scale(length));
            // Zero at both ends of the cycle and peaking at phase 0.5, so needles appear and
            // vanish without popping.
            double alpha = Math.sin(phase * Math.PI) * strength;
            Vec3 side = dir.cross(camera.subtract(head));
            if (side.lengthSqr() < 1.0e-8) continue;
            // Half-width of 0.018 blocks.
            side = side.normalize().scale(0.018);
            // opaque at the head, fully transparent at the tail
            vertex(v, m, head.add(side).subtract(camera), 1, 0, 0xFFFFFF, (int) (120 * alpha));
            vertex(v, m, head.subtract(side).subtract(camera), 1, 1, 0xFFFFFF, (int) (120 * alpha));
            vertex(v, m, tail.subtract(side).subtract(camera), 0, 1, 0xFFFFFF, 0);
            vertex(v, m, tail.add(side).subtract(camera), 0, 0, 0xFFFFFF, 0);
        }
    }

    private void shockwave(MultiBufferSource.BufferSource buffers, Matrix4f m, Vec3 camera,
                           Burst burst, double clock) {
        MagicPackets.FlightBurst b = burst.value;
        // Fractional age in ticks, measured from the whole tick when the burst arrived.
        double age = clock - burst.start;
        // The packet's colour moved 75% of the way to white.
        int rgb = white(b.color(), 0.75);
        VertexConsumer ring = buffers.getBuffer(material("ring"));
        Vec3 center = new Vec3(b.x(), b.y(), b.z());
        if (b.kind() == 1) {
            // Dash: ring stages facing the dash direction, travelling back from the player.
            Vec3 dir = new Vec3(b.dx(), b.dy(), b.dz());
            // A zero direction falls back to +z so normalizing cannot divide by zero.
            if (dir.lengthSqr() < 1.0e-6) dir = new Vec3(0, 0, 1);
            dir = dir.normalize();
            Vec3 up = Math.abs(dir.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            Vec3 u = dir.cross(up).normalize();
            Vec3 w = u.cross(dir).normalize();
            for (int i = 0; i < 3; i++) {
                // Three stages start 2 ticks apart and each lives 10 ticks; at age 5 their
                // progress values are 0.5, 0.3 and 0.1.
                double p = (age - i * 2.0) / 10.0;
                if (p < 0 || p > 1) continue;
                // Centred one block up, each later stage sits 0.9 farther back, and each drifts a
                // further 1.2 back over its life.
                Vec3 c = center.add(0, 1.0, 0).subtract(dir.scale(0.3 + i * 0.9 + p * 1.2));
                double r = 0.5 + (1.4 + i * 0.5) * easeOut(p);
                quad(ring, m, c.subtract(camera), u.scale(r), w.scale(r), rgb,
                        (int) (230 * Math.pow(1 - p, 1.4)));
            }
        } else {
            // Take-off (bigger, three layers) or landing ring, flat on the ground; the layers
            // counter-rotate as they expand.
            boolean takeoff = b.kind() == 0;
            Vec3 u = new Vec3(1, 0, 0), w = new Vec3(0, 0, 1);
            for (int i = 0; i < (takeoff ? 3 : 2); i++) {
                // Take-off layers start 3 ticks apart and last 14 ticks; landing layers last 11.
                double p = (age - i * 3.0) / (takeoff ? 14.0 : 11.0);
                if (p < 0 || p > 1) continue;
                // For example, take-off at p 0.5 gives easeOut 0.875, so r = 0.4 + 3.325 = 3.725.
                double r = 0.4 + (takeoff ? 3.8 : 2.6) * easeOut(p);
                // Even and odd layers spin opposite ways at 0.08 rad per tick.
                double spin = age * 0.08 * (i % 2 == 0 ? 1 : -1);
                Vec3 ru = u.scale(Math.cos(spin) * r).add(w.scale(Math.sin(spin) * r));
                Vec3 rw = u.scale(-Math.sin(spin) * r).add(w.scale(Math.cos(spin) * r));
                // Each layer sits 0.01 higher so the flat coplanar quads do not z-fight.
                quad(ring, m, center.add(0, 0.06 + i * 0.01, 0).subtract(camera), ru, rw, rgb,
                        (int) (220 * Math.pow(1 - p, 1.5)));
            }
            if (takeoff) {
                // rising, shrinking rings above the take-off point
                for (int i = 0; i < 2; i++) {
                    // Two rings start 2 ticks apart and live 12 ticks, rising 2.6 blocks while the
                    // radius shrinks from 1.1 to 0.6.
                    double p = (age - i * 2.0) / 12.0;
                    if (p < 0 || p > 1) continue;
                    double r = 1.1 - 0.5 * p;
                    quad(ring, m, center.add(0, 0.2 + p * 2.6, 0).subtract(camera), u.scale(r), w.scale(r),
                            rgb, (int) (200 * (1 - p)));
                }
            }
        }
    }

    /** Quad around camera-relative centre {@code c} spanned by half-axes {@code u} and {@code w}. */
    private static void quad(VertexConsumer v, Matrix4f m, Vec3 c, Vec3 u, Vec3 w, int rgb,
                             int alpha) {
        // The half-axes make the quad span 2u by 2w; the corners go around in order, with UVs from
        // 0 to 1.
        vertex(v, m, c.subtract(u).subtract(w), 0, 0, rgb, alpha);
        vertex(v, m, c.subtract(u).add(w), 0, 1, rgb, alpha);
        vertex(v, m, c.add(u).add(w), 1, 1, rgb, alpha);
        vertex(v, m, c.add(u).subtract(w), 1, 0, rgb, alpha);
    }

    /** Full-bright vertex with clamped alpha. */
    private static void vertex(VertexConsumer v, Matrix4f m, Vec3 p, float u, float vCoord, int rgb, int alpha) {
        // Unpacks 0xRRGGBB into channels; the light value is fixed and the normal points straight
        // up.
        v.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setColor(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, Math.clamp(alpha, 0, 255))
                .setUv(u, vCoord).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0).setNormal(0, 1, 0);
    }

    private static int soul(UUID id) {
        // Per-flyer tint taken from the world effects singleton; shockwaves use the packet colour
        // instead.
        return ArcanaWorldEffects.INSTANCE.soulColor(id);
    }

    /** Lerp the colour toward white by {@code k}. */
    private static int white(int rgb, double k) {
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        // Each channel is truncated; for example, 0x204080 with k 0.8 gives channels 210, 216 and
        // 229.
        return (int) (r + (255 - r) * k) << 16 | (int) (g + (255 - g) * k) << 8 | (int) (b + (255 - b) * k);
    }

    private static double smooth(double from, double to, double value) {
        // Smoothstep: 0 at or below from, 1 at or above to, and 0.5 at the midpoint.
        double k = Math.clamp((value - from) / (to - from), 0.0, 1.0);
        return k * k * (3.0 - 2.0 * k);
    }

    private static double easeOut(double t) {
        // Cubic ease-out, so rings expand fast and then slow down; t 0.5 gives 0.875.
        return 1.0 - Math.pow(1.0 - t, 3.0);
    }

    private static double hash(int i) {
        double x = Math.sin(i * 12.9898) * 43758.5453;
        // Keeps only the fractional part, giving a repeatable value in [0, 1) for each integer
        // input.
        return x - Math.floor(x);
    }

    public Map<String, Object> debug() {
        // Keys are flyer UUID strings in the trail map's own order, each mapped to limb point
        // counts, plus one "bursts" key holding the queue size.
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        trails.forEach((id, limbs) -> {
            LinkedHashMap<String, Object> counts = new LinkedHashMap<>();
            limbs.forEach((tip, points) -> counts.put(tip, points.size()));
            out.put(id.toString(), counts);
        });
        out.put("bursts", bursts.size());
        return out;
    }
}
