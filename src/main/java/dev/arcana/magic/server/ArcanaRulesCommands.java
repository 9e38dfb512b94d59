/*
 * Builds the operator-only `/arcana config` command tree, hands each subcommand's argument to the
 * matching ArcanaRules setter and replies to the sender. Each branch reads its argument from the
 * command context, writes it through ArcanaRules, then answers through tell or fail. Changes are
 * sent with broadcast on, while the read-only listing is not. The bare command and a successful
 * reload both end in show, which prints the current value of every setting. Success returns 1 and
 * failure returns 0, which Brigadier takes as the command's result count.
 */
package dev.arcana.magic.server;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/** Registers the `/arcana config` commands for the server rules. */
@net.neoforged.fml.common.EventBusSubscriber(modid = "arcana")
public final class ArcanaRulesCommands {
    /**
     * Holds only static command handlers, so it is never instantiated.
     */
    private ArcanaRulesCommands() {
    }

    /**
     * Called by the event bus when commands are registered, and builds the whole tree in one
     * register call.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void register(net.neoforged.neoforge.event.RegisterCommandsEvent event) {
        // Greedy string, so the rest of the input is taken as one id even if it has spaces.
        // Suggestions stream every spell id from the catalog each time they are requested, so they
        // follow catalog changes without registering again.
        var spell = net.minecraft.commands.Commands.argument("spell", StringArgumentType.greedyString())
                .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                        dev.arcana.magic.data.MagicCatalog.INSTANCE.data().spells().stream()
                                .map(dev.arcana.magic.data.MagicCatalog.Spell::id), b));
        // A second node with the same argument name "spell", so spell() reads both the same way,
        // but enable suggests only the ids that are disabled right now.
        var disabledSpell = net.minecraft.commands.Commands.argument("spell", StringArgumentType.greedyString())
                .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                        ArcanaRules.disabledSpells(), b));
        // The permission level 2 check sits on the "config" literal, so it gates every child node
        // below it, including show and reload.
        event.getDispatcher().register(net.minecraft.commands.Commands.literal("arcana")
                .then(net.minecraft.commands.Commands.literal("config")
                        .requires(s -> s.hasPermission(2))
                        .executes(ArcanaRulesCommands::show)
                        .then(net.minecraft.commands.Commands.literal("spell")
                                .then(net.minecraft.commands.Commands.literal("disable").then(spell.executes(
                                        c -> spell(c, true))))
                                .then(net.minecraft.commands.Commands.literal("enable").then(disabledSpell.executes(
                                        c -> spell(c, false)))))
                        .then(net.minecraft.commands.Commands.literal("terrain")
                                .then(net.minecraft.commands.Commands.literal("on")
                                        .executes(c -> terrain(c, true)))
                                .then(net.minecraft.commands.Commands.literal("off")
                                        .executes(c -> terrain(c, false))))
                        .then(net.minecraft.commands.Commands.literal("debris")
                                .then(net.minecraft.commands.Commands.literal("on")
                                        .executes(c -> debris(c, true)))
                                .then(net.minecraft.commands.Commands.literal("off")
                                        .executes(c -> debris(c, false))))
                        .then(net.minecraft.commands.Commands.literal("meditation")
                                .then(net.minecraft.commands.Commands.argument("multiplier",
                                                DoubleArgumentType.doubleArg(0.0, 1_000.0))
                                        .executes(c -> multiplier(c, true))))
                        .then(net.minecraft.commands.Commands.literal("insight")
                                .then(net.minecraft.commands.Commands.argument("multiplier",
                                                DoubleArgumentType.doubleArg(0.0, 1_000.0))
                                        .executes(c -> multiplier(c, false))))
                        .then(net.minecraft.commands.Commands.literal("flightSpeed")
                                .then(net.minecraft.commands.Commands.argument("multiplier",
                                                DoubleArgumentType.doubleArg(0.05, 1.0))
                                        .executes(c -> {
                                            // The argument parser has already limited the value to
                                            // 0.05 to 1.0, so it is stored with no further check.
                                            double value = DoubleArgumentType.getDouble(c, "multiplier");
                                            ArcanaRules.flightSpeedMultiplier(value);
                                            tell(c, ArcanaText.tr("arcana.command.config.flight_speed",
                                                    String.valueOf(value)), true);
                                            return 1;
                                        })))
                        .then(net.minecraft.commands.Commands.literal("allSeeingEyeRange")
                                .then(net.minecraft.commands.Commands.argument("blocks",
                                                IntegerArgumentType.integer(16, 30_000_000))
                                        .executes(c -> {
                                            int value = IntegerArgumentType.getInteger(c, "blocks");
                                            ArcanaRules.allSeeingEyeRange(value);
                                            // Re-syncs every online player after the range changes
                                            // so that connected clients get the new value at once.
                                            for (var player : c.getSource().getServer().getPlayerList().getPlayers())
                                                MagicServer.INSTANCE.sync(player, false);
                                            tell(c, ArcanaText.tr("arcana.command.config.seer_range",
                                                    ArcanaText.num(value)), true);
                                            return 1;
                                        })))
                        .then(net.minecraft.commands.Commands.literal("spellDamage")
                                .then(net.minecraft.commands.Commands.argument("percent",
                                                IntegerArgumentType.integer(0, 100))
                                        .executes(c -> {
                                            int value = IntegerArgumentType.getInteger(c, "percent");
                                            ArcanaRules.spellDamage(value);
                                            // Picks the message by value within the 0 to 100
                                            // range: 100 gives the normal text, 0 gives the
                                            // no-damage text, and anything else, such as 40, gives
                                            // the set text with "40".
                                            tell(c, value >= 100
                                                            ? ArcanaText.tr(
                                                                    "arcana.command.config.spell_damage.normal")
                                                            : value <= 0
                                                                    ? ArcanaText.tr(
                                                                            "arcana.command.config.spell_damage.none")
                                                                    : ArcanaText.tr(
                                                                            "arcana.command.config.spell_damage.set"
                                                                            , String.valueOf(value)),
                                                    true);
                                            return 1;
                                        })))
                        .then(net.minecraft.commands.Commands.literal("pvpSpellDamage")
                                .then(net.minecraft.commands.Commands.argument("percent",
                                                DoubleArgumentType.doubleArg(0.1, 100.0))
                                        .executes(c -> {
                                            double value = DoubleArgumentType.getDouble(c, "percent");
                                            ArcanaRules.pvpSpellDamage(value);
                                            // Only exactly 100.0 gives the full text. Otherwise
                                            // the message reads the stored value back through
                                            // pvpSpellDamage() and formats it with
                                            // ArcanaRules.percent, so it shows what was stored
                                            // rather than the raw argument.
                                            tell(c, value >= 100.0
                                                            ? ArcanaText.tr(
                                                                    "arcana.command.config.pvp_spell_damage.full")
                                                            : ArcanaText.tr(
                                                                    "arcana.command.config.pvp_spell_damage.set",
                                                                    ArcanaRules.percent(
                                                                            ArcanaRules.pvpSpellDamage())),
                                                    true);
                                            return 1;
                                        })))
                        .then(net.minecraft.commands.Commands.literal("reload").executes(c -> {
                            // Runs ArcanaRules.load through Guard.always. When that reports false,
                            // the sender gets a failure that names the settings file. On success
                            // the reloaded values are printed through show.
                            if (!Guard.always("Arcana server settings", ArcanaRules::load))
                                return fail(c, ArcanaText.tr("arcana.command.config.reload_failed",
                                        ArcanaRules.file().toString()));
                            return show(c);
                        })))
        );
    }

    /**
     * Lists every setting to the sender alone (broadcast off). The title uses only the file name,
     * not the full path. The disabled-spell list comes first, then damage, terrain and debris,
     * gains, flight speed and range.
     */
    private static int show(CommandContext<CommandSourceStack> c) {
        Set<String> off = ArcanaRules.disabledSpells();
        tell(c, ArcanaText.tr("arcana.command.config.show.title", ArcanaRules.file().getFileName().toString()),
                false);
        // Starts as null so an empty set can be told apart. Each id is folded into the previous
        // component through the list template, so {a, b, c} becomes more(more(a, b), c), in the
        // set's iteration order.
        Component listed = null;
        for (String id : off) {
            var entry = ArcanaText.tr("arcana.command.config.show.disabled_entry", ArcanaText.spell(id), id);
            listed = listed == null ? entry : ArcanaText.tr("arcana.common.list.more", listed, entry);
        }
        tell(c, listed == null
                ? ArcanaText.tr("arcana.command.config.show.disabled_none")
                : ArcanaText.tr("arcana.command.config.show.disabled", listed), false);
        tell(c, ArcanaText.tr("arcana.command.config.show.spell_damage",
                String.valueOf(ArcanaRules.spellDamage())), false);
        tell(c, ArcanaText.tr("arcana.command.config.show.pvp_spell_damage",
                ArcanaRules.percent(ArcanaRules.pvpSpellDamage())), false);
        tell(c, ArcanaText.tr("arcana.command.config.show.terrain", onOff(ArcanaRules.terrain()),
                onOff(ArcanaRules.debris())), false);
        tell(c, ArcanaText.tr("arcana.command.config.show.gains",
                String.valueOf(ArcanaRules.meditationGainMultiplier()),
                String.valueOf(ArcanaRules.insightGainMultiplier())), false);
        tell(c, ArcanaText.tr("arcana.command.config.show.flight_speed",
                String.valueOf(ArcanaRules.flightSpeedMultiplier())), false);
        tell(c, ArcanaText.tr("arcana.command.config.show.seer_range",
                ArcanaText.num(Math.round(ArcanaRules.allSeeingEyeRange()))), false);
        return 1;
    }

    /**
     * Maps a flag to the translated on or off word used in the terrain line.
     */
    private static Component onOff(boolean on) {
        return ArcanaText.tr(on ? "arcana.command.config.on" : "arcana.command.config.off");
    }

    /**
     * Handles both disable (off true) and enable (off false). The id is normalized before it is
     * looked up and stored.
     */
    private static int spell(CommandContext<CommandSourceStack> c, boolean off) {
        String id = ArcanaRules.normalize(StringArgumentType.getString(c, "spell"));
        // Only disabling checks the catalog, so an id that has left the catalog can still be
        // enabled again.
        if (off && dev.arcana.magic.data.MagicCatalog.INSTANCE.spell(id) == null)
            return fail(c, ArcanaText.tr("arcana.command.config.unknown_spell", id));
        // A false result from disable is reported as already disabled or not disabled, depending
        // on the direction.
        if (!ArcanaRules.disable(id, off))
            return fail(c, ArcanaText.tr(
                    off ? "arcana.command.config.already_disabled" : "arcana.command.config.not_disabled",
                    ArcanaText.spell(id)));
        tell(c, ArcanaText.tr(off
                ? "arcana.command.config.now_disabled"
                : "arcana.command.config.enabled_again", ArcanaText.spell(id)), true);
        return 1;
    }

    /**
     * Stores the terrain flag and broadcasts the matching on or off message.
     */
    private static int terrain(CommandContext<CommandSourceStack> c, boolean on) {
        ArcanaRules.terrain(on);
        tell(c, ArcanaText.tr(on
                ? "arcana.command.config.terrain.on"
                : "arcana.command.config.terrain.off"), true);
        return 1;
    }

    /**
     * Stores the debris flag whatever the terrain setting is. The extra notice below goes only to
     * the sender.
     */
    private static int debris(CommandContext<CommandSourceStack> c, boolean on) {
        ArcanaRules.debris(on);
        tell(c, ArcanaText.tr(on
                        ? "arcana.command.config.debris.on"
                        : "arcana.command.config.debris.off"),
                true);
        // Tell the sender that debris stays held while terrain is off.
        if (on && !ArcanaRules.terrain()) tell(c,
                ArcanaText.tr("arcana.command.config.debris.held"), false);
        return 1;
    }

    /**
     * Shared by the meditation and insight nodes. Both name their argument "multiplier" and limit
     * it to 0 to 1000, and the flag chooses which setter and message to use.
     */
    private static int multiplier(CommandContext<CommandSourceStack> c, boolean meditation) {
        double value = DoubleArgumentType.getDouble(c, "multiplier");
        if (meditation) ArcanaRules.meditationGainMultiplier(value);
        else ArcanaRules.insightGainMultiplier(value);
        tell(c, ArcanaText.tr(meditation
                        ? "arcana.command.config.meditation_gain"
                        : "arcana.command.config.insight_gain",
                String.valueOf(value)), true);
        return 1;
    }

    /**
     * Wraps sendSuccess, which takes a supplier of the message. The broadcast flag is passed
     * through as given.
     */
    private static void tell(CommandContext<CommandSourceStack> c, Component text,
                             boolean broadcast) {
        c.getSource().sendSuccess(() -> text, broadcast);
    }

    /**
     * Sends the message as a failure and returns 0 so the command counts as not having succeeded.
     */
    private static int fail(CommandContext<CommandSourceStack> c, Component text) {
        c.getSource().sendFailure(text);
        return 0;
    }
}
