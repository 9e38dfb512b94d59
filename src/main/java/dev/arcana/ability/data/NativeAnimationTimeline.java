/*
 * Reads one named animation from a packaged animation JSON into a duration, a sorted list of named
 * cues and, if asked, a root-motion curve for the "body" bone. All times in the file are seconds
 * and are converted to ticks by multiplying by 20. The constructor enforces limits on duration,
 * cue count, cue ticks and root-motion length, so a timeline that passes construction has all of
 * its cues and keys inside the animation. cueTick lets callers find a cue's tick by name, and each
 * name they look up must occur exactly once.
 */
package dev.arcana.ability.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.arcana.ability.api.RootMotionCurve;
import dev.arcana.animation.events.AnimationCue;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Minimal reader for a native timed animation JSON file: its duration, its timeline cues and,
 * optionally, the body bone's root motion.
 */
public record NativeAnimationTimeline(float duration, List<NativeAnimationTimeline.Cue> cues, RootMotionCurve rootMotion) {
    /**
     * tick is measured in game ticks from the start of the animation, not in seconds.
     */
    public record Cue(float tick, AnimationCue.Type type, String name) {}

    public NativeAnimationTimeline(float duration, List<Cue> cues, RootMotionCurve rootMotion) {
        // 60 seconds at 20 ticks per second gives the 1200-tick ceiling; zero, negative, NaN and
        // infinite lengths are rejected.
        if (!Float.isFinite(duration) || duration <= 0 || duration > 60f * 20f) {
            throw new IllegalArgumentException("Ability animations must last 0..1200 ticks");
        }
        // The list is copied before it is checked, so later changes to the caller's list cannot
        // affect the stored cues. Cues may sit exactly on tick 0 or on the last tick.
        cues = List.copyOf(cues);
        if (cues.size() > 128) throw new IllegalArgumentException("Too many ability animation cues");
        for (Cue cue : cues) {
            if (!Float.isFinite(cue.tick()) || cue.tick() < 0 || cue.tick() > duration) {
                throw new IllegalArgumentException("Animation cue is outside the animation");
            }
        }
        // Only the last key is compared, so this check relies on the keys being sorted by tick, as
        // root() does.
        if (rootMotion.keys().getLast().tick() > duration) {
            throw new IllegalArgumentException("Root motion extends beyond the animation");
        }
        this.duration = duration;
        this.cues = cues;
        this.rootMotion = rootMotion;
    }

    /**
     * Zero matches and duplicate names both throw, so each cue name used by ability data must
     * appear exactly once in the timeline.
     */
    public float cueTick(String name) {
        final List<Cue> matches = this.cues.stream().filter(cue -> cue.name().equals(name)).toList();
        if (matches.size() != 1) {
            throw new IllegalArgumentException("Expected exactly one animation cue named " + name);
        }
        return matches.getFirst().tick();
    }

    public static NativeAnimationTimeline read(Reader reader, String thirdPersonAnimationName, boolean readRootMotion) {
        // Expects {"animations": {name: {"animation_length": ..., "timeline": {...}, "bones":
        // {...}}}}; a missing "animations" object or name both give the same error.
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        JsonObject animationsObject = root.getAsJsonObject("animations");
        JsonObject animation = animationsObject == null
                ? null : animationsObject.getAsJsonObject(thirdPersonAnimationName);
        if (animation == null) {
            throw new IllegalArgumentException("Animation entry missing: " + thirdPersonAnimationName);
        }
        ArrayList<Cue> cues = new ArrayList<>();
        JsonObject timeline = animation.getAsJsonObject("timeline");
        if (timeline != null) {
            for (Map.Entry<String, JsonElement> entry : timeline.entrySet()) {
                // Timeline keys are seconds stored as strings, for example "0.5" becomes tick 10.
                float tick = Float.parseFloat(entry.getKey()) * 20f;
                // A key may map to a single instruction string or to an array of them. Each
                // instruction becomes its own cue at the same tick.
                JsonArray instructions = entry.getValue().isJsonArray()
                        ? entry.getValue().getAsJsonArray() : singleton(entry.getValue());
                for (JsonElement instruction : instructions) {
                    AnimationCue parsed = AnimationCue.instruction(null, instruction.getAsString(), tick);
                    cues.add(new Cue(tick, parsed.type(), parsed.name()));
                }
            }
        }
        // List.sort is stable, so cues that share a tick keep their order from the file.
        cues.sort(Comparator.comparingDouble(Cue::tick));
        // animation_length is in seconds, for example 1.5 gives a duration of 30 ticks.
        return new NativeAnimationTimeline(animation.get("animation_length").getAsFloat() * 20f, cues,
                readRootMotion ? root(animation) : RootMotionCurve.stationary());
    }

    private static JsonArray singleton(JsonElement element) {
        JsonArray result = new JsonArray();
        result.add(element);
        return result;
    }

    private static RootMotionCurve root(JsonObject animation) {
        JsonObject bones = animation.getAsJsonObject("bones");
        JsonObject body = bones == null ? null : bones.getAsJsonObject("body");
        // A missing bones object, body bone or position channel gives a stationary curve rather
        // than an error.
        if (body == null || !body.has("position")) return RootMotionCurve.stationary();
        JsonElement position = body.get("position");
        ArrayList<RootMotionCurve.Key> keys = new ArrayList<>();
        // A bare array is a constant position, stored as a single key at tick 0.
        if (position.isJsonArray()) {
            keys.add(key(0f, position));
        } else {
            for (Map.Entry<String, JsonElement> entry : position.getAsJsonObject().entrySet()) {
                JsonElement vector = entry.getValue();
                if (vector.isJsonObject()) {
                    JsonObject keyframe = vector.getAsJsonObject();
                    // Keyframes written as objects are allowed only with no easing or with
                    // "linear"; their coordinates come from the "vector" field.
                    if (keyframe.has("easing") && !keyframe.get("easing").getAsString().equals("linear")) {
                        throw new IllegalArgumentException("Server root motion requires numeric linear Blender keys; bake other interpolation before export");
                    }
                    vector = keyframe.get("vector");
                }
                keys.add(key(Float.parseFloat(entry.getKey()) * 20f, vector));
            }
        }
        // Sorting by tick is what lets the constructor check only the last key against the
        // duration.
        keys.sort(Comparator.comparingDouble(RootMotionCurve.Key::tick));
        return new RootMotionCurve(keys);
    }

    private static RootMotionCurve.Key key(float tick, JsonElement value) {
        // Each key must be an array of exactly three numbers; strings such as expressions are
        // rejected at the next check.
        if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() != 3) {
            throw new IllegalArgumentException("Root motion needs numeric XYZ vectors");
        }
        JsonArray xyz = value.getAsJsonArray();
        for (JsonElement coordinate : xyz) {
            if (!coordinate.isJsonPrimitive() || !coordinate.getAsJsonPrimitive().isNumber()) {
                throw new IllegalArgumentException("Molang is not allowed in authoritative root motion");
            }
        }
        return new RootMotionCurve.Key(tick, xyz.get(0).getAsDouble(), xyz.get(1).getAsDouble(), xyz.get(2).getAsDouble());
    }
}
