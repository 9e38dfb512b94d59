/*
 * Registers the /rift command tree and turns each subcommand into a call on RiftTravel for the
 * executing player, then reports the outcome to the command source. Slot arguments are typed 1 to
 * 24 and shifted to zero-based indices before dispatch, while the follow and invade branches pass
 * -1 because they have no slot. Every executing path goes through run, which runs the action under
 * Guard and turns IllegalStateException or IllegalArgumentException into a refusal. It then wraps
 * the success text or the refusal in feedback that names the player. show and abort build their
 * own messages from RiftTravel, RiftTravelData and RiftPassages state.
 */
package dev.arcana.magic.rifttravel;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.arcana.magic.server.MagicCommandTargets;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Player commands for Rift Travel.
 */
@EventBusSubscriber(modid = "arcana")
public final class RiftTravelCommands {

    private RiftTravelCommands() {
    }

    /** Resolves a player name to a UUID string, online first, then the profile cache. */
    private static String owner(ServerPlayer player, String name) {
        ServerPlayer online = player.server.getPlayerList().getPlayerByName(name);
        if (online != null) return online.getUUID().toString();
        GameProfileCache cache = player.server.getProfileCache();
        // A null profile cache counts as a miss, so the name then falls through to the
        // unknown-player refusal below.
        Optional<GameProfile> cached = cache == null
                ? Optional.empty()
                : cache.get(name);
        // The name is resolved here, inside run's action, so an unknown player stops invade before
        // RiftTravel.act is reached.
        return cached.map(profile -> profile.getId().toString())
                .orElseThrow(() -> Refusal.of(
                        "arcana.command.rift.unknown_player", ArcanaText.user(name)));
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // name has two forms: slot alone runs rename with empty text, and slot plus text renames
        // with that text. The greedy string argument swallows the rest of the input, so it can
        // only come last.
        MagicCommandTargets.registerBuild(event, Commands.literal("rift")
                .then(Commands.literal("show")
                        .executes(c -> run(c, RiftTravelCommands::show)))
                .then(Commands.literal("save")
                        .then(slot().executes(c -> act(c, "save", ""))))
                .then(Commands.literal("import")
                        .then(slot()
                                .then(Commands.argument("text", StringArgumentType.greedyString())
                                        .executes(c -> act(c, "import",
                                                StringArgumentType.getString(c, "text"))))))
                .then(Commands.literal("name")
                        .then(slot().executes(c -> act(c, "rename", ""))
                                .then(Commands.argument("text", StringArgumentType.greedyString())
                                        .executes(c -> act(c, "rename",
                                                StringArgumentType.getString(c, "text"))))))
                .then(Commands.literal("clear")
                        .then(slot().executes(c -> act(c, "clear", ""))))
                .then(Commands.literal("follow")
                        .then(Commands.literal("anyone").executes(c -> act(c, "follow", "anyone", -1)))
                        .then(Commands.literal("allies").executes(c -> act(c, "follow", "allies", -1)))
                        .then(Commands.literal("none").executes(c -> act(c, "follow", "none", -1))))
                .then(Commands.literal("travel")
                        .then(slot().executes(c -> act(c, "travel", ""))))
                .then(Commands.literal("invade")
                        .then(Commands.argument("owner", StringArgumentType.word())
                                .executes(c -> run(c, p -> RiftTravel.act(p, "invade", -1,
                                        owner(p, StringArgumentType.getString(c, "owner")))))))
                .then(Commands.literal("abort")
                        .executes(c -> run(c, RiftTravelCommands::abort))));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, Integer> slot() {
        // The 1 to 24 range matches RiftTravelData's 24 zero-based slots once act subtracts one;
        // for example, slot 24 becomes index 23.
        return Commands.argument("slot", IntegerArgumentType.integer(1, 24));
    }

    private static int act(CommandContext<CommandSourceStack> c, String action, String text)
            throws CommandSyntaxException {
        // Converts the player-facing slot to an index: "rift travel 1" dispatches index 0.
        int slot = IntegerArgumentType.getInteger(c, "slot") - 1;
        return act(c, action, text, slot);
    }

    /**
     * The follow branches call this directly with slot -1, and the follow mode travels in text
     * rather than in a slot.
     */
    private static int act(CommandContext<CommandSourceStack> c, String action, String text, int slot)
            throws CommandSyntaxException {
        return run(c, p -> RiftTravel.act(p, action, slot, text));
    }

    private static int run(CommandContext<CommandSourceStack> c, Action action)
            throws CommandSyntaxException {
        var player = MagicCommandTargets.player(c);
        // One-element arrays let the lambda passed to Guard.run hand its outcome back, since a
        // lambda cannot assign captured locals.
        Component[] result = new Component[1];
        Component[] refusal = new Component[1];
        // A false return from Guard.run means the action did not complete, and only the generic
        // unavailable message is shown.
        boolean ran = Guard.run("Rift Travel (menu)", player, () -> {
            try {
                result[0] = action.apply(player);
            } catch (IllegalStateException | IllegalArgumentException denied) {
                refusal[0] = RiftTravel.refusal(denied);
            }
        });
        if (!ran) {
            c.getSource().sendFailure(ArcanaText.tr("arcana.command.rift.unavailable"));
            return 0;
        }
        // The refusal is checked before the result, and returning 0 tells Brigadier the command
        // failed.
        if (refusal[0] != null) {
            c.getSource().sendFailure(feedback(c, refusal[0]));
            return 0;
        }
        // A blank result from the action is replaced by the generic done message, so success
        // always prints something.
        Component message = ArcanaText.blank(result[0])
                ? ArcanaText.tr("arcana.command.rift.done") : result[0];
        // The message is built lazily by the supplier, and false keeps it from being broadcast to
        // other operators.
        c.getSource().sendSuccess(() -> feedback(c, message), false);
        return 1;
    }

    private static Component feedback(CommandContext<CommandSourceStack> c, Component message) {
        // Re-resolves the player to name them in the feedback; if that lookup fails, the bare
        // message is returned instead.
        try {
            return ArcanaText.tr("arcana.command.rift.feedback",
                    MagicCommandTargets.player(c).getName(), message);
        } catch (CommandSyntaxException noPlayer) {
            return message;
        }
    }

    /**
     * Functional shape shared by show, abort and the RiftTravel.act lambdas; run converts this
     * type's denial exceptions into refusals.
     */
    private interface Action {
        Component apply(ServerPlayer player);
    }

    private static Component show(ServerPlayer player) {
        Map<String, Object> debug = RiftTravel.debug(player);
        RiftTravelData data = RiftTravelData.of(player);
        int capacity = RiftTravel.capacity(player);
        // Tier 1 or higher selects the master header, otherwise the practiced one. The cooldown is
        // passed through String.valueOf, so a missing entry prints "null".
        MutableComponent text = Component.empty().append(ArcanaText.tr(
                RiftTravel.tier(player) >= 1 ? "arcana.command.rift.show.master" : "arcana.command.rift.show.practiced",
                ArcanaText.num(RiftTravel.level(player)), ArcanaText.num(capacity),
                data.follow().id(), String.valueOf(debug.get("cooldown"))));
        for (RiftTravelData.Mark mark : data.marks()) {
            // A mark at or beyond the current capacity is kept but sealed. For example, with
            // capacity 3, the mark at index 3 (slot 4) is sealed.
            boolean sealed = mark.index() >= capacity;
            // Picks one of four keys from the sealed and imported flags, with the
            // sealed-and-imported case tested first.
            String key = sealed && mark.imported()
                    ? "arcana.command.rift.show.mark_sealed_imported"
                    : sealed
                    ? "arcana.command.rift.show.mark_sealed"
                    : (mark.imported()
                    ? "arcana.command.rift.show.mark_imported" : "arcana.command.rift.show.mark_plain");
            // Shows the one-based slot. Surface marks print "x ~ z" with no height, others print
            // "x y z", each to one decimal. Locale.ROOT keeps the decimal point the same on every
            // server locale.
            text.append("\n ").append(ArcanaText.tr(key,
                    ArcanaText.num(mark.index() + 1), RiftTravel.displayText(mark),
                    mark.dimension(),
                    String.format(Locale.ROOT, mark.surface() ? "%.1f ~ %.1f" : "%.1f %.1f %.1f",
                            mark.surface()
                                    ? new Object[]{mark.x(), mark.z()}
                                    : new Object[]{mark.x(), mark.y(), mark.z()})));
        }
        if (data.marks().isEmpty()) text.append("\n ").append(ArcanaText.tr("arcana.command.rift.show.none"));
        // The plan, passage and pair lines appear only when the debug map holds a non-null entry
        // for them.
        if (debug.get("plan") != null) text.append("\n ").append(
                ArcanaText.tr("arcana.command.rift.show.plan", String.valueOf(debug.get("plan"))));
        if (debug.get("passage") != null) text.append("\n ").append(
                ArcanaText.tr("arcana.command.rift.show.passage", String.valueOf(debug.get("passage"))));
        if (debug.get("pair") != null) text.append("\n ").append(
                ArcanaText.tr("arcana.command.rift.show.pair", String.valueOf(debug.get("pair"))));
        return text;
    }

    private static Component abort(ServerPlayer player) {
        // The checks run in order: drop a pending plan first, then try to turn back an active
        // passage. A passage that can no longer be aborted gives too_late, and anything else gives
        // nothing.
        if (RiftTravel.cancelPlan(player)) return ArcanaText.tr("arcana.command.rift.dropped");
        if (RiftPassages.abortNow(player)) return ArcanaText.tr("arcana.command.rift.turned_back");
        if (RiftTravel.inPassage(player)) throw Refusal.of("arcana.command.rift.too_late");
        throw Refusal.of("arcana.command.rift.nothing");
    }
}
