/*
 * Holds one player's eye loadout and per-slot timers, read from and written to a compound stored
 * under KEY in the player's persistent data. load builds a fresh state, dropping ids the Eyes
 * registry doesn't return and clamping numeric settings, while save rebuilds and replaces the
 * whole compound from the fields. The timer arrays and steps are never saved, so after each load
 * they start at their initial values. The query methods map an id to slot 0 or 1 and decide
 * visibility from its Eyes.Kind.
 */
package dev.arcana.magic.eyes;

import java.util.LinkedHashSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Persistent eye loadout. The known set may hold more eyes than the two
 * active slots in {@code set}.
 */
public final class EyeState {
    public static final String KEY = "arcana_eyes";
    public static final int LIMIT = 64;

    public final LinkedHashSet<String> known = new LinkedHashSet<>();
    /**
     * Slot 0 is stored as "left" and slot 1 as "right"; an empty string marks an unfilled slot.
     */
    public final String[] set = {"", ""};
    public int layout;
    public int spot = 35;
    public boolean outer;
    public boolean idle = true;
    public final LinkedHashSet<String> hidden = new LinkedHashSet<>();
    public boolean rolled;

    final long[] openedAt = {0, 0};
    final long[] closesAt = {0, 0};
    final int[] target = {-1, -1};
    int steps;

    /**
     * A slot counts as open while its closing tick is positive.
     */
    public boolean open(int side) { return closesAt[side] > 0; }
    public int side(String id) { return id.equals(set[0]) ? 0 : id.equals(set[1]) ? 1 : -1; }
    public boolean hasOpen(String id) { int s = side(id); return s >= 0 && open(s); }
    public boolean seeing(String id) {
        int s = side(id);
        if (s < 0) return false;
        Eyes.Kind kind = Eyes.get(id);
        // Passive kinds see whenever slotted and not hidden, whatever the open state; other kinds
        // need their slot open; ids with no registered kind never see.
        return kind != null && (kind.passive() ? !hidden.contains(id) : open(s));
    }

    public static EyeState load(ServerPlayer p) {
        EyeState s = new EyeState();
        CompoundTag root = p.getPersistentData().getCompound(KEY);
        ListTag list = root.getList("known", Tag.TAG_STRING);
        // At most LIMIT entries are read, unregistered ids are dropped and duplicates collapse in
        // the set.
        for (int i = 0; i < Math.min(LIMIT, list.size()); i++)
            if (Eyes.get(list.getString(i)) != null) s.known.add(list.getString(i));
        for (int i = 0; i < 2; i++) {
            String id = root.getString(i == 0 ? "left" : "right");
            if (s.known.contains(id)) s.set[i] = id;
        }
        // If both slots hold the same eye, only the left one keeps it.
        if (!s.set[0].isEmpty() && s.set[0].equals(s.set[1])) s.set[1] = "";
        // A missing layout defaults to 0 and out-of-range values clamp, so -3 becomes 0.
        s.layout = root.contains("layout") ? Math.clamp(root.getInt("layout"), 0, EyeLayouts.ALL.size() - 1) : 0;
        s.outer = root.getBoolean("outer");
        s.spot = root.contains("spot") ? Math.clamp(root.getInt("spot"), 0, 63) : 35;
        // An absent idle entry means true, matching the field initializer, where getBoolean alone
        // would give false.
        s.idle = !root.contains("idle") || root.getBoolean("idle");
        s.rolled = root.getBoolean("rolled");
        ListTag hz = root.getList("hidden", Tag.TAG_STRING);
        for (int i = 0; i < Math.min(LIMIT, hz.size()); i++)
            if (s.known.contains(hz.getString(i))) s.hidden.add(hz.getString(i));
        return s;
    }

    public void save(ServerPlayer p) {
        CompoundTag root = new CompoundTag();
        // load never reads version.
        root.putInt("version", 1);
        ListTag list = new ListTag();
        for (String id : known) list.add(StringTag.valueOf(id));
        root.put("known", list);
        root.putString("left", set[0]);
        root.putString("right", set[1]);
        root.putInt("layout", layout);
        root.putBoolean("outer", outer);
        root.putInt("spot", spot);
        root.putBoolean("idle", idle);
        root.putBoolean("rolled", rolled);
        ListTag hz = new ListTag();
        for (String id : hidden) hz.add(StringTag.valueOf(id));
        root.put("hidden", hz);
        p.getPersistentData().put(KEY, root);
    }
}
