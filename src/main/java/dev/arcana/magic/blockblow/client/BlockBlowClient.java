/*
 * Draws the client side of a ground-blast spell from visual packets. Each packet's cast UUID keys
 * one entry in a static map of at most 24 effects. The tick handler drops entries once they
 * expire. Each frame after particles, the nearest eight effects are drawn: first the launched
 * fragments as real block models, then flat and billboard layers, batched one material at a time.
 * A camera hook adds shake for a short time after launch. The network, tick, render and camera
 * handlers share the static state, and current() empties it whenever the client level object
 * changes.
 */
package dev.arcana.magic.blockblow.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.arcana.magic.blockblow.BlockBlowBalance;
import dev.arcana.magic.blockblow.BlockBlowPackets;
import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class BlockBlowClient {
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);

    /**
     * Packed 0xRRGGBB colors shared by every layer below; alpha is always passed separately.
     */
    private static final int EARTH = 0x735337;
    private static final int GOLD = 0xD5BA72;
    private static final int PALE = 0xF6E8B4;
    private static final int DARK = 0x372D23;

    /**
     * An extra translucent material built through FireGeometry; only dust() draws into it, in the
     * last batch of each frame.
     */
    private static final RenderType SOOT = FireGeometry.material("arcana_block_blow_soot", "light_orb", false);

    /**
     * Insertion order matters: receive() evicts the first key when full, and re-putting an
     * existing key keeps its old slot.
     */
    private static final Map<UUID, BlockBlowPackets.Visual> EFFECTS = new LinkedHashMap<>();
    /**
     * The level the stored effects belong to; null means no world, and then receive, render and
     * camera do nothing.
     */
    private static ClientLevel level;
    /**
     * Per-frame counters that render() resets and draw() fills; only debug() reads them.
     */
    private static int renderedBlocks;
    private static int renderedEffects;

    private BlockBlowClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Hooks receive() in as the handler for incoming visual packets, through the setup event's
        // work queue.
        event.enqueueWork(() -> BlockBlowPackets.client(BlockBlowClient::receive));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Dropping effects on logout keeps a previous server's casts from showing after
        // reconnecting.
        clear();
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // The clear is handed to the client thread with execute, so the static map is only changed
        // there.
        event.registerReloadListener((ResourceManagerReloadListener) resources ->
                Minecraft.getInstance().execute(BlockBlowClient::clear));
    }

    private static void clear() {
        EFFECTS.clear();
        level = null;
        renderedEffects = 0;
        renderedBlocks = 0;
    }

    /**
     * Compares by identity, so a dimension change or reconnect that swaps the level object wipes
     * all effects first.
     */
    private static void current() {
        ClientLevel next = Minecraft.getInstance().level;
        if (level != next) {
            clear();
            level = next;
        }
    }

    /**
     * Packets for other dimensions are ignored. Phase 2 deletes the cast's entry, and any other
     * phase inserts or replaces it.
     */
    private static void receive(BlockBlowPackets.Visual value) {
        current();
        if (level == null || !level.dimension().location().equals(value.dimension())) {
            return;
        }
        if (value.phase() == 2) {
            EFFECTS.remove(value.cast());
            return;
        }
        // At the cap of 24, a new cast evicts the oldest entry, so the map stays at 24. An update
        // to a known cast evicts nothing.
        if (EFFECTS.size() >= 24 && !EFFECTS.containsKey(value.cast())) {
            EFFECTS.remove(EFFECTS.keySet().iterator().next());
        }
        EFFECTS.put(value.cast(), value);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run("Block Blow (effects)", () -> {
            current();
            if (level != null) {
                // An entry lives 20 ticks past its duration. For example, with started 100 and
                // duration 40, it is removed at game time 161, because 61 > 60.
                EFFECTS.values().removeIf(v -> level.getGameTime() - v.started() > v.duration() + 20);
            }
        });
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        // The counters are zeroed before the early return, so debug() reports 0 on frames where
        // nothing is drawn.
        renderedEffects = 0;
        renderedBlocks = 0;
        if (level == null || EFFECTS.isEmpty()) {
            return;
        }
        GuardClient.draw("Block Blow (effects)", event.getPoseStack(), () -> draw(event));
    }

    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Adding the partial tick gives a fractional time, so motion is smooth between game ticks.
        double now = (double) level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Keeps effects within 192 blocks, sorts them nearest first and keeps at most 8. The same
        // list is used by both passes below.
        List<BlockBlowPackets.Visual> visible = EFFECTS.values().stream()
                .filter(v -> camera.distanceToSqr(v.center().getCenter()) < 192.0 * 192.0)
                .sorted(Comparator.comparingDouble(v -> camera.distanceToSqr(v.center().getCenter()))).limit(8).toList();

        renderedBlocks = 0;
        renderedEffects = visible.size();
        // Block pass: only phase 1 effects have flying fragments. A piece is drawn only while age
        // is within [launch, lands), with a cap of 640 pieces per frame across all effects.
        for (BlockBlowPackets.Visual effect : visible) {
            if (effect.phase() != 1) {
                continue;
            }
            double age = now - effect.started();
            // index advances for every piece, including skipped ones, so each piece's hash and
            // launch angle stay the same from frame to frame.
            int number = 0;
            for (BlockBlowPackets.Piece piece : effect.pieces()) {
                int index = number++;
                if (renderedBlocks >= 640 || age < piece.launch() || age >= piece.lands()) {
                    continue;
                }
                double progress = Math.clamp((age - piece.launch()) / piece.flight(), 0, 1);
                Vec3 at = flying(effect, piece, index, progress);
                double camera_distance = at.distanceTo(camera);
                // Pieces nearer than 0.8 would fill the view, and pieces past 144 are too far to
                // matter.
                if (camera_distance < 0.8 || camera_distance > 144) {
                    continue;
                }
                // Shrinks pieces near the camera: 0 at distance 0.8, rising to full size at 1.9.
                double camera_fade = Math.clamp((camera_distance - 0.8) / 1.1, 0, 1);
                // ease goes 0 to 1 with a small overshoot, so scale pops from 0.55 to 1.0 in the
                // first third of flight. For example, progress 0 gives 0.55 and progress 1/3 or
                // more gives 1.0.
                double scale = (0.55 + 0.45 * ease(Math.min(1, progress * 3))) * camera_fade;
                // A smoothstep from progress 0.6 to 1.0 that fades the tumble out, so the piece
                // lands unrotated.
                double settle = Math.clamp((progress - 0.60) / 0.40, 0, 1);
                settle = settle * settle * (3 - 2 * settle);
                // Same hash formula as in flying(), giving each piece a fixed spin direction and
                // strength.
                long hash = BlockBlowBalance.mix(effect.cast().getLeastSignificantBits() + index * 7919L);
                // (hash & 255) - 128 lies in [-128, 127], so the peak tumble is about ±2.94 rad.
                // It peaks mid-flight through sin(π·progress).
                float spin = (float) (((hash & 255L) - 128L) * 0.023 * Math.sin(Math.PI * progress) * (1 - settle));
                pose.pushPose();
                pose.translate(at.x - camera.x, at.y - camera.y, at.z - camera.z);
                pose.mulPose(Axis.XP.rotation(spin));
                pose.mulPose(Axis.ZP.rotation(spin * 0.70F));
                pose.scale((float) scale, (float) scale, (float) scale);
                // renderSingleBlock draws a unit cube from its corner, so this shift makes the
                // rotation and scale pivot on the block's center.
                pose.translate(-0.5, -0.5, -0.5);
                mc.getBlockRenderer().renderSingleBlock(Block.stateById(piece.stateId()), pose, buffers,
                        lightAt(at), OverlayTexture.NO_OVERLAY);
                pose.popPose();
                renderedBlocks++;
            }
        }
        // Flushes the block models before the translucent layers, so those layers draw over
        // finished blocks.
        buffers.endBatch();

        Matrix4f matrix = pose.last().pose();
        Quaternionf eye = event.getCamera().rotation();
        // Each material's buffer is fetched once, filled for all visible effects and then flushed,
        // so the layers draw in this list's order.
        for (RenderType material : List.of(FireGeometry.Materials.MESH, FireGeometry.Materials.SHEET,
                FireGeometry.Materials.SEAL_OUTER, FireGeometry.Materials.SEAL_INNER,
                FireGeometry.Materials.SHEET_ADD, FireGeometry.Materials.GLOW, SOOT)) {
            VertexConsumer vertices = buffers.getBuffer(material);
            for (BlockBlowPackets.Visual effect : visible) {
                double age = now - effect.started();
                // A start time still in the future gives negative age; such effects are skipped in
                // every layer.
                if (age < 0) {
                    continue;
                }
                // Camera-relative, raised 0.045 above the block bottom. Some layers below add
                // small extra lifts so stacked flat quads do not share one plane.
                Vec3 center = Vec3.atBottomCenterOf(effect.center()).subtract(camera).add(0, 0.045, 0);
                if (material == FireGeometry.Materials.MESH && effect.phase() == 1) {
                    gravel(vertices, matrix, effect, center, age, camera);
                } else if (material == FireGeometry.Materials.SHEET) {
                    shock(vertices, matrix, effect, center, age, true);
                } else if (material == FireGeometry.Materials.SHEET_ADD) {
                    shock(vertices, matrix, effect, center.add(0, 0.016, 0), age, false);
                    trails(vertices, matrix, effect, age, camera);
                } else if (material == FireGeometry.Materials.SEAL_OUTER) {
                    seal(vertices, matrix, effect, center, age, false);
                } else if (material == FireGeometry.Materials.SEAL_INNER) {
                    seal(vertices, matrix, effect, center.add(0, 0.012, 0), age, true);
                } else if (material == FireGeometry.Materials.GLOW) {
                    glints(vertices, matrix, effect, age, camera, event);
                    bloom(vertices, matrix, effect, center, age, eye);
                } else if (material == SOOT) {
                    dust(vertices, matrix, effect, center, age, camera, eye);
                }
            }
            buffers.endBatch(material);
        }
    }

    /**
     * Gives a fragment's camera-independent position at flight fraction t in [0,1]; trails()
     * samples it twice to get a streak.
     */
    private static Vec3 flying(BlockBlowPackets.Visual effect, BlockBlowPackets.Piece piece, int index, double t) {
        long hash = BlockBlowBalance.mix(effect.cast().getLeastSignificantBits() + index * 7919L);
        // Multiplying the index by 2.399963 rad spreads successive pieces well apart around a
        // circle of radius 0.35.
        double angle = index * 2.399963;
        // The hash's low three bits add 0 to 7 steps of 0.035, so start heights range from 0.30 to
        // 0.545.
        Vec3 from = Vec3.atBottomCenterOf(effect.center()).add(Math.cos(angle) * 0.35,
                0.30 + (hash & 7L) * 0.035, Math.sin(angle) * 0.35);
        Vec3 to = piece.position().getCenter();
        // Front-loads horizontal travel. At t = 0.5, 1 - 0.5^1.65 ≈ 0.68 of the distance is
        // already covered, while height moves linearly.
        double horizontal = 1 - Math.pow(1 - t, 1.65);
        double distance = to.subtract(from).horizontalDistance();
        // At t = 1 the x and z values reach the target block center exactly. Height adds
        // BlockBlowBalance.arc for this t and the horizontal distance.
        return new Vec3(from.x + (to.x - from.x) * horizontal,
                from.y + (to.y - from.y) * t + BlockBlowBalance.arc(t, distance),
                from.z + (to.z - from.z) * horizontal);
    }

    /**
     * ease(0) = 0 and ease(1) = 1, with a peak of about 1.053 near t ≈ 0.64 that gives a slight
     * overshoot.
     */
    private static double ease(double t) {
        double x = t - 1;
        return 1 + 2.2 * x * x * x + 1.2 * x * x;
    }

    private static void seal(VertexConsumer v, Matrix4f m, BlockBlowPackets.Visual effect, Vec3 center,
                             double age, boolean inner) {
        // During charge (phase 0), the seal grows with charge progress and fades in over 5 ticks.
        // After launch it stays full size and fades out over 16 ticks.
        double fraction = effect.phase() == 0 ? Math.clamp(age / effect.duration(), 0, 1) : 1;
        float alpha = (float) (effect.phase() == 0 ? smooth(age / 5.0) * 0.72 : (1 - smooth(age / 16.0)) * 0.72);
        if (alpha <= 0) {
            return;
        }
        // Radius runs from 0.22 to about 0.93 of the effect radius, since ease overshoots. The
        // inner seal is 62% of the outer.
        double radius = effect.radius() * (0.22 + 0.70 * ease(Math.min(1, fraction * 1.4)))
                * (inner ? 0.62 : 1);
        // The inner and outer seals turn in opposite directions at different speeds.
        double spin = age * (inner ? -0.035 : 0.021);
        double c = Math.cos(spin);
        double s = Math.sin(spin);
        Vec3 right = new Vec3(c, 0, s).scale(radius);
        Vec3 up = new Vec3(-s, 0, c).scale(radius);
        FireGeometry.quad(v, m, center, right, up, (int) (age / 2.0), 8,
                inner ? PALE : GOLD, alpha);
        // Higher tiers get a larger earth-colored ring once the seal is 42% grown. It bobs up by
        // up to 0.16 as fraction passes 0.5.
        if (!inner && effect.tier() > 0 && fraction > 0.42) {
            FireGeometry.quad(v, m, center.add(0, 0.16 * Math.sin(fraction * Math.PI), 0),
                    right.scale(1.14), up.scale(1.14), (int) (age / 2.0 + 3.0), 8, EARTH, alpha * 0.48F);
        }
    }

    private static void shock(VertexConsumer v, Matrix4f m, BlockBlowPackets.Visual effect, Vec3 center,
                              double age, boolean outline) {
        // While charging, draws 8 spokes, 45° apart, growing from 0.40 out to radius × progress.
        // The SHEET pass draws thick dark outlines, and the additive pass draws thin gold cores.
        if (effect.phase() == 0) {
            double p = Math.clamp(age / effect.duration(), 0, 1);
            float alpha = (float) Math.min(1, age / 4.0);
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4.0 + 0.12;
                double length = effect.radius() * p;
                Vec3 from = center.add(Math.cos(a) * 0.40, 0, Math.sin(a) * 0.40);
                Vec3 to = center.add(Math.cos(a) * length, 0, Math.sin(a) * length);
                FireGeometry.line(v, m, from, to, outline ? 0.055 : 0.017, outline ? DARK : GOLD,
                        alpha * (outline ? 0.90F : 0.60F));
            }
            return;
        }
        // After launch there are 3 rings, each lasting 18 ticks and starting 3 ticks after the
        // last. For example, ring 2 at age 15 has t = 0.5, radius 1.08 × 0.707 ≈ 0.76 of the
        // effect radius, and alpha 0.5^1.4 ≈ 0.38.
        for (int ring = 0; ring < 3; ring++) {
            double t = (age - ring * 3) / 18.0;
            if (t <= 0 || t >= 1) {
                continue;
            }
            double radius = effect.radius() * (ring == 0 ? 1.25 : 1.08) * Math.sqrt(t);
            float alpha = (float) Math.pow(1 - t, 1.4);
            FireGeometry.band(v, m, center.add(0, ring * 0.055, 0), UP, radius,
                    (outline ? 0.14 : 0.045) * (1 - t) + 0.015, ring * 0.2,
                    outline ? DARK : GOLD, alpha * (outline ? 0.82F : 0.62F), 64, 1);
        }
        // 12 ground cracks fade out over 40 ticks. Their outer ends lie at 0.28, 0.48, 0.68 or
        // 0.88 of the radius, chosen by i % 4.
        if (age < 40) {
            for (int i = 0; i < 12; i++) {
                double a = i * 2.399963;
                double r = effect.radius() * (0.28 + (i % 4) * 0.20);
                float alpha = (float) Math.pow(Math.max(0, 1 - age / 40.0), 1.5);
                Vec3 from = center.add(Math.cos(a) * r * 0.55, 0, Math.sin(a) * r * 0.55);
                Vec3 to = center.add(Math.cos(a) * r, 0, Math.sin(a) * r);
                FireGeometry.line(v, m, from, to, outline ? 0.080 : 0.022, outline ? EARTH : PALE,
                        alpha * 0.55F);
            }
        }
    }

    private static void gravel(VertexConsumer v, Matrix4f m, BlockBlowPackets.Visual effect, Vec3 center,
                               double age, Vec3 camera) {
        // Debris is skipped beyond 96 blocks, or after 34 ticks when every chunk has finished.
        if (age > 34 || camera.distanceToSqr(effect.center().getCenter()) > 96.0 * 96.0) {
            return;
        }
        double lit = lit(effect.center().getCenter());
        for (int i = 0; i < 28; i++) {
            // Each of the 28 chunks starts 0 to 5 ticks late and flies for 18 to 26 ticks. Those
            // ranges keep the age cutoff of 34 no later than the longest flight.
            double t = (age - (i % 6)) / (18 + (i % 9));
            if (t < 0 || t > 1) {
                continue;
            }
            double a = i * 2.399963;
            double r = effect.radius() * (0.70 + (i % 4) * 0.13) * t;
            // Chunks hop along sin(πt) to a peak of 1.1 to 1.78 above the ground while moving
            // outward.
            Vec3 at = center.add(Math.cos(a) * r, 0.14 + Math.sin(Math.PI * t)
                    * (1.1 + (i % 5) * 0.17), Math.sin(a) * r);
            // Colors are darkened by local light, and alpha stays full until the last quarter of
            // each chunk's flight.
            FireGeometry.chunk(v, m, at, 0.065 + (i % 3) * 0.025, age * 0.15 + i,
                    FireGeometry.tint(i % 2 == 0 ? EARTH : GOLD, lit), (float) Math.min(1, (1 - t) * 4));
        }
    }

    private static void trails(VertexConsumer v, Matrix4f m, BlockBlowPackets.Visual effect, double age,
                               Vec3 camera) {
        if (effect.phase() != 1 || camera.distanceToSqr(effect.center().getCenter()) > 96.0 * 96.0) {
            return;
        }
        int index = 0;
        int count = 0;
        for (BlockBlowPackets.Piece piece : effect.pieces()) {
            int number = index++;
            // Only every third piece gets a trail, capped at 90 per effect. Trails stop at 83% of
            // the flight, before landing.
            if (number % 3 != 0 || count >= 90 || age < piece.launch() || age >= piece.lands()) {
                continue;
            }
            double t = (age - piece.launch()) / piece.flight();
            if (t > 0.83) {
                continue;
            }
            Vec3 to = flying(effect, piece, number, t).subtract(camera);
            // The tail is the position 0.10 of the flight earlier, clamped at the launch point.
            Vec3 from = flying(effect, piece, number, Math.max(0, t - 0.10)).subtract(camera);
            // Fades trails out between 3.1 and 1.1 blocks from the camera, so they vanish before
            // reaching the eye.
            float near = (float) Math.clamp((to.length() - 1.1) / 2.0, 0, 1);
            FireGeometry.streak(v, m, from, to, 0.025, 0.012, EARTH, 0.12F * near, GOLD, 0.30F * near);
            count++;
        }
    }

    private static void glints(VertexConsumer v, Matrix4f m, BlockBlowPackets.Visual effect, double age,
                               Vec3 camera, RenderLevelStageEvent event) {
        if (effect.phase() == 0 || age > 50 || camera.distanceToSqr(effect.center().getCenter()) > 96.0 * 96.0) {
            return;
        }
        int index = 0;
        int count = 0;
        for (BlockBlowPackets.Piece piece : effect.pieces()) {
            int number = index++;
            double t = age - piece.lands();
            // Landing glints cover every fourth piece, capped at 64, for 8 ticks after it lands.
            // Each glint rises 0.015 per tick and widens as it fades.
            if (number % 4 != 0 || count >= 64 || t < 0 || t > 8) {
                continue;
            }
            Vec3 at = Vec3.atBottomCenterOf(piece.position()).add(0, 0.12 + t * 0.015, 0).subtract(camera);
            float alpha = (float) ((1 - t / 8.0) * 0.12 * Math.clamp((at.length() - 1.0) / 2.0, 0, 1));
            FireGeometry.billboard(v, m, at, event.getCamera().rotation(), 0.28 + t * 0.08,
                    0.11 + t * 0.035, 0, 0, 1, GOLD, alpha);
            count++;
        }
    }

    private static void bloom(VertexConsumer v, Matrix4f m, BlockBlowPackets.Visual effect, Vec3 center,
                              double age, Quaternionf eye) {
        if (age < 0) {
            return;
        }
        // While charging there is only a ground glow, whose size and brightness grow with charge
        // progress.
        if (effect.phase() == 0) {
            double fraction = Math.clamp(age / effect.duration(), 0, 1);
            pool(v, m, center, effect.radius() * (0.35 + 0.75 * fraction), GOLD,
                    (float) (smooth(age / 5.0) * (0.14 + 0.20 * fraction)));
            return;
        }
        // On launch, a 6-tick flash sits 0.6 above the center, sized by the radius. A ground glow
        // fades over 20 ticks, and a halo expands for 16 ticks.
        flash(v, m, eye, center.add(0, 0.6, 0), age, PALE, 1 + effect.radius() * 0.30);
        pool(v, m, center, effect.radius() * 1.10, GOLD, (float) (0.30 * Math.pow(Math.max(0, 1 - age / 20.0), 2)));
        if (age < 16) {
            double f = age / 16.0;
            halo(v, m, center.add(0, 0.02, 0), effect.radius() * (0.30 + 1.10 * (1 - Math.pow(1 - f, 3))),
                    effect.radius() * 0.12 * (1 - f) + 0.15, GOLD,
                    (float) (Math.pow(1 - f, 2) * 0.55), 64);
        }
    }

    private static void dust(VertexConsumer v, Matrix4f m, BlockBlowPackets.Visual effect, Vec3 center,
                             double age, Vec3 camera, Quaternionf eye) {
        if (effect.phase() != 1 || age < 0 || age > 64
                || camera.distanceToSqr(effect.center().getCenter()) > 96.0 * 96.0) {
            return;
        }
        int rgb = FireGeometry.tint(0x7A6246, lit(effect.center().getCenter()));
        // The cast id's low 6 bits rotate the puff pattern, so different casts do not look
        // identical.
        double spin = (effect.cast().getLeastSignificantBits() & 63L) * 0.10;
        // A dust cloud of 16 puffs spreads and rises with a cubic ease-out over 40 ticks. It fades
        // in over 3 ticks and then out.
        if (age < 40) {
            for (int i = 0; i < 16; i++) {
                double t = age / 40.0;
                double grow = 1 - Math.pow(1 - t, 3);
                double angle = i * 2.399963 + spin;
                double reach = effect.radius() * (0.25 + grow * (0.75 + (i % 4) * 0.12));
                Vec3 p = center.add(Math.cos(angle) * reach, 0.25 + grow * (0.5 + (i % 3) * 0.3),
                        Math.sin(angle) * reach);
                double size = 0.45 + grow * (1.1 + (i % 5) * 0.15);
                // p is camera-relative, so its length is the distance from the eye. Puffs within
                // 1.5 blocks are hidden.
                float near = (float) Math.clamp((p.length() - 1.5) / 3.0, 0, 1);
                FireGeometry.billboard(v, m, p, eye, size, size * 0.80, angle, 0, 1, rgb,
                        (float) (smooth(age / 3.0) * Math.pow(1 - t, 1.3) * 0.42) * near);
            }
        }
        int index = 0;
        int count = 0;
        for (BlockBlowPackets.Piece piece : effect.pieces()) {
            int number = index++;
            // Every third landed piece, capped at 48, raises a puff for 14 ticks. Its alpha,
            // sin(π√t), peaks early at t = 0.25.
            double t = (age - piece.lands()) / 14.0;
            if (number % 3 != 0 || count >= 48 || t < 0 || t >= 1) {
                continue;
            }
            Vec3 p = Vec3.atCenterOf(piece.position()).add(0, 0.55 + t * 0.35, 0).subtract(camera);
            double size = 0.30 + t * 0.50;
            float near = (float) Math.clamp((p.length() - 1.2) / 2.5, 0, 1);
            FireGeometry.billboard(v, m, p, eye, size, size * 0.75, number, 0, 1, rgb,
                    (float) (Math.sin(Math.PI * Math.sqrt(t)) * 0.30) * near);
            count++;
        }
    }

    private static void pool(VertexConsumer v, Matrix4f m, Vec3 at, double radius, int rgb, float alpha) {
        // Near-invisible or zero-size calls are skipped. halo() uses the same test.
        if (alpha <= 0.004F || radius <= 0) {
            return;
        }
        FireGeometry.quad(v, m, at, new Vec3(radius, 0, 0), new Vec3(0, 0, radius), 0, 1, rgb, alpha);
    }

    private static void halo(VertexConsumer v, Matrix4f m, Vec3 at, double radius, double width,
                             int rgb, float alpha, int segments) {
        if (alpha <= 0.004F || radius <= 0) {
            return;
        }
        for (int i = 0; i < segments; i++) {
            double a = i * Math.PI * 2.0 / segments;
            double b = (i + 1) * Math.PI * 2.0 / segments;
            Vec3 ra = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 rb = new Vec3(Math.cos(b), 0, Math.sin(b));
            // Each segment gets two quads, one inside and one outside the radius line. Alpha is
            // full on the line and 0 at the edges, which gives a soft band; the inner edge is
            // clamped at the center.
            for (int side = 0; side < 2; side++) {
                double edge = side == 0 ? Math.max(0, radius - width) : radius + width;
                FireGeometry.vertex(v, m, at.add(ra.scale(edge)), 0.5F, 0.5F, rgb, 0);
                FireGeometry.vertex(v, m, at.add(ra.scale(radius)), 0.5F, 0.5F, rgb, alpha);
                FireGeometry.vertex(v, m, at.add(rb.scale(radius)), 0.5F, 0.5F, rgb, alpha);
                FireGeometry.vertex(v, m, at.add(rb.scale(edge)), 0.5F, 0.5F, rgb, 0);
            }
        }
    }

    private static void flash(VertexConsumer v, Matrix4f m, Quaternionf eye, Vec3 at, double age,
                              int rgb, double scale) {
        if (age < 0 || age >= 6) {
            return;
        }
        // The flash grows with a cubic ease-out and fades quadratically over 6 ticks. It is hidden
        // within 1 block of the camera.
        double f = age / 6.0;
        double size = scale * (0.30 + 1.10 * (1 - Math.pow(1 - f, 3)));
        float near = (float) Math.clamp((at.length() - 1.0) / 3.0, 0, 1);
        FireGeometry.billboard(v, m, at, eye, size, size, 0, 0, 1, rgb,
                (float) (Math.pow(1 - f, 2) * 0.90) * near);
    }

    /**
     * Returns packed block and sky light at a point. In an unloaded chunk it uses the value for
     * maximum block and sky light instead.
     */
    private static int lightAt(Vec3 at) {
        BlockPos pos = BlockPos.containing(at);
        return level.hasChunkAt(pos) ? LevelRenderer.getLightColor(level, pos) : 0xF000F0;
    }

    /**
     * Maps light to a brightness factor between 0.32 and 1.0. Sky light is weighted by sky
     * darkening, or counts fully during a lightning flash. For example, block light 0, sky 15 and
     * darkening 0.5 give 0.32 + 0.68 × 0.5 = 0.66.
     */
    private static double lit(Vec3 world) {
        int light = lightAt(world);
        double sky = level.getSkyFlashTime() > 0 ? 1 : level.getSkyDarken(1);
        return 0.32 + 0.68 * Math.max(LightTexture.block(light) / 15.0, LightTexture.sky(light) / 15.0 * sky);
    }

    /**
     * Smoothstep, clamped to [0,1] first, so inputs outside that range give flat 0 or 1.
     */
    private static double smooth(double t) {
        t = Math.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Guard.run("Block Blow (effects)", () -> {
            if (level == null || EFFECTS.isEmpty()) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
            double shake = 0;
            // Uses the strongest shake among launched effects. Each one decays linearly over 12
            // ticks and drops to zero at 3 × radius. For example, with radius 4, distance 6 and
            // age 3: 0.36 × 0.75 × 0.5 = 0.135.
            double now = level.getGameTime() + event.getPartialTick();
            for (BlockBlowPackets.Visual effect : EFFECTS.values()) {
                if (effect.phase() != 1) {
                    continue;
                }
                double age = now - effect.started();
                double distance = camera.distanceTo(effect.center().getCenter());
                if (age >= 0 && age < 12) {
                    shake = Math.max(shake, 0.36 * (1 - age / 12.0)
                            * Math.clamp(1 - distance / (effect.radius() * 3), 0, 1));
                }
            }
            // Scaled by the player's screen-effect setting, so a setting of 0 turns the shake off.
            shake *= mc.options.screenEffectScale().get();
            event.setPitch(event.getPitch() + (float) (Math.sin(now * 2.7) * shake));
            event.setRoll(event.getRoll() + (float) (Math.cos(now * 3.1) * shake * 0.65));
        });
    }

    /**
     * The phase label is inferred from age: launched effects younger than 12 ticks count as
     * "flight", older ones as "settlement".
     */
    public static Map<String, Object> debug() {
        return Map.of("effects", EFFECTS.values().stream().map(v -> Map.of(
                "id", v.cast().toString(),
                "phase", v.phase() == 0 ? "charge" : (level != null && level.getGameTime() - v.started() < 12 ? "flight" : "settlement"),
                "radius", v.radius(), "fragments", v.pieces().size(),
                "age", level == null ? 0L : level.getGameTime() - v.started())).toList(),
                "renderedBlocks", renderedBlocks, "renderedEffects", renderedEffects);
    }
}
