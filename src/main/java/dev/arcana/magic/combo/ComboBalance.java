/*
 * Prices a combo recipe for one player. quote checks every step against the player's magic
 * profile: the spell is learned, the tier is ascended, the variant is unlocked, and buff and
 * self-target settings are allowed. The first failure is thrown as a refusal. It then sums the
 * per-step invocation costs and derives a rank, a creation fee and a set of notes. Each step's
 * mana is priced inside a ComboContext for that step. timedWard, selfTarget and timedBuff decide
 * which steps may carry a buff duration or target the caster. normalBuff gives the baseline that
 * step durations are scaled against.
 */
package dev.arcana.magic.combo;

import com.google.gson.JsonElement;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.buffs.BuffBalance;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.king.KingBalance;
import dev.arcana.magic.rebirth.genesis.Genesis;
import dev.arcana.magic.saint.SaintBalance;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.ArgRefusal;
import dev.arcana.text.Refusal;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ComboBalance {
    /** Full balance quote: mana per invocation plus a separate creation-material fee (mana, levels, crystals). */
    public record Quote(int cost, MagicCatalog.Rank rank, double baseCost, double cooldownMultiplier,
                        List<String> notes, CreationFee creation,
                        List<JsonElement> noteText) {}
    public record CreationFee(int magicule, int levels, int crystals) {}

    private ComboBalance() {}

    /**
     * A fixed set of four ward ids; any other id, including an unknown one, is not a timed ward.
     */
    public static boolean timedWard(String id) {
        return Set.of("arcana:air_bastion", "arcana:mirror_ward",
                "arcana:phoenix_mark", "arcana:citadel_of_mercy").contains(id);
    }

    public static boolean selfTarget(String id) {
        return BuffBalance.isBuff(id) || id.equals("arcana:phoenix_mark");
    }

    /**
     * Gates a positive step buff duration in quote and enables the square-root power bonus for
     * longer durations.
     */
    public static boolean timedBuff(MagicCatalog.Spell s) {
        return s.kind() == MagicCatalog.Kind.PASSIVE || BuffBalance.isBuff(s.id()) || timedWard(s.id());
    }

    /**
     * The spell's normal effect duration in ticks for the caster's mastery and the given tier.
     * Spells without an authored duration fall back to 600 ticks.
     */
    private static int normalBuff(ServerPlayer p, MagicCatalog.Spell s, int tier) {
        int m = SpellMastery.level(p, s.id());
        if (BuffBalance.isBuff(s.id())) return BuffBalance.durationTicks(s.id(), m, tier);
        if (s.id().equals("arcana:citadel_of_mercy")) return KingBalance.duration(5, m, tier);
        if (timedWard(s.id())) return SaintBalance.duration(s.id(), m, tier);
        return 600;
    }

    public static Quote quote(ServerPlayer player, ComboRecipe recipe) {
        // Runs before any profile lookup, so structural recipe errors surface ahead of the
        // per-step refusals.
        recipe.validate();
        MagicProfile p = MagicServer.INSTANCE.profile(player);
        double sum = 0, power = 0; int max = 0;
        LinkedHashSet<String> notes = new LinkedHashSet<>();
        for (ComboRecipe.Step step : recipe.steps()) {
            MagicCatalog.Spell s = MagicCatalog.INSTANCE.spell(step.spell());
            // An id missing from the catalog and a spell the player has not learned both give the
            // same refusal.
            if (s == null || !p.spells.contains(step.spell()))
                throw Refusal.of("arcana.combo.dependency_unlearned");
            // A spell with no ascension entry counts as 0, so tier 0 always passes this check.
            if (step.tier() > p.ascensions.getOrDefault(s.id(), 0))
                throw Refusal.of("arcana.combo.form_locked", ArcanaText.spell(s));
            // A blank variant means the default form; otherwise the variant must exist and be
            // unlocked at the step's tier and the caster's current mastery.
            if (!step.variant().isBlank() && s.variants().stream().noneMatch(v
                    -> v.id().equals(step.variant()) && MagicCatalog.unlocked(v, step.tier(), SpellMastery.level(player, s.id()))))
                throw Refusal.of("arcana.combo.option_locked", ArcanaText.spell(s));
            if (step.buffTicks() > 0 && !timedBuff(s)) throw ArgRefusal.of("arcana.combo.no_buff_duration", ArcanaText.spell(s));
            if (step.self() && !selfTarget(s.id())) throw ArgRefusal.of("arcana.combo.self_target_buffs");

            // Built directly rather than through ComboContext.create, so no owner is registered.
            // It only lets the pricing calls below see this step.
            ComboContext.Invocation inv = new ComboContext.Invocation(UUID.randomUUID(), player.getUUID(), step);
            double invocationCost;
            try (ComboContext ignored = ComboContext.enter(inv)) {
                invocationCost = s.id().equals("arcana:genesis")
                        ? Genesis.price(player)
                        : Math.max(1, SpellEvolution.mana(player, s));
            }
            // Baseline for the speed surcharge, e.g. normal 40 ticks and step 10 ticks gives 1 +
            // 0.75 × 0.35 = 1.2625. A step at or slower than normal gives 1.
            int normalCast = Math.max(1, SpellMastery.castTicks(player, s));
            // Casting faster than the normal cast time raises the cost, by up to 35% for an instant cast.
            double timeScale = 1 + Math.max(0, 1 - step.castTicks() / (double) normalCast) * 0.35;
            int normalBuff = normalBuff(player, s, step.tier());
            int buff = step.buffTicks() == 0 ? normalBuff : step.buffTicks();
            // Cost scales with the chosen duration relative to the normal one, e.g. double length
            // doubles it, but never drops below a quarter.
            if (BuffBalance.isBuff(s.id()) || timedWard(s.id())) invocationCost *= Math.max(0.25, buff / (double) normalBuff);
            if (s.kind() == MagicCatalog.Kind.PASSIVE) {
                double us = SpellEvolution.upgrade(s, step.tier()).upkeep();
                // Upkeep is charged per started second, e.g. 90 ticks is 5 seconds times the
                // upgraded per-second upkeep rounded up.
                invocationCost += Math.ceil(buff / 20.0) * Math.ceil(s.upkeepPerSecond() * us);
                notes.add("arcana.combo.note.sustained");
            }
            if (s.kind() == MagicCatalog.Kind.SUMMON) notes.add("arcana.combo.note.familiars");
            if (s.repeatWhileHeld()) notes.add("arcana.combo.note.held");
            if (Set.of("arcana:repair", "arcana:telekinesis", "arcana:earth_movement",
                    "arcana:self_regeneration", "arcana:butterfly_aegis").contains(s.id())
                    || s.id().contains("arrow") || s.id().contains("greenwork"))
                notes.add("arcana.combo.note.ongoing");
            if (s.id().equals("arcana:summon_player") || s.id().equals("arcana:rift_travel"))
                notes.add("arcana.combo.note.destination");
            sum += invocationCost * timeScale; max = Math.max(max, s.rank().ordinal());
            // Each step adds 3^rank, raised 15% per tier and, for timed buffs, by the square root
            // of the duration ratio, never below 1.
            power += Math.pow(3, s.rank().ordinal()) * (1 + step.tier() * .15)
                    * ((timedBuff(s)) ? Math.max(1, Math.sqrt(buff / (double) normalBuff)) : 1);
        }
        // Example multipliers: 0 ticks gives 81, 20 ticks gives 21, 180 ticks gives 1.8.
        double cooldown = cooldownMultiplier(recipe.cooldownTicks());
        // Each step after the first adds 8%, e.g. three steps give 1.16.
        double chain = 1 + (recipe.steps().size() - 1) * .08;
        double base = Math.ceil(sum * chain * cooldown);
        // The player's mana-pool cost adjustment is applied last, and the result is held between 1
        // and 10,000,000.
        int rounded = (int) Math.min(10_000_000, Math.max(1, Math.ceil(ManaPool.cost(player, base))));
        // Rank is the higher of the strongest step's rank and floor(log3 power), capped at GOD.
        // For example, two rank-1 tier-0 steps give power 6, so log3 is about 1.63 and the rank is
        // 1.
        int rank = Math.min(MagicCatalog.Rank.GOD.ordinal(), Math.max(max, (int) Math.floor(Math.log(Math.max(1, power)) / Math.log(3))));
        int n = recipe.steps().size();
        int[] mana = {40, 100, 250, 600, 1400, 3000, 6500}, xp = {1, 3, 6, 10, 16, 24, 35}, crystals = {1, 2, 4, 6, 10, 16, 24};
        // The fee grows with rank and step count, e.g. three steps at rank 1 cost 3 + 1 = 4 levels
        // and 2 + 2 = 4 crystals.
        CreationFee fee = new CreationFee((int) Math.min(10_000_000,
                Math.ceil(ManaPool.cost(player, mana[rank] + .5 * sum * chain + 40 * (n - 1)))), xp[rank] + n / 2, crystals[rank] + n - 1);
        // The LinkedHashSet keeps each note once in first-seen order, and both lists follow that
        // order.
        List<String> english = notes.stream()
                .map(key -> ArcanaText.english(Component.translatable(key))).toList();
        List<JsonElement> shown = notes.stream()
                .map(key -> ArcanaText.json(Component.translatable(key), player.registryAccess())).toList();
        // baseCost is the chained sum before the cooldown multiplier and mana-pool adjustment.
        return new Quote(rounded, MagicCatalog.Rank.values()[rank], Math.ceil(sum * chain),
                cooldown, english, fee, shown);
    }

    /** Short cooldowns multiply the cost; the surcharge falls off with the square of the cooldown in seconds. */
    public static double cooldownMultiplier(int ticks) { return 1 + 80 / Math.pow(1 + ticks / 20.0, 2); }
}
