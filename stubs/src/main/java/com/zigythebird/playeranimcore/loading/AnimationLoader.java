// Stand-in for the player animation library's animation loader: reads the clips of a Bedrock-style animation JSON file.
package com.zigythebird.playeranimcore.loading;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.ExtraAnimationData;
import com.zigythebird.playeranimcore.animation.keyframe.BoneAnimation;
import com.zigythebird.playeranimcore.animation.keyframe.event.data.CustomInstructionKeyframeData;
import com.zigythebird.playeranimcore.animation.keyframe.event.data.ParticleKeyframeData;
import com.zigythebird.playeranimcore.animation.keyframe.event.data.SoundKeyframeData;
import com.zigythebird.playeranimcore.math.Vec3f;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class AnimationLoader {
    private AnimationLoader() {}

    /**
     * The clips under "animations", by name. Keyframe times and lengths are in seconds in the file and in ticks
     * here; rotations and bends are degrees in the file and radians here; optional "pivots" and "parents" maps
     * name the custom bones.
     */
    public static Map<String, Animation> read(JsonObject root) {
        Map<String, Animation> result = new LinkedHashMap<>();
        JsonObject animations = root.getAsJsonObject("animations");
        if (animations == null) return result;
        for (Map.Entry<String, JsonElement> entry : animations.entrySet())
            result.put(entry.getKey(), clip(entry.getKey(), entry.getValue().getAsJsonObject()));
        return result;
    }

    private static Animation clip(String name, JsonObject json) {
        Map<String, BoneAnimation> bones = new LinkedHashMap<>();
        float last = 0;
        JsonObject boneJson = json.getAsJsonObject("bones");
        if (boneJson != null) {
            for (Map.Entry<String, JsonElement> bone : boneJson.entrySet()) {
                JsonObject channels = bone.getValue().getAsJsonObject();
                BoneAnimation animation = new BoneAnimation(bone.getKey(), channel(channels.get("rotation"), 0, true),
                        channel(channels.get("position"), 0, false), channel(channels.get("scale"), 1, false),
                        channel(channels.get("bend"), 0, true));
                for (BoneAnimation.Channel c : new BoneAnimation.Channel[] {animation.rotation(), animation.position(), animation.scale(), animation.bend()})
                    if (!c.isEmpty()) last = Math.max(last, c.times()[c.times().length - 1]);
                bones.put(bone.getKey(), animation);
            }
        }
        List<SoundKeyframeData> sounds = new ArrayList<>();
        List<ParticleKeyframeData> particles = new ArrayList<>();
        List<CustomInstructionKeyframeData> instructions = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : entries(json, "sound_effects"))
            for (JsonElement effect : list(e.getValue()))
                sounds.add(new SoundKeyframeData(ticks(e.getKey()), effect.getAsJsonObject().get("effect").getAsString()));
        for (Map.Entry<String, JsonElement> e : entries(json, "particle_effects"))
            for (JsonElement effect : list(e.getValue())) {
                JsonObject o = effect.getAsJsonObject();
                particles.add(new ParticleKeyframeData(ticks(e.getKey()), o.get("effect").getAsString(),
                        o.has("locator") ? o.get("locator").getAsString() : ""));
            }
        for (Map.Entry<String, JsonElement> e : entries(json, "timeline"))
            for (JsonElement instruction : list(e.getValue()))
                instructions.add(new CustomInstructionKeyframeData(ticks(e.getKey()), instruction.getAsString()));
        float length = json.has("animation_length") ? json.get("animation_length").getAsFloat() * 20 : last;
        JsonElement loop = json.get("loop");
        Animation.LoopType loopType = loop == null ? Animation.LoopType.PLAY_ONCE
                : loop.getAsString().equals("hold_on_last_frame") ? Animation.LoopType.HOLD_ON_LAST_FRAME
                : loop.getAsString().equals("true") ? Animation.LoopType.LOOP : Animation.LoopType.PLAY_ONCE;
        Map<String, Vec3f> pivots = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : entries(json, "pivots")) {
            float[] v = vector(e.getValue(), 0);
            pivots.put(e.getKey(), new Vec3f(v[0], v[1], v[2]));
        }
        Map<String, String> parents = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : entries(json, "parents")) parents.put(e.getKey(), e.getValue().getAsString());
        return new Animation(new ExtraAnimationData(Map.of("name", name)), length, loopType, bones,
                new Animation.KeyFrames(sounds, particles, instructions), pivots, parents);
    }

    private static Iterable<Map.Entry<String, JsonElement>> entries(JsonObject json, String key) {
        JsonObject object = json.getAsJsonObject(key);
        return object == null ? List.of() : object.entrySet();
    }

    private static Iterable<JsonElement> list(JsonElement element) {
        if (element.isJsonArray()) return element.getAsJsonArray();
        JsonArray single = new JsonArray();
        single.add(element);
        return single;
    }

    private static float ticks(String seconds) {
        return Float.parseFloat(seconds.trim()) * 20;
    }

    private static BoneAnimation.Channel channel(JsonElement element, float fallback, boolean angle) {
        if (element == null) return BoneAnimation.Channel.EMPTY;
        TreeMap<Float, float[]> frames = new TreeMap<>();
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> frame : element.getAsJsonObject().entrySet()) {
                JsonElement value = frame.getValue();
                if (value.isJsonObject()) {
                    JsonObject o = value.getAsJsonObject();
                    value = o.has("vector") ? o.get("vector") : o.has("post") ? o.get("post") : o.get("pre");
                }
                frames.put(ticks(frame.getKey()), convert(vector(value, fallback), angle));
            }
        } else {
            frames.put(0f, convert(vector(element, fallback), angle));
        }
        float[] times = new float[frames.size()];
        float[][] values = new float[frames.size()][];
        int i = 0;
        for (Map.Entry<Float, float[]> frame : frames.entrySet()) {
            times[i] = frame.getKey();
            values[i++] = frame.getValue();
        }
        return new BoneAnimation.Channel(times, values);
    }

    private static float[] convert(float[] value, boolean angle) {
        if (!angle) return value;
        float[] out = new float[value.length];
        for (int i = 0; i < value.length; i++) out[i] = (float) Math.toRadians(value[i]);
        return out;
    }

    private static float[] vector(JsonElement element, float fallback) {
        if (element == null || element.isJsonNull()) return new float[] {fallback, fallback, fallback};
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            float[] out = new float[3];
            for (int i = 0; i < 3; i++) out[i] = i < array.size() ? number(array.get(i).getAsString(), fallback) : fallback;
            return out;
        }
        float value = number(element.getAsString(), fallback);
        return new float[] {value, value, value};
    }

    /** A keyframe value; expressions that are not plain numbers read as the channel's rest value. */
    private static float number(String text, float fallback) {
        try {
            // The library evaluates such text as a Molang expression. This stub parses only plain
            // numbers, so any expression gives the fallback.
            return Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
