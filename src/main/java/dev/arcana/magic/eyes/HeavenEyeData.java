/*
 * Keeps, in world save data, the single place each Heaven Eye currently sits, keyed by player and
 * by random token UUIDs. A player reserves an eye with reserve, complete turns that reservation
 * into a loose token with a ten-minute deadline, and claim turns the token into ownership; mint
 * and drop create tokens directly, and release clears every hold on an eye. Before a new hold is
 * added, available checks the rule that an eye appears at most once across owned sets, loose
 * tokens and unfinished reservations, and enforceUnique repairs that rule after load. get expires
 * stale tokens on each lookup, and mutating methods mark the data dirty so save writes it.
 */
package dev.arcana.magic.eyes;

import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-saved ownership of the Heaven Eye tier: reservations, completed summonings, pending refunds,
 * loose tokens and owners.
 */
public final class HeavenEyeData extends SavedData {
    /**
     * Pairs the no-argument constructor for a world without stored data with load for existing
     * data; get uses it under the key "arcana_heaven_eyes".
     */
    public static final Factory<HeavenEyeData> FACTORY = new Factory<>(HeavenEyeData::new, HeavenEyeData::load);
    /**
     * Player to reserved eye; the entry stays after summoning completes, so only entries whose
     * player is absent from summoned count as a hold.
     */
    private final Map<UUID, String> choices = new HashMap<>();
    private final Map<UUID, String> loose = new HashMap<>();
    private final Set<UUID> summoned = new HashSet<>();
    /**
     * Players whose reservation was made with consumed set; cleared by complete or by refund.
     */
    private final Set<UUID> refunds = new HashSet<>();
    private final Map<UUID, Set<String>> owned = new HashMap<>();
    /**
     * Per-player value read back as 0 when absent; load restores only positive values.
     */
    private final Map<UUID, Long> seraphRest = new HashMap<>();
    /**
     * Expiry time in milliseconds for each loose token; its keys are kept matching those of loose.
     */
    private final Map<UUID, Long> looseUntil = new HashMap<>();

    /**
     * The data lives in the overworld's storage, so the whole server shares one instance, and
     * expiring here means callers that fetch through get see no token past its deadline.
     */
    public static HeavenEyeData get(MinecraftServer server) {
        HeavenEyeData data = server.overworld().getDataStorage().computeIfAbsent(FACTORY, "arcana_heaven_eyes");
        data.expireLoose(System.currentTimeMillis());
        return data;
    }

    /**
     * An id that Eyes.get does not know gives a null kind and counts as not heavenly, which is how
     * load discards unknown eyes.
     */
    private static boolean heavenly(String eye) {
        Eyes.Kind kind = Eyes.get(eye);
        return kind != null && kind.heavenly();
    }

    /** True once this player's summoning has completed. */
    public boolean summoned(UUID player) { return summoned.contains(player); }

    /** The chosen Heaven Eye, if this player has begun the summoning. */
    public String choice(UUID player) { return choices.get(player); }

    /**
     * True from a reserve call with consumed set until complete or refund clears it.
     */
    public boolean refundDue(UUID player) { return refunds.contains(player); }

    /** True while the player's unfinished summoning holds this eye. */
    public boolean reserved(UUID player, String eye) { return !summoned(player) && eye.equals(choice(player)); }

    /** A Heaven Eye can be in only one place: free, loose, summoning, or owned. */
    record Status(EyeRegistry.Where where, UUID player) {}

    /**
     * Checks owners first, then loose tokens, then unfinished reservations, so if an eye were held
     * twice the first match would win.
     */
    Status status(String eye) {
        for (Map.Entry<UUID, Set<String>> entry : owned.entrySet()) {
            if (entry.getValue().contains(eye)) return new Status(EyeRegistry.Where.OWNED, entry.getKey());
        }
        if (loose.containsValue(eye)) return new Status(EyeRegistry.Where.LOOSE, null);
        for (Map.Entry<UUID, String> entry : choices.entrySet()) {
            if (!summoned(entry.getKey()) && eye.equals(entry.getValue()))
                return new Status(EyeRegistry.Where.SUMMONING, entry.getKey());
        }
        return new Status(EyeRegistry.Where.FREE, null);
    }

    /** The candidate set a player may currently summon: their own in-flight reservation, else every
     *  genuinely unclaimed Heaven Eye. A reservation for an eye someone else now owns entitles nothing. */
    public List<String> availableTo(UUID player) {
        String promised = choice(player);
        // If player A reserved "x" and player B now owns "x", available fails and A is offered the
        // unclaimed list instead.
        return !summoned(player) && promised != null && available(promised, player) ? List.of(promised) : unclaimed();
    }

    private boolean available(String eye, UUID caller) {
        // The caller's own unfinished reservation is exempt; mint and own pass null, so there any
        // unfinished reservation blocks the eye.
        return heavenly(eye) && !loose.containsValue(eye)
                && owned.values().stream().noneMatch(eyes -> eyes.contains(eye))
                && choices.entrySet().stream().noneMatch(e -> !summoned(e.getKey()) && eye.equals(e.getValue())
                && !e.getKey().equals(caller));
    }

    /** Reserves the eye for the player, keeping any earlier choice; refuses when another player holds it. */
    public String reserve(UUID player, String eye, boolean consumed) {
        // Refused once summoned or while a refund is pending, so a player cannot stack a second
        // consumed reservation.
        if (summoned(player) || refundDue(player) || !heavenly(eye)) {
            throw Refusal.of("arcana.eye.heaven.call_unavailable");
        }
        // An earlier choice wins: a player who reserved "a" and now asks for "b" has "a" checked
        // and returned, and "b" is ignored.
        String chosen = choices.getOrDefault(player, eye);
        if (!available(chosen, player)) {
            throw Refusal.of("arcana.eye.heaven.exists");
        }
        choices.putIfAbsent(player, chosen);
        if (consumed) {
            refunds.add(player);
        }
        setDirty();
        return choices.get(player);
    }

    /** Consume only the caller's still-valid reservation and mint a loose token for its eye. */
    public UUID complete(UUID player) {
        String eye = choice(player);
        // Re-checked because the reservation may have been released, or the eye taken, since
        // reserve.
        if (eye == null || summoned(player) || !available(eye, player)) {
            throw Refusal.of("arcana.eye.heaven.call_gone");
        }
        // Once summoned is set, the choice entry stops counting as a hold, and the new loose token
        // holds the eye instead.
        summoned.add(player);
        refunds.remove(player);
        UUID token = UUID.randomUUID();
        loose.put(token, eye);
        // Loose tokens expire after ten minutes.
        looseUntil.put(token, System.currentTimeMillis() + 600000L);
        setDirty();
        return token;
    }

    /** Clears a pending refund and returns whether one was due. Successful completion clears it above. */
    public boolean refund(UUID player) {
        boolean due = refunds.remove(player);
        if (due) setDirty();
        return due;
    }

    /**
     * Result follows the order of Eyes.HEAVEN; unlike available, the caller's own reservation is
     * not exempt here.
     */
    public List<String> unclaimed() {
        HashSet<String> taken = new HashSet<>(loose.values());
        owned.values().forEach(taken::addAll);
        // Unfinished reservations count as taken.
        choices.forEach((player, eye) -> { if (!summoned(player)) taken.add(eye); });
        return Eyes.HEAVEN.stream().map(Eyes.Kind::id).filter(eye -> !taken.contains(eye)).toList();
    }

    public UUID mint(String eye) {
        if (!heavenly(eye)) throw new IllegalArgumentException("Not a Heaven Eye");
        // With a null caller, any player's unfinished reservation of this eye blocks minting.
        if (!available(eye, null)) throw Refusal.of("arcana.eye.heaven.exists");
        UUID token = UUID.randomUUID();
        loose.put(token, eye);
        looseUntil.put(token, System.currentTimeMillis() + 600000L);
        setDirty();
        return token;
    }

    public boolean owns(UUID player, String eye) { return owned.getOrDefault(player, Set.of()).contains(eye); }

    /** The bearer, or null when no player owns the eye. */
    @Nullable UUID owner(String eye) {
        for (Map.Entry<UUID, Set<String>> entry : owned.entrySet()) {
            if (entry.getValue().contains(eye)) return entry.getKey();
        }
        return null;
    }

    /** True while a loose token exists for the eye. */
    boolean isLoose(String eye) { return loose.containsValue(eye); }

    /**
     * A null token gives false, and tokens removed by expireLoose no longer validate.
     */
    public boolean validToken(String eye, UUID token) { return token != null && eye.equals(loose.get(token)); }

    public List<String> ownedBy(UUID player) {
        // Returns a copy, so callers cannot change the stored set through it.
        return List.copyOf(owned.getOrDefault(player, Set.of()));
    }

    Set<UUID> owners() { return Set.copyOf(owned.keySet()); }

    public void own(UUID player, String eye) {
        if (!heavenly(eye)) throw new IllegalArgumentException("Not a Heaven Eye");
        // Returning early makes own a no-op for the current owner, who would otherwise be refused
        // by available.
        if (owns(player, eye)) return;
        if (!available(eye, null)) throw Refusal.of("arcana.eye.heaven.exists");
        if (owned.computeIfAbsent(player, id -> new LinkedHashSet<>()).add(eye)) setDirty();
    }

    /** The loose token is consumed when the player claims its eye. */
    public boolean claim(UUID player, String eye, UUID token) {
        if (token == null || owns(player, eye) || !eye.equals(loose.get(token))) return false;
        // The token is removed before own so that available no longer sees the eye as loose; in
        // the other order own would refuse with "exists".
        loose.remove(token);
        looseUntil.remove(token);
        own(player, eye);
        setDirty();
        return true;
    }

    public void remove(UUID player, String eye) {
        Set<String> eyes = owned.get(player);
        if (eyes != null && eyes.remove(eye)) {
            // Players left with no eyes are removed, so owners and status skip them.
            if (eyes.isEmpty()) owned.remove(player);
            setDirty();
        }
    }

    /** Turns an owned eye loose again and returns its new token. */
    public UUID drop(UUID player, String eye) {
        if (!owns(player, eye)) throw new IllegalStateException("Heaven Eye is not owned by this player");
        // Removing ownership first lets mint's available check pass; the new token gets a fresh
        // ten-minute deadline.
        remove(player, eye);
        return mint(eye);
    }

    /** Frees the eye from every owner, loose token and unfinished reservation; returns how many were removed. */
    public int release(String eye) {
        // Counts owners, tokens and reservations together; for example, one owner and two loose
        // tokens for the eye give 3.
        int count = 0;
        for (UUID player : new ArrayList<>(owned.keySet())) {
            if (owns(player, eye)) {
                remove(player, eye);
                count++;
            }
        }
        int before = loose.size();
        // removeIf on the values view deletes the matching map entries themselves.
        loose.values().removeIf(eye::equals);
        // Drops deadlines whose tokens were just removed, keeping both maps aligned.
        looseUntil.keySet().retainAll(loose.keySet());
        count += before - loose.size();
        // Remove every uncompleted reservation for the released Eye.
        int reservations = choices.size();
        choices.entrySet().removeIf(e -> !summoned(e.getKey()) && eye.equals(e.getValue()));
        count += reservations - choices.size();
        if (count > 0) setDirty();
        return count;
    }

    /**
     * Returns 0 when nothing is recorded for the player.
     */
    public long seraphRest(UUID player) { return seraphRest.getOrDefault(player, 0L); }

    public void seraphRest(UUID player, long until) { seraphRest.put(player, until); setDirty(); }

    public int expireLoose(long now) {
        // A token expires exactly at its deadline because the test is now >= deadline; keys are
        // collected into a list first so both maps can be edited afterwards.
        List<UUID> expired = looseUntil.entrySet().stream()
                .filter(e -> now >= e.getValue())
                .map(Map.Entry::getKey)
                .toList();
        for (UUID token : expired) {
            loose.remove(token);
            looseUntil.remove(token);
        }
        if (!expired.isEmpty()) setDirty();
        return expired.size();
    }

    public static HeavenEyeData load(CompoundTag tag, HolderLookup.Provider registries) {
        HeavenEyeData data = new HeavenEyeData();
        CompoundTag players = tag.getCompound("players");
        for (String key : players.getAllKeys()) {
            final UUID id;
            try {
                // Entries whose key is not a UUID are skipped rather than failing the whole load.
                id = UUID.fromString(key);
            } catch (IllegalArgumentException invalid) {
                continue;
            }
            CompoundTag p = players.getCompound(key);
            // Only choices that name a known Heaven Eye are restored.
            if (heavenly(p.getString("choice"))) data.choices.put(id, p.getString("choice"));
            if (p.getBoolean("summoned")) data.summoned.add(id);
            // A refund flag is ignored for summoned players, matching complete, which clears
            // refunds.
            if (p.getBoolean("refund") && !p.getBoolean("summoned")) data.refunds.add(id);
            // Only positive values are restored, so save's default of 0 creates no entries.
            if (p.getLong("seraphRest") > 0) data.seraphRest.put(id, p.getLong("seraphRest"));
            ListTag eyes = p.getList("owned", Tag.TAG_STRING);
            for (int i = 0; i < eyes.size(); i++) {
                if (heavenly(eyes.getString(i))) {
                    data.owned.computeIfAbsent(id, ignored -> new LinkedHashSet<>()).add(eyes.getString(i));
                }
            }
        }
        CompoundTag tokens = tag.getCompound("loose");
        for (String key : tokens.getAllKeys()) {
            try {
                if (heavenly(tokens.getString(key))) data.loose.put(UUID.fromString(key), tokens.getString(key));
            } catch (IllegalArgumentException ignored) {
                // Preserve the rest of the world state; corrupt loose tokens simply vanish.
            }
        }
        CompoundTag deadlines = tag.getCompound("looseUntil");
        for (UUID token : data.loose.keySet()) {
            long deadline = deadlines.getLong(token.toString());
            // Tokens without a stored deadline get ten minutes from load time and mark the data
            // dirty so the new deadline is written.
            if (deadline <= 0) {
                deadline = System.currentTimeMillis() + 600000L;
                data.setDirty();
            }
            data.looseUntil.put(token, deadline);
        }
        // Runs after every map is filled, since duplicates can span owners, tokens and
        // reservations.
        data.enforceUnique();
        // Data written before version 3 is marked dirty so the next save rewrites it in the
        // current form.
        if (tag.getInt("version") < 3) data.setDirty();
        return data;
    }

    /** Drops duplicate holds so each eye is held once: owners first, then loose tokens, then unfinished
     *  reservations, each in UUID order. */
    private void enforceUnique() {
        HashSet<String> taken = new HashSet<>();
        // Sorting by UUID string makes the surviving holder the same on every load, whatever the
        // HashMap order; if A and B both own "x" and A sorts first, B loses "x", and B is dropped
        // if that empties its set.
        for (UUID player : owned.keySet().stream().sorted(Comparator.comparing(UUID::toString)).toList()) {
            Set<String> eyes = owned.get(player);
            if (eyes.removeIf(eye -> !taken.add(eye))) setDirty();
            // Iterating a copied, sorted list lets entries be removed from owned inside the loop.
            if (eyes.isEmpty()) owned.remove(player);
        }
        for (UUID token : loose.keySet().stream().sorted(Comparator.comparing(UUID::toString)).toList()) {
            if (!taken.add(loose.get(token))) {
                loose.remove(token);
                looseUntil.remove(token);
                setDirty();
            }
        }
        for (UUID player : choices.keySet().stream().sorted(Comparator.comparing(UUID::toString)).toList()) {
            // Summoned players' choices hold nothing, so they are neither checked nor removed.
            if (!summoned(player) && !taken.add(choice(player))) {
                choices.remove(player);
                setDirty();
            }
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag players = new CompoundTag();
        // Takes the union of every per-player collection, so a player with any state gets a
        // compound, with defaults for the fields they lack.
        HashSet<UUID> ids = new HashSet<>(choices.keySet());
        ids.addAll(summoned);
        ids.addAll(refunds);
        ids.addAll(owned.keySet());
        ids.addAll(seraphRest.keySet());
        for (UUID id : ids) {
            CompoundTag p = new CompoundTag();
            p.putString("choice", choices.getOrDefault(id, ""));
            p.putBoolean("summoned", summoned(id));
            p.putBoolean("refund", refundDue(id));
            p.putLong("seraphRest", seraphRest(id));
            ListTag eyes = new ListTag();
            for (String eye : ownedBy(id)) eyes.add(StringTag.valueOf(eye));
            p.put("owned", eyes);
            players.put(id.toString(), p);
        }
        CompoundTag tokens = new CompoundTag();
        loose.forEach((token, eye) -> tokens.putString(token.toString(), eye));
        CompoundTag deadlines = new CompoundTag();
        looseUntil.forEach((token, until) -> deadlines.putLong(token.toString(), until));
        tag.put("players", players);
        tag.put("loose", tokens);
        tag.put("looseUntil", deadlines);
        // Version 3 is the value that load compares against.
        tag.putInt("version", 3);
        return tag;
    }
}
