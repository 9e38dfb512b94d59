package dev.arcana.magic.shield;

import net.minecraft.nbt.CompoundTag;

/**
 * The live wall of one layer ring on a core: whether it stands, how whole it is, and where its
 * radius transition began. The saved copy on the dome record is {@link ShieldRecords.Wall}.
 */
public final class ShieldWall {
    /** 0..3, unique on its core; the core assigns it. */
    public int id;
    public boolean lit;
    /** Why the wall is down: 0 standing, 1 not awake or dry, 2 shattered, 3 lowered. */
    public byte reason = ShieldRecords.DRY;
    /** Absolute integrity points, against the core's maximum. */
    public double integrity;
    /** Radius shown when the current rise or fall began. */
    public float from;
    public long changedAt;
    /** Long.MIN_VALUE / 4 stands for "never hit", leaving room to subtract. */
    public long lastHit = Long.MIN_VALUE / 4;
    /** Last published integrity percent. */
    public int shown = -1;

    private ShieldWall() {
    }

    /** A fresh, unlit wall holding the given integrity. */
    public static ShieldWall whole(double integrity) {
        ShieldWall wall = new ShieldWall();
        // NaN and infinities become 0, and negatives are floored at 0.
        wall.integrity = Double.isFinite(integrity) ? Math.max(0.0D, integrity) : 0.0D;
        return wall;
    }

    /** The id is written by the core alongside this tag. */
    CompoundTag write() {
        // The tag has no id.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("lit", lit);
        tag.putByte("reason", reason);
        tag.putDouble("integrity", integrity);
        tag.putFloat("from", from);
        tag.putLong("changedAt", changedAt);
        tag.putLong("lastHit", lastHit);
        return tag;
    }

    /** Integrity is clamped to 0..max, and non-finite values fall back to safe ones. */
    static ShieldWall read(CompoundTag tag, double max) {
        double points = tag.getDouble("integrity");
        // A missing integrity reads 0 and stays 0. A non-finite one restores the full max, unlike
        // whole, which gives 0.
        ShieldWall wall = whole(Double.isFinite(points) ? Math.clamp(points, 0.0D, max) : max);
        wall.lit = tag.getBoolean("lit");
        // Out-of-range bytes are pulled to the nearest known reason.
        wall.reason = (byte) Math.clamp(tag.getByte("reason"), ShieldRecords.STANDING, ShieldRecords.LOWERED);
        float from = tag.getFloat("from");
        // A non-finite radius becomes 0; any other is held to 0..1000.
        wall.from = Float.isFinite(from) ? Math.clamp(from, 0f, 1000f) : 0f;
        wall.changedAt = tag.getLong("changedAt");
        // A tag without lastHit reads as never hit, not as hit at tick 0.
        wall.lastHit = tag.contains("lastHit") ? tag.getLong("lastHit") : Long.MIN_VALUE / 4;
        return wall;
    }
}
