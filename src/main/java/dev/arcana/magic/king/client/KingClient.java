/*
 * Keeps a client-side table of spell effects received from KingVisuals, keyed by effect id, and
 * turns it into rendering, sound, particle bursts and camera shake. receive inserts, updates or
 * ends entries. tick starts the fade on expired or silent entries and removes fully faded ones.
 * render draws the visible entries once per material pass. Every entry point except camera first
 * calls current(), which wipes all shared state, including the geometry, photon, sound and menu
 * helpers, whenever the client level object changes. Logout and resource reloads wipe the same
 * state.
 */
package dev.arcana.magic.king.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.king.KingMenus;
import dev.arcana.magic.king.KingShapes;
import dev.arcana.magic.king.KingVisuals;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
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

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class KingClient {
    /**
     * ending is -1 while live and otherwise holds the tick its fade began. alpha is the presence
     * captured at that moment. changed is the tick the point blend restarted, and from holds the
     * points the blend starts from.
     */
    static final class Visual {
        KingVisuals.Effect effect;
        long seen;
        double ending = -1, alpha = 1, changed;
        List<Vec3> from;

        Visual(KingVisuals.Effect effect, long tick) {
            this.effect = effect;
            seen = tick;
            changed = tick;
            from = effect.points();
        }

        /**
         * Blends each point from its old position to the current target over 4 ticks for kind 4 in
         * phase 1 and over 8 ticks otherwise. For example, with changed 100 and t 104 on the
         * 8-tick path, the ratio passed to smooth is 0.5. When the lists differ in length or are
         * empty, it shows the target points directly.
         */
        List<Vec3> points(double t) {
            if (from.size() != effect.points().size() || from.isEmpty()) {
                return effect.points();
            }
            int ticks = effect.kind() == 4 && effect.phase() == 1 ? 4 : 8;
            double k = KingShapes.smooth((t - changed) / ticks);
            if (k >= 1) {
                return effect.points();
            }
            ArrayList<Vec3> value = new ArrayList<>();
            for (int i = 0; i < from.size(); i++) {
                value.add(from.get(i).lerp(effect.points().get(i), k));
            }
            return value;
        }

        void update(KingVisuals.Effect next, long tick) {
            // Within the same phase the blend restarts from the currently shown positions, so
            // motion stays continuous. A phase change snaps to the new points.
            from = effect.phase() == next.phase() ? points(tick) : next.points();
            if (effect.kind() == 3 && effect.aim().y != next.aim().y) {
                from = next.points();
            }
            // Resamples the old polyline to the new point count so the blend can run instead of
            // snapping on a size mismatch. With 5 new points, the samples are taken at fractions
            // 0, .25, .5, .75 and 1.
            if (effect.kind() == 4 && effect.phase() == 1 && from.size() > 1
                    && next.points().size() > 1
                    && from.size() != next.points().size()) {
                var sampled = new ArrayList<Vec3>();
                for (int i = 0; i < next.points().size(); i++) {
                    sampled.add(KingShapes.along(from,
                            (double) i / (next.points().size() - 1)));
                }
                from = sampled;
            }
            changed = tick;
            effect = next;
            seen = tick;
        }

        /**
         * A copy of the effect with the blended points substituted, for the geometry code.
         */
        KingVisuals.Effect rendered(double t) {
            var e = effect;
            return new KingVisuals.Effect(e.dimension(), e.id(), e.owner(), e.kind(),
                    e.phase(), e.mastery(), e.tier(), e.at(), e.aim(), e.radius(),
                    e.born(), e.duration(), points(t), e.holes());
        }

        double age(double t) {
            return t - effect.born();
        }

        /**
         * While live, it multiplies a fade-in over the first 2 ticks (18 outside phases 2 and 4)
         * by a fade-out over the last 6 ticks (35) of duration. Once ending, it fades the captured
         * alpha to zero over 60 ticks.
         */
        float presence(double t) {
            return (float) (ending < 0
                    ? KingShapes.smooth(age(t) / (effect.phase() == 2 || effect.phase() == 4 ? 2 : 18))
                    * KingShapes.smooth((effect.duration() - age(t))
                    / (effect.phase() == 2 || effect.phase() == 4 ? 6 : 35))
                    : alpha * (1 - KingShapes.smooth((t - ending) / 60.0)));
        }
    }

    /**
     * Insertion-ordered map, capped at 192 entries by receive.
     */
    private static final Map<UUID, Visual> EFFECTS = new LinkedHashMap<>();
    private static ClientLevel level;
    /**
     * Number of visuals that passed the distance filter in the last frame, reported by debug.
     */
    private static int drawn;

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            KingVisuals.client(KingClient::receive);
            KingMenus.client(KingMenuScreen::receive);
        });
    }

    /**
     * Compares level objects by identity. Because clear nulls level, the assignment afterwards
     * must follow it.
     */
    private static void current() {
        if (level != Minecraft.getInstance().level) {
            clear();
            level = Minecraft.getInstance().level;
        }
    }

    private static void clear() {
        EFFECTS.clear();
        KingGeometry.clear();
        KingPhoton.clear();
        KingSound.clear();
        KingMenuScreen.clear();
        level = null;
        drawn = 0;
    }

    /**
     * Safe to call repeatedly: only the first call captures alpha, so the fade starts from the
     * brightness on screen at that moment rather than jumping.
     */
    private static void end(Visual visual, double tick) {
        if (visual.ending >= 0) {
            return;
        }
        visual.alpha = visual.presence(tick);
        visual.ending = tick;
        KingSound.end(visual.effect.id());
    }

    private static void receive(KingVisuals.Effect effect) {
        current();
        if (level == null || !effect.dimension().equals(level.dimension().location())) {
            return;
        }
        long tick = level.getGameTime();
        Visual old = EFFECTS.get(effect.id());
        // Phase 3 only ends an existing visual and never creates one.
        if (effect.phase() == 3) {
            if (old != null) {
                end(old, tick);
            }
            return;
        }
        // A visual that is already fading ignores new shapes, but its sound still receives the
        // update.
        if (old != null) {
            if (old.ending < 0) {
                old.update(effect, tick);
            }
            KingSound.accept(effect);
            return;
        }
        // New effects beyond 192 are silently dropped until older ones are removed.
        if (EFFECTS.size() >= 192) {
            return;
        }
        EFFECTS.put(effect.id(), new Visual(effect, tick));
        // New phase 2 effects of any kind but 2 emit a photon burst, with its radius capped at 6.
        if (effect.phase() == 2 && effect.kind() != 2) {
            KingPhoton.emit(effect.kind(), effect.at(),
                    Math.min(effect.radius(), 6), true);
        }
        KingSound.accept(effect);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run("King spell effects", () -> {
            current();
            // Skipping while paused keeps visuals from expiring behind a pause menu.
            if (level == null || Minecraft.getInstance().isPaused()) {
                return;
            }
            long tick = level.getGameTime();
            for (Visual visual : EFFECTS.values()) {
                // An effect ends when its duration has elapsed, or, in phase 1 only, when no
                // update has arrived for more than 65 ticks.
                if (visual.ending < 0 && (tick - visual.effect.born() >= visual.effect.duration()
                        || visual.effect.phase() == 1 && tick - visual.seen > 65)) {
                    end(visual, tick);
                }
            }
            // The 60-tick wait matches the fade length in presence, so entries are removed just as
            // they reach zero.
            EFFECTS.values().removeIf(visual -> visual.ending >= 0 && tick - visual.ending >= 60);
        });
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        GuardClient.draw("King spell effects", event.getPoseStack(), () -> {
            current();
            if (level == null) {
                return;
            }
            // Adds the partial tick so fades and blends move smoothly between game ticks.
            double now = level.getGameTime()
                    + event.getPartialTick().getGameTimeDeltaPartialTick(false);
            Vec3 camera = event.getCamera().getPosition();
            Matrix4f matrix = event.getPoseStack().last().pose();
            MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
            // Keeps effects within 512 blocks, comparing squared distance, and sorts farthest
            // first so translucent layers draw back to front.
            List<Visual> visible = EFFECTS.values().stream()
                    .filter(visual -> visual.effect.at().distanceToSqr(camera) < 512 * 512)
                    .sorted(Comparator.comparingDouble(visual ->
                            -visual.effect.at().distanceToSqr(camera))).toList();
            drawn = visible.size();
            // Each material is drawn for all visuals and then flushed with endBatch before the
            // next material, so passes stack in list order.
            for (int pass = 0; pass < KingGeometry.MATERIALS.size(); pass++) {
                RenderType type = KingGeometry.MATERIALS.get(pass);
                VertexConsumer consumer = buffers.getBuffer(type);
                for (Visual visual : visible) {
                    float alpha = visual.presence(now);
                    if (alpha > .002) {
                        // The last argument is the time since the fade began, or -1 while live.
                        KingGeometry.draw(consumer, matrix, visual.rendered(now), visual.age(now),
                                alpha, camera, pass, visual.ending >= 0 ? now - visual.ending : -1.0);
                    }
                }
                buffers.endBatch(type);
            }
        });
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        if (level == null || Guard.off("King spell effects")) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // Intensity is the strongest contribution from any effect, never a sum.
        double time = level.getGameTime() + event.getPartialTick();
        double intensity = 0;

        for (Visual visual : EFFECTS.values()) {
            double distance = mc.player.position().distanceTo(visual.effect.at());
            // For kind 0 in phase 1, strength falls off linearly out to 1.3 times the radius. For
            // example, with radius 10 at distance 6.5, it is 0.5 × 0.7 = 0.35 times presence.
            if (visual.effect.kind() == 0 && visual.effect.phase() == 1
                    && distance < visual.effect.radius() * 1.3) {
                intensity = Math.max(intensity, visual.presence(time)
                        * (1 - distance / (visual.effect.radius() * 1.3)) * .7);
            }
            // Phase 2 adds a shake that decays exponentially with age and fades linearly to zero
            // at 40 blocks.
            if (visual.effect.phase() == 2) {
                intensity = Math.max(intensity, Math.exp(-visual.age(time) / 8)
                        * Math.max(0, 1 - distance / 40));
            }
        }
        // Scaled by the player's screen-effect setting, so a setting of zero removes the shake
        // entirely.
        intensity *= mc.options.screenEffectScale().get();
        event.setPitch(event.getPitch()
                + (float) (Math.sin(time * 1.71) * intensity));
        event.setRoll(event.getRoll()
                + (float) (Math.cos(time * 2.3) * intensity * .4));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // The wipe runs on the main client thread through execute.
        event.registerReloadListener((ResourceManagerReloadListener) manager ->
                Minecraft.getInstance().execute(KingClient::clear));
    }

    /**
     * Snapshot counts for diagnostics. ending counts visuals that are currently fading.
     */
    public static Map<String, Object> debug() {
        return Map.of("active", EFFECTS.size(),
                "ending", EFFECTS.values().stream().filter(visual -> visual.ending >= 0).count(),
                "drawn", drawn,
                "photon", KingPhoton.count());
    }

    private KingClient() { }
}
