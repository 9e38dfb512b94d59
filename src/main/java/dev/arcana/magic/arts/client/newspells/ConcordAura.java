/*
 * Keeps one Photon particle aura per entity id: frame() creates, moves, scales and tints it on
 * each call, and tick() ages it on each unpaused client tick. Both share the static map and tick
 * counter, so the seen and released stamps are in tick() counts. An aura not seen for over 20
 * ticks, or one whose frame is ending, is released and then fades over 28 ticks. It is dropped
 * after 60 ticks, when the level changes, or when its runtime finishes. clear() destroys every
 * runtime at once.
 */
package dev.arcana.magic.arts.client.newspells;

import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.IEffectExecutor;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector4f;

final class ConcordAura {
    private ConcordAura() {
    }

    private static final Map<UUID, Aura> LIVE = new LinkedHashMap<>();
    /**
     * Advances only on unpaused ticks, so paused time counts toward neither the staleness check
     * nor the fade.
     */
    private static long tick;

    static void frame(ArtsFrame frame, int first, int second) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || frame.charging()) {
            return;
        }
        Aura aura = LIVE.get(frame.e.id());
        if (aura == null) {
            // With 32 auras live, or for an ending frame, no aura is made and the call does
            // nothing.
            if (frame.ending || LIVE.size() >= 32) {
                return;
            }
            aura = new Aura(frame, first, second);
            LIVE.put(frame.e.id(), aura);
        }
        // The seen stamp is set before the level check, so a stale-level aura is still marked
        // seen; tick() removes it because its level differs.
        aura.seen = tick;
        if (aura.level != mc.level) {
            return;
        }
        Vec3 point = frame.world(frame.ending ? frame.origin : frame.body);
        // close runs from 0 to 1 with endProgress; at 1 the aura is raised 0.48, and x and z are
        // halved while y grows to 1.2 times.
        double close = frame.ending ? ArtsGeometry.smooth(frame.endProgress) : 0;
        runtimePosition(aura, point.x, point.y + close * 0.48, point.z);
        if (!frame.ending && frame.target != null) {
            // A target height of 1.8 gives scale 1, and 0.9 gives 0.5, which clamps to 0.7.
            aura.bodyScale = (float) Math.clamp(frame.targetHeight / 1.8, 0.7, 1.65);
        }
        aura.runtime.root.updateScale(new Vector3f((float) (1 - close * 0.5), (float) (1 + close * 0.2), (float) (1 - close * 0.5)).mul(aura.bodyScale));
        aura.first = first;
        aura.second = second;
        // The length of the body offset, taken 0.55 of the target height up, is divided by 2.6, so
        // a length of 1.3 gives 0.5.
        double inside = Math.clamp(frame.body.add(0, frame.targetHeight * 0.55, 0).length() / 2.6, 0, 1);
        // The own view outside a cinematic is held at 0.09 opacity; otherwise opacity runs from
        // 0.05 to 1 as inside grows.
        float own = frame.ownView() && !ConcordClient.cinematicActive() ? 0.09f : (float) (0.05 + 0.95 * ArtsGeometry.smooth(inside));
        if (ConcordClient.phase().equals("face")) {
            own *= 0.28f;
        }
        aura.color(frame.presence * own);
        if (frame.ending) {
            aura.release();
        }
    }

    private static void runtimePosition(Aura aura, double x, double y, double z) {
        aura.runtime.root.updatePos(new Vector3f((float) x, (float) y, (float) z));
    }

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused()) {
            return;
        }
        tick++;
        Iterator<Aura> it = LIVE.values().iterator();
        while (it.hasNext()) {
            Aura aura = it.next();
            // The aura is removed if its level changed, if its runtime finished, or if its runtime
            // went invalid before release.
            if (aura.level != mc.level || (aura.released < 0 && !aura.runtime.isValid()) || aura.runtime.isFinished()) {
                aura.runtime.destroy(true);
                it.remove();
                continue;
            }
            if (tick - aura.seen > 20) {
                aura.release();
            }
            // The fade waits until frame() has not run for over 3 ticks, so it does not fight
            // frame()'s own colour.
            if (aura.released >= 0 && tick - aura.seen > 3) {
                double finish = (tick - aura.released) / 28.0;
                // Fourteen ticks after release gives finish 0.5. Taking the minimum with the
                // current opacity means the fade never brightens the aura.
                aura.color(Math.min(aura.opacity, aura.releaseOpacity * (float) (1 - ArtsGeometry.smooth(finish))));
            }
            if (aura.released >= 0 && tick - aura.released > 60) {
                aura.runtime.destroy(true);
                it.remove();
            }
        }
    }

    static Map<String, Object> debug() {
        int particles = 0;
        int ending = 0;
        for (Aura aura : LIVE.values()) {
            if (aura.released >= 0) {
                ending++;
            }
            for (IFXObject object : aura.runtime.fxData.objects()) {
                if (object instanceof ParticleEmitter emitter) {
                    particles += emitter.getParticleAmount();
                }
            }
        }
        return Map.of("photon", LIVE.size(), "ending", ending, "particles", particles);
    }

    static void clear() {
        LIVE.values().forEach(aura -> aura.runtime.destroy(true));
        LIVE.clear();
    }

    /**
     * The aura is handed to runtime.emit as its executor and supplies the level it was made in and
     * a random seeded from the frame.
     */
    private static final class Aura implements IEffectExecutor {
        final Level level;
        final FXRuntime runtime;
        final RandomSource random;
        long seen;
        long released = -1;
        float opacity;
        float releaseOpacity;
        float bodyScale;
        int first;
        int second;

        Aura(ArtsFrame frame, int first, int second) {
            level = Minecraft.getInstance().level;
            random = RandomSource.create(frame.seed());
            FX fx = FXHelper.getFX(ResourceLocation.fromNamespaceAndPath("arcana", "soul_concord_aura"));
            // A missing or empty effect throws out of the constructor and so out of frame().
            if (fx == null || fx.getFxData().objects().isEmpty()) {
                throw new IllegalStateException("Missing Soul Concord Photon aura");
            }
            runtime = fx.createRuntime(true);
            runtime.root.updatePos(new Vector3f((float) frame.world(frame.body).x, (float) frame.world(frame.body).y, (float) frame.world(frame.body).z));
            runtime.emit(this);
            this.first = first;
            this.second = second;
            bodyScale = (float) Math.clamp(frame.targetHeight / 1.8, 0.7, 1.65);
        }

        public Level getLevel() {
            return level;
        }

        @Override
        public RandomSource getRandomSource() {
            return random;
        }

        void color(float amount) {
            opacity = amount;
            for (IFXObject object : runtime.fxData.objects()) {
                if (object instanceof ParticleEmitter emitter) {
                    // Emitters named from soul_0 take the first colour and the rest take the
                    // second. A volume_1 emitter is mixed 32% toward white, then the 0xRRGGBB
                    // bytes are scaled to 0–1.
                    int rgb = emitter.getName().startsWith("soul_0") ? first : second;
                    if (emitter.getName().endsWith("volume_1")) {
                        rgb = ArtsGeometry.mix(rgb, 0xffffff, 0.32);
                    }
                    emitter.setRGBAColor(new Vector4f(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f, amount));
                }
            }
        }

        void release() {
            // Only the first call counts. It stores the current tick and opacity as the start of
            // the fade, then calls destroy(false), while removal elsewhere uses destroy(true).
            if (released >= 0) {
                return;
            }
            released = tick;
            releaseOpacity = opacity;
            runtime.destroy(false);
        }
    }
}
