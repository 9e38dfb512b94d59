/*
 * Registers the /cultivationdev command only when the JVM system property arcana.dev is true, and
 * requires permission level 2. Its enter, leave and info branches each act on the executing player
 * through CultivationSessions and report the result back to the source.
 */
package dev.arcana.magic.cultivation;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import dev.arcana.text.ArcanaText;

import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Dev-only commands for entering, leaving and inspecting a cultivation session. */
@EventBusSubscriber(modid = "arcana")
public final class CultivationCommands {
    private CultivationCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Boolean.getBoolean reads a system property and is true only when it equals "true",
        // ignoring case.
        if (!Boolean.getBoolean("arcana.dev")) return; // only with -Darcana.dev
        event.getDispatcher().register(Commands.literal("cultivationdev")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("enter").then(Commands.argument("tier",
                        IntegerArgumentType.integer(0, 2)).executes(c -> {
                    // getPlayerOrException throws a command exception when a non-player source
                    // such as the console runs the command, so the command fails with an error
                    // message.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    CultivationSessions.devEnter(p, IntegerArgumentType.getInteger(c, "tier"));
                    // visiting is evaluated inside the supplier, which runs after devEnter, so the
                    // message reflects the new state.
                    c.getSource().sendSuccess(() -> ArcanaText.tr("arcana.command.cultivationdev.visiting", CultivationSessions.visiting(p)), false);
                    return 1;
                })))
                .then(Commands.literal("leave").executes(c -> {
                    boolean ok = CultivationSessions.devLeave(c.getSource().getPlayerOrException());
                    c.getSource().sendSuccess(() -> ArcanaText.tr(ok
                            ? "arcana.command.cultivationdev.leaving" : "arcana.command.cultivationdev.not_cultivating"),
                            false);
                    // Returning 0 reports to Brigadier that the command had no effect when the
                    // player was not cultivating.
                    return ok ? 1 : 0;
                }))
                .then(Commands.literal("info").executes(c -> {
                    Map<String, Object> info =
                            CultivationSessions.debug(c.getSource().getPlayerOrException());
                    // The debug map is shown as its raw toString text and is not translated.
                    c.getSource().sendSuccess(() -> Component.literal(info.toString()), false);
                    return 1;
                })));
    }
}
