// Stand-in for the player animation library's BoneAnimation: the keyframe channels of one bone (times in ticks).
package com.zigythebird.playeranimcore.animation.keyframe;

public record BoneAnimation(String boneName, Channel rotation, Channel position, Channel scale, Channel bend) {
    /** Keyframes of one channel: sorted times in ticks and a value vector per time, read linearly between them. */
    public record Channel(float[] times, float[][] values) {
        public static final Channel EMPTY = new Channel(new float[0], new float[0][]);

        public boolean isEmpty() {
            return times.length == 0;
        }

        public float[] sample(float tick) {
            if (times.length == 0) return null;
            if (tick <= times[0]) return values[0];
            for (int i = 1; i < times.length; i++) {
                if (tick <= times[i]) {
                    float t = (tick - times[i - 1]) / (times[i] - times[i - 1]);
                    float[] a = values[i - 1], b = values[i];
                    float[] out = new float[a.length];
                    for (int j = 0; j < a.length; j++) out[j] = a[j] + (b[j] - a[j]) * t;
                    return out;
                }
            }
            return values[values.length - 1];
        }
    }
}
