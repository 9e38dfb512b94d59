package dev.arcana.magic.fire;

import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/**
 * The ritual bodies a fire spell registers with {@link FireRituals}. Every hook has a no-op
 * default except {@link #feature}, which names the feature an error caught in these bodies is
 * reported under.
 */
public interface FireRitual {

    /** The feature naming an error caught in this ritual's bodies. */
    String feature();

    /** Server-side gate before the cast; throws to refuse. */
    default void validate(ServerPlayer player) {}

    /** The cast begins. */
    default void begin(AbilityInstance cast) {}

    /** The animation tick for a cast of this spell; {@code fallback} is the default value. */
    default float animationTick(AbilityInstance cast, long now, float fallback) {
        // Returning fallback unchanged leaves the animation exactly as it would be with no ritual.
        return fallback;
    }

    /** An interruption fired for {@code player}; {@code active} is the running cast, if known. */
    default void cancel(ServerPlayer player, @Nullable AbilityInstance active) {}

    /** Drop all state this ritual holds, as when the registry is cleared. */
    default void clear() {}

    /** A cast of this spell ended in {@code state}. */
    default void ended(AbilityInstance cast, AbilityState state) {}
}
