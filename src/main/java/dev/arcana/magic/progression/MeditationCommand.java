/*
 * Registers /arcana meditate, which needs permission level 2 and starts meditation through
 * SkillTraining for the sender or for selected players. meditate walks the players, skips any
 * already focusing, calls SkillTraining.focus under Guard.always and captures an
 * IllegalStateException as the refusal reason. Success is judged afterwards by
 * SkillTraining.focusing, and the command returns how many players started.
 */
package dev.arcana.magic.progression;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Permission-guarded {@code /arcana meditate} command that starts meditation for players. */
@EventBusSubscriber(modid = "arcana")
public final class MeditationCommand {
    public static final String FEATURE = "Meditation command";

    private MeditationCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The bare form targets the source's own player and fails for non-player sources; the
        // players argument form accepts any selector that resolves to players.
        event.getDispatcher().register((LiteralArgumentBuilder<CommandSourceStack>) Commands.literal("arcana")
                .then(Commands.literal("meditate")
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> meditate(context, List.of(context.getSource().getPlayerOrException())))
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(context -> meditate(context, EntityArgument.getPlayers(context, "players"))))));
    }

    private static int meditate(CommandContext<CommandSourceStack> context, Collection<ServerPlayer> players) {
        CommandSourceStack source = context.getSource();
        int started = 0;
        for (ServerPlayer player : players) {
            var name = player.getName();
            // Players already meditating get an unbroadcast note and are not counted.
            if (SkillTraining.focusing(player)) {
                source.sendSuccess(() -> ArcanaText.tr("arcana.command.meditate.already", name), false);
                continue;
            }
            // A one-element array lets the lambda record the refusal, since captured locals must
            // be effectively final.
            final Component[] refusal = {null};
            Guard.always("Meditation command", player, () -> {
                try {
                    SkillTraining.focus(player);
                } catch (IllegalStateException cannot) {
                    refusal[0] = ArcanaText.of(cannot);
                }
            });
            // State is re-checked instead of trusting the absence of an exception, so a focus call
            // that returns without starting still counts as a failure.
            if (SkillTraining.focusing(player)) {
                started++;
                // Started messages are broadcast to other operators; the already-meditating note
                // is not.
                source.sendSuccess(() -> ArcanaText.tr("arcana.command.meditate.started", name), true);
            } else {
                source.sendFailure(refusal[0] == null
                        ? ArcanaText.tr("arcana.command.meditate.cannot", name)
                        : ArcanaText.tr("arcana.command.meditate.cannot_because", name, refusal[0]));
            }
        }
        // Brigadier takes the returned count as the command result, so 0 means nobody started.
        return started;
    }
}
