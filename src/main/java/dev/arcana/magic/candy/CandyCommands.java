/*
 * Adds a developer-only command, /candydev act <critters> <act>, that makes selected candy
 * critters start a named action at once. The word is looked up in ACTS to get the action code.
 * Each selected entity is filtered by fits, so only the species that has that action reacts.
 * Matching critters stop pathing and restart their action clock through act, and the command
 * reports and returns how many began.
 */
package dev.arcana.magic.candy;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Developer commands so the critters' actions can be shown deliberately. */
@EventBusSubscriber(modid = "arcana")
public final class CandyCommands {
    /**
     * Maps each command word to the action code handed to act; a word missing here makes the
     * command return 0 with no message.
     */
    private static final Map<String, Integer> ACTS = Map.of(
            "none", CandyCritter.NONE, "sit", 1, "hop", 2,
            "taunt", 1, "nap", 1);

    private CandyCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Boolean.getBoolean reads a JVM system property, so the command exists only when the game
        // is launched with arcana.dev set to true.
        if (!Boolean.getBoolean("arcana.dev")) return;
        event.getDispatcher().register(Commands.literal("candydev")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("act")
                        .then(Commands.argument("critters", EntityArgument.entities())
                                .then(Commands.argument("act", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                List.of("none", "sit", "hop", "taunt", "nap"), builder))
                                        .executes(context -> {
                                            String act = StringArgumentType.getString(context, "act");
                                            Integer code = ACTS.get(act);
                                            if (code == null) return 0;
                                            int n = 0;
                                            for (Entity e : EntityArgument.getEntities(context, "critters")) {
                                                if (e instanceof CandyCritter critter && fits(critter, act)) {
                                                    // Halting the path first keeps a walking critter
                                                    // from moving away while the action plays.
                                                    critter.getNavigation().stop();
                                                    critter.act(code);
                                                    n++;
                                                }
                                            }
                                            // The lambda passed to sendSuccess needs an
                                            // effectively final copy of the counter.
                                            int count = n;
                                            context.getSource().sendSuccess(() -> Component.literal(
                                                    count + " critter(s) began " + act), false);
                                            return n;
                                        })))));
    }

    private static boolean fits(CandyCritter critter, String act) {
        return switch (act) {
            // Each action belongs to one species; "none" falls to the default, so any critter can
            // be reset.
            case "sit", "hop" -> critter instanceof GummyBear;
            case "taunt" -> critter instanceof GingerbreadMan;
            case "nap" -> critter instanceof Mallow;
            default -> true;
        };
    }
}
