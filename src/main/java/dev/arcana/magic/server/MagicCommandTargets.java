/*
 * Builds the /arcana command tree and works out which player a command acts on. registerBuild
 * copies every subcommand of the given literal under an optional player argument, so each
 * subcommand works both on the caller and on a named player. player, explicitPlayer and feedback
 * then read that optional argument and fall back to the command source when it is absent.
 */
package dev.arcana.magic.server;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class MagicCommandTargets {
    private MagicCommandTargets() {
    }

    public static void registerBuild(RegisterCommandsEvent event, LiteralArgumentBuilder<CommandSourceStack> commands) {
        // Permission level 2 is required on both the literal and the player argument.
        commands.requires(source -> source.hasPermission(2));
        RequiredArgumentBuilder<CommandSourceStack, EntitySelector> player =
                Commands.argument("player", EntityArgument.player())
                        .requires(source -> source.hasPermission(2));
        // The children are copied before player is attached, so the player node is never copied
        // into itself. This gives both /arcana <literal> <sub> and /arcana <literal> <player>
        // <sub>.
        commands.build().getChildren().forEach(player::then);
        event.getDispatcher().register(Commands.literal("arcana").then(commands.then(player)));
    }

    public static ServerPlayer player(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer selected = explicitPlayer(context);
        // Without an explicit target the command acts on its source, and it throws if that source
        // is not a player.
        return selected == null ? context.getSource().getPlayerOrException() : selected;
    }

    public static ServerPlayer explicitPlayer(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        try {
            // Brigadier throws IllegalArgumentException when the context holds no player argument,
            // while a selector that matches no player still throws CommandSyntaxException to the
            // caller.
            return EntityArgument.getPlayer(context, "player");
        } catch (IllegalArgumentException missingTarget) {
            return null;
        }
    }

    /** Prefixes the message with the target player's name when one can be resolved. */
    public static String feedback(CommandContext<CommandSourceStack> context, String message) {
        try {
            // For example, a target named Steve and the message "reset" give "Steve: reset", and
            // when no player can be resolved the message is returned unchanged.
            return player(context).getScoreboardName() + ": " + message;
        } catch (CommandSyntaxException noPlayer) {
            return message;
        }
    }
}
