/*
 * Holds a float's start and end game times, its tier and the item's gravity flag before lifting,
 * and converts them to and from the compound tag FloatItem stores on the entity; load rejects any
 * tag outside the ranges the rest of the code relies on.
 */
package dev.arcana.magic.floatitem;

import net.minecraft.nbt.CompoundTag;

/** Server-authoritative float item duration, tier, and prior gravity. */
public record FloatItemState(long began, long until, int tier, boolean previousGravity) {
    public static final String KEY = "arcana_float_item";
    public static final int SETTLE_TICKS = 12;

    /**
     * Tier 1 gives 3600 ticks and tier 2 gives 4800; tier 0 grows with level, clamped to 0..10,
     * from 1000 ticks at level 0 to 2400 at level 10.
     */
    public static int duration(int level, int tier) { return switch (Math.clamp(tier, 0, 2)) { case 1 -> 180 * 20; case 2 -> 240 * 20; default -> 50 * 20 + 7 * Math.clamp(level, 0, 10) * 20; }; }
    public int remaining(long now) { return Math.clamp(until - now, 0, 240 * 20); }
    public int elapsed(long now) { return Math.clamp(now - began, 0, 240 * 20); }

    public CompoundTag save() { var tag = new CompoundTag(); tag.putLong("began", began); tag.putLong("until", until); tag.putInt("tier", tier); tag.putBoolean("previousGravity", previousGravity); return tag; }
    /**
     * A missing tag reads as zeros, so until <= began and load returns null, which FloatItem
     * treats as a release.
     */
    public static FloatItemState load(CompoundTag tag) {
        long began = tag.getLong("began"), until = tag.getLong("until"); int tier = tag.getInt("tier");
        if (began < 0 || until <= began || until - began > 240 * 20 || tier < 0 || tier > 2) return null;
        return new FloatItemState(began, until, tier, tag.getBoolean("previousGravity"));
    }
}
