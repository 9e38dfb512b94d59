/*
 * Animation stack that also tracks at most one playback per named layer slot. Callers check
 * validateReplacement before add, because add unconditionally ends the slot's previous playback as
 * REPLACED.
 */
package dev.arcana.animation.pal;

import com.zigythebird.playeranimcore.animation.layered.AnimationStack;

import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.PlaybackEndReason;

import java.util.HashMap;
import java.util.Map;

public final class PalAnimationLayers extends AnimationStack {
    private final Map<String, PalPlayback> slots = new HashMap<>();

    public void validateReplacement(AnimationOptions options) {
        PalPlayback current = slots.get(options.layer());
        // An empty, finished or fading slot can always be taken.
        if (current == null || !current.isActive() || current.fadingOut()) return;
        if (!current.options().interruptible()) throw new IllegalStateException("Layer is not interruptible: " + options.layer());
        // Equal priority may replace; only a strictly lower priority is refused.
        if (options.priority() < current.options().priority()) throw new IllegalStateException("Layer has a higher priority animation");
    }

    public void add(PalPlayback playback) {
        PalPlayback previous = slots.put(playback.handle().layer(), playback);
        if (previous != null) previous.end(PlaybackEndReason.REPLACED, false);
        addAnimLayer(playback.options().priority(), playback);
    }

    public java.util.Collection<PalPlayback> playbacks() { return slots.values(); }

    public void remove(PalPlayback playback) {
        removeLayer(playback);
        // The two-argument remove clears the slot only if it still holds this playback, so a newer
        // replacement stays.
        slots.remove(playback.handle().layer(), playback);
    }
}
