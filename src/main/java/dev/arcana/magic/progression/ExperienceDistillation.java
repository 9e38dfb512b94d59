/*
 * Converts a player's vanilla experience into cultivation growth, capped by a remaining
 * distillation allowance read from the growth data. held rebuilds the player's total experience
 * points from level and progress using pointsToReach and needed, and PER_POINT fixes the exchange
 * rate from the 50-level total. distill checks the skill and the allowance, spends only as many
 * points as the allowance can absorb, feeds the gain to growth, stores what is left of the
 * allowance, then saves and syncs the profile before reporting and playing the visual and sounds.
 * Every refusal is thrown before any experience is taken.
 */
package dev.arcana.magic.progression;

import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * {@code arcana:experience_distillation} — 經驗蒸餾。依玩家<em>現有的總經驗點</em>（按 Vanilla 升級曲線換算）
 * 消耗 Vanilla 經驗、轉為修為，且<strong>可蒸餾的 magicule 有上限 {@value #POOL}</strong>，超出部分的經驗會保留下來。
 */
public final class ExperienceDistillation {

    /** 這份技能的註冊名。 */
    public static final String SKILL = "arcana:experience_distillation";
    public static final String FEATURE = "Experience Distillation";

    public static final int COST = 3_000;
    /** 可蒸餾的 magicule 上限。 */
    public static final int POOL = 5_000;
    /**
     * Visual style id passed to ArtsVisuals.make for the distillation effect.
     */
    public static final int STYLE = 1701;
    /** 換算基準：這麼多經驗等級的總點數對應 {@link #MAGICULE}。 */
    public static final int LEVELS = 50;

    /** {@link #LEVELS} 級經驗換得的 magicule。 */
    public static final int MAGICULE = 1_000;
    /** 蒸餾特效的持續 tick 數。 */
    public static final int LOOK_TICKS = 70;
    /** 每點經驗換得的 magicule。 */
    public static final double PER_POINT = (double) MAGICULE / (double) pointsToReach(LEVELS);

    private ExperienceDistillation() {
    }

    /** 從 0 等累積到 {@code level} 級所需的總經驗點數 (Vanilla 曲線閉式解)。 */
    public static int pointsToReach(int level) {
        // Closed forms of the vanilla total-experience curve in three bands; level 10 gives 100 +
        // 60 = 160 points, and level 50 gives 11250 - 8125 + 2220 = 5345, which makes PER_POINT
        // 1000 / 5345, about 0.187 magicule per point.
        if (level <= 0) return 0;
        if (level <= 16) return level * level + 6 * level;
        if (level <= 31) return (int) Math.round(2.5 * level * level - 40.5 * level + 360.0);
        return (int) Math.round(4.5 * level * level - 162.5 * level + 2220.0);
    }

    /** 從 {@code level} 升到 {@code level + 1} 級所需點數。 */
    public static int needed(int level) {
        // Per-level cost in the same bands, split at 15 and 30: level 0 needs 7, level 15 needs
        // 37, level 30 needs 112, and each higher level within a band adds 2, 5 or 9.
        return level >= 30 ? 112 + (level - 30) * 9 : (level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2);
    }

    /** 玩家目前持有的總經驗點數 (= 已累積經驗 + 處於當前等級的進度)。 */
    public static int held(ServerPlayer player) {
        // Summed in long so the total cannot overflow; progress is a fraction of the current
        // level, so level 10 at 0.5 progress gives 160 + floor(0.5 × 27) = 173 points.
        long points = (long) pointsToReach(player.experienceLevel)
                + (long) Math.floor(player.experienceProgress * needed(player.experienceLevel));
        // Clamped to 0..Integer.MAX_VALUE so a negative or oversized total never reaches the
        // spending logic.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, points));
    }

    /** 目前剩餘可蒸餾的 magicule。 */
    public static double room(ProgressionData growth) {
        // Reads the allowance at the current ProgressionData.clock() time, so how it recovers over
        // time is decided inside distillLeft.
        return growth.distillLeft(ProgressionData.clock());
    }

    /** {@link #POOL} 平均分到每小時的量。 */
    public static long hourly() {
        // 5000 / 24 rounds to 208, the hourly figure shown next to the cap in refusal and result
        // messages.
        return Math.round((double) POOL / 24);
    }

    /** 蒸餾玩家「現有的全部經驗」直到觸及上限為止，回傳實際吐出的 magicule。 */
    public static double distill(ServerPlayer player) {
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // Players without the distillation skill are refused before anything changes.
        if (!profile.skills.contains(SKILL))
            throw Refusal.of("arcana.progression.distill.not_awakened");
        double room = room(profile.growth);
        // Less than one magicule of room counts as exhausted.
        if (room < 1) throw Refusal.of(
                "arcana.progression.distill.daily_limit", ArcanaText.num(POOL), ArcanaText.num(hourly()));
        int held = held(player);
        if (held <= 0) throw Refusal.of("arcana.progression.distill.nothing");
        // Points needed to fill the remaining room, rounded up and capped by what the player
        // holds; with room 100 at about 0.187 per point this is 535 points, so a player holding
        // 2000 keeps 1465.
        int spend = (int) Math.min(held, Math.ceil(room / PER_POINT)); // 不多扣超過吐出所需
        // Rounding spend up can overshoot the room slightly, so the gain is clamped back to room.
        double gain = Math.min(room, spend * PER_POINT);
        int levelsBefore = player.experienceLevel;
        // Negative points make vanilla remove experience and drop levels as needed, which is why
        // the level was captured just before.
        player.giveExperiencePoints(-spend);
        // grow reports how much it actually applied; that amount, not gain, is charged against the
        // allowance and returned.
        double applied = profile.growth.grow(gain);
        // Stores the leftover allowance, never below zero.
        profile.growth.distillPool = Math.max(0, room - applied);
        profile.save(player);
        MagicServer.INSTANCE.sync(player, false);
        MagicServer.INSTANCE.presence(player);
        int whole = (int) Math.round(applied);
        int levels = levelsBefore - player.experienceLevel;
        String gained = ArcanaText.num(whole);
        String left = ArcanaText.num((long) Math.floor(profile.growth.distillPool));
        String pool = ArcanaText.num(POOL);
        String hourly = ArcanaText.num(hourly());
        // Reports levels lost when at least one level dropped, otherwise the raw points spent.
        Component done = levels > 0
                ? ArcanaText.plural("arcana.progression.distill.done.levels", levels, gained, left, pool, hourly)
                : ArcanaText.tr("arcana.progression.distill.done.points",
                        ArcanaText.num(spend), gained, left, pool, hourly);
        // spend below held means the allowance ran out before the experience did, so a note to
        // continue later is appended.
        MagicServer.notice(player, "LEARNED", spend < held
                ? ArcanaText.join(done, ArcanaText.tr("arcana.progression.distill.rest_tomorrow"))
                : done);
        ServerLevel level = player.serverLevel();
        // The effect radius scales with the share of the cap gained, reaching 1.0 at a full 5000.
        ArtsVisuals.make(level, STYLE)
                .owner(player)
                .target(player)
                .at(player.position())
                .radius(Math.min(1.0, applied / POOL))
                .duration(LOOK_TICKS)
                .seed(level.random.nextInt())
                .send();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.7F, 0.6F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.9F, 0.8F);
        return applied;
    }
}
