/*
 * Holds one player's progression state and converts it to and from NBT: a capped reserve, bounded
 * counters, kill and practice counts by name, a discovery set, and four pools that refill over
 * time. read clamps every saved number into a fixed range and migrates older daily-total pool
 * keys, and write stores the fields under the same keys. Each pool accessor first refills its pool
 * from its stamp through refilled and then advances the stamp through stamped, so a pool field is
 * only current right after its accessor runs. Static helpers turn kills, meditation and vessel
 * spending into growth amounts, and grow applies them to the reserve.
 */
package dev.arcana.magic.progression;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;

/** Mutable per-player progression save data. */
public final class ProgressionData {
    /**
     * Ceiling for reserve, enforced both when loading and in grow.
     */
    public static final double MAX_GROWTH = 2.499999E08;
    public double reserve;
    public int epFloor;
    public int epOffset;
    /**
     * -1 marks an unset base; write omits the key in that case and read restores -1 when the key
     * is absent, so the marker survives saving.
     */
    public int epBase = -1;
    public int focusSeconds;
    public int meditationSeconds;
    public int insightMilestones;
    public int capacitySpent;
    public int celestialAttunement;
    public int spiritAttunement;
    public double vesselPool;
    public long vesselStamp;
    public double distillPool;
    public long distillStamp;
    public double springPool;
    public long springStamp;
    public double hillPool;
    public long hillStamp;
    /**
     * Milliseconds, the same unit as every pool stamp and the HOUR and DAY constants.
     */
    public static long clock() {
        return System.currentTimeMillis();
    }

    /** Refills a pool linearly from its stamp up to the cap; an unset stamp means full. */
    public static double refilled(double pool, long stamp, long now, double cap,
            double perMilli) {
        // The negated comparison also sends a NaN cap to 0.
        if (!(cap > 0)) return 0;
        // A stamp of zero or below counts as never set, so the pool reads as full.
        if (stamp <= 0) return cap;
        // A non-finite pool resets to full; otherwise it is clamped into [0, cap]. Example: pool
        // 500, cap 2000, rate cap / DAY, 12 hours elapsed adds 1000 and gives 1500.
        double base = Double.isFinite(pool) ? Mth.clamp(pool, 0, cap) : cap;
        return Math.min(cap,
                base + Math.max(0, now - stamp) * Math.max(0, perMilli));
    }

    /**
     * Keeps the later time, so a backwards clock step never moves the stamp back.
     */
    public static long stamped(long stamp, long now) {
        return Math.max(stamp, now);
    }

    public final Map<String, Integer> kills = new LinkedHashMap<>();
    public final Map<String, Integer> practice = new LinkedHashMap<>();
    public final Set<String> discoveries = new LinkedHashSet<>();

    /** Loads a saved progression blob. */
    public static ProgressionData read(CompoundTag tag) {
        var progression = new ProgressionData();
        // A missing key reads as 0; NaN or infinite values also fall back to 0.
        double savedReserve = tag.getDouble("reserve");
        progression.reserve = Double.isFinite(savedReserve)
                ? Mth.clamp(savedReserve, 0, MAX_GROWTH)
                : 0;
        progression.epFloor = Mth.clamp(tag.getInt("epFloor"), 0,
                1_000_000_000);
        progression.epOffset = Mth.clamp(tag.getInt("epOffset"), 0,
                1_000_000_000);
        progression.focusSeconds = Mth.clamp(tag.getInt("focusSeconds"), 0,
                100_000_000);
        // contains separates a missing base from a saved 0.
        progression.epBase = tag.contains("epBase")
                ? Mth.clamp(tag.getInt("epBase"), 0,
                        1_000_000_000)
                : -1;
        progression.meditationSeconds = Mth.clamp(tag.getInt("meditationSeconds"),
                0, 100_000_000);
        progression.insightMilestones = Mth.clamp(tag.getInt("insightMilestones"),
                0, 1_000_000);
        progression.capacitySpent = Mth.clamp(tag.getInt("capacitySpent"), 0,
                249_999_900);
        progression.celestialAttunement = Mth.clamp(tag.getInt("celestialAttunement"), 0,
                1_800);
        progression.spiritAttunement = Mth.clamp(tag.getInt("spiritAttunement"), 0,
                1_800);
        // One instant is shared by all four pools, so same-day checks and stamp bounds agree.
        long now = clock();
        // The vessel cap depends on reserve, so reserve has to be loaded first.
        progression.vesselPool = savedPool(tag, "vesselPool", "vesselToday",
                "vesselDay", vesselDaily(progression.reserve), now);
        progression.vesselStamp = savedStamp(tag, "vesselPool", "vesselStamp", now);
        progression.distillPool = savedPool(tag, "distillPool", "distillToday",
                "distillDay", DISTILL_POOL, now);
        progression.distillStamp = savedStamp(tag, "distillPool", "distillStamp", now);
        progression.springPool = savedPool(tag, "springPool", "springToday",
                "springDay", SPRING_POOL, now);
        progression.springStamp = savedStamp(tag, "springPool", "springStamp", now);
        progression.hillPool = savedPool(tag, "hillPool", "hillToday",
                "hillDay", HILL_POOL, now);
        progression.hillStamp = savedStamp(tag, "hillPool", "hillStamp", now);
        // Entry counts are capped: 4,096 kill names and 128 practice names.
        readMap(tag.getCompound("kills"), progression.kills,
                4_096);
        readMap(tag.getCompound("practice"), progression.practice,
                128);
        ListTag saved = tag.getList("discoveries", Tag.TAG_STRING);
        // At most 16,384 discoveries are loaded; repeated ids collapse in the set.
        for (int i = 0; i < Math.min(16_384, saved.size());
                i++) progression.discoveries.add(saved.getString(i));
        return progression;
    }

    /** Reads a saved pool, resuming a same-day pool from its legacy daily total. */
    static double savedPool(CompoundTag tag, String key, String legacyKey,
            String legacyDayKey, double daily, long now) {
        if (tag.contains(key)) {
            double v = tag.getDouble(key);
            // Current schema: the pool is clamped into [0, daily], and a non-finite value means
            // full.
            return Double.isFinite(v) ? Mth.clamp(v, 0, daily) : daily;
        }
        // Legacy schema stored the amount taken today; a new day starts full.
        double used = tag.getDouble(legacyKey);
        used = Double.isFinite(used) ? Math.max(0, used) : 0;
        // The legacy day number is compared with today's, floorDiv(now, DAY). Example: 1,500 of a
        // 2,000 daily used today leaves 500; a different day gives 2,000.
        boolean same = tag.getLong(legacyDayKey) == Math.floorDiv(now, DAY);
        return same ? Math.max(0, daily - used) : daily;
    }

    /** Sanity-bounds a saved accrual stamp for older or edited local data. */
    static long savedStamp(CompoundTag tag, String key, String stampKey, long now) {
        // Without the current pool key (legacy or new data), the stamp is now, so refilling starts
        // at load time.
        if (!tag.contains(key)) return now;
        long saved = tag.getLong(stampKey);
        // A stamp more than a day in the future becomes now; a negative one becomes 0, which
        // refilled treats as full.
        return saved > now + DAY ? now : Math.max(0, saved);
    }

    private static void readMap(CompoundTag tag, Map<String, Integer> target, int limit) {
        // The limit follows the key iteration order of the tag; each value is clamped to [0,
        // 1,000,000].
        for (String key : tag.getAllKeys().stream().limit(limit).toList()) {
            target.put(key, Mth.clamp(tag.getInt(key), 0, 1_000_000));
        }
    }

    /** Serializes progression to a save-safe blob. */
    public CompoundTag write() {
        // Raw field values are written; bounds are only applied again by read.
        var tag = new CompoundTag();
        tag.putDouble("reserve", reserve);
        tag.putInt("epFloor", epFloor);
        tag.putInt("epOffset", epOffset);
        if (epBase >= 0) tag.putInt("epBase", epBase);
        tag.putInt("focusSeconds", focusSeconds);
        tag.putInt("meditationSeconds", meditationSeconds);
        tag.putInt("insightMilestones", insightMilestones);
        tag.putInt("capacitySpent", capacitySpent);
        tag.putInt("celestialAttunement", celestialAttunement);
        tag.putInt("spiritAttunement", spiritAttunement);
        tag.putDouble("vesselPool", vesselPool);
        tag.putLong("vesselStamp", vesselStamp);
        tag.putDouble("distillPool", distillPool);
        tag.putLong("distillStamp", distillStamp);
        tag.putDouble("springPool", springPool);
        tag.putLong("springStamp", springStamp);
        tag.putDouble("hillPool", hillPool);
        tag.putLong("hillStamp", hillStamp);
        var kills = new CompoundTag();
        this.kills.forEach(kills::putInt);
        tag.put("kills", kills);
        var practice = new CompoundTag();
        this.practice.forEach(practice::putInt);
        tag.put("practice", practice);
        var observed = new ListTag();
        discoveries.forEach(id -> observed.add(StringTag.valueOf(id)));
        tag.put("discoveries", observed);
        return tag;
    }

    /** Adds bounded reserve growth and returns the amount actually applied. */
    public double grow(double amount) {
        // A negative or non-finite amount adds nothing. The return is the real gain. Example:
        // reserve 2.499998E8 plus 500 is capped and returns 100.
        double old = reserve;
        reserve = Mth.clamp(reserve + Math.max(0, Double.isFinite(amount) ? amount : 0),
                0, MAX_GROWTH);
        return reserve - old;
    }

    /** Essence from a kill, scaled by the mob's relevance to the player and damped by repeats. */
    public static double essence(int mobEp, int repeats, int playerEp, boolean upgraded) {
        // Strength is clamped to [1, 100,000], and relevance is sqrt(strength / max(100,
        // playerEp)), kept between 0.1 and 1. Example: mobEp 3000, playerEp 12000, 4 repeats, not
        // upgraded gives min(15, 5) × 0.5 / 1.4 ≈ 1.79. The base stops rising at mobEp 9,000.
        double strength = Mth.clamp(mobEp, 1, 100_000);
        double relevance = Math.min(1, Math.sqrt(strength / Math.max(100, playerEp)));
        return Math.min(15, strength / 600) * Math.max(0.1, relevance)
                / (1 + Math.sqrt(Math.max(0, repeats)) / 5) * (upgraded ? 1.4 : 1);
    }

    /** Meditation growth per tick, slowing as the reserve grows. */
    public static double meditation(double reserve, boolean spring) {
        // Example: reserve 1,500 gives 0.045 / sqrt(4) = 0.0225 per tick; a spring triples it.
        return 0.045 * (spring ? 3 : 1) / Math.sqrt(1 + Math.max(0, reserve) / 500);
    }

    public static double vessel(double spent, double reserve, boolean refined) {
        // Example: spent 1,000 with reserve 6,000, not refined, gives 1000 × 0.05 / sqrt(4) = 25.
        return Math.max(0, Double.isFinite(spent) ? spent : 0) * VESSEL_SHARE * (refined ? 1.4 : 1)
                / Math.sqrt(1 + Math.max(0, reserve) / 2000);
    }

    public static double vesselDaily(double reserve) {
        // Example: reserve 4,000 gives a 3,000 cap.
        return 2000 + Math.max(0, reserve) * 0.25;
    }

    public double vesselLeft(long now) {
        // The cap is recomputed from the current reserve on each call, and the rate cap / DAY
        // refills an empty pool in one day.
        double cap = vesselDaily(reserve);
        vesselPool = refilled(vesselPool, vesselStamp, now, cap, cap / DAY);
        vesselStamp = stamped(vesselStamp, now);
        return vesselPool;
    }

    public double distillLeft(long now) {
        distillPool = refilled(distillPool, distillStamp, now, DISTILL_POOL, DISTILL_POOL / (double) DAY);
        distillStamp = stamped(distillStamp, now);
        return distillPool;
    }

    public double springLeft(long now) {
        // This refills at 500 an hour up to 2,500, so an empty spring becomes full after five
        // hours.
        springPool = refilled(springPool, springStamp, now, SPRING_POOL, SPRING_HOURLY / (double) HOUR);
        springStamp = stamped(springStamp, now);
        return springPool;
    }

    public double hillLeft(long now) {
        hillPool = refilled(hillPool, hillStamp, now, HILL_POOL, HILL_POOL / (double) DAY);
        hillStamp = stamped(hillStamp, now);
        return hillPool;
    }

    public static final long HOUR = 3_600_000L;
    public static final long DAY = 86_400_000L;
    public static final int HILL_POOL = 10_000;
    public static final int SPRING_POOL = 2_500;
    public static final int SPRING_HOURLY = 500;
    public static final int DISTILL_POOL = 5_000;
    public static final double MEDITATION_PACE = 0.75;
    public static final double VESSEL_SHARE = 0.05;
    public static final double VESSEL_TAIL = 0.25;
    public static final double VESSEL_TAIL_BONUS = 2.0;
    public static final double CATCH_UP = 0.25;
}
