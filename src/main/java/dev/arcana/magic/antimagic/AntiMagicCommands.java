/*
 * Builds the /antimagic command tree during RegisterCommandsEvent and hands it to
 * MagicCommandTargets.registerBuild. Each subcommand resolves its target player through
 * MagicCommandTargets.player and works on that player's AntiMagicData soul or through AntiMagic,
 * AntiMagicPact and AntiMagicForms. The subcommands that write soul fields directly call changed()
 * so the data is saved, then call AntiMagic.sync, then reply through say. The learn branch is
 * generated from AntiMagic.TECHNIQUES, so each listed technique except devour gets its own learn
 * form.
 */
package dev.arcana.magic.antimagic;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.arcana.magic.server.MagicCommandTargets;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "arcana")
public final class AntiMagicCommands {

    /**
     * Only static handlers live here, so instances are never made.
     */
    private AntiMagicCommands() {
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        var root = Commands.literal("antimagic");

        // Status joins the player's AntiMagic debug text and the server-wide pact debug text with
        // one space, and sends them as literal text rather than a translation.
        root.then(Commands.literal("status").executes(c -> AntiMagicCommands.debug(c,
                AntiMagic.debug(AntiMagicCommands.player(c)) + " " + AntiMagicPact.debug(AntiMagicCommands.player(c).server)
        )));
        root.then(Commands.literal("become").executes(c -> {
            ServerPlayer p = AntiMagicCommands.player(c);
            AntiMagic.become(p);
            return AntiMagicCommands.say(c, "arcana.command.antimagic.become");
        }));
        // Any active anti-mage state is released before the bond is written, so whatever release
        // does to the soul comes first and MARKED is the value left stored.
        root.then(Commands.literal("mark").executes(c -> {
            ServerPlayer p = AntiMagicCommands.player(c);
            if (AntiMagic.antiMage(p)) AntiMagic.release(p);
            var data = AntiMagicData.get(p.server);
            data.soul(p.getUUID()).bond = AntiMagicData.Bond.MARKED;
            data.changed();
            AntiMagic.sync(p, true);
            // After the sync, the player's presence is refreshed through MagicServer as well.
            MagicServer.INSTANCE.presence(p);
            return AntiMagicCommands.say(c, "arcana.command.antimagic.mark");
        }));
        // The reply key depends on whether absolve reports that it did anything.
        root.then(Commands.literal("release").executes(c -> AntiMagicCommands.say(c,
                AntiMagicPact.absolve(AntiMagicCommands.player(c)) ? "arcana.command.antimagic.absolved" : "arcana.command.antimagic.nothing_to_absolve")));
        // Brigadier limits the argument to 0..3, the same range AntiMagicData clamps to on load.
        root.then(Commands.literal("stage").then(Commands.argument("stage", IntegerArgumentType.integer(0, 3))
                .executes(c -> {
                    ServerPlayer p = AntiMagicCommands.player(c);
                    var data = AntiMagicData.get(p.server);
                    data.soul(p.getUUID()).stage = IntegerArgumentType.getInteger(c, "stage");
                    data.changed();
                    AntiMagic.sync(p, true);
                    return AntiMagicCommands.say(c, "arcana.command.antimagic.stage", IntegerArgumentType.getInteger(c, "stage"));
                })));
        // The argument may be as large as 1e9, but held is capped at the current depth: with depth
        // 50, an amount of 80 stores 50, and the reply shows the rounded stored value, not the
        // typed one.
        root.then(Commands.literal("held").then(Commands.argument("amount", DoubleArgumentType.doubleArg(0, 1.0E9))
                .executes(c -> {
                    ServerPlayer p = AntiMagicCommands.player(c);
                    var data = AntiMagicData.get(p.server);
                    var soul = data.soul(p.getUUID());
                    soul.held = Math.min(soul.depth, DoubleArgumentType.getDouble(c, "amount"));
                    data.changed();
                    AntiMagic.sync(p, true);
                    return AntiMagicCommands.say(c, "arcana.command.antimagic.held", Math.round(soul.held));
                })));
        // Depth must be at least 1. Lowering it pulls held down with it to keep held within depth:
        // with held 80, depth 30 leaves held at 30.
        root.then(Commands.literal("depth").then(Commands.argument("amount", DoubleArgumentType.doubleArg(1, 1.0E9))
                .executes(c -> {
                    ServerPlayer p = AntiMagicCommands.player(c);
                    var data = AntiMagicData.get(p.server);
                    var soul = data.soul(p.getUUID());
                    soul.depth = DoubleArgumentType.getDouble(c, "amount");
                    soul.held = Math.min(soul.held, soul.depth);
                    data.changed();
                    AntiMagic.sync(p, true);
                    return AntiMagicCommands.say(c, "arcana.command.antimagic.depth", Math.round(soul.depth));
                })));
        // Triggers the pact bargain at once for the target; nothing is written here directly.
        root.then(Commands.literal("bargain").executes(c -> {
            ServerPlayer p = AntiMagicCommands.player(c);
            AntiMagicPact.bargainNow(p);
            return AntiMagicCommands.say(c, "arcana.command.antimagic.bargain");
        }));
        // A learn command for every technique except devour, generated from the list (without the "arcana:" prefix).
        for (String form : AntiMagic.TECHNIQUES.stream().filter(id -> !id.equals("arcana:devour")).map(id -> id.substring(7)).toList())
            root.then(Commands.literal("learn").then(Commands.literal(form).executes(c -> {
                ServerPlayer p = AntiMagicCommands.player(c);
                // Only a player who is already an anti-mage can learn a technique; others get a
                // refusal and nothing is changed.
                if (!AntiMagic.antiMage(p)) return AntiMagicCommands.say(c, "arcana.command.antimagic.not_anti_mage");
                // The full id is rebuilt by putting the "arcana:" prefix back on the form name
                // taken from the literal.
                boolean learned = AntiMagicForms.learn(p, "arcana:" + form, null);
                // Black form also grants devil wings, and the OR makes the reply say "learned" if
                // either of the two was new.
                if (form.equals("black_form")) learned |= AntiMagicForms.learn(p, "arcana:devil_wings", null);
                return AntiMagicCommands.say(c, learned ? "arcana.command.antimagic.learned" : "arcana.command.antimagic.already_knows", form);
            })));

        // Every subcommand is attached by this point; the finished root goes to the shared
        // registration helper.
        MagicCommandTargets.registerBuild(event, root);
    }

    /**
     * Target resolution is delegated, and any failure surfaces as the CommandSyntaxException that
     * Brigadier reports to the sender.
     */
    private static ServerPlayer player(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return MagicCommandTargets.player(c);
    }

    private static int debug(CommandContext<CommandSourceStack> c, String text) {
        // The false flag keeps the feedback from being broadcast to other operators; returning 1
        // reports one success.
        c.getSource().sendSuccess(() -> Component.literal(MagicCommandTargets.feedback(c, text)), false);
        return 1;
    }

    private static int say(CommandContext<CommandSourceStack> c, String key, Object... args) throws CommandSyntaxException {
        // The target's name always comes first, then the given arguments.
        Object[] all = new Object[args.length + 1];
        // The target is looked up again here. For example, say(c, key, 50) builds the argument
        // array [name, 50] for the translation.
        all[0] = AntiMagicCommands.player(c).getName();
        System.arraycopy(args, 0, all, 1, args.length);
        var line = ArcanaText.tr(key, all);
        // The line is built once outside the supplier, and the false flag again keeps it from
        // being broadcast.
        c.getSource().sendSuccess(() -> line, false);
        return 1;
    }
}
