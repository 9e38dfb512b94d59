package dev.arcana.ability.api;

/** Lifecycle phases of an ability. */
public enum AbilityState {
    STARTUP, CASTING, RELEASE, RECOVERY, CANCELLED, COMPLETED;

    /**
     * Only CANCELLED and COMPLETED end the lifecycle; every other phase is still in progress.
     */
    public boolean terminal() { return this == CANCELLED || this == COMPLETED; }
}
