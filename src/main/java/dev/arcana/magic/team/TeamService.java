/*
 * Runs server-side team handling. Each Request, whether it comes from a packet or from an /arcana
 * team command, is rate-limited, applied to TeamData or the invite store, and answered with a
 * State snapshot. Per-player state lives in static maps keyed by UUID: requested pages, cooldowns,
 * the latest notice and the last State sent. When an action changes TeamData's revision, every
 * online player is resynced and invites, party buffs and team tags are refreshed; otherwise only
 * the requester is resynced. A once-per-second tick resends only States that changed, login forces
 * a sync, and logout or server stop clears the maps.
 */
package dev.arcana.magic.team;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.arcana.magic.buffs.BuffSpells;
import dev.arcana.magic.party.PartyService;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "arcana")
public final class TeamService {

    /**
     * The page indexes a player last asked for, kept so that periodic syncs go on showing the same
     * pages.
     */
    private record Pages(int members, int candidates) {}
    /**
     * A notice together with the game time at which it stops being sent.
     */
    private record Notice(Component text, long expires) {}

    private static final TeamInvites INVITES = new TeamInvites();
    private static final Map<UUID, Pages> PAGES = new HashMap<>();
    /**
     * Game time before which a player's next non-refresh action is refused.
     */
    private static final Map<UUID, Long> MUTATIONS = new HashMap<>();
    /**
     * Game time before which a player's refresh requests are dropped silently.
     */
    private static final Map<UUID, Long> REFRESHES = new HashMap<>();
    private static final Map<UUID, Notice> NOTICES = new HashMap<>();
    /**
     * The last State sent to each player, used to skip unchanged resends.
     */
    private static final Map<UUID, TeamPackets.State> SENT = new HashMap<>();

    private TeamService() {}

    public static void request(ServerPlayer player, TeamPackets.Request request) {
        // Cooldowns use overworld game time. A player's first request passes, because the default
        // Long.MIN_VALUE is never above now.
        long now = player.server.overworld().getGameTime();
        UUID id = player.getUUID();
        if (request.action().equals("refresh")) {
            if (now < REFRESHES.getOrDefault(id, Long.MIN_VALUE)) return;
            // Example: a refresh at tick 100 blocks further refreshes until tick 104.
            REFRESHES.put(id, now + 4);
        } else {
            // A throttled action still gets a wait notice and a forced sync, so the screen shows
            // why nothing happened.
            if (now < MUTATIONS.getOrDefault(id, Long.MIN_VALUE)) {
                notice(player, ArcanaText.tr("arcana.team.notice.wait"));
                sync(player, true);
                return;
            }
            // The cooldown is set before the action runs, so failed actions count as well.
            // Example: an invite at tick 100 holds off every other action until tick 140, while
            // any other action at tick 100 holds them off only until tick 108.
            MUTATIONS.put(id, now + (request.action().equals("invite") ? 40 : 8));
        }
        // Stored before the action, so every sync below uses the pages from this request.
        PAGES.put(id, new Pages(request.page(), request.candidatePage()));
        TeamData data = TeamData.get(player.server);
        // The revision is read before the action and compared after it, to decide who needs a
        // resync.
        long revision = data.revision();
        try {
            switch (request.action()) {
                case "refresh" -> { }
                case "create" -> {
                    data.create(id, player.getGameProfile().getName(), request.name(), request.color());
                    notice(player, ArcanaText.tr("arcana.team.notice.created"));
                }
                case "edit" -> {
                    data.edit(id, request.name(), request.color());
                    notice(player, ArcanaText.tr("arcana.team.notice.updated"));
                }
                case "invite" -> {
                    // An invite needs the target online, because the target is messaged and synced
                    // right away.
                    ServerPlayer target = player.server.getPlayerList().getPlayer(request.target());
                    if (target == null) throw Refusal.of("arcana.team.refusal.offline");
                    TeamInvites.Offer offer = INVITES.offer(data, id, target.getUUID(), now);
                    TeamData.Team team = data.team(offer.team());
                    notice(player, ArcanaText.tr("arcana.team.notice.invited", target.getName()));
                    notice(target, ArcanaText.tr("arcana.team.notice.invitation", ArcanaText.user(team.name())));
                    // The join and decline texts run the accept and decline commands with the
                    // team's UUID, which invitation parses back.
                    MutableComponent join = ArcanaText.tr("arcana.team.chat.join").withStyle(style -> style.withColor(0xb5dfb2).withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/arcana team accept " + team.id())));
                    MutableComponent decline = ArcanaText.tr("arcana.team.chat.decline").withStyle(style -> style.withColor(0x99929f).withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/arcana team decline " + team.id())));
                    target.sendSystemMessage(ArcanaText.tr("arcana.team.line", ArcanaText.tr("arcana.team.chat.invited", player.getName(), ArcanaText.user(team.name()), join, decline)).withStyle(style -> style.withColor(team.color())));
                    // The target is synced directly because an invite may leave the revision
                    // unchanged, and in that case only the inviter is synced below.
                    sync(target, true);
                }
                case "accept" -> {
                    INVITES.accept(data, id, request.target(), player.getGameProfile().getName(), now);
                    // The team name is looked up after accept, once the player belongs to that
                    // team.
                    notice(player, ArcanaText.tr("arcana.team.notice.joined", ArcanaText.user(data.teamOf(id).name())));
                }
                case "decline" -> { INVITES.decline(id, request.target()); notice(player, ArcanaText.tr("arcana.team.notice.declined")); }
                case "leave" -> { data.leave(id); notice(player, ArcanaText.tr("arcana.team.notice.left")); }
                case "kick" -> {
                    data.kick(id, request.target());
                    notice(player, ArcanaText.tr("arcana.team.notice.removed"));
                    ServerPlayer target = player.server.getPlayerList().getPlayer(request.target());
                    // The removed player is told only if online.
                    if (target != null) notice(target, ArcanaText.tr("arcana.team.notice.removed_you"));
                }
                case "disband" -> {
                    // The team is fetched before disbanding, so its members can still be notified
                    // afterwards.
                    TeamData.Team team = data.teamOf(id);
                    data.disband(id);
                    for (TeamData.Member member : team.members()) {
                        ServerPlayer online = player.server.getPlayerList().getPlayer(member.id());
                        if (online != null) notice(online, ArcanaText.tr("arcana.team.notice.disbanded"));
                    }
                }
                // Cannot be reached through a valid Request, whose constructor admits only the
                // nine actions above.
                default -> throw new IllegalStateException("Unknown team action.");
            }
        } catch (IllegalStateException failure) {
            notice(player, ArcanaText.of(failure));
        }
        // A changed revision means the action touched shared data. Stale invites are then pruned,
        // and every online player receives a forced State.
        if (data.revision() != revision) {
            INVITES.prune(data, now);
            BuffSpells.partyChanged(player.server);
            TeamTags.sync(player.server);
            for (ServerPlayer online : player.server.getPlayerList().getPlayers()) sync(online, true);
        } else {
            sync(player, true);
        }
    }

    /**
     * Shows the message in chat at once and keeps it for 120 game ticks, so States built in that
     * window carry it.
     */
    private static void notice(ServerPlayer player, Component message) {
        NOTICES.put(player.getUUID(), new Notice(message, player.server.overworld().getGameTime() + 120));
        player.sendSystemMessage(ArcanaText.tr("arcana.team.line", message).withStyle(style -> style.withColor(0xb29ae8)));
    }

    /**
     * Builds the player's full State from current data. With force false, the State is sent only
     * when it differs from the last one sent to that player.
     */
    private static void sync(ServerPlayer player, boolean force) {
        TeamData data = TeamData.get(player.server);
        TeamData.Team team = data.teamOf(player.getUUID());
        // A player with no stored pages starts at page 0 of both lists.
        Pages wanted = PAGES.getOrDefault(player.getUUID(), new Pages(0, 0));
        List<TeamData.Member> roster = team == null ? List.of() : team.members();
        // PartyService.page turns the wanted page into the page used, from the roster size and a
        // page size of 16. That 16 matches TeamPackets.PAGE_SIZE.
        int page = PartyService.page(wanted.members, roster.size(), 16);
        List<TeamPackets.Member> members = PartyService.slice(roster, page, 16).stream()
                .map(member -> new TeamPackets.Member(member.id(), member.name(), player.server.getPlayerList().getPlayer(member.id()) != null)).toList();
        // Candidates are all online players except this one, sorted by name ignoring case. A
        // candidate counts as available when it has no team.
        List<TeamPackets.Candidate> candidates = player.server.getPlayerList().getPlayers().stream()
                .filter(candidate -> !candidate.getUUID().equals(player.getUUID()))
                .sorted(Comparator.comparing(candidate -> candidate.getGameProfile().getName(), String.CASE_INSENSITIVE_ORDER))
                .map(candidate -> new TeamPackets.Candidate(candidate.getUUID(), candidate.getGameProfile().getName(), data.teamId(candidate.getUUID()) == null))
                .toList();
        int candidatePage = PartyService.page(wanted.candidates, candidates.size(), 16);
        long now = player.server.overworld().getGameTime();
        List<TeamPackets.Invite> invites = INVITES.current(data, player.getUUID(), now).stream()
                .map(offer -> {
                    TeamData.Team group = data.team(offer.team());
                    // If the inviter is no longer among the team's members, the fallback name is
                    // shown instead.
                    String inviter = group.members().stream().filter(member -> member.id().equals(offer.inviter()))
                            .map(TeamData.Member::name).findFirst().orElse("Player");
                    // The remaining time is rounded up to whole seconds: 21 ticks left gives (21 +
                    // 19) / 20 = 2, and 20 ticks gives 1.
                    return new TeamPackets.Invite(group.id(), group.name(), group.color(), inviter, (int) ((offer.expires() - now + 19) / 20));
                }).toList();
        Notice notice = NOTICES.get(player.getUUID());
        // Once the notice has expired, an empty component is sent in its place.
        Component text = notice != null && now < notice.expires ? notice.text : Component.empty();
        TeamPackets.State state = new TeamPackets.State(data.revision(),
                team == null ? TeamPackets.NONE : team.id(),
                team == null ? TeamPackets.NONE : team.leader(),
                team == null ? "" : team.name(),
                team == null ? 0xb29ae8 : team.color(), page, roster.size(), members, candidatePage, candidates.size(),
                PartyService.slice(candidates, candidatePage, 16), invites, text);
        // The resolved pages are stored back, so later syncs start from what the client was
        // actually shown.
        PAGES.put(player.getUUID(), new Pages(page, candidatePage));
        // State is a record, so equals compares every field, including the lists and the notice.
        if (force || !state.equals(SENT.get(player.getUUID()))) {
            SENT.put(player.getUUID(), state);
            PacketDistributor.sendToPlayer(player, state);
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs every 20 server ticks. The non-forced syncs here deliver notice expiry, invite
        // countdowns and online changes only to players whose State changed.
        if (server.getTickCount() % 20 != 0) return;
        INVITES.prune(TeamData.get(server), server.overworld().getGameTime());
        TeamTags.sync(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) sync(player, false);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Passes the current profile name to TeamData under this player's UUID before the
            // first sync.
            TeamData.get(player.server).renamePlayer(player.getUUID(), player.getGameProfile().getName());
            sync(player, true);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        // Drops this player's per-player state, while pending offers in INVITES are left in place.
        PAGES.remove(id); MUTATIONS.remove(id); REFRESHES.remove(id); NOTICES.remove(id); SENT.remove(id);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Static maps outlive a server in the same process, so everything is cleared before the
        // next one starts.
        PAGES.clear(); MUTATIONS.clear(); REFRESHES.clear(); NOTICES.clear(); SENT.clear(); INVITES.clear();
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // /arcana team on its own prints help.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("team")
                .executes(context -> { context.getSource().sendSuccess(() -> ArcanaText.tr("arcana.command.team.help"), false); return 1; });
        // The greedy string lets the name contain spaces. A team created by command always gets
        // the same fixed color.
        root.then(Commands.literal("create").then(Commands.argument("name", StringArgumentType.greedyString())
                .executes(context -> command(context.getSource().getPlayerOrException(), "create", TeamPackets.NONE,
                        StringArgumentType.getString(context, "name"), 0xb29ae8))));
        root.then(Commands.literal("invite").then(Commands.argument("player", EntityArgument.player())
                .executes(context -> command(context.getSource().getPlayerOrException(), "invite", EntityArgument.getPlayer(context, "player").getUUID(), "", 0))));
        // accept and decline also work without a team argument when exactly one invite is pending.
        for (String action : List.of("accept", "decline")) root.then(Commands.literal(action)
                .executes(context -> invitation(context.getSource().getPlayerOrException(), action, null))
                .then(Commands.argument("team", StringArgumentType.word())
                        .executes(context -> invitation(context.getSource().getPlayerOrException(), action, StringArgumentType.getString(context, "team")))));
        for (String action : List.of("leave", "disband")) root.then(Commands.literal(action)
                .executes(context -> command(context.getSource().getPlayerOrException(), action, TeamPackets.NONE, "", 0)));
        event.getDispatcher().register(Commands.literal("arcana").then(root));
    }

    /**
     * Name length is checked here because the Request constructor throws on a name over 32
     * characters. Command requests always ask for the first page of both lists and go through the
     * same cooldowns as packets.
     */
    private static int command(ServerPlayer player, String action, UUID target, String name, int color) {
        if (name.length() > 32) { notice(player, ArcanaText.tr("arcana.team.refusal.name_length")); return 0; }
        request(player, new TeamPackets.Request(action, target, name, color, 0, 0));
        return 1;
    }

    private static int invitation(ServerPlayer player, String action, String supplied) {
        UUID team;
        if (supplied == null) {
            // Without an argument, the single current offer is used. With no offers or several,
            // the player gets a notice instead and the command returns 0.
            List<TeamInvites.Offer> offers = INVITES.current(TeamData.get(player.server), player.getUUID(), player.server.overworld().getGameTime());
            if (offers.size() != 1) { notice(player, ArcanaText.tr(offers.isEmpty() ? "arcana.team.notice.no_invitation" : "arcana.team.notice.choose_invitation")); return 0; }
            team = offers.getFirst().team();
        } else {
            // The argument must parse as a UUID, the form the clickable chat links send.
            try { team = UUID.fromString(supplied); } catch (IllegalArgumentException invalid) { notice(player, ArcanaText.tr("arcana.team.notice.invalid_invitation")); return 0; }
        }
        return command(player, action, team, "", 0);
    }
}
