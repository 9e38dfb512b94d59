/*
 * Registers the operator command /arcana dimension <realm> [player]. It teleports the sender, or a
 * named player, to one of six fixed levels through RealmTravel.adminTeleport and reports the
 * outcome.
 */
package dev.arcana.magic.realms;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.arcana.text.ArcanaText;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "arcana")
public final class RealmCommands {
    private RealmCommands() {
    }

    @SubscribeEvent
    public static void register(final RegisterCommandsEvent event) {
        // Permission level 2 is checked once on the dimension node, so it covers every subcommand.
        var command = Commands.literal("dimension")
                .requires(source -> source.hasPermission(2));
        for (final var level : List.of(
                RealmTravel.HEAVEN, RealmTravel.SPIRIT, RealmTravel.CANDY,
                RealmTravel.SPACE, RealmTravel.MOON, Level.OVERWORLD)) {
            // Each subcommand is named after its key's path, so Level.OVERWORLD becomes overworld.
            // The same level is used with or without the player argument.
            command = command.then(Commands.literal(level.location().getPath())
                    .executes(context -> teleport(context, level, false))
                    .then(Commands.argument("player", EntityArgument.player())
                            .executes(context -> teleport(context, level, true))));
        }
        event.getDispatcher().register(Commands.literal("arcana").then(command));
    }

    private static int teleport(
            final CommandContext<CommandSourceStack> context,
            final ResourceKey<Level> destination,
            final boolean targeted) throws CommandSyntaxException {
        final var source = context.getSource();
        // Without a player argument the sender must itself be a player; otherwise
        // getPlayerOrException throws a command syntax error.
        final var player = targeted
                ? EntityArgument.getPlayer(context, "player")
                : source.getPlayerOrException();
        // Returns 0 to Brigadier on failure and 1 on success. The true flag also broadcasts the
        // success message to other operators and the log.
        if (!RealmTravel.adminTeleport(player, destination)) {
            source.sendFailure(ArcanaText.tr(
                    "arcana.command.dimension.failed",
                    player.getName(),
                    destination.location().toString()));
            return 0;
        }
        source.sendSuccess(() -> ArcanaText.tr(
                "arcana.command.dimension.teleported",
                player.getName(),
                destination.location().toString()), true);
        return 1;
    }
}
