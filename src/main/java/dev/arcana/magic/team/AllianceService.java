/*
 * Runs team alliances. Team leaders offer, accept, decline, set trust on or end an alliance
 * through one request entry point, which is fed by client packets and by the /arcana team ally
 * commands alike. Open offers live in an in-memory list with a game-time expiry. Alliances
 * themselves live in TeamAlliances, whose revision number tells a request whether anything
 * changed. A change refreshes shield access and party buffs and resends a table to every watching
 * player. A once-a-second tick prunes expired offers, drops alliances of vanished teams and
 * resends changed tables, and a high-priority damage hook cancels hits between owners of allied
 * teams.
 */
package dev.arcana.magic.team;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.arcana.magic.buffs.BuffSpells;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Alliance requests between team leaders, their chat messages and table sync,
 *  and the block on damage between allied owners. */
@EventBusSubscriber(modid = "arcana")
public final class AllianceService {
    /**
     * Feature name passed to every Guard.run call in this class.
     */
    public static final String FEATURE = "Team alliances";

    /** An ask that isn't answered inside this expires. */
    static final int ASK_TICKS = 20 * 300;

    /**
     * Base text colour for alliance chat lines, notices and offer messages.
     */
    private static final int COLOR = 0x9FD4A8;

    /** An open ask: {@code from} has offered a truce to {@code to}'s leader. */
    private record Ask(UUID from, UUID to, long expires) {}

    /**
     * Open asks between team ids, not player ids. The ask path removes an earlier ask for the same
     * ordered pair before adding a new one. Expired entries can stay here until the next prune, so
     * readers compare expires with the current time themselves.
     */
    private static final List<Ask> ASKS = new ArrayList<>();

    /** Per player, the game time before which another alliance change is refused. */
    private static final Map<UUID, Long> MUTATIONS = new HashMap<>();

    /** Last notice per player, sent along with the table. */
    private static final Map<UUID, Component> NOTICES = new HashMap<>();

    /** Last state sent per player; an unchanged table is sent only when forced. */
    private static final Map<UUID, AlliancePackets.State> SENT = new HashMap<>();

    /** Players who have sent an alliance request; only they receive tables. */
    private static final Set<UUID> WATCHING = new HashSet<>();

    /**
     * TeamData revision last handled by the tick; -1 means nothing has been read since start or
     * since the last server stop.
     */
    private static long seenTeams = -1L;

    private AllianceService() {}

    // -------------------------------------------------------------- Requests

    /** Overworld game time, the clock for asks and the change limit. */
    static long now(MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    /**
     * Single path for every alliance action. The player becomes a watcher even when the request is
     * refused. Each non-refresh action sets a limit of now + 8 ticks: a change at game time 1000
     * makes the next one wait until 1008, with a wait notice and a forced table until then.
     */
    public static void request(ServerPlayer player, AlliancePackets.Request request) {
        WATCHING.add(player.getUUID());
        long now = now(player.server);
        // A player with no entry gets Long.MIN_VALUE, so their first change always passes.
        if (!request.action().equals("refresh")
                && now < MUTATIONS.getOrDefault(player.getUUID(), Long.MIN_VALUE)) {
            notice(player, ArcanaText.tr("arcana.alliance.notice.wait"));
            sync(player, true);
            return;
        }
        if (!request.action().equals("refresh")) {
            // The limit is stored before the action runs, so a refused action still counts against
            // it.
            MUTATIONS.put(player.getUUID(), now + 8L);
        }
        TeamAlliances alliances = TeamAlliances.get(player.server);
        long revision = alliances.revision();
        try {
            switch (request.action()) {
                case "refresh" -> { /* just the table below */ }
                case "propose" -> ask(player, request.team());
                case "accept"  -> accept(player, request.team());
                case "decline" -> decline(player, request.team());
                case "trust"   -> trust(player, request.team(), TeamAlliances.Trust.of(request.trust()));
                case "end"     -> end(player, request.team());
                default -> throw new IllegalStateException("Unknown alliance action.");
            }
        } catch (IllegalStateException failure) {
            notice(player, ArcanaText.of(failure));
        }
        // A moved revision means an alliance was formed, ended or re-trusted, so everything is
        // refreshed. Otherwise only the caller's table is forced, so they always see their notice.
        // Other watchers get theirs only if it differs, for example when a new offer reaches the
        // target leader.
        if (alliances.revision() != revision) changed(player.server);
        else for (ServerPlayer online : player.server.getPlayerList().getPlayers()) {
            if (WATCHING.contains(online.getUUID())) sync(online, online == player);
        }
    }

    /** The team the player leads; refuses if they have none or are not its leader. */
    private static TeamData.Team leading(ServerPlayer player) {
        TeamData teams = TeamData.get(player.server);
        TeamData.Team team = teams.teamOf(player.getUUID());
        if (team == null) throw Refusal.of("arcana.alliance.refusal.no_team");
        if (!team.leader().equals(player.getUUID())) {
            throw Refusal.of("arcana.alliance.refusal.leader_only");
        }
        return team;
    }

    /**
     * Resolves a target team by id, refusing with the "gone" key when it no longer exists.
     */
    private static TeamData.Team other(ServerPlayer player, UUID id) {
        TeamData.Team team = TeamData.get(player.server).team(id);
        if (team == null) throw Refusal.of("arcana.team.gone");
        return team;
    }

    /**
     * Offers a truce from the player's team to another team. The player must lead, and the target
     * must exist, differ and not already be allied. A live counter-offer completes the alliance at
     * once; otherwise a new ask expiring in ASK_TICKS (6000 ticks) is stored and the target's
     * online members are told.
     */
    private static void ask(ServerPlayer player, UUID target) {
        TeamData.Team mine = leading(player);
        TeamData.Team theirs = other(player, target);
        if (mine.id().equals(theirs.id())) throw Refusal.of("arcana.alliance.refusal.self");

        TeamAlliances alliances = TeamAlliances.get(player.server);
        if (alliances.allied(mine.id(), theirs.id())) {
            throw Refusal.of("arcana.alliance.refusal.already_allied", ArcanaText.user(theirs.name()));
        }

        long now = now(player.server);
        // Pruning first keeps an expired counter-offer from completing the handshake.
        prune(now);
        // If they already asked us, the second half of the handshake completes here.
        if (ASKS.stream().anyMatch(a -> a.from.equals(theirs.id()) && a.to.equals(mine.id()))) {
            form(player.server, mine, theirs);
            return;
        }
        // Removing the earlier ask to this team before counting lets a re-ask refresh its expiry
        // instead of running into the limit of 8.
        ASKS.removeIf(a -> a.from.equals(mine.id()) && a.to.equals(theirs.id()));
        if (ASKS.stream().filter(a -> a.from.equals(mine.id())).count() >= 8L) {
            throw Refusal.of("arcana.alliance.refusal.too_many_offers");
        }
        ASKS.add(new Ask(mine.id(), theirs.id(), now + ASK_TICKS));

        notice(player, ArcanaText.tr("arcana.alliance.notice.asked", ArcanaText.user(theirs.name())));

        // Only the leader can answer, so members get words instead of buttons.
        for (ServerPlayer member : online(player.server, theirs)) {
            Component line;
            if (member.getUUID().equals(theirs.leader())) {
                // The buttons run the accept and decline commands with the asking team's id, which
                // find resolves as a UUID before trying names.
                Component accept = ArcanaText.tr("arcana.alliance.chat.accept")
                        .withStyle(s -> s.withColor(0xB5DFB2).withClickEvent(
                                new net.minecraft.network.chat.ClickEvent(
                                        net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,
                                        "/arcana team ally accept " + mine.id())));
                Component decline = ArcanaText.tr("arcana.alliance.chat.decline")
                        .withStyle(s -> s.withColor(0x99929F).withClickEvent(
                                new net.minecraft.network.chat.ClickEvent(
                                        net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,
                                        "/arcana team ally decline " + mine.id())));
                line = ArcanaText.tr("arcana.alliance.chat.asks.leader",
                        tag(mine), accept, decline).withStyle(s -> s.withColor(COLOR));
            } else {
                line = ArcanaText.tr("arcana.alliance.chat.asks.member",
                        tag(mine), ArcanaText.tr("arcana.alliance.chat.leader_answers")
                                .withStyle(s -> s.withColor(0x99929F)))
                        .withStyle(s -> s.withColor(COLOR));
            }
            member.sendSystemMessage(line);
        }
    }

    /**
     * Needs a live ask from their team to ours. An ask whose expiry equals now is pruned first and
     * so counts as absent.
     */
    private static void accept(ServerPlayer player, UUID from) {
        TeamData.Team mine = leading(player);
        TeamData.Team theirs = other(player, from);
        prune(now(player.server));
        if (ASKS.stream().noneMatch(a -> a.from.equals(theirs.id()) && a.to.equals(mine.id()))) {
            throw Refusal.of("arcana.alliance.refusal.no_offer", ArcanaText.user(theirs.name()));
        }
        form(player.server, mine, theirs);
    }

    private static void decline(ServerPlayer player, UUID from) {
        TeamData.Team mine = leading(player);
        // Unlike accept, the asking team need not still exist, because the ask is matched by its
        // raw id. This lets offers from deleted teams still be cleared.
        TeamData.Team theirs = TeamData.get(player.server).team(from);
        boolean had = ASKS.removeIf(a -> a.from.equals(from) && a.to.equals(mine.id()));
        notice(player, ArcanaText.tr(had ? "arcana.alliance.notice.declined" : "arcana.alliance.notice.no_offer"));
        // Only the asking team's leader, if online, is told, and only when an ask was really
        // removed.
        if (had && theirs != null) {
            for (ServerPlayer member : online(player.server, theirs)) {
                if (member.getUUID().equals(theirs.leader())) {
                    notice(member, ArcanaText.tr("arcana.alliance.notice.declined_yours", ArcanaText.user(mine.name())));
                }
            }
        }
    }

    /**
     * Records the alliance, drops asks in both directions and tells each side's online members the
     * other side's name. The pair loop sends a's members b's tag, then b's members a's tag.
     */
    private static void form(MinecraftServer server, TeamData.Team a, TeamData.Team b) {
        TeamAlliances.get(server).form(a.id(), b.id());
        ASKS.removeIf(x -> x.from.equals(a.id()) && x.to.equals(b.id())
                || x.from.equals(b.id()) && x.to.equals(a.id()));
        for (List<TeamData.Team> pair : List.of(List.of(a, b), List.of(b, a))) {
            for (ServerPlayer member : online(server, pair.get(0))) {
                member.sendSystemMessage(line(ArcanaText.tr("arcana.alliance.chat.formed",
                        tag(pair.get(1)))));
            }
        }
    }

    /**
     * Trust is one-way: what our team gives theirs. Setting the level already given returns early,
     * with no messages and no revision change.
     */
    private static void trust(ServerPlayer player, UUID ally, TeamAlliances.Trust trust) {
        TeamData.Team mine = leading(player);
        TeamData.Team theirs = other(player, ally);
        TeamAlliances alliances = TeamAlliances.get(player.server);
        if (!alliances.allied(mine.id(), theirs.id())) {
            throw Refusal.of("arcana.alliance.refusal.not_allied", ArcanaText.user(theirs.name()));
        }
        if (alliances.given(mine.id(), theirs.id()) == trust) return;
        alliances.trust(mine.id(), theirs.id(), trust);

        for (ServerPlayer member : online(player.server, mine)) {
            member.sendSystemMessage(line(ArcanaText.tr("arcana.alliance.chat.you_give",
                    tag(theirs), trust.labelText(), trust.meaningText())));
        }
        // Every online member of the other team hears the new trust level.
        Component given = ArcanaText.tr(trust == TeamAlliances.Trust.EEH
                ? "arcana.alliance.chat.gives_you.eeh"
                : trust == TeamAlliances.Trust.SURE
                        ? "arcana.alliance.chat.gives_you.sure"
                        : "arcana.alliance.chat.gives_you.good_friends", tag(mine), trust.labelText())
                .withStyle(s -> s.withColor(COLOR));
        for (ServerPlayer member : online(player.server, theirs)) member.sendSystemMessage(given);
    }

    private static void end(ServerPlayer player, UUID ally) {
        TeamData.Team mine = leading(player);
        TeamData.Team theirs = other(player, ally);
        // TeamAlliances.end returning false means the teams were not allied, which becomes a
        // refusal; on success both sides are told.
        if (!TeamAlliances.get(player.server).end(mine.id(), theirs.id())) {
            throw Refusal.of("arcana.alliance.refusal.not_allied", ArcanaText.user(theirs.name()));
        }
        for (List<TeamData.Team> pair : List.of(List.of(mine, theirs), List.of(theirs, mine))) {
            for (ServerPlayer member : online(player.server, pair.get(0))) {
                member.sendSystemMessage(line(ArcanaText.tr("arcana.alliance.chat.ended",
                        tag(pair.get(1)))));
            }
        }
    }

    /** The alliances changed: refresh shield access and party buffs, then resend
     *  every watcher's table. */
    static void changed(MinecraftServer server) {
        Guard.run(FEATURE, () -> ProtectionShields.accessChanged(server));
        Guard.run(FEATURE, () -> BuffSpells.partyChanged(server));
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            // Forced, so every watcher gets a fresh table after any alliance change.
            if (WATCHING.contains(online.getUUID())) sync(online, true);
        }
    }

    // ------------------------------------------------ Spillover suppression

    private static int blocked;

    /** Cancels damage between two different owners whose teams are allied. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hurt(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        MinecraftServer server = victim.getServer();
        if (server == null || victim.level().isClientSide) return;
        if (TeamAlliances.get(server).isEmpty()) return;  // the common case costs nothing
        DamageSource source = event.getSource();
        // The causing entity, such as an arrow's shooter, is preferred over the direct one, so
        // projectiles count as their shooter's hits.
        Entity attacker = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        if (attacker == null) return;
        // Entities without an owner give null and are never protected here, and two entities with
        // the same owner are left alone.
        UUID hitter = ProtectionShields.ownerOf(attacker);
        UUID hit = ProtectionShields.ownerOf(victim);
        if (hitter == null || hit == null || hitter.equals(hit)) return;
        // Only an allied hit is suppressed.
        if (TeamAlliances.allies(server, hitter, hit)) {
            event.setCanceled(true);
            // Counts cancelled hits for the debug dump; stopped() does not reset it.
            blocked++;
        }
    }

    // ------------------------------------------------------------- The table

    /** Builds the player's alliance table and sends it if forced or changed. */
    private static void sync(ServerPlayer player, boolean force) {
        MinecraftServer server = player.server;
        TeamData teams = TeamData.get(server);
        TeamAlliances alliances = TeamAlliances.get(server);
        TeamData.Team mine = teams.teamOf(player.getUUID());

        long now = now(server);
        ArrayList<AlliancePackets.Ally> allies = new ArrayList<>();
        ArrayList<AlliancePackets.Offer> offers = new ArrayList<>();
        ArrayList<AlliancePackets.Other> others = new ArrayList<>();
        // Without a team, all three lists stay empty and only the flags and notice are sent.
        if (mine != null) {
            for (UUID id : alliances.alliesOf(mine.id())) {
                TeamData.Team team = teams.team(id);
                if (team == null) continue;
                // Each ally row carries trust ordinals both ways: first what we give, then what
                // they give us.
                allies.add(new AlliancePackets.Ally(id, team.name(), team.color(),
                        alliances.given(mine.id(), id).ordinal(),
                        alliances.given(id, mine.id()).ordinal()));
            }
            for (Ask ask : ASKS) {
                // Expired asks still in the list between prunes are skipped by comparing their
                // expiry with now.
                if (!ask.to.equals(mine.id()) || ask.expires <= now) continue;
                if (teams.team(ask.from) == null) continue;
                TeamData.Team team = teams.team(ask.from);
                offers.add(new AlliancePackets.Offer(team.id(), team.name(), team.color(),
                        (int) ((ask.expires - now + 19) / 20)));
            }
            for (TeamData.Team team : teams.all()) {
                // Every team that is neither ours nor allied is listed, flagged when we have a
                // live ask out to it.
                if (team.id().equals(mine.id()) || alliances.allied(mine.id(), team.id())) continue;
                boolean asked = ASKS.stream().anyMatch(a -> a.from.equals(mine.id())
                        && a.to.equals(team.id()) && a.expires > now);
                others.add(new AlliancePackets.Other(team.id(), team.name(), team.color(), asked));
            }
        }
        // Offers are not sorted and keep the list's insertion order. The sorting comes before the
        // cap, so the first 64 names alphabetically are the ones kept.
        allies.sort(Comparator.comparing(AlliancePackets.Ally::name, String.CASE_INSENSITIVE_ORDER));
        others.sort(Comparator.comparing(AlliancePackets.Other::name, String.CASE_INSENSITIVE_ORDER));

        AlliancePackets.State state = new AlliancePackets.State(mine != null,
                mine != null && mine.leader().equals(player.getUUID()),
                cap(allies), cap(offers), cap(others),
                NOTICES.getOrDefault(player.getUUID(), Component.empty()));
        // Skipping depends on State equality with the last state sent to this player.
        if (!force && state.equals(SENT.get(player.getUUID()))) return;
        SENT.put(player.getUUID(), state);
        PacketDistributor.sendToPlayer(player, state);
    }

    private static <T> List<T> cap(List<T> values) {
        // Keeps each synced list to at most 64 rows.
        return values.size() > 64 ? values.subList(0, 64) : values;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Work runs on every 20th server tick, about once per second.
        if (server.getTickCount() % 20 != 0) return;
        Guard.run(FEATURE, () -> {
            long now = now(server);
            prune(now);
            // When the teams change, alliances of teams that no longer exist are dropped.
            TeamData teams = TeamData.get(server);
            // Teams changed since the last reading, or this is the first reading since start.
            if (teams.revision() != seenTeams) {
                boolean first = seenTeams < 0L;
                seenTeams = teams.revision();
                // Pruning away alliances of vanished teams calls for a full refresh. Otherwise, on
                // later readings only shield access is refreshed, because team membership may have
                // changed.
                if (TeamAlliances.get(server).prune(teams) > 0) changed(server);
                // A first reading has no previous table to compare against.
                else if (!first) ProtectionShields.accessChanged(server);
            }
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Not forced, so only changed tables go out. A table with a live offer changes its
                // seconds-left count, so it is resent about once per second.
                if (WATCHING.contains(player.getUUID())) sync(player, false);
            }
        });
    }

    private static void prune(long now) {
        // An ask whose expiry equals now is already treated as expired.
        ASKS.removeIf(a -> a.expires <= now);
    }

    /**
     * Online members of the team; members who are not on the player list are skipped.
     */
    private static List<ServerPlayer> online(MinecraftServer server, TeamData.Team team) {
        ArrayList<ServerPlayer> out = new ArrayList<>();
        for (TeamData.Member member : team.members()) {
            ServerPlayer player = server.getPlayerList().getPlayer(member.id());
            if (player != null) out.add(player);
        }
        return out;
    }

    /**
     * Team name as user text, coloured with the team's own colour.
     */
    private static net.minecraft.network.chat.MutableComponent tag(TeamData.Team team) {
        return ArcanaText.user(team.name()).withStyle(s -> s.withColor(team.color()));
    }

    /**
     * Wraps a message in the alliance line key in the base colour.
     */
    private static Component line(Component message) {
        return ArcanaText.tr("arcana.alliance.line", message).withStyle(s -> s.withColor(COLOR));
    }

    // -------------------------------------------------------------- Hygiene

    private static void notice(ServerPlayer player, Component message) {
        // Stored so the next table carries it. It stays until replaced or until the player logs
        // out.
        NOTICES.put(player.getUUID(), message);
        player.sendSystemMessage(line(message));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        // Without a watcher entry the player gets no tables until they send a request again. Asks
        // are untouched because they belong to teams.
        WATCHING.remove(id);
        MUTATIONS.remove(id);
        NOTICES.remove(id);
        SENT.remove(id);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Resetting seenTeams makes the first tick after a restart count as a first reading.
        ASKS.clear();
        WATCHING.clear();
        MUTATIONS.clear();
        NOTICES.clear();
        SENT.clear();
        seenTeams = -1L;
    }

    // ------------------------------------------------------------- Commands

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Builds /arcana team ally with list, ask, accept, decline, end and trust subcommands;
        // bare ally also lists.
        LiteralArgumentBuilder<CommandSourceStack> ally = Commands.literal("ally")
                .executes(c -> list(c.getSource().getPlayerOrException()));
        ally.then(Commands.literal("list").executes(c -> list(c.getSource().getPlayerOrException())));
        ally.then(Commands.literal("ask")
                .then(Commands.argument("team", StringArgumentType.greedyString())
                        .executes(c -> named(c.getSource().getPlayerOrException(), "propose",
                                StringArgumentType.getString(c, "team"), 0))));
        for (String action : List.of("accept", "decline")) {
            // Accept and decline share one builder; the literal itself becomes the request action.
            ally.then(Commands.literal(action)
                    .then(Commands.argument("team", StringArgumentType.greedyString())
                            .executes(c -> named(c.getSource().getPlayerOrException(), action,
                                    StringArgumentType.getString(c, "team"), 0))));
        }
        ally.then(Commands.literal("end")
                .then(Commands.argument("team", StringArgumentType.greedyString())
                        .executes(c -> named(c.getSource().getPlayerOrException(), "end",
                                StringArgumentType.getString(c, "team"), 0))));
        var trust = Commands.literal("trust");
        for (TeamAlliances.Trust level : TeamAlliances.Trust.values()) {
            // One literal per Trust constant, using its lowercased name. The ordinal travels in
            // the request and is turned back by Trust.of.
            trust.then(Commands.literal(level.name().toLowerCase(Locale.ROOT))
                    .then(Commands.argument("team", StringArgumentType.greedyString())
                            .executes(c -> named(c.getSource().getPlayerOrException(), "trust",
                                    StringArgumentType.getString(c, "team"), level.ordinal()))));
        }
        ally.then(trust);
        event.getDispatcher().register(Commands.literal("arcana")
                .then(Commands.literal("team").then(ally)));
    }

    /** Resolves a team from its id or, ignoring case, its name. */
    @Nullable
    private static UUID find(MinecraftServer server, String named) {
        // A valid UUID for a team that no longer exists falls through to name matching. When names
        // collide ignoring case, the first match in teams.all() order wins.
        TeamData teams = TeamData.get(server);
        try {
            UUID id = UUID.fromString(named.strip());
            if (teams.team(id) != null) return id;
        } catch (IllegalArgumentException ignored) {}
        for (TeamData.Team team : teams.all()) {
            if (team.name().equalsIgnoreCase(named.strip())) return team.id();
        }
        return null;
    }

    /**
     * Returns 0 only when no team matches; a request that is then refused still returns 1.
     */
    private static int named(ServerPlayer player, String action, String named, int trust) {
        UUID id = find(player.server, named);
        if (id == null) {
            notice(player, ArcanaText.tr("arcana.alliance.notice.no_such_team",
                    ArcanaText.user(named.strip())));
            return 0;
        }
        // Commands take the same request path as packets from the client.
        request(player, new AlliancePackets.Request(action, id, trust));
        return 1;
    }

    /**
     * Chat listing of allies with trust in both directions. Allies whose team no longer exists are
     * skipped, and only a player without a team gets 0.
     */
    private static int list(ServerPlayer player) {
        TeamData teams = TeamData.get(player.server);
        TeamData.Team mine = teams.teamOf(player.getUUID());
        if (mine == null) {
            notice(player, ArcanaText.tr("arcana.team.not_in_team"));
            return 0;
        }
        TeamAlliances alliances = TeamAlliances.get(player.server);
        List<UUID> ids = alliances.alliesOf(mine.id());
        if (ids.isEmpty()) {
            notice(player, ArcanaText.tr("arcana.alliance.notice.none"));
            return 1;
        }
        for (UUID id : ids) {
            TeamData.Team team = teams.team(id);
            if (team == null) continue;
            // Each line shows the trust we give first, then the trust we receive.
            player.sendSystemMessage(line(ArcanaText.tr("arcana.alliance.chat.listed", tag(team),
                    alliances.given(mine.id(), id).labelText(),
                    alliances.given(id, mine.id()).labelText())));
        }
        return 1;
    }

    // ------------------------------------------------------ debug dump section

    public static Map<String, Object> debug(ServerPlayer p) {
        // Debug map with team name, allies as given/received trust names, and the number of asks
        // to the team. That count includes expired asks not yet pruned. The blocked count is
        // always present, even without a team.
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        TeamData teams = TeamData.get(p.server);
        TeamData.Team mine = teams.teamOf(p.getUUID());
        TeamAlliances alliances = TeamAlliances.get(p.server);
        if (mine != null) {
            LinkedHashMap<String, Object> allies = new LinkedHashMap<>();
            for (UUID id : alliances.alliesOf(mine.id())) {
                TeamData.Team team = teams.team(id);
                if (team != null) {
                    allies.put(team.name(), alliances.given(mine.id(), id).name()
                            + "/" + alliances.given(id, mine.id()).name());
                }
            }
            out.put("team", mine.name());
            out.put("allies", allies);
            out.put("offers", ASKS.stream().filter(a -> a.to.equals(mine.id())).count());
        }
        out.put("blocked", blocked);
        return out;
    }
}
