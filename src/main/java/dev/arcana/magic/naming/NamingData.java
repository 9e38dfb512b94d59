/*
 * Keeps the server-wide registry of named beings in the overworld's saved data, keyed by UUID in
 * insertion order, and enforces the rules for ownership bonds. Bonding, releasing, flag toggles,
 * mutual naming, death and entity conversion each change a Named record in place and then call
 * changed(), which bumps a revision counter and marks the data dirty. An owned being's owner may
 * itself be owned, so owner links form chains, and both bond validation and loading walk those
 * chains to keep them free of loops. save and load convert the map to and from an NBT list,
 * skipping records that cannot be read.
 */
package dev.arcana.magic.naming;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class NamingData extends SavedData {
    /**
     * Maximum name length in UTF-16 chars after stripping; the network codecs use it as their
     * string cap too.
     */
    public static final int NAME_LIMIT = 32;
    public static final Factory<NamingData> FACTORY = new Factory<>(NamingData::new, NamingData::load);

    /**
     * Mutable record for one being: namedBy starts equal to owner and is kept separately from it,
     * and mutual marks both sides of a reciprocal naming.
     */
    public static final class Named {
        public final UUID id;
        public final boolean player;
        public String identity;
        public String name;
        public Component identityText;
        public UUID owner;
        public UUID namedBy;
        public boolean allowMutual;
        public boolean mutual;
        public boolean stay;
        public boolean hideCollar;
        public ResourceLocation dimension;
        public Vec3 position;

        Named(UUID id, boolean player, Component identity, String name, UUID owner, ResourceLocation dimension, Vec3 position) {
            this.id = id;
            this.player = player;
            // A null identity becomes an empty component, so the English rendering on the next
            // line always has input.
            this.identityText = identity == null ? Component.empty() : identity;
            this.identity = ArcanaText.english(identityText);
            this.name = name;
            this.owner = owner;
            this.namedBy = owner;
            this.dimension = dimension;
            this.position = position;
        }

        /**
         * A collar shows only while the being is owned and the collar is not hidden; release()
         * also resets hideCollar.
         */
        public boolean collared() { return this.owner != null && !this.hideCollar; }
    }

    private final Map<UUID, Named> names = new LinkedHashMap<>();
    /**
     * changed() bumps this but locate() does not, so comparing revisions detects bond and flag
     * changes but not position updates.
     */
    private long revision;

    public static NamingData get(MinecraftServer server) {
        // FACTORY creates the instance on first access and stores it under "arcana_names" in the
        // overworld's storage, so every dimension shares one instance.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "arcana_names");
    }

    public Named get(UUID id) { return this.names.get(id); }

    public long revision() { return revision; }

    public List<Named> owned(UUID owner) {
        // Results follow map insertion order; a converted entry moves to the end because convert
        // removes it and puts it back.
        return this.names.values().stream().filter(v -> owner.equals(v.owner)).toList();
    }

    /**
     * Throws the same not_owner refusal when the target is unknown and when another UUID owns it,
     * so callers cannot tell the two cases apart.
     */
    public Named requireOwner(UUID actor, UUID target) {
        Named named = get(target);
        if (named == null || !actor.equals(named.owner)) {
            throw Refusal.of("arcana.naming.refusal.not_owner");
        }
        return named;
    }

    /**
     * Rejects self-bonding and targets that are already owned, then climbs the owner chain from
     * the prospective owner. Reaching the target means the new link would close a loop: if A owns
     * B and B tries to bond A, the walk from B reaches A. A repeated UUID means the existing chain
     * already loops.
     */
    public void validateBond(UUID owner, UUID target) {
        if (owner.equals(target)) throw Refusal.of("arcana.naming.refusal.self");
        Named subject = get(target);
        if (subject != null && subject.owner != null) throw Refusal.of("arcana.naming.refusal.has_owner");

        Set<UUID> chain = new HashSet<>();
        UUID cursor = owner;
        while (cursor != null) {
            if (cursor.equals(target) || !chain.add(cursor)) throw Refusal.of("arcana.naming.refusal.cycle");
            Named node = get(cursor);
            cursor = node == null ? null : node.owner;
        }
    }

    public Named bond(UUID owner, UUID target, boolean player, String identity, String name,
                      ResourceLocation dimension, Vec3 position) {
        return bond(owner, target, player, ArcanaText.user(identity), name, dimension, position);
    }

    public Named bond(UUID owner, UUID target, boolean player, Component identity, String name,
                      ResourceLocation dimension, Vec3 position) {
        validateBond(owner, target);
        // The stored name is the stripped value from validateName; any existing entry for the
        // target, such as a released one, is replaced outright and its old flags are lost.
        Named named = new Named(target, player, identity, validateName(name), owner, dimension, position);
        this.names.put(target, named);
        changed();
        return named;
    }

    public void release(UUID actor, UUID target) {
        // Clears every owner-dependent flag along with the owner; the entry and its name remain.
        Named named = requireOwner(actor, target);
        named.owner = null;
        named.allowMutual = false;
        named.stay = false;
        named.hideCollar = false;
        changed();
    }

    public boolean toggleCollar(UUID actor, UUID target) {
        Named named = requireOwner(actor, target);
        named.hideCollar = !named.hideCollar;
        changed();
        return named.hideCollar;
    }

    public void allow(UUID actor, UUID target) {
        Named named = requireOwner(actor, target);
        // Toggles instead of setting the flag; reciprocal() and mutual() both read it.
        named.allowMutual = !named.allowMutual;
        changed();
    }

    /**
     * True only while owner currently owns subject and has allowed a mutual naming.
     */
    public boolean reciprocal(UUID subject, UUID owner) {
        Named name = get(subject);
        return name != null && owner.equals(name.owner) && name.allowMutual;
    }

    public void mutual(UUID subject, UUID owner, String ownerIdentity, String ownerName,
                       ResourceLocation dimension, Vec3 position) {
        mutual(subject, owner, ArcanaText.user(ownerIdentity), ownerName, dimension, position);
    }

    public void mutual(UUID subject, UUID owner, Component ownerIdentity, String ownerName,
                       ResourceLocation dimension, Vec3 position) {
        // The owner must own the subject, must have allowed mutual naming, and must not be owned
        // itself. The new owner-side entry has no owner and has namedBy set to the subject, so
        // neither side owns the other afterwards and both carry mutual=true. Any existing entry
        // for the owner is overwritten.
        Named original = requireOwner(owner, subject);
        if (!original.allowMutual) throw Refusal.of("arcana.naming.refusal.mutual_not_allowed");
        Named ownerEntry = get(owner);
        if (ownerEntry != null && ownerEntry.owner != null) throw Refusal.of("arcana.naming.refusal.owner_bonded");
        // The name is validated before any field changes, so a rejected name leaves the bond
        // intact.
        String entered = validateName(ownerName);
        // The subject's previous bond ends; both sides are marked mutual.
        original.owner = null;
        original.stay = false;
        original.allowMutual = false;
        original.hideCollar = false;
        original.mutual = true;
        Named reciprocal = new Named(owner, true, ownerIdentity, entered, null, dimension, position);
        reciprocal.namedBy = subject;
        reciprocal.mutual = true;
        names.put(owner, reciprocal);
        changed();
    }

    public void stay(UUID actor, UUID target, boolean stay, ResourceLocation dimension, Vec3 position) {
        Named named = requireOwner(actor, target);
        // The position is recorded whether stay is being turned on or off.
        named.stay = stay;
        named.dimension = dimension;
        named.position = position;
        changed();
    }

    public void locate(Named named, ResourceLocation dimension, Vec3 position) {
        // Skips the write when the dimension matches and the move is under 0.01 blocks (squared
        // distance 1.0e-4), so tiny drift does not mark the data dirty.
        if (named.dimension.equals(dimension) && named.position.distanceToSqr(position) < 1.0e-4) return;
        named.dimension = dimension;
        named.position = position;
        setDirty();
    }

    public void died(UUID target) {
        Named named = get(target);
        if (named == null) return;
        // A player keeps the entry with stay cleared; any other being loses its entry entirely.
        if (named.player) named.stay = false;
        else this.names.remove(target);
        changed();
    }

    public Named convert(UUID before, UUID after, String identity, ResourceLocation dimension, Vec3 position) {
        return convert(before, after, ArcanaText.user(identity), dimension, position);
    }

    public Named convert(UUID before, UUID after, Component identity, ResourceLocation dimension, Vec3 position) {
        Named old = get(before);
        // Returns null without changing anything when the old entry is missing, belongs to a
        // player, or the new UUID already has an entry.
        if (old == null || old.player || names.containsKey(after)) return null;
        Named replacement = new Named(after, false, identity, old.name, old.owner, dimension, position);
        replacement.namedBy = old.namedBy;
        replacement.allowMutual = old.allowMutual;
        replacement.mutual = old.mutual;
        replacement.stay = old.stay;
        replacement.hideCollar = old.hideCollar;
        this.names.remove(before);
        this.names.put(after, replacement);
        // Entries whose namedBy is the old UUID are pointed at the new one, so those links survive
        // the conversion.
        for (Named child : this.names.values()) {
            if (before.equals(child.namedBy)) child.namedBy = after;
        }
        changed();
        return replacement;
    }

    public void changed() {
        this.revision++;
        setDirty();
    }

    /**
     * Strips surrounding whitespace, then requires 1 to 32 chars and rejects any ISO control char,
     * any Unicode format char, or code point 0xA7. It returns the stripped value: "  Rex " becomes
     * "Rex", and a 33-char name is refused.
     */
    public static String validateName(String value) {
        if (value == null) throw Refusal.of("arcana.naming.refusal.no_name");
        String trimmed = value.strip();
        if (trimmed.isEmpty() || trimmed.length() > NAME_LIMIT) {
            throw Refusal.of("arcana.naming.refusal.name_length");
        }
        if (trimmed.codePoints().anyMatch(codepoint -> Character.isISOControl(codepoint)
                || Character.getType(codepoint) == Character.FORMAT || codepoint == 0xA7)) {
            throw Refusal.of("arcana.naming.refusal.plain_text");
        }
        return trimmed;
    }

    /**
     * Returns a chance between 0.02 and 0.95 that grows with the owner's share of the combined
     * weight and with the target's missing health. For weights 100 and 100 at half health,
     * dominance is 0.5 and pressure is 0.28+0.72*0.5=0.64, giving 0.5^1.5*0.64 ≈ 0.226. Weights
     * below 1 are raised to 1, so the denominator is at least 2.
     */
    public static double submission(double ownerEp, double targetEp, double healthFraction) {
        double ownerWeight = Math.max(1.0, ownerEp);
        double targetWeight = Math.max(1.0, targetEp);
        double dominance = ownerWeight / (ownerWeight + targetWeight);
        double pressure = 0.28 + 0.72 * (1.0 - Math.clamp(healthFraction, 0.0, 1.0));
        return Math.clamp(Math.pow(dominance, 1.5) * pressure, 0.02, 0.95);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong("revision", this.revision);
        ListTag list = new ListTag();
        for (Named named : this.names.values()) {
            CompoundTag value = new CompoundTag();
            value.putUUID("id", named.id);
            value.putBoolean("player", named.player);
            value.putString("identity", named.identity);
            value.putString("name", named.name);
            JsonElement decorated = ArcanaText.json(named.identityText, registries);
            // identityJson is written only when the styled identity has a non-null JSON form;
            // otherwise load falls back to the plain identity string.
            if (!decorated.isJsonNull()) {
                value.putString("identityJson", decorated.toString());
            }
            if (named.owner != null) value.putUUID("owner", named.owner);
            if (named.namedBy != null) value.putUUID("namedBy", named.namedBy);
            value.putBoolean("allowMutual", named.allowMutual);
            value.putBoolean("mutual", named.mutual);
            value.putBoolean("stay", named.stay);
            // This key is written only when true; load reads a missing key as false.
            if (named.hideCollar) value.putBoolean("hideCollar", true);
            value.putString("dimension", named.dimension.toString());
            value.putDouble("x", named.position.x);
            value.putDouble("y", named.position.y);
            value.putDouble("z", named.position.z);
            list.add(value);
        }
        tag.put("names", list);
        return tag;
    }

    public static NamingData load(CompoundTag tag, HolderLookup.Provider registries) {
        NamingData data = new NamingData();
        // A negative stored revision is clamped to 0.
        data.revision = Math.max(0L, tag.getLong("revision"));
        for (Tag element : tag.getList("names", Tag.TAG_COMPOUND)) {
            try {
                CompoundTag value = (CompoundTag) element;
                if (!value.hasUUID("id")) continue;
                ResourceLocation dimension = ResourceLocation.tryParse(value.getString("dimension"));
                // Records with no id, an unparsable dimension, a non-finite position, or x or z
                // beyond 3.0e7 are skipped, and loading goes on.
                if (dimension == null) continue;
                Vec3 position = new Vec3(value.getDouble("x"), value.getDouble("y"), value.getDouble("z"));
                if (!Double.isFinite(position.lengthSqr()) || Math.abs(position.x) > 3.0e7
                        || Math.abs(position.z) > 3.0e7) continue;
                Named named = new Named(value.getUUID("id"), value.getBoolean("player"),
                        identity(value, registries), validateName(value.getString("name")),
                        value.hasUUID("owner") ? value.getUUID("owner") : null, dimension, position);
                // A record without namedBy takes its owner as namer, and owner-dependent flags
                // load as false when the record has no owner.
                named.namedBy = value.hasUUID("namedBy") ? value.getUUID("namedBy") : named.owner;
                named.allowMutual = named.owner != null && value.getBoolean("allowMutual");
                named.mutual = value.getBoolean("mutual");
                named.stay = named.owner != null && value.getBoolean("stay");
                named.hideCollar = named.owner != null && value.getBoolean("hideCollar");
                // When the list holds the same id twice, the first record wins.
                data.names.putIfAbsent(named.id, named);
            } catch (IllegalStateException malformed) {
                // Skip a malformed record and keep loading the rest.
            }
        }
        // Drop ownership from any entry whose owner chain loops.
        for (Named candidate : data.names.values()) {
            // Follows owner links from each candidate; ending on a non-null cursor means a UUID
            // repeated. Ownership is cleared during the iteration, which breaks a loop at its
            // first member: for A→B→A, A loses its owner, and B's walk then reaches A and ends on
            // null.
            Set<UUID> seen = new HashSet<>();
            UUID cursor = candidate.id;
            while (cursor != null && seen.add(cursor)) {
                Named node = data.get(cursor);
                cursor = node == null ? null : node.owner;
            }
            if (cursor != null) {
                candidate.owner = null;
                candidate.stay = false;
                candidate.allowMutual = false;
                candidate.hideCollar = false;
            }
        }
        return data;
    }

    /**
     * Prefers the styled identityJson; a parse or read failure, or a JSON null, falls back to the
     * plain identity string.
     */
    private static Component identity(CompoundTag value, HolderLookup.Provider registries) {
        if (value.contains("identityJson", Tag.TAG_STRING)) {
            try {
                JsonElement json = JsonParser.parseString(value.getString("identityJson"));
                if (!json.isJsonNull()) return ArcanaText.read(json, registries);
            } catch (RuntimeException malformed) {
                // Fall back to the plain identity string.
            }
        }
        return ArcanaText.user(value.getString("identity"));
    }
}
