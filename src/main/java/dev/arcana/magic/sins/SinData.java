package dev.arcana.magic.sins;

import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Who holds which sin class, for the whole world at once: each class has at
 * most one holder and each player holds at most one class. A class may also
 * be unassigned, and {@link #grant} refuses rather than moving a class.
 *
 * <p>Also keeps per-player debts, some of them recorded when Wrath is taken.
 */
public final class SinData extends SavedData {
    public static final Factory<SinData> FACTORY = new Factory<>(SinData::new, SinData::load);

    /**
     * A claim on a class: the player, the name recorded when the grant was made,
     * and the class's saved state.
     */
    public record Holder(UUID player, String name, CompoundTag state) {}

    private final EnumMap<Sin, Holder> owners = new EnumMap<>(Sin.class);
    /** Pending per-player debts, handed out by {@link #payment}. */
    private final Map<UUID, Float> debts = new LinkedHashMap<>();

    public static SinData get(MinecraftServer server) {
        // One copy for the whole world, kept with the overworld's data.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "arcana_deadly_sins");
    }

    public Holder holder(Sin sin) {
        return owners.get(sin);
    }

    /** The class this player holds, or null. */
    public Sin held(UUID player) {
        for (Map.Entry<Sin, Holder> entry : owners.entrySet())
            if (entry.getValue().player.equals(player)) return entry.getKey();
        return null;
    }

    /** The holder's saved state; a fresh empty tag if the player holds no class. */
    public CompoundTag state(UUID player) {
        Sin sin = held(player);
        // The tag returned for a holder is the stored one, so edits to it change saved state; call
        // setDirty after editing.
        return sin == null ? new CompoundTag() : owners.get(sin).state;
    }

    /** Throws a refusal if the class or the player is already taken. */
    public void grant(Sin sin, UUID player, String name) {
        if (holder(sin) != null) throw Refusal.of("arcana.sins.refusal.already_taken", Sins.titleText(sin), ArcanaText.user(holder(sin).name));
        if (held(player) != null) throw Refusal.of("arcana.sins.refusal.already_holds", ArcanaText.user(name), Sins.titleText(held(player)));
        // Each new holder starts with an empty state.
        owners.put(sin, new Holder(player, name, new CompoundTag()));
        setDirty();
    }

    /** @return the class taken from the player, now unassigned, or null if they held none. */
    public Sin take(UUID player) {
        Sin sin = held(player);
        if (sin == null) return null;
        // Read before the class is removed, while the state still exists.
        CompoundTag state = state(player);
        if (sin == Sin.WRATH && state.getLong("rageUntil") > 0) {
            // Unpaid death debt during rage is recorded as Float.MAX_VALUE, which owe's max keeps
            // over any other positive debt.
            if (state.getFloat("deathDebt") > 0) debts.put(player, Float.MAX_VALUE);
            else if (!state.getBoolean("targetHit") && state.getBoolean("targetSurvived")) debts.put(player, -0.15F);
        }
        owners.remove(sin);
        setDirty();
        return sin;
    }

    /** Merges with an existing debt: the larger if either is positive, otherwise the smaller. */
    public void owe(UUID player, float amount) {
        // E.g. 0.3 and 0.5 give 0.5; -0.15 and -0.3 give -0.3; 0.2 and -0.4 give 0.2.
        debts.merge(player, amount, (a, b) -> (a > 0 || b > 0) ? Math.max(a, b) : Math.min(a, b));
        setDirty();
    }

    /** Removes and returns the player's debt, or null if there is none. */
    public Float payment(UUID player) {
        Float value = debts.remove(player);
        if (value != null) setDirty();
        return value;
    }

    public static SinData load(CompoundTag tag, HolderLookup.Provider registries) {
        SinData data = new SinData();
        // A player may hold only one class; later entries for the same player are dropped.
        HashSet<UUID> seen = new HashSet<>();
        CompoundTag list = tag.getCompound("owners");
        for (Sin sin : Sin.values()) {
            CompoundTag t = list.getCompound(sin.id());
            // An entry without a player UUID leaves the class unassigned.
            if (t.hasUUID("player") && seen.add(t.getUUID("player")))
                data.owners.put(sin, new Holder(t.getUUID("player"), t.getString("name"), t.getCompound("state").copy()));
        }
        CompoundTag debts = tag.getCompound("debts");
        for (String id : debts.getAllKeys()) try {
            float value = debts.getFloat(id);
            // Non-finite and zero debts are dropped, and keys that are not UUIDs are skipped.
            if (Float.isFinite(value) && value != 0) data.debts.put(UUID.fromString(id), value);
        } catch (IllegalArgumentException ignored) {}
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag list = new CompoundTag();
        owners.forEach((sin, h) -> {
            CompoundTag t = new CompoundTag();
            t.putUUID("player", h.player);
            t.putString("name", h.name);
            // The state is copied so the saved tag is not shared with the live one.
            t.put("state", h.state.copy());
            list.put(sin.id(), t);
        });
        CompoundTag debt = new CompoundTag();
        debts.forEach((id, value) -> debt.putFloat(id.toString(), value));
        tag.put("owners", list);
        tag.put("debts", debt);
        // Written but not read by load.
        tag.putInt("version", 1);
        return tag;
    }
}
