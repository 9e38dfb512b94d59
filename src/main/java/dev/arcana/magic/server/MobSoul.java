package dev.arcana.magic.server;

/** Server-side soul data attached to a live mob. */
public interface MobSoul {
    /**
     * Implemented by mixin onto mobs, hence the prefixed names.
     */
    int arcana$ep();
    int arcana$soulColor();
    void arcana$soul(int ep, int color);
}
