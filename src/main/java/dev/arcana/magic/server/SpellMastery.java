/*
 * Tracks practice XP per spell and turns it into a mastery level that feeds damage, cast time and
 * animation speed. award is the one path that adds XP: it checks the spell is known and eligible,
 * triples the practice, passes it through SovereignSoul, scales it by the spell's rank rate with a
 * fractional carry, caps it at MAX_XP and announces level changes. combat feeds award at most once
 * per 20 game ticks per spell. Two static maps keyed by player UUID hold the carry remainders and
 * the combat timestamps, and clear empties them.
 */
package dev.arcana.magic.server;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.arts.unique.PastCasting;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.SkillTraining;
import dev.arcana.magic.sins.Sins;
import dev.arcana.text.ArcanaText;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/** Spell mastery levels: practising a spell levels it. Level scales damage, cuts cast time and speeds a held spell's charge-up. Lv10 is reached at 10,000 XP. */
public final class SpellMastery {
    public static final int MAX_LEVEL = 10;
    /** Practice on a known spell counts this many times over. */
    public static final int PRACTICE_MULTIPLIER = 3;
    /**
     * Widens to long before multiplying so a huge xp cannot overflow, then clamps to 0..MAX_XP; 5
     * becomes 15 and any negative input becomes 0.
     */
    public static int practiceGain(int xp) { return Math.clamp((long) xp * PRACTICE_MULTIPLIER, 0, MAX_XP); }

    /** Mastery gain multiplier, indexed by rank ordinal. */
    public static final double[] RANK_RATE = {1.5, 1.25, 1.1, 1.0, 0.85, 0.7, 0.6};

    public static double rankRate(MagicCatalog.Spell spell) {
        // Ordinals past the end of the table reuse its last rate, 0.6.
        return RANK_RATE[Math.clamp(spell.rank().ordinal(), 0, RANK_RATE.length - 1)];
    }

    /** Fractional mastery left over after applying the rank rate, carried into the next gain. */
    private static final java.util.Map<java.util.UUID, java.util.Map<String, Double>> carry = new java.util.HashMap<>();

    /**
     * Returns the whole part of gain times the rank rate plus the stored remainder, and stores the
     * new remainder. At rate 0.85 a gain of 3 gives 2.55, so 2 is returned and 0.55 is kept; the
     * next gain of 3 gives 3.1, so 3 is returned and 0.1 is kept.
     */
    static int atRankRate(ServerPlayer player, MagicCatalog.Spell spell, int gain) {
        // Non-positive gains return 0 without creating or changing a carry entry.
        if (gain <= 0) { return 0; }
        var spells = carry.computeIfAbsent(player.getUUID(), id -> new java.util.HashMap<>());
        double exact = gain * rankRate(spell) + spells.getOrDefault(spell.id(), 0d);
        int whole = (int) Math.floor(exact);
        spells.put(spell.id(), exact - whole);
        return whole;
    }
    private static final java.util.Map<java.util.UUID, java.util.Map<String, Long>> combatPractice = new java.util.HashMap<>();

    public static final int MAX_XP = 10_000;

    /** sqrt(xp/100), capped at 10. */
    public static int level(int xp) {
        // Negative xp counts as 0. 399 XP gives sqrt(3.99) truncated to 1, 2500 gives 5, 10,000
        // gives 10, and anything higher stays at 10.
        return Math.clamp((int) Math.sqrt(Math.max(0, xp) / 100.0), 0, MAX_LEVEL);
    }

    /** Mastery level in a spell; a Past Casting level takes precedence. */
    public static int level(ServerPlayer player, String spell) {
        // A non-negative Past Casting level overrides stored mastery; a negative result means it
        // does not apply.
        int capped = PastCasting.level(player, spell);
        return capped >= 0 ? capped : level(MagicServer.INSTANCE.profile(player).mastery.getOrDefault(spell, 0));
    }

    /** 5% per mastery level, times the evolution damage factor. */
    public static double power(ServerPlayer player, String spell) {
        // Level 4 gives 1.2 before the evolution factor is applied.
        return (1.0 + 0.05 * level(player, spell)) * SpellEvolution.upgrade(player, spell).damage();
    }

    /**
     * Mastery power times the player's output slider, the sin factor and the anti-magic mark
     * factor.
     */
    public static double damage(ServerPlayer player, String spell) {
        return power(player, spell) * SpellOutput.factor(player, spell) * Sins.spellFactor(player, spell)
                * AntiMagic.markFactor(player);
    }

    /** Cast time after mastery, evolution, Arts and wand factors. */
    public static int castTicks(ServerPlayer player, MagicCatalog.Spell spell) {
        // Rounds after the Arts and wand factors are applied and never returns less than 1 tick.
        return Math.max(1, (int) Math.round(castTicksBase(player, spell) * dev.arcana.magic.arts.ArtsStatus.castFactor(player) * dev.arcana.magic.wands.Wands.castFactor(player, spell.id())));
    }

    private static int castTicksBase(ServerPlayer player, MagicCatalog.Spell spell) {
        // Spells with their own balance classes take their charge or duration from those classes
        // and skip the mastery formula at the end.
        if (spell.id().equals("arcana:lift_ground")) return dev.arcana.magic.liftground.LiftGroundBalance.duration(level(player, spell.id()), SpellEvolution.tier(player, spell.id()));
        if (spell.id().equals("arcana:prison_capture")) return dev.arcana.magic.prison.PrisonCapture.duration(player);
        if (spell.id().equals("arcana:summon_player")) return dev.arcana.magic.playersummon.PlayerSummoning.duration(player);
        if (dev.arcana.magic.meteor.MeteorBalance.isSpell(spell.id())) return dev.arcana.magic.meteor.MeteorBalance.chargeTicks(spell.id().equals("arcana:meteor_shower"), level(player, spell.id()));
        if (spell.id().equals("arcana:thunder_storm")) return dev.arcana.magic.thunderstorm.ThunderStormBalance.chargeTicks(level(player, spell.id()));
        if (spell.id().equals("arcana:beaming_sky")) return dev.arcana.magic.beamingsky.BeamingSkyBalance.chargeTicks(level(player, spell.id()));
        if (spell.id().equals("arcana:genesis")) return 160;
        // Held-repeat spells and Pocket Dimension keep their catalog chant time, unchanged by
        // mastery or evolution.
        if (spell.repeatWhileHeld() || spell.id().equals("arcana:pocket_dimension")) return spell.chantTicks();
        // Each level cuts 4%, so level 10 cuts 40%, and then the evolution cast factor applies;
        // the result is rounded up and never drops below 2. A 40-tick chant at level 10 with cast
        // factor 1 gives 24.
        return Math.max(2, (int) Math.ceil(spell.chantTicks() * (1.0 - 0.04 * level(player, spell.id())) * SpellEvolution.upgrade(player, spell.id()).cast()));
    }

    public static float speed(ServerPlayer player, String ability) {
        // Divides by the same Arts and wand factors that multiply castTicks, so a shorter cast
        // gives a faster speed.
        return (float) (speedBase(player, ability) / dev.arcana.magic.arts.ArtsStatus.castFactor(player) / dev.arcana.magic.wands.Wands.castFactorForAbility(player, ability));
    }

    private static float speedBase(ServerPlayer player, String ability) {
        // The first three checks compare the ability string with spell ids directly; the later
        // ones go through the catalog's ability-to-spell lookup.
        if (ability.equals("arcana:lift_ground")) return 36f / dev.arcana.magic.liftground.LiftGroundBalance.duration(level(player, ability), SpellEvolution.tier(player, ability));
        if (ability.equals("arcana:prison_capture")) return dev.arcana.magic.prison.PrisonCapture.speed(player);
        if (ability.equals("arcana:summon_player")) return dev.arcana.magic.playersummon.PlayerSummoning.speed(player);
        if (ability.equals("arcana:genesis")) return 1f;
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.forAbility(ability);
        // Release tick divided by the mastery-adjusted charge ticks, so a shorter charge plays
        // faster.
        if (spell != null && dev.arcana.magic.meteor.MeteorBalance.isSpell(spell.id())) return (float) dev.arcana.magic.meteor.MeteorBalance.releaseTick(spell.id().equals("arcana:meteor_shower")) / castTicksBase(player, spell);
        if (spell != null && spell.id().equals("arcana:thunder_storm")) return 300f / dev.arcana.magic.thunderstorm.ThunderStormBalance.chargeTicks(level(player, spell.id()));
        if (spell != null && spell.id().equals("arcana:beaming_sky")) return 400f / dev.arcana.magic.beamingsky.BeamingSkyBalance.chargeTicks(level(player, spell.id()));
        // Unknown abilities, held-repeat spells and Pocket Dimension play at speed 1.
        if (spell == null || spell.repeatWhileHeld() || spell.id().equals("arcana:pocket_dimension")) return 1f;
        // Reciprocal of the cast-time factor: level 10 with cast factor 1 gives 1/0.6, about 1.67.
        return (float) (1.0 / ((1.0 - 0.04 * level(player, spell.id())) * SpellEvolution.upgrade(player, spell.id()).cast()));
    }

    public static void combat(ServerPlayer owner, String id) {
        var times = combatPractice.computeIfAbsent(owner.getUUID(), ignored -> new java.util.HashMap<>());
        long now = owner.serverLevel().getGameTime();
        // The default of -20 lets the first hit at any game time of 0 or more count; after that
        // each spell earns a point at most once every 20 ticks.
        if (now - times.getOrDefault(id, -20L) >= 20L) {
            times.put(id, now);
            award(owner, id, 1);
        }
    }

    /**
     * Removes one player's combat timestamps and rank-rate remainders; the overload without
     * arguments empties both maps for everyone.
     */
    public static void clear(java.util.UUID owner) { combatPractice.remove(owner); carry.remove(owner); }
    public static void clear() { combatPractice.clear(); carry.clear(); }

    /** Adds practice XP to a known spell and announces level-ups. */
    public static void award(ServerPlayer p, String spell, int xp) {
        // While Past Casting is active nothing in award runs, including skill training.
        if (PastCasting.active(p)) return;
        var data = MagicServer.INSTANCE.profile(p);
        if (!data.spells.contains(spell) || MagicCatalog.INSTANCE.spell(spell) == null) return;
        if (dev.arcana.magic.teach.SpellTeaching.blocksMastery(p, spell)) return;
        // The God-rank achievement fires on any accepted practice, even when the spell is already
        // at full mastery.
        if (MagicCatalog.INSTANCE.spell(spell).rank() == MagicCatalog.Rank.GOD) dev.arcana.magic.progression.ExplorationAchievements.award(p, "god_spell");
        // Skill training gets the raw xp, before tripling and rank scaling.
        SkillTraining.practice(p, spell, xp);
        int cur = data.mastery.getOrDefault(spell, 0);
        if (cur >= MAX_XP) { data.save(p); return; }
        // A negative result from SovereignSoul is treated as 0.
        int gain = Math.max(0, dev.arcana.magic.rebirth.SovereignSoul.practice(p, practiceGain(xp)));
        int pulse = atRankRate(p, MagicCatalog.INSTANCE.spell(spell), gain);
        int next = Math.min(MAX_XP, cur + pulse);
        // A pulse of 0, for example when only a fraction was carried, still saves the profile.
        if (next == cur) { data.save(p); return; }
        data.mastery.put(spell, next);
        data.save(p);
        dev.arcana.magic.rebirth.RebirthInsight.mastery(p, spell, cur, next);
        // The level-up check uses stored XP, not the Past Casting level.
        if (level(next) > level(cur)) MagicServer.notice(p, "LEARNED", ArcanaText.tr("arcana.mastery.level_up", ArcanaText.spell(MagicCatalog.INSTANCE.spell(spell)), ArcanaText.num(level(next))));
    }

    /** Mana price shown for the spell: the combo quote for combos, otherwise the evolved cost. */
    private static double displayCost(ServerPlayer p, MagicCatalog.Spell spell) {
        // Combo spells quote their price from their recipe in the server's combo library.
        if (dev.arcana.magic.combo.ComboRecipe.isCombo(spell.id())) {
            try {
                return dev.arcana.magic.combo.ComboBalance.quote(p, dev.arcana.magic.combo.ComboLibrary.get(p.server).entry(spell.id()).recipe()).cost();
            } catch (IllegalStateException ignored) { // fall back to the catalog price
                return spell.manaCost();
            }
        }
        return ManaPool.cost(p, SpellEvolution.mana(p, spell));
    }

    /** Upkeep shown for the spell; the flight spells use their own upkeep. */
    private static double displayUpkeep(ServerPlayer p, MagicCatalog.Spell spell) {
        // Both flight spells use WindFlight's upkeep from mastery level and evolution tier; every
        // other spell uses its evolved upkeep.
        double upkeep = spell.id().equals("arcana:wind_flight") || spell.id().equals("arcana:shadow_flight")
                ? WindFlight.upkeep(level(p, spell.id()), SpellEvolution.tier(p, spell.id()), false)
                : SpellEvolution.upkeep(p, spell);
        return ManaPool.cost(p, upkeep);
    }

    /** Mastery, tier, cast timing and costs per known spell. */
    public static Map<String, Object> snapshot(ServerPlayer p) {
        // LinkedHashMap keeps the order of the profile's spell list.
        var out = new LinkedHashMap<String, Object>();
        var data = MagicServer.INSTANCE.profile(p);
        for (String id : data.spells) {
            MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(id);
            if (spell == null) { continue; }
            int xp = data.mastery.getOrDefault(id, 0);
            int level = level(xp);
            // Level and progress come from stored XP, while castTicks and power use level(player,
            // id), which can reflect Past Casting; progress is xp over 10,000, so 2500 gives 0.25.
            out.put(id, Map.of("xp", xp, "level", level, "progress", xp / (double) MAX_XP, "tier", data.ascensions.getOrDefault(id, 0),
                    "castTicks", castTicks(p, spell), "power", power(p, id),
                    "mana", displayCost(p, spell), "upkeep", displayUpkeep(p, spell)));
        }
        return out;
    }
}
