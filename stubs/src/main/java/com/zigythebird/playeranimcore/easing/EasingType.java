// Stand-in for the player animation library's EasingType: easing curves over 0..1.
package com.zigythebird.playeranimcore.easing;

public enum EasingType {
    EASE_IN_OUT_SINE;

    public float apply(float t) {
        t = Math.clamp(t, 0f, 1f);
        return switch (this) {
            case EASE_IN_OUT_SINE -> (float) (-(Math.cos(Math.PI * t) - 1) / 2);
        };
    }
}
