/*
 * Spawns and draws client-side footprints and dust puffs for players walking or landing in the
 * moon dimension. Each client tick tracks a stride for every nearby player on foot. Grounded
 * travel stamps alternating left and right prints every 0.72 blocks of horizontal distance. A fall
 * of more than 0.15 after three or more airborne ticks stamps a pair of prints and a larger burst.
 * Prints and dust live in static lists aged by a shared tick counter that advances only in the
 * moon while unpaused, and all state is wiped on logout or level change. Rendering after particles
 * interpolates dust between ticks and fades everything by age and camera distance.
 */
package dev.arcana.magic.realms.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.realms.MoonChunkGenerator;
import dev.arcana.magic.realms.MoonContent;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.util.GuardClient;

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
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class MoonFootsteps {
    /**
     * Kept in creation order, which the debug snapshot relies on to find the oldest print; stamp
     * caps it at 512.
     */
    private static final List<Print> PRINTS = new ArrayList<>();
    private static final List<Dust> DUST = new ArrayList<>();
    /**
     * Per-player stride state keyed by UUID; entries for players skipped in a tick are dropped at
     * the end of that tick.
     */
    private static final Map<UUID, Stride> STRIDES = new HashMap<>();
    private static ClientLevel level;
    /**
     * Clock for every age and fade here, so effects freeze while paused or outside the moon.
     */
    private static long ticks;
    private static long steps;
    private static long landings;
    private static int drawnPrints;
    private static int drawnDust;

    private MoonFootsteps() {
    }

    private static final class Stride {
        Vec3 previous;
        double distance;
        double peak;
        int airborne;
        int sequence;
        boolean ground;

        /**
         * Starting the peak at the current height means a later landing measures its drop from
         * here or from any higher airborne point.
         */
        Stride(Player p) {
            previous = p.position();
            peak = p.getY();
            ground = p.onGround();
        }
    }

    private static final class Print {
        final Vec3 position;
        final double yaw;
        final int color;
        final long began;
        /**
         * Full opacity until fade, then a linear-input fade to zero at end; by default 380 and 480
         * ticks after creation.
         */
        long fade;
        long end;

        Print(Vec3 p, double yaw, int color) {
            position = p;
            this.yaw = yaw;
            this.color = color;
            began = ticks;
            fade = ticks + 380;
            end = ticks + 480;
        }

        /**
         * Only ever shortens the lifetime; for example a print 100 ticks old gets fade = now and
         * end = now + 16, so it vanishes over 16 ticks.
         */
        void retire() {
            fade = Math.min(fade, ticks);
            end = Math.min(end, ticks + 16);
        }

        float alpha(double now) {
            // Fades in over 2 ticks and out between fade and end, peaking at 0.60; the max with
            // 1.0 avoids dividing by zero when fade equals end.
            return (float) (smooth((now - began) / 2.0) * smooth((end - now) / Math.max(1.0, end - fade)) * 0.60);
        }
    }

    private static final class Dust {
        /**
         * The previous position lets the renderer interpolate between ticks.
         */
        Vec3 position;
        Vec3 previous;
        Vec3 velocity;
        final long began;
        final long seed;
        final int life;
        final double radius;
        final boolean cloud;

        Dust(Vec3 p, Vec3 v, long seed, int life, double radius, boolean cloud) {
            previous = p;
            position = p;
            velocity = v;
            this.seed = seed;
            this.life = life;
            this.radius = radius;
            this.cloud = cloud;
            began = ticks;
        }

        float alpha(double now) {
            double age = now - began;
            // Fades in over 3 ticks and out across the last 65% of life, for example life 40 at
            // age 30 gives smooth(10/26) ≈ 0.33, times 0.64 ≈ 0.21.
            return (float) (smooth(age / 3.0) * smooth((life - age) / (life * 0.65)) * (cloud ? 0.25 : 0.64));
        }
    }

    private static void clear() {
        PRINTS.clear();
        DUST.clear();
        STRIDES.clear();
        level = null;
        ticks = steps = landings = 0;
        drawnPrints = drawnDust = 0;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // A new or null level drops every effect and stride, so positions from the old world are
        // never reused.
        if (mc.level != level) {
            clear();
            level = mc.level;
        }
        // Returning before the increment is what stops the clock.
        if (level == null || !level.dimension().equals(RealmTravel.MOON) || mc.isPaused()) return;
        ticks++;
        PRINTS.removeIf(print -> ticks >= print.end);
        // Every 10 ticks each print's footing is re-checked; a print whose ground changed fades
        // out over 16 ticks instead of floating.
        if (ticks % 10 == 0) for (Print p : PRINTS) if (surface(p.position, p.yaw) == null) p.retire();
        DUST.removeIf(dust -> ticks - dust.began >= dust.life);
        for (Dust d : DUST) advance(d, mc.player);

        Set<UUID> seen = new HashSet<>();
        for (AbstractClientPlayer player : level.players()) {
            // Skipped players are not added to seen, so their stride is discarded and rebuilt
            // fresh when they qualify again; with no local player, everyone is skipped.
            if (!player.isAlive() || player.isSpectator() || player.isPassenger() || player.isSleeping() ||
                    player.getAbilities().flying || player.isFallFlying() || player.isInWaterOrBubble() ||
                    player.isInLava() || mc.player == null || player.distanceToSqr(mc.player) > 64 * 64)
                continue;
            seen.add(player.getUUID());
            Stride stride = STRIDES.get(player.getUUID());
            // A first sighting only records a baseline and stamps nothing.
            if (stride == null) {
                STRIDES.put(player.getUUID(), new Stride(player));
                continue;
            }
            Vec3 move = player.position().subtract(stride.previous);
            // A move above 3 blocks in one tick is treated as a jump in position, and the stride
            // restarts rather than filling the gap with prints.
            if (move.lengthSqr() > 9) {
                STRIDES.put(player.getUUID(), new Stride(player));
                continue;
            }
            boolean ground = player.onGround();
            // The stride distance resets on every touchdown, so the next step print needs a full
            // 0.72 blocks of walking.
            if (ground && !stride.ground) {
                if (stride.airborne >= 3 && stride.peak - player.getY() > 0.15) landing(player, stride);
                stride.distance = 0;
                stride.airborne = 0;
                stride.peak = player.getY();
            } else if (ground) {
                stride.distance += move.horizontalDistance();
                if (stride.distance >= 0.72) {
                    // Keeps the overshoot, so a distance of 0.80 carries 0.08 into the next
                    // stride.
                    stride.distance %= 0.72;
                    // The yaw comes from the move direction unless the move is under 0.01 blocks,
                    // in which case body rotation is used; (cos, sin) of this yaw is perpendicular
                    // to the walking direction.
                    double yaw = move.horizontalDistanceSqr() > 1e-4 ? Math.atan2(-move.x, move.z) : Math.toRadians(player.yBodyRot);
                    // The sequence advances even when no print lands, so the feet keep
                    // alternating.
                    int foot = (stride.sequence++ & 1) == 0 ? -1 : 1;
                    Vec3 at = player.position().add(Math.cos(yaw) * 0.15 * foot, 0, Math.sin(yaw) * 0.15 * foot);
                    Vec3 groundAt = surface(at, yaw);
                    if (groundAt != null) {
                        stamp(groundAt, yaw);
                        burst(groundAt, seed(player, stride.sequence), 0.25, false);
                        steps++;
                    }
                }
            } else {
                stride.airborne++;
                stride.peak = Math.max(stride.peak, player.getY());
            }
            stride.ground = ground;
            stride.previous = player.position();
        }
        STRIDES.keySet().retainAll(seen);
    }

    /**
     * Returns a point 0.004 above the supporting face, or null. The block 0.06 below the foot must
     * be moon surface with a collision top within 0.16 of the foot. All four corners of a
     * 0.26-wide square, rotated by yaw, must rest on surface blocks whose tops lie within 0.02 of
     * that height. This keeps prints off edges and steps.
     */
    private static Vec3 surface(Vec3 foot, double yaw) {
        BlockPos center = BlockPos.containing(foot.x, foot.y - 0.06, foot.z);
        BlockState state = level.getBlockState(center);
        if (!state.is(MoonContent.SURFACE)) return null;
        VoxelShape shape = state.getCollisionShape(level, center);
        if (shape.isEmpty()) return null;
        double height = center.getY() + shape.max(Direction.Axis.Y);
        if (Math.abs(foot.y - height) > 0.16) return null;
        double c = Math.cos(yaw) * 0.13, s = Math.sin(yaw) * 0.13;
        for (int x : new int[]{-1, 1}) for (int z : new int[]{-1, 1}) {
            // Rotates each corner offset by yaw and samples 0.04 below the top so the lookup lands
            // inside the supporting block.
            BlockPos corner = BlockPos.containing(foot.x + x * c - z * s, height - 0.04, foot.z + x * s + z * c);
            BlockState cornerState = level.getBlockState(corner);
            if (!cornerState.is(MoonContent.SURFACE)) return null;
            VoxelShape cornerShape = cornerState.getCollisionShape(level, corner);
            if (cornerShape.isEmpty() || Math.abs(corner.getY() + cornerShape.max(Direction.Axis.Y) - height) > 0.02) return null;
        }
        return new Vec3(foot.x, height + 0.004, foot.z);
    }

    private static void stamp(Vec3 at, double yaw) {
        // From 480 prints on, up to four not-yet-fading prints, earliest first, start a 16-tick
        // fade; they stay in the list until expiry, so at 512 new prints are refused.
        if (PRINTS.size() >= 480) PRINTS.stream().filter(p -> p.fade > ticks).limit(4).forEach(Print::retire);
        if (PRINTS.size() >= 512) return;
        BlockState state = level.getBlockState(BlockPos.containing(at.add(0, -0.06, 0)));
        // The tint is chosen by the block under the print, one color for basalt and another for
        // other surface blocks.
        PRINTS.add(new Print(at, yaw, state.is(MoonContent.BASALT) ? 0x14151B : 0x303239));
    }

    private static long seed(Player p, int sequence) {
        // Mixes both UUID halves with the sequence times an odd constant; the multiplication binds
        // before the XORs. The same player and sequence always give the same dust pattern.
        return p.getUUID().getLeastSignificantBits() ^ p.getUUID().getMostSignificantBits() ^ sequence * 0x9E3779B97F4A7C15L;
    }

    private static void landing(Player player, Stride stride) {
        double yaw = Math.toRadians(player.yBodyRot);
        // If the player's own centre is not on valid surface, the landing makes no prints and no
        // dust.
        Vec3 at = surface(player.position(), yaw);
        if (at == null) return;
        for (int side : new int[]{-1, 1}) {
            Vec3 foot = surface(at.add(Math.cos(yaw) * 0.15 * side, 0, Math.sin(yaw) * 0.15 * side), yaw);
            if (foot != null) stamp(foot, yaw);
        }
        // Force grows with the square root of the drop: 1 block gives 0.85 and 4 blocks give 1.15,
        // clamped to between 0.60 and 1.60.
        double force = Math.clamp(0.55 + Math.sqrt(stride.peak - player.getY()) * 0.30, 0.60, 1.60);
        // The pre-increment keeps the landing seed distinct from the last step's seed.
        burst(at, seed(player, ++stride.sequence), force, true);
        landings++;
    }

    private static void burst(Vec3 at, long seed, double force, boolean landing) {
        // A landing with force 0.85 makes 14 + 8 = 22 particles, while a step makes 5; spawning
        // stops once 1024 dust exist.
        int count = landing ? 14 + (int) (force * 10) : 5;
        for (int i = 0; i < count && DUST.size() < 1024; i++) {
            double angle = unit(seed, i, 0) * Math.PI * 2;
            double speed = (0.012 + unit(seed, i, 1) * 0.035) * (landing ? force * 1.35 : 0.75);
            double size = (0.025 + unit(seed, i, 2) * 0.032) * (landing ? 1 + force * 0.65 : 1);
            // Every fourth particle, starting at index 0, is a larger, fainter cloud.
            boolean cloud = i % 4 == 0;
            if (cloud) size *= 1.65;
            // Starting from a 0.08 ring, raised by the particle's size, keeps particles from
            // spawning inside the ground.
            Vec3 start = at.add(Math.cos(angle) * 0.08, size + 0.015, Math.sin(angle) * 0.08);
            Vec3 velocity = new Vec3(Math.cos(angle) * speed, (0.022 + unit(seed, i, 3) * 0.042) *
                    (landing ? 1 + force * 0.35 : 0.70), Math.sin(angle) * speed);
            // Lifetimes run from 28 to 51 ticks plus 18 for landings; seed + i gives each particle
            // its own shade and spin.
            DUST.add(new Dust(start, velocity, seed + i, 28 + (int) (unit(seed, i, 4) * 24) + (landing ? 18 : 0), size, cloud));
        }
    }

    /**
     * Sweeps the tick's motion against block colliders. On a hit, the particle is placed just off
     * the face, loses its velocity into the face and keeps 55% of the rest, so it slides and
     * settles. Gravity is added after the move, including after a hit.
     */
    private static void advance(Dust d, Player observer) {
        d.previous = d.position;
        Vec3 next = d.position.add(d.velocity);
        BlockHitResult hit = level.clip(new ClipContext(d.position, next, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, observer));
        if (hit.getType() != HitResult.Type.MISS) {
            Vec3 normal = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
            d.position = hit.getLocation().add(normal.scale(d.radius * 0.6));
            d.velocity = d.velocity.subtract(normal.scale(d.velocity.dot(normal))).scale(0.55);
        } else d.position = next;
        d.velocity = d.velocity.add(0, -0.0012, 0);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        GuardClient.draw("Moon footsteps", event.getPoseStack(), () -> draw(event));
    }

    private static void draw(RenderLevelStageEvent event) {
        // The counters are reset before the early return, so debug reports zero when nothing is
        // drawn.
        drawnDust = drawnPrints = 0;
        // The level is compared with the client's current level as well, because the tick may not
        // yet have cleared a stale level.
        if (level == null || level != Minecraft.getInstance().level || !level.dimension().equals(RealmTravel.MOON)) return;
        Vec3 camera = event.getCamera().getPosition();
        Matrix4f matrix = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        RenderType material = FireGeometry.Materials.SHEET;
        VertexConsumer v = buffers.getBuffer(material);
        double partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // A fractional time keeps fades smooth between ticks.
        double now = ticks + partial;
        for (Print p : PRINTS) {
            Vec3 at = p.position.subtract(camera);
            float alpha = p.alpha(now) * distance(at);
            if (alpha < 0.001f) continue;
            // The print is a 0.24-block square lying flat and rotated by its yaw.
            double c = Math.cos(p.yaw) * 0.12, s = Math.sin(p.yaw) * 0.12;
            FireGeometry.quad(v, matrix, at, new Vec3(c, 0, s), new Vec3(-s, 0, c), 0, 1, p.color, alpha);
            drawnPrints++;
        }
        for (Dust d : DUST) {
            Vec3 at = d.previous.lerp(d.position, partial).subtract(camera);
            float alpha = d.alpha(now) * distance(at);
            if (alpha < 0.001f) continue;
            double progress = (now - d.began) / d.life;
            // Size grows to 1.25 times the radius by a third of the lifetime, then shrinks over
            // the last 35% to 0.3125 times the radius at the end.
            double size = d.radius * (0.65 + smooth(progress * 3) * 0.60) *
                    (0.25 + 0.75 * smooth((1 - progress) / 0.35));
            // Grey from 146 to about 192, with blue raised by 3 and capped at 255.
            int shade = (int) (146 + unit(d.seed, 0, 7) * 46);
            int rgb = shade << 16 | shade << 8 | Math.min(255, shade + 3);
            // A random starting angle plus a per-particle rate of 0.02 to 0.06 radians per tick.
            double spin = unit(d.seed, 0, 8) * 6.28 + (now - d.began) * (0.02 + unit(d.seed, 0, 9) * 0.04);
            if (d.cloud) FireGeometry.ellipsoid(v, matrix, at, new Vec3(size, size * 0.66, size),
                    spin, alpha, rgb, 3, 6, 0.13);
            else FireGeometry.chunk(v, matrix, at, size * 0.62, spin, rgb, alpha);
            drawnDust++;
        }
        buffers.endBatch(material);
    }

    private static float distance(Vec3 relative) {
        // Full opacity within 36 blocks of the camera and none beyond 48; at 42 blocks it is
        // smooth(0.5) = 0.5.
        return (float) smooth((48 - relative.length()) / 12.0);
    }

    private static double unit(long seed, int i, int axis) {
        // Each result is used here as a fraction that scales a random range.
        return MoonChunkGenerator.unit(seed, i, axis);
    }

    private static double smooth(double t) {
        // Clamped smoothstep: 0.25 gives 0.15625, 0.5 gives 0.5, and inputs outside 0 to 1 give 0
        // or 1.
        t = Math.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    public static Map<String, Object> debug() {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("steps", steps);
        result.put("landings", landings);
        result.put("prints", PRINTS.size());
        result.put("dust", DUST.size());
        result.put("drawnPrints", drawnPrints);
        result.put("drawnDust", drawnDust);
        result.put("trackedPlayers", STRIDES.size());
        // The first element is the oldest, because prints are appended in order and removeIf keeps
        // that order; the alphas are taken at whole ticks and leave out the distance fade.
        result.put("oldestPrintAge", PRINTS.isEmpty() ? 0L : ticks - PRINTS.getFirst().began);
        result.put("oldestPrintAlpha", PRINTS.isEmpty() ? 0f : PRINTS.getFirst().alpha(ticks));
        result.put("oldestDustAlpha", DUST.isEmpty() ? 0f : DUST.getFirst().alpha(ticks));
        return result;
    }
}
