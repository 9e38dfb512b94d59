/*
 * Registers a /wraithdev command for operators at permission level 2, and only when the arcana.dev
 * system property is true. It has two subcommands that each walk the selected entities and skip
 * any that are not a HollowWraith. The target subcommand sets each wraith's target, and the act
 * subcommand passes a word to WraithMind.force. Both report how many wraiths they affected and
 * return that count as the command result.
 */
package dev.arcana.magic.spirit;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Dev-only commands for steering hollow wraiths: set their target or force an act through
 * {@link WraithMind}.
 */
@EventBusSubscriber(modid = "arcana")
public final class WraithCommands {
    private WraithCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Boolean.getBoolean reads a JVM system property, so the command only exists when the
        // server is started with -Darcana.dev=true.
        if (!Boolean.getBoolean("arcana.dev")) return;
        event.getDispatcher().register(Commands.literal("wraithdev").requires(s -> s.hasPermission(2))
                // /wraithdev target <wraiths> <target> — set each wraith's target.
                .then(Commands.literal("target").then(Commands.argument("wraiths", EntityArgument.entities())
                        .then(Commands.argument("target", EntityArgument.entity()).executes(c -> {
                            Entity t = EntityArgument.getEntity(c, "target");
                            int n = 0;
                            // If the chosen target is not a LivingEntity, no wraith is changed, no
                            // message is sent, and the command returns 0.
                            if (t instanceof LivingEntity prey) {
                                for (Entity e : EntityArgument.getEntities(c, "wraiths")) {
                                    if (e instanceof HollowWraith w) {
                                        w.setTarget(prey);
                                        n++;
                                    }
                                }
                                // The success-message lambda needs an effectively final copy of
                                // the counter.
                                final int count = n;
                                c.getSource().sendSuccess(() -> dev.arcana.text.ArcanaText.tr(
                                        "arcana.command.wraithdev.hunt", dev.arcana.text.ArcanaText.num(count),
                                        prey.getName()), false);
                            }
                            // The command result is the number of wraiths retargeted, not the
                            // number of entities selected.
                            return n;
                        }))))
                // /wraithdev act <wraiths> <act> — force an act on each wraith.
                .then(Commands.literal("act").then(Commands.argument("wraiths", EntityArgument.entities())
                        .then(Commands.argument("act", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        java.util.List.of("shriek", "cero", "storm", "rend", "shift", "bite"), b))
                                .executes(c -> {
                                    // The suggestion list only helps with typing and is not
                                    // checked here. Any word is passed to WraithMind.force, and a
                                    // wraith counts only if force returns true.
                                    String act = StringArgumentType.getString(c, "act");
                                    int n = 0;
                                    for (Entity e : EntityArgument.getEntities(c, "wraiths"))
                                        if (e instanceof HollowWraith w && WraithMind.force(w, act)) n++;
                                    final int count = n;
                                    // Unlike the target subcommand, this message is sent even when
                                    // no wraith took the act.
                                    c.getSource().sendSuccess(() -> dev.arcana.text.ArcanaText.tr(
                                            "arcana.command.wraithdev.act", dev.arcana.text.ArcanaText.num(count),
                                            act), false);
                                    return n;
                                })))));
    }
}
