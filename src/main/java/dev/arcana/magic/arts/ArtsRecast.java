package dev.arcana.magic.arts;

import dev.arcana.util.Guard;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Second-cast registry: an action that handles casting a spell again instead
 * of starting a fresh cast.
 */
public final class ArtsRecast {
    public interface Action {
        /** @return true if the re-cast was handled (else the normal start path runs). */
        boolean recast(ServerPlayer caster);
    }

    private static final Map<String, Action> ACTIONS = new ConcurrentHashMap<>();

    /** Spells whose recast keeps the key held. */
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    public static void register(String spell, Action action) {
        // Plain registration leaves any earlier held flag for the same spell in place.
        ACTIONS.put(spell, action);
    }

    /**
     * Registers a recast action for a spell whose key stays held.
     */
    public static void registerHeld(String spell, Action action) {
        ACTIONS.put(spell, action);
        HELD.add(spell);
    }

    /** True when a held recast action guards this spell. */
    public static boolean keepsHold(String spell) {
        return HELD.contains(spell);
    }

    /**
     * @return true if the spell has a second-cast action and it handled the cast.
     * A refusal ({@link IllegalStateException}) is passed on; any other failure is
     * reported and counts as handled.
     */
    public static boolean intercept(ServerPlayer caster, String spell) {
        Action a = ACTIONS.get(spell);
        if (a == null) return false;
        // Guarded: a disabled or not-entered feature leaves the cast to the normal path.
        String feature = "Arcana Arts (" + spell + ") recast";
        // A feature switched off, or one Guard refuses to enter, falls through to the normal cast.
        if (Guard.off(feature)) return false;
        try {
            if (!Guard.enter(feature)) return false;
            return a.recast(caster);
        } catch (IllegalStateException refusal) {
            throw refusal; // a named refusal owns its message
        } catch (Throwable thrown) {
            Guard.caught(feature, thrown, caster);
            // A crashed recast counts as handled, so a broken second cast does not also start a
            // fresh cast.
            return true;
        }
    }

    private ArtsRecast() {}
}
