/*
 * Client-side tracker and renderer for a scent sense. Server packets arrive through receive. The
 * tick handler advances a private tick counter and expires old state, and the world-render handler
 * draws an expanding wave, per-trace pulses, markers and breath motes from that state. Only the
 * local player's own packet replaces the stored traces, origin, colour and start and end ticks,
 * while any player's packet records a breath. outline, inReach and found let other code ask which
 * entities are currently revealed. All state lives in INSTANCE and is wiped by clear on logout and
 * whenever the client level object changes.
 */
package dev.arcana.magic.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.race.client.RaceSenses;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class ScentClient {
    /**
     * The static event handlers all delegate to this one instance, so every method shares its maps
     * and counters.
     */
    public static final ScentClient INSTANCE = new ScentClient();
    /**
     * SPREAD is the wave front's speed in blocks per tick; REACH sets the radius around which the
     * wave fades out.
     */
    private static final double SPREAD = 3.2, REACH = 100.0;
    /**
     * Ticks after the scent ends during which markers fade before update drops the traces; also
     * the lifetime of a breath entry.
     */
    private static final int FADE = 20;
    /**
     * Sentinel for no scent; a quarter of Long.MIN_VALUE leaves room so sums such as until + FADE
     * do not overflow, and with start here the wave age is so large that no wave is drawn.
     */
    private static final long NEVER = Long.MIN_VALUE / 4;

    /**
     * Pairs a packet's trace with the client tick from which it may be shown.
     */
    private record Trace(MagicPackets.Scent.Trace value, long reveal) {}

    /**
     * Keyed by numeric entity id, so a repeated id within one packet keeps only the last trace.
     */
    private final Map<Integer, Trace> traces = new HashMap<>();
    /**
     * Tick of each player's most recent sniff.
     */
    private final Map<UUID, Long> breaths = new HashMap<>();
    /**
     * tick counts this class's own update calls, not game time; start and until bound the active
     * scent on that counter.
     */
    private long tick, start = NEVER, until = NEVER;
    private double originX, originY, originZ;
    private int soul;
    private RenderType marks;
    /**
     * Level seen last, compared by identity in follow to detect a world change.
     */
    private ClientLevel level;

    private ScentClient() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run("Wild Shape (scent)", () -> INSTANCE.update());
    }

    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        GuardClient.draw("Wild Shape (scent)", event.getPoseStack(), () -> {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                INSTANCE.render(event);
            }
        });
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always("Wild Shape (scent)", () -> INSTANCE.clear());
    }

    public void receive(MagicPackets.Scent packet) {
        var mc = Minecraft.getInstance();
        // Without a player or level the packet is dropped entirely, breath included.
        if (mc.player == null || mc.level == null) {
            return;
        }
        // Runs before anything is stored so a level change clears old state first rather than the
        // new data.
        follow(mc);
        breaths.put(packet.player(), tick);

        /// Every sniff is shown, but only the local player's own packet reveals traces.
        WildShapeClient.INSTANCE.sniffed(packet.player());
        if (!packet.player().equals(mc.player.getUUID())) {
            return;
        }

        // A new scent replaces the previous one; entities from the old packet stop outlining.
        traces.clear();
        start = tick;
        until = tick + packet.duration();
        originX = packet.x();
        originY = packet.y();
        originZ = packet.z();
        soul = packet.color();
        for (var trace : packet.found()) {
            // A trace 32 blocks from the origin gives 32 / 3.2 = 10, so it is revealed at start +
            // 14.
            double distance = Math.sqrt(Mth.lengthSquared(trace.x() - originX, trace.y() - originY, trace.z() - originZ));
            /// Each trace is revealed a few ticks after the wave front reaches it.
            traces.put(trace.entity(), new Trace(trace, start + 4 + (long) (distance / SPREAD)));
        }
        mc.level.playLocalSound(originX, originY, originZ, MagicSounds.sound("scent_wave"),
            SoundSource.PLAYERS, 0.6f, 1f, false);
    }

    private void follow(Minecraft mc) {
        // A new ClientLevel instance, or null after leaving, counts as a change.
        if (mc.level != level) {
            clear();
            level = mc.level;
        }
    }

    private void update() {
        follow(Minecraft.getInstance());
        ++tick;
        // Traces are kept FADE ticks past until so render can fade the markers, then dropped.
        if (!traces.isEmpty() && tick > until + FADE) {
            traces.clear();
        }
        breaths.values().removeIf(at -> tick - at > FADE);
    }

    /// Returns the colour in which a scented being should appear, or `-1` when the trail says nothing.
    public int outline(Entity entity) {
        /// Echo highlights take precedence, then racial senses, then revealed traces.
        var sound = EchoClient.INSTANCE.outline(entity);
        if (sound != -1) {
            return sound;
        }

        var sense = RaceSenses.outline(entity);
        if (sense != -1) {
            return sense;
        }

        if (traces.isEmpty()) {
            return -1;
        }
        var trace = traces.get(entity.getId());
        // A trace counts only from its reveal tick through until, so during the fade window
        // outline already returns -1.
        return trace != null && tick >= trace.reveal && tick <= until ? trace.value.color() : -1;
    }

    public boolean inReach(Entity entity, double x, double y, double z) {
        // 13456 is 116 squared: the entity must be outlined and strictly within 116 blocks of the
        // point.
        return outline(entity) != -1 && entity.distanceToSqr(x, y, z) < 13456.0;
    }

    /// Number of traces while the scent is active.
    public int found() {
        // Unlike traces.size(), this drops to zero as soon as until passes, while traces still
        // remain for fading.
        return tick <= until ? traces.size() : 0;
    }

    /// See-through so the markers show through terrain.
    private RenderType marks() {
        if (marks == null) {
            marks = RenderType.textSeeThrough(ResourceLocation.fromNamespaceAndPath("arcana",
                "textures/arcane/soul_mote.png"));
        }
        return marks;
    }

    private void render(RenderLevelStageEvent event) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        follow(mc);
        // Every world coordinate below has the camera position subtracted, so vertices are
        // camera-relative.
        var camera = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double clock = tick + partial;
        var buffers = mc.renderBuffers().bufferSource();
        var matrix = event.getPoseStack().last().pose();
        var rotation = event.getCamera().rotation();
        var fx = ArcanaWorldEffects.INSTANCE;
        boolean drew = false;

        // The radius grows 3.2 blocks per tick from start and is drawn until it passes 108 blocks.
        double waveAge = clock - start, radius = waveAge * SPREAD;
        if (waveAge >= 0 && radius < REACH * 1.08) {
            // Fades in over the first 3 ticks and out between radii 55 and 108; at age 1.5 ticks
            // the first factor is 0.5.
            double alpha = smooth(0, 3, waveAge) * (1 - smooth(REACH * 0.55, REACH * 1.08, radius));
            wave(buffers.getBuffer(fx.glow("scent_wave")), matrix,
                originX - camera.x, originY - camera.y, originZ - camera.z, radius, clock, alpha);
            drew = true;
        }

        if (!traces.isEmpty()) {
            // 1 until the scent ends, easing to 0 over the following FADE ticks.
            double fade = 1 - smooth(until, until + FADE, clock);
            for (var trace : traces.values()) {
                double since = clock - trace.reveal;
                // Traces the wave front has not yet reached are skipped.
                if (since < 0) {
                    continue;
                }
                var t = trace.value;
                /// Loaded entities use their interpolated position; otherwise the packet's snapshot.
                var entity = mc.level.getEntity(t.entity());
                double x = entity != null ? Mth.lerp(partial, entity.xo, entity.getX()) : t.x();
                double y = entity != null ? Mth.lerp(partial, entity.yo, entity.getY()) : t.y();
                double z = entity != null ? Mth.lerp(partial, entity.zo, entity.getZ()) : t.z();
                // For 14 ticks after reveal a ground ring grows from 0.6 to 2.2 times the trace
                // width (at least 0.4) while alpha drops from 230 to 0.
                if (since < 14) {
                    double q = since / 14;
                    ArcanaWorldEffects.flat(buffers.getBuffer(fx.glow("ring")), matrix,
                        x - camera.x, y - camera.y + 0.05, z - camera.z,
                        Math.max(0.4, t.width()) * (0.6 + q * 1.6), clock * 0.05,
                        t.color(), (int) (230 * (1 - q)));
                }
                // Only unloaded entities get a floating marker, and only until the fade after
                // until is complete.
                if (entity == null && fade > 0) {
                    double dx = x - camera.x, dy = y - camera.y, dz = z - camera.z;
                    double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    /// A fixed world-space size vanishes at range; a gentle distance term keeps
                    /// an unloaded quarry visible.
                    double size = Math.max(0.25, distance * 0.012) * (1 + 0.12 * Math.sin(clock * 0.2 + t.entity()));
                    double pop = smooth(0, 5, since);
                    int alpha = (int) (235 * fade * pop);
                    /// The marker floats above the creature's height.
                    ArcanaWorldEffects.billboard(buffers.getBuffer(marks()), matrix, rotation,
                        dx, dy + t.height() + 0.35, dz, size, 0, 4, t.color(), alpha);
                    /// A column of smaller specks below the marker.
                    for (int k = 0; k < 4; ++k) {
                        // Specks sit at 0, 1/4, 1/2 and 3/4 of the creature height, at 0.35 of the
                        // marker size and a third of its alpha.
                        ArcanaWorldEffects.billboard(buffers.getBuffer(marks()), matrix, rotation,
                            dx, dy + t.height() * k / 4f + 0.1, dz, size * 0.35, 0, 4, t.color(), alpha / 3);
                    }
                }
            }
            drew = true;
        }

        /// Breath motes at the nose of each nearby player who sniffed recently.
        for (var entry : breaths.entrySet()) {
            var player = mc.level.getPlayerByUUID(entry.getKey());
            double age = clock - entry.getValue();
            // Breaths are drawn for 14 ticks and only for players within 48 blocks of the camera.
            if (player == null || age < 0 || age > 14 || player.distanceToSqr(camera) > 48 * 48) {
                continue;
            }
            var look = player.getViewVector(partial);
            boolean first = player == mc.player && mc.options.getCameraType().isFirstPerson();
            /// In first person the motes are gathered in front of the camera.
            double yaw = Math.atan2(look.z, look.x);
            var eye = player.getEyePosition(partial);
            // The nose point lies 0.45 blocks along the view direction from the eyes and 0.08
            // below.
            double noseX = eye.x + look.x * 0.45 - camera.x, noseY = eye.y + look.y * 0.45 - 0.08 - camera.y;
            double noseZ = eye.z + look.z * 0.45 - camera.z;
            int color = fx.soulColor(player.getUUID());

            for (int i = 0; i < 14; ++i) {
                // Motes start in five staggered groups at 0, 1.5, 3, 4.5 and 6 ticks, each
                // travelling for 9 ticks.
                double delay = i % 5 * 1.5;
                double q = Math.clamp((age - delay) / 9.0, 0.0, 1.0);
                if (q <= 0 || q >= 1) {
                    continue;
                }
                // Third-person motes step 2.399 radians apart around the nose; first-person ones
                // stay within 1.1 radians of the view yaw.
                double angle = first ? yaw + Math.sin(i * 2.399) * 1.1 : i * 2.399;
                double lift = Math.sin(i * 1.3) * (first ? 0.25 : 0.6);
                // The distance shrinks with 1 - q squared so motes close in on the nose; in first
                // person they stop 0.35 away.
                double reach = (first ? 1.3 : 1.6) * (1 - q * q) + (first ? 0.35 : 0.0);
                // Alpha follows sin(q * pi), peaking halfway; the frame index cycles through 4
                // frames, advancing every 2 ticks.
                ArcanaWorldEffects.billboard(buffers.getBuffer(fx.glow("soul_mote")), matrix, rotation,
                    noseX + Math.cos(angle) * reach, noseY + lift * (1 - q) - (first ? 0.12 : 0.0),
                    noseZ + Math.sin(angle) * reach,
                    first ? 0.018 + 0.012 * (1 - q) : 0.05 + 0.03 * (1 - q), (int) (clock / 2 + i) % 4, 4,
                    ArcanaWorldEffects.white(color, 0.2), (int) ((first ? 160 : 220) * Math.sin(q * Math.PI)));
            }
            drew = true;
        }
        // Each render type used above is flushed so this frame's geometry is drawn now.
        if (drew) {
            buffers.endBatch(fx.glow("scent_wave"));
            buffers.endBatch(fx.glow("ring"));
            buffers.endBatch(fx.glow("soul_mote"));
            buffers.endBatch(marks());
        }
    }

    private void wave(VertexConsumer v, Matrix4f m, double x, double y,
                      double z, double radius, double clock, double alpha) {
        if (alpha <= 0 || radius <= 0) {
            return;
        }
        // 96 segments approximate the circle; the 235 alpha is scaled by the fade factor.
        int sides = 96, color = ArcanaWorldEffects.white(soul, 0.15), a = (int) (235 * alpha);
        // The wall spans 0.25 below to 2.6 above the origin; the ground band trails up to 6 blocks
        // behind the front.
        double bottom = y - 0.25, top = y + 2.6, inner = Math.max(0, radius - 6.0);
        for (int i = 0; i < sides; ++i) {
            double a0 = Mth.TWO_PI * i / sides, a1 = Mth.TWO_PI * (i + 1) / sides;
            double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
            // u runs once around the circle; v is 0 at the top or inner edge and 1 at the bottom
            // or outer edge.
            float u0 = (float) i / sides, u1 = (float) (i + 1) / sides;
            ArcanaWorldEffects.vertex(v, m, x + c0 * radius, top, z + s0 * radius, u0, 0, color, a);
            ArcanaWorldEffects.vertex(v, m, x + c1 * radius, top, z + s1 * radius, u1, 0, color, a);
            ArcanaWorldEffects.vertex(v, m, x + c1 * radius, bottom, z + s1 * radius, u1, 1, color, a);
            ArcanaWorldEffects.vertex(v, m, x + c0 * radius, bottom, z + s0 * radius, u0, 1, color, a);
            /// Flat ground band from the inner edge out to the wavefront.
            ArcanaWorldEffects.vertex(v, m, x + c0 * inner, y + 0.06, z + s0 * inner, u0, 0, color, a);
            ArcanaWorldEffects.vertex(v, m, x + c1 * inner, y + 0.06, z + s1 * inner, u1, 0, color, a);
            ArcanaWorldEffects.vertex(v, m, x + c1 * radius, y + 0.06, z + s1 * radius, u1, 1, color, a);
            ArcanaWorldEffects.vertex(v, m, x + c0 * radius, y + 0.06, z + s0 * radius, u0, 1, color, a);
        }
    }

    /**
     * Smoothstep: maps value in [from, to] to 0..1 with eased ends; the midpoint gives 0.5.
     */
    private static double smooth(double from, double to, double value) {
        double t = Math.clamp((value - from) / (to - from), 0.0, 1.0);
        return t * t * (3 - 2 * t);
    }

    /**
     * Also called by follow on a level change; the tick counter keeps running.
     */
    public void clear() {
        traces.clear();
        breaths.clear();
        until = start = NEVER;
    }

    /// Tracker state for debugging.
    public Map<String, Object> debug() {
        var result = new LinkedHashMap<String, Object>();
        result.put("found", traces.size());
        // Ticks left in the scent, or 0 once it has ended or none is stored.
        result.put("remaining", Math.max(0, until - tick));
        result.put("revealed", traces.values().stream().filter(t -> tick >= t.reveal).count());
        result.put("loaded", traces.values().stream().filter(t -> Minecraft.getInstance().level != null
            && Minecraft.getInstance().level.getEntity(t.value.entity()) != null).count());
        var kinds = new LinkedHashMap<String, Integer>();
        for (var t : traces.values()) {
            // Tally of traces per kind, keyed by the kind's string form.
            kinds.merge(String.valueOf(t.value.kind()), 1, Integer::sum);
        }
        result.put("kinds", kinds);
        return result;
    }
}
