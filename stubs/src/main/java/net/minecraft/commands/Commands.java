// Stand-in for Minecraft's Commands: the server's command dispatcher; building it fires RegisterCommandsEvent, and typed lines run through it.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.ExecuteCommand;
import net.minecraft.server.commands.GiveCommand;
import net.minecraft.server.commands.SummonCommand;
import net.minecraft.server.commands.TeleportCommand;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;

    public enum CommandSelection {
        ALL,
        DEDICATED,
        INTEGRATED
    }

    private static final SimpleCommandExceptionType ERROR_FAILED = new SimpleCommandExceptionType(new LiteralMessage("Unknown command or insufficient permissions"));

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Only /help and these four commands exist before RegisterCommandsEvent fires; Minecraft's
     * constructor registers its whole command set, so any other vanilla command is unknown in this
     * stub.
     */
    public Commands(CommandSelection selection) {
        registerHelp();
        GiveCommand.register(dispatcher);
        SummonCommand.register(dispatcher);
        TeleportCommand.register(dispatcher);
        ExecuteCommand.register(dispatcher);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, selection));
    }

    // The host's /help: lists the usage of every command the source may use, or of the one named.
    private void registerHelp() {
        dispatcher.register(literal("help")
                .executes(context -> {
                    Map<CommandNode<CommandSourceStack>, String> usage = dispatcher.getSmartUsage(dispatcher.getRoot(), context.getSource());
                    for (String line : usage.values()) context.getSource().sendSuccess(() -> Component.literal("/" + line), false);
                    return usage.size();
                })
                .then(argument("command", StringArgumentType.greedyString()).executes(context -> {
                    ParseResults<CommandSourceStack> parse = dispatcher.parse(StringArgumentType.getString(context, "command"), context.getSource());
                    if (parse.getContext().getNodes().isEmpty()) throw ERROR_FAILED.create();
                    Map<CommandNode<CommandSourceStack>, String> usage =
                            dispatcher.getSmartUsage(parse.getContext().getNodes().getLast().getNode(), context.getSource());
                    String typed = parse.getReader().getString();
                    if (usage.isEmpty()) context.getSource().sendSuccess(() -> Component.literal("/" + typed), false);
                    for (String line : usage.values()) context.getSource().sendSuccess(() -> Component.literal("/" + typed + " " + line), false);
                    return Math.max(1, usage.size());
                })));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        command = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(command, source), command);
    }

    // Fires CommandEvent (cancellable; a handler may swap the parse), then runs the command; errors go back to the source.
    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        CommandEvent event = new CommandEvent(parse);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            if (event.getException() != null) source.sendFailure(Component.literal(String.valueOf(event.getException().getMessage())));
            return;
        }
        try {
            dispatcher.execute(event.getParseResults());
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }
}
