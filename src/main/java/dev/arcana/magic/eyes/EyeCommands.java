/*
 * Builds the admin command tree under /arcana eyes and implements each subcommand as a static
 * handler that reads or changes where eyes are. Ordinary eyes are tracked in EyeRegistry and
 * heavenly ones in HeavenEyeData. The give handler, the world report and the give suggestions call
 * EyeActivity.refresh before reading that state. Grant, take and release resolve their eye
 * argument through kinds, which expands "all" to every kind. Each handler returns a count as the
 * command result, or 0 when it refuses, and reports through sendSuccess or sendFailure.
 */
package dev.arcana.magic.eyes;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /arcana eyes ...} — the admin commands for eyes (permission level 2).
 */
@EventBusSubscriber(modid = "arcana")
public final class EyeCommands {
    private EyeCommands() {}

    @SubscribeEvent
    public static void register(final RegisterCommandsEvent event) {
        // The permission check sits on the eyes node, so every subcommand below inherits level 2.
        // The forms without a player argument target the executor through getPlayerOrException,
        // which throws when the source is not a player, such as the console. The boolean passed to
        // grant picks granting (true) or taking (false).
        final LiteralArgumentBuilder<CommandSourceStack> eyes = Commands.literal("eyes")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("give")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("eye", StringArgumentType.word())
                                        .suggests(EyeCommands::suggestFree)
                                        .executes(EyeCommands::give))))
                .then(Commands.literal("grant")
                        .then(Commands.argument("eye", StringArgumentType.word())
                                .suggests(EyeCommands::suggest)
                                .executes(c -> grant(c, List.of(c.getSource().getPlayerOrException()), true))
                                .then(Commands.argument("players", EntityArgument.players())
                                        .executes(c -> grant(c, EntityArgument.getPlayers(c, "players"), true)))))
                .then(Commands.literal("take")
                        .then(Commands.argument("eye", StringArgumentType.word())
                                .suggests(EyeCommands::suggest)
                                .executes(c -> grant(c, List.of(c.getSource().getPlayerOrException()), false))
                                .then(Commands.argument("players", EntityArgument.players())
                                        .executes(c -> grant(c, EntityArgument.getPlayers(c, "players"), false)))))
                .then(Commands.literal("release")
                        .then(Commands.argument("eye", StringArgumentType.word())
                                .suggests(EyeCommands::suggest)
                                .executes(EyeCommands::release)))
                .then(Commands.literal("world").executes(EyeCommands::world))
                .then(Commands.literal("list")
                        .executes(c -> list(c, c.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> list(c, EntityArgument.getPlayer(c, "player")))))
                .then(Commands.literal("rest")
                        .executes(c -> rest(c, List.of(c.getSource().getPlayerOrException())))
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(c -> rest(c, EntityArgument.getPlayers(c, "players")))));
        // Nesting under the "arcana" literal yields the full /arcana eyes ... path.
        event.getDispatcher().register(Commands.literal("arcana").then(eyes));
    }

    /** All eye ids plus the {@code all} wildcard. */
    private static CompletableFuture<Suggestions> suggest(final CommandContext<CommandSourceStack> c,
                                                          final SuggestionsBuilder builder) {
        // Only the typed text is lowercased and the ids are compared as they are. Typing "Al"
        // becomes "al" and still offers "all". An empty remainder matches every option, because
        // every string starts with "".
        final String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        if ("all".startsWith(typed)) builder.suggest("all");
        for (final Eyes.Kind kind : Eyes.ALL) {
            if (kind.id().startsWith(typed)) builder.suggest(kind.id());
        }
        return builder.buildFuture();
    }

    /**
     * Suggestions for {@code give}: the {@code random} option, its tooltip
     * telling how many eyes are free, and every eye id with a tooltip telling
     * where that eye currently is.
     */
    private static CompletableFuture<Suggestions> suggestFree(final CommandContext<CommandSourceStack> c,
                                                              final SuggestionsBuilder builder) {
        final String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        final MinecraftServer server = c.getSource().getServer();
        // refresh before reading the pool.
        EyeActivity.refresh(server);
        final EyeRegistry registry = EyeRegistry.get(server);
        final HeavenEyeData heaven = HeavenEyeData.get(server);
        // The tooltip count is the size of registry.free(), the same list that give draws from
        // when given "random".
        if ("random".startsWith(typed)) {
            builder.suggest("random", ArcanaText.tr(
                    "arcana.command.eyes.free_count", ArcanaText.num(registry.free().size())));
        }
        for (final Eyes.Kind kind : Eyes.ALL) {
            if (kind.id().startsWith(typed)) builder.suggest(kind.id(), where(server, kind, registry, heaven));
        }
        return builder.buildFuture();
    }

    /** Text telling where a registry eye currently is. */
    private static Component where(final EyeRegistry.Entry entry) {
        // An owned entry with no stored name falls back to the owner's UUID as text.
        return switch (entry.where()) {
            case FREE -> ArcanaText.tr("arcana.command.eyes.where.free");
            case OWNED -> ArcanaText.tr("arcana.command.eyes.where.carried",
                    ArcanaText.user(entry.name().isEmpty() ? String.valueOf(entry.owner()) : entry.name()));
            case LOOSE -> ArcanaText.tr("arcana.command.eyes.where.loose");
            case SUMMONING -> ArcanaText.tr("arcana.command.eyes.where.summoning");
        };
    }

    private static Component where(final MinecraftServer server, final Eyes.Kind kind,
                                   final EyeRegistry registry, final HeavenEyeData heaven) {
        // Non-heavenly kinds delegate to the registry form. Heavenly kinds read HeavenEyeData
        // instead, where SUMMONING shows as reserved for a named player rather than as plain
        // summoning.
        if (!kind.heavenly()) return where(registry.entry(kind.id()));
        final HeavenEyeData.Status status = heaven.status(kind.id());
        return switch (status.where()) {
            case FREE -> ArcanaText.tr("arcana.command.eyes.where.free");
            case OWNED -> ArcanaText.tr("arcana.command.eyes.where.carried",
                    ArcanaText.user(playerName(server, status.player())));
            case LOOSE -> ArcanaText.tr("arcana.command.eyes.where.loose");
            case SUMMONING -> ArcanaText.tr("arcana.command.eyes.where.reserved",
                    ArcanaText.user(playerName(server, status.player())));
        };
    }

    /**
     * Resolves a display name in three steps: the online player's profile name, then the server
     * profile cache, then the UUID string when there is no cache or no cached entry.
     */
    private static String playerName(final MinecraftServer server, final UUID player) {
        final ServerPlayer online = server.getPlayerList().getPlayer(player);
        if (online != null) return online.getGameProfile().getName();
        final GameProfileCache profiles = server.getProfileCache();
        return profiles == null ? player.toString()
                : profiles.get(player).map(GameProfile::getName).orElse(player.toString());
    }

    /**
     * Refreshes activity first so the registry's FREE, OWNED, LOOSE and SUMMONING states are
     * current. It then resolves the eye, refuses unless the eye is free, claims it for the target
     * and broadcasts the result.
     */
    private static int give(final CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        EyeActivity.refresh(c.getSource().getServer());
        final ServerPlayer target = EntityArgument.getPlayer(c, "player");
        final String id = StringArgumentType.getString(c, "eye");
        final Component name = target.getName();
        final EyeRegistry registry = EyeRegistry.get(c.getSource().getServer());
        final Eyes.Kind kind;
        // An empty free list is reported as a failure with result 0 rather than thrown as a syntax
        // error.
        if (id.equals("random")) {
            final List<String> free = registry.free();
            if (free.isEmpty()) {
                c.getSource().sendFailure(ArcanaText.tr("arcana.command.eyes.none_free"));
                return 0;
            }
            // nextInt(size) yields an index from 0 to size-1. With three free ids, any of index 0,
            // 1 or 2 may be picked, using the target's random source.
            kind = Eyes.get(free.get(target.getRandom().nextInt(free.size())));
        } else {
            kind = Eyes.get(id);
            // Throwing a CommandSyntaxException makes Brigadier show the message as a command
            // error instead of a normal failure line.
            if (kind == null) {
                throw new SimpleCommandExceptionType(
                        ArcanaText.tr("arcana.command.eyes.unknown", ArcanaText.user(id))).create();
            }
        }
        // Heavenly eyes skip the registry entirely and are given only while their id is still in
        // HeavenEyeData's unclaimed set. This path plays no sounds.
        if (kind.heavenly()) {
            if (!HeavenEyeData.get(target.server).unclaimed().contains(kind.id())) {
                c.getSource().sendFailure(ArcanaText.tr("arcana.command.eyes.heaven_taken"));
                return 0;
            }
            EyeService.claim(target, kind, ArcanaText.tr("arcana.command.eyes.given_you", kind.nameText()));
            c.getSource().sendSuccess(() -> ArcanaText.tr(
                    "arcana.command.eyes.gave", kind.nameText(), name), true);
            return 1;
        }
        // Only FREE lets the give go ahead. The OWNED message tells three cases apart: the target
        // already holds the eye, an owner with no stored name, and a named owner.
        final EyeRegistry.Entry entry = registry.entry(kind.id());
        final Component refusal = switch (entry.where()) {
            case FREE -> null;
            case OWNED -> target.getUUID().equals(entry.owner())
                    ? ArcanaText.tr("arcana.command.eyes.give.has_it", name, kind.nameText())
                    : entry.name().isEmpty()
                    ? ArcanaText.tr("arcana.command.eyes.give.someone_has", kind.nameText())
                    : ArcanaText.tr("arcana.command.eyes.give.other_has",
                    ArcanaText.user(entry.name()), kind.nameText());
            case LOOSE -> ArcanaText.tr("arcana.command.eyes.give.loose", kind.nameText());
            case SUMMONING -> ArcanaText.tr("arcana.command.eyes.give.summoning", kind.nameText());
        };
        if (refusal != null) {
            c.getSource().sendFailure(refusal);
            return 0;
        }
        EyeService.claim(target, kind, ArcanaText.tr("arcana.command.eyes.given_you", kind.nameText()));
        EyeService.play(target, SoundEvents.ENCHANTMENT_TABLE_USE, 0.8F, 0.8F);
        EyeService.play(target, SoundEvents.ENDER_EYE_DEATH, 0.8F, 0.9F);
        // Passing true broadcasts the success to other operators as well as the caller.
        c.getSource().sendSuccess(() -> ArcanaText.tr(
                "arcana.command.eyes.gave", kind.nameText(), name), true);
        return 1;
    }

    /**
     * Resolves the eye argument for grant, take and release. An unknown id throws here, before any
     * player is touched.
     */
    private static List<Eyes.Kind> kinds(final CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        final String id = StringArgumentType.getString(c, "eye");
        if (id.equals("all")) return Eyes.ALL;
        final Eyes.Kind kind = Eyes.get(id);
        if (kind == null) {
            throw new SimpleCommandExceptionType(
                    ArcanaText.tr("arcana.command.eyes.unknown", ArcanaText.user(id))).create();
        }
        return List.of(kind);
    }

    /**
     * Grants (or takes back) eyes. Granting an eye the player does not know
     * yet is refused, with the reason, when {@link EyeLimits} gives one.
     */
    private static int grant(final CommandContext<CommandSourceStack> c,
                             final Collection<ServerPlayer> players, final boolean give)
            throws CommandSyntaxException {
        final List<Eyes.Kind> kinds = kinds(c);
        int changed = 0;
        for (final ServerPlayer p : players) {
            for (final Eyes.Kind kind : kinds) {
                // Only a grant of an eye the player does not yet know is checked against
                // EyeLimits. Taking, and granting an eye already known, are never refused here.
                final Component why = give && !EyeService.state(p).known.contains(kind.id())
                        ? EyeLimits.refusalText(p, kind.id(), null) : null;
                if (why != null) {
                    c.getSource().sendFailure(ArcanaText.tr(
                            "arcana.command.eyes.grant.refused", p.getName(), kind.nameText(), why));
                    // A refusal skips just that player and eye pair. The remaining pairs are still
                    // processed.
                    continue;
                }
                // The counter grows only when force or take reports a change. For example, two
                // players and "all" over three kinds give at most six.
                if (give ? EyeService.force(p, kind.id()) : EyeService.take(p, kind.id())) changed++;
            }
        }
        // The count is copied into a final local so the message lambda can capture it.
        final int count = changed;
        c.getSource().sendSuccess(() -> ArcanaText.plural(
                give ? "arcana.command.eyes.granted" : "arcana.command.eyes.took", count), true);
        return changed;
    }

    /**
     * Frees eyes: a carried eye is taken from its online owner, otherwise the
     * registry entry returns to FREE; heavenly eyes are released and stripped
     * from every online carrier.
     */
    private static int release(final CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        final MinecraftServer server = c.getSource().getServer();
        final EyeRegistry registry = EyeRegistry.get(server);
        int count = 0;
        for (final Eyes.Kind kind : kinds(c)) {
            if (kind.heavenly()) {
                // Heavenly eyes add whatever HeavenEyeData.release returns. Stripping online
                // carriers afterwards does not change the count, and offline carriers are not
                // touched here.
                count += HeavenEyeData.get(server).release(kind.id());
                // strip it from every online player carrying it.
                for (final ServerPlayer player : server.getPlayerList().getPlayers()) {
                    if (EyeService.state(player).known.contains(kind.id())) {
                        EyeService.strip(player, kind.id());
                        EyeService.self(player, EyeService.state(player), ArcanaText.tr(
                                "arcana.command.eyes.released_you", kind.nameText()), false);
                    }
                }
                continue;
            }
            final EyeRegistry.Entry entry = registry.entry(kind.id());
            // Already-free eyes are neither changed nor counted.
            if (entry.where() == EyeRegistry.Where.FREE) continue;
            // Only an owned eye whose owner is online is taken through EyeService. Every other
            // non-free case is reset in the registry directly: an offline or missing owner, LOOSE
            // and SUMMONING.
            if (entry.where() == EyeRegistry.Where.OWNED && entry.owner() != null) {
                final ServerPlayer holder = server.getPlayerList().getPlayer(entry.owner());
                if (holder != null) {
                    EyeService.take(holder, kind.id());
                    count++;
                    continue;
                }
            }
            registry.free(kind.id());
            count++;
        }
        // The total is copied into a final local so the message lambda can capture it.
        final int freed = count;
        c.getSource().sendSuccess(() -> ArcanaText.plural("arcana.command.eyes.freed", freed), true);
        return freed;
    }

    /**
     * Prints where every eye currently is — carried, loose, summoning or free.
     */
    private static int world(final CommandContext<CommandSourceStack> c) {
        // Builds one multi-line message rather than many chat lines: a header, then one line per
        // kind.
        final MinecraftServer server = c.getSource().getServer();
        // refresh before reading the ledger.
        EyeActivity.refresh(server);
        final EyeRegistry registry = EyeRegistry.get(server);
        final HeavenEyeData heaven = HeavenEyeData.get(server);
        final MutableComponent report = ArcanaText.tr("arcana.command.eyes.world.header");
        int lines = 0;
        for (final Eyes.Kind kind : Eyes.ALL) {
            report.append("\n").append(ArcanaText.tr("arcana.command.eyes.world.line",
                    kind.nameText(), where(server, kind, registry, heaven)));
            lines++;
        }
        // Passing false sends the report only to the caller, without broadcasting to other
        // operators.
        c.getSource().sendSuccess(() -> report, false);
        // The result equals the number of kinds in Eyes.ALL, because every kind adds exactly one
        // line.
        return lines;
    }

    /**
     * Describes one player's eye state: the known eyes, the left and right slots, the layout and
     * the outer flag.
     */
    private static int list(final CommandContext<CommandSourceStack> c, final ServerPlayer p) {
        final EyeState s = EyeService.state(p);
        final ArrayList<Component> names = new ArrayList<>();
        // Ids that Eyes.get cannot resolve are skipped, so they appear neither in the text nor in
        // the returned count.
        for (final String id : s.known) {
            final Eyes.Kind kind = Eyes.get(id);
            if (kind != null) names.add(kind.nameText());
        }
        // The names are folded pairwise through the "more" template. For [A, B, C] this gives
        // more(more(A, B), C), and an empty list gives the "none" text.
        Component carried = names.isEmpty()
                ? ArcanaText.tr("arcana.command.eyes.list.none") : names.get(0);
        for (int i = 1; i < names.size(); i++) {
            carried = ArcanaText.tr("arcana.common.list.more", carried, names.get(i));
        }
        // Slots 0 and 1 of the set array are shown as left and right. A slot whose id does not
        // resolve to a kind is shown as the "own" text.
        final Eyes.Kind leftKind = Eyes.get(s.set[0]);
        final Eyes.Kind rightKind = Eyes.get(s.set[1]);
        final Component left = leftKind == null ? ArcanaText.tr("arcana.command.eyes.list.own")
                : leftKind.nameText();
        final Component right = rightKind == null ? ArcanaText.tr("arcana.command.eyes.list.own")
                : rightKind.nameText();
        final EyeLayouts.Layout layout = EyeLayouts.get(s.layout);
        // For a single-eye layout, spot 19 shows as column 19 % 8 = 3 and row 19 / 8 = 2.
        final Component layoutName = layout.nameText();
        // single-eye layouts also show the spot as column and row of an 8-wide grid.
        final Component line = layout.single()
                ? ArcanaText.tr("arcana.command.eyes.list.pixel", p.getName(), carried, left, right,
                layoutName, ArcanaText.num(s.spot % 8),
                ArcanaText.num(s.spot / 8))
                : ArcanaText.tr("arcana.command.eyes.list",
                p.getName(), carried, left, right, layoutName);
        // When the outer flag is set, the whole line is wrapped in the outer template rather than
        // given an extra part.
        final Component report = s.outer
                ? ArcanaText.tr("arcana.command.eyes.list.outer", line) : line;
        c.getSource().sendSuccess(() -> report, false);
        // The result counts only the resolved names, not the raw size of the known set.
        return names.size();
    }

    /**
     * Clears every eye ability cooldown for the players, then refreshes their
     * eye state with an empty message.
     */
    private static int rest(final CommandContext<CommandSourceStack> c,
                            final Collection<ServerPlayer> players) {
        // Cooldowns are cleared for every kind's ability, whether or not the player knows that
        // eye. The empty message passed to self means the refresh shows the player no text.
        for (final ServerPlayer p : players) {
            for (final Eyes.Kind kind : Eyes.ALL) ManaPool.clearCooldown(p, kind.ability());
            EyeService.self(p, EyeService.state(p), "", false);
        }
        // The reported count is the number of targeted players, not the number of cooldowns
        // cleared.
        c.getSource().sendSuccess(() -> ArcanaText.plural("arcana.command.eyes.rested", players.size()), true);
        return players.size();
    }
}
