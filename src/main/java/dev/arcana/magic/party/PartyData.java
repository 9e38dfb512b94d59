/*
 * Keeps parties and companions in world saved data, obtained through get and rebuilt by load. Each
 * party is a mutable group indexed both by party id and, through membership, by player id. Every
 * roster method updates both maps together, so a player sits in at most one party, and callers
 * only ever receive immutable Party snapshots. Companions are indexed the same paired way, by id
 * and by owner. Roster changes pass through changed, which bumps revision and marks the data
 * dirty, while companion changes only mark it dirty.
 */
package dev.arcana.magic.party;

import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistent party and companion state, stored with the Overworld. */
public final class PartyData extends SavedData {
    public static final Factory<PartyData> FACTORY = new Factory<>(PartyData::new, PartyData::load);

    public record Member(UUID id, String name) {}
    public record Party(UUID id, UUID leader, List<Member> members) {
        /**
         * Copies the member list, so a snapshot cannot change when the group later changes, and
         * its reader cannot change it either.
         */
        public Party { members = List.copyOf(members); }
    }
    public record Companion(UUID id, UUID owner, String type, String name, boolean summon,
                            float health, float maxHealth) {}

    /**
     * Mutable form of a party; members keep join order, which decides who becomes leader when the
     * leader leaves.
     */
    private static final class Group {
        final UUID id;
        UUID leader;
        final LinkedHashMap<UUID, Member> members = new LinkedHashMap<>();
        Group(UUID id, UUID leader) {
            this.id = id;
            this.leader = leader;
        }
        Party snapshot() { return new Party(id, leader, new ArrayList<>(members.values())); }
    }

    private final Map<UUID, Group> parties = new HashMap<>();
    /**
     * Player id to party id; must mirror the member maps inside parties, and the
     * one-party-per-player checks read it.
     */
    private final Map<UUID, UUID> membership = new HashMap<>();
    private final Map<UUID, Companion> companions = new HashMap<>();
    /**
     * Owner id to that owner's companions, holding the same records as companions; an owner whose
     * map empties is removed.
     */
    private final Map<UUID, Map<UUID, Companion>> companionsByOwner = new HashMap<>();
    /**
     * Counts roster changes only; companion updates leave it unchanged.
     */
    private long revision;

    public static PartyData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "arcana_parties");
    }

    public long revision() { return revision; }
    /**
     * A null id, as partyOf passes for a player in no party, finds no group and yields null.
     */
    public Party party(UUID id) { Group g = parties.get(id); return g == null ? null : g.snapshot(); }
    public UUID partyId(UUID player) { return membership.get(player); }
    public Party partyOf(UUID player) { return party(membership.get(player)); }
    /**
     * A player counts as allied with itself even without a party; two different players are allied
     * only when both belong to the same party.
     */
    public boolean areAllied(UUID a, UUID b) {
        if (a == null || b == null) return false;
        if (a.equals(b)) return true;
        UUID ga = membership.get(a);
        return ga != null && ga.equals(membership.get(b));
    }

    public UUID create(UUID leader, String leaderName) {
        Objects.requireNonNull(leader);
        if (membership.containsKey(leader)) throw Refusal.of("arcana.party.already_member");
        UUID id = UUID.randomUUID();
        Group g = new Group(id, leader);
        g.members.put(leader, new Member(leader, cleanName(leaderName)));
        parties.put(id, g);
        membership.put(leader, id);
        changed();
        return id;
    }

    public void join(UUID partyId, UUID player, String name) {
        Group g = parties.get(partyId);
        if (g == null) throw Refusal.of("arcana.party.gone");
        // Only the joining player's membership is checked, not any invitation; PartyInvites.accept
        // calls this only for a live offer.
        if (membership.containsKey(player)) throw Refusal.of("arcana.party.leave_first");
        g.members.put(player, new Member(player, cleanName(name)));
        membership.put(player, partyId);
        changed();
    }

    public void leave(UUID player) {
        // Removing first does no harm when the player had no membership: the null lookup finds no
        // group and the refusal follows.
        UUID pid = membership.remove(player);
        Group g = parties.get(pid);
        if (g == null) throw Refusal.of("arcana.party.not_in_party");
        g.members.remove(player);
        // The last member leaving deletes the party; otherwise a departing leader hands over to
        // the earliest remaining joiner, so members A (leader), B, C with A leaving makes B the
        // leader.
        if (g.members.isEmpty()) parties.remove(pid);
        else if (player.equals(g.leader)) g.leader = g.members.keySet().iterator().next();
        changed();
    }

    public void kick(UUID actor, UUID target) {
        Group g = requireLeader(actor);
        if (actor.equals(target)) throw Refusal.of("arcana.party.kick_self");
        if (!g.members.containsKey(target)) throw Refusal.of("arcana.party.not_member");
        membership.remove(target);
        g.members.remove(target);
        changed();
    }

    public void disband(UUID actor) {
        Group g = requireLeader(actor);
        // Every member's entry is removed, so none keeps pointing at the deleted party id.
        for (UUID id : g.members.keySet()) membership.remove(id);
        parties.remove(g.id);
        changed();
    }

    public boolean isLeader(UUID player) {
        Group g = parties.get(membership.get(player));
        return g != null && g.leader.equals(player);
    }

    /** Updates a member's display name; only an actual change bumps the revision. */
    public void rename(UUID player, String name) {
        Group g = parties.get(membership.get(player));
        if (g == null) return;
        Member next = new Member(player, cleanName(name));
        // Map.put returns the previous member, so record equality shows whether anything changed;
        // since names are cleaned first, renaming a stored "Unknown" to a blank name leaves
        // revision alone.
        if (!next.equals(g.members.put(player, next))) changed();
    }

    public List<Companion> companions(UUID owner) {
        // Sorted by name, with the id text breaking ties between equal names, so the order is
        // stable; an owner with no companions gets an empty list.
        return companionsByOwner
            .getOrDefault(owner, Map.of())
            .values()
            .stream()
            .sorted(Comparator.comparing(Companion::name).thenComparing(c -> c.id.toString()))
            .toList();
    }

    public Companion companion(UUID id) { return companions.get(id); }

    public void remember(Companion companion) {
        Companion previous = companions.put(companion.id, companion);
        if (companion.equals(previous)) return;
        // When a companion moves to another owner, its entry under the old owner is dropped so it
        // is not listed under both.
        if (previous != null && !previous.owner.equals(companion.owner)) removeOwnerEntry(previous);
        companionsByOwner.computeIfAbsent(companion.owner, id -> new HashMap<>())
            .put(companion.id, companion);
        setDirty();
    }

    public void forget(UUID id) {
        Companion previous = companions.remove(id);
        if (previous != null) {
            removeOwnerEntry(previous);
            setDirty();
        }
    }

    private void removeOwnerEntry(Companion companion) {
        Map<UUID, Companion> owned = companionsByOwner.get(companion.owner);
        if (owned != null) {
            owned.remove(companion.id);
            // Empty owner maps are removed, so companionsByOwner only holds owners that still have
            // companions.
            if (owned.isEmpty()) companionsByOwner.remove(companion.owner);
        }
    }

    private Group requireLeader(UUID player) {
        Group g = parties.get(membership.get(player));
        if (g == null) throw Refusal.of("arcana.party.not_in_party");
        if (!g.leader.equals(player)) throw Refusal.of("arcana.party.leader_only");
        return g;
    }

    private void changed() { revision++; setDirty(); }
    private static String cleanName(String name) {
        // Null or blank names become "Unknown"; longer names are cut to 64 chars, so a
        // 70-character name keeps its first 64.
        return name == null || name.isBlank() ? "Unknown" : name.substring(0, Math.min(64, name.length()));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putLong("revision", revision);
        ListTag list = new ListTag();
        for (Group g : parties.values()) {
            CompoundTag c = new CompoundTag();
            c.putUUID("id", g.id);
            c.putUUID("leader", g.leader);
            ListTag members = new ListTag();
            // Members are written in join order, and load reads them back in that order, so leader
            // succession survives a restart.
            for (Member m : g.members.values()) {
                CompoundTag mt = new CompoundTag();
                mt.putUUID("id", m.id);
                mt.putString("name", m.name);
                members.add(mt);
            }
            c.put("members", members);
            list.add(c);
        }
        tag.put("parties", list);
        ListTag pets = new ListTag();
        for (Companion pet : companions.values()) {
            CompoundTag c = new CompoundTag();
            c.putUUID("id", pet.id);
            c.putUUID("owner", pet.owner);
            c.putString("type", pet.type);
            c.putString("name", pet.name);
            c.putBoolean("summon", pet.summon);
            c.putFloat("health", pet.health);
            c.putFloat("maxHealth", pet.maxHealth);
            pets.add(c);
        }
        tag.put("companions", pets);
        return tag;
    }

    public static PartyData load(CompoundTag tag, HolderLookup.Provider provider) {
        PartyData data = new PartyData();
        // A negative stored revision is clamped to 0, and a missing key also reads as 0.
        data.revision = Math.max(0, tag.getLong("revision"));
        for (Tag raw : tag.getList("parties", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) raw;
            if (!c.hasUUID("id") || !c.hasUUID("leader")) continue;
            Group g = new Group(c.getUUID("id"), c.getUUID("leader"));
            if (data.parties.containsKey(g.id)) continue;
            for (Tag rm : c.getList("members", Tag.TAG_COMPOUND)) {
                CompoundTag mt = (CompoundTag) rm;
                if (!mt.hasUUID("id")) continue;
                UUID id = mt.getUUID("id");
                // A player already placed in an earlier party is skipped, so inconsistent saves
                // still yield one party per player, with the first party read winning.
                if (data.membership.containsKey(id)) continue;
                g.members.put(id, new Member(id, cleanName(mt.getString("name"))));
                data.membership.put(id, g.id);
            }
            if (g.members.isEmpty()) continue;
            // A party left with no members is dropped, and one whose stored leader is not a member
            // gets its first listed member as leader.
            if (!g.members.containsKey(g.leader)) g.leader = g.members.keySet().iterator().next();
            data.parties.put(g.id, g);
        }
        for (Tag raw : tag.getList("companions", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) raw;
            if (!c.hasUUID("id") || !c.hasUUID("owner")) continue;
            float health = c.getFloat("health");
            float max = c.getFloat("maxHealth");
            // Companions with non-finite or non-positive health or max health are discarded;
            // health above max is capped, so a stored 30 of 20 loads as 20.
            if (!Float.isFinite(health) || !Float.isFinite(max) || max <= 0f || health <= 0f) continue;
            Companion pet = new Companion(c.getUUID("id"), c.getUUID("owner"), c.getString("type"),
                cleanName(c.getString("name")), c.getBoolean("summon"), Math.min(health, max), max);
            data.companions.put(pet.id, pet);
            data.companionsByOwner.computeIfAbsent(pet.owner, id -> new HashMap<>())
                .put(pet.id, pet);
        }
        return data;
    }
}
