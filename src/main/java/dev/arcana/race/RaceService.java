/*
 * Takes race-menu actions from clients, handles the administrator race commands and keeps each
 * player's menu state in step with the server's race data. A menu action is throttled, applied to
 * RaceData, then followed by RacePassives.apply, RacePackets.sync and syncOwner, in that order.
 * Login, respawn and dimension changes run the same three steps, and a poll every 20 ticks resends
 * the menu state when it has changed. Two static maps keyed by player UUID hold the throttle times
 * and the last menu state sent; both are emptied on logout and when the server stops.
 */
package dev.arcana.race;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.arcana.magic.server.MagicCommandTargets;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Owns server authority and synchronization for the race menu. */
@EventBusSubscriber(modid = "arcana")
public final class RaceService {
    /**
     * Tick of each player's last accepted throttled request. It is written before the action runs,
     * so a refused or failing action still starts the 4-tick wait.
     */
    private static final Map<UUID, Integer> requests = new HashMap<>();
    /**
     * Last menu state sent to each player, always stored without a message, so the poll in tick
     * resends only when the race data changes and not because a message was shown.
     */
    private static final Map<UUID, RacePackets.State> sent = new HashMap<>();

    private RaceService() {
    }

    /** Builds the owner state without a message. */
    public static RacePackets.State ownerState(ServerPlayer player) {
        // This message-less form is what sent stores and what tick compares against.
        return ownerState(player, Component.empty(), false);
    }

    /** Builds the owner state carrying the given menu message; a null message becomes empty. */
    private static RacePackets.State ownerState(ServerPlayer player, Component message, boolean error) {
        RaceData race = RaceData.get(player.server);
        RaceData.Character character = race.character(player.getUUID());
        // Existence from the magic profile is clamped at zero before it goes into the state.
        return new RacePackets.State(character.race(), character.active(), character.blood(),
                Math.max(0, MagicServer.INSTANCE.profile(player).existence()), message == null ? Component.empty() : message,
                error, character.variant(), RaceEvolutions.progress(player));
    }

    /**
     * Sends the state with its message but records the message-less form. If the sent object
     * itself were stored, the next poll would differ on the message alone and resend a blank
     * state, wiping the message from the menu.
     */
    public static void syncOwner(ServerPlayer player, Component message, boolean error) {
        RacePackets.State state = ownerState(player, message, error);
        PacketDistributor.sendToPlayer(player, state);
        sent.put(player.getUUID(), ownerState(player));
    }

    /**
     * REFRESH and ABILITY return before the throttle. Every other action is throttled, checked for
     * a living, non-spectator player and applied. On success the passives, the race sync and a
     * confirmation follow; an IllegalArgumentException or IllegalStateException instead sends only
     * the error message to the menu.
     */
    public static void request(ServerPlayer player, RacePackets.Request request) {
        if (request.action() == RacePackets.Action.REFRESH) {
            syncOwner(player, Component.empty(), false);
            return;
        }
        // Ability requests are handled by RaceAbilities and skip the request throttle.
        if (request.action() == RacePackets.Action.ABILITY) {
            RaceAbilities.request(player, request.target());
            return;
        }
        int now = player.server.getTickCount();
        // The default of now - 4 lets a player's first request through, since the difference of 4
        // is not below 4. If the last accepted request was at tick 100, requests at ticks 101 to
        // 103 get the wait message as an error and tick 104 passes.
        if (now - requests.getOrDefault(player.getUUID(), now - 4) < 4) {
            syncOwner(player, ArcanaText.tr("arcana.race_menu.wait"), true);
            return;
        }
        requests.put(player.getUUID(), now);
        try {
            if (!player.isAlive() || player.isSpectator()) {
                throw Refusal.of("arcana.race_menu.not_alive");
            }
            RaceData race = RaceData.get(player.server);
            // The message is built from the stored result so the displayed name matches the applied form.
            Component message = switch (request.action()) {
                case CHOOSE -> {
                    String raw = request.target();
                    String variant = "";
                    // The target carries the race id and an optional form as "id#form", split at
                    // the first '#'. For example, "ns:path#x" gives race "ns:path" and variant
                    // "x", and a target without '#' gives an empty variant.
                    int cut = raw.indexOf('#');
                    if (cut >= 0) {
                        variant = raw.substring(cut + 1);
                        raw = raw.substring(0, cut);
                    }
                    // ResourceLocation.tryParse returns null for a string that is not a valid id,
                    // and that value is passed to choose unchanged.
                    race.choose(player.getUUID(), ResourceLocation.tryParse(raw), variant);
                    RaceData.Character chosen = race.character(player.getUUID());
                    RaceCatalog.Definition definition = RaceCatalog.find(chosen.race());
                    yield chosen.variant().isEmpty()
                            ? ArcanaText.tr("arcana.race_menu.chosen", definition.nameText())
                            : ArcanaText.tr("arcana.race_menu.chosen_form",
                            definition.nameText(), RaceCatalog.elementText(chosen.variant()));
                }
                case PASSIVES -> {
                    race.passives(player.getUUID(), request.enabled());
                    yield ArcanaText.tr(request.enabled() ? "arcana.race_menu.passives_on"
                            : "arcana.race_menu.passives_off");
                }
                case EVOLVE -> {
                    RaceEvolutions.evolve(player, ResourceLocation.tryParse(request.target()));
                    // The race is read after evolve has run, so the message names the race the
                    // player now has.
                    yield ArcanaText.tr("arcana.race_menu.evolved",
                            RaceCatalog.find(race.character(player.getUUID()).race()).nameText());
                }
                // Any other action ends up in the catch below and reaches the player as an error
                // message.
                default -> throw new IllegalArgumentException("Unknown race action.");
            };
            // These run only after the switch has completed, so a failed action changes neither
            // the passives nor what clients see.
            RacePassives.apply(player);
            RacePackets.sync(player);
            syncOwner(player, message, false);
        } catch (IllegalArgumentException | IllegalStateException failure) {
            syncOwner(player, ArcanaText.of(failure), true);
        }
    }

    /**
     * Needs permission level 2 and a player on the source's own server. A null race, as the clear
     * command passes, goes straight to RaceData.preview. Only the race sync is sent, not the
     * owner's menu state.
     */
    public static void preview(CommandSourceStack source, ServerPlayer observer, ResourceLocation race) {
        if (!source.hasPermission(2)) {
            throw new SecurityException("Race previews require an administrator.");
        }
        if (source.getServer() != observer.server) {
            throw new IllegalArgumentException("Player belongs to another server.");
        }
        RaceData.get(observer.server).preview(observer.getUUID(), race);
        RacePackets.sync(observer);
    }

    public static void setRace(CommandSourceStack source, ServerPlayer target, ResourceLocation race) {
        // For a race with elemental forms the first entry of RaceCatalog.ELEMENTS becomes the
        // variant; any other race gets an empty variant.
        setRace(source, target, race, RaceCatalog.needsVariant(race) ? RaceCatalog.ELEMENTS.get(0) : "");
    }

    public static void setRace(CommandSourceStack source, ServerPlayer target, ResourceLocation race, String variant) {
        if (!source.hasPermission(2)) {
            throw new SecurityException("Changing races requires an administrator.");
        }
        if (source.getServer() != target.server) {
            throw new IllegalArgumentException("Player belongs to another server.");
        }
        // Writing through setRace, then applying passives and syncing, follows the same order as a
        // menu choice.
        RaceData.get(target.server).setRace(target.getUUID(), race, variant);
        RacePassives.apply(target);
        RacePackets.sync(target);
        // The confirmation names only the race, even when a variant was set.
        syncOwner(target, ArcanaText.tr("arcana.race_menu.chosen", RaceCatalog.find(race).nameText()), false);
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Builds race set <race> [element], race preview <race>, and race reset, alpha, clear and
        // status. Each branch resolves its player with MagicCommandTargets.player, and the tree is
        // registered through MagicCommandTargets.registerBuild.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("race");
        LiteralArgumentBuilder<CommandSourceStack> set = Commands.literal("set");
        for (RaceCatalog.Definition race : RaceCatalog.ALL) {
            // The literal is the id's path alone, so two races whose ids differ only in namespace
            // would produce the same literal.
            LiteralArgumentBuilder<CommandSourceStack> value = Commands.literal(race.id().getPath())
                    .executes(c -> {
                        ServerPlayer target = MagicCommandTargets.player(c);
                        setRace(c.getSource(), target, race.id());
                        c.getSource().sendSuccess(() -> ArcanaText.tr("arcana.command.race.set",
                                target.getName(), race.nameText()), true);
                        return 1;
                    });
            // Races with elemental forms take the element as a further literal.
            if (RaceCatalog.needsVariant(race.id())) {
                for (String variant : RaceCatalog.ELEMENTS) {
                    value.then(Commands.literal(variant)
                            .executes(c -> {
                                ServerPlayer target = MagicCommandTargets.player(c);
                                setRace(c.getSource(), target, race.id(), variant);
                                c.getSource().sendSuccess(() -> ArcanaText.tr("arcana.command.race.set_form",
                                        target.getName(), race.nameText(), Component.literal(variant)), true);
                                return 1;
                            }));
                }
            }
            set.then(value);
            // The alias reuses value's base executor, so it runs the same command as the plain
            // race literal and has no element literals of its own.
            if (race.id().equals(RaceCatalog.WOLF.id())) {
                // Alias for the wolf race.
                set.then(Commands.literal("wolfkin").executes(value.getCommand()));
            }
        }
        root.then(set);
        LiteralArgumentBuilder<CommandSourceStack> preview = Commands.literal("preview");
        for (RaceCatalog.Definition race : RaceCatalog.ALL) {
            preview.then(Commands.literal(race.id().getPath())
                    .executes(c -> {
                        ServerPlayer observer = MagicCommandTargets.player(c);
                        preview(c.getSource(), observer, race.id());
                        c.getSource().sendSuccess(() -> ArcanaText.tr("arcana.command.race.preview",
                                race.nameText(), observer.getName()), true);
                        return 1;
                    }));
        }
        root.then(preview);
        root.then(Commands.literal("reset").executes(c -> {
            // The target is resolved before the permission check runs.
            ServerPlayer target = MagicCommandTargets.player(c);
            // Resetting is held to the same administrative bar as setting a race.
            if (!c.getSource().hasPermission(2)) {
                throw new SecurityException("Resetting races requires an administrator.");
            }
            RaceData.get(target.server).reset(target.getUUID());
            RacePassives.apply(target);
            RacePackets.sync(target);
            syncOwner(target, ArcanaText.tr("arcana.race_menu.reset"), false);
            c.getSource().sendSuccess(() -> ArcanaText.tr("arcana.command.race.reset",
                    target.getName()), true);
            return 1;
        }));
        root.then(Commands.literal("alpha").executes(c -> {
            ServerPlayer target = MagicCommandTargets.player(c);
            if (!c.getSource().hasPermission(2)) {
                throw new SecurityException("Summoning the Alpha requires an administrator.");
            }
            // When the hunt cannot start, the feedback says there was no room instead of reporting a summon.
            boolean said = AlphaHunt.start(target);
            // AlphaHunt.start reports whether the hunt began, and the command returns 0 rather
            // than 1 when it did not.
            c.getSource().sendSuccess(() -> said
                    ? ArcanaText.tr("arcana.command.race.alpha", target.getName())
                    : ArcanaText.tr("arcana.command.race.alpha_no_room"), true);
            return said ? 1 : 0;
        }));
        root.then(Commands.literal("clear").executes(c -> {
            ServerPlayer observer = MagicCommandTargets.player(c);
            // Passing null through preview clears the preview and applies the same permission and
            // server checks.
            preview(c.getSource(), observer, null);
            c.getSource().sendSuccess(() -> ArcanaText.tr("arcana.command.race.preview_cleared",
                    observer.getName()), true);
            return 1;
        }));
        root.then(Commands.literal("status").executes(c -> {
            // Unlike the other branches, status has no permission check of its own, and its reply
            // goes only to the source because logging is off.
            ServerPlayer target = MagicCommandTargets.player(c);
            RaceData data = RaceData.get(target.server);
            ResourceLocation previewed = data.preview(target.getUUID());
            RaceData.Character character = data.character(target.getUUID());
            c.getSource().sendSuccess(() -> Component.literal(target.getScoreboardName()
                    + ": " + (character.race() == null ? "race not chosen" : RaceCatalog.find(character.race()).name())
                    + "; passives " + (character.passives() ? "on" : "off")
                    + "; Amy's Blood " + character.blood() + "/5; preview " + (previewed == null ? "none" : previewed)
                    + "; " + RaceTraits.debug(target)), false);
            return 1;
        }));
        MagicCommandTargets.registerBuild(event, root);
    }

    @SubscribeEvent
    public static void join(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Menu state is built after the passives are applied, so the first state the client
        // receives already reflects them.
        RacePassives.apply(player);
        RacePackets.sync(player);
        syncOwner(player, Component.empty(), false);
        RaceData races = RaceData.get(player.server);
        // Only players in the joining player's own level are sent here; players elsewhere reach
        // the client through the StartTracking handler once they come into range.
        for (ServerPlayer observed : player.serverLevel().players()) {
            // Players without an appearance are skipped, and the joining player's own state was
            // already sent by RacePackets.sync above.
            if (observed != player && races.appearance(observed.getUUID()) != null) {
                PacketDistributor.sendToPlayer(player, RacePackets.state(observed));
            }
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            RacePassives.apply(player);
            // Health is refilled after the passives are applied, so any max-health change they
            // make is already in place. Returning from the End keeps the current health.
            if (!event.isEndConquered()) {
                player.setHealth(player.getMaxHealth());
            }
            RacePackets.sync(player);
            syncOwner(player, Component.empty(), false);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            RacePassives.apply(player);
            RacePackets.sync(player);
            syncOwner(player, Component.empty(), false);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing both entries means a returning player starts with no throttle and a fresh
        // comparison baseline.
        requests.remove(event.getEntity().getUUID());
        sent.remove(event.getEntity().getUUID());
    }

    /** A restart must not inherit old data: request times compare against a new tick clock. */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        requests.clear();
        sent.clear();
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer observer && event.getTarget() instanceof ServerPlayer target) {
            // When a player comes into another player's tracking range, the observer gets that
            // player's race state.
            PacketDistributor.sendToPlayer(observer, RacePackets.state(target));
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // The poll runs once every 20 ticks.
        if (server.getTickCount() % 20 != 0) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            RacePassives.apply(player);
            RacePackets.State state = ownerState(player);
            // Because sent always holds a message-less state, an unchanged player causes no
            // packet.
            if (!state.equals(sent.get(player.getUUID()))) {
                syncOwner(player, Component.empty(), false);
            }
            // Since 100 is a multiple of 20, this holds on every fifth poll, for example ticks 100
            // and 200 but not 120; it resends the race sync only for players who have an
            // appearance.
            if (server.getTickCount() % 100 == 0 && RaceData.get(server).appearance(player.getUUID()) != null) {
                RacePackets.sync(player);
            }
        }
    }
}
