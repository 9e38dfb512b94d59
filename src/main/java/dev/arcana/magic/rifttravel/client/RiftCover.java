/*
 * Each frame after the level is drawn, the render handler eases a cover value toward a target
 * worked out from the local rift passage's phase and age, then runs a post-processing chain with
 * that value as a uniform. The chain also gets the passage seed, tint and smoothed on-screen rift
 * center. All state is static and read by RiftCoverHud through the package accessors, and active
 * tells it whether the full-screen composite ran this frame. The chain is built lazily and resized
 * when the window changes. It is dropped by close() on zero cover, on a failure, on resource
 * reload, on level change and on logout, so a later covered frame rebuilds it.
 */
package dev.arcana.magic.rifttravel.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.arcana.magic.rifttravel.RiftGeometry;
import dev.arcana.util.Guard;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector4f;

/**
 * Полноэкранная крышка разрыва: пост-эффект, закрывающий мир, пока игрок проходит сквозь разрыв.
 * Фаза, зерно, цвет и центр разрыва берутся у {@link RiftPassageClient}.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RiftCover {

    /**
     * Label passed to every Guard call in this class, so its failures are reported under one name.
     */
    public static final String FEATURE = "Rift Travel (cover)";

    private static final ResourceLocation CHAIN =
            ResourceLocation.fromNamespaceAndPath("arcana", "shaders/post/rift_travel.json");

    /** Сколько тиков после начала выхода крышка ждёт готовности прибытия, прежде чем раскрыться. */
    private static final int WAIT = 40;
    /** Длительность раскрытия крышки, в тиках. */
    private static final int OPEN_TICKS = 14;
    /** Длительность раскрытия в фазе 4, в тиках. */
    private static final int RETREAT_OPEN = 12;

    /**
     * Built on the first covered frame and set back to null by close(), so a later frame builds it
     * again.
     */
    private static PostChain chain;
    /**
     * Size the chain was last resized to; close() zeroes it so a freshly built chain is always
     * resized on its first frame.
     */
    private static int width;
    private static int height;
    /** Композит отрисован на текущем кадре — {@link RiftCoverHud} не рисует запасной вариант. */
    private static boolean active;

    /** 0 — настоящий мир, 1 — крышка целиком. */
    private static float cover;
    /**
     * Value that cover eases toward each frame, computed by target() from the passage phase.
     */
    private static float target;
    /** 1 — раскрытие, 0 — закрытие. Меняется только при движении {@code cover}, поэтому
     * ожидание в полной крышке режим не меняет. */
    private static float mode;

    /**
     * Rift center as a screen fraction in 0..1, with V counted upward from the bottom edge; the
     * HUD flips it with 1 - V.
     */
    private static float centerU = 0.5F;
    private static float centerV = 0.5F;
    private static int seed;
    /**
     * Packed 0xRRGGBB tint, split into the three TintR/G/B uniforms.
     */
    private static int color = 0xB58CFF;

    /**
     * Phase seen on the previous frame, or -1 when there is none; used to spot a fresh entry into
     * phase 0.
     */
    private static int lastPhase = -1;
    /**
     * Wall-clock milliseconds when the current seed was first seen; the shader Time uniform counts
     * from here.
     */
    private static long startedAt = -1L;
    /** Момент начала фазы выхода (мировое время в тиках); -1, пока выход не начался. */
    private static double crawlOutAt = -1.0;
    /** Момент начала раскрытия крышки; -1, пока крышка держится закрытой. */
    private static double openAt = -1.0;

    /**
     * Level seen on the last render; a different level triggers a full reset.
     */
    private static ClientLevel level;

    private RiftCover() {
    }

    /** 0 — открытый мир, 1 — полностью закрыто; мелкий остаток считается нулём. */
    public static float cover() {
        // A residue of 0.003, for example, reads as 0, so the chain is closed while the stored
        // value decays the rest of the way.
        return cover < 0.004F ? 0.0F : cover;
    }

    /** Полноэкранный композит отрисован на этом кадре. */
    static boolean active() {
        return active;
    }

    static float centerU() {
        return centerU;
    }

    static float centerV() {
        return centerV;
    }

    static int color() {
        return color;
    }

    /** 1 — раскрытие, 0 — закрытие. */
    static float mode() {
        return mode;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderLevelStageEvent event) {
        // Only the AFTER_LEVEL stage draws. active is cleared first so the HUD sees false unless
        // process() completes this frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        active = false;

        Minecraft mc = Minecraft.getInstance();
        // On a world or dimension switch the old timers and chain would belong to another level,
        // so everything is reset.
        if (level != mc.level) {
            level = mc.level;
            reset();
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        try {
            update(mc, event, partial);
        } catch (Throwable problem) {
            // A failed update drops the cover to zero, which sends this frame into close() below.
            target = 0F;
            cover = 0F;
            Guard.caught(FEATURE, problem, null);
        }

        // With nothing to cover, the chain is released instead of being kept idle.
        if (cover() == 0F || mc.level == null || mc.player == null) {
            close();
            return;
        }
        try {
            // When Guard.enter refuses, the chain is released and nothing is drawn.
            if (!Guard.enter(FEATURE)) {
                close();
                return;
            }

            int w = mc.getWindow().getWidth();
            int h = mc.getWindow().getHeight();
            if (chain == null) {
                chain = new PostChain(mc.getTextureManager(), mc.getResourceManager(),
                        mc.getMainRenderTarget(), CHAIN);
            }
            if (w != width || h != height) {
                chain.resize(w, h);
                width = w;
                height = h;
            }

            chain.setUniform("Cover", cover);
            chain.setUniform("Mode", mode);
            // floorMod keeps the seed in 0..9972 even when it is negative; for example -5 becomes
            // 9968.
            chain.setUniform("Seed", Math.floorMod(seed, 9973));
            // Seconds since startedAt, wrapped every hour; 3,601,500 ms elapsed gives 3601.5 %
            // 3600 = 1.5.
            chain.setUniform("Time", startedAt < 0L ? 0F : (Util.getMillis() - startedAt) / 1000F % 3600F);
            // For the default 0xB58CFF this gives R 181/255 ≈ 0.71, G 140/255 ≈ 0.55 and B 1.0.
            chain.setUniform("TintR", ((color >> 16) & 0xFF) / 255F);
            chain.setUniform("TintG", ((color >> 8) & 0xFF) / 255F);
            chain.setUniform("TintB", (color & 0xFF) / 255F);
            chain.setUniform("CenterX", centerU);
            chain.setUniform("CenterY", centerV);

            // Blend and depth are off while the chain runs; the finally block rebinds the main
            // target and turns depth testing back on even after a failure.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.resetTextureMatrix();
            chain.process(partial);
            active = true;
        } catch (Throwable problem) {
            close();
            Guard.caught(FEATURE, problem, null);
        } finally {
            // Runs on every exit from the try, including the early return when Guard.enter
            // refuses.
            mc.getMainRenderTarget().bindWrite(true);
            RenderSystem.enableDepthTest();
        }
    }

    private static void update(Minecraft mc, RenderLevelStageEvent event, float partial) {
        // Delta is in game ticks and is zero while paused, so the easing below freezes.
        float delta = mc.isPaused() ? 0F : event.getPartialTick().getGameTimeDeltaTicks();
        // Without a living player, the cover is dropped at once instead of eased out.
        if (mc.player == null || mc.level == null || mc.player.isDeadOrDying()) {
            target = 0F;
            cover = 0F;
            reset();
            return;
        }

        RiftPassageClient.Local local = RiftPassageClient.local(partial);
        // Fractional world time in ticks, which is the same clock that crawlOutAt and openAt are
        // stored in.
        double now = (double) mc.level.getGameTime() + partial;
        target = target(local, now);

        // Плавное приближение к цели; мелкий остаток доводится сразу.
        float previous = cover;
        // Each frame moves a 0.35-per-tick share of the gap: from 0 toward 1 with delta 1 it goes
        // to 0.35, then 0.5775. For a delta of 2.86 ticks or more the factor clamps to 1 and the
        // cover jumps straight to target.
        cover += (target - cover) * Math.min(1F, delta * 0.35F);
        if (Math.abs(target - cover) < 0.002F) cover = target;

        // Направление движения крышки задаёт режим; без движения режим не меняется.
        if (cover < previous - 0.0001F) mode = 1F;
        else if (cover > previous + 0.0001F) mode = 0F;

        if (local != null) {
            // Новое зерно перезапускает отсчёт времени шейдера.
            if (local.seed() != seed || startedAt < 0L) {
                seed = local.seed();
                startedAt = Util.getMillis();
            }
            color = local.color();
            project(local, event, delta);
        } else if (cover() == 0F) {
            startedAt = -1L;
        }
    }

    /** Целевое покрытие; {@code now} — мировое время с дробной частью, в тиках. */
    private static float target(RiftPassageClient.Local local, double now) {
        // With no passage, all phase timers are cleared so the next one starts from scratch.
        if (local == null) {
            lastPhase = -1;
            openAt = -1.0;
            crawlOutAt = -1.0;
            return 0F;
        }
        int phase = local.phase();
        // Entering phase 0 from any other phase clears the timers left from an earlier passage.
        if (phase == 0 && lastPhase != 0) {
            openAt = -1.0;
            crawlOutAt = -1.0;
        }
        // Начало выхода отсчитывается назад на возраст фазы.
        if (phase == 2 && crawlOutAt < 0.0) {
            // For example, with now at 1000.5 and age 6, crawlOutAt becomes 994.5.
            crawlOutAt = now - local.age();
        }
        lastPhase = phase;
        double age = local.age();
        return switch (phase) {
            // The ease argument runs from 0 at age 8 to 1 at age 18, so the cover only starts to
            // rise after 8 ticks.
            case 0 -> (float) RiftGeometry.ease((age - 8.0) / 10.0);
            case 1 -> 1F;
            case 2, 3 -> {
                if (crawlOutAt < 0.0) {
                    // Выход ещё не начался — крышки нет.
                    yield 0F;
                }
                // Opening starts once arrival is ready or WAIT ticks have passed; with crawlOutAt
                // at 994.5 it is forced at 1034.5.
                if (openAt < 0.0 && (local.arrivalReady() || now - crawlOutAt >= WAIT)) {
                    openAt = now;
                }
                // The ease argument runs from 0 to 1 over OPEN_TICKS (14) ticks after openAt, and
                // the cover is 1 minus that.
                yield openAt < 0.0 ? 1F : (float) (1.0 - RiftGeometry.ease((now - openAt) / OPEN_TICKS));
            }
            // Раскрытие начинается сразу.
            case 4 -> (float)
                    (1.0 - RiftGeometry.ease(age / RETREAT_OPEN));
            // Any other phase shows no cover.
            default -> 0F;
        };
    }

    /** Центр разрыва на экране, сглаженный — так разрыв не телепортируется на поворотах камеры. */
    private static void project(RiftPassageClient.Local local, RenderLevelStageEvent event, float delta) {
        // Without a gate center, or with it behind the camera, the center drifts back to
        // mid-screen.
        float u = 0.5F;
        float v = 0.5F;
        Vec3 at = local.gateCenter();
        if (at != null) {
            Vec3 camera = event.getCamera().getPosition();
            // Camera-relative point with w = 1, which the two matrices below carry into clip
            // space.
            Vector4f point = new Vector4f(
                    (float) (at.x - camera.x), (float) (at.y - camera.y), (float) (at.z - camera.z), 1F);
            event.getModelViewMatrix().transform(point);
            event.getProjectionMatrix().transform(point);
            // Only a w above 0.05, meaning in front of the camera, is projected; dividing by a
            // near-zero or negative w would flip or blow up the result.
            if (point.w > 0.05F) {
                // Clip space to a 0..1 fraction: x/w = -0.4 gives 0.3, and values off-screen are
                // clamped to the edge.
                u = Math.clamp(point.x / point.w * 0.5F + 0.5F, 0F, 1F);
                v = Math.clamp(point.y / point.w * 0.5F + 0.5F, 0F, 1F);
            }
        }
        // The step is half the tick delta, but never less than 0.025 per frame, so the center
        // still settles while paused. A delta of 2 or more snaps it straight to the target.
        float k = Math.min(1F, Math.max(delta, 0.05F) * 0.5F);
        centerU += (u - centerU) * k;
        centerV += (v - centerV) * k;
    }

    /**
     * Full clear of passage state that also releases the chain; it is used on level change, on
     * logout and when there is no living player.
     */
    private static void reset() {
        close();
        target = 0F;
        cover = 0F;
        mode = 0F;
        lastPhase = -1;
        openAt = -1.0;
        crawlOutAt = -1.0;
        startedAt = -1L;
        centerU = 0.5F;
        centerV = 0.5F;
    }

    /**
     * An exception while closing is swallowed, and the fields are cleared either way, so the next
     * covered frame always rebuilds.
     */
    private static void close() {
        if (chain != null) {
            try {
                chain.close();
            } catch (RuntimeException ignored) {
            }
        }
        chain = null;
        width = 0;
        height = 0;
        active = false;
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // Ресурспак мог поменять шейдер — пересобрать цепочку, а не тащить старую из памяти.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> close());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Guard.always runs the reset under the feature label on every logout.
        Guard.always(FEATURE, RiftCover::reset);
    }

    /** Снимок состояния для отладки. */
    public static Map<String, Object> debug() {
        // Values are rounded to three decimals. "fallback" means there is cover but no composite
        // ran this frame, which is the case where the HUD draws its tunnel.
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("cover", Math.round(cover() * 1000F) / 1000D);
        result.put("target", Math.round(target * 1000F) / 1000D);
        result.put("mode", mode >= 0.5F ? "opening" : "closing");
        result.put("chain", active ? "active" : (cover() > 0F ? "fallback" : "off"));
        result.put("center", List.of(
                Double.valueOf(Math.round(centerU * 1000F) / 1000D),
                Double.valueOf(Math.round(centerV * 1000F) / 1000D)));
        result.put("hudHidden", RiftCoverHud.hidden());
        // True between the start of the crawl-out and the moment opening begins.
        result.put("waitingForArrival", crawlOutAt >= 0.0 && openAt < 0.0);
        return result;
    }
}
