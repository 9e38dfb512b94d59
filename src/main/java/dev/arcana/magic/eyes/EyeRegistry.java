/*
 * Keeps one state per demon eye id in the overworld's saved data, free, owned, loose or summoning,
 * along with a separate beast compound. Ids with no record read as the shared FREE entry. Every
 * state change goes through put, which also keeps looseUntil, a wall-clock deadline held only for
 * loose eyes, and marks the data dirty. get runs expireLoose on each lookup, so a loose eye past
 * its deadline is already free when callers see it, and load drops records it cannot use and frees
 * eyes that were being summoned.
 */
package dev.arcana.magic.eyes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-wide ownership of unique demon eyes. An eye without a record is FREE
 * until it is claimed.
 */
public final class EyeRegistry extends SavedData {
    /** Ten real-world minutes: how long a loose eye stays loose before it is freed. */
    public static final long LOOSE_LIFETIME_MILLIS = 10 * 60_000L;

    /**
     * A SUMMONING state is not kept across a reload, and a LOOSE one lapses back to FREE after its
     * deadline.
     */
    public enum Where { FREE, OWNED, LOOSE, SUMMONING }

    /**
     * since holds the time the caller passed at the last change; of the methods below, only own
     * sets owner and only loose sets token.
     */
    public record Entry(Where where, UUID owner, String name, UUID token, long since) {
        /**
         * Shared default for unrecorded eyes and for every freed eye; it has no owner and no
         * token.
         */
        static final Entry FREE = new Entry(Where.FREE, null, "", null, 0);
    }

    public static final Factory<EyeRegistry> FACTORY = new Factory<>(EyeRegistry::new, EyeRegistry::load);
    private final Map<String, Entry> eyes = new LinkedHashMap<>();
    /**
     * Wall-clock deadline per loose eye; put and load add an entry here for each LOOSE record and
     * for no other, which save relies on when it writes expiresAt.
     */
    private final Map<String, Long> looseUntil = new LinkedHashMap<>();
    /** Saved beast state, stored alongside the eye records. */
    private CompoundTag beast = new CompoundTag();

    /**
     * Both accessors copy, so outside changes reach the stored state only through the setter,
     * which marks the data dirty.
     */
    public CompoundTag beast() { return beast.copy(); }

    public void beast(CompoundTag value) { beast = value.copy(); setDirty(); }

    public static EyeRegistry get(MinecraftServer server) {
        // Loaded once under the overworld's data storage and then shared; the expiry pass runs on
        // every call with the current wall-clock time.
        EyeRegistry data = server.overworld().getDataStorage().computeIfAbsent(FACTORY, "arcana_demon_eyes");
        data.expireLoose(System.currentTimeMillis());
        return data;
    }

    public Entry entry(String eye) { return eyes.getOrDefault(eye, Entry.FREE); }
    public Where where(String eye) { return entry(eye).where(); }
    /** False for eyes that have no record. */
    public boolean recorded(String eye) { return eyes.containsKey(eye); }
    public boolean owns(UUID player, String eye) {
        Entry e = entry(eye);
        return e.where() == Where.OWNED && player.equals(e.owner());
    }

    /**
     * Only kinds in Eyes.DEMON are considered here, while ownedBy looks through Eyes.ALL.
     */
    public List<String> free() {
        ArrayList<String> result = new ArrayList<>();
        for (Eyes.Kind kind : Eyes.DEMON) if (where(kind.id()) == Where.FREE) result.add(kind.id());
        return result;
    }

    /** Eyes of every kind owned by the player. */
    public List<String> ownedBy(UUID player) {
        ArrayList<String> result = new ArrayList<>();
        for (Eyes.Kind kind : Eyes.ALL) if (owns(player, kind.id())) result.add(kind.id());
        return result;
    }

    public void own(String eye, UUID player, String name, long now) {
        put(eye, new Entry(Where.OWNED, player, name == null ? "" : name, null, now));
    }

    public UUID loose(String eye, long now) {
        // A fresh token on every call replaces any earlier token held for the same eye.
        UUID token = UUID.randomUUID();
        put(eye, new Entry(Where.LOOSE, null, "", token, now));
        return token;
    }

    /** Marks an eye as currently being summoned. */
    public void summoning(String eye, long now) {
        put(eye, new Entry(Where.SUMMONING, null, "", null, now));
    }

    /**
     * Stores an explicit FREE record, so recorded becomes true for the eye even though it reads
     * the same as an unrecorded one.
     */
    public void free(String eye) { put(eye, Entry.FREE); }

    private void put(String eye, Entry entry) {
        eyes.put(eye, entry);
        // The deadline is ten minutes of wall clock from this moment, not from the now passed to
        // loose; any other state removes the eye's deadline.
        if (entry.where() == Where.LOOSE) looseUntil.put(eye, System.currentTimeMillis() + LOOSE_LIFETIME_MILLIS);
        else looseUntil.remove(eye);
        setDirty();
    }

    /** Expired loose eyes become obtainable again; returns how many lapsed. */
    public int expireLoose(long now) {
        // Keys are collected first because free goes through put, which removes from looseUntil
        // while it is being scanned; a deadline equal to now already counts as expired.
        List<String> expired = looseUntil.entrySet().stream()
                .filter(e -> now >= e.getValue())
                .map(Map.Entry::getKey)
                .toList();
        expired.forEach(this::free);
        return expired.size();
    }

    public Map<String, Entry> all() { return Collections.unmodifiableMap(eyes); }

    public static EyeRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        EyeRegistry result = new EyeRegistry();
        result.beast = tag.getCompound("beast").copy();
        CompoundTag list = tag.getCompound("eyes");
        for (String id : list.getAllKeys()) {
            // Records of unknown eyes are dropped.
            if (Eyes.get(id) == null) continue;
            CompoundTag e = list.getCompound(id);
            Where where;
            // A where name that matches no state drops the record.
            try { where = Where.valueOf(e.getString("where")); }
            catch (IllegalArgumentException malformed) { continue; }
            if (where == Where.SUMMONING) {
                // A summoning in progress does not survive a reload; the eye becomes free again.
                result.eyes.put(id, Entry.FREE);
                continue;
            }
            if (where == Where.FREE) {
                result.eyes.put(id, Entry.FREE);
                continue;
            }
            UUID owner = e.hasUUID("owner") ? e.getUUID("owner") : null;
            UUID token = e.hasUUID("token") ? e.getUUID("token") : null;
            // An owned eye without an owner or a loose eye without a token is dropped, which
            // leaves it unrecorded and so FREE.
            if ((where == Where.OWNED && owner == null) || (where == Where.LOOSE && token == null)) continue;
            result.eyes.put(id, new Entry(where, owner, e.getString("name"), token, e.getLong("since")));
            if (where == Where.LOOSE) {
                // getLong gives 0 when the key is absent.
                long deadline = e.getLong("expiresAt");
                // Loose eyes saved without an expiry get a fresh lease.
                if (deadline <= 0) { deadline = System.currentTimeMillis() + LOOSE_LIFETIME_MILLIS; result.setDirty(); }
                result.looseUntil.put(id, deadline);
            }
        }
        return result;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag list = new CompoundTag();
        for (var entry : eyes.entrySet()) {
            Entry e = entry.getValue();
            CompoundTag t = new CompoundTag();
            t.putString("where", e.where().name());
            if (e.owner() != null) t.putUUID("owner", e.owner());
            if (e.token() != null) t.putUUID("token", e.token());
            t.putString("name", e.name());
            t.putLong("since", e.since());
            // Reads the deadline that put or load stored for this loose eye.
            if (e.where() == Where.LOOSE) t.putLong("expiresAt", looseUntil.get(entry.getKey()));
            list.put(entry.getKey(), t);
        }
        tag.put("eyes", list);
        tag.put("beast", beast.copy());
        tag.putInt("version", 3);
        return tag;
    }
}
