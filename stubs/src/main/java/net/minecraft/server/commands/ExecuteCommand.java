// Stand-in for Minecraft's ExecuteCommand: /execute in <dimension> run <command> runs the command with the source moved to that dimension.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;

public class ExecuteCommand {
    // The game redirects run to the dispatcher's root; here the rest of the line is parsed and run against it.
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only in and run exist here; the game's other subcommands are absent.
        dispatcher.register(Commands.literal("execute").requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("in").then(Commands.argument("dimension", DimensionArgument.dimension())
                        .then(Commands.literal("run").then(Commands.argument("command", StringArgumentType.greedyString())
                                .executes(c -> dispatcher.execute(StringArgumentType.getString(c, "command"),
                                        c.getSource().withLevel(DimensionArgument.getDimension(c, "dimension")))))))));
    }
}
