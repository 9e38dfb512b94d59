package dev.arcana.magic.arts.client;

import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.PlaybackHandle;
import dev.arcana.animation.pal.PalAnimationService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Holds an Arts pose on the caster for as long as its cast runs.
 *
 * <p>A held pose is a looping clip played on the {@code "arcana:arts_hold"} layer; when the cast stops
 * refreshing it, the sweep stops the layer. One-shot gestures play on {@code "arcana:arts_gesture"}
 * without looping. Only client players are animated.
 */
public final class ArtsPoses {

    /** A live pose on the caster, and when we last heard the cast still wants it. */
    private static final class Held {
        PlaybackHandle handle;
        long seen;
    }

    private static final Map<UUID, Held> HELD = new HashMap<>();
    private static long frame;

    private ArtsPoses() {}

    /**
     * Start {@code clip} as {@code effect}'s held pose, or keep the one already running; it is restarted
     * if it stopped playing. The pose is stopped a few frames after this stops being called.
     */
    public static void hold(Entity caster, UUID effect, String clip) {
        if (!(caster instanceof AbstractClientPlayer player)) {
            return;
        }
        Held held = HELD.get(effect);
        // This replays the pose when no hold exists or when the clip has ended, for example if
        // another layer cut it off.
        if (held == null || !PalAnimationService.INSTANCE.isPlaying(held.handle)) {
            PlaybackHandle handle = play(player, clip, "arcana:arts_hold", 900, 5, 7, true);
            if (handle == null) {
                return; // No such clip here: the cast keeps going without a pose.
            }
            // An existing entry is reused so that only its handle is swapped.
            if (held == null) {
                held = new Held();
                HELD.put(effect, held);
            }
            held.handle = handle;
        }
        held.seen = frame;
    }

    /** Stop a held pose at once and forget it. */
    public static void release(UUID effect) {
        Held held = HELD.remove(effect);
        if (held != null) {
            PalAnimationService.INSTANCE.stop(held.handle);
        }
    }

    /** Play a one-shot gesture on {@code caster}, without looping. */
    public static void once(Entity caster, String clip) {
        if (caster instanceof AbstractClientPlayer player) {
            play(player, clip, "arcana:arts_gesture", 950, 2, 6, false);
        }
    }

    /** Resolve and start one clip, or null when the asset is absent. */
    private static PlaybackHandle play(AbstractClientPlayer player, String clip,
                                       String layer, int priority, int in, int out, boolean loop) {
        try {
            // A looping hold uses priority 900. A gesture uses 950, so it plays above a running
            // hold.
            return PalAnimationService.INSTANCE.play(player, clip, AnimationOptions.builder()
                    .layer(layer)
                    .priority(priority)
                    .blendIn(in)
                    .blendOut(out)
                    .loop(loop)
                    .firstPerson(true)
                    .thirdPerson(true)
                    .build());
        } catch (RuntimeException missing) {
            return null;
        }
    }

    /** Advance the frame and stop any hold the cast stopped asking for. */
    static void sweep() {
        frame += 1;
        Iterator<Map.Entry<UUID, Held>> it = HELD.entrySet().iterator();
        while (it.hasNext()) {
            Held held = it.next().getValue();
            // A hold survives up to four frames without a refresh. At five frames it is stopped.
            if (frame - held.seen > 4) {
                PalAnimationService.INSTANCE.stop(held.handle);
                it.remove();
            }
        }
    }

    /** A world change ends every held pose without waiting for the world to unload it. */
    static void clear() {
        for (Held held : HELD.values()) {
            PalAnimationService.INSTANCE.stop(held.handle);
        }
        HELD.clear();
    }
}
