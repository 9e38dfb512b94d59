package dev.arcana.magic.arts.client;

import dev.arcana.vfx.api.EffectHandle;
import dev.arcana.vfx.api.EffectOptions;
import dev.arcana.vfx.api.EffectTransform;
import dev.arcana.vfx.photon.PhotonVFXService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Follows Arts particle effects around the moving world.
 *
 * <p>Continuous effects are keyed by effect and slot and refreshed every frame they are wanted; the
 * sweep fades and stops the ones that were not refreshed. One-shot effects are fired once per key and
 * remembered in a ledger that the sweep prunes.
 *
 * <p>The transform handed to Photon holds no entity pin, so the effect is re-aimed every frame it is
 * refreshed. Callers pass positions already converted to world space.
 */
public final class ArtsPhoton {

    /** A living effect, the handle Photon owns, and when we last heard the Arts still wants it. */
    private static final class Held {
        EffectHandle handle;
        long seen;
        float opacity = 1f;
        // Fade-out state: the opacity the fade started from and how far it has run.
        float fadeFrom = 1f;
        int fadeFrames;
        boolean fading;
        /** A streaming trail, released when it stops rather than faded out. */
        boolean trail;
    }

    private static final Map<String, Held> HELD = new HashMap<>();
    /** Effects already fired, to stop a hold from firing again every frame. */
    private static final Map<String, Long> PLAYED = new HashMap<>();
    private static long frame;

    /** Frames over which a continuous effect fades once it is no longer refreshed. */
    private static final int FADE_FRAMES = 18;

    private ArtsPhoton() {}

    private static String key(UUID effect, String slot) {
        // The effect id and slot together make the key, so each slot of one effect is a separate
        // entry.
        return effect + ":" + slot;
    }

    /**
     * Show or refresh the continuous effect a {@code slot} names, moved to the world point {@code world}
     * with {@code rotation} and scaled to {@code scale}. Starts it if it is not running, moves it if it
     * is; calling again never doubles it. The effect starts fading once this stops being called.
     *
     * @param effect what the effect belongs to, so two entities never collide
     * @param slot   where on the body, for instance {@code right_hand}
     * @param fx     the id of the effect to play
     * @param world  where to put it, in world space
     * @param scale  how large to make it
     */
    public static void follow(UUID effect, String slot, String fx, Vec3 world,
            Quaternionf rotation, float scale, float opacity) {
        follow(effect, slot, fx, world, rotation, scale, opacity, null);
    }

    /** {@link #follow}, with the effect seeded so it replays identically. */
    public static void followSeeded(UUID effect, String slot, String fx, Vec3 world,
            Quaternionf rotation, float scale, float opacity, long seed) {
        follow(effect, slot, fx, world, rotation, scale, opacity, seed);
    }

    private static void follow(UUID effect, String slot, String fx, Vec3 world,
            Quaternionf rotation, float scale, float opacity, Long seed) {
        String key = key(effect, slot);
        Held held = HELD.get(key);
        // The transform carries everything Photon needs to place the effect.
        EffectTransform transform = new EffectTransform(world,
                rotation == null ? new Quaternionf() : rotation,
                new Vector3f(Math.clamp(scale, 0.01f, 256f)));
        if (held == null) {
            // A crowded scene stops starting new effects.
            if (PhotonVFXService.INSTANCE.activeCount() > 230) {
                return;
            }
            held = new Held();
            // Seeded effects replay identically; unseeded ones use Photon's own seed.
            held.handle = seed == null
                    ? PhotonVFXService.INSTANCE.play(fx, transform, EffectOptions.authored())
                    : PhotonVFXService.INSTANCE.playSeeded(fx, transform,
                            EffectOptions.authored(), seed);
            HELD.put(key, held);
        } else {
            // Move the live effect to the new transform.
            PhotonVFXService.INSTANCE.updateTransform(held.handle, transform);
        }
        // This stamps the current frame so the next sweep treats the effect as wanted.
        held.seen = frame;
        // Any refresh cancels a pending fade.
        boolean wasFading = held.fading;
        held.fading = false;
        float wanted = Math.clamp(opacity, 0f, 1f);
        // Opacity is sent to Photon when a fade is cancelled or when it changes by more than 0.01,
        // which keeps jitter from causing a call every frame.
        if (wasFading || Math.abs(wanted - held.opacity) > 0.01f) {
            held.opacity = wanted;
            PhotonVFXService.INSTANCE.opacity(held.handle, wanted);
        }
    }

    /**
     * {@link #follow}, but as a stream: when it is no longer refreshed the effect is released rather
     * than faded out as a held continuous effect is.
     */
    public static void trail(UUID effect, String slot, String fx, Vec3 world,
                             Quaternionf rotation, float scale) {
        follow(effect, slot, fx, world, rotation, scale, 1f);
        // Mark it a stream so the sweep releases it instead of fading it out.
        Held held = HELD.get(key(effect, slot));
        if (held != null) {
            held.trail = true;
        }
    }

    /** Fire a one-shot effect once per {@code effect} and {@code slot}; later calls do nothing. */
    public static void once(UUID effect, String slot, String fx, Vec3 world,
            Quaternionf rotation, float scale) {
        String key = key(effect, slot);
        if (PLAYED.containsKey(key)) {
            return;
        }
        // The key is marked before the crowding check. A one-shot skipped because the scene is
        // busy is never retried for that key.
        PLAYED.put(key, frame);
        // One-shots are allowed up to 240 active effects, a little above the 230 limit for
        // starting continuous effects.
        if (PhotonVFXService.INSTANCE.activeCount() > 240) {
            return;
        }
        PhotonVFXService.INSTANCE.play(fx,
                new EffectTransform(world, rotation == null ? new Quaternionf() : rotation,
                        new Vector3f(Math.clamp(scale, 0.01f, 256f))),
                EffectOptions.authored());
    }

    /** Stop an effect and forget it. */
    public static void stop(UUID effect, String slot) {
        Held held = HELD.remove(key(effect, slot));
        if (held == null) {
            return;
        }
        // A stream is released; a held continuous effect is stopped.
        if (held.trail) {
            PhotonVFXService.INSTANCE.release(held.handle);
        } else {
            PhotonVFXService.INSTANCE.stop(held.handle);
        }
    }

    /** True once {@code effect}'s {@code slot} has fired. */
    public static boolean played(UUID effect, String slot) {
        return PLAYED.containsKey(key(effect, slot));
    }

    /** Record that {@code effect}'s {@code slot} fired ({@link #once} sets this as a side effect). */
    public static void mark(UUID effect, String slot) {
        PLAYED.putIfAbsent(key(effect, slot), frame);
    }

    /**
     * Advance the frame, release stale trails, fade and stop the continuous effects no Arts refreshed,
     * and periodically prune the once-fired ledger.
     */
    static void sweep() {
        frame += 1;
        Iterator<Map.Entry<String, Held>> it = HELD.entrySet().iterator();
        while (it.hasNext()) {
            Held held = it.next().getValue();
            // An effect refreshed this frame or the one before still counts as wanted, so one
            // missed frame does not start a fade. A follow after the increment sets seen equal to
            // frame.
            if (held.seen >= frame - 1) {
                continue; // The Arts is still drawing it.
            }
            // A stream is never faded: it is released the frame its Arts stopped asking.
            if (held.trail) {
                // A trail is released, not stopped, and leaves the map the first sweep after it
                // goes unrefreshed, with no fade frames.
                PhotonVFXService.INSTANCE.release(held.handle);
                it.remove();
                continue;
            }
            // The fade's starting point is captured only once, so later frames keep counting down
            // from the same opacity.
            if (!held.fading) {
                held.fading = true;
                held.fadeFrom = held.opacity;
                held.fadeFrames = 0;
            }
            held.fadeFrames++;
            // The fade is linear from the opacity it began at. From 0.8 over 18 frames, frame 9
            // gives 0.8 * (1 - 9/18) = 0.4, and frame 18 gives 0 and the effect is stopped.
            float left = held.fadeFrom * (1f - Math.min(1f, held.fadeFrames / (float) FADE_FRAMES));
            PhotonVFXService.INSTANCE.opacity(held.handle, left);
            if (held.fadeFrames >= FADE_FRAMES) {
                PhotonVFXService.INSTANCE.stop(held.handle);
                it.remove();
            }
        }
        // The once-per-cast ledger should not outlive a long session.
        if (frame % 600 == 0) {
            // This runs every 600 frames and drops entries fired more than 2400 frames ago. After
            // that the same key can fire once again.
            PLAYED.values().removeIf(at -> frame - at > 2400);
        }
    }

    /** A world change drops every active effect without waiting for the world to unload it. */
    static void clear() {
        for (Held held : HELD.values()) {
            PhotonVFXService.INSTANCE.stop(held.handle);
        }
        HELD.clear();
        PLAYED.clear();
    }

    /** How many effects are held; a diagnostic read. */
    public static int count() {
        return HELD.size();
    }

    /** The rotation that turns the effect's +Y axis along {@code direction}. */
    public static Quaternionf along(Vec3 direction) {
        // A near-zero direction cannot be normalized, so it gives the identity rotation instead.
        if (direction.lengthSqr() < 1.0e-8) {
            return new Quaternionf();
        }
        Vec3 d = direction.normalize();
        return new Quaternionf().rotationTo(0f, 1f, 0f, (float) d.x, (float) d.y, (float) d.z);
    }
}
