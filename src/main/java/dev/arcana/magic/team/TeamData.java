/*
 * Keeps every team and a player-to-team index as saved data in overworld storage, so each player
 * belongs to at most one team. Mutators refuse bad input before touching state, update the teams
 * map and the membership map together, then call changed(), which clears the team's cached
 * snapshot, bumps the revision and marks the data dirty. Readers get immutable Team snapshots that
 * are rebuilt lazily after a change. Loading rebuilds both maps from the saved tag and skips or
 * repairs entries that would break the one-team rule.
 */
package dev.arcana.magic.team;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistent global team registry. Each player belongs to at most one team. */
public final class TeamData extends SavedData {
    /**
     * validateName compares this with the stripped name's length(), so it counts UTF-16 chars
     * rather than code points.
     */
    public static final int NAME_LIMIT = 32;
    /**
     * Used for players with no team and for loaded teams whose tag has no int colour.
     */
    public static final int DEFAULT_COLOR = 0xB29AE8;

    public static final SavedData.Factory<TeamData> FACTORY =
            new SavedData.Factory<>(TeamData::new, TeamData::load);

    public record Member(UUID id, String name) {}

    /**
     * The compact constructor stores an unmodifiable copy, so later changes to the passed list do
     * not reach the snapshot.
     */
    public record Team(UUID id, UUID leader, String name, int color, List<Member> members) {
        public Team {
            members = List.copyOf(members);
        }
    }

    /**
     * Mutable internal form of a team. The members map keeps insertion order, so its first key is
     * the earliest remaining joiner, which leader succession relies on.
     */
    private static final class Group {
        final UUID id;
        UUID leader;
        String name;
        int color;
        Team snapshot;
        final LinkedHashMap<UUID, Member> members = new LinkedHashMap<>();

        Group(UUID id, UUID leader, String name, int color) {
            this.id = id;
            this.leader = leader;
            this.name = name;
            this.color = color;
        }

        Team snapshot() {
            // Built on first read after changed() cleared it; repeated reads with no change in
            // between return the same instance.
            if (snapshot == null) snapshot = new Team(id, leader, name, color, List.copyOf(members.values()));
            return snapshot;
        }
    }

    private final Map<UUID, Group> teams = new HashMap<>();
    /**
     * Player to team id. Each entry must point at a team whose members contain that player; every
     * mutator updates both maps.
     */
    private final Map<UUID, UUID> membership = new HashMap<>();
    /**
     * Incremented on every real change and saved, so callers can detect changes by comparing
     * values.
     */
    private long revision;

    public static TeamData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "arcana_teams");
    }

    public long revision() { return revision; }
    public UUID teamId(UUID player) { return membership.get(player); }
    /**
     * Null for an unknown id, including a player with no team passed through teamOf.
     */
    public Team team(UUID id) { Group group = teams.get(id); return group == null ? null : group.snapshot(); }
    public Team teamOf(UUID player) { return team(teamId(player)); }
    public List<Team> all() { return teams.values().stream().map(Group::snapshot).toList(); }

    /** Display colour for a player's team, or {@link #DEFAULT_COLOR} when they have none. */
    public int colorOf(UUID player) {
        Group group = teams.get(teamId(player));
        return group == null ? DEFAULT_COLOR : group.color;
    }

    /** Whether two players are the same player or share a team. False when either is null. */
    public boolean areAllied(UUID first, UUID second) {
        if (first == null || second == null) return false;
        UUID id = teamId(first);
        // A player with no team is allied only with themselves.
        return first.equals(second) || (id != null && id.equals(teamId(second)));
    }

    public boolean isLeader(UUID player) {
        Group group = teams.get(teamId(player));
        return group != null && group.leader.equals(player);
    }

    public UUID create(UUID owner, String playerName, String name, int color) {
        if (teamId(owner) != null) throw dev.arcana.text.Refusal.of("arcana.team.refusal.already_in_team");
        // Name and colour are validated before any map is changed, so a refusal leaves the data
        // untouched.
        Group group = new Group(UUID.randomUUID(), owner, validateName(name), validateColor(color));
        group.members.put(owner, new Member(owner, memberName(playerName)));
        teams.put(group.id, group);
        membership.put(owner, group.id);
        changed(group);
        return group.id;
    }

    public void edit(UUID actor, String name, int color) {
        Group group = requireLeader(actor);
        String next = validateName(name);
        validateColor(color);
        // An edit that changes nothing skips changed(), leaving the revision and the dirty flag as
        // they were.
        if (group.name.equals(next) && group.color == color) return;
        group.name = next;
        group.color = color;
        changed(group);
    }

    public void join(UUID team, UUID player, String name) {
        Group group = teams.get(team);
        if (group == null) throw dev.arcana.text.Refusal.of("arcana.team.gone");
        // Enforces the one-team rule; switching teams needs leave first.
        if (teamId(player) != null) throw dev.arcana.text.Refusal.of("arcana.team.refusal.leave_first");
        group.members.put(player, new Member(player, memberName(name)));
        membership.put(player, team);
        changed(group);
    }

    public void renamePlayer(UUID player, String name) {
        Group group = teams.get(teamId(player));
        if (group == null) return;
        Member member = new Member(player, memberName(name));
        // put returns the previous member, and record equality compares id and name, so re-sending
        // the same name does not bump the revision.
        if (!member.equals(group.members.put(player, member))) changed(group);
    }

    public void leave(UUID player) {
        Group group = teams.get(teamId(player));
        if (group == null) throw dev.arcana.text.Refusal.of("arcana.team.not_in_team");
        membership.remove(player);
        group.members.remove(player);
        // The last member leaving deletes the team. Otherwise a leaving leader hands over to the
        // first remaining member in join order, e.g. members A (leader), B, C: A leaves and B
        // leads.
        if (group.members.isEmpty()) teams.remove(group.id);
        else if (group.leader.equals(player)) group.leader = group.members.keySet().iterator().next();
        changed(group);
    }

    public void kick(UUID actor, UUID target) {
        Group group = requireLeader(actor);
        // The leader cannot kick themselves; leave or disband covers that case.
        if (actor.equals(target)) throw dev.arcana.text.Refusal.of("arcana.team.refusal.kick_self");
        if (!group.members.containsKey(target)) {
            throw dev.arcana.text.Refusal.of("arcana.team.refusal.not_member");
        }
        group.members.remove(target);
        membership.remove(target);
        changed(group);
    }

    public void disband(UUID actor) {
        Group group = requireLeader(actor);
        // Every member's index entry is cleared before the group goes, so no player points at a
        // removed team.
        group.members.keySet().forEach(membership::remove);
        teams.remove(group.id);
        changed(group);
    }

    private Group requireLeader(UUID player) {
        Group group = teams.get(teamId(player));
        if (group == null) throw dev.arcana.text.Refusal.of("arcana.team.not_in_team");
        if (!group.leader.equals(player)) throw dev.arcana.text.Refusal.of("arcana.team.refusal.leader_only");
        return group;
    }

    private void changed(Group group) {
        group.snapshot = null;
        ++revision;
        setDirty();
    }

    private static String memberName(String value) {
        // Null or blank becomes "Unknown"; longer names keep their first 64 chars, e.g. a 70-char
        // name is cut to 64.
        return value == null || value.isBlank() ? "Unknown" : value.substring(0, Math.min(64, value.length()));
    }

    public static String validateName(String value) {
        if (value == null) throw dev.arcana.text.Refusal.of("arcana.team.refusal.name_missing");
        String name = value.strip();
        // The stripped name must be 1 to 32 chars long.
        if (name.isEmpty() || name.length() > NAME_LIMIT) {
            throw dev.arcana.text.Refusal.of("arcana.team.refusal.name_length");
        }
        // Refuses control and format characters and the section sign, which Minecraft uses to
        // start formatting codes.
        if (name.codePoints().anyMatch(c -> Character.isISOControl(c)
                || Character.getType(c) == Character.FORMAT || c == '§')) {
            throw dev.arcana.text.Refusal.of("arcana.team.refusal.name_plain");
        }
        return name;
    }

    public static int validateColor(int color) {
        // Only 24-bit RGB values, 0 through 0xFFFFFF, are accepted.
        if (color < 0 || color > 0xFFFFFF) throw dev.arcana.text.Refusal.of("arcana.team.refusal.colour_range");
        return color;
    }

    public static int parseColor(String value) {
        // Null becomes empty and fails the pattern. An optional leading '#' is dropped, e.g.
        // "#B29AE8" parses to 0xB29AE8 (11705064); six hex digits always give a value in range.
        String hex = value == null ? "" : value.strip();
        if (hex.startsWith("#")) hex = hex.substring(1);
        if (!hex.matches("[0-9a-fA-F]{6}")) throw dev.arcana.text.Refusal.of("arcana.team.refusal.colour_format");
        return Integer.parseInt(hex, 16);
    }

    /**
     * Masks to 24 bits and prints six uppercase digits, e.g. 0xB29AE8 becomes "#B29AE8".
     */
    public static String hex(int color) { return String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF); }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong("revision", revision);
        ListTag groups = new ListTag();
        for (Group group : teams.values()) {
            CompoundTag value = new CompoundTag();
            value.putUUID("id", group.id); value.putUUID("leader", group.leader);
            value.putString("name", group.name); value.putInt("color", group.color);
            ListTag members = new ListTag();
            // Members are written in insertion order, so the succession order survives a reload.
            for (Member member : group.members.values()) {
                CompoundTag entry = new CompoundTag(); entry.putUUID("id", member.id);
                entry.putString("name", member.name); members.add(entry);
            }
            value.put("members", members);
            groups.add(value);
        }
        tag.put("teams", groups);
        return tag;
    }

    public static TeamData load(CompoundTag tag, HolderLookup.Provider registries) {
        TeamData data = new TeamData();
        // A negative stored revision is clamped to zero.
        data.revision = Math.max(0, tag.getLong("revision"));
        for (Tag element : tag.getList("teams", Tag.TAG_COMPOUND)) {
            CompoundTag value = (CompoundTag) element;
            if (!value.hasUUID("id") || !value.hasUUID("leader")) continue;
            UUID id = value.getUUID("id");
            // A duplicate team id is skipped, so the first entry with that id wins.
            if (data.teams.containsKey(id)) continue;
            String name;
            // A stored name that fails validation is replaced with "Unnamed team".
            try { name = validateName(value.getString("name")); } catch (IllegalStateException invalid) { name = "Unnamed team"; }
            // A stored colour is masked to 24 bits instead of being refused.
            int color = value.contains("color", Tag.TAG_INT) ? value.getInt("color") & 0xFFFFFF : DEFAULT_COLOR;
            Group group = new Group(id, value.getUUID("leader"), name, color);
            for (Tag entry : value.getList("members", Tag.TAG_COMPOUND)) {
                CompoundTag member = (CompoundTag) entry;
                if (!member.hasUUID("id")) continue;
                UUID player = member.getUUID("id");
                // A player already claimed by an earlier team is skipped, which keeps the one-team
                // rule after loading.
                if (data.membership.containsKey(player)) continue;
                group.members.put(player, new Member(player, memberName(member.getString("name"))));
                data.membership.put(player, id);
            }
            // A team with no valid members is dropped entirely.
            if (group.members.isEmpty()) continue;
            // If the saved leader is not among the loaded members, the earliest member takes over.
            if (!group.members.containsKey(group.leader)) group.leader = group.members.keySet().iterator().next();
            data.teams.put(id, group);
        }
        return data;
    }
}
