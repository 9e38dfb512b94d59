/*
 * Holds a registry from handler type names to server callbacks and runs them when animation cues
 * fire. Registration must come first, then validate confirms an ability names only known handlers,
 * and then dispatch calls every action bound to the cue that fired.
 */
package dev.arcana.ability.server;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.data.NativeAnimationTimeline;
import dev.arcana.util.Identifiers;

import java.util.HashMap;
import java.util.Map;

/** Maps the action handler names used in ability data to registered server code. */
public final class AbilityEventRouter {
    @FunctionalInterface
    public interface Handler { void execute(AbilityInstance cast, AbilityDefinition.Action action, int eventIndex); }

    private final Map<String, Handler> handlers = new HashMap<>();

    /**
     * Each type must pass the identifier check and may be registered only once; a duplicate throws
     * and leaves the first handler in place.
     */
    public void register(String type, Handler handler) {
        Identifiers.requireId(type);
        if (handlers.putIfAbsent(type, handler) != null) {
            throw new IllegalArgumentException("Ability action handler already registered: " + type);
        }
    }

    /**
     * Fails on the first action whose handler name has no registration.
     */
    public void validate(AbilityDefinition definition) {
        for (AbilityDefinition.Action action : definition.actions()) {
            if (!handlers.containsKey(action.handler())) {
                throw new IllegalArgumentException("Unknown server action handler " + action.handler());
            }
        }
    }

    /**
     * Returns true if at least one action listens to this cue's name. One cue can trigger several
     * actions, which run in the order they are listed in the data.
     */
    public boolean dispatch(AbilityInstance cast, NativeAnimationTimeline.Cue cue, int eventIndex) {
        boolean delivered = false;
        int actionIndex = 0;
        for (AbilityDefinition.Action action : cast.ability.definition().actions()) {
            if (action.event().equals(cue.name())) {
                // handlers.get assumes the handler exists, as validate checks. The index passed on
                // is eventIndex * 16 + actionIndex; for example, event 2 and action 3 give 35. The
                // values are distinct for each pair only while an ability has fewer than 16
                // actions.
                handlers.get(action.handler()).execute(cast, action, eventIndex * 16 + actionIndex);
                delivered = true;
            }
            actionIndex++;
        }
        return delivered;
    }
}
