/*
 * Defines a validated combat ability as an immutable record whose compact constructors reject bad
 * data when the object is built. The nested Presentation and Action records each check their own
 * identifiers and numeric ranges. The outer constructor then checks the ability id, both animation
 * resources, cost and timing limits, and the movement threshold. It also requires that the
 * presentation's opening and the openingResource are either both present or both absent.
 */
package dev.arcana.ability.api;

import dev.arcana.animation.api.AnimationDefinition;
import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.RootMotionMode;
import dev.arcana.util.Identifiers;

import java.util.List;
import java.util.Objects;

/** Validated combat ability: costs, timing, animation resources, presentation and damage actions. */
public record AbilityDefinition(
        String id, int manaCost, int cooldownTicks, int recoveryTicks,
        float animationSpeed, AnimationDefinition animation,
        String animationResource, String openingResource,
        RootMotionMode rootMotionMode, MovementRule movementRestrictions,
        double movementThreshold, boolean cancelOnDamage, boolean interruptible,
        Presentation vfx, List<Action> actions) {

    public enum MovementRule { FREE, CANCEL_ON_MOVE }

    public record Presentation(String chargeEvent, String charge, String marker,
                               String beam, String impact, String releaseSound,
                               boolean loopAnimation, String opening) {
        public Presentation {
            // A null opening becomes the empty string, so later checks such as the one in the
            // outer constructor can call isEmpty without a null test.
            opening = opening == null ? "" : opening;
            if (!opening.isEmpty()) Identifiers.requireId(opening);
            Identifiers.requireId(chargeEvent); Identifiers.requireId(charge);
            Identifiers.requireId(beam); Identifiers.requireId(impact);
            Identifiers.requireId(releaseSound);
            // The marker is not checked as an identifier but as a plain token of 1 to 128 letters,
            // digits, underscores, dots or dashes, so null, empty or over-long values throw.
            if (marker == null || !marker.matches("[a-zA-Z0-9_.-]{1,128}"))
                throw new IllegalArgumentException("Invalid ability marker");
        }
    }

    public record Action(String event, String handler, double range, float damage) {
        public Action {
            Identifiers.requireId(event); Identifiers.requireId(handler);
            // The isFinite test rejects NaN and infinities before the range test. Range must be
            // strictly positive and at most 128, while damage may be exactly zero.
            if (!Double.isFinite(range) || range <= 0.0 || range > 128.0)
                throw new IllegalArgumentException("Action range must be in 0..128");
            if (!Float.isFinite(damage) || damage < 0.0F || damage > 2048.0F)
                throw new IllegalArgumentException("Action damage must be in 0..2048");
        }
    }

    public AbilityDefinition {
        Identifiers.requireId(id);
        Objects.requireNonNull(animation, "animation");
        requireNativeAnimation(animationResource);
        // Uses the same null-to-empty rule as Presentation.opening, so the pairing check below
        // compares like with like.
        openingResource = openingResource == null ? "" : openingResource;
        if (!openingResource.isEmpty()) requireNativeAnimation(openingResource);
        AnimationOptions.requireSpeed(animationSpeed);
        if (manaCost < 0 || manaCost > 10_000 || cooldownTicks < 0 || cooldownTicks > 72_000
                || recoveryTicks < 0 || recoveryTicks > 1_200)
            throw new IllegalArgumentException("Invalid ability cost, cooldown or recovery duration");
        Objects.requireNonNull(rootMotionMode, "rootMotionMode");
        Objects.requireNonNull(movementRestrictions, "movementRestrictions");
        if (!Double.isFinite(movementThreshold) || movementThreshold < 0.0 || movementThreshold > 16.0)
            throw new IllegalArgumentException("Invalid movement threshold");
        Objects.requireNonNull(vfx, "vfx");
        // For example, a presentation with opening "" and a non-empty openingResource throws. Both
        // empty or both set passes.
        if (vfx.opening().isEmpty() != openingResource.isEmpty())
            throw new IllegalArgumentException("An opening animation needs its openingResource, and only then");
        // List.copyOf throws NullPointerException on a null list or null elements. It also keeps
        // later changes to the caller's list from reaching the record.
        actions = List.copyOf(actions);
        if (actions.isEmpty() || actions.size() > 16)
            throw new IllegalArgumentException("An ability needs 1..16 actions");
    }

    private static void requireNativeAnimation(String resource) {
        Identifiers.requireId(resource);
        // If there is no colon, indexOf gives -1, so the path is the whole string. For example,
        // "arcana:player_animations/slash.json" yields "player_animations/slash.json".
        var path = resource.substring(resource.indexOf(':') + 1);
        // The ".json" suffix and ".." checks look at the full resource string, not only the path
        // part.
        if (!path.startsWith("player_animations/") || !resource.endsWith(".json")
                || resource.contains(".."))
            throw new IllegalArgumentException(
                    "Animation resource must be a native player_animations JSON asset");
    }
}
