/*
 * Registers the operator commands under /arcana koth and carries each one out against the shared
 * KothArena. Status, survey, on, off and free need permission level 2, while place and undo also
 * need level 3. Survey, place and undo go through run, which requires a player source and wraps
 * the placement call in Guard.always. Commands that change the arena edit its fields directly and
 * then mark it dirty so the change is saved.
 */
package dev.arcana.magic.koth;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.io.IOException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** {@code /arcana koth place|undo|survey|on|off|free|status}: operators only. */
@EventBusSubscriber(modid = "arcana")
public final class KothCommands {
    private KothCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Survey with no arguments uses the operator's own block column; otherwise both x and z
        // must be given, each limited to ±29,000,000.
        event.getDispatcher().register(Commands.literal("arcana")
                .then(Commands.literal("koth").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("status").executes(KothCommands::status))
                        .then(Commands.literal("survey")
                                .executes(context -> survey(context, null, null))
                                .then(Commands.argument("x", IntegerArgumentType.integer(-29000000, 29000000))
                                        .then(Commands.argument("z", IntegerArgumentType.integer(-29000000, 29000000))
                                                .executes(context -> survey(context,
                                                        IntegerArgumentType.getInteger(context, "x"),
                                                        IntegerArgumentType.getInteger(context, "z"))))))
                        .then(Commands.literal("place").requires(source -> source.hasPermission(3))
                                .executes(context -> run(context, KothPlacement::place)))
                        .then(Commands.literal("undo").requires(source -> source.hasPermission(3))
                                .executes(context -> run(context, KothPlacement::undo)))
                        .then(Commands.literal("on").executes(context -> active(context, true)))
                        .then(Commands.literal("off").executes(context -> active(context, false)))
                        .then(Commands.literal("free").executes(KothCommands::free))));
    }

    /**
     * A placement step allowed to throw IOException, which run turns into a message.
     */
    private interface Action { void run(ServerPlayer player) throws IOException; }

    /**
     * Returns 1 on success and 0 on failure. The one-slot array lets the lambda pass an expected
     * refusal (IllegalStateException or IOException) back out as text; if Guard.always reports
     * that the action did not complete, a generic failure message is sent instead. A source that
     * is not a player fails with the usual command exception before anything runs.
     */
    private static int run(CommandContext<CommandSourceStack> context, Action action) throws CommandSyntaxException {
        ServerPlayer operator = context.getSource().getPlayerOrException();
        Component[] refused = new Component[1];
        boolean ran = Guard.always("King of the Hill placement", operator, () -> {
            try { action.run(operator); }
            catch (IllegalStateException | IOException cannot) { refused[0] = ArcanaText.of(cannot); }
        });

        // A specific refusal takes precedence over the generic message.
        if (refused[0] != null || !ran) {
            context.getSource().sendFailure(refused[0] != null ? refused[0] : ArcanaText.tr("arcana.koth.failed"));
            return 0;
        }
        return 1;
    }

    private static int survey(CommandContext<CommandSourceStack> context, Integer x, Integer z)
            throws CommandSyntaxException {
        ServerPlayer operator = context.getSource().getPlayerOrException();
        // Boxed Integers let null mean no coordinate was given, falling back to the operator's
        // position.
        int sx = x == null ? operator.getBlockX() : x;
        int sz = z == null ? operator.getBlockZ() : z;
        // The coordinates are held in effectively final locals so the lambda can capture them.
        return run(context, player -> KothPlacement.survey(player, sx, sz));
    }

    /**
     * Always returns 1: reports either that no arena exists or its centre, dimension, running
     * state, hill situation, ban count and zone radius.
     */
    private static int status(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        KothArena arena = KingOfTheHill.arena(source.getServer());

        if (!arena.placed()) {
            source.sendSuccess(() -> ArcanaText.tr("arcana.koth.status.none"), false);
        } else {
            MinecraftServer server = source.getServer();
            Component holder = KingOfTheHill.sideName(server, arena.holder, arena.holderName);
            Component challenger = KingOfTheHill.sideName(server, arena.challenger, arena.challengerName);
            // Chooses one of four messages from which sides are set: free, being taken, held, or
            // held while being challenged; the two messages that involve a challenger include
            // progress.
            Component hill = arena.holder == null
                    ? arena.challenger == null
                    ? ArcanaText.tr("arcana.koth.status.hill.free")
                    : ArcanaText.tr("arcana.koth.status.hill.taking", challenger, arena.progress)
                    : arena.challenger == null
                    ? ArcanaText.tr("arcana.koth.status.hill.held", holder)
                    : ArcanaText.tr("arcana.koth.status.hill.held_taking", holder, challenger, arena.progress);

            source.sendSuccess(() -> ArcanaText.tr("arcana.koth.status.arena",
                    arena.centre.toShortString(), arena.dimension.location().toString(),
                    ArcanaText.tr(arena.active ? "arcana.koth.status.running" : "arcana.koth.status.off"),
                    hill, arena.bans.size(), KothArena.ZONE_RADIUS), false);
        }

        // Shown even without a placed arena; a clear survey also reports the floor it found.
        KothPlacement.Survey survey = KothPlacement.lastSurvey();
        if (survey != null) source.sendSuccess(() -> survey.clear()
                ? ArcanaText.tr("arcana.koth.status.survey.clear", survey.x(), survey.z(), survey.floor())
                : ArcanaText.tr("arcana.koth.status.survey.refused", survey.x(), survey.z()), false);
        return 1;
    }

    /**
     * Switching off also clears holder and challenger, while switching on keeps whatever state
     * remains; the true flag also sends the message to other operators.
     */
    private static int active(CommandContext<CommandSourceStack> context, boolean on) {
        KothArena arena = KingOfTheHill.arena(context.getSource().getServer());

        if (!arena.placed()) {
            context.getSource().sendFailure(ArcanaText.tr("arcana.koth.none"));
            return 0;
        }

        arena.active = on;
        if (!on) arena.clearHill();
        arena.setDirty();

        context.getSource().sendSuccess(() -> ArcanaText.tr(on ? "arcana.koth.on" : "arcana.koth.off"), true);
        return 1;
    }

    /**
     * Clears holder and challenger without changing whether the hill runs.
     */
    private static int free(CommandContext<CommandSourceStack> context) {
        KothArena arena = KingOfTheHill.arena(context.getSource().getServer());

        if (!arena.placed()) {
            context.getSource().sendFailure(ArcanaText.tr("arcana.koth.none"));
            return 0;
        }

        arena.clearHill();
        arena.setDirty();

        context.getSource().sendSuccess(() -> ArcanaText.tr("arcana.koth.freed"), true);
        return 1;
    }
}
