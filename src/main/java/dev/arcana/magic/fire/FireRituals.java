package dev.arcana.magic.fire;

import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;

import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/**
 * The registry of fire rituals and the route the server uses to gate, begin, animate, cancel and
 * end a fire cast through them.
 *
 * <p>Each cast's end (and each cancel with an active cast) marks the caster's game time. A cancel
 * without an active cast that lands within {@link #TAIL_TICKS} of that mark is ignored; otherwise
 * it is forwarded to every registered ritual.
 */
public final class FireRituals {

    /** Ticks after a caster's last cast during which a cancel with no active cast is ignored. */
    static final int TAIL_TICKS = 5;

    /**
     * Concurrent maps, so registration, casts and clear() may come from different threads without
     * a ConcurrentModificationException.
     */
    private static final Map<String, FireRitual> RITUALS = new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID; an entry is never removed except by clear(), so it holds one game time
     * per player who has cast.
     */
    private static final Map<UUID, Long> LAST_CAST = new ConcurrentHashMap<>();

    private FireRituals() {}

    /** Declare a fire spell's ritual bodies; each spell may register once. */
    public static void register(String spell, FireRitual ritual) {
        if (!FireSpells.owns(spell)) {
            throw new IllegalArgumentException("Not a fire spell: " + spell);
        }
        // putIfAbsent checks and inserts in one step, so two racing registrations for the same
        // spell cannot both succeed.
        if (RITUALS.putIfAbsent(spell, Objects.requireNonNull(ritual)) != null) {
            throw new IllegalStateException("Fire ritual already registered: " + spell);
        }
    }

    /** Whether {@code spell} has a ritual registered. */
    public static boolean registered(String spell) {
        return spell != null && RITUALS.containsKey(spell);
    }

    /**
     * Gate a pending fire cast through its ritual. Refusals thrown by the ritual pass through; any
     * other error is reported and turned into a generic refusal.
     */
    public static void validate(ServerPlayer player, String ability) {
        FireRitual r = ability == null ? null : RITUALS.get(ability);
        if (r == null) {
            return;
        }
        try {
            r.validate(player);
        } catch (IllegalStateException | IllegalArgumentException refusal) {
            throw refusal;
        } catch (Throwable bug) {
            Guard.caught(r.feature(), bug, player);
            throw Refusal.of("arcana.fire.refusal.failed", ArcanaText.spell(ability));
        }
    }

    /** Begin a fire cast's ritual hooks. */
    public static void begin(AbilityInstance cast) {
        FireRitual r = RITUALS.get(cast.ability.definition().id());
        if (r != null) {
            r.begin(cast);
        }
    }

    /** The fire cast's own animation tick, else {@code fallback}. */
    public static float animationTick(AbilityInstance cast, long now, float fallback) {
        FireRitual r = RITUALS.get(cast.ability.definition().id());
        return r == null ? fallback : r.animationTick(cast, now, fallback);
    }

    /** An interruption about to fire for {@code player}; see {@link #route}. */
    public static void cancel(ServerPlayer player, @Nullable AbilityInstance active) {
        // A null player gives a null id and time 0, which skips both marking and the tail check.
        route(player, player == null ? null : player.getUUID(), player == null ? 0L : now(player), active != null,
                active == null ? null : active.ability.definition().id(), active);
    }

    /**
     * Dispatch core: with an active cast, mark the caster and cancel only that spell's ritual;
     * without one, do nothing inside the caster's tail window, else cancel every ritual.
     */
    static void route(@Nullable ServerPlayer caster, @Nullable UUID casterId, long now, boolean present,
            @Nullable String spell, @Nullable AbilityInstance active) {
        if (present) {
            if (casterId != null) {
                // Marking on a cancel with an active cast opens the tail window, so cancels
                // without an active cast that follow within TAIL_TICKS are ignored.
                mark(casterId, now);
            }
            only(caster, spell, active);
            return;
        }
        // A cancel without an active cast inside the window is dropped; outside it, or for an
        // unknown caster, every ritual is cancelled.
        if (casterId != null && tail(casterId, now)) {
            return;
        }
        all(caster);
    }

    /** Forget all cast marks and clear every registered ritual's state. */
    public static void clear() {
        // Marks are dropped before the rituals clear, so a cancel arriving mid-clear is not held
        // back by an old tail.
        LAST_CAST.clear();
        // Each ritual's clear runs under its own guard, so one failing ritual does not stop the
        // rest from clearing.
        RITUALS.values().forEach(r -> Guard.always(r.feature() + " (cleanup)", r::clear));
    }

    /** The cast ended: mark the caster's game time, then let the spell's ritual release its state. */
    public static void ended(AbilityInstance cast, AbilityState state) {
        if (cast.caster != null) {
            // The mark is set before the ritual's ended hook, so even a failing hook still leaves
            // the tail window open.
            mark(cast.caster.getUUID(), now(cast.caster));
        }
        FireRitual r = RITUALS.get(cast.ability.definition().id());
        if (r != null) {
            Guard.always(r.feature() + " (cleanup)", cast.caster, () -> r.ended(cast, state));
        }
    }

    /** Forward an interruption to the named spell's ritual only; an unknown id reaches none. */
    static void only(@Nullable ServerPlayer caster, @Nullable String spell, @Nullable AbilityInstance active) {
        FireRitual r = spell == null ? null : RITUALS.get(spell);
        if (r != null) {
            Guard.always(r.feature() + " (cleanup)", caster, () -> r.cancel(caster, active));
        }
    }

    /** Forward an interruption to every ritual, with no active cast. */
    static void all(@Nullable ServerPlayer caster) {
        RITUALS.values().forEach(r -> Guard.always(r.feature() + " (cleanup)", caster, () -> r.cancel(caster, null)));
    }

    static void mark(UUID player, long now) {
        LAST_CAST.put(player, now);
    }

    static boolean tail(UUID player, long now) {
        Long last = LAST_CAST.get(player);
        // A time earlier than the mark, as after a game-time reset, is outside the window. The
        // bound is inclusive: marked at 100, cancels at 100 to 105 are ignored and 106 is not.
        return last != null && now >= last && now - last <= TAIL_TICKS;
    }

    private static long now(ServerPlayer player) {
        return player.serverLevel().getGameTime();
    }
}
