/*
 * Registers the /shadowtrainingdev tree during command registration, but only when the JVM system
 * property arcana.dev is true; otherwise the command does not exist at all. Every subcommand acts
 * on the player who runs it, hands the work to TrainingSessions and reports the outcome in chat.
 */
package dev.arcana.magic.arts.shadowtraining;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /shadowtrainingdev} - dev-only tooling, registered only when the {@code arcana.dev}
 * system property is set; permission 2.
 * <ul>
 *   <li>{@code ready} — clear the cooldown.</li>
 *   <li>{@code ends <seconds>} — make the running session end in that many seconds.</li>
 *   <li>{@code age <minutes>} — make the running session that many minutes older.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "arcana")
public final class ShadowTrainingCommands {
    private ShadowTrainingCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Boolean.getBoolean is true only for the property value "true", ignoring case; an unset
        // or any other value leaves the command unregistered.
        if (!Boolean.getBoolean("arcana.dev")) return;
        event.getDispatcher().register(Commands.literal("shadowtrainingdev")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("ready").executes(c -> {
                    // getPlayerOrException fails the command when it is run from the console or a
                    // command block, so only a player can clear their own cooldown.
                    TrainingSessions.clearCooldown(c.getSource().getPlayerOrException());
                    c.getSource().sendSuccess(() -> Component.literal("Shadow Training is ready."), false);
                    return 1;
                }))
                .then(Commands.literal("ends")
                        .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 600)).executes(c -> {
                            int seconds = IntegerArgumentType.getInteger(c, "seconds");
                            // Seconds become ticks here: the 1 to 600 range gives 20 to 12000
                            // ticks, so 30 s becomes 600 ticks. shorten returns false when the
                            // player has no running session.
                            boolean ok = TrainingSessions.shorten(
                                    c.getSource().getPlayerOrException(), seconds * 20);
                            c.getSource().sendSuccess(() -> Component.literal(
                                    ok ? "The session ends in " + seconds + " s." : "Not training."), false);
                            // Returning 0 tells Brigadier the command did nothing, even though a
                            // "Not training." message is still sent.
                            return ok ? 1 : 0;
                        })))
                .then(Commands.literal("age")
                        .then(Commands.argument("minutes", IntegerArgumentType.integer(1, 60)).executes(c -> {
                            int minutes = IntegerArgumentType.getInteger(c, "minutes");
                            boolean ok = TrainingSessions.age(
                                    c.getSource().getPlayerOrException(), minutes);
                            c.getSource().sendSuccess(() -> Component.literal(
                                    ok ? "The session is " + minutes + " min older." : "Not training."), false);
                            return ok ? 1 : 0;
                        }))));
    }
}
