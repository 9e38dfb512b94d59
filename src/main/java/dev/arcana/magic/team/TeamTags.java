package dev.arcana.magic.team;

import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Mirrors Arcana's teams onto vanilla scoreboard teams, named under {@link #PREFIX}.
 * Only teams in that namespace are ever created, changed or removed here. */
@EventBusSubscriber(modid = "arcana")
public final class TeamTags {
    /**
     * Ownership marker: apply removes any scoreboard team whose name starts with this and that no
     * Arcana team maps to, so other teams must never use this prefix.
     */
    static final String PREFIX = "arcana_team_";
    /**
     * Longest badge in code points, e.g. "Red Iron Guard Of The North" gives initials "RIGOTN",
     * cut to "RIGOT".
     */
    static final int LIMIT = 5;

    /** The revision last pushed out. */
    private static long synced = Long.MIN_VALUE;

    private TeamTags() {}

    /** A team's badge: its initials, or its first three letters and digits when it has
     * fewer than two initials, cut to {@link #LIMIT} characters. */
    public static String tag(String name) {
        StringBuilder initials = new StringBuilder();
        // Starting from a space makes the first letter or digit count as a word start.
        int previous = ' ';
        for (int symbol : name.codePoints().toArray()) {
            boolean letter = Character.isLetterOrDigit(symbol);
            boolean starts = letter && (!Character.isLetterOrDigit(previous)
                // CamelCase breaks a word the way spaces and punctuation do.
                || (Character.isUpperCase(symbol) && Character.isLowerCase(previous)));
            if (starts) {
                initials.appendCodePoint(Character.toUpperCase(symbol));
            }
            previous = symbol;
        }
        // A single initial says too little, so the first three letters and digits are used
        // instead.
        if (initials.codePointCount(0, initials.length()) < 2) {
            initials.setLength(0);
            // Code points, not chars.
            name.codePoints()
                .filter(Character::isLetterOrDigit)
                .limit(3)
                .forEach(symbol -> initials.appendCodePoint(Character.toUpperCase(symbol)));
        }
        // Cut by code points so a surrogate pair is never split in half.
        return initials.codePoints().limit(LIMIT)
            .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
            .toString();
    }

    /** The scoreboard team's name, derived from the team's id so it is stable across renames. */
    static String scoreboardName(TeamData.Team team) {
        // A 36-character UUID loses its four hyphens, leaving 32 hex digits; with the 12-character
        // prefix the name is 44 characters.
        return PREFIX + team.id().toString().replace("-", "");
    }

    /** Bring the board into agreement with the team data. */
    public static void sync(MinecraftServer server) {
        TeamData data = TeamData.get(server);
        // Nothing has changed since the last push. Long.MIN_VALUE stands for "never pushed", so
        // the first call always applies.
        if (data.revision() == synced) {
            return;
        }

        Guard.run("Team tags", () -> {
            apply(server, data);
            // Recorded only after apply returns, so a run that throws is not marked done and the
            // next call tries again.
            synced = data.revision();
        });
    }

    private static void apply(MinecraftServer server, TeamData data) {
        ServerScoreboard board = server.getScoreboard();

        Map<String, TeamData.Team> wanted = new HashMap<>();
        for (TeamData.Team team : data.all()) {
            wanted.put(scoreboardName(team), team);
        }

        // First, what we no longer want. Ours only: never anyone else's teams.
        for (PlayerTeam existing : List.copyOf(board.getPlayerTeams())) {
            if (existing.getName().startsWith(PREFIX) && !wanted.containsKey(existing.getName())) {
                board.removePlayerTeam(existing);
            }
        }

        for (Map.Entry<String, TeamData.Team> entry : wanted.entrySet()) {
            TeamData.Team team = entry.getValue();

            PlayerTeam mirror = board.getPlayerTeam(entry.getKey());
            if (mirror == null) {
                mirror = board.addPlayerTeam(entry.getKey());
                // Only set when the team is created, so a value changed later on an existing team
                // is left alone.
                mirror.setSeeFriendlyInvisibles(false);
            }

            Component name = ArcanaText.user(team.name());
            // Only write when the value differs, so an unchanged team causes no update on the
            // board.
            if (!name.equals(mirror.getDisplayName())) {
                mirror.setDisplayName(name);
            }

            // The badge in brackets, in the team's colour; nothing when there is no tag.
            String tag = tag(team.name());
            Component prefix = tag.isEmpty()
                ? Component.empty()
                : Component.literal("[" + tag + "] ").withStyle(style -> style.withColor(team.color()));
            if (!prefix.equals(mirror.getPlayerPrefix())) {
                mirror.setPlayerPrefix(prefix);
            }

            // The roster, brought to agreement with the team's members.
            Set<String> members = new HashSet<>();
            for (TeamData.Member member : team.members()) {
                ServerPlayer online = server.getPlayerList().getPlayer(member.id());
                // An online player's profile name is preferred over the stored name, which may be
                // out of date.
                String player = online != null ? online.getGameProfile().getName() : member.name();
                // A placeholder name, not a player's.
                if (!player.equals("Unknown")) {
                    members.add(player);
                }
            }

            // Iterate over a copy, because removing a player changes the team's roster.
            for (String player : List.copyOf(mirror.getPlayers())) {
                if (!members.contains(player)) {
                    board.removePlayerFromTeam(player, mirror);
                }
            }

            for (String player : members) {
                // One player can be on only one board team; joining this one takes them off any
                // other Arcana team.
                PlayerTeam current = board.getPlayersTeam(player);
                if (current == mirror) {
                    continue;
                }
                // Someone else's scoreboard team wins.
                if (current != null && !current.getName().startsWith(PREFIX)) {
                    continue;
                }
                board.addPlayerToTeam(player, mirror);
            }
        }
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // Forces a full push for the new server, even if its revision equals the stored one.
        synced = Long.MIN_VALUE;
        sync(event.getServer());
    }

    /** One server's revision means nothing to the next one. */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        synced = Long.MIN_VALUE;
    }
}
