package dev.arcana.magic.team;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-scoped alliances between teams. Persisted and directionally granted:
 * {@code allied} requires both grants.
 *
 * <p>Trust levels are ordered: {@link Trust#EEH} is the default on forming,
 * {@link Trust#SURE} and {@link Trust#GOOD_FRIENDS} rank above it.</p>
 */
public final class TeamAlliances extends SavedData {
    /** How comfortable a grant is. Ordered: each level includes the one before. */
    public enum Trust {
        EEH("Eeh", "no hurting each other"),
        SURE("Sure", "no hurting, and they may come into your shields"),
        GOOD_FRIENDS("Good Friends",
                "they may also build, break and use blocks and chests in your shields, as a teammate can");

        public final String label;
        public final String meaning;

        Trust(String label, String meaning) {
            this.label = label;
            this.meaning = meaning;
        }

        public static Trust of(int ordinal) {
            Trust[] all = values();
            // Out-of-range ordinals are clamped rather than rejected: -1 gives EEH and 7 gives
            // GOOD_FRIENDS.
            return all[Math.clamp(ordinal, 0, all.length - 1)];
        }

        /** Localised display label. */
        public net.minecraft.network.chat.Component labelText() {
            return dev.arcana.text.ArcanaText.tr(
                    this == EEH ? "arcana.alliance.trust.eeh.label"
                            : this == SURE ? "arcana.alliance.trust.sure.label"
                                    : "arcana.alliance.trust.good_friends.label");
        }

        /** Localised meaning of the level. */
        public net.minecraft.network.chat.Component meaningText() {
            return dev.arcana.text.ArcanaText.tr(
                    this == EEH ? "arcana.alliance.trust.eeh.meaning"
                            : this == SURE ? "arcana.alliance.trust.sure.meaning"
                                    : "arcana.alliance.trust.good_friends.meaning");
        }
    }

    /**
     * The default supplier gives an empty store with revision 0 when nothing is saved yet.
     */
    public static final SavedData.Factory<TeamAlliances> FACTORY = new SavedData.Factory<>(
            TeamAlliances::new, TeamAlliances::load);

    /** granter → (grantee → level). A pair is allied when both grants exist. */
    private final Map<UUID, Map<UUID, Trust>> grants = new HashMap<>();
    /**
     * Bumped on every effective change, so callers can compare revisions to tell whether alliance
     * state moved since they last looked.
     */
    private long revision;

    public static TeamAlliances get(MinecraftServer server) {
        // Stored on the overworld so there is one alliance store per server, whichever dimension
        // asks.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "arcana_team_alliances");
    }

    public long revision() {
        return revision;
    }

    /** Whether no grants are stored at all. */
    public boolean isEmpty() {
        return grants.isEmpty();
    }

    /** Whether both teams have granted each other. */
    public boolean allied(UUID a, UUID b) {
        // A team is never allied with itself, and a null team id, such as that of a player without
        // a team, never matches.
        if (a == null || b == null || a.equals(b)) {
            return false;
        }
        Map<UUID, Trust> mine = grants.get(a);
        Map<UUID, Trust> theirs = grants.get(b);
        // A one-sided grant, as can be loaded from disk, counts as no alliance.
        return mine != null && theirs != null && mine.containsKey(b) && theirs.containsKey(a);
    }

    /** What {@code from} granted {@code to}, when the pairing is allied by both grants. */
    public @Nullable Trust given(UUID from, UUID to) {
        // The alliance check runs first, so a one-sided grant yields null rather than its level.
        return allied(from, to) ? grants.get(from).get(to) : null;
    }

    /** Teams with a live alliance to {@code team}. */
    public List<UUID> alliesOf(UUID team) {
        ArrayList<UUID> out = new ArrayList<>();
        Map<UUID, Trust> mine = grants.get(team);
        if (mine != null) {
            // Only keys that the other side also grants back are returned, so one-sided entries
            // are skipped.
            for (UUID other : mine.keySet()) {
                if (allied(team, other)) {
                    out.add(other);
                }
            }
        }
        return out;
    }

    /** Starts a mutual alliance, each side granting the default trust. */
    public void form(UUID a, UUID b) {
        if (a == null || b == null || a.equals(b)) {
            // Null ids and self-alliances are refused with the same message.
            throw dev.arcana.text.Refusal.of("arcana.alliance.refusal.self");
        }
        if (allied(a, b)) {
            throw dev.arcana.text.Refusal.of("arcana.alliance.refusal.already_allies");
        }
        // Both directions are written together, so a formed pair is always mutual. Any existing
        // one-sided grant is reset to EEH.
        grants.computeIfAbsent(a, key -> new HashMap<>()).put(b, Trust.EEH);
        grants.computeIfAbsent(b, key -> new HashMap<>()).put(a, Trust.EEH);
        changed();
    }

    /** Raises or lowers what {@code from} grants {@code to}. Requires the alliance. */
    public void trust(UUID from, UUID to, Trust trust) {
        if (!allied(from, to)) {
            throw dev.arcana.text.Refusal.of("arcana.alliance.refusal.not_allied_that");
        }
        // Enum identity comparison is enough here. Setting the same level again leaves the
        // revision and dirty flag untouched.
        if (grants.get(from).put(to, trust) != trust) {
            changed();
        }
    }

    /** Removes the grants in both directions; returns whether the alliance was live. */
    public boolean end(UUID a, UUID b) {
        // Captured before removal, because afterwards the pair can no longer be checked.
        boolean was = allied(a, b);
        Map<UUID, Trust> mine = grants.get(a);
        Map<UUID, Trust> theirs = grants.get(b);
        // Both directions are removed even when only one existed, which clears leftover one-sided
        // grants. A non-short-circuit OR keeps the second removal from being skipped.
        boolean any = mine != null && mine.remove(b) != null;
        any |= theirs != null && theirs.remove(a) != null;
        // Empty inner maps are dropped so that isEmpty and saved data stay free of granters with
        // no grants.
        if (mine != null && mine.isEmpty()) {
            grants.remove(a);
        }
        if (theirs != null && theirs.isEmpty()) {
            grants.remove(b);
        }
        if (any) {
            changed();
        }
        return was;
    }

    /** Drops every grant involving a team that no longer exists; returns how many grants were removed. */
    public int prune(TeamData teams) {
        int removed = 0;
        java.util.Iterator<Map.Entry<UUID, Map<UUID, Trust>>> iterator = grants.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Map<UUID, Trust>> entry = iterator.next();
            // A granter team that no longer exists takes all its outgoing grants with it, and each
            // one is counted.
            if (teams.team(entry.getKey()) == null) {
                removed += entry.getValue().size();
                iterator.remove();
                continue;
            }
            int before = entry.getValue().size();
            // Grants to teams that no longer exist are removed from surviving granters too. For
            // example, with 3 grants of which 1 is stale, this adds 1 to removed.
            entry.getValue().keySet().removeIf(other -> teams.team(other) == null);
            removed += before - entry.getValue().size();
            // The granter is dropped once nothing remains, keeping the same empty-map rule as end.
            if (entry.getValue().isEmpty()) {
                iterator.remove();
            }
        }
        if (removed > 0) {
            changed();
        }
        return removed;
    }

    private void changed() {
        revision++;
        setDirty();
    }

    /**
     * Player-level query. Players with no team are never allied.
     */
    public static boolean allies(@Nullable MinecraftServer server, @Nullable UUID first, @Nullable UUID second) {
        // The same player is treated as not allied here. Team membership is a separate question.
        if (server == null || first == null || second == null || first.equals(second)) {
            return false;
        }
        TeamData teams = TeamData.get(server);
        // A player without a team maps to a null team id, which allied rejects.
        return get(server).allied(teams.teamId(first), teams.teamId(second));
    }

    /** Whether {@code owner}'s team grants {@code actor}'s team at least trust {@code least}. */
    public static boolean grants(
            @Nullable MinecraftServer server, @Nullable UUID owner, @Nullable UUID actor, Trust least) {
        if (server == null || owner == null || actor == null || owner.equals(actor)) {
            return false;
        }
        TeamData teams = TeamData.get(server);
        Trust trust = get(server).given(teams.teamId(owner), teams.teamId(actor));
        // This relies on declaration order: for example, a SURE grant satisfies least EEH or SURE
        // but not GOOD_FRIENDS.
        return trust != null && trust.ordinal() >= least.ordinal();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong("revision", revision);
        ListTag list = new ListTag();
        // Each direction is saved as its own entry, so a mutual pair becomes two entries.
        grants.forEach((team, allies) -> allies.forEach((ally, trust) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("team", team);
            entry.putUUID("ally", ally);
            entry.putString("trust", trust.name());
            list.add(entry);
        }));
        tag.put("grants", list);
        return tag;
    }

    public static TeamAlliances load(CompoundTag tag, HolderLookup.Provider registries) {
        TeamAlliances data = new TeamAlliances();
        // A missing or negative stored revision starts again from 0.
        data.revision = Math.max(0, tag.getLong("revision"));
        for (Tag element : tag.getList("grants", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) element;
            // Entries without both ids are skipped silently.
            if (entry.hasUUID("team") && entry.hasUUID("ally")) {
                Trust trust;
                try {
                    trust = Trust.valueOf(entry.getString("trust"));
                } catch (IllegalArgumentException unknown) {
                    // An unknown or missing trust name loads as the lowest level instead of
                    // failing the whole load.
                    trust = Trust.EEH;
                }
                data.grants.computeIfAbsent(entry.getUUID("team"), key -> new HashMap<>())
                        .put(entry.getUUID("ally"), trust);
            }
        }
        return data;
    }
}
