package dev.arcana.magic.eyes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Runtime hooks for one eye, registered by eye id. Ids with no registration
 * fall back to {@link #NONE}; registering for an unknown id throws.
 */
public interface EyeHooks {
    /**
     * Concurrent map, so lookups and registrations may come from different threads.
     */
    Map<String, EyeHooks> REGISTRY = new ConcurrentHashMap<>();

    /** Registers {@code hooks} for {@code eye}; throws for unknown or duplicate ids. */
    static void register(final String eye, final EyeHooks hooks) {
        // putIfAbsent keeps the first registration, so a duplicate fails without replacing it.
        if (Eyes.get(eye) == null || REGISTRY.putIfAbsent(eye, hooks) != null) {
            throw new IllegalArgumentException("Unknown or duplicate eye hooks: " + eye);
        }
    }

    static EyeHooks get(final String eye) {
        // Unregistered ids get the no-op hooks, so callers never receive null.
        return REGISTRY.getOrDefault(eye, NONE);
    }

    /**
     * Why this eye cannot be used right now ("" for no refusal).
     */
    default String refusal(final ServerPlayer player) {
        return "";
    }

    /**
     * The component form of {@link #refusal(ServerPlayer)}: the default wraps
     * that string as literal text, or returns null when it is null or empty.
     */
    @Nullable
    default Component refusalText(final ServerPlayer player) {
        final String legacy = refusal(player);
        // Both null and empty mean no refusal, so overrides may return either.
        return legacy == null || legacy.isEmpty() ? null : Component.literal(legacy);
    }

    /** The eye was opened for {@code player}. */
    default void opened(final ServerPlayer player) {
    }

    /** The eye was closed for {@code player}. */
    default void closed(final ServerPlayer player) {
    }

    /** Periodic tick with the eye's {@code age}. */
    default void tick(final ServerPlayer player, final long age) {
    }

    /** The default for eyes without hooks of their own. */
    EyeHooks NONE = new EyeHooks() {
    };
}
