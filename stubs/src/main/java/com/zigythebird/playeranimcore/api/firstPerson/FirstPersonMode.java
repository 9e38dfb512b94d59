// Stand-in for the player animation library's FirstPersonMode: how an animation shows in first person, and whether the first-person pass is drawing now.
package com.zigythebird.playeranimcore.api.firstPerson;

public enum FirstPersonMode {
    NONE(false),
    THIRD_PERSON_MODEL(true);

    private static final ThreadLocal<Boolean> FIRST_PERSON_PASS = ThreadLocal.withInitial(() -> false);
    private final boolean enabled;

    FirstPersonMode(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** True while the renderer draws the first-person model of the camera player. */
    public static boolean isFirstPersonPass() {
        return FIRST_PERSON_PASS.get();
    }

    public static void setFirstPersonPass(boolean value) {
        FIRST_PERSON_PASS.set(value);
    }
}
