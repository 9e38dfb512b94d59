/*
 * Treats rank as a licence bought one step at a time. A purchase needs enough existence EP for the
 * target rank, enough transcendences, and enough knowledge (insight) to pay COSTS, and the cost is
 * then deducted. Rank then gates which learned spells canUse and require accept, with exceptions
 * for full sequence mastery, ascensions, rolled rebirth uniques, anti-magic techniques and
 * anti-magic versions. purchase is the server entry point: it checks player state, matches the
 * requested name against next, buys, saves, awards achievements and notifies. The refusal methods
 * share one ordered check list, so messages and purchases always agree.
 */
package dev.arcana.magic.progression;

import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.antimagic.AntiMagicVersions;
import dev.arcana.magic.arts.unique.PastCasting;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.rebirth.RebirthState;
import dev.arcana.magic.rebirth.RebirthUnique;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.wands.Wands;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Player-chosen authority ranks. EP is learning; insight is purse; rank is licence. */
public final class RankProgression {
    /**
     * Indexed by rank ordinal, so it needs an entry for every Rank value or cost throws. Entry 0
     * is never charged because next never returns the lowest rank.
     */
    private static final int[] COSTS = {0, 250, 1000, 2500, 6000, 15_000, 30_000, 500_000};
    /** Maximum study where a technique is above the character rank. */
    public static final int STUDY_CAP = 9_999;

    private RankProgression() {
    }

    public static MagicCatalog.Rank rank(int ordinal) {
        // Out-of-range ordinals clamp, so -3 gives the first rank and 99 gives the last.
        return MagicCatalog.Rank.values()[Math.clamp(ordinal, 0, MagicCatalog.Rank.values().length - 1)];
    }

    public static int cost(MagicCatalog.Rank target) {
        return COSTS[target.ordinal()];
    }

    public static MagicCatalog.Rank next(MagicProfile profile) {
        int next = profile.rank.ordinal() + 1;
        // null at the top rank, which refusalText then treats as "one at a time".
        return next < MagicCatalog.Rank.values().length ? MagicCatalog.Rank.values()[next] : null;
    }

    public static MagicCatalog.Rank read(CompoundTag tag, int existence) {
        // A saved purchasedRank wins. An empty tag starts at BEGINNER, and an older non-empty tag
        // without the key gets a rank derived from existence.
        if (tag.contains("purchasedRank", Tag.TAG_ANY_NUMERIC)) {
            return rank(tag.getInt("purchasedRank"));
        }
        return tag.isEmpty() ? MagicCatalog.Rank.BEGINNER : MagicCatalog.Rank.at(existence);
    }

    /**
     * Sequence mastery of 10,000 or at least one Ascension grants use regardless
     * of the character rank.
     */
    public static boolean allows(MagicCatalog.Rank rank, MagicCatalog.Rank requiredRank, int sequenceMastery,
                                 int ascensions) {
        // Any one condition is enough. For example, a BEGINNER using an ADVANCED spell passes once
        // its mastery reaches 10,000.
        return rank.ordinal() >= requiredRank.ordinal() || sequenceMastery >= 10_000 || ascensions >= 1;
    }

    /** Rolled rebirth uniques and anti-magic techniques are exempt from rank limits. */
    public static boolean rankFree(String id) {
        return dev.arcana.magic.rebirth.RebirthUnique.isRolled(id) || AntiMagic.isTechnique(id);
    }

    /** Whether the spell's rank exceeds the character rank and the spell is not rank-free. */
    public static boolean aboveRank(MagicCatalog.Rank rank, MagicCatalog.Spell spell) {
        // A null spell is never above rank.
        return spell != null && rank.ordinal() < spell.rank().ordinal()
                && !rankFree(spell.id());
    }

    public static boolean aboveRank(MagicProfile profile, MagicCatalog.Spell spell) {
        return aboveRank(profile.rank, spell);
    }

    /** Study of techniques above the character rank stops at the study cap. */
    public static int studyLimit(MagicCatalog.Rank rank, MagicCatalog.Spell spell) {
        // 9,999 is one short of the 10,000 mastery that allows accepts, so study above rank stops
        // just below that bypass.
        return aboveRank(rank, spell) ? STUDY_CAP : 10_000;
    }

    public static int studyLimit(MagicProfile profile, MagicCatalog.Spell spell) {
        return studyLimit(profile.rank, spell);
    }

    public static boolean canUse(MagicProfile profile, String id) {
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(id);
        String black = AntiMagicVersions.versionOf(id);
        // A learned anti-magic version of the id makes it usable even if the id itself is not
        // learned.
        if (spell != null && black != null && profile.spells.contains(black)) {
            return true;
        }
        return spell != null && profile.spells.contains(id)
                && (RebirthUnique.isRolled(id) || AntiMagic.isTechnique(id)
                || allows(profile.rank, spell.rank(), profile.mastery.getOrDefault(id, 0),
                profile.ascensions.getOrDefault(id, 0)));
    }

    public static String requirement(MagicCatalog.Spell spell) {
        return ArcanaText.english(requirementText(spell));
    }

    public static Component requirementText(MagicCatalog.Spell spell) {
        return ArcanaText.tr("arcana.progression.rank.requires", ArcanaText.rank(spell.rank()));
    }

    /**
     * Order matters: an unknown id is refused first, and then any of the three bypasses returns
     * before the learned and rank checks.
     */
    public static void require(ServerPlayer player, String id) {
        var spell = MagicCatalog.INSTANCE.spell(id);
        if (spell == null) throw Refusal.of("arcana.progression.rank.unknown_spell");
        if (PastCasting.allows(player, id)) {
            return;
        }
        if (Wands.allows(player, id)) {
            return;
        }
        if (AntiMagicVersions.allows(player, id)) {
            return;
        }
        var profile = MagicServer.INSTANCE.profile(player);
        if (!profile.spells.contains(id)) throw Refusal.of("arcana.progression.rank.learn_first");
        if (!canUse(profile, id)) throw Refusal.of(requirementText(spell));
    }

    /** Why authority has not reached the proffered purchase, or empty when permitted. */
    public static String refusal(MagicProfile profile, MagicCatalog.Rank target) {
        return refusal(profile, target, 0);
    }

    /** Rebirth-aware spoken refusal. */
    public static String refusal(MagicProfile profile, MagicCatalog.Rank target, int transcendences) {
        Component reason = refusalText(profile, target, transcendences);
        return reason == null ? "" : ArcanaText.english(reason);
    }

    @Nullable
    public static Component refusalText(MagicProfile profile, MagicCatalog.Rank target) {
        return refusalText(profile, target, 0);
    }

    @Nullable
    public static Component refusalText(MagicProfile profile, MagicCatalog.Rank target, int transcendences) {
        // Checks run in order and the first failure is reported. For example, a player with enough
        // EP and transcendences but too little insight gets needs_insight.
        if (target == null || target != next(profile)) return ArcanaText.tr("arcana.progression.rank.one_at_a_time");
        if (profile.existence() < target.ep) return ArcanaText.tr("arcana.progression.rank.needs_ep", ArcanaText.rank(target), ArcanaText.num(target.ep));
        if (transcendences < target.transcendences) return ArcanaText.tr("arcana.progression.rank.needs_transcendences", ArcanaText.rank(target), ArcanaText.num(target.transcendences), ArcanaText.num(transcendences));
        if (profile.knowledge < cost(target)) return ArcanaText.tr("arcana.progression.rank.needs_insight", ArcanaText.rank(target), ArcanaText.num(cost(target)));
        return null;
    }

    /** Spend and advance one rank, or throw the exact refusal. Assumes zero transcendences. */
    public static void buy(MagicProfile profile, MagicCatalog.Rank target) {
        buy(profile, target, 0);
    }

    /** Rebirth-aware purchase. */
    public static void buy(MagicProfile profile, MagicCatalog.Rank target, int transcendences) {
        Component refusal = refusalText(profile, target, transcendences);
        if (refusal != null) throw Refusal.of(refusal);
        // Runs only after every check passed, so knowledge was at least the cost and cannot go
        // negative here. A refusal throws before any field changes.
        profile.knowledge -= cost(target);
        profile.rank = target;
    }

    /** Validates the exact one-step proposal against state read after receipt. */
    public static void purchase(ServerPlayer player, String requested) {
        if (!player.isAlive() || player.isSpectator()) {
            throw Refusal.of("arcana.progression.rank.cannot_now");
        }
        var profile = MagicServer.INSTANCE.profile(player);
        MagicCatalog.Rank expected = next(profile);
        // Compared with the enum name against state read now, so a repeated request for a rank
        // already bought fails as not_next.
        if (expected == null || !expected.name().equals(requested)) {
            throw Refusal.of("arcana.progression.rank.not_next");
        }
        buy(profile, expected, RebirthState.of(player).transcendences);
        // Saving happens only after buy succeeds, so a refused purchase persists nothing.
        profile.save(player);
        ExplorationAchievements.awardRanks(player, expected);
        MagicServer.notice(player, "LEARNED", ArcanaText.tr("arcana.progression.rank.attained", ArcanaText.rank(expected)));
    }
}
