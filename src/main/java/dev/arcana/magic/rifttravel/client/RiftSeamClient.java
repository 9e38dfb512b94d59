package dev.arcana.magic.rifttravel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.ability.client.ClientAbilityRuntime;
import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.magic.rifttravel.RiftGate;
import dev.arcana.network.AbilityPackets;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The seam while the caster focuses: a few wandering lines from each hand to the tear.
 *
 * <p>A strand follows the hand. It looks up the caster's animated bone pose and
 * only falls back to an estimate from the look vector when no pose is available.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RiftSeamClient {
    /** Ticks a strand takes to fade once the cast ends without the gate opening. */
    private static final int FADE = 6;

    /**
     * Strands by player UUID. A strand stays after its cast ends until its strength reaches zero,
     * so it can fade out.
     */
    private static final Map<UUID, Strand> STRANDS = new HashMap<>();
    /**
     * Scratch outputs for the bone lookup in hand; shared because all drawing happens on the
     * render thread.
     */
    private static final Vector3f BONE = new Vector3f();
    private static final Vector3f SCALE = new Vector3f();
    private static final Quaternionf TURN = new Quaternionf();

    /** Scratch points for the strip, reused every draw. */
    private static final double[] X = new double[8];
    private static final double[] Y = new double[8];
    private static final double[] Z = new double[8];

    /**
     * The level the strands belong to; a new level clears every strand.
     */
    private static ClientLevel level;

    static int drawn;

    /**
     * Counts seams drawn in the current frame; frame() moves it into drawn at the frame boundary.
     */
    static int drawnThisFrame;

    private RiftSeamClient() {
    }

    /** Strands drawn last frame. */
    static int count() {
        return drawn;
    }

    /** Frame boundary: publishes the last frame's count and starts a new one. */
    static void frame() {
        drawn = drawnThisFrame;
        drawnThisFrame = 0;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        // Strands hold world positions from the old level, so they are dropped as soon as the
        // level changes.
        if (mc.level != level) {
            STRANDS.clear();
            level = mc.level;
        }
        if (level == null) return;

        PoseStack pose = event.getPoseStack();
        GuardClient.draw("Rift Travel (effects)", pose, () -> {
            float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            double clock = (double) level.getGameTime() + partial;
            Vec3 camera = event.getCamera().getPosition();

            for (AbstractClientPlayer player : level.players()) {
                // Only players within 64 blocks of the camera are tracked; the comparison uses the
                // squared distance, 4096.
                if (player.distanceToSqr(camera) > 64 * 64) continue;
                follow(player, partial, clock);
            }

            // Call strength once per strand per frame, before any drawing uses it.
            Iterator<Strand> iterator = STRANDS.values().iterator();
            while (iterator.hasNext()) {
                Strand strand = iterator.next();
                // A strand not refreshed for more than 2 ticks (its player went out of range or
                // left) starts its fade from this moment.
                if (strand.endedAt < 0 && clock - strand.seen > 2) strand.endedAt = clock;
                strand.strength = strength(strand, clock);
                // Only ended strands are removed, and only once fully faded; a live strand still
                // fading in keeps its entry.
                if (strand.endedAt >= 0 && strand.strength <= 0) iterator.remove();
            }
            if (STRANDS.isEmpty()) return;

            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            // Darkness behind, colour in front.
            RenderType dark = RiftVoidMaterial.dark("rift_edge");
            RenderType glow = RiftVoidMaterial.glow("rift_edge");
            Matrix4f matrix = pose.last().pose();
            // Both passes draw the same strands; the dark pass runs first so the glow lands on top
            // of it.
            try {
                VertexConsumer consumer = buffers.getBuffer(dark);
                for (Strand strand : STRANDS.values()) {
                    draw(consumer, matrix, strand, camera, clock, strand.strength, true);
                }
                consumer = buffers.getBuffer(glow);
                for (Strand strand : STRANDS.values()) {
                    draw(consumer, matrix, strand, camera, clock, strand.strength, false);
                }
            } finally {
                // Flush before leaving the handler.
                buffers.endBatch(dark);
                buffers.endBatch(glow);
            }
        });
    }

    /** Tracks the client's predicted cast state for the player and keeps their strand in step with it. */
    private static void follow(Player player, float partial, double clock) {
        AbilityPackets.State state = ClientAbilityRuntime.INSTANCE
                .current(player.getUUID(), "arcana:rift_travel");
        boolean reaching = false;
        if (state != null
                && "arcana:rift_travel".equals(state.ability())
                && !state.state().terminal()) {
            float time = ClientAbilityRuntime.INSTANCE.clock(state);
            // Reaching covers the charge window only: from chargeTick up to, but not including,
            // releaseTick.
            reaching = time >= state.chargeTick() && time < state.releaseTick();
        }

        Strand strand = STRANDS.get(player.getUUID());
        if (strand != null) strand.seen = clock;

        // Only look for the seam while reaching or while a strand is still live.
        RiftGate seam = (!reaching && strand == null) ? null : seam(player);
        if (reaching && seam != null) {
            // An ended strand is replaced rather than revived, so a new reach fades in again from
            // zero.
            if (strand == null || strand.endedAt >= 0) {
                strand = new Strand();
                strand.since = clock;
                STRANDS.put(player.getUUID(), strand);
            }
            strand.seen = clock;
            strand.seed = seam.seed();
            strand.color = seam.color();
            strand.left = hand(player, "rift_left", partial, -1);
            strand.right = hand(player, "rift_right", partial, 1);
            // Meet the seam at hand height, kept within its upper part.
            double base = seam.getY();
            double lo = base + 0.20 * seam.gateHeight();
            double hi = base + 0.95 * seam.gateHeight();
            double middle = (strand.left.y + strand.right.y) / 2;
            strand.seam = new Vec3(seam.getX(), Math.clamp(middle, lo, hi), seam.getZ());
        } else if (strand != null && strand.endedAt < 0) {
            strand.endedAt = clock;
            // Whether the gate had already opened when the cast ended.
            RiftGate gate = seam(player, true);
            strand.tore = gate != null && gate.state() == RiftGate.State.OPEN;
        }
    }

    private static double strength(Strand strand, double clock) {
        // Fades in over 3 ticks; for example, 1.5 ticks after since, it is 0.5.
        double in = Math.clamp((clock - strand.since) / 3, 0, 1);
        if (strand.endedAt < 0) return in;
        // A strand whose gate opened fades faster than one that was let go.
        double fade = strand.tore ? 2.0 : FADE;
        // Linear fade: a torn strand is gone 2 ticks after endedAt, any other one after FADE (6)
        // ticks.
        return in * Math.max(0, 1 - (clock - strand.endedAt) / fade);
    }

    /** The player's newest nearby gate that is still a seam. */
    private static RiftGate seam(Player player) {
        return seam(player, false);
    }

    /** The player's newest nearby non-exit gate; in any state when {@code any} is set. */
    private static RiftGate seam(Player player, boolean any) {
        RiftGate best = null;
        for (RiftGate gate : player.level().getEntitiesOfClass(
                RiftGate.class, player.getBoundingBox().inflate(3))) {
            // Only this player's gates within 3 blocks of them count, and never exit gates.
            if (!player.getUUID().equals(gate.owner()) || gate.exit()) continue;
            if (!any && gate.state() != RiftGate.State.SEAM) continue;
            // The newest gate wins, by its since value.
            if (best == null || gate.since() > best.since()) best = gate;
        }
        return best;
    }

    /** Where the hand is this frame, or an approximation if the pose is unavailable. */
    private static Vec3 hand(Player player, String bone, float partial, int side) {
        // Any runtime failure in the animation lookup falls back to the look-vector estimate
        // instead of breaking the frame.
        try {
            if (PalAnimationService.INSTANCE
                    .copyBonePose(player, bone, partial, BONE, TURN, SCALE)) {
                return new Vec3(BONE.x, BONE.y, BONE.z);
            }
        } catch (RuntimeException ignored) {
        }
        Vec3 look = player.getViewVector(partial);
        Vec3 eye = player.getEyePosition(partial);
        // Horizontal right-hand vector; if the player looks straight up or down it has zero length
        // and normalize gives zero, so both hands meet at one point.
        Vec3 right = new Vec3(-look.z, 0, look.x).normalize();
        return eye.add(look.scale(0.55))
                .add(right.scale(0.12 * side))
                .add(0, -0.12, 0);
    }

    private static void draw(VertexConsumer c, Matrix4f m, Strand strand, Vec3 camera,
                             double clock, double strength, boolean backing) {
        // A strand created by follow always has all three points, so this only skips incomplete
        // state.
        if (strand.left == null || strand.right == null || strand.seam == null) return;

        int pale = RiftGateRenderer.mix(strand.color, 0xFFFFFF, .5);
        for (int hand = 0; hand < 2; hand++) {
            Vec3 from = hand == 0 ? strand.left : strand.right;
            // Two or three fibres per hand, picked from the seed.
            int count = 2 + (int) (RiftMesh.hash(strand.seed + hand, 700) * 2);

            for (int i = 0; i < count; i++) {
                // Each fibre wanders at its own rate.
                int key = hand * 8 + i;
                double wander = 0.03 + 0.04 * RiftMesh.hash(strand.seed + 701, key);
                double rate = 0.35 + 0.5 * RiftMesh.hash(strand.seed + 702, key);
                double spread = (RiftMesh.hash(strand.seed + 703, key) - 0.5) * 0.25;
                Vec3 to = strand.seam.add(0, spread, 0);

                for (int p = 0; p < 8; p++) {
                    double t = p / 7.0;
                    // The sine bow is zero at both ends, so the wandering never moves the hand or
                    // seam endpoints.
                    double bow = Math.sin(Math.PI * t);
                    X[p] = from.x + (to.x - from.x) * t
                            + bow * wander * RiftMesh.value(strand.seed + 710 + key, clock * rate + p * .9);
                    Y[p] = from.y + (to.y - from.y) * t
                            + bow * wander * RiftMesh.value(strand.seed + 730 + key, clock * rate * 1.3 + p * .8);
                    Z[p] = from.z + (to.z - from.z) * t
                            + bow * wander * RiftMesh.value(strand.seed + 750 + key, clock * rate * .8 + p * 1.1);
                }

                float alpha = (float) (strength * (0.55 + 0.35 * RiftMesh.hash(strand.seed + 704, key))
                        * (0.75 + 0.25 * RiftMesh.value(strand.seed + 770 + key, clock * 1.7)));
                double halfWidth = 0.006 + 0.004 * RiftMesh.hash(strand.seed + 705, key);

                // The backing pass draws a wider, fainter dark strip behind the coloured one.
                if (backing) strip(c, m, camera, halfWidth * 2.6, 0, alpha * 0.3f);
                else strip(c, m, camera, halfWidth, i == 0 ? pale : strand.color, alpha);
            }
        }
        // Count the seam once per frame, not once per pass that drew it.
        if (!backing) drawnThisFrame++;
    }

    /**
     * One camera-facing strip through the scratch points.
     */
    private static void strip(VertexConsumer c, Matrix4f m, Vec3 camera, double halfWidth,
                              int rgb, float alpha) {
        // Skips strips that would end up with an 8-bit alpha of 1 or less.
        if (alpha <= 0.004f) return;
        double psx = 0, psy = 0, psz = 0;

        for (int i = 0; i < 8; i++) {
            // Ends use a one-sided difference; interior points use their two neighbours.
            int a = Math.max(0, i - 1);
            int b = Math.min(7, i + 1);
            double tx = X[b] - X[a], ty = Y[b] - Y[a], tz = Z[b] - Z[a];
            double vx = X[i] - camera.x, vy = Y[i] - camera.y, vz = Z[i] - camera.z;
            // The width direction is tangent × view ray, so the strip faces the camera.
            double sx = ty * vz - tz * vy;
            double sy = tz * vx - tx * vz;
            double sz = tx * vy - ty * vx;
            double l = Math.sqrt(sx * sx + sy * sy + sz * sz);
            // When the tangent is parallel to the view ray the cross product collapses; the
            // previous side is reused. At point 0 that previous side is zero.
            if (l < 1e-9) {
                sx = psx;
                sy = psy;
                sz = psz;
            } else {
                sx /= l;
                sy /= l;
                sz /= l;
            }

            // Brightest mid-strand, dimmer at both ends.
            if (i > 0) {
                float a0 = alpha * (float) (0.35 + 0.65 * Math.sin(Math.PI * (i - 1) / 7));
                float a1 = alpha * (float) (0.35 + 0.65 * Math.sin(Math.PI * i / 7));
                int p = i - 1;
                // Quads run from point p to point i, using each point's own side vector so the
                // strip bends smoothly; positions are made relative to the camera.
                vertex(c, m, X[p] - psx * halfWidth - camera.x, Y[p] - psy * halfWidth - camera.y, Z[p] - psz * halfWidth - camera.z, 0, rgb, a0);
                vertex(c, m, X[p] + psx * halfWidth - camera.x, Y[p] + psy * halfWidth - camera.y, Z[p] + psz * halfWidth - camera.z, 1, rgb, a0);
                vertex(c, m, X[i] + sx * halfWidth - camera.x, Y[i] + sy * halfWidth - camera.y, Z[i] + sz * halfWidth - camera.z, 1, rgb, a1);
                vertex(c, m, X[i] - sx * halfWidth - camera.x, Y[i] - sy * halfWidth - camera.y, Z[i] - sz * halfWidth - camera.z, 0, rgb, a1);
            }
            psx = sx;
            psy = sy;
            psz = sz;
        }
    }

    private static void vertex(VertexConsumer c, Matrix4f m, double x, double y, double z,
                               float u, int rgb, float alpha) {
        c.addVertex(m, (float) x, (float) y, (float) z)
                .setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, Math.clamp((int) (alpha * 255), 0, 255))
                .setUv(u, .5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                // Full brightness.
                .setLight(15728880)
                .setNormal(0, 1, 0);
    }

    /** Forget all strands on logout. */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always("Rift Travel (effects)", () -> {
            STRANDS.clear();
            level = null;
        });
    }

    /**
     * One reach. It remembers when the cast ended as well as when it began,
     * so the strand can fade out instead of vanishing.
     */
    private static final class Strand {
        Vec3 left;
        Vec3 right;
        Vec3 seam;
        int seed;
        int color = 0xB58CFF;
        double since;
        double seen;
        double endedAt = -1;
        /** Resolved once per frame, not once per pass that draws it. */
        double strength;
        /** Whether the gate was already open when the cast ended. */
        boolean tore;
    }
}
