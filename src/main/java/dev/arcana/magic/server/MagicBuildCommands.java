/*
 * Implements operator commands under a "build" node that read and rewrite a target player's magic
 * profile, stats, mana and Rebirth state for testing. register builds the command tree and hands
 * it to MagicCommandTargets.registerBuild. Each handler resolves the player and the catalog
 * entries, edits the MagicProfile held by MagicServer.INSTANCE, and then goes through apply. apply
 * prunes data that no longer fits, saves the profile and syncs it, and then reports the message.
 * Entry names pass through target and id, so the word "all" selects every catalog entry of that
 * kind via pick.
 */
package dev.arcana.magic.server;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arrows.ArrowEnchantments;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.ProgressionCaps;
import dev.arcana.magic.progression.SkillTraining;
import dev.arcana.magic.rebirth.Rebirth;
import dev.arcana.magic.rebirth.RebirthUnique;
import dev.arcana.magic.stats.PlayerStats;
import dev.arcana.magic.stats.StatBalance;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/// Operator commands for testing magic builds.
@EventBusSubscriber(modid = "arcana")
public final class MagicBuildCommands {
    /**
     * Marker meaning every catalog entry. It is offered as a suggestion by target, restored from a
     * parsed resource location by id, and expanded to the whole catalog list by pick.
     */
    private static final String ALL = "all";

    /**
     * Brigadier enforces each numeric argument's bounds before a handler runs, so handlers never
     * see values outside them. For example, xp is limited to 0..10000, which matches the mastery
     * cap used throughout this class, and tier is limited to 0..2.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        MagicCommandTargets.registerBuild(event, Commands.literal("build")
                .then(Commands.literal("show")
                        .executes(MagicBuildCommands::show))
                .then(Commands.literal("fault")
                        .then(Commands.argument("feature", StringArgumentType.greedyString())
                                .executes(c -> fault(c, StringArgumentType.getString(c, "feature")))))
                .then(Commands.literal("max")
                        .executes(MagicBuildCommands::max))
                .then(Commands.literal("reset")
                        .executes(MagicBuildCommands::reset))
                .then(Commands.literal("learn")
                        .then(target("spell", MagicBuildCommands::spellIds)
                                .executes(c -> learn(c, id(c, "spell")))))
                .then(Commands.literal("forget")
                        .then(target("spell", MagicBuildCommands::spellIds)
                                .executes(c -> forget(c, id(c, "spell")))))
                .then(Commands.literal("mastery")
                        .then(target("spell", MagicBuildCommands::spellIds)
                                .then(Commands.argument("xp", IntegerArgumentType.integer(0, 10000))
                                        .executes(c -> mastery(c, id(c, "spell"), IntegerArgumentType.getInteger(c, "xp"))))))
                .then(Commands.literal("ascend")
                        .then(target("spell", MagicBuildCommands::spellIds)
                                .then(Commands.argument("tier", IntegerArgumentType.integer(0, 2))
                                        .executes(c -> ascend(c, id(c, "spell"),
                                                IntegerArgumentType.getInteger(c, "tier"))))))
                .then(Commands.literal("form")
                        .then(target("spell", MagicBuildCommands::spellIds)
                                .then(Commands.argument("tier", IntegerArgumentType.integer(0, 2))
                                        .executes(c -> form(c, id(c, "spell"),
                                                IntegerArgumentType.getInteger(c, "tier"))))))
                .then(Commands.literal("stat")
                        .then(Commands.argument("stat", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        Arrays.stream(StatBalance.Stat.values()).map(stat -> stat.key), builder))
                                .then(Commands.argument("level", IntegerArgumentType.integer(0, 100))
                                        .executes(c -> stat(c, StringArgumentType.getString(c, "stat"),
                                                IntegerArgumentType.getInteger(c, "level"))))))
                .then(Commands.literal("tome")
                        .then(target("tome", MagicBuildCommands::tomeIds)
                                .executes(c -> tome(c, id(c, "tome")))))
                .then(Commands.literal("skill")
                        .then(target("skill", MagicBuildCommands::skillIds)
                                .executes(c -> skill(c, id(c, "skill")))))
                .then(Commands.literal("research")
                        .then(target("project", MagicBuildCommands::researchIds)
                                .then(Commands.argument("level", IntegerArgumentType.integer(0, 20))
                                        .executes(c -> research(c, id(c, "project"),
                                                IntegerArgumentType.getInteger(c, "level"))))))
                .then(Commands.literal("soul")
                        .then(Commands.argument("colour", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        Arrays.stream(MagicProfile.SOUL_NAMES)
                                                .map(name -> name.toLowerCase(Locale.ROOT)), builder))
                                .executes(c -> soul(c, StringArgumentType.getString(c, "colour")))))
                .then(Commands.literal("knowledge")
                        .then(Commands.argument("amount", IntegerArgumentType.integer(0, 1000000000))
                                .executes(c -> knowledge(c, IntegerArgumentType.getInteger(c, "amount")))))
                .then(Commands.literal("magicule")
                        .then(Commands.argument("amount", IntegerArgumentType.integer(0, 250000000))
                                .executes(c -> magicule(c, IntegerArgumentType.getInteger(c, "amount")))))
                .then(Commands.literal("reserve")
                        .then(Commands.argument("amount", IntegerArgumentType.integer(0, 249999900))
                                .executes(c -> reserve(c, IntegerArgumentType.getInteger(c, "amount")))))
        );
    }

    /// Dev-only switch that makes features fail on purpose through Guard.poison; "clear" turns it off.
    private static int fault(CommandContext<CommandSourceStack> c, String feature) {
        // Boolean.getBoolean is true only when the JVM system property arcana.dev equals "true",
        // ignoring case, so servers started without it always refuse this subcommand.
        if (!Boolean.getBoolean("arcana.dev")) {
            c.getSource().sendFailure(ArcanaText.tr("arcana.command.build.fault_dev_only"));
            return 0;
        }
        // The match is exact and case-sensitive, so "Clear" is treated as a feature name to poison
        // rather than as the off switch. Any other text, including multiple words from the greedy
        // argument, becomes the poisoned name.
        boolean healthy = feature.equals("clear");
        Guard.poison(healthy ? "" : feature);
        c.getSource().sendSuccess(() -> Component.literal(healthy
                ? "Nothing fails on purpose now, and everything a test switched off is back on."
                : "Everything named \"" + feature + "...\" now fails on purpose."), false);
        return 1;
    }

    /**
     * Adds every chosen spell id to the known spells. apply then does the follow-up pruning and
     * sync, so learning needs no per-spell cleanup here.
     */
    private static int learn(CommandContext<CommandSourceStack> c, String id) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        List<MagicCatalog.Spell> chosen = spells(id);
        // spells returns an empty list only when the id matches no catalog spell and is not "all",
        // so a typo fails without touching the profile.
        if (chosen.isEmpty()) return fail(c, ArcanaText.tr("arcana.command.build.unknown_spell"));
        chosen.forEach(spell -> profile.spells.add(spell.id()));
        return apply(c, player, profile, ArcanaText.plural("arcana.command.build.learned", chosen.size()));
    }

    private static int forget(CommandContext<CommandSourceStack> c, String id) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        List<MagicCatalog.Spell> chosen = spells(id);
        if (chosen.isEmpty()) return fail(c, ArcanaText.tr("arcana.command.build.unknown_spell"));
        // Runs the same cleanup for each chosen spell, so forget "all" strips every spell along
        // with its mastery and ascension.
        for (MagicCatalog.Spell spell : chosen) {
            // A running passive is ended through MagicServer before its id leaves profile.spells.
            // The pruning in apply would also catch it, but only after this loop has finished.
            if (profile.passives.contains(spell.id())) {
                MagicServer.INSTANCE.endPassive(player, spell.id(), false, null);
            }
            profile.spells.remove(spell.id());
            profile.mastery.remove(spell.id());
            profile.ascensions.remove(spell.id());
        }
        return apply(c, player, profile, ArcanaText.plural("arcana.command.build.forgot", chosen.size()));
    }

    private static int mastery(CommandContext<CommandSourceStack> c, String id, int xp) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // Only spells the player already knows are kept, so "all" sets mastery on every learned
        // spell and skips the rest. When none remain, the learn_first failure is sent.
        List<MagicCatalog.Spell> chosen = spells(id).stream().filter(spell -> profile.spells.contains(spell.id())).toList();
        if (chosen.isEmpty()) return fail(c, ArcanaText.tr("arcana.command.build.learn_first"));
        chosen.forEach(spell -> profile.mastery.put(spell.id(), xp));
        // The message reports the raw xp together with the level SpellMastery.level derives from
        // it. For example, xp 10000 reports the capped level.
        return apply(c, player, profile, ArcanaText.plural("arcana.command.build.mastery_set", chosen.size(), xp,
                10000, SpellMastery.level(xp)));
    }

    private static int ascend(CommandContext<CommandSourceStack> c, String id, int tier)
            throws CommandSyntaxException {
        ServerPlayer player = player(c);
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // Tier 0 accepts any learned spell because it only removes the ascension. For tier 1 or 2,
        // a spell whose SpellEvolution.upgrade at that tier is BASE is dropped, so "all" with tier
        // 2 touches only spells that have a second upgrade.
        List<MagicCatalog.Spell> chosen = spells(id).stream()
                // Above tier 0, only spells that actually gain an upgrade at that tier qualify.
                .filter(spell -> profile.spells.contains(spell.id())
                        && (tier == 0 || SpellEvolution.upgrade(spell, tier) != MagicCatalog.Upgrade.BASE))
                .toList();
        if (chosen.isEmpty()) return fail(c, tier == 0
                ? ArcanaText.tr("arcana.command.build.learn_first")
                : ArcanaText.tr("arcana.command.build.no_scroll_target", SpellEvolution.scrollText(tier)));
        // Each chosen spell has its form override removed, whether it is raised or reset. This way
        // the spell afterwards casts at its new ascension rather than keeping an older, lower
        // form.
        for (MagicCatalog.Spell spell : chosen) {
            if (tier == 0) {
                profile.ascensions.remove(spell.id());
            } else {
                // Ascending also sets mastery to the cap.
                profile.ascensions.put(spell.id(), tier);
                profile.mastery.put(spell.id(), 10000);
            }
            profile.forms.remove(spell.id());
        }
        return apply(c, player, profile, tier == 0
                ? ArcanaText.plural("arcana.command.build.ascend_reset", chosen.size())
                : ArcanaText.plural("arcana.command.build.ascend_raised", chosen.size(),
                SpellEvolution.nameText(tier)));
    }

    /**
     * Sets which ascension tier a spell is cast at, never above the tier it has unlocked.
     */
    private static int form(CommandContext<CommandSourceStack> c, String id, int tier) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        List<MagicCatalog.Spell> chosen = spells(id).stream()
                // A form above what the spell has been ascended to fails.
                .filter(spell -> profile.spells.contains(spell.id())
                        && tier <= profile.ascensions.getOrDefault(spell.id(), 0))
                .toList();
        if (chosen.isEmpty()) return fail(c, ArcanaText.tr("arcana.command.build.no_form",
                SpellEvolution.nameText(tier)));
        for (MagicCatalog.Spell spell : chosen) {
            // A form equal to the unlocked ascension is the default, so the override entry is
            // removed rather than stored. For example, with ascension 2, tier 1 stores form 1, and
            // tier 2 removes the entry. With ascension 1, tier 2 was already filtered out above.
            if (tier == profile.ascensions.getOrDefault(spell.id(), 0)) {
                profile.forms.remove(spell.id());
            } else {
                profile.forms.put(spell.id(), tier);
            }
        }
        return apply(c, player, profile, ArcanaText.plural("arcana.command.build.form_set", chosen.size(),
                SpellEvolution.formNameText(tier, true)));
    }

    private static int stat(CommandContext<CommandSourceStack> c, String key, int level) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        // Stat.of returns null for an unknown key, which ends the command with a failure naming
        // the key the user typed.
        StatBalance.Stat stat = StatBalance.Stat.of(key);
        if (stat == null) return fail(c, ArcanaText.tr("arcana.command.build.unknown_stat", key));
        PlayerStats.set(player, stat, level);
        // The level is read back after setting it, so the message and the effect text describe
        // what PlayerStats holds rather than the requested number.
        int set = PlayerStats.level(player, stat);
        return apply(c, player, MagicServer.INSTANCE.profile(player), ArcanaText.tr("arcana.command.build.stat_set",
                stat.labelText(), set, StatBalance.effectText(stat, set)));
    }

    private static int tome(CommandContext<CommandSourceStack> c, String id) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        List<MagicCatalog.Tome> chosen = tomes(id);
        if (chosen.isEmpty()) return fail(c, ArcanaText.tr("arcana.command.build.unknown_tome"));
        for (MagicCatalog.Tome book : chosen) {
            // Insight from a tome is added only when the add call on books returns true. Studying
            // an already-owned tome therefore adds its spells again but not its knowledge.
            if (profile.books.add(book.id())) {
                // ProgressionCaps.addInsight combines the current knowledge with the tome's value
                // instead of a plain sum written here.
                profile.knowledge = ProgressionCaps.addInsight(profile.knowledge, book.knowledge());
            }
            profile.spells.addAll(book.spells());
        }
        return apply(c, player, profile, ArcanaText.plural("arcana.command.build.studied", chosen.size()));
    }

    private static int skill(CommandContext<CommandSourceStack> c, String id) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        List<MagicCatalog.Skill> chosen = skills(id);
        // An unknown skill id fails before any change. "all" grants every catalog skill, including
        // any that max would skip as unique.
        if (chosen.isEmpty()) return fail(c, ArcanaText.tr("arcana.command.build.unknown_skill"));
        chosen.forEach(entry -> profile.skills.add(entry.id()));
        return apply(c, player, profile, ArcanaText.plural("arcana.command.build.granted", chosen.size()));
    }

    private static int research(CommandContext<CommandSourceStack> c, String id, int level) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        List<MagicCatalog.Research> chosen = projects(id);
        if (chosen.isEmpty()) return fail(c, ArcanaText.tr("arcana.command.build.unknown_research"));
        for (MagicCatalog.Research project : chosen) {
            // The requested level is capped at the project's own maximum. For example, level 20 on
            // a project with maxLevel 5 stores 5, yet the success message still reports 20.
            int capped = Math.min(level, project.maxLevel());
            // Level 0 removes the project entry. It does not take back a skill that an earlier
            // grant added.
            if (capped <= 0) {
                profile.research.remove(project.id());
                continue;
            }
            profile.research.put(project.id(), capped);
            // A project with a blank skill id grants nothing beyond its level.
            if (!project.skill().isBlank()) profile.skills.add(project.skill());
        }
        return apply(c, player, profile, ArcanaText.plural("arcana.command.build.research_set", chosen.size(), level));
    }

    private static int soul(CommandContext<CommandSourceStack> c, String colour) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // SOUL_NAMES and SOUL_COLORS are read at the same index i, so the two arrays must stay in
        // the same order and length. Names match ignoring case, and the first match wins.
        for (int i = 0; i < MagicProfile.SOUL_NAMES.length; i++) {
            if (MagicProfile.SOUL_NAMES[i].equalsIgnoreCase(colour)) {
                profile.soulColor = MagicProfile.SOUL_COLORS[i];
                return apply(c, player, profile, ArcanaText.tr("arcana.command.build.soul_set", MagicProfile.soulNameText(MagicProfile.SOUL_NAMES[i])));
            }
        }
        // Reached only when no name matched. The failure lists every accepted name in lower case,
        // the same form the suggestions offer.
        return fail(c, ArcanaText.tr("arcana.command.build.unknown_soul",
                String.join(", ", MagicProfile.SOUL_NAMES).toLowerCase(Locale.ROOT)));
    }

    private static int knowledge(CommandContext<CommandSourceStack> c, int amount) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // The value is written directly, bypassing ProgressionCaps.addInsight, so any amount in
        // the argument range is stored as given.
        profile.knowledge = amount;
        return apply(c, player, profile, ArcanaText.tr("arcana.command.build.insight_set", amount));
    }

    private static int magicule(CommandContext<CommandSourceStack> c, int amount) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // The message uses the value ManaPool.set returns rather than the requested amount. Both
        // it and the pool maximum are truncated to int for display.
        double value = ManaPool.set(player, amount);
        return apply(c, player, profile, ArcanaText.tr("arcana.command.build.magicule_set",
                (int) value, (int) ManaPool.maximum(player)));
    }

    private static int reserve(CommandContext<CommandSourceStack> c, int amount) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // Only the stored reserve changes. The message pairs it with maxMagicule as computed from
        // the profile after the change.
        profile.growth.reserve = amount;
        return apply(c, player, profile, ArcanaText.tr("arcana.command.build.reserve_set", amount, profile.maxMagicule()));
    }

    private static int max(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        MagicCatalog.Data catalog = MagicCatalog.INSTANCE.data();
        // Grants every non-unique tome, spell and skill, leaving Rebirth-only abilities out.
        // Every research project is maxed and its skill granted too.
        for (MagicCatalog.Tome book : catalog.tomes()) {
            if (RebirthUnique.isUnique(book.id())) continue;
            profile.books.add(book.id());
            // A non-unique tome can still list a unique spell, so each of its spells is checked on
            // its own as well.
            for (String id : book.spells()) if (!RebirthUnique.isUnique(id)) profile.spells.add(id);
        }
        for (MagicCatalog.Spell spell : catalog.spells()) {
            if (!RebirthUnique.isUnique(spell.id())) profile.spells.add(spell.id());
        }
        for (MagicCatalog.Skill entry : catalog.skills()) {
            if (RebirthUnique.isUnique(entry.id())) continue;
            profile.skills.add(entry.id());
            // Skills with a non-null upgrade get upgrade level 1. Skills without one get no entry.
            if (entry.upgrade() != null) profile.skillUpgrades.put(entry.id(), 1);
        }
        // Research is not filtered through RebirthUnique, so every project and its non-blank skill
        // are granted.
        for (MagicCatalog.Research project : catalog.research()) {
            profile.research.put(project.id(), project.maxLevel());
            if (!project.skill().isBlank()) profile.skills.add(project.skill());
        }
        for (MagicCatalog.Spell spell : catalog.spells()) {
            if (RebirthUnique.isUnique(spell.id())) continue;
            profile.mastery.put(spell.id(), 10000);
            // Picks the highest tier whose upgrade is not BASE. For example, a spell with a tier 1
            // upgrade but BASE at tier 2 gets ascension 1, and a spell with BASE at both tiers
            // gets no ascension entry.
            int tier = SpellEvolution.upgrade(spell, 2) != MagicCatalog.Upgrade.BASE ? 2
                    : SpellEvolution.upgrade(spell, 1) != MagicCatalog.Upgrade.BASE ? 1 : 0;
            if (tier > 0) profile.ascensions.put(spell.id(), tier);
            profile.forms.remove(spell.id());
        }
        // Replaces any knowledge gained earlier, rather than adding to it.
        profile.knowledge = 10000;
        // Fill the first six hotbar slots, non-passive spells first; unique abilities are skipped.
        int slot = 0;
        for (MagicCatalog.Spell spell : Stream.concat(catalog.spells().stream()
                .filter(v -> v.kind() != MagicCatalog.Kind.PASSIVE),
                catalog.spells().stream().filter(v -> v.kind() == MagicCatalog.Kind.PASSIVE)).toList()) {
            // Only the first six slots are written. A unique spell is skipped without using up a
            // slot, and any later slots keep whatever they held; apply then clears those entries
            // if they name no longer known spells.
            if (slot >= 6) break;
            if (RebirthUnique.isUnique(spell.id())) continue;
            profile.slots[slot++] = spell.id();
        }
        return apply(c, player, profile, ArcanaText.tr("arcana.command.build.max_build",
                profile.spells.size(), profile.books.size(), profile.skills.size()));
    }

    private static int reset(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // Summons are dismissed and passives ended while their spell and passive data still exist,
        // before the clears below remove them.
        SummonAction.dismissAll(player, true);
        // The loop walks a copy of passives, so it is unaffected if endPassive changes the live
        // collection during the loop.
        for (String id : List.copyOf(profile.passives)) {
            MagicServer.INSTANCE.endPassive(player, id, false, null);
        }
        profile.books.clear();
        profile.spells.clear();
        profile.skills.clear();
        profile.enabledSkills.clear();
        profile.passives.clear();
        profile.research.clear();
        profile.mastery.clear();
        profile.ascensions.clear();
        profile.forms.clear();
        profile.stats.clear();
        profile.studies.clear();
        profile.incantations.clear();
        profile.skillUpgrades.clear();
        profile.arrowEnchantments.clear();
        profile.defeatedMobs.clear();
        // Growth progress, including the magicule reserve, is cleared as well.
        profile.growth.reserve = 0;
        profile.growth.epFloor = 0;
        profile.growth.epOffset = 0;
        profile.growth.epBase = 0;
        profile.growth.focusSeconds = 0;
        profile.growth.meditationSeconds = 0;
        profile.growth.insightMilestones = 0;
        profile.growth.kills.clear();
        profile.growth.practice.clear();
        profile.growth.discoveries.clear();
        // Any running skill training is stopped so it does not keep working against the now-empty
        // skill set.
        SkillTraining.stop(player);
        // Every slot is blanked, so apply's slot check finds no stale ids.
        Arrays.fill(profile.slots, "");
        profile.selected = 0;
        profile.knowledge = 0;
        profile.rank = MagicCatalog.Rank.BEGINNER;
        // A full reset also clears Rebirth state.
        Rebirth.clear(player);
        return apply(c, player, profile, ArcanaText.tr("arcana.command.build.cleared"));
    }

    /// Shows the player's rank and totals, each learned spell with its ascension, form and
    /// mastery, and the hotbar slots.
    private static int show(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        MagicCatalog.Data catalog = MagicCatalog.INSTANCE.data();
        line(c, ArcanaText.tr("arcana.command.build.show.summary", ArcanaText.rank(profile.rank),
                profile.existence(), profile.maxMagicule(), profile.knowledge));
        line(c, ArcanaText.tr("arcana.command.build.show.counts", profile.spells.size(),
                catalog.spells().size(), profile.books.size(), catalog.tomes().size(),
                profile.skills.size(), catalog.skills().size()));
        // Walks the catalog rather than the profile, so lines follow catalog order and skip
        // learned ids that the catalog lacks.
        for (MagicCatalog.Spell spell : catalog.spells()) {
            if (!profile.spells.contains(spell.id())) continue;
            int xp = profile.mastery.getOrDefault(spell.id(), 0);
            int unlocked = profile.ascensions.getOrDefault(spell.id(), 0);
            // The form comes from profile.form, which may fall back to the unlocked tier. When it
            // is lower than the ascension, the longer cast_as line names both tiers. Full mastery
            // at 10000 xp is passed through to formNameText.
            int form = profile.form(spell.id());
            line(c, form < unlocked
                    ? ArcanaText.tr("arcana.command.build.show.learned_cast_as", ArcanaText.spell(spell),
                    SpellEvolution.nameText(unlocked), SpellEvolution.formNameText(form, xp >= 10000),
                    SpellMastery.level(xp), xp, 10000)
                    : ArcanaText.tr("arcana.command.build.show.learned", ArcanaText.spell(spell),
                    SpellEvolution.nameText(unlocked), SpellMastery.level(xp), xp, 10000));
        }
        // Blank slots are shown as "-" so empty positions remain visible in the list.
        line(c, ArcanaText.tr("arcana.command.build.show.slots", String.join(", ", Arrays.stream(profile.slots)
                .map(id -> id.isBlank() ? "-" : id).toList())));
        return 1;
    }

    /**
     * Brings the profile back into line after any edit, then saves and syncs it. The order
     * matters: dependent maps are pruned against the final spell and skill sets, and the profile
     * is saved before arrow enchantments are normalized and the client is synced.
     */
    private static int apply(CommandContext<CommandSourceStack> c, ServerPlayer player, MagicProfile profile, Component message) {
        profile.enabledSkills.retainAll(profile.skills);
        // Works from a copy because endPassive may change profile.passives. Any passive whose
        // spell is no longer known is ended, not just dropped.
        for (String id : List.copyOf(profile.passives)) {
            if (!profile.spells.contains(id)) MagicServer.INSTANCE.endPassive(player, id, false, null);
        }
        profile.mastery.keySet().retainAll(profile.spells);
        profile.ascensions.keySet().retainAll(profile.spells);
        profile.normalizeForms();
        profile.skillUpgrades.keySet().retainAll(profile.skills);
        // Checks exactly twelve slots, so slots must hold at least twelve entries. Any slot naming
        // a spell not in profile.spells is blanked.
        for (int i = 0; i < 12; i++) if (!profile.spells.contains(profile.slots[i])) profile.slots[i] = "";
        // Keeps the selected index inside the twelve checked slots. For example, 15 becomes 11 and
        // -1 becomes 0.
        profile.selected = Math.clamp(profile.selected, 0, 11);
        profile.save(player);
        ArrowEnchantments.normalize(player);
        MagicServer.INSTANCE.sync(player, false);
        MagicServer.INSTANCE.presence(player);
        // The same message goes to the player as a LEARNED notice and back to the command sender
        // through line.
        MagicServer.notice(player, "LEARNED", message);
        line(c, message);
        // Every path through apply counts as success, so handlers return 1 after any change they
        // made.
        return 1;
    }

    private static List<MagicCatalog.Spell> spells(String id) {
        return pick(MagicCatalog.INSTANCE.data().spells(), id, MagicCatalog.Spell::id);
    }

    private static List<MagicCatalog.Tome> tomes(String id) {
        return pick(MagicCatalog.INSTANCE.data().tomes(), id, MagicCatalog.Tome::id);
    }

    private static List<MagicCatalog.Skill> skills(String id) {
        return pick(MagicCatalog.INSTANCE.data().skills(), id, MagicCatalog.Skill::id);
    }

    private static List<MagicCatalog.Research> projects(String id) {
        return pick(MagicCatalog.INSTANCE.data().research(), id, MagicCatalog.Research::id);
    }

    /**
     * "all" yields a copy of the whole list. Any other id yields every entry whose key equals it
     * exactly, which is an empty list when none match.
     */
    private static <T> List<T> pick(List<T> values, String id, Function<T, String> key) {
        return id.equals(ALL) ? List.copyOf(values)
                : values.stream().filter(value -> key.apply(value).equals(id)).toList();
    }

    private static Stream<String> spellIds() {
        return MagicCatalog.INSTANCE.data().spells().stream().map(MagicCatalog.Spell::id);
    }

    private static Stream<String> tomeIds() {
        return MagicCatalog.INSTANCE.data().tomes().stream().map(MagicCatalog.Tome::id);
    }

    private static Stream<String> skillIds() {
        return MagicCatalog.INSTANCE.data().skills().stream().map(MagicCatalog.Skill::id);
    }

    private static Stream<String> researchIds() {
        return MagicCatalog.INSTANCE.data().research().stream().map(MagicCatalog.Research::id);
    }

    /**
     * Parses the argument as a resource location and offers "all" ahead of the catalog ids
     * supplied when suggestions are requested.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> target(String name,
                                                                                Supplier<Stream<String>> ids) {
        return Commands.argument(name, ResourceLocationArgument.id())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                        Stream.concat(Stream.of(ALL), ids.get()), builder));
    }

    /**
     * A bare word like "all" parses with the default namespace, so "all" becomes minecraft:all and
     * is mapped back to the marker. Anything else is returned in full namespace:path form, so
     * "arcana:fire" stays "arcana:fire".
     */
    private static String id(CommandContext<CommandSourceStack> c, String name) {
        ResourceLocation value = ResourceLocationArgument.getId(c, name);
        return value.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE)
                && value.getPath().equals(ALL) ? ALL : value.toString();
    }

    /**
     * Uses the same player resolution as the registered command targets. It throws
     * CommandSyntaxException when there is no player, which line relies on.
     */
    private static ServerPlayer player(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return MagicCommandTargets.player(c);
    }

    private static void line(CommandContext<CommandSourceStack> c, Component text) {
        Component shown;
        try {
            // When a player can be resolved, the text is wrapped with that player's scoreboard
            // name so the sender sees whose build it describes.
            shown = ArcanaText.tr("arcana.command.build.target", ArcanaText.user(player(c).getScoreboardName()), text);
        } catch (CommandSyntaxException noPlayer) {
            shown = text; // console sender: no subject to name
        }
        // A separate variable is needed because the lambda can only capture an effectively final
        // local, and shown is assigned on two paths.
        Component sent = shown;
        c.getSource().sendSuccess(() -> sent, false);
    }

    /**
     * Sends the text as a failure and returns 0, the result Brigadier treats as no success, so
     * handlers can return it in one step.
     */
    private static int fail(CommandContext<CommandSourceStack> c, Component text) {
        c.getSource().sendFailure(text);
        return 0;
    }
}
